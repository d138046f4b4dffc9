package cn.quavora.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.quavora.android.host.Host;
import cn.quavora.android.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashShowsItsLayoutThenOpensLogin() {
		LoadActivity splash = Robolectric.buildActivity(LoadActivity.class).setup().get();
		assertNotNull(splash.findViewById(R.id.tv_loading_tip));

		Intent next = Host.waitForStartedActivity(splash, 5000);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void loginRefusesAnEmptyAccount() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_login).performClick();

		assertTrue(ShadowToast.showedToast(login.getString(R.string.str_login_account_is_null)));
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}
