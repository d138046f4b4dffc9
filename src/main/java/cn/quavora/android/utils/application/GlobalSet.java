/*
 * Keeps app-wide settings in two places: values persisted in one private SharedPreferences file,
 * and static in-memory state that lasts only as long as the process. Each setter opens the file
 * and commits one key. Each getter reads that same key and falls back to a fixed default when
 * nothing was saved. The view-history stack is created on first request and is then shared by
 * every caller, and the paper-visited flag is a plain static boolean. The class also defines int
 * codes for screens and for paper states.
 */
package cn.quavora.android.utils.application;

import android.content.Context;
import android.content.SharedPreferences;

import cn.quavora.android.entity.PaperActivitysViewHisStackEntity;
import cn.quavora.android.utils.MyStack;

public class GlobalSet {

	/**
	 * Every getter and setter opens this one file, so renaming it leaves previously saved values
	 * in the old file, and the getters then return their defaults.
	 */
	private final static String GLOBAL_APPLICATION_SET = "MAP_APPLICATION_GLOBAL_SETS";//存储在SharedPreferences的文件名称
	/**
	 * These strings are the names the values are stored under; renaming one orphans the value
	 * saved under the old name.
	 */
	private static String GLOBAL_FULLSCREEN_SET_KEY = "GLOBAL_FILLSCREEN_VALUE"; //存储是否全屏在SharedPreferences中的键值
	private static String GLOBAL_DAILY_QUESTION_GRADE_SET_KEY = "daily_question_grade"; //每日一题存储年级在SharedPreferences中的键值
	
	private static String PAPER_LIST_GRADE_CONDITION_KEY = "paper_list_grade"; //查询任务时，存储年级条件在SharedPreferences中的键值
	private static String PAPER_LIST_SUBJECT_CONDITION_KEY = "paper_list_subject"; //查询任务时，存储学科条件在SharedPreferences中的键值
	private static String PAPER_LIST_BOOK_VERSION_CONDITION_KEY = "paper_list_book_version"; //查询任务时，存储书本版本条件在SharedPreferences中的键值
	
	
	/**
	 * Null until getPaperActivitysViewHisStack first runs; being static, it outlives any single
	 * activity.
	 */
	private static MyStack<PaperActivitysViewHisStackEntity> paperActivitysViewHisStack;  //存储各个习题任务列表界面查询的历史信息
	
	
	/**
	 * The codes are not in declaration order: ACTIVITY_PAPER_DOING is 6 and no constant here uses
	 * 5, so compare by constant rather than by numeric range.
	 */
	public static final int ACTIVITY_NOT_RECORD = 0;  //不是预定义的页面
	public static final int ACTIVITY_PAPER_LIST = 1;  //所有未完成任务列表界面
	public static final int ACTIVITY_SEARCH_PAPER = 2;  //搜索习题界面
	public static final int ACTIVITY_PAPER_VIEW_HISTORY = 3;  //查看历史习题界面
	public static final int ACTIVITY_PAPER_PREVIEW = 4;  //预览习题任务界面
	public static final int ACTIVITY_PAPER_SELF_EVALUATION = 7;  //自我评估界面
	public static final int ACTIVITY_PAPER_VIEW_REPORT = 8;  //完成任务信息查看界面
	public static final int ACTIVITY_MY_DONE_TEST_PAPERS = 9;  //个人中心已经完成的任务界面
	public static final int ACTIVITY_MY_UN_DONE_TEST_PAPERS = 10;  //个人中心未完成的任务界面
	public static final int ACTIVITY_PAPER_DOING = 6;
	
	
	/**
	 * Status codes run 0 to 4, with 0 as the unset default.
	 */
	public static final int PAPER_STATUS_UNSET = 0;  //试题的状态，未使用的默认值
	public static final int PAPER_STATUS_UN_DONE = 1;  //试题的状态，未做的试题
	public static final int PAPER_STATUS_UN_START = 2;  //试题的状态，未开始的试题
	public static final int PAPER_STATUS_DONE = 3;  //试题的状态，已经完成的试题
	public static final int PAPER_STATUS_UN_SELF_EVALUATION = 4;  //试题的状态，还未进行自我评估的试题
	
	
	/**
	 * 设置存储在SharedPreferences中设置是否采用全屏模式的值
	 * 存入GlobalSet.GLOBAL_APPLICATION_SET过进行设置
	 * @param context  上下文
	 * @param isFullscreen 全屏参数
	 */
	public static void setFullscreenSet(Context context, boolean isFullscreen) {
		// MODE_PRIVATE restricts the file to this app.
		SharedPreferences share = context.getSharedPreferences(GLOBAL_APPLICATION_SET, Context.MODE_PRIVATE);
		// commit() writes synchronously on the calling thread and returns whether it succeeded;
		// that result is discarded here, so a failed write is not reported.
		share.edit().putBoolean(GLOBAL_FULLSCREEN_SET_KEY, isFullscreen).commit();
	}
	
	/**
	 * 获取存储在SharedPreferences中设置是否采用全屏模式的值
	 * 通过读取GlobalSet.GLOBAL_APPLICATION_SET进行读取
	 * @param context  上下文
	 */
	public static boolean getFullscreenSet(Context context) {
		SharedPreferences share = context.getSharedPreferences(GLOBAL_APPLICATION_SET, Context.MODE_PRIVATE);
		// Fullscreen is off until setFullscreenSet has stored a value.
		return share != null ? share.getBoolean(GLOBAL_FULLSCREEN_SET_KEY, false) : false;
	}
	
	/**
	 * 设置每日一题时候设置显示哪个年级的值
	 * 存入GlobalSet.GLOBAL_APPLICATION_SET过进行设置
	 * @param context  上下文
	 * @param grade 年级数组原先的ID，为了节省存储空间
	 */
	public static void setDailyQuestionGradeSet(Context context, String grade) {
		SharedPreferences share = context.getSharedPreferences(GLOBAL_APPLICATION_SET, Context.MODE_PRIVATE);
		// Passing a null grade to putString removes the key, so the getter then falls back to
		// "21".
		share.edit().putString(GLOBAL_DAILY_QUESTION_GRADE_SET_KEY, grade).commit();
	}
	
	/**
	 * 取得每日一题时候设置显示哪个年级的值
	 * 通过读取GlobalSet.GLOBAL_APPLICATION_SET进行读取
	 * @param context  上下文
	 * @return grade 年级数组原先的年级ID，默认返回21
	 */
	public static String getDailyQuestionGradeSet(Context context) {
		SharedPreferences share = context.getSharedPreferences(GLOBAL_APPLICATION_SET, Context.MODE_PRIVATE);
		// "21" is returned both before any grade is saved and after a null grade was saved.
		return share != null ? share.getString(GLOBAL_DAILY_QUESTION_GRADE_SET_KEY, "21") : "21";
	}
	
	/**
	 * 设置查询任务时的年级条件，保存上一次查询的条件方便使用
	 * 存入GlobalSet.GLOBAL_APPLICATION_SET过进行设置
	 * @param context  上下文
	 * @param grade  查询年级的条件
	 */
	public static void setPaperListGradeSet(Context context, String grade) {
		SharedPreferences share = context.getSharedPreferences(GLOBAL_APPLICATION_SET, Context.MODE_PRIVATE);
		// A null grade removes the key, and getPaperListGradeSet then returns "23".
		share.edit().putString(PAPER_LIST_GRADE_CONDITION_KEY, grade).commit();
	}
	
	/**
	 * 获取查询任务时的年级条件，返回上一次查询的条件
	 * 通过读取GlobalSet.GLOBAL_APPLICATION_SET进行文件读取
	 * @param context  上下文
	 * @return grade  默认返回23
	 */
	public static String getPaperListGradeSet(Context context) {
		SharedPreferences share = context.getSharedPreferences(GLOBAL_APPLICATION_SET, Context.MODE_PRIVATE);
		// Defaults to "23" until a grade condition is saved.
		return share != null ? share.getString(PAPER_LIST_GRADE_CONDITION_KEY, "23") : "23";
	}
	/**
	 * 设置查询任务时的科目条件，保存上一次查询的条件方便使用
	 * 存入GlobalSet.GLOBAL_APPLICATION_SET过进行设置
	 * @param context  上下文
	 * @param subject  查询科目的条件
	 */
	public static void setPaperListSubjectSet(Context context, String subject) {
		SharedPreferences share = context.getSharedPreferences(GLOBAL_APPLICATION_SET, Context.MODE_PRIVATE);
		// A null subject removes the key, so the next read gives "3".
		share.edit().putString(PAPER_LIST_SUBJECT_CONDITION_KEY, subject).commit();
	}
	
	/**
	 * 获取查询任务时的科目条件，返回上一次查询的条件
	 * 通过读取GlobalSet.GLOBAL_APPLICATION_SET进行文件读取
	 * @param context  上下文
	 * @return subject  默认返回3
	 */
	public static String getPaperListSubjectSet(Context context) {
		SharedPreferences share = context.getSharedPreferences(GLOBAL_APPLICATION_SET, Context.MODE_PRIVATE);
		// Defaults to "3" until a subject condition is saved.
		return share != null ? share.getString(PAPER_LIST_SUBJECT_CONDITION_KEY, "3") : "3";
	}
	
	/**
	 * 设置获取习题任务查询条件时的书本版本值
	 * 存入GlobalSet.GLOBAL_APPLICATION_SET过进行设置
	 * @param context  上下文
	 * @param book_version  查询条件
	 */
	public static void setPaperListBookVersionSet(Context context, String book_version) {
		SharedPreferences share = context.getSharedPreferences(GLOBAL_APPLICATION_SET, Context.MODE_PRIVATE);
		// A null book version removes the key, so the getter below returns "1".
		share.edit().putString(PAPER_LIST_BOOK_VERSION_CONDITION_KEY, book_version).commit();
	}
	
	/**
	 * 取得获取习题任务查询条件时的书本版本值
	 * 通过读取GlobalSet.GLOBAL_APPLICATION_SET进行读取
	 * @param context  上下文
	 * @return book_version 默认返回1
	 */
	public static String getPaperListBookVersionSet(Context context) {
		SharedPreferences share = context.getSharedPreferences(GLOBAL_APPLICATION_SET, Context.MODE_PRIVATE);
		// "1" is returned until a book version condition has been saved.
		return share != null ? share.getString(PAPER_LIST_BOOK_VERSION_CONDITION_KEY, "1") : "1";
	}
	
	
	/**
	 * 取得用于记录习题任务查看界面最近查看的几个状态的栈
	 * 
	 * @return 存储该类型的栈对象
	 */
	public static MyStack<PaperActivitysViewHisStackEntity> getPaperActivitysViewHisStack() {
		// The first call creates an empty stack; each later call returns that same instance, so
		// entries pushed through one caller are visible to all.
		if (paperActivitysViewHisStack == null)
			paperActivitysViewHisStack = new MyStack<PaperActivitysViewHisStackEntity>();
		return paperActivitysViewHisStack;
	}
	
	/**
	 * Starts false on each process start and is never written to SharedPreferences, so it does not
	 * survive a restart.
	 */
	private static boolean paperVisitedStateChanged = false;
	/**
	 * 取得习题任务相关页面状态是否变化，如果变化了前面已经进入过的列表页面是需要更新的
	 * 
	 * @return 习题任务相关页面状态是否变化
	 */
	public static boolean isPaperVisitedStateChanged() {
		return paperVisitedStateChanged;
	}
	
	/**
	 * 设置习题任务相关页面状态是否变化，如果变化了前面已经进入过的列表页面是需要更新的
	 * 
	 * @param paperVisitedStateChanged 相关页面状态是否变化
	 */
	public static void setPaperVisitedStateChanged(boolean paperVisitedStateChanged) {
		// The class qualifier is needed because the parameter shadows the static field.
		GlobalSet.paperVisitedStateChanged = paperVisitedStateChanged;
	}
	
	
}
