package com.lanvotro.licensechecker;

/**
 * Client side of a license session.
 */
public interface LicenseClient2 {

	public boolean checkin();

	public boolean checkout(long duration);

	public boolean checkInDuration(String moment);

	public String saveCheckoutState(String vendorString);

	public boolean restoreCheckoutState(String sessionString, long duration
		, String contextString);

	/**
	 * Load the client context. Returns true iff successful.
	 */
	public boolean loadAppCtx();

	public String getAppCtx();

	public boolean updateAppCtx(String newContext);

	/** Get this machine's name. */
	public String getMachineName();

	public String getOptions();

        /** The status code of the most recent operation. */
	public int getStatus();

        /** Get the status message. */
	public String getMessage();

	public long getSessionId();

	public String getDomainName();

	/** Remaining quota balance. */
	public long getBalanceQuota();

	/** Maximum allowed quota value. */
	public long getQuotaCap();

	public boolean raiseQuotaUseLevel(int quantity);

        /** The current session token. */
	public String getToken();

	public String getUserName();

	public long getDuration();

}
