/*
 * Three flags owned by a LicenseRestrictions, which reads firstFlag and secondFlag to decide
 * outcomes. The owner sets thirdFlag to mark which of its two rules this is: setSecondRule passes
 * true and setFirstRule passes false. toString builds its text from the flags once and caches it,
 * and matches compares the three flags of two rules.
 */
package com.lanvotro.licensechecker;

public class RestrictionRule {
    private final LicenseRestrictions owner;
    boolean firstFlag;
    boolean secondFlag;
    boolean thirdFlag;
    String cachedText;

    private static String[] strings = {
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
    };

    /**
     * The argument after licenseRestr sets secondFlag and the one after that sets firstFlag.
     */
    public RestrictionRule(LicenseRestrictions licenseRestr, boolean second, boolean first, boolean thirdparam) {
        owner = licenseRestr;
        thirdFlag = thirdparam;
        firstFlag = first;
        secondFlag = second;
    }

    public boolean getFirstFlag() {
        return firstFlag;
    }

    public boolean getSecondFlag() {
        return secondFlag;
    }

    public String toString() {
        // The cache is not cleared when a caller in the package changes a flag later, so the old
        // text stays.
        if (cachedText == null) {
            StringBuffer buf = new StringBuffer();
            buf.append(firstFlag  ? strings[3] : "");
            buf.append(' ');
            buf.append(secondFlag ? strings[2] : "");
            buf.append(' ');
            buf.append(thirdFlag  ? strings[1] : strings[0]);
            cachedText = buf.toString();
        }
        return cachedText;
    }

    public boolean matches(RestrictionRule r) {
        return r.firstFlag == firstFlag
            && r.secondFlag == secondFlag
            && r.thirdFlag == thirdFlag;
    }

      // single-character strings get their first char masked once more
      private static char[] unmaskChars(String s) {
        char ac[] = s.toCharArray();
        if (ac.length == 1) {
          ac[0] ^= 0x21;
        }
        return ac;
      }

      private static String unmaskString(char ac[]) {
        int i, k;
        for (i = 0, k = ac.length; i < k; i++) {
          ac[i] = (char) (ac[i] ^ (i % 5 == 0 ? '\n' : i % 5 == 1 ? 'l' : i % 5 == 2 ? 'b' : i % 5 == 3 ? '|' : '!'));
        }
        return (new String(ac)).intern();
      }

}
