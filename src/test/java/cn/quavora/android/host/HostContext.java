/*
 * Shadow of ContextImpl that drops the service Intent check for apps targeting SDK 20 or lower, so
 * an Intent with only an action can start a service there.
 */
package cn.quavora.android.host;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's part for starting services: a phone lets an app that targets an SDK before 21 start
 * a service by an action alone (as the message menus start the notification service), where
 * Robolectric refuses every such Intent.
 */
@Implements(className = "android.app.ContextImpl")
public class HostContext extends ShadowContextImpl {

	@Override
	protected void validateServiceIntent(Intent service) {
		// LOLLIPOP is API 21. A target of 21 or higher still goes through the parent's check.
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(service);
		}
	}
}
