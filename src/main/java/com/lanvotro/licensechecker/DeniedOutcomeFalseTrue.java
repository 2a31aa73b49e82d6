/*
 * Outcome that is not persistent but is exclusive, so LicenseRestrictions.allows answers it from
 * the first rule's first flag; toString returns a string built once at class load by the helpers
 * below.
 */
package com.lanvotro.licensechecker;

class DeniedOutcomeFalseTrue implements Outcome {

	DeniedOutcomeFalseTrue() {}

	static private String strings = unmaskString(unmaskChars(""));


	public boolean isPersistent() { return /* Non-persistent */ false; }

	public boolean isExclusive() { return true; }

	public String toString() { return strings; }

      // single-character strings get their first char masked once more
      private static char[] unmaskChars(String s1) {
        char ac1[] = s1.toCharArray();
        if (ac1.length == 1) {
          ac1[0] ^= 0x65;
        }
        return ac1;
      }

      private static String unmaskString(char ac[]) {
        int i, k;
        for (i = 0, k = ac.length; i < k; i++) {
          // The key char comes from index mod 5; a one-char input was already XORed with 0x65 in
          // unmaskChars, so its first char is XORed twice.
          ac[i] = (char) (ac[i] ^ (i % 5 == 0 ? 'v' : i % 5 == 1 ? '1' : i % 5 == 2 ? '\u001d' : i % 5 == 3 ? '\u007f' : 'e'));
        }
        return (new String(ac)).intern();
      }

}
