/*
 * Plain data holder for one paper as shown to a user: its id, title, a status code, the question
 * count, how many are finished and the score. It has no logic, and each field is read and written
 * through a getter and setter pair.
 */
package cn.quavora.android.entity;

/**
 * 试卷实体
 */
public class Paper {
	//试卷id
	private int pid;
	//试卷题目
	private String title;
	//状态
	private int rstatus;
	//题数
	private int questNum;
	//已完成
	private int finishNum;
	//得分
	private int pscore;
	public int getPid() {
		return pid;
	}
	public void setPid(int pid) {
		this.pid = pid;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public int getRstatus() {
		return rstatus;
	}
	public void setRstatus(int rstatus) {
		this.rstatus = rstatus;
	}
	public int getQuestNum() {
		return questNum;
	}
	public void setQuestNum(int questNum) {
		this.questNum = questNum;
	}
	public int getFinishNum() {
		return finishNum;
	}
	public void setFinishNum(int finishNum) {
		this.finishNum = finishNum;
	}
	public int getPscore() {
		return pscore;
	}
	public void setPscore(int pscore) {
		this.pscore = pscore;
	}
	
	
	
}
