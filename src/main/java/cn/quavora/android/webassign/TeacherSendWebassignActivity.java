/*
 * Lets a teacher compose and post one homework item as plain text, a held-to-record voice clip, or
 * a picture with optional text, along with unit, subject, estimated duration, a feedback deadline
 * and an optional scheduled send time. onCreate wires every widget to this one activity and starts
 * three background GETs that fill the unit and subject spinners and prefill the deadline. The tab
 * buttons set fileType, which both switchView and the upload read. The record button's touch
 * events drive a MediaRecorder and two polling tasks that share the isRecording flag. Camera or
 * gallery results set imageFilePath, and sendWebassign validates every field before MsgSendTask
 * builds a multipart POST and reports the server's "_rc" value in a toast.
 */
package cn.quavora.android.webassign;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.quavora.android.LoadActivity;
import cn.quavora.android.R;
import cn.quavora.android.entity.OnTabActivityResultListener;
import cn.quavora.android.extended.activity.BaseActivity;
import cn.quavora.android.utils.CommonUtil;
import cn.quavora.android.utils.ImageUtil;
import cn.quavora.android.utils.ServerUtil;

import io.vov.utils.Log;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.james.mime4j.util.CharsetUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 老师发布作业界面
 */
public class TeacherSendWebassignActivity extends BaseActivity implements
		TextWatcher, View.OnClickListener, OnTabActivityResultListener,
		AdapterView.OnItemSelectedListener,
		CompoundButton.OnCheckedChangeListener, View.OnTouchListener,
		View.OnFocusChangeListener {

	// 发送文本信息按钮
	private Button btnSendText;
	// 发送语音信息按钮
	private Button btnSendVoice;
	// 发送图片信息按钮
	private Button btnSendImage;
	// 布置作业按钮
	private Button btnSend;
	// 作业内容区
	private EditText etContent;
	// 录音View
	private RelativeLayout rlVoice;
	// 录音振幅图标
	private ImageView ivAmplitude;
	// 作业语音播放View
	private RelativeLayout rlVoicePlay;
	// 语音长度显示
	private TextView tvVoiceLength;
	// 播放语音按钮
	private ImageView ivVoicePlay;
	// 按住开始录音按钮
	private Button btnVoiceOper;
	// 图片View区域
	private LinearLayout llImage;
	// 图片添加按钮
	private ImageView ivAddImage;
	// 图片预览View
	private ImageView ivPreviewImage;
	// 字数统计区域
	private LinearLayout llMsgSize;
	// 预计时长
	private EditText etCountTime;
	// 剩余字数
	private TextView tvLeftCharNum;
	// 反馈日期CheckBox
	private CheckBox cbFeedback;
	// 反馈日期
	private EditText etCloseDate;
	// 反馈时间
	private EditText etCloseTime;
	// 定时发送CheckBox
	private CheckBox cbTiming;
	// 定时发送日期
	private EditText etTimingDate;
	// 定时发送时间
	private EditText etTimingTime;
	// 单元选择下拉框
	private Spinner spUnit;
	// 科目选择下拉框
	private Spinner spSubject;
	// 录音器
	private MediaRecorder recorder;
	// 录音文件
	private File audioFile;
	// 录音文件路径
	private String audioFilePath;
	// 录音长度
	private String voiceLength;
	// 声音播放器
	private MediaPlayer player;
	// 上传提示进度框
	private ProgressDialog mDialog;

	// 文件类型：0、纯文本；1、语音；2、图片
	private int fileType;
	// 是否正在录音
	private boolean isRecording;

	// 单元集合
	private ArrayList<HashMap<String, Object>> unitList;
	// 科目集合
	private ArrayList<HashMap<String, Object>> subjectList;
	// 异步任务
	private GetRecordTimeTask getRecordTimeTask;
	/**
	 * Both recording tasks are created anew on each press and cancelled on release; their loops
	 * also stop as soon as isRecording turns false.
	 */
	private GetAmpitudeTask getAmpitudeTask;

	// 调用系统照相机请求码
	private static final int CAMERA_REQUEST_CODE = 11;
	// 调用系统相册请求码
	private static final int GALLERY_REQUEST_CODE = 12;
	// 记录照片的路径
	private String imageFilePath;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout is inflated with the parent activity's inflater. Dialogs below are also built
		// on getParent(), so this activity relies on having a parent.
		View viewToLoad = LayoutInflater.from(this.getParent()).inflate(
				R.layout.webassign_teacher_send, null);
		this.setContentView(viewToLoad);

		// 单元选择下拉框
		spUnit = (Spinner) this.findViewById(R.id.sp_unit);
		// 科目选择下拉框
		spSubject = (Spinner) this.findViewById(R.id.sp_subject);

		btnSendText = (Button) this.findViewById(R.id.btn_send_text);
		btnSendVoice = (Button) this.findViewById(R.id.btn_send_voice);
		btnSendImage = (Button) this.findViewById(R.id.btn_send_image);

		etContent = (EditText) this.findViewById(R.id.et_message_content);

		rlVoice = (RelativeLayout) this.findViewById(R.id.relative_voice);
		ivAmplitude = (ImageView) this.findViewById(R.id.iv_amplitude);

		rlVoicePlay = (RelativeLayout) this
				.findViewById(R.id.relative_voice_play);
		tvVoiceLength = (TextView) this.findViewById(R.id.tv_voice_length);
		ivVoicePlay = (ImageView) this.findViewById(R.id.iv_voice_play);

		btnVoiceOper = (Button) this.findViewById(R.id.btn_voice_oper);

		llImage = (LinearLayout) this.findViewById(R.id.linear_image);

		ivAddImage = (ImageView) this.findViewById(R.id.iv_add_image);
		ivPreviewImage = (ImageView) this.findViewById(R.id.iv_preview_image);

		llMsgSize = (LinearLayout) this.findViewById(R.id.ll_msg_size);
		etCountTime = (EditText) this.findViewById(R.id.et_count_time);
		tvLeftCharNum = (TextView) this.findViewById(R.id.tv_left_chars_num);

		cbFeedback = (CheckBox) this.findViewById(R.id.cb_feedback);
		etCloseDate = (EditText) this.findViewById(R.id.et_close_date);
		etCloseTime = (EditText) this.findViewById(R.id.et_close_time);

		cbTiming = (CheckBox) this.findViewById(R.id.cb_timing);
		etTimingDate = (EditText) this.findViewById(R.id.et_timing_date);
		etTimingTime = (EditText) this.findViewById(R.id.et_timing_time);

		btnSend = (Button) this.findViewById(R.id.btn_message_send);

		// This activity is the single listener for spinners, buttons, text, checkboxes, focus and
		// touch, and each callback tells sources apart by comparing the view with the stored
		// fields.
		spUnit.setOnItemSelectedListener(this);
		spSubject.setOnItemSelectedListener(this);

		btnSendText.setOnClickListener(this);
		btnSendVoice.setOnClickListener(this);
		btnSendImage.setOnClickListener(this);

		etContent.addTextChangedListener(this);
		etContent.setOnFocusChangeListener(this);

		ivAddImage.setOnClickListener(this);

		btnVoiceOper.setOnTouchListener(this);

		ivVoicePlay.setOnClickListener(this);

		cbFeedback.setOnCheckedChangeListener(this);
		etCloseDate.setOnClickListener(this);
		etCloseTime.setOnClickListener(this);

		cbTiming.setOnCheckedChangeListener(this);
		etTimingDate.setOnClickListener(this);
		etTimingTime.setOnClickListener(this);

		btnSend.setOnClickListener(this);

		// 隐藏多媒体组件
		llImage.setVisibility(View.GONE);
		// Only the image and voice areas are hidden here, so the screen starts in the text layout
		// that matches fileType's default of 0, though the text tab's highlighted background is
		// not set until a tab is pressed.
		rlVoice.setVisibility(View.GONE);

		// 隐藏定时发送的时间
		etTimingDate.setVisibility(View.GONE);
		// The scheduled-send fields stay hidden until cbTiming is checked; onCheckedChanged shows
		// them.
		etTimingTime.setVisibility(View.GONE);

		// The three loads are independent. unitList and subjectList stay null until their tasks
		// finish, and a send attempted before then fails inside MsgSendTask, which returns an
		// empty result.
		new GetUnitListTask().execute();
		new GetSubjectListTask().execute();
		new GetCloseTimeTask().execute();
	}

	/**
	 * Nothing reacts to a selection here; MsgSendTask reads both spinners' positions only when
	 * sending.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent == spUnit) {

		}
	}

	public void onNothingSelected(AdapterView<?> parent) {

	}

	// 输入文字后实时显示可以输入的剩余字数
	public void afterTextChanged(Editable s) {
		String msg = s.toString();
		// The 100-character limit matches the check in sendWebassign. Typing is not cut off, so
		// 120 characters give -20, which is shown as 0.
		int num = 100 - msg.length();
		tvLeftCharNum.setText(String.valueOf((num <= 0 ? 0 : num)));
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	/**
	 * While the box has focus its hint is moved into the view's tag and cleared. On losing focus
	 * the hint is restored from that tag, so restoring relies on focus having been gained first.
	 */
	public void onFocusChange(View v, boolean hasFocus) {
		if (v == etContent) {
			if (hasFocus) {
				String hint = etContent.getHint().toString();
				etContent.setTag(hint);
				etContent.setHint("");
			} else {
				etContent.setHint(etContent.getTag().toString());
			}
		}
	}

	/**
	 * Each checkbox only shows or hides its date and time pair. Hidden fields keep their text, and
	 * sending checks the checkbox state, not the visibility.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == cbFeedback) {
			if (isChecked) {
				etCloseDate.setVisibility(View.VISIBLE);
				etCloseTime.setVisibility(View.VISIBLE);
			} else {
				etCloseDate.setVisibility(View.GONE);
				etCloseTime.setVisibility(View.GONE);
			}
		} else if (buttonView == cbTiming) {
			if (isChecked) {
				etTimingDate.setVisibility(View.VISIBLE);
				etTimingTime.setVisibility(View.VISIBLE);
			} else {
				etTimingDate.setVisibility(View.GONE);
				etTimingTime.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Recording lasts while the button is held: ACTION_DOWN prepares and starts a MediaRecorder
	 * plus two polling tasks, and ACTION_UP stops them, keeps the length and prepares a
	 * MediaPlayer for replay.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if (v == btnVoiceOper) {
			switch (event.getAction()) {
			// 按下事件,开始录音
			case MotionEvent.ACTION_DOWN:
				// 改变按钮文字
				btnVoiceOper.setText("松开结束录音");

				// 改变视图显示
				ivAmplitude.setVisibility(View.VISIBLE);
				rlVoicePlay.setVisibility(View.GONE);

				// 实例化录音对象
				recorder = new MediaRecorder();
				// 设置录音来源
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				// 设置音频输出格式
				recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				// 音频编码格式
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

				// 录音存储的根目录
				File file = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/jxt/sound/");
				// The sound folder is created on first use under external storage.
				if (!file.exists()) {
					file.mkdirs();
				}
				try {
					// 使用系统时间做文件名
					// 文件在根目录／sound文件夹下
					audioFile = File.createTempFile(new Date().getTime() + "",
							".mp4", file);
					// createTempFile names the file with the current millisecond time plus a
					// generated suffix. The path is kept so that the player and the upload can
					// find it.
					audioFilePath = audioFile.getAbsolutePath();
					recorder.setOutputFile(audioFilePath);
					// This caps a clip at 60,000 ms (1 × 60 × 1000). After that the recorder stops
					// on its own, but isRecording stays true until the finger lifts.
					recorder.setMaxDuration(1 * 60 * 1000);
					// 准备开始录音
					recorder.prepare();
				} catch (IOException e) {
					e.printStackTrace();
					// Nulling the recorder after a failed prepare makes the later ACTION_UP take
					// its early branch. break skips start() and both tasks.
					recorder.release(); // 准备失败时不开始录音
					recorder = null;
					break;
				} catch (IllegalStateException e) {
					e.printStackTrace();
					recorder.release(); // 准备失败时不开始录音
					recorder = null;
					break;
				}
				// 开始录音
				recorder.start();
				// 设置标志为正在录音
				isRecording = true;

				// 开启更新录音振幅任务
				getAmpitudeTask = new GetAmpitudeTask();
				// The tasks start only after isRecording is set, because their loops exit at once
				// while it is false.
				getAmpitudeTask.execute();

				// 开启更新录音显示长度的任务
				getRecordTimeTask = new GetRecordTimeTask();
				// Length counting runs beside the amplitude polling; the label it updates is read
				// back on release.
				getRecordTimeTask.execute();
				break;

			// 松开事件，结束录音
			case MotionEvent.ACTION_UP:
				// A release with no recorder clears the path, so sendWebassign rejects a voice
				// send.
				if (recorder == null) { // 没有开始录音
					audioFilePath = null;
					btnVoiceOper.setText("按住开始录音");
					ivAmplitude.setVisibility(View.GONE);
					break;
				}
				// 设置录音标志为false
				isRecording = false;

				// 取消定时任务，防止继续执行
				getAmpitudeTask.cancel(true);
				// cancel(true) interrupts the sleeping task threads; the loops end anyway because
				// isRecording is now false.
				getRecordTimeTask.cancel(true);

				// 改变按钮文字
				btnVoiceOper.setText("按住开始录音");

				// 改变视图显示
				ivAmplitude.setVisibility(View.GONE);
				// The play area appears, and the length sent to the server is then read back from
				// the label GetRecordTimeTask last wrote: 7" becomes "7".
				rlVoicePlay.setVisibility(View.VISIBLE);

				// 获得语音长度
				voiceLength = tvVoiceLength.getText().toString()
						.replace("\"", "");

				// 停止录音，并释放recorder
				try {
					// stop() throws a RuntimeException when too little audio was captured. The
					// path is then cleared so sending is refused, while the player below still
					// tries to open the file.
					recorder.stop();
				} catch (RuntimeException e) { // 按得太短，没有录到声音
					e.printStackTrace();
					audioFilePath = null;
				}
				// The recorder is reset and released, but the field keeps the released object
				// until the next press replaces it.
				recorder.reset();
				recorder.release();

				// 初始化播放器
				player = new MediaPlayer();
				// Preparing now lets ivVoicePlay start playback straight away; any failure is only
				// logged.
				try {
					// 即将播放的文件路径
					player.setDataSource(audioFile.getAbsolutePath());
					// 播放器进入就绪状态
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
		}

		// Returning false leaves the event unconsumed, so the button's own touch handling still
		// runs.
		return false;
	}

	public void onClick(View v) {
		if (v == btnSendText) {
			// fileType is stored before the view switch because validation and the upload read it
			// later.
			fileType = 0;
			switchView(fileType);
		} else if (v == btnSendVoice) {
			fileType = 1;
			switchView(fileType);
		} else if (v == btnSendImage) {
			fileType = 2;
			switchView(fileType);
		} else if (v == etCloseDate) {
			// The date picker opens at today's date.
			Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);

			new DatePickerDialog(this.getParent(),
					new DatePickerDialog.OnDateSetListener() {
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							// The picker's month is zero-based, hence +1. No zero padding is
							// added, so month 3 is written "3", not "03".
							etCloseDate.setText(year + "-" + (monthOfYear + 1)
									+ "-" + dayOfMonth);
						}
					}, year, month, day).show();
		} else if (v == etCloseTime) {
			// The hour picker opens at the current hour with minute 0. MsgSendTask sends only the
			// part before the colon as send_hour.
			Calendar calendar = Calendar.getInstance();
			int hour = calendar.get(Calendar.HOUR_OF_DAY);

			new TimePickerDialog(this.getParent(),
					new TimePickerDialog.OnTimeSetListener() {
						public void onTimeSet(TimePicker view, int hourOfDay,
								int minute) {
							// 分钟固定为0
							etCloseTime.setText(hourOfDay + ":00");
						}
					}, hour, 0, true).show();
		} else if (v == etTimingDate) {
			Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);

			new DatePickerDialog(this.getParent(),
					new DatePickerDialog.OnDateSetListener() {
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							etTimingDate.setText(year + "-" + (monthOfYear + 1)
									+ "-" + dayOfMonth);
						}
					}, year, month, day).show();
		} else if (v == etTimingTime) {

			Calendar calendar = Calendar.getInstance();
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);

			new TimePickerDialog(this.getParent(),
					new TimePickerDialog.OnTimeSetListener() {
						public void onTimeSet(TimePicker view, int hourOfDay,
								int minute) {
							// Neither part is zero-padded: 9 and 5 give "9:5", which MsgSendTask
							// splits into hour "9" and minute "5".
							etTimingTime.setText(hourOfDay + ":" + minute);
						}
					}, hour, minute, true).show();
		} else if (v == ivAddImage) {
			// Item 0 takes a new photo and item 1 picks one from the gallery; the dialog hands
			// back that index as which.
			String item[] = { "拍照", "从相册选择" };
			// 创建对话框构建器
			AlertDialog.Builder builder = new AlertDialog.Builder(this.getParent())
					.setTitle("请选择").setIcon(android.R.drawable.ic_dialog_info)
					.setItems(item, new DialogInterface.OnClickListener() {
						// which 分别对应于0,1 被点击的是第几个项目
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								File file = new File(Environment
										.getExternalStorageDirectory()
										.getAbsolutePath()
										+ "/jxt/image/");
								if (!file.exists()) {
									file.mkdirs();
								}

								try {
									File imageFile = File.createTempFile(new Date()
											.getTime()
											+ "", ".jpg", file);
									// The path is stored before the camera launches because the
									// camera writes into this file, and onTabActivityResult reads
									// imageFilePath to build the preview.
									imageFilePath = imageFile.getAbsolutePath();
									// 文件存储的路径
									Uri imageFileUri = Uri.fromFile(imageFile);
									// 调用系统照相机
									Intent intent = new Intent(
											MediaStore.ACTION_IMAGE_CAPTURE);
									// 指定相机拍完照后图片的存储路径
									intent.putExtra(MediaStore.EXTRA_OUTPUT,
											imageFileUri);
									// Launched from the parent activity, so the result reaches the
									// parent rather than this activity's own onActivityResult;
									// this class handles it in onTabActivityResult.
									getParent().startActivityForResult(intent,
											CAMERA_REQUEST_CODE);
								} catch (IOException e) {
									e.printStackTrace();
								}
							} else {
								// The gallery returns a content URI, which onTabActivityResult
								// resolves to a file path.
								Intent intent = new Intent(Intent.ACTION_PICK,
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
								getParent().startActivityForResult(intent,
										GALLERY_REQUEST_CODE);
							}
						}
					});
			builder.show();
		} else if (v == ivVoicePlay) {
			// This plays the clip prepared on the last release and does nothing before any
			// recording.
			if (player != null) {
				player.start();
			}
		} else if (v == btnSend) {
			sendWebassign();
		}
	}

	/**
	 * Results other than RESULT_OK leave the preview and the add button as they were; a cancelled
	 * camera leaves no picture to send.
	 */
	public void onTabActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed camera clears the path, so a later image send is refused; the
		// empty temp file is left on storage.
		if (requestCode == CAMERA_REQUEST_CODE && resultCode != Activity.RESULT_OK) { // 没有拍照，临时文件里没有照片
			imageFilePath = null;
		}
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == CAMERA_REQUEST_CODE) {
				// 和预览图片分辨率保持一致
				Bitmap bm = ImageUtil.getBitmapByResizingImage(
						imageFilePath, 100, 100);
				ivPreviewImage.setImageBitmap(bm);
			} else if (requestCode == GALLERY_REQUEST_CODE) {
				// The content URI is resolved to a file path through the MediaStore DATA column,
				// and the path of the cursor's first row is used. managedQuery ties the cursor to
				// this activity's lifecycle.
				Uri uri = data.getData();
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor cursor = managedQuery(uri, proj, null, null, null);
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				// The gallery path replaces any earlier camera path, so only the latest choice is
				// uploaded.
				imageFilePath = cursor.getString(column_index);
				// 和预览图片分辨率保持一致
				Bitmap bm = ImageUtil.getBitmapByResizingImage(
						imageFilePath, 100, 100);
				ivPreviewImage.setImageBitmap(bm);
			}
			// After any successful pick the preview takes the place of the add button.
			ivPreviewImage.setVisibility(View.VISIBLE);
			ivAddImage.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never closes this screen directly. It asks for confirmation, then starts
		// LoadActivity with "exit" set and FLAG_ACTIVITY_CLEAR_TOP. Returning true consumes the
		// key so the default back handling does not run.
		boolean flag = false;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			new AlertDialog.Builder(this.getParent())
					.setTitle("提醒")
					.setMessage("确定退出客户端吗？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent();
									intent.setClass(
											TeacherSendWebassignActivity.this,
											LoadActivity.class);
									intent.putExtra("exit", true);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
								}
							}).setNegativeButton("取消", null).show();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * 根据发布文件类型切换相应的View<br>
	 * 0、普通文本<br>
	 * 1、语音<br>
	 * 2、图片（图片也可以作为文本的附属内容发布）
	 */
	private void switchView(int fileType) {
		// Every tab is first reset to its off image and every area is hidden, then the chosen
		// type's parts are turned back on. Any value other than 0, 1 or 2 leaves all of them
		// hidden.
		btnSendText.setBackgroundResource(R.drawable.tab_mes);
		btnSendVoice.setBackgroundResource(R.drawable.tab_voice);
		btnSendImage.setBackgroundResource(R.drawable.tab_pic);

		llImage.setVisibility(View.GONE);
		rlVoice.setVisibility(View.GONE);
		etContent.setVisibility(View.GONE);
		llMsgSize.setVisibility(View.GONE);

		if (fileType == 0) {
			btnSendText.setBackgroundResource(R.drawable.tab_mes_on);
			etContent.setVisibility(View.VISIBLE);
			llMsgSize.setVisibility(View.VISIBLE);
		} else if (fileType == 1) {
			btnSendVoice.setBackgroundResource(R.drawable.tab_voice_on);
			rlVoice.setVisibility(View.VISIBLE);
		} else if (fileType == 2) {
			btnSendImage.setBackgroundResource(R.drawable.tab_pic_on);
			llImage.setVisibility(View.VISIBLE);
			etContent.setVisibility(View.VISIBLE);
			llMsgSize.setVisibility(View.VISIBLE);
		}
	}

	@SuppressLint("SimpleDateFormat")
	private void sendWebassign() {
		// The checks use trimmed text, while MsgSendTask sends the content untrimmed.
		String msgContent = etContent.getText().toString().trim();
		// Every check runs even after one fails, each failure shows its own toast, and the task
		// starts only if none failed.
		boolean result = true;

		if (fileType == 0 && msgContent.length() == 0) {
			result = false;
			CommonUtil.displayToastShort(this, "作业内容不能为空");
		}

		// The length limit applies to every type, including voice, whose content box is hidden but
		// may still hold text.
		if (msgContent.length() > 100) {
			result = false;
			CommonUtil.displayToastShort(this, "作业内容字数不能超过100字");
		}

		if (fileType == 1
				&& (audioFilePath == null || audioFilePath.length() == 0)) {
			result = false;
			CommonUtil.displayToastShort(this, "布置语音作业时语音不能为空");
		}

		if (fileType == 2
				&& (imageFilePath == null || imageFilePath.length() == 0)) {
			result = false;
			CommonUtil.displayToastShort(this, "布置图片作业时图片不能为空");
		}

		try {
			// Empty or non-numeric text throws NumberFormatException, which is caught and gets the
			// same toast as zero or a negative value.
			int countTime = Integer.parseInt(etCountTime.getText().toString());

			if (countTime <= 0) {
				result = false;
				CommonUtil.displayToastShort(this, "预计时长应该为大于0的整数");
			}
		} catch (Exception e) {
			result = false;
			CommonUtil.displayToastShort(this, "预计时长应该为大于0的整数");
		}

		if (cbTiming.isChecked()) {
			String dateString = etTimingDate.getText().toString();
			String timeString = etTimingTime.getText().toString();
			if (dateString.length() <= 0 || timeString.length() <= 0) {
				result = false;
				CommonUtil
						.displayToastShort(this,
								getString(R.string.str_send_message_dsfs_tips));
			} else {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				try {
					// 校验定时发送的有效性
					Calendar c1 = Calendar.getInstance();
					Calendar c2 = Calendar.getInstance();
					// The two fields are joined and parsed as "yyyy-MM-dd HH:mm", so "Y-3-5 9:5"
					// style text from the pickers is read here.
					Date date = sdf.parse(dateString + " " + timeString);
					c2.setTime(date);
					// 日期之差
					long diffMillis = c2.getTimeInMillis()
							- c1.getTimeInMillis();
					// Long division truncates to whole days: 31.5 days gives 31 and is refused,
					// while 30.9 days gives 30 and passes.
					double diffDays = diffMillis / (24 * 60 * 60 * 1000);

					if (diffMillis <= 0) {
						result = false;
						CommonUtil.displayToastShort(this,
								getString(R.string.str_send_message_before_now_tips));
					} else if (diffDays > 30) {
						result = false;
						CommonUtil
								.displayToastShort(
										this,
										getString(R.string.str_send_message_after_thirty_days_tips));
					}
				} catch (ParseException e) {
					// A parse failure is only logged and leaves result unchanged, so the send can
					// still go ahead.
					e.printStackTrace();
				}
			}
		}

		if (result) {
			// 发布作业
			new MsgSendTask().execute();
		}
	}

	/**
	 * 发送作业异步任务
	 */
	private class MsgSendTask extends AsyncTask<String, Integer, String> {
		/**
		 * The progress dialog is indeterminate and cancelable; onPostExecute dismisses it.
		 */
		protected void onPreExecute() {
			mDialog = ProgressDialog.show(TeacherSendWebassignActivity.this
					.getParent(), "请等待", "发送中……", true, true);
		}

		@Override
		protected String doInBackground(String... params) {
			// url stays null unless fileType is 0, 1 or 2.
			String url = null;
			String content = "";

			MultipartEntity entity = new MultipartEntity();

			try {
				// A text item sends only the shared homework fields plus its content, with no
				// mediaFile part.
				if (fileType == 0) {
					url = getString(R.string.url_webassign_send);
					content = etContent.getText().toString();
				}

				// 发送语音信息
				if (fileType == 1) {
					url = getString(R.string.url_webassign_file_send);
					// For voice the content stays empty and the recorded file, its GBK-encoded
					// name and the counted seconds are sent.
					FileBody file = new FileBody(new File(audioFilePath));
					entity.addPart("mediaFile", file);
					entity.addPart("fileType", new StringBody("1"));
					entity.addPart("fileName", new StringBody(file.getFilename(),
							CharsetUtil.getCharset("GBK")));
					entity
							.addPart("fileTimeLong", new StringBody(
									voiceLength));

				} else if (fileType == 2) {
					// 发送图片信息
					url = getString(R.string.url_webassign_file_send);
					content = etContent.getText().toString();

					// 处理发送的图片：缩放并压缩后保存为临时文件
					Bitmap bm = ImageUtil
							.getBitmapByResizingImage(imageFilePath,
									1024, 1024);
					int quality = ImageUtil.getQualityByCompressingImage(bm,
							100);
					File fileZar = ImageUtil.getFileFromBitmap(
							Environment.getExternalStorageDirectory()
									.getAbsolutePath() + "/jxt/image/", "zar",
							bm, quality);

					FileBody file = new FileBody(fileZar);
					entity.addPart("mediaFile", file);
					entity.addPart("fileType", new StringBody("2"));
					entity.addPart("fileName", new StringBody(file.getFilename(),
							CharsetUtil.getCharset("GBK")));
					entity.addPart("fileTimeLong", new StringBody("0"));
				}

				// Ids come from the selected spinner positions. The subject list's position 0 is
				// the placeholder with id "-1", which is sent as is when no subject was picked;
				// the unit list has no placeholder.
				int unitPosition = spUnit.getSelectedItemPosition();
				// If the unit list has not loaded yet or is empty, this throws and the catch below
				// returns an empty result.
				String uinitId = unitList.get(unitPosition).get("id")
						.toString();
				entity.addPart("homework.unitId", new StringBody(uinitId));

				int subjectPosition = spSubject.getSelectedItemPosition();
				String subjectId = subjectList.get(subjectPosition).get("id")
						.toString();
				entity.addPart("homework.subjectId", new StringBody(subjectId));

				entity.addPart("homework.countTime", new StringBody(etCountTime
						.getText().toString()));

				// The content is encoded as GBK like the file name. For voice it is the empty
				// string set above.
				entity.addPart("homework.content", new StringBody(content,
						CharsetUtil.getCharset("GBK")));

				// 设置回复信息
				if (cbFeedback.isChecked()) {
					// With feedback on, the deadline date is sent as doneTime and only the hour as
					// send_hour: "18:00" gives "18". Time text without a colon makes substring
					// throw, and nothing is sent.
					entity.addPart("homework.isFeedback", new StringBody("1"));

					// 发送回复日期信息
					String date = etCloseDate.getText().toString();
					entity.addPart("doneTime", new StringBody(date));

					// 发送回复时间信息
					String time = etCloseTime.getText().toString();
					int charLoaction = time.indexOf(":");
					String hour = time.substring(0, charLoaction);

					entity.addPart("send_hour", new StringBody(hour));

				}

				// 设置定时发送
				if (cbTiming.isChecked()) {
					// 发送定时发送的日期信息
					String date = etTimingDate.getText().toString();
					// Scheduled sending splits the time at the colon: "9:5" gives send_hour2 "9"
					// and send_minute "5".
					entity.addPart("send_date2", new StringBody(date));

					// 发送定时发送的时间信息
					String time = etTimingTime.getText().toString();
					int charLoaction = time.indexOf(":");
					String hour = time.substring(0, charLoaction);
					String minute = time.substring(charLoaction + 1);

					entity.addPart("send_hour2", new StringBody(hour));
					entity.addPart("send_minute", new StringBody(minute));
				}
			} catch (Exception e) {
				// The empty string returned here makes onPostExecute fail to parse JSON, so the
				// user sees the generic error toast.
				e.printStackTrace();
				return ""; // 作业信息不全（如班级还没有加载）时不发送
			}

			// The POST runs on the background thread, and its response string goes to
			// onPostExecute.
			return ServerUtil.getResponseFromServerByPostWithMultipartEntity(
					url, entity);
		}

		protected void onPostExecute(String result) {
			mDialog.dismiss();

			try {
				// Success is only a "_rc" value equal to the string "success". Any other value
				// gives the retry toast, and an unparseable response gives the generic error
				// toast.
				if ("success".equals(new JSONObject(result).get("_rc"))) {
					CommonUtil.displayToastShort(
							TeacherSendWebassignActivity.this, "作业发送成功");
				} else {
					CommonUtil.displayToastShort(
							TeacherSendWebassignActivity.this,
							"作业发送失败，请稍后重试");
				}
			} catch (Exception e) {
				CommonUtil
						.displayToastShort(
								TeacherSendWebassignActivity.this,
								TeacherSendWebassignActivity.this
										.getString(R.string.str_application_exception));
			}
		}
	}

	/**
	 * Every 200 ms this samples the recorder's peak amplitude and publishes it, so the icon is
	 * updated on the UI thread.
	 */
	private class GetAmpitudeTask extends AsyncTask<Void, Integer, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			while (isRecording) {
				try {
					// 睡眠200毫秒
					Thread.sleep(200);
					publishProgress(recorder.getMaxAmplitude());
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			setVoiceImage(progress[0]);
		}

		/**
		 * The amplitude is mapped to one of 14 icons in rising bands; for example 1000 falls
		 * between 800 and 1600 and shows record_animate_04.
		 */
		private void setVoiceImage(int voiceValue) {
			if (voiceValue < 200) {
				ivAmplitude.setImageResource(R.drawable.record_animate_01);
			} else if (voiceValue > 200 && voiceValue < 400) {
				ivAmplitude.setImageResource(R.drawable.record_animate_02);
			} else if (voiceValue > 400 && voiceValue < 800) {
				ivAmplitude.setImageResource(R.drawable.record_animate_03);
			} else if (voiceValue > 800 && voiceValue < 1600) {
				ivAmplitude.setImageResource(R.drawable.record_animate_04);
			} else if (voiceValue > 1600 && voiceValue < 3200) {
				ivAmplitude.setImageResource(R.drawable.record_animate_05);
			} else if (voiceValue > 3200 && voiceValue < 5000) {
				ivAmplitude.setImageResource(R.drawable.record_animate_06);
			} else if (voiceValue > 5000 && voiceValue < 7000) {
				ivAmplitude.setImageResource(R.drawable.record_animate_07);
			} else if (voiceValue > 7000 && voiceValue < 10000) {
				ivAmplitude.setImageResource(R.drawable.record_animate_08);
			} else if (voiceValue > 10000 && voiceValue < 14000) {
				ivAmplitude.setImageResource(R.drawable.record_animate_09);
			} else if (voiceValue > 14000 && voiceValue < 17000) {
				ivAmplitude.setImageResource(R.drawable.record_animate_10);
			} else if (voiceValue > 17000 && voiceValue < 20000) {
				ivAmplitude.setImageResource(R.drawable.record_animate_11);
			} else if (voiceValue > 20000 && voiceValue < 24000) {
				ivAmplitude.setImageResource(R.drawable.record_animate_12);
			} else if (voiceValue > 24000 && voiceValue < 28000) {
				ivAmplitude.setImageResource(R.drawable.record_animate_13);
			} else if (voiceValue > 28000) {
				ivAmplitude.setImageResource(R.drawable.record_animate_14);
			}
		}
	}

	/**
	 * Counts whole seconds while recording, with the first label after one second: holding for 3.5
	 * s leaves 3".
	 */
	private class GetRecordTimeTask extends AsyncTask<Void, Integer, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// 记录录音的长度
			int time = 0;
			while (isRecording) {
				try {
					// 睡眠1秒
					Thread.sleep(1 * 1000);
					publishProgress(++time);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// The number is followed by a double quote, which onTouch strips to get voiceLength.
			tvVoiceLength.setText(progress[0] + "\"");
		}
	}

	private class GetUnitListTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			return ServerUtil.getResponseFromServerByGet(
					getString(R.string.url_webassign_unit_list),
					3);
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(String result) {
			// The list is rebuilt on each load and the adapter is set even when parsing fails,
			// leaving an empty spinner.
			unitList = new ArrayList<HashMap<String, Object>>();
			try {
				JSONObject jo = new JSONObject(result);
				JSONArray ja = jo.optJSONArray("unitList");
				if (ja != null) {
					for (int i = 0; i < ja.length(); i++) {
						JSONObject obj = ja.getJSONObject(i);

						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("name", obj.getString("name"));
						map.put("id", obj.getString("id"));
						unitList.add(map);
					}
				}
			} catch (JSONException e) {
				Log.d("exception", e.toString());
			}

			SimpleAdapter adapter = new SimpleAdapter(
					TeacherSendWebassignActivity.this, unitList,
					R.layout.webassign_spinner_text, new String[] { "name" },
					new int[] { R.id.tv_spinner_text });
			spUnit.setAdapter(adapter);
		}
	}

	private class GetSubjectListTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			return ServerUtil.getResponseFromServerByGet(
					getString(R.string.url_webassign_subject_list),
					3);
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(String result) {
			// The placeholder is added first so position 0 always means no subject chosen, with id
			// "-1".
			subjectList = new ArrayList<HashMap<String, Object>>();

			// 添加请选择
			HashMap<String, Object> defaultMap = new HashMap<String, Object>();
			defaultMap.put("name", "请选择");
			defaultMap.put("id", "-1");
			subjectList.add(defaultMap);

			try {
				JSONArray ja = new JSONObject(result)
						.optJSONArray("subjectList");
				if (ja != null) {
					for (int i = 0; i < ja.length(); i++) {
						JSONObject obj = ja.getJSONObject(i);

						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("name", obj.getString("name"));
						map.put("id", obj.getString("id"));
						subjectList.add(map);
					}
				}
			} catch (JSONException e) {
				Log.d("exception", e.toString());
			}

			SimpleAdapter adapter = new SimpleAdapter(
					TeacherSendWebassignActivity.this, subjectList,
					R.layout.webassign_spinner_text, new String[] { "name" },
					new int[] { R.id.tv_spinner_text });
			spSubject.setAdapter(adapter);
		}
	}

	/**
	 * Prefills the feedback deadline from the server. optString returns "" for a missing key, so
	 * the time field then reads ":00".
	 */
	private class GetCloseTimeTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			return ServerUtil.getResponseFromServerByGet(
					getString(R.string.url_webassign_close_date),
					3);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject jo = new JSONObject(result);
				String date = jo.optString("deadlineDate");
				String time = jo.optString("deadlineHour");

				etCloseDate.setText(date);
				etCloseTime.setText(time + ":00");
			} catch (JSONException e) {
				Log.d("exception", e.toString());
			}
		}
	}

}
