/*
 * Hosts three tabs (recommended courses, series and papers), each an activity launched with the
 * current grade id, above a grade spinner whose choice is shared through SharedPreferences.
 * onCreate builds the tabs, sets the grade from the signed-in user's account when it is nonzero
 * and stores it. onResume reads the stored grade back and selects the matching spinner row. The
 * spinner listener stores each new grade and, after the first callback, tells the activity behind
 * the selected tab to reload. onDestroy empties the stored value.
 */
package cn.quavora.android.ese.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.quavora.android.R;
import cn.quavora.android.custom_widget.AnimationTabHost;
import cn.quavora.android.entity.GradeSpinner;
import cn.quavora.android.ese.paper.ShowRecommendPaperActivity;
import cn.quavora.android.ese.video.ShowCourseListActivity;
import cn.quavora.android.ese.video.ShowRecommendSeriesActivity;
import cn.quavora.android.extended.activity.BaseTabActivity;
import cn.quavora.android.utils.UserSession;

import java.util.List;

/**
 * 推荐类的tab视图
 */
public class RecommendTabHostActivity extends BaseTabActivity {

	private TextView tvTitle;
	private LinearLayout linearFunctions;

	// Tab视图
	private AnimationTabHost rTabHost;

	// 年级选择器
	private Spinner spinnerSelectGrade;
	private String[] gradeNameArray;

	// 保存在SharedPreferences中的key
	private final String SHARE_SPINNER_TAG = "MAP_SHARE_SPINNER_TAG";
	/**
	 * The stored value is a grade id string; onDestroy writes "" under this key, which onResume
	 * reads as "nothing saved".
	 */
	private String SHARE_SPINNER_GRADEID = "MAP_SHARE_SPINNER_GRADEID";

	/**
	 * loadTabs runs before the user's grade is applied in onCreate, so the tab intents carry
	 * whatever this field holds at that moment.
	 */
	private String gradeId = "9"; // 当前选择的年级对应的id
	private List<String> gradeIdList; // 年级对应id数组
	private boolean loadFirseFlag = true; // 是否是首次加载

	/**
	 * Becomes 2 when the tab widget reports more than 3 children; the three tabs are then looked
	 * for at child indices 0, 2 and 4 instead of 0, 1 and 2.
	 */
	private int tabsPerGroup = 1; // tab每组包括多少个子Tab

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ese_video_tabhost_spinner_layout);

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("推荐");

		linearFunctions = (LinearLayout) findViewById(R.id.linear_functions);
		linearFunctions.setLongClickable(true);

		rTabHost = (AnimationTabHost) getTabHost();
		rTabHost.setOpenAnimation(true);
		loadTabs();

		if (rTabHost.getTabWidget().getChildCount() > 3) {
			tabsPerGroup = 2;
		}

		// 年级选择器
		spinnerSelectGrade = (Spinner) findViewById(R.id.spinner_select_grade);

		// 获取年级信息
		gradeIdList = GradeSpinner.getGradeIdList();
		gradeNameArray = GradeSpinner.getGradeNameArray();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.ese_spinner_text, gradeNameArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerSelectGrade.setAdapter(adapter);
		spinnerSelectGrade.setPrompt("请选择年级");

		// 将当前年级放入共享文件
		if (UserSession.userAccount != null && UserSession.userAccount.getGradeId() != 0) { // 获取用户信息
			gradeId = UserSession.userAccount.getGradeId() + "";
		}
		// 当前年级id存入共享文件
		SharedPreferences share = getSharedPreferences(SHARE_SPINNER_TAG, MODE_PRIVATE);
		// Written before the listener is attached so onResume finds a grade to restore on first
		// start.
		share.edit().putString(SHARE_SPINNER_GRADEID, gradeId).commit();

		// 年级选择器onItemSelect事件
		spinnerSelectGrade.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				gradeId = gradeIdList.get(position);

				// 将当前年级放入共享文件
				SharedPreferences share = getSharedPreferences(SHARE_SPINNER_TAG, MODE_PRIVATE);
				share.edit().putString(SHARE_SPINNER_GRADEID, gradeId).commit();

				// 首次加载时忽略
				if (loadFirseFlag) {
					loadFirseFlag = false;
				} else if (!loadFirseFlag) {
					// If none of the scanned children is selected, j stays 0 and the refresh goes
					// to the course tab.
					int j = 0;
					for (int i = 0; i < tabsPerGroup * 3; i++) {
						if (rTabHost.getTabWidget().getChildAt(i).isSelected()) {
							j = i;
							break;
						}
					}
					// The casts depend on the addTab order in loadTabs (course, series, paper);
					// reordering the tabs without changing these branches makes the cast fail.
					if (j == 0) {
						ShowCourseListActivity c2 = (ShowCourseListActivity) rTabHost.getCurrentView().getContext();
						c2.refreshCurrentView(gradeId);
					} else if (j == tabsPerGroup) {
						ShowRecommendSeriesActivity c1 = (ShowRecommendSeriesActivity) rTabHost.getCurrentView().getContext();
						c1.refreshCurrentView(gradeId);
					} else if (j == tabsPerGroup * 2) {
						ShowRecommendPaperActivity c3 = (ShowRecommendPaperActivity) rTabHost.getCurrentView().getContext();
						c3.refreshCurrentView(gradeId);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

	}

	@Override
	protected void onResume() {
		super.onResume();

		// 将年级spinner控件设置成上次选择的(index)
		SharedPreferences share = getSharedPreferences(SHARE_SPINNER_TAG, MODE_PRIVATE);
		// 没有保存的年级（如另一个界面关闭时清空了）时保留当前年级
		if (share != null && !"".equals(share.getString(SHARE_SPINNER_GRADEID, ""))) {
			gradeId = share.getString(SHARE_SPINNER_GRADEID, "");
		}
		// Maps a grade id to a spinner row as 9 minus the id: "9" gives row 0 and "7" gives row 2,
		// so the adapter list must run from grade 9 downward one grade per row. A non-numeric id
		// throws here.
		spinnerSelectGrade.setSelection(9 - Integer.parseInt(gradeId));

	}

	/**
	 * 销毁当前活动的时候
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 清除共享数据
		SharedPreferences share = getSharedPreferences(SHARE_SPINNER_TAG, MODE_PRIVATE);
		// Stores an empty string rather than removing the key; onResume checks for "".
		share.edit().putString(SHARE_SPINNER_GRADEID, "").commit();
	}

	/**
	 * 加载Tab子视图
	 */
	private void loadTabs() {

		Intent courseIntent = new Intent();
		courseIntent.setClass(this, ShowCourseListActivity.class);
		courseIntent.putExtra("gradeId", gradeId);
		courseIntent.putExtra("type", 1);
		rTabHost.addTab(rTabHost.newTabSpec("course").setIndicator(getTabItemView("推荐课程")).setContent(courseIntent));

		Intent seriesIntent = new Intent();
		seriesIntent.setClass(this, ShowRecommendSeriesActivity.class);
		seriesIntent.putExtra("gradeId", gradeId);
		rTabHost.addTab(rTabHost.newTabSpec("series").setIndicator(getTabItemView("推荐系列")).setContent(seriesIntent));

		Intent etestIntent = new Intent();
		etestIntent.setClass(this, ShowRecommendPaperActivity.class);
		etestIntent.putExtra("gradeId", gradeId);
		rTabHost.addTab(rTabHost.newTabSpec("etest").setIndicator(getTabItemView("推荐测评")).setContent(etestIntent));

		rTabHost.setCurrentTab(0);
	}

	/**
	 * 生成单个相应的Tab视图
	 */
	private View getTabItemView(String text) {
		View view = LayoutInflater.from(this).inflate(R.layout.ese_tabhost_item_text_layout, null);
		TextView textView = (TextView) view.findViewById(R.id.functionItemText);
		textView.setText(text);
		return view;
	}
}
