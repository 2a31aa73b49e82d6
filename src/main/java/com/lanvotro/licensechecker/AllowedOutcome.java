/*
 * Outcome that reports itself as both persistent and exclusive, so LicenseRestrictions.allows
 * answers it from the second rule's first flag; toString returns a string built once at class
 * load.
 */
package com.lanvotro.licensechecker;

class AllowedOutcome implements Outcome {

	AllowedOutcome() {}

	static private String strings = unmaskString(unmaskChars(""));


	public boolean isPersistent() { return /* sticky */ true; }

	public boolean isExclusive() { return true; }

	public String toString() { return strings; }

      // single-character strings get their first char masked once more
      private static char[] unmaskChars(String s1) {
        char ac1[] = s1.toCharArray();
        if (ac1.length == 1) {
          ac1[0] ^= 0x56;
        }
        return ac1;
      }

      private static String unmaskString(char ac[]) {
        int i, k;
        for (i = 0, k = ac.length; i < k; i++) {
          // Each char is XORed with one of five key chars picked by index mod 5, e.g. index 7
          // gives 7 % 5 = 2 and key 'E'.
          ac[i] = (char) (ac[i] ^ (i % 5 == 0 ? 'p' : i % 5 == 1 ? 'd' : i % 5 == 2 ? 'E' : i % 5 == 3 ? '&' : 'V'));
        }
        return (new String(ac)).intern();
      }

}
