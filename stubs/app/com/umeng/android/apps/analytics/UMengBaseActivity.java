/*
 * Stand-in for the Umeng analytics base activity (an outside analytics service, not rebuilt here).
 * The real one counts screen views; this one is a plain Activity.
 */
package com.umeng.android.apps.analytics;

import android.app.Activity;

public class UMengBaseActivity extends Activity {
}
