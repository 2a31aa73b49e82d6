package com.lanvotro.licensechecker;

/**
 * Invokes the refresh code as a Runnable.
 */
class CheckRunnable implements Runnable {

	private final LicenseManager2 executor;
	private final License request;
	private final boolean force;

	CheckRunnable(LicenseManager2 d, License l, boolean f) {
		executor = d;
		request = l;
		force = f;
	}

	public void run() {
		executor.refreshLocked(request, force);
	}

}
