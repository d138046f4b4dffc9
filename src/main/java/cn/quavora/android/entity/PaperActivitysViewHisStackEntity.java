/*
 * Snapshot of the state a list screen was browsed in: which screen the user came from, the paper
 * and its state, the list page, the search keyword, and the grade, subject and book-version
 * filters. It is a plain holder with getter and setter pairs and no checks. String fields stay
 * null and int fields stay 0 until set.
 */
package cn.quavora.android.entity;

/**
 * @desc 用于试题列表页，记录用户进入activity时的浏览情况。上一个页面的情况
 */
public class PaperActivitysViewHisStackEntity {
    private int activityCode;// 表明从哪个页面进入
    private String paperId;// paper id
    private int paperState;// paper is done or not
    /**
     * The page number is held as a String, like the filter ids below, while activityCode and
     * paperState are ints.
     */
    private String page;//列表的页码
    private String searchContent;//查询的关键词
    /**
     * The three condition fields hold ids, not display names.
     */
    private String conditionGrade ;//搜索年级的id
	private String conditionSubject;//搜索学科的id
	private String conditionBookVersion;//搜索版本的id

	public int getActivityCode() {
		return activityCode;
	}

	public void setActivityCode(int activityCode) {
		this.activityCode = activityCode;
	}

	public String getPaperId() {
		return paperId;
	}

	public void setPaperId(String paperId) {
		this.paperId = paperId;
	}

	public int getPaperState() {
		return paperState;
	}

	public void setPaperState(int paperState) {
		this.paperState = paperState;
	}

	public String getPage() {
		return page;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public String getSearchContent() {
		return searchContent;
	}

	public void setSearchContent(String searchContent) {
		this.searchContent = searchContent;
	}

	public String getConditionGrade() {
		return conditionGrade;
	}

	public void setConditionGrade(String conditionGrade) {
		this.conditionGrade = conditionGrade;
	}

	public String getConditionSubject() {
		return conditionSubject;
	}

	public void setConditionSubject(String conditionSubject) {
		this.conditionSubject = conditionSubject;
	}

	public String getConditionBookVersion() {
		return conditionBookVersion;
	}

	public void setConditionBookVersion(String conditionBookVersion) {
		this.conditionBookVersion = conditionBookVersion;
	}
}
