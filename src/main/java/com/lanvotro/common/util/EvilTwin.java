package com.lanvotro.common.util;

import java.lang.management.ManagementFactory;

/**
 * Tells whether this program runs as a developer's twin: under a debugger.
 */
public final class EvilTwin {

	private EvilTwin() {
	}

	public static boolean isMe() {
		return ManagementFactory.getRuntimeMXBean().getInputArguments()
				.toString().contains("jdwp");
	}
}
