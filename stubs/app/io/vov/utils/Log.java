/*
 * Stand-in for the Vitamio player library's log helper (an outside video renderer, not rebuilt
 * here): it hands the message on to android.util.Log.
 */
package io.vov.utils;

public class Log {

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}
}
