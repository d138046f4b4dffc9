/*
 * Turns the errorCode JSON that ServerUtil returns on failure into a toast, then hands control to
 * an AfterResultDeal callback or, without one, finishes the activity.
 */
package cn.quavora.android.utils;

import android.app.Activity;
import android.widget.Toast;

import cn.quavora.android.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerResultUtil{
	private static final String ERRORCODE = "errorCode";
	public static boolean resultDeal(JSONObject jo, Activity context, AfterResultDeal afterResultDeal) {
		boolean dealedFlag = false;
	   try {
			// Any errorCode key triggers the callback or finish below, even values outside -1 to
			// -5, which show no toast; {"errorCode":"0"} returns false yet still finishes the
			// activity when afterResultDeal is null.
			if(jo.has(ERRORCODE)){
			   if (jo.getString(ERRORCODE).equals("-1")) {
				   dealedFlag = true;
					Toast.makeText(context, R.string.str_application_connection_timeout, Toast.LENGTH_SHORT).show();
			   } else if (jo.getString(ERRORCODE).equals("-2")) {
				   dealedFlag = true;
					Toast.makeText(context, R.string.str_application_read_timeout, Toast.LENGTH_SHORT).show();
			   } else if (jo.getString(ERRORCODE).equals("-3")) {
				   dealedFlag = true;
					Toast.makeText(context, R.string.str_application_net_data_not_back, Toast.LENGTH_SHORT).show();
			   } else if (jo.getString(ERRORCODE).equals("-4")) {
				   dealedFlag = true;
					Toast.makeText(context, R.string.str_application_connection_refuse_exception, Toast.LENGTH_SHORT).show();
			   } else if (jo.getString(ERRORCODE).equals("-5")) {
				   dealedFlag = true;
					Toast.makeText(context, R.string.str_application_read_data_exception, Toast.LENGTH_SHORT).show();
			   }
			   
			   if(afterResultDeal != null){
				   afterResultDeal.after();
			   }else{
					context.finish();
			   }
		   }
	   } catch (JSONException e) {
		   // eat json exc.
	   }
	   
	   // True only when one of the five codes was toasted; a JSONException is swallowed and the
	   // flag is returned as it stood.
	   return dealedFlag;
	}
	
	public static interface AfterResultDeal{
		public abstract void after();
	}
}
