/*
 * Lists the courses under one knowledge-map item in two tabs, free and paid. onCreate reads
 * modelId and title, routes the back button and both lists to this activity, builds the tabs, and
 * starts GetKnowledgeMapTask. On a "success" reply the task fills freeList and notFreeList, binds
 * both adapters, hides the indicator of any empty tab, and selects the first non-empty one.
 * onItemClick reads those same lists by position and opens CourseTabHostActivity with the chosen
 * course's id and name.
 */
package cn.quavora.android.ese.video;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.quavora.android.R;
import cn.quavora.android.custom_widget.AlwaysMarqueeTextView;
import cn.quavora.android.custom_widget.AnimationTabHost;
import cn.quavora.android.custom_widget.MyEseKnowledgeMapAdapter;
import cn.quavora.android.entity.Course;
import cn.quavora.android.extended.activity.BaseActivity;
import cn.quavora.android.utils.CommonUtil;
import cn.quavora.android.utils.ServerUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 知识图谱项下的单节课程列表界面
 */
public class ShowKnowledgeMapActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	private Button btnBack;
	
	private AlwaysMarqueeTextView tvTitle;
	
	private AnimationTabHost tabHost;
	
	private ListView lvFree;
	private ListView lvNotFree;
	
	/**
	 * modelId is the only POST parameter; title only sets the header text.
	 */
	private String modelId;
	private String title;
	
	private ProgressDialog dialog;
	
	/**
	 * Null until a successful reply. Each list backs its own adapter, so a clicked row's position
	 * indexes it directly.
	 */
	private List<Course> freeList;
	private List<Course> notFreeList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ese_my_ese_knowledge_map);
		
		Bundle bundle = getIntent().getExtras();
		modelId = bundle.getString("modelId");
		title = bundle.getString("title");
		
		btnBack = (Button) findViewById(R.id.btn_back);
		tvTitle = (AlwaysMarqueeTextView) findViewById(R.id.tv_title);
		tabHost = (AnimationTabHost) findViewById(R.id.tabhost);
		lvFree = (ListView) findViewById(R.id.lv_free);
		lvNotFree = (ListView) findViewById(R.id.lv_not_free);
		
		btnBack.setOnClickListener(this);
		// One listener serves both lists; onItemClick tells them apart by the parent view.
		lvFree.setOnItemClickListener(this);
		lvNotFree.setOnItemClickListener(this);
		
		//选项卡的配置
		tabHost.setOpenAnimation(true);//可以设置参数使其转轮动画
		// A TabHost taken from the layout needs setup() before addTab.
		tabHost.setup();
		// The order of addTab fixes the widget child index, free at 0 and paid at 1. onPostExecute
		// relies on those indexes when hiding tabs.
		tabHost.addTab(tabHost.newTabSpec("tab_free").setIndicator(getTabItemView("免费版")).setContent(R.id.lv_free));
		tabHost.addTab(tabHost.newTabSpec("tab_series").setIndicator(getTabItemView("收费版")).setContent(R.id.lv_not_free));
		
		tvTitle.setText(title);

		new GetKnowledgeMapTask().execute();
	}
	
	/**
	 * Inflates a custom tab indicator from its own layout and sets its label text.
	 */
	private View getTabItemView(String title) {
		View view = LayoutInflater.from(this).inflate(R.layout.ese_tabhost_item_text_layout, null);
		TextView textView = (TextView)view.findViewById(R.id.functionItemText);
		textView.setText(title);
		return view;
	}

	public void onClick(View v) {
		// Compares by identity, so only the back button finishes the activity.
		if(v == btnBack) {
			finish();
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {//点击具体课程
		Intent intent = new Intent(this, CourseTabHostActivity.class);
		
		// If the parent is neither list, both extras stay empty strings.
		String courseId = "";
		String courseName = "";
		if(parent == lvFree) {
			Course c = freeList.get(position);
			// The int id becomes a string; for example, 15 becomes "15".
			courseId = c.getId() + "";
			courseName = c.getName();
		}else if(parent == lvNotFree) {
			Course c = notFreeList.get(position);
			courseId = c.getId() + "";
			courseName = c.getName();
		}
		
		intent.putExtra("courseId", courseId);
		intent.putExtra("courseName", courseName);
		startActivity(intent);
		
	}
	
	/**
	 * 异步加载
	 */
	private class GetKnowledgeMapTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			// Indeterminate and cancelable, so back can dismiss it while loading.
			dialog = ProgressDialog.show(ShowKnowledgeMapActivity.this, "请等待", "加载中……", true, true);
		}
		
		@Override
		protected String doInBackground(Void... args) {
			String url = ShowKnowledgeMapActivity.this.getResources().getString(R.string.url_myese_kowledge_map_item);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("modelId", modelId));
			// The raw reply is returned for onPostExecute to parse on the UI thread.
			String result = ServerUtil.getResponseFromServerByPost(url, 2, params);
			return result;
		}
		
		protected void onPostExecute(String result) {
			dialog.dismiss();
			// "error" is the failure marker; any other reply is parsed as JSON.
			if("error".equals(result)) {//服务器通信出错
				CommonUtil.displayToastShort(ShowKnowledgeMapActivity.this, ShowKnowledgeMapActivity.this.getResources().getString(R.string.http_request_exception));
			}else {//解析从Web服务器端返回的数据。
				try {
					JSONObject jo = new JSONObject(result);
					String rc = jo.getString("_rc");
					// Any "_rc" other than "success" skips the whole block, so no lists or toast
					// are shown.
					if("success".equals(rc)) {
						freeList = new ArrayList<Course>();
						// optJSONArray returns null when the key is missing or is not an array,
						// which leaves freeList empty instead of throwing.
						JSONArray jaFree = jo.optJSONArray("modelFreeCourseList");
						if(jaFree != null && jaFree.length() > 0) {
							for(int i=0,len=jaFree.length();i<len;i++) {
								JSONObject obj = jaFree.getJSONObject(i);
								Course c = new Course();
								// A course lacking "courseId" or "courseName" throws, which
								// abandons the whole parse in the catch below.
								c.setId(obj.getInt("courseId"));
								c.setName(obj.getString("courseName"));
								freeList.add(c);
							}
						}
						
						notFreeList = new ArrayList<Course>();
						// Same handling as the free list: a missing array leaves notFreeList
						// empty.
						JSONArray jaNotFree = jo.optJSONArray("modelNotFreeCourseList");
						if(jaNotFree != null && jaNotFree.length() > 0) {
							for(int i=0,len=jaNotFree.length();i<len;i++) {
								JSONObject obj = jaNotFree.getJSONObject(i);
								Course c = new Course();
								c.setId(obj.getInt("courseId"));
								c.setName(obj.getString("courseName"));
								notFreeList.add(c);
							}
						}
						
						// Both adapters are bound even when a list is empty.
						lvFree.setAdapter(new MyEseKnowledgeMapAdapter(ShowKnowledgeMapActivity.this, freeList));
						lvNotFree.setAdapter(new MyEseKnowledgeMapAdapter(ShowKnowledgeMapActivity.this, notFreeList));
						
						if(freeList.size() == 0) {
							// Hides the indicator of the free tab, index 0 by the addTab order,
							// when it has no courses.
							tabHost.getTabWidget().getChildAt(0).setVisibility(View.GONE);
						}
						
						if(notFreeList.size() == 0) {
							tabHost.getTabWidget().getChildAt(1).setVisibility(View.GONE);
						}
						
						// Prefers the free tab and falls back to the paid tab. When both lists are
						// empty, the no-data toast is shown instead.
						if(freeList.size() > 0) {
							tabHost.setCurrentTab(0);
						}else if(notFreeList.size() > 0) {
							tabHost.setCurrentTab(1);
						}else {
							CommonUtil.displayToastShort(ShowKnowledgeMapActivity.this, ShowKnowledgeMapActivity.this.getResources().getString(R.string.str_course_list_have_no_data));
						}
						
					}
				} catch (Exception e) {
					// Catches any parsing exception and shows the data-exception toast.
					CommonUtil.displayToastShort(ShowKnowledgeMapActivity.this, ShowKnowledgeMapActivity.this.getResources().getString(R.string.http_response_data_exception));
					e.printStackTrace();
				}
			}
		}
	}
	
}
