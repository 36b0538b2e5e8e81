/*
 * Converts between Date and text with a SimpleDateFormat built on each call, using the JVM's
 * default time zone and locale. parse reads only DEFAULT_PATTERN, so text written by format(date)
 * parses back, while text from another pattern may not.
 */
package com.quaralix.linkshop.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date text in one default pattern, shared by parse and the one-argument format: the server's
 * dates and the dates stored in the local database both use it. A new SimpleDateFormat is made per
 * call, so the methods are safe to call from several threads at once.
 */
public class DateUtil {

	public static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Returns null for null, empty or unparsable text.
	 */
	public static Date parse(String text) {
		if (text == null || text.length() == 0) {
			return null;
		}
		try {
			// The text must match from its start; anything after the match is ignored.
			return new SimpleDateFormat(DEFAULT_PATTERN).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Formats with the default pattern; null gives null.
	 */
	public static String format(Date date) {
		return format(date, DEFAULT_PATTERN);
	}

	/**
	 * Formats with the given pattern; a null date gives null.
	 */
	public static String format(Date date, String pattern) {
		if (date == null) {
			return null;
		}
		return new SimpleDateFormat(pattern).format(date);
	}
}
