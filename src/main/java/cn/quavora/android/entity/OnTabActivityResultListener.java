/*
 * Callback that hands an activity result (request code, result code and returned Intent) to a
 * listener.
 */
package cn.quavora.android.entity;

import android.content.Intent;

public interface OnTabActivityResultListener {
	public void onTabActivityResult(int requestCode, int resultCode, Intent data) ;
}
