/*
 * Static helpers for activities: toasts, switching to another activity with or without a Bundle
 * and with or without finishing the caller, a click listener that finishes an activity, a
 * menu-driven fullscreen toggle saved through GlobalSet, and the exit confirmation dialog. No
 * method keeps state; each works only on what it is passed.
 */
package cn.quavora.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import cn.quavora.android.LoadActivity;
import cn.quavora.android.R;
import cn.quavora.android.message.ConMsgActivity;
import cn.quavora.android.message.TeaMsgActivity;
import cn.quavora.android.utils.application.GlobalSet;

public class CommonUtil {

	/**
	 * 显示短时间的toast信息
	 * 
	 * @param context
	 * @param message
	 */
	public static void displayToastShort(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 显示长时间的toast信息
	 * 
	 * @param context
	 * @param message
	 */
	public static void displayToastLong(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * 转至指定的activity
	 * 
	 * @param pre
	 * @param next
	 */
	public static void changeActivity(Activity pre, Class<? extends Activity> next) {
		Intent intent = new Intent();
		intent.setClass(pre, next);
		pre.startActivity(intent);
		pre.finish();
	}

	/**
	 * 携带参数的转至指定的activity
	 * 
	 * @param pre
	 * @param next
	 * @param bundle
	 */
	public static void changeActivity(Activity pre, Class<? extends Activity> next, Bundle bundle) {
		Intent intent = new Intent();
		intent.putExtras(bundle);
		intent.setClass(pre, next);
		pre.startActivity(intent);
		pre.finish();
	}

	/**
	 * 转至指定的activity,且不关闭源activity
	 * 
	 * @param pre
	 * @param next
	 */
	public static void changeActivityWithoutFinish(Activity pre, Class<? extends Activity> next) {
		Intent intent = new Intent();
		intent.setClass(pre, next);
		pre.startActivity(intent);
	}

	/**
	 * 携带参数的转至指定的activity,且不关闭源activity
	 * 
	 * @param pre
	 * @param next
	 * @param bundle
	 */
	public static void changeActivityWithoutFinish(Activity pre, Class<? extends Activity> next, Bundle bundle) {
		Intent intent = new Intent();
		intent.putExtras(bundle);
		intent.setClass(pre, next);
		pre.startActivity(intent);
	}

	/**
	 * 获得activity的关闭监听器
	 * 
	 * @param act
	 * @return OnClickListener 监听器
	 */
	public static View.OnClickListener getOnClickCloseActivityListener(final Activity act) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				act.finish();
			}
		};
	}

	/**
	 * 设置或取消全屏
	 * 
	 * @param context
	 * @param item
	 * @param flag
	 *            true:设置全屏;false:取消全屏
	 * @return flag
	 */
	public static boolean setOrCancelFullScreenForMenu(Context context, MenuItem item, boolean flag) {
		Activity act = (Activity) context;

		// context must be an Activity or the cast above throws; for these two message activities
		// the window change goes to the hosting parent from getParent, while GlobalSet still gets
		// the original context.
		if(act instanceof TeaMsgActivity || act instanceof ConMsgActivity){
			act = act.getParent();
		}
		// Turning fullscreen on switches the item to the _out title and icon, and turning it off
		// switches to the _in ones, so the next tap offers the opposite action.
		if (flag) {
			act.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			GlobalSet.setFullscreenSet(context, flag);
			item.setTitle(R.string.str_menu_fullscreen_out);
			item.setIcon(R.drawable.menu_out_fullscreen);
		} else {
			WindowManager.LayoutParams attrs = act.getWindow().getAttributes();
			// Masks out only the fullscreen bit, keeping every other window flag.
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			act.getWindow().setAttributes(attrs);
			act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			GlobalSet.setFullscreenSet(context, flag);
			item.setTitle(R.string.str_menu_fullscreen_in);
			item.setIcon(R.drawable.menu_in_fullscreen);
		}

		return flag;
	}

	/**
	 * Built but not shown; the caller must call show(). Confirm starts LoadActivity with extra
	 * exit=true and FLAG_ACTIVITY_CLEAR_TOP, which closes the activities above an existing
	 * LoadActivity in the task; cancel has no listener and just dismisses.
	 */
	public static AlertDialog getExitAlertDialog(final Context context) {
		AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle(context.getString(R.string.exit))
			.setIcon(android.R.drawable.ic_menu_info_details)
			.setMessage(context.getString(R.string.exit_tips))
			.setPositiveButton(context.getString(R.string.confirm),
				   					new DialogInterface.OnClickListener() {
				   				
												@Override
												public void onClick(DialogInterface dialog, int which) {
													Intent intent = new Intent();
													intent.setClass(context, LoadActivity.class);
													intent.putExtra("exit", true);
													intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
													context.startActivity(intent);
												}
						 					})
		 	.setNegativeButton(context.getString(R.string.cancel), null)
		 	.create();
		return alertDialog;
	}
}
