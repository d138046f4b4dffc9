/*
 * Checks for a newer build of the app and, if the user agrees, downloads and opens it.
 * checkNewVersion reads the installed versionCode, fetches a JSON array from a URL in a string
 * resource, stores the first entry's fields and posts a message to the handler built in the
 * constructor. The handler shows the update dialog. Accepting it starts a worker thread that runs
 * getDataSource and posts either a finish code or an error code, which the handler turns into an
 * install prompt or a toast. The version fields, pdialog and tempApkFile are shared by the calling
 * thread, the worker and the handler.
 */
package cn.quavora.android.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.Toast;

import cn.quavora.android.R;
import cn.quavora.android.update.NetworkTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONArray;

public class VersionUpdate {

	/**
	 * 获取到了版本信息
	 */
	private static final int GETTED_VERSION_INFO = 0X00000001;

	/**
	 * 文件下载完毕
	 */
	private static final int FILE_DOWNLOAD_FINISH = 0X00000002;

	/**
	 * 连接超时
	 */
	private static final int CONNECTION_TIMEOUT = 0X00000003;
	
	/**
	 * 读取数据超时
	 */
	private static final int READ_TIMEOUT = 0X00000004;
	
	
	/**
	 * 连接拒绝异常
	 */
	private static final int CONNECTION_REFUSE_EXCEPTION = 0X00000005;
	
	/**
	 * 读取数据异常
	 */
	private static final int READ_DATA_EXCEPTION = 0X00000006;
	
	/**
	 * 版本号
	 */
	private int version;

	/**
	 * 网络最新版本号
	 */
	private int newVersion;

	/**
	 * 网络最新版本名称
	 */
	private String newVersionName;

	/**
	 * 网络apk下载地址
	 */
	private String newApkUrl;

	/**
	 * 软件更新时 Handler 接受的信息
	 */
	private Handler handler;

	/**
	 * 所处的Activity
	 */
	private Context context;

	/**
	 * 下载的apk名称
	 */
	private String newApkName;

	/**
	 * Set when a download starts and dismissed by every download result case; it stays null until
	 * the first download, hence the null checks.
	 */
	ProgressDialog pdialog = null;

	/**
	 * Resolved once when the object is created, because field initializers run before the
	 * constructor body; the APK is written straight into this directory.
	 */
	private final String tempApkFilePath = Environment
			.getExternalStorageDirectory().getPath();

	/**
	 * Written by getDataSource on the worker thread, then read by the install and discard buttons
	 * of the finish dialog.
	 */
	private File tempApkFile;
	
	/**
	 * 
	 * 版本更新内容
	 */
	private String changelog;

	/**
	 * 构造函数
	 * 
	 * @param context
	 *            VersionUpdate 所处于的Activity
	 */
	public VersionUpdate(Context context) {

		this.context = context;
		// The handler must exist before checkNewVersion, which always posts to it.
		initHandler();
	}

	/**
	 * 初始化Hanlder
	 */
	private void initHandler() {

		// A Handler built with no arguments binds to the Looper of the thread running the
		// constructor, so codes posted by the download thread are handled there and can safely
		// drive dialogs.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {

				case GETTED_VERSION_INFO:

					// Only a strictly larger remote verCode opens the prompt; an equal or lower
					// one ends silently. For example, installed 12 with remote 13 shows the
					// dialog, while remote 12 does nothing.
					if (version < newVersion) {
						// 创建对话框提示是否更新最新版本
						String updateTipMessage = "发现新版本(" + newVersionName + ")";
						// optString returns an empty string when changelog is absent, so the extra
						// paragraph is added only when it has non-blank text.
						if(changelog!=null&&!changelog.trim().equals("")) {
							updateTipMessage += "\n\n" + changelog;
						}
						updateTipMessage += "\n\n更新到最新版本吗?";
						
						Dialog dialog = new AlertDialog.Builder(context)
								.setTitle("检查更新")
								.setMessage(updateTipMessage)
								.setPositiveButton(
										"更新",
										new DialogInterface.OnClickListener() {

											public void onClick(
													DialogInterface dialog,
													int which) {
												// The APK is saved to external storage, so without
												// mounted media no download is tried and only a
												// toast appears.
												if (!Environment
														.getExternalStorageState()
														.equals(
																Environment.MEDIA_MOUNTED)) {

													Toast
															.makeText(
																	context,
																	R.string.str_application_sd_not_use,
																	Toast.LENGTH_SHORT)
															.show();
												} else {

													pdialog = ProgressDialog
															.show(
																	context,
																	"请等待...",
																	"文件下载中...");
													// The download runs off the handler's thread and
													// reports back only through message codes; it never
													// touches the UI itself.
													new Thread(new Runnable() {

														public void run() {

															String downloadApkUrl = newApkUrl;
															try {

																getDataSource(downloadApkUrl);
																Message msg = new Message();
																msg.what = FILE_DOWNLOAD_FINISH;
																handler
																		.sendMessage(msg);
															} catch (ConnectTimeoutException e) {

																Message msg = new Message();
																msg.what = CONNECTION_TIMEOUT;
																handler
																		.sendMessage(msg);
															
															}catch(SocketTimeoutException e) {
																
																Message msg = new Message();
																msg.what = READ_TIMEOUT;
																handler
																		.sendMessage(msg);
															}
															catch (HttpHostConnectException e){
																
																
																Message msg = new Message();
																msg.what = CONNECTION_REFUSE_EXCEPTION;
																handler.sendMessage(msg);
															}
															catch (Exception e) {

																// Catch clauses are tried in order, so this one
																// takes everything the three above do not. That
																// includes the IOException for a bad name or a
																// non-network URL and the null-stream
																// RuntimeException from getDataSource.
																Message msg = new Message();
																msg.what = READ_DATA_EXCEPTION;
																handler
																		.sendMessage(msg);
															}
														}
													}).start();
												}
											}
										})
								.setNegativeButton(
										"不更新",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												/* 取消dialog */
												dialog.dismiss();
											}
										}).create();// 创建

							/* 显示对话框 */
							dialog.show();
						}
						break;

				case FILE_DOWNLOAD_FINISH:
					
					if (pdialog != null)
						pdialog.dismiss();

					new AlertDialog.Builder(context)
							.setTitle("检查更新")
							.setMessage("文件下载完毕，是否要立即安装?")
							.setPositiveButton(
									"安装新版本",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {

											// openFile fires a view intent with the APK MIME type
											// for the saved file.
											openFile(tempApkFile);
											dialog.dismiss();
										}
									})
							.setNegativeButton(
									"不安装",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Declining removes the downloaded file so it does not
											// stay in storage.
											tempApkFile.delete();
											dialog.dismiss();
										}
									}).show();

					break;

					
				case CONNECTION_TIMEOUT :
					if (pdialog != null)
						pdialog.dismiss();
					Toast.makeText(context, 
							R.string.str_application_connection_timeout,
							Toast.LENGTH_SHORT).show();
					break;
					
				case READ_TIMEOUT :
					if(pdialog!=null)
						pdialog.dismiss();
					Toast.makeText(context, 
							R.string.str_application_read_timeout, 
							Toast.LENGTH_SHORT).show();
					break;
				case CONNECTION_REFUSE_EXCEPTION :
					if(pdialog!=null) {
						pdialog.dismiss();
					}
					Toast.makeText(context, 
							R.string.str_application_connection_refuse_exception, 
							Toast.LENGTH_SHORT).show();
					break;
				case READ_DATA_EXCEPTION :
					if(pdialog!=null)
						pdialog.dismiss();
					Toast.makeText(context, 
							R.string.str_application_read_data_exception, 
							Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * 获取版本信息
	 * 
	 * @param context
	 *            Context 设备上下文
	 */
	private void getAppVersionCode(Context context) {

		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			version = pi.versionCode;
		} catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);
			// If the package lookup fails, the installed version is taken as 1, so any remote
			// verCode above 1 offers an update.
			version = 1;
		}
	}

	/**
	 * 取得新版本类信息
	 */
	public void checkNewVersion() {

		// The network request runs on the calling thread; only the handling of its result goes
		// through the handler.
		getAppVersionCode(context);
		String versionInfoUrl = context
				.getString(R.string.str_application_apk_version_info_url);
		String versionInfo = null;
		Message msg = new Message();
		try {

			versionInfo = NetworkTool.getContent(versionInfoUrl);
			// what is set only after the fetch returns. If getContent throws, the message keeps
			// what 0, falls to the default case and nothing is shown.
			msg.what = GETTED_VERSION_INFO;
			JSONArray jsonVersion = new JSONArray(versionInfo);
			newVersion = jsonVersion.getJSONObject(0).getInt("verCode");
			newVersionName = jsonVersion.getJSONObject(0).getString("verName");
			newApkUrl = jsonVersion.getJSONObject(0).getString("apkUrl");
			newApkName = jsonVersion.getJSONObject(0).getString("apkname");
			// All five fields come from the first array element; getInt and getString throw on a
			// missing key, while changelog is optional.
			changelog = jsonVersion.getJSONObject(0).optString("changelog");
		} catch (Exception e) {
		} finally {
			// Sent from finally so the handler is reached whether or not parsing succeeded.
			handler.sendMessage(msg);
		}
	}

	/**
	 * 获取最新发布apk文件
	 * 
	 * @param strPath
	 *            String 最新发布apk文件的url
	 */
	private void getDataSource(String strPath) throws java.io.IOException {

		// URLs that are not http or https are refused with an IOException, which the worker
		// reports as a read-data error.
		if (URLUtil.isNetworkUrl(strPath)) {
			URL myURL = new URL(strPath);
			URLConnection conn = myURL.openConnection();
			// The connection has 3 seconds to open and each read 5 seconds to return data; going
			// past either throws a timeout that the worker turns into a toast.
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(5000);
			conn.connect();
			InputStream is = conn.getInputStream();

			if (is == null) {
				Log.d("tag", "error");
				throw new RuntimeException("stream is null");
			}
			tempApkFile = new File(tempApkFilePath, newApkName);
			// The name comes from the server's JSON, so the resolved path must stay inside the
			// storage directory before any file is created. The stream is closed before the name
			// is refused.
			if (!isInsideDirectory(new File(tempApkFilePath), tempApkFile)) {
				try {
					is.close();
				} catch (Exception ex) {
				}
				throw new IOException("invalid apk name: " + newApkName);
			}
			tempApkFile.createNewFile();

			FileOutputStream fos = new FileOutputStream(tempApkFile);
			byte buf[] = new byte[256];

			// Copies in 256-byte chunks until read returns -1 at end of stream; a zero return also
			// ends the loop.
			do {
				int numread = is.read(buf);

				if (numread <= 0) {
					break;
				}

				fos.write(buf, 0, numread);
			} while (true);

			try {

				is.close();
			} catch (Exception ex) {
			}
		} else {
			Log.d("Tag", "error");
			throw new IOException("not a network url: " + strPath);
		}
	}

	/**
	 * 判断文件是否位于指定目录之下
	 * 
	 * @param base
	 *            File 目录
	 * @param file
	 *            File 文件
	 * @return boolean 是否位于目录之下
	 */
	private static boolean isInsideDirectory(File base, File file) throws IOException {

		String basePath = base.getCanonicalPath();
		// The trailing separator stops a sibling such as /sdcard2 from passing as inside /sdcard.
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		// Canonical paths resolve .. and links. For example, base /storage/emulated/0 with name
		// ../x.apk resolves to /storage/emulated/x.apk, which lacks the prefix
		// /storage/emulated/0/, so the result is false.
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * 打开下载的文件
	 * 
	 * @param f
	 *            File 下载文件的路径
	 */
	private void openFile(File f) {

		Intent intent = new Intent();
		// Needed because the context may not be an Activity, and starting an activity from a
		// non-Activity context requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);// 启动相应类型的应用程序
		String type = getMIMEType(f);
		intent.setDataAndType(Uri.fromFile(f), type);// 调用对应类型进行处理
		context.startActivity(intent);
	}

	/**
	 * 取值MIME类型
	 * 
	 * @param f
	 *            File 下载文件的路径
	 * @return String 类型字符串
	 */
	private String getMIMEType(File f) {

		String type = "";
		String fName = f.getName();
		// Takes the text after the last dot in lower case, so "App.APK" gives "apk". A name with
		// no dot gives lastIndexOf -1, so the whole name is used.
		String end = fName
				.substring(fName.lastIndexOf(".") + 1, fName.length())
				.toLowerCase();

		if (end.equals("ma") || end.equals("mp") || end.equals("mid")
				|| end.equals("xmf") || end.equals("ogg") || end.equals("wav")) {
			type = "audio";
		} else if (end.equals("gp") || end.equals("mp")) {
			type = "video";
		} else if (end.equals("jpg") || end.equals("gif") || end.equals("png")
				|| end.equals("jpeg") || end.equals("bmp")) {
			type = "image";
		} else if (end.equals("apk")) {
			type = "application/vnd.android.package-archive";
		} else {
			type = "*";
		}

		if (!end.equals("apk")) {
			type += "/*";
		}

		return type;
	}

}
