/*
 * Unchecked exception whose four constructors pass a message, a cause, both or neither straight to
 * RuntimeException.
 */
package com.lanvotro;

/**
 * Unchecked base exception of the Lanvotro libraries.
 */
public class LanvotroException extends RuntimeException {

	public LanvotroException() {
		super();
	}

	public LanvotroException(String message) {
		super(message);
	}

	public LanvotroException(Throwable cause) {
		super(cause);
	}

	public LanvotroException(String message, Throwable cause) {
		super(message, cause);
	}
}
