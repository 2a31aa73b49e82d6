package com.lanvotro.license.quota;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digest related convenience methods
 */
public class DigestUtil {
	private static String[] strings = { xorDecode(toXorChars("")), xorDecode(toXorChars("")),
			xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")) };

	private DigestUtil() {
		// Cannot be instantiated
	}

	/**
	 * Hashes a String, masks the digest and returns it as upper-case hex.
	 */
	public static String digestToHex(String s) {
		// hash then xor key
		byte[] digestBytes = xorWithKey(digest(s));

		/* convert to hex string */
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < digestBytes.length; i++) {
			int b = digestBytes[i] & 0xFF;
			if (b < 0x10) {
				sb.append('0');
			}
			sb.append(Integer.toHexString(b));
		}

		return sb.toString().toUpperCase();
	}

	/**
	 * Uses the name of a looked-up class as an xor mask for the digest.
	 */
	private static byte[] xorWithKey(byte[] digestBytes) {
		byte[] nameBytes = getBytes(loadClass(strings[0]).getName());

		assert digestBytes.length == nameBytes.length;
		for (int i = 0; i < digestBytes.length; i++) {
			int left = digestBytes[i] & 0xFF;
			int right = nameBytes[i] & 0xFF;
			nameBytes[i] = (byte) (left ^ right);
		}
		return nameBytes;
	}

	/**
	 * wraps the encoding of a given string, handling possible exception
	 */
	private static byte[] getBytes(String str) {
		byte[] result;
		try {
			result = str.getBytes(strings[2]);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(strings[1]);
		}
		return result;
	}

	/**
	 * returns the digested bytes of given string
	 */
	private static byte[] digest(String str) {
		MessageDigest instance;
		try {
			instance = MessageDigest.getInstance(strings[4]);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(strings[3], e);
		}
		instance.update(getBytes(str));
		return instance.digest();
	}

	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			NoClassDefFoundError error = new NoClassDefFoundError();
			error.initCause(e);
			throw error;
		}
	}

	private static char[] toXorChars(String s) {
		char[] crypted = s.toCharArray();

		if (crypted.length == 1)
			crypted[0] = (char) ((char) crypted[0] ^ 82);

		return crypted;
	}

	private static String xorDecode(char[] crypted) {
		char[] decrypted = new char[crypted.length];
		for (int i = 0; i < crypted.length; i++) {
			char str_char = (char) crypted[i];
			char key = 0;

			switch ((i) % 5) {
			case 0:
				key = 't';
				break;
			case 1:
				key = '\u0019';
				break;
			case 2:
				key = 'h';
				break;
			case 3:
				key = '\u0005';
				break;
			case 4:
				key = 'R';
				break;
			}

			str_char = (char) (str_char ^ key);
			decrypted[i] = str_char;
		}
		return new String(decrypted).intern();
	}

}
