/*
 * Lets the user pick a message template and hands it back to the calling screen. onCreate titles
 * the screen and starts a background POST for templates, showing a progress dialog until the reply
 * arrives; each template becomes a row with a 1-based index, its id and its content in
 * templateList. The adapter notifies this activity as an Observer with JSON holding operateType
 * and position, and operateType 2 returns the chosen template's id and content with result code 3,
 * then finishes.
 */
package cn.quavora.android.message;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import cn.quavora.android.R;
import cn.quavora.android.custom_widget.TemplateAdapter;
import cn.quavora.android.extended.activity.JxtBaseActivity;
import cn.quavora.android.utils.InitTopInc;
import cn.quavora.android.utils.ServerResultUtil;
import cn.quavora.android.utils.ServerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgTemplateActivity extends JxtBaseActivity implements Observer{

	private ListView lvTemplate;
	private Button btn_back;
	private ProgressDialog dialog;
	private List<HashMap<String, Object>> templateList;
	/**
	 * Id of the template named by the last update, set for every operate type.
	 */
	private String msgTemplateId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setCurrentActivity(this);
		setContentView(R.layout.message_template_layout);

		new InitTopInc(this).initTopIncInfo("使用模板");
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		lvTemplate = (ListView) findViewById(R.id.lv_message_template_list);

		new GetTemplatesTask().execute();
	}

	@Override
	public void update(Observable observable, Object data) {
		String ret = String.valueOf(data);
		try {
			JSONObject jo = new JSONObject(ret);
			int operateType = jo.getInt("operateType");
			int position = jo.getInt("position");
			// templateList stays null until the task succeeds; any exception here is only logged.
			HashMap<String, Object> hashMap = templateList.get(position);
			msgTemplateId = hashMap.get("msgTemplateId").toString();
			if (operateType == 1) {

			} else if (operateType == 2) {
				Bundle bundle = new Bundle();
				bundle.putString("msgTemplateId", msgTemplateId);
				bundle.putString("msgContent", hashMap.get("msgContent").toString());
				// The launching Intent is reused with the template extras added, so the caller
				// must check for result code 3.
				Intent intent = getIntent();
				intent.putExtras(bundle);
				setResult(3, intent);
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private class GetTemplatesTask extends AsyncTask<Object, Void, String> {

		@Override
		protected void onPreExecute() {
			// Created on the UI thread before the request and dismissed first in onPostExecute,
			// whatever the response.
			dialog = ProgressDialog.show(MsgTemplateActivity.this, "请等待", "数据加载中...");
		}

		@Override
		protected String doInBackground(Object... params) {
			String url = "http://server.example/api/android/message/msgTemplate.action";
			String ret = ServerUtil.getResponseFromServerByPost(url);
			return ret;
		}

		@Override
		protected void onPostExecute(String ret) {
			dialog.dismiss();
			try {
				JSONObject jo = new JSONObject(ret);
				boolean dealedFlag = ServerResultUtil.resultDeal(jo,	MsgTemplateActivity.this,null);
				if (!dealedFlag) {
					String _rc = jo.getString("_rc");
					if ("success".equals(_rc)) {
						templateList = new ArrayList<HashMap<String, Object>>();
						// Templates come from lastMsgList; index is stored as an Integer from 1 to
						// n, so the third entry gets 3.
						JSONArray ja = jo.getJSONArray("lastMsgList");
						int len = ja.length();
						for (int i = 0; i < len; i++) {
							JSONObject o = ja.getJSONObject(i);
							HashMap<String, Object> hashMap = new HashMap<String, Object>();
							hashMap.put("index", i + 1);
							hashMap.put("msgTemplateId", o.getString("id"));
							hashMap.put("msgContent", o.getString("content"));
							templateList.add(hashMap);
						}

						TemplateAdapter adapter = new TemplateAdapter(MsgTemplateActivity.this, templateList);
						lvTemplate.setAdapter(adapter);
					} else {
						Toast.makeText(MsgTemplateActivity.this,R.string.str_application_exception, Toast.LENGTH_SHORT).show();
					}
				}
			} catch (JSONException e) {
				// Only JSONException is caught, which covers malformed text and a missing _rc or
				// lastMsgList alike.
				e.printStackTrace();
				Toast.makeText(MsgTemplateActivity.this,R.string.str_application_exception, Toast.LENGTH_SHORT).show();
			}
		}
	}

}
