package com.lanvotro.common.logging;

import java.util.logging.Logger;

/**
 * Hands out the diagnostic loggers of the Lanvotro libraries.
 */
public final class LanvotroLogger {

	private LanvotroLogger() {
	}

	public static Logger getDiagnosticLogger(String name) {
		return Logger.getLogger(name);
	}

	public static Logger getDiagnosticLogger() {
		return getDiagnosticLogger(LanvotroLogger.class.getPackageName());
	}
}
