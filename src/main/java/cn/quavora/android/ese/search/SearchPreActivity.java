/*
 * Prepares a search: on creation it starts a background request for hot words and loads up to six
 * recent searches from the local history database, showing each in its own ListView. Both list
 * adapters are given this activity as an Observer, and update() takes a JSONObject whose "content"
 * replaces the input before search() runs. search() trims the input, hides the keyboard, stores
 * the keyword in the history database and opens the result screen. The progress dialog field is
 * shared by the hot-word task and onDestroy, so leaving the screen early also dismisses it.
 */
package cn.quavora.android.ese.search;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import cn.quavora.android.R;
import cn.quavora.android.custom_widget.HotWordListAdapter;
import cn.quavora.android.custom_widget.SearchHistoryListAdapter;
import cn.quavora.android.db.SearchHistoryDB;
import cn.quavora.android.entity.SearchHistory;
import cn.quavora.android.extended.activity.BaseActivity;
import cn.quavora.android.utils.CommonUtil;
import cn.quavora.android.utils.ServerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchPreActivity extends BaseActivity implements Observer, View.OnClickListener{

	private Button btnBack;
	private EditText etSearchContent;
	private Button btnSearch;
	private ListView lvHotWords;
	private ListView lvSearchHistory;
	/**
	 * Null until GetHotWordsTask.onPreExecute shows it; read by onPostExecute and onDestroy.
	 */
	private ProgressDialog dialog;
	
	/** 热词List **/
	private List<HashMap<String, Object>> hotWordsList = new ArrayList<HashMap<String, Object>>();
	/** 搜索历史显示数量*/
	private static final int SEARCH_HISTORY_LIST_NUM = 6;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ese_search_pre);
		
		this.etSearchContent = (EditText) findViewById(R.id.et_search_content);		
		this.btnSearch = (Button)findViewById(R.id.btn_search);
		this.btnBack = (Button) findViewById(R.id.btn_back);
		this.lvHotWords = (ListView) findViewById(R.id.lv_hot_words);
		this.lvSearchHistory = (ListView) findViewById(R.id.lv_search_history);
		
		this.btnBack.setOnClickListener(this);
		this.btnSearch.setOnClickListener(this);
		
		// 显示热词
		new GetHotWordsTask().execute();
		
		// 显示搜索历史
		getSearchHistoryList();
	}

	/**
	 * 显示搜索历史
	 */
	private void getSearchHistoryList() {
		// The database is opened for this one query and closed once the rows have been read and
		// handed to the adapter.
		SearchHistoryDB searchHistoryDB = new SearchHistoryDB(this);
		// 查询最近搜索的6条历史记录
		List<SearchHistory> recentSearchList = searchHistoryDB.selectAll(SEARCH_HISTORY_LIST_NUM);
		
		// 显示在ListView中
		this.lvSearchHistory.setAdapter(new SearchHistoryListAdapter(this,
				recentSearchList, this));
		
		// 释放DB资源
		searchHistoryDB.close();
	}
	
	/*
	 * 通过按回调函数，设置搜索内容，并进行搜索
	 */
	public void update(Observable observable, Object data) {
	
		// data is the tapped word's JSON ({"from":"search","content":...}); the word replaces the
		// input before the search runs.
		String searchContent = ((JSONObject) data).optString("content");
		this.etSearchContent.setText(searchContent);
		search();
	}
	
	public void onClick(View v) {
		if(v == this.btnBack){
			finish();
		}
		else if(v == this.btnSearch){
			search();
		}
	}

	/**
	 * 处理搜索
	 */
	private void search() {
		String keyWord = this.etSearchContent.getText().toString().trim();	
		// Because of trim(), whitespace-only input such as "   " has length 0 and only shows the
		// hint toast, with nothing saved.
		if(keyWord.length() > 0 ){
			
			/*隐藏软键盘*/
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			
			// 保存搜索记录
			SearchHistoryDB searchHistoryDB = new SearchHistoryDB(this);
			// The keyword is stored before the result screen opens, and the connection is closed
			// right after the single insert.
			searchHistoryDB.insert(keyWord);
			searchHistoryDB.close();
			
			Bundle bundle = new Bundle();
			// The result screen receives the trimmed keyword under the key "keyWord".
			bundle.putString("keyWord", keyWord);
			CommonUtil.changeActivity(this, ShowSearchResultActivity.class, bundle);
		}
		else {
			CommonUtil.displayToastShort(this, getResources().getString(R.string.search_hint));
		}
	}
	
	/**
	 * 与服务器交互，获取热词
	 */
	private class GetHotWordsTask extends AsyncTask<Void, Void, String>
	{
		/*
		 * 连接服务器前的动作
		 */
		protected void onPreExecute()
		{
			// The last two arguments make the dialog indeterminate and cancelable, so the user can
			// dismiss it while the request is still running.
			dialog = ProgressDialog.show(SearchPreActivity.this,
					"请等待", "加载中……", true, true);
		}

		/*
		 * 连接指定URL,获取数据
		 */
		protected String doInBackground(Void... params)
		{
			StringBuffer requestUrl = new StringBuffer();
			requestUrl.append(getString(R.string.url_search_hot_words));
			// All query parameters are fixed strings, so every request sent by this task is
			// identical.
			requestUrl.append("?plateId=9");
			requestUrl.append("&plateIdOfDefault=9");
			requestUrl.append("&limitNum=6");
			
			String response = ServerUtil.getResponseFromServerByGet(requestUrl.toString(), 2);
			return response;
		}

		protected void onPostExecute(String response)
		{
			dialog.dismiss();
			// The literal "error" is what this code treats as a failed request; any other string
			// is parsed as JSON.
			if ("error".equals(response)){
				CommonUtil.displayToastShort(SearchPreActivity.this,
						getString(R.string.http_request_exception));
			}
			else {
				try {
					JSONObject jsonObject = new JSONObject(response);

					// getString throws if "_rc" is missing, which lands in the catch below; any
					// value other than "success" shows nothing and leaves the list empty.
					String rc = jsonObject.getString("_rc");
					// 返回成功
					if ("success".equals(rc)) {
						// 获取热词列表
						JSONArray dataJsonArray = jsonObject
								.getJSONArray("hotWordList");
						int size = dataJsonArray.length();
						// 根据服务器返回的数据，初始化APP中的hotword；
						for (int i = 0; i < size; i++) {
							JSONObject temp = dataJsonArray.getJSONObject(i);

							HashMap<String, Object> map = new HashMap<String, Object>();
							// optString gives an empty string when "name" is absent, so such an
							// entry still adds a blank row.
							map.put("hotword", temp.optString("name"));
							// Rows are only appended and never cleared, so running the task again
							// would repeat the words.
							hotWordsList.add(map);
						}

						// 显示热词
						lvHotWords.setAdapter(new HotWordListAdapter(SearchPreActivity.this,hotWordsList,(SearchPreActivity.this)));
					}
				} catch (JSONException e) {
					CommonUtil.displayToastShort(SearchPreActivity.this, getString(R.string.http_response_data_exception));
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The dialog is still null if onPreExecute never ran, hence the null check before
		// dismissing.
		super.onDestroy();
		// 热词还没有返回时关闭界面，先关掉进度框
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
