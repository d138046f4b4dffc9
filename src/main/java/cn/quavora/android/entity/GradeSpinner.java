/*
 * Supplies fixed grade names and grade ids for a selector, listed from highest to lowest grade.
 * The name list, the id list and the name array line up by index.
 */
package cn.quavora.android.entity;

import java.util.ArrayList;
import java.util.List;

public class GradeSpinner {

	private static List<String> gradeNameList ;
	
	private static List<String> gradeIdList ;
	
	private static String[] gradeNameArray ;
	
	//从大到小排序
	public static List<String> getGradeNameList(){
		// Every call builds a new list and overwrites the static field, so earlier results are not
		// changed by later calls.
		gradeNameList = new ArrayList<String>();
		gradeNameList.add("九年级");
		gradeNameList.add("八年级");
		gradeNameList.add("七年级");
		gradeNameList.add("六年级");
		gradeNameList.add("五年级");
		gradeNameList.add("三四年级");
		
		return gradeNameList;
	}
	
	public static List<String> getGradeIdList(){
		gradeIdList = new ArrayList<String>();
		// Lines up with the names by position: "9" with "九年级", down to "4" with "三四年级".
		gradeIdList.add("9");
		gradeIdList.add("8");
		gradeIdList.add("7");
		gradeIdList.add("6");
		gradeIdList.add("5");
		gradeIdList.add("4");
		return gradeIdList;
	}
	
	public static String[] getGradeNameArray(){
		// Holds the same six names in the same order as getGradeNameList, as a fixed-size array.
		gradeNameArray = new String[6];
		gradeNameArray[0] = "九年级";
		gradeNameArray[1] = "八年级";
		gradeNameArray[2] = "七年级";
		gradeNameArray[3] = "六年级";
		gradeNameArray[4] = "五年级";
		gradeNameArray[5] = "三四年级";
		return gradeNameArray;
	}
}
