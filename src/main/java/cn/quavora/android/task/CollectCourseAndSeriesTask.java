/*
 * Sends a collect request for a course or series in the background and reports the outcome with a
 * toast. When the server saves the item, the collect icon switches to its favourite image. A
 * progress dialog covers the request and is dismissed before the reply is handled.
 */
package cn.quavora.android.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;

import cn.quavora.android.R;
import cn.quavora.android.utils.CommonUtil;
import cn.quavora.android.utils.ServerUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CollectCourseAndSeriesTask extends AsyncTask<String, Void, String> {
	private Context mContext;
	private ProgressDialog mDialog;
	private ImageView ivCollect;
	
	public CollectCourseAndSeriesTask(Context context, ProgressDialog dialog, ImageView ivCollect) {
		super();
		this.mContext = context;
		this.mDialog = dialog;
		this.ivCollect = ivCollect;
	}

	@Override
	protected void onPreExecute() {
		// Replaces any dialog passed to the constructor with a new indeterminate one that the user
		// can cancel. onPostExecute dismisses this new dialog.
		mDialog = ProgressDialog.show(mContext, "请等待", "加载中……",
				true, true);
	}

	@Override
	protected String doInBackground(String... params) {
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("courseId", params[1]));
		param.add(new BasicNameValuePair("objectType", params[2]));
		
		return ServerUtil.getResponseFromServerByPost(params[0], 2, param);
	}

	@Override
	protected void onPostExecute(String result) {
		mDialog.dismiss();
		if ("error".equals(result)) {
			CommonUtil.displayToastShort(mContext, mContext
					.getString(R.string.http_request_exception));
		} else {
			try {
				JSONObject jo = new JSONObject(result);
				if ("success".equals(jo.getString("_rc"))) {
					// saveFlag 1 means newly saved and 2 means already saved. Any other value,
					// including the 0 returned when the key is missing, is shown as a failure. A
					// reply whose _rc is not success shows no toast at all.
					int saveFlag = jo.optInt("saveFlag");
					if (saveFlag == 1) {
						CommonUtil.displayToastShort(mContext, mContext
								.getString(R.string.str_collect_video_suceess));
						ivCollect.setImageResource(R.drawable.ese_icon_fav);
					} else if (saveFlag == 2) {
						CommonUtil.displayToastShort(mContext, mContext
								.getString(R.string.str_collect_video_done));
					} else {
						CommonUtil.displayToastShort(mContext, mContext
								.getString(R.string.str_collect_video_fail));
					}
				}
			} catch (Exception e) {
				CommonUtil.displayToastShort(mContext, mContext
						.getString(R.string.http_response_data_exception));
				e.printStackTrace();
			}
		}
	}
}
