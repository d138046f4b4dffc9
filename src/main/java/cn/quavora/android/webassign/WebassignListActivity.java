/*
 * Pages through the homework list from the server into a list view that loads more when the user
 * reaches its end; pull-to-refresh is disabled. Each onResume restarts at page 1 with an empty
 * list. onLoadMore moves to the next page, and loadMoreFlag marks that request as in flight.
 * GetWebassignListTask posts the page number and appends one map per item. It then installs a new
 * adapter for a first load or notifies the existing one after a load-more. A failed load-more
 * rolls the page back so the same page is retried. The back key asks for confirmation before
 * exiting the client.
 */
package cn.quavora.android.webassign;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;

import cn.quavora.android.LoadActivity;
import cn.quavora.android.R;
import cn.quavora.android.custom_widget.RefreshAndLoadMoreListView;
import cn.quavora.android.custom_widget.WebassignListAdapter;
import cn.quavora.android.extended.activity.BaseActivity;
import cn.quavora.android.utils.CommonUtil;
import cn.quavora.android.utils.ServerResultUtil;
import cn.quavora.android.utils.ServerUtil;
import cn.quavora.android.utils.UserSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 作业列表页面
 * 
 */
public class WebassignListActivity extends BaseActivity implements
		RefreshAndLoadMoreListView.RALMListViewListener {

	private RefreshAndLoadMoreListView lvWebassign;
	private ProgressDialog progressDialog;
	private WebassignListAdapter adapter;
	private List<Map<String, Object>> webassignList;
	/**
	 * 1-based number of the page being requested; totalPage comes from the last successful
	 * response.
	 */
	private int page = 1;
	private int totalPage;
	/**
	 * True only while a load-more request is running; it blocks a second one and tells
	 * onPostExecute to notify the adapter instead of replacing it.
	 */
	private boolean loadMoreFlag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webassign_teacher_send_list);

		lvWebassign = (RefreshAndLoadMoreListView) findViewById(R.id.lv_webassign);
		lvWebassign.setPullRefreshEnable(false);
		lvWebassign.setPullLoadEnable(true);
		lvWebassign.setRALMListViewListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Resetting here means that coming back to this screen reloads from the first page, and
		// the first result installs a new adapter.
		page = 1;
		webassignList = new ArrayList<Map<String, Object>>();
		new GetWebassignListTask().execute();
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {
		// Example with totalPage 3: page 2 becomes 3 and is fetched; from page 3 the next call
		// makes 4, which exceeds 3, so only the "load completed" toast shows.
		if (!loadMoreFlag) {
			page++;
			if (page > totalPage) {
				CommonUtil.displayToastShort(this,
						getString(R.string.http_load_completed));
				lvWebassign.stopLoadMore();
			} else {
				loadMoreFlag = true;
				new GetWebassignListTask().execute();
			}
		}
	}

	/**
	 * 获取作业列表的异步连接任务类
	 */
	private class GetWebassignListTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			// Shown on the parent activity's window because this screen runs inside a parent
			// activity; the back-key dialog uses the parent too.
			progressDialog = ProgressDialog.show(
					WebassignListActivity.this.getParent(), "请等待", "加载中……");
		}

		@Override
		protected String doInBackground(String... params) {
			String url = getString(R.string.url_webassign_list);
			List<NameValuePair> para = new ArrayList<NameValuePair>();
			para.add(new BasicNameValuePair("page", String.valueOf(page)));

			String result = ServerUtil.getResponseFromServerByPost(url, para);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();

			try {
				JSONObject jo = new JSONObject(result);

				// When resultDeal returns true, the response is left to it and the list is not
				// touched.
				boolean dealedFlag = ServerResultUtil.resultDeal(jo,
						WebassignListActivity.this, null);
				if (!dealedFlag) {
					// 判断请求是否成功
					String _rc = jo.getString("_rc");
					if (_rc.equals("success")) {
						JSONObject container = jo.getJSONObject("container");
						totalPage = container.getInt("totalPage");
						JSONArray ja = container.optJSONArray("resultList");
						Map<String, Object> msgMap;
						int len = ja.length();
						for (int i = 0; i < len; i++) {
							JSONObject obj = ja.getJSONObject(i);
							msgMap = new HashMap<String, Object>();
							msgMap.put("id", obj.getString("id"));
							// 教师端和家长端显示不同的字段
							if (UserSession.userAccount.getUserType() == 0) {
								msgMap.put("reciever", "接收班级："
										+ obj.getString("unit_name"));
							} else {
								msgMap.put("reciever", "发送人："
										+ obj.getString("teachername"));
							}
							msgMap.put("sendTime",
									"发送时间：" + obj.getString("createdate"));
							// 去掉内容中的图片作业提示
							msgMap.put(
									"content",
									obj.getString("content")
											.replace(
													"(您有一条图片作业，请登录家校通客户端查看)",
													"")
											.replace("您有一条图片作业，请登录家校通客户端查看",
													""));
							msgMap.put("doneTime", obj.getString("donetime"));
							msgMap.put("isFeedback",
									obj.getString("is_feedback"));
							// Read from the top-level response, not from the item, so every row
							// gets the same relationNo.
							msgMap.put("relationNo",
									jo.getString("relationNo"));
							msgMap.put("isComplete",
									obj.optString("is_complete", "-1"));

							// 处理附件，只取第一个
							JSONArray arr = obj.optJSONArray("file_list");
							// Stays false when file_list is absent or empty; in that case the row
							// has no file keys, and the adapter can check this flag.
							boolean hasFile = false;
							if (arr != null && arr.length() > 0) {
								hasFile = true;
								JSONObject fileObj = arr.getJSONObject(0);
								msgMap.put("fileId", fileObj.getInt("file_id"));
								msgMap.put("fileType",
										fileObj.getInt("file_type"));
								msgMap.put("filePath",
										fileObj.getString("file_path"));
								msgMap.put("fileName",
										fileObj.getString("file_name"));
								msgMap.put("fileTimeLong",
										fileObj.getString("file_time_long"));
							}
							msgMap.put("hasFile", hasFile);

							webassignList.add(msgMap);
						}
						// webassignList holds every page loaded since the last onResume, so this
						// toast appears only when nothing has loaded at all.
						if (webassignList == null || webassignList.size() <= 0) {
							CommonUtil.displayToastShort(
									WebassignListActivity.this,
									getString(R.string.str_application_have_no_data));
							return;
						}
						if (!loadMoreFlag) {
							adapter = new WebassignListAdapter(
									WebassignListActivity.this, webassignList);
							lvWebassign.setAdapter(adapter);
						} else {
							// Clearing the flag after a successful append keeps the block after
							// the try from rolling the page back.
							loadMoreFlag = false;
							adapter.notifyDataSetChanged();
							lvWebassign.stopLoadMore();
						}
					} else {
						CommonUtil.displayToastShort(
								WebassignListActivity.this,
								getString(R.string.str_application_exception));
					}
				}
			} catch (Exception e) {
				CommonUtil.displayToastShort(WebassignListActivity.this,
						getString(R.string.str_application_exception));
			}
			// 加载更多没有成功时停止加载，下次重新加载这一页
			if (loadMoreFlag) {
				// Reached with the flag still set after a parse error, a non-success code or a
				// response taken by resultDeal; page 3 drops to 2, so the next onLoadMore requests
				// 3 again.
				loadMoreFlag = false;
				page--;
				lvWebassign.stopLoadMore();
			}
		}
	}

	/**
	 * 响应返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			new AlertDialog.Builder(this.getParent()).setTitle("提醒")
					.setMessage("确定退出客户端吗？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Intent intent = new Intent();
							intent.setClass(WebassignListActivity.this,
									LoadActivity.class);
							// The "exit" extra goes to LoadActivity, and FLAG_ACTIVITY_CLEAR_TOP
							// clears the activities above it if it is already in the task.
							intent.putExtra("exit", true);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
					}).setNegativeButton("取消", null).show();
			// Reported as handled whether or not the user confirms, so back never closes this
			// screen directly.
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
}
