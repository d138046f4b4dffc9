/*
 * Hosts three tabs for one teacher, namely introduction, course list and comments, each an
 * activity started with that teacher's id, plus a back button that finishes the activity. The id
 * comes from the launching intent's extras, which must be present.
 */
package cn.quavora.android.ese.video;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.quavora.android.R;
import cn.quavora.android.custom_widget.AnimationTabHost;
import cn.quavora.android.extended.activity.EseBaseTabActivity;

/**
 * 老师介绍栏
 * 
 */

public class TeachersTabHostActivity extends EseBaseTabActivity {
	private AnimationTabHost tabHost; // TabHost对象
	private TextView tvTitle;
	private Button btnBack;
	private int teacherId;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ese_video_tabhost_button_layout);
		// Bundle.getInt yields 0 if teacherId is missing from the extras.
		teacherId = getIntent().getExtras().getInt("teacherId");
		btnBack = (Button) findViewById(R.id.btArrow);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tabHost = (AnimationTabHost) getTabHost();
		tvTitle.setText(R.string.str_ese_teachers);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 添加Tab标签
		// 附带参数
		Bundle bundle = new Bundle();
		bundle.putInt("teacherId", teacherId);
		// 1
		Intent introduceIntent = new Intent();
		introduceIntent.setClass(this, ShowIntroduceOfTeacherActivity.class);
		introduceIntent.putExtras(bundle);
		tabHost.addTab(tabHost
				.newTabSpec("tab_introduce")
				.setIndicator(
						getTabItemView(getString(R.string.str_teachers_intoduce)))
				.setContent(introduceIntent));
		// 2
		Intent courseIntent = new Intent();
		courseIntent.setClass(this, ShowCourseListActivity.class);
		// The course list instead takes teacherId as a string together with type 3.
		courseIntent.putExtra("type", 3);
		courseIntent.putExtra("teacherId", teacherId + "");
		tabHost.addTab(tabHost
				.newTabSpec("tab_course")
				.setIndicator(
						getTabItemView(getString(R.string.str_teachers_course)))
				.setContent(courseIntent));
		// 3
		Intent commentIntent = new Intent();
		commentIntent.setClass(this, ShowCommentsOfTeacherActivity.class);
		commentIntent.putExtras(bundle);
		tabHost.addTab(tabHost
				.newTabSpec("tab_comment")
				.setIndicator(
						getTabItemView(getString(R.string.str_teachers_comment)))
				.setContent(commentIntent));

		// Tab 0, the introduction, is shown first.
		tabHost.setCurrentTab(0);
	}

	/**
	 * Builds a tab indicator by inflating the text item layout and setting its label to title; a
	 * new view is made for each tab.
	 */
	private View getTabItemView(String title) {
		View view = LayoutInflater.from(this).inflate(
				R.layout.ese_tabhost_item_text_layout, null);
		TextView textView = (TextView) view.findViewById(R.id.functionItemText);
		textView.setText(title);
		return view;
	}
}
