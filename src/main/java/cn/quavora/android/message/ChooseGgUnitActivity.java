/*
 * Shows the units returned by the server with checkboxes, so the user can pick whole units and
 * return them to the caller. destUserType from the extras sets the request parameter and the
 * wording of the count label: 2 and 0 each have their own wording, and other values set no label.
 * ChooseUnitTask fetches the list, builds the adapter and registers an observer that refreshes the
 * label on each adapter change. Earlier checkbox states arrive as a string extra and go to the
 * adapter. Confirming returns the selected-units bundle and the current states as a JSON array
 * string, with result code 1.
 */
package cn.quavora.android.message;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.quavora.android.R;
import cn.quavora.android.custom_widget.UnitDataListAdapter;
import cn.quavora.android.extended.activity.JxtBaseActivity;
import cn.quavora.android.utils.CommonUtil;
import cn.quavora.android.utils.InitTopInc;
import cn.quavora.android.utils.ServerResultUtil;
import cn.quavora.android.utils.ServerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChooseGgUnitActivity extends JxtBaseActivity implements
		View.OnClickListener {

	private TextView tv_selected_obj_num;
	private Button btn_back, btn_select_all, btn_cancel_select_all, btn_confirm;
	private ListView lv_unit_list;
	private UnitDataListAdapter adapter;

	private String funcName;

	private int destUserType;
	
	private ProgressDialog m_dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		super.setCurrentActivity(this);
		
		setContentView(R.layout.choose_gg_unit_layout);

		Bundle bundle = getIntent().getExtras();
		// Both values come from the extras bundle; destUserType defaults to 0 when it is absent.
		funcName = bundle.getString("funcName");
		destUserType = bundle.getInt("destUserType", 0);

		InitTopInc top = new InitTopInc(this);
		top.initTopIncInfo(funcName);

		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.GONE);

		lv_unit_list = (ListView) findViewById(R.id.lv_unit_list);
		btn_select_all = (Button) findViewById(R.id.btn_select_all);
		btn_cancel_select_all = (Button) findViewById(R.id.btn_cancel_select_all);
		btn_confirm = (Button) findViewById(R.id.btn_confirm);
		tv_selected_obj_num = (TextView) findViewById(R.id.tv_selected_obj_num);

		btn_select_all.setOnClickListener(this);
		btn_cancel_select_all.setOnClickListener(this);
		btn_confirm.setOnClickListener(this);

		// set selected count label
		if(destUserType==2){
			tv_selected_obj_num.setText("已选择" + getIntent().getIntExtra("checkedUnitsNum", 0) + "个班级");
		}else if(destUserType==0){
			tv_selected_obj_num.setText("已选择" + getIntent().getIntExtra("checkedUnitsNum", 0) + "个部门");
		}

		// get data
		new ChooseUnitTask().execute();
	}

	/**
	 * adapter exists only after a successful fetch, so these buttons rely on the task having
	 * finished.
	 */
	@Override
	public void onClick(View v) {

		if (v == btn_select_all) {
			adapter.selectAllUnits();
		} else if (v == btn_cancel_select_all) {
			adapter.cancelSelectAllUnits();
		} else if (v == btn_confirm) {
			Bundle selectedUnitBundle = adapter.getSelectedUnits();

			Intent intent = new Intent(this, TeaMsgSendActivity.class);

			intent.putExtra("selectedUnitBundle", selectedUnitBundle);
			// States are serialised so the caller can send them back as checkedBoxStates next
			// time, restoring the same checkboxes.
			intent.putExtra("checkedBoxStates", new JSONArray(
					adapter.getCheckBoxStates()).toString());

			// Result code 1 marks a confirmed selection; leaving by the back key returns without
			// these extras.
			setResult(1, intent);
			finish();
		}
	}

	private class ChooseUnitTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			m_dialog = ProgressDialog.show(ChooseGgUnitActivity.this, "请等待",
					"加载中");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("destUserType", String
					.valueOf(destUserType)));
			String responseJson = ServerUtil
					.getResponseFromServerByPost(
							"http://msg-server.example/msg/android/message/ggBoard.action",
							nvps);
			return responseJson;
		}

		protected void onPostExecute(String result) {
			m_dialog.dismiss();

			try {
				JSONObject jo = new JSONObject(result);

				boolean dealedFlag = ServerResultUtil.resultDeal(jo,
						ChooseGgUnitActivity.this, null);

				// A reply already handled by resultDeal ends processing here.
				if (!dealedFlag) {

					if (jo.getString("_rc").equals("success")) {
						JSONArray ja = jo.optJSONArray("unitList");

						List<Map<String, String>> unitList = new ArrayList<Map<String, String>>();

						// Each unit map gets unitsendnum, u_name and u_id. g_name comes from gname
						// when destUserType is 2, is empty for 0, and is left out for any other
						// type.
						for (int i = 0; i < ja.length(); i++) {
							Map<String, String> unitMap = new HashMap<String, String>();

							unitMap.put("unitsendnum", ja.getJSONObject(i)
									.getString("unitsendnum"));
							unitMap.put("u_name",
									ja.getJSONObject(i).getString("name"));
							unitMap.put("u_id", ja.getJSONObject(i)
									.getString("id"));
							if(destUserType==2){
								unitMap.put("g_name", ja.getJSONObject(i).getString("gname"));
							}else if(destUserType==0){
								unitMap.put("g_name", "");
							}
							

							unitList.add(unitMap);
						}

						// set list data
						adapter = new UnitDataListAdapter(
								ChooseGgUnitActivity.this, unitList, getIntent()
										.getStringExtra("checkedBoxStates"));

						lv_unit_list.setAdapter(adapter);

						// set the registration of data changed listener
						adapter.registerDataSetObserver(new DataSetObserver() {
							@Override
							public void onChanged() {
								if(destUserType==2){
									tv_selected_obj_num.setText("已选择"
											+ adapter.getSelectedUnits().size()
											+ "个班级");
								}else if(destUserType==0){
									tv_selected_obj_num.setText("已选择"
											+ adapter.getSelectedUnits().size()
											+ "个部门");
								}
								
							}
						});
					} else {
						// A non-success code closes this screen with a toast, whereas the cc unit
						// screen stays open in that case.
						ChooseGgUnitActivity.this.finish();
						CommonUtil.displayToastShort(ChooseGgUnitActivity.this,
								getResources().getString(R.string.str_application_exception));
					}
				}
			} catch (Exception e) {
				ChooseGgUnitActivity.this.finish();
				CommonUtil.displayToastShort(ChooseGgUnitActivity.this,
						getResources().getString(R.string.str_application_exception));
			}
			super.onPostExecute(result);
		}
	}
}
