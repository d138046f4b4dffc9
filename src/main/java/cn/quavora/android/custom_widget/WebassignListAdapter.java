/*
 * Binds assignment maps into rows whose button and attachment area depend on the signed-in user's
 * type and on each map's flags. In teacher mode, the button appears only once a student has given
 * feedback. In student mode, the button reflects the completion flag, the feedback and relation
 * flags, and whether "doneTime" has passed. An audio attachment plays from a local copy recorded
 * in MsgFileDB, or is downloaded with DownloadFileTask when no record exists. An image attachment
 * shows a thumbnail loaded by SetImageTask into a cache keyed by position. Tapping the image opens
 * a local copy or downloads the full image.
 */
package cn.quavora.android.custom_widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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
import cn.quavora.android.utils.CommonUtil;
import cn.quavora.android.utils.ImageUtil;
import cn.quavora.android.utils.UserSession;
import cn.quavora.android.webassign.WebassignFeedbackActivity;
import cn.quavora.android.webassign.WebassignInfoActivity;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 作业信息列表 适配器
 */
public class WebassignListAdapter extends BaseAdapter {
	private Context mContext;
	private List<Map<String, Object>> itemList;

	/**
	 * Thumbnail cache keyed by row position, not by URL. SetImageTask writes it on a background
	 * thread and getView reads it on the UI thread. Nothing here removes entries.
	 */
	private HashMap<Integer, Bitmap> hashMap = new HashMap<Integer, Bitmap>();

	public WebassignListAdapter(Context context,
			List<Map<String, Object>> list) {
		mContext = context;
		itemList = list;
	}

	@Override
	public int getCount() {
		return itemList.size();
	}

	@Override
	public Object getItem(int position) {
		return itemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// 获得item项
			convertView = inflater.inflate(
					R.layout.webassign_teacher_send_list_item, null);
			holder.tvReceiver = (TextView) convertView
					.findViewById(R.id.tv_reciever);
			holder.tvSendTime = (TextView) convertView
					.findViewById(R.id.tv_send_time);
			holder.ivPic = (ImageView) convertView.findViewById(R.id.iv_pic);
			holder.ivSound = (ImageView) convertView
					.findViewById(R.id.iv_sound);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
			holder.etContent = (EditText) convertView
					.findViewById(R.id.et_content);
			holder.btnOper = (Button) convertView.findViewById(R.id.btn_oper);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, Object> map = itemList.get(position);
		holder.tvReceiver.setText(map.get("reciever").toString());
		holder.tvSendTime.setText(map.get("sendTime").toString());

		if (UserSession.userAccount.getUserType() == 0) {// 老师界面，显示‘查看详情’按钮
			String feedbackFlag = map.get("isFeedback").toString();
			if ("1".equals(feedbackFlag)) {// 学生已反馈
				holder.btnOper.setText("查看详情");
				holder.btnOper.setVisibility(View.VISIBLE);
			} else { // 学生未反馈，不显示‘查看详情’
				holder.btnOper.setVisibility(View.GONE);
			}
		} else { // 学生端相关控制设置

			// Stays 0 if "doneTime" fails to parse, and the deadline check below treats 0 as still
			// within the deadline.
			long timeDiff = 0;

			String doneTimeString = map.get("doneTime").toString();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				Calendar now = Calendar.getInstance();
				Calendar doneCalendar = Calendar.getInstance();
				Date date = sdf.parse(doneTimeString);
				doneCalendar.setTime(date);
				// Positive once "doneTime" is in the past. For example, a doneTime one hour ago
				// gives 3,600,000 ms and selects the expired label.
				timeDiff = now.getTimeInMillis() - doneCalendar.getTimeInMillis();
			} catch (ParseException e) {
				e.printStackTrace();
			}

			String feedbackFlag = map.get("isFeedback").toString();
			String relationNo = map.get("relationNo").toString();

			String completeFlag = map.get("isComplete").toString();
			if ("-1".equals(completeFlag)) {// 未反馈
				// A button is shown only when both "isFeedback" and "relationNo" are "1". Every
				// other combination hides it.
				if ("1".equals(feedbackFlag) && "1".equals(relationNo)) {// 可以反馈
					// A value of zero or less means "doneTime" is now or later, so feedback is
					// still accepted.
					if (timeDiff <= 0) {
						holder.btnOper.setText("提交作业反馈");
						holder.btnOper
								.setBackgroundResource(R.drawable.bg_btn_green);
						holder.btnOper.setVisibility(View.VISIBLE);	
					} else {
						holder.btnOper.setText("已过反馈期限");
						holder.btnOper
								.setBackgroundResource(R.drawable.bg_btn_gray);
						holder.btnOper.setVisibility(View.VISIBLE);
					}
					
				} else {
					holder.btnOper.setVisibility(View.GONE);
				}
			} else {// 已反馈
					holder.btnOper.setText("已反馈");
					holder.btnOper.setBackgroundResource(R.drawable.bg_btn_gray);
					holder.btnOper.setVisibility(View.VISIBLE);
			}
		}

		// 附件
		boolean hasFile = (Boolean) map.get("hasFile");
		if (hasFile) {
			// These are final locals, so each click listener keeps the file of the row it was
			// bound with, even after the view is reused for another row.
			final int fileId = (Integer) map.get("fileId");
			final String fileUrl = map.get("filePath").toString();
			final String fileName = map.get("fileName").toString();
			final int fileType = (Integer) map.get("fileType");// 附件类型   1-音频、2-图片
			if (fileType == 1) {// 音频附件
				holder.ivSound.setVisibility(View.VISIBLE);
				holder.tvTime.setVisibility(View.VISIBLE);
				holder.ivPic.setVisibility(View.GONE);
				holder.etContent.setVisibility(View.GONE);
				
				// A new listener is set on every bind and replaces the one from the view's
				// previous row.
				holder.ivSound.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The database record for fileId decides the path: no record means
						// download, and a record means play the stored "file_path".
						MsgFileDB db = new MsgFileDB(mContext);
						Map<String, Object> fileMap = db.selectByPrimaryKey(fileId);
						db.close();
						if (fileMap == null) {
							// mContext is cast to Activity and its parent activity is passed on,
							// so this adapter must be built with an Activity context.
							DownloadFileTask task = new DownloadFileTask(((Activity) mContext).getParent(),
									fileUrl, Environment.getExternalStorageDirectory()+"/jxt/sound/", fileName, 1, fileId, true);
							task.execute();
						} else {
							String localPath = fileMap.get("file_path").toString();
							// A new player is created per tap and released either on completion or
							// when any setup step throws.
							MediaPlayer player = new MediaPlayer();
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
				// Worked example: "12" is shown as 12".
				holder.tvTime.setText(fileTimeLong + "\"");
			} else if (fileType == 2) {// 图片附件
				holder.ivSound.setVisibility(View.GONE);
				holder.tvTime.setVisibility(View.GONE);
				holder.ivPic.setVisibility(View.VISIBLE);
				// "content" must be present, since toString is called on it. Only an empty string
				// hides the text box.
				if (map.get("content").toString().equals("")) {
					holder.etContent.setVisibility(View.GONE);
				} else {
					holder.etContent.setVisibility(View.VISIBLE);
					holder.etContent.setText(map.get("content").toString());
					holder.etContent.setEnabled(false);
				}

				// On a cache miss, a task is started for this position. The tag set just below
				// lets its result be dropped if the view has moved to another row by then.
				Bitmap bm = hashMap.get(position);
				holder.ivPic.setTag(position); // 图片下载完时只给仍显示这一行的视图
				if (bm == null) {
					new SetImageTask(holder.ivPic, fileUrl, position, hashMap).execute();
				} else {
					holder.ivPic.setImageBitmap(bm);
				}

				holder.ivPic.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						MsgFileDB db = new MsgFileDB(mContext);
						Map<String, Object> fileMap = db.selectByPrimaryKey(fileId);
						db.close();
						if (fileMap == null) {
							DownloadFileTask task = new DownloadFileTask(((Activity) mContext).getParent(),
									fileUrl.replace("_s", ""), Environment.getExternalStorageDirectory()+"/jxt/pic/", fileName, 2, fileId, true);
							task.execute();
						} else {
							String localPath = fileMap.get("file_path").toString();
							Intent intent = new Intent(Intent.ACTION_VIEW);
							Uri mUri = Uri.parse("file://" + localPath);
							intent.setDataAndType(mUri, "image/*");
							mContext.startActivity(intent);
						}
					}
				});
			}
		} else {// 没有附件
			// With no attachment, the text box shows the content. A fileType other than 1 or 2
			// takes neither branch above, so it leaves the visibilities from the view's previous
			// row.
			holder.ivSound.setVisibility(View.GONE);
			holder.tvTime.setVisibility(View.GONE);
			holder.ivPic.setVisibility(View.GONE);
			holder.etContent.setVisibility(View.VISIBLE);
			holder.etContent.setText(map.get("content").toString());
			holder.etContent.setEnabled(false);
		}

		final String id = map.get("id").toString();
		// The label is read after all branches above have set it, so the click handler acts on
		// this row's final label, not on text left over from a recycled row.
		final String btnOperText = holder.btnOper.getText().toString();
		holder.btnOper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In student mode, only the submit label opens the feedback screen. The expired
				// and "已反馈" labels do nothing when tapped.
				if (UserSession.userAccount.getUserType() != 0) {// 学生端：布置作业
					if ("提交作业反馈".equals(btnOperText)) {
						
						Bundle bundle = new Bundle();
						bundle.putString("id", id);
						CommonUtil.changeActivityWithoutFinish((Activity) mContext, WebassignFeedbackActivity.class, bundle);
					}
				} else {// 老师端：布置作业
					// In teacher mode, the label is not checked; the detail screen opens with the
					// row's "id".
					Bundle bundle = new Bundle();
					bundle.putString("id", id);
					CommonUtil.changeActivityWithoutFinish((Activity) mContext, WebassignInfoActivity.class, bundle);
				}
			}
		});

		return convertView;
	}

	// 查询照片
	private class SetImageTask extends AsyncTask<Void, Void, Bitmap> {
		private ImageView iv;
		private String url;
		private Integer position;
		private HashMap<Integer, Bitmap> hashMap;

		public SetImageTask(ImageView iv, String url, Integer position, HashMap<Integer, Bitmap> hashMap) {
			this.iv = iv;
			this.url = url;
			this.position = position;
			this.hashMap = hashMap;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			// This runs off the UI thread. A null bitmap is stored too, but it reads back as null
			// in getView, so the next bind starts another load.
			Bitmap bitmap = ImageUtil.getBitmapWithImageUrl(url);
			if (position != null && hashMap != null) {
				hashMap.put(position, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// setTag(position) stored a boxed Integer, so equals compares it with this task's
			// position. A view rebound to another row fails the check and keeps its newer image.
			if (result != null && position.equals(iv.getTag())) {
				iv.setImageBitmap(result);
			}
		}
	}

	static class ViewHolder {
		TextView tvReceiver;// 接收人
		TextView tvSendTime;// 布置时间
		ImageView ivPic;// 图片描述
		ImageView ivSound;// 录音描述
		TextView tvTime;// 录音时长
		EditText etContent;// 文字描述
		Button btnOper;// 按钮
	}
}
