/*
 * Shows a paged list of courses whose endpoint and filter are picked in onCreate from the intent's
 * type extra. onResume starts the first load. For the grade-based types 1 and 6, it restarts from
 * page 1 when the grade saved in shared preferences differs from par. onLoadMore advances page and
 * sets loadMoreFlag before starting another GetCourseListTask, which posts the filter and page and
 * appends the parsed Course objects to courseList. Item clicks and Observer updates read
 * courseList by position and open an introduction screen or the video player.
 */
package cn.quavora.android.ese.video;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import cn.quavora.android.R;
import cn.quavora.android.custom_widget.RefreshAndLoadMoreListView;
import cn.quavora.android.custom_widget.VideoCourseListAdapter;
import cn.quavora.android.entity.Course;
import cn.quavora.android.extended.activity.BaseActivity;
import cn.quavora.android.utils.CommonUtil;
import cn.quavora.android.utils.DateUtil;
import cn.quavora.android.utils.ServerUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ShowCourseListActivity extends BaseActivity implements RefreshAndLoadMoreListView.RALMListViewListener, Observer {
	private RefreshAndLoadMoreListView lvCourseList;
	private VideoCourseListAdapter adapter;
	/**
	 * Endpoint chosen in onCreate from type; a type not matched there leaves it null.
	 */
	private String url;
	private int type; //0.课程，1.年级课程列表 3.教师课程列表 4 已购课程列表  5 收藏课程列表  6学段课程列表
	private ProgressDialog dialog;
	private ArrayList<Course> courseList = new ArrayList<Course>();
	/**
	 * True while a load-more request is in flight; it stops onLoadMore from stacking requests and
	 * tells onPostExecute to notify the existing adapter instead of building a new one.
	 */
	private boolean loadMoreFlag;
	/**
	 * Page count from the last response; type 0 replies set it to 1, so the first load-more there
	 * already exceeds it.
	 */
	private int totalPage;
	/**
	 * 1-based number of the last requested page; reset to 1 whenever par changes.
	 */
	private int page = 1;
	
	/**
	 * Filter sent with each request: grade id for types 1 and 6, teacher id for 3, series id for
	 * 0; left null for 4 and 5.
	 */
	private String par;
	private String parName;
	private String sortType; //type为6 （学段课程）时有用
	
	private final String SHARE_SPINNER_TAG = "MAP_SHARE_SPINNER_TAG";
	private String SHARE_SPINNER_GRADEID = "MAP_SHARE_SPINNER_GRADEID";
	/**
	 * One-shot flags, one per type group, so onResume triggers the initial load only once per
	 * activity instance.
	 */
	private boolean recommendFirstLoadFlag = true;
	private boolean gradeCourseFristLoadFlag = true;
	private boolean otherFirseLoadFlag = true;
	
	private AlertDialog alertDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ese_video_course_list_layout);
		lvCourseList = (RefreshAndLoadMoreListView)findViewById(R.id.lv_video_course_list);
		
		// Defaults to 1 when the extra is absent.
		type = getIntent().getIntExtra("type", 1);
		if (type == 1 || type == 6) {
			url = getResources().getString(R.string.url_course_recommend_list);
			par = getIntent().getStringExtra("gradeId");
			if (type == 6) {
				sortType = getIntent().getStringExtra("sortType");
			}
		} else if (type == 3) {
			url = getResources().getString(R.string.url_course_of_teacher_list);
			par = getIntent().getStringExtra("teacherId");
		} else if (type == 4) {
			url = getResources().getString(R.string.url_course_have_bought_list);
		} else if (type == 5) {
			url = getResources().getString(R.string.url_course_fav_list);
		} else if (type == 0) {
			url = getResources().getString(R.string.url_series_course);
			par = getIntent().getStringExtra("seriesId");
			parName = getIntent().getStringExtra("seriesName");
		}
		
		// Only bottom load-more paging is used; onRefresh does nothing.
		lvCourseList.setPullRefreshEnable(false);
		lvCourseList.setPullLoadEnable(true);
		lvCourseList.setRALMListViewListener(this);
		lvCourseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				//id:课程或套餐Id，objectType：映射类型 0.课程,1.套餐，2.微课程包, objName:课程或套餐名称
				String objId = courseList.get(position - 1).getId() + "";
				String objType = courseList.get(position - 1).getObjectType() + "";
				String objName = courseList.get(position - 1).getName();
				toIntroduceActivity(objId, objType, objName);
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A grade stored under SHARE_SPINNER_GRADEID overrides the intent's gradeId; an empty
		// string means nothing is stored.
		SharedPreferences share = getSharedPreferences(SHARE_SPINNER_TAG, MODE_PRIVATE);
		String gradeId = "";
		if (share != null) {
			gradeId = share.getString(SHARE_SPINNER_GRADEID, "");
		}

		if (type == 1) {
			// The first resume always loads. Later resumes reload from page 1 only when a stored
			// grade differs from par.
			if (recommendFirstLoadFlag) {
				recommendFirstLoadFlag = false;
				if (!gradeId.equals("")) {
					par = gradeId;
				}
				new GetCourseListTask().execute();
			} else {
				if (!gradeId.equals("") && !gradeId.equals(par)) { // 没有保存的年级时不刷新
					par = gradeId;
					page = 1;
					// A new list is needed because onPostExecute appends to courseList and, with
					// loadMoreFlag false, builds a new adapter from it.
					courseList = new ArrayList<Course>();
					new GetCourseListTask().execute();
				}
			}
		} else if (type == 6) {
			if (gradeCourseFristLoadFlag) {
				gradeCourseFristLoadFlag = false;
				if (!gradeId.equals("")) {
					par = gradeId;
				}
				new GetCourseListTask().execute();
			} else {
				if (!gradeId.equals("") && !gradeId.equals(par)) { // 没有保存的年级时不刷新
					par = gradeId;
					page = 1;
					courseList = new ArrayList<Course>();
					new GetCourseListTask().execute();
				}
			}
		} else {
			// Other types have no grade filter, so only the first resume loads.
			if (otherFirseLoadFlag) {
				otherFirseLoadFlag = false;
				new GetCourseListTask().execute();
			}
		}
		
	}
	
	//刷新年级切换领域课程列表
	public void refreshCurrentView(String gradeId) {
		// par.equals is called, so par must already be set; an unchanged grade id triggers no
		// reload.
		if (!par.equals(gradeId)) {
			par = gradeId;
			page = 1;
			courseList = new ArrayList<Course>();
			new GetCourseListTask().execute();
		}
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// data must be JSON text with operateType and, for types 1 and 2, position; unlike the
		// click handler, position indexes courseList directly. Parse or index failures are only
		// logged.
		String ret = String.valueOf(data);
		try {
			JSONObject jo = new JSONObject(ret);
			int operateType = jo.getInt("operateType");
			if (operateType == 1 || operateType == 2) {
				int position = jo.getInt("position");
				//id:课程或套餐Id，objectType：映射类型 0.课程,1.套餐，2.微课程包, objName:课程或套餐名称
				String courseId = courseList.get(position).getId() + "";
				String objectType = courseList.get(position).getObjectType() + "";
				String objectName = courseList.get(position).getName();
				// operateType 1 always opens the introduction; 2 plays a plain course (objectType
				// 0) directly and opens the introduction for every other object type.
				if (operateType == 1) {
					toIntroduceActivity(courseId, objectType, objectName);
				} else if (operateType == 2) {
					if (objectType.equals("0")) {
						toVideoPlay(courseId);
					} else {
						toIntroduceActivity(courseId, objectType, objectName);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRefresh() {}

	@Override
	public void onLoadMore() {
		// Ignored while a load is running. Example: totalPage 3 and page 3 makes page 4, which
		// exceeds totalPage, so a toast is shown and no request is sent.
		if (!loadMoreFlag) {
			page++;
			if (page > totalPage) {
				CommonUtil.displayToastShort(this, getString(R.string.http_load_completed));
				lvCourseList.stopLoadMore();
				
			} else {
				loadMoreFlag = true;
				new GetCourseListTask().execute();
			}
		}
	}
	
	private class GetCourseListTask extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			// The dialog is shown on the activity returned by getParent() rather than on this one.
			dialog = ProgressDialog.show(ShowCourseListActivity.this.getParent(), "请等待", "加载中……", true, true);
		}
		
		@Override
		protected String doInBackground(String... params) {
			// Builds the POST fields from type: 1 and 6 send gradeId and listType 0 or 1, with 6
			// also sending sortType; 3 sends teacherId; 0 sends seriesId; every type sends page.
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			if (type == 1 || type == 6) {
				param.add(new BasicNameValuePair("gradeId", par));
				param.add(new BasicNameValuePair("page", page + ""));
				if (type == 1) {
					param.add(new BasicNameValuePair("listType", "0"));
				} else {
					param.add(new BasicNameValuePair("listType", "1"));
					param.add(new BasicNameValuePair("sortType", sortType));
				}
				param.add(new BasicNameValuePair("page", page + ""));
			} else if (type == 3) {
				param.add(new BasicNameValuePair("teacherId", par));
				param.add(new BasicNameValuePair("page", page + ""));
			} else if (type == 0) {
				param.add(new BasicNameValuePair("seriesId", par));
				param.add(new BasicNameValuePair("page", page + ""));
			} else {
				param.add(new BasicNameValuePair("page", page + ""));
			}

			String result = ServerUtil.getResponseFromServerByPost(url, 2, param);
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			// The literal result "error" is treated as a failed request.
			if ("error".equals(result)) {
				CommonUtil.displayToastShort(ShowCourseListActivity.this, getResources().getString(R.string.http_request_exception));
			} else {
				try {
					JSONObject jo = new JSONObject(result);
					// A reply whose _rc is not success is dropped without a toast.
					if ("success".equals(jo.getString("_rc"))) {
						JSONArray ja = null;
						// Series lists (type 0) come as a flat courseList array with no paging, so
						// totalPage is fixed at 1; other types are nested under container with
						// their own totalPage.
						if (type == 0) {
							ja = jo.optJSONArray("courseList");
							totalPage = 1;
						} else {
							ja = jo.optJSONObject("container").optJSONArray("resultList");
							totalPage = jo.optJSONObject("container").getInt("totalPage");
						}
						int len = ja.length();
						for (int i = 0; i < len; i++) {
							JSONObject json = ja.getJSONObject(i);
							Course course = new Course();
							// courseId is required: getInt throws into the catch, and rows
							// appended before that stay in courseList. The other fields fall back
							// to opt defaults.
							course.setId(json.getInt("courseId"));
							course.setName(json.optString("name"));
							course.setFree(json.optInt("free"));
							course.setCurPrice(json.optDouble("curPrice"));
							course.setBriefImage(json.optString("briefImage"));
							course.setSign(json.optInt("sign"));
							course.setObjectType(json.optInt("objectType"));
							// Bought courses also carry a millisecond timestamp under
							// expireDate.time, formatted as yyyy-MM-dd, and progress such as 3/10
							// built from achieveNum and totalNum.
							if (type == 4) {
								Calendar cal = Calendar.getInstance();
								cal.setTimeInMillis(json.getJSONObject("expireDate").optLong("time"));
								course.setExpireDate(DateUtil.format(cal.getTime(),"yyyy-MM-dd"));
								course.setStudyProgress(json.optString("achieveNum") + "/" + json.optString("totalNum"));
							}
							courseList.add(course);
						}
						if (courseList != null && courseList.size() > 0) {
							// A first-page load binds a new adapter over courseList; a load-more
							// reuses the existing adapter and notifies it.
							if (!loadMoreFlag) {
								adapter = new VideoCourseListAdapter(ShowCourseListActivity.this, courseList, type);
								lvCourseList.setAdapter(adapter);
							} else {
								loadMoreFlag = false;
								adapter.notifyDataSetChanged();
								lvCourseList.stopLoadMore();
							}
						} else {
							// Reached only when courseList is still empty after appending, so
							// nothing has been loaded at all.
							CommonUtil.displayToastShort(ShowCourseListActivity.this, getResources().getString(R.string.str_course_list_have_no_data));
						}
					}
				} catch (Exception e) {
					CommonUtil.displayToastShort(ShowCourseListActivity.this, getResources().getString(R.string.http_response_data_exception));
					e.printStackTrace();
				}
			}
			// 加载更多没有成功时停止加载，下次重新加载这一页
			if (loadMoreFlag) {
				loadMoreFlag = false;
				page--;
				lvCourseList.stopLoadMore();
			}
		}
	}
	
	//id:课程或套餐Id，objectType：映射类型 0.课程,1.套餐，2.微课程包, objName:课程或套餐名称
	private void toIntroduceActivity(String objId, String objType, String objName) {
		Intent intent = new Intent();
		// objType 0 opens the course screen with course extras; 1 and 2 open the series screen
		// with the id and name passed as series extras.
		if (objType.equals("0")) {
			intent.setClass(ShowCourseListActivity.this, CourseTabHostActivity.class);
			intent.putExtra("courseId", objId);
			intent.putExtra("courseName", objName);
		} else if (objType.equals("1") || objType.equals("2")) {
			//套餐
			intent.setClass(ShowCourseListActivity.this, SeriesTabHostActivity.class);
			intent.putExtra("seriesId", objId);
			intent.putExtra("seriesName", objName);
		}
		startActivity(intent);
	}
	
	//因为有wifi提示播放，所以去播放界面统一放处理
	private void toVideoPlay(String courseId) {
		//判断是否wifi网络
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without a connected Wi-Fi network, the user must confirm before playback starts; the
		// confirm dialog is made non-cancelable right after show().
		NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (!wifiNetworkInfo.isConnected()) {
			alertDialog = new AlertDialog.Builder(ShowCourseListActivity.this)
			.setTitle(getString(R.string.tips))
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
					intent.setClass(ShowCourseListActivity.this, VideoPlayActivity.class);
					intent.putExtra("courseId", courseId);
					startActivity(intent);
				}
			}).show();
			alertDialog.setCancelable(false);
		} else {
			Intent intent=new Intent();
			intent.setClass(ShowCourseListActivity.this, VideoPlayActivity.class);
			intent.putExtra("courseId", courseId);
			startActivity(intent);
		}
	}
}
