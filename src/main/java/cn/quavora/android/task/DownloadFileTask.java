/*
 * Downloads one file to external storage in the background, optionally behind a progress dialog
 * the user can cancel, then acts on the file by type. Type 1 is recorded in the message-file table
 * and played as audio; type 2 is recorded and opened in an image viewer. doInBackground reduces
 * every outcome to one of the RC codes, and onPostExecute turns that code into the follow-up
 * action or a toast. A null path or file name falls back to a temp folder or temp.tmp.
 */
package cn.quavora.android.task;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import cn.quavora.android.R;
import cn.quavora.android.db.MsgFileDB;
import cn.quavora.android.utils.CommonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadFileTask extends AsyncTask<String, Integer, Integer> {
	
	/**
	 * Result codes passed from doInBackground to onPostExecute. RC_CANCELLED has no case of its
	 * own there, so a cancelled download ends without a message.
	 */
	private final static int RC_SUCCESS=0;
	private final static int RC_SD_UNAVAILABLE=1;
	private final static int RC_URL_UNAVAILABLE=2;
	private final static int RC_EXCEPTION=3;
	private final static int RC_CANCELLED=4;
	
	private boolean showProgress;
	/**
	 * Set by the dialog's cancel button. The copy loop checks it before each read and stops early.
	 */
	private boolean cancelDownload;
	
	private Context mContext;
	private Dialog downloadDialog;
	private ProgressBar pbDownload;
	
	private String urlString;
	private String pathString;
	private String fileName;
	private int fileType;
	/**
	 * Key under which the saved path is stored in MsgFileDB.
	 */
	private long fid;
	
	public DownloadFileTask(Context context,String urlString,String pathString,String fileName,
			int fileType,long fid,boolean showProgress){
		super();
		this.mContext=context;
		this.urlString=urlString;
		this.pathString=pathString;
		this.fileName=fileName;
		this.fileType=fileType;
		this.fid=fid;
		this.showProgress=showProgress;
	}
	
	@Override
	protected void onPreExecute() {
		// Without showProgress, no dialog or progress bar is created and publishProgress is never
		// called, so onProgressUpdate never touches the null bar.
		if(showProgress){
			AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
			builder.setTitle("正在下载");
			View v=LayoutInflater.from(mContext).inflate(R.layout.file_download_progress, null);
			pbDownload=(ProgressBar) v.findViewById(R.id.pb_download);
			builder.setView(v);
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					cancelDownload=true;
				}
			});
			downloadDialog=builder.create();
			downloadDialog.show();
		}
	}
	
	@Override
	protected Integer doInBackground(String... params) {
		int result=RC_SUCCESS;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			if(urlString==null){
				result=RC_URL_UNAVAILABLE;
			}else {
				if(pathString==null){
					// The default ends with a slash, so appending the file name gives a valid
					// path.
					pathString=Environment.getExternalStorageDirectory()+"/jxt/temp/";
				}
				if(fileName==null){
					fileName="temp.tmp";
				}
				try {
					URL url = new URL(urlString);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.connect();
					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();
					File file = new File(pathString);
					// Creates any missing folders; an existing file of the same name is
					// overwritten by the stream below.
					if (!file.exists()) {
						file.mkdirs();
					}
					// Later steps join pathString and fileName by plain concatenation. A supplied
					// pathString must therefore end with a separator for the stored and played
					// path to match the file written here.
					File mediaFile = new File(pathString, fileName);
					FileOutputStream fos = new FileOutputStream(mediaFile);
					int count = 0;
					byte[] buf = new byte[1024];
					int numRead;
					// 读到流的末尾为止，服务器不给出长度时也是如此
					while (!cancelDownload && (numRead = is.read(buf)) != -1) {
						count += numRead;
						if(showProgress){
							// Percentage of the reported length; for example, 512 bytes read of
							// 2048 gives 25.
							int progress=(int) ((float) count / length * 100);
							publishProgress(progress);
						}
						fos.write(buf, 0, numRead);
					}
					fos.close();
					is.close();
					// The partial file stays on disk, but this result skips the DB record and the
					// open step.
					if (cancelDownload) { // 取消的下载不算完成，不记录也不打开
						result = RC_CANCELLED;
					}
				} catch (Exception e) {
					result=RC_EXCEPTION;
					e.printStackTrace();
				}
			}
		} else {
			result=RC_SD_UNAVAILABLE;
		}
		return result;
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
		pbDownload.setProgress(progress[0]);
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		if(downloadDialog!=null&&downloadDialog.isShowing()){
			downloadDialog.dismiss();
		}
		switch (result) {
		case RC_SUCCESS:
			if(fileType==1){
				MsgFileDB db=new MsgFileDB(mContext);
				db.insert(fid,pathString+fileName);
				// The player releases itself when playback completes, and each failure path below
				// releases it at once.
				MediaPlayer player = new MediaPlayer();
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						mp.release(); // 放完即释放
					}
				});
				try {
					player.setDataSource(pathString+fileName);
					player.prepare();
					player.start();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					player.release();
				} catch (IllegalStateException e) {
					e.printStackTrace();
					player.release();
				} catch (IOException e) {
					e.printStackTrace();
					player.release();
					db.deleteByPrimaryKey(fid);
				}
				db.close();
			}else if(fileType==2){
				MsgFileDB db=new MsgFileDB(mContext);
				db.insert(fid,pathString+fileName);
				db.close();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri mUri = Uri.parse("file://" + pathString + fileName);
				intent.setDataAndType(mUri, "image/*");
				mContext.startActivity(intent);
			}
			break;
		case RC_SD_UNAVAILABLE:
			CommonUtil.displayToastShort(mContext,"存储卡不可用，无法完成下载");
			break;
		case RC_URL_UNAVAILABLE:
			CommonUtil.displayToastShort(mContext,"文件地址不可用，无法完成下载");
			break;
		case RC_EXCEPTION:
			CommonUtil.displayToastShort(mContext,"网络异常，下载失败");
			break;
		// RC_CANCELLED lands here and shows nothing, since the user chose to stop.
		default:
			break;
		}
	}
	
}
