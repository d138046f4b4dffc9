/*
 * Adds a full-screen toggle (id 1) and a quit item (id 2) to the options menu and handles them: id
 * 1 flips full screen and stores the new state, id 2 shows an exit confirmation dialog.
 */
package cn.quavora.android.extended.activity;

import android.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;

import cn.quavora.android.R;
import cn.quavora.android.utils.CommonUtil;

/**
 * 其它模块的界面根基类
 */
public class EseBaseActivity extends BaseActivity {
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// 全屏和屏幕菜单
		if (isFullScreen) {
			menu.add(0, 1, 1, R.string.str_menu_fullscreen_out).setIcon(R.drawable.menu_out_fullscreen);
		}else {
			menu.add(0, 1, 1, R.string.str_menu_fullscreen_in).setIcon(R.drawable.menu_in_fullscreen);
		}
		
		// 退出菜单
		menu.add(0, 2, 2, R.string.str_application_quit).setIcon(R.drawable.menu_quit);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:	// 全屏
			// Requests the opposite of the current mode and keeps whatever CommonUtil returns, so
			// the flag tracks the real state.
			isFullScreen = CommonUtil.setOrCancelFullScreenForMenu(this, item, !isFullScreen);
			break;
			
		case 2:	// 退出
			AlertDialog dialog = CommonUtil.getExitAlertDialog(this);
			dialog.show();
			break;
			
		default:
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}

}
