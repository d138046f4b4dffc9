/*
 * Tests of VideoPlayActivity against the SchoolServer. The player is opened with course and video
 * ids, and the surface callbacks of its VideoView are fired by hand from Robolectric's fake
 * holder. Tests then wait until the view holds the expected video path and reports playing.
 * control taps the video and then a button of the latest popup. Start logs are read from the
 * server's courses.playLogs, and saved positions from VideoPlayTimeLogDB.
 */
package cn.quavora.android.ese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.PopupWindow;

import cn.quavora.android.R;
import cn.quavora.android.db.VideoPlayTimeLogDB;
import cn.quavora.android.ese.video.VideoPlayActivity;
import cn.quavora.android.host.Host;

import io.vov.vitamio.widget.VideoView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayTest {

	/** Opens the player as the catalog does, and lets the display create its surface. */
	static VideoPlayActivity play(String courseId, String videoId) {
		VideoPlayActivity player = Host.start(new Intent(RuntimeEnvironment.getApplication(), VideoPlayActivity.class)
				.putExtra("courseId", courseId).putExtra("videoId", videoId).putExtra("videoName", "视频"));
		// The player's surface callbacks run only when called here, so a player opened without
		// this would not get its surfaceCreated call.
		createSurface(player);
		return player;
	}

	/** The display creates the video view's surface, as a phone does each time the view shows. */
	static void createSurface(VideoPlayActivity player) {
		VideoView video = (VideoView) player.findViewById(R.id.surface_view);
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf((SurfaceView) video)).getFakeSurfaceHolder();
		// Every callback registered on the holder at this moment gets surfaceCreated; callbacks
		// added later are not called.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
	}

	static long startsLogged(String videoId) {
		// Counts the server's play logs with etype "1" for this video, the same entries the first
		// test treats as a start.
		return SchoolServer.start().courses.playLogs.stream().filter(log -> "1".equals(log.get("etype")) && videoId.equals(log.get("vid"))).count();
	}

	/** The threads of the player's own that are still running. */
	static long playerThreads() {
		// Counts live threads with any stack frame in a class whose name starts with
		// VideoPlayActivity followed by "$", which covers its nested and anonymous classes.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> java.util.Arrays.stream(t.getStackTrace())
				.anyMatch(frame -> frame.getClassName().startsWith(VideoPlayActivity.class.getName() + "$"))).count();
	}

	static VideoView waitForVideo(VideoPlayActivity player, String videoId) {
		VideoView video = (VideoView) player.findViewById(R.id.surface_view);
		String url = "http://video.example/course/" + videoId + ".mp4";
		// Both the path and isPlaying must hold, so a view that has the right path but is not yet
		// playing keeps the wait going.
		Host.waitUntil("video " + videoId + " playing", () -> url.equals(video.getVideoPath()) && video.isPlaying());
		return video;
	}

	/** Taps the video, then a button of the control popup. */
	static void control(VideoPlayActivity player, int button) {
		player.findViewById(R.id.vitamio_container).performClick();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The button is looked up in the popup's content view, not in the activity, because the
		// controls live in the popup.
		menu.getContentView().findViewById(button).performClick();
		Host.idleFor(50);
	}

	@Test
	public void playingSetsTheAddressFromTheServerAndLogsTheStart() {
		Host.loginToMainList("teacher01", "pass1234");
		waitForVideo(play("101", "10111"), "10111");

		Host.waitUntil("the start logged", () -> {
			for (Map<String, String> log : SchoolServer.start().courses.playLogs) {
				if ("1".equals(log.get("etype")) && "10111".equals(log.get("vid")) && "101".equals(log.get("cid"))) {
					return true;
				}
			}
			return false;
		});
	}

	@Test
	public void nextPlaysTheNextVideoAndPreviousOnTheFirstSaysSo() {
		Host.loginToMainList("teacher01", "pass1234");
		VideoPlayActivity player = play("104", "10411");
		waitForVideo(player, "10411");

		control(player, R.id.btn_pre);
		Host.waitForToast(player.getString(R.string.vp_is_first));
		control(player, R.id.btn_next);
		waitForVideo(player, "10412");
	}

	@Test
	public void theNextVideoPlaysOnceFromItsStartEvenAfterLeavingAndComingBack() {
		Host.loginToMainList("teacher01", "pass1234");
		VideoPlayActivity player = play("104", "10411");
		// Seeks to 30000 ms; leaving and coming back must keep that position.
		waitForVideo(player, "10411").seekTo(30000);
		Host.homeAndBack();
		assertEquals(30000, waitForVideo(player, "10411").getCurrentPosition());
		// The count is taken before Next, so the test checks that exactly one new start is logged.
		long starts = startsLogged("10412");

		control(player, R.id.btn_next);
		VideoView next = waitForVideo(player, "10412");
		// A second surfaceCreated, as when the view shows again, must neither log another start
		// nor move the next video from position 0.
		createSurface(player);
		Host.idleFor(500);

		assertEquals(0, next.getCurrentPosition());
		assertEquals(starts + 1, startsLogged("10412"));
	}

	@Test
	public void aClosedPlayerLeavesNoThreadRunning() {
		Host.loginToMainList("teacher01", "pass1234");
		// The baseline counts player threads left from earlier tests, so only threads from this
		// player are compared.
		long running = playerThreads();
		VideoPlayActivity player = play("104", "10411");
		waitForVideo(player, "10411");
		control(player, R.id.btn_next);
		waitForVideo(player, "10412");

		Host.back();
		Host.idleFor(300);

		assertEquals(running, playerThreads());
	}

	@Test
	public void backBeforeTheVideoIsKnownClosesThePlayer() {
		Host.loginToMainList("teacher01", "pass1234");
		// The one-element array lets the lambdas assign the player and read it back.
		VideoPlayActivity[] player = new VideoPlayActivity[1];
		// With a null video id, the player's tasks are held while Back is pressed down, so the key
		// arrives before the video is known. The key release follows after the tasks have run.
		Host.whileTasksWait(() -> player[0] = play("104", null),
				() -> player[0].dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		player[0].dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

		assertTrue(player[0].isFinishing());
	}

	@Test
	public void endingAVideoMovesToTheNext() {
		Host.loginToMainList("teacher01", "pass1234");
		VideoPlayActivity player = play("104", "10411");
		// Playing the first video to its end must make the player open the next one.
		waitForVideo(player, "10411").playToEnd();

		waitForVideo(player, "10412");
	}

	@Test
	public void aLockedVideoIsRefusedAndPlaysOnceTheCourseIsBought() {
		Host.loginToMainList("teacher01", "pass1234");
		VideoPlayActivity locked = play("101", "10122");
		Host.waitForToast(locked.getString(R.string.vp_can_not_get_video_source));
		assertTrue(locked.isFinishing());

		// Records a purchase of course 101 for this id, after which the same video must play.
		SchoolServer.start().courses.recordPurchase(80012345L, 101);
		waitForVideo(play("101", "10122"), "10122");
	}

	@Test
	public void aCourseWithNoVideosSaysThereIsNoAddress() {
		Host.loginToMainList("teacher01", "pass1234");
		VideoPlayActivity player = play("103", null);

		Host.waitForToast(player.getString(R.string.vp_can_not_get_video_source));
		assertTrue(player.isFinishing());
	}

	@Test
	public void leavingAndComingBackResumesAtTheSavedPosition() {
		Host.loginToMainList("teacher01", "pass1234");
		VideoPlayActivity player = play("104", "10412");
		waitForVideo(player, "10412").seekTo(42000);
		control(player, R.id.btn_back);
		assertTrue(player.isFinishing());
		// The position stored when the player closes is read back by two numbers, and it must
		// equal the 42000 ms seeked to.
		assertEquals(42000, new VideoPlayTimeLogDB(player).getUserVideoPlayTime(80012345, 10412));

		VideoView again = waitForVideo(play("104", "10412"), "10412");
		assertEquals(42000, again.getCurrentPosition());
	}
}
