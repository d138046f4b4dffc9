/*
 * Splash screen that checks for an active network and then, after a fixed delay, opens the login
 * screen; with no network it shows a blocking dialog instead. A background thread sleeps and posts
 * a message to loadingHandler, which starts LoginActivity on the main thread. onCreate also
 * cancels a notification whose id arrives in the launching intent, and starts DeleteFileTask to
 * remove message files and their database rows older than three months. onRestart repeats the exit
 * and network checks, so coming back from the network settings screen retries the load.
 */
package cn.quavora.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import cn.quavora.android.db.MsgFileDB;
import cn.quavora.android.login.LoginActivity;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * 加载Activity
 * 
 */
public class LoadActivity extends Activity implements Runnable {

	/**
	 * Delay in milliseconds before the login screen opens; run sleeps for this long.
	 */
	private final static int LOADING_TIME = 2000;
	private AlertDialog m_dialog;
	private TextView tv_loading_tip;
	/**
	 * 加载完成后跳转到登录界面
	 */
	private Handler loadingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Intent intent = new Intent(LoadActivity.this, LoginActivity.class);
			LoadActivity.this.startActivity(intent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		
		// A launch whose boolean extra "exit" is true ends the whole process at once, before any
		// layout or loading work.
		if(getIntent().getBooleanExtra("exit", false)) {
			finish();
			System.exit(0);
		}
		
		setContentView(R.layout.loading_layout);

		tv_loading_tip = (TextView) findViewById(R.id.tv_loading_tip);

		// Without an active network the login screen is never scheduled. The dialog is built in
		// any case, for onRestart, and made non-cancelable so the back key cannot dismiss it.
		m_dialog = new AlertDialog.Builder(this).setTitle("请检查网络是否正常")
					.setMessage("没有找到可用的网络，请确认WLAN、3G、2G至少一项可用使用")
					.setPositiveButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							LoadActivity.this.finish();
						}
					}).setNegativeButton("网络设置", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							tv_loading_tip.setText("正在为您打开网络设置...");
							Intent intent = new Intent(
									android.provider.Settings.ACTION_WIRELESS_SETTINGS);
							LoadActivity.this.startActivity(intent);
							dialog.dismiss();
							tv_loading_tip.setText("");
						}
					}).create();
		m_dialog.setCancelable(false);
		if (checkNetworkInfo() == false) {
			m_dialog.show();
		} else {
			new Thread(this).start();
		}
		
		
		// getInt returns 0 for a missing key, so a notification is cancelled only when a positive
		// id was passed in.
		Bundle bundle = getIntent().getExtras();
		if ( null != bundle ) {
			int nid = bundle.getInt("nid");
			if ( nid > 0 ) {
				NotificationManager manager = (NotificationManager)
					getSystemService(Context.NOTIFICATION_SERVICE);
				manager.cancel(nid);
			}
		}
		
		new DeleteFileTask().execute();
			
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Returning to this activity, for example from the wireless settings screen, rechecks the
		// network and either shows the dialog again or starts a new loading thread.
		if(getIntent().getBooleanExtra("exit", false)) {
			finish();
			System.exit(0);
		}
		if (checkNetworkInfo() == false) {
			m_dialog.show();
		} else {
			new Thread(this).start();
		}
	}
	
	/**
	 * 验证网络
	 */
	public boolean checkNetworkInfo() {
		ConnectivityManager conMan = (ConnectivityManager) 
			getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkinfo = conMan.getActiveNetworkInfo();
		// A null active network means no connection at all; a network that exists but is not
		// available is treated the same.
		if (networkinfo == null || !networkinfo.isAvailable()) {
			return false;
		}
		return true;
	}

	@Override
	public void run() {
		Message msg = loadingHandler.obtainMessage();
		try {
			// If interrupted, the trace is printed and the message is still sent, only earlier.
			Thread.sleep(LOADING_TIME); // 线程暂停2秒，单位毫秒
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		msg.sendToTarget();
	}
	
	/**
	 * AsyncTask类删除三个月前的文件及其记录
	 *
	 */
	private class DeleteFileTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			MsgFileDB mfdb = new MsgFileDB(LoadActivity.this);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Calendar cal = Calendar.getInstance();
			// Going back three months gives the cutoff, which is formatted as yyyy-MM-dd and
			// passed to getListBeforeDate.
			cal.add(Calendar.MONTH, -3);
			String dateStr = sdf.format(cal.getTime());
			List<Map<String, Object>> list = mfdb.getListBeforeDate(dateStr);
			if ( null != list && list.size() > 0 ) {
				int len = list.size();
				for ( int i = 0; i < len; i++ ) {
					Map<String, Object> map = list.get(i);
					String filePath = map.get("file_path").toString();
					File file = new File(filePath);
					// The file is removed only when the path names an existing regular file, but
					// the row below is deleted either way, so records whose file is already gone
					// are still cleared.
					if ( file.isFile() && file.exists() ){
						file.delete();
					}
					
					// fid is read through its string form and parsed as an int before it is
					// widened to the long key.
					long fid = Integer.parseInt(map.get("fid").toString());
					mfdb.deleteByPrimaryKey(fid);
				}
			}
			// The database is closed after the loop, also when no records matched.
			mfdb.close();
			
			return null;
		}
		
	}
}
