package com.lanvotro.licensechecker;

import com.lanvotro.common.util.StringUtility;

/**
 * A property of a licence and the value the licence gives it, if any.
 */
public class LicenseVersion {

	private final String value;

	/**
	 * @param property the property the value was read for
	 * @param value the licence's value for it, or null if it names none
	 */
	public LicenseVersion(String property, String value) {
		this.value = value;
	}

	public String getVersion() {
		return value;
	}

	/**
	 * @param productVersion the version of the running product
	 * @param exact true if the versions must be equal; otherwise the licensed
	 *        version's parts must lead the product's (1.2 covers 1.2.3)
	 * @return true if the licence names no version or covers the product's
	 */
	public boolean isCompatible(String productVersion, boolean exact) {
		if (StringUtility.nullOrEmpty(value)) {
			return true;
		}
		if (exact) {
			return value.equals(productVersion);
		}
		String[] licensed = StringUtility.split(value, '.');
		String[] running = StringUtility.split(productVersion, '.');
		if (licensed.length > running.length) {
			return false;
		}
		for (int i = 0; i < licensed.length; i++) {
			if (!licensed[i].equals(running[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return whether the licence's value for the property is the given one;
	 *         the default if the licence names no value
	 */
	public boolean allows(String candidate, boolean defaultPermit) {
		if (StringUtility.nullOrEmpty(value)) {
			return defaultPermit;
		}
		return value.equals(candidate);
	}
}
