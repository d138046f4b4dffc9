/*
 * Runs a background polling loop that asks a server for the current user's newest message and
 * posts a status-bar notification when that message has not been shown before. onStart starts two
 * self-rescheduling chains: one refreshes the polling interval every hour, the other polls for
 * messages every time seconds. Each chain does its HTTP work on a fresh thread, then posts to a
 * Handler created on the thread that called onStart, and that Handler starts another thread when
 * the delay ends. Both chains stop rescheduling once onDestroy sets destroyed.
 */
package cn.quavora.android.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import cn.quavora.android.LoadActivity;
import cn.quavora.android.R;
import cn.quavora.android.db.MsgReceivedHisDB;
import cn.quavora.android.message.InBoxActivity;
import cn.quavora.android.utils.UserSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifyService extends Service {
	
	/**
	 * Every notification uses this one id, so a newer message replaces the previous notification
	 * instead of stacking. It is also passed to the opened activity as nid.
	 */
	public final static int NID=100; // Notification id
	/**
	 * Polling interval in seconds; 600 gives 1000*600 = 600000 ms, which is ten minutes. The
	 * server may replace it, and a value of 0 or less stops the message chain.
	 */
	private int time=600;
	/**
	 * Set only in onCreate from the session. While it is 0, the message task skips the request but
	 * keeps rescheduling.
	 */
	private long webId;
	private Handler getTimeHandler;
	private Handler getNotifyHandler;
	/**
	 * Written by onDestroy and read by the worker threads just before they reschedule.
	 */
	private volatile boolean destroyed;
	private Runnable getTimeTask = new Runnable() { // 获得发送获取通知时间间隔的线程
		@Override
		public void run() {
			String url = "http://notify.example/app/android/message/gettimes.action";
			String result = sendHttpRequest(url, null);
			// sendHttpRequest returns "error" on any failure, and in that case the previous
			// interval is kept.
			if (!"error".equals(result)) {
				try {
					JSONObject jo = new JSONObject(result);
					if ("success".equals(jo.getString("_rc"))) {
						// optInt yields 0 when times is missing, which ends the message polling
						// loop at its next reschedule check.
						time=jo.optInt("times");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (!destroyed) {
				// 1000*60*60 = 3600000 ms, so the interval is refreshed once an hour.
				getTimeHandler.postDelayed(new Runnable() { // 到时在新线程中再次获取
					public void run() {
						new Thread(getTimeTask).start();
					}
				}, 1000*60*60);
			}
		}
	};
	private Runnable getNotifyTask = new Runnable() { // 获取通知的线程
		@Override
		public void run() {
			if(webId>0){
				String url="http://notify.example/app/android/message/getmsgbywebid.action";
				List<NameValuePair> para = new ArrayList<NameValuePair>();
				para.add(new BasicNameValuePair("webId", webId + ""));
				String result=sendHttpRequest(url, para);
				if(!"error".equals(result)){
					try {
						JSONObject jo = new JSONObject(result);
						if ("success".equals(jo.getString("_rc"))) {
							// optLong gives 0 for a missing msgId, and only positive ids are
							// treated as a message.
							long mid = jo.optLong("msgId");
							if(mid>0){
								Context context=NotifyService.this.getApplicationContext();
								MsgReceivedHisDB db = new MsgReceivedHisDB(context);
								// A null row means this message id has not yet been notified for
								// this user. The insert below records it, so later polls that
								// return the same message show nothing.
								Map<String, Object> map = db.selectByPrimaryKey(mid, webId);
								if (map == null) {
									Notification notification = new Notification(); // 生成Notification对象
									notification.icon = R.drawable.icon_launcher; // 指定图标
									notification.tickerText = "您有一条来自家校通的新通知"; // 状态栏的显示的信息
									Intent notificationIntent;
									// A running app opens the inbox directly; otherwise the
									// notification goes through LoadActivity. Both intents carry
									// nid.
									if (isAppRunning()) {
										Bundle bundle = new Bundle(); // 创建Bundle对象
										bundle.putString("funcName", "收件箱");
										bundle.putInt("nid", NID); // 以k-v的形式保存nid
										notificationIntent = new Intent(context,
												InBoxActivity.class); // 生成通知跳转页面的Intent对象
										notificationIntent.putExtras(bundle);
									} else {
										Bundle bundle = new Bundle();
										bundle.putInt("nid", NID);
										notificationIntent = new Intent(context,LoadActivity.class); // 生成通知跳转页面的Intent对象
										notificationIntent.putExtras(bundle);
									}
									// FLAG_UPDATE_CURRENT with request code 0 makes repeated
									// notifications reuse one PendingIntent and refresh its
									// extras.
									PendingIntent contentIntent = PendingIntent
											.getActivity(context, 0, notificationIntent,
													PendingIntent.FLAG_UPDATE_CURRENT); // 生成通知跳转页面Intent的PendingIntent对象
									notification = Notification.Builder.recoverBuilder(context, notification).setContentTitle("家校通通知")
											.setContentText("您有一条新消息，请点击查看").setContentIntent(contentIntent).build(); // 通知具体信息
									NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
									notificationManager.notify(NID, notification);
									db.insert(mid, webId);
								}
								db.close();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			// The interval is read at reschedule time, so a value fetched by the time task applies
			// from the next poll.
			if(time>0 && !destroyed){
				getNotifyHandler.postDelayed(new Runnable() { // 到时在新线程中再次查询
					public void run() {
						new Thread(getNotifyTask).start();
					}
				}, 1000*time);
			}
		}
	};

	@Override
	public void onCreate() {
		if(UserSession.userAccount!=null){
			webId=UserSession.userAccount.getId();
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// The handlers exist only after a first start, so repeated starts do not create extra
		// polling chains.
		if (getTimeHandler != null) { // 已在查询，再次启动时不再开启新的查询
			return;
		}
		getTimeHandler=new Handler();
		new Thread(getTimeTask).start();
		
		getNotifyHandler=new Handler();
		new Thread(getNotifyTask).start();
	}
	
	@Override
	public void onDestroy() {
		// Pending delayed starts are removed below. A worker that is already running sees this
		// flag and does not post again.
		destroyed = true;
		if (getTimeHandler != null) {
			getTimeHandler.removeCallbacksAndMessages(null);
			getNotifyHandler.removeCallbacksAndMessages(null);
		}
	}
	
	/**
	 * 检测当前应用是否在运行
	 */
	private boolean isAppRunning(){
		boolean result=false;
		String packageName=getPackageName();
		ActivityManager am=(ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// A task counts as this app if either its top or its base activity belongs to this
		// package; at most 100 tasks are checked.
		List<RunningTaskInfo> list=am.getRunningTasks(100);
		for(RunningTaskInfo info:list){
			if(info.topActivity.getPackageName().equals(packageName) 
    				|| info.baseActivity.getPackageName().equals(packageName)){
    				result=true;
    				break;    			
			}
		}
		return result;
	}
	
	/**
	 * 发送HttpPost请求
	 */
	private String sendHttpRequest(String uriString,List<NameValuePair> para){
		// Returns the response body on HTTP 200. For any other status code and for any exception
		// it returns the string "error", which callers compare against. Timeouts are 8 s to
		// connect and 10 s per read.
		String result = "";
		HttpClient httpClient = new DefaultHttpClient();
		HttpParams httpParams = httpClient.getParams();
		// 联接超时
		HttpConnectionParams.setConnectionTimeout(httpParams, 8000);
		// 数据访问超时
		HttpConnectionParams.setSoTimeout(httpParams, 10000);
		HttpPost httpPost = new HttpPost(uriString);
		
		try {
			// A null parameter list sends the POST with no body.
			if(para!=null){
				httpPost.setEntity(new UrlEncodedFormEntity(para, HTTP.UTF_8));
			}
			HttpResponse response = httpClient.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				result = EntityUtils.toString(response.getEntity());
			} else {
				result = "error";
			}
		} catch (Exception e) {
			result = "error";
			e.printStackTrace();
		}
		
		return result;
	}
	
}
