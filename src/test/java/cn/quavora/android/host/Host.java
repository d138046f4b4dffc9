/*
 * Helpers that play the phone's part around the app, sharing one static stack of
 * ActivityControllers. start and show push onto this stack, back and returnResult pop from it, and
 * homeAndBack cycles its top screen. The wait helpers poll: they idle the main looper, sleep 20 or
 * 50 ms and check again until a condition holds or a wall-clock deadline passes, usually ten
 * seconds. This gives work on other threads time to post to the main looper. holdingTasks swaps
 * AsyncTask's default executor through HostApplication for a list, which lets show and
 * whileTasksWait delay the tasks a screen starts.
 */
package cn.quavora.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import cn.quavora.android.R;
import cn.quavora.android.login.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import schoolserver.SchoolServer;

/**
 * The host's part under Robolectric: what a phone does around the app (run the main looper,
 * start the activity an Intent names, keep the screens as a task does, show the screen).
 */
public class Host {

	/** The screens the host shows for this test's app, the top one last, as a phone's task keeps them. */
	private static final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * The application the stack belongs to; a different one means a new test, and show then
	 * empties the stack.
	 */
	private static Application screensOf;

	/** Runs the main looper until the activity has started another one, or fails after a while. */
	public static Intent waitForStartedActivity(Activity activity, long millis) {
		// The deadline is real time, not looper time, so it bounds how long the test itself waits.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// getNextStartedActivity takes the Intent off Robolectric's record, so a second call
			// gives the next one started.
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			sleep(50);
		}
		throw new AssertionError("no activity was started by " + activity);
	}

	/**
	 * Starts the replacement of the school's servers, then logs in through the login screen as a
	 * user would; gives the login screen, once it has started the next screen (or given up).
	 */
	public static LoginActivity login(String username, String password) {
		SchoolServer.start();
		// The media provider and mounted storage are set up before login, so the screens opened
		// later find both.
		Robolectric.setupContentProvider(HostMediaStore.class, "media");
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// Going through show makes the login screen the bottom of the stack.
		LoginActivity login = show(Robolectric.buildActivity(LoginActivity.class));
		((EditText) login.findViewById(R.id.et_account)).setText(username);
		((EditText) login.findViewById(R.id.et_password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		return login;
	}

	/** Logs in and opens the main list that the login starts. */
	public static Activity loginToMainList(String username, String password) {
		return start(waitForStartedActivity(login(username, password), 10000));
	}

	/** Runs the main looper for a while, so that work on other threads can post its results. */
	public static void idleFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		// The do-while runs the looper at least once, even for 0 ms.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	/** Runs the main looper until a dialog with this title shows, or fails after a while. */
	public static AlertDialog waitForDialog(String title) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialog instanceof AlertDialog && dialog.isShowing()
						&& title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
					return (AlertDialog) dialog;
				}
			}
			sleep(20);
		}
		throw new AssertionError("no dialog " + title);
	}

	/** Runs the main looper until this message has been shown as a toast, or fails after a while. */
	public static void waitForToast(String text) {
		long end = System.currentTimeMillis() + 10000;
		// showedToast looks at every toast shown in this test, so a toast shown before the call
		// also satisfies the wait.
		while (!ShadowToast.showedToast(text)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no toast " + text + "; the last: " + ShadowToast.getTextOfLatestToast());
			}
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		}
	}

	/** Taps a row of a list. */
	public static void clickItem(android.widget.AdapterView<?> list, int position) {
		// Passes no row view; listeners that need the clicked view get null.
		list.performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Does what the user does while the AsyncTasks that the first action starts are still on their
	 * way (as on a slow network), then lets them run.
	 */
	public static void whileTasksWait(Runnable action, Runnable meanwhile) {
		// Order matters: the action's tasks are held, the meanwhile step runs and its posts are
		// idled, then the held tasks go to the real executor and their results are idled. Tasks
		// that the meanwhile step starts are not held.
		Runnable release = holdingTasks(action);
		meanwhile.run();
		shadowOf(Looper.getMainLooper()).idle();
		release.run();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the action with the AsyncTasks it starts held back; gives what lets them run. */
	private static Runnable holdingTasks(Runnable action) {
		// Keeps the real executor both to restore it and to run the held tasks later.
		Executor phone = ReflectionHelpers.getStaticField(AsyncTask.class, "sDefaultExecutor");
		List<Runnable> held = new ArrayList<Runnable>();
		HostApplication.setDefaultExecutor(held::add);
		try {
			action.run();
		} finally {
			HostApplication.setDefaultExecutor(phone);
		}
		// The released tasks are handed to the real executor in the order they were started.
		return () -> held.forEach(phone::execute);
	}

	/**
	 * The user pulls a list for more while the server fails that call, waits until the list offers
	 * more again and pulls once more: the list then shows more rows.
	 */
	public static void pullFailsThenLoadsMore(Activity screen, int listId, String call) {
		pullFailsThenLoadsMore(screen, listId, call, null);
	}

	/** As above, the server answering the failed pull with this text (null: an HTTP error). */
	public static void pullFailsThenLoadsMore(Activity screen, int listId, String call, String failedAnswer) {
		android.widget.ListView list = (android.widget.ListView) screen.findViewById(listId);
		// The row count before the pulls is the baseline for the final wait.
		int rows = list.getAdapter().getCount();
		if (failedAnswer == null) {
			SchoolServer.start().failNextCall(call);
		} else {
			SchoolServer.start().answerNextCall(call, failedAnswer);
		}
		screen.findViewById(R.id.rl_footerContent).performClick();
		TextView hint = (TextView) screen.findViewById(R.id.tv_hint);
		// The footer's hint shows the offer of more again once the failed load has ended, so the
		// second pull does not overlap the first.
		waitUntil("the list to offer more again", () -> "查看更多".equals(hint.getText().toString()));
		screen.findViewById(R.id.rl_footerContent).performClick();
		waitUntil("more rows", () -> list.getAdapter().getCount() > rows);
	}

	/** The user leaves the top screen for the home screen and comes back to it, as on a phone. */
	public static void homeAndBack() {
		// The top of the stack; this throws if no screen has been shown.
		ActivityController<? extends Activity> top = screens.get(screens.size() - 1);
		top.pause().stop();
		top.restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, or fails after a while. */
	public static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		}
	}

	/** Starts the activity that the given one has just started for a result. */
	public static <T extends Activity> T startForResult(Activity from) {
		// peek leaves the for-result record in place, so returnResult can later take the same
		// Intent.
		return start(shadowOf(from).peekNextStartedActivityForResult().intent);
	}

	/** Hands the result that a finished activity set back to the one that started it, which shows again. */
	public static void returnResult(Activity from, Activity finished) {
		returnResult(from, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		// The finished screen is popped only when it is on top and not the only screen.
		if (screens.size() > 1 && screens.get(screens.size() - 1).get() == finished) {
			back();
		}
	}

	/** Hands a result back to the activity that started another one for it. */
	public static void returnResult(Activity from, int resultCode, Intent data) {
		// Takes the for-result record and then drains the plain start record of the same start, so
		// that a later waitForStartedActivity does not return it. receiveResult then delivers the
		// result to from.
		Intent request = shadowOf(from).getNextStartedActivityForResult().intent;
		shadowOf(from).getNextStartedActivity();
		shadowOf(from).receiveResult(request, resultCode, data);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The camera's part: writes a photo where the capture Intent asks for it. */
	public static void takePhoto(Intent capture) throws java.io.IOException {
		// Uses the path of the output URI, so it works for file URIs.
		android.net.Uri output = capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		writePhoto(new java.io.File(output.getPath()));
	}

	/** The album's part: a photo on the phone's storage, known to the media store; gives its URI. */
	public static android.net.Uri imageInAlbum() throws java.io.IOException {
		// The photo is written under DCIM in external storage and registered with the media store
		// through the content resolver.
		java.io.File file = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "DCIM/album.jpg");
		writePhoto(file);
		android.content.ContentValues values = new android.content.ContentValues();
		values.put(android.provider.MediaStore.Images.Media.DATA, file.getPath());
		return RuntimeEnvironment.getApplication().getContentResolver()
				.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	private static void writePhoto(java.io.File file) throws java.io.IOException {
		file.getParentFile().mkdirs();
		// A 64 by 48 bitmap of one color, saved as a JPEG at quality 90.
		android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xff3366cc);
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
			photo.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** The activity a tab activity shows now. */
	@SuppressWarnings({"deprecation", "unchecked"})
	public static <T extends Activity> T currentTab(Activity tabActivity) {
		// tabActivity must be an ActivityGroup; any other activity throws ClassCastException.
		return (T) ((ActivityGroup) tabActivity).getLocalActivityManager().getCurrentActivity();
	}

	/** Starts the activity that the Intent names, as the system would, and shows it. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) {
		try {
			// The Intent must name its component explicitly; an Intent without one throws
			// NullPointerException here.
			return show(Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent));
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Shows a new screen over the top one, as a phone's task does: the covered screen is paused, the
	 * new one created, started, resumed and laid out, then the covered one stopped (and destroyed if
	 * it has finished itself). As on a phone, whose network replies come after the first frame, the
	 * tasks the new screen starts run only once its window has been laid out.
	 */
	private static <T extends Activity> T show(ActivityController<T> next) {
		// Robolectric makes a new application for each test, so a different application means the
		// controllers from an earlier test are dropped.
		if (screensOf != RuntimeEnvironment.getApplication()) {
			screens.clear();
			screensOf = RuntimeEnvironment.getApplication();
		}
		ActivityController<? extends Activity> covered = screens.isEmpty() ? null : screens.get(screens.size() - 1);
		if (covered != null) {
			covered.pause();
		}
		// setup runs with the executor swapped, so tasks started during create, start and resume
		// wait until the idle inside has laid the window out. Only then are they released.
		holdingTasks(() -> {
			next.setup();
			shadowOf(Looper.getMainLooper()).idle();
		}).run();
		screens.add(next);
		if (covered != null) {
			covered.stop();
			// A covered screen that has finished itself is destroyed and removed, as a phone's
			// task drops it.
			if (covered.get().isFinishing()) {
				covered.destroy();
				screens.remove(covered);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return next.get();
	}

	/**
	 * The user goes back from the top screen: it finishes (as Back does, unless it has finished
	 * itself) and is destroyed, and the screen beneath it is restarted and resumed, as on a phone.
	 * Gives the screen that shows again.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T back() {
		// Throws if the stack is empty. The lookup of beneath also throws when the top was the
		// only screen.
		ActivityController<? extends Activity> top = screens.remove(screens.size() - 1);
		if (!top.get().isFinishing()) {
			top.get().finish();
		}
		top.pause();
		ActivityController<? extends Activity> beneath = screens.get(screens.size() - 1);
		beneath.restart().resume();
		// The beneath screen resumes before the top one is stopped and destroyed, the same order
		// Android uses when going back.
		top.stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		return (T) beneath.get();
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The interrupt flag is set again, so callers can still see that the thread was
			// interrupted.
			Thread.currentThread().interrupt();
		}
	}

	/** The visible views of the activity's window, one a line, with their text. */
	public static String screen(Activity activity) {
		return screen(activity.getWindow());
	}

	/** The visible views of a window, one a line, with their text. */
	public static String screen(Window window) {
		StringBuilder sb = new StringBuilder();
		dump(window.getDecorView(), 0, sb);
		return sb.toString();
	}

	private static void dump(View view, int depth, StringBuilder sb) {
		// An invisible view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			String text = tv.getText().toString();
			// An empty EditText is printed with its hint in parentheses, so the user's input
			// fields still show in the dump.
			if (text.isEmpty() && view instanceof EditText && tv.getHint() != null) {
				text = "(" + tv.getHint() + ")";
			}
			// Each level of depth adds two spaces, with the decor view at depth 0.
			sb.append("  ".repeat(depth)).append(view.getClass().getSimpleName()).append(": ")
					.append(text).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				dump(group.getChildAt(i), depth + 1, sb);
			}
		}
	}
}
