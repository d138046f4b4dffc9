/*
 * Shows a course's details as a key/content list. In onCreate a GetSeriesInfoTask posts the
 * intent's courseId and reads the courseMap object from the reply. It builds seven rows (name,
 * chapter count, teachers, view count, price, validity days, description) for a
 * VideoIntroduceAdapter. A failed request or a missing field shows a toast instead and leaves the
 * list without an adapter.
 */
package cn.quavora.android.ese.video;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import cn.quavora.android.R;
import cn.quavora.android.custom_widget.VideoIntroduceAdapter;
import cn.quavora.android.extended.activity.BaseActivity;
import cn.quavora.android.utils.ServerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowIntroduceOfCourseActivity extends BaseActivity {
	
	private String courseId;
	private String courseName;
	private ListView lvSeriesIntroduce;
	private ProgressDialog dialog;
	private List<HashMap<String,Object>> itemList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ese_video_introduce);
		
		courseId = getIntent().getStringExtra("courseId");
		courseName = getIntent().getStringExtra("courseName");
		
		lvSeriesIntroduce = (ListView)findViewById(R.id.lv_introduce);
		new GetSeriesInfoTask().execute();
	}
	
	/**
	 * Joins teacherName values with 、; each name is followed by the separator and the final one is
	 * cut off, so A and B give A、B. A null or empty array gives an empty string, and a missing
	 * teacherName throws JSONException.
	 */
	private String getTeacherNamesFromJSONArray(JSONArray ja) throws JSONException {
		String names = "";
		if (ja != null && ja.length() > 0) {
			int len = ja.length();
			JSONObject jo = null;
			for (int i = 0; i < len; i++) {
				jo = ja.getJSONObject(i);
				names = names + jo.getString("teacherName") + "、";
			}
			names = names.substring(0, names.length() - 1);
		}
		return names;
	}
	
	private class GetSeriesInfoTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			// Unlike the list screen, the dialog is attached to this activity itself.
			dialog = ProgressDialog.show(ShowIntroduceOfCourseActivity.this, "请等待", "加载中……", true, true);
		}
		
		@Override
		protected String doInBackground(Void... params) {
			String url = getString(R.string.url_course_introduce);
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			param.add(new BasicNameValuePair("courseId", courseId));
			// Sends only courseId; the literal result "error" is handled as a failed request.
			String result = ServerUtil.getResponseFromServerByPost(url, 2, param);
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			if ("error".equals(result)) {
				Toast.makeText(ShowIntroduceOfCourseActivity.this, R.string.http_request_exception, Toast.LENGTH_SHORT).show();
			} else {
				try {
					JSONObject jo = new JSONObject(result);
					// Every row below reads from courseMap; a get call on a missing key throws,
					// and the catch reports it as a data exception.
					JSONObject course = jo.getJSONObject("courseMap");
					
					itemList = new ArrayList<HashMap<String,Object>>();
					HashMap<String,Object> map = new HashMap<String,Object>();
					map.put("key", getResources().getString(R.string.str_course_name));
					map.put("content", course.getString("name"));
					itemList.add(map);
					
					map = new HashMap<String,Object>();
					map.put("key", getResources().getString(R.string.str_course_chapter_num));
					// The chapter count sits between two resource strings, so 12 becomes left text
					// + 12 + right text.
					map.put("content", getResources().getString(R.string.str_course_chapter_num_left) 
							+ course.getInt("chapterNum") + getResources().getString(R.string.str_course_chapter_num_right));
					itemList.add(map);
					
					map = new HashMap<String,Object>();
					map.put("key", getResources().getString(R.string.str_course_teacher));
					map.put("content", getTeacherNamesFromJSONArray(course.getJSONArray("teacherList")));
					itemList.add(map);
					
					map = new HashMap<String,Object>();
					map.put("key", getResources().getString(R.string.str_course_all_see_num));
					// Stored as a Double, so this row's content is a number while the other rows
					// hold strings.
					map.put("content", course.getDouble("allSeeNum"));
					itemList.add(map);
					
					map = new HashMap<String,Object>();
					map.put("key", getResources().getString(R.string.str_course_price));
					// The price carries inline HTML font markup with a currency sign, so 19.9
					// becomes ￥19.9 inside a colored font tag.
					map.put("content", "<font color='#01578d'>￥" + course.getDouble("curPrice") + "</font>");
					itemList.add(map);
					
					map = new HashMap<String,Object>();
					map.put("key", getResources().getString(R.string.str_course_valid_days));
					// validDays is read as a string and followed by a resource suffix.
					map.put("content", course.getString("validDays") + getResources().getString(R.string.str_course_valid_days_right));
					itemList.add(map);
					
					map = new HashMap<String,Object>();
					map.put("key", getResources().getString(R.string.str_course_description));
					map.put("content", course.getString("description"));
					itemList.add(map);
					
					// Reached only when all seven rows were built; any earlier throw skips it.
					lvSeriesIntroduce.setAdapter(new VideoIntroduceAdapter(ShowIntroduceOfCourseActivity.this, itemList));
				} catch (Exception e) {
					Toast.makeText(ShowIntroduceOfCourseActivity.this, R.string.http_response_data_exception, Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		}
	}
}
