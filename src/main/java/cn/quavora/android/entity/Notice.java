/*
 * Plain data for one notice sent to a user, with getters and setters and no checks, so status and
 * type accept any int.
 */
package cn.quavora.android.entity;

import java.util.Date;

/**
 * 通知实体
 */
public class Notice {
	//通知id
	private int nid;
	//用户id
	private int webId;
	//通知类型
	private int type;
	//状态：0未读，1已读
	private int status;
	//标题
	private String title;
	//内容
	private String content;
	//发送时间
	private Date createDate;
	public int getNid() {
		return nid;
	}
	public void setNid(int nid) {
		this.nid = nid;
	}
	public int getWebId() {
		return webId;
	}
	public void setWebId(int webId) {
		this.webId = webId;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	/**
	 * Compare against 0 and 1 as listed on the field; nothing here keeps other values out.
	 */
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	/**
	 * Returns the stored Date itself, so a caller that changes it changes this notice.
	 */
	public Date getCreateDate() {
		return createDate;
	}
	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}
}
