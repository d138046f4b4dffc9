/*
 * Tab-host counterpart of BaseActivity: the title is dropped on create and each start reapplies
 * the saved full-screen setting, recording it in isFullScreen.
 */
package cn.quavora.android.extended.activity;

import android.app.TabActivity;
import android.os.Bundle;

import cn.quavora.android.entity.ActivityFeatuerSetter;

/**
 * 工程扩展的TabActivity的基类
 */
public class BaseTabActivity extends TabActivity {
	protected ActivityFeatuerSetter setter;
	/**
	 * Overwritten on every onStart with what the setter reports.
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
