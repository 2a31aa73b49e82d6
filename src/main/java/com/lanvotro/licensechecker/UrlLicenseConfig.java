package com.lanvotro.licensechecker;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A LicenseConfig whose host and port come from a given URL.
 */
public class UrlLicenseConfig extends LicenseConfig {
	private final String host;
	static final String URL_SUFFIX;
	private static String URL_PREFIX;

	private Integer port;

	/**
	 * Starts from the default LicenseConfig and takes host and port from the
	 * given URL.
	 */
	public UrlLicenseConfig(String url) throws MalformedURLException {
		super();
		URL address = new URL(url);
		host = address.getHost();
		port = new Integer(address.getPort());
	}

	public String buildUrl() {
		return URL_PREFIX + host + ""
				+ getPort() + URL_SUFFIX;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	// First step of decoding an embedded string: single-character strings get an extra XOR.
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x12;
		}
		return chars;
	}

	// Second step: XOR each character with a five-entry repeating key.
	private static String decode(char[] chars) {
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 88;
				break;
			case 1:
				key = 98;
				break;
			case 2:
				key = 107;
				break;
			case 3:
				key = 11;
				break;
			default:
				key = 18;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

	static {
		URL_PREFIX = decode(toChars(""));

		URL_SUFFIX = decode(toChars(""));
	}
}
