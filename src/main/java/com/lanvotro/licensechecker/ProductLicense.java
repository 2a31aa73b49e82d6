/*
 * Provides a License subtype that is built only through create2, which supplies the default
 * holder. The constructor hands name, background and holder to License with fixed values in the
 * other slots, keeps the key in this class and logs the new object. The loading, saving, parsing
 * and default-lookup methods each throw UnsupportedOperationException with the same message.
 * matches compares user, holder, trial flag and hash with another license. getEffectiveExpiry
 * turns the stored expiry into a usable value.
 */
package com.lanvotro.licensechecker;

import java.io.InputStream;

public class ProductLicense extends License {

    String key;

    protected ProductLicense(String name, String key, String background, boolean designated,
                             String holder, boolean strict) throws LicenseCheckException {
        // The designated and strict arguments are not passed on; the superclass always receives
        // null, true and false in those positions.
        super(name, null, background, true, holder, false);
        this.key = key;
        // toString reads holder, user and trial, which the superclass constructor has set before
        // this line runs.
        LicenseLog.logFine(strings[1] + this.toString());
    }

    public static License loadLicense() throws LicenseCheckException {
        throw new UnsupportedOperationException(strings[0]);
    }

    static License createFromParts(String name, String key, String edition,
                                   boolean designated, String holder, boolean strict)
            throws LicenseCheckException {
        throw new UnsupportedOperationException(strings[0]);
    }

    /**
     * Construct a product license object from the given parameters, with the default holder
     */
    public static License create2(String product, String key, String user, boolean trial)
            throws LicenseCheckException {
        // The holder argument is always defaultKey; the trial flag goes into the superclass's
        // designated slot, which the constructor replaces with true.
        return new ProductLicense(product, key, user, trial, defaultKey, false);
    }

    static License fromString(String licenseText) throws LicenseCheckException {
        throw new UnsupportedOperationException(strings[0]);
    }

    static License loadFile(String filename, boolean b) throws LicenseCheckException {
        throw new UnsupportedOperationException(strings[0]);
    }

    public void save() {
        throw new UnsupportedOperationException(strings[0]);
    }

    public void removeStored() throws LicenseCheckException {
        throw new UnsupportedOperationException(strings[0]);
    }

    public String toString() {
        return strings[3] + holder + strings[4] + user + strings[5]
                + trial + strings[6] + getHash() + "";
    }

    /**
     * @param query the object to compare to this instance
     */
    public boolean matches(License query) {
        // query must be non-null, because query.getUser() is called directly. This object's holder
        // is compared with query.getProduct(), not with the query's holder.
        return equalsNullSafe(user, query.getUser())
                && equalsNullSafe(holder, query.getProduct())
                && trial == query.isTrial()
                && getHash() == query.getHash();
    }

    public static License defaultLicense() {
        throw new UnsupportedOperationException(strings[0]);
    }

    static License readStream(InputStream iuStream) {
        throw new UnsupportedOperationException(strings[0]);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Get the {@link #getExpiry} value, reading 0 as 3600; an expiry of -1 is not allowed here.
     */
    public long getEffectiveExpiry() {
        // The rule is that -1 is rejected, 0 becomes 3600 and any other value is returned as
        // stored. For example, 0 gives 3600 and 120 gives 120.
        if (getExpiry() == -1L) {
            throw new IllegalStateException(strings[2]);
        }
        if (getExpiry() == 0L) {
            return 3600L;
        } else {
            return getExpiry();
        }
    }

    private static char[] toXorChars(String in) {
        char xorKey = 21;
        char[] out = in.toCharArray();
        if(out.length == 1)
            out[0] ^= xorKey;
        return out;
    }

    /**
     * The keys are 106, 57, 9, 48 and 21 by position mod 5; a one-character input is first XORed
     * with 21 in toXorChars.
     */
    private static String xorDecode(char[] chars) {
        for(int i = 0, len = chars.length; i < len; i++ ) {
            switch(i%5) {
                        case 0: chars[i] = (char)(chars[i] ^ 106); break;
                        case 1: chars[i] = (char)(chars[i] ^ 57); break;
                        case 2: chars[i] = (char)(chars[i] ^ 9); break;
                        case 3: chars[i] = (char)(chars[i] ^ 48); break;
                        default: chars[i] = (char)(chars[i] ^ 21); break;
                    }
        }
        return new String(chars).intern();
    }

    /**
     * Index 0 is the shared message for unsupported operations, 1 is the constructor log prefix, 2
     * is the expiry error and 3 to 6 build toString.
     */
    private static String[] strings = new String[7];
    static {
        strings[0] = xorDecode(toXorChars(""));
        strings[1] = xorDecode(toXorChars(""));
        strings[2] = xorDecode(toXorChars(""));
        strings[3] = xorDecode(toXorChars(""));
        strings[4] = xorDecode(toXorChars(""));
        strings[5] = xorDecode(toXorChars(""));
        strings[6] = xorDecode(toXorChars(""));
    }
    /**
     * Declared after the static block, but still assigned during class initialization, before
     * create2 can use it.
     */
    private static final String defaultKey = xorDecode(toXorChars(""));
}
