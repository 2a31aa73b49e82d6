/*
 * STAND-IN for the licence server's client library (com.vs.ils.client), which
 * no package registry serves. It reaches no server: every request is refused,
 * answering false or null and leaving the status REFUSED with a message that
 * says so. The other getters give back what the client was made with.
 */
package com.vs.ils.client;

public class IlsClient {

	/** The status a refused request leaves: none that the callers treat apart. */
	public static final int REFUSED = 10;

	public static final String REFUSAL = "refused: no licence server here (stand-in)";

	private String userName;
	private long duration;
	private String machineName;
	private String domainName;
	private String appCtx;
	private int status;
	private String msg;

	public IlsClient() {
	}

	public IlsClient(String server, String proxy, String userName,
			long duration, String product, String machineName,
			String domainName, String clientId, int quantity, int mode,
			String bundle, int debugLevel) {
		this.userName = userName;
		this.duration = duration;
		this.machineName = machineName;
		this.domainName = domainName;
	}

	private boolean refuse() {
		status = REFUSED;
		msg = REFUSAL;
		return false;
	}

	public boolean checkout(long duration, String moment) {
		return refuse();
	}

	public boolean checkin() {
		return refuse();
	}

	public String saveCheckoutState(String product, String licenseKey) {
		refuse();
		return null;
	}

	public boolean restoreCheckoutState(String state, String product,
			long duration, int mode, String bundle) {
		return refuse();
	}

	public boolean doGetAppCtx() {
		return refuse();
	}

	public boolean doSetAppCtx(String ctx) {
		return refuse();
	}

	public boolean checkInCheckoutDuration(int mode, String token,
			boolean update) {
		return refuse();
	}

	public boolean upQuotaUseLevel(int level) {
		return refuse();
	}

	public void setAppCtx(String appCtx) {
		this.appCtx = appCtx;
	}

	public String getAppCtx() {
		return appCtx;
	}

	public int getStatus() {
		return status;
	}

	public String getMsg() {
		return msg;
	}

	public String getOptions() {
		return null;
	}

	public long getDuration() {
		return duration;
	}

	public String getMachineName() {
		return machineName;
	}

	public String getDomainName() {
		return domainName;
	}

	public String getUserName() {
		return userName;
	}

	public long getSessionId() {
		return 0;
	}

	public int getOverdraftLimit() {
		return 0;
	}

	public long getBalanceQuota() {
		return 0;
	}

	public long getQuotaCap() {
		return 0;
	}

	public String getToken() {
		return null;
	}
}
