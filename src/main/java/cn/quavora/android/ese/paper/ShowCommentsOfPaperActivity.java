/*
 * Shows the comments on one answer paper, chosen by the pid extra, in a paged list, and lets the
 * user post a new comment. onCreate starts GetCommentsTask for page 1. Each pull-up bumps page and
 * starts another GetCommentsTask, which appends to commentsList and then either installs the
 * adapter or notifies it. The submit button runs SubmitCommentTask, which puts the posted comment
 * at the top of the same list. Both tasks share dialog, and loadMoreFlag tells GetCommentsTask
 * whether it is a first load or a page append.
 */
package cn.quavora.android.ese.paper;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.quavora.android.R;
import cn.quavora.android.custom_widget.PaperCommentAdapter;
import cn.quavora.android.custom_widget.RefreshAndLoadMoreListView;
import cn.quavora.android.entity.Comment;
import cn.quavora.android.entity.Paper;
import cn.quavora.android.entity.SeriesCommentReply;
import cn.quavora.android.extended.activity.BaseActivity;
import cn.quavora.android.utils.CommonUtil;
import cn.quavora.android.utils.ImageUtil;
import cn.quavora.android.utils.ServerUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 展示答卷评语
 */
public class ShowCommentsOfPaperActivity extends BaseActivity implements
		RefreshAndLoadMoreListView.RALMListViewListener {
	
	/**
	 * 评论列表
	 */
	private RefreshAndLoadMoreListView lvComments;
	
	/**
	 * 评语对应的答卷pid
	 */
	private int pid;
	
	/**
	 * 评论内容输入框
	 */
	private EditText etContent;
	
	/**
	 * 提交评语按钮
	 */
	private Button btnSubmit;
	
	/**
	 * 进度对话框
	 */
	private ProgressDialog dialog;
	
	/**
	 * 分页加载---当前页
	 */
	private int page = 1;
	
	/**
	 * 分页加载---总页数
	 */
	private int totalPage;
	
	/**
	 * 评语列表数据源
	 */
	private List<Comment> commentsList = new ArrayList<Comment>();
	
	/**
	 * 评语列表适配器
	 */
	private PaperCommentAdapter adapter;
	
	/**
	 * 答卷
	 */
	private Paper paper = new Paper();
	
	/**
	 * 加载更多标志
	 */
	private boolean loadMoreFlag;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ese_paper_comment);
		
		Bundle bundle = getIntent().getExtras();
		// pid is sent with every page request and with each new comment.
		pid = bundle.getInt("pid");
		
		// 初始化UI
		lvComments = (RefreshAndLoadMoreListView) findViewById(R.id.lv_comment);
		etContent = (EditText) findViewById(R.id.et_comment_content);
		btnSubmit = (Button) findViewById(R.id.btn_submit);
		
		// 设置上拉刷新显示
		lvComments.setPullRefreshEnable(false);
		// Only pull-up loading is on, which matches onRefresh below having an empty body.
		lvComments.setPullLoadEnable(true);
		// 设置监听器
		lvComments.setRALMListViewListener(this);
		// 获取评语
		new GetCommentsTask().execute();
		// 提交评语
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String content = etContent.getText().toString().trim();
				// Input that is only whitespace trims to empty, so it gets the no-value toast and
				// no request is sent.
				if(content.length() > 0){
					// 提交评语
					new SubmitCommentTask().execute(content);
				}else{
					CommonUtil.displayToastShort(ShowCommentsOfPaperActivity.this, getString(R.string.http_no_value));
				}
			}
		});
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		// 如果没处于已有数据加载状态
		if (!loadMoreFlag) {
			// page is advanced before the check. With page 1 and totalPage 3 it becomes 2 and that
			// page is fetched. Once it passes totalPage, the user is told everything is loaded and
			// the footer stops.
			if(++page > totalPage){
				CommonUtil.displayToastShort(ShowCommentsOfPaperActivity.this, getString(R.string.http_load_completed));
				lvComments.stopLoadMore();
			}else{
				// Set before execute so that onPreExecute skips the dialog and onPostExecute
				// appends instead of building a new adapter. It also blocks further loads until
				// this one ends.
				loadMoreFlag = true;
				
				new GetCommentsTask().execute();
			}
		}

	}
	
	/**
	 * 获取答卷评语任务类
	 *
	 */
	private class GetCommentsTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			// Only the first load opens a cancelable, indeterminate dialog; an append relies on
			// the list's own loading footer instead.
			if(!loadMoreFlag){
				dialog = ProgressDialog.show(ShowCommentsOfPaperActivity.this, "请等待", "加载中……", true,
						true);
			}
		}

		@Override
		protected String doInBackground(Void... arg0) {
			String url = getString(R.string.url_paper_comment);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("pid", pid+""));
			// page is read on the worker thread, at the value set by onLoadMore, or 1 for the
			// first load.
			params.add(new BasicNameValuePair("page", page+""));
			String result = ServerUtil.getResponseFromServerByPost(url,
					1, params);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			if ("error".equals(result)) {
				CommonUtil.displayToastShort(ShowCommentsOfPaperActivity.this, getString(R.string.http_request_exception));
			} else {
				try {
					JSONObject jo = new JSONObject(result);
					String rc = jo.getString("_rc");
					if ("success".equals(rc)) {
						
						JSONObject container = jo
								.getJSONObject("container");
						
						// 总页数
						totalPage = container.getInt("totalPage");

						JSONArray comments = container.getJSONArray("resultList");
						// optJSONArray gives null when formalReplyList is absent, and then every
						// comment gets an empty reply list.
						JSONArray replies = jo.optJSONArray("formalReplyList");
						JSONObject paperInfo = jo.getJSONObject("paper");
						
						int len = comments.length();
						for(int i = 0; i < len; i++){
							// paper takes pid and title from the response's paper object inside
							// the loop, so it is filled only when the page has at least one
							// comment.
							paper.setPid(paperInfo.getInt("pid"));
							paper.setTitle(paperInfo.getString("title"));
							
							JSONObject comment = comments.getJSONObject(i);
							Comment c = new Comment();
							c.setRid(comment.getInt("rid"));
							c.setUid(comment.getInt("uid"));
							c.setNickName(comment.getString("nickName"));
							c.setHeadImage(comment.getString("headImage"));
							c.setContent(comment.getString("content"));
							// createDate arrives as an object whose time field holds epoch
							// milliseconds.
							c.setCreateDate(new Date(comment.getJSONObject("createDate").getLong("time")));
							
							List<SeriesCommentReply> replyList = new ArrayList<SeriesCommentReply>();
							if(null != replies){
								int le = replies.length();
								for(int j = 0; j < le; j++){
									JSONObject reply = replies.getJSONObject(j);
									int rid = reply.getInt("rid");
									// Replies attach to a comment by matching rid. The whole reply
									// array is scanned for each comment, so n comments and m
									// replies make n×m checks.
									if(rid == c.getRid()){
										SeriesCommentReply scr = new SeriesCommentReply();
										scr.setRid(rid);
										scr.setUid(reply.getInt("uid"));
										scr.setNickName(reply.getString("nickName"));
										scr.setHeadImage(reply.getString("headImage"));
										scr.setContent(reply.getString("content"));
										scr.setCreateDate(new Date(reply.getJSONObject("createDate").getLong("time")));
										
										replyList.add(scr);
									}
								}
								
							}
							c.setReplyList(replyList);
							
							commentsList.add(c);
						}
						// On the first load the adapter is built over commentsList itself, so
						// later appends only need notifyDataSetChanged.
						if (!loadMoreFlag) {
							adapter = new PaperCommentAdapter(ShowCommentsOfPaperActivity.this, commentsList);
							lvComments.setAdapter(adapter);
						} else {
							// Clearing the flag here marks the append as done. The rollback below
							// then runs only when a load-more failed: an error result, a
							// non-success _rc or an exception while parsing.
							loadMoreFlag = false;
							adapter.notifyDataSetChanged();
							lvComments.stopLoadMore();
						}
					}
				} catch (Exception e) {
					CommonUtil.displayToastShort(ShowCommentsOfPaperActivity.this, getString(R.string.http_response_data_exception));
					e.printStackTrace();
				}
			}
			// 加载更多没有成功时停止加载，下次重新加载这一页
			if (loadMoreFlag) {
				loadMoreFlag = false;
				// Undoing the increment lets the next pull request the same page again; for
				// example, a failed page 3 leaves page at 2.
				page--;
				lvComments.stopLoadMore();
			}
		}
	}
	
	/**
	 * 提交评语任务类
	 *
	 */
	private class SubmitCommentTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			// Reuses the dialog created by GetCommentsTask's first load, which onCreate starts
			// before the button can be pressed.
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String url = getString(R.string.url_paper_comment_add);
			List<NameValuePair> para = new ArrayList<NameValuePair>();
			para.add(new BasicNameValuePair("paperReply.pid", pid+""));
			para.add(new BasicNameValuePair("paperReply.content", params[0]));
			String result = ServerUtil.getResponseFromServerByPost(url,
					1, para, "GBK");
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			if ("error".equals(result)) {
				CommonUtil.displayToastShort(ShowCommentsOfPaperActivity.this, getString(R.string.http_request_exception));
			} else {
				try {
					JSONObject jo = new JSONObject(result);
					String rc = jo.getString("_rc");
					if ("success".equals(rc)) {
						JSONObject obj = jo.getJSONObject("paperReply");
						
						Comment c = new Comment();
						c.setUid(obj.getInt("uid"));
						c.setNickName(obj.getString("nickName"));
						c.setHeadImage(ImageUtil.getSmallHeadImageURLByUid(obj.getInt("uid")));
						c.setContent(obj.getString("content"));
						// The response supplies uid, nickname and content. The avatar URL is built
						// from uid, the date is the local time, and rid is not set here.
						c.setCreateDate(new Date());
						
						// The newest comment goes at index 0, and setSelection(0) below scrolls
						// there so the user sees it.
						commentsList.add(0, c);
						if (adapter == null) { // 评语没有加载成功时还没有适配器
							adapter = new PaperCommentAdapter(ShowCommentsOfPaperActivity.this, commentsList);
							lvComments.setAdapter(adapter);
						}
						adapter.notifyDataSetChanged();
						lvComments.setSelection(0);
						CommonUtil.displayToastShort(ShowCommentsOfPaperActivity.this, getString(R.string.http_submit_success));
					}else{
						CommonUtil.displayToastShort(ShowCommentsOfPaperActivity.this, getString(R.string.http_submit_fail));
					}
				} catch (JSONException e) {
					CommonUtil.displayToastShort(ShowCommentsOfPaperActivity.this, getString(R.string.http_response_data_exception));
					e.printStackTrace();
				}
			}
		}
	}
}
