/*
 * Lists recommended papers for one grade, fetched page by page from the server and shown in a list
 * that can load more but has no pull refresh. The grade comes from the launching intent, is
 * overridden by a grade saved in shared preferences, and grade "4" is always requested as "5".
 * onResume, refreshCurrentView and onLoadMore start GetRecommendPaperTask, which posts the grade
 * and page and appends the parsed papers to papersList. Depending on loadMoreFlag, the task then
 * either binds a new adapter or notifies the existing one. Tapping a row opens
 * PaperTabHostActivity with that paper's pid.
 */
package cn.quavora.android.ese.paper;

import android.app.ProgressDialog;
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

public class ShowRecommendPaperActivity extends BaseActivity implements
		RefreshAndLoadMoreListView.RALMListViewListener {

	private RefreshAndLoadMoreListView lvPapers;
	private PaperListAdapter papersAdapter;
	private String gradeId;
	/**
	 * Pages are numbered from 1. page is advanced before a load-more request and rolled back if
	 * that request fails.
	 */
	private int page = 1;
	/**
	 * Set from each successful response and read by onLoadMore to decide when no pages remain.
	 */
	private int totalPage;
	private List<Paper> papersList = new ArrayList<Paper>();
	private ProgressDialog dialog;
	/**
	 * True while a load-more request is running. It blocks further load-more calls and tells
	 * onPostExecute to append to the existing adapter instead of replacing it.
	 */
	private boolean loadMoreFlag;
	/**
	 * Shared preferences file and key from which the selected grade id is read in onResume.
	 */
	private final String SHARE_SPINNER_TAG = "MAP_SHARE_SPINNER_TAG";
	private String SHARE_SPINNER_GRADEID = "MAP_SHARE_SPINNER_GRADEID";
	/**
	 * Only the first onResume after creation always loads data.
	 */
	private boolean firstLoadFlag = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ese_paper_list);
		lvPapers = (RefreshAndLoadMoreListView) findViewById(R.id.lv_papers);
		gradeId = getIntent().getStringExtra("gradeId");

		lvPapers.setPullLoadEnable(true);
		lvPapers.setPullRefreshEnable(false);
		lvPapers.setRALMListViewListener(this);
		lvPapers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Bundle bundle = new Bundle();
				// The click position runs one ahead of papersList, so position - 1 picks the
				// tapped paper; position 1 maps to index 0.
				int pid = papersList.get(position - 1).getPid();
				bundle.putInt("pid", pid);
				CommonUtil.changeActivityWithoutFinish(
						ShowRecommendPaperActivity.this,
						PaperTabHostActivity.class, bundle);
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		// 考虑spinner更换年级引起的数据刷新
		SharedPreferences share = getSharedPreferences(SHARE_SPINNER_TAG, 0);
		String shareGradeId = "";
		if (share != null) {
			shareGradeId = share.getString(SHARE_SPINNER_GRADEID, "");
		}
		if (firstLoadFlag) {
			// 刚刚跳转到动态列表页面而非返回时有一次刷新
			firstLoadFlag = false;
			// A saved grade overrides the one passed in the intent.
			if (!shareGradeId.equals("")) {
				gradeId = shareGradeId;
			}
			if ("4".equals(gradeId)) {
				gradeId = "5";
			}
			new GetRecommendPaperTask().execute();
		} else {
			// 没有保存的年级时不刷新；年级4按5请求，与之相同时也不刷新
			if (!shareGradeId.equals("") && !("4".equals(shareGradeId) ? "5" : shareGradeId).equals(gradeId)) {
				gradeId = shareGradeId;
				page = 1;
				// A fresh list, together with loadMoreFlag being false, makes onPostExecute bind a
				// new adapter rather than append to the old rows.
				papersList = new ArrayList<Paper>();
				if ("4".equals(gradeId)) {
					gradeId = "5";
				}
				new GetRecommendPaperTask().execute();
			}
		}
	}

	/**
	 * spinner 引发的数据刷新
	 * 
	 * @param newKid
	 */
	public void refreshCurrentView(String newKid) {
		// Same mapped comparison as in onResume, so newKid "4" against gradeId "5" does nothing.
		// Otherwise page and list are reset so the new grade starts from page 1.
		if (!gradeId.equals("4".equals(newKid) ? "5" : newKid)) {
			gradeId = newKid;
			page = 1;
			papersList = new ArrayList<Paper>();
			if ("4".equals(gradeId)) {
				gradeId = "5";
			}
			new GetRecommendPaperTask().execute();
		}
	}

	@Override
	public void onRefresh() {
		// 先不做
	}

	@Override
	public void onLoadMore() {
		if (!loadMoreFlag) {
			// Example: with totalPage 3 and page 3, page becomes 4, which exceeds 3, so the user
			// is told everything is loaded and no request is sent.
			if (++page > totalPage) {
				CommonUtil.displayToastShort(this,
						getString(R.string.http_load_completed));
				lvPapers.stopLoadMore();
			} else {
				loadMoreFlag = true;
				new GetRecommendPaperTask().execute();
			}
		}
	}

	private class GetRecommendPaperTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			// Indeterminate, cancelable dialog shown on the parent activity and dismissed in
			// onPostExecute.
			dialog = ProgressDialog.show(getParent(), "请等待", "加载中……", true, true);
		}

		@Override
		protected String doInBackground(Void... params) {
			String url = getString(R.string.url_paper_recommend_list);
			List<NameValuePair> para = new ArrayList<NameValuePair>();
			para.add(new BasicNameValuePair("gradeId", gradeId));
			para.add(new BasicNameValuePair("page", page + ""));

			// The literal "error" marks a failed request; anything else is parsed as JSON.
			String result = ServerUtil.getResponseFromServerByPost(url, 1, para);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			if ("error".equals(result)) {
				CommonUtil.displayToastShort(
						ShowRecommendPaperActivity.this,
						ShowRecommendPaperActivity.this
								.getString(R.string.http_request_exception));
			} else {
				try {
					JSONObject jo = new JSONObject(result);
					// Only an "_rc" of "success" adds rows. Any other status leaves the list
					// unchanged and falls through to the rollback below.
					String status = jo.getString("_rc");
					if ("success".equals(status)) {
						JSONObject container = jo.getJSONObject("container");
						totalPage = container.getInt("totalPage");
						JSONArray ja = container.getJSONArray("resultList");
						int len = ja.length();
						for (int i = 0; i < len; i++) {
							JSONObject obj = ja.getJSONObject(i);
							Paper paper = new Paper();
							paper.setPid(obj.getInt("pid"));
							paper.setTitle(obj.getString("title"));
							paper.setRstatus(obj.getInt("status"));
							papersList.add(paper);
						}
						// Initial loads and grade changes replace the adapter, while load-more
						// appends to the list the adapter already holds.
						if (!loadMoreFlag) {
							papersAdapter = new PaperListAdapter(
									ShowRecommendPaperActivity.this,
									papersList, true);
							lvPapers.setAdapter(papersAdapter);
						} else {
							loadMoreFlag = false;
							papersAdapter.notifyDataSetChanged();
							lvPapers.stopLoadMore();
						}
					}
				} catch (JSONException e) {
					CommonUtil
							.displayToastShort(
									ShowRecommendPaperActivity.this,
									ShowRecommendPaperActivity.this
											.getString(R.string.http_response_data_exception));
					e.printStackTrace();
				}
			}
			// 加载更多没有成功时停止加载，下次重新加载这一页
			if (loadMoreFlag) {
				loadMoreFlag = false;
				page--;
				lvPapers.stopLoadMore();
			}
		}
	}

}
