package com.lanvotro.licensechecker;

import com.lanvotro.common.util.StringUtility;

import java.util.prefs.Preferences;

public class LicensePrefs {

	private Preferences prefs = Preferences.userNodeForPackage(getClass()).node(nodeName);

    private static final String productKey = xorDecode(toXorChars(""));

    /**
     * Marker stored in the prefs to indicate "no product"
     * @see #getProductName()
     */
    public static final String emptyValue = xorDecode(toXorChars(""));

	/**
	 * Record of the sub-key for the user of the license
	 */
    private static final String ownerKey = xorDecode(toXorChars(""));

    private static final String flagKey = xorDecode(toXorChars(""));

    private static final String keyText = xorDecode(toXorChars(""));

    private static String nodeName = xorDecode(toXorChars(""));

	public LicensePrefs() {
	}

    /**
     * @return the name of the product value for which we expect to allow use
     */
    public String getProductName() {
        String name = prefs.get(productKey, "");
        if ("".equals(name)) {
            try {
                // force lookup on a default license
                name = License.getDefaultLicense().getProduct();
                if(name == null) {
                    name = "";
                }
            } catch (LicenseCheckException e) {
                name = "";
            }
        }
        return emptyValue.equals(name) ? "" : name;
    }

    /**
     * @param productName the name value for which we expect to allow use;
     *            an empty or null value is stored as {@link #emptyValue}
     */
    public void setProductName(String productName) {
        if(StringUtility.nullOrEmpty(productName)) {
            productName = emptyValue;
        }
        this.prefs.put(productKey, productName);
    }

    /**
     * @return the stored flag, or false if none is stored
     */
    public boolean getFlag() {
        return this.prefs.getBoolean(flagKey, false);
    }

	/**
	 * @param flag the flag value to store
	 */
	public void setFlag(boolean flag) {
        this.prefs.putBoolean(flagKey, flag);
    }

    public String getKeyText() {
        return this.prefs.get(keyText, "");
    }

    public void setKeyText(String text) {
        this.prefs.put(keyText, text);
    }

	/**
	 * Fetch owner (user) value
	 *
	 * @return stored owner name
	 */
    public String getOwner() {
        return this.prefs.get(ownerKey, "");
    }

    /**
	 * Store the owner value
	 *
	 * @param title the owner name to store
	 */
    public void setOwner(String title) {
        this.prefs.put(ownerKey, title);
    }

    private static char[] toXorChars(String in) {
        char xorKey = 19;
        char[] out = in.toCharArray();
        if(out.length == 1)
            out[0] ^= xorKey;
        return out;
    }

    private static String xorDecode(char[] chars) {
        for(int i = 0, len = chars.length; i < len; i++ ) {
            switch(i%5) {
                        case 0: chars[i] = (char)(chars[i] ^ 27); break;
                        case 1: chars[i] = (char)(chars[i] ^ 52); break;
                        case 2: chars[i] = (char)(chars[i] ^ 26); break;
                        case 3: chars[i] = (char)(chars[i] ^ 30); break;
                        default: chars[i] = (char)(chars[i] ^ 19); break;
                    }
        }
        return new String(chars).intern();
    }

}
