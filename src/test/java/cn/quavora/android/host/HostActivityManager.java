/*
 * Shadow of ActivityManager that hands back the running services as an ArrayList, so callers that
 * cast the result keep working.
 */
package cn.quavora.android.host;

import android.app.ActivityManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * The host's part for the activity manager: a phone hands the running services over as an
 * ArrayList (the message menus cast it so), where Robolectric keeps another kind of list.
 */
@Implements(ActivityManager.class)
public class HostActivityManager extends ShadowActivityManager {

	@Implementation
	@Override
	protected List<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum) {
		// A new list is built on each call, holding the parent shadow's entries in the same order.
		return new ArrayList<ActivityManager.RunningServiceInfo>(super.getRunningServices(maxNum));
	}
}
