/*
 * Robolectric shadow for Activity. When no focus was set through the shadow, it reports the view
 * that is focused inside the activity's window, so code that asks for the current focus sees what
 * a phone would.
 */
package cn.quavora.android.host;

import android.app.Activity;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part for focus: on a phone an activity's focused view is the one its window holds
 * (the search box the user typed in); Robolectric keeps a separate one that only tests set.
 */
@Implements(Activity.class)
public class HostActivity extends ShadowActivity {
	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected View getCurrentFocus() {
		View set = super.getCurrentFocus();
		// A focus set by a test wins. Otherwise the decor view's focused descendant is used, and
		// with no window the null stays.
		return set != null || activity.getWindow() == null ? set : activity.getWindow().getDecorView().findFocus();
	}
}
