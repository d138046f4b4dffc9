/*
 * Builds a two-tab teacher screen. Tab "send" hosts TeacherSendWebassignActivity with funcName and
 * msgType extras, and tab "list" hosts WebassignListActivity. The current tab's indicator gets the
 * bg_main background and the others get tab_blue, recomputed on every tab change. Activity results
 * delivered to this host are passed on to the embedded current activity when it implements
 * OnTabActivityResultListener.
 */
package cn.quavora.android.webassign;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import cn.quavora.android.R;
import cn.quavora.android.custom_widget.AnimationTabHost;
import cn.quavora.android.entity.OnTabActivityResultListener;
import cn.quavora.android.extended.activity.BaseTabActivity;
import cn.quavora.android.utils.InitTopInc;

/**
 * 老师端在线作业业务主界面
 */
public class TeacherMainActivity extends BaseTabActivity implements TabHost.OnTabChangeListener{	
	/* UI控件对象 */
	private AnimationTabHost mTabHost;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webassign_teacher_main);
		
		/*功能标题栏中的标题*/
		InitTopInc initTop = new InitTopInc(getParent());
		// The title goes on the parent activity's top bar, because this activity is hosted inside
		// that parent.
		initTop.initTopIncInfo("在线作业");
		
		// 初始化控件对象
		mTabHost = (AnimationTabHost) getTabHost();
		// Animated switching between tab contents.
		mTabHost.setOpenAnimation(true);
		// Registered before the tabs are added so that every later switch repaints the indicator
		// backgrounds.
		mTabHost.setOnTabChangedListener(this);
		
		// 装载TabHost
		this.loadTabs();
	}

	/**
	 * 装载TabHost
	 */
	private void loadTabs() {
		// 布置作业
		Intent sendIntent = new Intent(this, TeacherSendWebassignActivity.class);
		Bundle sendBundle = new Bundle();
		sendBundle.putString("funcName", "布置作业");
		sendBundle.putString("msgType", "1");
		sendIntent.putExtras(sendBundle);
		mTabHost.addTab(mTabHost
				.newTabSpec("send")
				.setIndicator(getTabItemView("布置作业", R.drawable.selector_webassign_tab_1))
				.setContent(sendIntent));
		// 已发作业
		Intent listIntent = new Intent(this, WebassignListActivity.class);
		mTabHost.addTab(mTabHost
				.newTabSpec("list")
				.setIndicator(getTabItemView("已发作业", R.drawable.selector_webassign_tab_2))
				.setContent(listIntent));
		// Selects the first tab, "send".
		mTabHost.setCurrentTab(0);// 设置显示第一个TAB
		
		// Called directly because selecting a tab that is already current does not fire
		// onTabChanged, so the first backgrounds would otherwise never be set.
		updateTabBackground();
	}
	
	/* 获得TabItem的布局 */
	private View getTabItemView(String title, int resId) {
		// Inflated without a parent, so the layout's root layout parameters are not applied.
		View view = LayoutInflater.from(this).inflate(
				R.layout.webassign_teacher_main_tabhost_item, null);
		ImageView imageView = (ImageView) view.findViewById(R.id.iv_tab);
		TextView textView = (TextView) view.findViewById(R.id.tv_tab);
		if (imageView != null) {
			imageView.setImageDrawable(getResources().getDrawable(resId));
		}
		if (textView != null) {
			textView.setText(title);
		}
		return view;
	}
	
	/* 更新Tab背景 */
	private void updateTabBackground() {
		// Child index i is the indicator of tab i in the order the tabs were added.
		for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
			View v = mTabHost.getTabWidget().getChildAt(i);
			if (mTabHost.getCurrentTab() == i) {
				v.setBackgroundResource(R.color.bg_main);
			} else {
				v.setBackgroundResource(R.color.tab_blue);
			}
		}
	}
	
	@Override
	public void onTabChanged(String tabId) {
		updateTabBackground();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);	
		// 回调到Tab对应的Activity
		Activity currentActivity = getLocalActivityManager().getCurrentActivity();
		// When the current tab's activity does not implement the listener, the result is dropped.
		if (currentActivity instanceof OnTabActivityResultListener) {
			OnTabActivityResultListener listener = 
					(OnTabActivityResultListener) currentActivity;
			listener.onTabActivityResult(requestCode, resultCode, data);
		}
	}
}
