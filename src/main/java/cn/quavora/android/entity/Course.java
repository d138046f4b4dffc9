/*
 * Plain data holder for one course entry in a second-level list. It carries id, name, a free flag,
 * three prices, an image, a sign value, an object type, study progress and an expiry date, with a
 * getter and setter for each field.
 */
package cn.quavora.android.entity;

/**
 * 二级列表实体类--<亲子课程二级列表>
 * 
 *
 */
public class Course {
	
	private int id;
	
	private String name;
	
	/**
	 * Kept as an int rather than a boolean. The meaning of its values is not set anywhere in this
	 * class.
	 */
	private int free;
	
	/**
	 * The promote, old and current prices are independent doubles. Nothing here derives one from
	 * another or checks that they agree.
	 */
	private double promotePrice;
	
	private double oldPrice;
	
	private double curPrice;
	
	private String briefImage;
	
	private int sign;
	
	private int objectType;
	
	/**
	 * Study progress and expiry date are kept as raw text and never parsed, so their format is
	 * whatever the source supplies.
	 */
	private String studyProgress;
	
	private String expireDate;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getFree() {
		return free;
	}
	public void setFree(int free) {
		this.free = free;
	}
	public double getPromotePrice() {
		return promotePrice;
	}
	public void setPromotePrice(double promotePrice) {
		this.promotePrice = promotePrice;
	}
	public double getOldPrice() {
		return oldPrice;
	}
	public void setOldPrice(double oldPrice) {
		this.oldPrice = oldPrice;
	}
	public double getCurPrice() {
		return curPrice;
	}
	public void setCurPrice(double curPrice) {
		this.curPrice = curPrice;
	}
	public String getBriefImage() {
		return briefImage;
	}
	public void setBriefImage(String briefImage) {
		this.briefImage = briefImage;
	}
	public int getSign() {
		return sign;
	}
	public void setSign(int sign) {
		this.sign = sign;
	}
	public int getObjectType() {
		return objectType;
	}
	public void setObjectType(int objectType) {
		this.objectType = objectType;
	}
	public String getStudyProgress() {
		return studyProgress;
	}
	public void setStudyProgress(String studyProgress) {
		this.studyProgress = studyProgress;
	}
	public String getExpireDate() {
		return expireDate;
	}
	public void setExpireDate(String expireDate) {
		this.expireDate = expireDate;
	}
	
	

}
