/*
 * Shows a course series' introduction as a list of label/content rows. onCreate reads the seriesId
 * and seriesName extras and starts GetSeriesInfoTask, which posts seriesId to the series-info URL
 * on a background thread. Back on the UI thread, the task turns the reply's "seriesMap" object
 * into six rows and binds them through VideoIntroduceAdapter; getTeacherNamesFromJSONArray
 * supplies the joined teacher names. The dialog field is set in onPreExecute and dismissed in
 * onPostExecute, so those two steps share it.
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

/**
 * 系列课介绍
 */
public class ShowIntroduceOfSeriesActivity extends BaseActivity {

	/**
	 * Filled only once, in onPostExecute, and only after the whole reply has parsed.
	 */
	private ListView lvSeriesIntroduce;
	private String seriesId;
	private String seriesName;
	/**
	 * Shared by the task's onPreExecute, which creates it, and onPostExecute, which dismisses it.
	 */
	private ProgressDialog dialog;
	/**
	 * Rows in display order; each map holds a "key" label and a "content" value, the shape handed
	 * to VideoIntroduceAdapter.
	 */
	private List<HashMap<String, Object>> itemList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ese_video_introduce);
		
		lvSeriesIntroduce = (ListView) findViewById(R.id.lv_introduce);
		
		// Read before the task starts, because doInBackground sends it as the only POST parameter.
		seriesId = getIntent().getStringExtra("seriesId");
		seriesName = getIntent().getStringExtra("seriesName");
		
		// Started last, after the list view and the extras are ready, since the task reads
		// seriesId and writes to lvSeriesIntroduce.
		new GetSeriesInfoTask().execute();
	}
	
	/**
	 * 异步请求网络获取系列课的数据
	 */
	private class GetSeriesInfoTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			// The last two arguments make the dialog indeterminate and cancelable, so back can
			// dismiss it while the request runs.
			dialog = ProgressDialog.show(ShowIntroduceOfSeriesActivity.this, "请等待", "加载中……", true, true);
		}
		
		@Override
		protected String doInBackground(Void... params) {
			String url = ShowIntroduceOfSeriesActivity.this.getString(R.string.url_series_info);
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			param.add(new BasicNameValuePair("seriesId", seriesId));
			// The raw reply string is returned as is; parsing waits for onPostExecute on the UI
			// thread.
			String result = ServerUtil.getResponseFromServerByPost(url, 2, param);
			return result;
		}
		
		protected void onPostExecute(String result) {
			dialog.dismiss();
			// The literal "error" is the failure marker; any other string goes to the JSON parser.
			if("error".equals(result)) {//服务器通信出错
				Toast.makeText(ShowIntroduceOfSeriesActivity.this, R.string.http_request_exception, Toast.LENGTH_SHORT).show();
			}else {//解析从Web服务器端返回的数据。
				try {
					JSONObject json = new JSONObject(result);
					// getJSONObject, getString, getInt and getDouble throw on a missing or
					// mistyped key. Any such throw jumps to the catch below, before setAdapter
					// runs.
					JSONObject series = json.getJSONObject("seriesMap");
					itemList = new ArrayList<HashMap<String,Object>>();
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("key", "系列名称");
					map.put("content", series.getString("seriesName"));
					itemList.add(map);
					
					HashMap<String, Object> map1 = new HashMap<String, Object>();
					map1.put("key", "系列安排");
					// For example, courseNum 12 gives "共计12课".
					map1.put("content", "共计" + series.getInt("courseNum") + "课");
					itemList.add(map1);
					
					HashMap<String, Object> map2 = new HashMap<String, Object>();
					map2.put("key", "主讲教师");
					map2.put("content", getTeacherNamesFromJSONArray(series.getJSONArray("teacherList")));//教师名字的拼接
					itemList.add(map2);
					
					HashMap<String, Object> map3 = new HashMap<String, Object>();
					map3.put("key", "原价");
					// getDouble returns a double, so a price of 98 shows as "￥98.0".
					map3.put("content", "￥" + series.getDouble("curPrice"));
					itemList.add(map3);
					
					HashMap<String, Object> map4 = new HashMap<String, Object>();
					map4.put("key", "套餐价");
					// Only this row puts font markup into its content string. The markup is stored
					// exactly as written.
					map4.put("content", "<font color='#01578d'>￥" + series.getDouble("promotePrice") + "</font>");
					itemList.add(map4);
					
					HashMap<String, Object> map5 = new HashMap<String, Object>();
					map5.put("key", "简介");
					map5.put("content", series.getString("description"));
					itemList.add(map5);
					
					
					// Bound only after all six rows are built, so the list is filled in one step.
					lvSeriesIntroduce.setAdapter(new VideoIntroduceAdapter(ShowIntroduceOfSeriesActivity.this, itemList));
					
				} catch (Exception e) {
					// Catches any exception thrown while parsing and shows the data-exception
					// toast instead of the list.
					Toast.makeText(ShowIntroduceOfSeriesActivity.this, R.string.http_response_data_exception, Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 获取系列课老师的数据的名称通过json数组
	 * @param ja
	 * @return
	 * @throws JSONException 
	 */
	private String getTeacherNamesFromJSONArray(JSONArray ja) throws JSONException {
		
		// Stays empty when the array is null or has no elements.
		String names = "";
		if(ja != null && ja.length() > 0) {
			int len = ja.length();
			for(int i=0;i<len;i++) {
				JSONObject jo = ja.getJSONObject(i);
				// Each name is followed by the single character "、".
				names += jo.getString("teacherName") + "、";
			}
			// Removes the trailing separator, so ["A","B"] builds "A、B、" and returns "A、B". This
			// runs only after at least one name was appended, so the length is at least 1.
			names = names.substring(0, names.length() - 1);
		}
		
		return names;
		
	}
	
}
