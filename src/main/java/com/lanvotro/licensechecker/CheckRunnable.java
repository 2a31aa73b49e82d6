/*
 * Runnable that, when run, calls manager.refreshLocked with the license and machine-match flag
 * captured at construction, so the refresh can be handed to another thread or executor.
 */
package com.lanvotro.licensechecker;

/**
 * Invokes the refresh code as a Runnable.
 */
class CheckRunnable implements Runnable {

	private final LicenseManager2 manager;
	private final License license;
	private final boolean machineMatches;

	CheckRunnable(LicenseManager2 manager, License license, boolean machineMatches) {
		this.manager = manager;
		this.license = license;
		this.machineMatches = machineMatches;
	}

	public void run() {
		manager.refreshLocked(license, machineMatches);
	}

}
