/*
 * Robolectric tests of the online-course screens after a real login. enter reaches EseMainActivity
 * through the main list's third tab, titles reads a course list's names once it has loaded, and
 * openMore clicks a named row on the fifth tab. The tests cover recommended and grade course
 * lists, paging and retrying a failed pull, the teacher list, bought courses, a knowledge map and
 * the back key. SchoolServer.start().calls(path) is read as a request count, to check that screens
 * do not reload.
 */
package cn.quavora.android.ese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import cn.quavora.android.R;
import cn.quavora.android.entity.Course;
import cn.quavora.android.host.Host;
import cn.quavora.android.main.ConMainFunctionsListActivity;
import cn.quavora.android.ese.main.GradeCourseTabHostActivity;
import cn.quavora.android.ese.main.RecommendTabHostActivity;
import cn.quavora.android.ese.video.MyCourseTabHostActivity;
import cn.quavora.android.ese.video.ShowCourseListActivity;
import cn.quavora.android.ese.video.ShowKnowledgeMapActivity;
import cn.quavora.android.ese.video.ShowTeachersActivity;
import cn.quavora.android.ese.video.TeachersTabHostActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import schoolserver.Data;
import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class CourseListTest {

	/** Logs in, taps the main list's "在线课程" tab and opens the online-study screen it leads to. */
	public static EseMainActivity enter(String username) {
		// Index 2 is the 在线课程 tab. Its EseMiddleActivity only launches EseMainActivity, so the
		// intent it starts is run as the screen under test.
		TabActivity main = (TabActivity) Host.loginToMainList(username, "pass1234");
		main.getTabHost().setCurrentTab(2);
		Host.idleFor(50);
		Activity middle = Host.currentTab(main);
		assertTrue(middle instanceof EseMiddleActivity);
		return Host.start(Host.waitForStartedActivity(middle, 5000));
	}

	/** The titles a course list shows, once its first page has loaded. */
	public static List<String> titles(Activity courseList) {
		ListView list = (ListView) courseList.findViewById(R.id.lv_video_course_list);
		// The count must exceed 2 because the adapter count includes the list's header and
		// load-more footer. The loop skips index 0 and the last index for the same reason; three
		// courses give a count of 5 and read indexes 1 to 3.
		Host.waitUntil("the courses", () -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		List<String> titles = new ArrayList<String>();
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
			titles.add(((Course) list.getAdapter().getItem(i)).getName());
		}
		return titles;
	}

	/** Opens a row of the 更多 tab. */
	public static <T extends Activity> T openMore(EseMainActivity ese, String row) {
		ese.getTabHost().setCurrentTab(4);
		Host.idleFor(50);
		Activity more = Host.currentTab(ese);
		// Searches tl_my_ese first and then tl_ese, matching the row title text exactly. A name
		// found in neither fails the test.
		for (int id : new int[] {R.id.tl_my_ese, R.id.tl_ese}) {
			TableLayout table = (TableLayout) more.findViewById(id);
			for (int i = 0; i < table.getChildCount(); i++) {
				// Rows without a title view are skipped.
				TextView title = (TextView) table.getChildAt(i).findViewById(R.id.tv_more_func_title);
				if (title != null && row.equals(title.getText().toString())) {
					table.getChildAt(i).performClick();
					return Host.start(Host.waitForStartedActivity(more, 5000));
				}
			}
		}
		throw new AssertionError("no row " + row);
	}

	@Test
	public void enteringShowsTheRecommendedCoursesOfTheAccountsGradeAndAnotherGradeReloadsThem() {
		EseMainActivity ese = enter("teacher01");
		RecommendTabHostActivity recommend = Host.currentTab(ese);
		ShowCourseListActivity courses = Host.currentTab(recommend);
		// The account's default grade gives these three courses in this order, and the no-data
		// toast must not have appeared.
		assertEquals(List.of("六年级数学：分数乘法", "六年级数学：比和比例", "六年级数学：圆的认识"), titles(courses));
		assertFalse(ShadowToast.showedToast(courses.getString(R.string.str_course_list_have_no_data)));

		((Spinner) recommend.findViewById(R.id.spinner_select_grade)).setSelection(4);
		// Spinner position 4 is the fifth grade here. The list reloads after a delay, so the test
		// waits for the first title to change before comparing.
		Host.waitUntil("the fifth grade's courses", () -> titles(courses).get(0).startsWith("五年级"));
		assertEquals(List.of("五年级语文：古诗词鉴赏", "五年级语文：阅读理解", "五年级语文：作文入门"), titles(courses));
	}

	@Test
	public void screensShownAgainAfterTheSavedGradeWasClearedKeepTheirGrade() {
		EseMainActivity ese = enter("teacher01");
		RecommendTabHostActivity recommend = Host.currentTab(ese);
		recommend.getTabHost().setCurrentTab(2);
		Host.idleFor(50);
		ListView papers = (ListView) Host.currentTab(recommend).findViewById(R.id.lv_papers);
		Host.waitUntil("the recommended papers", () -> papers.getAdapter() != null);
		ese.getTabHost().setCurrentTab(1);
		Host.idleFor(50);
		// Opens the grade tab and waits for its course list, so its request is made before the
		// counts are taken.
		titles(Host.currentTab((TabActivity) Host.currentTab(ese)));
		// Counts are taken after every screen has loaded once. They must not rise later, which
		// shows that no screen reloads.
		int loads = SchoolServer.start().calls("etest.example/ajax/paper/recommend.do");
		int courseLoads = SchoolServer.start().calls("course.example/client/course/recommend.do");

		// -1 stands for returning the recommend host to its first inner tab instead of changing an
		// outer tab.
		for (int tab : new int[] {1, 2, 0, -1}) {
			if (tab < 0) {
				recommend.getTabHost().setCurrentTab(0);
			} else {
				ese.getTabHost().setCurrentTab(tab);
			}
			Host.idleFor(50);
			// as an online-study screen that closes leaves it
			ese.getSharedPreferences("MAP_SHARE_SPINNER_TAG", 0).edit().putString("MAP_SHARE_SPINNER_GRADEID", "").commit();
			// After the saved grade is emptied, going home and back must still show position 3, so
			// each screen keeps the grade it already had.
			Host.homeAndBack();
			assertEquals(3, ((Spinner) Host.currentTab(ese).findViewById(R.id.spinner_select_grade)).getSelectedItemPosition());
		}

		assertEquals(loads, SchoolServer.start().calls("etest.example/ajax/paper/recommend.do"));
		assertEquals(courseLoads, SchoolServer.start().calls("course.example/client/course/recommend.do"));
	}

	@Test
	public void theCheapestOrderListsTheCheapestFirstAndPullingUpLoadsPageTwo() {
		EseMainActivity ese = enter("teacher01");
		ese.getTabHost().setCurrentTab(1);
		Host.idleFor(50);
		GradeCourseTabHostActivity grade = Host.currentTab(ese);
		ShowCourseListActivity byDefault = Host.currentTab(grade);
		// The first page holds 5 courses; clicking the footer loads page two, which brings the
		// total to 7.
		assertEquals(5, titles(byDefault).size());
		byDefault.findViewById(R.id.rl_footerContent).performClick();
		Host.waitUntil("page two", () -> titles(byDefault).size() == 7);

		// Inner tab 3 is the cheapest-first order; the expected list is its first page in
		// ascending price.
		grade.getTabHost().setCurrentTab(3);
		Host.idleFor(50);
		List<String> cheapest = titles(Host.currentTab(grade));
		assertEquals(List.of("六年级数学：圆的认识", "六年级数学：比和比例", "六年级数学：百分数", "六年级数学：分数乘法",
				"六年级数学：圆的面积"), cheapest);
	}

	@Test
	public void aFailedPullForMoreCoursesSeriesOrTeachersCanBeTriedAgain() {
		// A page size of 1 makes each list show one item, so a pull has more to load. It is
		// restored to 0 in finally so later tests do not inherit it.
		Data.testPageSize = 1;
		try {
			EseMainActivity ese = enter("teacher01");
			RecommendTabHostActivity recommend = Host.currentTab(ese);
			ShowCourseListActivity courses = Host.currentTab(recommend);
			assertEquals(1, titles(courses).size());
			// Repeated for the course, series and teacher lists, each with its own request path.
			Host.pullFailsThenLoadsMore(courses, R.id.lv_video_course_list, "course.example/client/course/recommend.do");

			recommend.getTabHost().setCurrentTab(1);
			Host.idleFor(50);
			Activity series = Host.currentTab(recommend);
			Host.waitUntil("the series", () -> ((ListView) series.findViewById(R.id.lv_video_series)).getAdapter() != null);
			Host.pullFailsThenLoadsMore(series, R.id.lv_video_series, "course.example/client/series/recommend.do");

			ShowTeachersActivity teachers = openMore(ese, "众享教师");
			Host.waitUntil("the teachers", () -> ((ListView) teachers.findViewById(R.id.lv_video_teachers)).getAdapter() != null);
			Host.pullFailsThenLoadsMore(teachers, R.id.lv_video_teachers, "course.example/client/teacher/list.do");
		} finally {
			Data.testPageSize = 0;
		}
	}

	@Test
	public void theTeacherListOpensATeachersScreen() {
		ShowTeachersActivity teachers = openMore(enter("parent01"), "众享教师");
		ListView list = (ListView) teachers.findViewById(R.id.lv_video_teachers);
		Host.waitUntil("the teachers", () -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		Host.clickItem(list, 2);

		Intent teacher = Host.waitForStartedActivity(teachers, 5000);
		assertEquals(TeachersTabHostActivity.class.getName(), teacher.getComponent().getClassName());
		// The clicked row's teacher must be passed on as teacherId 2.
		assertEquals(2, teacher.getIntExtra("teacherId", 0));
	}

	@Test
	public void boughtCoursesAreEmptyUntilAPurchaseIsRecorded() {
		EseMainActivity ese = enter("parent01");
		MyCourseTabHostActivity mine = openMore(ese, "我的课程");
		// A parent account that has bought nothing gets the no-data toast.
		Host.waitForToast(mine.getString(R.string.str_course_list_have_no_data));

		// Records a purchase directly on the server data. Reopening the screen must fetch the list
		// again and show only that course.
		SchoolServer.start().courses.recordPurchase(80020001L, 202);
		MyCourseTabHostActivity again = openMore(ese, "我的课程");
		assertEquals(List.of("五年级语文：阅读理解"), titles(Host.currentTab(again)));
	}

	@Test
	public void aKnowledgeMapShowsItsFreeAndPaidCourses() {
		// The login only sets up the session. The map is started directly with modelId and title
		// extras instead of through the menus.
		Host.loginToMainList("teacher01", "pass1234");
		Bundle extras = new Bundle();
		extras.putString("modelId", "1");
		extras.putString("title", "分数与比（同步）");
		ShowKnowledgeMapActivity map = Robolectric.buildActivity(ShowKnowledgeMapActivity.class,
				new Intent().putExtras(extras)).setup().get();
		ListView free = (ListView) map.findViewById(R.id.lv_free);
		ListView paid = (ListView) map.findViewById(R.id.lv_not_free);
		Host.waitUntil("the courses", () -> free.getAdapter() != null && paid.getAdapter() != null);

		// One free and three paid courses are expected. getItem(0) returns a Course, so these
		// adapters add no header rows and the counts are item counts.
		assertEquals(1, free.getAdapter().getCount());
		assertEquals(3, paid.getAdapter().getCount());
		assertEquals("六年级数学：圆的认识", ((Course) free.getAdapter().getItem(0)).getName());
	}

	@Test
	public void backReturnsToTheMainList() {
		EseMainActivity ese = enter("parent01");
		// Back on the online-study screen must start the main list again.
		ese.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

		assertEquals(ConMainFunctionsListActivity.class.getName(),
				Host.waitForStartedActivity(ese, 5000).getComponent().getClassName());
	}
}
