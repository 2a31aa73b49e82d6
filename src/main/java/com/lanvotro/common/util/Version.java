package com.lanvotro.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The product's version, as the build writes it into version.properties.
 */
public final class Version {

	private static final Version instance = new Version();

	private final String version;

	private Version() {
		Properties properties = new Properties();
		try (InputStream in = Version.class.getResourceAsStream("version.properties")) {
			if (in != null) {
				properties.load(in);
			}
		} catch (IOException e) {
			// no version known
		}
		version = properties.getProperty("version", "");
	}

	public static Version getInstance() {
		return instance;
	}

	/** @return the full version, such as 1.0-SNAPSHOT */
	public String getVersion() {
		return version;
	}

	/** @return the version's number without its qualifier, such as 1.0 */
	public String getSimpleNumber() {
		int qualifier = version.indexOf('-');
		return qualifier < 0 ? version : version.substring(0, qualifier);
	}
}
