/*
 * Authenticator that answers every credential request with the username and password given at
 * construction; a null password makes getPasswordAuthentication throw NullPointerException.
 */
package com.lanvotro.licensechecker;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

class ProxyAuthenticator extends Authenticator {
	
	private final String username;
	private final String password;
	private final ProxyConfig owner;

	ProxyAuthenticator(ProxyConfig owner, String username, String password) {
		this.owner = owner;
		this.username = username;
		this.password = password;
	}

	protected PasswordAuthentication getPasswordAuthentication(){

		return new PasswordAuthentication(username, password.toCharArray());
	}

}
