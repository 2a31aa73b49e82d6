package com.lanvotro.license.quota;

import com.lanvotro.LanvotroException;

/**
 * QuotaRuntime is an unchecked exception thrown when the quota subsytem
 * experiences an unrecoverable error, e.g. unable to write or read to or from
 * the quota file.
 */
public class QuotaRuntimeException extends LanvotroException {

	public QuotaRuntimeException() {
		super();
	}

	public QuotaRuntimeException(String message) {
		super(message);
	}

	public QuotaRuntimeException(Throwable cause) {
		super(cause);
	}

	public QuotaRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

}
