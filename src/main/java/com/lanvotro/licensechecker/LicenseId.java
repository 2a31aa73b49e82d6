package com.lanvotro.licensechecker;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Identifies the machine a licence is bound to.
 */
public class LicenseId {

	private final String machineId;

	private LicenseId(String machineId) {
		this.machineId = machineId;
	}

	public static LicenseId forThisMachine() {
		String hostName = getHostName();
		return new LicenseId(hostName == null ? "" : hostName);
	}

	/**
	 * @return this host's name, or null if it can't be had
	 */
	public static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return null;
		}
	}

	/** @return the machine's id: its host name */
	public String getMachineId() {
		return machineId;
	}

	/** @return the machine's id in fixed-width form: eight hex digits */
	public String getFormattedId() {
		return String.format("%08X", machineId.hashCode());
	}

	/**
	 * @throws LicenseCheckException unless the name is one of this machine's
	 *         labels
	 */
	public void verifyMachine(String name) throws LicenseCheckException {
		if (!machineId.equals(name) && !getFormattedId().equals(name)) {
			throw new LicenseCheckException(name + " is not " + machineId);
		}
	}
}
