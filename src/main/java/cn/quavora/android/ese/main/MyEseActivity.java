/*
 * Builds the personal study dashboard: onCreate binds the logged-in account's nickname and photo,
 * then starts five background requests whose JSON replies fill the study-time labels and four
 * lists. Each task makes its HTTP call off the UI thread, then in onPostExecute checks the "_rc"
 * field, inflates one row per item through the row builder methods and hides its progress bar.
 * Each row stores the ids it needs in its own TextViews, and shared click listeners read them back
 * to open a course, knowledge map or paper screen. An id of "0" marks a placeholder row that opens
 * nothing. Grade and textbook version, read once from UserSession, are shared with the tasks.
 */
package cn.quavora.android.ese.main;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cn.quavora.android.R;
import cn.quavora.android.custom_widget.MyEseSettingDialog;
import cn.quavora.android.entity.Account;
import cn.quavora.android.ese.paper.PaperTabHostActivity;
import cn.quavora.android.ese.video.CourseTabHostActivity;
import cn.quavora.android.ese.video.ShowKnowledgeMapActivity;
import cn.quavora.android.extended.activity.BaseActivity;
import cn.quavora.android.task.GetImageTask;
import cn.quavora.android.utils.CommonUtil;
import cn.quavora.android.utils.ServerUtil;
import cn.quavora.android.utils.StringUtil;
import cn.quavora.android.utils.UserSession;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * “我的众享”主界面Activity
 */
public class MyEseActivity extends BaseActivity implements OnClickListener {
	private TextView tvTitle;
	private Button btnBack;
	// 基本信息所需要的控件
	private TextView tvNickname;
	private ImageView ivUserPhoto;
	private TextView tvWeekTime;
	private TextView tvTotalTime;
	// 其他正在学习所需要的控件
	private Button btnVideo;
	private Button btnEtest;
	/**
	 * Assigned only when its task gets a success reply, so it stays null until then and onClick
	 * checks for null before toggling it.
	 */
	private TableLayout tlOthersStudyingVideo;
	private TableLayout tlOthersStudyingEtest;
	// 设置按钮
	private ImageView ivSet;

	/**
	 * Set in onCreate and read by the background tasks. It falls back to 9 for the grade and 1 for
	 * the version when no account is logged in.
	 */
	private int gradeId;
	private int bookVersionId;

	// 显示加载进度条
	private ProgressBar pbStudyCurrent;
	/**
	 * Looked up only after a successful reply, not in onCreate; the same holds for tlKnowledgeMap.
	 */
	private TableLayout tlCurrentStudy;

	private ProgressBar pbKnowledgeMap;
	private TableLayout tlKnowledgeMap;

	/**
	 * Shared by both "others studying" tasks, so it disappears as soon as either one finishes.
	 */
	private ProgressBar pbOthersStudying;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ese_my_ese);
		tvTitle = (TextView) this.findViewById(R.id.tvTitle);
		btnBack = (Button) this.findViewById(R.id.btn_back);
		tvNickname = (TextView) this.findViewById(R.id.tv_nickname);
		ivUserPhoto = (ImageView) this.findViewById(R.id.iv_user_photo);
		tvWeekTime = (TextView) this.findViewById(R.id.tv_study_time_seven);
		tvTotalTime = (TextView) this.findViewById(R.id.tv_study_time_all);
		btnVideo = (Button) this.findViewById(R.id.btn_video);
		btnEtest = (Button) this.findViewById(R.id.btn_etest);
		ivSet = (ImageView) this.findViewById(R.id.iv_set);
		// 加载进度条
		pbStudyCurrent = (ProgressBar) this.findViewById(R.id.pb_study_current);
		pbKnowledgeMap = (ProgressBar) this.findViewById(R.id.pb_knowledge_map);
		pbOthersStudying = (ProgressBar) this
				.findViewById(R.id.pb_others_studying);

		tvTitle.setText("我的众享");

		// 获取当前登录用户信息
		Account account = UserSession.userAccount;
		// 绑定用户昵称
		String nickname = account != null ? account.getNickname() : "";
		// The empty string used when there is no account fails this check, as does a null
		// nickname, so the layout's default text stays.
		if (nickname != null && nickname.length() > 0) {
			tvNickname.setText(nickname);
		}
		// 绑定用户头像
		String headPicUrl = account != null ? account.getImgUrl() : "";
		if (headPicUrl != null && headPicUrl.length() > 0) {
			// Every "_m" in the address becomes "_s" before GetImageTask receives the view and the
			// address; for example "p_m.jpg" is requested as "p_s.jpg".
			new GetImageTask().execute(ivUserPhoto, headPicUrl.replace("_m",
					"_s"));
		}

		// 年级信息
		gradeId = UserSession.userAccount != null ? UserSession.userAccount
				.getGradeId() : 9;
		// 教材版本信息
		bookVersionId = UserSession.userAccount != null ? UserSession.userAccount
				.getBookVersion() : 1;

		// 添加事件监听器
		btnBack.setOnClickListener(this);
		btnVideo.setOnClickListener(this);
		btnEtest.setOnClickListener(this);
		ivSet.setOnClickListener(this);

		// 请求数据
		new GetUserStudyInfoTask().execute();
		// The five tasks run independently and may finish in any order. Each fills only its own
		// section of the layout.
		new GetCurrentStudyTask().execute();
		new GetKnowledgeMapTask().execute();
		new GetOthersStudyingVideoTask().execute();
		new GetOthersStudyingEtestTask().execute();
	}

	/**
	 * 从服务器获取用户的学习信息，显示近七天学习时长、累计学习时长
	 */
	private class GetUserStudyInfoTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String url = getResources().getString(
					R.string.url_myese_study_info);
			List<NameValuePair> reqParam = new ArrayList<NameValuePair>();
			// With no account the request still goes out, with webId 0.
			long webId = UserSession.userAccount == null ? 0
					: UserSession.userAccount.getId();
			// 封装参数
			reqParam.add(new BasicNameValuePair("webId", webId + ""));
			// The reply body comes back as a string; onPostExecute treats the literal "error" as a
			// failed request.
			String result = ServerUtil.getResponseFromServerByPost(url,
					reqParam);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// onPostExecute runs on the UI thread, so the labels can be set here. This task has no
			// progress bar to hide.
			if ("error".equals(result)) {
				CommonUtil.displayToastShort(MyEseActivity.this,
						getString(R.string.http_request_exception));
			} else {
				try {
					JSONObject jo = new JSONObject(result);
					// A missing "_rc" key makes getString throw, which lands in the catch block
					// and shows the data-error toast.
					if ("success".equals(jo.getString("_rc"))) {
						JSONObject studyInfo = jo.getJSONObject("studyInfo");
						// optInt yields 0 when the key is missing or not numeric, so the labels
						// then read 0 minutes instead of failing.
						int weekTime = studyInfo.optInt("thisweektime");
						int totalTime = studyInfo.optInt("totallearntime");
						tvWeekTime.setText("近七天学习时长：" + weekTime + "分钟");
						tvTotalTime.setText("累积学习时长：" + totalTime + "分钟");
					}
				} catch (Exception e) {
					CommonUtil
							.displayToastShort(
									MyEseActivity.this,
									getString(R.string.http_response_data_exception));
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 返回一个TableRow，该TableRow添加在我的当前学习模块
	 * 
	 * @param title
	 *            课程标题
	 * @param progress
	 *            该课程学习进度，形式如：0/2
	 * @param courseId
	 *            课程courseId
	 * @param chapterId
	 *            课程集合chapterId
	 * @return TableRow
	 */
	private TableRow getStudyCurrentTR(String title, String progress,
			String courseId, String chapterId) {
		// Inflated with no parent; the TableLayout gives it layout parameters when the row is
		// added.
		TableRow tr = (TableRow) ((LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.ese_my_ese_item_study_current, null);
		TextView tvTitle = (TextView) tr.findViewById(R.id.tv_title);
		// Titles are cut with a limit of 15 here, and 18 in the knowledge-map and test rows.
		tvTitle.setText(StringUtil.getStringSubSuffix(title, 15, "…"));
		TextView tvProgress = (TextView) tr.findViewById(R.id.tv_progress);
		tvProgress.setText(progress);
		// The ids are stored in the row's own TextViews, and lsnStudyCurrent reads them back from
		// there, so the layout must keep tv_course_id and tv_chapter_id.
		TextView tvCourseId = (TextView) tr.findViewById(R.id.tv_course_id);
		tvCourseId.setText(courseId);
		TextView tvChapterId = (TextView) tr.findViewById(R.id.tv_chapter_id);
		tvChapterId.setText(chapterId);
		// All current-study rows share one listener, which tells them apart only by the ids stored
		// in the row.
		tr.setOnClickListener(lsnStudyCurrent);
		return tr;
	}

	/**
	 * Builds a knowledge-map row whose tv_model_id holds the model id that lsnKnowledgeMap reads
	 * back. A model id of "0" marks the placeholder row.
	 */
	private TableRow getKnowledgeMapTR(String title, String modelId) {
		TableRow tr = (TableRow) ((LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.ese_my_ese_item_knowledge_map, null);
		TextView tvTitle = (TextView) tr.findViewById(R.id.tv_title);
		tvTitle.setText(StringUtil.getStringSubSuffix(title, 18, "…"));
		TextView tvModelId = (TextView) tr.findViewById(R.id.tv_model_id);
		tvModelId.setText(modelId);
		tr.setOnClickListener(lsnKnowledgeMap);
		return tr;
	}

	/**
	 * 返回自定义的视频RelativeLayout
	 * 
	 * @param imgSrc
	 * @param title
	 * @param id
	 * @return RelativeLayout
	 */
	private RelativeLayout getOthersStudyingVideo(String imgSrc, String title,
			String id) {
		// Builds one video tile; the cover image is fetched asynchronously by GetImageTask, and
		// the title is shown unshortened.
		RelativeLayout rlVideoItem = (RelativeLayout) ((LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.ese_my_ese_item_item_video, null);
		ImageView ivVideo = (ImageView) rlVideoItem.findViewById(R.id.iv_video);
		new GetImageTask().execute(ivVideo, imgSrc);
		TextView tvTitle = (TextView) rlVideoItem.findViewById(R.id.tv_title);
		tvTitle.setText(title);
		TextView tvId = (TextView) rlVideoItem.findViewById(R.id.tv_id);
		tvId.setText(id);
		rlVideoItem.setOnClickListener(lsnOthersStudyingVideo);
		return rlVideoItem;
	}

	/**
	 * Builds a test row holding the paper id in tv_id. The video task also uses it for its
	 * empty-list placeholder, so that placeholder's click goes to lsnOthersStudyingEtest, which
	 * ignores "0".
	 */
	private TableRow getOthersStudyingEtest(String title, String id) {
		TableRow tr = (TableRow) ((LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.ese_my_ese_item_others_studying_etest, null);
		TextView tvTitle = (TextView) tr.findViewById(R.id.tv_title);
		tvTitle.setText(StringUtil.getStringSubSuffix(title, 18, "…"));
		TextView tvId = (TextView) tr.findViewById(R.id.tv_id);
		tvId.setText(id);
		tr.setOnClickListener(lsnOthersStudyingEtest);
		return tr;
	}

	/**
	 * 从服务器获取“当前学习”模块所需要的数据
	 */
	private class GetCurrentStudyTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... arg0) {
			String url = getResources().getString(
					R.string.url_myese_study_current);
			// The server takes the grade offset by 10: the default gradeId 9 is sent as "19".
			List<NameValuePair> reqParam = new ArrayList<NameValuePair>();
			// 封装参数
			reqParam.add(new BasicNameValuePair("gradeId", (gradeId + 10)
					+ ""));
			// Version ids above 3 are sent as 2, for example 5 becomes "2", while 1 to 3 pass
			// through unchanged.
			reqParam.add(new BasicNameValuePair("bookVersion",
					(bookVersionId > 3 ? 2 : bookVersionId) + ""));
			String result = ServerUtil.getResponseFromServerByPost(url, reqParam);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if ("error".equals(result)) {
				CommonUtil.displayToastShort(MyEseActivity.this,
						getString(R.string.http_request_exception));
			} else {
				try {
					JSONObject jo = new JSONObject(result);
					if ("success".equals(jo.getString("_rc"))) {
						// getJSONArray throws if the key is absent, so a success reply without
						// this list shows the data-error toast.
						JSONArray ja = jo.getJSONArray("teacherRecommedCourseList");
						// The table is fetched from the content view here, so it stays null after
						// a failed request.
						tlCurrentStudy = (TableLayout) findViewById(R.id.tl_current_study);
						// An empty list adds one "暂无信息" placeholder row with progress "0/0" and
						// ids "0", so the section is never left blank and the row opens nothing
						// when clicked.
						if (ja != null && ja.length() > 0) {
							int len = ja.length();
							JSONObject course = null;
							for (int i = 0; i < len; i++) {
								course = ja.getJSONObject(i);
								// courseId and objectId are read as ints and turned back into
								// strings, so a non-numeric value throws and stops the loop. Rows
								// already added remain on screen.
								tlCurrentStudy.addView(getStudyCurrentTR(course.getString("objectName"),
										course.getString("studyProgress"),
										course.getInt("courseId") + "",
										course.getInt("objectId") + ""));
								// Each row is followed by a divider that fills the width and is 1
								// pixel tall.
								tlCurrentStudy.addView(getDividerView(), LayoutParams.FILL_PARENT, 1);
							}
						} else {
							// 返回JSONArray长度为0，即无详细数据
							tlCurrentStudy.addView(getStudyCurrentTR("暂无信息",
									"0/0", "0", "0"));
							tlCurrentStudy.addView(getDividerView(), LayoutParams.FILL_PARENT, 1);
						}
					}
				} catch (Exception e) {
					CommonUtil.displayToastShort(MyEseActivity.this,
							getString(R.string.http_response_data_exception));
					e.printStackTrace();
				}
			}
			// The progress bar is hidden after the if/else, so it goes away on success, request
			// error and parse failure alike.
			pbStudyCurrent.setVisibility(View.GONE);
		}
	}

	/**
	 * 从服务器获取“知识图谱”模块所需要的数据
	 */
	private class GetKnowledgeMapTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... arg0) {
			String url = getResources().getString(R.string.url_myese_knowledge_map);
			// Unlike the other tasks, this one uses a GET request and sends no user or grade
			// parameters.
			String result = ServerUtil.getResponseFromServerByGet(url, 2);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if ("error".equals(result)) {
				CommonUtil.displayToastShort(MyEseActivity.this,
						getString(R.string.http_request_exception));
			} else {
				try {
					JSONObject jo = new JSONObject(result);
					if ("success".equals(jo.getString("_rc"))) {
						JSONArray ja = jo.getJSONArray("homeModelList");
						tlKnowledgeMap = (TableLayout) findViewById(R.id.tl_knowledge_map);
						if (ja != null && ja.length() > 0) {
							int len = ja.length();
							JSONObject obj = null;
							for (int i = 0; i < len; i++) {
								obj = ja.getJSONObject(i);
								String modelName = obj.getString("name");
								int modelType = obj.getInt("type");
								// The model type adds a bracketed suffix to the name; for example
								// a model named "A" with type 2 becomes "A（同步）". Unknown types
								// leave the name unchanged.
								modelName += getModelTypeName(modelType) ;
								String modelId = obj.getInt("id") + "";
								tlKnowledgeMap.addView(getKnowledgeMapTR(modelName, modelId));
								tlKnowledgeMap.addView(getDividerView(), LayoutParams.FILL_PARENT, 1);
							}
						} else {
							// 返回JSONArray长度为0，即无详细数据
							tlKnowledgeMap.addView(getKnowledgeMapTR("暂无信息", "0"));
							tlKnowledgeMap.addView(getDividerView(), LayoutParams.FILL_PARENT, 1);
						}
					}
				} catch (Exception e) {
					CommonUtil.displayToastShort(MyEseActivity.this,
							getString(R.string.http_response_data_exception));
					e.printStackTrace();
				}
			}
			pbKnowledgeMap.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Maps model types 1 to 5 to the bracketed labels; any other value gives an empty string, so
	 * the name is shown without a suffix.
	 */
	private String getModelTypeName(int type) {
		String name = "";
		switch (type) {
		case 1:
			name = "（预习）";
			break;
		case 2:
			name = "（同步）";
			break;
		case 3:
			name = "（备考）";
			break;
		case 4:
			name = "（拔高）";
			break;
		case 5:
			name = "（综合）";
			break;
		default:
			break;
		}
		return name;
	}

	/**
	 * 从服务器获取“视频”模块所需要的数据
	 */
	private class GetOthersStudyingVideoTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... arg0) {
			String url = "";
			List<NameValuePair> para = new ArrayList<NameValuePair>();
			String result = "";
			Account account = UserSession.userAccount;
			// Accounts with user type 0, 1 or 2 use the endpoint keyed by webId. No account, or
			// any other type, uses the grade-based endpoint. Both request 5 records, under the
			// parameter names recoredNum and limitNum respectively.
			if (account != null && account.getUserType() > -1 && account.getUserType() < 3) {
				url = getResources().getString(R.string.url_myese_others_studying_video_in_system);
				para.add(new BasicNameValuePair("webId", account.getId() + ""));
				para.add(new BasicNameValuePair("recoredNum", "5"));
				result = ServerUtil.getResponseFromServerByPost(url, para);
			} else {
				url = getResources().getString(R.string.url_myese_others_studying_video_out_system);
				para.add(new BasicNameValuePair("gradeId", (gradeId + 10) + ""));
				para.add(new BasicNameValuePair("limitNum", "5"));
				result = ServerUtil.getResponseFromServerByPost(url, para);
			}
			return result;
		}
		
		protected void onPostExecute(String result) {
			if ("error".equals(result)) {
				CommonUtil.displayToastShort(MyEseActivity.this, getString(R.string.http_request_exception));
			} else {
				try {
					JSONObject jo = new JSONObject(result);
					// Either endpoint may answer, and this accepts both "success" and
					// "jsonsuccess" as the success code.
					if ("success".equals(jo.getString("_rc")) || "jsonsuccess".equals(jo.getString("_rc"))) {
						JSONArray ja = jo.getJSONArray("courseList");
						tlOthersStudyingVideo = (TableLayout) findViewById(R.id.tl_others_studying_video);
						// One row is inflated for the whole list. Every video tile goes into its
						// ll_video container, and the row is added to the table once, after the
						// loop.
						TableRow tr = (TableRow) ((LayoutInflater) MyEseActivity.this
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
								R.layout.ese_my_ese_item_others_studying_video, null);
						LinearLayout llVideo = (LinearLayout) tr.findViewById(R.id.ll_video);
						// When the list is empty, a single test-style placeholder row with id "0"
						// and a divider is added in place of the tile row.
						if (ja != null && ja.length() > 0) {
							int len = ja.length();
							JSONObject obj = null;
							for (int i = 0; i < len; i++) {
								obj = ja.getJSONObject(i);
								// getFullImageUrl turns the stored image path into a full address
								// before the tile starts loading it.
								llVideo.addView(getOthersStudyingVideo(
										getFullImageUrl(obj.getString("briefimage")),
										obj.getString("coursename"),
										obj.getInt("courseid") + ""));
							}
							tlOthersStudyingVideo.addView(tr);
						} else {
							// 返回JSONArray长度为0，即无详细数据
							tlOthersStudyingVideo.addView(getOthersStudyingEtest("暂无信息",
									"0"));
							tlOthersStudyingVideo.addView(getDividerView(),
									LayoutParams.FILL_PARENT, 1);
						}
					}
				} catch (Exception e) {
					CommonUtil.displayToastShort(MyEseActivity.this,
							getString(R.string.http_response_data_exception));
					e.printStackTrace();
				}
			}
			// The video and test tasks hide the same progress bar.
			pbOthersStudying.setVisibility(View.GONE);
		}
	}

	/**
	 * 返回完整的缩略图地址。
	 * 
	 * @param url
	 *            缩略图地址在数据库中存储的地址
	 * @return url 图片完整地址
	 */
	private String getFullImageUrl(String url) {
		// An empty or null path gives an empty address and no substring work.
		String result = "";
		if (url != null && url.length() > 0) {
			// The first "." is taken as the start of the file extension; the new suffix is
			// inserted just before it.
			int index = url.indexOf(".");
			// The first 4 characters and the next 4 become two directory levels, and the character
			// at index 8 is skipped. For example "ABCDEFGH/name.jpg" becomes the fixed prefix plus
			// "ABCD/eoc/course/EFGH/name_s.jpg".
			result = "http://pic.school-media.example/upload/" + url.substring(0, 4)
					+ "/eoc/course/" + url.substring(4, 8) + "/"
					+ url.substring(9, index) + "_s" + url.substring(index);
		}
		return result;
	}

	/**
	 * 从服务器获取“测评”模块所需要的数据
	 */
	private class GetOthersStudyingEtestTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... arg0) {
			List<NameValuePair> para = new ArrayList<NameValuePair>();
			String url = "";
			String result = "";
			Account account = UserSession.userAccount;
			// The same user-type rule as the video task picks the endpoint and its parameters.
			if (account != null && account.getUserType() > -1 && account.getUserType() < 3) {
				url = getResources().getString(R.string.url_myese_others_studying_etest_in_system);
				para.add(new BasicNameValuePair("webId", account.getId() + ""));
				para.add(new BasicNameValuePair("recoredNum", "5"));
				result = ServerUtil.getResponseFromServerByPost(url, para);
			} else {
				url = getResources().getString(R.string.url_myese_others_studying_etest_out_system);
				para.add(new BasicNameValuePair("gradeId", (gradeId + 10) + ""));
				para.add(new BasicNameValuePair("limitNum", "5"));
				result = ServerUtil.getResponseFromServerByPost(url, para);
			}
			return result;
		}
		
		protected void onPostExecute(String result) {
			if ("error".equals(result)) {
				CommonUtil.displayToastShort(MyEseActivity.this, getString(R.string.http_request_exception));
			} else {
				try {
					JSONObject jo = new JSONObject(result);
					// A missing "etestList" throws and is caught like any other parse error.
					if ("success".equals(jo.getString("_rc")) || "jsonsuccess".equals(jo.getString("_rc"))) {
						JSONArray ja = jo.getJSONArray("etestList");
						tlOthersStudyingEtest = (TableLayout) findViewById(R.id.tl_others_studying_etest);
						if (ja != null && ja.length() > 0) {
							int len = ja.length();
							JSONObject obj = null;
							for (int i = 0; i < len; i++) {
								obj = ja.getJSONObject(i);
								// pid is read as an int and stored as its decimal string, which
								// lsnOthersStudyingEtest later parses back.
								tlOthersStudyingEtest.addView(getOthersStudyingEtest(obj.getString("etestname"), obj.getInt("pid") + ""));
								tlOthersStudyingEtest.addView(getDividerView(), LayoutParams.FILL_PARENT, 1);
							}
						} else {
							// 返回JSONArray长度为0，即无详细数据
							tlOthersStudyingEtest.addView(getOthersStudyingEtest("暂无信息", "0"));
							tlOthersStudyingEtest.addView(getDividerView(), LayoutParams.FILL_PARENT, 1);
						}
					}
				} catch (Exception e) {
					CommonUtil.displayToastShort(MyEseActivity.this,
							getString(R.string.http_response_data_exception));
					e.printStackTrace();
				}
			}
			// Hides the same progress bar that the video task hides.
			pbOthersStudying.setVisibility(View.GONE);
		}
	}

	/**
	 * 返回一个用于隔开列表中每一项的View
	 * 
	 * @return View
	 */
	private View getDividerView() {
		// Returns a new view on every call, because one divider view cannot be added to two
		// places.
		LayoutInflater factory = LayoutInflater.from(MyEseActivity.this);
		View v = factory.inflate(R.layout.ese_my_ese_item_divider, null);
		return v;
	}

	/**
	 * Reads the ids the row builder stored in the clicked row and opens the course screen with the
	 * course id, the displayed (possibly shortened) title and the chapter id as string extras.
	 */
	private OnClickListener lsnStudyCurrent = new OnClickListener() {

		@Override
		public void onClick(View v) {
			TextView tvCourseId = (TextView) v
					.findViewById(R.id.tv_course_id);
			String courseId = tvCourseId.getText().toString();
			// The placeholder row carries course id "0", so clicking it does nothing.
			if (!"0".equals(courseId)) {
				Intent intent = new Intent(MyEseActivity.this,
						CourseTabHostActivity.class);
				intent.putExtra("courseId", courseId);
				TextView tvCourseName = (TextView) v
						.findViewById(R.id.tv_title);
				String courseName = tvCourseName.getText().toString();
				intent.putExtra("courseName", courseName);
				TextView tvChapterId = (TextView) v
						.findViewById(R.id.tv_chapter_id);
				String chapterId = tvChapterId.getText().toString();
				intent.putExtra("chapterId", chapterId);
				startActivity(intent);
			}
		}
	};

	/**
	 * Opens the knowledge-map screen without finishing this one, passing the model id and the
	 * displayed title, including any type suffix, in a Bundle.
	 */
	private OnClickListener lsnKnowledgeMap = new OnClickListener() {

		@Override
		public void onClick(View v) {
			TextView tvModelId = (TextView) v
					.findViewById(R.id.tv_model_id);
			String modelId = tvModelId.getText().toString();
			if (!"0".equals(modelId)) {
				Bundle bundle = new Bundle();
				bundle.putString("modelId", modelId);
				TextView tvTitle = (TextView) v.findViewById(R.id.tv_title);
				String title = tvTitle.getText().toString();
				bundle.putString("title", title);
				CommonUtil.changeActivityWithoutFinish(MyEseActivity.this,
						ShowKnowledgeMapActivity.class, bundle);
			}
		}
	};

	/**
	 * Has no "0" check because tiles are built only from real list entries; the empty-list
	 * placeholder uses the test listener instead.
	 */
	private OnClickListener lsnOthersStudyingVideo = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MyEseActivity.this,
					CourseTabHostActivity.class);
			TextView tvId = (TextView) v.findViewById(R.id.tv_id);
			String id = tvId.getText().toString();
			intent.putExtra("courseId", id);
			TextView tvName = (TextView) v.findViewById(R.id.tv_title);
			String name = tvName.getText().toString();
			intent.putExtra("courseName", name);
			startActivity(intent);
		}
	};

	/**
	 * Opens the paper screen with the paper id from the row, passed as an int.
	 */
	private OnClickListener lsnOthersStudyingEtest = new OnClickListener() {

		@Override
		public void onClick(View v) {
			TextView tvId = (TextView) v.findViewById(R.id.tv_id);
			String pid = tvId.getText().toString();
			if (!"0".equals(pid)) {
				Bundle bundle = new Bundle();
				// The text always came from an int in getOthersStudyingEtest, so it parses back to
				// the same value.
				bundle.putInt("pid", Integer.parseInt(pid));
				CommonUtil.changeActivityWithoutFinish(MyEseActivity.this,
						PaperTabHostActivity.class, bundle);
			}
		}
	};

	/**
	 * Handles the buttons wired up in onCreate, telling them apart by reference: back finishes the
	 * activity, video and test switch which list is visible, and the settings icon opens a dialog.
	 */
	@Override
	public void onClick(View v) {
		if (v == btnBack) {
			MyEseActivity.this.finish();
		} else if (v == btnVideo) {
			// 列表在数据加载成功后才被赋值
			if (tlOthersStudyingEtest != null) {
				tlOthersStudyingEtest.setVisibility(View.GONE);
			}
			if (tlOthersStudyingVideo != null) {
				tlOthersStudyingVideo.setVisibility(View.VISIBLE);
			}
			// The pressed tab gets its "_select" background and the other tab its plain one, so
			// exactly one tab looks active.
			btnVideo.setBackgroundResource(R.drawable.ese_icon_myese_video_select);
			btnEtest.setBackgroundResource(R.drawable.ese_icon_myese_etest);
		} else if (v == btnEtest) {
			if (tlOthersStudyingVideo != null) {
				tlOthersStudyingVideo.setVisibility(View.GONE);
			}
			if (tlOthersStudyingEtest != null) {
				tlOthersStudyingEtest.setVisibility(View.VISIBLE);
			}
			btnVideo.setBackgroundResource(R.drawable.ese_icon_myese_video);
			btnEtest.setBackgroundResource(R.drawable.ese_icon_myese_etest_select);
		} else if (v == ivSet) {
			// 获取当前登录用户信息
			Account account = UserSession.userAccount;
			// 年级信息
			int gradeId = account != null ? account.getGradeId() : 9;
			// 教材版本信息
			int bookVersionId = account != null ? account.getBookVersion() : 1;
			// The account is read again here instead of using the fields, so the dialog receives
			// the current session's grade and version, with the same 9 and 1 defaults.
			MyEseSettingDialog dialog = new MyEseSettingDialog(this, gradeId, bookVersionId);
			dialog.show();
		}
	}

}
