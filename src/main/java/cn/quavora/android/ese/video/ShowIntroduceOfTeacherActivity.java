/*
 * Shows a teacher's introduction as a list of label/content rows. onCreate reads the int teacherId
 * from the extras and starts GetTeacherIntroduceTask. That task posts the id to the teacher-info
 * URL on a background thread and, on the UI thread, dismisses the shared progress dialog. When the
 * reply's "_rc" is "success", it builds six rows from "teacherMap" and binds them through
 * VideoIntroduceAdapter.
 */
package cn.quavora.android.ese.video;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;

import cn.quavora.android.R;
import cn.quavora.android.custom_widget.VideoIntroduceAdapter;
import cn.quavora.android.extended.activity.BaseActivity;
import cn.quavora.android.utils.CommonUtil;
import cn.quavora.android.utils.ServerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 教师介绍
 */
public class ShowIntroduceOfTeacherActivity extends BaseActivity {

	/**
	 * Sent as a string POST parameter by the task.
	 */
	private int teacherId;
	private ListView lvTeacherIntroduce;
	private ProgressDialog dialog;
	/**
	 * Rows in display order; each map holds a "key" label and a "content" value, as
	 * VideoIntroduceAdapter receives them.
	 */
	private List<HashMap<String, Object>> itemList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ese_video_introduce);
		
		Bundle bundle = getIntent().getExtras();
		// Bundle.getInt returns 0 when the extra is absent, and that 0 is then sent as the id.
		teacherId = bundle.getInt("teacherId");
		
		lvTeacherIntroduce = (ListView) findViewById(R.id.lv_introduce);
		
		// Started after the extras and list view are set, because the task reads teacherId and
		// writes to lvTeacherIntroduce.
		new GetTeacherIntroduceTask().execute();
	}
	
	/**
	 * 异步通信获取跟讲评老师相关的数据
	 */
	private class GetTeacherIntroduceTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			// Indeterminate and cancelable, so the user can dismiss it with back during the
			// request.
			dialog = ProgressDialog.show(ShowIntroduceOfTeacherActivity.this, "请等待", "加载中……", true, true);
		}
		
		@Override
		protected String doInBackground(Void... params) {
			String url = ShowIntroduceOfTeacherActivity.this.getString(R.string.url_teacher_info);
			List<NameValuePair> para = new ArrayList<NameValuePair>();
			// The int becomes a string by concatenation; for example, 7 becomes "7".
			para.add(new BasicNameValuePair("teacherId", teacherId + ""));
			// The reply is returned unparsed; parsing waits for onPostExecute on the UI thread.
			String result = ServerUtil.getResponseFromServerByPost(url, 2, para);
			return result;
		}
		
		protected void onPostExecute(String result) {
			dialog.dismiss();
			// "error" is the failure marker; any other reply is parsed as JSON.
			if("error".equals(result)) {//服务器通信出错
				CommonUtil.displayToastShort(ShowIntroduceOfTeacherActivity.this, ShowIntroduceOfTeacherActivity.this.getResources().getString(R.string.http_request_exception));
			}else {//解析从Web服务器端返回的数据。
				try {
					JSONObject jo = new JSONObject(result);
					// getString throws if "_rc" is missing, which goes to the catch. Any value
					// other than "success" skips the block, so nothing is bound and no toast
					// appears.
					if("success".equals(jo.getString("_rc"))) {
						JSONObject teacher = jo.getJSONObject("teacherMap");
						itemList = new ArrayList<HashMap<String, Object>>();
						
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("key", "教师姓名");
						map.put("content", teacher.getString("name"));
						itemList.add(map);
						
						HashMap<String, Object> map1 = new HashMap<String, Object>();
						map1.put("key", "所授年级");
						map1.put("content", teacher.getString("grade"));
						itemList.add(map1);
						
						HashMap<String, Object> map2 = new HashMap<String, Object>();
						map2.put("key", "所授学科");
						map2.put("content", teacher.getString("subjectName"));
						itemList.add(map2);
						
						HashMap<String, Object> map3 = new HashMap<String, Object>();
						map3.put("key", "学员评价");
						// Stored as an Integer rather than a String; the map is Object-valued, so
						// the adapter receives the number itself.
						map3.put("content", teacher.getInt("appScore"));
						itemList.add(map3);
						
						HashMap<String, Object> map4 = new HashMap<String, Object>();
						map4.put("key", "学员评论");
						map4.put("content", teacher.getString("studentNum"));
						itemList.add(map4);
						
						HashMap<String, Object> map5 = new HashMap<String, Object>();
						map5.put("key", "教师简介");
						map5.put("content", teacher.getString("description"));
						itemList.add(map5);
						
						// Bound only after all six rows parse; a throw on any field leaves the
						// list unset.
						lvTeacherIntroduce.setAdapter(new VideoIntroduceAdapter(ShowIntroduceOfTeacherActivity.this, itemList));
						
					}
				} catch (JSONException e) {
					// Only JSONException is caught here; it shows the data-exception toast.
					CommonUtil.displayToastShort(ShowIntroduceOfTeacherActivity.this, ShowIntroduceOfTeacherActivity.this.getResources().getString(R.string.http_response_data_exception));
					e.printStackTrace();
				}
			}
		}
	}
	
}
