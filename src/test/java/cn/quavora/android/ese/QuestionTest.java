/*
 * Robolectric tests of the knowledge point tree, the question screen, question collections,
 * photographed questions, the daily question and saved notices. Each test logs in through Host
 * against the SchoolServer it starts, then drives screens by tapping their views or by starting
 * them with an Intent. It then runs the main looper with Host's wait helpers until the expected
 * toast, row, started activity or page call appears. Question text is checked through the
 * JavaScript URLs a screen loads into its WebView, which PaperTest.pageCalls gives back. The
 * static helpers find and tap tree rows and open the question and collection screens as the app's
 * own Intents do.
 */
package cn.quavora.android.ese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import cn.quavora.android.R;
import cn.quavora.android.db.ImageQuestDb;
import cn.quavora.android.db.NoticeHistoryDB;
import cn.quavora.android.entity.KpointTreeNode;
import cn.quavora.android.entity.Notice;
import cn.quavora.android.ese.notice.ShowHistoryNoticeListActivity;
import cn.quavora.android.ese.notice.ShowNoticeActivity;
import cn.quavora.android.ese.question.DailyQuestions;
import cn.quavora.android.ese.question.ImageQuestActivity;
import cn.quavora.android.ese.question.OfficalQuestChildKpointActivity;
import cn.quavora.android.ese.question.OfficalQuestCollectionsActivity;
import cn.quavora.android.ese.question.OfficalQuestRootKpointActivity;
import cn.quavora.android.ese.question.OficalQuestActivity;
import cn.quavora.android.host.Host;
import cn.quavora.android.login.LoginActivity;
import cn.quavora.android.utils.DateUtil;
import cn.quavora.android.utils.UserSession;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import schoolserver.SchoolServer;

/**
 * Robolectric gives each test a fresh application, and Host.show empties its screen stack when the
 * application changes, so no screen carries over from one test to the next.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionTest {

	/**
	 * The row view is built through the adapter, so the click works whether or not the list has
	 * laid that row out. The position is also passed as the id, so listeners that read either see
	 * the same number.
	 */
	static void tapRow(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		// The 50 ms let the work the tap starts, such as changing the tree's rows or starting an
		// activity, post back to the main looper before the caller looks.
		Host.idleFor(50);
	}

	/** The row of the knowledge-point tree that shows this name. */
	static int rowOf(ListView list, String name) {
		// Scans rows in adapter order and returns the first whose node name matches. A tap can
		// change the rows, so callers look a position up again after each tap instead of keeping
		// an earlier one.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(nodeName(list, i))) {
				return i;
			}
		}
		// A missing name fails the test with that name, instead of handing a -1 position to
		// performItemClick.
		throw new AssertionError("no point " + name);
	}

	static String nodeName(ListView list, int position) {
		// Assumes every adapter item is a KpointTreeNode; any other item type throws
		// ClassCastException.
		return ((KpointTreeNode) list.getAdapter().getItem(position)).getName();
	}

	static OficalQuestActivity questions(int kid, String name, int type) {
		// Goes through Host.start, so the question screen is pushed on Host's screen stack over
		// the current top screen. The tests pass type 1 with a point id and type 2 with a folder
		// id.
		return Host.start(new Intent(RuntimeEnvironment.getApplication(), OficalQuestActivity.class)
				.putExtra("kid", kid).putExtra("kname", name).putExtra("type", type));
	}

	static void waitForQuestion(Activity screen, String content) {
		// The content is placed between double quotes without escaping, so this matches only
		// contents that have no quote or backslash of their own.
		String call = "javascript:setQuestionContent(\"" + content + "\")";
		// Passes as soon as any recorded call equals the expected one, including an earlier call.
		// It therefore does not prove the question is the one shown last.
		Host.waitUntil(content, () -> PaperTest.pageCalls(screen, R.id.wv_offical_quest_content).contains(call));
	}

	/** Collects the question a screen shows into a new folder of this name. */
	static OfficalQuestCollectionsActivity collectInto(Activity from, String folder) {
		// Takes the Intent the given screen has just started for a result, so the caller must
		// first tap the view that opens the collection screen. The confirm tap returns before the
		// server answers, so callers wait for the toast themselves.
		OfficalQuestCollectionsActivity collect = Host.startForResult(from);
		((EditText) collect.findViewById(R.id.et_new_collections_name)).setText(folder);
		collect.findViewById(R.id.btn_offical_quest_collect_confirm).performClick();
		return collect;
	}

	@Test
	public void aSubjectsTreeOpensToAPointWhoseFirstQuestionShowsThenTheNextOne() {
		Host.loginToMainList("teacher01", "pass1234");
		// Built directly rather than through Host.start, so the root list is not on Host's stack.
		// The tree screen it starts is pushed over the main list that login left on top.
		OfficalQuestRootKpointActivity root = Robolectric.buildActivity(OfficalQuestRootKpointActivity.class).setup().get();
		ListView subjects = root.getListView();
		Host.waitUntil("the subjects", () -> subjects.getAdapter() != null);
		tapRow(subjects, 0);
		OfficalQuestChildKpointActivity tree = Host.start(Host.waitForStartedActivity(root, 5000));
		ListView points = tree.getListView();
		Host.waitUntil("the points", () -> points.getAdapter() != null);
		// The second lookup runs after the first tap, so it finds the row as the tree shows it
		// after the branch was tapped.
		tapRow(points, rowOf(points, "数与代数"));
		tapRow(points, rowOf(points, "分数乘法"));
		OficalQuestActivity quest = Host.start(Host.waitForStartedActivity(tree, 5000));
		waitForQuestion(quest, "2/3 × 3/4 = ?");
		quest.findViewById(R.id.btn_next_quest).performClick();
		waitForQuestion(quest, "一个数乘真分数，积比原数小（0除外）。");
		// waitForQuestion passes on any matching call, so the looper runs 300 ms more to let any
		// later call land before the last one is checked.
		Host.idleFor(300);

		List<String> calls = PaperTest.pageCalls(quest, R.id.wv_offical_quest_content);
		// reduce((a, b) -> b) keeps the last setQuestionContent call in the list. get() cannot
		// fail here, because waitForQuestion has already seen one such call.
		String last = calls.stream().filter(call -> call.startsWith("javascript:setQuestionContent")).reduce((a, b) -> b).get();
		assertEquals("javascript:setQuestionContent(\"一个数乘真分数，积比原数小（0除外）。\")", last);
		// The spinner's selected item is its label string; after one Next it must be the second
		// question's label.
		assertEquals("第2题", ((Spinner) quest.findViewById(R.id.sp_offical_quest_sel)).getSelectedItem());
	}

	@Test
	public void aRowOfALeafPointReusedForABranchShowsTheBranchsIcon() {
		Host.loginToMainList("teacher01", "pass1234");
		// kid 1 with the subject's name opens the tree directly, skipping the root list.
		OfficalQuestChildKpointActivity tree = Host.start(new Intent(RuntimeEnvironment.getApplication(),
				OfficalQuestChildKpointActivity.class).putExtra("kid", 1).putExtra("kname", "小学数学"));
		ListView points = tree.getListView();
		Host.waitUntil("the points", () -> points.getAdapter() != null);

		// The view first built for one row is handed back as the convertView for another row, as a
		// ListView does when it recycles rows. The icon must be visible again even though the view
		// was last set up for a different row.
		View leaf = points.getAdapter().getView(rowOf(points, "统计与概率"), null, points);
		View reused = points.getAdapter().getView(rowOf(points, "数与代数"), leaf, points);

		assertEquals(View.VISIBLE, reused.findViewById(R.id.iv_child_kpoint_icon).getVisibility());
	}

	@Test
	public void moreSubjectsThanIconsAreAllListed() {
		Host.loginToMainList("teacher01", "pass1234");
		StringBuilder subjects = new StringBuilder();
		// Builds eight subject objects, ids 1 to 8, all with pId "0". For i = 1 this gives
		// {"id":"1","pId":"0","name":"科目1"}, and each later object is prefixed by a comma.
		for (int i = 1; i <= 8; i++) {
			subjects.append(i > 1 ? "," : "").append("{\"id\":\"").append(i).append("\",\"pId\":\"0\",\"name\":\"科目").append(i).append("\"}");
		}
		// Replaces the server's reply to the next request on that path, so the root screen
		// receives these eight subjects and a collection count of 0.
		SchoolServer.start().answerNextCall("question-server.example/android/question/rootkpoint.do",
				"{\"_rc\":\"success\",\"rootKpoints\":[" + subjects + "],\"collectionQuestNum\":0}");
		OfficalQuestRootKpointActivity root = Robolectric.buildActivity(OfficalQuestRootKpointActivity.class).setup().get();
		ListView list = root.getListView();
		Host.waitUntil("the subjects", () -> list.getAdapter() != null);

		// Eight subjects plus one collection row make nine rows. The collection row comes last, at
		// index 8, and shows the count of 0 from collectionQuestNum.
		assertEquals(9, list.getAdapter().getCount());
		assertEquals("我的收藏(0)", ((java.util.Map<?, ?>) list.getAdapter().getItem(8)).get("kname"));
	}

	@Test
	public void aPhotoTakenAfterTheSessionIsLostLeadsToLogin() {
		Host.loginToMainList("teacher01", "pass1234");
		OfficalQuestChildKpointActivity mine = Host.start(new Intent(RuntimeEnvironment.getApplication(),
				OfficalQuestChildKpointActivity.class).putExtra("kid", -1).putExtra("kname", "我的题库"));
		View camera = mine.findViewById(R.id.tv_camera_collection);
		Host.waitUntil("the camera", () -> camera.getVisibility() == View.VISIBLE);
		// The account is cleared only after the screen has loaded, so the session is lost just at
		// the time of the tap.
		UserSession.userAccount = null;

		// Child 0 of the popup's content is its first choice, the same one that leads to a capture
		// Intent in the photo test.
		camera.performClick();
		((android.view.ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0).performClick();

		assertEquals(LoginActivity.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
		assertTrue(mine.isFinishing());
	}

	@Test
	public void aQuestionCollectedIntoANewFolderShowsInThatFolder() {
		Host.loginToMainList("parent01", "pass1234");
		OficalQuestActivity quest = questions(112, "比", 1);
		waitForQuestion(quest, "6:8 化成最简整数比是？");
		quest.findViewById(R.id.iv_add_collections).performClick();
		OfficalQuestCollectionsActivity collect = collectInto(quest, "比的错题");
		Host.waitForToast("该试题收藏成功");

		// Takes the first folder the server holds for this id, so the test relies on that account
		// having no folder before it.
		int folder = SchoolServer.start().questions.folders(80020001L).get(0).id;
		// Opening the new folder with type 2 must show the question that was collected into it.
		waitForQuestion(questions(folder, "比的错题", 2), "6:8 化成最简整数比是？");
	}

	@Test
	public void aFolderWithAnEmptyNameIsRefused() {
		Host.loginToMainList("teacher01", "pass1234");
		OficalQuestActivity quest = questions(121, "圆", 1);
		waitForQuestion(quest, "半径为3厘米的圆，面积是多少？");
		quest.findViewById(R.id.iv_add_collections).performClick();
		// The name is two spaces, so it is refused only if the screen trims it before testing for
		// emptiness.
		collectInto(quest, "  ");

		Host.waitForToast("新建的试题收藏夹名称不能为空");
	}

	@Test
	public void aPhotographedQuestionIsSavedShownAndDeleted() throws Exception {
		Host.loginToMainList("teacher01", "pass1234");
		OfficalQuestChildKpointActivity mine = Host.start(new Intent(RuntimeEnvironment.getApplication(),
				OfficalQuestChildKpointActivity.class).putExtra("kid", -1).putExtra("kname", "我的题库"));
		View camera = mine.findViewById(R.id.tv_camera_collection);
		Host.waitUntil("the camera", () -> camera.getVisibility() == View.VISIBLE);
		camera.performClick();
		PopupWindow choice = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((android.view.ViewGroup) choice.getContentView()).getChildAt(0).performClick();
		Host.takePhoto(shadowOf(mine).peekNextStartedActivityForResult().intent);
		// The result carries no data, so the photo is found only through the file the capture
		// Intent named.
		Host.returnResult(mine, Activity.RESULT_OK, null);
		OfficalQuestCollectionsActivity collect = collectInto(mine, "错题照片");
		Host.waitForToast("该图片试题收藏成功");
		// Hands the collection screen's result to mine. Because the collection screen is on top,
		// Host.returnResult then pops it with back.
		Host.returnResult(mine, collect);
		camera.performClick();
		((android.view.ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(1).performClick();
		// The second popup choice is answered with RESULT_CANCELED, so no image arrives from it
		// before the folder list is read.
		Host.returnResult(mine, Activity.RESULT_CANCELED, null);

		ListView folders = mine.getListView();
		Host.waitUntil("the image folder", () -> folders.getAdapter() != null && folders.getAdapter().getCount() > 0);
		// A folder row shows the folder's name followed by its image count in parentheses.
		assertEquals("错题照片(1)", nodeName(folders, 0));
		tapRow(folders, 0);
		ImageQuestActivity image = Host.start(Host.waitForStartedActivity(mine, 5000));
		assertEquals(View.VISIBLE, image.findViewById(R.id.btn_delete).getVisibility());
		// getIntExtra gives 0 if the image screen was started without a kid extra.
		int folder = image.getIntent().getIntExtra("kid", 0);
		assertEquals(1, new ImageQuestDb(image).queryImageQuestByCollectFolderId(String.valueOf(folder)).size());
		// The stored picture path must name a file that exists on storage.
		assertTrue(new java.io.File(new ImageQuestDb(image).queryImageQuestByCollectFolderId(String.valueOf(folder)).get(0).getPicPath()).exists());

		image.findViewById(R.id.btn_delete).performClick();
		// The delete runs while the looper idles for 50 ms. The database row must be gone before
		// the next screen is looked for.
		Host.idleFor(50);
		assertEquals(0, new ImageQuestDb(image).queryImageQuestByCollectFolderId(String.valueOf(folder)).size());
		// After the delete the image screen starts another screen, which must report that no image
		// questions are left.
		Host.start(Host.waitForStartedActivity(image, 5000));
		Host.waitForToast("暂无图片试题");
	}

	@Test
	public void aPastDaysQuestionShowsWithItsAnswerAndTodaysHidesIt() {
		Host.loginToMainList("teacher01", "pass1234");
		DailyQuestions daily = Robolectric.buildActivity(DailyQuestions.class).setup().get();
		TextView title = (TextView) daily.findViewById(R.id.tv_question_daily_questions_title);
		View showAnswer = daily.findViewById(R.id.btn_question_daily_questions_show_answer);
		// Today's date in yyyy-MM-dd is what the title starts with once today's question has
		// loaded.
		String today = DateUtil.format(new Date(), "yyyy-MM-dd");
		Host.waitUntil("today's question", () -> title.getText().toString().startsWith(today));
		// The answer button stays hidden for today's question.
		assertNotEquals(View.VISIBLE, showAnswer.getVisibility());

		List<String> calls = PaperTest.pageCalls(daily, R.id.wv_question_daily_questions_content);
		String day = today;
		// Steps back one day per tap until a day's answer button is visible. Each pass waits for
		// the title to show the new day, so the loop test reads that day's state. If no earlier
		// day ever shows the button, waitUntil times out and fails the test.
		while (showAnswer.getVisibility() != View.VISIBLE) {
			// shown and previous are separate copies because the lambda needs a variable that is
			// effectively final.
			String shown = day;
			daily.findViewById(R.id.btn_question_daily_questions_pre).performClick();
			day = DateUtil.getDayBeforeOrAfter(shown, "yyyy-MM-dd", -1);
			String previous = day;
			Host.waitUntil("the day before", () -> title.getText().toString().startsWith(previous));
		}
		assertTrue(calls.contains("javascript:setAlertMsg(\"先试着自己做一做再看答案哦~~\")"));
		// Notes the size so only calls made after the tap are checked. This relies on calls
		// growing as the page receives new calls, and the first new call must be showRightAnswer.
		int before = calls.size();
		showAnswer.performClick();
		assertTrue(calls.subList(before, calls.size()).get(0).startsWith("javascript:showRightAnswer("));
	}

	@Test
	public void aSavedNoticeListsOpensAndIsThenRead() {
		Host.loginToMainList("parent01", "pass1234");
		Notice notice = new Notice();
		notice.setNid(7);
		// webId is the logged-in account's id cast to int. The primary key lookup at the end uses
		// the same nid and id pair.
		notice.setWebId((int) UserSession.userAccount.getId());
		notice.setType(1);
		// Status is 0 on insert; after the notice has been opened, the assertion below expects 1.
		notice.setStatus(0);
		notice.setTitle("放假通知");
		notice.setContent("元旦放假一天，1月2日照常上课。");
		notice.setCreateDate(new Date());
		NoticeHistoryDB db = new NoticeHistoryDB(RuntimeEnvironment.getApplication());
		db.insert(notice);

		ShowHistoryNoticeListActivity list = Robolectric.buildActivity(ShowHistoryNoticeListActivity.class).setup().get();
		ListView notices = (ListView) list.findViewById(R.id.lv_notice);
		// As in the search lists, the first and last rows are not notices. More than two rows
		// therefore means at least one notice, and row 1 is taken as the first notice.
		Host.waitUntil("the notices", () -> notices.getAdapter() != null && notices.getAdapter().getCount() > 2);
		notices.getAdapter().getView(1, null, notices).findViewById(R.id.ll_notice_content).performClick();
		ShowNoticeActivity shown = Host.start(Host.waitForStartedActivity(list, 5000));

		assertEquals("元旦放假一天，1月2日照常上课。", ((TextView) shown.findViewById(R.id.tv_notice_content)).getText().toString());
		assertEquals(1, db.selectByPrimaryKey(7, (int) UserSession.userAccount.getId()).getStatus());
	}
}
