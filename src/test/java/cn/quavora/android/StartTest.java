/*
 * Robolectric tests of app start-up. They check that the splash screen leads to login, that the
 * splash asks for the network when it returns without one, that login refuses an empty account,
 * and that start-up removes downloaded files older than three months. Activities are driven
 * through Robolectric controllers, and the tests wait through Host helpers instead of fixed
 * sleeps.
 */
package cn.quavora.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import cn.quavora.android.db.MsgFileDB;
import cn.quavora.android.host.Host;
import cn.quavora.android.login.LoginActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashShowsItsLayoutThenOpensLogin() {
		LoadActivity splash = Robolectric.buildActivity(LoadActivity.class).setup().get();
		assertNotNull(splash.findViewById(R.id.tv_loading_tip));

		// Waits for the splash's own timed move to the next screen.
		Intent next = Host.waitForStartedActivity(splash, 5000);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void theSplashAsksForTheNetworkWhenItWasLostWhileAway() {
		ActivityController<LoadActivity> splash = Robolectric.buildActivity(LoadActivity.class).setup();
		Host.waitForStartedActivity(splash.get(), 5000);
		ConnectivityManager connectivity = (ConnectivityManager) splash.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network is dropped only after the first start, so the check has to run again when
		// the activity comes back.
		shadowOf(connectivity).setActiveNetworkInfo(null);

		// Going through pause, stop and restart mimics leaving the app and returning, which is
		// when the dialog is expected.
		splash.pause().stop().restart();

		Host.waitForDialog("请检查网络是否正常");
	}

	@Test
	public void loginRefusesAnEmptyAccount() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_login).performClick();

		assertTrue(ShadowToast.showedToast(login.getString(R.string.str_login_account_is_null)));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void downloadedFilesOlderThanThreeMonthsAreDeletedAtStart() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File oldFile = File.createTempFile("old", ".mp4");
		File newFile = File.createTempFile("new", ".jpg");
		MsgFileDB files = new MsgFileDB(context);
		files.insert(55, oldFile.getPath());
		files.insert(56, newFile.getPath());
		SQLiteDatabase db = files.getWritableDatabase();
		// Backdates only fid 55 by four months, past the three-month cutoff; fid 56 keeps its
		// insert time.
		db.execSQL("update msg_file_table set create_date = datetime('now', '-4 months') where fid = 55");
		db.close();

		Robolectric.buildActivity(LoadActivity.class).setup();
		// Polls up to 100 times with idleFor(20) in between, because the cleanup completes after
		// setup has returned.
		for (int i = 0; i < 100 && files.selectByPrimaryKey(55) != null; i++) {
			Host.idleFor(20);
		}

		assertNull(files.selectByPrimaryKey(55));
		assertFalse(oldFile.exists());
		// The newer row and file must survive, which shows that deletion goes by age and does not
		// remove every file.
		assertNotNull(files.selectByPrimaryKey(56));
		assertTrue(newFile.exists());
	}
}
