package com.lanvotro.licensechecker;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

class ProxyAuthenticator extends Authenticator {
	
	private final String username;
	private final String password;
	private final ProxyConfig owner;

	ProxyAuthenticator(ProxyConfig proxyConfig, String un, String pw) {
		owner = proxyConfig;
		username = un;
		password = pw;
	}

	protected PasswordAuthentication getPasswordAuthentication(){

		return new PasswordAuthentication(username, password.toCharArray());
	}

}
