/*
 * Lists the papers for one grade in a paged list and opens PaperTabHostActivity for the paper
 * tapped. The grade comes from the intent extras. A grade id stored in the MAP_SHARE_SPINNER_TAG
 * preferences replaces it, in both onCreate and onResume, whenever that stored id is non-empty and
 * different. GetPaperListTask posts the grade (converted by getEtestGrade), the sort type and the
 * page, then appends the parsed papers to papersList. onLoadMore and loadMoreFlag separate a first
 * load from an append. refreshCurrentView resets paging and the list when the grade changes.
 */
package cn.quavora.android.ese.paper;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import cn.quavora.android.R;
import cn.quavora.android.custom_widget.PaperListAdapter;
import cn.quavora.android.custom_widget.RefreshAndLoadMoreListView;
import cn.quavora.android.entity.Paper;
import cn.quavora.android.extended.activity.BaseActivity;
import cn.quavora.android.utils.CommonUtil;
import cn.quavora.android.utils.ServerUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 加载年级考卷
 */
public class ShowGradePapersActivity extends BaseActivity implements
		RefreshAndLoadMoreListView.RALMListViewListener, AdapterView.OnItemClickListener {
	
	/**
	 * Grade id in the spinner's numbering; getEtestGrade converts it before each request.
	 */
	private String gradeId;
	
	/**
	 * Sent as psm.sortBy. onCreate replaces the default of 1 with the intent's sortType extra,
	 * which is 0 when that extra is absent.
	 */
	private int sortType = 1;
	
	/**
	 * Last grade id read from preferences; an empty string means none is stored.
	 */
	private String gradeIdInStore;
	
	private static final String SHARE_SPINNER_TAG = "MAP_SHARE_SPINNER_TAG";
	
	private static final String SHARE_SPINNER_GRADEID = "MAP_SHARE_SPINNER_GRADEID";
	/**
	 * 考卷列表ListView
	 */
	private RefreshAndLoadMoreListView lvPapers;
	
	/**
	 * 考卷列表适配器
	 */
	private PaperListAdapter papersAdapter;
	
	/**
	 * 考卷列表数据源
	 */
	private List<Paper> papersList = new ArrayList<Paper>();
	
	/**
	 * 进度对话框
	 */
	private ProgressDialog dialog;
	
	/**
	 * 是否正在加载更多
	 */
	private boolean loadMoreFlag;
	
	/**
	 * 分页加载当前页
	 */
	private int page = 1;
	
	/**
	 * 分页加载共多少页
	 */
	private int totalPage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ese_paper_list);
		
		Bundle bundle = getIntent().getExtras();
		gradeId = bundle.getString("gradeId");
		sortType = bundle.getInt("sortType");
		
		// 初始化UI
		lvPapers = (RefreshAndLoadMoreListView) findViewById(R.id.lv_papers);
		// 设置上拉加载显示
		lvPapers.setPullLoadEnable(true);
		lvPapers.setPullRefreshEnable(false);
		// 设置监听器
		lvPapers.setRALMListViewListener(this);
		// 设置列表条目监听器
		lvPapers.setOnItemClickListener(this);
		SharedPreferences share = getSharedPreferences(SHARE_SPINNER_TAG,
				Context.MODE_PRIVATE);
		// On first start this adopts the stored grade before the first request. The onResume that
		// follows then finds the two ids equal and does not load twice.
		gradeIdInStore = share.getString(SHARE_SPINNER_GRADEID, "");
		if(!"".equals(gradeIdInStore)&&!gradeIdInStore.equals(gradeId)){
			gradeId = gradeIdInStore;
		}
		
		// 获取年级考卷数据
		new GetPaperListTask().execute();
		
	}
	
	@Override
	public void onResume(){
		super.onResume();
		SharedPreferences share = getSharedPreferences(SHARE_SPINNER_TAG,
				Context.MODE_PRIVATE);
		gradeIdInStore = share.getString(SHARE_SPINNER_GRADEID, "");
		if(!"".equals(gradeIdInStore)&&!gradeIdInStore.equals(gradeId)){
			// Coming back to this screen after the stored grade changed reloads the list from page
			// 1 for the new grade.
			refreshCurrentView(gradeIdInStore);
		}
	}
	
	/**
	 * 刷新当前页面的方法
	 * @param gid
	 */
	public void refreshCurrentView(String gid){
		// Equal ids do nothing, so repeated calls with the same grade start no extra request.
		if(!gradeId.equals(gid)){
			// 重置gradeId
			ShowGradePapersActivity.this.gradeId = gid;
			page = 1;
			// A fresh list rather than clear(): the current adapter keeps the old list until the
			// new task's first-page branch installs a new adapter over this one.
			papersList = new ArrayList<Paper>();
			// 刷新页面
			new GetPaperListTask().execute();
		}
	}
	
	/**
	 *  获取下拉菜单年级选项对应在E测中的id
	 */
	private String getEtestGrade(String gradeId){
		String result = "";
		// A non-numeric id throws NumberFormatException here. Ids 4 and 5 both give "15", and 6 to
		// 9 give "16", "21", "22" and "23". Any other id gives an empty string, which is still
		// sent as psm.gradeId.
		int id = Integer.parseInt(gradeId);		
		switch(id){
			case 4:
				result = "15";
				break;
			case 5:
				result = "15";
				break;
			case 6:
				result = "16";
				break;
			case 7:
				result = "21";
				break;
			case 8:
				result = "22";
				break;
			case 9:
				result = "23";
				break;
		}
		return result;
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {
		if (!loadMoreFlag) {
			// With page 2 and totalPage 2, page becomes 3 and exceeds the total, so only the
			// completed toast is shown.
			if(++page > totalPage){
				CommonUtil.displayToastShort(ShowGradePapersActivity.this, getResources().getString(R.string.http_load_completed));
				lvPapers.stopLoadMore();
			}else{
				// Set before execute so onPreExecute skips the dialog and onPostExecute appends to
				// the current adapter.
				loadMoreFlag = true;
				
				new GetPaperListTask().execute();
			}
		}
	}
	
	/**
	 * 获取可做考卷列表数据任务类
	 *
	 */
	private class GetPaperListTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			if (!loadMoreFlag) {
				// The dialog is shown on getParent(), the activity that hosts this one, rather
				// than on this activity itself.
				dialog = ProgressDialog.show(getParent(), "请等待","加载中……", true, true);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			String url = getResources().getString(
					R.string.url_paper_grade_list);
			List<NameValuePair> para = new ArrayList<NameValuePair>();
			para.add(new BasicNameValuePair("psm.gradeId",
					getEtestGrade(gradeId)));
			para.add(new BasicNameValuePair("psm.sortBy",sortType+""));
			para.add(new BasicNameValuePair("page", page+""));
			String result = ServerUtil.getResponseFromServerByPost(url,
					1, para);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			if ("error".equals(result)) {
				CommonUtil.displayToastShort(ShowGradePapersActivity.this, getResources().getString(R.string.http_request_exception));
			} else {
				try {
					JSONObject jo = new JSONObject(result);
					String rc = jo.getString("_rc");
					if ("success".equals(rc)) {
						
						JSONObject container = jo.getJSONObject("container");
						
						//获取总页数
						totalPage = container.getInt("totalPage");
						
						JSONArray ja = container.getJSONArray("resultList");
						int len = ja.length();
						for(int i = 0; i < len; i++){
							JSONObject obj = ja.getJSONObject(i);
							Paper paper = new Paper();
							paper.setPid(obj.getInt("pid"));
							paper.setTitle(obj.getString("title"));
							paper.setRstatus(obj.getInt("rstatus"));
							papersList.add(paper);
						}
						// A first page gets its own adapter even when empty, so no earlier grade's
						// papers stay on show.
						if (!loadMoreFlag) {
							papersAdapter = new PaperListAdapter(ShowGradePapersActivity.this,
									papersList, true);
							lvPapers.setAdapter(papersAdapter);
						} else {
							loadMoreFlag = false;
							papersAdapter.notifyDataSetChanged();
							lvPapers.stopLoadMore();
						}
						// The check covers the whole accumulated list, so the toast appears only
						// when no paper has been loaded for the current grade.
						if (papersList.size() == 0) {
							CommonUtil.displayToastShort(ShowGradePapersActivity.this, getResources().getString(R.string.str_no_paper));
						}
					}
				} catch (JSONException e) {
					CommonUtil.displayToastShort(ShowGradePapersActivity.this, getResources().getString(R.string.http_response_data_exception));
					e.printStackTrace();
				}
			}
			// 加载更多没有成功时停止加载，下次重新加载这一页
			if (loadMoreFlag) {
				loadMoreFlag = false;
				// A failed append rolls page back, so the next pull asks for the same page again;
				// a failed page 2 leaves page at 1.
				page--;
				lvPapers.stopLoadMore();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// arg2 is shifted down by one before indexing papersList, so position 1 maps to the first
		// paper.
		Paper p = papersList.get(arg2 - 1);
		Bundle bundle = new Bundle();
		// Only the paper's pid travels to PaperTabHostActivity in the bundle.
		bundle.putInt("pid", p.getPid());
		CommonUtil.changeActivityWithoutFinish(this, PaperTabHostActivity.class, bundle);
	}

}
