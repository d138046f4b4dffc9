/*
 * Opens EseMainActivity whenever this activity is created, and shows nothing of its own because it
 * sets no layout.
 */
package cn.quavora.android.ese;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 主功能界面“在线课程”标签页的内容：打开在线课程主界面
 */
public class EseMiddleActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, EseMainActivity.class));
	}
}
