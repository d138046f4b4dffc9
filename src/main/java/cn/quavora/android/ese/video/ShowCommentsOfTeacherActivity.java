/*
 * Shows a teacher's comments page by page, attaching to each comment the replies with the same
 * rid. onCreate takes teacherId from the intent extras and starts the first GetCommentsTask.
 * onLoadMore raises the shared page counter and starts another task. The task appends the results
 * to commentsList, or restores the counter when a load-more fails.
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在线教育模块中 查看老师评论
 * 
 */
public class ShowCommentsOfTeacherActivity extends BaseActivity implements RefreshAndLoadMoreListView.RALMListViewListener{

	private RefreshAndLoadMoreListView lvComments;
	/**
	 * Read with Bundle.getInt, which yields 0 when the key is absent.
	 */
	private int teacherId;
	/**
	 * The list the adapter displays; each successful page is appended to it.
	 */
	private List<Comment> commentsList=new ArrayList<Comment>();
	private VideoCommentAdapter adapter;
	private ProgressDialog dialog;
	/**
	 * One-based page number sent with each request; onLoadMore raises it and a failed load-more
	 * lowers it back.
	 */
	private int page=1;
	/**
	 * Stays 0 until the first successful response, which makes any earlier onLoadMore report that
	 * loading is complete.
	 */
	private int totalPage;
	/**
	 * True only while a load-more request is running; it selects the notify path in onPostExecute
	 * and skips the dialog.
	 */
	private boolean loadMoreFlag;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ese_video_comment);
		
		Bundle data=this.getIntent().getExtras();
		teacherId=data.getInt("teacherId");
		
		lvComments=(RefreshAndLoadMoreListView) findViewById(R.id.lv_comment);
		
		lvComments.setPullLoadEnable(true);
		lvComments.setPullRefreshEnable(false);
		lvComments.setRALMListViewListener(this);
		
		// This first load runs with loadMoreFlag false, so the dialog is shown and the adapter is
		// created.
		new GetCommentsTask().execute();
	
	}

	/**
	 * 获取老师评论任务
	 * 
	 * 
	 */
	private class GetCommentsTask extends AsyncTask<Void, Void, String>{

		@Override
		protected void onPreExecute() {
			if(loadMoreFlag==false){
				dialog=ProgressDialog.show(ShowCommentsOfTeacherActivity.this,"请等待", "加载中……", true, true);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			
			String url=getString(R.string.url_teacher_comment);
			List<NameValuePair> para=new ArrayList<NameValuePair>();
			para.add(new BasicNameValuePair("teacherId", teacherId+""));
			para.add(new BasicNameValuePair("page", page+""));
			
			// The result is either the string "error" for a failed request or a JSON body handled
			// in onPostExecute.
			String result=ServerUtil.getResponseFromServerByPost(url, 2, para);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Dismissed up front so failure paths also close it.
			dialog.dismiss();
			if("error".equals(result)){
				CommonUtil.displayToastShort(ShowCommentsOfTeacherActivity.this, getString(R.string.http_request_exception));
			}else{
				// Only JSONException is caught here, so other exceptions thrown while parsing
				// leave this method.
				try {
					
					JSONObject jo=new JSONObject(result);
					String rc=jo.getString("_rc");
					// Any "_rc" other than "success" shows no toast and goes straight to the
					// rollback below.
					if("success".equals(rc)){
						JSONObject container=jo.getJSONObject("container");
						totalPage=container.getInt("totalPage");
						JSONArray ja=container.getJSONArray("resultList");
						// Missing replies give null, and each comment then gets an empty reply
						// list.
						JSONArray replies = jo.optJSONArray("formalReplyList");
						for(int i=0,len=ja.length();i<len;i++){
							JSONObject obj=ja.getJSONObject(i);
							Comment c=new Comment();
							
							c.setRid(obj.getInt("rid"));
							c.setUid(obj.getInt("uid"));
							c.setNickName(obj.getString("nickName"));
							c.setHeadImage(obj.getString("headImage"));
							c.setContent(obj.getString("content"));
							c.setCreateDate(new Date(obj.getJSONObject("createDate").getLong("time")));
							List<SeriesCommentReply> replyList=new ArrayList<SeriesCommentReply>();
							
							if(replies!=null){
								// A full scan of the replies for every comment; for example, 10
								// comments and 20 replies make 200 rid comparisons.
								for(int j=0,le=replies.length();j<le;j++){
									JSONObject reply=replies.getJSONObject(j);
									
									int rid=reply.getInt("rid");
									if(rid==c.getRid()){
										SeriesCommentReply cr=new SeriesCommentReply();
										cr.setRid(rid);
										cr.setUid(reply.getInt("uid"));
										cr.setNickName(reply.getString("nickName"));
										cr.setHeadImage(reply.getString("headImage"));
										cr.setContent(reply.getString("content"));
										cr.setCreateDate(new Date(reply.getJSONObject("createDate").getLong("time")));
										replyList.add(cr);
									}
									
								}
							}
							
							c.setReplyList(replyList);
							commentsList.add(c);
						}
						// The first page creates the adapter; later pages only refresh it.
						if(loadMoreFlag==false){
							adapter=new VideoCommentAdapter(ShowCommentsOfTeacherActivity.this, commentsList);
							lvComments.setAdapter(adapter);
						}else{
							loadMoreFlag=false;
							adapter.notifyDataSetChanged();
							lvComments.stopLoadMore();
						}
						// Skips the rollback so the advanced page stands.
						return;
					}
					
				} catch (JSONException e) {
					CommonUtil.displayToastShort(ShowCommentsOfTeacherActivity.this, getString(R.string.http_response_data_exception));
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
		// Ignored while a load-more is pending; a page beyond totalPage ends with the completion
		// toast and no request.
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
