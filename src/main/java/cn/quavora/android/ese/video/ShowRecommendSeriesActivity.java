/*
 * Shows a paged list of recommended video series for a grade, fetched from the server by a
 * background task, and opens a series' tab page when a row is tapped or when an observed
 * notification asks for it. The grade id comes from the launching intent but is replaced by the
 * one saved in shared preferences on the first resume, or whenever the saved value changes later.
 * onResume, refreshCurrentView and onLoadMore all start GetSeriesTask, which reads gradeId and
 * page and appends results to seriesList. loadMoreFlag marks a load more in flight and decides
 * whether the task shows a dialog, builds a new adapter or only refreshes it, and steps page back
 * on failure.
 */
package cn.quavora.android.ese.video;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import cn.quavora.android.R;
import cn.quavora.android.custom_widget.RefreshAndLoadMoreListView;
import cn.quavora.android.custom_widget.VideoSeriesAdapter;
import cn.quavora.android.entity.Series;
import cn.quavora.android.extended.activity.BaseActivity;
import cn.quavora.android.utils.CommonUtil;
import cn.quavora.android.utils.ServerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 展示视频的推荐系列
 */
public class ShowRecommendSeriesActivity extends BaseActivity implements
		RefreshAndLoadMoreListView.RALMListViewListener, Observer {
	private RefreshAndLoadMoreListView lvSeries;
	private VideoSeriesAdapter adapter;
	private String gradeId;// 年级id
	private int type; // 数据类型
	private int page = 1; // 当前页
	private int totalPage; // 总页数
	private boolean loadMoreFlag; // 加载更多的标志
	private ProgressDialog dialog; // 对话框
	private List<Series> seriesList = new ArrayList<Series>();
	private final String SHARE_SPINNER_TAG = "MAP_SHARE_SPINNER_TAG"; // SharedPreference标签
	private String SHARE_SPINNER_GRADEID = "MAP_SHARE_SPINNER_GRADEID";
	/**
	 * True until the first onResume, which always loads once; later resumes reload only when the
	 * saved grade differs from gradeId.
	 */
	private boolean recommendFirstLoadFlag = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ese_video_series);
		lvSeries = (RefreshAndLoadMoreListView) findViewById(R.id.lv_video_series);
		gradeId = getIntent().getStringExtra("gradeId");
		type = getIntent().getIntExtra("type", 1);
		lvSeries.setPullRefreshEnable(false);
		lvSeries.setPullLoadEnable(true);
		lvSeries.setRALMListViewListener(this);
		lvSeries.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Click positions are one ahead of list indexes, so tapping the first series gives
				// position 1 and index 0.
				String seriesId = seriesList.get(position - 1).getSeriesId()
						+ "";
				String seriesName = seriesList.get(position - 1)
						.getSeriesName();
				toIntroduceActivity(seriesId, seriesName);
			}
		});
	}

	/**
	 * onResume方法
	 */
	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences share = getSharedPreferences(SHARE_SPINNER_TAG, 0);
		String savedGradeId = "";
		if (share != null) {// 缓存中没有数据的情况下为空字符串
			savedGradeId = share.getString(SHARE_SPINNER_GRADEID,
					"");
		}
		if (recommendFirstLoadFlag) { // 进入视频部分第一次打开推荐
			recommendFirstLoadFlag = false;
			// An empty saved value keeps the grade id taken from the intent.
			if (!savedGradeId.equals("")) { // 如果缓存中有数据存在
				gradeId = savedGradeId;
			}
			// 请求数据
			new GetSeriesTask().execute();
		} else { // 不是第一次打开推荐
			// Example: gradeId "3" and saved "5" gives gradeId "5", page 1 and a fresh list before
			// the request, so the task installs a new adapter rather than appending.
			if (!savedGradeId.equals(gradeId)) { // 如果不一致则刷新，如果一致不刷新
				gradeId = savedGradeId;
				page = 1;
				seriesList = new ArrayList<Series>();
				// 请求数据
				new GetSeriesTask().execute();
			}
		}

	}

	/**
	 * 刷新当前页面
	 */
	public void refreshCurrentView(String newGradeId) {
		// Same reset as in onResume: a different grade starts again from page 1 with an empty
		// list, and the same grade does nothing; gradeId must be non-null for this comparison.
		if(!gradeId.equals(newGradeId)){
			gradeId = newGradeId;
			page = 1;
			seriesList = new ArrayList<Series>();
			new GetSeriesTask().execute();
		}
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		// A load already in flight ignores further requests. page is advanced before the check, so
		// with totalPage 2 and page 2 it becomes 3 and only the completed toast shows; totalPage
		// is 0 until the first response arrives.
		if (!loadMoreFlag) {
			page++;
			if (page > totalPage) {
				CommonUtil.displayToastShort(this,
						getString(R.string.http_load_completed));
				lvSeries.stopLoadMore();
			} else {
				loadMoreFlag = true;
				new GetSeriesTask().execute();
			}
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		String ret = String.valueOf(data);
		try {
			JSONObject jo = new JSONObject(ret);
			int operateType = jo.getInt("operateType");
			// The notification is a JSON string with operateType and position; position indexes
			// seriesList directly, without the click offset, and only operateType 1 opens the
			// series. Malformed data or an out-of-range position is printed and otherwise ignored.
			if (operateType == 1 || operateType == 2) {
				int position = jo.getInt("position");
				String seriesId = seriesList.get(position).getSeriesId() + "";
				String seriesName = seriesList.get(position).getSeriesName();
				if (operateType == 1) {
					toIntroduceActivity(seriesId, seriesName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 转向系列视频介绍页面
	 * 
	 * @param objId
	 *            课程或者系列id
	 */
	private void toIntroduceActivity(String objId, String objName) {
		Intent intent = new Intent();
		intent.setClass(this, SeriesTabHostActivity.class);
		intent.putExtra("seriesId", objId);
		intent.putExtra("seriesName", objName);
		startActivity(intent);
	}

	/**
	 * task主类,此类用于请求网络获取数据
	 */
	private class GetSeriesTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			// 当是加载更多的时候不显示
			if (!loadMoreFlag) {
				// 打开对话框
				dialog = ProgressDialog.show(getParent(), "请等待", "加载中……",
						true, true);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			String url = getString(R.string.url_rec_series);
			List<NameValuePair> para = new ArrayList<NameValuePair>();
			para.add(new BasicNameValuePair("gradeId", gradeId));
			para.add(new BasicNameValuePair("page", page + ""));
			// The POST carries gradeId and page; a result of "error" is handled as a request
			// failure in onPostExecute.
			String result = ServerUtil.getResponseFromServerByPost(url,
					2, para);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// 关闭对话框
			dialog.dismiss();
			// 处理服务器的返回结果
			if ("error".equals(result)) {
				CommonUtil.displayToastShort(ShowRecommendSeriesActivity.this,
						getString(R.string.http_request_exception));
			} else {
				try {
					JSONObject jo = new JSONObject(result);
					// A reply whose _rc is not "success" is dropped with no message, and for a
					// load more it falls through to the rollback below.
					if ("success".equals(jo.getString("_rc"))) {
						JSONObject container = jo.getJSONObject("container");
						totalPage = container.getInt("totalPage");
						// 获取数组
						JSONArray ja = container.getJSONArray("resultList");
						Series series = null;
						JSONObject json = null;
						int len = ja.length();
						for (int i = 0; i < len; i++) {
							json = ja.getJSONObject(i);
							series = new Series();
							series.setSeriesId(json.getInt("seriesId"));
							series.setSeriesName(json.getString("name"));
							series.setBriefImage(json.getString("briefImage"));
							seriesList.add(series);
						}
						// 获取数据成功
						if (seriesList != null && seriesList.size() > 0) {
							// A first page or a grade change installs a new adapter over
							// seriesList; a load more clears the flag, refreshes the adapter and
							// stops the footer, which also skips the rollback below.
							if (!loadMoreFlag) {
								adapter = new VideoSeriesAdapter(
										ShowRecommendSeriesActivity.this,
										seriesList);
								lvSeries.setAdapter(adapter);
							} else {
								loadMoreFlag = false;
								adapter.notifyDataSetChanged();
								lvSeries.stopLoadMore();
							}
						} else { // 没有您要查询的数据
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
							CommonUtil
									.displayToastShort(
											ShowRecommendSeriesActivity.this,
											getString(R.string.str_series_list_have_no_data));
						}
					}
				} catch (Exception e) {
					CommonUtil
							.displayToastShort(
									ShowRecommendSeriesActivity.this,
									getString(R.string.http_response_data_exception));
					e.printStackTrace();
				}
			}
			// 加载更多没有成功时停止加载，下次重新加载这一页
			if (loadMoreFlag) {
				loadMoreFlag = false;
				page--;
				lvSeries.stopLoadMore();
			}
		}
	}

}
