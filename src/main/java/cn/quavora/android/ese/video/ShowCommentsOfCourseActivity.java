/*
 * Loads a course's comments page by page into a list and lets the user post a new comment on the
 * course. onCreate reads courseId from the intent, wires the submit button and the list, and
 * starts the first GetCommentsTask. Paging state (page, totalPage, loadMoreFlag) is shared between
 * onLoadMore, which advances the page and starts a task, and GetCommentsTask, which keeps or rolls
 * back that page depending on the result. Replies are joined to comments by matching rid. A
 * successful post inserts a locally built comment at the top of the same list the adapter shows,
 * without fetching again.
 */
package cn.quavora.android.ese.video;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.quavora.android.R;
import cn.quavora.android.custom_widget.RefreshAndLoadMoreListView;
import cn.quavora.android.custom_widget.VideoCommentAdapter;
import cn.quavora.android.entity.Comment;
import cn.quavora.android.entity.SeriesCommentReply;
import cn.quavora.android.extended.activity.BaseActivity;
import cn.quavora.android.utils.CommonUtil;
import cn.quavora.android.utils.ImageUtil;
import cn.quavora.android.utils.ServerUtil;
import cn.quavora.android.utils.UserSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 在线教育模块中查看视频课程的评论留言
 * 
 */
public class ShowCommentsOfCourseActivity extends BaseActivity implements
		RefreshAndLoadMoreListView.RALMListViewListener {

	/**
	 * Pull-to-refresh is off and load-more is on; this activity is the listener, so onLoadMore
	 * drives paging.
	 */
	private RefreshAndLoadMoreListView lvComments;
	/**
	 * One-based page number sent with each fetch. onLoadMore raises it before a request and
	 * GetCommentsTask lowers it again when a load-more fails, so the same page is asked for next
	 * time.
	 */
	private int page = 1;
	/**
	 * Set from each successful response. It is 0 until the first success, so an early onLoadMore
	 * sees page > totalPage and reports that loading is complete.
	 */
	private int totalPage;
	/**
	 * True while a load-more request is running. It stops onLoadMore from starting a second one,
	 * skips the progress dialog, and tells onPostExecute to notify the existing adapter instead of
	 * creating one.
	 */
	private boolean loadMoreFlag;
	/**
	 * Shared by both tasks and the adapter: fetching appends, posting inserts at index 0, and the
	 * adapter is built over this same list so notifyDataSetChanged shows either change.
	 */
	private List<Comment> commentsList = new ArrayList<Comment>();
	private VideoCommentAdapter adapter;
	/**
	 * Shared by both tasks; each onPostExecute dismisses whichever dialog this field holds at that
	 * moment.
	 */
	private ProgressDialog dialog;
	private String courseName;
	/**
	 * Sent as the course parameter both when fetching and when posting.
	 */
	private String courseId;

	// 评论
	private Button btPublishComment;
	private EditText etCommentContent;
	/**
	 * Text captured at click time; publishCommentTask posts it and then reuses it for the locally
	 * added comment.
	 */
	private String content;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ese_paper_comment);

		courseId = this.getIntent().getStringExtra("courseId");
		courseName = this.getIntent().getStringExtra("courseName");

		lvComments = (RefreshAndLoadMoreListView) findViewById(R.id.lv_comment);
		etCommentContent = (EditText) findViewById(R.id.et_comment_content);
		btPublishComment = (Button) findViewById(R.id.btn_submit);
		// 发表课程评论
		btPublishComment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				content = etCommentContent.getText().toString();
				// Blank or whitespace-only input is rejected before any request; the untrimmed
				// text is what gets posted.
				if ("".equals(content.trim())) {
					Toast.makeText(ShowCommentsOfCourseActivity.this, "评论内容不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				// A fresh task each time, since an AsyncTask instance can be executed only once.
				new publishCommentTask().execute();
			}
		});

		lvComments.setPullRefreshEnable(false);
		lvComments.setPullLoadEnable(true);
		lvComments.setRALMListViewListener(this);

		// The first load runs with loadMoreFlag false, so it shows the modal dialog and creates
		// the adapter.
		new GetCommentsTask().execute();
	}

	/**
	 * 获取课程评论留言
	 * 
	 * 
	 */
	private class GetCommentsTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			if (loadMoreFlag == false) {
				dialog = ProgressDialog.show(ShowCommentsOfCourseActivity.this,
						"请等待", "加载中……", true, true);
			}
		}

		@Override
		protected String doInBackground(Void... arg0) {
			String url = getString(R.string.url_course_commnets);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// 设置请求的课程id
			params.add(new BasicNameValuePair("courseId", courseId));
			// 设置请求的页码
			params.add(new BasicNameValuePair("page", page + ""));

			// ServerUtil's result is returned as is; the string "error" marks a failed request and
			// anything else is parsed as JSON.
			String result = ServerUtil.getResponseFromServerByPost(url,
					2, params);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Dismissed before any branch so the dialog closes on request failure and parse
			// failure alike.
			dialog.dismiss();
			// 请求失败
			if ("error".equals(result)) {
				CommonUtil.displayToastShort(
						ShowCommentsOfCourseActivity.this,
						getString(R.string.http_request_exception));
			} else {
				// 请求成功
				try {

					JSONObject jo = new JSONObject(result);
					String rc = jo.getString("_rc");
					// Only "_rc" equal to "success" updates the list; any other value falls
					// through to the rollback at the end.
					if ("success".equals(rc)) {
						JSONObject container = jo.getJSONObject("container");
						totalPage = container.getInt("totalPage");
						JSONArray comments = container
								.getJSONArray("resultList");
						// Replies sit at the top level, not inside container; optJSONArray gives
						// null when absent, and every comment then gets an empty reply list.
						JSONArray replies = jo.optJSONArray("formalReplyList");
						// Each comment scans the whole reply array and keeps replies whose rid
						// equals its own. For example, comments 5 and 7 with replies of rid 5, 7,
						// 5 give comment 5 two replies and comment 7 one.
						for (int i = 0, len = comments.length(); i < len; i++) {
							JSONObject comment = comments.getJSONObject(i);
							Comment c = new Comment();

							c.setRid(comment.getInt("rid"));
							c.setUid(comment.getInt("uid"));
							c.setNickName(comment.getString("nickName"));
							c.setHeadImage(comment.getString("headImage"));
							c.setContent(comment.getString("content"));
							// createDate is an object whose "time" value is used as milliseconds
							// since the epoch.
							c.setCreateDate(new Date(comment.getJSONObject(
									"createDate").getLong("time")));

							List<SeriesCommentReply> replyList = new ArrayList<SeriesCommentReply>();

							if (replies != null) {
								for (int j = 0, le = replies.length(); j < le; j++) {
									JSONObject reply = replies.getJSONObject(j);

									int rid = reply.getInt("rid");
									if (rid == c.getRid()) {
										SeriesCommentReply scr = new SeriesCommentReply();
										scr.setRid(rid);
										scr.setUid(reply.getInt("uid"));
										scr.setNickName(reply
												.getString("nickName"));
										scr.setHeadImage(reply
												.getString("headImage"));
										scr.setContent(reply
												.getString("content"));
										scr.setCreateDate(new Date(reply
												.getJSONObject("createDate")
												.getLong("time")));
										replyList.add(scr);
									}
								}
							}
							c.setReplyList(replyList);
							// Appended, so pages accumulate below earlier ones in server order.
							commentsList.add(c);
						}
						if (loadMoreFlag == false) {
							adapter = new VideoCommentAdapter(
									ShowCommentsOfCourseActivity.this,
									commentsList);
							lvComments.setAdapter(adapter);
						} else {
							loadMoreFlag = false;
							adapter.notifyDataSetChanged();
							lvComments.stopLoadMore();
						}
						// Returning here skips the rollback below, so page keeps its advanced
						// value.
						return;
					}

				} catch (Exception e) {
					CommonUtil
							.displayToastShort(
									ShowCommentsOfCourseActivity.this,
									getString(R.string.http_response_data_exception));
					e.printStackTrace();
				}

			}
			// 加载更多没有成功时停止加载，下次重新加载这一页
			if (loadMoreFlag) {
				loadMoreFlag = false;
				page--;
				lvComments.stopLoadMore();
			}
		}
	}

	/**
	 * 评论课程
	 * 
	 * 
	 */
	private class publishCommentTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(ShowCommentsOfCourseActivity.this,
					"请等待", "加载中……", true, true);
		}

		@Override
		protected String doInBackground(Void... arg0) {
			String url = getString(R.string.url_course_publish_comment);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// 设置评论的课程id
			params.add(new BasicNameValuePair("courseId", courseId));
			// 设置评论内容
			params.add(new BasicNameValuePair("content", content));

			String result = ServerUtil.getResponseFromServerByPost(url,
					2, params);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			// 请求失败
			if ("error".equals(result)) {
				CommonUtil.displayToastShort(
						ShowCommentsOfCourseActivity.this,
						getString(R.string.http_request_exception));
			} else {
				// 请求成功
				try {

					JSONObject jo = new JSONObject(result);
					String rc = jo.getString("_rc");
					if ("success".equals(rc)) {
						// 提交成功,提示用户
						Comment c = new Comment();
						// The new comment is built locally from the session user rather than
						// fetched. Its rid is left unset, so it carries no replies.
						c.setUid(UserSession.userAccount.getUid());
						c.setNickName(UserSession.userAccount.getNickname());
						c.setHeadImage(ImageUtil
								.getSmallHeadImageURLByUid(UserSession.userAccount
										.getUid()));
						c.setContent(content);
						c.setCreateDate(new Date());
						// Inserted at index 0 and followed by setSelection(0), so the new comment
						// shows at the top.
						commentsList.add(0, c);
						// 及时更新数据，并显示
						adapter.notifyDataSetChanged();
						lvComments.setSelection(0);
						CommonUtil.displayToastShort(
								ShowCommentsOfCourseActivity.this,
								getString(R.string.http_submit_success));
					} else if ("input".equals(rc)) {
						// 服务器端验证不通过，显示错误提示信息
						Toast.makeText(ShowCommentsOfCourseActivity.this, jo.getJSONArray("_error").getJSONObject(0).toString(),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(
								ShowCommentsOfCourseActivity.this,
								getString(R.string.http_response_data_exception),
								Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {
					CommonUtil
							.displayToastShort(
									ShowCommentsOfCourseActivity.this,
									getString(R.string.http_response_data_exception));
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Empty; pull-to-refresh is disabled in onCreate.
	 */
	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {
		// Ignored while a load-more is in flight. The page is raised first; for example, with
		// totalPage 3 and page 3, page becomes 4 > 3 and the completion toast appears instead of a
		// request.
		if (loadMoreFlag == false) {
			page++;
			if (page > totalPage) {
				CommonUtil.displayToastShort(this,
						getString(R.string.http_load_completed));
				lvComments.stopLoadMore();
			} else {
				loadMoreFlag = true;
				new GetCommentsTask().execute();
			}
		}
	}

}
