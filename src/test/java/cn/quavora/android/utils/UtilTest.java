/*
 * Robolectric tests of small helpers, each called directly with no screen or server: Unicode
 * escape decoding, day arithmetic and comparison with today, a stack, sorting a JSON array, and
 * the cookie store with its serializable cookie copy.
 */
package cn.quavora.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.quavora.android.entity.SerializableBasicClientCookie;
import cn.quavora.android.utils.cookie.CookieStoreUtil;

import java.util.Date;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void unicodeEscapesAreDecodedAndOtherTextKept() {
		assertEquals("张老师(A1)", CharsetUtil.decodeUnicode("\\u5f20\\u8001\\u5e08(A1)"));
		assertEquals("\\u12", CharsetUtil.decodeUnicode("\\u12"));
	}

	@Test
	public void dayRulesCompareWithToday() {
		// Every date is built from today, so the comparisons hold whatever day the test runs.
		String today = DateUtil.format(new Date(), "yyyy-MM-dd");
		String yesterday = DateUtil.getDayBeforeOrAfter(today, "yyyy-MM-dd", -1);
		String tomorrow = DateUtil.getDayBeforeOrAfter(today, "yyyy-MM-dd", 1);

		assertTrue(DateUtil.isDayEqualsOrExceedToday(today));
		assertFalse(DateUtil.isDayEqualsOrExceedToday(yesterday));
		// isDayExceedNow is false for today and true from tomorrow, unlike
		// isDayEqualsOrExceedToday, which counts today.
		assertFalse(DateUtil.isDayExceedNow(today));
		assertTrue(DateUtil.isDayExceedNow(tomorrow));
		// The day after the last day of February in a non-leap year rolls over to the first of
		// March.
		assertEquals("2026-03-01", DateUtil.getDayBeforeOrAfter("2026-02-28", "yyyy-MM-dd", 1));
		assertEquals("星期二", DateUtil.getWeekDay("2026-12-15"));
		// 3723 seconds is 1 hour, 2 minutes and 3 seconds, each padded to two digits.
		assertEquals("01:02:03", DateUtil.formatHourMinSec(3723));
		// A null pattern still gives text that starts with the yyyy-MM-dd day.
		assertTrue(DateUtil.format(new Date(), null).startsWith(today));
	}

	@Test
	public void anEmptyStackPopsNull() {
		MyStack<String> stack = new MyStack<String>();
		stack.push("a");
		stack.push("b");
		assertEquals("b", stack.pop());
		assertEquals("a", stack.pop());
		// Popping an empty stack gives null instead of throwing.
		assertNull(stack.pop());
	}

	@Test
	public void choiceKeysAreSortedAndNoKeysGiveAnEmptyList() throws Exception {
		assertEquals(List.of("A", "B", "C"), JSONUtil.convertJsonArrayToSortedList(new JSONArray("[\"C\",\"A\",\"B\"]")));
		// A null array gives an empty list, not an exception.
		assertTrue(JSONUtil.convertJsonArrayToSortedList(null).isEmpty());
	}

	@Test
	public void sessionCookiesAndCookiesWithoutADomainAreStoredAndFound() {
		CookieStoreUtil store = CookieStoreUtil.getInstance(RuntimeEnvironment.getApplication());
		BasicClientCookie noDomain = new BasicClientCookie("lang", "zh");
		// A cookie with no domain is accepted and found later by passing null as the domain.
		assertTrue(store.addCookie(noDomain));
		BasicClientCookie session = new BasicClientCookie("name", "value");
		session.setDomain("www.example");
		session.setPath("/");

		assertTrue(store.addCookie(session));

		Cookie found = store.getCookieByCookieNameAndDomain("name", "www.example");
		assertEquals("value", found.getValue());
		// The session cookie has no expiry date and is not counted as expired.
		assertFalse(store.checkCookieIsExpired(found));
		assertEquals("zh", store.getCookieByCookieNameAndDomain("lang", null).getValue());
	}

	@Test
	public void aConvertedCookieKeepsItsDomainPathExpiryAndSecureFlag() {
		BasicClientCookie cookie = new BasicClientCookie("JSESSIONID", "S1");
		cookie.setDomain("portal.beta.example");
		cookie.setPath("/jxlx");
		cookie.setExpiryDate(new Date(1893456000000L));
		cookie.setSecure(true);

		// The copy is compared with each field set above.
		Cookie copy = SerializableBasicClientCookie.convertBasicClientCookieToSerializable(cookie);

		assertEquals("portal.beta.example", copy.getDomain());
		assertEquals("/jxlx", copy.getPath());
		assertEquals(new Date(1893456000000L), copy.getExpiryDate());
		assertTrue(copy.isSecure());
	}
}
