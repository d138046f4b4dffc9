/*
 * Holds a user's id and an info string. webId is an Integer, so it is null until set.
 */
package cn.quavora.android.entity;

public class UserInfo {
	private Integer webId;//用户中心的用户id
	private String info;
	public Integer getWebId() {
		return webId;
	}
	public void setWebId(Integer webId) {
		this.webId = webId;
	}
	public String getInfo() {
		return info;
	}
	public void setInfo(String info) {
		this.info = info;
	}
}
