/*
 * Robolectric tests that drive the login screen through Host helpers against a SchoolServer. They
 * cover which main list each account reaches, the identity choice for a two-identity account,
 * remembering the password, refusal messages, and the update check with its download.
 */
package cn.quavora.android.login;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import cn.quavora.android.R;
import cn.quavora.android.host.Host;
import cn.quavora.android.main.ConMainFunctionsListActivity;
import cn.quavora.android.main.TeaMainFunctionsListActivity;
import cn.quavora.android.message.ConMsgActivity;
import cn.quavora.android.message.TeaMsgActivity;
import cn.quavora.android.utils.UserSession;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void teacherReachesTheTeachersMainListWithItsMessageTab() {
		Activity main = Host.loginToMainList("teacher01", "pass1234");

		assertTrue(main instanceof TeaMainFunctionsListActivity);
		Activity tab = Host.currentTab(main);
		assertTrue(tab instanceof TeaMsgActivity);
		// Seven entries are expected in the teacher's message menu, against four for a parent
		// below.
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

	@Test
	public void anAccountWithTwoIdentitiesLogsInAsTheOnePicked() {
		LoginActivity login = Host.login("multi01", "pass1234");
		// The dialog is found by its title. Position 1 is the parent identity, listed second.
		AlertDialog choice = Host.waitForDialog("请选择身份");
		ListView identities = choice.getListView();
		assertEquals(2, identities.getCount());
		assertEquals("张小雨家长(示例小学三年级二班)", identities.getItemAtPosition(1));

		shadowOf(choice).clickOnItem(1);
		Activity main = Host.start(Host.waitForStartedActivity(login, 10000));

		assertTrue(main instanceof ConMainFunctionsListActivity);
		// The session's account must now be the picked identity's, id 20002.
		assertEquals(20002, UserSession.userAccount.getId());
	}

	@Test
	public void thePasswordIsKeptOnlyWhenRememberIsTicked() {
		// This first login leaves remember unticked, so a fresh screen brings back only the
		// account name.
		Host.waitForStartedActivity(Host.login("teacher01", "pass1234"), 10000);
		LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("teacher01", ((EditText) next.findViewById(R.id.et_account)).getText().toString());
		assertEquals("", ((EditText) next.findViewById(R.id.et_password)).getText().toString());

		// Ticking remember before the second login makes the password come back on the third
		// screen.
		next.findViewById(R.id.cb_remember_account_pwd).performClick();
		((EditText) next.findViewById(R.id.et_password)).setText("pass1234");
		next.findViewById(R.id.btn_login).performClick();
		Host.waitForStartedActivity(next, 10000);

		LoginActivity third = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("pass1234", ((EditText) third.findViewById(R.id.et_password)).getText().toString());
	}

	@Test
	public void refusedLoginsShowTheirMessages() {
		LoginActivity login = Host.login("teacher01", "wrong-pass");
		// Each message is compared with the app's own string resource, not with literal text.
		Host.waitForToast(login.getString(R.string.str_login_account_password_not_correct));

		Host.login("student01", "pass1234");
		Host.waitForToast(login.getString(R.string.str_login_have_no_identify));

		// Only the next login request fails, so the network-error toast shows and no activity is
		// started.
		SchoolServer.start().failNextCall("login.alpha.example/login/ajax/login.do");
		Host.login("teacher01", "pass1234");
		Host.waitForToast(login.getString(R.string.str_application_net_data_not_back));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void theVersionCheckOffersANewerVersionAndDownloadsIt() throws Exception {
		Host.login("teacher01", "pass1234");
		AlertDialog offer = Host.waitForDialog("检查更新");
		// The offer must name version 0.2.2.
		assertTrue(String.valueOf(shadowOf(offer).getMessage()).startsWith("发现新版本(0.2.2)"));

		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Gives the download 500 ms before the install prompt is looked for.
		Host.idleFor(500);
		AlertDialog install = Host.waitForDialog("检查更新");
		assertEquals("文件下载完毕，是否要立即安装?", String.valueOf(shadowOf(install).getMessage()));
		File apk = new File(Environment.getExternalStorageDirectory(), "jxt-0.2.2.apk");
		// The downloaded file must match the stub APK byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/update/jxt-0.2.2.apk").toPath()),
				Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void anUpdateWithoutAnAddressIsReportedAsUnreadable() {
		// The answered version entry carries no download address, so confirming the update ends in
		// the read-error toast.
		SchoolServer.start().answerNextCall("update.example/android/version.json",
				"[{\"verCode\": 2, \"verName\": \"0.2.2\", \"apkname\": \"jxt-0.2.2.apk\"}]");
		LoginActivity login = Host.login("teacher01", "pass1234");
		Host.waitForDialog("检查更新").getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		Host.waitForToast(login.getString(R.string.str_application_read_data_exception));
	}
}
