/*
 * Shows the messages received by the signed-in user. onCreate sets the title from the funcName
 * extra, cancels the notification whose id arrives as nid, and starts a background POST for the
 * received list. The task turns each returned message into a map, removes the attachment notice
 * text (taken from string resources) from voice and image messages, and binds the list to
 * InBoxMessageAdapter. When notified through update with a JSON position, it opens the reply
 * screen for that message with its fields as extras and finishes.
 */
package cn.quavora.android.message;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.quavora.android.R;
import cn.quavora.android.custom_widget.InBoxMessageAdapter;
import cn.quavora.android.extended.activity.JxtBaseActivity;
import cn.quavora.android.utils.CommonUtil;
import cn.quavora.android.utils.DateUtil;
import cn.quavora.android.utils.ServerResultUtil;
import cn.quavora.android.utils.ServerUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class InBoxActivity extends JxtBaseActivity implements Observer,View.OnClickListener {
	private ListView inMessageListView;
	private Button btnBack;
	private TextView tvTitle;

	/**
	 * Sent as the page POST parameter; nothing in this class changes it from 1.
	 */
	private int page = 1;
	/**
	 * Rows in server order; update positions index into this list, and each map carries the keys
	 * the reply screen reads.
	 */
	private List<Map<String, Object>> msgHaveReceiveList = new ArrayList<Map<String, Object>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.in_box_layout);
		super.setCurrentActivity(this);

		inMessageListView = (ListView) findViewById(R.id.lv_in_message_list);
		btnBack = (Button) findViewById(R.id.btn_back);
		tvTitle = (TextView) findViewById(R.id.tv_func_name);
		
		btnBack.setOnClickListener(this);

		String titleName = getIntent().getExtras().getString("funcName");
		tvTitle.setText(titleName);

		// 取消通知
		int nid = getIntent().getExtras().getInt("nid");
		// An absent nid reads as 0, so screens opened without a notification skip the cancel.
		if (nid > 0) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.cancel(nid);
		}

		new GetMsgHaveReceiveListTask().execute();
	}

	@Override
	public void onClick(View v) {
		if (v == btnBack) {
			finish();
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// Each value is read with toString, so all five keys must be present; onPostExecute sets
		// all of them for every row it builds.
		String ret = String.valueOf(data);
		try {
			JSONObject jo = new JSONObject(ret);
			int position = jo.getInt("position");
			Map hashMap = msgHaveReceiveList.get(position);
			Intent intent = new Intent();
			intent.setClass(InBoxActivity.this, InBoxReplyActivity.class);
			intent.putExtra("msgId", hashMap.get("msgId").toString());
			intent.putExtra("msgContent", hashMap.get("msgContent").toString());
			intent.putExtra("src_name", hashMap.get("src_name").toString());
			intent.putExtra("messagetype", hashMap.get("messagetype").toString());
			intent.putExtra("createdate", hashMap.get("createdate").toString());
			startActivity(intent);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class GetMsgHaveReceiveListTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String url = "http://server.example/api/android/message/msgReceive.action";
			List<NameValuePair> par = new ArrayList<NameValuePair>();
			par.add(new BasicNameValuePair("page", String.valueOf(page)));
			return ServerUtil.getResponseFromServerByPost(url, par);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject jo = new JSONObject(result);
				// resultDeal gets the first look at the response; when it returns true the
				// response was handled there and nothing else is done here.
				boolean dealedFlag = ServerResultUtil.resultDeal(jo,InBoxActivity.this,null);
				if (!dealedFlag) {
					String _rc = jo.getString("_rc");
					if (_rc.equals("success")) {
						JSONArray ja = jo.optJSONArray("rs_list");
						int len = ja.length();
						for (int i = 0; i < len; i++) {
							JSONObject obj = ja.getJSONObject(i);
							Calendar cal = Calendar.getInstance();
							// createdate arrives as an object whose time field holds epoch
							// milliseconds; it is shown in the yyyy-MM-dd HH:mm form.
							cal.setTimeInMillis(Long.parseLong(obj.getJSONObject("createdate").getString("time")));
							String dataString = DateUtil.format(cal.getTime(),"yyyy-MM-dd HH:mm");
							Map<String, Object> msgMap = new HashMap<String, Object>();
							msgMap.put("msgId", obj.getString("msgid"));
							msgMap.put("createdate",dataString);
							// Messages without src_name show a default sender name.
							msgMap.put("src_name",obj.optString("src_name","家校通"));
							msgMap.put("messagetype",obj.getString("messagetype"));
							boolean hasFile = false;
							JSONArray arr = obj.optJSONArray("file_list");
							String content = obj.getString("content");
							// Only the first attached file is used; its id, type, path, name and
							// length go into the row and hasFile becomes true.
							if (arr != null && arr.length() > 0) {
								hasFile = true;
								JSONObject fileObj = arr.getJSONObject(0);
								msgMap.put("fileId", fileObj.getInt("file_id"));
								msgMap.put("fileType", fileObj.getInt("file_type"));
								msgMap.put("filePath", fileObj.getString("file_path"));
								msgMap.put("fileName", fileObj.getString("file_name"));
								msgMap.put("fileTimeLong", fileObj.getString("file_time_long"));
								// 1: voice, 2: image
								if(fileObj.getInt("file_type")==1){
									String replaceStr = getResources().getString(R.string.str_send_voice_message_content_add);
									content = content.replace(replaceStr, "");
								}
								else if(fileObj.getInt("file_type")==2){
									String replaceStr = getResources().getString(R.string.str_send_image_message_content_add);
									// The image notice is removed first with its surrounding
									// parentheses and then bare, so neither form remains and no
									// empty brackets are left.
									content = content.replace("("+replaceStr+")", "");
									content = content.replace(replaceStr, "");
								}
							}
							msgMap.put("msgContent",content);
							msgMap.put("hasFile",hasFile);
							msgHaveReceiveList.add(msgMap);
						}
						InBoxMessageAdapter myInBoxMessageAdapter = new InBoxMessageAdapter(InBoxActivity.this,msgHaveReceiveList);
						inMessageListView.setAdapter(myInBoxMessageAdapter);
						// The adapter is set even for an empty list, and the no-data toast
						// follows.
						if (msgHaveReceiveList.size() == 0) {
							CommonUtil.displayToastShort(InBoxActivity.this,getResources().getString(
											R.string.str_application_have_no_data));
						}
					} else {
						// Any other _rc, like any exception in the catch below, closes the screen
						// and shows a general error toast.
						InBoxActivity.this.finish();
						CommonUtil
								.displayToastShort(
										InBoxActivity.this,
										getResources().getString(
												R.string.str_application_exception));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				InBoxActivity.this.finish();
				CommonUtil.displayToastShort(InBoxActivity.this,
						getResources().getString(
								R.string.str_application_exception));
			}
		}
	}
}
