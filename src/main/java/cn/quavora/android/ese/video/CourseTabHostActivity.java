/*
 * Shows one course as a screen with three tabs: catalog, introduction and user comments. It also
 * has a back button and a favourite icon. onCreate reads courseId, courseName and chapterId from
 * the launching Intent and checks the course's favourite state with type code "0", which sets how
 * the icon behaves. It then builds the tab host through loadTabs, which passes the same ids to
 * each tab's activity. Only the catalog tab receives chapterId.
 */
package cn.quavora.android.ese.video;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.quavora.android.R;
import cn.quavora.android.custom_widget.AnimationTabHost;
import cn.quavora.android.extended.activity.EseBaseTabActivity;
import cn.quavora.android.task.CheckCourseAndSeriesCollectTask;
import cn.quavora.android.task.CollectCourseAndSeriesTask;

/**
 * 课程Tabhost页面
 *
 */
public class CourseTabHostActivity extends EseBaseTabActivity {
	/**
	 * Copied from the launching Intent and passed on unchanged to the tab activities, so a missing
	 * extra reaches them as null.
	 */
	private String courseId;
	private String courseName;
	private String chapterId;
	private LinearLayout linearFunctions;
	private TextView tvTitle;
	private Button btArrow;
	private AnimationTabHost mTabHost;
	private ImageView ivCollect;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ese_video_tabhost_collect_layout);
		linearFunctions = (LinearLayout) findViewById(R.id.linear_functions);
		courseId = getIntent().getStringExtra("courseId");
		courseName = getIntent().getStringExtra("courseName");
		chapterId = getIntent().getStringExtra("chapterId");
		btArrow = (Button) findViewById(R.id.btArrow);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		ivCollect = (ImageView) findViewById(R.id.iv_collect);
		tvTitle.setText("课程介绍");
		// 返回按键单击事件监听
		btArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				finish();
			}
		});
		//查询该课程是否收藏过的任务
		int result = CheckCourseAndSeriesCollectTask.checkCourseAndSeriesCollect(courseId, "0");
		if(result == 1){
			ivCollect.setImageResource(R.drawable.ese_icon_fav);
		}else if(result == 0){
			ivCollect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//提交收藏任务
					new CollectCourseAndSeriesTask(CourseTabHostActivity.this, new ProgressDialog(CourseTabHostActivity.this), ivCollect).execute(CourseTabHostActivity.this.getString(R.string.url_fav_add), courseId, "0");
				}
			});
		}

		linearFunctions.setLongClickable(true);
		// The cast only succeeds if the layout's tab host is an AnimationTabHost. It must happen
		// before loadTabs, which uses mTabHost.
		mTabHost = (AnimationTabHost) getTabHost();
		mTabHost.setOpenAnimation(true);
		loadTabs();
	}

	/**
	 * 加载Tab
	 */
	private void loadTabs() {

		Intent catalogIntent = new Intent();
		catalogIntent.setClass(this, ShowCatalogOfCourseActivity.class);
		catalogIntent.putExtra("courseId", courseId);
		catalogIntent.putExtra("courseName", courseName);
		catalogIntent.putExtra("chapterId", chapterId);
		mTabHost.addTab(mTabHost.newTabSpec("catalog").setIndicator(getTabItemView("课程目录"))
				.setContent(catalogIntent));

		Intent introduceIntent = new Intent();
		introduceIntent.setClass(this, ShowIntroduceOfCourseActivity.class);
		introduceIntent.putExtra("courseId", courseId);
		introduceIntent.putExtra("courseName", courseName);
		mTabHost.addTab(mTabHost.newTabSpec("introduce").setIndicator(getTabItemView("课程介绍"))
				.setContent(introduceIntent));

		Intent commentIntent = new Intent();
		commentIntent.setClass(this, ShowCommentsOfCourseActivity.class);
		commentIntent.putExtra("courseId", courseId);
		commentIntent.putExtra("courseName", courseName);
		mTabHost.addTab(mTabHost.newTabSpec("comment").setIndicator(getTabItemView("用户评论"))
				.setContent(commentIntent));

		// Tabs are indexed in the order they were added, so index 0 is the catalog tab.
		mTabHost.setCurrentTab(0);
	}

	/**
	 * Inflates a new indicator view for each tab. Because the parent is null, the item layout
	 * root's own layout parameters are not applied.
	 */
	private View getTabItemView(String text) {
		View view = LayoutInflater.from(this).inflate(R.layout.ese_tabhost_item_text_layout, null);
		TextView textView = (TextView) view.findViewById(R.id.functionItemText);
		textView.setText(text);
		return view;
	}
}
