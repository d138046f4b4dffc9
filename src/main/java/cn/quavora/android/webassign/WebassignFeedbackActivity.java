/*
 * Shows one homework's close time and duration, and lets the user report it as finished with the
 * minutes spent or as unfinished. The homework id comes from the intent extra "id", and
 * GetWebassignInfoTask posts it as hwId to fill in the two time labels. The radio group keeps
 * completeFlag in step with the choice. submitFeedback checks the minutes only for a finished
 * report, then SubmitWebassignTask posts hwId, isComplete and hwTime and closes the screen when
 * "_rc" is "success". Both tasks show their progress dialog through the same field.
 */
package cn.quavora.android.webassign;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.quavora.android.R;
import cn.quavora.android.extended.activity.JxtBaseActivity;
import cn.quavora.android.utils.CommonUtil;
import cn.quavora.android.utils.ServerUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在线作业完成反馈界面
 */
public class WebassignFeedbackActivity extends JxtBaseActivity implements View.OnClickListener, 
									RadioGroup.OnCheckedChangeListener  {
	
	/* 数据对象 */
	private String id;		// 作业ID
	/**
	 * "1" means finished and "2" unfinished; only onCheckedChanged changes it.
	 */
	private String completeFlag = "1";	// 作业完成标志
	
	/* UI控件对象 */
	private ProgressDialog progressDialog;
	
	private Button btnBack;			// 返回快捷按钮
	private TextView tvFuncName;	// 功能模块名
	private TextView tvCloseTime;		// 作业截止时间
	private TextView tvFinishTime;		// 作业完成时长
	private RadioGroup rgFeedback;	// 作业完成情况单选按钮组
	private RadioButton rbFinished;		// 完成
	private RadioButton rbUnfinished;	// 未完成
	private RelativeLayout rlCountTime;		// 用时
	private EditText etCostTime;	// 输入用时
	private Button btnSubmit;		// 提交按钮
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setCurrentActivity(this);
		setContentView(R.layout.webassign_feedback);
		
		/* 传递参数 */
		id = this.getIntent().getExtras().getString("id");
		
		// 初始化控件对象
		btnBack = (Button) this.findViewById(R.id.btn_back);
		tvFuncName = (TextView) this.findViewById(R.id.tv_func_name);
		tvCloseTime = (TextView) this.findViewById(R.id.tv_close_time);
		tvFinishTime = (TextView) this.findViewById(R.id.tv_finish_time);
		rgFeedback = (RadioGroup) this.findViewById(R.id.rg_feedback);
		rbFinished = (RadioButton) this.findViewById(R.id.rb_finished);
		rbUnfinished = (RadioButton) this.findViewById(R.id.rb_unfinished);
		rlCountTime = (RelativeLayout) this.findViewById(R.id.rl_count_time);
		etCostTime = (EditText) this.findViewById(R.id.et_cost_time);
		btnSubmit = (Button) this.findViewById(R.id.btn_submit);
		
		// 事件监听
		btnBack.setOnClickListener(this);
		rgFeedback.setOnCheckedChangeListener(this);
		btnSubmit.setOnClickListener(this);
		
		// 获取在线作业基本信息
		new GetWebassignInfoTask().execute();
	}

	@Override
	public void onClick(View v) {
		// One listener serves both buttons, so the clicked view is matched by reference.
		if (v == btnBack) {
			finish();
		} else if (v == btnSubmit) {
			submitFeedback();		// 提交反馈信息
		}
	}
	
	/**
	 * 提交反馈信息
	 */
	private void submitFeedback() {
		boolean result = true;
		// Minutes are validated only for a finished report; an unfinished report skips straight to
		// submission.
		if (rbFinished.isChecked()) {
			try {
				// "15" passes; "0" or "-3" fails the check below; "abc" or an empty field throws
				// NumberFormatException, which the catch turns into the same toast.
				int countTime = Integer.parseInt(etCostTime.getText().toString());
				if (countTime <= 0) {
					result = false;
					CommonUtil.displayToastShort(WebassignFeedbackActivity.this, 
							"实际用时应该为大于0的整数");
				}
			} catch (Exception e) {
				result = false;
				CommonUtil.displayToastShort(WebassignFeedbackActivity.this, 
						"实际用时应该为大于0的整数");
			}
		} 
		// Stays true when "unfinished" is checked, so that case always submits.
		if (result) {
			new SubmitWebassignTask().execute();
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if(checkedId == rbFinished.getId()){
			completeFlag = "1";
			// The time row is shown only for a finished report.
			rlCountTime.setVisibility(View.VISIBLE);
		}else if(checkedId == rbUnfinished.getId()){
			completeFlag = "2";
			// Hiding the row does not clear etCostTime; its text is still sent as hwTime.
			rlCountTime.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 获取作业基本信息
	 */
	private class GetWebassignInfoTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			// Indeterminate and cancelable: the back key closes the dialog, but the request keeps
			// running.
			progressDialog = ProgressDialog.show(WebassignFeedbackActivity.this, 
					"请等待", "加载中……", true, true);
		}
		
		@Override
		protected String doInBackground(Void... params) {
			// 服务地址
			String url = getString(R.string.url_webassign_parent_detail);
			List<NameValuePair> para = new ArrayList<NameValuePair>();
			// 传递参数
			para.add(new BasicNameValuePair("hwId", id));
			// 发送POST请求
			return ServerUtil.getResponseFromServerByPost(url, para);
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Dismissed before parsing, so the dialog also closes when the reply cannot be parsed.
			progressDialog.dismiss();
			try {
				JSONObject jo = new JSONObject(result);				
				// A reply without "_rc" makes getString throw JSONException, which ends in the
				// same error toast as a non-success code.
				if("success".equals(jo.getString("_rc"))){
					JSONObject info = jo.optJSONObject("homework");
					/*提供数据*/
					tvCloseTime.setText("截止时间 : " + info.optString("doneTime"));
					tvFinishTime.setText("完成时长 : " + info.optString("countTime") + "分钟");
				}else{
					CommonUtil.displayToastShort(WebassignFeedbackActivity.this, 
							getString(R.string.str_application_exception));
				}
			} catch (JSONException e) {
				// 数据解析异常
				CommonUtil.displayToastShort(WebassignFeedbackActivity.this, 
						getString(R.string.str_application_exception));
			}
		}
	}
	
	/**
	 * 提交反馈信息
	 */
	private class SubmitWebassignTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(WebassignFeedbackActivity.this, 
					"请等待", "提交中……", true, true);
		}
		
		@Override
		protected String doInBackground(Void... params) {
			// 服务地址
			String url = getString(R.string.url_webassign_feedback);
			List<NameValuePair> para = new ArrayList<NameValuePair>();
			// 传递参数
			para.add(new BasicNameValuePair("hwId", id));
			// "1" for finished, "2" for unfinished, as set by onCheckedChanged.
			para.add(new BasicNameValuePair("isComplete", completeFlag));
			// Sent even for an unfinished report, with whatever the field holds.
			para.add(new BasicNameValuePair("hwTime", etCostTime.getText().toString()));
			// 发送POST请求
			return ServerUtil.getResponseFromServerByPost(url, para);
		}
		
		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			try {
				JSONObject jo = new JSONObject(result);				
				if("success".equals(jo.getString("_rc"))){
					CommonUtil.displayToastShort(WebassignFeedbackActivity.this, "反馈成功");
					// The screen closes only on success; on failure it stays open so the user can
					// submit again.
					finish();
				}else{
					CommonUtil.displayToastShort(WebassignFeedbackActivity.this, 
							getString(R.string.str_application_exception));
				}
			} catch (JSONException e) {
				// 数据解析异常
				CommonUtil.displayToastShort(WebassignFeedbackActivity.this, 
						getString(R.string.str_application_exception));
			}
		}
	}
}
