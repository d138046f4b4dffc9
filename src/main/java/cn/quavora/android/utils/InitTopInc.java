/*
 * Sets the text of the tv_func_name TextView in an activity's layout, either in one step through
 * setTopTitle or through an instance that looks the view up once at construction.
 */
package cn.quavora.android.utils;

import android.app.Activity;
import android.widget.TextView;

import cn.quavora.android.R;

public class InitTopInc {
	private TextView tv_func_name;
	
	public InitTopInc(Activity currentActivity) {
		tv_func_name = (TextView) currentActivity.findViewById(R.id.tv_func_name);
	}
	
	public static void setTopTitle(Activity activity,String titleName){
		TextView textView = (TextView) activity.findViewById(R.id.tv_func_name);
		textView.setText(titleName);
	}
	
	public void initTopIncInfo(String functionName) {
		tv_func_name.setText(functionName);
	}

}
