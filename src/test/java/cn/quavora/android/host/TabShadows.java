/*
 * Robolectric shadows that let the framework's tab classes run their own code. A
 * LocalActivityManager shadow builds each tab's activity with an ActivityController and parents it
 * to the group. The group's dispatch calls set a group state, and startActivity and those calls
 * move children toward it through moveTo, one lifecycle step at a time.
 */
package cn.quavora.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for tabs, as a phone runs them: Robolectric's own shadows of the tab classes
 * record tabs without starting them, so these shadows let the framework's code run, and the
 * activity manager of an ActivityGroup starts each tab's activity as a child of its parent.
 */
public class TabShadows {

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/**
	 * Extends HostActivity so the tab activities keep the window-based focus lookup.
	 */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends HostActivity {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends HostActivity {
	}

	/**
	 * Starts each tab's activity as a child of the group and keeps it by id. As LocalActivityManager
	 * does, a child is created and started at once, then follows the group: the shown one is
	 * resumed and paused with it, every one is stopped with it and restarted when it comes back.
	 */
	@Implements(LocalActivityManager.class)
	public static class HostedActivityManager {
		/**
		 * Ordered so moveTo can compare them: a larger number is further along the lifecycle, for
		 * children and group alike.
		 */
		private static final int CREATED = 1, STARTED = 2, RESUMED = 3;
		@RealObject
		private LocalActivityManager realManager;
		/**
		 * Holds a controller for each tab id. A child is built once and reused when its tab is
		 * shown again, until the group is destroyed.
		 */
		private final Map<String, ActivityController<? extends Activity>> children =
				new HashMap<String, ActivityController<? extends Activity>>();
		private final Map<String, Integer> states = new HashMap<String, Integer>();
		/**
		 * The group's own state, set by the dispatch calls. A child being shown is brought to it.
		 */
		private int groupState = CREATED;
		private String currentId;

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			// Leaving the shown tab while the group is resumed pauses the old child before the new
			// one is touched.
			if (currentId != null && !id.equals(currentId) && groupState == RESUMED) {
				moveTo(currentId, STARTED);
			}
			currentId = id;
			ActivityController<? extends Activity> child = children.get(id);
			if (child == null) {
				// The intent must name a component, whose class is loaded by name.
				child = Robolectric.buildActivity(activityClass(intent), intent);
				// Reads the group stored in the real manager so the child reports it as its
				// parent.
				Activity parent = ReflectionHelpers.getField(realManager, "mParent");
				shadowOf(child.get()).setParent(parent);
				children.put(id, child);
				// As on a phone, the child's window is not added to the window manager: the tab
				// host shows its decor view inside the tab content.
				child.create().start().postCreate(null);
				// postCreate leaves the child started. It is resumed only if the group already is.
				states.put(id, STARTED);
				// As on the phones of the app's time, the content a tab shows has the tab's
				// activity as its context (newer frameworks give a decor view its own context).
				ReflectionHelpers.setField(View.class, child.get().getWindow().getDecorView(), "mContext", child.get());
				if (groupState == RESUMED) {
					moveTo(id, RESUMED);
				}
			} else {
				// A returning child catches up with the group. For example, a child at CREATED
				// after a stop reaches RESUMED by restart, then resume.
				moveTo(id, groupState);
			}
			return child.get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return currentId == null ? null : children.get(currentId).get();
		}

		@Implementation
		protected String getCurrentId() {
			return currentId;
		}

		@Implementation
		protected Activity getActivity(String id) {
			ActivityController<? extends Activity> child = children.get(id);
			return child == null ? null : child.get();
		}

		@Implementation
		protected void dispatchResume() {
			groupState = RESUMED;
			if (currentId != null) {
				moveTo(currentId, RESUMED);
			}
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			groupState = STARTED;
			if (currentId != null) {
				moveTo(currentId, STARTED);
			}
		}

		@Implementation
		protected void dispatchStop() {
			groupState = CREATED;
			// Every child stops, not just the shown one, so started hidden tabs go down to CREATED
			// too.
			for (String id : children.keySet()) {
				moveTo(id, CREATED);
			}
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (ActivityController<? extends Activity> child : children.values()) {
				child.destroy();
			}
			children.clear();
		}

		/** Moves a child to the state asked for, through the steps a phone takes. */
		private void moveTo(String id, int desired) {
			ActivityController<? extends Activity> child = children.get(id);
			// The steps run in this order and each may feed the next. CREATED to RESUMED passes
			// restart then resume, and RESUMED to CREATED passes pause then stop.
			int state = states.get(id);
			if (state == CREATED && desired > CREATED) {
				child.restart();
				state = STARTED;
			}
			if (state == STARTED && desired == RESUMED) {
				child.resume();
				state = RESUMED;
			}
			if (state == RESUMED && desired < RESUMED) {
				child.pause();
				state = STARTED;
			}
			if (state == STARTED && desired == CREATED) {
				child.stop();
				state = CREATED;
			}
			states.put(id, state);
		}

		@SuppressWarnings("unchecked")
		private static Class<? extends Activity> activityClass(Intent intent) {
			try {
				return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			} catch (ClassNotFoundException e) {
				// A class that cannot be loaded fails the test at once.
				throw new AssertionError(e);
			}
		}
	}
}
