/*
 * Lists inbox messages, each one a map with sender, date, text and an optional voice or picture
 * attachment, in recycled rows. A tap on reply sends the row position as a JSON string to the
 * context, which must implement Observer. When a voice or picture attachment is tapped, MsgFileDB
 * is checked by fileId. If there is no local copy a DownloadFileTask fetches the file; if there is
 * one, the sound plays through a MediaPlayer or the image opens through an ACTION_VIEW intent.
 * addMsgList appends further messages and counts the batches in currentPage.
 */
package cn.quavora.android.custom_widget;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.quavora.android.R;
import cn.quavora.android.db.MsgFileDB;
import cn.quavora.android.task.DownloadFileTask;
import cn.quavora.android.task.GetImageTask;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class InBoxMessageAdapter extends BaseAdapter {
	private List<Map<String, Object>> msgList;
	private Context context;
	private CustomObservable customObservable;
	/**
	 * Starts at 0 and goes up by one on each addMsgList call.
	 */
	private int currentPage;//记录当前页
	
	public InBoxMessageAdapter(Context context, List<Map<String, Object>> msgList) {
		this.msgList = msgList;
		this.context = context;
		customObservable = new CustomObservable();
		// ClassCastException is thrown here if the context does not implement Observer.
		customObservable.addObserver((Observer)context);
	}

	public int getCount() {
		return msgList.size();
	}
	
	public void addMsgList(List<Map<String, String>> msgList){
		// The raw List cast lets maps with String values join a list whose maps getView reads with
		// Boolean and Integer casts.
		this.msgList.addAll((List) msgList);
		notifyDataSetChanged();
		// Goes up only after the rows are appended and the list has been told to redraw.
		currentPage++;
	}

	public Object getItem(int position) {
		return msgList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		 ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.in_box_item_layout, null);
			holder.tvMsgSender = (TextView) convertView.findViewById(R.id.tvMsgSender);
			holder.tvSendTime = (TextView) convertView.findViewById(R.id.tvSendTime);
			holder.tvMsgContent = (EditText) convertView.findViewById(R.id.tvMsgContent);
			holder.btnReply = (Button) convertView.findViewById(R.id.tvMsgHuiFuId);
			holder.ivPic = (ImageView) convertView.findViewById(R.id.iv_pic);
			holder.ivSound = (ImageView) convertView.findViewById(R.id.iv_sound);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Keys read below are src_name, createdate, hasFile (a Boolean) and msgContent. With an
		// attachment the map also needs fileId and fileType (Integers), filePath and fileName,
		// plus fileTimeLong for voice.
		final Map<String,Object> map = msgList.get(position);

		holder.tvMsgSender.setText(map.get("src_name").toString());
		holder.tvSendTime.setText(map.get("createdate").toString());
		// A new listener is set on each bind, so a recycled row reports its current position and
		// not the one it was built for.
		holder.btnReply.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//回复按钮被点击
				customObservable.setChangeFlag(true);
				JSONObject jo = new JSONObject();
				try {
					// The payload is a string such as {"position":3}.
					jo.put("position", position);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				customObservable.notifyObservers(String.valueOf(jo));
			}
		});
		
		//是否带文件
		boolean hasFile = (Boolean) map.get("hasFile");
		if (hasFile) {
			final int fileId =  (Integer) map.get("fileId");
			final String fileUrl = map.get("filePath").toString();
			final String fileName = map.get("fileName").toString();
			final int fileType = (Integer) map.get("fileType");
			// fileType 1 is voice and 2 is a picture; each branch sets the visibility of all four
			// content views for the recycled row.
			if (fileType == 1) {//语音消息
				holder.ivSound.setVisibility(View.VISIBLE);
				holder.tvTime.setVisibility(View.VISIBLE);
				holder.ivPic.setVisibility(View.GONE);
				holder.tvMsgContent.setVisibility(View.GONE);
				
				holder.ivSound.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						MsgFileDB db = new MsgFileDB(context);
						// The database is closed right after the lookup. A null result means there
						// is no stored copy of this fileId yet.
						Map<String,Object> fileMap = db.selectByPrimaryKey(fileId);
						db.close();
						if(fileMap == null) {//文件没下载到本地，需要下载
							// Downloads the sound into a "jxt/sound/" folder under external
							// storage, using the message's fileName.
							DownloadFileTask task = new DownloadFileTask(context,fileUrl,
									Environment.getExternalStorageDirectory()+"/jxt/sound/",fileName,fileType,fileId, true);
							task.execute();							
						}else{//文件已下载到本地，不用再下载
					        String localPath = fileMap.get("file_path").toString();
							// Each tap makes its own player and releases it on completion or when
							// setDataSource, prepare or start throws.
							MediaPlayer player = new MediaPlayer();
							player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								public void onCompletion(MediaPlayer mp) {
									mp.release(); // 放完即释放
								}
							});
							try {
								player.setDataSource(localPath);
								// prepare() blocks until the local file is ready, and only then
								// does start() play it.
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
							}
						}
					}	
				});
				
				String fileTimeLong = map.get("fileTimeLong").toString();
				// The duration is shown with a trailing double quote, so "12" becomes 12".
				holder.tvTime.setText(fileTimeLong+"\"");
				
			}else if (fileType == 2) {//图片消息
				holder.ivSound.setVisibility(View.GONE);
				holder.tvTime.setVisibility(View.GONE);
				holder.ivPic.setVisibility(View.VISIBLE);
				// An empty caption hides the text box, and any other caption is shown read-only.
				if(map.get("msgContent").toString().equals("")){
					holder.tvMsgContent.setVisibility(View.GONE);
				} else{
					holder.tvMsgContent.setVisibility(View.VISIBLE);
					holder.tvMsgContent.setText(map.get("msgContent").toString());
					// Turning the EditText off keeps it from being edited while it still shows the
					// text.
					holder.tvMsgContent.setEnabled(false);
				}
				holder.ivPic.setTag(fileUrl); // 图片下载完时只显示在仍属于这一行的视图上
				new GetImageTask().execute(holder.ivPic,fileUrl);
				
				holder.ivPic.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {		
						MsgFileDB db = new MsgFileDB(context);
						Map<String,Object> fileMap = db.selectByPrimaryKey(fileId);
						db.close();
						if(fileMap == null) {//文件没下载到本地
							// Fetches the full image from fileUrl with every "_s" removed (for
							// example a/b_s.jpg becomes a/b.jpg) and saves it under "jxt/pic/".
							DownloadFileTask task = new DownloadFileTask(context,fileUrl.replace("_s",""),
									Environment.getExternalStorageDirectory()+"/jxt/pic/",fileName,fileType,fileId, true);
							task.execute();							
						}else{//文件已下载到本地，不用再下载
							String localPath = fileMap.get("file_path").toString();
						    Intent intent = new Intent(Intent.ACTION_VIEW);
						    Uri mUri = Uri.parse("file://" + localPath);
						    intent.setDataAndType(mUri, "image/*");
							context.startActivity(intent);
						}
					}		
				});
			}
		} else {//没有文件的消息
			// A message with no attachment shows only its text, read-only, and hides all the
			// attachment views.
			holder.ivSound.setVisibility(View.GONE);
			holder.tvTime.setVisibility(View.GONE);
			holder.ivPic.setVisibility(View.GONE);
			holder.tvMsgContent.setVisibility(View.VISIBLE);
			holder.tvMsgContent.setText(map.get("msgContent").toString());
			holder.tvMsgContent.setEnabled(false);
		}
		return convertView;
	}
	
	static class ViewHolder {
		TextView tvMsgSender;
		TextView tvSendTime;
		EditText tvMsgContent;
		Button btnReply;
		ImageView ivPic;
		ImageView ivSound;
		TextView tvTime;
	}
}
