/*
 * Builds a two-tab screen for one paper: an introduction tab and a comments tab. The paper id
 * "pid" from the launching intent is passed to both tab activities through one shared bundle. The
 * title bar shows the introduction string whichever tab is active, and its back button closes the
 * screen.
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
 * 试卷选项卡
 * 
 * @desc 试卷介绍、试卷评论
 */
public class PaperTabHostActivity extends EseBaseTabActivity {
	private Button btnBack;
	private TextView tvTitle;

	private AnimationTabHost tabHost;
	private int pid;

	// ------------------------------------------------------------------------//
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ese_video_tabhost_button_layout);

		// getExtras() returns null when the launching intent carries no extras, which makes this
		// line throw; if extras exist but lack "pid", getInt yields 0.
		pid = getIntent().getExtras().getInt("pid");

		btnBack = (Button) findViewById(R.id.btArrow);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tabHost = (AnimationTabHost) this.getTabHost();

		// Set once here and not updated on tab change, so it stays the introduction title on the
		// comments tab too.
		tvTitle.setText(R.string.str_paper_introduce);

		// 标题中的返回按钮的单击事件
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Bundle bundle = new Bundle();
		// Both tab intents receive this bundle, so each activity reads the same "pid" key.
		bundle.putInt("pid", pid);

		Intent pIntent = new Intent();
		pIntent.setClass(this, ShowIntroduceOfPaperActivity.class);
		pIntent.putExtras(bundle);
		tabHost.addTab(tabHost
				.newTabSpec("tab_introduce")
				.setIndicator(
						getTabItemView(getString(R.string.str_paper_introduce)))
				.setContent(pIntent));

		pIntent = new Intent();
		pIntent.setClass(this, ShowCommentsOfPaperActivity.class);
		pIntent.putExtras(bundle);
		tabHost.addTab(tabHost
				.newTabSpec("tab_comment")
				.setIndicator(
						getTabItemView(getString(R.string.str_paper_comment)))
				.setContent(pIntent));

		// Opens on the introduction tab, the first one added.
		tabHost.setCurrentTab(0);
	}

	// ------------------------------------------------------------------------//
	/**
	 * 自定义标签
	 * 
	 * @param title
	 * @return TabView
	 */
	private View getTabItemView(String title) {
		// Called once per tab, so each label gets its own inflated view from the same item layout.
		LayoutInflater inflater = LayoutInflater.from(this);
		View tempView = inflater.inflate(
				R.layout.ese_tabhost_item_text_layout, null);

		TextView tvTitle = (TextView) tempView
				.findViewById(R.id.functionItemText);
		tvTitle.setText(title);
		return tempView;
	}
}
