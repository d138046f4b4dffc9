/*
 * Lists a fixed set of grades, each with a numeric id and a display name. Static helpers look up a
 * grade by id and return ids or names from the highest grade down.
 */
package cn.quavora.android.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 年级的枚举类
 * 
 *暂时先用在默认选项
 */
public enum GradeEnum {

	/**
	 * The constants are declared in ascending id order: 15, 16, 21, 22, 23. The descending helpers
	 * depend on this order.
	 */
	PRIMARY_5(15,"五年级"),PRIMARY_6(16,"六年级"),JUNIOR_1(21,"七年级"),JUNIOR_2(22,"八年级"),JUNIOR_3(23,"九年级");

	GradeEnum(int id,String name){
		this.id = id;
		this.name = name;
	}
	
	/**
	 * 根据年级id返回年级实例——找不到时返回null
	 * @param id
	 * @return
	 */
	public static GradeEnum getGradeById(int id){
		// Returns the first constant whose id matches. An unknown id such as 20 returns null, so
		// callers must check.
		for(GradeEnum gd : values()){
			if(id == gd.id){
				return gd;
			}
		}
		return null;
	}
	
	/**
	 * 按id从大到小返回所有年级的id
	 * @return
	 */
	public static List<String> getGradeIdsDesc(){
		List<String> list = new ArrayList<String>();
		// Walks values() backwards, which gives "23","22","21","16","15".
		for(int i = values().length -1; i >=0 ; i--){
			list.add(String.valueOf(values()[i].getId()));
		}
		return list;
	}
	
	/**
	 * 按id从大到小返回所有年级的名称
	 * @return
	 */
	public static List<String> getGradeNamesDesc(){
		List<String> list = new ArrayList<String>();
		for(int i = values().length -1; i >=0 ; i--){
			list.add(values()[i].getName());
		}
		return list;
	}
	
	@Override
	public String toString() {
		return super.toString();
	}
	
	private int id;
	
	private String name;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
	
}
