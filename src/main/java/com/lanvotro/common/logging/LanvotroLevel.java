package com.lanvotro.common.logging;

import java.util.logging.Level;

/**
 * The logging levels used by the Lanvotro libraries.
 */
public final class LanvotroLevel {

	public static final Level FINER = Level.FINER;
	public static final Level FINE = Level.FINE;
	public static final Level INFO = Level.INFO;
	public static final Level WARNING = Level.WARNING;
	public static final Level SEVERE = Level.SEVERE;

	private LanvotroLevel() {
	}
}
