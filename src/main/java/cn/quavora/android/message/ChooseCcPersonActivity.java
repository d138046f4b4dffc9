/*
 * Lets the user tick people to copy on a message, either students with two contacts each or fellow
 * teachers, for the unit passed in the launching intent. onCreate reads the title, the target type
 * and the unit id, then starts ChoosePersonTask. That task posts the unit and type to the server,
 * builds the matching adapter from the JSON reply and binds it to the list. The confirm dialog
 * finishes with result 1 (keep choosing) or 2 (done) and returns the selection, the checkbox
 * states and the unit id. Until the task succeeds, the adapter is null and the buttons do nothing.
 */
package cn.quavora.android.message;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.quavora.android.R;
import cn.quavora.android.custom_widget.ConnectorListAdapter;
import cn.quavora.android.custom_widget.CustomAbstractAdapter;
import cn.quavora.android.custom_widget.TeacherListAdapter;
import cn.quavora.android.extended.activity.JxtBaseActivity;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择抄送人
 */
public class ChooseCcPersonActivity extends JxtBaseActivity implements
		View.OnClickListener {

	private Button btn_select_all;
	private Button btn_cancel_select_all;
	private Button btn_confirm;
	private TextView tv_selected_obj_num;
	/**
	 * Holds either a ConnectorListAdapter for students or a TeacherListAdapter for teachers,
	 * depending on destUserType. It stays null until the server reply has been parsed.
	 */
	private CustomAbstractAdapter adapter;
	private ProgressDialog m_dialog;

	private ListView lv_person_list;

	/**
	 * Only 2 (students) and 0 (teachers) are handled. It decides the label text, the server
	 * parameter, the JSON list that is read and the extra keys that are returned.
	 */
	private int destUserType;
	private String unitId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.choose_cc_person_layout);
		InitTopInc itt = new InitTopInc(this);
		itt.initTopIncInfo(getIntent().getStringExtra("funcName"));

		// A missing extra means 0, so the teacher layout and teacher request are used by default.
		destUserType = getIntent().getIntExtra("destUserType",0);
		unitId = getIntent().getStringExtra("unitId");

		super.setCurrentActivity(this);
		this.lv_person_list = (ListView)this.findViewById(R.id.lv_person_list);
		((Button)this.findViewById(R.id.btn_back)).setVisibility(View.GONE);

		btn_select_all = (Button)findViewById(R.id.btn_select_all);
		btn_cancel_select_all = (Button)findViewById(R.id.btn_cancel_select_all);
		btn_confirm = (Button)findViewById(R.id.btn_confirm);
		tv_selected_obj_num = (TextView)findViewById(R.id.tv_selected_obj_num);

		btn_select_all.setOnClickListener(this);
		btn_cancel_select_all.setOnClickListener(this);
		btn_confirm.setOnClickListener(this);

		// Shows the count the caller passed in. After loading, the data set observer replaces it
		// with the adapter's count. For any other destUserType the label keeps its layout text.
		if(destUserType == 2){
			tv_selected_obj_num.setText("已选择"+ getIntent().getIntExtra("checkedPersonsNum", 0) +"位学生");
		}else if(destUserType == 0){
			tv_selected_obj_num.setText("已选择"+ getIntent().getIntExtra("checkedPersonsNum", 0) +"位同事");
			
			TextView tv_choose_person_header_col2 = (TextView) findViewById(R.id.tv_choose_person_header_col2);
			tv_choose_person_header_col2.setText(R.string.str_choose_cc_person_header_colleagues);
			tv_choose_person_header_col2.setGravity(Gravity.CENTER_HORIZONTAL);
		}

		// Started once per onCreate. The list stays empty until onPostExecute sets the adapter.
		new ChoosePersonTask().execute();
	}

	@Override
	public void onClick(View v) {
		if (adapter == null) { // 人员没有加载成功时没有可选的人
			return;
		}
		if(v == btn_select_all){
			adapter.selectAllItems();
		}else if(v == btn_cancel_select_all){
			adapter.cancelSelectAllItems();
		}else if(v == btn_confirm){
			// Both buttons return the same data. Only the result code tells the caller whether to
			// keep choosing (1) or finish (2).
			new AlertDialog.Builder(this)
			.setTitle("提醒")
			.setMessage("是否继续选择其他人员?")
			.setPositiveButton("继续选择", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// Read when the button is pressed, so it reflects the current ticks and not
					// the state at load time.
					Bundle selectedUnitBundle = adapter.getSelectedItemData();
					
					Intent intent = new Intent(ChooseCcPersonActivity.this,ChooseCcUnitActivity.class);
					intent.putExtra("selectedUnitBundle", selectedUnitBundle);
					
					if(destUserType == 2){
						// Stored under the same keys that onPostExecute reads from the launching
						// intent to seed each adapter. Students use getCheckBoxStates, while any
						// other type uses getCheckBoxCheckedStates.
						intent.putExtra("checkedPersonStates", new JSONArray(adapter.getCheckBoxStates()).toString());
					}else{
						intent.putExtra("checkedTeacherStates", new JSONArray(adapter.getCheckBoxCheckedStates()).toString());
					}
					
					intent.putExtra("unitId", getIntent().getStringExtra("unitId"));
					// The intent is handed back through setResult, so the caller reads these
					// extras in its result handler rather than starting a new screen.
					ChooseCcPersonActivity.this.setResult(1, intent);
					ChooseCcPersonActivity.this.finish();
				}
			}).setNegativeButton("完成选择", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Bundle selectedUnitBundle = adapter.getSelectedItemData();
					
					Intent intent = new Intent(ChooseCcPersonActivity.this,ChooseCcUnitActivity.class);
					intent.putExtra("selectedUnitBundle", selectedUnitBundle);
					
					if(destUserType == 2){
						intent.putExtra("checkedPersonStates", new JSONArray(adapter.getCheckBoxStates()).toString());
					}else{
						intent.putExtra("checkedTeacherStates", new JSONArray(adapter.getCheckBoxCheckedStates()).toString());
					}
					
					intent.putExtra("unitId", getIntent().getStringExtra("unitId"));
					ChooseCcPersonActivity.this.setResult(2, intent);
					ChooseCcPersonActivity.this.finish();
				}
			}).show();
		}
	}
	private class ChoosePersonTask extends AsyncTask<String, Integer, String>{
		@Override
		protected void onPreExecute() {
			m_dialog = ProgressDialog.show(ChooseCcPersonActivity.this, "请等待",
					"加载中");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> nvp = new ArrayList<NameValuePair>();
			// String.valueOf on a null String gives "null", so a launch without a unitId extra
			// still sends a unit_id value, the literal text "null".
			NameValuePair nvp1 = new BasicNameValuePair("unit_id", String.valueOf(unitId));

			nvp.add(new BasicNameValuePair("unittype", String.valueOf(destUserType)));

			nvp.add(nvp1);
			return ServerUtil
					.getResponseFromServerByPost(
							"http://school.example/portal/android/message/choseperson.action", nvp);
		}

		@Override
		protected void onPostExecute(String result) {
			// Dismissed before parsing, so the dialog closes even when parsing throws.
			m_dialog.dismiss();
			try {
				JSONObject jo = new JSONObject(result);

				// When resultDeal returns true, the reply is treated as handled and nothing below
				// runs. No adapter is set in that case.
				if(ServerResultUtil
						.resultDeal(jo, ChooseCcPersonActivity.this, null)){
				} else {
					// A reply without _rc throws a JSONException, which ends in the generic error
					// toast.
					if (jo.getString("_rc").equals("success")) {//成功

						if(destUserType == 2){//选择学生
							JSONArray ja = jo.optJSONArray("studentList");
							List<Map<String, String>> studentList = new ArrayList<Map<String,String>>();
							// Each student must carry all ten fields. A single missing one makes
							// getString throw, so the catch shows the error toast and no adapter
							// is bound.
							for (int i = 0; i < ja.length(); i++) {
								Map<String, String> stuMap = new HashMap<String, String>();
								stuMap.put("stuId", ja.getJSONObject(i)
										.getString("stu_id"));
								stuMap.put("stuName", ja.getJSONObject(i)
										.getString("stu_name"));
								stuMap.put("conName",
										ja.getJSONObject(i).getString("c_one_name"));
								stuMap.put("conId",ja.getJSONObject(i).getString("c_one_id"));
								stuMap.put("conMobile", ja.getJSONObject(i).getString("c_one_mobile"));
								stuMap.put("conPertype", ja.getJSONObject(i).getString("pertype_one"));
								
								stuMap.put("con2Name",
										ja.getJSONObject(i).getString("c_two_name"));
								stuMap.put("con2Id",ja.getJSONObject(i).getString("c_two_id"));
								stuMap.put("con2Mobile", ja.getJSONObject(i).getString("c_two_mobile"));
								stuMap.put("con2Pertype", ja.getJSONObject(i).getString("pertype_two"));
								
								studentList.add(stuMap);
							}
							// The adapter receives the previously checked states from the
							// launching intent, which may be absent on the first visit.
							adapter = new ConnectorListAdapter(ChooseCcPersonActivity.this,studentList,getIntent().getStringExtra("checkedPersonStates"));
							// An empty list still gets an adapter, so the buttons stay enabled but
							// act on no rows.
							if(studentList.size() == 0){
								Toast.makeText(ChooseCcPersonActivity.this, R.string.str_choose_cc_person_have_no_connectors, Toast.LENGTH_SHORT).show();
							}
							
						}else if(destUserType == 0){//选择教师
							List<Map<String, String>> teacherList = new ArrayList<Map<String, String>>();
							JSONArray teaJsonArray= jo.optJSONArray("teacherList");
							if(teaJsonArray != null && teaJsonArray.length() > 0){

								for (int i = 0; i < teaJsonArray.length(); i++) {

									Map<String, String> teacherInfoMap = new HashMap<String, String>();
									JSONObject teacherJsonObject = teaJsonArray
											.getJSONObject(i);

									// Server fields name, user_id and mobile are renamed to
									// tea_name, tea_id and mobile for the adapter.
									teacherInfoMap.put("tea_name", teacherJsonObject
											.getString("name"));
									teacherInfoMap.put("tea_id", teacherJsonObject
											.getString("user_id"));
									teacherInfoMap.put("mobile",teacherJsonObject.getString("mobile"));
									teacherList.add(teacherInfoMap);
									}
							
								}
							// A missing or empty teacherList still yields an adapter, just with no
							// rows.
							adapter = new TeacherListAdapter(ChooseCcPersonActivity.this,teacherList,getIntent().getStringExtra("checkedTeacherStates"));
							if(teacherList.size() == 0){//没有取到联系人
								//提示提无联系人
								Toast.makeText(ChooseCcPersonActivity.this, R.string.str_choose_cc_person_have_no_colleagues, Toast.LENGTH_SHORT).show();
							}						
						}

						// setAdapter runs before the observer is registered, so the observer only
						// reacts to later changes such as select-all or single ticks.
						lv_person_list.setAdapter(adapter);
						adapter.registerDataSetObserver(new DataSetObserver(){
							@Override
							public void onChanged() {
								if(destUserType == 2){
									// The count is the number of entries in the Bundle returned by
									// getSelectedItemData. For example, ticking three students
									// calls onChanged and sets the label to 已选择3位学生.
									tv_selected_obj_num.setText("已选择"+adapter.getSelectedItemData().size()+"位学生");
								}else if(destUserType == 0){
									tv_selected_obj_num.setText("已选择"+adapter.getSelectedItemData().size()+"位同事");
								}
							}
						});

					} else {
						//系统异常，系统异常
						Toast.makeText(ChooseCcPersonActivity.this, R.string.str_application_exception, Toast.LENGTH_SHORT).show();	
					}
				}
				
			} catch (JSONException e) {
				//系统异常，系统异常
				Toast.makeText(ChooseCcPersonActivity.this, R.string.str_application_exception, Toast.LENGTH_SHORT).show();	
			}
		}
	}
}
