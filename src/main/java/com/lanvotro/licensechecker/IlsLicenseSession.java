/*
 * Adapts an IlsClient to the LicenseClient2 interface, one client per session. A session starts
 * either from connection details, where the eight-argument constructor reads a debug level and
 * opens the client, or from a saved session token, where the two-argument constructor restores the
 * checkout state and throws if that fails. The interface methods mostly delegate to the client;
 * checkout, checkin, loadAppCtx and updateAppCtx also time the call and log success or failure
 * through logCheckResult. Logging goes through LicenseLog, so it appears only when that class's
 * switch is on.
 */
package com.lanvotro.licensechecker;

import com.vs.ils.client.IlsClient;

/**
 * License session backed by an IlsClient.
 */
public class IlsLicenseSession implements LicenseClient2 {

	private final IlsClient client;

	/**
	 * Fixed at 1 and passed as the session mode to the IlsClient constructor, restoreCheckoutState
	 * and checkInCheckoutDuration, so all three calls use the same mode.
	 */
	private final int sessionMode = 1;

	/** System property holding the client debug level. */
	static final String propertyKey = unmaskString(unmaskChars(""));

	static final String productName = unmaskString(unmaskChars(""));
	static private final long productId = 336;

	static private String strings[] = {
		unmaskString(unmaskChars("")),
		unmaskString(unmaskChars("")),
		unmaskString(unmaskChars("")),
		unmaskString(unmaskChars("")),
		unmaskString(unmaskChars("")),
		unmaskString(unmaskChars("")),
		unmaskString(unmaskChars("")),
		unmaskString(unmaskChars("")),
		unmaskString(unmaskChars("")),
		unmaskString(unmaskChars("")),
		unmaskString(unmaskChars("")),
		unmaskString(unmaskChars("")),
		unmaskString(unmaskChars("")),
		unmaskString(unmaskChars("")),
		unmaskString(unmaskChars("")),
		unmaskString(unmaskChars("")),
		unmaskString(unmaskChars("")),
		unmaskString(unmaskChars("")),
		unmaskString(unmaskChars("")),
		unmaskString(unmaskChars("")),
		unmaskString(unmaskChars("")),
		unmaskString(unmaskChars("")),
		unmaskString(unmaskChars("")),
	};

	IlsLicenseSession(String ip, String userName, String fromMachine, String domainName,
		long duration)
	{
		// Leaves product code, client id and desired bundle null, so the productName constant is
		// used as the product code.
		this(ip, userName, fromMachine, domainName, duration, null, null, null);
	}

	IlsLicenseSession(String ip, String userName, String fromMachine, String domainName,
		long duration, String productCode, String clientId, String desiredBundle)
	{
		LicenseLog.logFiner(strings[2]);

		int debugLevel = 0;
		{
			String debugLevelStr = LicenseConfig.systemProperty(propertyKey, null);
			try {
				// A missing property and a value Integer.parseInt rejects, such as "abc", both
				// leave the debug level at 0; a value of "3" gives 3.
				debugLevel = (debugLevelStr != null)
					? Integer.parseInt(debugLevelStr)
					: 0;
			}
			catch (NumberFormatException ex) {
				debugLevel = 0;
			}
		}

		long openTime = System.currentTimeMillis();
		// A null productCode falls back to the productName constant.
		client = new IlsClient(ip, null, userName, duration,
			productCode == null ? productName : productCode,
			fromMachine, domainName, clientId, 1, sessionMode, desiredBundle,
			debugLevel
			);
		// Elapsed time is turned into whole seconds by integer division, e.g. 2750 ms logs as 2.
		LicenseLog.logFiner(strings[3] + (System.currentTimeMillis() - openTime) / 1000L + strings[5]);
		LicenseLog.logInfo(strings[4] + debugLevel);
	}

	IlsLicenseSession(String sessionToken, String desiredBundle) throws LicenseCheckException {
		client = new IlsClient();
		// The client is built with no arguments, so the session's state comes from the token
		// handed to restoreCheckoutState; the literal 336 fills that method's duration parameter.
		if (!restoreCheckoutState(sessionToken, /* productId */ 336, desiredBundle)) {
			// On failure the message depends on the client status: one text for 0, another for
			// 103, and otherwise a text with the status number appended.
			if (client.getStatus() == 0)
				throw new LicenseCheckException(strings[9]);
			else if (client.getStatus() == 103)
				throw new LicenseCheckException(strings[8]);
			else
				throw new LicenseCheckException(strings[10] + client.getStatus());
		}
	}

	/* (non-Javadoc)
	 * @see com.lanvotro.licensechecker.LicenseClient2#checkout(long)
	 */
	public boolean checkout(long duration) {
		LicenseLog.logFine(strings[7]);
		long checkTime = System.currentTimeMillis();
		boolean ok = client.checkout(duration, "");
		logCheckResult(strings[6], ok, checkTime);
		return ok;
	}

	/* (non-Javadoc)
	 * @see com.lanvotro.licensechecker.LicenseClient2#saveCheckoutState(java.lang.String)
	 */
	public String saveCheckoutState(String licenseKey) {
		LicenseLog.logFiner(strings[20] + licenseKey);
		// Uses the productName constant even when the session was built with a different product
		// code, since that code is not kept in a field.
		return client.saveCheckoutState(productName, licenseKey);
	}

	/* (non-Javadoc)
	 * @see com.lanvotro.licensechecker.LicenseClient2#getStatus()
	 */
	public int getStatus() {
		return client.getStatus();
	}

	/* (non-Javadoc)
	 * @see com.lanvotro.licensechecker.LicenseClient2#getMessage()
	 */
	public String getMessage() {
		return client.getMsg();
	}

	/* (non-Javadoc)
	 * @see com.lanvotro.licensechecker.LicenseClient2#getOptions()
	 */
	public String getOptions() {
		return client.getOptions();
	}

	/* (non-Javadoc)
	 * @see com.lanvotro.licensechecker.LicenseClient2#loadAppCtx()
	 */
	public boolean loadAppCtx() {
		LicenseLog.logFiner(strings[12]);
		long checkTime = System.currentTimeMillis();
		boolean ok = client.doGetAppCtx();
		logCheckResult(strings[11], ok, checkTime);
		return ok;
	}

	/* (non-Javadoc)
	 * @see com.lanvotro.licensechecker.LicenseClient2#getAppCtx()
	 */
	public String getAppCtx() {
		return client.getAppCtx();
	}

	/* (non-Javadoc)
	 * @see com.lanvotro.licensechecker.LicenseClient2#restoreCheckoutState(java.lang.String, long, java.lang.String)
	 */
	public boolean restoreCheckoutState(String sessionToken, long duration, String desiredBundle) {
		LicenseLog.logFiner(strings[16]);
		boolean success = client.restoreCheckoutState(sessionToken, productName,
			duration, sessionMode,
			desiredBundle);
		LicenseLog.logFiner(strings[15] + success);
		// Duration and status are read back from the client after the restore, so the log shows
		// what the client holds afterward.
		LicenseLog.logFiner(strings[13] + client.getDuration());
		LicenseLog.logFiner(strings[14] + client.getStatus());
		return success;
	}

	public String getMachineName() {
		return client.getMachineName();
	}

	/* (non-Javadoc)
	 * @see com.lanvotro.licensechecker.LicenseClient2#checkInDuration(java.lang.String)
	 */
	public boolean checkInDuration(String token) {
		return client.checkInCheckoutDuration(sessionMode, token, true);
	}

	/* (non-Javadoc)
	 * @see com.lanvotro.licensechecker.LicenseClient2#updateAppCtx(java.lang.String)
	 */
	public boolean updateAppCtx(String ctx) {
		// client.setAppCtx is called with ctx both before and after doSetAppCtx, so the last
		// context set on the client before returning is ctx whatever ok is.
		LicenseLog.logFine(strings[21] + ctx + "");
		long checkTime = System.currentTimeMillis();
		setAppCtx(ctx);
		boolean ok = client.doSetAppCtx(ctx);
		logCheckResult(strings[22], ok, checkTime);
		setAppCtx(ctx);
		return ok;
	}

	/* (non-Javadoc)
	 * @see com.lanvotro.licensechecker.LicenseClient2#checkin()
	 */
	public boolean checkin() {
		LicenseLog.logFine(strings[0]);
		long checkTime = System.currentTimeMillis();
		boolean ok = client.checkin();
		logCheckResult(strings[1], ok, checkTime);
		return ok;
	}

	/** Log a diagnostic message indicating the result (success or failure)
	 *   of calling a server method.
	 */
	private void logCheckResult(String op, boolean result, long startTime) {
		// Elapsed time here stays in milliseconds, unlike the seconds the constructor logs;
		// strings[18] follows a success and strings[17] a failure.
		if (result)
			LicenseLog.logFine(op + strings[18] + (System.currentTimeMillis() - startTime)
			+ strings[19]);
		else
			LicenseLog.logFine(op + strings[17] + (System.currentTimeMillis() - startTime)
			+ strings[19]);
	}

	/* (non-Javadoc)
	 * @see com.lanvotro.licensechecker.LicenseClient2#getSessionId()
	 */
	public long getSessionId() {
		return client.getSessionId();
	}

	int getOverdraftLimit() {
		return client.getOverdraftLimit();
	}

	/* (non-Javadoc)
	 * @see com.lanvotro.licensechecker.LicenseClient2#getDomainName()
	 */
	public String getDomainName() {
		return client.getDomainName();
	}

	/* (non-Javadoc)
	 * @see com.lanvotro.licensechecker.LicenseClient2#getUserName()
	 */
	public String getUserName() {
		return client.getUserName();
	}

	void setAppCtx(String appCtx) {
		client.setAppCtx(appCtx);
	}

	/**
	 * Get the license duration.
	 */
	public long getDuration() {
		return client.getDuration();
	}

	public long getBalanceQuota() {
		return client.getBalanceQuota();
	}

	public long getQuotaCap() {
		return client.getQuotaCap();
	}

	public boolean raiseQuotaUseLevel(int newLevel) {
		return client.upQuotaUseLevel(newLevel);
	}

	public String getToken() {
		return client.getToken();
	}

      // single-character strings get their first char masked once more
      private static char[] unmaskChars(String s1) {
        char ac1[] = s1.toCharArray();
        if (ac1.length == 1) {
          ac1[0] ^= 0x70;
        }
        return ac1;
      }

      private static String unmaskString(char ac[]) {
        int i, k;
        for (i = 0, k = ac.length; i < k; i++) {
          // The key char cycles through five values by index mod 5, e.g. index 6 gives 6 % 5 = 1
          // and key ']'; interning makes equal results share one String instance.
          ac[i] = (char) (ac[i] ^ (i % 5 == 0 ? 'U' : i % 5 == 1 ? ']' : i % 5 == 2 ? 'M' : i % 5 == 3 ? '/' : 'p'));
        }
        return (new String(ac)).intern();
      }

}
