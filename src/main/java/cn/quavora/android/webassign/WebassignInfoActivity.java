/*
 * Shows completion details for one homework item, whose id arrives as the "id" intent extra.
 * onCreate binds the views and starts GetWebAssignInfoTask, which posts that id as "hwId" to the
 * detail URL on a background thread. Back on the UI thread, it fills in the close time, the
 * completion duration and a per-person completion list. The back button only finishes the
 * activity.
 */
package cn.quavora.android.webassign;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.quavora.android.R;
import cn.quavora.android.custom_widget.WebassignInfoAdapter;
import cn.quavora.android.extended.activity.JxtBaseActivity;
import cn.quavora.android.utils.CommonUtil;
import cn.quavora.android.utils.ServerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 作业完成情况信息页面
 * 
 */
public class WebassignInfoActivity extends JxtBaseActivity implements
		View.OnClickListener {

	private Button btnBack;
	private TextView tvFuncName;
	private TextView tvCloseTime;
	private TextView tvFinishTime;
	private ListView lvCompleteInfo;
	private ProgressDialog progressDialog;
	private List<Map<String, Object>> infoList;

	/**
	 * Set in onCreate before the task starts, because doInBackground reads it to build the
	 * request.
	 */
	private String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setCurrentActivity(this);
		setContentView(R.layout.webassign_info);

		Bundle extras = getIntent().getExtras();
		id = extras.getString("id");

		btnBack = (Button) findViewById(R.id.btn_back);
		tvFuncName = (TextView) findViewById(R.id.tv_func_name);
		tvCloseTime = (TextView) findViewById(R.id.tv_close_time);
		tvFinishTime = (TextView) findViewById(R.id.tv_finish_time);
		lvCompleteInfo = (ListView) findViewById(R.id.lv_complete_info);

		btnBack.setOnClickListener(this);

		// Started only after every view is looked up, since onPostExecute writes into tvCloseTime,
		// tvFinishTime and lvCompleteInfo.
		new GetWebAssignInfoTask().execute();
	}

	public void onClick(View v) {
		if (v == btnBack) {
			this.finish();
		}
	}

	/**
	 * 获取作业详情的异步连接任务类
	 */
	private class GetWebAssignInfoTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			// The two true arguments make the dialog indeterminate and cancelable.
			progressDialog = ProgressDialog.show(WebassignInfoActivity.this,
					"请等待", "加载中……", true, true);
		}

		@Override
		protected String doInBackground(Void... params) {
			String url = getString(R.string.url_webassign_teacher_detail);
			List<NameValuePair> para = new ArrayList<NameValuePair>();
			para.add(new BasicNameValuePair("hwId", id));

			String result = ServerUtil.getResponseFromServerByPost(url, para);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			// A fresh list is built for each result, and the adapter below is set even when
			// parsing fails, so an error shows an empty list rather than old rows.
			infoList = new ArrayList<Map<String, Object>>();
			try {
				JSONObject jo = new JSONObject(result);
				// getString throws JSONException when "_rc" is absent; that lands in the catch and
				// shows the same toast as a non-success code.
				String _rc = jo.getString("_rc");
				if ("success".equals(_rc)) {
					JSONObject info = jo.optJSONObject("homework");
					// 显示截止时间和完成时长
					tvCloseTime.setText("截止时间 : "
							+ info.optString("doneTime"));
					tvFinishTime.setText("完成时长 : "
							+ info.optString("countTime") + "分钟");

					// 显示完成情况列表
					JSONArray ja = jo.optJSONArray("feedbackInfo");
					if (ja != null) {
						for (int i = 0; i < ja.length(); i++) {
							JSONObject obj = ja.getJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("name", obj.optString("name"));
							map.put("feedbackDate",
									obj.optString("feedback_date"));
							// Missing fields fall back to -1 for is_complete and 0 minutes for
							// hw_time, so each row always holds an Integer under these keys.
							map.put("icComplete", obj.optInt("is_complete", -1));
							map.put("time", obj.optInt("hw_time", 0));
							infoList.add(map);
						}
					}
				} else {
					CommonUtil
							.displayToastShort(
									WebassignInfoActivity.this,
									getString(R.string.str_application_exception));
				}
			} catch (JSONException e) {
				CommonUtil.displayToastShort(WebassignInfoActivity.this,
						getString(R.string.str_application_exception));
			}

			WebassignInfoAdapter adapter = new WebassignInfoAdapter(
					WebassignInfoActivity.this, infoList);
			lvCompleteInfo.setAdapter(adapter);
		}

	}
}
