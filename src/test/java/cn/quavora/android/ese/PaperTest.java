/*
 * Exercises the paper flow under Robolectric: grade and recommended lists, the introduction,
 * answering questions in a web view, self-evaluation of subjective questions, reports, time-outs,
 * paging and comments. paper starts the tab host for a pid. begin waits for the introduction's
 * button label, taps it and starts whatever activity it launched. doing and started wait until the
 * question spinner is filled. answer and selfEvaluation go through pick, which calls the page's
 * interface object off the main thread the way a page would. Server paper records are cleared
 * before every test, and Data.testPageSize is put back to 0 in finally.
 */
package cn.quavora.android.ese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.quavora.android.R;
import cn.quavora.android.entity.Comment;
import cn.quavora.android.entity.Paper;
import cn.quavora.android.ese.main.RecommendTabHostActivity;
import cn.quavora.android.ese.paper.MyTestPapersTabHostActivity;
import cn.quavora.android.ese.paper.PaperDoing;
import cn.quavora.android.ese.paper.PaperSelfEvaluate;
import cn.quavora.android.ese.paper.PaperTabHostActivity;
import cn.quavora.android.ese.paper.PaperViewReport;
import cn.quavora.android.host.Host;
import cn.quavora.android.host.HostWebView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import schoolserver.Data;
import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class PaperTest {

	/**
	 * Prefix of the paper endpoints, used to fail, script or count server calls.
	 */
	static final String PAPERS = "etest.example/ajax/";

	@Before
	public void everyoneBeginsAfresh() {
		// The introduction's button label depends on the stored record (begin, continue,
		// self-evaluate or report). Clearing records keeps a paper begun in an earlier test from
		// changing what a later test sees.
		SchoolServer.start().papers.clearRecords();
	}

	static PaperTabHostActivity paper(int pid) {
		Bundle extras = new Bundle();
		// pid is passed as an int extra.
		extras.putInt("pid", pid);
		return Host.start(new Intent(RuntimeEnvironment.getApplication(), PaperTabHostActivity.class).putExtras(extras));
	}

	/** Taps the introduction's main button once it shows this text; gives the screen it opens. */
	static <T extends Activity> T begin(PaperTabHostActivity paper, String buttonText) {
		Activity intro = Host.currentTab(paper);
		Button button = (Button) intro.findViewById(R.id.btn_do);
		// Waiting for the exact label ensures the record has loaded, so the tap takes the branch
		// the caller expects, for example "继续测评" for an unfinished paper.
		Host.waitUntil(buttonText, () -> buttonText.equals(button.getText().toString()));
		button.performClick();
		// The launched intent is looked for on the tab's activity, which is the one that started
		// it, not on the tab host.
		return Host.start(Host.waitForStartedActivity(intro, 5000));
	}

	static List<String> pageCalls(Activity activity, int webViewId) {
		// The HostWebView shadow keeps the list of strings loaded into the view. The tests search
		// it for the javascript: calls that filled in a question.
		return ((HostWebView) Shadow.extract((WebView) activity.findViewById(webViewId))).loaded;
	}

	/**
	 * Picks an option (or a score) as the page does, through the activity's interface object, on
	 * a thread of the web view's own as on a phone.
	 */
	static void pick(Activity activity, int webViewId, String choice) throws Exception {
		// The object registered as DealJsReturnValues is found on the shadow. dealSelect is looked
		// up by reflection and made accessible because its class is not visible from here.
		Object page = shadowOf((WebView) activity.findViewById(webViewId)).getJavascriptInterface("DealJsReturnValues");
		Method dealSelect = page.getClass().getMethod("dealSelect", String.class);
		dealSelect.setAccessible(true);
		Throwable[] thrown = new Throwable[1];
		// The call runs on a separate thread named JavaBridge and is joined. Anything it throws is
		// kept in a one-element array, because a lambda cannot assign a local, and is rethrown as
		// an AssertionError.
		Thread bridge = new Thread(() -> {
			try {
				dealSelect.invoke(page, choice);
			} catch (Throwable t) {
				thrown[0] = t;
			}
		}, "JavaBridge");
		bridge.start();
		bridge.join();
		if (thrown[0] != null) {
			throw new AssertionError("the page's call failed", thrown[0]);
		}
		Host.idleFor(50);
	}

	static PaperDoing doing(int pid) {
		return doing(paper(pid));
	}

	/** Begins a paper from its introduction; gives the screen once its questions have loaded. */
	static PaperDoing doing(PaperTabHostActivity paper) {
		// "开始测评" is the label shown for a paper with no record.
		return started(begin(paper, "开始测评"));
	}

	/** The paper screen, once its questions have loaded. */
	static PaperDoing started(PaperDoing doing) {
		// The questions count as loaded once the question-number spinner has at least one entry.
		Host.waitUntil("the questions", () -> ((Spinner) doing.findViewById(R.id.spinner_paper_questions_num)).getCount() > 0);
		return doing;
	}

	static void answer(PaperDoing doing, String choice, String nextSeq) throws Exception {
		pick(doing, R.id.wv_paper_doing_question_content, choice);
		TextView seq = (TextView) doing.findViewById(R.id.tv_paper_doing_question_seq);
		// nextSeq is a prefix such as "2/", matching labels like "2/3题", so the wait ends when the
		// screen has moved on.
		Host.waitUntil("question " + nextSeq, () -> seq.getText().toString().startsWith(nextSeq));
	}

	/** Answers a paper's one objective question, then goes on to the self-evaluation. */
	static PaperSelfEvaluate selfEvaluation(PaperDoing doing, String choice) throws Exception {
		pick(doing, R.id.wv_paper_doing_question_content, choice);
		Button submit = (Button) doing.findViewById(R.id.btn_paper_doing_submit);
		// The submit button reads "进入自评" once the objective part is complete, and only then does
		// it lead to self-evaluation.
		Host.waitUntil("the objective part answered", () -> "进入自评".equals(submit.getText().toString()));
		return submit(doing, R.id.btn_paper_doing_submit);
	}

	static <T extends Activity> T submit(Activity screen, int buttonId) {
		screen.findViewById(buttonId).performClick();
		// The caller's variable fixes the returned activity type. A wrong expectation fails with a
		// ClassCastException at the assignment.
		return Host.start(Host.waitForStartedActivity(screen, 5000));
	}

	static String score(PaperViewReport report) {
		TextView score = (TextView) report.findViewById(R.id.tv_paper_view_report_score);
		// The score text is empty until the report has loaded.
		Host.waitUntil("the score", () -> score.length() > 0);
		return score.getText().toString();
	}

	@Test
	public void aGradesPapersListInTheOrderAsked() {
		EseMainActivity ese = CourseListTest.enter("teacher01");
		// Tab 2 of the main screen is itself a tab activity, and its tab 2 lists one grade's
		// papers. Titles are read from position 1 to count-2, skipping the first and last
		// positions.
		ese.getTabHost().setCurrentTab(2);
		Host.idleFor(50);
		android.app.TabActivity etest = Host.currentTab(ese);
		etest.getTabHost().setCurrentTab(2);
		Host.idleFor(50);
		ListView list = (ListView) Host.currentTab(etest).findViewById(R.id.lv_papers);
		Host.waitUntil("the papers", () -> list.getAdapter() != null);
		List<String> titles = new ArrayList<String>();
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
			titles.add(((Paper) list.getAdapter().getItem(i)).getTitle());
		}
		assertEquals(List.of("百分数应用题", "六年级数学单元测评", "比和比例小测", "分数乘整数课后测试"), titles);
	}

	@Test
	public void beginningAPaperShowsItsFirstQuestion() {
		Host.loginToMainList("teacher01", "pass1234");
		PaperDoing doing = doing(601);

		// Paper 601 has three questions. Its first question is shown as "1/3题", and the submit
		// button counts all three as unanswered.
		assertEquals("1/3题", ((TextView) doing.findViewById(R.id.tv_paper_doing_question_seq)).getText().toString().trim());
		List<String> calls = pageCalls(doing, R.id.wv_paper_doing_question_content);
		// The whole call list is the failure message, so a miss shows what was actually loaded.
		assertTrue(calls.toString(), calls.contains("javascript:setQuestionContent(\"<b>1.(本小题5分)</b>3/4 × 2 = ?\")"));
		assertTrue(calls.contains("javascript:addChoice(\"A\",\"A.3/2\",0)"));
		assertEquals("3道未选", ((Button) doing.findViewById(R.id.btn_paper_doing_submit)).getText().toString());
	}

	@Test
	public void answeringAllAndSubmittingOpensTheReportWithTheKeysScoreAndOnlyWrongListsTheWrongOne() throws Exception {
		Host.loginToMainList("teacher01", "pass1234");
		PaperDoing doing = doing(601);
		// All three questions are answered A. The report gives 15 of 20, and the wrong-only view
		// lists only question 2, so A is wrong there alone.
		answer(doing, "A", "2/");
		answer(doing, "A", "3/");
		pick(doing, R.id.wv_paper_doing_question_content, "A");
		Button submit = (Button) doing.findViewById(R.id.btn_paper_doing_submit);
		Host.waitUntil("all answered", () -> "提交试卷".equals(submit.getText().toString()));

		PaperViewReport report = submit(doing, R.id.btn_paper_doing_submit);
		assertEquals("15(总分:20)", score(report));

		// The wrong-only button opens a second report. score(wrong) waits for it to load before
		// its spinner is read.
		report.findViewById(R.id.btn_quest_only_fault).performClick();
		PaperViewReport wrong = Host.start(Host.waitForStartedActivity(report, 5000));
		score(wrong);
		Spinner questions = (Spinner) wrong.findViewById(R.id.spinner_paper_view_report_questions_num);
		assertEquals(1, questions.getCount());
		assertEquals("第2题", questions.getAdapter().getItem(0));
	}

	@Test
	public void backFromASubmittedPapersReportItsIntroductionOffersTheReport() throws Exception {
		Host.loginToMainList("teacher01", "pass1234");
		PaperTabHostActivity paper = paper(601);
		PaperDoing doing = doing(paper);
		answer(doing, "A", "2/");
		answer(doing, "B", "3/");
		pick(doing, R.id.wv_paper_doing_question_content, "A");
		Button submit = (Button) doing.findViewById(R.id.btn_paper_doing_submit);
		Host.waitUntil("all answered", () -> "提交试卷".equals(submit.getText().toString()));
		score(submit(doing, R.id.btn_paper_doing_submit));

		// Back must return to the same introduction, which reloads the record and now offers the
		// report.
		assertEquals(paper, Host.back());
		Button button = (Button) Host.currentTab(paper).findViewById(R.id.btn_do);
		Host.waitUntil("查看报告", () -> "查看报告".equals(button.getText().toString()));
	}

	@Test
	public void aPaperWithSubjectiveQuestionsGoesToSelfEvaluationAndItsScoresCount() throws Exception {
		Host.loginToMainList("teacher01", "pass1234");
		PaperDoing doing = doing(602);
		// Paper 602 has one objective question, and self-evaluation starts at question 2. That
		// view registers no "MainActivity" interface, so scores go through DealJsReturnValues. The
		// scores 8 and 15 give a total of 33 of 40, which leaves 10 from the objective answer B.
		PaperSelfEvaluate evaluate = selfEvaluation(doing, "B");
		TextView seq = (TextView) evaluate.findViewById(R.id.tv_paper_self_evaluate_question_seq);
		Host.waitUntil("the first subjective question", () -> seq.getText().toString().startsWith("2/"));
		assertNull(shadowOf((WebView) evaluate.findViewById(R.id.wv_paper_self_evaluate_question_content)).getJavascriptInterface("MainActivity"));
		pick(evaluate, R.id.wv_paper_self_evaluate_question_content, "8");
		Host.waitUntil("the second subjective question", () -> seq.getText().toString().startsWith("3/"));
		pick(evaluate, R.id.wv_paper_self_evaluate_question_content, "15");
		Button done = (Button) evaluate.findViewById(R.id.btn_paper_self_evaluate_submit);
		Host.waitUntil("all scored", () -> "提交试卷".equals(done.getText().toString()));

		assertEquals("33(总分:40)", score(submit(evaluate, R.id.btn_paper_self_evaluate_submit)));
	}

	@Test
	public void selfEvaluationGoesOnAtTheFirstUngradedQuestionPastAnObjectiveOne() throws Exception {
		Host.loginToMainList("teacher01", "pass1234");
		PaperTabHostActivity paper = paper(606);
		PaperDoing doing = doing(paper);
		PaperSelfEvaluate evaluate = selfEvaluation(doing, "B");
		TextView seq = (TextView) evaluate.findViewById(R.id.tv_paper_self_evaluate_question_seq);
		Host.waitUntil("the first question", () -> seq.getText().toString().startsWith("1/"));
		// On paper 606, scoring question 1 jumps to question 3 and passes over the objective
		// question 2. Re-entering through "进入自评" must resume at 3/3, the first question still
		// ungraded.
		pick(evaluate, R.id.wv_paper_self_evaluate_question_content, "8");
		Host.waitUntil("the third question", () -> seq.getText().toString().startsWith("3/"));
		Host.back();

		PaperSelfEvaluate again = begin(paper, "进入自评");
		TextView seqAgain = (TextView) again.findViewById(R.id.tv_paper_self_evaluate_question_seq);
		Host.waitUntil("the third question again", () -> seqAgain.getText().toString().startsWith("3/3"));
	}

	@Test
	public void aPaperWhoseTimeRanOutIsSubmittedOnceThoughTheUserLeavesAndComesBack() throws Exception {
		Host.loginToMainList("teacher01", "pass1234");
		PaperTabHostActivity paper = paper(601);
		PaperDoing doing = doing(paper);
		answer(doing, "A", "2/");
		Host.back();
		// The stored record of 80012345 for paper 601 gets remainTime 2 before the paper is
		// continued. The 3-second idle below is expected to run that time out and raise the "提示"
		// dialog.
		SchoolServer.start().papers.record(80012345L, 601).remainTime = 2;
		started(begin(paper, "继续测评"));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Host.waitForDialog("提示");
		Host.homeAndBack();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		// After going home and back and idling again, exactly one "提示" alert may have been shown.
		// A second one would mean the time-out was handled twice.
		long timeouts = ShadowDialog.getShownDialogs().stream()
				.filter(d -> d instanceof AlertDialog && "提示".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))).count();
		assertEquals(1, timeouts);
	}

	@Test
	public void aPapersIntroductionCountsTheQuestionsOfAOneSectionStructure() {
		Host.loginToMainList("teacher01", "pass1234");
		// One scripted reply gives a structure with only qNum, a single section. The introduction
		// must still count the questions as "共计3道" in item 1.
		SchoolServer.start().answerNextCall(PAPERS + "paper/info.do", "{\"_rc\":\"success\",\"paperPreviewInfo\":{\"paper_info\":"
				+ "{\"pid\":601,\"title\":\"分数乘整数课后测试\",\"structure\":{\"qNum\":3},\"pscore\":20},\"done_users_num\":35,\"paper_record\":null}}");
		ListView intro = (ListView) Host.currentTab(paper(601)).findViewById(R.id.lv_introduce);
		Host.waitUntil("the introduction", () -> intro.getAdapter() != null);

		assertEquals("共计3道", ((java.util.Map<?, ?>) intro.getAdapter().getItem(1)).get("content"));
	}

	@Test
	public void aGradeWithoutPapersShowsNoneOfTheGradeBefore() {
		EseMainActivity ese = CourseListTest.enter("teacher01");
		ese.getTabHost().setCurrentTab(2);
		Host.idleFor(50);
		android.app.TabActivity etest = Host.currentTab(ese);
		ListView list = (ListView) Host.currentTab(etest).findViewById(R.id.lv_papers);
		Host.waitUntil("the papers", () -> list.getAdapter() != null);

		((Spinner) etest.findViewById(R.id.spinner_select_grade)).setSelection(0);
		Host.waitForToast(etest.getString(R.string.str_no_paper));

		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void theRecommendedPapersOfGradesThreeAndFourStayOnReturn() {
		EseMainActivity ese = CourseListTest.enter("teacher01");
		RecommendTabHostActivity recommend = Host.currentTab(ese);
		recommend.getTabHost().setCurrentTab(2);
		Host.idleFor(50);
		Activity recommended = Host.currentTab(recommend);
		ListView list = (ListView) recommended.findViewById(R.id.lv_papers);
		((Spinner) recommend.findViewById(R.id.spinner_select_grade)).setSelection(5);
		Host.waitUntil("the papers of grades 3 and 4", () -> list.getAdapter() != null
				&& list.getAdapter().getCount() == 3 && ((Paper) list.getAdapter().getItem(1)).getPid() == 605);
		// The call count taken before opening a paper must be unchanged after coming back, which
		// proves the list was not reloaded.
		int loads = SchoolServer.start().calls(PAPERS + "paper/recommend.do");

		Host.clickItem(list, 1);
		Host.start(Host.waitForStartedActivity(recommended, 5000));
		Host.back();

		assertEquals(loads, SchoolServer.start().calls(PAPERS + "paper/recommend.do"));
		assertEquals(605, ((Paper) list.getAdapter().getItem(1)).getPid());
	}

	@Test
	public void aFailedPullForMorePapersOrCommentsCanBeTriedAgain() throws Exception {
		// With one item per page, beginning papers 603 and 601 and backing out of each leaves two
		// unfinished records. The unfinished list therefore has a second page to pull.
		Data.testPageSize = 1;
		try {
			EseMainActivity ese = CourseListTest.enter("teacher01");
			for (int pid : new int[] {603, 601}) {
				doing(pid);
				Host.back();
				Host.back();
			}
			ese.getTabHost().setCurrentTab(2);
			Host.idleFor(50);
			// The main screen's current tab is itself a TabActivity, so its own current tab is the
			// grade list.
			Activity grade = Host.currentTab((android.app.TabActivity) Host.currentTab(ese));
			Host.waitUntil("the papers", () -> ((ListView) grade.findViewById(R.id.lv_papers)).getAdapter() != null);
			Host.pullFailsThenLoadsMore(grade, R.id.lv_papers, PAPERS + "paper/gradelist.do");

			ese.getTabHost().setCurrentTab(0);
			Host.idleFor(50);
			RecommendTabHostActivity recommend = Host.currentTab(ese);
			recommend.getTabHost().setCurrentTab(2);
			Host.idleFor(50);
			Activity recommended = Host.currentTab(recommend);
			Host.waitUntil("the papers", () -> ((ListView) recommended.findViewById(R.id.lv_papers)).getAdapter() != null);
			Host.pullFailsThenLoadsMore(recommended, R.id.lv_papers, PAPERS + "paper/recommend.do");

			MyTestPapersTabHostActivity mine = CourseListTest.openMore(ese, "我的测评");
			mine.getTabHost().setCurrentTab(1);
			Host.idleFor(50);
			Activity unfinished = Host.currentTab(mine);
			Host.waitUntil("the papers", () -> ((ListView) unfinished.findViewById(R.id.lv_papers)).getAdapter() != null);
			Host.pullFailsThenLoadsMore(unfinished, R.id.lv_papers, PAPERS + "paper/mine.do");

			PaperTabHostActivity paper = paper(601);
			paper.getTabHost().setCurrentTab(1);
			Host.idleFor(50);
			Activity comments = Host.currentTab(paper);
			Host.waitUntil("the comments", () -> ((ListView) comments.findViewById(R.id.lv_comment)).getAdapter() != null);
			Host.pullFailsThenLoadsMore(comments, R.id.lv_comment, PAPERS + "paper/comments.do");
		} finally {
			Data.testPageSize = 0;
		}
	}

	@Test
	public void aCommentCanBePostedAfterTheCommentsFailedToLoad() {
		Host.loginToMainList("parent01", "pass1234");
		// Only the first comments load fails. Posting must still work, and the new comment lands
		// at position 1.
		SchoolServer.start().failNextCall(PAPERS + "paper/comments.do");
		PaperTabHostActivity paper = paper(603);
		paper.getTabHost().setCurrentTab(1);
		Host.idleFor(50);
		Activity comments = Host.currentTab(paper);
		Host.waitForToast(comments.getString(R.string.http_response_data_exception));

		((EditText) comments.findViewById(R.id.et_comment_content)).setText("比例的题目再多一些就好了。");
		comments.findViewById(R.id.btn_submit).performClick();
		Host.waitForToast(comments.getString(R.string.http_submit_success));

		ListView list = (ListView) comments.findViewById(R.id.lv_comment);
		assertEquals("比例的题目再多一些就好了。", ((Comment) list.getAdapter().getItem(1)).getContent());
	}

	@Test
	public void anUnfinishedPaperListsUnderUnfinishedAndContinuesWhereItStopped() throws Exception {
		EseMainActivity ese = CourseListTest.enter("teacher01");
		PaperDoing doing = doing(601);
		answer(doing, "A", "2/");
		// finish() leaves the paper with one answer recorded. The unfinished list must show it,
		// and continuing it must resume at question 2 of 3.
		doing.finish();

		MyTestPapersTabHostActivity mine = CourseListTest.openMore(ese, "我的测评");
		mine.getTabHost().setCurrentTab(1);
		Host.idleFor(50);
		Activity unfinished = Host.currentTab(mine);
		ListView list = (ListView) unfinished.findViewById(R.id.lv_papers);
		Host.waitUntil("the unfinished papers", () -> list.getAdapter() != null);
		assertEquals("分数乘整数课后测试", ((Paper) list.getAdapter().getItem(1)).getTitle());
		Host.clickItem(list, 1);
		PaperTabHostActivity paper = Host.start(Host.waitForStartedActivity(unfinished, 5000));

		PaperDoing again = begin(paper, "继续测评");
		TextView seq = (TextView) again.findViewById(R.id.tv_paper_doing_question_seq);
		Host.waitUntil("the second question", () -> seq.getText().toString().startsWith("2/3"));
	}

	@Test
	public void aPostedCommentShows() {
		Host.loginToMainList("parent01", "pass1234");
		PaperTabHostActivity paper = paper(601);
		paper.getTabHost().setCurrentTab(1);
		Host.idleFor(50);
		Activity comments = Host.currentTab(paper);
		ListView list = (ListView) comments.findViewById(R.id.lv_comment);
		Host.waitUntil("the comments", () -> list.getAdapter() != null);
		((EditText) comments.findViewById(R.id.et_comment_content)).setText("第二题要注意审题。");
		comments.findViewById(R.id.btn_submit).performClick();
		Host.waitForToast(comments.getString(R.string.http_submit_success));

		// The posted comment appears at the top, position 1, with the nickname of the account that
		// posted it.
		assertEquals("第二题要注意审题。", ((Comment) list.getAdapter().getItem(1)).getContent());
		assertEquals("李建国", ((Comment) list.getAdapter().getItem(1)).getNickName());
	}

	@Test
	public void submittingWithUnansweredQuestionsListsThem() throws Exception {
		Host.loginToMainList("teacher01", "pass1234");
		PaperDoing doing = doing(601);
		answer(doing, "A", "2/");
		// Submitting with questions 2 and 3 unanswered opens a dialog listing them. Its message is
		// matched exactly, spacing and trailing comma included.
		doing.findViewById(R.id.btn_paper_doing_submit).performClick();

		assertEquals("第 2,  3, 题", String.valueOf(shadowOf(Host.waitForDialog("您还有以下试题未选")).getMessage()));
	}
}
