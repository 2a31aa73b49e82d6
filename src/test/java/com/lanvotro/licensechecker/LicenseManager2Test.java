/*
 * Checks a LicenseManager2 on this machine, where start-up, plain and policy checks, activation,
 * local storage, key, feature and release each end in LicenseCheckException. Only refreshIfExpired
 * returns normally, and readFromConsole prints an empty line to standard error and gives null.
 */
package com.lanvotro.licensechecker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * The licence client of a program on this machine. No licence
 * can be stored, since the default product name is hidden (empty).
 */
class LicenseManager2Test {

	private final LicenseManager2 manager = new LicenseManager2();

	@Test
	void startUpCheckIsRefused() {
		assertThrows(LicenseCheckException.class,
				() -> LicenseManager2.initialize(LicenseManager2.primaryPolicy, true));
	}

	@Test
	void machineIsNotLicensedAndStorageLiesUnderHome() {
		assertFalse(manager.isLicensed());
		File home = new File(System.getProperty("user.home"));
		assertTrue(home.isDirectory());
		// getStorageDir gives the absolute path of the home directory itself, not a subdirectory
		// of it.
		assertEquals(home.getAbsolutePath(), manager.getStorageDir());
	}

	@Test
	void checkIsRefused() {
		assertThrows(LicenseCheckException.class, manager::checkLicense);
		assertThrows(LicenseCheckException.class,
				() -> manager.checkLicenseWithPolicy(LicenseManager2.secondaryPolicy));
	}

	@Test
	void activationIsRefused() {
		assertThrows(LicenseCheckException.class,
				() -> manager.activate("product", "pro", "user", 3600L));
		assertThrows(LicenseCheckException.class, manager::activateWithDefaults);
		assertThrows(LicenseCheckException.class,
				() -> manager.activateWithPolicy(LicenseManager2.noRetryPolicy));
		// With a null second argument the call still fails with LicenseCheckException, not a
		// NullPointerException.
		assertThrows(LicenseCheckException.class,
				() -> manager.sendRequest(LicenseManager2.backgroundPolicy, null));
	}

	@Test
	void storingLocallyIsRefused() {
		assertThrows(LicenseCheckException.class,
				() -> manager.obtainLicense("product", "pro", "user"));
		assertThrows(LicenseCheckException.class,
				() -> manager.checkoutLicense("product", "pro", "user", 60L));
	}

	@Test
	void keyFeatureAndReleaseAreRefusedAndRenewalReturns() {
		assertThrows(LicenseCheckException.class, manager::getLicenseKey);
		assertThrows(LicenseCheckException.class,
				() -> manager.verifyFeature("seats", "5", true));
		assertThrows(LicenseCheckException.class, manager::releaseLicense);
		// Must return without throwing, unlike every other call here.
		manager.refreshIfExpired();
	}

	@Test
	void consoleTrialPrintsTheErrorAndGivesNull() {
		// System.in and System.err are saved and then restored in finally, so later tests see the
		// real streams.
		InputStream in = System.in;
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			// Two lines are queued as console input.
			System.setIn(new ByteArrayInputStream("Holder\nuser\n".getBytes()));
			System.setErr(new PrintStream(printed, true));
			assertNull(License.readFromConsole());
		} finally {
			System.setIn(in);
			System.setErr(err);
		}
		// Standard error receives exactly one line separator, so the printed error text itself is
		// empty.
		assertEquals(System.lineSeparator(), printed.toString());
	}
}
