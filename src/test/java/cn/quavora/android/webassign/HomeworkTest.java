/*
 * Robolectric tests of homework: a teacher assigns text, picture or feedback homework from the
 * first screen of the homework tab, and the teacher's second tab and the parent's homework tab
 * list it. homeworkTab opens tab 1 of the main list, assignScreen waits for the class and subject
 * spinners, assign fills in the text and a 30-minute estimate and sends, and row searches a list
 * for one content. Server results come from the homework and uploads of the server
 * SchoolServer.start() returns, and the empty voice and picture helpers of MessageSendTest are
 * reused.
 */
package cn.quavora.android.webassign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.quavora.android.R;
import cn.quavora.android.host.Host;
import cn.quavora.android.message.MessageSendTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import schoolserver.Data;
import schoolserver.Homework;
import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class HomeworkTest {

	/** Logs in and opens the main list's homework tab; gives the activity it shows. */
	static <T extends Activity> T homeworkTab(String username) {
		TabActivity main = (TabActivity) Host.loginToMainList(username, "pass1234");
		// Tab 1 of the main list is homework; the short idle lets its activity start before it is
		// read.
		main.getTabHost().setCurrentTab(1);
		Host.idleFor(50);
		return Host.currentTab(main);
	}

	/** The teacher's "assign" screen, once its class and subject lists have loaded. */
	static TeacherSendWebassignActivity assignScreen() {
		TeacherMainActivity homework = homeworkTab("teacher01");
		TeacherSendWebassignActivity send = Host.currentTab(homework);
		// At least two subjects are needed so that selection 1 below exists; the class spinner
		// needs only one entry.
		Host.waitUntil("the classes and subjects", () -> ((Spinner) send.findViewById(R.id.sp_unit)).getCount() > 0
				&& ((Spinner) send.findViewById(R.id.sp_subject)).getCount() > 1);
		((Spinner) send.findViewById(R.id.sp_subject)).setSelection(1);
		return send;
	}

	static void assign(TeacherSendWebassignActivity send, String text, boolean feedback) {
		((EditText) send.findViewById(R.id.et_message_content)).setText(text);
		((EditText) send.findViewById(R.id.et_count_time)).setText("30");
		if (feedback) {
			// Feedback homework needs a deadline; the field gets a default one after the screen
			// loads, so the box is ticked only once it is filled.
			Host.waitUntil("the default deadline", () -> ((EditText) send.findViewById(R.id.et_close_date)).length() > 0);
			send.findViewById(R.id.cb_feedback).performClick();
		}
		send.findViewById(R.id.btn_message_send).performClick();
		// The success toast is awaited, so the homework exists on the server when callers go on.
		Host.waitForToast("作业发送成功");
	}

	/** The row of a homework list whose content is this text. */
	static View row(Activity listScreen, String text) {
		ListView list = (ListView) listScreen.findViewById(R.id.lv_webassign);
		Host.waitUntil("the homework list", () -> list.getAdapter() != null);
		// The first and last rows are not searched; only the rows between them hold homework
		// content here.
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (text.equals(((EditText) row.findViewById(R.id.et_content)).getText().toString())) {
				return row;
			}
		}
		throw new AssertionError("no homework " + text);
	}

	@Test
	public void anAssignmentWithoutItsClassVoiceOrPictureIsNotSent() throws Exception {
		// The class list fails to load, so no class is set; the subjects still arrive, and the
		// send below must show the exception tip without calling the send action.
		SchoolServer.start().failNextCall("portal.beta.example/jxlx/android/homework/units.action");
		TeacherMainActivity homework = homeworkTab("teacher01");
		TeacherSendWebassignActivity send = Host.currentTab(homework);
		Host.waitUntil("the subjects", () -> ((Spinner) send.findViewById(R.id.sp_subject)).getCount() > 1);
		String assign = "portal.beta.example/jxlx/android/homework/send.action";
		int sends = SchoolServer.start().calls(assign);
		((EditText) send.findViewById(R.id.et_message_content)).setText("预习第五课。");
		((EditText) send.findViewById(R.id.et_count_time)).setText("20");
		send.findViewById(R.id.btn_message_send).performClick();
		Host.waitForToast(send.getString(R.string.str_application_exception));
		assertEquals(sends, SchoolServer.start().calls(assign));

		send.findViewById(R.id.btn_send_voice).performClick();
		// Voice mode uses this screen's own no-voice text.
		MessageSendTest.recordNothing(send, () -> send.findViewById(R.id.btn_message_send).performClick(), "布置语音作业时语音不能为空");
		send.findViewById(R.id.btn_send_image).performClick();
		// The camera result goes to the tab's parent activity, not to the send screen in the tab.
		MessageSendTest.cancelTheCamera(send, homework);
		send.findViewById(R.id.btn_message_send).performClick();
		Host.waitForToast("布置图片作业时图片不能为空");
	}

	@Test
	public void aFailedPullForMoreHomeworkCanBeTriedAgain() {
		TeacherSendWebassignActivity send = assignScreen();
		assign(send, "抄写生字两遍。", false);
		assign(send, "完成练习册第12页。", false);
		// A page size of 1 makes the two assignments more than one page, so a pull for more has
		// something to load; the finally sets it back to 0 for other tests.
		Data.testPageSize = 1;
		try {
			TabActivity homework = (TabActivity) send.getParent();
			homework.getTabHost().setCurrentTab(1);
			Host.idleFor(50);
			Activity list = Host.currentTab(homework);
			Host.waitUntil("the homework list", () -> ((ListView) list.findViewById(R.id.lv_webassign)).getAdapter() != null);
			// The first pull for more gets a fail reply, and a second try must load the next page.
			Host.pullFailsThenLoadsMore(list, R.id.lv_webassign, "portal.beta.example/jxlx/android/homework/list.action", "{\"_rc\":\"fail\"}");
		} finally {
			Data.testPageSize = 0;
		}
	}

	@Test
	public void aTextHomeworkShowsInTheTeachersListAndInAParentsListOfThatClass() {
		TeacherSendWebassignActivity send = assignScreen();
		assign(send, "背诵课文《春》第一段。", false);

		TabActivity homework = (TabActivity) send.getParent();
		homework.getTabHost().setCurrentTab(1);
		// The teacher's list, in tab 1 of the homework tab, shows the receiving class.
		View teacherRow = row(Host.currentTab(homework), "背诵课文《春》第一段。");
		assertEquals("接收班级：三年级二班", ((TextView) teacherRow.findViewById(R.id.tv_reciever)).getText().toString());

		// The parent's list shows the same homework with its sender instead of the class.
		View parentRow = row(homeworkTab("parent01"), "背诵课文《春》第一段。");
		assertEquals("发送人：王芳老师", ((TextView) parentRow.findViewById(R.id.tv_reciever)).getText().toString());
	}

	@Test
	public void aParentsFeedbackShowsInTheTeachersDetailAndTheRowReadsFedBack() {
		assign(assignScreen(), "完成练习册第12页。", true);

		WebassignListActivity parentList = homeworkTab("parent01");
		Button oper = (Button) row(parentList, "完成练习册第12页。").findViewById(R.id.btn_oper);
		// Feedback homework gives the parent a submit-feedback button, which reads 已反馈 after a
		// submit.
		assertEquals("提交作业反馈", oper.getText().toString());
		oper.performClick();
		WebassignFeedbackActivity feedback = Host.start(Host.waitForStartedActivity(parentList, 5000));
		// The deadline loads before the form is submitted.
		Host.waitUntil("the homework's deadline", () -> ((TextView) feedback.findViewById(R.id.tv_close_time)).length() > 0);
		((EditText) feedback.findViewById(R.id.et_cost_time)).setText("25");
		feedback.findViewById(R.id.btn_submit).performClick();
		Host.waitForToast("反馈成功");

		Button done = (Button) row(homeworkTab("parent01"), "完成练习册第12页。").findViewById(R.id.btn_oper);
		assertEquals("已反馈", done.getText().toString());

		TabActivity homework = homeworkTab("teacher01");
		homework.getTabHost().setCurrentTab(1);
		Activity teacherList = Host.currentTab(homework);
		// In the teacher's list the row button opens the detail of each student, with the minutes
		// the parent gave.
		row(teacherList, "完成练习册第12页。").findViewById(R.id.btn_oper).performClick();
		WebassignInfoActivity info = Host.start(Host.waitForStartedActivity(teacherList, 5000));
		ListView students = (ListView) info.findViewById(R.id.lv_complete_info);
		Host.waitUntil("the students' feedback", () -> students.getAdapter() != null);
		View first = students.getAdapter().getView(0, null, students);
		assertEquals("李明", ((TextView) first.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("已完成", ((TextView) first.findViewById(R.id.tv_finish_status)).getText().toString());
		assertEquals("25分钟", ((TextView) first.findViewById(R.id.tv_cost_time)).getText().toString());
	}

	@Test
	public void anImageHomeworkUploadsItsFileAndTheListOffersIt() throws Exception {
		TeacherSendWebassignActivity send = assignScreen();
		send.findViewById(R.id.btn_send_image).performClick();
		send.findViewById(R.id.iv_add_image).performClick();
		shadowOf(Host.waitForDialog("请选择")).clickOnItem(0);
		TeacherMainActivity homework = (TeacherMainActivity) send.getParent();
		// The send screen sits in a tab, so the camera request and its result go through the
		// parent TeacherMainActivity.
		Intent camera = shadowOf((Activity) homework).peekNextStartedActivityForResult().intent;
		Host.takePhoto(camera);
		Host.returnResult(homework, Activity.RESULT_OK, null);
		assign(send, "观察图中的植物并写出名称。", false);

		Homework.Assignment hw = SchoolServer.start().homework.assigned.get(0);
		// file_type 2 marks the picture, and its upload must be non-empty.
		assertEquals(2, hw.file.getInt("file_type"));
		assertTrue(SchoolServer.start().messages.upload(hw.file.getString("file_name")).length > 0);
		homework.getTabHost().setCurrentTab(1);
		View row = row(Host.currentTab(homework), "观察图中的植物并写出名称。");
		// The list row's picture view is visible for a picture homework.
		assertEquals(View.VISIBLE, row.findViewById(R.id.iv_pic).getVisibility());
	}

	@Test
	public void assigningWithoutAnEstimatedTimeShowsItsMessage() {
		TeacherSendWebassignActivity send = assignScreen();
		((EditText) send.findViewById(R.id.et_message_content)).setText("预习第三课。");
		// Content is set but the estimated time is left empty, so the send is refused.
		send.findViewById(R.id.btn_message_send).performClick();

		Host.waitForToast("预计时长应该为大于0的整数");
	}
}
