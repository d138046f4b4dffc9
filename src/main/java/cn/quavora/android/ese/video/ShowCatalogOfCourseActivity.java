/*
 * Loads a course's chapter catalog from the server and shows it as an expandable list. In that
 * list each chapter is a group, and its videos, test, homework or placeholder rows are the
 * children. GetCourseCatlogTask posts courseId and parses the JSON reply into two parallel lists,
 * then sets up the adapter and listeners. The chapter whose id came in the Intent is opened first.
 * update receives a JSON command and its operateType picks the action: play a video, show a toast
 * or open a paper. Playback goes through toVideoPlay, which asks for confirmation when Wi-Fi is
 * not connected.
 */
package cn.quavora.android.ese.video;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import cn.quavora.android.R;
import cn.quavora.android.custom_widget.ExpandableListAdapter;
import cn.quavora.android.ese.paper.PaperTabHostActivity;
import cn.quavora.android.extended.activity.BaseActivity;
import cn.quavora.android.utils.ServerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 课程目录页面
 *
 */
public class ShowCatalogOfCourseActivity extends BaseActivity implements Observer {
	/**
	 * Shown in onPreExecute and dismissed first thing in onPostExecute. show is called with
	 * cancelable true, so the user can hide it while the request is still running.
	 */
	private ProgressDialog dialog;
	private String courseId;
	private String courseName;
	private String chapterId;
	private ExpandableListView elvCatalog;
	/**
	 * Both lists are filled in the same loop, so index i in each list refers to the same chapter.
	 */
	private List<Map<String, String>> chapterList;
	private List<List<Map<String, String>>> videoList;
	private AlertDialog alertDialog;
	/**
	 * Stays 0 unless a chapter matches chapterId, so the first chapter opens by default. If
	 * several chapters match, the last one wins.
	 */
	private int expandPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ese_video_course_catalog_layout);
		courseId = getIntent().getStringExtra("courseId");
		courseName = getIntent().getStringExtra("courseName");
		chapterId = getIntent().getStringExtra("chapterId");
		elvCatalog = (ExpandableListView) findViewById(R.id.elv_video_course_catalog);

		new GetCourseCatlogTask().execute(getResources().getString(R.string.url_course_catlog));
	}

	/**
	 * 获取当前课程的目录信息
	 */
	private class GetCourseCatlogTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(ShowCatalogOfCourseActivity.this, "请等待",
					"加载中……", true, true);
		}

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			param.add(new BasicNameValuePair("courseId", courseId));
			// onPostExecute treats the literal reply "error" as a request failure and shows the
			// request-exception toast without parsing.
			return ServerUtil.getResponseFromServerByPost(params[0], 2, param);
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			if ("error".equals(result)) {
				Toast.makeText(ShowCatalogOfCourseActivity.this,
						R.string.http_request_exception, Toast.LENGTH_SHORT)
						.show();
			} else {
				try {
					JSONObject jo = new JSONObject(result);

					// The lists are rebuilt only when _rc is "success". Any other value, a missing
					// key or bad JSON ends in the data-exception toast.
					if ("success".equals(jo.getString("_rc"))) {
						chapterList = new ArrayList<Map<String, String>>();
						videoList = new ArrayList<List<Map<String, String>>>();
						JSONArray ja = jo.optJSONArray("chapterList");
						// Read once from the top level and copied into every chapter map below.
						String haveFlag = jo.getString("haveFlag");
						for (int i = 0; i < ja.length(); i++) {
							Map<String, String> map = new HashMap<String, String>();
							List<Map<String, String>> list = new ArrayList<Map<String, String>>();

							JSONArray v = ja.getJSONObject(i).optJSONArray(
									"videoList");

							// A chapter with videos gets one type "0" row per video, then an
							// optional test row and an optional homework row. A chapter without
							// videos gets a single type "3" placeholder instead, so every group
							// has at least one child.
							if (v != null && v.length() > 0) {
								for (int j = 0; j < v.length(); j++) {
									Map<String, String> map2 = new HashMap<String, String>();
									map2.put("chapterId", v.getJSONObject(j)
											.getString("chapterId"));
									map2.put("status", v.getJSONObject(j)
											.getString("status"));
									map2.put("videoId", v.getJSONObject(j)
											.getString("videoId"));
									map2.put("videoName", v.getJSONObject(j)
											.getString("videoName"));
									map2.put("type","0");
									list.add(map2);
								}
								// org.json's getString turns a JSON null into the text "null", so
								// this comparison is what skips a chapter without a paper.
								// getString throws if either key is absent.
								if (!ja.getJSONObject(i).getString("paperId")
										.equals("null")
										&& !ja.getJSONObject(i)
										.getString("paperTitle").equals(
												"null")) {
									Map<String, String> map3 = new HashMap<String, String>();
									map3.put("videoName", "课后测试");
									map3.put("type", "1");   //1表示课后测试
									list.add(map3);
								}

								// opt returns null only for an absent key, so the homework row is
								// added whenever both keys appear in the chapter object.
								if(ja.getJSONObject(i).opt("homeworkCourseId") != null && ja.getJSONObject(i).opt("homeworkChapterId") != null){
									Map<String, String> map4 = new HashMap<String, String>();
									map4.put("videoName", "作业详解");
									map4.put("type", "2");   //2表示作业详解
									list.add(map4);
								}


							} else {
								Map<String, String> map5 = new HashMap<String, String>();
								map5.put("videoName", "即将上线");
								map5.put("type","3");
								list.add(map5);
							}
							videoList.add(list);
							map.put("chapterId", ja.getJSONObject(i).getString(
									"chapterId"));
							map.put("sequence", ja.getJSONObject(i).getString(
									"sequence"));
							map.put("chapterName", ja.getJSONObject(i)
									.getString("chapterName"));
							map.put("paperId", ja.getJSONObject(i).getString(
									"paperId"));
							map.put("paperTitle", ja.getJSONObject(i)
									.getString("paperTitle"));
							map.put("lecture", ja.getJSONObject(i).getString(
									"lecture"));
							map.put("free", ja.getJSONObject(i).getString(
									"free"));
							// optString yields an empty string for a missing key, whereas the
							// getString calls above throw.
							map.put("homeworkCourseId",ja.getJSONObject(i).optString("homeworkCourseId"));
							map.put("homeworkChapterId",ja.getJSONObject(i).optString("homeworkChapterId"));
							map.put("haveFlag",haveFlag);
							chapterList.add(map);

							//判断是否需要自动展开
							if(ShowCatalogOfCourseActivity.this.chapterId != null && ShowCatalogOfCourseActivity.this.chapterId.equals(map.get("chapterId"))){
								expandPosition = i;
							}

						}

						ExpandableListAdapter adapter = new ExpandableListAdapter(
								ShowCatalogOfCourseActivity.this, chapterList,
								videoList);

						elvCatalog.setAdapter(adapter);
						//自动展开指定列表
						elvCatalog.expandGroup(expandPosition);

						elvCatalog.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
							@Override
							public void onGroupExpand(int groupPosition) {
								// Keeps at most one chapter open. For example, expanding group 2
								// of 4 collapses groups 0, 1 and 3.
								for (int i = 0; i < chapterList.size(); i++) {
									if (i != groupPosition) {
										elvCatalog.collapseGroup(i);
									}
								}
							}
						});
						elvCatalog.setGroupIndicator(null);

						elvCatalog.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
							@Override
							public boolean onChildClick(ExpandableListView elv, View v, int groupPosition, int childPosition, long id) {
								// Returning false reports the click as unhandled, so the list's
								// default child-click handling still runs.
								return false;
							}
						});
					} else {
						Toast.makeText(ShowCatalogOfCourseActivity.this,
								R.string.http_response_data_exception,
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ShowCatalogOfCourseActivity.this,
							R.string.http_response_data_exception,
							Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// getInt and getString throw if any of the four keys is missing, and the catch below then
		// drops the whole command.
		String ret = String.valueOf(data);
		try {
			JSONObject jo = new JSONObject(ret);
			int operateType = jo.getInt("operateType");
			String par = jo.getString("par");
			String par2 = jo.getString("par2");
			String videoName = jo.getString("videoName");
			// 1 plays a video of this course with par2 as videoId. 5 plays with par as the course
			// id and par2 as chapterId. 2 and 3 only show a toast, 4 opens a paper, and any other
			// value does nothing.
			if (operateType == 1) {
				this.toVideoPlay(operateType+"", courseId, par2, videoName);

			} else if (operateType == 2) {
				Toast.makeText(ShowCatalogOfCourseActivity.this, "请先购买课程",
						Toast.LENGTH_SHORT).show();
			} else if (operateType == 3) {
				Toast.makeText(ShowCatalogOfCourseActivity.this, "即将上线，敬请期待",
						Toast.LENGTH_SHORT).show();
			} else if (operateType == 4) {
				Intent intent = new Intent();
				intent.setClass(this, PaperTabHostActivity.class);
				Bundle bundle = new Bundle();
				// A non-numeric par2 throws NumberFormatException here, and the catch only prints
				// it, so no screen opens.
				int pid = Integer.parseInt(par2);
				bundle.putInt("pid", pid);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if(operateType == 5){
				this.toVideoPlay(operateType+"", par, par2, videoName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 跳转到播放界面
	 */
	private void toVideoPlay(String operateType, String courseId, String id, String videoName) {
		// 检查网络是否处于WIFI环境
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Without Wi-Fi the launch waits on a dialog, and only its continue button starts
		// playback. setCancelable(false) stops the back key from dismissing it.
		if (!ni.isConnected()) {
			// Kept in a field so both button listeners can dismiss it.
			alertDialog = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.tips))
					.setMessage(getString(R.string.vp_not_wifi_tips_content))
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									alertDialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.vp_continue),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									alertDialog.dismiss();
									Intent intent = new Intent();
									intent.setClass(
											ShowCatalogOfCourseActivity.this,
											VideoPlayActivity.class);
									intent.putExtra("courseId", courseId);
									intent.putExtra("videoName", videoName);
									// Chooses the same extra as the Wi-Fi branch below. An
									// operateType other than "1" or "5" sends neither id.
									if("1".equals(operateType)){
										intent.putExtra("videoId", id);
									}else if("5".equals(operateType)){
										intent.putExtra("chapterId", id);
									}
									startActivity(intent);
								}
							}).show();
			alertDialog.setCancelable(false);
		}else{
			Intent intent = new Intent();
			intent.setClass(this, VideoPlayActivity.class);
			intent.putExtra("courseId", courseId);
			intent.putExtra("videoName", videoName);
			// operateType为1时传递videoId，为5时传递chapterId
			if("1".equals(operateType)){
				intent.putExtra("videoId", id);
			}else if("5".equals(operateType)){
				intent.putExtra("chapterId", id);
			}
			startActivity(intent);
		}
	}
}
