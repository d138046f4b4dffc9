/*
 * Lets a teacher compose a text, voice or image message, choose recipients through chooser
 * screens, and then either save it as a local draft or post it to the server. onCreate binds the
 * views and listeners, then runs MsgSendInitTask, which fetches the signature and, when a
 * draftSaveTime was passed in, restores that draft from a Properties file. Recipient choosers, the
 * template list and the camera or gallery report back through onActivityResult, which fills
 * comma-terminated recipient strings and counters kept in fields. The send button checks those
 * fields, the content and the optional timed-send moment, then starts MsgSendTask, which builds a
 * multipart request from the same fields and handles the reply. Voice recording lasts from touch
 * down to touch up on one button, while two background tasks poll the amplitude and the elapsed
 * seconds as long as isRecording is true.
 */
package cn.quavora.android.message;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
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
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import cn.quavora.android.R;
import cn.quavora.android.custom_widget.AlwaysMarqueeTextView;
import cn.quavora.android.extended.activity.JxtBaseActivity;
import cn.quavora.android.main.TeaMainFunctionsListActivity;
import cn.quavora.android.utils.CommonUtil;
import cn.quavora.android.utils.ImageUtil;
import cn.quavora.android.utils.InitTopInc;
import cn.quavora.android.utils.ServerResultUtil;
import cn.quavora.android.utils.ServerUtil;
import cn.quavora.android.utils.UserSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.Set;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.james.mime4j.util.CharsetUtil;
import org.json.JSONObject;

/**
 * 教师信息发送Activity
 */
public class TeaMsgSendActivity extends JxtBaseActivity implements TextWatcher,
		View.OnClickListener, ServerResultUtil.AfterResultDeal, TextView.OnEditorActionListener,
		DialogInterface.OnClickListener {
	/**
	 * Top container that takes focus when touched, which pulls focus off the message box so its
	 * focus listener hides the keyboard.
	 */
	private LinearLayout linear_top;
	private RelativeLayout relative_msg_size;//短信编辑框右下方张总已输入及还可以输入字符个数布局
	private Button btn_back; // 返回按钮
	private Button btn_person_choose_button; // 人员选择按钮
	private EditText et_message_content; // 短信内容编辑框
	private TextView tv_left_chars_num; // 短信内容剩余文字数
	private AlwaysMarqueeTextView selectedPerson;// 信息接收单位名称展示框
	private Button btn_message_send_button; // 信息发送按钮
	private Button btn_message_save_button; // 信息保存按钮
	private Button btn_msg_choose_template; // 信息模板按钮
	/**
	 * 加载及发送信息时显示的进度对话框
	 */
	private ProgressDialog m_dialog;
	/**
	 * Recipient count sent to the server as unitSendNum. For classes it is the sum of each chosen
	 * class's unitSendNum value; for people it counts each contact actually added after
	 * de-duplication. It is reset to 0 on every chooser result.
	 */
	private int unitSendNum;

	/**
	 * Set from the size of the last class selection and handed back to ChooseGgUnitActivity,
	 * together with checkedBoxStates, when that screen is reopened.
	 */
	private int checkedUnitsNum;//已选班级个数

	private String selectedUnitPersonsNum;//发送对象选择班级后，各班级总人数节点值组装后的String
	private String selectedUnitPeronState;//发送对象选择班级后，班主任是否发送给家长的状态组装后的String
	private String checkedBoxStates;//发送对象选择班级后，班级复选框状态节点值组装后的String
	/**
	 * Two-level Bundle keyed by unit id, where each value is a Bundle keyed by person id holding
	 * that person's fields. It is read in onActivityResult and passed back to ChooseCcUnitActivity
	 * on the next choice.
	 */
	private Bundle selectedPersonBundle;//发送对象选择后将所选对象信息保存到bundle中作为方法的参数
	private int destUserType = 0; //信息接收者类型：0 教师 ， 1 学生，2 家长
	private String funcName; //功能名称
	private String msgType; //信息类型：cc为传出信息，gg为公共信息
	private String msgTemplateId;//选中模板Id
	private String msgTemplateContent;//选中模板内容，用于比对后台数据使用
	/**
	 * Comma-terminated id list, for example "12,15," for two entries. A null or empty value means
	 * no recipient is chosen: it blocks sending, and a non-empty value makes back ask for
	 * confirmation.
	 */
	private String dest_unitId; //信息接收部门Id
	private String dest_status; //信息接收者------status
	private String destInfo;    //信息接收者--------名称
	private String dest_id;		//信息接收者--------Id
	private String dest_mobile;  //信息接收者--------手机号
	/**
	 * Per-recipient list kept in step with dest_unitId, dest_status, dest_id, dest_mobile and
	 * destInfo, so entry n of each list describes the same person. Parents get their conPertype;
	 * teachers get the literal 2.
	 */
	private String perType;

	/**
	 * Key of the draft this screen was opened from. When set, saving reuses the key so the new
	 * entry replaces the old one on the next load, and a successful send writes "{}" under it.
	 */
	private String draftSaveTime;//保存草稿时间
	private TextView tv_signature; 			//短信签名
	private EditText et_signature; 			//短信签名---修改签名
	private CheckBox cb_dsfs;				//定时发送复选框
	private EditText et_send_date;			//定时发送日期选择
	private EditText et_send_time;			//定时发送时间选择
	private Button btn_choose_sm;			//短信数按钮
	/**
	 * Signature as received from the server, compared with et_signature on back press to detect
	 * edits. It stays null until the init task succeeds.
	 */
	private String pre_signature;			//短信签名

	/**
	 * 语音、照片
	 */
	private LinearLayout linear_image; //信息类型为图片时显示图片展示布局
	private RelativeLayout relative_voice; //信息类型为语音时显示语音录制布局
	private Button btn_text_msg_type;  //文字信息按钮
	private Button btn_voice_msg_type; //语音信息按钮
	private Button btn_image_msg_type; //图片信息按钮
	private Button btn_voice_oper; //语音动作处理按钮
	private ImageView iv_amplitude; //发送语音实时振幅图片显示控件
	private ImageView iv_add_image; //图片信息添加
	private ImageView iv_preview_image; //图片信息展示
	private RelativeLayout relative_voice_play; //语音播放布局
	private TextView tv_voice_length; //语音长度显示控件
	private ImageView iv_voice_play; //语音播放动作图片
	/**
	 * Decides which panels msgTypeBtnChange shows, which checks save and send apply, and whether
	 * MsgSendTask attaches a file. It starts at 0.
	 */
	private int fileType; //附加文件类型：0是文字，1是语音，2是图片
	private String filePath; //语音文件路径
	private String imageFilePath; //图片文件路径
	private String voiceLength; //发送语音长度
	/**
	 * Loop flag read from the background threads of both polling tasks; their loops end once it
	 * turns false.
	 */
	private boolean isRecording; //是否正在录音
	private MediaRecorder recorder; //录音器
	private File audioFile; //语音文件
	private MediaPlayer player; //语音播放器
	/**
	 * Started on touch down and cancelled on release. isRecording is cleared before cancel(true)
	 * interrupts the sleep, so the loop exits instead of sleeping again.
	 */
	private GetAmpitudeTask getAmpitudeTask; //获取麦克风声音振幅任务
	private GetRecordTimeTask getRecordTimeTask; //获取录音时长任务

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setCurrentActivity(this);
		setContentView(R.layout.send_message_layout);

		// The extras bundle must be present, since funcName, msgType and destUserType come from
		// it, and msgType is later compared with equals without a null check.
		Bundle bundle = getIntent().getExtras();
		funcName = bundle.getString("funcName");
		msgType = bundle.getString("msgType");
		destUserType = bundle.getInt("destUserType", 0); // 之前选中的信息接收对象类型
		// Only present when the screen is opened from the draft box. Its presence makes the init
		// task restore that draft and makes save overwrite it.
		draftSaveTime = getIntent().getStringExtra("draftSaveTime");
		// 初始化顶部信息
		InitTopInc initTopInc = new InitTopInc(this);
		initTopInc.initTopIncInfo(funcName);

		btn_back = (Button) findViewById(R.id.btn_back);

		btn_person_choose_button = (Button) findViewById(R.id.btn_person_choose_button);

		et_message_content = (EditText) findViewById(R.id.et_message_content);

		tv_left_chars_num = (TextView) findViewById(R.id.tv_left_chars_num);

		selectedPerson = (AlwaysMarqueeTextView) findViewById(R.id.selectedPerson);

		btn_message_send_button = (Button) findViewById(R.id.btn_message_send_button); // 信息发送按钮

		btn_message_save_button = (Button) findViewById(R.id.btn_message_save_button);

		btn_msg_choose_template = (Button) findViewById(R.id.btn_msg_choose_template);

		tv_signature = (TextView) findViewById(R.id.tv_signature);

		et_signature = (EditText) findViewById(R.id.et_signature);
		
		cb_dsfs = (CheckBox) findViewById(R.id.cb_dsfs);
		et_send_date = (EditText) findViewById(R.id.et_send_date);
		et_send_time = (EditText) findViewById(R.id.et_send_time);
		btn_choose_sm = (Button) findViewById(R.id.btn_choose_sm);
		linear_top = (LinearLayout) findViewById(R.id.linear_top);
		linear_image = (LinearLayout) findViewById(R.id.linear_image);
		relative_voice = (RelativeLayout) findViewById(R.id.relative_voice);
		relative_msg_size = (RelativeLayout) findViewById(R.id.relative_msg_size);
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

		// 默认定时发送控件隐藏
		et_send_date.setVisibility(View.GONE);
		// The timed-send date and time stay hidden until cb_dsfs is checked.
		et_send_time.setVisibility(View.GONE);
		btn_choose_sm.setVisibility(View.GONE);
		// The image and voice panels start hidden to match the initial fileType 0, text.
		linear_image.setVisibility(View.GONE);
		relative_voice.setVisibility(View.GONE);

		btn_text_msg_type.setOnClickListener(this);
		btn_image_msg_type.setOnClickListener(this);
		btn_voice_msg_type.setOnClickListener(this);
		// Press-and-hold recording. ACTION_DOWN prepares and starts a new MediaRecorder writing
		// AAC in an MPEG-4 container to a temp file; ACTION_UP stops it and prepares a MediaPlayer
		// on that file for playback. Other touch actions do nothing here.
		btn_voice_oper.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					btn_voice_oper.setText("松开结束录音");
					iv_amplitude.setVisibility(View.VISIBLE);
					relative_voice_play.setVisibility(View.GONE);
					recorder = new MediaRecorder();
					recorder.setAudioSource(MediaRecorder.AudioSource.MIC); // 设置麦克风
					recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
					recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
					// Recordings go under jxt/sound on external storage, and the folder is created
					// on first use.
					File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/jxt/sound/");
					if (!file.exists()) {
						file.mkdirs();
					}
					try {
						// createTempFile gives a unique .mp4 name whose prefix is the current time
						// in milliseconds, so repeated recordings never overwrite each other.
						audioFile = File.createTempFile(new Date().getTime() + "",
								".mp4", file);
						filePath = audioFile.getAbsolutePath();
						recorder.setOutputFile(filePath);
						// Caps a recording at 60000 ms, one minute.
						recorder.setMaxDuration(60000);
						recorder.prepare();
					} catch (IOException e) {
						e.printStackTrace();
						// A released and nulled recorder is what the ACTION_UP branch checks to
						// know that no recording took place.
						recorder.release(); // 准备失败时不开始录音
						recorder = null;
						break;
					} catch (IllegalStateException e) {
						e.printStackTrace();
						recorder.release(); // 准备失败时不开始录音
						recorder = null;
						break;
					}
					// The polling tasks start only after start() succeeds, because GetAmpitudeTask
					// calls getMaxAmplitude on this recorder.
					recorder.start();
					isRecording = true;
					getAmpitudeTask = new GetAmpitudeTask();
					getAmpitudeTask.execute();
					getRecordTimeTask = new GetRecordTimeTask();
					getRecordTimeTask.execute();
					break;
				case MotionEvent.ACTION_UP:
					// recorder is null when preparation failed or nothing was ever started. In
					// that case the screen is reset, filePath is cleared and no player is built.
					if (recorder == null) { // 没有开始录音
						filePath = null;
						btn_voice_oper.setText("按住开始录音");
						iv_amplitude.setVisibility(View.GONE);
						break;
					}
					isRecording = false;
					getAmpitudeTask.cancel(true);
					getRecordTimeTask.cancel(true);
					btn_voice_oper.setText("按住开始录音");
					iv_amplitude.setVisibility(View.GONE);
					relative_voice_play.setVisibility(View.VISIBLE);
					// The length is taken from the on-screen seconds counter, so it is the last
					// whole second GetRecordTimeTask published. A release under one second keeps
					// whatever text the view already held.
					voiceLength = tv_voice_length.getText().toString();
					try {
						recorder.stop();
					} catch (RuntimeException e) { // 按得太短，没有录到声音
						e.printStackTrace();
						filePath = null;
					}
					recorder.reset();
					recorder.release();
					// A fresh player is prepared on every release so the play button plays the
					// newest recording. Preparation errors are only printed, leaving an unprepared
					// player.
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
				// Returning false leaves the event unconsumed, so the button's normal press
				// handling still runs.
				return false;
			}

		});

		// Offers camera or gallery. Item 0 launches capture into a new temp jpg with request code
		// 11; item 1 opens a content picker with request code 12. Both are handled in
		// onActivityResult.
		iv_add_image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String[] chooseArray = new String[] { "拍照", "从相册选择" };
				new AlertDialog.Builder(TeaMsgSendActivity.this).setTitle("请选择")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setItems(chooseArray, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == 0) {
									File file = new File(Environment
											.getExternalStorageDirectory()
											.getAbsolutePath()
											+ "/jxt/image/");
									if (!file.exists()) {
										file.mkdirs();
									}
									File imageFile;
									try {
										imageFile = File.createTempFile(new Date()
												.getTime()
												+ "", ".jpg", file);
										// The path is stored before the camera starts because the
										// capture result carries no path. onActivityResult clears
										// it again if the capture is cancelled.
										imageFilePath = imageFile.getAbsolutePath();
										Uri imageFileUri = Uri.fromFile(imageFile);
										Intent intent = new Intent(
												MediaStore.ACTION_IMAGE_CAPTURE);
										intent.putExtra(MediaStore.EXTRA_OUTPUT,
												imageFileUri);
										startActivityForResult(intent, 11);
									} catch (IOException e) {
										e.printStackTrace();
									}
								} else {
									Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
									intent.setType("image/*");
									startActivityForResult(intent, 12);
								}
							}
						}).show();
			}
		});

		iv_voice_play.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// player is null until the first recording or a restored voice draft, so tapping
				// play earlier does nothing.
				if (player != null) {
					player.start();
				}
			}
		});

		btn_back.setOnClickListener(this);
		btn_person_choose_button.setOnClickListener(this);
		btn_message_send_button.setOnClickListener(this);
		btn_message_save_button.setOnClickListener(this);
		btn_msg_choose_template.setOnClickListener(this);
		// 数据更改后对应处理
		et_send_date.setOnClickListener(this);
		et_send_time.setOnClickListener(this);
		cb_dsfs.setOnClickListener(this);
		btn_choose_sm.setOnClickListener(this);
		et_message_content.addTextChangedListener(this);
		// IME_ACTION_DONE gives the keyboard a Done key, which onEditorAction uses to hide the
		// keyboard.
		et_message_content.setImeOptions(EditorInfo.IME_ACTION_DONE);
		et_message_content.setOnEditorActionListener(this);

		// 为顶层线性布局添加触摸监听事件
		linear_top.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Making the container focusable and requesting focus takes focus away from the
				// message box. Returning false lets the touch continue to children.
				linear_top.setFocusable(true);
				linear_top.setFocusableInTouchMode(true);
				linear_top.requestFocus();
				return false;
			}
		});

		// -------------隐藏软键盘---------------//
		et_message_content.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// 隐藏软键盘
				InputMethodManager imm = (InputMethodManager) TeaMsgSendActivity.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (!hasFocus) {
					imm.hideSoftInputFromWindow(
							et_message_content.getWindowToken(), 0);
				}
			}
		});

		// Init runs last so that every view and listener exists when its onPostExecute restores a
		// draft.
		new MsgSendInitTask().execute();
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Shows 180 minus the current length, floored at 0: 175 characters shows 5, and 200
		// characters shows 0. The same limit of 180 is enforced on send.
		String msg_content = s.toString();
		// 显示短信剩余字符数
		int num = 180 - msg_content.length();
		tv_left_chars_num.setText(String.valueOf((num <= 0) ? 0 : num));

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	/**
	 * One click handler for every button and both timed-send fields; it dispatches by the identity
	 * of the clicked view.
	 */
	@Override
	public void onClick(View v) {

		// Checking the box only reveals the date and time fields. The send path reads cb_dsfs
		// again to decide whether those fields are required.
		if (v == cb_dsfs) {
			if (cb_dsfs.isChecked()) {
				et_send_date.setVisibility(View.VISIBLE);
				et_send_time.setVisibility(View.VISIBLE);
			} else {
				et_send_date.setVisibility(View.GONE);
				et_send_time.setVisibility(View.GONE);
			}

		} else if (v == et_send_date) { // 选择日期
			Calendar calendar = Calendar.getInstance();
			new DatePickerDialog(TeaMsgSendActivity.this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// monthOfYear is 0-based, so 1 is added, and the month is zero-padded while
					// the day is not. The result fits the yyyy/MM/dd pattern parsed on send.
					et_send_date.setText(year + "/" + ((monthOfYear + 1) < 10 ? ("0" + (monthOfYear + 1)) : (monthOfYear + 1)) + "/" + dayOfMonth);
				}
			}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH)).show();

		} else if (v == et_send_time) {
			Calendar calendar = Calendar.getInstance();
			new TimePickerDialog(TeaMsgSendActivity.this, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					// The minute is not padded, so five past two in the afternoon becomes 14:5.
					// The HH:mm parse on send and the colon split in MsgSendTask both accept that
					// form.
					et_send_time.setText(hourOfDay + ":" + minute);
				}
			}, calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE), true).show();
		} else if (v == btn_person_choose_button) {
			// 如果是公共信息
			if (msgType.equals("gg")) {
				// Public notices open the unit chooser only for teacher (0) or parent (2) targets;
				// other destUserType values make the button do nothing. The answer comes back with
				// result code 1.
				if (destUserType == 0 || destUserType == 2) {
					// 跳转到发布公共信息选择部门界面
					Intent intent = new Intent();
					intent.setClass(this, ChooseGgUnitActivity.class);
					intent.putExtra("destUserType", destUserType);
					intent.putExtra("funcName", funcName);
					intent.putExtra("checkedBoxStates", checkedBoxStates);
					intent.putExtra("checkedUnitsNum", checkedUnitsNum);
					startActivityForResult(intent, 1);
				}
				// 如果为消息中心传出消息
			} else if (msgType.equals("cc")) {
				// Outgoing messages pass the previous selection back to ChooseCcUnitActivity. Its
				// answer comes back with result code 2.
				if (destUserType == 2 || destUserType == 0) {
					// 跳转到传出信息选择接收人员界面
					Intent intent = new Intent();
					intent.setClass(this, ChooseCcUnitActivity.class);
					intent.putExtra("destUserType", destUserType);
					intent.putExtra("selectedUnitPersonsNum", selectedUnitPersonsNum);
					intent.putExtra("selectedPersonBundle", selectedPersonBundle);
					intent.putExtra("selectedUnitPeronState", selectedUnitPeronState);
					intent.putExtra("funcName", funcName);
					startActivityForResult(intent, 2);
				}
			}

		} else if (v == btn_message_save_button) {
			String msgContent = et_message_content.getText().toString();
			// Save demands text only for text messages. Voice and image drafts may have empty text
			// but need their file path.
			if ("".equals(msgContent.trim()) && fileType == 0) {
				Toast.makeText(this,
						R.string.str_send_message_have_no_msg_content,
						Toast.LENGTH_SHORT).show();
			} else if (fileType == 1 && (filePath == null || filePath.trim().equals(""))) {
				Toast.makeText(this, R.string.str_send_voice_message_voice_is_null_tip, Toast.LENGTH_SHORT).show();
			} else if (fileType == 2 && (imageFilePath == null || imageFilePath.trim().equals(""))) {
				Toast.makeText(this, R.string.str_send_image_message_image_is_null_tip, Toast.LENGTH_SHORT).show();
			} else {
				try {
					// The draft is a JSON string of the form state, including file paths but not
					// recipients, so a restored draft needs its receivers chosen again.
					JSONObject jo = new JSONObject();
					jo.put("webId", UserSession.userAccount.getId());
					jo.put("msgContent", msgContent);
					jo.put("msgType", msgType);
					jo.put("destUserType", destUserType);
					jo.put("fileType", fileType);
					jo.put("filePath", filePath);
					jo.put("imageFilePath", imageFilePath);
					jo.put("voiceLength", voiceLength);
					Properties prop = new Properties();
					//有值说明是草稿箱打开---当用户第二次保存时，会将原先的草稿覆盖
					if (draftSaveTime != null && draftSaveTime.length() > 0) {
						prop.put(draftSaveTime, jo.toString());
					} else {
						// New drafts are keyed by the save time down to the second, so two saves
						// within the same second share one key.
						SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String time = sdf.format(new Date());
						prop.put(time, jo.toString());
					}
					// Properties is written with MODE_APPEND, so each save adds another block to
					// the same file. Properties.load reads the blocks in order, and a later value
					// for a key replaces an earlier one; that is how reusing draftSaveTime
					// overwrites a draft.
					FileOutputStream fos = openFileOutput(getString(R.string.draft_file_name), Context.MODE_APPEND);
					prop.store(fos, "");
					fos.close();
					Toast.makeText(this, "内容已保存至草稿箱！", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					// CLEAR_TOP returns to an existing TeaMsgActivity in the task if there is one,
					// closing this screen and anything above it.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setClass(this, TeaMsgActivity.class);
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(this, "内容保存失败，请检查手机存储空间是否已满或稍后重试！", Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
		} else if (v == btn_message_send_button) {
			// Checks run in a fixed order and stop at the first failure: recipients, empty text
			// for text messages, length over 180, missing voice file, missing image file, then the
			// timed-send moment.
			String msgContent = et_message_content.getText().toString();
			if (dest_unitId == null || dest_unitId.equals("")) {
				// The missing-recipient tip depends on msgType and destUserType. Parents under
				// public notices get the unit tip, other public targets get the department tip,
				// and outgoing messages get the persons tip.
				if (msgType.equals("gg")) {
					if (destUserType == 2) {
						Toast.makeText(this,
								R.string.str_send_message_have_no_receive_unit,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(this,
								R.string.str_send_message_have_no_receive_dept,
								Toast.LENGTH_SHORT).show();
					}
				} else if (msgType.equals("cc")) {
					Toast.makeText(this,
							R.string.str_send_message_have_no_receive_persons,
							Toast.LENGTH_SHORT).show();
				}
			} else if ("".equals(msgContent.trim()) && fileType == 0) {
				Toast.makeText(this,
						R.string.str_send_message_have_no_msg_content,
						Toast.LENGTH_SHORT).show();
			} else if (msgContent.length() > 180) {
				Toast.makeText(this,
						R.string.str_send_message_msg_content_too_long,
						Toast.LENGTH_SHORT).show();
			} else if (fileType == 1
					&& (filePath == null || filePath.trim().equals(""))) {
				Toast.makeText(this,
						R.string.str_send_voice_message_voice_is_null_tip,
						Toast.LENGTH_SHORT).show();
			} else if (fileType == 2
					&& (imageFilePath == null || imageFilePath.trim().equals(""))) {
				Toast.makeText(this,
						R.string.str_send_image_message_image_is_null_tip,
						Toast.LENGTH_SHORT).show();
			} else {
				if (cb_dsfs.isChecked()) {
					// With timed send on, both fields must be filled. Their texts are joined with
					// a space and parsed as yyyy/MM/dd HH:mm.
					if (et_send_date.getText().toString().equals("")
							|| et_send_time.getText().toString().equals("")) {
						Toast.makeText(this,
								R.string.str_send_message_dsfs_tips,
								Toast.LENGTH_SHORT).show();
					} else {
						String timeStr = et_send_date.getText().toString() + " "
								+ et_send_time.getText().toString();
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy/MM/dd HH:mm");
						try {
							Date date = sdf.parse(timeStr);
							Calendar calendar = Calendar.getInstance();
							Calendar calendar2 = Calendar.getInstance();
							calendar2.setTime(date);
							// diff is the number of milliseconds from now to the chosen moment.
							// Zero or a negative value means the current or a past moment and is
							// rejected.
							long diff = calendar2.getTimeInMillis()
									- calendar.getTimeInMillis();
							// The division is done in long arithmetic before widening to double,
							// so part days are dropped: 30 days and 20 hours gives 30 and is
							// allowed, while 31 days gives 31 and is refused.
							double diffDays = diff / (1000 * 60 * 60 * 24);
							if (diff <= 0) {
								Toast.makeText(
										this,
										R.string.str_send_message_before_now_tips,
										Toast.LENGTH_SHORT).show();
							} else if (diffDays > 30) {
								Toast.makeText(
										this,
										R.string.str_send_message_after_thirty_days_tips,
										Toast.LENGTH_SHORT).show();
							} else {
								new MsgSendTask().execute();
							}
						} catch (ParseException e1) {
							e1.printStackTrace();
						}
					}
				} else {
					new MsgSendTask().execute();
				}
			}
		} else if (v == btn_msg_choose_template) {
			Intent intent = new Intent();
			intent.setClass(this, MsgTemplateActivity.class);
			// The template screen answers with result code 3, and its text replaces the editor
			// content.
			startActivityForResult(intent, 3);
		} else if (v == btn_back) {
			this.finish();
		} else if (v == btn_text_msg_type) {
			// Switching type keeps any earlier file paths; only fileType decides which of them
			// save and send look at.
			fileType = 0;
			msgTypeBtnChange(fileType);
		} else if (v == btn_voice_msg_type) {
			fileType = 1;
			msgTypeBtnChange(fileType);
		} else if (v == btn_image_msg_type) {
			fileType = 2;
			msgTypeBtnChange(fileType);
		}
	}
	
	/**
	 * Resets all three tabs and panels, then turns on the set for fileType. Text shows the editor
	 * and counter, voice shows only the recording panel, and image shows the picker plus the
	 * editor and counter, since image messages may carry text. Any other value leaves every panel
	 * hidden.
	 */
	private void msgTypeBtnChange(int fileType) {
		btn_text_msg_type.setBackgroundResource(R.drawable.tab_mes);
		btn_voice_msg_type.setBackgroundResource(R.drawable.tab_voice);
		btn_image_msg_type.setBackgroundResource(R.drawable.tab_pic);
		linear_image.setVisibility(View.GONE);
		relative_voice.setVisibility(View.GONE);
		et_message_content.setVisibility(View.GONE);
		relative_msg_size.setVisibility(View.GONE);
		if (fileType == 0){
			btn_text_msg_type.setBackgroundResource(R.drawable.tab_mes_on);
			et_message_content.setVisibility(View.VISIBLE);
			relative_msg_size.setVisibility(View.VISIBLE);
		} else if (fileType == 1) {
			btn_voice_msg_type.setBackgroundResource(R.drawable.tab_voice_on);
			relative_voice.setVisibility(View.VISIBLE);
		} else if (fileType == 2) {
			btn_image_msg_type.setBackgroundResource(R.drawable.tab_pic_on);
			linear_image.setVisibility(View.VISIBLE);
			et_message_content.setVisibility(View.VISIBLE);
			relative_msg_size.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Dropping the path makes image save and image send show the missing-image tip instead of
		// using the empty temp file.
		if (requestCode == 11 && resultCode != Activity.RESULT_OK) { // 没有拍照，临时文件里没有照片
			imageFilePath = null;
		}
		// Chooser and template results are told apart by resultCode (1, 2, 3). Camera and gallery
		// results are told apart by requestCode (11, 12) once they return RESULT_OK.
		if (resultCode == 1) {
			Bundle selectedUnitBundle = data.getBundleExtra("selectedUnitBundle");
			checkedBoxStates = data.getStringExtra("checkedBoxStates");
			String receiver = "";
			// Every class result rebuilds dest_unitId and unitSendNum from scratch, so a new
			// selection replaces the old one rather than adding to it.
			dest_unitId = "";
			unitSendNum = 0;
			// An empty selection leaves receiver and dest_unitId empty, which clears the label and
			// makes send ask for recipients again.
			if (selectedUnitBundle.size() > 0) {
				Set<String> keys = selectedUnitBundle.keySet();
				int i = 0;
				// For each class, the first three names go into the label, every u_id goes into
				// dest_unitId, and each unitSendNum string is parsed and summed. A non-numeric
				// value throws NumberFormatException.
				for (String key : keys) {
					// 显示信息发送对象列表中的前3个name
					if (i < 3) {
						receiver += selectedUnitBundle.getBundle(key).getString(
								"u_name")
								+ ",";
					}
					dest_unitId += selectedUnitBundle.getBundle(key)
							.getString("u_id")
							+ ",";
					unitSendNum += Integer.parseInt(selectedUnitBundle.getBundle(
							key).getString("unitSendNum"));
					i++;
				}
				// Drops the trailing comma. With four classes A, B, C and D, the label reads
				// A,B,C等4个班.
				receiver = receiver.substring(0, receiver.length() - 1);
				if (keys.size() > 3) {
					receiver += "等" + keys.size() + "个班";
				}
				// 获取选中总班级数，展示时弹出
				checkedUnitsNum = keys.size();
			}
			selectedPerson.setText(receiver);
		} else if (resultCode == 2) {
			// 如果家长信息的发送，需要到学生
			if (destUserType == 2) {
				selectedPersonBundle = data
						.getBundleExtra("selectedPersonBundle");
				selectedUnitPersonsNum = data
						.getStringExtra("selectedUnitPersonsNum");
				selectedUnitPeronState = data
						.getStringExtra("selectedUnitPeronState");
				String receiver = "";
				dest_unitId = "";
				unitSendNum = 0;
				dest_status = "";
				destInfo = "";
				dest_id = "";
				dest_mobile = "";
				perType = "";
				// Key,selectedUnitId
				if (selectedPersonBundle.size() > 0) {
					Set<String> unitIds = selectedPersonBundle.keySet();
					// 已选学生数
					int stuNum = 0;
					for (String unitId : unitIds) {
						Bundle studentInfoBundles = selectedPersonBundle
								.getBundle(unitId);
						if (studentInfoBundles.size() > 0) {
							for (String stuId : studentInfoBundles.keySet()) {
								Bundle studentInfoBundle = studentInfoBundles
										.getBundle(stuId);
								// 显示信息发送对象列表中的前3个name
								if (stuNum < 3) {
									receiver += studentInfoBundle
											.getString("stuName") + ",";
								}

								// 从bundle中获取 student对应的 联系人信息
								String conName = studentInfoBundle
										.getString("conName");
								String conMobile = studentInfoBundle
										.getString("conMobile");
								String conId = studentInfoBundle
										.getString("conId");
								String conPertype = studentInfoBundle
										.getString("conPertype");

								// 获取第二联系人名字，电话等
								String con2Name = studentInfoBundle
										.getString("con2Name");
								String con2Mobile = studentInfoBundle
										.getString("con2Mobile");
								String con2Id = studentInfoBundle
										.getString("con2Id");
								String con2Pertype = studentInfoBundle
										.getString("con2Pertype");

								// A contact is used only when its name, mobile and id are all
								// present and its mobile is not already a substring of
								// dest_mobile, so a parent shared by siblings is sent once. The
								// literal mobile 10000000000 skips this check and is added every
								// time.
								if (conName != null && conMobile != null
										&& conId != null
										&& (dest_mobile.indexOf(conMobile) < 0 || conMobile
												.equals("10000000000"))) {
									// 为dest_unittId 添加值
									dest_unitId = dest_unitId + unitId
											+ ",";
									// Status 2 is written for every parent recipient; teachers get
									// 0 in the branch below.
									dest_status = dest_status + 2
											+ ",";
									dest_id = dest_id + conId
											+ ",";
									dest_mobile = dest_mobile + conMobile
											+ ",";
									destInfo = destInfo + conName
											+ ",";
									perType = perType + conPertype
											+ ",";
									unitSendNum++;

								}
								if (con2Name != null && con2Mobile != null
										&& con2Id != null
										&& (dest_mobile.indexOf(con2Mobile) < 0 || con2Mobile
												.equals("10000000000"))) {
									// 为dest_unittId 添加值
									dest_unitId = dest_unitId + unitId
											+ ",";
									dest_status = dest_status + 2
											+ ",";
									dest_id = dest_id + con2Id
											+ ",";
									dest_mobile = dest_mobile + con2Mobile
											+ ",";
									destInfo = destInfo + con2Name
											+ ",";
									perType = perType + con2Pertype
											+ ",";
									unitSendNum++;

								}
								// stuNum counts students, not contacts, and drives the label,
								// while unitSendNum counts only the contacts actually added.
								stuNum++;
							}

						}
					}
					// The guard is needed because units whose inner bundles hold no students leave
					// receiver empty, and substring(0, -1) would throw.
					if (receiver.length() > 0) {
						receiver = receiver.substring(0, receiver.length() - 1);
					}
					// Students X, Y and Z plus two more give the label X,Y,Z等5位学生.
					if (stuNum > 3) {
						receiver += "等" + stuNum + "位学生";
					}
				}
				selectedPerson.setText(receiver);
			}
			// 如果是老师
			else {
				// Teachers use the same unit-then-person bundle layout with one mobile each. Their
				// perType is fixed at 2 and their status at 0.
				selectedPersonBundle = data
						.getBundleExtra("selectedPersonBundle");
				selectedUnitPersonsNum = data
						.getStringExtra("selectedUnitPersonsNum");
				selectedUnitPeronState = data
						.getStringExtra("selectedUnitPeronState");
				String receiver = "";
				dest_unitId = "";
				unitSendNum = 0;
				dest_status = "";
				destInfo = "";
				dest_id = "";
				dest_mobile = "";
				perType = "";
				// Key,selectedUnitId
				if (selectedPersonBundle.size() > 0) {
					Set<String> unitIds = selectedPersonBundle.keySet();
					for (String unitId : unitIds) {
						Bundle teacherInfoBundles = selectedPersonBundle
								.getBundle(unitId);
						if (teacherInfoBundles.size() > 0) {
							for (String teaId : teacherInfoBundles.keySet()) {
								Bundle teacherInfoBundle = teacherInfoBundles
										.getBundle(teaId);
								String tea_name = teacherInfoBundle
										.getString("tea_name");
								String tea_id = teacherInfoBundle
										.getString("tea_id");
								String mobile = teacherInfoBundle
										.getString("mobile");
								// 显示信息发送对象列表中的前3个name
								if (unitSendNum < 3) {
									receiver += tea_name + ",";
								}
								// A teacher whose mobile already appears in dest_mobile is
								// skipped, so one person selected under two units is sent to once.
								if (dest_mobile.indexOf(mobile) < 0) {
									dest_status = dest_status + 0
											+ ",";
									dest_id = dest_id + tea_id
											+ ",";
									dest_mobile = dest_mobile + mobile
											+ ",";
									destInfo = destInfo + tea_name
											+ ",";
									dest_unitId = dest_unitId + unitId
											+ ",";
									perType = perType + 2
											+ ",";
									unitSendNum++;
								}
							}

						}
					}
					if (receiver.length() > 0) {
						receiver = receiver.substring(0, receiver.length() - 1);
					}
					// With five added teachers, the label becomes the first three names followed
					// by 等5位同事.
					if (unitSendNum > 3) {
						receiver += "等" + unitSendNum + "位同事";
					}
				}
				selectedPerson.setText(receiver);
			}
		} else if (resultCode == 3) {
			Bundle bundle = data.getExtras();
			// The template id and its original text are kept so MsgSendTask can report whether the
			// text was sent unchanged.
			msgTemplateId = bundle.getString("msgTemplateId");
			msgTemplateContent = bundle.getString("msgContent");
			et_message_content.setText(msgTemplateContent);
		} else if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 11) {
				// The camera wrote the photo to the path chosen before launch. Here only a preview
				// is decoded with the 100, 100 arguments; MsgSendTask reads the file again with
				// 1024, 1024.
				Bitmap bm = ImageUtil.getBitmapByResizingImage(imageFilePath, 100, 100);
				iv_preview_image.setImageBitmap(bm);
			} else if (requestCode == 12) {
				// The gallery returns a content URI. The MediaStore DATA column is queried to turn
				// it into a file path, because a path is what save and send store.
				Uri uri = data.getData();
				String[] proj = { MediaStore.Images.Media.DATA }; 
				Cursor cursor = managedQuery(uri, proj, null, null, null);
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); 
				cursor.moveToFirst(); 
				imageFilePath = cursor.getString(column_index); 
				Bitmap bm = ImageUtil.getBitmapByResizingImage(imageFilePath, 100, 100);
				iv_preview_image.setImageBitmap(bm);
			}
			// After either source succeeds, the preview replaces the add button.
			iv_preview_image.setVisibility(View.VISIBLE);
			iv_add_image.setVisibility(View.GONE);
		}

	}

	/**
	 * 返回键按下时，若有未完成的操作则弹出确认对话框
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean deal = false;
		boolean superDeal = false;
		// Back asks for confirmation when anything is pending: chosen recipients, typed text, or a
		// signature that differs from pre_signature. Returning true after showing the dialog stops
		// the default back handling.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			//检查未提交选择项
			if (dest_unitId != null && !dest_unitId.equals("")){
				deal = true;
			//检查未提交输入文本
			} else if (!et_message_content.getText().toString().trim().equals("")) {
				deal = true;
			//检查未提交签名文本
			} else if (!et_signature.getText().toString().trim().equals(pre_signature)) {
				deal = true;
			}
			if (deal) {
				new AlertDialog.Builder(TeaMsgSendActivity.this).setTitle("提醒")
						.setMessage("当前页面操作未完成，是否返回？")
						.setPositiveButton("确定", TeaMsgSendActivity.this)
						.setNegativeButton("取消", null).show();
				superDeal = true;
			} else {
				superDeal = super.onKeyDown(keyCode, event);
			}
		} else {
			superDeal = super.onKeyDown(keyCode, event);
		}
		return superDeal;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Positive button of the back confirmation, registered with this activity as listener; it
		// closes the screen.
		dialog.dismiss();
		this.finish();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// 软键盘“完成”动作没有按键事件
		if ((event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode())
				|| actionId == EditorInfo.IME_ACTION_DONE) {
			InputMethodManager imm = (InputMethodManager) TeaMsgSendActivity.this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(et_message_content.getWindowToken(), 0);
		}
		// Returning true consumes every editor action, whether or not it hid the keyboard.
		return true;
	}

	/**
	 * Every 200 ms, reads the recorder's peak amplitude since the previous call and passes it to
	 * the UI thread, where it picks one of fourteen meter frames.
	 */
	private class GetAmpitudeTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			while (isRecording) {
				try {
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
		 * Thresholds double from 200 up to 3200 and then widen. A reading of 1000 falls in the
		 * 800-1600 band and shows frame 04; a reading of 30000 shows frame 14.
		 */
		private void setVoiceImage(int voiceValue) {
			// 振幅0-32767
			if (voiceValue < 200) {
				iv_amplitude
						.setImageResource(R.drawable.record_animate_01);
			} else if (voiceValue > 200 && voiceValue < 400) {
				iv_amplitude
						.setImageResource(R.drawable.record_animate_02);
			} else if (voiceValue > 400 && voiceValue < 800) {
				iv_amplitude
						.setImageResource(R.drawable.record_animate_03);
			} else if (voiceValue > 800 && voiceValue < 1600) {
				iv_amplitude
						.setImageResource(R.drawable.record_animate_04);
			} else if (voiceValue > 1600 && voiceValue < 3200) {
				iv_amplitude
						.setImageResource(R.drawable.record_animate_05);
			} else if (voiceValue > 3200 && voiceValue < 5000) {
				iv_amplitude
						.setImageResource(R.drawable.record_animate_06);
			} else if (voiceValue > 5000 && voiceValue < 7000) {
				iv_amplitude
						.setImageResource(R.drawable.record_animate_07);
			} else if (voiceValue > 7000 && voiceValue < 10000) {
				iv_amplitude
						.setImageResource(R.drawable.record_animate_08);
			} else if (voiceValue > 10000 && voiceValue < 14000) {
				iv_amplitude
						.setImageResource(R.drawable.record_animate_09);
			} else if (voiceValue > 14000 && voiceValue < 17000) {
				iv_amplitude
						.setImageResource(R.drawable.record_animate_10);
			} else if (voiceValue > 17000 && voiceValue < 20000) {
				iv_amplitude
						.setImageResource(R.drawable.record_animate_11);
			} else if (voiceValue > 20000 && voiceValue < 24000) {
				iv_amplitude
						.setImageResource(R.drawable.record_animate_12);
			} else if (voiceValue > 24000 && voiceValue < 28000) {
				iv_amplitude
						.setImageResource(R.drawable.record_animate_13);
			} else if (voiceValue > 28000) {
				iv_amplitude
						.setImageResource(R.drawable.record_animate_14);
			}
		}
	}

	/**
	 * Publishes 1, 2, 3 and so on, once per second while recording. The label shows plain seconds,
	 * and that text later becomes voiceLength.
	 */
	private class GetRecordTimeTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			int time = 0;
			while (isRecording) {
				try {
					Thread.sleep(1000);
					publishProgress(++time);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			tv_voice_length.setText(progress[0] + "");
		}
	}

	/**
	 *Description: 教师信息发送初始化任务
	 */
	private class MsgSendInitTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			// m_dialog is shared by both tasks: each shows it in onPreExecute and dismisses it in
			// onPostExecute.
			m_dialog = ProgressDialog.show(TeaMsgSendActivity.this, "请等待", "加载中");
			super.onPreExecute();
		}

		/**
		 * 服务器通讯业务
		 */
		@Override
		protected String doInBackground(String... params) {
			// Posts to the message send action with no parameters. A successful reply carries the
			// signature as affixName.
			return ServerUtil.getResponseFromServerByPost("http://msg-server.example/app/android/message/msgSend.action");
		}

		/**
		 * 恢复草稿内容并显示签名
		 */
		@Override
		protected void onPostExecute(String result) {
			m_dialog.dismiss();
			// 保存草稿数据到界面
			if (draftSaveTime != null && draftSaveTime.length() > 0) {
				Properties prop = new Properties();
				try {
					FileInputStream fis = openFileInput(getString(R.string.draft_file_name));
					prop.load(fis);
					fis.close();
					// A missing key makes prop.get return null and toString throw. A "{}" entry
					// written after a successful send has no fileType, so getInt throws. In both
					// cases the catch below leaves the form empty.
					JSONObject jo = new JSONObject(prop.get(draftSaveTime).toString());
					fileType = jo.getInt("fileType");
					filePath = jo.optString("filePath");
					imageFilePath = jo.optString("imageFilePath");
					// msgTypeBtnChange runs first so the matching panels are visible. fileType 0
					// needs nothing beyond the text set next.
					msgTypeBtnChange(fileType);
					String content = jo.optString("msgContent");
					et_message_content.setText(content);
					if (fileType == 0) {
					} else if (fileType == 1){
						btn_voice_oper.setText("按住开始录音");
						iv_amplitude.setVisibility(View.GONE);
						relative_voice_play.setVisibility(View.VISIBLE);
						voiceLength = jo.getString("voiceLength");
						tv_voice_length.setText(voiceLength);
						// A new player on the saved file lets the restored voice be played without
						// recording again.
						player = new MediaPlayer();
						try {
							player.setDataSource(filePath);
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
					} else if (fileType == 2) {
						Bitmap bm = ImageUtil.getBitmapByResizingImage(imageFilePath, 100, 100);
						iv_preview_image.setImageBitmap(bm);
						iv_preview_image.setVisibility(View.VISIBLE);
						iv_add_image.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				JSONObject jo = new JSONObject(result);
				// ServerResultUtil.resultDeal gets the first look at the reply. When it returns
				// true nothing more is done here; only otherwise is _rc inspected.
				boolean dealedFlag = ServerResultUtil.resultDeal(jo,
						TeaMsgSendActivity.this, null);
				if (!dealedFlag) {
					// On success, the account's person name and the server's affixName fill the
					// two signature views. Any other _rc, or a reply that is not JSON, closes the
					// screen with the generic error toast.
					if (jo.getString("_rc").equals("success")) {
						String affixName = jo.getString("affixName");
						tv_signature.setText(UserSession.userAccount.getPersonName());
						et_signature.setText(affixName);
						pre_signature = affixName;	
					} else {
						TeaMsgSendActivity.this.finish();
						CommonUtil.displayToastShort(TeaMsgSendActivity.this, getResources()
								.getString(R.string.str_application_exception));
					}
				}
			} catch (Exception e) {
				TeaMsgSendActivity.this.finish();
				CommonUtil.displayToastShort(TeaMsgSendActivity.this, getResources()
						.getString(R.string.str_application_exception));
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Description: 教师信息发送异步任务
	 */
	private class MsgSendTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			m_dialog = ProgressDialog.show(TeaMsgSendActivity.this, "请等待", "信息发送中");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// The editor text is read here and may be extended with a voice or image note before
			// being sent.
			String msgContent = et_message_content.getText().toString();
			MultipartEntity entity = new MultipartEntity();
			String request_url = "http://msg-server.example/app/android/message/msgSave.action";
			try {
				// Voice and image messages switch to the upload action and add the file and its
				// metadata. Text messages use the save action with no file part.
				if (fileType == 1) {
					FileBody file = new FileBody(new File(filePath));
					entity.addPart("mediaFile", file);	
					entity.addPart("fileType", new StringBody("1"));	
					// File names and any text that may hold Chinese characters are encoded as GBK;
					// ids and numbers use StringBody's default charset.
					entity.addPart("fileName", new StringBody(file.getFilename(), CharsetUtil.getCharset("GBK")));
					entity.addPart("fileTimeLong", new StringBody(voiceLength));
					request_url = "http://msg-server.example/app/android/message/uploadmsgfile.action";
					msgContent += getString(R.string.str_send_voice_message_content_add);
				} else if (fileType == 2) {
					// The image is read again with the 1024, 1024 arguments, a quality is chosen
					// by ImageUtil starting from 100, and the result is written under jxt/image
					// with the name zar. That file is what gets uploaded.
					Bitmap bm = ImageUtil.getBitmapByResizingImage(imageFilePath, 1024, 1024);
					int quality = ImageUtil.getQualityByCompressingImage(bm, 100);
					File fileZar = ImageUtil.getFileFromBitmap(Environment.getExternalStorageDirectory().getAbsolutePath() + "/jxt/image/",
							"zar", bm, quality);
					FileBody file = new FileBody(fileZar);
					entity.addPart("mediaFile", file);
					entity.addPart("fileType", new StringBody("2"));	
					entity.addPart("fileName", new StringBody(file.getFilename(), CharsetUtil.getCharset("GBK")));
					entity.addPart("fileTimeLong", new StringBody("0"));
					request_url = "http://msg-server.example/app/android/message/uploadmsgfile.action";
					// With text present, the image note is added in parentheses; otherwise the
					// note becomes the whole text.
					if (msgContent != null && !msgContent.equals("")) {
						msgContent += "(" + getString(R.string.str_send_image_message_content_add) + ")";
					} else {
						msgContent += getString(R.string.str_send_image_message_content_add);
					}
				}
				entity.addPart("dest_unitId", new StringBody(dest_unitId));
				entity.addPart("destUserType", new StringBody(String.valueOf(destUserType)));
				// ggName joins the account's person name and the edited signature with no
				// separator.
				entity.addPart("ggName", 
						new StringBody(UserSession.userAccount.getPersonName() 
								+ et_signature.getEditableText().toString().trim(), 
								CharsetUtil.getCharset("GBK")));
				entity.addPart("msgContent", 
						new StringBody(msgContent, CharsetUtil.getCharset("GBK")));
				entity.addPart("msgType", new StringBody(msgType));
				entity.addPart("unitSendNum", new StringBody(String.valueOf(unitSendNum)));
				// Timed sends split the HH:mm text at the colon: 14:5 gives send_hour 14 and
				// send_minute 5. The date text is sent exactly as shown in its field.
				if(cb_dsfs.isChecked()) {
					entity.addPart("send_date", new StringBody(et_send_date.getText().toString()));
					String send_time = et_send_time.getText().toString();
					int charLoaction = send_time.indexOf(":");
					String send_hour = send_time.substring(0, charLoaction);
					String send_minute = send_time.substring(charLoaction + 1);
					entity.addPart("send_hour", new StringBody(send_hour));
					entity.addPart("send_minute", new StringBody(send_minute));
				}
				// scource_type is 0 when the final text still equals the template text and 2 when
				// it differs. A voice or image note appended above counts as a difference.
				if (msgTemplateId != null && msgTemplateId.length() > 0) {
					entity.addPart("msgTemplateId", new StringBody(msgTemplateId));
					entity.addPart("newflag", new StringBody("1"));
					String s = msgContent.equals(msgTemplateContent) ? "0" : "2"; 
					entity.addPart("scource_type", new StringBody(s));
				}
				// 仅当传出消息时添加此节点
				if (msgType.equals("cc")) {
					// Only outgoing messages carry the per-recipient lists built in
					// onActivityResult. Public notices rely on dest_unitId and unitSendNum alone.
					entity.addPart("dest_status", new StringBody(dest_status));
					entity.addPart("destInfo", 
							new StringBody(destInfo, CharsetUtil.getCharset("GBK")));
					entity.addPart("dest_id", new StringBody(dest_id));
					entity.addPart("dest_mobile", new StringBody(dest_mobile));
					entity.addPart("perType", new StringBody(perType));

					entity.addPart("name", 
							new StringBody(et_signature.getEditableText().toString().trim(), 
									CharsetUtil.getCharset("GBK")));
				}
			} catch (Exception e) {
				// A failure while building parts is only printed, and the request is still posted
				// with whatever parts were added before it.
				e.printStackTrace();
			}
			return ServerUtil.getResponseFromServerByPostWithMultipartEntity(request_url,entity);
		}

		@Override
		protected void onPostExecute(String result) {
			m_dialog.dismiss();
			try {
				// 解析提交结果
				JSONObject jo = new JSONObject(result);
				boolean dealedFlag = false;
				// errorCode -3 means the message went out but is unconfirmed. The user is told to
				// check the outbox, and the form is saved as a draft in the same format as the
				// save button so it can be recovered.
				if (jo.has("errorCode")) {
					if ("-3".equals(jo.getString("errorCode"))) {
						dealedFlag = true;
						Toast.makeText(TeaMsgSendActivity.this, "信息已发出，请查看发件箱确认发送是否成功，若发送失败，可在草稿箱中找回该信息", Toast.LENGTH_LONG).show();
						try {
							JSONObject obj = new JSONObject();
							obj.put("webId", UserSession.userAccount.getId());
							obj.put("msgContent", et_message_content.getText().toString());
							obj.put("msgType", msgType);
							obj.put("destUserType", destUserType);
							obj.put("fileType", fileType);
							obj.put("filePath", filePath);
							obj.put("imageFilePath", imageFilePath);
							obj.put("voiceLength", voiceLength);
							Properties prop = new Properties();
							//有值说明是草稿箱打开---当用户第二次保存时，会将原先的草稿覆盖
							if (draftSaveTime != null && draftSaveTime.length() > 0) {
								prop.put(draftSaveTime, obj.toString());
							} else {
								SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								String time = sdf.format(new Date());
								prop.put(time, obj.toString());
							}
							FileOutputStream fos = openFileOutput(getString(R.string.draft_file_name), Context.MODE_APPEND);
							prop.store(fos, "");
							fos.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						// Other error codes go to ServerResultUtil with this activity as the
						// AfterResultDeal, whose after() does nothing.
						dealedFlag = ServerResultUtil.resultDeal(jo, TeaMsgSendActivity.this, TeaMsgSendActivity.this);
					}
				}
				if (!dealedFlag) {
					// 如果没有触发到用户会话失效，则继续提交
					if (jo.toString().indexOf("alertMessage") > -1 ) {
						Toast.makeText(TeaMsgSendActivity.this,
								jo.getString("alertMessage"), Toast.LENGTH_SHORT).show();
					} else if (jo.toString().indexOf("destUserType") > -1) {
						//  如果保存从草稿箱中，置为空的
						if(draftSaveTime!=null && draftSaveTime.length()>0){
							Properties propd = new Properties();   
							propd.put(draftSaveTime, "{}");
							try {
								FileOutputStream fos =openFileOutput(getString(R.string.draft_file_name),Context.MODE_APPEND);
								propd.store(fos,"");
								fos.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						new AlertDialog.Builder(TeaMsgSendActivity.this)
						.setTitle("选择")
						.setMessage("信息发送成功")
						.setNegativeButton("返回功能主页",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									// 返回功能主页并清除其上的界面
									Intent intent = getIntent();	
									// getIntent() is reused, so the original extras go along to
									// the main list. CLEAR_TOP closes the screens above an
									// existing instance of it.
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									intent.setClass(TeaMsgSendActivity.this, TeaMainFunctionsListActivity.class);
									startActivity(intent);
								}
						})
						.setPositiveButton("再发一条信息",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									// 自身重启
									Intent intent = getIntent();
									// Restarting with the same intent keeps funcName, msgType,
									// destUserType and draftSaveTime. The new instance then tries
									// to restore the blanked draft, which leaves an empty form.
									intent.setClass(TeaMsgSendActivity.this, TeaMsgSendActivity.class);
									startActivity(intent);
									TeaMsgSendActivity.this.finish();
								}
						}).show();
					} else {
						Toast.makeText(TeaMsgSendActivity.this,
								R.string.str_application_exception, Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				// 程序如有异常，退出
				TeaMsgSendActivity.this.finish();
				// Replies that are not JSON end up here too, as does any other exception raised
				// while handling the result.
				CommonUtil.displayToastShort(TeaMsgSendActivity.this, getResources()
						.getString(R.string.str_application_exception));
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Required by ServerResultUtil.AfterResultDeal and passed to resultDeal for send replies; it
	 * does nothing here.
	 */
	@Override
	public void after() {
	}

}
