/*
 * One test that starts the app from a launcher Intent and prints what it shows. It prints the
 * splash's views, then waits up to ten seconds for the splash to start its next screen and shows
 * and prints that screen. It then runs the looper one more second and prints each dialog still
 * showing.
 */
package cn.quavora.android.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import cn.quavora.android.LoadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import schoolserver.SchoolServer;

/**
 * Starts the app as a phone's launcher would (README's start command), with the replacement of
 * the school's servers: the splash, then the screen it opens, which is printed with any dialog
 * shown over it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		SchoolServer.start();
		// The component is set by class name so that Host.start can load the class the Intent
		// names.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("cn.quavora.android", LoadActivity.class.getName());
		Activity splash = Host.start(launch);
		System.out.println("== " + splash.getClass().getSimpleName() + "\n" + Host.screen(splash));
		// Ten seconds, rather than the five used elsewhere, leave the splash time to finish before
		// it starts the next screen.
		Activity next = Host.start(Host.waitForStartedActivity(splash, 10000));
		System.out.println("== " + next.getClass().getSimpleName() + "\n" + Host.screen(next));
		Host.idleFor(1000);
		// getShownDialogs also keeps dialogs that have since been dismissed, so only those still
		// showing are printed.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				System.out.println("== dialog\n" + Host.screen(dialog.getWindow()));
			}
		}
	}
}
