/*
 * Null-tolerant string tests plus two rewriting helpers. Both rewriters advance a cursor with
 * indexOf and copy the text piece by piece into a StringBuilder, so each builds its output in one
 * left-to-right pass.
 */
package com.quaralix.linkshop.util;

/**
 * String tests and small text transformations.
 */
public class StringUtil {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/**
	 * True when s is not null and holds at least one non-whitespace char.
	 */
	public static boolean isNotBlank(String s) {
		if (s == null) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isWhitespace(s.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Makes s one line: it is cut at every sep, each piece is trimmed and the pieces are joined
	 * again with nothing between them. oneLineTrim(" a \r\n b ", "\r\n") gives "ab".
	 */
	public static String oneLineTrim(String s, String sep) {
		if (s == null) {
			return null;
		}
		// With an empty sep, indexOf would match at from every time and from would never move on.
		if (isEmpty(sep)) {
			return s.trim();
		}
		StringBuilder sb = new StringBuilder();
		int from = 0;
		int at;
		while ((at = s.indexOf(sep, from)) >= 0) {
			sb.append(s.substring(from, at).trim());
			from = at + sep.length();
		}
		sb.append(s.substring(from).trim());
		return sb.toString();
	}

	/**
	 * Returns text as HTML in which every occurrence of each non-empty key is wrapped in a font tag
	 * of the given colour. The text is scanned once, so a key is never matched inside a tag added
	 * for another key; where two keys start at the same place the longer one wins. Null keys, or
	 * null or empty elements, leave text unchanged.
	 */
	public static String addOneColor(String text, String color, String... keys) {
		if (text == null || keys == null) {
			return text;
		}
		StringBuilder sb = new StringBuilder();
		int from = 0;
		while (true) {
			int at = -1;
			String found = null;
			for (String key : keys) {
				if (isEmpty(key)) {
					continue;
				}
				int i = text.indexOf(key, from);
				// Keeps the earliest match, and on a tie the longer key wins; with keys "ab" and
				// "abc", the text "abcd" has "abc" wrapped.
				if (i >= 0 && (at < 0 || i < at || (i == at && key.length() > found.length()))) {
					at = i;
					found = key;
				}
			}
			if (found == null) {
				break;
			}
			sb.append(text.substring(from, at));
			sb.append("<font color=\"").append(color).append("\">").append(found).append("</font>");
			// Scanning resumes after the match, so matches never overlap: the key "aa" in "aaa"
			// wraps only the first two chars.
			from = at + found.length();
		}
		sb.append(text.substring(from));
		return sb.toString();
	}
}
