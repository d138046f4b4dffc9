/*
 * Builds a two-tab screen listing the user's test papers, with a back button in the title bar.
 * Both tabs host the same list activity, told apart only by the integer "recordStatus" extra. The
 * finished tab (3) is added first and the unfinished tab (1) second, and tab 0 is then selected.
 * getTabItemView supplies each tab's text label.
 */
package cn.quavora.android.ese.paper;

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
 * 已完成试卷和未完成试卷选项卡
 */
public class MyTestPapersTabHostActivity extends EseBaseTabActivity {
	private Button btnBack;
	private TextView tvTitle;
	/**
	 * Cast from getTabHost(), so the layout must declare its tab host as an AnimationTabHost.
	 */
	private AnimationTabHost tabHost;

	// -----------------------------------------------------------------------//
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ese_video_tabhost_button_layout);

		btnBack = (Button) findViewById(R.id.btArrow);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tabHost = (AnimationTabHost) this.getTabHost();

		tvTitle.setText(R.string.str_paper_mytest);

		// 标题中的返回按钮的单击事件
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// One bundle is reused for both tabs; putExtras copies its entries into each intent, so
		// the first intent keeps 3 after the value is overwritten with 1.
		Bundle bundle = new Bundle();
		// 已完成列表
		Intent pIntent = new Intent();
		pIntent.setClass(this, ShowMyTestPapersActivity.class);
		bundle.putInt("recordStatus", 3);
		pIntent.putExtras(bundle);
		tabHost.addTab(tabHost
				.newTabSpec("tab_finished")
				.setIndicator(
						getTabItemView(getString(R.string.str_paper_finished)))
				.setContent(pIntent));

		// 未完成列表
		pIntent = new Intent();
		pIntent.setClass(this, ShowMyTestPapersActivity.class);
		bundle.putInt("recordStatus", 1);
		pIntent.putExtras(bundle);
		tabHost.addTab(tabHost.newTabSpec("tab_unfinished")
				.setIndicator(
						getTabItemView(getString(R.string.str_paper_unfinished)))
				.setContent(pIntent));

		// Index 0 is the first tab added, the finished list.
		tabHost.setCurrentTab(0);
	}

	// -----------------------------------------------------------------------//
	/**
	 * 自定义标签
	 * 
	 * @param title
	 * @return TabView
	 */
	private View getTabItemView(String title) {
		// A new view is inflated on each call because a tab indicator view can belong to only one
		// parent.
		LayoutInflater inflater = LayoutInflater.from(this);
		View tempView = inflater.inflate(
				R.layout.ese_tabhost_item_text_layout, null);

		TextView tvTitle = (TextView) tempView
				.findViewById(R.id.functionItemText);
		tvTitle.setText(title);
		return tempView;
	}
}
