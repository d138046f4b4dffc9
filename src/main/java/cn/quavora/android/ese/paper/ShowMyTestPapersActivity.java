/*
 * Lists the user's papers for the record status given in the intent, one page at a time.
 * GetRecommendPaperTask posts recordStatus and page, appends each returned paper to papersList and
 * either installs the adapter on the first load or refreshes it after a load-more. onLoadMore
 * advances page and sets loadMoreFlag, which blocks overlapping loads and tells onPostExecute
 * which branch to take; a load-more that does not succeed steps page back. Tapping a row opens
 * PaperTabHostActivity with that paper's pid.
 */
package cn.quavora.android.ese.paper;

import android.app.ProgressDialog;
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
 * 已完成试卷或未完成试卷
 */
public class ShowMyTestPapersActivity extends BaseActivity implements
		RefreshAndLoadMoreListView.RALMListViewListener {

	private ProgressDialog dialog;
	private RefreshAndLoadMoreListView lvPapers;
	
	private PaperListAdapter papersAdapter;
	/**
	 * True only while a load-more request is running; set in onLoadMore and cleared in
	 * onPostExecute.
	 */
	private boolean loadMoreFlag;
	/**
	 * Page numbers start at 1; onLoadMore increments before requesting and onPostExecute
	 * decrements after a load-more that did not succeed.
	 */
	private int page = 1;
	/**
	 * Set from each successful reply; 0 until then, so a load-more before the first reply stops at
	 * once.
	 */
	private int totalPage;
	/**
	 * Replaced by the intent extra; only 1 and 3 have an empty-list message.
	 */
	private int recordStatus = 3;

	private List<Paper> papersList = new ArrayList<Paper>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ese_paper_list);
		recordStatus = getIntent().getExtras().getInt("recordStatus");
		lvPapers = (RefreshAndLoadMoreListView) findViewById(R.id.lv_papers);

		lvPapers.setPullLoadEnable(true);
		lvPapers.setPullRefreshEnable(false);
		lvPapers.setRALMListViewListener(this);

		lvPapers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Bundle bundle = new Bundle();
				// The click position is shifted down by one before indexing papersList, so the
				// first paper must sit at list position 1.
				int pid = ((Paper)papersList.get(position - 1)).getPid();
				bundle.putInt("pid", pid);
				CommonUtil.changeActivityWithoutFinish(ShowMyTestPapersActivity.this,
						PaperTabHostActivity.class, bundle);
			}
		});

		new GetRecommendPaperTask().execute();
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		if (!loadMoreFlag) {
			// For example with totalPage 2 and page 2, page becomes 3, which is past the end, so
			// the toast shows and no request is sent.
			page++;
			if (page > totalPage) {
				CommonUtil.displayToastShort(ShowMyTestPapersActivity.this,
						getString(R.string.http_load_completed));
				lvPapers.stopLoadMore();
			} else {
				// Set before execute so onPostExecute takes the append branch and no second load
				// starts meanwhile.
				loadMoreFlag = true;
				new GetRecommendPaperTask().execute();
			}
		}
	}

	private class GetRecommendPaperTask extends
			AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(ShowMyTestPapersActivity.this,
					"请等待", "加载中……", true, true);
		}

		@Override
		protected String doInBackground(Void... params) {
			String url = getString(R.string.url_paper_mine);
			List<NameValuePair> para = new ArrayList<NameValuePair>();
			para.add(new BasicNameValuePair("recordStatus", recordStatus + ""));
			para.add(new BasicNameValuePair("page", page + ""));
			String result = ServerUtil.getResponseFromServerByPost(url, 1, para);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			if ("error".equals(result)) {
				CommonUtil.displayToastShort(ShowMyTestPapersActivity.this,
						getString(R.string.http_request_exception));
			} else {
				try {
					JSONObject jo = new JSONObject(result);
					if ("success".equals(jo.getString("_rc"))) {
						JSONObject container = jo.getJSONObject("resultMap")
								.getJSONObject("result");
						totalPage = container.getInt("totalPage");
						JSONArray ja = container.getJSONArray("resultList");
						int len = ja.length();
						for (int i = 0; i < len; i++) {
							JSONObject obj = ja.getJSONObject(i);
							Paper paper = new Paper();
							paper.setPid(obj.getInt("pid"));
							paper.setTitle(obj.getString("title"));
							// The status comes from the request parameter, not from the reply,
							// since every paper on this screen was queried with it.
							paper.setRstatus(recordStatus);
							papersList.add(paper);
						}
						
						// After a first load that returned papers this stays true, so an empty
						// later page just refreshes the existing adapter.
						if(papersList.size() > 0){
							if (!loadMoreFlag) {
								papersAdapter = new PaperListAdapter(
										ShowMyTestPapersActivity.this, papersList,false);
								lvPapers.setAdapter(papersAdapter);
							} else {
								// Clearing the flag here keeps the check below from stepping page
								// back after a successful load-more.
								loadMoreFlag = false;
								papersAdapter.notifyDataSetChanged();
								lvPapers.stopLoadMore();
							}
						}else {
							if(recordStatus == 1){
								CommonUtil.displayToastShort(ShowMyTestPapersActivity.this,
										getString(R.string.str_no_doing_paper));
							}else if(recordStatus == 3){
								CommonUtil.displayToastShort(ShowMyTestPapersActivity.this,
										getString(R.string.str_no_done_paper));
							}
						}
					}
				} catch (JSONException e) {
					CommonUtil.displayToastShort(ShowMyTestPapersActivity.this,
							getString(R.string.http_response_data_exception));
					e.printStackTrace();
				}
			}
			// 加载更多没有成功时停止加载，下次重新加载这一页
			if (loadMoreFlag) {
				loadMoreFlag = false;
				// For example a failed request for page 3 sets page back to 2, so the next
				// onLoadMore asks for page 3 again.
				page--;
				lvPapers.stopLoadMore();
			}
		}
	}

}
