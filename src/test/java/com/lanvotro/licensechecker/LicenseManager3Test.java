/*
 * Tests the server-product LicenseManager3 and the admin LicenseManager2 against a localhost
 * licence server URL that refuses. Activation and limit checks throw, a string that isn't a URL is
 * rejected at construction, and releaseAll empties the cache that a refused limit check fills.
 */
package com.lanvotro.licensechecker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vs.ils.client.IlsClient;

import org.junit.jupiter.api.Test;

/**
 * The licence of a server product, checked against the licence
 * server's stand-in, which refuses.
 */
class LicenseManager3Test {

	private static final String URL = "http://localhost:8080/ils";

	private final com.lanvotro.license.admin.LicenseManager2 adminManager =
			new com.lanvotro.license.admin.LicenseManager2(URL);

	@Test
	void activationIsRefusedAndABadUrlRejected() {
		LicenseManager3 manager = new LicenseManager3(URL);
		assertThrows(LicenseCheckException.class, () -> manager.activate(
				LicenseManager2.primaryPolicy, "product", "pro", "user", "sum"));
		assertThrows(IllegalArgumentException.class,
				() -> new LicenseManager3("no url"));
	}

	@Test
	void limitCheckReachesTheServerWhichRefusesWithItsStatus() throws Exception {
		License license = com.lanvotro.license.admin.License.issue("Customer",
				"user", "product", "2.0");
		LicenseCheckException refused = assertThrows(LicenseCheckException.class,
				() -> adminManager.checkLimit(license, 3));
		// The detail must end with the refusal text and a newline, so the server's status reached
		// the exception.
		assertTrue(refused.getDetail().endsWith(IlsClient.REFUSED + "\n"),
				refused.getDetail());

		// The same check on a fresh LicenseManager3 fails with IllegalArgumentException instead.
		assertThrows(IllegalArgumentException.class,
				() -> new LicenseManager3(URL).checkLimit(license, 3));
	}

	@Test
	void releaseAllChecksInAndEmptiesTheCache() throws Exception {
		License license = com.lanvotro.license.admin.License.issue("Customer",
				"user", "product", "2.0");
		assertThrows(LicenseCheckException.class,
				() -> adminManager.checkLimit(license, 1));
		// A refused limit check still leaves one entry in the cache.
		assertEquals(1, adminManager.cache.size());

		adminManager.releaseAll();
		assertEquals(0, adminManager.cache.size());
	}
}
