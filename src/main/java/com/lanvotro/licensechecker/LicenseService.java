package com.lanvotro.licensechecker;

public interface LicenseService {

	/**
	 * Requests a license, with the details to go on the certificate.
	 */
	public LicenseClient2 requestLicense(String serverUrl, String userName,
			String machineName, String domainName, boolean authConstraint, long duration,
			String prodName, String clientLicenseKey, String contextString);

	/**
	 * Requests a license.
	 */
	public LicenseClient2 requestLicense(String serverUrl, String userName,
			String machineName, String domainName, boolean authConstraint, long duration);

	/**
	 * Requests a license.
	 */
	public LicenseClient2 requestLicense(String resumeState, String contextString)
			throws LicenseCheckException;
}
