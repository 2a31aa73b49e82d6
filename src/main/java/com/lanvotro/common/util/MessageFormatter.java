package com.lanvotro.common.util;

import java.text.MessageFormat;

/**
 * Fills a message pattern ({0}) with an argument.
 */
public final class MessageFormatter {

	private MessageFormatter() {
	}

	public static String format(String pattern, Object argument) {
		return MessageFormat.format(pattern, argument);
	}
}
