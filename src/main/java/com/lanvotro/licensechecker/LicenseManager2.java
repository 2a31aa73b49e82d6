package com.lanvotro.licensechecker;

import com.lanvotro.common.logging.LanvotroLevel;
import com.lanvotro.common.logging.LanvotroLogger;
import com.lanvotro.common.util.LanvotroProperties;
import com.lanvotro.common.util.MessageFormatter;
import com.lanvotro.common.util.StringUtility;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * Manages the license for an application: checks the locally stored
 * license and communicates with a license server.
 */
public class LicenseManager2 extends LicenseClient {

    public static final String LICENSE_DIR = xorDecode(prepareChars(""));
    public static final String APP_DIR_NAME = xorDecode(prepareChars(""));
    public static final String PRODUCT_NAME = xorDecode(prepareChars(""));
    static final String KEY_SUFFIX = xorDecode(prepareChars(""));

    static final String licenseFileName = xorDecode(prepareChars(""));

    private static String[] strings = {
            xorDecode(prepareChars("")), xorDecode(prepareChars("")),
            xorDecode(prepareChars("")), xorDecode(prepareChars("")),
            xorDecode(prepareChars("")), xorDecode(prepareChars("")),
            xorDecode(prepareChars("")), xorDecode(prepareChars("")),
            xorDecode(prepareChars("")), xorDecode(prepareChars("")),
            xorDecode(prepareChars("")), xorDecode(prepareChars("")),
            xorDecode(prepareChars("")), xorDecode(prepareChars("")),
            xorDecode(prepareChars("")), xorDecode(prepareChars("")),
            xorDecode(prepareChars("")), xorDecode(prepareChars("")),
            xorDecode(prepareChars("")), xorDecode(prepareChars("")),
            xorDecode(prepareChars("")), xorDecode(prepareChars("")),
            xorDecode(prepareChars("")), xorDecode(prepareChars("")),
            xorDecode(prepareChars("")), xorDecode(prepareChars("")),
            xorDecode(prepareChars("")), xorDecode(prepareChars("")),
            xorDecode(prepareChars("")), xorDecode(prepareChars("")),
            xorDecode(prepareChars("")), xorDecode(prepareChars("")),
            xorDecode(prepareChars("")), xorDecode(prepareChars("")),
            xorDecode(prepareChars("")), xorDecode(prepareChars("")),
            xorDecode(prepareChars("")), xorDecode(prepareChars("")),
            xorDecode(prepareChars("")), xorDecode(prepareChars("")),
            xorDecode(prepareChars("")), xorDecode(prepareChars("")),
            xorDecode(prepareChars("")), xorDecode(prepareChars("")),
            xorDecode(prepareChars("")), xorDecode(prepareChars("")),
            xorDecode(prepareChars("")), xorDecode(prepareChars("")),
            xorDecode(prepareChars("")), xorDecode(prepareChars("")),
            xorDecode(prepareChars("")), xorDecode(prepareChars("")),
            xorDecode(prepareChars("")), xorDecode(prepareChars("")),
            xorDecode(prepareChars("")), xorDecode(prepareChars("")),
            xorDecode(prepareChars("")), xorDecode(prepareChars("")),
            xorDecode(prepareChars("")), xorDecode(prepareChars("")),
            xorDecode(prepareChars("")), xorDecode(prepareChars("")),
            xorDecode(prepareChars("")), xorDecode(prepareChars("")),
            xorDecode(prepareChars("")), xorDecode(prepareChars("")),
            xorDecode(prepareChars("")), xorDecode(prepareChars("")),
            xorDecode(prepareChars("")), xorDecode(prepareChars("")),
            xorDecode(prepareChars("")), xorDecode(prepareChars("")),
            xorDecode(prepareChars("")),
    };

    /** time at which this class was loaded */
    private static final long startTime = System.currentTimeMillis();
    /** lastFailure saved here for use in verification */
    private static LicenseCheckException lastFailure = null;
    /** a lock object */
    Object lock = new Object();
    /** lock on storage directory */
    private FileLock fileLock;
    /** Attempts to acquire the file lock before failing. */
    private static final int MAX_LOCK_ATTEMPTS = 10;

    // policies
    public static Outcome primaryPolicy = new DeniedOutcome();
    public static Outcome secondaryPolicy = new ReverseOutcome();
    public static Outcome noRetryPolicy = new DeniedOutcomeFalseTrue();
    public static Outcome backgroundPolicy = new AllowedOutcome();

    /** the storage directory */
    private String storageDir = null;

    /** whether the host-specific storage directory is in use */
    private boolean storageFound = false;

    /** use fall-back policy */
    private boolean fallbackEnabled = true;

    /**
     * Constructor with parameters based on the static-final variables
     * for this class.
     */
    public LicenseManager2() {
        this(new LicenseSessionFactory(), null);
    }

    /**
     * Constructor with more parameters.
     * @param factory the object for making requests to the license server
     * @param id the license id object, or null for this machine
     */
    protected LicenseManager2(LicenseService factory, LicenseId id) {
        if (factory == null) {
            throw new IllegalArgumentException(strings[35]);
        }
        config = id == null ? LicenseId.forThisMachine() : id;
        requestFactory = factory;

        initStorageDir();
        LicenseLog.logFine(strings[36] + storageDir);
    }

    /**
     * Determines if the current license is active.
     * @return true if the license can be verified as valid
     */
    public final synchronized boolean isLicensed() {
        try {
            return getCurrentLicense().isValid();
        } catch (LicenseCheckException e) {
            LicenseLog.logException(LanvotroLevel.SEVERE,
                    strings[32], e);
            return false;
        }
    }

    private String buildStoragePath() throws UnknownHostException {
        String hostName = LicenseId.getHostName();

        if (hostName == null) {
            throw new UnknownHostException(strings[71]);
        }
        String baseDirPath = LanvotroProperties.USER_HOME.getAbsolutePath();
        return baseDirPath + File.separatorChar
                + strings[72] + File.separatorChar + strings[70]
                + File.separatorChar + hostName;
    }

    /**
     * Sets the storage directory. The logic here is as follows:
     * 1. If the license file exists in the host-specific directory, use it
     * 2. Else, if the license file exists in the user's home directory, keep using that
     * 3. Else, use the host-specific directory
     */
    private void initStorageDir() {
        storageDir = LanvotroProperties.USER_HOME.getAbsolutePath();
        try {
            String baseDirPath = buildStoragePath();
            File storageFile = new File(baseDirPath + File.separatorChar + licenseFileName);
            if (storageFile.exists()) {
                storageDir = baseDirPath;
                storageFound = true;
            } else {
                if (!storageFile.getParentFile().exists()) {
                    if (storageFile.getParentFile().mkdirs()) {
                        if (new File(storageDir + File.separatorChar + licenseFileName).exists()) {
                            storageFound = false;
                        } else {
                            storageDir = baseDirPath;
                            storageFound = true;
                        }
                    } else {
                        LicenseLog.logSevere(strings[9] + storageDir);
                        throw new IllegalStateException(strings[8] + storageDir + strings[7]);
                    }
                } else {
                    if (new File(storageDir + File.separatorChar + licenseFileName).exists()) {
                        storageFound = false;
                    } else {
                        storageDir = baseDirPath;
                        storageFound = true;
                    }
                }
            }
        } catch (UnknownHostException e) {
            LicenseLog.logException(LanvotroLevel.WARNING, strings[6], e);
        }
    }

    /**
     * Gets the storage directory.
     *
     * @return the storage directory
     */
    String getStorageDir() {
        return storageDir;
    }

    /**
     * Retrieve a license from the server; one is returned to you automatically
     * if one is available.  This initiates a license check activation to the
     * license server.
     * @param p the name of the product
     * @param e a specific edition of the product
     * @param u the user to whom the license will be granted
     * @param expiry the local expiration, must not be negative
     */
    public final synchronized void activate(String p, String e, String u,
            long expiry)
            throws LicenseCheckException, SocketException {
        LicenseLog.logInfo(strings[42]);

        License cur = getCurrentLicense();
        License newLic = createLicenseRequest(p, e, u, true, expiry);
        useAltFormat = false;
        if (cur.isValid() && !cur.matches(newLic)) {
            boolean needsSync = false;
            try {
                needsSync = runCheck(cur);
            } catch (InterruptedException ie) {
                needsSync = false;
            }
            LicenseLog.logFiner(strings[43] + needsSync);
        }
        cur.removeStored();
        storeLicense(newLic);
        newLic.save();
        syncLicense(newLic);
    }

    /**
     * Checks out a license with the default local expiration.
     * @return the previously stored license if it is valid and differs from
     *         the new one, otherwise null
     */
    public final synchronized License obtainLicense(
            String p, String e, String u)
            throws SocketException, LicenseCheckException {
        return checkoutLicense(p, e, u, 86400L);
    }

    /**
     * Prepares a license for the specific computer and user and stores it
     * locally with the given local expiration.
     * @param p the name of the product
     * @param e a specific edition of the product
     * @param u the user to whom the license will be granted
     * @param expiry the local expiration, must not be negative
     * @return the previously stored license if it is valid and differs from
     *         the new one, otherwise null
     */
    public final synchronized License checkoutLicense(String p, String e,
            String u, long expiry)
            throws LicenseCheckException, SocketException {
        LicenseLog.logInfo(strings[42]);

        License cur = getCurrentLicense();
        License newLic = createLicenseRequest(p, e, u, true, expiry);
        cur.removeStored();
        newLic.save();
        if (cur.isValid() && !cur.matches(newLic)) {
            return cur;
        }
        return null;
    }

    private License createLicenseRequest(String p, String e,
            String u, boolean localMatch, long expiry)
            throws LicenseCheckException {
        if (expiry < 0l) {
            throw new IllegalArgumentException(strings[49]);
        }
        if (localMatch) {
            // a local match carries no edition
            e = null;
        }
        License lic = createLicense(p, e, u, localMatch);
        lic.setExpiry(expiry);
        return lic;
    }

    private void storeLicense(License lic) throws LicenseCheckException {
        LicenseClient2 response = buildRequest(lic);

        LicenseRecord cands = new LicenseRecord(response.getOptions(),
                response.getAppCtx(), response.getQuotaCap());
        if (cands.isActive()) {
            lic.setExpiry(86400L);
        }
    }

    /**
     * Connect to the server and, if necessary, check out a license.
     *
     * @param lic the details of the request to be made
     */
    private synchronized LicenseClient2 syncLicense(License lic)
            throws LicenseCheckException, SocketException {
        return fetchLicenseResponse(lic, false);
    }

    /**
     * Requests a response for the given license from the server and saves it
     * if it succeeded.
     * @param lic the license to request
     * @param checkOldAfter true to check the matching current license first
     * @return the response
     */
    private synchronized LicenseClient2 fetchLicenseResponse(
            License lic, boolean checkOldAfter)
            throws LicenseCheckException, SocketException {
        if (!lic.isValid()) {
            throw new IllegalArgumentException(strings[5]);
        }

        LicenseClient2 response;
        License cur = getCurrentLicense();
        response = buildRequest(lic);
        ProxyConfig cfg = createProxyConfig();
        try {
            if (cur.isValid() && cur.matches(lic) && checkOldAfter) {
                // if there's still a valid one, check it out
                LicenseLog.logFine(strings[0] + lic.getProduct() + "" + lic.getEdition() + strings[2]);
                try {
                    runCheck(cur);
                } catch (InterruptedException ie) {
                    LicenseLog.logFine(strings[0] +
                            lic.getProduct() + "" + lic.getEdition() + strings[1]);
                }
            }

            LicenseLog.logFine(strings[4] + lic.getProduct() + ""
                    + lic.getEdition() + "");
            boolean success = false;
            try {
                success = waitFor(response, lic.getEffectiveExpiry());
            } catch (InterruptedException ie) {
                throw new SocketException(strings[3]);
            }

            if (!success) {
                if (response.getStatus() == 29) {
                    handleResponse(response, cfg);
                } else if (response.getStatus() == 17
                        || response.getStatus() == 13) {
                    success = tryRenewal(lic, response);
                }
            }
            if (!success) {
                // try the response as given for proper exception
                handleResponse(response, cfg);
            } else {
                LicenseRecord record = new LicenseRecord(response);
                record.checkVersion();
                storeLicense(lic);
                record.addEntry(lic.getUser(), response);
                saveLicense(lic, response);
            }
            lastFailure = null;
        } finally {
            if (cfg.hasAnyEndpoint()) {
                cfg.restoreProperties();
            }
        }
        return response;
    }

    protected boolean tryRenewal(
            License lic, LicenseClient2 response)
            throws LicenseCheckException {
        // try a renewal
        lic.setCustomHash(new Long(1l));
        LicenseClient2 renewResponse = buildRequest(lic);
        try {
            if (!waitFor(renewResponse, lic.getEffectiveExpiry())) {
                return false;
            }
            saveLicense(lic, renewResponse);
            if (!runCheck(lic)) {
                return false;
            }
            lic.setCustomHash(null);
            if (waitFor(response, lic.getEffectiveExpiry())) {
                // checking out original license successful
                return true;
            }
        } catch (InterruptedException ie) {
        }
        return false;
    }

    /**
     * Retrieve a license based on a given key.
     * @param key the key to use with the server to check out a license
     */
    final synchronized void activateWithKey(String key)
            throws LicenseCheckException {
        if (StringUtility.nullOrEmpty(key)) {
            throw new LicenseCheckException(strings[55]);
        }

        LicenseClient2 response = readLicense(key);
        LicenseRecord cands = new LicenseRecord(response.getOptions(),
                response.getAppCtx(), response.getQuotaCap());

        License cur = getCurrentLicense();
        cur.removeStored();
        License newLic = createLicense(response.getDomainName(),
                response.getUserName(), cands.getVersionValue(),
                StringUtility.nullOrEmpty(response.getUserName()));
        newLic.setExpiry(response.getDuration());
        newLic.setAttachment(key);
        newLic.save();
        saveLicense(newLic, response);
    }

    /**
     * Create a response to the given key.
     * @param key the key to use with the server to check out a license
     */
    private LicenseClient2 readLicense(String key)
            throws LicenseCheckException {
        return requestFactory.requestLicense(key, getStorageDir());
    }

    /**
     * Constructs an LicenseClient2 given a license object.
     *
     * @param license the license containing the product, edition, and user
     *        information
     * @return the request object
     */
    public LicenseClient2 buildRequest(License license) {
        if (license == null || license.getProduct() == null
                || (license.getEdition() == null && !license.isTrial())) {
            throw new IllegalArgumentException(strings[10]);
        }
        return request(license.getProduct(), license.getEdition(),
                license.isTrial(), license.getHash());
    }

    /**
     * Calls release method with license retrieved from default location.
     * @exception LicenseCheckException
     *            thrown if something can't complete properly.
     */
    public synchronized void releaseLicense()
            throws LicenseCheckException {
        check(getCurrentLicense());
    }

    /**
     * Hook for subclasses; does nothing by default.
     *
     * @param lic the license used in the original request (presumably)
     */
    protected void prepare(License lic) {
    }

    /**
     * Processes the response object based on whether the request was complete
     * and/or valid.
     *
     * @param lic the license used in the original request (presumably)
     * @param response the response from the server
     */
    protected void process(License lic, LicenseClient2 response)
            throws LicenseCheckException {
        if (!isResponseValid(lic, response)) {
            LicenseLog.logWarning(strings[40]);
        }
    }


    /**
     * Saves the appropriate fields of the response object that matter for the
     * next check out.
     *
     * @param lic the license used in the original request
     * @param response the response that was just processed
     * @exception LicenseCheckException thrown if the response state could not
     *    be saved.
     */
    void saveLicense(License lic, LicenseClient2 response)
            throws LicenseCheckException {
        LicenseLog.logFiner(strings[63]);
        if (!storageFound) {
            try {
                storageDir = buildStoragePath();
                storageFound = true;
            } catch (UnknownHostException e) {
                LicenseLog.logException(LanvotroLevel.WARNING, strings[6], e);
            }
        }
        String att = response.saveCheckoutState(getStorageDir());
        if (att == null) {
            throw new LicenseCheckException(strings[64], response);
        }
        lic.setAttachment(att);
        lic.save();
    }

    /**
     * Option to activate the license for this application without a policy.
     * @throws LicenseCheckException if the license is not active
     * @throws SocketException if there is trouble fetching the url
     */
    public synchronized void activateWithDefaults()
            throws LicenseCheckException, SocketException {
        activateWithPolicy((Outcome) null);
    }

    /**
     * Option to activate the license for this application according to a given
     * policy.
     * @param oc the Outcome to check against the returned feature
     * @throws LicenseCheckException thrown if the activation did not pass,
     *         for whatever reason, according to the specified policy
     * @throws SocketException if there is trouble fetching the url
     */
    public synchronized void activateWithPolicy(Outcome oc)
            throws LicenseCheckException, SocketException {
        sendRequest(oc, null);
    }

    /**
     * Concurrency-safe method for sending a license request.
     * @throws LicenseCheckException thrown if the activation did not pass,
     *         for whatever reason, according to the specified policy
     * @throws SocketException if there is trouble fetching the url
     */
    public final synchronized void sendRequest(Outcome oc, License lic)
            throws LicenseCheckException, SocketException {
        LicenseLog.logInfo(strings[62]);
        synchronized (lock) {
            acquireFileLock(false);
            try {
                applyLicense(oc, lic, true);
            } finally {
                releaseFileLock();
            }
        }
    }

    /**
     * Determines whether the given response is compatible with the given
     * license object which generated the request.
     *
     * @param lic the license containing the product, edition, and user
     *        information
     * @param response the response from the server
     * @return true if the response restores the checkout state stored with
     *         the license
     */
    boolean isResponseValid(License lic, LicenseClient2 response)
            throws LicenseCheckException {
        if (lic == null) {
            throw new IllegalArgumentException(strings[37]);
        }
        if (response == null) {
            throw new IllegalArgumentException(strings[38]);
        }
        try {
            return (response.restoreCheckoutState
                    (lic.getAttachment(), lic.getExpiryInHours(), getStorageDir()));
        } catch (java.lang.NullPointerException npe) {
            return false;
        }
    }

    /**
     * Option to check for an active license without a policy.
     * @throws LicenseCheckException thrown if there is no license, or
     *         some error occurs when accessing or checking the license.
     * @throws SocketException thrown if connecting to the link requires
     *         validation, but cannot complete properly for any reason.
     */
    public final synchronized void checkLicense()
            throws LicenseCheckException, SocketException {
        checkLicenseWithPolicy((Outcome) null);
    }

    /**
     * Option to check against a given policy for an active license for this
     * application.
     * @throws LicenseCheckException thrown if the license is not active,
     *         or if an error occurs.
     * @throws SocketException if there is a problem retrieving a response.
     */
    public final synchronized void checkLicenseWithPolicy(Outcome oc)
            throws LicenseCheckException, SocketException {
        // if license verification is skipped, just return
        if (LanvotroProperties.LICENSE_SKIP_CHECK) {
            return;
        }
        LicenseLog.logInfo(strings[31]);
        synchronized (lock) {
            acquireFileLock(false);
            try {
                applyLicense(oc, null, false);
            } finally {
                releaseFileLock();
            }
        }
    }

    /**
     * Gets the key for the stored license, if available.
     *
     * @return the attachment of the license stored locally
     * @throws LicenseCheckException the exception thrown if there exists
     *           no attached key for the currently stored license
     */
    public synchronized String getLicenseKey()
            throws LicenseCheckException {
        License lic = getCurrentLicense();
        if (lic.isValid() && !StringUtility.nullOrEmpty(lic.getAttachment())) {
            return lic.getAttachment();
        }
        throw new LicenseCheckException(strings[48]);
    }

    /**
     * Applies the current license given an outcome requirement. Can apply it
     * with a new request, however, if one is needed to get an updated license.
     * This enables checkLicense and activate to share the same code.
     *
     * @param oc the Outcome to check against the returned feature, if the
     *        response is not actually broken
     * @param activationRequest false if just checking, true if an activation
     */
    protected synchronized void applyLicense(
            Outcome oc, License givenNewLic, boolean activationRequest)
            throws LicenseCheckException, SocketException {
        // if license verification is skipped, just return
        if (LanvotroProperties.LICENSE_SKIP_CHECK) {
            return;
        }

        License cur = getCurrentLicense();
        if (!cur.isValid()) {
            throw new LicenseCheckException(strings[26]);
        }
        LicenseClient2 response = buildRequest(cur);
        boolean responseValid = isResponseValid(cur, response);

        boolean checkoutDue = true;
        if (responseValid) {
            checkoutDue = response.checkInDuration(getStorageDir());
        }

        boolean responseMachineMatches =
                getLabel().equals(response.getMachineName());

        LicenseCheckException storedException = null;
        if (checkoutDue) {
            LicenseLog.logFine(strings[23]);
            try {
                getConfig().verifyMachine(response.getMachineName());
                LicenseLog.logFine(strings[17]);
            } catch (LicenseCheckException lce) {
                LicenseLog.logFine(strings[21]);
                storedException = lce;
            }
        }

        boolean isResponseUsable =
                (responseValid && storedException == null && checkoutDue
                && lastFailure == null);

        String values = strings[19] + isResponseUsable + strings[18]
                + responseValid + strings[11] + strings[30]
                + (storedException != null) + strings[16]
                + checkoutDue + strings[11] + strings[20]
                + (lastFailure == null) + "";
        LicenseLog.logFine(values);
        // set when the refresh was handed to a background thread
        boolean refreshedInBackground = false;

        if (activationRequest || !isResponseUsable) {
            if (isResponseUsable) {
                LicenseLog.logFine(strings[13]);
                if (fallbackEnabled) {
                    refreshedInBackground = true;
                    refreshInBackground(cur, responseMachineMatches);
                    LicenseLog.logFine(strings[13]);
                } else {
                    refreshSafely(cur, !responseMachineMatches);
                }
            } else {
                try {
                    // check out
                    LicenseLog.logFine(strings[24]);
                    response = fetchLicenseResponse(cur, !responseMachineMatches);
                } catch (SocketException se) {
                    LicenseLog.logFine(strings[25]);
                    if (storedException != null) {
                        throw storedException;
                    }
                    // if previous checkout had failed, send back that error
                    if (lastFailure != null) {
                        throw lastFailure;
                    }
                    if (!responseValid && cur.getAttachment() != null) {
                        LicenseLog.logFine(strings[15]);
                        throw new LicenseCheckException(
                                strings[12]);
                    }
                    if (!checkoutDue) {
                        LicenseLog.logFine(strings[22]);
                        StringBuffer issue = new StringBuffer();
                        if (cur.getExpiry() == 0l) {
                            issue.append(strings[14]);
                        } else {
                            issue.append(strings[29]);
                        }
                        issue.append(strings[28]);
                        throw new LicenseCheckException(issue.toString());
                    }
                    throw se;
                }
            }
        }
        // check the response for the feature matching the requirement
        if (oc != null && !refreshedInBackground
                && !createVerifier(response).checkFeature(oc)) {
            LicenseLog.logFine(strings[27] + oc.toString());
            throw new LicenseCheckException2(oc.toString());
        }
    }

    protected LicenseRecord createVerifier(
            LicenseClient2 response)
            throws LicenseCheckException {
        LicenseRecord rec = new LicenseRecord(response);
        LicenseLog.logFine(strings[41] + useAltFormat);
        return rec;
    }

    protected void refreshInBackground(License lic, boolean machineMatches) {
        new Thread(
                new CheckRunnable(this, lic, machineMatches)).start();
    }

    /**
     * Attempts to refresh the current license using additional safeguards against
     * multiple access on a single machine.
     * 
     * @param lic the license to refresh
     * @param machineMatches whether the stored response was made for this machine
     */
    protected synchronized void refreshLocked(License lic, boolean machineMatches) {
        synchronized (lock) {
            boolean lockAcquired = acquireFileLock(true);

            if (lockAcquired) {
                try {
                    refreshSafely(lic, !machineMatches);
                } finally {
                    releaseFileLock();
                }
            } else {
                releaseFileLock();
            }
        }
    }

    /**
     * Determines whether the given value is permitted for the given type
     * by the current license.
     *
     * @param type the field to be tested
     * @param value the value to check
     * @param defaultPermitValue the result to use by default
     * @return true if this value is ok
     */
    public synchronized boolean verifyFeature(
            String type, String value, boolean defaultPermitValue)
            throws LicenseCheckException {
        if (LanvotroProperties.LICENSE_SKIP_CHECK) {
            return true;
        }
        String messg = strings[61] + type + strings[57]
                + value + strings[60] + defaultPermitValue;
        LicenseLog.logInfo(messg);

        License cur = getCurrentLicense();
        if (!cur.isValid() || StringUtility.nullOrEmpty(cur.getAttachment())) {
            throw new LicenseCheckException(strings[48]);
        }

        LicenseClient2 response = buildRequest(cur);
        if (!isResponseValid(cur, response)) {
            throw new LicenseCheckException(strings[59]);
        }
        LicenseRecord verifier = new LicenseRecord(response.getOptions(),
                response.getAppCtx(), response.getQuotaCap());
        boolean value2 =
                verifier.lookupVersion(type).allows(value, defaultPermitValue);
        LicenseLog.logInfo(strings[58] + type + strings[56] + value2);
        return value2;
    }

    /**
     * Fetches the license response from the license server, recording a
     * license failure for later checks.
     * @param lic the license used for identity and renewal if applicable
     * @param checkingOutOld true if the matching current license is checked first
     */
    protected synchronized void refreshSafely(
            License lic, boolean checkingOutOld) {
        try {
            fetchLicenseResponse(lic, checkingOutOld);
        } catch (LicenseCheckException e) {
            lastFailure = e;
        } catch (java.net.SocketException e) {
            LicenseLog.logException(LanvotroLevel.FINE,
                    strings[34], e);
        } catch (Throwable thr) {
            String messg = strings[33] + thr.getLocalizedMessage();
            LicenseLog.log(LanvotroLevel.FINE, messg);
        }
    }

    /**
     * Initializes the lanvotro licensing for the program if necessary.
     * If a license exists, activates it with the given policy. If no license
     * exists, asks for information and activates a new license for it.
     * @param policy check against this if a license exists
     * @param alwaysPrompt if true, ask for user info if no license exists
     * @throws LicenseCheckException
     */
    public static void initialize(Outcome policy, boolean alwaysPrompt)
            throws LicenseCheckException {
        if (LanvotroProperties.LICENSE_SKIP_CHECK) {
            return;
        }
        LicenseLog.logInfo(strings[53]);
        LicenseManager2 manager = new LicenseManager2();
        if (!manager.getCurrentLicense().isValid()) {
            if (alwaysPrompt) {
                License lic = License.readFromConsole();
                try {
                    manager.activate(lic.getProduct(), lic.getEdition(),
                            lic.getUser(), lic.getExpiry());
                } catch (Throwable t) {
                    System.err.println(strings[54]);
                    throw new LicenseCheckException(t.getMessage());
                }
                System.out.println(strings[50]);
            } else {
                throw new LicenseCheckException(
                        strings[51]);
            }
        } else {
            try {
                manager.activateWithPolicy(policy);
            } catch (Throwable t) {
                System.err.println(strings[52]);
                throw new LicenseCheckException(t.getMessage());
            }
        }
    }

    /**
     * Renews the locally stored license if it is valid, has an attachment
     * and has no expiry set; otherwise nothing happens.  If the renewal
     * succeeds, the license is saved before returning.
     */
    public synchronized void refreshIfExpired() {
        LicenseLog.logInfo(strings[69]);
        try {
            License cur = getCurrentLicense();
            if (!cur.isValid() || StringUtility.nullOrEmpty(cur.getAttachment())
                    || cur.getExpiry() != 0l) {
                LicenseLog.logInfo(strings[67]);
                return;
            }
            LicenseLog.logInfo(strings[68]);
            try {
                runCheck(cur);
            } catch (InterruptedException ie) {
                LicenseLog.logException(LanvotroLevel.INFO,
                        strings[66], ie);
            }
            saveLicense(cur, buildRequest(cur));
        } catch (LicenseCheckException lce) {
            LicenseLog.logException(LanvotroLevel.SEVERE,
                    strings[65], lce);
            return;
        }
    }

    /**
     * Gets the stored default license.
     * @return the stored default license
     * @throws LicenseCheckException
     */
    protected License getCurrentLicense() throws LicenseCheckException {
        return License.getDefaultLicense();
    }

    protected License createLicense(String p, String e,
            String u, boolean matchLocally)
            throws LicenseCheckException {
        return License.create(p, e, u, matchLocally);
    }

    /**
     * Determines whether the fall-back policy for renewal is enabled.
     * @param flag true if we use fall-back policy
     */
    public void setFallbackEnabled(boolean flag) {
        fallbackEnabled = flag;
    }

    /**
     * Sets whether the alternative format is used.
     * @param flag the new value
     */
    public void setOfflineMode(boolean flag) {
        useAltFormat = flag;
    }

    /**
     * Gets a file lock on the storage directory. This method can also perform
     * validation of prior locks.
     * 
     * @param verifyPrevious verifies that the start time stored by a prior
     * file lock equals this one's before writing it. If the start times are
     * equal, then assumes the file lock was obtained by the current process.
     * @return false if a different start time was stored, true otherwise.
     */
    boolean acquireFileLock(boolean verifyPrevious) {
        FileChannel channel = null;
        try {
            RandomAccessFile raf = new RandomAccessFile(getLockFile(), strings[44]);
            channel = raf.getChannel();

            int attempts = 0;
            do {
                fileLock = channel.tryLock();
                attempts++;

                if (fileLock == null) {
                    Thread.sleep(1000);
                }
            } while (fileLock == null && attempts < MAX_LOCK_ATTEMPTS);

            if (fileLock == null) {
                throw new LicenseCheckException(MessageFormatter.format(strings[45],
                        getLockFile().getAbsolutePath()));
            }

            ByteBuffer buffer = ByteBuffer.allocate(8);
            if (verifyPrevious) {
                if (channel.read(buffer) > 0) {
                    buffer.flip();
                    long previousStart = buffer.getLong();
                    if (previousStart != getStartTime()) {
                        return false;
                    }
                    buffer.flip();
                }
            }
            buffer.putLong(getStartTime());
            buffer.flip();
            channel.write(buffer);
            channel.force(true);
        } catch (Exception e) {
            LanvotroLogger.getDiagnosticLogger().log(LanvotroLevel.WARNING, strings[46],
                    e);
        }
        return true;
    }

    File getLockFile() {
        return new File(getStorageDir(), strings[39]);
    }

    /**
     * Releases the previously acquired file lock.
     */
    void releaseFileLock() {
        try {
            if (fileLock != null) {
                fileLock.release();
                fileLock.channel().close();
            }
        } catch (IOException e) {
            LanvotroLogger.getDiagnosticLogger().log(LanvotroLevel.WARNING, strings[47],
                    e);
        }
    }

    long getStartTime() {
        return startTime;
    }

    /**
     * Converts the given string to a character array; a single character
     * is XOR-ed with 0x65.
     * @param chars the characters to insert into the array
     * @return the array of characters
     */
    private static char[] prepareChars(String chars) {
        char[] array = chars.toCharArray();
        if (array.length == 1) {
            array[0] = (char) (array[0] ^ 0x65);
        }
        return array;
    }

    /**
     * XOR-decodes a given string, which has been compacted
     * by storing it as an array.
     * @param s the array of XOR-encoded characters
     * @return the original string
     */
    private static String xorDecode(char[] s) {
        int i, len = s.length;
        char[] chars = s;
        char mask;
        for (i = 0; i < len; i++) {
            switch (i % 5) {
                case 0:
                    mask = 0x2b;
                    break;
                case 1:
                    mask = 0x5b;
                    break;
                case 2:
                    mask = 0x1d;
                    break;
                case 3:
                    mask = 0x4b;
                    break;
                default:
                    mask = 0x65;
            }
            chars[i] ^= mask;
        }
        String str = new String(chars).intern();
        return str;
    }

}
