/*
 * Shows the list of messages the user has sent. onCreate sets the title from the "funcName" extra,
 * wires the back button and starts GetMsgHaveSendListTask. That task posts the page number to the
 * server on a background thread. Back on the UI thread it turns each JSON record into a Map,
 * appends it to msgHaveSendList and binds that list to the ListView through OutBoxMessageAdapter.
 * The progress dialog opens in onPreExecute and closes at the start of onPostExecute. A
 * non-success status or any parsing error closes the activity with an error toast.
 */
package cn.quavora.android.message;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import cn.quavora.android.R;
import cn.quavora.android.custom_widget.OutBoxMessageAdapter;
import cn.quavora.android.extended.activity.JxtBaseActivity;
import cn.quavora.android.utils.CommonUtil;
import cn.quavora.android.utils.DateUtil;
import cn.quavora.android.utils.InitTopInc;
import cn.quavora.android.utils.ServerResultUtil;
import cn.quavora.android.utils.ServerUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class OutBoxActivity extends JxtBaseActivity implements View.OnClickListener
{
	//声明控件
	private Button                     btn_back;               //返回按钮
	private ListView                   lv_out_message_list;    //消息发件箱列表控件
	private ProgressDialog             m_dialog;               //提示progress对话框
	private OutBoxMessageAdapter       adapter;                //消息发件箱列表适配器
	
	/**
	 * Sent as the "page" request parameter in doInBackground.
	 */
	private int page=1;  //翻页参数
	
	/**
	 * Filled by onPostExecute and handed whole to the adapter; entries are only appended, so
	 * running the task again would add to the rows already held.
	 */
	private List<Map<String,Object>> msgHaveSendList = new ArrayList<Map<String,Object>>();  //消息发件箱列表集合
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		/**加载已发送布局*/
		setContentView(R.layout.out_box_layout);
		
		/**
		 * 设置当前Activity并初始化顶部标题信息
		 */
		super.setCurrentActivity(this); 
		InitTopInc init= new InitTopInc(this);
		// Requires the launching Intent to carry extras with a "funcName" string; if getExtras()
		// returned null this line would throw. TeaMsgActivity passes "查看已发送" here.
		init.initTopIncInfo(this.getIntent().getExtras().getString("funcName"));
		
        //获取控件
		lv_out_message_list = (ListView)this.findViewById(R.id.lv_out_message_list);
		btn_back = (Button)findViewById(R.id.btn_back);

		//事件绑定
		btn_back.setOnClickListener(this);
		
		//获取消息发件箱列表数据
		new GetMsgHaveSendListTask().execute();
	}

	@Override
	public void onClick(View view) 
	{
		// An identity comparison is enough because this activity registers itself as listener only
		// on btn_back.
		if(view == btn_back)
		{
			this.finish();
		}
	}
	
	/**
     * 调用服务器接口获取消息发件箱列表数据
     */
	private class GetMsgHaveSendListTask extends AsyncTask<String, Integer, String>
	{
		@Override
		protected void onPreExecute() 
		{
			// Kept in the m_dialog field so that onPostExecute, which runs later on the UI thread,
			// can dismiss it.
			m_dialog = ProgressDialog.show(OutBoxActivity.this, "请等待", "加载中");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg0) 
		{
			//声明调用Jxt服务器接口需要传递的参数
			List<NameValuePair> par = new ArrayList<NameValuePair>();
			par.add(new BasicNameValuePair("page",String.valueOf(page)));
			//调用Jxt服务器接口获取返回数据
			return ServerUtil.getResponseFromServerByPost("http://school-portal.example/jxlx/android/message/msgHaveSended.action",par);
		}

		@Override
		protected void onPostExecute(String result) 
		{
			// Dismissed before any parsing, so the dialog closes even when the JSON handling below
			// throws.
			m_dialog.dismiss();
			try 
			{
				/**处理服务器返回的JSON数据*/
				JSONObject jo = new JSONObject(result);
				/**
				 * 服务器通讯出现问题时由ServerResultUtil处理,
				 * 返回true表示已处理，返回false则未处理
				 */
				boolean dealedFlag = ServerResultUtil.resultDeal(jo,OutBoxActivity.this,null);	    		
				if(!dealedFlag)
				{	
					/**服务器返回的"_rc"(状态码)，为success，表示服务器返回正常*/
					if(jo.getString("_rc").equals("success"))
					{
						//获取消息发件箱列表
						JSONArray  ja = jo.optJSONArray("rs_list");
		    			// If "rs_list" is absent, optJSONArray returns null and length() throws;
		    			// the catch below then closes the activity.
		    			int  len = ja.length();
		    			for(int i=0; i<len; i++) 
		    			{
		    				JSONObject  obj = ja.getJSONObject(i);
			    			/**
			    			 * 发件箱列表中的时间处理
			    			 * 将服务返回的毫秒时间转换为yyyy-MM-dd HH:mm格式
			    			 */
			    			Calendar cal=Calendar.getInstance();
			    			// "createdate" must be an object whose "time" field holds epoch
			    			// milliseconds as a string; Calendar interprets it in the device's
			    			// default time zone before it is formatted.
			    			cal.setTimeInMillis(Long.parseLong(obj.getJSONObject("createdate").getString("time")));
			    			String  dateString = DateUtil.format(cal.getTime(), "yyyy-MM-dd HH:mm");
		    				 //组建每一条消息通知的Map
		    			    Map<String,Object> msgMap = new HashMap<String,Object>();
		    			    msgMap.put("msgId", obj.getInt("msgid"));
		    			    msgMap.put("createdate", dateString);
		    			    msgMap.put("destInfo", obj.getString("dest_info"));
		    			    boolean hasFile = false;  //首先认为消息中不包含文件数据
		    			    JSONArray  arr = obj.optJSONArray("file_list");
		    			    String  content = obj.getString("content");
		    			    
		    			    /**获取文件数据*/
		    				if(arr != null && arr.length() != 0)
		    				{
		    					hasFile = true;  //消息中包含文件数据
		    					// Only the first entry of file_list is read; any further
		    					// attachments are not put into the map.
		    					JSONObject  fileObj = arr.getJSONObject(0);
		    					/**将文件数据放入Map中，用于点击后的显示*/
		    					msgMap.put("fileId", fileObj.getInt("file_id"));
		    					msgMap.put("fileType", fileObj.getInt("file_type"));
		    					msgMap.put("filePath", fileObj.getString("file_path"));
		    					msgMap.put("fileName", fileObj.getString("file_name"));
		    					msgMap.put("fileTimeLong", fileObj.getString("file_time_long"));
		    					/**消息内容过滤*/
		    					if(fileObj.getInt("file_type") == 1)
		    					{
		    						/**去除消息中语音附件的附加字样*/
		    						String  replaceStr = OutBoxActivity.this.getResources().getString(R.string.str_send_voice_message_content_add);
		    						// String.replace removes every occurrence, not just the first.
		    						content = content.replace(replaceStr, "");
		    					}
		    					else if(fileObj.getInt("file_type") == 2) 
		    					{
		    						/**去除消息中图片附件的附加字样(含括号及不含括号两种形式)*/
		    						String  replaceStr = OutBoxActivity.this.getResources().getString(R.string.str_send_image_message_content_add);
		    						// The parenthesised form is removed first. For content
		    						// "hi(X)", removing X first would leave "hi()", while this
		    						// order yields "hi".
		    						content = content.replace("("+replaceStr+")", "");
		    						content = content.replace(replaceStr, "");
		    					}
		    				}
		    				
		    				msgMap.put("msgContent", content);
		    				// True only when file_list exists and has at least one entry; the
		    				// file* keys are present in the map exactly when this is true.
		    				msgMap.put("hasFile",hasFile);
			    			msgHaveSendList.add(msgMap);
		    			}
	    				
		    			//给消息发件箱列表加载数据
		    			adapter = new OutBoxMessageAdapter(OutBoxActivity.this,msgHaveSendList);
			    		// A new adapter is built over the whole list each time the task completes.
			    		lv_out_message_list.setAdapter(adapter);
			    		//判断是否有数据显示
			    		if(msgHaveSendList.size() == 0)
			    		{
			    			// The empty list is still bound; the toast only explains the blank
			    			// screen.
			    			CommonUtil.displayToastShort(OutBoxActivity.this,OutBoxActivity.this.getResources().getString(R.string.str_application_have_no_data));
			    		}
					}
					else
					{
						// Any "_rc" other than "success" is treated like an exception: the
						// activity is closed and a generic error toast is shown.
						OutBoxActivity.this.finish();
						CommonUtil.displayToastShort(OutBoxActivity.this,OutBoxActivity.this.getResources().getString(R.string.str_application_exception));
					}
				}
			} 
			catch (Exception e) 
			{
				// Catches JSON errors, missing keys, number-format failures on the timestamp and
				// null-pointer failures, and handles them all the same way.
				OutBoxActivity.this.finish();
				CommonUtil.displayToastShort(OutBoxActivity.this,OutBoxActivity.this.getResources().getString(R.string.str_application_exception));
			}
			super.onPostExecute(result);
		}
	}
}
