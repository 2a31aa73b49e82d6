/*
 * Keeps an issued license's customer, product, version and token on top of the base license type.
 * The constructor checks the required fields and sets the holder. It then stamps a time-based
 * system hash and a zero expiry, and logs the result. issue is the factory here that returns an
 * instance; every other factory, storage and lookup method throws UnsupportedOperationException.
 * All message text comes from strings2, which is built once when the class loads.
 */
package com.lanvotro.license.admin;

import com.lanvotro.licensechecker.LicenseCheckException;
import com.lanvotro.licensechecker.LicenseLog;

import java.io.InputStream;

/**
 * Extends com.lanvotro.licensechecker.License with customer, product, version
 * and token fields.
 */
public class License extends com.lanvotro.licensechecker.License {
	String customer;
	String product;
	String version;
	String token;
	/**
	 * Each of the eight entries passes through toXorChars and then xorDecode; messages are looked
	 * up by index, so the order of the entries matters.
	 */
	private static String[] strings2 = { xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
			xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")) };

	/**
	 * Constructs the instance.
	 */
	protected License(String customer, String user, String product,
			String version) throws LicenseCheckException {
		// Customer, product and version are checked before any field is assigned; the user goes
		// straight into holder without a check.
		requireNonEmpty(customer, false, strings2[1]);
		requireNonEmpty(product, false, strings2[3]);
		requireNonEmpty(version, false, strings2[4]);
		this.customer = customer;
		this.holder = user;
		this.product = product;
		this.version = version;
		// The hash comes from the current time in milliseconds, so two licenses issued in
		// different milliseconds get different hashes even with equal arguments.
		this.systemHash = computeSystemHash();
		this.expiry = 0;
		LicenseLog.logFine(strings2[2] + this.toString());
	}

	/**
	 * Protected so a subclass can supply another hash; the boxed value is stored in the inherited
	 * systemHash.
	 */
	protected Long computeSystemHash() {
		return new Long(System.currentTimeMillis());
	}

	public static com.lanvotro.licensechecker.License getInstance()
			throws LicenseCheckException {
		// getInstance, create, fromFile, fromKey, save, removeStored, empty and fromStream all
		// throw with this same message.
		throw new UnsupportedOperationException(strings2[0]);
	}

	static com.lanvotro.licensechecker.License create(String customer,
			String user, String product, boolean verify, String key,
			boolean submit) throws LicenseCheckException {
		throw new UnsupportedOperationException(strings2[0]);
	}

	/**
	 * Creates a new license.
	 */
	public static com.lanvotro.licensechecker.License issue(String customer,
			String user, String product, String version)
			throws LicenseCheckException {
		return new License(customer, user, product, version);
	}

	static com.lanvotro.licensechecker.License fromFile(String filename)
			throws LicenseCheckException {
		throw new UnsupportedOperationException(strings2[0]);
	}

	static com.lanvotro.licensechecker.License fromKey(String key,
			boolean verify) throws LicenseCheckException {
		throw new UnsupportedOperationException(strings2[0]);
	}

	/** Unimplemented */
	public void save() {
		throw new UnsupportedOperationException(strings2[0]);
	}

	/** Unimplemented */
	public void removeStored() throws LicenseCheckException {
		throw new UnsupportedOperationException(strings2[0]);
	}

	public String toString() {
		// Version and token are not part of this text, and the trailing empty string adds nothing.
		return strings2[5] + customer + strings2[7] + holder
				+ strings2[6] + product + "";
	}

	/** Returns true if user, holder, trial flag and hash match the given license */
	public boolean matches(com.lanvotro.licensechecker.License _license) {
		return equalsNullSafe(user, _license.getUser())
				&& equalsNullSafe(holder, _license.getProduct())
				&& trial == _license.isTrial()
				&& getHash() == _license.getHash();
	}

	/** Unimplemented */
	public static com.lanvotro.licensechecker.License empty() {
		throw new UnsupportedOperationException(strings2[0]);
	}

	/** Unimplemented */
	static com.lanvotro.licensechecker.License fromStream(InputStream stream) {
		throw new UnsupportedOperationException(strings2[0]);
	}

	/** Returns the customer. */
	public String getCustomer() {
		return customer;
	}

	/**
	 * @param customer
	 *            The customer to set.
	 */
	public void setCustomer(String customer) {
		this.customer = customer;
	}

	/** Returns the product. */
	public String getProduct2() {
		return product;
	}

	/**
	 * @param product
	 *            The product to set.
	 */
	public void setProduct(String product) {
		this.product = product;
	}

	/** Returns the version. */
	public String getVersion() {
		return version;
	}

	/**
	 * @param version
	 *            The version to set.
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	public boolean isValid() {
		// A customer set by the constructor makes the license valid; setCustomer(null) makes it
		// invalid again.
		return customer != null;
	}

	public String getToken() {
		return token;
	}
	
	public void setToken(String token) {
		this.token = token;
	}
	/**
	 * Only a one-character input is changed, by XOR with a fixed value; empty and longer inputs
	 * are returned unchanged.
	 */
	private static char[] toXorChars(String s) {
		char[] crypted = s.toCharArray();

		if (crypted.length == 1)
			crypted[0] = (char) ((char) crypted[0] ^ 63);

		return crypted;
	}

	/**
	 * Each char is XORed with one of five key chars picked by its index modulo five, so index 7
	 * uses the key from case 2; the result is interned.
	 */
	private static String xorDecode(char[] crypted) {
		char[] decrypted = new char[crypted.length];
		for (int i = 0; i < crypted.length; i++) {
			char str_char = (char) crypted[i];
			char key = 0;

			switch ((i) % 5) {
			case 0:
				key = 'Z';
				break;
			case 1:
				key = '=';
				break;
			case 2:
				key = 'J';
				break;
			case 3:
				key = 'q';
				break;
			case 4:
				key = '?';
				break;
			}

			str_char = (char) (str_char ^ key);
			decrypted[i] = str_char;
		}
		return new String(decrypted).intern();
	}
}
