/*
 * Shadow of MediaRecorder that adds a phone's checks. prepare needs an output path. start needs
 * the prepared state and notes the time. stop throws when it comes less than FIRST_SOUND_MILLIS
 * after start.
 */
package cn.quavora.android.host;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The host's part for recording sound, as a phone's MediaRecorder behaves where Robolectric's
 * accepts every call: it prepares only with an output file set, starts only once prepared, and
 * stopped before it has captured any sound it throws, as a phone's does when no valid data came.
 */
@Implements(MediaRecorder.class)
public class HostMediaRecorder extends ShadowMediaRecorder {
	/** How long a phone's recorder takes to capture its first sound. */
	private static final long FIRST_SOUND_MILLIS = 100;
	/**
	 * Wall-clock time of the last start, which stop measures against.
	 */
	private long startedAt;

	@Implementation
	@Override
	protected void prepare() {
		if (getOutputPath() == null) {
			throw new IllegalStateException("no output file set");
		}
		super.prepare();
	}

	@Implementation
	@Override
	protected void start() {
		if (getState() != STATE_PREPARED) {
			throw new IllegalStateException("start called in state " + getState());
		}
		startedAt = System.currentTimeMillis();
		super.start();
	}

	@Implementation
	@Override
	protected void stop() {
		// Example: started at 1000 ms and stopped at 1099 ms gives 99 ms, so nothing was captured.
		// Stopped at 1100 ms counts as captured.
		boolean captured = System.currentTimeMillis() - startedAt >= FIRST_SOUND_MILLIS;
		// The parent stop runs before the throw, so the recorder is stopped even when stop fails.
		super.stop();
		if (!captured) {
			throw new RuntimeException("stop failed: no sound was captured");
		}
	}
}
