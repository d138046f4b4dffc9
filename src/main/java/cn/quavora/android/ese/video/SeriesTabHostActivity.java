/*
 * Shows one series with the same tab layout as the course page, using the ids seriesId and
 * seriesName. onCreate reads both from the launching Intent. It checks the series' favourite state
 * with type code "1" and then calls loadTabs. loadTabs opens three tabs: the catalog, the
 * introduction and the comments. The catalog tab reuses ShowCourseListActivity with type 0.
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
 * 系列Tabhost页面
 *
 */
public class SeriesTabHostActivity extends EseBaseTabActivity {
	/**
	 * Both come from the launching Intent and go unchanged to every tab, so an absent extra
	 * arrives there as null.
	 */
	private String seriesId;
	private String seriesName;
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
		seriesId = getIntent().getStringExtra("seriesId");
		seriesName = getIntent().getStringExtra("seriesName");
		btArrow = (Button) findViewById(R.id.btArrow);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		ivCollect = (ImageView) findViewById(R.id.iv_collect);
		tvTitle.setText("系列介绍");
		// 返回按键单击事件监听
		btArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				finish();
			}
		});
		//查询该系列课程是否收藏过的任务
		int result = CheckCourseAndSeriesCollectTask.checkCourseAndSeriesCollect(seriesId, "1");
		if(result == 1){
			ivCollect.setImageResource(R.drawable.ese_icon_fav);
		}else if(result == 0){
			ivCollect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//提交收藏任务
					new CollectCourseAndSeriesTask(SeriesTabHostActivity.this, new ProgressDialog(SeriesTabHostActivity.this), ivCollect).execute(SeriesTabHostActivity.this.getString(R.string.url_fav_add), seriesId, "1");
				}
			});
		}

		linearFunctions.setLongClickable(true);
		// The layout's tab host has to be an AnimationTabHost for this cast. It must be assigned
		// before loadTabs uses it.
		mTabHost = (AnimationTabHost) getTabHost();
		mTabHost.setOpenAnimation(true);
		loadTabs();
	}

	/**
	 * 加载Tab
	 */
	private void loadTabs() {

		Intent catalogIntent = new Intent();
		catalogIntent.setClass(this, ShowCourseListActivity.class);
		catalogIntent.putExtra("seriesId", seriesId);
		catalogIntent.putExtra("seriesName", seriesName);
		// The int type 0 plus the series extras tell the shared list activity which list to show.
		catalogIntent.putExtra("type",0);
		mTabHost.addTab(mTabHost.newTabSpec("catalog").setIndicator(getTabItemView("系列目录"))
				.setContent(catalogIntent));

		Intent introduceIntent = new Intent();
		introduceIntent.setClass(this, ShowIntroduceOfSeriesActivity.class);
		introduceIntent.putExtra("seriesId", seriesId);
		introduceIntent.putExtra("seriesName", seriesName);
		mTabHost.addTab(mTabHost.newTabSpec("introduce").setIndicator(getTabItemView("系列介绍"))
				.setContent(introduceIntent));

		Intent commentIntent = new Intent();
		commentIntent.setClass(this, ShowCommentsOfSeriesActivity.class);
		commentIntent.putExtra("seriesId", seriesId);
		commentIntent.putExtra("seriesName", seriesName);
		mTabHost.addTab(mTabHost.newTabSpec("comment").setIndicator(getTabItemView("用户评论"))
				.setContent(commentIntent));

		// Selects the first tab added, the series catalog.
		mTabHost.setCurrentTab(0);
	}

	/**
	 * Returns a new indicator view per call, inflated without a parent so the root's layout
	 * parameters are dropped.
	 */
	private View getTabItemView(String text) {
		View view = LayoutInflater.from(this).inflate(R.layout.ese_tabhost_item_text_layout, null);
		TextView textView = (TextView) view.findViewById(R.id.functionItemText);
		textView.setText(text);
		return view;
	}
}
