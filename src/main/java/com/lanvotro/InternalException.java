package com.lanvotro;

/**
 * Unchecked exception for a state that the calling code should never reach.
 */
public class InternalException extends RuntimeException {

	public InternalException(String message) {
		super(message);
	}
}
