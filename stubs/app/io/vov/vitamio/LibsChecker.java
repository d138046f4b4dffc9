/*
 * Stand-in for the Vitamio player library (an outside video renderer, not rebuilt here). The real
 * check unpacks the native decoders; this stand-in has none to unpack and always lets the player
 * screen go on.
 */
package io.vov.vitamio;

import android.app.Activity;

public class LibsChecker {

	public static boolean checkVitamioLibs(Activity ctx) {
		return true;
	}
}
