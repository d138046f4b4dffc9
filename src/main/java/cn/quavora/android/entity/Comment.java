/*
 * Holds one comment as plain data with getters and setters, along with its replies. Each reply's
 * rid holds the id of the comment it answers, so it matches this comment's rid.
 */
package cn.quavora.android.entity;

import java.util.Date;
import java.util.List;

/**
 * 评论实体
 */
public class Comment {
	//评论id
	private int rid;
	//评论人id
	private int uid;
	//评论人昵称
	private String nickName;
	//评论人头像地址
	private String headImage;
	//评论内容
	private String content;
	//评论时间
	private Date createDate;
	//对该评论的回复
	private List<SeriesCommentReply> replyList;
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
	public Date getCreateDate() {
		return createDate;
	}
	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}
	/**
	 * Returns the stored list itself, so a caller's changes show in this comment. It is null until
	 * setReplyList is called.
	 */
	public List<SeriesCommentReply> getReplyList() {
		return replyList;
	}
	public void setReplyList(List<SeriesCommentReply> replyList) {
		this.replyList = replyList;
	}
}
