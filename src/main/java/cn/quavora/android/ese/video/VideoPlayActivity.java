/*
 * Plays one course video after another in a full-screen activity. It asks a server for each
 * video's stream URL, title and neighbouring video ids, hands the URL to a Vitamio VideoView, and
 * offers a popup menu with a seek bar, play/pause and previous/next buttons. Control runs from
 * onResume, which registers the surface callback, to surfaceCreated, which starts
 * PrepareVideoTask; its reply calls setUpVideoView, and onPrepared then seeks to a remembered
 * position, starts playback and starts the one ticker thread. Switching videos releases the view
 * and reruns PrepareVideoTask with a new videoId. Playback events go to PlayLogTask, and the
 * position is saved to a local database when the user leaves with back.
 */
package cn.quavora.android.ese.video;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.quavora.android.R;
import cn.quavora.android.db.VideoPlayTimeLogDB;
import cn.quavora.android.extended.activity.BaseActivity;
import cn.quavora.android.utils.CommonUtil;
import cn.quavora.android.utils.ServerUtil;
import cn.quavora.android.utils.StringUtil;
import cn.quavora.android.utils.UserSession;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.CenterLayout;
import io.vov.vitamio.widget.VideoView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Description:视频播放<br>
 */

public class VideoPlayActivity extends BaseActivity implements
		View.OnClickListener, SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, SeekBar.OnSeekBarChangeListener {

	/**
	 * Static, so the value is shared by every instance of this activity and outlives any one of
	 * them; it is assigned only from a PrepareVideoTask reply.
	 */
	private static String videoPath;
	private String videoName, chapterId;
	private String courseId;
	/**
	 * Kept as text because it is sent as a request parameter; when it comes in null, empty or as
	 * the text "null", the server's id replaces it, and it must be numeric wherever
	 * Integer.parseInt reads it.
	 */
	private String videoId;
	/**
	 * Rebuilt on each successful video info reply; PlayLogTask appends the event type and times to
	 * it.
	 */
	private String playerLogUrl;
	private String courseDescription;
	/**
	 * The neighbour ids are positive when a neighbour exists and -1 when the reply lacks the key.
	 * The pause time is in milliseconds, and 0 means none is recorded.
	 */
	private int preVideoId, nextVideoId, videoPlayTimeWhenActivityPaused = 0;
	/**
	 * Positions in milliseconds taken when a seek bar drag starts and ends, compared to choose the
	 * log event type.
	 */
	private int timeWhenTrack, timeAfterTrack;

	private VideoView mVideoView;
	private View viewTips;
	private PopupWindow pwTips;
	/**
	 * Holds every playback control, so those widgets exist as soon as initPWMenu runs, even before
	 * the popup is shown.
	 */
	PopupWindow pwMenu;
	private TextView tvVideoName, tvCurrentPosition, tvDuration;
	private Button btnBack, btnAdd, btnPre, btnNext, btnPlay;
	/**
	 * Empty area of the menu popup; tapping it closes the menu.
	 */
	LinearLayout llBlank;
	private SeekBar sbProgress;
	private SurfaceHolder surfaceHolder;

	/**
	 * Video container; tapping it opens the menu popup.
	 */
	CenterLayout cl;
	/** 每秒通知刷新进度的线程，界面销毁时停止 */
	private Thread ticker;
	/** 显示面第一次创建时已取视频信息 */
	private boolean infoRequested;

	/**
	 * Posts an empty message to handler about once a second until interrupted; onDestroy
	 * interrupts it.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// The flag is set again in the catch, because an interrupt that arrives during sleep
			// clears it and the loop would otherwise run on.
			while (!Thread.currentThread().isInterrupted()) {
				Message message = handler.obtainMessage();
				message.sendToTarget();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// sleep clears the flag; set it again so the loop ends
					Thread.currentThread().interrupt();
				}
			}
		}
	};
	/**
	 * Created with the no-argument constructor while the activity is built on the main thread, so
	 * messages from the ticker thread are handled there and can touch views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// The display only moves while the video plays, so a paused video leaves the bar and
			// label where they are.
			if (mVideoView != null && mVideoView.isPlaying()) {
				int  currentPosition = (int) mVideoView.getCurrentPosition();
				// Progress is in milliseconds because onPrepared sets the bar's maximum to the
				// duration in milliseconds.
				sbProgress.setProgress(currentPosition);
				tvCurrentPosition.setText(convertTime(currentPosition));
			}
		};
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// If the Vitamio libraries are not ready, this returns before any view or listener is set
		// up.
		if (!LibsChecker.checkVitamioLibs(this))
			return;
		chapterId = getIntent().getStringExtra("chapterId");
		courseId = getIntent().getStringExtra("courseId");
		videoId = getIntent().getStringExtra("videoId");
		videoName = getIntent().getStringExtra("videoName");
		// The layout must be set before findViewById can return the VideoView and container.
		setContentView(R.layout.ese_video_play);
		// 初始化视图
		
		mVideoView = (VideoView) findViewById(R.id.surface_view);
		// Registers this activity as the prepared, completion and error listener, so onPrepared,
		// onCompletion and onError below run for each video.
		mVideoView.setOnPreparedListener(this);
		mVideoView.setOnCompletionListener(this);
		mVideoView.setOnErrorListener(this);
		// 初始化提示信息框
		initPWTips();
		// 初始化菜单框控件
		initPWMenu();
		// The container doubles as the tap target that opens the menu popup and as the anchor for
		// both popups.
		cl = (CenterLayout) findViewById(R.id.vitamio_container);
		cl.setOnClickListener(this);
	}

	/**
	 * 设置播放参数
	 */
	private void setUpVideoView() {
		// Setting the path starts preparation; playback begins later in onPrepared.
		mVideoView.setVideoPath(videoPath);
		mVideoView.setVideoQuality(MediaPlayer.VIDEOQUALITY_LOW);
		// releaseVideo hides the view with GONE, so it is shown again here; this recreates its
		// surface and triggers surfaceCreated again, which infoRequested guards.
		if (mVideoView.getVisibility() == View.GONE)
			mVideoView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Rescales the video to the new screen shape after rotation or other configuration
		// changes.
		if (mVideoView != null)
			mVideoView.setVideoLayout(VideoView.VIDEO_LAYOUT_SCALE, 0);
		super.onConfigurationChanged(newConfig);
	}

	/*************************************** 实现SurfaceHolder接口 *******************************************/
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// 只在第一次取视频信息；换视频或回到界面时视图重新显示，其显示面再次创建，那时已另行准备
		if (!infoRequested) {
			infoRequested = true;
			// Fetches the first video's info using the ids read from the intent in onCreate.
			new PrepareVideoTask().execute();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/*************************************** OnPreparedListener接口实现 *******************************************/
	@Override
	public void onPrepared(MediaPlayer mp) {
		// Closes the loading popup that PrepareVideoTask.onPreExecute opened.
		pwTips.dismiss();
		// Duration in milliseconds; for example 5,400,000 is shown as "01:30:00" and becomes the
		// seek bar maximum.
		int duration = (int) mVideoView.getDuration();
		tvDuration.setText(convertTime(duration));
		sbProgress.setMax(duration);
		// The first onPrepared starts the one ticker thread; onDestroy stops it.
		if (ticker == null) {
			ticker = new Thread(runnable);
			ticker.start();
		}
		// 执行播放日志接口
		new PlayLogTask().execute("1", (mVideoView.getCurrentPosition() / 1000) + "");
		// 从离开播放界面时的播放时间开始，如果未记录，则从本地数据库中获取上次观看到的时间
		int timeToSeek = getUserVideoPlayTime();
		// 离开界面时的时间只用于回到界面的这一次，换了视频时从数据库中取
		videoPlayTimeWhenActivityPaused = 0;
		// Seeks only for a positive time, so a video with no saved position starts from the
		// beginning.
		if (timeToSeek > 0){
			mVideoView.seekTo(timeToSeek);
		}
		mVideoView.start();
		// While playing, the play button shows the pause icon; onClick swaps it when toggled.
		btnPlay.setBackgroundDrawable(getResources().getDrawable(R.drawable.ese_icon_video_play_pause));
	}

	/*************************************** OnCompletionListener接口实现 *******************************************/

	@Override
	public void onCompletion(MediaPlayer mp) {
		// 执行播放日志接口
		new PlayLogTask().execute("7", (mVideoView.getCurrentPosition() / 1000) + "");
		// Advances automatically only when a next video exists; otherwise the player stays on the
		// finished video.
		if (nextVideoId > 0) {
			videoId = nextVideoId + "";
			// 停止播放之前先释放资源
			releaseVideo();
			// 准备播放下一个视频
			new PrepareVideoTask().execute();
		}
	}

	/*************************************** OnErrorListener接口实现 *******************************************/
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Any playback error shows a message and closes the activity.
		CommonUtil.displayToastShort(VideoPlayActivity.this,
				getString(R.string.vp_error_on_playing));
		goBack();
		return false;
	}

	/*************************************** OnSeekBarChangeListener接口实现 *******************************************/
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// setProgress from the handler also calls this method, so the fromUser check stops every
		// tick from seeking the video.
		if (fromUser && mVideoView != null) {
			mVideoView.seekTo(progress);
			tvCurrentPosition.setText(convertTime(progress));
		}
			
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Records the start point and pauses only when playing; if the video is paused,
		// timeWhenTrack keeps its earlier value.
		if (mVideoView != null && mVideoView.isPlaying()) {
			timeWhenTrack = (int) mVideoView.getCurrentPosition();
			mVideoView.pause();
		}
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (mVideoView != null) {
			// Forward drags log "6", and backward or zero drags log "5"; for example 30,000 to
			// 90,000 ms sends etype 6 with stime 30 and ttime 90.
			timeAfterTrack = (int) mVideoView.getCurrentPosition();
			mVideoView.start();
			if (timeAfterTrack - timeWhenTrack > 0)
				// 执行播放日志接口
				new PlayLogTask().execute("6", timeWhenTrack / 1000 + "", timeAfterTrack / 1000 + "");
			else
				// 执行播放日志接口
				new PlayLogTask().execute("5", timeWhenTrack / 1000 + "", timeAfterTrack / 1000 + "");
		}
	}

	/**
	 * 将毫秒换成时分秒
	 * @param milliseconds
	 */
	private String convertTime(int milliseconds) {
		// Partial seconds are truncated; for example 3,725,000 ms gives 3725 s and 62 min, so 1 h,
		// 2 min, 5 s, or "01:02:05".
		int totalSecs = milliseconds / 1000;
		int taotalMins = totalSecs / 60;
		int secs = totalSecs % 60;
		int mins = taotalMins % 60;
		int hours = taotalMins / 60;
		return String.format("%02d:%02d:%02d", hours, mins, secs);
	}

	/**
	 * 初始化提示窗口 <br/>
	 */
	private void initPWTips() {
		// The tips popup is shown while video info loads. On a new activity courseDescription is
		// still null, so its text is filled in later by GetCourseInfoTask.
		LayoutInflater lInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		viewTips = lInflater.inflate(R.layout.ese_video_play_tips, null);
		if (courseDescription == null)
			new GetCourseInfoTask().execute();
		else {
			TextView tvTips = (TextView) viewTips.findViewById(R.id.tv_tips);
			tvTips.setText("课程简介："
					+ StringUtil.getStringSubSuffix(courseDescription, 60, "……"));
		}
		// Covers the whole screen with a transparent background over the video area.
		pwTips = new PopupWindow(viewTips, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		pwTips.setAnimationStyle(R.style.ese_PopupAnimation);
		pwTips.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
	}

	/**
	 * 初始化菜单弹出框
	 */
	private void initPWMenu() {
		// The seek bar listener is attached later, in the first onResume, not here.
		LayoutInflater lInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View v = lInflater.inflate(R.layout.ese_video_play_menu, null);
		sbProgress = (SeekBar) v.findViewById(R.id.sb_progress);
		tvDuration = (TextView) v.findViewById(R.id.tv_duration);
		tvCurrentPosition = (TextView) v.findViewById(R.id.tv_currentPosition);
		btnBack = (Button) v.findViewById(R.id.btn_back);
		tvVideoName = (TextView) v.findViewById(R.id.tv_video_name);
		btnAdd = (Button) v.findViewById(R.id.btn_add);
		btnPre = (Button) v.findViewById(R.id.btn_pre);
		btnNext = (Button) v.findViewById(R.id.btn_next);
		btnPlay = (Button) v.findViewById(R.id.btn_play);
		llBlank = (LinearLayout) v.findViewById(R.id.ll_blank);
		pwMenu = new PopupWindow(v, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		pwMenu.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
		pwMenu.setAnimationStyle(R.style.ese_PopupAnimation);
		// 绑定监听器
		btnBack.setOnClickListener(this);
		btnAdd.setOnClickListener(this);
		btnPre.setOnClickListener(this);
		btnNext.setOnClickListener(this);
		btnPlay.setOnClickListener(this);
		llBlank.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Buttons are matched by identity. The back button saves the position before closing,
		// because goBack stops playback.
		if (v == btnBack) {
			// 保存课程视频播放时间至本地数据库
			saveUserVideoPlayTime();
			goBack();
		} 
		/**
		 * 上一个   
		 */
		else if (v == btnPre) {
			// Only a positive id means a previous video exists.
			if (preVideoId > 0) {
				videoId = preVideoId + "";
				// 停止播放之前先释放资源
				releaseVideo();
				// 准备播放上一个视频
				new PrepareVideoTask().execute();
			} 
			else
				CommonUtil.displayToastShort(this, getString(R.string.vp_is_first));
		} 
		/**
		 * 播放暂停
		 */
		else if (v == btnPlay) {
			// Pausing logs "3" and resuming logs "2", each with the current position in whole
			// seconds.
			if (mVideoView.isPlaying()) {
				mVideoView.pause();
				btnPlay.setBackgroundDrawable(getResources().getDrawable(R.drawable.ese_icon_video_play_start));
				// 执行播放日志接口
				new PlayLogTask().execute("3", (mVideoView.getCurrentPosition() / 1000) + "");
			}
			else {
				mVideoView.start();
				btnPlay.setBackgroundDrawable(getResources().getDrawable(R.drawable.ese_icon_video_play_pause));
				// 执行播放日志接口
				new PlayLogTask().execute("2", (mVideoView.getCurrentPosition() / 1000) + "");
			}
		} 
		/**
		 * 下一个
		 */
		else if (v == btnNext) {
			if (nextVideoId > 0) {
				videoId = nextVideoId + "";
				// 停止播放之前先释放资源
				releaseVideo();
				// 准备播放下一个视频
				new PrepareVideoTask().execute();
			} else
				CommonUtil.displayToastShort(this, getString(R.string.vp_is_last));
		} 
		/**
		 *  关闭菜单框
		 */
		else if (v == llBlank)
			pwMenu.dismiss();
		// 点击视频区域时弹出菜单框
		else if (v == cl) {
			// Opens the menu centred on the video container.
			pwMenu.showAtLocation((View) findViewById(R.id.vitamio_container),
					Gravity.CENTER, 0, 0);
		}

	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean dispatched = true;
		// Only the back key's up event is taken over here and reported as handled; its down event
		// still goes through super to onKeyDown, which saves the position before this closes the
		// activity.
		if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			goBack();
		} else { 
			dispatched = super.dispatchKeyEvent(event);
		} 
		return dispatched;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Sets full screen on every start, including a return from the background.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN); 
	}
	
	@Override
	public void onResume() {
		// The first resume only registers the surface callback and seek listener, because
		// PrepareVideoTask has not yet run. Later resumes reuse the known path to rebuild the
		// video that onPause released, and onPrepared then seeks to the paused position.
		if (surfaceHolder == null) {
			surfaceHolder = mVideoView.getHolder();
			surfaceHolder.addCallback(this);
			sbProgress.setOnSeekBarChangeListener(this);
		}
		else {
			try {
				// With no path known, the activity cannot play anything and closes.
				if (videoPath != null && videoPath.length() > 0)
					setUpVideoView();
				else {
					CommonUtil.displayToastLong(this, getString(R.string.vp_can_not_get_video_source));
					goBack();
				}
			} catch (Exception e) {
				CommonUtil.displayToastShort(this, getString(R.string.http_response_data_exception));
				goBack();
				e.printStackTrace();
			}
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		// The position is read before releaseVideo stops playback, and getUserVideoPlayTime
		// returns it on the next onPrepared.
		super.onPause();
		if (mVideoView != null)
			videoPlayTimeWhenActivityPaused = (int) mVideoView.getCurrentPosition();
		releaseVideo();
	}
	
	@Override
	public void onDestroy() {
		// Releases the video and stops the ticker, which would otherwise keep posting to handler.
		super.onDestroy();
		releaseVideo();
		if (ticker != null) {
			ticker.interrupt();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Saves on the down event of the back key; dispatchKeyEvent closes the activity on the up
		// event.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			// 保存课程视频播放时间至本地数据库
			saveUserVideoPlayTime();
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 退出视频播放，结束Activity<br/>
	 */
	private void goBack() {
		// Both popups are dismissed before finish so neither window stays attached to the closing
		// activity.
		if (pwTips.isShowing())
			pwTips.dismiss();
		if (pwMenu.isShowing())
			pwMenu.dismiss();
		releaseVideo();
		finish();
	}

	/**
	 * 释放VideoView资源<br/>
	 */
	private void releaseVideo() {
		// Closes the menu, logs "8" only if the video was still playing, stops playback and hides
		// the view so its surface is rebuilt when it is shown again.
		if (pwMenu != null && pwMenu.isShowing())
			pwMenu.dismiss();
		if (mVideoView != null) {
			if (mVideoView.isPlaying())
				// 执行播放日志接口
				new PlayLogTask().execute("8", (mVideoView.getCurrentPosition() / 1000) + "");
			mVideoView.stopPlayback();
			mVideoView.setVisibility(View.GONE);
		}
	}

	/**
	 * 获取课程视频播放时间
	 * @return 课程视频播放时间
	 */
	private int getUserVideoPlayTime() {
		// The position kept from onPause comes first; otherwise the database is queried by user
		// and videoId, and the result is 0 when no user is logged in.
		if (videoPlayTimeWhenActivityPaused > 0)
			return videoPlayTimeWhenActivityPaused;
		VideoPlayTimeLogDB vptlDB = new VideoPlayTimeLogDB(VideoPlayActivity.this);
		return UserSession.userAccount != null
				? vptlDB.getUserVideoPlayTime(UserSession.userAccount.getXxtWebId(), Integer.parseInt(videoId)) : 0;
	}

	/**
	 * 将课程视频的播放时间保存至本地数据库<br/>
	 */
	private void saveUserVideoPlayTime() {
		// 视频信息还没有返回、不知道是哪个视频时没有可保存的时间
		if (mVideoView != null && videoId != null && videoId.length() > 0 && !videoId.equals("null")) {
			VideoPlayTimeLogDB vptlDB = new VideoPlayTimeLogDB(VideoPlayActivity.this);
			// Writes the current position in milliseconds, and only when a user is logged in.
			if (UserSession.userAccount != null)
				vptlDB.insertOrUpdateUserVideoPlayTime(UserSession.userAccount.getXxtWebId(), Integer.parseInt(videoId),
						(int) mVideoView.getCurrentPosition());
		}
	}

	/**
	 * 视频播放前准备<br/>
	 */
	private class PrepareVideoTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			// Shows the loading popup, which onPrepared dismisses once the video is ready.
			pwTips.showAtLocation((View) findViewById(R.id.vitamio_container),
					Gravity.CENTER, 0, 0);
		}

		@Override
		protected String doInBackground(Void... args) {
			// Posts chapterId, courseId and videoId to the video info URL; the reply is JSON text.
			String url = getString(R.string.url_video_info);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("chapterId", chapterId));
			params.add(new BasicNameValuePair("courseId", courseId));
			params.add(new BasicNameValuePair("videoId", videoId));
			String result = ServerUtil.getResponseFromServerByPost(url,
					2, params);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// The text "error" is treated as a failed request and closes the activity.
			if ("error".equals(result)) {
				CommonUtil.displayToastShort(VideoPlayActivity.this, getString(R.string.http_request_exception));
				goBack();
			} else {
				try {
					JSONObject jo = new JSONObject(result);
					// Only a "_rc" of "success" goes on; any other code leaves the screen as it
					// is.
					if ("success".equals(jo.getString("_rc"))) {
						videoPath = jo.optString("url");
						tvVideoName.setText(jo.getString("name"));
						// A missing neighbour key becomes -1, which the previous, next and
						// completion handlers treat as no neighbour.
						if (jo.has("preVideoId"))
							preVideoId = jo.getInt("preVideoId");
						else
							preVideoId = -1;
						if (jo.has("nextVideoId"))
							nextVideoId = jo.getInt("nextVideoId");
						else
							nextVideoId = -1;
						// 未传入videoId时使用服务端返回的videoId
						if (videoId == null || videoId.length() == 0 || videoId.equals("null")) {
							videoId = String.valueOf(jo.getInt("videoId"));
						}
						// An empty URL counts as having no video source.
						if (videoPath != null && videoPath.length() > 0) {
							// 设置播放参数
							setUpVideoView();
							// 拼接播放日志地址
							String tid = "" + new Date().getTime() + Math.random();
							playerLogUrl = "http://log.example/click/videoplayerlog.do?"
									+ "v="
									+ videoPath
									+ "&u="
									+ "00" + tid.substring(2)
									+ "&vid="
									+ videoId
									+ "&cid="
									+ courseId
									+ "&chid=" + chapterId;
						} else {
							CommonUtil.displayToastLong(VideoPlayActivity.this,  getString(R.string.vp_can_not_get_video_source));
							goBack();
						}
					}
				} catch (Exception e) {
					// Any parsing failure, such as a missing key, shows a message and closes the
					// activity.
					CommonUtil.displayToastShort(VideoPlayActivity.this, getString(R.string.http_response_data_exception));
					goBack();
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 获取课程简介Task<br/>
	 */
	private class GetCourseInfoTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Void... params) {
			// Posts courseId to the course introduction URL.
			String url = getResources().getString(R.string.url_course_introduce);
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			param.add(new BasicNameValuePair("courseId", courseId));
			String result = ServerUtil.getResponseFromServerByPost(url, param);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// A failed request leaves the tips text as the layout defines it.
			if (!"error".equals(result)) {
				try {
					JSONObject data = new JSONObject(result);
					// Reads courseMap.description and passes it to StringUtil.getStringSubSuffix
					// with 60 and an ellipsis; parse failures are only printed.
					JSONObject course = data.getJSONObject("courseMap");
					courseDescription = course.getString("description");
					TextView tvTips = (TextView) viewTips.findViewById(R.id.tv_tips);
					tvTips.setText("课程简介："
							+ StringUtil.getStringSubSuffix(courseDescription, 60, "……"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 执行播放日志<br/>
	 * 1：准备完成开始播放,2：继续播放,3：暂停,<br/>
	 * 5：向后拖动进度,6：向前拖动进度,<br/>
	 * 7：播放完成,8：放弃播放<br/>
	 */
	private class PlayLogTask extends AsyncTask<String, Void, Void> {
		/**
		 * Arguments are the event type, the start time in seconds and an optional target time; for
		 * example "6", "30", "90" adds &etype=6&stime=30&ttime=90. The response is ignored.
		 */
		@Override
		protected Void doInBackground(String... params) {
			String url = playerLogUrl + "&etype=" + params[0] + "&stime=" + params[1];
			if (params.length > 2) {
				url += "&ttime=" + params[2];
			}
			ServerUtil.getResponseFromServerByGet(url, 2);
			return null;
		}
	}
}
