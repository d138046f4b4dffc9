/*
 * Shows a video series' comments page by page, with the replies to each comment, and has no
 * posting. onCreate reads seriesId from the intent and starts the first GetCommentsTask.
 * onLoadMore advances the shared page counter and starts another task. The task appends the
 * results to commentsList, or rolls the page back if a load-more fails.
 */
package cn.quavora.android.ese.video;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;

import cn.quavora.android.R;
import cn.quavora.android.custom_widget.RefreshAndLoadMoreListView;
import cn.quavora.android.custom_widget.VideoCommentAdapter;
import cn.quavora.android.entity.Comment;
import cn.quavora.android.entity.SeriesCommentReply;
import cn.quavora.android.extended.activity.BaseActivity;
import cn.quavora.android.utils.CommonUtil;
import cn.quavora.android.utils.ServerUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 在线教育模块中查看视频系列评论留言
 * 
 */
public class ShowCommentsOfSeriesActivity extends BaseActivity implements RefreshAndLoadMoreListView.RALMListViewListener{

	private RefreshAndLoadMoreListView lvComments;
	private String seriesId;
	private String seriesName;
	/**
	 * One-based page number; raised by onLoadMore and lowered again when a load-more fails.
	 */
	private int page=1;
	/**
	 * Taken from the last successful response. It stays 0 before the first success, so load-more
	 * then reports completion.
	 */
	private int totalPage;
	/**
	 * Marks a load-more in progress. It suppresses the dialog and a second concurrent request, and
	 * makes onPostExecute notify the adapter rather than replace it.
	 */
	private boolean loadMoreFlag;
	/**
	 * Grows by one page per successful fetch; the adapter wraps this same list.
	 */
	private List<Comment> commentsList=new ArrayList<Comment>();
	private VideoCommentAdapter adapter;
	private ProgressDialog dialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ese_video_comment);
		lvComments=(RefreshAndLoadMoreListView) findViewById(R.id.lv_comment);
		//从Intent中取出seriesId
		seriesId=this.getIntent().getStringExtra("seriesId");
		seriesName=this.getIntent().getStringExtra("seriesName");
		
		lvComments.setPullRefreshEnable(false);
		lvComments.setPullLoadEnable(true);
		lvComments.setRALMListViewListener(this);
		
		// The first fetch, with loadMoreFlag false, shows a dialog and creates the adapter.
		new GetCommentsTask().execute();
	}

	/**
	 * 获取视频系列评论留言
	 * 
	 * 
	 */
	private class GetCommentsTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			if (loadMoreFlag == false) {
				dialog = ProgressDialog.show(ShowCommentsOfSeriesActivity.this, "请等待",
						"加载中……", true, true);
			}
		}

		@Override
		protected String doInBackground(Void... arg0) {
			String url = getString(R.string.url_series_comment);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// 设置请求的视频系列id
			params.add(new BasicNameValuePair("seriesId", seriesId + ""));
			// 设置请求的页码
			params.add(new BasicNameValuePair("page", page + ""));

			String result = ServerUtil.getResponseFromServerByPost(url,
					2, params);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Closed first so every outcome below leaves no dialog open.
			dialog.dismiss();
			//请求失败
			if("error".equals(result)){
				CommonUtil.displayToastShort(ShowCommentsOfSeriesActivity.this, getString(R.string.http_request_exception));
			}else{
				//请求成功
				try {
					
					JSONObject jo = new JSONObject(result);
					String rc = jo.getString("_rc");
					if("success".equals(rc)){
						JSONObject container = jo.getJSONObject("container");
						totalPage=container.getInt("totalPage");
						JSONArray comments = container.getJSONArray("resultList");
						// Replies are read from the top level; if they are absent, each comment
						// gets an empty reply list.
						JSONArray replies = jo.optJSONArray("formalReplyList");
						for(int i=0,len=comments.length();i<len;i++){
							JSONObject comment=comments.getJSONObject(i);
							Comment c=new Comment();
							
							c.setRid(comment.getInt("rid"));
							c.setUid(comment.getInt("uid"));
							c.setNickName(comment.getString("nickName"));
							c.setHeadImage(comment.getString("headImage"));
							c.setContent(comment.getString("content"));
							c.setCreateDate(new Date(comment.getJSONObject("createDate").getLong("time")));
							
							List<SeriesCommentReply> replyList=new ArrayList<SeriesCommentReply>();
							
							if(replies!=null){
								// Every reply is checked against each comment's rid, so one reply
								// array is shared by all comments on the page.
								for(int j=0,le=replies.length();j<le;j++){
									JSONObject reply = replies.getJSONObject(j);
									
									int rid=reply.getInt("rid");
									if(rid==c.getRid()){
										SeriesCommentReply scr=new SeriesCommentReply();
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
						// The first page creates and attaches the adapter; later pages only
						// refresh it and end the load-more footer.
						if(loadMoreFlag==false){
							adapter=new VideoCommentAdapter(ShowCommentsOfSeriesActivity.this, commentsList);
							lvComments.setAdapter(adapter);
						}else{
							loadMoreFlag=false;
							adapter.notifyDataSetChanged();
							lvComments.stopLoadMore();
						}
						// Only a "success" _rc gets here.
						return;
					}
					// 服务器没有返回成功
					CommonUtil.displayToastShort(ShowCommentsOfSeriesActivity.this, getString(R.string.http_response_data_exception));
				} catch (Exception e) {
					CommonUtil.displayToastShort(ShowCommentsOfSeriesActivity.this, getString(R.string.http_response_data_exception));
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

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {
		// Runs only when no load-more is pending; once the page passes totalPage it shows the
		// completion toast instead of requesting.
		if(loadMoreFlag==false){
			page++;
			if(page>totalPage){
				CommonUtil.displayToastShort(this, getString(R.string.http_load_completed));
				lvComments.stopLoadMore();
			}else{
				loadMoreFlag=true;
				new GetCommentsTask().execute();
			}
		}
		
	}

}
