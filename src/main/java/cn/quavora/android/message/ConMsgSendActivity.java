/*
 * Builds and sends a message from the current user to one or more teachers. The message can be
 * text, a voice recording or an image with text, and it can also be kept as a local draft.
 * ConMsgSendInitTask loads the teacher list and picks the first teacher as the default receiver;
 * it also restores a draft or forwarded content passed in the starting intent. The teacher
 * chooser, camera and gallery return through onActivityResult, which fills the shared comma-joined
 * receiver fields and the image path. The touch listener on the record button creates the voice
 * file and MediaPlayer that MsgSendTask and the save button later read. MsgSendTask posts all of
 * this state as one multipart request.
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
import cn.quavora.android.custom_widget.AlwaysMarqueeTextView;
import cn.quavora.android.extended.activity.JxtBaseActivity;
import cn.quavora.android.main.ConMainFunctionsListActivity;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.james.mime4j.util.CharsetUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for the teacher chooser, the send and save buttons and
 * the three message-type tabs; onClick tells them apart by identity comparison against the stored
 * button fields.
 */
public class ConMsgSendActivity extends JxtBaseActivity implements
		OnClickListener {

	private Button btn_teacher_choose_button;
	private AlwaysMarqueeTextView selected_teacher;
	private EditText et_message_content;
	private TextView tv_left_chars_num;
	private TextView tv_signature;
	private EditText et_signature;
	private Button btn_message_send_button;
	private Button btn_message_save_button;
	private ProgressDialog m_dialog;
	/**
	 * Teacher rows from the init response, each a map with keys teaId, teaName, teaFlag, teaMobile
	 * and subjectName; its toString() form is handed to the chooser screen.
	 */
	private List<Map<String, String>> teaList;
	/**
	 * Unit id from the init response, repeated once per selected teacher into dest_unitId.
	 */
	private String unitId;
	/**
	 * Number of selected receivers, sent to the server as unitSendNum; 0 until a selection exists.
	 */
	private int unitSendNum;
	/**
	 * Comma-terminated list with one copy of unitId per receiver, e.g. "u,u," for two teachers;
	 * send refuses to run while it is null or empty, which is how "no receiver" is detected.
	 */
	private String dest_unitId;
	/**
	 * Comma-terminated list holding a 0 for each receiver, kept parallel to the other dest_ lists.
	 */
	private String dest_status;
	private String destInfo;// 老师姓名1，老师姓名2
	private String dest_id;// 老师id1，老师id2
	private String dest_mobile;// 老师手机号1，老师手机号2
	/**
	 * Comma-terminated list holding a 2 for each receiver, parallel to dest_id.
	 */
	private String perType;
	/**
	 * How many teachers are checked; it goes to the chooser so the chooser can restore its count.
	 */
	private int checkedTeachersNum;
	/**
	 * JSON-like array text of checkbox states sent to and returned from the chooser, e.g.
	 * "[true,false,false]" for three teachers with the first one checked.
	 */
	private String checkedBoxStates;
	private Button btn_choose_sm;
	/**
	 * Absolute path of the picked or captured image, set to null when the camera is cancelled;
	 * when fileType is 2 it must be non-empty before sending or saving.
	 */
	private String imageFilePath;
	/**
	 * Absolute path of the recorded voice file, set to null when recording could not start or
	 * stop; when fileType is 1 it must be non-empty before sending or saving.
	 */
	private String filePath;
	/**
	 * Temp file created on each press of the record button; the player is prepared from it after
	 * release.
	 */
	private File audioFile;
	private ImageView iv_add_image;
	private ImageView iv_preview_image;
	private LinearLayout linear_image;
	private ImageView iv_amplitude;
	private Button btn_voice_oper;
	/**
	 * Loop flag read by both polling tasks on their background threads; setting it to false is
	 * what ends their loops.
	 */
	private boolean isRecording;
	private MediaRecorder recorder;
	private MediaPlayer player;
	private RelativeLayout relative_msg_size;
	private RelativeLayout relative_voice;
	private Button btn_text_msg_type;
	private Button btn_voice_msg_type;
	private Button btn_image_msg_type;
	private ImageView iv_voice_play;
	private RelativeLayout relative_voice_play;
	private TextView tv_voice_length;
	/**
	 * Both tasks are created on each record press and cancelled on release, so they only run while
	 * the button is held.
	 */
	private GetAmpitudeTask getAmpitudeTask;
	private GetRecordTimeTask getRecordTimeTask;
	/**
	 * Key of the draft being edited, taken from the starting intent; when present, saving
	 * overwrites that draft and a successful send blanks it.
	 */
	private String draftSaveTime;
	private LinearLayout linear_top;
	/**
	 * Selected message type: 0 text, 1 voice, 2 image. It starts at 0 and is changed only by the
	 * type tabs or a restored draft.
	 */
	private int fileType;
	/**
	 * Seconds shown by the record timer when the button was released, copied from tv_voice_length
	 * text.
	 */
	private String voiceLength;
	/**
	 * Text forwarded from the favourites screen; it is placed in the editor after any draft
	 * content, so it replaces that content.
	 */
	private String favoritesMsgContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this activity with the base class before the layout is set.
		super.setCurrentActivity(this);

		setContentView(R.layout.con_send_message_layout);
		// 在activity中引入公用头标题的方法
		new InitTopInc(this)
				.initTopIncInfo(getIntent().getStringExtra("funcName"));
		// Both extras are optional; null means a fresh message and no draft.
		favoritesMsgContent = getIntent().getStringExtra("favoritesMsgContent");
		draftSaveTime = getIntent().getStringExtra("draftSaveTime");

		Button btn_back = (Button) findViewById(R.id.btn_back);
		btn_teacher_choose_button = (Button) findViewById(R.id.btn_teacher_choose_button);
		selected_teacher = (AlwaysMarqueeTextView) findViewById(R.id.selected_teacher);
		et_message_content = (EditText) findViewById(R.id.et_message_content);
		tv_left_chars_num = (TextView) findViewById(R.id.tv_left_chars_num);
		tv_signature = (TextView) findViewById(R.id.tv_signature);
		et_signature = (EditText) findViewById(R.id.et_signature);
		btn_message_send_button = (Button) findViewById(R.id.btn_message_send_button);
		btn_message_save_button = (Button) findViewById(R.id.btn_message_save_button);
		btn_choose_sm = (Button) findViewById(R.id.btn_choose_sm);
		// The short-message chooser button is always hidden here.
		btn_choose_sm.setVisibility(View.GONE);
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

		// Text mode is the starting layout, so the image and voice panels start hidden until a
		// type tab or a restored draft shows them.
		linear_image.setVisibility(View.GONE);
		relative_voice.setVisibility(View.GONE);
		// 设置消息类型按钮的点击监听事件
		btn_text_msg_type.setOnClickListener(this);
		btn_image_msg_type.setOnClickListener(this);
		btn_voice_msg_type.setOnClickListener(this);

		// 设置录音按钮按下和松开的监听事件
		btn_voice_oper.setOnTouchListener(new OnTouchListener() {

			// Holding the button records and releasing it stops; returning false leaves the touch
			// event to the button's own handling.
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					btn_voice_oper.setText("松开结束录音");
					// 音量显示
					iv_amplitude.setVisibility(View.VISIBLE);
					// 隐藏录音播放控制按钮
					relative_voice_play.setVisibility(View.GONE);
					// A new recorder is built on every press because the previous one is released
					// on the previous release.
					recorder = new MediaRecorder();
					recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
					recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
					// Recordings go in a jxt/sound folder on external storage, created on first
					// use.
					File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/jxt/sound/");    
					if(!file.exists()){
						file.mkdirs();
					}
					try {
						// The file name prefix is the current millisecond time, and createTempFile
						// adds a unique suffix, so presses never overwrite each other.
						audioFile = File.createTempFile(
								new Date().getTime() + "", ".mp4",
								file);
						filePath = audioFile.getAbsolutePath();
						recorder.setOutputFile(filePath);
						// The recorder stops writing on its own after 60,000 ms, that is one
						// minute.
						recorder.setMaxDuration(1000 * 60);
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
					// Reached only when prepare succeeded; a failed prepare leaves recorder null,
					// and the release branch uses that to skip stop().
					recorder.start();
					isRecording = true;
					// 开启异步线程循环读取音量
					getAmpitudeTask = new GetAmpitudeTask();
					getAmpitudeTask.execute();
					// 开启异步线程读取录音时长
					getRecordTimeTask = new GetRecordTimeTask();
					getRecordTimeTask.execute();
					break;
				case MotionEvent.ACTION_UP:
					// recorder is only null if prepare failed on press; note that a recorder from
					// an earlier successful press is never set back to null after release.
					if (recorder == null) { // 没有开始录音
						filePath = null;
						btn_voice_oper.setText("按住开始录音");
						iv_amplitude.setVisibility(View.GONE);
						break;
					}
					// Clearing the flag before cancelling makes both polling loops leave at their
					// next check, even if the interrupt from cancel(true) is swallowed.
					isRecording = false;
					getAmpitudeTask.cancel(true);
					// 停止播放录音时间
					getRecordTimeTask.cancel(true);
					btn_voice_oper.setText("按住开始录音");
					// 停止播放话筒音量
					iv_amplitude.setVisibility(View.GONE);
					// 显示录音播放控制按钮
					relative_voice_play.setVisibility(View.VISIBLE);
					// The length is taken from the timer text, so it counts whole seconds that
					// have elapsed; a release within the first second leaves the text from the
					// last recording or from the layout.
					voiceLength = tv_voice_length.getText().toString();
					try {
						// stop() throws when too little audio was captured; filePath is then
						// cleared so send and save reject the voice message.
						recorder.stop();
					} catch (RuntimeException e) { // 按得太短，没有录到声音
						e.printStackTrace();
						filePath = null;
					}
					// The recorder is released on every path, and only the file and filePath
					// survive to be sent.
					recorder.reset();
					recorder.release();
					// The player is prepared right away so the play button can start it without
					// delay; a prepare failure is only logged, and the player then stays in that
					// state.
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
				return false;
			}
		});

		// Offers camera or gallery; both answers come back through onActivityResult with request
		// code 11 or 12.
		iv_add_image.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				final String[] chooseArray = { "拍照", "从相册选择" };
				new AlertDialog.Builder(ConMsgSendActivity.this)
						.setTitle("请选择")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setItems(chooseArray, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Index 0 is the first item in chooseArray, which is the camera
								// option.
								if (which == 0) {
									// 检查sdcard中是否存在图片存储文件夹
									File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/jxt/image/");    
									if(!file.exists()){
										file.mkdirs();
									}
									try {
										// 采用拍照方式获取图片
										File imgFile = File.createTempFile(
												new Date().getTime() + "",
												".jpg",file);
										imageFilePath = imgFile
												.getAbsolutePath();
										Uri uri = Uri.fromFile(imgFile);
										Intent intent = new Intent(
												MediaStore.ACTION_IMAGE_CAPTURE);
										intent.putExtra(MediaStore.EXTRA_OUTPUT,
												uri);
										// The camera writes straight into imgFile through
										// EXTRA_OUTPUT, so imageFilePath is set before the result
										// arrives and is cleared if the capture is cancelled.
										startActivityForResult(intent, 11);
									} catch (IOException e) {
										e.printStackTrace();
									}
								} else {
									// The gallery returns a content URI, which onActivityResult
									// turns into a file path through MediaStore.
									Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
									intent.setType("image/*"); // 选择图片
									startActivityForResult(intent, 12);

								}
							}
						}).show();
			}
		});

		iv_voice_play.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// player is null until a recording was made or a voice draft was restored.
				if (player != null) {
					player.start();
				}
			}
		});

		btn_teacher_choose_button.setOnClickListener(this);
		btn_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// 监听输入框内容改变后，重新计算并显示还可输入字数
		et_message_content.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			// Shows how many of the 180 allowed characters are left, never below zero: 175
			// characters show 5 and 190 show 0, since 180-190=-10.
			public void afterTextChanged(Editable s) {
				String msg = s.toString();
				int num = 180 - msg.length();
				tv_left_chars_num.setText(String.valueOf(num<=0?0:num));
			}
		});
		// 当用户按下enter键时，隐藏键盘
		et_message_content.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// Returns true for every editor action, so the action is always consumed here.
		et_message_content.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// 软键盘动作按钮触发时event为null
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode())) {
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); 
					imm.hideSoftInputFromWindow(et_message_content.getWindowToken(), 0); 
				}
				return true;
			}
		});
		// 点击顶部区域时使其获得焦点，从而让输入框失去焦点
		linear_top.setOnTouchListener(new OnTouchListener() {
			
			// Moving focus to the top bar makes the message editor lose focus, and its focus
			// listener then hides the keyboard.
			public boolean onTouch(View v, MotionEvent event) {
				linear_top.setFocusable(true);
				linear_top.setFocusableInTouchMode(true);
				linear_top.requestFocus();
				return false;
			}
		});
		// 当用户点击其他地方时，隐藏键盘
		et_message_content.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			// Hides the keyboard only on losing focus; gaining focus does nothing here.
			public void onFocusChange(View v, boolean hasFocus) {
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); 
				if(!hasFocus){
					imm.hideSoftInputFromWindow(et_message_content.getWindowToken(), 0); 
				}
			}
		});
		btn_message_send_button.setOnClickListener(this);
		btn_message_save_button.setOnClickListener(this);

		// 异步线程任务加载对应页面数据
		ConMsgSendInitTask conMsgSendInitTask = new ConMsgSendInitTask();
		// Started last, after every listener is set, because its onPostExecute fills the teacher
		// fields and may restore a draft into these views.
		conMsgSendInitTask.execute();
	}

	/**
	 * Resets all three tabs to their plain background and hides every input panel, then shows only
	 * the panels for the chosen type; the image type shows the text editor as well as the image
	 * panel.
	 */
	private void msgTypeBtnChange(int type) {
		btn_text_msg_type
				.setBackgroundResource(R.drawable.tab_mes);
		btn_voice_msg_type
				.setBackgroundResource(R.drawable.tab_voice);
		btn_image_msg_type.setBackgroundResource(R.drawable.tab_pic);
		linear_image.setVisibility(View.GONE);
		relative_voice.setVisibility(View.GONE);
		et_message_content.setVisibility(View.GONE);
		relative_msg_size.setVisibility(View.GONE);

		if (type == 0) { // 纯文本消息
			btn_text_msg_type
					.setBackgroundResource(R.drawable.tab_mes_on);
			et_message_content.setVisibility(View.VISIBLE);
			relative_msg_size.setVisibility(View.VISIBLE);
		} else if (type == 1) { // 语音消息
			btn_voice_msg_type
					.setBackgroundResource(R.drawable.tab_voice_on);
			relative_voice.setVisibility(View.VISIBLE);
		} else if (type == 2) { // 图片消息
			btn_image_msg_type
					.setBackgroundResource(R.drawable.tab_pic_on);
			linear_image.setVisibility(View.VISIBLE);
			et_message_content.setVisibility(View.VISIBLE);
			relative_msg_size.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The send and save branches validate in order, and the first failed check shows a toast and
	 * stops.
	 */
	public void onClick(View v) {
		if (v == btn_teacher_choose_button) {
			Intent intent = new Intent();
			intent.setClass(ConMsgSendActivity.this,
					ConChooseTeacherActivity.class);
			// teaList is filled only by a successful init response; before that it is null and
			// this line would throw.
			intent.putExtra("teaArray", teaList.toString());
			intent.putExtra("checkedBoxStates", checkedBoxStates);
			intent.putExtra("checkedTeachersNum", checkedTeachersNum);
			startActivityForResult(intent, 1);
		} else if (v == btn_message_send_button) {
			// Sending needs a receiver, text for a text message, at most 180 characters, and a
			// file path for voice or image types; only then does the request run in the
			// background.
			String	msgContent = et_message_content.getText().toString();
			// 验证信息发送所必须要的信息是否完整
			if(dest_unitId == null || "".equals(dest_unitId)){
				Toast.makeText(ConMsgSendActivity.this,
						R.string.str_send_message_have_no_receive_persons, Toast.LENGTH_SHORT).show();
			} else if("".equals(msgContent.trim()) && fileType == 0){
				Toast.makeText(ConMsgSendActivity.this,
						R.string.str_send_message_have_no_msg_content, Toast.LENGTH_SHORT).show();
			} else if(msgContent.length() > 180){
				Toast.makeText(ConMsgSendActivity.this,
						R.string.str_send_message_msg_content_too_long, Toast.LENGTH_SHORT).show();
			} else if(fileType == 1 && (filePath == null || filePath.trim().equals(""))){
				Toast.makeText(ConMsgSendActivity.this,
						R.string.str_send_voice_message_voice_is_null_tip, Toast.LENGTH_SHORT).show();
			} else if(fileType == 2 && (imageFilePath == null || imageFilePath.trim().equals(""))){
				Toast.makeText(ConMsgSendActivity.this,
						R.string.str_send_image_message_image_is_null_tip, Toast.LENGTH_SHORT).show();
			} else {
				// A fresh task per press, because an AsyncTask instance can only be executed once.
				MsgSendTask msgSendTask = new MsgSendTask();
				msgSendTask.execute();
			}
		}else if(v == btn_message_save_button){
			// Saving uses the same content checks as sending but needs no receiver and no length
			// limit.
			String	msgContent = et_message_content.getText().toString();
			if("".equals(msgContent.trim()) && fileType == 0){
				Toast.makeText(ConMsgSendActivity.this,
						R.string.str_send_message_have_no_msg_content, Toast.LENGTH_SHORT).show();
			}  else if(fileType == 1 && (filePath == null || filePath.trim().equals(""))){
				Toast.makeText(ConMsgSendActivity.this,
						R.string.str_send_voice_message_voice_is_null_tip, Toast.LENGTH_SHORT).show();
			} else if(fileType == 2 && (imageFilePath == null || imageFilePath.trim().equals(""))){
				Toast.makeText(ConMsgSendActivity.this,
						R.string.str_send_image_message_image_is_null_tip, Toast.LENGTH_SHORT).show();
			} else {
				// The draft stores only the content and file references, not the receivers, so
				// receivers must be picked again after a draft is restored.
				JSONObject jo = null;
				try {
					jo = new JSONObject();
					jo.put("webId", UserSession.userAccount.getId());
					jo.put("msgContent", msgContent);
					jo.put("msgType", "cc");
					jo.put("destUserType", 0);
					jo.put("fileType", fileType);
					jo.put("filePath", filePath);
					jo.put("imageFilePath", imageFilePath);
					jo.put("voiceLength", voiceLength);
					// Each save writes a one-entry Properties block in append mode; when the file
					// is loaded, the later entry for a repeated key replaces the earlier one,
					// which makes a re-saved draft overwrite its old content.
					Properties prop = new Properties();
					// 如果是重新编辑草稿，则以原保存时间为键追加保存修改后的内容
					if(draftSaveTime != null && draftSaveTime.length()>0){
						// Keeping the original key makes an edited draft replace its earlier
						// version instead of adding a second draft.
						prop.put(draftSaveTime, jo.toString());
					} else {
						// A new draft is keyed by its save time, e.g. "2024-01-05 09:30:12"; two
						// saves within the same second share a key and the later one wins.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String time = sdf.format(new Date());
						prop.put(time, jo.toString());
					}
					FileOutputStream fos = openFileOutput(
							getString(R.string.draft_file_name),
							Context.MODE_APPEND);
					// store() writes its own comment and date header before the entry, and load()
					// skips those lines.
					prop.store(fos, "");
					fos.close();
					Toast.makeText(ConMsgSendActivity.this, "内容已保存至草稿箱！", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					// CLEAR_TOP returns to an existing ConMsgActivity instance and removes any
					// screens stacked above it, including this one.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setClass(ConMsgSendActivity.this,ConMsgActivity.class);
					startActivity(intent);

				} catch (Exception e) {
					Toast.makeText(ConMsgSendActivity.this, "内容保存失败，请检查手机存储空间是否已满或稍后重试！", Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
		} else if(v == btn_text_msg_type){
			fileType = 0;
			msgTypeBtnChange(fileType);
		} else if(v == btn_voice_msg_type){
			fileType = 1;
			msgTypeBtnChange(fileType);
		} else if(v == btn_image_msg_type){
			fileType = 2;
			msgTypeBtnChange(fileType);
		}
	}

	// 接收其他Activity返回的结果
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the camera request needs this: after a cancelled capture the temp file is empty, so
		// its path must not count as a chosen image.
		if (requestCode == 11 && resultCode != Activity.RESULT_OK) { // 没有拍照，临时文件里没有照片
			imageFilePath = null;
		}
		Bundle selectedTeachersBundle = null;
		// Switches on the result code rather than the request code: 1 carries the teacher
		// selection, and RESULT_OK carries camera or gallery results.
		switch (resultCode) {
		case 1:
			selectedTeachersBundle = data
					.getBundleExtra("selectedTeachersBundle");
			checkedBoxStates = data.getStringExtra("checkedBoxStates");
			// Every receiver field is rebuilt from nothing, so an empty selection clears all of
			// them and leaves send blocked by the empty dest_unitId.
			String receiver = "";
			unitSendNum = 0;
			dest_id = "";
			dest_mobile = "";
			destInfo = "";
			dest_status = "";
			dest_unitId = "";
			perType = "";
			// Bundle key order is not defined, so the order of the parallel lists follows keySet()
			// iteration, but all lists stay aligned because they are built in the same loop.
			if (selectedTeachersBundle.size() > 0) {
				Set<String> keySet = selectedTeachersBundle.keySet();
				int i = 0;
				for (String key : keySet) {
					// Only the first three teachers are named in the label; every teacher is still
					// added to the lists sent to the server.
					if (i < 3) {
						receiver += selectedTeachersBundle.getBundle(key)
								.getString("subjectName")
								+ " "
								+ selectedTeachersBundle.getBundle(key)
										.getString("teaName")
								+ ",";
					}
					dest_id += selectedTeachersBundle
							.getBundle(key)
							.getString("teaId")
							+ ",";
					dest_mobile += selectedTeachersBundle.getBundle(key)
							.getString("teaMobile")
							+ ",";
					destInfo += selectedTeachersBundle
							.getBundle(key)
							.getString("teaName")
							+ ",";
					// With two teachers the lists become for example dest_status "0,0,", perType
					// "2,2," and dest_unitId "u,u,".
					dest_status += 0 + ",";
					dest_unitId += unitId + ",";
					perType += 2 + ",";
					i++;
				}
				// Drops the trailing comma of the label; this runs only when at least one teacher
				// was added, so the label is never empty here.
				receiver = receiver.substring(0, receiver.length() - 1);
				// Five teachers give "subject name, subject name, subject name" followed by 等5个老师,
				// meaning five teachers in total.
				if (keySet.size() > 3) {
					receiver += "等" + keySet.size() + "个老师";
				}
				// The count goes both to the chooser's next launch and to the server.
				checkedTeachersNum = keySet.size();
				unitSendNum = keySet.size();
			}
			selected_teacher.setText(receiver);
			break;
		// RESULT_OK is -1, so it never overlaps the chooser's result code 1.
		case Activity.RESULT_OK:
			if (requestCode == 11) {
				Bitmap bm = ImageUtil.getBitmapByResizingImage(imageFilePath, 100, 100);
				iv_preview_image.setImageBitmap(bm);
			} else if (requestCode == 12) {
				// The gallery URI is resolved through the MediaStore DATA column into a file path
				// that ImageUtil and the upload can read.
				Uri uri = data.getData();
				String[] proj = { MediaStore.Images.Media.DATA };
				// managedQuery ties the cursor's life to the activity, so it is not closed here.
				Cursor cursor = managedQuery(uri, proj, null, null, null);
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				// The cursor is assumed to hold one row for the chosen image.
				imageFilePath = cursor.getString(column_index);
				Bitmap bm = ImageUtil.getBitmapByResizingImage(imageFilePath, 100, 100);
				iv_preview_image.setImageBitmap(bm);
			}
			// Both image sources swap the add-image placeholder for the 100x100 preview.
			iv_preview_image.setVisibility(View.VISIBLE);
			iv_add_image.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * Polls the recorder about every 200 ms while recording and maps the peak amplitude to one of
	 * fourteen level images on the UI thread.
	 */
	private class GetAmpitudeTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// getMaxAmplitude returns the peak since the previous call, so each sample covers
			// roughly the last 200 ms.
			while (isRecording) {
				try {
					Thread.sleep(200);
					// recorder is read from this background thread while the UI thread may stop
					// and release it on button release.
					publishProgress(recorder.getMaxAmplitude());
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			int voiceValue = progress[0];
			setVoiceImage(voiceValue);
		}

		/**
		 * Higher amplitude picks a later frame: a peak of 3000 falls in 1600..3200 and shows frame
		 * 05, and a peak above 28000 shows frame 14.
		 */
		private void setVoiceImage(int voiceValue) {
			if (voiceValue < 200) {
				iv_amplitude.setImageResource(R.drawable.record_animate_01);
			} else if (voiceValue > 200 && voiceValue < 400) {
				iv_amplitude.setImageResource(R.drawable.record_animate_02);
			} else if (voiceValue > 400 && voiceValue < 800) {
				iv_amplitude.setImageResource(R.drawable.record_animate_03);
			} else if (voiceValue > 800 && voiceValue < 1600) {
				iv_amplitude.setImageResource(R.drawable.record_animate_04);
			} else if (voiceValue > 1600 && voiceValue < 3200) {
				iv_amplitude.setImageResource(R.drawable.record_animate_05);
			} else if (voiceValue > 3200 && voiceValue < 5000) {
				iv_amplitude.setImageResource(R.drawable.record_animate_06);
			} else if (voiceValue > 5000 && voiceValue < 7000) {
				iv_amplitude.setImageResource(R.drawable.record_animate_07);
			} else if (voiceValue > 7000 && voiceValue < 10000) {
				iv_amplitude.setImageResource(R.drawable.record_animate_08);
			} else if (voiceValue > 10000 && voiceValue < 14000) {
				iv_amplitude.setImageResource(R.drawable.record_animate_09);
			} else if (voiceValue > 14000 && voiceValue < 17000) {
				iv_amplitude.setImageResource(R.drawable.record_animate_10);
			} else if (voiceValue > 17000 && voiceValue < 20000) {
				iv_amplitude.setImageResource(R.drawable.record_animate_11);
			} else if (voiceValue > 20000 && voiceValue < 24000) {
				iv_amplitude.setImageResource(R.drawable.record_animate_12);
			} else if (voiceValue > 24000 && voiceValue < 28000) {
				iv_amplitude.setImageResource(R.drawable.record_animate_13);
			} else if (voiceValue > 28000) {
				iv_amplitude.setImageResource(R.drawable.record_animate_14);
			}
		}
	}

	/**
	 * Counts whole seconds while recording and shows the count in tv_voice_length, where the
	 * release handler reads it back as voiceLength.
	 */
	private class GetRecordTimeTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			int time = 0;
			// The counter restarts at 0 for each new task, so every recording is timed from the
			// press.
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

		protected void onProgressUpdate(Integer... progress) {
			// The first update arrives after one second of sleep, so a press shorter than that
			// never changes the label.
			tv_voice_length.setText(progress[0] + "");
		}
	}

	/**
	 * Builds a multipart form from the current screen state and posts it, then shows the server
	 * outcome on the UI thread.
	 */
	private class MsgSendTask extends AsyncTask<String, Integer, String> {
		/**
		 * The progress dialog is stored in the shared m_dialog field, which onPostExecute
		 * dismisses.
		 */
		protected void onPreExecute() {
			m_dialog = ProgressDialog.show(ConMsgSendActivity.this, "请等待",
					"信息发送中");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String msgContent = et_message_content.getText().toString();
			
			// Text-only messages post to the message save action, while voice and image messages
			// switch to the file upload action and carry the file parts.
			MultipartEntity entity = new MultipartEntity();
			String request_url = "http://msg.example/app/android/message/msgSave.action";
			try {
				// For voice, the recorded file is sent with its name and the length in seconds,
				// and a fixed voice marker text is added to the message content.
				if(fileType == 1){
					FileBody file= new FileBody(new File(filePath));
					entity.addPart("mediaFile", file);
					
					entity.addPart("fileType", new StringBody(fileType+""));
					// File names and Chinese text parts are encoded as GBK; parts without a
					// charset use the library default.
					entity.addPart("fileName", new StringBody(file.getFilename(), CharsetUtil.getCharset("GBK")));
					entity.addPart("fileTimeLong", new StringBody(voiceLength));
					request_url = "http://msg.example/app/android/message/uploadmsgfile.action";
					msgContent += getString(R.string.str_send_voice_message_content_add);
				} else if(fileType == 2){
					// The image is scaled to fit 1024x1024, compressed with a quality chosen by
					// ImageUtil and written as a new file named with "zar" in jxt/image, so the
					// original file is never uploaded as it is.
					Bitmap bm = ImageUtil.getBitmapByResizingImage(imageFilePath, 1024, 1024);
					int quality = ImageUtil.getQualityByCompressingImage(bm, 100);
					File fileZar = ImageUtil.getFileFromBitmap(
					Environment.getExternalStorageDirectory()
							.getAbsolutePath()
							+ "/jxt/image/", "zar", bm, quality);
					FileBody file = new FileBody(fileZar);
					entity.addPart("mediaFile", file);
					
					entity.addPart("fileType", new StringBody(fileType+""));
					entity.addPart("fileName", new StringBody(file.getFilename(), CharsetUtil.getCharset("GBK")));
					entity.addPart("fileTimeLong", new StringBody("0"));
					request_url = "http://msg.example/app/android/message/uploadmsgfile.action";
					// With text present the image marker is added in parentheses, e.g.
					// "hello(marker)"; with no text the marker alone becomes the content.
					if(msgContent != null && !msgContent.equals("")){
						msgContent += "(" + getString(R.string.str_send_image_message_content_add) + ")";
					} else {
						msgContent += getString(R.string.str_send_image_message_content_add);
					}
				}
				// These receiver and signature parts are sent for every message type.
				entity.addPart("dest_unitId", new StringBody(dest_unitId));
				entity.addPart("destUserType", new StringBody(String.valueOf(0)));
				entity.addPart("msgContent", new StringBody(msgContent,CharsetUtil.getCharset("GBK")));
				entity.addPart("unitSendNum", new StringBody(String.valueOf(unitSendNum)));
				entity.addPart("dest_status", new StringBody(dest_status));
				entity.addPart("destInfo", new StringBody(destInfo,CharsetUtil.getCharset("GBK")));
				entity.addPart("dest_id", new StringBody(dest_id));
				entity.addPart("dest_mobile", new StringBody(dest_mobile));
				entity.addPart("perType", new StringBody(perType));
				// The signature sent is the editable field, initially filled with affixName from
				// the init response, trimmed of outer spaces.
				entity.addPart("name", new StringBody(et_signature.getEditableText().toString().trim(),CharsetUtil.getCharset("GBK")));
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The call runs on this background thread; its response string goes unchanged to
			// onPostExecute.
			String response = ServerUtil.getResponseFromServerByPostWithMultipartEntity(request_url, entity);
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			// Dismissed first so that every outcome below, including a JSON error, removes the
			// dialog.
			m_dialog.dismiss();
			try {
				// A response that is not valid JSON ends in the JSONException branch and shows the
				// generic error toast.
				JSONObject jo = new JSONObject(result);
				// 关于服务器返回结果的处理(统一对跳转到错误页面时)
				boolean dealedFlag = ServerResultUtil.resultDeal(jo,
						ConMsgSendActivity.this, null);
				// resultDeal reports true when it already handled the response itself; only
				// otherwise are the message-specific cases checked.
				if (!dealedFlag) {
					// 服务器返回提示信息
					if (jo.toString().indexOf("alertMessage") > -1) {
						Toast.makeText(ConMsgSendActivity.this,
								jo.getString("alertMessage"),
								Toast.LENGTH_SHORT).show();
					} else if (jo.toString().indexOf("destUserType") > -1) {
						// 消息发送成功后应该清除该草稿箱内的消息
						if(draftSaveTime != null && draftSaveTime.length()>0){
							// Blanking the draft works by appending its key with "{}"; the later
							// entry wins on load, so the draft becomes an empty object.
							Properties prop = new Properties();
							prop.put(draftSaveTime,"{}");
							try {
								FileOutputStream fos = openFileOutput(
										getString(R.string.draft_file_name),
										Context.MODE_APPEND);
								prop.store(fos, "");
								fos.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// A response containing destUserType counts as success, and the user
						// chooses between the main function list and a new message.
						new AlertDialog.Builder(ConMsgSendActivity.this)
								.setTitle("选择")
								.setMessage("信息发送成功")
								.setNegativeButton("返回功能主页", new android.content.DialogInterface.OnClickListener() {
									
									public void onClick(DialogInterface dialog, int which) {
										// Reusing the current intent keeps its extras, such as
										// funcName, for the next screen.
										Intent intent = getIntent();
										intent.setClass(ConMsgSendActivity.this, ConMainFunctionsListActivity.class);
										startActivity(intent);
										finish();
										
									}
								}).setPositiveButton("再发一条信息", new android.content.DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Restarting this activity with the same intent also
										// carries draftSaveTime and favoritesMsgContent into the
										// new screen again.
										Intent intent = getIntent();
										intent.setClass(ConMsgSendActivity.this, ConMsgSendActivity.class);
										startActivity(intent);
										finish();
									}
								}).show()
						;
					} else {
						Toast.makeText(ConMsgSendActivity.this,
								R.string.str_application_exception,
								Toast.LENGTH_SHORT).show();
					}
				}
			} catch (JSONException e) {
				Toast.makeText(ConMsgSendActivity.this,
						R.string.str_application_exception, Toast.LENGTH_SHORT)
						.show();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Loads the page data, restores a draft or forwarded text, then fills the teacher list and
	 * default receiver from the server response.
	 */
	private class ConMsgSendInitTask extends AsyncTask<String, Integer, String> {
		protected void onPreExecute() {
			m_dialog = ProgressDialog
					.show(ConMsgSendActivity.this, "请等待", "加载中");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// Runs before any draft is restored; the response is only read in onPostExecute.
			String response = ServerUtil
					.getResponseFromServerByPost("http://msg.example/app/android/message/msgSend.action");
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			// Draft restore runs before the server response is checked; if that check fails later
			// the activity finishes anyway.
			m_dialog.dismiss();
			// 草稿箱进入该页面则填充消息基本信息（消息内容、文件类型及信息）
			if (draftSaveTime != null && draftSaveTime.length() > 0) {
				// load() reads every appended block, and the last value for a repeated key wins,
				// so the newest save of this draft is used.
				Properties prop = new Properties();
				try {
					FileInputStream fis = openFileInput(
							getString(R.string.draft_file_name));
					prop.load(fis);
					fis.close();
					// A missing key makes get() return null and toString() throw; the catch below
					// only logs it, so the screen stays as a fresh message.
					JSONObject jo = new JSONObject(prop.get(draftSaveTime).toString());
					fileType = jo.getInt("fileType");
					filePath = jo.optString("filePath");
					imageFilePath = jo.optString("imageFilePath");
					// Switches the panels before the content is set, so a restored image or voice
					// draft shows the matching panel.
					msgTypeBtnChange(fileType);
					String content = jo.optString("msgContent");
					et_message_content.setText(content);
					// Voice drafts rebuild the player from the saved file path, and image drafts
					// rebuild the preview from the saved image path.
					if(fileType != 0){
						if(fileType == 1){
							btn_voice_oper.setText("按住开始录音");
							// 隐藏音量显示
							iv_amplitude.setVisibility(View.GONE);
							// 显示录音播放控制按钮
							relative_voice_play.setVisibility(View.VISIBLE);
							voiceLength = jo.getString("voiceLength");
							tv_voice_length.setText(voiceLength);
							// Prepared at once so the play button can start the restored recording
							// straight away.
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
						} else if(fileType == 2){
							Bitmap bm = ImageUtil.getBitmapByResizingImage(imageFilePath, 100, 100);
							iv_preview_image.setImageBitmap(bm);
							iv_preview_image.setVisibility(View.VISIBLE);
							iv_add_image.setVisibility(View.GONE);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// 如果用户在个人收藏页点击“转发到该功能页”，则编辑框中需要自动添加该内容
			if(favoritesMsgContent != null && favoritesMsgContent.length()>0){
				// Set after any draft content, so forwarded text replaces a restored draft's text.
				et_message_content.setText(favoritesMsgContent);
			}
			// 服务器返回数据结果进行解析
			try {
				// Any failure from here down, including missing keys, finishes the activity with a
				// generic error toast.
				JSONObject jo = new JSONObject(result);
				// 关于服务器返回结果的处理(统一对跳转到错误页面时)
				boolean dealedFlag = ServerResultUtil.resultDeal(jo,
						ConMsgSendActivity.this, null);
				if (!dealedFlag) {
					// "_rc" equal to "success" is the only response that fills the screen; any
					// other value closes it.
					if (jo.getString("_rc").equals("success")) {
						String affixName = jo.getString("affixName");
						unitId = jo.getString("unit_id");
						JSONObject personInfo = jo.optJSONObject("personInfo");
						String stuName = personInfo.getString("stuname");
						// 首先加载老师列表以默认老师
						JSONArray ja = jo.optJSONArray("rs_list");
						// Each JSON row maps its server keys (tid, tname, teacherflag, tmobile,
						// subjectname) onto the map keys the chooser and onActivityResult read.
						teaList = new ArrayList<Map<String, String>>();
						int i;
						for (i = 0; i < ja.length(); i++) {
							Map<String, String> teaMap = new HashMap<String, String>();
							teaMap.put(
									"teaId",
									ja.getJSONObject(i).getString("tid"));
							teaMap.put(
									"teaName",
									ja.getJSONObject(i).getString("tname"));
							teaMap.put(
									"teaFlag",
									ja.getJSONObject(i).getString("teacherflag"));
							teaMap.put(
									"teaMobile",
									ja.getJSONObject(i).getString("tmobile"));
							teaMap.put(
									"subjectName",
									ja.getJSONObject(i).getString("subjectname"));
							teaList.add(teaMap);
						}
						// With no teachers the receiver fields stay unset, and send is then
						// refused as having no receiver.
						if(teaList != null && teaList.size()>0){
							Map<String, String> map = teaList.get(0);
							// 选择教师框中显示第一个老师的信息
							selected_teacher.setText(map
									.get("subjectName")
									+ " "
									+ map.get("teaName"));
							// Sets the first teacher as the only receiver, using the same
							// comma-terminated format as a chooser selection of one.
							dest_id = map.get("teaId")
									+ ",";
							dest_mobile = map
									.get("teaMobile")
									+ ",";
							destInfo = map.get("teaName")
									+ ",";
							dest_status = 0 + ",";
							dest_unitId = unitId + ",";
							perType = 2 + ",";
							unitSendNum = 1;
							checkedTeachersNum = 1;
							// Builds the chooser state with only the first box checked: three
							// teachers give "[true,false,false]".
							checkedBoxStates = "[true,";
							for (i = 1; i < teaList.size(); i++) {
								checkedBoxStates += "false";
								if (i != teaList.size() - 1) {
									checkedBoxStates += ",";
								}
							}
							checkedBoxStates += "]";
						}
						// The label shows the student name, while the editable signature starts
						// from the server's affixName.
						tv_signature.setText(stuName);
						et_signature.setText(affixName);
					} else {
						// finish() only schedules the close, so the toast below still shows for
						// this context.
						ConMsgSendActivity.this.finish();
						CommonUtil
								.displayToastShort(
										ConMsgSendActivity.this,
										ConMsgSendActivity.this
												.getResources()
												.getString(
														R.string.str_application_exception));
					}
				}
			} catch (Exception e) {
				// Same exit path as a non-success result code.
				ConMsgSendActivity.this.finish();
				CommonUtil
						.displayToastShort(
								ConMsgSendActivity.this,
								ConMsgSendActivity.this
										.getResources()
										.getString(
												R.string.str_application_exception));
			}
			super.onPostExecute(result);
		}
	}
}
