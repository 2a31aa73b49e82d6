/*
 * STAND-IN for the licence server's data-access exception (com.vs.wdo.rtl),
 * which no package registry serves.
 */
package com.vs.wdo.rtl;

public class WdoBaseException extends Exception {

	public WdoBaseException(String message) {
		super(message);
	}
}
