package com.lanvotro.licensechecker;

import com.lanvotro.common.logging.LanvotroLevel;
import com.lanvotro.common.util.LanvotroProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Holds a license's holder, edition, user, trial flag and expiry, and keeps
 * them in the user preferences in encrypted form.
 */
public class License
{
    // Default product name and preference keys.
    private static final String DEFAULT_NAME;
    private static final String RECORD_KEY;
    private static final String EXPIRY_KEY;
    private static final String EXTRA_KEY;
    static
    {


        RECORD_KEY = xorDecode(toXorChars(""));
        EXPIRY_KEY = xorDecode(toXorChars(""));
        EXTRA_KEY = xorDecode(toXorChars(""));
        DEFAULT_NAME = xorDecode(toXorChars(""));
    }
    
    private String productName;
    
    /**
     * Preferences node that stores this license.
     */
    protected Preferences prefs;
    
    /**
     * True means the preferences node name gets the host id appended
     * for non-trial licenses.
     */
    private boolean bindToMachine;
    
    /**
     * Internal name to distinguish versions.
     */
    protected String edition = null;
    
    /**
     * Name of the license holder; null when no license is present.
     */
    protected String holder=null;

    /**
     * User the license is issued to.
     */
    protected String user=null;
    
    private String rawRecord = null;
    private String attachment=null;
    protected boolean trial;
    protected long expiry=-1;
    protected Long systemHash;
    private Long customHash;
    long lastCheck=-1;
    
    public static final int TRIAL_PERIOD = 15*24*60*60;	// seconds
    public static final int PERPETUAL = 0;
    public static final int ONE_DAY = 24*60*60;
    public static final int DEFAULT_DURATION = ONE_DAY;
    public static final long TWENTY_YEARS = 20L*365*ONE_DAY;
    public static final int UNSET = -1;
    
    protected License()
    {}
    
    protected License(String name, String int2, String sureName,
        boolean isTrial, String productName, boolean boundToMachine)
        throws LicenseCheckException
    {
        requireNonEmpty(productName, false, strings[2]);
        requireNonEmpty(name, false, strings[17]);
        requireNonEmpty(int2, isTrial, strings[14]);    // trial may have no edition
        requireNonEmpty(sureName, false, strings[16]);
        if (productName.endsWith("")) {
            throw new IllegalArgumentException(strings[13]);
        }
        this.productName = productName;
        this.bindToMachine = boundToMachine;
        setEdition(int2);
        this.holder = name.trim();
        this.user = sureName.trim();
        this.trial =isTrial;
        systemHash = computeSystemHash();
        if (isTrial) {
            expiry = 0;
        }
        else {
            expiry = TRIAL_PERIOD;
        }
        LicenseLog.logFine( strings[15] + toString());
    }

    /**
     * Returns a non-negative hash of two system properties.
     * 
     * @return the hash
     */
    protected Long computeSystemHash ()
    {
        final String firstValue = LicenseConfig.systemProperty(strings[11], null);
        final String secondValue = LicenseConfig.systemProperty(strings[12], null);
        String buf = firstValue + secondValue;
        int offset = buf.hashCode();
        if (offset < 0) {
            offset *= -1;
        }
        return new Long(offset);
    }
    
    /**
     * Returns the custom hash if one is set, otherwise the system hash.
     * @return the hash
     * @see #setCustomHash(Long)
     */
    public long getHash()
    {
        return customHash != null? customHash.longValue() : systemHash.longValue();
    }
    
    private License(String productName, boolean bindToMachine)
        throws LicenseCheckException
    {
        requireNonEmpty(productName, false, strings[2]);
        this.productName = productName;
        this.bindToMachine = bindToMachine;
        openPreferences();
        systemHash = computeSystemHash();
        parseRecord(prefs.get(RECORD_KEY, null));
        String keyed = prefs.get(EXPIRY_KEY, null);
        if (keyed != null) {
            expiry = Long.parseLong(keyed);
        }
        attachment = prefs.get(EXTRA_KEY, null);
        LicenseLog.logFine(strings[3] + toString());
    }
    
    /**
     * Returns the stored license for the default product name.
     * @return the default license
     * @throws LicenseCheckException if it can't be read
     */
    public static License getDefaultLicense () throws LicenseCheckException
    {
        return load(DEFAULT_NAME);
    }

    /**
     * Creates a machine-bound license for the default product name.
     * @param aHolder the license holder
     * @param aVersion the edition
     * @param user the license user
     * @param isTrial true for a trial license
     * @return the new license
     */
    public static License create(String aHolder, String aVersion, String user,
        boolean isTrial)
    throws LicenseCheckException
    {
        return createWithKey(aHolder, aVersion, user, isTrial,
            DEFAULT_NAME, true);
    }
    
    static License createWithKey(String aHolder, String aVersion,
        String user, boolean isTrial, String productName, boolean bindToMachine)
        throws LicenseCheckException
    {
        return new License(aHolder, aVersion, user, isTrial, productName, bindToMachine);
    }

    
    /**
     * Reads the machine-bound license stored under the given name. If there is
     * none, reads the unbound one; a valid non-trial unbound license is copied
     * to the machine-bound node and then removed.
     *  
     * @param name the product name
     * @return the license found
     * @throws LicenseCheckException if the preferences can't be read
     */
    static License load(String name) throws LicenseCheckException
    {
        License userFriendly = readStored(name, true);
        if (userFriendly.isValid()) {
            return userFriendly;
        }
        final License oldStyle = new License(name, false);
        if (oldStyle.isTrial()) {
            return oldStyle;
        }
        if (oldStyle.isValid()) {
            userFriendly = createWithKey(oldStyle.getProduct(), oldStyle.getEdition(),
                oldStyle.getUser(), oldStyle.isTrial(), name, true);
            userFriendly.setAttachment(oldStyle.getAttachment());
            userFriendly.setExpiry(oldStyle.getExpiry());
            userFriendly.save();
            oldStyle.removeStored();
        }
        return userFriendly;
    }
    
    /**
     * Reads the license stored for the given product.
     * @param productName name in the preferences tree
     * @param bindToMachine true means look for the license bound to this host
     * @throws LicenseCheckException if the stored values can't be read
     * @return the license that's visible with the given constraints
     */
    static License readStored(String productName, boolean bindToMachine)
        throws LicenseCheckException
    {
        return new License(productName, bindToMachine);
    }

    /**
     * Throws if the given string is null or empty, unless <code>mustBeNull</code>
     * is true, in which case nothing is checked.
     * @throws LicenseCheckException if the string is missing
     */
    protected void requireNonEmpty(String sentinel, boolean mustBeNull, String topic)
        throws LicenseCheckException
    {
        if (!mustBeNull && ((sentinel == null) || (sentinel.length() == 0))) {
            throw new LicenseCheckException(topic + strings[0]);
        }
    }
    
    /**
     * Removes any trace of this license.
     * @throws LicenseCheckException if it can't get to the preferences
     * @see #prefs
     */
    public void removeStored () throws LicenseCheckException
    {
        try {
            if (prefs == null) {
                openPreferences();
            }
            prefs.remove(EXTRA_KEY);
            prefs.remove(RECORD_KEY);
            prefs.remove(EXPIRY_KEY);
            prefs.flush();
        } catch (final BackingStoreException ex) {
            throw new LicenseCheckException(strings[1], ex);
        }
    }
    
    /**
     * Opens the preferences node for this license.
     */
    protected void openPreferences()
    {
        prefs = Preferences.userRoot().node(getBoundName());
    }

    /**
     * @return the product name
     */
    protected String getProductName ()
    {
        return productName;
    }
    
    /**
     * Returns the product name, with the host id appended for a machine-bound
     * non-trial license when that id is available.
     * @return the preferences node name
     */
    protected String getBoundName()
    {
        if (!trial && bindToMachine) {
	        String hostName = LicenseId.getHostName();
	        if (hostName == null) {
	            LicenseLog.log(LanvotroLevel.SEVERE, strings[4]);
	            return getProductName();
	        }
	        return getProductName() + "" + hostName;
        }
        return getProductName();
    }

    /**
     * Decrypts and parses the stored record; removes the stored license if the
     * record has the wrong number of fields.
     * @param info the encrypted record, or null
     * @throws LicenseCheckException if the stored license can't be removed
     */
    private void parseRecord(String info) throws LicenseCheckException
    {
        if (info == null) {
            return;
        }

        rawRecord = info;
        info = DesCipher.decrypt(info);

        final String[] tuple = info.split(strings[10]);
        final int tupleSize = tuple.length;
        if ((tupleSize < 3) || (tupleSize > 5)) {
            removeStored();
            return;
        }
        holder = tuple[0];
        setEdition(tuple[1].trim());
        user = tuple[2];
        if (tupleSize > 3) {
            if (tupleSize > 4) {
                trial = (new Boolean(tuple[3])).booleanValue();
                expiry = (new Long(tuple[4])).longValue();
            }
            else {
                expiry = (new Long(tuple[3])).longValue();
            }
        }
        else {
            expiry = TRIAL_PERIOD;
            trial = false;
        }
    }
    
    private String encodeRecord()
    {
        if (rawRecord == null) {
            if (!trial) {
	            rawRecord = holder + '^' +
	                    (edition == null ? " " : edition) + '^' + user;
            }
            else {
	            rawRecord = holder + '^' +
	                (edition == null ? " " : edition) + '^' + user + '^' + trial + '^' + expiry;
            }
            rawRecord = DesCipher.encrypt(rawRecord);
        }
        return rawRecord;
    }

    
    public void save()
    {
        try {
            boolean needsFlush = false;
            if (prefs == null) {
                openPreferences();
            }
            if (isValid())
            {
                prefs.put(RECORD_KEY, encodeRecord());
                prefs.put(EXPIRY_KEY, "" + expiry);
                needsFlush = true;
            }
            if (attachment != null)
            {
                prefs.put(EXTRA_KEY, attachment);
                needsFlush = true;
            }
            if (needsFlush)
            {
                prefs.flush();
                LicenseLog.logFine(strings[25]);
            }
        }
        catch (final BackingStoreException ex) {
            LicenseLog.logException(LanvotroLevel.SEVERE, strings[24], ex);
            throw new IllegalStateException(strings[24]);
        }
    }

    /**
     * @return the extra value stored with the license
     */
    public String getAttachment()
    {
        return attachment;
    }
    
    /**
     * Sets the extra value stored with the license.
     * @param status the value
     */
    public void setAttachment(String status)
    {
        attachment = status;
    }

    /**
     * @return true if there's a holder for the license
     */
    public boolean isValid()
    {
        return holder != null;
    }
    
    /**
     * @return the license holder
     */
    public String getProduct()
    {
        return holder;
    }

    /**
     * @return the user the license is issued to
     */
    public String getUser()
    {
        return user;
    }

    /**
     * @param userName the user the license is issued to
     */
    public void setUser(String userName)
    {
        user = userName;
    }

    /**
     * @return the edition, lower-cased
     */
    public String getEdition()
    {
        return edition;
    }

    /**
     * Stores the edition lower-cased and trimmed; null becomes empty.
     * 
     * @param newName the edition
     */
    private void setEdition(String newName)
    {
        if (newName == null) {
            edition = "";
        }
        else {
            edition = newName.toLowerCase().trim();
        }
    }

    
    /**
     * @return the expiry period in seconds, or PERPETUAL
     */
    public long getExpiry()
    {
        return expiry;
    }

    /**
     * @param expiryTicks  zero for perpetual
     * @throws LicenseCheckException if the given number is negative
     */
    public void setExpiry (final long expiryTicks)
    throws LicenseCheckException
    {
        if (expiryTicks < 0) {
            throw new LicenseCheckException(strings[18]);
        }
        expiry = expiryTicks;
    }
    
    /**
     * @return true for a trial license
     */
    public boolean isTrial()
    {
        return trial;
    }
    
    /**
     * @return the expiry in whole hours
     */
    public long getExpiryInHours()
    {
        return expiry / 3600;
    }
    
    public String toString()
    {
        return strings[5] + edition + strings[7] + holder +
            strings[6] + user +
            strings[9] + trial + strings[8] + getBoundName() + "";
    }
    
    /**
     * Returns the expiry, or DEFAULT_DURATION for a perpetual license.
     *  
     * @return the effective expiry
     * @throws IllegalStateException if the expiry is unset
     */
    public long getEffectiveExpiry()
    {
        if (getExpiry() == UNSET) {
            throw new IllegalStateException(strings[26]);
        }
        if (getExpiry() == PERPETUAL) {
            return DEFAULT_DURATION;
        }
        return getExpiry();
    }
 
    /** 
     * Compares user, holder, trial flag and edition.
     * 
     * @param similar  the other license
     * @return true if all of them match
     */
    public boolean matches (License similar)
    {
        return equalsNullSafe(user, similar.getUser())
            && equalsNullSafe(holder, similar.getProduct())
            && (trial == similar.isTrial())
            && equalsNullSafe(edition, similar.getEdition());
    }
    
    /**
     * @return the hash of the string form
     */
    public int hashCode()
    {
        return toString().hashCode();
    }

    /**
     * @param left first string, may be null
     * @param right second string, may be null
     * @return true if both are null or equal
     */
    protected boolean equalsNullSafe (String left, String right)
    {
        if (left == null) {
            return right == null;
        }
        return left.equals(right);
    }
    
    /**
     * Overrides the hash computed from system properties.
     * 
     * @param newHash the hash to use, or null for the computed one
     */
    public void setCustomHash (Long newHash)
    {
        customHash = newHash;
    }
    
    /**
     * @return the last check time, or -1 if unset
     */
    public long getLastCheck()
    {
        return lastCheck;
    }

    /**
     * @param head the last check time
     */
    public void setLastCheck(long head)
    {
        lastCheck = head;
    }
    
    /**
     * Prompts on the console for a trial license.
     *
     * @return null for failure
     */
    public static License readFromConsole()
    {
        return readFromStream(System.in);
    }

    /**
     * Prompts for and reads a trial license from the given stream.
     */
    static License readFromStream(final InputStream console)
    {
        System.out.println(strings[22]);

        final BufferedReader fromUser = new BufferedReader(new InputStreamReader(
            console));

        try {
            final Boolean trial = Boolean.TRUE;
            System.out.print(strings[21]);
            final String holderName = fromUser.readLine();
            final String edition = "";
            System.out.print(strings[19]);
            String user = fromUser.readLine();
            System.out.println(strings[23]);
            if ((user == null) || (user.length() == 0)) {
                user = LanvotroProperties.USER_NAME;
            }
            final License localCopy = 
                create(holderName, edition, user, trial.booleanValue());
            return localCopy;
        }
        catch (final IOException ex) {
            System.err.println(strings[20]);
            return null;
        }
        catch (final LicenseCheckException ex) {
            System.err.println(ex.getMessage());
        }
        return null;
    }
    
	private static char[] toXorChars(String s) {
		char[] c =  s.toCharArray();
		if (c.length == 1)
			c[0]^=104;
		return c;
	}

	private static String xorDecode(char[] chars) {
		for (int i = 0, max = chars.length; i<max; i++) {
			char k = 0;
			switch(i % 5) {
			case 0:
				k = 59;
				break;
			case 1:
				k = 82;
				break;
			case 2:
				k = 93;
				break;
			case 3:
				k = 67;
				break;
			default:
				k = 104;
				break;
			}
			chars[i] ^= k;
		}
		return (new String(chars)).intern();
	}

	private static String[] strings = {
        xorDecode(toXorChars("")), xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
    };
}
