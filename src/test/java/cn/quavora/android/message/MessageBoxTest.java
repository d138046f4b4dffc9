/*
 * Robolectric tests of the message boxes: a parent's text is sent from the send screen, then
 * accounts log in again to read inboxes, the sent box and the teacher's reply screen, and delivery
 * is also checked in the inboxes and call counts held by the server that SchoolServer.start()
 * returns. The helpers build on each other: parentSends opens the parent's send screen and sends,
 * replyTo builds on it to reach the teacher's reply screen, and rowWithText finds a message by
 * rendering each adapter row. Further tests cover an image attachment cached through MsgFileDB,
 * the NotifyService notification and its polling, and an inbox whose load fails. Every step waits
 * with Host.waitUntil before reading views, because lists and fields fill only after their loads
 * finish.
 */
package cn.quavora.android.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.quavora.android.R;
import cn.quavora.android.db.MsgFileDB;
import cn.quavora.android.host.Host;
import cn.quavora.android.service.NotifyService;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class MessageBoxTest {

	/** The parent sends a text to the first of the child's teachers (王芳). */
	static void parentSends(String text) {
		// Row 0 of the parent's menu is the send screen; the teacher label stays empty until the
		// child's teachers arrive, and the wait keeps the send from starting before a receiver is
		// set.
		ConMsgSendActivity send = MessageSendTest.openFromMenu("parent01", 0);
		Host.waitUntil("the child's teachers", () -> ((TextView) send.findViewById(R.id.selected_teacher)).getText().length() > 0);
		MessageSendTest.sendText(send, text);
	}

	/** Opens a box from the menu and gives the row whose text is this one. */
	static int rowWithText(ListView list, int textId, String text) {
		// Reading the count before an adapter is set would throw, so this waits for one first.
		Host.waitUntil("the messages", () -> list.getAdapter() != null);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built with getView and no convert view, so the text compared is what
			// that row would show; the match is exact, and when two messages share a text the
			// first row wins.
			TextView row = (TextView) list.getAdapter().getView(i, null, list).findViewById(textId);
			if (text.equals(row.getText().toString())) {
				return i;
			}
		}
		// An absent text fails the test here instead of giving back an index callers would have to
		// check.
		throw new AssertionError("no message " + text);
	}

	/** A parent's message, and the reply screen the teacher opens from it in the inbox. */
	static InBoxReplyActivity replyTo(String text) {
		parentSends(text);
		// Logs in as the teacher and opens row 4 of the teacher's menu, the inbox.
		InBoxActivity inbox = MessageSendTest.openFromMenu("teacher01", 4);
		ListView received = (ListView) inbox.findViewById(R.id.lv_in_message_list);
		int row = rowWithText(received, R.id.tvMsgContent, text);
		// The reply control sits in the row layout, so it is clicked on a view rendered for that
		// row, not through the ListView's item click.
		received.getAdapter().getView(row, null, received).findViewById(R.id.tvMsgHuiFuId).performClick();
		// Waits up to 5000 ms for the inbox to start an activity, then starts that intent as the
		// reply screen.
		InBoxReplyActivity reply = Host.start(Host.waitForStartedActivity(inbox, 5000));
		// The reply screen shows a dialog while its reply targets load; returning only once it is
		// gone keeps callers from typing before the targets are known, which is also when the
		// answer set in aReplyReachesEveryoneItIsAddressedTo is used.
		Host.waitUntil("the reply target", () -> !ShadowDialog.getLatestDialog().isShowing());
		return reply;
	}

	@Test
	public void aParentsMessageShowsInTheTeachersInboxAndTheParentsSentBox() {
		// Sends as the parent, then checks both ends: the teacher's inbox row names the sender and
		// the parent's sent-box row names the receiver.
		parentSends("王老师，明天的家长会几点开始？");

		InBoxActivity inbox = MessageSendTest.openFromMenu("teacher01", 4);
		ListView received = (ListView) inbox.findViewById(R.id.lv_in_message_list);
		int row = rowWithText(received, R.id.tvMsgContent, "王老师，明天的家长会几点开始？");
		View item = received.getAdapter().getView(row, null, received);
		assertEquals("李建国", ((TextView) item.findViewById(R.id.tvMsgSender)).getText().toString());

		// Row 2 of the parent's menu is the sent box, whose rows keep the content and receiver
		// under different view ids from the inbox's rows.
		OutBoxActivity sentBox = MessageSendTest.openFromMenu("parent01", 2);
		ListView sent = (ListView) sentBox.findViewById(R.id.lv_out_message_list);
		row = rowWithText(sent, R.id.et_message_content, "王老师，明天的家长会几点开始？");
		item = sent.getAdapter().getView(row, null, sent);
		assertEquals("王芳", ((TextView) item.findViewById(R.id.tv_msg_receiver)).getText().toString());
	}

	@Test
	public void aTeachersReplyShowsInTheParentsInbox() {
		InBoxReplyActivity reply = replyTo("请问孩子的数学作业是哪几页？");

		((EditText) reply.findViewById(R.id.et_in_box_replay_msg_content)).setText("第二十三页和二十四页。");
		reply.findViewById(R.id.btn_in_box_replay_submit).performClick();
		Host.waitForToast("回复成功！");
		// A successful reply leaves the reply screen for the inbox.
		assertEquals(InBoxActivity.class.getName(), shadowOf(reply).getNextStartedActivity().getComponent().getClassName());

		// Row 1 of the parent's menu is the parent's own inbox, where the teacher's reply must
		// arrive.
		InBoxActivity parentInbox = MessageSendTest.openFromMenu("parent01", 1);
		ListView parentList = (ListView) parentInbox.findViewById(R.id.lv_in_message_list);
		int row = rowWithText(parentList, R.id.tvMsgContent, "第二十三页和二十四页。");
		assertEquals("王芳", ((TextView) parentList.getAdapter().getView(row, null, parentList)
				.findViewById(R.id.tvMsgSender)).getText().toString());
	}

	@Test
	public void aReplyReachesEveryoneItIsAddressedTo() {
		// Set before the reply screen opens: its reply-target call gets two parents of the same
		// unit, so one reply has to reach both user ids checked at the end.
		SchoolServer.start().answerNextCall("msg.school-portal.example/jxlx/android/message/msgBack.action",
				"{\"_rc\":\"success\",\"rs_list\":[{\"user_name\":\"李建国\",\"user_id\":\"20001\",\"user_type\":\"2\","
				+ "\"mobile\":\"13800000001\",\"dest_unitid\":\"301\"},{\"user_name\":\"张伟\",\"user_id\":\"20002\","
				+ "\"user_type\":\"2\",\"mobile\":\"13800000003\",\"dest_unitid\":\"301\"}]}");
		InBoxReplyActivity reply = replyTo("两位家长都想了解期中成绩。");

		((EditText) reply.findViewById(R.id.et_in_box_replay_msg_content)).setText("成绩单周五发给两位。");
		reply.findViewById(R.id.btn_in_box_replay_submit).performClick();
		Host.waitForToast("回复成功！");

		// Checked in the server's inboxes by user id, without logging in as either parent.
		assertTrue(MessageSendTest.inboxTexts("20001").contains("成绩单周五发给两位。"));
		assertTrue(MessageSendTest.inboxTexts("20002").contains("成绩单周五发给两位。"));
	}

	@Test
	public void aReplysVoiceOrPictureThatWasNotMadeIsNotSent() throws Exception {
		InBoxReplyActivity reply = replyTo("老师，请问明天要带什么？");
		View submit = reply.findViewById(R.id.btn_in_box_replay_submit);

		// Voice mode first, since recordNothing works on the record button.
		reply.findViewById(R.id.btn_voice_msg_type).performClick();
		// recordNothing makes a too-short tap and then a press with no sound folder, and after
		// each the submit must show the no-voice tip.
		MessageSendTest.recordNothing(reply, submit::performClick, reply.getString(R.string.str_send_voice_message_voice_is_null_tip));
		reply.findViewById(R.id.btn_image_msg_type).performClick();
		// The reply screen both opens the camera and receives the cancel, unlike the tabbed
		// homework screen in HomeworkTest.
		MessageSendTest.cancelTheCamera(reply, reply);
		submit.performClick();
		Host.waitForToast(reply.getString(R.string.str_send_image_message_image_is_null_tip));
	}

	@Test
	public void anImageAttachmentDownloadsOnceThenOpensFromTheCache() throws Exception {
		// Runs the send test to put an image message with an uploaded file into inbox 12345, the
		// same inbox teacher01 reads below.
		new MessageSendTest().anImageMessageUploadsItsFile();
		InBoxActivity inbox = MessageSendTest.openFromMenu("teacher01", 4);
		ListView received = (ListView) inbox.findViewById(R.id.lv_in_message_list);
		int row = rowWithText(received, R.id.tvMsgContent, "孩子的手工作品");
		// The file id comes from that message on the server; MsgFileDB has no row for it before
		// any tap, which the cache checks below build on.
		int fileId = SchoolServer.start().messages.inbox("12345").get(0).file.getInt("file_id");
		assertNull(new MsgFileDB(inbox).selectByPrimaryKey(fileId));

		// Taps the picture and, while Host holds the pending tasks, presses the negative button of
		// the dialog that appears, cancelling the download.
		Host.whileTasksWait(() -> received.getAdapter().getView(row, null, received).findViewById(R.id.iv_pic).performClick(),
				() -> ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick());
		// Lets delayed work run so that a late viewer start or cache write would show in the two
		// asserts.
		Host.idleFor(300);
		assertNull(shadowOf(inbox).getNextStartedActivity());
		assertNull(new MsgFileDB(inbox).selectByPrimaryKey(fileId));

		// The second tap runs to the end: the 正在下载 dialog shows, and the viewer gets ACTION_VIEW
		// on a file URI built from the path MsgFileDB now stores under the file id.
		received.getAdapter().getView(row, null, received).findViewById(R.id.iv_pic).performClick();
		Intent view = Host.waitForStartedActivity(inbox, 5000);
		assertEquals("正在下载", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		Map<String, Object> cached = new MsgFileDB(inbox).selectByPrimaryKey(fileId);
		assertNotNull(cached);
		assertEquals("file://" + cached.get("file_path"), view.getData().toString());

		// Shown dialogs are counted before the third tap, so the check below proves the cached
		// file opens without a new download dialog.
		int dialogs = ShadowDialog.getShownDialogs().size();
		received.getAdapter().getView(row, null, received).findViewById(R.id.iv_pic).performClick();
		// Read at once with no wait: opening from the cache has to start the viewer within the
		// click itself.
		Intent again = shadowOf(inbox).getNextStartedActivity();
		assertEquals(view.getData(), again.getData());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void aNewMessageIsNotifiedAndItsTapOpensTheInbox() {
		Activity main = Host.loginToMainList("teacher01", "pass1234");
		parentSends("老师您好，孩子今天发烧了。");
		// Logs in as the teacher again after the parent's send, so the teacher is the current user
		// when the service runs.
		Host.loginToMainList("teacher01", "pass1234");
		// The ActivityManager shadow is given one task whose top and base activity are the main
		// screen, so a query of running tasks returns the app's own screen.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = task.baseActivity = new ComponentName(main, main.getClass());
		Context context = main.getApplicationContext();
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

		// Builds and creates the service, then sends one start command with flags 0 and start id
		// 1.
		Robolectric.buildService(NotifyService.class).create().startCommand(0, 1);
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Host.waitUntil("the notification", () -> shadowOf(notifications).getNotification(NotifyService.NID) != null);

		Notification notification = shadowOf(notifications).getNotification(NotifyService.NID);
		assertEquals("您有一条来自家校通的新通知", notification.tickerText.toString());
		// The saved intent of the content PendingIntent is what a tap fires: it opens the inbox
		// and carries the notification id under "nid", read with 0 as the default.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(InBoxActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(NotifyService.NID, tap.getIntExtra("nid", 0));
	}

	/**
	 * The polling action whose calls the server counts.
	 */
	private static final String POLL = "notify.example/app/android/message/getmsgbywebid.action";

	@Test
	public void theServiceStartedTwicePollsOnceAndNoMoreOnceStopped() {
		parentSends("老师，孩子的作业本落在学校了。");
		Host.loginToMainList("teacher01", "pass1234");
		// Baseline count taken before the service starts, so only polls made after it are
		// compared.
		int polls = SchoolServer.start().calls(POLL);
		// Two start commands, ids 1 and 2, on one created service; the count below must grow by
		// exactly one, so the second start must not begin a second poll.
		ServiceController<NotifyService> service = Robolectric.buildService(NotifyService.class).create()
				.startCommand(0, 1).startCommand(0, 2);
		NotificationManager notifications = (NotificationManager) service.get().getSystemService(Context.NOTIFICATION_SERVICE);
		Host.waitUntil("the first poll", () -> shadowOf(notifications).getNotification(NotifyService.NID) != null);
		// Extra idle time gives a second poll, if there were one, the chance to be counted.
		Host.idleFor(300);
		assertEquals(polls + 1, SchoolServer.start().calls(POLL));
		// Cleared so the final check can see only a notification posted after the service is
		// destroyed.
		notifications.cancelAll();

		service.destroy();
		parentSends("老师，孩子明天请假一天。");
		// After destroy and a new unread message, the main looper is moved 600 seconds ahead so
		// any scheduled poll would come due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(600));
		Host.idleFor(500);

		assertNull(shadowOf(notifications).getNotification(NotifyService.NID));
	}

	@Test
	public void aFailedCallShowsItsMessage() {
		// currentTab gives the activity of the main list's open tab, the message menu.
		Activity menu = Host.currentTab(Host.loginToMainList("teacher01", "pass1234"));
		// The next inbox fetch fails, so the inbox opened from row 4 must show the
		// connection-timeout text and finish itself.
		SchoolServer.start().failNextCall("server.example/api/android/message/msgReceive.action");
		Host.clickItem((ListView) menu.findViewById(R.id.lv_message_funcs), 4);
		InBoxActivity inbox = Host.start(Host.waitForStartedActivity(menu, 5000));

		Host.waitForToast(inbox.getString(R.string.str_application_connection_timeout));
		assertTrue(inbox.isFinishing());
	}
}
