/*
 * Stand-in for the Umeng analytics base list activity (an outside analytics service, not rebuilt
 * here). The real one counts screen views; this one is a plain ListActivity.
 */
package com.umeng.android.apps.analytics;

import android.app.ListActivity;

public class UMengBaseListActivity extends ListActivity {
}
