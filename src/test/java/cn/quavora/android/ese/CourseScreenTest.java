/*
 * Drives the course, series and teacher screens under Robolectric against SchoolServer data. Each
 * test signs in or enters the main screen, starts a tab host activity with the extras that screen
 * reads, and inspects the current tab's views once its adapter has loaded. The static helpers
 * build on one another: course starts the screen, catalog waits for the catalog's adapter, and
 * tapChild and children click or read its rows. Tests that change shared server state record it
 * directly on SchoolServer. Data.testPageSize is put back to 0 in a finally block so later tests
 * are not left with one-item pages.
 */
package cn.quavora.android.ese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.quavora.android.R;
import cn.quavora.android.entity.Comment;
import cn.quavora.android.host.Host;
import cn.quavora.android.ese.video.CourseTabHostActivity;
import cn.quavora.android.ese.video.MyCourseTabHostActivity;
import cn.quavora.android.ese.video.SeriesTabHostActivity;
import cn.quavora.android.ese.video.TeachersTabHostActivity;
import cn.quavora.android.ese.video.VideoPlayActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import schoolserver.Data;
import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class CourseScreenTest {

	/** Opens a course's screen as the course lists do. */
	static CourseTabHostActivity course(String id, String name) {
		// Both extras are strings, so a numeric id travels as text such as "101". The application
		// context is used because no activity launches the screen here.
		return Host.start(new Intent(RuntimeEnvironment.getApplication(), CourseTabHostActivity.class)
				.putExtra("courseId", id).putExtra("courseName", name));
	}

	/** The catalog of a course's screen, once it has loaded. */
	static ExpandableListView catalog(CourseTabHostActivity course) {
		// The catalog belongs to the activity of the current tab, not to the tab host, so the
		// lookup goes through Host.currentTab. Its adapter is set only after the load, which is
		// why the code waits for it.
		ExpandableListView catalog = (ExpandableListView) Host.currentTab(course).findViewById(R.id.elv_video_course_catalog);
		Host.waitUntil("the catalog", () -> catalog.getExpandableListAdapter() != null);
		return catalog;
	}

	/** Taps a row of a chapter of the catalog; gives the player Intent when one opens. */
	static Intent tapChild(ExpandableListView catalog, int group, int child) {
		ExpandableListAdapter adapter = catalog.getExpandableListAdapter();
		// The row is built through the adapter with no recycled view and then clicked. This runs
		// the same click handling a user tap on that child would.
		adapter.getChildView(group, child, false, null, catalog).performClick();
		Host.idleFor(50);
		// A tap may open a confirmation dialog before playback. If the latest dialog is still
		// showing, its positive button is pressed so the player can start.
		AlertDialog wifi = (AlertDialog) ShadowDialog.getLatestDialog();
		if (wifi != null && wifi.isShowing()) {
			wifi.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Host.idleFor(50);
		}
		// getNextStartedActivity gives null when the tap started nothing, which is how a locked
		// video shows up. It also consumes the intent, so a later call sees only newer starts.
		return shadowOf((Activity) catalog.getContext()).getNextStartedActivity();
	}

	/**
	 * Reads the textChild label of every row of one group, in adapter order.
	 */
	static List<String> children(ExpandableListView catalog, int group) {
		List<String> names = new ArrayList<String>();
		ExpandableListAdapter adapter = catalog.getExpandableListAdapter();
		for (int i = 0; i < adapter.getChildrenCount(group); i++) {
			names.add(((TextView) adapter.getChildView(group, i, false, null, catalog).findViewById(R.id.textChild)).getText().toString());
		}
		return names;
	}

	@Test
	public void aCoursesCatalogListsItsChapters() {
		Host.loginToMainList("teacher01", "pass1234");
		ExpandableListView catalog = catalog(course("101", "六年级数学：分数乘法"));

		// Course 101 has three chapters. The last one holds a single placeholder row.
		assertEquals(3, catalog.getExpandableListAdapter().getGroupCount());
		assertEquals(List.of("分数乘整数的意义", "分数乘整数例题", "课后测试"), children(catalog, 0));
		assertEquals(List.of("分数乘分数的计算", "约分的技巧", "作业详解"), children(catalog, 1));
		assertEquals(List.of("即将上线"), children(catalog, 2));
	}

	@Test
	public void aLockedVideoAsksForThePurchaseTheFirstOnePlaysAndAPurchaseOpensTheRest() {
		Host.loginToMainList("parent01", "pass1234");
		ExpandableListView catalog = catalog(course("101", "六年级数学：分数乘法"));

		// For this account the second video of chapter 0 is locked: the tap starts nothing and a
		// purchase toast appears. The first video still opens the player with id "10111".
		assertEquals(null, tapChild(catalog, 0, 1));
		Host.waitForToast("请先购买课程");
		Intent first = tapChild(catalog, 0, 0);
		assertEquals(VideoPlayActivity.class.getName(), first.getComponent().getClassName());
		assertEquals("10111", first.getStringExtra("videoId"));

		// The purchase is written straight to the server for 80020001 and course 101. A fresh
		// course screen is then started so its catalog reloads, and after that row (0,1) plays
		// "10112".
		SchoolServer.start().courses.recordPurchase(80020001L, 101);
		Intent second = tapChild(catalog(course("101", "六年级数学：分数乘法")), 0, 1);
		assertEquals("10112", second.getStringExtra("videoId"));
	}

	@Test
	public void aPostedCommentShowsOnceAtTheTopAndAnEmptyOneIsRefused() {
		Host.loginToMainList("teacher01", "pass1234");
		CourseTabHostActivity course = course("101", "六年级数学：分数乘法");
		// Tab 2 of a course screen holds the comments.
		course.getTabHost().setCurrentTab(2);
		Host.idleFor(50);
		Activity comments = Host.currentTab(course);
		ListView list = (ListView) comments.findViewById(R.id.lv_comment);
		EditText editor = (EditText) comments.findViewById(R.id.et_comment_content);

		// Whitespace-only text counts as empty, so the submit is refused with a toast.
		editor.setText("   ");
		comments.findViewById(R.id.btn_submit).performClick();
		Host.waitForToast("评论内容不能为空");

		editor.setText("分数乘法的例题很实用。");
		comments.findViewById(R.id.btn_submit).performClick();
		Host.waitForToast(comments.getString(R.string.http_submit_success));
		// Comments are read from position 1 to count-2, so position 0 and the last position are
		// not comments. The new comment must appear at position 1, the top.
		Host.waitUntil("the comment", () -> list.getAdapter() != null && list.getAdapter().getCount() > 2
				&& "分数乘法的例题很实用。".equals(((Comment) list.getAdapter().getItem(1)).getContent()));
		assertEquals("王芳", ((Comment) list.getAdapter().getItem(1)).getNickName());
		// The test idles a further 300 ms so any late reload would have landed. The list must then
		// hold the new comment exactly once, followed by the two older ones in order.
		Host.idleFor(300);
		List<String> shown = new ArrayList<String>();
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
			shown.add(((Comment) list.getAdapter().getItem(i)).getContent());
		}
		assertEquals(List.of("分数乘法的例题很实用。", "希望多一些练习题。", "例题讲得很清楚，孩子一听就懂。"), shown);
	}

	/** The comments tab of a course, series or teacher screen, once its first page has loaded. */
	static Activity commentsTab(android.app.TabActivity screen, int tab) {
		// Switching the tab alone is not enough. The comments activity is read only after a short
		// idle and after lv_comment has an adapter.
		screen.getTabHost().setCurrentTab(tab);
		Host.idleFor(50);
		Activity comments = Host.currentTab(screen);
		Host.waitUntil("the comments", () -> ((ListView) comments.findViewById(R.id.lv_comment)).getAdapter() != null);
		return comments;
	}

	@Test
	public void aFailedPullForMoreCommentsCanBeTriedAgain() {
		Host.loginToMainList("teacher01", "pass1234");
		// A page size of 1 forces a second page on every comments list, so a pull for more
		// actually hits the server.
		Data.testPageSize = 1;
		try {
			Host.pullFailsThenLoadsMore(commentsTab(course("101", "六年级数学：分数乘法"), 2), R.id.lv_comment,
					"course.example/client/course/comments.do");
			SeriesTabHostActivity series = Host.start(new Intent(RuntimeEnvironment.getApplication(), SeriesTabHostActivity.class)
					.putExtra("seriesId", "501").putExtra("seriesName", "六年级数学同步精讲"));
			Activity seriesComments = commentsTab(series, 2);
			// On the series screen the scripted reply carries a fail result code. The
			// data-exception toast is then expected on that screen.
			Host.pullFailsThenLoadsMore(seriesComments, R.id.lv_comment, "course.example/client/series/comments.do", "{\"_rc\":\"fail\"}");
			Host.waitForToast(seriesComments.getString(R.string.http_response_data_exception));
			// teacherId goes in as an int through a Bundle, unlike the string extras of the course
			// and series screens.
			Bundle extras = new Bundle();
			extras.putInt("teacherId", 1);
			TeachersTabHostActivity teacher = Host.start(new Intent(RuntimeEnvironment.getApplication(), TeachersTabHostActivity.class)
					.putExtras(extras));
			Host.pullFailsThenLoadsMore(commentsTab(teacher, 2), R.id.lv_comment, "course.example/client/teacher/comments.do");
		} finally {
			Data.testPageSize = 0;
		}
	}

	@Test
	public void collectingACourseTurnsItsIconAndListsItInMyCollectedCourses() {
		// Collecting is done as parent01, entered through the main screen so the My Courses entry
		// is reachable later.
		EseMainActivity ese = CourseListTest.enter("parent01");
		CourseTabHostActivity course = course("201", "五年级语文：古诗词鉴赏");
		ImageView icon = (ImageView) course.findViewById(R.id.iv_collect);
		icon.performClick();
		Host.waitForToast(course.getString(R.string.str_collect_video_suceess));
		// After a successful collect, the icon's drawable must come from ese_icon_fav.
		assertEquals(R.drawable.ese_icon_fav, shadowOf(icon.getDrawable()).getCreatedFromResId());

		// Tab 1 of the screen opened from the more menu lists collected courses, and it must hold
		// only the course collected above.
		MyCourseTabHostActivity mine = CourseListTest.openMore(ese, "我的课程");
		mine.getTabHost().setCurrentTab(1);
		Host.idleFor(50);
		assertEquals(List.of("五年级语文：古诗词鉴赏"), CourseListTest.titles(Host.currentTab(mine)));
	}

	@Test
	public void aSeriesListsItsCourses() {
		Host.loginToMainList("teacher01", "pass1234");
		SeriesTabHostActivity series = Host.start(new Intent(RuntimeEnvironment.getApplication(), SeriesTabHostActivity.class)
				.putExtra("seriesId", "501").putExtra("seriesName", "六年级数学同步精讲"));

		// Series 501 lists its three courses in this order.
		assertEquals(List.of("六年级数学：分数乘法", "六年级数学：分数除法", "六年级数学：圆的面积"),
				CourseListTest.titles(Host.currentTab(series)));
	}

	@Test
	public void aTeachersScreenShowsTheTeacherAndTheTeachersCourses() {
		Host.loginToMainList("teacher01", "pass1234");
		Bundle extras = new Bundle();
		extras.putInt("teacherId", 1);
		TeachersTabHostActivity teacher = Host.start(new Intent(RuntimeEnvironment.getApplication(), TeachersTabHostActivity.class)
				.putExtras(extras));
		// The first tab's introduction list holds maps, and the "content" of item 0 is the
		// teacher's name.
		ListView rows = (ListView) Host.currentTab(teacher).findViewById(R.id.lv_introduce);
		Host.waitUntil("the introduction", () -> rows.getAdapter() != null);
		@SuppressWarnings("unchecked")
		Map<String, Object> name = (HashMap<String, Object>) rows.getAdapter().getItem(0);
		assertEquals("陈静", name.get("content"));

		// Tab 1 lists four courses of teacher 1: it includes the multiplication course but not the
		// division one.
		teacher.getTabHost().setCurrentTab(1);
		Host.idleFor(50);
		List<String> courses = CourseListTest.titles(Host.currentTab(teacher));
		assertEquals(4, courses.size());
		assertFalse(courses.contains("六年级数学：分数除法"));
		assertTrue(courses.contains("六年级数学：分数乘法"));
	}
}
