/*
 * Stand-in for the Vitamio player library (an outside video renderer, not rebuilt here): only the
 * listener interfaces and the quality constant that the app uses. Nothing here decodes video.
 */
package io.vov.vitamio;

public class MediaPlayer {

	public static final int VIDEOQUALITY_LOW = -16;

	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mp);
	}

	public interface OnCompletionListener {
		void onCompletion(MediaPlayer mp);
	}

	public interface OnErrorListener {
		boolean onError(MediaPlayer mp, int what, int extra);
	}
}
