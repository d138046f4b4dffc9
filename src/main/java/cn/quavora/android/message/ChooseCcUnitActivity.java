/*
 * Lets the user pick recipient units fetched from the server, then open each unit to pick persons,
 * and returns the combined selection to the caller. A background task posts destUserType and
 * builds unitList from the reply. Tapping a unit starts ChooseCcPersonActivity with the list
 * position as request code. onActivityResult stores that unit's picked count and checkbox states
 * under the position key, and its person bundle under the unit id. Earlier picks arrive as JSON
 * strings in the launching intent and are sent back in the same shape, so the caller can reopen
 * this screen with that state restored. Confirming, or a result code of 2 from the person screen,
 * finishes with result code 2.
 */
package cn.quavora.android.message;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.quavora.android.R;
import cn.quavora.android.custom_widget.CcUnitAdapter;
import cn.quavora.android.extended.activity.JxtBaseActivity;
import cn.quavora.android.utils.CommonUtil;
import cn.quavora.android.utils.InitTopInc;
import cn.quavora.android.utils.ServerResultUtil;
import cn.quavora.android.utils.ServerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseCcUnitActivity extends JxtBaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener, AdapterView.OnItemSelectedListener {

	private TextView tv_selected_obj_num;
	private Button btn_back, btn_select_all, btn_cancel_select_all, btn_confirm;
	private ListView lv_cc_unit_list;
	private CcUnitAdapter adapter;

	/**
	 * Filled only in the task's onPostExecute, so the list callbacks need the fetch to have
	 * succeeded; its indices match the ListView positions used as keys in the two JSON objects
	 * below.
	 */
	private List<Map<String ,String>> unitList;
	private String funcName;
	
	private int destUserType;
	private ProgressDialog m_dialog;
	
	/**
	 * Maps a list position, as a decimal string key, to the number of persons picked in that unit;
	 * for example {"3":5} means five persons chosen in the fourth row.
	 */
	private JSONObject selectedUnitPersonsNumJo = new JSONObject();
	/**
	 * Maps the same position keys to the checkbox-state string the person screen returned, which
	 * is handed back to it when that unit is reopened.
	 */
	private JSONObject selectedUnitPeronStateJo = new JSONObject();
	/**
	 * Holds one nested Bundle per unit, keyed by unitId, with the persons picked there; it is the
	 * payload returned to the caller.
	 */
	private Bundle bundleData = new Bundle();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.choose_cc_unit_layout);
		super.setCurrentActivity(this);

		funcName = getIntent().getStringExtra("funcName");

		InitTopInc top = new InitTopInc(this);
		top.initTopIncInfo(funcName);

		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.GONE);
		
		// Decides which extras key carries checkbox states: 2 uses checkedPersonStates and any
		// other value uses checkedTeacherStates. It is also the parameter sent to the server.
		destUserType = getIntent().getIntExtra("destUserType", 0);
		
		String selectedUnitPersonsNum = getIntent().getStringExtra("selectedUnitPersonsNum");
		String selectedUnitPeronState = getIntent().getStringExtra("selectedUnitPeronState");
		// A malformed string leaves that object empty and only prints the stack trace; if the
		// first string fails to parse, the second is not parsed at all.
		try {
			if(selectedUnitPersonsNum!=null){
				selectedUnitPersonsNumJo = new JSONObject(
						selectedUnitPersonsNum);
			}
			if(selectedUnitPeronState!=null){
				selectedUnitPeronStateJo = new JSONObject(
						selectedUnitPeronState);
				}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		lv_cc_unit_list = (ListView) findViewById(R.id.lv_unit_list);
		btn_select_all = (Button) findViewById(R.id.btn_select_all);
		btn_cancel_select_all = (Button) findViewById(R.id.btn_cancel_select_all);
		btn_confirm = (Button) findViewById(R.id.btn_confirm);
		tv_selected_obj_num = (TextView) findViewById(R.id.tv_selected_obj_num);

		lv_cc_unit_list.setOnItemClickListener(this);
		btn_confirm.setOnClickListener(this);
		
		// Persons are chosen per unit on the next screen, so the bulk-select buttons and the count
		// label are hidden here.
		btn_select_all.setVisibility(View.GONE);
		btn_cancel_select_all.setVisibility(View.GONE);
		tv_selected_obj_num.setVisibility(View.GONE);
		// get data
		new ChooseUnitTask().execute();
	}

	/**
	 * Ignores v, which is why onActivityResult can call it with null; result code 2 tells the
	 * caller that the per-unit state strings and the person bundle are attached.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = new Intent(this, TeaMsgSendActivity.class);
		
		intent.putExtra("selectedPersonBundle", bundleData);
		intent.putExtra("selectedUnitPersonsNum", selectedUnitPersonsNumJo.toString());
		intent.putExtra("selectedUnitPeronState", selectedUnitPeronStateJo.toString());

		setResult(2, intent);
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position doubles as the request code, so onActivityResult can tell which unit the
		// returned selection belongs to.
		Map<String, String> unitMap = unitList.get(position);

		Intent intent = new Intent();
		intent.setClass(this, ChooseCcPersonActivity.class);
		intent.putExtra("destUserType", destUserType);
		intent.putExtra("unitId", unitMap.get("unitId").toString());
		
		intent.putExtra("funcName", funcName);
		try{
			// Earlier choices for this unit are passed in so the person screen can restore its
			// checkboxes and its count.
			if(selectedUnitPeronStateJo.has(String.valueOf(position))){
				if(destUserType==2){
				intent.putExtra("checkedPersonStates", selectedUnitPeronStateJo.getString(String.valueOf(position)));
				}else{
					intent.putExtra("checkedTeacherStates", selectedUnitPeronStateJo.getString(String.valueOf(position)));
				}
			}
			if(selectedUnitPersonsNumJo.has(String.valueOf(position))){
			intent.putExtra("checkedPersonsNum", selectedUnitPersonsNumJo.getInt(String.valueOf(position)));
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		startActivityForResult(intent,position);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Result code 1 records the unit's selection and stays on this screen; code 2 records it
		// the same way and then confirms at once through onClick. Any other code leaves the stored
		// state untouched.
		if (resultCode == 1) {
			
			try{
				// The count is the number of entries in the returned bundle: three persons picked
				// gives the value 3 under this position's key, and a later pick for the same unit
				// overwrites it.
				selectedUnitPersonsNumJo.put(String.valueOf(requestCode), data.getBundleExtra("selectedUnitBundle").size());
				if(destUserType==2){
					selectedUnitPeronStateJo.put(String.valueOf(requestCode), 
						data.getStringExtra("checkedPersonStates"));
				}else{
					selectedUnitPeronStateJo.put(String.valueOf(requestCode), 
						data.getStringExtra("checkedTeacherStates"));
				}
			}catch (JSONException e) {
				e.printStackTrace();
			}
			adapter.setSelectedPersonNumByItemPosition(requestCode,
					data.getBundleExtra("selectedUnitBundle").size());
			// Keyed by unitId rather than by position, so the caller receives the person bundles
			// grouped by unit.
			bundleData.putBundle(data.getStringExtra("unitId"),
					data.getBundleExtra("selectedUnitBundle"));
		} else if (resultCode == 2) {
			try{
				selectedUnitPersonsNumJo.put(String.valueOf(requestCode), data.getBundleExtra("selectedUnitBundle").size());
				if(destUserType==2){
					selectedUnitPeronStateJo.put(String.valueOf(requestCode), 
						data.getStringExtra("checkedPersonStates"));
				}else{
					selectedUnitPeronStateJo.put(String.valueOf(requestCode), 
						data.getStringExtra("checkedTeacherStates"));
				}
			}catch (JSONException e) {
				e.printStackTrace();
			}
			adapter.setSelectedPersonNumByItemPosition(requestCode,
					data.getBundleExtra("selectedUnitBundle").size());
			bundleData.putBundle(data.getStringExtra("unitId"),
					data.getBundleExtra("selectedUnitBundle"));
			onClick(null);
		}
	}
	
	/**
	 * Loads the unit list off the UI thread while a progress dialog is shown.
	 */
	private class ChooseUnitTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			m_dialog = ProgressDialog.show(ChooseCcUnitActivity.this, "请等待",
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
							"http://msg-server.example/msg/android/message/ccBoard.action",
							nvps);
			return responseJson;
		}

		protected void onPostExecute(String result) {
			m_dialog.dismiss();

			try {
				JSONObject jo = new JSONObject(result);

				// resultDeal gets the first chance at the reply; _rc is checked here only when it
				// returns false.
				boolean dealedFlag = ServerResultUtil.resultDeal(jo,
						ChooseCcUnitActivity.this, null);

				if (!dealedFlag) {

					if (jo.getString("_rc").equals("success")) {
						JSONArray ja = jo.optJSONArray("unitList");

						unitList = new ArrayList<Map<String, String>>();

						// Each server entry is copied into a map with unitType, unitName and
						// unitId; a missing field throws and lands in the catch below, which
						// closes the screen.
						for (int i = 0; i < ja.length(); i++) {
							Map<String, String> unitMap = new HashMap<String, String>();

							unitMap.put("unitType", ja.getJSONObject(i)
									.getString("unit_type"));
							unitMap.put("unitName", ja.getJSONObject(i)
									.getString("name"));
							unitMap.put("unitId", ja.getJSONObject(i)
									.getString("id"));
							unitList.add(unitMap);
						}

						// set list data
						adapter = new CcUnitAdapter(ChooseCcUnitActivity.this,
								unitList);
						lv_cc_unit_list.setAdapter(adapter);
						
						lv_cc_unit_list.setOnItemClickListener(ChooseCcUnitActivity.this);
						// Restores counts from an earlier visit and reloads the earlier person
						// bundle from the intent. The stored keys are list positions, so they line
						// up with rows only when the server returns units in the same order.
						if(selectedUnitPersonsNumJo.length()>0){
							Iterator<String> keyIterator = selectedUnitPersonsNumJo	.keys();
							while (keyIterator.hasNext()) {

								String key = keyIterator.next();

								String personsNum = selectedUnitPersonsNumJo.getString(key);
								adapter.setSelectedPersonNumByItemPosition(Integer.parseInt(key), Integer.parseInt(personsNum));
							}
							bundleData = getIntent().getBundleExtra("selectedPersonBundle");
						}
						
						lv_cc_unit_list.setOnItemSelectedListener(ChooseCcUnitActivity.this);
						
						//automatic select when there is only one unit in the list
						if(unitList.size() == 1){
							lv_cc_unit_list.requestFocusFromTouch();
				            lv_cc_unit_list.setSelection(0);
							
						}
						
					} else {
						Toast.makeText(ChooseCcUnitActivity.this,
								R.string.str_application_exception, Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				ChooseCcUnitActivity.this.finish();
				CommonUtil.displayToastShort(ChooseCcUnitActivity.this,
						getResources().getString(R.string.str_application_exception));
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Auto-open applies only when the list holds exactly one unit, so selection changes in
		// longer lists do nothing. Unlike onItemClick, this path passes no earlier checkbox state
		// or count.
		if(unitList.size()==1){
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Map<String, String> unitMap = unitList.get(position);

			Intent intent = new Intent();
			intent.setClass(this, ChooseCcPersonActivity.class);
			intent.putExtra("destUserType", destUserType);
			intent.putExtra("unitId", unitMap.get("unitId").toString());
			
			intent.putExtra("funcName", funcName);
			startActivityForResult(intent, position);
		}
	}

	/**
	 * Required by the listener interface; there is nothing to do when the selection clears.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

}
