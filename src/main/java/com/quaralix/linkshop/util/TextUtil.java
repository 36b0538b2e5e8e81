/*
 * Prepares server text for display in a TextView. Regex patterns compiled once as constants do the
 * line-break, scheme and anchor rewriting. formatImage looks up each face code in the map from
 * Face.getfaces and lays an ImageSpan of that resource over it.
 */
package com.quaralix.linkshop.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.quaralix.linkshop.activities.common.Face;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers for display: face codes, line breaks, links and file names.
 */
public class TextUtil {

	/** A face code as listed in Face.faceNames, e.g. "[em07]". */
	private static final Pattern FACE = Pattern.compile("\\[em\\d\\d\\]");
	private static final Pattern LINE_BREAK = Pattern.compile("\r\n|\r|\n");
	private static final Pattern HTTP = Pattern.compile("^https?://", Pattern.CASE_INSENSITIVE);
	/**
	 * The a must be followed by whitespace or >, so tags such as <abbr> are left alone; a closing
	 * tag may carry spaces before its >.
	 */
	private static final Pattern A_TAG = Pattern.compile("<a(\\s[^>]*)?>|</a\\s*>", Pattern.CASE_INSENSITIVE);

	/**
	 * Puts an ImageSpan of the face drawable over each face code in text. The code text stays
	 * underneath, so the result still reads as "[emNN]" when turned back into a String. Spans the
	 * input already carries (e.g. the images of Html.fromHtml) are kept.
	 */
	public static CharSequence formatImage(CharSequence text, Context context) {
		SpannableString result = new SpannableString(text);
		Map<String, Integer> faces = Face.getfaces(context);
		Matcher m = FACE.matcher(text);
		while (m.find()) {
			Integer resId = faces.get(m.group());
			// A code that fits the pattern but is missing from the map stays as plain text.
			if (resId != null) {
				result.setSpan(new ImageSpan(context, resId), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return result;
	}

	/**
	 * Turns each line break ("\r\n", "\r" or "\n") into "&lt;br/&gt;" so that Html.fromHtml keeps
	 * it. Null gives "".
	 */
	public static String rn2br(String text) {
		if (text == null) {
			return "";
		}
		return LINE_BREAK.matcher(text).replaceAll("<br/>");
	}

	/**
	 * Strips a leading "http://" or "https://" (any case) for display.
	 */
	public static String deleteHttp(String url) {
		if (url == null) {
			return null;
		}
		return HTTP.matcher(url).replaceFirst("");
	}

	/**
	 * Removes the &lt;a ...&gt; and &lt;/a&gt; tags of html and keeps what they enclose, so
	 * images inside links stay. Null gives null.
	 */
	public static String deleteAhref(String html) {
		if (html == null) {
			return null;
		}
		return A_TAG.matcher(html).replaceAll("");
	}

	/**
	 * The last path segment of url, without query or fragment:
	 * "http://host/img/a.png" gives "a.png". Null or empty url is returned as it is.
	 */
	public static String getFileName(String url) {
		if (url == null || url.length() == 0) {
			return url;
		}
		String path = url;
		int cut = path.indexOf('?');
		if (cut >= 0) {
			path = path.substring(0, cut);
		}
		cut = path.indexOf('#');
		if (cut >= 0) {
			path = path.substring(0, cut);
		}
		// lastIndexOf gives -1 when there is no '/', so the whole remaining path is returned; a
		// url ending in '/' gives "".
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
