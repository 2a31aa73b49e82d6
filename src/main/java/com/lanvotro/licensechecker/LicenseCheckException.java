/*
 * Builds the text of a checked exception raised by license checks, where a status code read from a
 * client object becomes a detail line that getMessage and toString add to the plain message. A
 * static initializer decodes each message constant with decodeChars and then decodeString, and
 * fills a code-to-text map and a four-entry parts array. buildMessage reads both, and class
 * initialization fills them before any instance exists. Only the constructor that takes a client
 * object sets the detail; the other two leave it empty.
 */
package com.lanvotro.licensechecker;

import java.util.HashMap;

public class LicenseCheckException extends Exception {

	/**
	 * Maps status codes to message text and is read only by buildMessage. Codes 9 and 26 share the
	 * same text.
	 */
	private static HashMap<Integer, String> codeMessages;
	/**
	 * Fragments used by buildMessage: index 1 is searched for in the client message, 3 starts the
	 * fallback text, 0 comes before the client message, and 2 comes before the code.
	 */
	private static String[] parts;
	private static final String messageCode5;
	private static final String messageCode9;
	public static final String messageCode17;
	private static final String unknownHostMessage;
	static final String messageCode29;
	
	public static final String messageF;
	public static final String messageG;
	public static final String messageH;
	public static final String messageI;
	public static final String messageJ;
	public static final String messageK;
	public static final String messageL;
	public static final String messageN;
	public static final String messageO;
	static final String messageP;
	public static final String messageQ;
	public static final String messageR;
	public static final String messageS;
	public static final String messageT;

	/**
	 * Starts empty, so exceptions built without a client object add nothing in getMessage or
	 * toString.
	 */
	private String detail = "";

	static {
		messageJ = decodeString(decodeChars(""));
		messageO = decodeString(decodeChars(""));
		messageG = decodeString(decodeChars(""));
		messageS = decodeString(decodeChars(""));
		messageF = decodeString(decodeChars(""));
		messageQ = decodeString(decodeChars(""));
		messageP = decodeString(decodeChars(""));
		messageL = decodeString(decodeChars(""));
		messageCode17 = decodeString(decodeChars(""));
		messageK = decodeString(decodeChars(""));
		messageH = decodeString(decodeChars(""));
		messageR = decodeString(decodeChars(""));
		unknownHostMessage = decodeString(decodeChars(""));
		messageN = decodeString(decodeChars(""));
		messageCode9 = decodeString(decodeChars(""));
		messageI = decodeString(decodeChars(""));
		messageCode5 = decodeString(decodeChars(""));
		messageT = decodeString(decodeChars(""));
		messageCode29 = decodeString(decodeChars(""));
		String msg1_a = decodeString(decodeChars(""));
		String msg1_b = decodeString(decodeChars(""));
		String msg1_c = decodeString(decodeChars(""));
		String msg1_d = decodeString(decodeChars(""));

		// The array order fixes the indices that buildMessage relies on.
		parts = new String[] {msg1_a, msg1_b, msg1_c, msg1_d};
		codeMessages = new HashMap<>();

		codeMessages.put(new Integer(18), decodeString(decodeChars(
			"")));
		codeMessages.put(new Integer(13),
			decodeString(decodeChars(
			"")));
		// Code 103 reuses the same text that buildMessage picks for code 1000 when the client
		// message contains parts[1].
		codeMessages.put(new Integer(103), unknownHostMessage);
		codeMessages.put(new Integer(29), messageCode29);
		codeMessages.put(new Integer(11), decodeString(decodeChars(
			"")));
		codeMessages.put(new Integer(12),
		decodeString(decodeChars("")));
		codeMessages.put(new Integer(5),
			messageCode5);
		codeMessages.put(new Integer(4), decodeString(decodeChars(
			"")));
		codeMessages.put(new Integer(22), decodeString(decodeChars(
			"")));
		codeMessages.put(new Integer(8), decodeString(decodeChars(
			"")));
		codeMessages.put(new Integer(2), decodeString(decodeChars(
			"")));
		codeMessages.put(new Integer(1), 
			decodeString(decodeChars(
			"")));

		codeMessages.put(new Integer(3), decodeString(decodeChars(
			"")));

		codeMessages.put(new Integer(9), messageCode9);
		codeMessages.put(new Integer(17), messageCode17);
		codeMessages.put(new Integer(26), messageCode9);
		codeMessages.put(new Integer(-2),
			decodeString(decodeChars(
			"")));
		codeMessages.put(new Integer(-1),
			decodeString(decodeChars(
			"")));
		codeMessages.put(new Integer(-3),
			decodeString(decodeChars(
			"")));
		codeMessages.put(new Integer(-4),
			decodeString(decodeChars(
			"")));
		codeMessages.put(new Integer(6),
			decodeString(decodeChars(
			"")));
		codeMessages.put(new Integer(7),
			decodeString(decodeChars(
			"")));
	}

	/**
	 * info must not be null, because buildMessage calls its getStatus at once.
	 */
	public LicenseCheckException(String message, LicenseClient2 info) {
		super(message);
		this.detail = buildMessage(info);
		
	}

	public LicenseCheckException(String message) {
		super(message);
		
	}

	public LicenseCheckException(String message, Exception exception) {
		super(message, exception);

	}
	
	public String getDetail() {
		return this.detail;
	}
	
	public String getMessage() {
		String message = super.getMessage();
		StringBuffer buf = new StringBuffer();
		// For example, message "x" and detail "y\n" give "x\ny\n", while a null or empty message
		// gives just the detail.
		if (message == null || message.length() <= 0) {
			message = "";
		} else {
			buf.append(message);
			buf.append('\n');
			message = buf.toString();
			buf = null;
		}

		buf = new StringBuffer();
		buf.append(message);
		buf.append(this.detail);
		return buf.toString();
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(super.toString());
		buf.append("\n");
		buf.append(this.detail);
		return buf.toString();
	}

	// Looks up the text for the status code, falling back to the client's own message.
	private static String buildMessage(LicenseClient2 info) {
		StringBuffer buf = new StringBuffer();
		// Any code missing from the map, negative or positive, falls through to the client's own
		// message.
		int code = info.getStatus();
		String message = codeMessages.get(
			new Integer(code));
		if(message == null) {
			message = info.getMessage();
			// Only the client message is lowercased; parts[1] is compared as stored, so the match
			// depends on its case.
			if( code == 1000 && message != null && message.toLowerCase().indexOf(parts[1]) >= 0 ) {
					buf.append(unknownHostMessage);
			} else {
				buf.append(parts[3]);
				// With a null or empty client message, only parts[3] is written before the code
				// suffix.
				if(message != null && !"".equals(message)) {
					buf.append(parts[0]);
					buf.append(message);
					buf.append("");
				}
			}
		} else {
			buf.append(message);
		}

		// Every result, whether the code was found or not, ends with parts[2], the decimal code
		// and a newline; for example, code 18 adds parts[2] followed by "18\n".
		buf.append(
			new StringBuffer().append(parts[2]).append(code).append("").toString());
		buf.append('\n');
		return buf.toString();
		
	}

	// Single-character strings get an extra XOR before the main decoding step.
	private static char[] decodeChars(String s) {
		char[] characters = s.toCharArray();
		// This runs before decodeString, so a one-character input is XORed twice at index 0: first
		// with 0x1d, then with 36.
		if (characters.length == 1) {
			characters[0] ^= 0x1d;
		}

		return characters;
	}

	// XORs each character with a key that cycles over five values.
	private static String decodeString(char[] characters) {
		int length = characters.length;

		for (int idx = 0; idx < length; idx++) {
			int key;
			// The key depends only on position. Index 7 gives 7 % 5 = 2, so key 35, and index 10
			// gives 0, so key 36. Applying the same pass twice restores the input.
			switch (idx % 5) {
			case 0:
				key = 36;
				break;
			case 1:
				key = 77;
				break;
			case 2:
				key = 35;
				break;
			case 3:
				key = 85;
				break;
			default:
				key = 29;
				break;
			}
			characters[idx] = (char) (characters[idx] ^ key);
		}

		// Interning makes equal decoded strings share one instance.
		return (new String(characters)).intern();
	}
}
