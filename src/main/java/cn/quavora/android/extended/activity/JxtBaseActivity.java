/*
 * Builds an options menu whose items depend on whether the screen given to setCurrentActivity is
 * the login screen: full-screen toggle, network settings and about there; full-screen toggle, main
 * menu and quit elsewhere. Ids 1 to 3 are shared by both layouts, so onOptionsItemSelected repeats
 * the same login check to tell them apart.
 */
package cn.quavora.android.extended.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.MenuItem;

import cn.quavora.android.R;
import cn.quavora.android.entity.ActivityFeatuerSetter;
import cn.quavora.android.login.LoginActivity;
import cn.quavora.android.main.ConMainFunctionsListActivity;
import cn.quavora.android.main.TeaMainFunctionsListActivity;
import cn.quavora.android.utils.CommonUtil;
import cn.quavora.android.utils.UserSession;

/**
 * 约定家校通菜单规范
 * 1、登录页显示网络设置和关于功能
 * 2、非登录页显示主菜单和退出功能
 * 
 * 注意：使用该基类需要在之前手动调用setCurrentActivity方法告知当前的Activity是什么
 */
public class JxtBaseActivity extends BaseActivity {
	/**
	 * Stays null until setCurrentActivity is called; null fails every instanceof check, so the
	 * non-login items are used then.
	 */
	private Activity currentActivity;
	/**
	 * Filled on the first about request and reused afterwards.
	 */
	private String versionName; // 版本名称
	
	
	public void setCurrentActivity(Activity currentActivity) {
		this.currentActivity = currentActivity;
	}
	
	
	/** 菜单动态变化的Item */
	private MenuItem menuitem = null;
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// 全屏和屏幕菜单
		if (isFullScreen) {
			menuitem = menu.add(0, 1, 1, R.string.str_application_fullscreen_out).setIcon(R.drawable.menu_out_fullscreen);
		}else {
			menuitem = menu.add(0, 1, 1, R.string.str_application_fullscreen_in).setIcon(R.drawable.menu_in_fullscreen);
		}
		
		// Must match the check in onOptionsItemSelected, or ids 2 and 3 would trigger the other
		// layout's action.
		if (currentActivity instanceof LoginActivity) {
			// 网络设置菜单
			menu.add(0, 2, 2, R.string.str_application_network_setting).setIcon(android.R.drawable.ic_menu_manage);
			
			// 关于菜单
			menu.add(0, 3, 3, R.string.str_application_about).setIcon(android.R.drawable.ic_menu_info_details);
		}else {
			// 主菜单
			menu.add(0, 2, 2, R.string.str_application_main_function).setIcon(R.drawable.icon_main_func);
			
			// 退出菜单
			menu.add(0, 3, 3, R.string.str_application_quit).setIcon(R.drawable.menu_quit);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:	// 全屏
			// Asks for the opposite mode and keeps what CommonUtil returns as the new state.
			isFullScreen = CommonUtil.setOrCancelFullScreenForMenu(this, item, !isFullScreen);
			break;
			
		case 2:	// 网络设置或主菜单
			if(currentActivity instanceof LoginActivity) {
			// 打开手机的网络设置界面
			Intent intent= new Intent("android.settings.WIRELESS_SETTINGS");
			startActivity(intent);
			}else {
			// 按用户类型打开对应的主菜单
				Intent intent=new Intent();
				// User type 0 opens TeaMainFunctionsListActivity and type 2 opens
				// ConMainFunctionsListActivity, with currentActivity as the package context.
				if (UserSession.userAccount.getUserType()==0) {
					intent.setClass(currentActivity, TeaMainFunctionsListActivity.class);
				}else if (UserSession.userAccount.getUserType()==2) {
					intent.setClass(currentActivity, ConMainFunctionsListActivity.class);
				}
				startActivity(intent);
			}
			break;
			
		case 3:	// 关于或退出
			if(currentActivity instanceof LoginActivity) {
				// 显示当前版本应用版本信息
			if(versionName == null || versionName.trim().length() == 0) {
				getAppVersionName(this);
			}
			new AlertDialog.Builder(this).setTitle("关于软件")
				.setMessage("掌上家校通 v" + versionName + ",示例单位针对家校通用户研发的家校互动智能手机客户端。\n\n网站：www.school-app.example")
				.setPositiveButton("确定", null)
				.show();				
			}else {
			// 退出
			AlertDialog dialog = CommonUtil.getExitAlertDialog(this);
			dialog.show();
			}
			break;
			
		default:
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * 获取当前应用版本名称，获取失败时使用"1.0"
	 * @param context
	 */
	private void getAppVersionName(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
		} catch(Exception e) {
			// Any failure while reading the package info falls back to "1.0", so the about text
			// still shows a version.
			versionName = "1.0";
		}
	}
}
