/*
 * Plain data for one reply, shaped like Comment but with no id of its own and no nested replies. A
 * reply belongs to the Comment whose getRid returns the same value as this rid.
 */
package cn.quavora.android.entity;

import java.util.Date;

/**
 * 评论回复实体
 */
public class SeriesCommentReply {
	//所回复的评论id
	private int rid;
	//回复人id
	private int uid;
	//回复人昵称
	private String nickName;
	//回复人头像地址
	private String headImage;
	//回复内容
	private String content;
	//回复时间
	private Date createDate;
	public int getRid() {
		return rid;
	}
	public void setRid(int rid) {
		this.rid = rid;
	}
	public int getUid() {
		return uid;
	}
	public void setUid(int uid) {
		this.uid = uid;
	}
	public String getNickName() {
		return nickName;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public String getHeadImage() {
		return headImage;
	}
	public void setHeadImage(String headImage) {
		this.headImage = headImage;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	/**
	 * Returns the stored Date itself, so changing it changes this reply.
	 */
	public Date getCreateDate() {
		return createDate;
	}
	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}
}
