/*
 * Lists every teacher page by page from the server and opens a teacher's tab page with the tapped
 * teacher's id. onCreate starts the first GetTeachersTask, and onLoadMore starts later ones for
 * the next page. page, totalPage, loadMoreFlag and teachersList are shared between the activity
 * and the task. The flag allows one load more at a time, hides the dialog for it, and lets a
 * failed load step page back.
 */
package cn.quavora.android.ese.video;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import cn.quavora.android.R;
import cn.quavora.android.custom_widget.RefreshAndLoadMoreListView;
import cn.quavora.android.custom_widget.VideoTeachersAdapter;
import cn.quavora.android.entity.Teacher;
import cn.quavora.android.extended.activity.EseBaseActivity;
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
 * 展示全部老师
 */
public class ShowTeachersActivity extends EseBaseActivity implements
		RefreshAndLoadMoreListView.RALMListViewListener {
	private RefreshAndLoadMoreListView lvTeachers;
	private Button btnBack;
	private VideoTeachersAdapter adapter;
	private int page = 1; // 当前页
	private int totalPage; // 总页数
	private boolean loadMoreFlag; // 加载更多的标志
	private ProgressDialog dialog; // 对话框
	private List<Teacher> teachersList = new ArrayList<Teacher>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ese_video_teachers);
		lvTeachers = (RefreshAndLoadMoreListView) findViewById(R.id.lv_video_teachers);
		btnBack = (Button) findViewById(R.id.btn_back);
		lvTeachers.setPullRefreshEnable(false);
		lvTeachers.setPullLoadEnable(true);
		lvTeachers.setRALMListViewListener(this);
		// 请求数据
		new GetTeachersTask().execute();
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		lvTeachers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The click position is one more than the list index, so the first teacher
				// (position 1) is index 0; the id is passed on as an int extra named teacherId.
				Teacher t = teachersList.get(position - 1);
				Bundle bundle = new Bundle();
				bundle.putInt("teacherId", t.getTeacherId());
				CommonUtil.changeActivityWithoutFinish(
						ShowTeachersActivity.this, TeachersTabHostActivity.class, bundle);
			}
		});
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		// Example: with totalPage 3 and page 3, page becomes 4, the completed toast shows and no
		// request is sent; while a load more is in flight this does nothing.
		if (!loadMoreFlag) {
			page++;
			if (page > totalPage) {
				CommonUtil.displayToastShort(this,
						getString(R.string.http_load_completed));
				lvTeachers.stopLoadMore();
			} else {
				loadMoreFlag = true;
				new GetTeachersTask().execute();
			}
		}
	}

	private class GetTeachersTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			// 当是加载更多的时候不显示
			if (!loadMoreFlag) {
				// 打开对话框
				dialog = ProgressDialog.show(ShowTeachersActivity.this, "请等待",
						"加载中……", true, true);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			String url = getString(R.string.url_teachers);
			List<NameValuePair> para = new ArrayList<NameValuePair>();
			// Only the page number is sent; "error" from ServerUtil is treated as a request
			// failure.
			para.add(new BasicNameValuePair("page", page + ""));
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
				CommonUtil.displayToastShort(ShowTeachersActivity.this,
						getString(R.string.http_request_exception));
			} else {
				try {
					JSONObject jo = new JSONObject(result);
					// A reply whose _rc is not "success" changes nothing and shows no message.
					if ("success".equals(jo.getString("_rc"))) {
						JSONObject container = jo.getJSONObject("container");
						totalPage = container.getInt("totalPage");
						// 获取数组
						JSONArray ja = container.getJSONArray("resultList");
						int len = ja.length();
						Teacher t = null;
						JSONObject obj = null;
						for (int i = 0; i < len; i++) {
							obj = ja.getJSONObject(i);
							t = new Teacher();
							t.setTeacherId(obj.getInt("teacherId"));
							t.setName(obj.getString("name"));
							t.setBriefImage(obj.getString("briefImage"));
							t.setDescription(obj.getString("description"));
							teachersList.add(t);
						}
						// Unlike the series list, an empty first page still gets an adapter; a
						// load more just notifies the existing adapter and clears the flag so no
						// rollback follows.
						if (!loadMoreFlag) {
							adapter = new VideoTeachersAdapter(
									ShowTeachersActivity.this, teachersList);
							lvTeachers.setAdapter(adapter);
						} else {
							loadMoreFlag = false;
							adapter.notifyDataSetChanged();
							lvTeachers.stopLoadMore();
						}
					}
				} catch (JSONException e) {
					CommonUtil.displayToastShort(ShowTeachersActivity.this,
							getString(R.string.http_response_data_exception));
					e.printStackTrace();
				}
			}
			// 加载更多没有成功时停止加载，下次重新加载这一页
			if (loadMoreFlag) {
				loadMoreFlag = false;
				page--;
				lvTeachers.stopLoadMore();
			}
		}
	}

}
