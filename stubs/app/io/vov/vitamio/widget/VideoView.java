/*
 * Stand-in for the Vitamio video view (an outside video renderer, not rebuilt here). It decodes
 * and shows nothing: it keeps what the app sets and reads back (the path, playing or paused, the
 * position) and reports the video prepared once a path is set, so the player screen runs. Its
 * one member of its own, playToEnd, stands for a video that plays to its end.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceView;

import io.vov.vitamio.MediaPlayer;

public class VideoView extends SurfaceView {

	public static final int VIDEO_LAYOUT_SCALE = 1;

	private MediaPlayer.OnPreparedListener onPrepared;
	private MediaPlayer.OnCompletionListener onCompletion;
	private String path;
	private boolean playing;
	private long position;

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		onPrepared = l;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		onCompletion = l;
	}

	/**
	 * The listener is dropped, so errors are never reported; Vitamio keeps it and calls it.
	 */
	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
	}

	public void setVideoPath(String path) {
		this.path = path;
		this.position = 0;
		this.playing = false;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (onPrepared != null) {
					// Null stands here for the MediaPlayer that Vitamio passes to this listener.
					onPrepared.onPrepared(null);
				}
			}
		});
	}

	/** The video has played to its end: the completion listener is told, as the player would. */
	public void playToEnd() {
		playing = false;
		if (onCompletion != null) {
			onCompletion.onCompletion(null);
		}
	}

	public String getVideoPath() {
		return path;
	}

	public void setVideoQuality(int quality) {
	}

	public void setVideoLayout(int layout, float aspectRatio) {
	}

	public boolean isPlaying() {
		return playing;
	}

	public long getCurrentPosition() {
		return position;
	}

	public long getDuration() {
		// Always 0 here, where Vitamio gives the video's length.
		return 0;
	}

	public void seekTo(long msec) {
		position = msec;
	}

	public void start() {
		playing = true;
	}

	public void pause() {
		playing = false;
	}

	public void stopPlayback() {
		playing = false;
	}
}
