/*
 * Plain data for one teacher: id, name, description and photo address, with getters and setters
 * only. Unset fields stay 0 or null.
 */
package cn.quavora.android.entity;

/**
 * 教师实体
 */
public class Teacher {
	//教师id
	private int teacherId;
	//姓名
	private String name;
	//简介
	private String description;
	//照片地址
	private String briefImage;
	public int getTeacherId() {
		return teacherId;
	}
	public void setTeacherId(int teacherId) {
		this.teacherId = teacherId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getBriefImage() {
		return briefImage;
	}
	public void setBriefImage(String briefImage) {
		this.briefImage = briefImage;
	}
}
