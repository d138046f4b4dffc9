/*
 * Runs a search screen with two views: a panel of hot words and recent search history, and a
 * three-tab result view for courses, series and papers, each fetched from the server one page at a
 * time. search() saves the keyword, resets all three lists and page counters, starts a
 * GetSearchResultTask for the current tab and shows the tabs. onTabChanged fetches a tab's first
 * page only while that tab's list is empty. Pulls for more step that tab's page counter before
 * starting a task that reads it. Observer messages arrive at update() as JSON and either start a
 * search or open video playback.
 */
package cn.quavora.android.ese.search;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import cn.quavora.android.R;
import cn.quavora.android.custom_widget.AnimationTabHost;
import cn.quavora.android.custom_widget.HotWordListAdapter;
import cn.quavora.android.custom_widget.PaperListAdapter;
import cn.quavora.android.custom_widget.RefreshAndLoadMoreListView;
import cn.quavora.android.custom_widget.SearchHistoryListAdapter;
import cn.quavora.android.custom_widget.VideoCourseListAdapter;
import cn.quavora.android.custom_widget.VideoSeriesAdapter;
import cn.quavora.android.db.SearchHistoryDB;
import cn.quavora.android.entity.Course;
import cn.quavora.android.entity.Paper;
import cn.quavora.android.entity.Series;
import cn.quavora.android.ese.paper.PaperTabHostActivity;
import cn.quavora.android.ese.video.CourseTabHostActivity;
import cn.quavora.android.ese.video.SeriesTabHostActivity;
import cn.quavora.android.ese.video.VideoPlayActivity;
import cn.quavora.android.extended.activity.BaseActivity;
import cn.quavora.android.utils.CommonUtil;
import cn.quavora.android.utils.ServerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowSearchResultActivity extends BaseActivity implements TabHost.OnTabChangeListener,View.OnClickListener,Observer,AdapterView.OnItemClickListener {

	/**
	 * How many rows getSearchHistoryList reads from the history database for the history list.
	 */
	private final static int SEARCH_HISTORY_LIST_NUM =6;
	private Button btArrow;
	private Button btnSearch;
	private EditText etSearchContent;
	
	private RefreshAndLoadMoreListView lvSeries;
	private RefreshAndLoadMoreListView lvCourses;
	private RefreshAndLoadMoreListView lvPapers;
	private ListView lvHotWords;
	private ListView lvSearchHistory;
	//tabhost
	private AnimationTabHost tabHost;
	
	private LinearLayout llSearchPre;
	
	private ProgressDialog dialog;
	private AlertDialog alertDialog;
	
	private int type = 0; //0搜课程，1搜系列，2搜试卷
	/**
	 * These values also go to the video search request as its "type" parameter, so a course search
	 * sends 0 and a series search sends 1.
	 */
	private static final int SEARCH_COURSE = 0;
	private static final int SEARCH_SERIES = 1;
	private static final int SEARCH_PAPER = 2;
	
	private String keyWord;
	/**
	 * Pages count from 1. onLoadMore steps the counter before checking it: with totalPage 3 and
	 * page 3, a pull makes it 4, which is past 3, so a toast shows and no request is made.
	 */
	private int seriesPage=1;
	private int coursePage=1;
	private int paperPage=1;
	/**
	 * Set from "totalPage" in each successful reply's container. They stay 0 until then.
	 */
	private int seriesTotalPage;
	private int courseTotalPage;
	private int paperTotalPage;

	/**
	 * Shared by all three tabs. While true, a pull for more is on its way and every onLoadMore
	 * is ignored. It is cleared when that page has come or failed, or at once when the pull
	 * loads a first page again.
	 */
	private boolean loadMoreFlag;
	
	/**
	 * Each map holds one hot word under the key "hotword", which is the form HotWordListAdapter is
	 * given.
	 */
	private List<HashMap<String, Object>> hotWordsList=new ArrayList<HashMap<String, Object>>();
	private List<Series> seriesList = new ArrayList<Series>();
	private ArrayList<Course> coursesList = new ArrayList<Course>();
	private List<Paper> papersList = new ArrayList<Paper>();
	private VideoSeriesAdapter seriesAdapter;
	private VideoCourseListAdapter coursesAdapter;
	private PaperListAdapter papersAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ese_search_result);
		etSearchContent = (EditText) findViewById(R.id.et_search_content);
		btnSearch = (Button) findViewById(R.id.btn_search);
		tabHost = (AnimationTabHost) findViewById(R.id.tabhost);
		lvSeries = (RefreshAndLoadMoreListView) findViewById(R.id.lv_search_series);
		lvCourses = (RefreshAndLoadMoreListView) findViewById(R.id.lv_search_courses);
		lvPapers = (RefreshAndLoadMoreListView) findViewById(R.id.lv_search_papers);
		lvHotWords = (ListView) findViewById(R.id.lv_hot_words);
		lvSearchHistory = (ListView) findViewById(R.id.lv_search_history);
		llSearchPre = (LinearLayout) findViewById(R.id.ll_search_pre);
		btArrow = (Button) findViewById(R.id.btArrow);
        
        btArrow.setOnClickListener(this);
        
        
        // Only loading more is enabled on the result lists, so each onRefresh below is left empty.
        lvSeries.setPullLoadEnable(true);
        lvSeries.setPullRefreshEnable(false);
        lvSeries.setOnItemClickListener(this);
        lvSeries.setRALMListViewListener(seriesLsn);
        
        
        lvCourses.setPullLoadEnable(true);
        lvCourses.setPullRefreshEnable(false);
        lvCourses.setOnItemClickListener(this);
        lvCourses.setRALMListViewListener(coursesLsn);
        
        lvPapers.setPullLoadEnable(true);
        lvPapers.setPullRefreshEnable(false);
        lvPapers.setOnItemClickListener(this);
        lvPapers.setRALMListViewListener(papersLsn);
        
        
        //获取热门搜索关键字
		new GetHotWordsTask().execute();
		
		//获取历史搜索列表
		getSearchHistoryList();
      
        tabHost.setOpenAnimation(true);
        tabHost.setup();
        tabHost.addTab(tabHost.newTabSpec("tab_courses")
        		.setIndicator(getTabItemView(getString(R.string.search_course)))
        		.setContent(R.id.lv_search_courses));
        tabHost.addTab(tabHost.newTabSpec("tab_series")
        		.setIndicator(getTabItemView(getString(R.string.search_series)))
        		.setContent(R.id.lv_search_series));
        tabHost.addTab(tabHost.newTabSpec("tab_papers")
        		.setIndicator(getTabItemView(getString(R.string.search_paper)))
        		.setContent(R.id.lv_search_papers));
        // The listener is set after the tabs are added, so adding them (which selects the course
        // tab) starts no fetch. The course tab's first page comes from search(), and type's
        // default of 0 already matches that tab.
        tabHost.setOnTabChangedListener(this);
        btnSearch.setOnClickListener(this);
        // SearchPreActivity hands its keyword over as "keyWord": it is searched at once.
        if (getIntent().getStringExtra("keyWord") != null) {
        	etSearchContent.setText(getIntent().getStringExtra("keyWord"));
        	etSearchContent.requestFocus();
        	// search() ignores a keyword that trims to empty, so an empty extra leaves the history
        	// panel on show.
        	search();
        }
	}
	
	/**
	 * Opens the history database, binds a new adapter over at most SEARCH_HISTORY_LIST_NUM rows,
	 * then closes the database. changeView(2) calls it as well, so the list picks up keywords
	 * saved since the screen opened.
	 */
	private void getSearchHistoryList(){
		SearchHistoryDB searchHisDB = new SearchHistoryDB(this);
		lvSearchHistory.setAdapter(new SearchHistoryListAdapter(this,searchHisDB.selectAll(SEARCH_HISTORY_LIST_NUM),this));
		searchHisDB.close();
	}

	/**
	 * A tab that already holds results keeps them and its page position when the user returns to
	 * it. search() empties all three lists, so after a new keyword each tab fetches again on its
	 * first visit.
	 */
	@Override
	public void onTabChanged(String tabId) {
		if("tab_series".equals(tabId)){
			type = SEARCH_SERIES;
			if(seriesList.size()==0){
				new GetSearchResultTask().execute();
			}
		}else if("tab_courses".equals(tabId)){
			type = SEARCH_COURSE;
			if(coursesList.size()==0){
				new GetSearchResultTask().execute();
			}
		}else if("tab_papers".equals(tabId)){
			type = SEARCH_PAPER;
			if(papersList.size()==0){
				new GetSearchResultTask().execute();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if(v==btnSearch){
			search();
		}else if(v==btArrow){
			changeView(2);
		}
	}
	
	/**
	 * Builds the indicator view for one tab from a layout whose only set field is the label text.
	 */
	private View getTabItemView(String content) {
		View view = LayoutInflater.from(this).inflate(R.layout.ese_tabhost_item_text_layout, null);
		TextView textView=(TextView) view.findViewById(R.id.functionItemText);
		textView.setText(content);
		return view;
	}
	
	/**
	 * Each list is indexed at position - 1, so the row at position 1 opens item 0. Series and
	 * course ids are passed as strings, while the paper id goes in a Bundle as an int under "pid".
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
		Intent intent = new Intent();
		if(parent==lvSeries){//点击系列
			Series series=seriesList.get(position-1);
			intent.putExtra("seriesId", series.getSeriesId()+"");
			intent.putExtra("seriesName", series.getSeriesName());
			intent.setClass(this, SeriesTabHostActivity.class);
			startActivity(intent);
		}else if(parent==lvCourses){//点击课程
			Course course=coursesList.get(position-1);
			intent.putExtra("courseId", course.getId()+"");
			intent.putExtra("courseName", course.getName());
			intent.setClass(this, CourseTabHostActivity.class);
			startActivity(intent);
		}else if(parent==lvPapers){//点击试卷
			Paper paper=papersList.get(position-1);
			Bundle data = new Bundle();  
			data.putInt("pid", paper.getPid());
			intent.putExtras(data);
			intent.setClass(this, PaperTabHostActivity.class);
			startActivity(intent);
		}
	}
	
	private RefreshAndLoadMoreListView.RALMListViewListener seriesLsn = new RefreshAndLoadMoreListView.RALMListViewListener() {
    	@Override
		public void onRefresh() {
			
		}
		@Override
		public void onLoadMore() {
			// While another pull is on its way, the counter is left alone and this pull does
			// nothing.
			if(!loadMoreFlag){
				seriesPage++;
				if(seriesPage>seriesTotalPage){
					CommonUtil.displayToastShort(ShowSearchResultActivity.this,getString(R.string.http_load_completed));
					lvSeries.stopLoadMore();
				}else{
					// Set before execute, so that no other pull starts while this page is on its
					// way.
					loadMoreFlag = true;
					new GetSearchResultTask(true).execute();
				}
			}
			
		}
	};
	
	private RefreshAndLoadMoreListView.RALMListViewListener coursesLsn = new RefreshAndLoadMoreListView.RALMListViewListener() {
		@Override
		public void onRefresh() {
			
		}
		@Override
		public void onLoadMore() {
			// Same steps as the series listener, but using the course page counter and list.
			if(!loadMoreFlag){
				coursePage++;
				if(coursePage>courseTotalPage){
					CommonUtil.displayToastShort(ShowSearchResultActivity.this,getString(R.string.http_load_completed));
					lvCourses.stopLoadMore();
				}else{
					loadMoreFlag = true;
					new GetSearchResultTask(true).execute();
				}
			}
		}
	};
	private RefreshAndLoadMoreListView.RALMListViewListener papersLsn = new RefreshAndLoadMoreListView.RALMListViewListener() {
		@Override
		public void onRefresh() {
			
		}
		@Override
		public void onLoadMore() {
			// Same steps as the series listener, but using the paper page counter and list.
			if(!loadMoreFlag){
				paperPage++;
				if(paperPage>paperTotalPage){
					CommonUtil.displayToastShort(ShowSearchResultActivity.this,getString(R.string.http_load_completed));
					lvPapers.stopLoadMore();
				}else{
					loadMoreFlag = true;
					new GetSearchResultTask(true).execute();
				}
			}
		}
	};
	/**
	 * Expects either {"from":"search","content":...}, which puts the text in the box and searches,
	 * or {"from":"course","position":n}, which plays coursesList item n. Unlike onItemClick, that
	 * position is used without subtracting 1. Parse errors and bad positions are caught and only
	 * printed.
	 */
	@Override
	public void update(Observable observable, Object data) {
		String mess = String.valueOf(data);
		JSONObject jo;
		try {
			jo = new JSONObject(mess);
			String from = jo.getString("from");
			if("search".equals(from)){
				String content = jo.getString("content");
				etSearchContent.setText(content);
				search();
			}else if("course".equals(from)){
				int position = jo.getInt("position");
				String courseId = coursesList.get(position).getId()+"";
				toVideoPlay(courseId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * A flag of 1 shows the tabs and the back arrow. A flag of 2 reloads the history and returns
	 * to the hot word and history panel. Any other value changes nothing.
	 */
	private void changeView(int flag){
		if(flag==1){
			llSearchPre.setVisibility(View.GONE);
			tabHost.setVisibility(View.VISIBLE);
            btArrow.setVisibility(View.VISIBLE);
		}else if(flag==2){
			getSearchHistoryList();
			btArrow.setVisibility(View.GONE);
			tabHost.setVisibility(View.GONE);
			llSearchPre.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * When Wi-Fi is not connected, asks for confirmation before starting VideoPlayActivity. The
	 * dialog is kept in alertDialog so its button listeners can dismiss it.
	 */
	private void toVideoPlay(final String courseId){
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(!wifiInfo.isConnected()){
			alertDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.tips))
					.setMessage(getString(R.string.vp_not_wifi_tips_content))
					.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();
						}
					})
					.setPositiveButton(getString(R.string.vp_continue), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();
							Intent intent = new Intent();
							intent.setClass(ShowSearchResultActivity.this, VideoPlayActivity.class);
	                        intent.putExtra("courseId", courseId);
	                        startActivity(intent);
						}
						
					}).show();
			// Applied after show() on the returned dialog, so a back press or outside tap does not
			// close it; the user must pick one of the two buttons.
			alertDialog.setCancelable(false);
		}else{
			Intent intent = new Intent();
			intent.setClass(ShowSearchResultActivity.this, VideoPlayActivity.class);
            intent.putExtra("courseId", courseId);
            startActivity(intent);
		}
	}
	/**
	 * On a non-empty trimmed keyword, hides the keyboard, saves the keyword to history, resets the
	 * lists and page counters, and fetches the current tab's first page.
	 */
	private void search(){
		String content = etSearchContent.getText().toString().trim();
		if(content.length()>0){
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
			keyWord = content;
			
			SearchHistoryDB searchHisDb = new SearchHistoryDB(this);
			searchHisDb.insert(content);
			
			// New lists replace the old ones, so the next task sees a size of 0 and takes the
			// first-page path: it shows a dialog and binds a fresh adapter.
			seriesList = new ArrayList<Series>();
			coursesList = new ArrayList<Course>();
			papersList = new ArrayList<Paper>();
			// a new keyword starts again from the first page
			seriesPage = 1;
			coursePage = 1;
			paperPage = 1;
			// type is not reset, so this fetches whichever tab is selected. The other tabs fetch
			// when they are next shown.
			new GetSearchResultTask().execute();
			changeView(1);
		}else{
			CommonUtil.displayToastShort(this,getResources().getString(R.string.search_hint));
		}
	}
	
	/**
	 * 异步获取热门搜索关键字
	 *
	 */
	private class GetHotWordsTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			// The dialog is shown on the parent activity when this screen runs embedded in one.
			dialog = ProgressDialog.show(getParent() != null ? getParent() : ShowSearchResultActivity.this, "请等待", "加载中……", true, true);
		}

		@Override
		protected String doInBackground(Void... params) {
			// Request parameters are fixed in the URL. The reply's hot words are appended in
			// order.
			String url = getString(R.string.url_search_hot_words)+"?plateId=9&plateIdOfDefault=9&limitNum=6";
			String result = ServerUtil.getResponseFromServerByGet(url,2);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Dismissed first, so the dialog closes however the reply turns out.
			dialog.dismiss();
			if ("error".equals(result)) {
				CommonUtil.displayToastShort(ShowSearchResultActivity.this, getString(R.string.http_request_exception));
			} else {
				try {
					JSONObject jo = new JSONObject(result);
					// A reply whose "_rc" is not "success" leaves the hot word list unbound and
					// shows no message.
					if("success".equals(jo.getString("_rc"))){
						JSONArray ja = jo.getJSONArray("hotWordList");
						JSONObject obj;
						int len = ja.length();
						for (int i = 0; i < len; i++) {
							obj = ja.getJSONObject(i);
							HashMap<String, Object> map=new HashMap<String, Object>();
							// optString gives an empty string when "name" is missing, so that
							// entry still shows a row.
							map.put("hotword", obj.optString("name"));
							hotWordsList.add(map);
						}
						lvHotWords.setAdapter(new HotWordListAdapter(ShowSearchResultActivity.this,hotWordsList,ShowSearchResultActivity.this));
					}
				} catch (JSONException e) {
					CommonUtil.displayToastShort(ShowSearchResultActivity.this, getString(R.string.http_response_data_exception));
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 异步获取课程、系列、试卷搜索结果
	 *
	 */
	private class GetSearchResultTask extends AsyncTask<Void, Void, String> {
		// The tab and the kind of load as they were when the task began: a reply that comes back
		// after the user changed tabs still goes to its own list, and a list that already holds
		// a page is loading more.
		private final int searchType = type;
		private final boolean loadingMore = (type == SEARCH_COURSE ? coursesList : type == SEARCH_SERIES ? seriesList : papersList).size() > 0;

		/**
		 * Used for first-page loads from search() and onTabChanged.
		 */
		GetSearchResultTask() {
		}

		/**
		 * Started by a pull for more. On a list that has no page yet, because its first page did
		 * not come, the pull loads that first page again: it takes back its page step and
		 * loadMoreFlag, and the footer stops loading.
		 */
		GetSearchResultTask(boolean pulled) {
			// Example: the paper tab's first page failed, so papersList is empty. A pull then
			// makes paperPage 2 and sets loadMoreFlag. This constructor steps paperPage back to 1
			// and clears the flag, so page 1 is requested again as a first-page load.
			if (pulled && !loadingMore) {
				takeBackPull();
			}
		}

		/** Clears loadMoreFlag, steps this tab's page back and stops its footer's loading. */
		private void takeBackPull() {
			// Example: paperPage is 3 and a pull makes it 4. If page 4 fails, this sets it back to
			// 3, so the next pull asks for page 4 again.
			loadMoreFlag = false;
			if (searchType == SEARCH_COURSE) {
				coursePage--;
				lvCourses.stopLoadMore();
			} else if (searchType == SEARCH_SERIES) {
				seriesPage--;
				lvSeries.stopLoadMore();
			} else {
				paperPage--;
				lvPapers.stopLoadMore();
			}
		}

		@Override
		protected void onPreExecute() {
			// Only first-page loads block the screen with a dialog. Loading more relies on the
			// list footer instead.
			if(!loadingMore){
				dialog = ProgressDialog.show(getParent() != null ? getParent() : ShowSearchResultActivity.this, "请等待", "加载中……", true, true);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			String url;
			List<NameValuePair> para = new ArrayList<NameValuePair>();
			String result="";
			// The matching page counter is read here, so it must be set before execute.
			if(searchType==SEARCH_COURSE){
				url = getString(R.string.url_search_video);
				para.add(new BasicNameValuePair("keyWord", keyWord));
				para.add(new BasicNameValuePair("type", searchType+""));
				para.add(new BasicNameValuePair("page", coursePage+""));
				result = ServerUtil.getResponseFromServerByPost(url, 2,para);
			}else if(searchType==SEARCH_SERIES){
				url = getString(R.string.url_search_video);
				para.add(new BasicNameValuePair("keyWord", keyWord));
				para.add(new BasicNameValuePair("type", searchType+""));
				para.add(new BasicNameValuePair("page", seriesPage+""));
				result = ServerUtil.getResponseFromServerByPost(url, 2,para);
			}else if(searchType==SEARCH_PAPER){
				url = getString(R.string.url_search_paper);
				// The paper search uses a different URL and parameter name, sends no type, and
				// passes "GBK" to the server call.
				para.add(new BasicNameValuePair("psm.keyWord", keyWord));
				para.add(new BasicNameValuePair("page", paperPage+""));
				result = ServerUtil.getResponseFromServerByPost(url, 1,para,"GBK");
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Dismissed on every reply, whether or not this task showed the dialog.
			dialog.dismiss();
			if ("error".equals(result)) {
				CommonUtil.displayToastShort(ShowSearchResultActivity.this, getString(R.string.http_request_exception));
			} else {
				try {
					JSONObject jo = new JSONObject(result);
					// On a non-"success" code nothing is added. A pull for more then still has
					// loadMoreFlag set, so the check at the end takes it back.
					if("success".equals(jo.getString("_rc"))){
						JSONObject container = jo.getJSONObject("container");
						JSONArray ja = container.getJSONArray("resultList");
						JSONObject obj;
						int len;
						if(searchType==SEARCH_COURSE){
							// Read before the items, so the bound for later pulls is set even when
							// resultList is empty.
							courseTotalPage=container.getInt("totalPage");
							len = ja.length();
							for (int i = 0; i < len; i++) {
								obj = ja.getJSONObject(i);
								Course c = new Course();
								// Each getX throws JSONException when its field is missing. That
								// stops the page part way: items already added stay in the list,
								// and a toast reports a data error.
								c.setId(obj.getInt("courseId"));
								c.setName(obj.getString("name"));
								c.setBriefImage(obj.getString("briefImage"));
								c.setFree(obj.getInt("free"));
								c.setCurPrice(obj.getDouble("curPrice"));
								
								coursesList.add(c);
							}
							if(!loadingMore){
								coursesAdapter=new VideoCourseListAdapter(ShowSearchResultActivity.this, coursesList,1);
								lvCourses.setAdapter(coursesAdapter);
							}else{
								// Cleared here, or at the end when the page failed to load.
								loadMoreFlag = false;
								coursesAdapter.notifyDataSetChanged();
								lvCourses.stopLoadMore();
							}
							// Bound even when empty, so no earlier search's results stay on show.
							if(coursesList.size()==0){
								CommonUtil.displayToastShort(ShowSearchResultActivity.this, getString(R.string.str_course_list_have_no_data));
							}
							
						}else if(searchType==SEARCH_SERIES){
							seriesTotalPage=container.getInt("totalPage");
							len = ja.length();
							for (int i = 0; i < len; i++) {
								obj = ja.getJSONObject(i);
								Series s = new Series();
								// Series replies carry their id in the "courseId" field too.
								s.setSeriesId(obj.getInt("courseId"));
								s.setSeriesName(obj.getString("name"));
								s.setBriefImage(obj.getString("briefImage"));
								
								seriesList.add(s);
							}
							if(!loadingMore){
								seriesAdapter=new VideoSeriesAdapter(ShowSearchResultActivity.this, seriesList);
								lvSeries.setAdapter(seriesAdapter);
							}else{
								loadMoreFlag = false;
								seriesAdapter.notifyDataSetChanged();
								lvSeries.stopLoadMore();
							}
							// Bound even when empty, so no earlier search's results stay on show.
							if(seriesList.size()==0){
								CommonUtil.displayToastShort(ShowSearchResultActivity.this, getString(R.string.str_series_list_have_no_data));
							}
							
						}else if(searchType==SEARCH_PAPER){
							paperTotalPage=container.getInt("totalPage");
							len = ja.length();
							for (int i = 0; i < len; i++) {
								obj = ja.getJSONObject(i);
								Paper p = new Paper();
								p.setPid(obj.getInt("pid"));
								p.setTitle(obj.getString("title"));
								p.setRstatus(obj.getInt("rstatus"));
								papersList.add(p);
							}
							if(!loadingMore){
								papersAdapter=new PaperListAdapter(ShowSearchResultActivity.this, papersList,true);
								lvPapers.setAdapter(papersAdapter);
							}else{
								loadMoreFlag = false;
								papersAdapter.notifyDataSetChanged();
								lvPapers.stopLoadMore();
							}
							// Bound even when empty, so no earlier search's results stay on show.
							if(papersList.size()==0){
								CommonUtil.displayToastShort(ShowSearchResultActivity.this, getString(R.string.str_no_paper));
							}
						}
					}
				} catch (JSONException e) {
					CommonUtil.displayToastShort(ShowSearchResultActivity.this, getString(R.string.http_response_data_exception));
					e.printStackTrace();
				}
			}
			// 加载更多没有成功时停止加载，下次重新加载这一页
			if (loadingMore && loadMoreFlag) {
				takeBackPull();
			}
		}
	}
	
}
