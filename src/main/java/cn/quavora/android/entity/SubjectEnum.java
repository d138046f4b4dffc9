/*
 * Enumerates the supported subjects, each with a numeric id and a display name, and offers the ids
 * and the names as string lists.
 */
package cn.quavora.android.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 学科实体
 */
public enum SubjectEnum {
	MATH(3, "数学"),ENGLISH(2, "英语"), PHYSICAL(4, "物理"), CHEMISTRY(5, "化学");
	
	private int id;
	private String name;
	
	/**
	 * 返回学科id的字符串集合
	 */
	public static List<String> getSubjectIds() {
		// Both lists follow declaration order, so index i in the id list matches index i in the
		// name list. For example, MATH gives "3" at index 0.
		List<String> list = new ArrayList<String>();
		int lenTemp = SubjectEnum.values().length;
		for(int i=0;i<lenTemp;i++){
			list.add(String.valueOf(SubjectEnum.values()[i].getId()));
		}
		return list;	
	}
	
	/**
	 * 返回科目名称集合
	 */
	public static List<String> getSubjectNames() {
		List<String> list = new ArrayList<String>();
		int lenTemp = SubjectEnum.values().length;
		for(int i=0;i<lenTemp;i++){
			list.add(SubjectEnum.values()[i].getName());
		}
		return list;	
	}
	
	
	SubjectEnum(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		// Yields the constant's identifier, such as MATH, not its display name.
		return super.toString();
	}
}
