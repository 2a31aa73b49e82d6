/*
 * Routes license diagnostics to one logger and drops them unless a switch is on. The switch is
 * computed once when the class loads, either from a system property compared ignoring case with a
 * fixed value or from EvilTwin.isMe(), so changing the property afterward has no effect. Each
 * level helper goes through log, which passes that switch to logIfEnabled, while the IfEnabled
 * methods let callers supply their own flag instead.
 */
package com.lanvotro.licensechecker;

import com.lanvotro.common.logging.LanvotroLevel;
import com.lanvotro.common.logging.LanvotroLogger;
import com.lanvotro.common.util.EvilTwin;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Diagnostic log for license events, enabled by a system property.
 */
public final class LicenseLog {

	private static final Logger logger = LanvotroLogger.getDiagnosticLogger(
		unmaskString(unmaskChars("")));

	private static final String debugProperty = unmaskString(unmaskChars(""));
	/**
	 * The second argument to systemProperty is used when the property is unset, so whether logging
	 * starts on depends on that default matching the compared string.
	 */
	private static final boolean debugEnabled =
		unmaskString(unmaskChars("")).equalsIgnoreCase(LicenseConfig.systemProperty(debugProperty, unmaskString(unmaskChars(""))) )
		|| EvilTwin.isMe();

	/**
	 * Log if the given flag is true.
	 */
	public static void logIfEnabled(Level level, String message, boolean enabled) {
		if (enabled) logger.log(level, message);
	}

	/**
	 * Log if the given flag is true.
	 */
	public static void logExceptionIfEnabled(Level level, String message, Exception x, boolean enabled) {
		// Same gate as logIfEnabled, but passes the exception to the logger along with the
		// message.
		if (enabled) logger.log(level, message, x);
	}

	public static void log(Level level, String message) {
		logIfEnabled(level, message, debugEnabled);
	}

	public static void logException(Level level, String message, Exception e) {
		logExceptionIfEnabled(level, message, e, debugEnabled);
	}

	public static void logFiner(String message) {
		log(LanvotroLevel.FINER, message);
	}

	public static void logWarning(String message) {
		log(LanvotroLevel.WARNING, message);
	}

	public static void logInfo(String message) {
		log(LanvotroLevel.INFO, message);
	}

	public static void logFine(String message) {
		log(LanvotroLevel.FINE, message);
	}

	public static void logSevere(String message) {
		log(LanvotroLevel.SEVERE, message);
	}

      // single-character strings get their first char masked once more
      private static char[] unmaskChars(String s1) {
        char ac1[] = s1.toCharArray();
        if (ac1.length == 1) {
          ac1[0] ^= 0x5c;
        }
        return ac1;
      }

      private static String unmaskString(char ac[]) {
        int i, k;
        for (i = 0, k = ac.length; i < k; i++) {
          ac[i] = (char) (ac[i] ^ (i % 5 == 0 ? 'R' : i % 5 == 1 ? '<' : i % 5 == 2 ? ',' : i % 5 == 3 ? '-' : '\\'));
        }
        return (new String(ac)).intern();
      }

}
