/*
 * Builds the home screen of tabs for a user whose account type is 2, or sends the user to the
 * login screen when no session is stored. onCreate checks UserSession, then fills the tab host
 * through loadTabSpecs, which uses getTabItemView to build each indicator. It also routes touches
 * on the functions layout through a GestureDetector, so horizontal flings switch tabs. The tab
 * host and the gesture detector are only set up on the type-2 path, and the touch listener is
 * attached on that same path.
 */
package cn.quavora.android.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import cn.quavora.android.R;
import cn.quavora.android.custom_widget.AnimationTabHost;
import cn.quavora.android.ese.EseMiddleActivity;
import cn.quavora.android.extended.activity.BaseTabActivity;
import cn.quavora.android.login.LoginActivity;
import cn.quavora.android.message.ConMsgActivity;
import cn.quavora.android.utils.InitTopInc;
import cn.quavora.android.utils.UserSession;
import cn.quavora.android.utils.application.GlobalSet;
import cn.quavora.android.webassign.WebassignListActivity;

/**
 * 【功能主页】标签Activity类
 *
 */
public class ConMainFunctionsListActivity extends BaseTabActivity implements
		GestureDetector.OnGestureListener, View.OnTouchListener, TabHost.OnTabChangeListener {
	/**
	 * 功能页面TAB标签栏
	 */
	private AnimationTabHost mTabHost;

	/**
	 * Created in onCreate only when the user is type 2, which is the only path that attaches this
	 * activity as the touch listener.
	 */
	private GestureDetector mGestureDetector;

	private LinearLayout linear_functions;

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.functions_list_layout);

		InitTopInc itt = new InitTopInc(this);
		itt.initTopIncInfo("功能主页");
		((Button) this.findViewById(R.id.btn_back)).setVisibility(View.GONE);

		// With no session cookie or no account, login is opened with request code 1 and no tabs
		// are built, so the screen stays empty apart from the top bar.
		if (UserSession.JxtSessionCookie == null
				|| UserSession.userAccount == null) {
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			startActivityForResult(intent, 1);
		} else {
			/* 如果是家长 */
			if (UserSession.userAccount.getUserType() == 2) {
				/* 获得TabMHost组件 */
				mTabHost = (AnimationTabHost) getTabHost();
				/* 打开过度动画 */
				mTabHost.setOpenAnimation(true);
				// Must run after mTabHost is assigned and animation is enabled, because
				// loadTabSpecs adds every tab through that field.
				loadTabSpecs();
				linear_functions = (LinearLayout) findViewById(R.id.linear_functions);
				mGestureDetector = new GestureDetector(this, this);
				linear_functions.setOnTouchListener(this);
				// onDown returns false, so the detector does not claim ACTION_DOWN. Making the
				// layout long-clickable lets its own onTouchEvent consume the down event, so the
				// move and up events that a fling needs keep arriving.
				linear_functions.setLongClickable(true);
			}
		}
		// Checked on every path, including the one that opens login, so the fullscreen flag
		// follows the stored setting either way.
		if (GlobalSet.getFullscreenSet(getApplicationContext())) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * Returns whatever the detector reports. Because every gesture callback here returns false,
	 * the layout's own touch handling still runs.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	/**
	 * 加载Tab标签及相应的Intent
	 */
	private void loadTabSpecs() {
		/* 添加Tab1标签页 */
		Intent intent = new Intent();
		intent.setClass(this, ConMsgActivity.class);
		mTabHost.addTab(
				mTabHost.newTabSpec("message").setIndicator(
						getTabItemView("收发信息",
								R.drawable.icon_message_func_model)).setContent(
						intent));

		/* 添加Tab2标签页 */
		Intent homeworkIntent = new Intent();
		homeworkIntent.setClass(this, WebassignListActivity.class);
		mTabHost.addTab(mTabHost.newTabSpec("webAssign").setIndicator(
				getTabItemView("在线作业", R.drawable.icon_hw_func_model)).setContent(
				homeworkIntent));

		Intent eseIntent = new Intent();
		eseIntent.setClass(this, EseMiddleActivity.class);
		mTabHost.addTab(mTabHost.newTabSpec("rec").setIndicator(
				getTabItemView("在线课程", R.drawable.icon_v_func_model)).setContent(
				eseIntent));

		// Runs once per indicator that was added, three here. Each indicator gets the shared
		// selector background.
		for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {

			mTabHost.getTabWidget().getChildAt(i).setBackgroundResource(
					R.drawable.selector_tab_background); // 设置背景

		}
		// 初始化切换到第一个Tab
		mTabHost.setCurrentTab(0);
		// Registered after tab 0 is selected, so the initial selection does not fire onTabChanged.
		mTabHost.setOnTabChangedListener(this);
	}

	/**
	 * Inflates with a null root, so the layout's root parameters are not applied to the indicator.
	 * The icon is set only when the image view exists, but the text view is used without a check.
	 */
	private View getTabItemView(String name, int resid) {

		View view = LayoutInflater.from(this).inflate(
				R.layout.functions_list_item_layout, null);

		ImageView imageView = (ImageView) view
				.findViewById(R.id.functionItemImage);
		if (imageView != null) {
			imageView.setImageResource(resid);
		}

		TextView textView = (TextView) view.findViewById(R.id.functionItemText);
		textView.setText(name);

		return view;
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// For example, a drag from x=300 to x=100 with velocityX=-1200 gives 200 > 0 and
		// |velocityX| > 0, so tab 1 is selected. Flings only ever choose index 0 or 1.
		if (e1.getX() - e2.getX() > 0 && Math.abs(velocityX) > 0) { // 向左滑
			getTabHost().setCurrentTab(1);
		} else if (e2.getX() - e1.getX() > 0 && Math.abs(velocityX) > 0) { // 向右滑
			getTabHost().setCurrentTab(0);
		}

		return false;
	}

	public void onLongPress(MotionEvent e) {

	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {

	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public void onTabChanged(String tabId) {

		// Only the homework tab changes the title. Moving to another tab leaves the homework title
		// in place.
		if ("webAssign".equals(tabId)) {
			InitTopInc itt = new InitTopInc(this);
			itt.initTopIncInfo("在线作业");
		}
	}
}
