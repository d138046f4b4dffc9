/*
 * Renders sent messages, each a map, as list rows showing receiver and send time plus either text,
 * a voice clip with its length, or an image with optional text. For an attached file, a tap first
 * looks up fileId in MsgFileDB. With no local record it starts DownloadFileTask into a folder on
 * external storage. Otherwise it plays the saved sound with MediaPlayer, or opens the saved image
 * with a VIEW intent. addMsgList appends a further page to the same list, refreshes the rows and
 * counts the page in currentPage.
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

public class OutBoxMessageAdapter extends BaseAdapter {
	/**
	 * Each map supplies destInfo, createdate, msgContent and a Boolean hasFile; messages with
	 * files also give an Integer fileId and fileType, plus filePath, fileName and fileTimeLong.
	 */
	private List<Map<String, Object>> msgList;
	private Context context;
	/**
	 * Starts at 0 and only grows, by one per appended page.
	 */
	private int currentPage;

	public OutBoxMessageAdapter(Context context, List<Map<String, Object>> list) {
		this.msgList = list;
		this.context = context;
	}

	public int getCount() {
		return msgList.size();
	}

	public void addMsgList(List<Map<String, String>> list) {
		// The raw cast lets maps with String values go into the Object-valued list; rows are
		// appended in place to the list passed to the constructor.
		msgList.addAll((List) list);
		this.notifyDataSetChanged();
		currentPage++;
	}

	public Object getItem(int position) {
		return msgList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View pView, ViewGroup parent) {
		ViewHolder holder;
		if (pView == null) {
			holder = new ViewHolder();
			pView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.out_box_item_layout, null);
			holder.tv_msg_receiver = (TextView) pView.findViewById(R.id.tv_msg_receiver);
			holder.tv_send_msg_time = (TextView) pView.findViewById(R.id.tv_send_msg_time);
			holder.et_message_content = (EditText) pView.findViewById(R.id.et_message_content);
			holder.ivPic = (ImageView) pView.findViewById(R.id.iv_pic);
			holder.ivSound = (ImageView) pView.findViewById(R.id.iv_sound);
			holder.tvTime = (TextView) pView.findViewById(R.id.tv_time);

			pView.setTag(holder);
		} else {
			holder = (ViewHolder) pView.getTag();
		}
		final Map<String, Object> map = msgList.get(position);
		holder.tv_msg_receiver.setText((map.get("destInfo").toString()));
		holder.tv_send_msg_time.setText((map.get("createdate").toString()));

		boolean hasFile = (Boolean) map.get("hasFile");
		if (hasFile) {
			final int fileId = (Integer) map.get("fileId");
			final String fileUrl = (map.get("filePath").toString());
			final String fileName = (map.get("fileName").toString());
			int fileType = (Integer) map.get("fileType");
			// 1: 语音, 2: 图片
			if (fileType == 1) {
				holder.ivSound.setVisibility(View.VISIBLE);
				holder.tvTime.setVisibility(View.VISIBLE);
				holder.ivPic.setVisibility(View.GONE);
				holder.et_message_content.setVisibility(View.GONE);

				holder.ivSound.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						MsgFileDB db = new MsgFileDB(context);
						// A new database helper is opened and closed for each tap; a null result
						// means the file has no local record yet.
						Map<String, Object> fileMap = db.selectByPrimaryKey(fileId);
						db.close();
						if (fileMap == null) {
							// 从服务器下载
							DownloadFileTask task = new DownloadFileTask(context, fileUrl, Environment
									.getExternalStorageDirectory()
									+ "/jxt/sound/", fileName, 1, fileId, true);
							task.execute();
						} else {
							String localPath = fileMap.get("file_path").toString();
							MediaPlayer player = new MediaPlayer();
							// Releasing in the completion listener frees a player that played
							// through; each catch below releases one that failed first, so either
							// way the player is released once.
							player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								public void onCompletion(MediaPlayer mp) {
									mp.release(); // 放完即释放
								}
							});
							try {
								player.setDataSource(localPath);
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
				// A quote mark is appended to the length, so "12" is shown as 12".
				holder.tvTime.setText(fileTimeLong + "\"");
			} else if (fileType == 2) {
				holder.ivSound.setVisibility(View.GONE);
				holder.tvTime.setVisibility(View.GONE);
				holder.ivPic.setVisibility(View.VISIBLE);
				// An image message with empty text hides the text box, so only the picture shows.
				if (map.get("msgContent").toString().equals("")) {
					holder.et_message_content.setVisibility(View.GONE);
				} else {
					holder.et_message_content.setVisibility(View.VISIBLE);
					holder.et_message_content.setText((map.get("msgContent").toString()));
					// Disabling the EditText leaves it showing the text without accepting edits.
					holder.et_message_content.setEnabled(false);
				}
				holder.ivPic.setTag(fileUrl); // 图片下载完时只显示在仍属于这一行的视图上
				new GetImageTask().execute(holder.ivPic, fileUrl);
				holder.ivPic.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						MsgFileDB db = new MsgFileDB(context);
						Map<String, Object> fileMap = db.selectByPrimaryKey(fileId);
						db.close();
						if (fileMap == null) {
							// 从服务器下载
							DownloadFileTask task = new DownloadFileTask(context, fileUrl.replace("_s", ""),
									Environment.getExternalStorageDirectory() + "/jxt/pic/", fileName,
									2, fileId, true);
							task.execute();
						} else {
							String localPath = fileMap.get("file_path").toString();
							Intent intent = new Intent("android.intent.action.VIEW");
							Uri mUri = Uri.parse("file://" + localPath);
							intent.setDataAndType(mUri, "image/*");
							context.startActivity(intent);
						}
					}
				});
			}
		} else {
			// A message without a file shows only its text, in the read-only box.
			holder.ivSound.setVisibility(View.GONE);
			holder.tvTime.setVisibility(View.GONE);
			holder.ivPic.setVisibility(View.GONE);

			holder.et_message_content.setVisibility(View.VISIBLE);
			holder.et_message_content.setText(map.get("msgContent").toString());
			holder.et_message_content.setEnabled(false);
		}
		return pView;
	}

	static class ViewHolder {
		TextView tv_msg_receiver; // 收件人（发件人）
		TextView tv_send_msg_time; // 发件时间（接收时间）
		EditText et_message_content; // 消息内容
		ImageView ivSound;
		TextView tvTime;
		ImageView ivPic;
	}
}
