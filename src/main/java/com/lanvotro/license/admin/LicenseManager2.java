package com.lanvotro.license.admin;

import com.lanvotro.licensechecker.LicenseCheckException;
import com.lanvotro.licensechecker.LicenseClient2;
import com.lanvotro.licensechecker.LicenseLog;
import com.lanvotro.licensechecker.LicenseManager3;
import com.lanvotro.licensechecker.LicenseService;
import com.lanvotro.licensechecker.LicenseSessionFactory;
import com.lanvotro.licensechecker.ProxyConfig;
import com.lanvotro.licensechecker.UrlLicenseConfig;

import java.net.MalformedURLException;
import java.net.SocketException;

/**
 * A license manager that talks to the license service at a given URL.<br>
 */
public class LicenseManager2 extends LicenseManager3 {
	String serverUrl = encodedStrings[4];
	private static String[] encodedStrings = { xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
			xorDecode(toXorChars("")) };

	/**
	 * Creates a new instance with an empty server URL.
	 */
	public LicenseManager2() {
		this("");
	}

	/**
	 * Creates a new Instance with the specified server URL.
	 * 
	 * @param serverUrl
	 *            URL for the server.
	 */
	public LicenseManager2(String serverUrl) {
		this(new LicenseSessionFactory(), serverUrl);
	}

	/** Creates an instance that uses the given license service. */
	protected LicenseManager2(LicenseService factory, String serverUrl) {
		if (factory == null) {
			throw new IllegalArgumentException(encodedStrings[3]);
		}
		requestFactory = factory;
		try {
			endpoint = new UrlLicenseConfig(serverUrl);
			this.serverUrl = endpoint.buildUrl();
		} catch (MalformedURLException e) {
			// ignore
		}
	}

	public License createLicense(String customer, String user, String product,
			String version) throws LicenseCheckException {
		License result = (License) License.issue(customer, user, product,
				version);
		try {
			storeLicense(result, false);
		} catch (Throwable t) {
			throw new LicenseCheckException(t.getMessage());
		}
		return result;
	}

	/**
	 * Stores a license on the license server.
	 */
	protected synchronized void storeLicense(com.lanvotro.licensechecker.License _license, boolean replace)
			throws LicenseCheckException, SocketException {
		if (!_license.isValid()) {
			throw new IllegalArgumentException(encodedStrings[2]);
		}

		/* Build the request for this license */
		LicenseClient2 result = buildRequest(_license);
		ProxyConfig originalProps = createProxyConfig();
		try {
			LicenseLog.logFine(encodedStrings[1]
					+ _license.toString() + "");
			/* Wait for the server to respond */
			boolean success = false;
			try {
				success = waitFor(result, 300L);
			} catch (InterruptedException e) {
				throw new SocketException(encodedStrings[0]);
			}
			if (!success && result.getStatus() == 29) {
				handleResponse(result, originalProps);
			}
			if (!success) {
				handleResponse(result, originalProps);
			} else {
				((License) _license).setToken(result.getToken());
			}
		} finally {
			if (originalProps.hasAnyEndpoint()) {
				originalProps.restoreProperties();
			}
		}
	}

	/**
	 * Constructs a license file request from a license instance.
	 * 
	 * @param _license
	 *            the license to request an entry for
	 * @return the license request
	 * @exception IllegalArgumentException
	 *                if the license is not valid
	 */
	public LicenseClient2 buildRequest(
			com.lanvotro.licensechecker.License _license) {
		if ((_license == null) || !_license.isValid()) {
			throw new IllegalArgumentException(encodedStrings[5]);
		}
		LicenseClient2 result = null;
		result = (LicenseClient2) cache.get(_license);
		if (result == null) {
			License variant = (License) _license;
			result = fetchResult(variant.getProduct(), variant.getProduct2(),
					variant.getHash(), variant.getCustomer(),
					variant.getVersion(), null);
			cache.put(_license, result);
		}
		return result;
	}

	protected LicenseClient2 fetchResult(String product, String user,
			long hash, String customer, String version, String loghash) {
		return requestFactory.requestLicense(serverUrl, null, product, user, true,
				hash, customer, version, loghash);
	}

	private static char[] toXorChars(String s) {
		char[] crypted = s.toCharArray();

		if (crypted.length == 1)
			crypted[0] = (char) ((char) crypted[0] ^ 98);

		return crypted;
	}

	private static String xorDecode(char[] crypted) {
		char[] decrypted = new char[crypted.length];
		for (int i = 0; i < crypted.length; i++) {
			char str_char = (char) crypted[i];
			char key = 0;

			switch ((i) % 5) {
			case 0:
				key = 'I';
				break;
			case 1:
				key = 'c';
				break;
			case 2:
				key = 'b';
				break;
			case 3:
				key = '?';
				break;
			case 4:
				key = 'b';
				break;
			}

			str_char = (char) (str_char ^ key);
			decrypted[i] = str_char;
		}
		return new String(decrypted).intern();
	}
}
