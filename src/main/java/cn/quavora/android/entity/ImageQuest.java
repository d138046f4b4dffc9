/*
 * Carries one image question as plain data, together with the shared directory prefix that stored
 * relative picPath values are joined to, and a copy method.
 */
package cn.quavora.android.entity;

import android.os.Environment;

/**
 * 图片试题实体
 */
public class ImageQuest implements Cloneable {
	//图片试题的存放目录，库中只存其后的相对路径
	public static String BASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/jxt/quest/";
	//id
	private int id;
	//用户id
	private int webId;
	//所在收藏夹id
	private int collectFolderId;
	//图片路径
	private String picPath;
	//图片名称
	private String picName;
	//图片描述
	private String picDesc;
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getWebId() {
		return webId;
	}
	public void setWebId(int webId) {
		this.webId = webId;
	}
	public int getCollectFolderId() {
		return collectFolderId;
	}
	public void setCollectFolderId(int collectFolderId) {
		this.collectFolderId = collectFolderId;
	}
	public String getPicPath() {
		return picPath;
	}
	public void setPicPath(String picPath) {
		this.picPath = picPath;
	}
	public String getPicName() {
		return picName;
	}
	public void setPicName(String picName) {
		this.picName = picName;
	}
	public String getPicDesc() {
		return picDesc;
	}
	public void setPicDesc(String picDesc) {
		this.picDesc = picDesc;
	}
	@Override
	public ImageQuest clone() {
		try {
			// A field-by-field copy. Every field is an int or an immutable String, so the copy and
			// the original change independently.
			return (ImageQuest) super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen, because the class implements Cloneable. Wrapping the exception keeps
			// a checked exception out of the signature.
			throw new AssertionError(e);
		}
	}
}
