/*
 * Formats and parses dates with a new SimpleDateFormat on each call. Days are compared by parsing
 * both sides at midnight, so time of day does not affect the result. Text that cannot be parsed
 * becomes an IllegalArgumentException that carries the text.
 */
package cn.quavora.android.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtil {
	/** 默认的日期格式，按文本排序即按时间排序 */
	private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";
	private static final String DAY_PATTERN = "yyyy-MM-dd";
	private static final String[] WEEK_DAYS = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

	/**
	 * 按格式输出日期，格式为null时用默认格式
	 */
	public static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern == null ? DEFAULT_PATTERN : pattern).format(date);
	}

	/**
	 * 秒数转为“时:分:秒”
	 */
	public static String formatHourMinSec(int seconds) {
		// Example: 3725 gives 3725/3600 = 1, 125/60 = 2 and 5, so "01:02:05". Hours do not wrap at
		// 24.
		return String.format("%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
	}

	/**
	 * 某天（yyyy-MM-dd）是否是今天或今天之后
	 */
	public static boolean isDayEqualsOrExceedToday(String day) {
		return parseDay(day, DAY_PATTERN).compareTo(today()) >= 0;
	}

	/**
	 * 某天（yyyy-MM-dd）是否在今天之后
	 */
	public static boolean isDayExceedNow(String day) {
		return parseDay(day, DAY_PATTERN).compareTo(today()) > 0;
	}

	/**
	 * 某天前后若干天的日期
	 */
	public static String getDayBeforeOrAfter(String day, String pattern, int deltaDays) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(parseDay(day, pattern));
		// Calendar carries over into months and years, so adding days past a month's end lands in
		// the next month.
		cal.add(Calendar.DAY_OF_MONTH, deltaDays);
		return format(cal.getTime(), pattern);
	}

	/**
	 * 某天（yyyy-MM-dd）是星期几
	 */
	public static String getWeekDay(String day) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(parseDay(day, DAY_PATTERN));
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes WEEK_DAYS
		// starting at 星期日.
		return WEEK_DAYS[cal.get(Calendar.DAY_OF_WEEK) - 1];
	}

	private static Date today() {
		// Formats and re-parses the current time to drop the time of day, leaving midnight.
		return parseDay(format(new Date(), DAY_PATTERN), DAY_PATTERN);
	}

	private static Date parseDay(String day, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(day);
		} catch (ParseException e) {
			throw new IllegalArgumentException(day, e);
		}
	}
}
