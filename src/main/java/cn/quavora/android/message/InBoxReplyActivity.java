/*
 * Lets the user reply to a received message as text, a recorded voice clip or a picture, and then
 * posts the reply to the server. onCreate reads the original message from the Intent, wires the
 * type buttons, the press-and-hold recorder and the picture picker, and starts
 * InBoxReplayAsyncTask, which loads the recipients into comma-joined fields. fileType, set in
 * onClick, decides which views msgTypeBtnChange shows, which checks the submit button makes and
 * which parts InBoxReplaySubAsyncTask uploads. The recorder, the two polling tasks and isRecording
 * are shared: the touch handler starts and stops them together, and the submit task reads
 * filePath, imageFilePath and voiceLength left by the recorder and onActivityResult.
 */
package cn.quavora.android.message;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import cn.quavora.android.R;
import cn.quavora.android.extended.activity.JxtBaseActivity;
import cn.quavora.android.utils.CommonUtil;
import cn.quavora.android.utils.ImageUtil;
import cn.quavora.android.utils.ServerResultUtil;
import cn.quavora.android.utils.ServerUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.james.mime4j.util.CharsetUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own TextWatcher, editor-action listener and click listener for the three type
 * buttons; every other view gets an anonymous listener.
 */
public class InBoxReplyActivity extends JxtBaseActivity implements
		TextWatcher, OnEditorActionListener, OnClickListener {

	private TextView tv_left_chars_num;
	private EditText editText;
	/**
	 * One progress dialog shared by both server tasks; each onPreExecute replaces it and each
	 * onPostExecute dismisses it.
	 */
	private ProgressDialog m_dialog;
	/**
	 * Holds the original message text from the Intent until submit, where it is replaced by the
	 * trimmed reply from editText and may then get a voice or picture note appended.
	 */
	private String msgContent;
	/**
	 * Sent as msgId to the recipient lookup; String.valueOf turns a missing extra into the text
	 * "null".
	 */
	private String msgId;
	/**
	 * Starts as the Intent's src_name and, after the lookup, becomes a comma-joined list of
	 * recipient names with a trailing comma, sent as destInfo.
	 */
	private String destInfo;
	/**
	 * destId, destStatus, destMobile and destUnitId are parallel comma-joined lists built in one
	 * loop, so the n-th entry of each belongs to the same recipient.
	 */
	private String destId;
	private String destStatus;
	private String destMobile;
	private String destUnitId;

	/**
	 * Passed to the recipient lookup as messageType.
	 */
	private String messagetype;

	// 消息内容类型：文字 语音 图片
	private Button btn_text_msg_type;
	private Button btn_voice_msg_type;
	private Button btn_image_msg_type;

	// 语音布局
	private RelativeLayout relative_voice;
	private RelativeLayout relative_voice_play;
	// 图片布局
	private LinearLayout linear_image;
	// 剩余字数布局
	private LinearLayout linear_msg_size;

	// 语音操作按钮
	private Button btn_voice_oper;
	// 语音版音幅
	private ImageView iv_amplitude;
	// 添加图片
	private ImageView iv_add_image;
	// 预览图片
	private ImageView iv_preview_image;
	// 录音时间
	private TextView tv_voice_length;
	// 播放录音
	private ImageView iv_voice_play;
	// 判断是否开始录音
	private boolean isRecording;

	/**
	 * Both polling tasks loop only while isRecording is true and are created anew on every press,
	 * because an AsyncTask can be executed only once.
	 */
	private GetRecordTimeTask getRecordTimeTask;
	private GetAmpitudeTask getAmpitudeTask;

	// 声音文件
	private File audioFile;

	// 录音路径
	private String filePath;
	// 录音时间
	private String voiceLength;
	// 声明一个 MediaRecorder 对象
	private MediaRecorder recorder;
	// mediaPlayer 播放器
	private MediaPlayer player;

	// 图片路径
	private String imageFilePath;

	// 消息内容文件类型 0.无附件 1.语音 2.图片
	private int fileType;

	/**
	 * setContentView must come before every findViewById below, including those in setupViews.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.in_box_reply_layout);
		super.setCurrentActivity(this);
		setupViews();

		Intent intent = getIntent();
		msgId = intent.getStringExtra("msgId");
		msgContent = intent.getStringExtra("msgContent");
		destInfo = intent.getStringExtra("src_name");
		messagetype = intent.getStringExtra("messagetype");

		TextView tvOldMsgContent = (TextView) findViewById(R.id.tv_in_box_replay_msg_old_content);
		tvOldMsgContent.setText(msgContent);
		TextView tvDest = (TextView) findViewById(R.id.tv_in_box_replay_receiver);
		tvDest.setText(destInfo);

		tv_left_chars_num = (TextView) findViewById(R.id.tv_in_box_left_chars_num);
		editText = (EditText) findViewById(R.id.et_in_box_replay_msg_content);

		linear_image = (LinearLayout) findViewById(R.id.linear_image);
		relative_voice = (RelativeLayout) findViewById(R.id.relative_voice);
		linear_msg_size = (LinearLayout) findViewById(R.id.linear_msg_size);

		btn_text_msg_type = (Button) findViewById(R.id.btn_text_msg_type);
		btn_image_msg_type = (Button) findViewById(R.id.btn_image_msg_type);
		btn_voice_msg_type = (Button) findViewById(R.id.btn_voice_msg_type);

		btn_voice_oper = (Button) findViewById(R.id.btn_voice_oper);
		iv_amplitude = (ImageView) findViewById(R.id.iv_amplitude);
		iv_add_image = (ImageView) findViewById(R.id.iv_add_image);
		iv_preview_image = (ImageView) findViewById(R.id.iv_preview_image);
		relative_voice_play = (RelativeLayout) findViewById(R.id.relative_voice_play);
		tv_voice_length = (TextView) findViewById(R.id.tv_voice_length);
		iv_voice_play = (ImageView) findViewById(R.id.iv_voice_play);

		// 默认不显示图片发送
		linear_image.setVisibility(View.GONE);
		// 默认不显示语音发送
		relative_voice.setVisibility(View.GONE);

		// All three type buttons go to this activity's onClick, which sets fileType and switches
		// the layout.
		btn_text_msg_type.setOnClickListener(this);
		btn_image_msg_type.setOnClickListener(this);
		btn_voice_msg_type.setOnClickListener(this);

		/**
		 * 语音操作
		 */
		btn_voice_oper.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {

				// A press creates a fresh recorder that writes AAC audio in an MPEG-4 temp file
				// under jxt/sound on external storage, named from the current millisecond
				// timestamp.
				case MotionEvent.ACTION_DOWN:
					btn_voice_oper.setText("松开结束录音");
					iv_amplitude.setVisibility(View.VISIBLE);
					relative_voice_play.setVisibility(View.GONE);

					// 创建 MediaRecorder
					recorder = new MediaRecorder();
					// 设置录音的声音来源
					recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					// 设置录制的声音的输出格式
					recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
					// 设置声音编码的格式
					recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

					File audioFileDir = new File(Environment
							.getExternalStorageDirectory().getAbsolutePath()
							+ "/jxt/sound/");
					// The result of mkdirs is not checked; if the folder is still missing,
					// createTempFile throws IOException and the press is abandoned in the catch
					// below.
					if (!audioFileDir.exists()) {
						audioFileDir.mkdirs();
					}

					try {
						audioFile = File.createTempFile(new Date().getTime()
								+ "", ".mp4", audioFileDir);

						filePath = audioFile.getAbsolutePath();

						// 设置录制好的音频文件保存路径
						recorder.setOutputFile(filePath);
						// 设置录制音频的时长
						recorder.setMaxDuration(60000);

						// 准备、开始
						recorder.prepare();
					} catch (IOException e) {
						e.printStackTrace();
						recorder.release(); // 准备失败时不开始录音
						recorder = null;
						break;
					} catch (IllegalStateException e) {
						e.printStackTrace();
						recorder.release(); // 准备失败时不开始录音
						recorder = null;
						break;
					}
					// start is reached only after prepare succeeded; on failure recorder is left
					// null, which ACTION_UP uses to tell that nothing was recorded.
					recorder.start();

					// 开始录音为true
					isRecording = true;

					// isRecording is set before the tasks start because both loops exit at once
					// when it is false.
					getAmpitudeTask = new GetAmpitudeTask();
					getAmpitudeTask.execute();

					getRecordTimeTask = new GetRecordTimeTask();
					getRecordTimeTask.execute();
					break;
				// Release ends the recording: the tasks are cancelled, the last shown seconds
				// count becomes voiceLength, and the file is loaded into a MediaPlayer for the
				// play button.
				case MotionEvent.ACTION_UP:
					if (recorder == null) { // 没有开始录音
						filePath = null;
						btn_voice_oper.setText("按住开始录音");
						iv_amplitude.setVisibility(View.GONE);
						break;
					}
					// cancel(true) interrupts the sleeping loops, but the caught
					// InterruptedException does not stop them; the false isRecording set next is
					// what ends each loop.
					getAmpitudeTask.cancel(true);
					getRecordTimeTask.cancel(true);
					// 开始录音为false
					isRecording = false;

					btn_voice_oper.setText("按住开始录音");
					iv_amplitude.setVisibility(View.GONE);
					relative_voice_play.setVisibility(View.VISIBLE);

					// The count advances only once per full second, so a 3.5 second press stores
					// "3".
					voiceLength = tv_voice_length.getText().toString();

					// 停止录音
					try {
						recorder.stop();
					} catch (RuntimeException e) { // 按得太短，没有录到声音
						e.printStackTrace();
						filePath = null;
					}
					// 释放资源
					recorder.release();

					// Prepare failures are only logged; the player is kept either way and used by
					// the play button.
					player = new MediaPlayer();
					try {
						player.setDataSource(audioFile.getAbsolutePath());
						player.prepare();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
				}
				// Returning false leaves the event unconsumed, so the button still gets its normal
				// press handling.
				return false;
			}
		});

		/**
		 * 添加图片
		 */
		iv_add_image.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Item 0 starts the camera into a new temp .jpg under jxt/image with request code
				// 11; item 1 opens a picker for any image type with request code 12;
				// onActivityResult tells the two apart by these codes.
				String[] chooseArray = new String[] { "拍照", "从相册选择" };

				new AlertDialog.Builder(InBoxReplyActivity.this)
						.setTitle("请选择")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setItems(chooseArray,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										if (which == 0) {
											File imageFileDir = new File(
													Environment
															.getExternalStorageDirectory()
															.getAbsolutePath()
															+ "/jxt/image/");
											if (!imageFileDir.exists()) {
												imageFileDir.mkdirs();
											}
											// 点击拍照
											try {
												File imageFile = File
														.createTempFile(
																new Date()
																		.getTime()
																		+ "",
																".jpg",
																imageFileDir);
												// The path is stored before the camera runs because
												// the camera writes to EXTRA_OUTPUT and returns no
												// path; onActivityResult clears it if the shot is
												// cancelled.
												imageFilePath = imageFile
														.getAbsolutePath();

												Uri imageUri = Uri
														.fromFile(imageFile);

												Intent getImageByCamera = new Intent(
														MediaStore.ACTION_IMAGE_CAPTURE);
												getImageByCamera.putExtra(
														MediaStore.EXTRA_OUTPUT,
														imageUri);

												startActivityForResult(
														getImageByCamera, 11);

											} catch (IOException e) {
												e.printStackTrace();
											}
										} else {
											// 点击相册
											Intent getImage = new Intent(
													Intent.ACTION_GET_CONTENT);
											getImage.setType("image/*");
											startActivityForResult(getImage,
													12);
										}
									}
								}).show();

			}
		});

		/**
		 * 开始试听录音
		 */
		iv_voice_play.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// player stays null until the first release, so tapping play before any recording
				// does nothing.
				if (player != null) {
					player.start();
				}
			}
		});

		// Loads the recipients while the progress dialog covers the screen.
		new InBoxReplayAsyncTask().execute();

		Button btnSub = (Button) findViewById(R.id.btn_in_box_replay_submit);
		btnSub.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// After trimming, straight quotes are swapped for typographic ones, e.g. it's
				// becomes it’s.
				msgContent = editText.getText().toString();
				msgContent = msgContent.trim().replace("\'", "’")
						.replace("\"", "“");

				// Text mode needs some text, voice mode needs a recorded file, image mode needs a
				// picture; voice and image modes do not require text.
				if (msgContent.length() == 0 && fileType == 0) {
					CommonUtil.displayToastShort(InBoxReplyActivity.this,
							"请输入回复短信内容！");
				} else if (fileType == 1
						&& (filePath == null || filePath.trim().equals(""))) {
					Toast.makeText(
							InBoxReplyActivity.this,
							R.string.str_send_voice_message_voice_is_null_tip,
							Toast.LENGTH_SHORT).show();
				} else if (fileType == 2
						&& (imageFilePath == null || imageFilePath.trim()
								.equals(""))) {
					Toast.makeText(
							InBoxReplyActivity.this,
							R.string.str_send_image_message_image_is_null_tip,
							Toast.LENGTH_SHORT).show();
				} else {
					new InBoxReplaySubAsyncTask().execute();
				}
			}
		});

		// afterTextChanged keeps the remaining-character counter up to date on every edit.
		editText.addTextChangedListener(this);
		editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		editText.setOnEditorActionListener(this);
		
		editText.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus hides the soft keyboard; gaining focus leaves it alone.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
				if (!hasFocus) {
					imm.hideSoftInputFromWindow(editText.getWindowToken(), 0); 
				}
			}
		});
		
	}


	/**
	 * Only the three type buttons register this listener, so any other view is ignored.
	 */
	@Override
	public void onClick(View v) {
		if (v == btn_text_msg_type) {// 文本
			fileType = 0;
			msgTypeBtnChange(fileType);
		} else if (v == btn_voice_msg_type) {// 语音
			fileType = 1;
			msgTypeBtnChange(fileType);
		} else if (v == btn_image_msg_type) {// 图片
			fileType = 2;
			msgTypeBtnChange(fileType);
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled camera leaves nothing in the temp file, so the path is cleared and the image
		// check on submit refuses to send.
		if (requestCode == 11 && resultCode != Activity.RESULT_OK) { // 没有拍照，临时文件里没有照片
			imageFilePath = null;
		}
		if (resultCode == Activity.RESULT_OK) {
			// 相机拍照返回
			if (requestCode == 11) {

				// The preview is a bitmap scaled through ImageUtil to 100 by 100; the full file is
				// processed again at submit.
				Bitmap bm = ImageUtil.getBitmapByResizingImage(imageFilePath,
						100, 100);
				iv_preview_image.setImageBitmap(bm);

			} else if (requestCode == 12) {// 手机相册返回
				// The gallery returns a content Uri; querying its DATA column gives the file path
				// that the upload and the preview need.
				Uri uri = data.getData();
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor cursor = managedQuery(uri, proj, null, null, null);
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				imageFilePath = cursor.getString(column_index);

				Bitmap bm = ImageUtil.getBitmapByResizingImage(imageFilePath,
						100, 100);
				iv_preview_image.setImageBitmap(bm);
			}

			// After either source succeeds, the preview takes the place of the add-image button.
			iv_preview_image.setVisibility(View.VISIBLE);
			iv_add_image.setVisibility(View.GONE);
		}
	}

	/**
	 * 初始化视图控件
	 */
	private void setupViews() {
		// 左上角返回箭头
		Button backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(CommonUtil
				.getOnClickCloseActivityListener(this));
		// 中间功能标题
		TextView tvAppTitle = (TextView) findViewById(R.id.tv_func_name);
		tvAppTitle.setText("短信回复");
	}

	/*
	 * 剩余字数处理
	 * 
	 * @see
	 * android.text.TextWatcher#afterTextChanged(android.text.Editable)
	 */
	@Override
	public void afterTextChanged(Editable s) {

		String msg = s.toString();
		// Counts down from 180 and clamps at zero, e.g. 175 characters show 5 and 200 show 0;
		// longer text is not cut here.
		int num = 180 - msg.length();
		tv_left_chars_num.setText(String.valueOf((num > 0) ? num : 0));
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	/**
	 * 按下回车键隐藏软键盘
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// 软键盘的完成键不带按键事件
		if (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
		// Every editor action is reported as handled, including the Done key, which carries no
		// KeyEvent.
		return true;
	}

	/**
	 * 切换消息类型按钮的背景及对应布局
	 * 
	 * @param msgType
	 */
	private void msgTypeBtnChange(int msgType) {

		// 恢复按钮默认背景
		btn_text_msg_type.setBackgroundResource(R.drawable.tab_mes);
		btn_voice_msg_type.setBackgroundResource(R.drawable.tab_voice);
		btn_image_msg_type.setBackgroundResource(R.drawable.tab_pic);

		// Everything is hidden first so only the chosen mode's views come back; text and image
		// modes both show the editor and counter, voice mode shows only the recorder.
		linear_image.setVisibility(View.GONE);
		relative_voice.setVisibility(View.GONE);
		editText.setVisibility(View.GONE);
		linear_msg_size.setVisibility(View.GONE);
		
		// 设置被点击按钮的显示
		if (msgType == 0) {
			// 短信图标
			btn_text_msg_type.setBackgroundResource(R.drawable.tab_mes_on);
			editText.setVisibility(View.VISIBLE);
			linear_msg_size.setVisibility(View.VISIBLE);
		} else if (msgType == 1) {
			// 语音图标
			btn_voice_msg_type.setBackgroundResource(R.drawable.tab_voice_on);

			relative_voice.setVisibility(View.VISIBLE);

		} else if (msgType == 2) {
			// 图片图标
			btn_image_msg_type.setBackgroundResource(R.drawable.tab_pic_on);

			linear_image.setVisibility(View.VISIBLE);
			editText.setVisibility(View.VISIBLE);
			linear_msg_size.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * 获取最大音幅并设置图片
	 * 
	 */
	private class GetAmpitudeTask extends AsyncTask<Void, Integer, Void> {
		/**
		 * Samples the recorder's peak amplitude every 200 ms on a background thread and hands each
		 * value to the UI thread through publishProgress.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			while (isRecording) {
				try {
					Thread.sleep(200);
					// params[0]的值 时时改变
					publishProgress(recorder.getMaxAmplitude());
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Runs on the UI thread, where the ImageView may be changed.
			setVoiceImage(progress[0]);
		}

		/**
		 * Picks one of fourteen images by the range the amplitude falls in, from below 200 up to
		 * above 28000; e.g. 1000 lies between 800 and 1600 and shows record_animate_04.
		 */
		private void setVoiceImage(int voiceValue) {
			if (voiceValue < 200)
				iv_amplitude.setImageResource(R.drawable.record_animate_01);
			else if (voiceValue > 200 && voiceValue < 400)
				iv_amplitude.setImageResource(R.drawable.record_animate_02);
			else if (voiceValue > 400 && voiceValue < 800)
				iv_amplitude.setImageResource(R.drawable.record_animate_03);
			else if (voiceValue > 800 && voiceValue < 1600)
				iv_amplitude.setImageResource(R.drawable.record_animate_04);
			else if (voiceValue > 1600 && voiceValue < 3200)
				iv_amplitude.setImageResource(R.drawable.record_animate_05);
			else if (voiceValue > 3200 && voiceValue < 5000)
				iv_amplitude.setImageResource(R.drawable.record_animate_06);
			else if (voiceValue > 5000 && voiceValue < 7000)
				iv_amplitude.setImageResource(R.drawable.record_animate_07);
			else if (voiceValue > 7000 && voiceValue < 10000)
				iv_amplitude.setImageResource(R.drawable.record_animate_08);
			else if (voiceValue > 10000 && voiceValue < 14000)
				iv_amplitude.setImageResource(R.drawable.record_animate_09);
			else if (voiceValue > 14000 && voiceValue < 17000)
				iv_amplitude.setImageResource(R.drawable.record_animate_10);
			else if (voiceValue > 17000 && voiceValue < 20000)
				iv_amplitude.setImageResource(R.drawable.record_animate_11);
			else if (voiceValue > 20000 && voiceValue < 24000)
				iv_amplitude.setImageResource(R.drawable.record_animate_12);
			else if (voiceValue > 24000 && voiceValue < 28000)
				iv_amplitude.setImageResource(R.drawable.record_animate_13);
			else if (voiceValue > 28000)
				iv_amplitude.setImageResource(R.drawable.record_animate_14);
		}
	}

	/**
	 * 获取录音时间
	 * 
	 */
	private class GetRecordTimeTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			int time = 0;
			while (isRecording) {
				try {
					Thread.sleep(1000);
					// time counts whole seconds since the press, so the published values run 1, 2,
					// 3 and so on.
					publishProgress(++time);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// The shown value is read back as voiceLength when the button is released.
			tv_voice_length.setText(progress[0] + "");
		}
	}

	/**
	 * 获取回复对象的信息
	 * 
	 */
	private class InBoxReplayAsyncTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			m_dialog = ProgressDialog.show(InBoxReplyActivity.this, "请等待", "加载中");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			// Sends msgId and messagetype to the lookup endpoint and returns the raw response body
			// for onPostExecute.
			List<NameValuePair> par = new ArrayList<NameValuePair>();
			par.add(new BasicNameValuePair("msgId", String.valueOf(msgId)));
			par.add(new BasicNameValuePair("messageType", String.valueOf(messagetype)));
			String result = ServerUtil.getResponseFromServerByPost("http://msg.school-portal.example/jxlx/android/message/msgBack.action",par);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			m_dialog.dismiss();
			try {
				// A null or non-JSON response throws here and ends in the generic error toast
				// below.
				JSONObject jo = new JSONObject(result);
				// 公共处理
				boolean dealedFlag = ServerResultUtil.resultDeal(jo,
						InBoxReplyActivity.this, null);
				// resultDeal handles the outcomes common to all server calls; only when it returns
				// false is _rc checked here.
				if (!dealedFlag) {
					// 处理查询结果
					if (jo.getString("_rc").equals("success")) {
						JSONArray ja = jo.optJSONArray("rs_list");
						// 回复给列出的每一个人
						destInfo = destId = destStatus = destMobile = destUnitId = "";
						for (int i = 0; i < ja.length(); i++) {
							// Each recipient adds one entry and a comma to every list; users A and
							// B give destInfo "A,B," with the trailing comma kept.
							destInfo += ja.getJSONObject(i).getString("user_name") + ",";
							destId += ja.getJSONObject(i).getString("user_id") + ",";
							destStatus += ja.getJSONObject(i).getString("user_type") + ",";
							destMobile += ja.getJSONObject(i).getString("mobile") + ",";
							destUnitId += ja.getJSONObject(i).getString("dest_unitid") + ",";
						}
					} else {
						// Any other _rc closes the reply screen and shows the generic error.
						InBoxReplyActivity.this.finish();
						CommonUtil.displayToastShort(
								InBoxReplyActivity.this,
								InBoxReplyActivity.this.getResources().getString(
										R.string.str_application_exception));
					}
				}
			} catch (Exception e) {
				m_dialog.dismiss();
				e.printStackTrace();
				CommonUtil
						.displayToastShort(
								InBoxReplyActivity.this,
								InBoxReplyActivity.this.getResources().getString(
										R.string.str_application_exception));
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 提交信息的异步任务
	 * 
	 */
	private class InBoxReplaySubAsyncTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			m_dialog = ProgressDialog.show(InBoxReplyActivity.this, "请等待", "提交中");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// Starts with the text-only endpoint; voice and image modes switch to the upload
			// endpoint and add their file parts first.
			MultipartEntity entity = new MultipartEntity();
			String request_url = "http://msg.school-portal.example/jxlx/android/message/msgBackSub.action";
			try {
				if (fileType == 1) {
					// 需要上传的文件 音频
					FileBody file = new FileBody(new File(filePath));

					// The recorded file goes as mediaFile, with its name in GBK and its length in
					// seconds as fileTimeLong.
					entity.addPart("mediaFile", file);
					entity.addPart("fileType", new StringBody("1"));
					entity.addPart(
							"fileName",
							new StringBody(file.getFilename(), CharsetUtil
									.getCharset("GBK")));
					entity.addPart("fileTimeLong", new StringBody(voiceLength));

					request_url = "http://msg.school-portal.example/jxlx/android/message/uploadmsgbackfile.action";

					// The voice note text is appended as is, so an empty reply becomes just the
					// note.
					msgContent += getString(R.string.str_send_voice_message_content_add);
					
				} else if (fileType == 2) {
					// 需要上传的文件 图片

					Bitmap bm = ImageUtil.getBitmapByResizingImage(
							imageFilePath, 1024, 1024);

					// The chosen picture is scaled through ImageUtil with 1024 by 1024, compressed
					// at a quality ImageUtil works out from the bitmap, and written to a file
					// under jxt/image built from "zar" before upload.
					int quality = ImageUtil.getQualityByCompressingImage(bm,
							100);

					File fileZar = ImageUtil.getFileFromBitmap(
							Environment.getExternalStorageDirectory()
									.getAbsolutePath() + "/jxt/image/", "zar",
							bm, quality);

					FileBody file = new FileBody(fileZar);
					entity.addPart("mediaFile", file);
					entity.addPart("fileType", new StringBody("2"));
					entity.addPart(
							"fileName",
							new StringBody(file.getFilename(), CharsetUtil
									.getCharset("GBK")));
					entity.addPart("fileTimeLong", new StringBody("0"));

					request_url = "http://msg.school-portal.example/jxlx/android/message/uploadmsgbackfile.action";

					// With text, the picture note is appended in parentheses, e.g. hi becomes
					// hi(note); without text the note alone is the content.
					if (msgContent != null && !msgContent.equals("")) {
						msgContent
								+= "("+ getString(R.string.str_send_image_message_content_add)
										+ ")";
					}else{
						msgContent
								+= getString(R.string.str_send_image_message_content_add);
					}
				}

				// Recipient names and content are encoded as GBK, while the id, status, mobile and
				// unit lists use StringBody's default charset.
				entity.addPart("destInfo", new StringBody(destInfo, CharsetUtil
						.getCharset("GBK")));
				entity.addPart("msgContent", new StringBody(msgContent,
						CharsetUtil.getCharset("GBK")));				
				entity.addPart("dest_id" , new StringBody(destId));
				entity.addPart("dest_status" , new StringBody(destStatus));
				entity.addPart("dest_mobile" , new StringBody(destMobile));
				entity.addPart("dest_unitId" , new StringBody(destUnitId));

			} catch (Exception e) {
				// A failure while building parts is only logged; the request below still goes out
				// with the parts added so far.
				e.printStackTrace();
			}

			// Posts the multipart body to the chosen endpoint and returns the raw response for
			// onPostExecute.
			String result = ServerUtil.getResponseFromServerByPostWithMultipartEntity(request_url, entity);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			m_dialog.dismiss();
			try {
				JSONObject jo = new JSONObject(result);
				// 公共处理
				boolean dealedFlag = ServerResultUtil.resultDeal(jo,
						InBoxReplyActivity.this, null);
				if (!dealedFlag) {
					// 处理查询结果
					if (jo.getString("_rc").equals("success")) {

						CommonUtil.displayToastShort(
								InBoxReplyActivity.this, "回复成功！");
						// On success the inbox list is opened, with its title passed as funcName.
						Bundle bundle = new Bundle();
						bundle.putString("funcName", "收件箱");
						CommonUtil.changeActivity(InBoxReplyActivity.this, InBoxActivity.class, bundle);
					} else {
						InBoxReplyActivity.this.finish();
						CommonUtil.displayToastShort(
								InBoxReplyActivity.this,
								InBoxReplyActivity.this.getResources().getString(
										R.string.str_application_exception));
					}
				}
			} catch (Exception e) {
				m_dialog.dismiss();
				e.printStackTrace();
				CommonUtil
						.displayToastShort(
								InBoxReplyActivity.this,
								InBoxReplyActivity.this.getResources().getString(
										R.string.str_application_exception));
			}
			super.onPostExecute(result);
		}
	}

}
