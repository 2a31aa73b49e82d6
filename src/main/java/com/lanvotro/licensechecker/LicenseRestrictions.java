/*
 * Holds two RestrictionRules and a quota limit, and decides whether an Outcome is allowed:
 * persistent outcomes are judged by the second rule and all others by the first, and the outcome's
 * exclusive flag picks which flag of that rule applies. A limit of -1 means unlimited, and
 * isSatisfied checks the rules only when a limit is set.
 */
package com.lanvotro.licensechecker;

public class LicenseRestrictions {
    RestrictionRule firstRule = null;
    RestrictionRule secondRule = null;
    long limit = -1;

    private static String[] strings = {
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
    };

    public void setFirstRule(boolean first, boolean second) {
        // RestrictionRule takes its flags in (second, first) order, so setFirstRule(true, false)
        // yields firstFlag false and secondFlag true.
        firstRule = new RestrictionRule(this, first, second, false);
    }

    public void setSecondRule(boolean first, boolean second) {
        secondRule = new RestrictionRule(this, first, second, true);
    }

    public void setLimit(long quota) {
        limit = quota;
    }

    public boolean isLimited() {
        // Any value from 0 up counts as limited; only negatives, such as the default -1, mean no
        // limit.
        return limit > -1;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(isLimited() ? strings[1] : strings[0]);
        buf.append(firstRule != null ? firstRule.toString() : "");
        buf.append(',');
        buf.append(secondRule != null ? secondRule.toString() : "");
        return buf.toString();
    }

    public boolean allows(Outcome outcome) {
        if (outcome.isPersistent()) {
            // A missing rule denies: a ReverseOutcome, which is persistent and not exclusive, is
            // refused until setSecondRule runs and afterward gets secondRule.secondFlag.
            if (secondRule == null) {
                return false;
            } else {
                return outcome.isExclusive()
                    ? secondRule.firstFlag
                    : secondRule.secondFlag;
            }
        } else {
            if (firstRule == null) {
                return false;
            } else {
                return outcome.isExclusive()
                    ? firstRule.firstFlag
                    : firstRule.secondFlag;
            }
        }
    }

    public boolean isSatisfied() {
        // without a limit this is always satisfied
        if (!isLimited()) {
            return true;
        }

        // With a limit set, at least one rule must have firstFlag true; with both rules null the
        // result is false.
        if ((firstRule != null && firstRule.getFirstFlag())
            || (secondRule != null && secondRule.getFirstFlag())) {
            return true;
        }

        return false;
    }

      // single-character strings get their first char masked once more
      private static char[] unmaskChars(String s1) {
        char ac1[] = s1.toCharArray();
        if (ac1.length == 1) {
          ac1[0] ^= 0x71;
        }
        return ac1;
      }

      private static String unmaskString(char ac[]) {
        int i, k;
        for (i = 0, k = ac.length; i < k; i++) {
          ac[i] = (char) (ac[i] ^ (i % 5 == 0 ? '\r' : i % 5 == 1 ? '@' : i % 5 == 2 ? ')' : i % 5 == 3 ? 'Q' : 'q'));
        }
        return (new String(ac)).intern();
      }

}
