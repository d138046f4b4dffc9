/*
 * Robolectric tests of the options menus. On the login screen they cover network settings, the
 * about dialog and the fullscreen toggle, and on the main list the reopen and quit items.
 */
package cn.quavora.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import cn.quavora.android.LoadActivity;
import cn.quavora.android.R;
import cn.quavora.android.host.Host;
import cn.quavora.android.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	/**
	 * Builds the options menu into a RoboMenu and reads item 1, the fullscreen toggle, whose title
	 * names the action it would take next.
	 */
	private static String fullscreenItem(Activity activity) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return menu.findItem(1).getTitle().toString();
	}

	@Test
	public void loginMenuOpensNetworkSettingsAndAbout() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

		shadowOf(login).clickMenuItem(2);
		// Item 2 is checked only by the action of the intent it starts.
		assertEquals("android.settings.WIRELESS_SETTINGS", shadowOf(login).getNextStartedActivity().getAction());

		shadowOf(login).clickMenuItem(3);
		AlertDialog about = Host.waitForDialog("关于软件");
		assertTrue(String.valueOf(shadowOf(about).getMessage()).startsWith("掌上家校通 v0.2.1,"));
	}

	@Test
	public void fullscreenChosenOnOneScreenShowsOnTheNextScreensMenu() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(login.getString(R.string.str_application_fullscreen_in), fullscreenItem(login));

		// The choice outlives the screen, so a newly built login screen offers the opposite title.
		shadowOf(login).clickMenuItem(1);
		LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();

		assertEquals(login.getString(R.string.str_application_fullscreen_out), fullscreenItem(next));
	}

	@Test
	public void mainListMenuOpensTheMainListAgainAndQuits() {
		Activity messages = Host.currentTab(Host.loginToMainList("teacher01", "pass1234"));

		// On a tab, item 2 starts the teacher's main list again.
		shadowOf(messages).clickMenuItem(2);
		Intent main = shadowOf(messages).getNextStartedActivity();
		assertEquals(TeaMainFunctionsListActivity.class.getName(), main.getComponent().getClassName());

		shadowOf(messages).clickMenuItem(3);
		// Quitting asks first, and the dialog is found by the exit string as its title.
		Host.waitForDialog(messages.getString(R.string.exit)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Gives the confirmed quit 50 ms to run before the started intent is read.
		Host.idleFor(50);
		Intent exit = shadowOf(messages).getNextStartedActivity();
		assertEquals(LoadActivity.class.getName(), exit.getComponent().getClassName());
		// The load screen is started with exit set to true.
		assertTrue(exit.getBooleanExtra("exit", false));
	}
}
