package com.lanvotro.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers.
 */
public final class StringUtility {

	private StringUtility() {
	}

	public static boolean nullOrEmpty(String text) {
		return text == null || text.length() == 0;
	}

	/**
	 * Splits the text at each separator; null or empty text gives no pieces.
	 */
	public static String[] split(String text, char separator) {
		return split(text, String.valueOf(separator));
	}

	/**
	 * Splits the text at each separator; null or empty text gives no pieces,
	 * and an empty separator leaves the text whole.
	 */
	public static String[] split(String text, String separator) {
		if (nullOrEmpty(text)) {
			return new String[0];
		}
		if (nullOrEmpty(separator)) {
			return new String[] { text };
		}
		List<String> pieces = new ArrayList<>();
		int start = 0;
		int found;
		while ((found = text.indexOf(separator, start)) >= 0) {
			pieces.add(text.substring(start, found));
			start = found + separator.length();
		}
		pieces.add(text.substring(start));
		return pieces.toArray(new String[0]);
	}
}
