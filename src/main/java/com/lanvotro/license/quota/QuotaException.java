package com.lanvotro.license.quota;

/**
 * Checked exception of the quota subsystem.
 */
public class QuotaException extends Exception {

	public QuotaException() {
		super();
	}

}
