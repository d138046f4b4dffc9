/*
 * Shows a teacher list that the caller passes in as a JSON string, lets the user check teachers,
 * and returns them to the caller. Everything happens in onCreate, with no server call. teaArray is
 * parsed into maps and given to the adapter together with earlier checkbox states, and an observer
 * keeps the count label in sync. Confirming returns the selected-teachers bundle and the checkbox
 * states with result code 1.
 */
package cn.quavora.android.message;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.quavora.android.R;
import cn.quavora.android.custom_widget.TeacherDataListAdapter;
import cn.quavora.android.extended.activity.JxtBaseActivity;
import cn.quavora.android.utils.InitTopInc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class ConChooseTeacherActivity extends JxtBaseActivity implements View.OnClickListener {
	
	private TextView tv_selected_obj_num;
	private Button btn_back, btn_select_all, btn_cancel_select_all,
			btn_confirm;
	private ListView lv_teacher_list;
	private TeacherDataListAdapter adapter;
	
	/**
	 * Each entry holds teaId, teaName, teaFlag, teaMobile and subjectName, copied from one element
	 * of teaArray.
	 */
	private List<Map<String,String>> teaList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		super.setCurrentActivity(this);
		
		setContentView(R.layout.con_choose_teacher_layout);
		
		InitTopInc top = new InitTopInc(this);
		top.initTopIncInfo("选择教师");

		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.GONE);

		lv_teacher_list = (ListView) findViewById(R.id.lv_teacher_list);
		btn_select_all = (Button) findViewById(R.id.btn_select_all);
		btn_cancel_select_all = (Button) findViewById(R.id.btn_cancel_select_all);
		btn_confirm = (Button) findViewById(R.id.btn_confirm);
		tv_selected_obj_num = (TextView) findViewById(R.id.tv_selected_obj_num);
		
		btn_select_all.setOnClickListener(this);
		btn_cancel_select_all.setOnClickListener(this);
		btn_confirm.setOnClickListener(this);
		
		// Shows the count passed in by the caller until the adapter first reports a change.
		tv_selected_obj_num.setText("已选择" + getIntent().getIntExtra("checkedTeachersNum", 0) + "个老师");

		// A malformed teaArray, or an element lacking any of the five fields, ends in the catch,
		// which finishes the screen and shows an error toast.
		try{
		JSONArray ja = new JSONArray(getIntent().getStringExtra("teaArray"));
		String checkedBoxStates = getIntent().getStringExtra("checkedBoxStates");
		
		teaList = new ArrayList<Map<String,String>>();
		
		for (int i = 0; i < ja.length(); i++) {
			Map<String, String> teaMap = new HashMap<String, String>();
			teaMap.put("teaId", ja.getJSONObject(i).getString("teaId"));
			teaMap.put("teaName", ja.getJSONObject(i).getString("teaName"));
			teaMap.put("teaFlag", ja.getJSONObject(i).getString("teaFlag"));
			teaMap.put("teaMobile", ja.getJSONObject(i).getString("teaMobile"));
			teaMap.put("subjectName", ja.getJSONObject(i).getString("subjectName"));

			teaList.add(teaMap);
		}
		
		// set list data
		adapter = new TeacherDataListAdapter(
				ConChooseTeacherActivity.this, teaList, checkedBoxStates);

		lv_teacher_list.setAdapter(adapter);

		// set the registration of data changed listener
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				tv_selected_obj_num.setText("已选择"
						+ adapter.getSelectedTeachers().size() + "个老师");
			}
		});
		} catch (Exception e) {
			this.finish();
			Toast.makeText(ConChooseTeacherActivity.this,
					R.string.str_application_exception, Toast.LENGTH_SHORT).show();
		}
	}

	
	@Override
	public void onClick(View v) {
		
		// adapter is set only when parsing succeeded; when parsing fails, the screen is already
		// finishing.
		if (v == btn_select_all) {
			adapter.selectAllTeachers();
		} else if (v == btn_cancel_select_all) {
			adapter.cancelSelectTeachers();
		} else if (v == btn_confirm) {
			Bundle selectedTeachersBundle = adapter.getSelectedTeachers();

			//pass in
			Intent intent = new Intent(this, ConMsgSendActivity.class);

			intent.putExtra("selectedTeachersBundle", selectedTeachersBundle);
			// The serialised states let the caller reopen this screen with the same boxes checked.
			intent.putExtra("checkedBoxStates", new JSONArray(
					adapter.getCheckBoxStates()).toString());

			//pass back
			setResult(1, intent);
			finish();
		}
	}
}
