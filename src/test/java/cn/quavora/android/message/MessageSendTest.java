package cn.quavora.android.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.quavora.android.R;
import cn.quavora.android.host.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import schoolserver.Messages;
import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class MessageSendTest {

	/** Opens a row of the message menu of the account's main list. */
	static <T extends Activity> T openFromMenu(String username, int row) {
		Activity menu = Host.currentTab(Host.loginToMainList(username, "pass1234"));
		Host.clickItem((ListView) menu.findViewById(R.id.lv_message_funcs), row);
		return Host.start(Host.waitForStartedActivity(menu, 5000));
	}

	static List<String> inboxTexts(String userId) {
		List<String> texts = new ArrayList<String>();
		for (Messages.Message msg : SchoolServer.start().messages.inbox(userId)) {
			texts.add(msg.content);
		}
		return texts;
	}

	/** Ticks or unticks the check box of a row of a chooser's list. */
	static void tick(ListView list, int row, int checkBoxId) {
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
		tick(teachers, 0, R.id.cb_choose_teacher);
		tick(teachers, 1, R.id.cb_choose_teacher);
		choose.findViewById(R.id.btn_confirm).performClick();
		Host.returnResult(send, choose);
		assertEquals("数学 张伟", receiver.getText().toString());

		((EditText) send.findViewById(R.id.et_message_content)).setText("张老师，李明今天身体不适，请假一天。");
		send.findViewById(R.id.btn_message_send_button).performClick();
		Host.waitForDialog("选择");

		assertTrue(inboxTexts("12346").contains("张老师，李明今天身体不适，请假一天。"));
		assertTrue(inboxTexts("12345").isEmpty() || !inboxTexts("12345").contains("张老师，李明今天身体不适，请假一天。"));
	}
}
