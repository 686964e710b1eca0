/*
 * Parses and formats the server's second-precision time strings and turns them into relative
 * labels. Each method builds its own SimpleDateFormat, so no formatter state is shared between
 * calls. Unparsable input never throws; depending on the method it comes back unchanged, as null,
 * or as false.
 */
package com.cynerel.daily.know.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具。接口返回的时间都是"yyyy-MM-dd HH:mm:ss"格式的字符串。
 */
public class DateHelper {

	public static final String FORMAT_TILL_SECOND = "yyyy-MM-dd HH:mm:ss";

	private static final long ONE_MINUTE = 60 * 1000L;
	private static final long ONE_HOUR = 60 * ONE_MINUTE;
	private static final long ONE_DAY = 24 * ONE_HOUR;

	/**
	 * 按pattern解析时间字符串,再按pattern输出,如"2014-03-05 08:30:00";解析不了时原样返回
	 */
	public static String dateToString(String time, String pattern) {
		// The round trip through one pattern normalises the text; for example "2014-3-5 8:30:00"
		// comes back as "2014-03-05 08:30:00".
		Date date = strToDate(time, pattern);
		if (date == null) {
			return time;
		}
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * 日期转成"yyyy-MM-dd HH:mm:ss"
	 */
	public static String dateToStringTillSecond(Date date) {
		return new SimpleDateFormat(FORMAT_TILL_SECOND).format(date);
	}

	/**
	 * 当前时间,"yyyy-MM-dd HH:mm:ss"
	 */
	public static String dateToStringTillSecondNow() {
		return dateToStringTillSecond(new Date());
	}

	/**
	 * 按pattern解析,解析不了返回null
	 */
	public static Date strToDate(String time, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(time);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * date1是否早于date2(都是"yyyy-MM-dd HH:mm:ss");有一个解析不了时返回false
	 */
	public static boolean isDateBefore(String date1, String date2) {
		Date d1 = strToDate(date1, FORMAT_TILL_SECOND);
		Date d2 = strToDate(date2, FORMAT_TILL_SECOND);
		if (d1 == null || d2 == null) {
			return false;
		}
		return d1.before(d2);
	}

	/**
	 * lastTime是毫秒数字符串,距今是否已满一天
	 */
	public static boolean isOneDayPassed(String lastTime) {
		try {
			// Text that is not a number, including null, counts as a full day passed, so an empty
			// record reads as expired.
			return System.currentTimeMillis() - Long.parseLong(lastTime) >= ONE_DAY;
		} catch (NumberFormatException e) {
			return true;
		}
	}

	/**
	 * 相对时间:刚刚、N分钟前、N小时前、N天前,30天以上显示日期"yyyy-MM-dd"
	 */
	public static String timeLogic(String time) {
		Date date = strToDate(time, FORMAT_TILL_SECOND);
		if (date == null) {
			return time;
		}
		long diff = System.currentTimeMillis() - date.getTime();
		// A time in the future gives a negative diff and also shows "just now". Integer division
		// rounds down: a diff of 150 minutes gives 9000000 / 3600000 = 2, so "2 h ago".
		if (diff < ONE_MINUTE) {
			return "just now";
		} else if (diff < ONE_HOUR) {
			return diff / ONE_MINUTE + " min ago";
		} else if (diff < ONE_DAY) {
			return diff / ONE_HOUR + " h ago";
		} else if (diff < 30 * ONE_DAY) {
			return diff / ONE_DAY + " d ago";
		}
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}
}
