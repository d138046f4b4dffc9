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
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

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

	@Implements(TabActivity.class)
	public static class RealTabActivity extends HostActivity {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends HostActivity {
	}

	/** Starts each tab's activity as a child of the group, keeps it by id and resumes the shown one. */
	@Implements(LocalActivityManager.class)
	public static class HostedActivityManager {
		@RealObject
		private LocalActivityManager realManager;
		private final Map<String, ActivityController<? extends Activity>> children =
				new HashMap<String, ActivityController<? extends Activity>>();
		private final Set<String> resumed = new HashSet<String>();
		private String currentId;

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			ActivityController<? extends Activity> child = children.get(id);
			if (child == null) {
				child = Robolectric.buildActivity(activityClass(intent), intent);
				Activity parent = ReflectionHelpers.getField(realManager, "mParent");
				shadowOf(child.get()).setParent(parent);
				children.put(id, child);
				pause(currentId);
				currentId = id;
				// As on a phone, the child's window is not added to the window manager: the tab
				// host shows its decor view inside the tab content.
				child.create().start().postCreate(null).resume();
				resumed.add(id);
				// As on the phones of the app's time, the content a tab shows has the tab's
				// activity as its context (newer frameworks give a decor view its own context).
				ReflectionHelpers.setField(View.class, child.get().getWindow().getDecorView(), "mContext", child.get());
			} else if (!id.equals(currentId)) {
				pause(currentId);
				currentId = id;
				resume(id);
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
			resume(currentId);
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			pause(currentId);
		}

		private void resume(String id) {
			if (id != null && resumed.add(id)) {
				children.get(id).resume();
			}
		}

		private void pause(String id) {
			if (id != null && resumed.remove(id)) {
				children.get(id).pause();
			}
		}

		@SuppressWarnings("unchecked")
		private static Class<? extends Activity> activityClass(Intent intent) {
			try {
				return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
	}
}
