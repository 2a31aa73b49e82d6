package com.lanvotro.common.util;

import java.io.File;

/**
 * Settings of the running program that the Lanvotro libraries read.
 */
public final class LanvotroProperties {

	public static final String USER_NAME = System.getProperty("user.name");

	public static final File USER_HOME = new File(System.getProperty("user.home"));

	/** The licence check is never skipped: nothing sets this. */
	public static final boolean LICENSE_SKIP_CHECK = false;

	private LanvotroProperties() {
	}
}
