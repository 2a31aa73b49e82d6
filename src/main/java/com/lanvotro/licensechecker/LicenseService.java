package com.lanvotro.licensechecker;

public interface LicenseService {

	/**
	 * Requests a license, with the details to go on the certificate.
	 */
	public LicenseClient2 requestLicense(String onBehalfOf, String clientId,
			String productId, String shareId, boolean commercial, long time,
			String name, String company, String email);

	/**
	 * Requests a license.
	 */
	public LicenseClient2 requestLicense(String onBehalfOf, String clientId,
			String productId, String shareId, boolean commercial, long time);

	/**
	 * Requests a license.
	 */
	public LicenseClient2 requestLicense(String onBehalf, String productId)
			throws LicenseCheckException;
}
