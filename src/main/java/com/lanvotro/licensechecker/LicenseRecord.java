package com.lanvotro.licensechecker;

import com.lanvotro.common.util.StringUtility;
import com.lanvotro.common.util.Version;

/**
 * A container for a license text stored in the form of a string of properties.
 */
class LicenseRecord {

    private final String productName;

    /** The text of the license */
    private final String licenseText;

    /** Restrictions read from the {@link #productName} */
    private final LicenseRestrictions expiryInfo;

    public static final int gracePeriodDays = 30;

    private static final String versionKey = xorDecode(toXorChars(""));

    private static final String partKey = xorDecode(toXorChars(""));
    private static final String usageKey = xorDecode(toXorChars(""));
    private static final String typeKey = xorDecode(toXorChars(""));
    private static final String limitKey = xorDecode(toXorChars(""));
    private static final String timeKey = xorDecode(toXorChars(""));

    /**
     * Create an instance from the data of the given client
     *
     * @param attempt the client from which to create this record
     * @throws LicenseCheckException if the client fails to read the license
     */
    LicenseRecord(LicenseClient2 attempt) throws LicenseCheckException {
        if (attempt == null){
            throw new IllegalArgumentException(strings[0]);
        }
        this.productName = attempt.getOptions();
        attempt.loadAppCtx();
        this.licenseText = attempt.getAppCtx();
        expiryInfo = new LicenseRestrictions();
        setExpiry(attempt.getQuotaCap());
    }

    LicenseRecord(String product, String text) throws LicenseCheckException {
        this(product, text, -1);
    }

    LicenseRecord(String product, String text, long override) throws LicenseCheckException {
        productName = product;
        licenseText = text;
        expiryInfo = new LicenseRestrictions();
        setExpiry(override);
    }

    public boolean hasLicenseText() {
        return !StringUtility.nullOrEmpty(licenseText);
    }

    private static String extractValue(String text, String terminator, String key) {
        if (StringUtility.nullOrEmpty(text)) {
            return null;
        }
        String tag = key + "";
        int loc = text.indexOf(tag);
        if (loc < 0) {
            return null;
        }
        // skip the key and its one-character separator
        int startIndex = loc + (key.length() + 1);
        int stopIndex = text.indexOf(terminator, startIndex);
        if(stopIndex < 0) {
            // if the token for ending a value is not found, take the rest of the string
            stopIndex = text.length();
        }
        String value = text.substring(startIndex, stopIndex);
        return value;
    }

    /**
     * Construct an adjusted version of the license and check it against the client
     *
     * @param indicator      key to include in the sub-entry name
     * @param propertyValue  associated value, qualifying the item indicated by the key
     * @param remote provides and verifies the license text
     * @throws LicenseCheckException if the license does not check out, or of the client fails
     *                               to provide or verify the license text
     */
    public void addSubEntry(String indicator, String propertyValue, LicenseClient2 remote)
            throws LicenseCheckException {
        LicenseRecord temp = new LicenseRecord(productName,
                strings[4] + indicator + usageKey + "" + propertyValue,
                remote.getQuotaCap());
        temp.verifyLicense(remote);
    }

    /**
     * @param primary is the indicator for the property
     * @param remote provides and verifies the license text
     * @throws LicenseCheckException if the license does not check out, or of the client fails
     *                               to provide or verify the license text
     */
    public void addEntry(String primary, LicenseClient2 remote) throws LicenseCheckException {
        LicenseRecord temp = new LicenseRecord(productName,
                strings[4] + primary,
                remote.getQuotaCap());
        temp.verifyLicense(remote);
    }
    
    /**
     * Submit the license to the client;
     *
     * @throws LicenseCheckException if the license does not check out, or of the client fails
     *                               to provide or verify the license text
     */
    private void verifyLicense(LicenseClient2 remote) throws LicenseCheckException {
		LicenseLog.logInfo(strings[10]);

        if(remote == null) {
            throw new IllegalArgumentException(strings[11]);
        }
        if (!remote.updateAppCtx(licenseText)) {
            LicenseLog.logWarning(strings[9] + remote.getMessage());
            throw new LicenseCheckException(
                    strings[8] + remote.getMessage());
        }
    }

    public String toString() {
        return strings[2] + licenseText + strings[1] + productName + "";
    }

    /**
     * @return the assigned "version" property value, or null for failure
     */
    public String getVersionValue() {
        if (!hasLicenseText()) {
            throw new IllegalStateException(strings[15]);
        }
        return extractValue(licenseText, "", versionKey);
    }

    public LicenseVersion lookupVersion(String property) {
        return new LicenseVersion(property, extractValue(productName, "", strings[3] + property));
    }

    String getLicenseText() {
        return licenseText;
    }

    String getProductName() {
        return productName;
    }

    /**
     * Retrieve an internally referenced version string and check it against the current Version.
     * If successfully extracted, the version instance does the appropriate comparison.
     *
     * @throws LicenseCheckException if the extracted version property is incompatible with
     *                               the current version
     */
    public void checkVersion() throws LicenseCheckException {
        // if there is no such string, just assume it's ok
        if (StringUtility.nullOrEmpty(productName)) {
            return;
        }
        LicenseVersion version = lookupVersion(strings[6]);
        if (!version.isCompatible(Version.getInstance().getVersion(), false)) {
           String message =
                    strings[7] + version.getVersion()
                    + strings[5] + Version.getInstance().getSimpleNumber();
            throw new LicenseCheckException(message);
        }
    }

    /**
     * @param override the limit to apply
     */
    public void setExpiry(long override) throws LicenseCheckException {
		this.expiryInfo.setLimit(override);

		applyFlags(productName, typeKey, this.expiryInfo);
		applyFlags(productName, timeKey, this.expiryInfo);
    }

	void applyFlags(String text, String key, LicenseRestrictions template)
		throws LicenseCheckException
	{
		if (text != null && text.indexOf(key) >= 0) {
			boolean qualified = readFlag(limitKey, key, text);

			boolean assigned = readFlag(partKey, key, text);

			if (key.equals(typeKey)) {
				template.setFirstRule(qualified, assigned);
			} else {
				template.setSecondRule(qualified, assigned);
			}
		}
	}

	private boolean readFlag(String primary, String secondary, String readyString) 
		throws LicenseCheckException 
	{
		boolean anyValue = false;
		String readyValue = extractValue(readyString, "",
			primary + "" + secondary);
		String[] readyFlags = StringUtility.split(readyValue, "");
		if (readyFlags.length > 0) {
			try {
				anyValue = Integer.parseInt(readyFlags[0]) > 0;
			} catch (NumberFormatException nfe) {
				LicenseLog.logSevere(strings[14] + readyFlags[0]
					+ strings[13]);
				throw new LicenseCheckException(
					strings[14] + readyFlags[0]
					+ strings[12]);
			}
		}
		return anyValue;
	}

	public boolean checkFeature(Outcome countMatch) {
        return expiryInfo.allows(countMatch);
    }

    public boolean isActive() {
        return expiryInfo.isSatisfied();
    }

    private static char[] toXorChars(String in) {
        char xorKey = 113;
        char[] out = in.toCharArray();
        if(out.length == 1)
            out[0] ^= xorKey;
        return out;
    }

    private static String xorDecode(char[] chars) {
        for(int i = 0, len = chars.length; i < len; i++ ) {
            switch(i%5) {
                        case 0: chars[i] = (char)(chars[i] ^ 11); break;
                        case 1: chars[i] = (char)(chars[i] ^ 9); break;
                        case 2: chars[i] = (char)(chars[i] ^ 29); break;
                        case 3: chars[i] = (char)(chars[i] ^ 126); break;
                        default: chars[i] = (char)(chars[i] ^ 113); break;
                    }
        }
        return new String(chars).intern();
    }

    private static String[] strings = new String[16];
    static {
        strings[0] = xorDecode(toXorChars(""));
        strings[1] = xorDecode(toXorChars(""));
        strings[2] = xorDecode(toXorChars(""));
        strings[3] = xorDecode(toXorChars(""));
        strings[4] = xorDecode(toXorChars(""));
        strings[5] = xorDecode(toXorChars(""));
        strings[6] = xorDecode(toXorChars(""));
        strings[7] = xorDecode(toXorChars(""));
        strings[8] = xorDecode(toXorChars(""));
        strings[9] = xorDecode(toXorChars(""));
        strings[10] = xorDecode(toXorChars(""));
        strings[11] = xorDecode(toXorChars(""));
        strings[12] = xorDecode(toXorChars(""));
        strings[13] = xorDecode(toXorChars(""));
        strings[14] = xorDecode(toXorChars(""));
        strings[15] = xorDecode(toXorChars(""));
    }
	static long millisPerDay = 86400000L;
}
