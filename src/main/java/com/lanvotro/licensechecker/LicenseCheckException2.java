package com.lanvotro.licensechecker;

/**
 * Thrown when the licence lacks a required feature.
 */
public class LicenseCheckException2 extends LicenseCheckException {

	public LicenseCheckException2(String message) {
		super(message);
	}
}
