/*
 * Holds one past search keyword, with no checks on its value.
 */
package cn.quavora.android.entity;

/**
 * 搜索历史实体
 */
public class SearchHistory {
	//搜索关键字
	private String keyWord;
	public String getKeyWord() {
		return keyWord;
	}
	public void setKeyWord(String keyWord) {
		this.keyWord = keyWord;
	}
}
