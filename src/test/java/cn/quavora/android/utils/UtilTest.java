package cn.quavora.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void unicodeEscapesAreDecodedAndOtherTextKept() {
		assertEquals("张老师(A1)", CharsetUtil.decodeUnicode("\\u5f20\\u8001\\u5e08(A1)"));
		assertEquals("\\u12", CharsetUtil.decodeUnicode("\\u12"));
	}

	@Test
	public void dayRulesCompareWithToday() {
		String today = DateUtil.format(new Date(), "yyyy-MM-dd");
		String yesterday = DateUtil.getDayBeforeOrAfter(today, "yyyy-MM-dd", -1);
		String tomorrow = DateUtil.getDayBeforeOrAfter(today, "yyyy-MM-dd", 1);

		assertTrue(DateUtil.isDayEqualsOrExceedToday(today));
		assertFalse(DateUtil.isDayEqualsOrExceedToday(yesterday));
		assertFalse(DateUtil.isDayExceedNow(today));
		assertTrue(DateUtil.isDayExceedNow(tomorrow));
		assertEquals("2026-03-01", DateUtil.getDayBeforeOrAfter("2026-02-28", "yyyy-MM-dd", 1));
		assertEquals("星期二", DateUtil.getWeekDay("2026-12-15"));
		assertEquals("01:02:03", DateUtil.formatHourMinSec(3723));
		assertTrue(DateUtil.format(new Date(), null).startsWith(today));
	}

	@Test
	public void anEmptyStackPopsNull() {
		MyStack<String> stack = new MyStack<String>();
		stack.push("a");
		stack.push("b");
		assertEquals("b", stack.pop());
		assertEquals("a", stack.pop());
		assertNull(stack.pop());
	}

	@Test
	public void choiceKeysAreSortedAndNoKeysGiveAnEmptyList() throws Exception {
		assertEquals(List.of("A", "B", "C"), JSONUtil.convertJsonArrayToSortedList(new JSONArray("[\"C\",\"A\",\"B\"]")));
		assertTrue(JSONUtil.convertJsonArrayToSortedList(null).isEmpty());
	}
}
