/*
 * Stand-in for the Umeng analytics agent (an outside analytics service, not rebuilt here).
 * It reports nothing; it only lets the app's calls run.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	/** Crash reporting is switched on here in the real agent; this stand-in records nothing. */
	public static void onError(Context context) {
	}
}
