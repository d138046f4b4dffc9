package cn.quavora.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import cn.quavora.android.R;
import cn.quavora.android.host.Host;
import cn.quavora.android.main.ConMainFunctionsListActivity;
import cn.quavora.android.main.TeaMainFunctionsListActivity;
import cn.quavora.android.message.ConMsgActivity;
import cn.quavora.android.message.TeaMsgActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void teacherReachesTheTeachersMainListWithItsMessageTab() {
		Activity main = Host.loginToMainList("teacher01", "pass1234");

		assertTrue(main instanceof TeaMainFunctionsListActivity);
		Activity tab = Host.currentTab(main);
		assertTrue(tab instanceof TeaMsgActivity);
		assertEquals(7, ((ListView) tab.findViewById(R.id.lv_message_funcs)).getCount());
	}

	@Test
	public void parentReachesTheParentsMainList() {
		Activity main = Host.loginToMainList("parent01", "pass1234");

		assertTrue(main instanceof ConMainFunctionsListActivity);
		Activity tab = Host.currentTab(main);
		assertTrue(tab instanceof ConMsgActivity);
		assertEquals(4, ((ListView) tab.findViewById(R.id.lv_message_funcs)).getCount());
	}
}
