/*
 * Tests of the search tab, the search page, the More tab and the personal page, each entering the
 * main screen through CourseListTest.enter. search types a keyword and taps the search button.
 * results waits for a result list and reads its titles, skipping the first and last rows.
 * firstWord reads the left word of the first row of a two-word-per-row list. Paging tests set
 * Data.testPageSize to 1 so that every page holds one item, and they put it back to 0 in finally.
 * The @After method clears the server's login settings, so a grade saved by one test does not
 * reach the next.
 */
package cn.quavora.android.ese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import cn.quavora.android.R;
import cn.quavora.android.entity.Course;
import cn.quavora.android.entity.Paper;
import cn.quavora.android.ese.main.MyEseActivity;
import cn.quavora.android.ese.main.RecommendTabHostActivity;
import cn.quavora.android.ese.paper.MyTestPapersTabHostActivity;
import cn.quavora.android.ese.question.OfficalQuestChildKpointActivity;
import cn.quavora.android.ese.question.OfficalQuestRootKpointActivity;
import cn.quavora.android.ese.search.SearchPreActivity;
import cn.quavora.android.ese.search.ShowSearchResultActivity;
import cn.quavora.android.ese.video.MyCourseTabHostActivity;
import cn.quavora.android.ese.video.ShowTeachersActivity;
import cn.quavora.android.host.Host;
import cn.quavora.android.utils.UserSession;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import schoolserver.Data;
import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class SearchAndMoreTest {

	@After
	public void gradesAreAsInTheData() {
		SchoolServer.start().login.clearSettings();
	}

	static ShowSearchResultActivity searchTab(EseMainActivity ese) {
		// Tab 3 of the main TabHost holds the search activity; the idle lets that activity be
		// created before currentTab reads it.
		ese.getTabHost().setCurrentTab(3);
		Host.idleFor(50);
		return Host.currentTab(ese);
	}

	static void search(Activity screen, String keyword) {
		EditText box = (EditText) screen.findViewById(R.id.et_search_content);
		box.setText(keyword);
		box.requestFocus();
		screen.findViewById(R.id.btn_search).performClick();
	}

	/** The rows of a result list, once it has loaded. */
	static List<String> results(Activity screen, int listId) {
		ListView list = (ListView) screen.findViewById(listId);
		// More than two rows means at least one result besides the fixed first and last rows.
		Host.waitUntil("the results", () -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		List<String> rows = new ArrayList<String>();
		// Reads rows 1 to count-2; for example, with 5 rows it reads rows 1, 2 and 3. An item that
		// is neither a Course nor a Paper throws ClassCastException.
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
			Object item = list.getAdapter().getItem(i);
			rows.add(item instanceof Course ? ((Course) item).getName() : ((Paper) item).getTitle());
		}
		return rows;
	}

	static String firstWord(ListView twoPerRow) {
		Host.waitUntil("the words", () -> twoPerRow.getAdapter() != null && twoPerRow.getAdapter().getCount() > 0);
		// Each adapter row holds two words; tv_left of row 0 is the first word in the list.
		return ((TextView) twoPerRow.getAdapter().getView(0, null, twoPerRow).findViewById(R.id.tv_left)).getText().toString();
	}

	@Test
	public void searchingListsMatchingCoursesAndPapersAndIsFirstInTheHistory() {
		ShowSearchResultActivity search = searchTab(CourseListTest.enter("teacher01"));
		search(search, "分数");

		assertEquals(List.of("六年级数学：分数乘法", "六年级数学：分数除法", "六年级数学：百分数"), results(search, R.id.lv_search_courses));
		((android.widget.TabHost) search.findViewById(R.id.tabhost)).setCurrentTab(2);
		assertEquals(List.of("分数乘整数课后测试", "百分数应用题"), results(search, R.id.lv_search_papers));

		// The arrow opens the search history list, whose newest word must be the last keyword
		// searched.
		search.findViewById(R.id.btArrow).performClick();
		assertEquals("分数", firstWord((ListView) search.findViewById(R.id.lv_search_history)));
	}

	@Test
	public void aSearchWithoutResultsShowsNoneOfTheSearchBefore() {
		ShowSearchResultActivity search = searchTab(CourseListTest.enter("teacher01"));
		search(search, "分数");
		results(search, R.id.lv_search_courses);

		search(search, "天文望远镜");
		Host.waitForToast(search.getString(R.string.str_course_list_have_no_data));
		// After a search with no results the course adapter holds only its two fixed rows, so the
		// earlier search's courses are gone.
		assertEquals(2, ((ListView) search.findViewById(R.id.lv_search_courses)).getAdapter().getCount());
	}

	@Test
	public void aTabChosenWhileAnotherLoadsMoreGetsItsOwnResults() {
		Data.testPageSize = 1;
		try {
			ShowSearchResultActivity search = searchTab(CourseListTest.enter("teacher01"));
			search(search, "分数");
			// With page size 1 the first page gives one course.
			assertEquals(1, results(search, R.id.lv_search_courses).size());
			// The first pull for more fails, and the next pull loads the second page, one more
			// course.
			Host.pullFailsThenLoadsMore(search, R.id.lv_search_courses, "course.example/client/search/video.do");
			assertEquals(2, results(search, R.id.lv_search_courses).size());

			// The footer tap starts the load of the third page with its task held back. Meanwhile
			// the tab changes to papers, and only then does the task run. The courses must still
			// gain their third row, and the paper tab must get its own result.
			Host.whileTasksWait(() -> search.findViewById(R.id.rl_footerContent).performClick(),
					() -> ((android.widget.TabHost) search.findViewById(R.id.tabhost)).setCurrentTab(2));
			Host.waitUntil("the third course", () -> results(search, R.id.lv_search_courses).size() == 3);
			assertEquals(List.of("分数乘整数课后测试"), results(search, R.id.lv_search_papers));
		} finally {
			Data.testPageSize = 0;
		}
	}

	@Test
	public void aPullAfterASearchsFirstPageFailedLoadsThatPageAndThenMore() {
		Data.testPageSize = 1;
		try {
			ShowSearchResultActivity search = searchTab(CourseListTest.enter("teacher01"));
			search(search, "分数");
			results(search, R.id.lv_search_courses);
			ListView courses = (ListView) search.findViewById(R.id.lv_search_courses);
			// Keeps the adapter object so that a replacement adapter can be detected below.
			Object before = courses.getAdapter();
			// Makes the repeated search's first page fail, which shows the data error toast.
			SchoolServer.start().failNextCall("course.example/client/search/video.do");
			search(search, "分数");
			Host.waitForToast(search.getString(R.string.http_response_data_exception));

			// A footer tap after a failed first page must load page one again, seen as a new
			// adapter holding the single first course.
			search.findViewById(R.id.rl_footerContent).performClick();
			Host.waitUntil("the first page again", () -> courses.getAdapter() != before);
			assertEquals(List.of("六年级数学：分数乘法"), results(search, R.id.lv_search_courses));
			search.findViewById(R.id.rl_footerContent).performClick();
			Host.waitUntil("the second course", () -> results(search, R.id.lv_search_courses).size() == 2);
		} finally {
			Data.testPageSize = 0;
		}
	}

	@Test
	public void tappingAHotWordSearchesIt() {
		ShowSearchResultActivity search = searchTab(CourseListTest.enter("parent01"));
		ListView hotWords = (ListView) search.findViewById(R.id.lv_hot_words);
		String word = firstWord(hotWords);
		// The box has focus when the word is tapped, as when the user is typing there.
		search.findViewById(R.id.et_search_content).requestFocus();
		hotWords.getAdapter().getView(0, null, hotWords).findViewById(R.id.tv_left).performClick();

		assertEquals(word, ((EditText) search.findViewById(R.id.et_search_content)).getText().toString());
		for (String course : results(search, R.id.lv_search_courses)) {
			// The course name is passed as the message, so a failure shows which course lacks the
			// word.
			assertTrue(course, course.contains(word));
		}
	}

	@Test
	public void anEmptyKeywordIsRefused() {
		ShowSearchResultActivity search = searchTab(CourseListTest.enter("parent01"));
		// A keyword of spaces only is refused with the search hint as a toast.
		search(search, "  ");

		Host.waitForToast(search.getString(R.string.search_hint));
	}

	@Test
	public void theSearchPageOpensTheResultsForItsKeyword() {
		CourseListTest.enter("teacher01");
		// Built directly, the search page is not on Host's stack; the result screen it starts is
		// shown through Host.start.
		SearchPreActivity pre = Robolectric.buildActivity(SearchPreActivity.class).setup().get();
		search(pre, "圆");

		ShowSearchResultActivity results = Host.start(Host.waitForStartedActivity(pre, 5000));
		assertEquals(List.of("六年级数学：圆的认识", "六年级数学：圆的面积"), results(results, R.id.lv_search_courses));
	}

	@Test
	public void eachRowOfMoreOpensItsScreen() {
		EseMainActivity ese = CourseListTest.enter("teacher01");
		// Tab 4 of the main TabHost holds the More activity.
		ese.getTabHost().setCurrentTab(4);
		Host.idleFor(50);
		Activity more = Host.currentTab(ese);
		List<String> opened = new ArrayList<String>();
		// Walks both tables in order and taps only rows that have a title view.
		// waitForStartedActivity takes each started Intent off Robolectric's record, so every tap
		// is matched with its own Intent.
		for (int id : new int[] {R.id.tl_my_ese, R.id.tl_ese}) {
			TableLayout table = (TableLayout) more.findViewById(id);
			for (int i = 0; i < table.getChildCount(); i++) {
				if (table.getChildAt(i).findViewById(R.id.tv_more_func_title) != null) {
					table.getChildAt(i).performClick();
					opened.add(Host.waitForStartedActivity(more, 5000).getComponent().getClassName());
				}
			}
		}
		assertEquals(List.of(MyEseActivity.class.getName(), MyCourseTabHostActivity.class.getName(),
				MyTestPapersTabHostActivity.class.getName(), OfficalQuestChildKpointActivity.class.getName(),
				OfficalQuestRootKpointActivity.class.getName(), ShowTeachersActivity.class.getName()), opened);
	}

	@Test
	public void myEseShowsTheUsersNameAndStudyTime() {
		// Clearing the server's records makes the study time count only what this test does.
		SchoolServer.start().papers.clearRecords();
		EseMainActivity ese = CourseListTest.enter("teacher01");
		PaperTest.doing(603);
		// Advances the looper clock by 125 seconds while the paper is open. The expected text
		// shows 2 minutes, so 125 seconds are counted down to whole minutes: 125 / 60 = 2.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(125));

		MyEseActivity me = CourseListTest.openMore(ese, "我的众享");
		TextView total = (TextView) me.findViewById(R.id.tv_study_time_all);
		Host.waitUntil("the study time", () -> total.length() > 0);
		// The nickname must be the one this account has in the server's data.
		assertEquals("王芳", ((TextView) me.findViewById(R.id.tv_nickname)).getText().toString());
		assertEquals("累积学习时长：2分钟", total.getText().toString());
	}

	@Test
	public void savingANewGradeChangesTheGradeTheListsUse() {
		EseMainActivity ese = CourseListTest.enter("teacher01");
		MyEseActivity me = CourseListTest.openMore(ese, "我的众享");
		me.findViewById(R.id.iv_set).performClick();
		Dialog settings = ShadowDialog.getLatestDialog();
		((Spinner) settings.findViewById(R.id.sp_grade)).setSelection(4);
		Host.idleFor(50);
		settings.findViewById(R.id.btn_confirm).performClick();
		Host.waitForToast(me.getString(R.string.str_my_ese_save_success));
		assertEquals(5, UserSession.userAccount.getGradeId());

		// A freshly started main screen must read the saved grade into the recommend tab's grade
		// spinner.
		EseMainActivity again = Host.start(new Intent(me, EseMainActivity.class));
		RecommendTabHostActivity recommend = Host.currentTab(again);
		assertEquals("五年级", ((Spinner) recommend.findViewById(R.id.spinner_select_grade)).getSelectedItem());
		// Entering again as the same user must still give grade 5, so the grade does not live only
		// in the session object that was set before.
		CourseListTest.enter("teacher01");
		assertEquals(5, UserSession.userAccount.getGradeId());
	}
}
