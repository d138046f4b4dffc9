/*
 * Shadow of Application. When the app is created, it moves AsyncTask's default executor to the
 * thread pool if the app targets SDK 12 or lower. Newer targets keep Robolectric's
 * one-after-another default.
 */
package cn.quavora.android.host;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part for binding the app: a phone runs the AsyncTasks of an app that targets SDK 12
 * or lower side by side (their default executor is the thread pool), where Robolectric keeps
 * running them one after another.
 */
@Implements(Application.class)
public class HostApplication extends ShadowApplication {
	@RealObject
	private Application application;

	@Implementation
	protected void onCreate() {
		// HONEYCOMB_MR1 is API 12, so a target of 12 gets the pool and a target of 13 keeps the
		// serial executor.
		if (application.getApplicationInfo().targetSdkVersion <= Build.VERSION_CODES.HONEYCOMB_MR1) {
			setDefaultExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/** Sets the executor that AsyncTask.execute uses, as the phone's framework does. */
	static void setDefaultExecutor(Executor executor) {
		// AsyncTask.setDefaultExecutor is hidden from apps, so it is reached by reflection. The
		// setting is static, shared by every AsyncTask in the process.
		ReflectionHelpers.callStaticMethod(AsyncTask.class, "setDefaultExecutor", ClassParameter.from(Executor.class, executor));
	}
}
