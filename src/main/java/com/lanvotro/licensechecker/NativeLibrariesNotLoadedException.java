package com.lanvotro.licensechecker;

import com.lanvotro.LanvotroException;
import com.lanvotro.lib.NoObfuscation;

final class NativeLibrariesNotLoadedException extends LanvotroException implements NoObfuscation {

	private static String message = decodeString(decodeChars(""));

	private NativeLibrariesNotLoadedException() {
		super(message);

	}

	NativeLibrariesNotLoadedException(LicenseMarker marker) {
		this();

	}

	// Single-character strings get an extra XOR before the main decoding step.
	private static char[] decodeChars(String s) {
		char[] characters = s.toCharArray();
		if (characters.length == 1) {
			characters[0] ^= 0x57;
		}

		return characters;
	}

	// XORs each character with a key that cycles over five values.
	private static String decodeString(char[] characters) {
		int length = characters.length;

		for (int idx = 0; idx < length; idx++) {
			int key;
			switch (idx % 5) {
			case 0:
				key = 106;
				break;
			case 1:
				key = 8;
				break;
			case 2:
				key = 60;
				break;
			case 3:
				key = 93;
				break;
			default:
				key = 87;
				break;
			}
			characters[idx] = (char) (characters[idx] ^ key);
		}

		return (new String(characters)).intern();
	}


}
