/*
 * Robolectric tests of writing and sending messages: a parent to chosen teachers, a teacher to a
 * whole class or to chosen parents, templates, pictures from the camera or album, held voice,
 * drafts and refused sends. The static helpers are shared with MessageBoxTest and HomeworkTest:
 * openFromMenu logs in and opens a menu row, choosers are driven by ticking rendered rows and
 * handing their result back with Host.returnResult, sendText types and sends, and recordNothing
 * and cancelTheCamera make voice and picture attempts that produce nothing. Results are checked on
 * the server SchoolServer.start() returns, through the texts in each user id's inbox and the
 * uploaded files it stores.
 */
package cn.quavora.android.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.quavora.android.R;
import cn.quavora.android.host.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import schoolserver.Messages;
import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class MessageSendTest {

	/** Opens a row of the message menu of the account's main list. */
	static <T extends Activity> T openFromMenu(String username, int row) {
		// Every call logs in again with the shared password, so a test can switch accounts between
		// steps; the menu is the activity of the main list's current tab.
		Activity menu = Host.currentTab(Host.loginToMainList(username, "pass1234"));
		Host.clickItem((ListView) menu.findViewById(R.id.lv_message_funcs), row);
		// Waits up to 5000 ms for the menu to start an activity, then starts that intent and gives
		// it back as the caller's type.
		return Host.start(Host.waitForStartedActivity(menu, 5000));
	}

	static List<String> inboxTexts(String userId) {
		// Collects only the content of each message in that user id's server-side inbox, so tests
		// check delivery without logging in as the receiver.
		List<String> texts = new ArrayList<String>();
		for (Messages.Message msg : SchoolServer.start().messages.inbox(userId)) {
			texts.add(msg.content);
		}
		return texts;
	}

	/** Ticks or unticks the check box of a row of a chooser's list. */
	static void tick(ListView list, int row, int checkBoxId) {
		// A check box's click toggles it, so calling this twice for one row leaves it unticked.
		list.getAdapter().getView(row, null, list).findViewById(checkBoxId).performClick();
	}

	@Test
	public void parentSendsATextToAChosenTeacher() {
		ConMsgSendActivity send = openFromMenu("parent01", 0);
		TextView receiver = (TextView) send.findViewById(R.id.selected_teacher);
		Host.waitUntil("the child's teachers", () -> receiver.getText().length() > 0);

		send.findViewById(R.id.btn_teacher_choose_button).performClick();
		ConChooseTeacherActivity choose = Host.startForResult(send);
		ListView teachers = (ListView) choose.findViewById(R.id.lv_teacher_list);
		// Ticks rows 0 and 1, yet the label and inboxes below end with only the second teacher, so
		// row 0's tick removes the first teacher, who was already chosen when the screen loaded.
		tick(teachers, 0, R.id.cb_choose_teacher);
		tick(teachers, 1, R.id.cb_choose_teacher);
		choose.findViewById(R.id.btn_confirm).performClick();
		// Delivers the chooser's result to the send screen, which updates its receiver label from
		// it.
		Host.returnResult(send, choose);
		assertEquals("数学 张伟", receiver.getText().toString());

		((EditText) send.findViewById(R.id.et_message_content)).setText("张老师，李明今天身体不适，请假一天。");
		send.findViewById(R.id.btn_message_send_button).performClick();
		// The 选择 dialog shows after a send; waiting for it keeps the inbox checks from running
		// before the send is done.
		Host.waitForDialog("选择");

		assertTrue(inboxTexts("12346").contains("张老师，李明今天身体不适，请假一天。"));
		// Passes when user 12345's inbox is empty or lacks the text, so the unticked teacher gets
		// nothing.
		assertTrue(inboxTexts("12345").isEmpty() || !inboxTexts("12345").contains("张老师，李明今天身体不适，请假一天。"));
	}

	/** A teacher's send screen from the menu row, once its page has loaded. */
	static TeaMsgSendActivity teacherSendScreen(int row) {
		TeaMsgSendActivity send = openFromMenu("teacher01", row);
		TextView signature = (TextView) send.findViewById(R.id.et_signature);
		// The signature field fills once the send page's data arrives, which is taken as the
		// screen being ready.
		Host.waitUntil("the send page", () -> signature.getText().length() > 0);
		return send;
	}

	/** Chooses the teacher's class for an announcement. */
	static void chooseTheClass(TeaMsgSendActivity send) {
		send.findViewById(R.id.btn_person_choose_button).performClick();
		ChooseGgUnitActivity units = Host.startForResult(send);
		ListView list = (ListView) units.findViewById(R.id.lv_unit_list);
		Host.waitUntil("the classes", () -> list.getAdapter() != null);
		// Only row 0 is ticked; the tests then expect every parent of that class to get the
		// message.
		tick(list, 0, R.id.cb_choose_unit);
		units.findViewById(R.id.btn_confirm).performClick();
		Host.returnResult(send, units);
	}

	static void sendText(Activity send, String text) {
		((EditText) send.findViewById(R.id.et_message_content)).setText(text);
		send.findViewById(R.id.btn_message_send_button).performClick();
		// Callers read server state only after this dialog, so it marks the end of the send.
		Host.waitForDialog("选择");
	}

	@Test
	public void teachersAnnouncementToAClassReachesEveryParentOfIt() {
		TeaMsgSendActivity send = teacherSendScreen(0);
		chooseTheClass(send);
		assertEquals("二班", ((TextView) send.findViewById(R.id.selectedPerson)).getText().toString());

		sendText(send, "明天上午八点在操场举行升旗仪式。");

		// Users 20001 to 20004 are the parents of the chosen class; 20005 is outside it and must
		// not receive the announcement.
		for (String parent : new String[] {"20001", "20002", "20003", "20004"}) {
			assertTrue(parent, inboxTexts(parent).contains("明天上午八点在操场举行升旗仪式。"));
		}
		assertFalse(inboxTexts("20005").contains("明天上午八点在操场举行升旗仪式。"));
	}

	@Test
	public void aNoteToTwoChosenParentsReachesJustThem() {
		// Row 1 of the teacher's menu is a note to chosen parents, which goes through the unit
		// chooser and then the person chooser.
		TeaMsgSendActivity send = teacherSendScreen(1);
		send.findViewById(R.id.btn_person_choose_button).performClick();
		ChooseCcUnitActivity units = Host.startForResult(send);
		ListView unitList = (ListView) units.findViewById(R.id.lv_unit_list);
		Host.waitUntil("the classes", () -> unitList.getAdapter() != null);
		// With a single class, the unit chooser starts its person chooser by itself; the wait is
		// for that start, since nothing is clicked.
		Host.waitUntil("the only class opened", () -> shadowOf(units).peekNextStartedActivityForResult() != null);
		ChooseCcPersonActivity persons = Host.startForResult(units);
		ListView students = (ListView) persons.findViewById(R.id.lv_person_list);
		Host.waitUntil("the students", () -> students.getAdapter() != null);
		// Ticks the first parent box of students 0 and 2, the two students the label below lists.
		tick(students, 0, R.id.cb_choose_parent1);
		tick(students, 2, R.id.cb_choose_parent1);
		persons.findViewById(R.id.btn_confirm).performClick();
		// Confirming raises a 提醒 dialog; its negative button goes on, and a short idle lets the
		// chooser finish before results are passed back.
		Host.waitForDialog("提醒").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.idleFor(50);
		// Results go back in stack order: the person chooser's to the unit chooser, then the unit
		// chooser's to the send screen.
		Host.returnResult(units, persons);
		Host.returnResult(send, units);
		assertEquals("李明,陈晨", ((TextView) send.findViewById(R.id.selectedPerson)).getText().toString());

		sendText(send, "请两位家长放学后到办公室面谈。");

		// Users 20001 and 20004 are the parents of the ticked students; 20002 and 20003 must get
		// nothing.
		assertTrue(inboxTexts("20001").contains("请两位家长放学后到办公室面谈。"));
		assertTrue(inboxTexts("20004").contains("请两位家长放学后到办公室面谈。"));
		assertFalse(inboxTexts("20002").contains("请两位家长放学后到办公室面谈。"));
		assertFalse(inboxTexts("20003").contains("请两位家长放学后到办公室面谈。"));
	}

	@Test
	public void aTemplatesTextLandsInTheEditorAndIsSent() {
		TeaMsgSendActivity send = teacherSendScreen(0);
		send.findViewById(R.id.btn_msg_choose_template).performClick();
		MsgTemplateActivity templates = Host.startForResult(send);
		ListView list = (ListView) templates.findViewById(R.id.lv_message_template_list);
		Host.waitUntil("the templates", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		// Uses the last template, whose text the assert below expects in the editor.
		int row = list.getAdapter().getCount() - 1;
		// The use button in the row, not a click on the row, hands the template text back.
		list.getAdapter().getView(row, null, list).findViewById(R.id.btn_use_template).performClick();
		Host.returnResult(send, templates);
		EditText editor = (EditText) send.findViewById(R.id.et_message_content);
		assertEquals("明天学校组织春游，请为孩子准备好午餐。", editor.getText().toString());

		// A class is still needed after a template; without one the send stops with the
		// no-recipient tip, as sendingWithNoRecipientShowsItsMessage shows.
		chooseTheClass(send);
		send.findViewById(R.id.btn_message_send_button).performClick();
		Host.waitForDialog("选择");

		assertTrue(inboxTexts("20001").contains("明天学校组织春游，请为孩子准备好午餐。"));
	}

	/** A parent's send screen, once the child's teachers have loaded, with a message type chosen. */
	static ConMsgSendActivity parentSends(int typeButton) {
		ConMsgSendActivity send = openFromMenu("parent01", 0);
		TextView receiver = (TextView) send.findViewById(R.id.selected_teacher);
		Host.waitUntil("the child's teachers", () -> receiver.getText().length() > 0);
		// typeButton is the id of a message-type button such as image or voice; clicking it
		// switches the screen's mode before any attachment is made.
		send.findViewById(typeButton).performClick();
		return send;
	}

	/** Taps the image box and chooses how to add a picture: 0 the camera, 1 the album. */
	static void addImageBy(ConMsgSendActivity send, int choice) {
		send.findViewById(R.id.iv_add_image).performClick();
		shadowOf(Host.waitForDialog("请选择")).clickOnItem(choice);
	}

	@Test
	public void anImageMessageUploadsItsFile() throws Exception {
		ConMsgSendActivity send = parentSends(R.id.btn_image_msg_type);
		addImageBy(send, 0);
		// peek leaves the camera request queued so returnResult below can answer it, and takePhoto
		// gets the intent to know where the photo should go.
		Intent camera = shadowOf(send).peekNextStartedActivityForResult().intent;
		Host.takePhoto(camera);
		// RESULT_OK with no data, as a camera that saved to its requested output returns.
		Host.returnResult(send, Activity.RESULT_OK, null);

		sendText(send, "孩子的手工作品");

		Messages.Message msg = SchoolServer.start().messages.inbox("12345").get(0);
		// An image message's stored content is the typed text followed by a string resource in
		// parentheses.
		assertEquals("孩子的手工作品(" + send.getString(R.string.str_send_image_message_content_add) + ")", msg.content);
		// file_type is 2 for the picture here and 1 for voice in the voice test; the file's name
		// must lead to a non-empty upload.
		assertEquals(2, msg.file.getInt("file_type"));
		assertTrue(SchoolServer.start().messages.upload(msg.file.getString("file_name")).length > 0);
	}

	@Test
	public void aVoiceHeldForTwoSecondsIsSentWithItsSeconds() throws Exception {
		ConMsgSendActivity send = parentSends(R.id.btn_voice_msg_type);
		View voice = send.findViewById(R.id.btn_voice_oper);
		// Down, 2300 ms of idle, then up at event time 2300; the asserted length "2" shows the
		// hold stored in whole seconds.
		voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Host.idleFor(2300);
		voice.dispatchTouchEvent(MotionEvent.obtain(0, 2300, MotionEvent.ACTION_UP, 0, 0, 0));

		sendText(send, "");

		Messages.Message msg = SchoolServer.start().messages.inbox("12345").get(0);
		assertEquals(1, msg.file.getInt("file_type"));
		assertEquals("2", msg.file.getString("file_time_long"));
	}

	@Test
	public void anImagePickedFromTheAlbumIsSent() throws Exception {
		ConMsgSendActivity send = parentSends(R.id.btn_image_msg_type);
		addImageBy(send, 1);
		// The album returns RESULT_OK with the chosen image's URI as the data.
		Host.returnResult(send, Activity.RESULT_OK, new Intent().setData(Host.imageInAlbum()));

		sendText(send, "");

		Messages.Message msg = SchoolServer.start().messages.inbox("12345").get(0);
		assertEquals(2, msg.file.getInt("file_type"));
		assertTrue(SchoolServer.start().messages.upload(msg.file.getString("file_name")).length > 0);
	}

	@Test
	public void aSavedDraftIsListedAndReopensWithItsText() {
		ConMsgSendActivity send = openFromMenu("parent01", 0);
		Host.waitUntil("the send page", () -> ((TextView) send.findViewById(R.id.selected_teacher)).getText().length() > 0);
		((EditText) send.findViewById(R.id.et_message_content)).setText("周末的补课时间有变化吗？");
		// Saving shows the saved toast and then moves to ConMsgActivity.
		send.findViewById(R.id.btn_message_save_button).performClick();
		Host.waitForToast("内容已保存至草稿箱！");
		assertEquals(ConMsgActivity.class.getName(), shadowOf(send).getNextStartedActivity().getComponent().getClassName());

		// Row 3 of the parent's menu is the draft box; its single row shows the save made exactly
		// one entry.
		DraftBoxActivity drafts = openFromMenu("parent01", 3);
		ListView list = (ListView) drafts.findViewById(R.id.lv_draft_box_list);
		assertEquals(1, list.getAdapter().getCount());
		Host.clickItem(list, 0);
		ConMsgSendActivity reopened = Host.start(Host.waitForStartedActivity(drafts, 5000));
		EditText editor = (EditText) reopened.findViewById(R.id.et_message_content);
		// The editor fills only after the draft loads, so the text is compared once it is
		// non-empty.
		Host.waitUntil("the draft's text", () -> editor.getText().length() > 0);

		assertEquals("周末的补课时间有变化吗？", editor.getText().toString());
	}

	/** A short tap on the record button, then a press while the sound folder can't be made. */
	public static void recordNothing(Activity screen, Runnable trySend, String noVoice) throws Exception {
		View button = screen.findViewById(R.id.btn_voice_oper);
		// Down at 0 and up at event time 10 with no idle between, a tap too short to record, so
		// trySend must show noVoice.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0, 0, 0));
		trySend.run();
		Host.waitForToast(noVoice);
		// Clears toasts so the second wait cannot be satisfied by the first toast.
		ShadowToast.reset();

		// The sound folder under external storage is emptied and replaced by a plain file of the
		// same name, so a recording cannot create its file there.
		File sound = new File(Environment.getExternalStorageDirectory(), "jxt/sound");
		for (File recorded : sound.listFiles()) {
			recorded.delete();
		}
		sound.delete();
		sound.createNewFile();
		// The finally removes the blocking file even if the press throws, so later recordings can
		// make the folder again.
		try {
			button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			// A 300 ms press, longer than the tap above; it still yields no voice, so the next try
			// shows noVoice again.
			Host.idleFor(300);
			button.dispatchTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_UP, 0, 0, 0));
		} finally {
			sound.delete();
		}
		trySend.run();
		Host.waitForToast(noVoice);
	}

	/** The user opens the camera from the picture box and comes back without a photo. */
	public static void cancelTheCamera(Activity screen, Activity resultTo) {
		screen.findViewById(R.id.iv_add_image).performClick();
		shadowOf(Host.waitForDialog("请选择")).clickOnItem(0);
		// screen gets the tap and resultTo gets RESULT_CANCELED with no data; they differ when a
		// tabbed screen's camera result goes to its parent, as in HomeworkTest.
		Host.returnResult(resultTo, Activity.RESULT_CANCELED, null);
	}

	@Test
	public void aVoiceOrPictureThatWasNotMadeIsNotSent() throws Exception {
		ConMsgSendActivity send = parentSends(R.id.btn_voice_msg_type);
		String noVoice = send.getString(R.string.str_send_voice_message_voice_is_null_tip);
		// The parent's screen is tried with its send button.
		recordNothing(send, () -> send.findViewById(R.id.btn_message_send_button).performClick(), noVoice);
		send.findViewById(R.id.btn_image_msg_type).performClick();
		cancelTheCamera(send, send);
		send.findViewById(R.id.btn_message_send_button).performClick();
		Host.waitForToast(send.getString(R.string.str_send_image_message_image_is_null_tip));

		TeaMsgSendActivity teacher = teacherSendScreen(0);
		teacher.findViewById(R.id.btn_voice_msg_type).performClick();
		// Reset so a toast left over from the parent's screen cannot satisfy the teacher's checks.
		ShadowToast.reset();
		// The teacher's screen is tried through the save button, which refuses an empty voice or
		// picture with the same tips.
		recordNothing(teacher, () -> teacher.findViewById(R.id.btn_message_save_button).performClick(), noVoice);
		teacher.findViewById(R.id.btn_image_msg_type).performClick();
		cancelTheCamera(teacher, teacher);
		teacher.findViewById(R.id.btn_message_save_button).performClick();
		Host.waitForToast(send.getString(R.string.str_send_image_message_image_is_null_tip));
	}

	@Test
	public void aMessageKeptAsADraftAfterATimeoutReopensWithItsText() {
		TeaMsgSendActivity send = teacherSendScreen(0);
		chooseTheClass(send);
		// The next save call answers errorCode -3; the app then shows that the message went out
		// but may be found in the draft box, and keeps it there.
		SchoolServer.start().answerNextCall("msg-server.example/app/android/message/msgSave.action", "{\"errorCode\":\"-3\"}");
		((EditText) send.findViewById(R.id.et_message_content)).setText("下周一交春游回执。");
		send.findViewById(R.id.btn_message_send_button).performClick();
		Host.waitForToast("信息已发出，请查看发件箱确认发送是否成功，若发送失败，可在草稿箱中找回该信息");

		// Row 6 of the teacher's menu is the draft box, and the first draft is the timed-out
		// message.
		DraftBoxActivity drafts = openFromMenu("teacher01", 6);
		Host.clickItem((ListView) drafts.findViewById(R.id.lv_draft_box_list), 0);
		TeaMsgSendActivity reopened = Host.start(Host.waitForStartedActivity(drafts, 5000));
		EditText editor = (EditText) reopened.findViewById(R.id.et_message_content);
		Host.waitUntil("the draft's text", () -> "下周一交春游回执。".equals(editor.getText().toString()));
	}

	@Test
	public void draftsThatCannotBeReadAreNotErased() throws Exception {
		Host.loginToMainList("parent01", "pass1234");
		Context context = RuntimeEnvironment.getApplication();
		String file = context.getString(R.string.draft_file_name);
		// Writes one line in Properties escaping, with backslashes before spaces and colons,
		// encoded as ISO-8859-1, into the app's private file that has the draft file's name.
		try (FileOutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
			out.write("2026-12-01\\ 10\\:00\\:00={\"msgContent\":\"meeting on Friday\"}\n".getBytes(StandardCharsets.ISO_8859_1));
		}

		// Opening row 3, the parent's draft box, reads that file.
		openFromMenu("parent01", 3);

		// The key written above must still be in the file afterwards, so a draft the box cannot
		// read is kept.
		assertTrue(new String(Files.readAllBytes(context.getFileStreamPath(file).toPath()), StandardCharsets.ISO_8859_1).contains("2026-12-01"));
	}

	@Test
	public void aColleagueChooserWithNoColleaguesOrThatFailedToLoadStaysOpen() {
		// Row 3 of the teacher's menu opens a send screen whose person chooser lists departments
		// of colleagues.
		TeaMsgSendActivity send = teacherSendScreen(3);
		send.findViewById(R.id.btn_person_choose_button).performClick();
		ChooseCcUnitActivity units = Host.startForResult(send);
		ListView departments = (ListView) units.findViewById(R.id.lv_unit_list);
		Host.waitUntil("the departments", () -> departments.getAdapter() != null);
		String persons = "school.example/portal/android/message/choseperson.action";

		// A success reply with no list gives the no-colleagues toast; back returns to the
		// departments.
		SchoolServer.start().answerNextCall(persons, "{\"_rc\":\"success\"}");
		Host.clickItem(departments, 0);
		ChooseCcPersonActivity none = Host.startForResult(units);
		Host.waitForToast(none.getString(R.string.str_choose_cc_person_have_no_colleagues));
		Host.back();

		// A fail reply gives the exception toast; select all and cancel all are then pressed on
		// the empty chooser, which must stay open.
		SchoolServer.start().answerNextCall(persons, "{\"_rc\":\"fail\"}");
		Host.clickItem(departments, 0);
		ChooseCcPersonActivity failed = Host.startForResult(units);
		Host.waitForToast(failed.getString(R.string.str_application_exception));
		failed.findViewById(R.id.btn_select_all).performClick();
		failed.findViewById(R.id.btn_cancel_select_all).performClick();
		assertFalse(failed.isFinishing());
	}

	@Test
	public void sendingWithNoRecipientShowsItsMessage() {
		TeaMsgSendActivity send = teacherSendScreen(0);
		((EditText) send.findViewById(R.id.et_message_content)).setText("通知");
		// No class or person was chosen, so the send is refused with the no-receive-unit tip.
		send.findViewById(R.id.btn_message_send_button).performClick();

		Host.waitForToast(send.getString(R.string.str_send_message_have_no_receive_unit));
	}
}
