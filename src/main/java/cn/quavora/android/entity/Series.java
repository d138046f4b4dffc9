/*
 * Plain data for one series: its id, display name and cover image address. Unset fields keep
 * Java's defaults of zero and null.
 */
package cn.quavora.android.entity;

/**
 * 系列实体
 */
public class Series {
	//系列id
	private int seriesId;
	//系列名称
	private String seriesName;
	//封面图片地址
	private String briefImage;
	public int getSeriesId() {
		return seriesId;
	}
	public void setSeriesId(int seriesId) {
		this.seriesId = seriesId;
	}
	public String getSeriesName() {
		return seriesName;
	}
	public void setSeriesName(String seriesName) {
		this.seriesName = seriesName;
	}
	public String getBriefImage() {
		return briefImage;
	}
	public void setBriefImage(String briefImage) {
		this.briefImage = briefImage;
	}
}
