/*
 * Strips the window title when created and, on every start, applies the stored full-screen
 * setting, keeping the result in isFullScreen for subclasses.
 */
package cn.quavora.android.extended.activity;

import android.os.Bundle;

import cn.quavora.android.entity.ActivityFeatuerSetter;

import com.umeng.android.apps.analytics.UMengBaseActivity;

/**
 * 工程扩展的Acitvity的基类，使用该基类，可以使用到Umeng的UI统计功能
 */
public class BaseActivity extends UMengBaseActivity {
	protected ActivityFeatuerSetter setter;
	/**
	 * Set again on every onStart, so it reflects the setting even after the user returns from
	 * another screen.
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
