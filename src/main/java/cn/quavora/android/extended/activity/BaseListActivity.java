/*
 * Same behaviour as BaseActivity for list screens: the title is removed on create, and each start
 * applies the saved full-screen setting into isFullScreen.
 */
package cn.quavora.android.extended.activity;

import android.os.Bundle;

import cn.quavora.android.entity.ActivityFeatuerSetter;

import com.umeng.android.apps.analytics.UMengBaseListActivity;

/**
 * 工程扩展的ListActivity的基类，使用该基类，可以使用到Umeng的UI统计功能
 */
public class BaseListActivity extends UMengBaseListActivity {
	protected ActivityFeatuerSetter setter;
	/**
	 * Refreshed in every onStart, so options menus built later see the current mode.
	 */
	protected boolean isFullScreen = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setter = new ActivityFeatuerSetter(this);
		setter.removeTitle();
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// 根据设置参数设置界面是否为全屏显示
		isFullScreen = setter.setFullScreenBySetting();
	}
}
