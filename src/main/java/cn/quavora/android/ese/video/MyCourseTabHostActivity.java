/*
 * Shows the user's courses as two tabs that both load ShowCourseListActivity. The tabs differ only
 * in the int extra "type": 4 for the bought tab and 5 for the favourites tab. onCreate wires the
 * back button to finish, casts the tab host and calls loadTabs, which adds both tabs and selects
 * the first.
 */
package cn.quavora.android.ese.video;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.quavora.android.R;
import cn.quavora.android.custom_widget.AnimationTabHost;
import cn.quavora.android.extended.activity.EseBaseTabActivity;

public class MyCourseTabHostActivity extends EseBaseTabActivity {
	private LinearLayout linearFunctions;
	private AnimationTabHost mTabHost;
	private TextView tvTitle;
	private Button btArrow;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ese_video_tabhost_button_layout);
		linearFunctions = (LinearLayout) findViewById(R.id.linear_functions);
		btArrow = (Button) findViewById(R.id.btArrow);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("我的课程");
		// 返回按键单击事件监听
		btArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				finish();
			}
		});

		linearFunctions.setLongClickable(true);
		// Throws ClassCastException unless the layout's tab host is an AnimationTabHost. mTabHost
		// must be set before loadTabs runs.
		mTabHost = (AnimationTabHost) getTabHost();
		mTabHost.setOpenAnimation(true);
		loadTabs();
	}

	/**
	 * 加载Tab
	 */
	private void loadTabs() {

		Intent boughtIntent = new Intent();
		boughtIntent.setClass(this, ShowCourseListActivity.class);
		// Passed as an int, not a String, so ShowCourseListActivity has to read it with an int
		// getter.
		boughtIntent.putExtra("type",4);
		mTabHost.addTab(mTabHost.newTabSpec("bought").setIndicator(getTabItemView("已购课程"))
				.setContent(boughtIntent));

		Intent favIntent = new Intent();
		favIntent.setClass(this, ShowCourseListActivity.class);
		favIntent.putExtra("type",5);
		mTabHost.addTab(mTabHost.newTabSpec("fav").setIndicator(getTabItemView("收藏课程"))
				.setContent(favIntent));


		mTabHost.setCurrentTab(0);
	}

	/**
	 * Inflates a new indicator per tab from the shared item layout. The null parent means the
	 * root's layout parameters are not applied.
	 */
	private View getTabItemView(String text) {
		View view = LayoutInflater.from(this).inflate(R.layout.ese_tabhost_item_text_layout, null);
		TextView textView = (TextView) view.findViewById(R.id.functionItemText);
		textView.setText(text);
		return view;
	}

}
