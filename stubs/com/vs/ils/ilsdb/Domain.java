/*
 * STAND-IN for a licence server's domain record (com.vs.ils.ilsdb), which no
 * package registry serves. The refusing stand-in server hands none out, so
 * its fields keep their defaults.
 */
package com.vs.ils.ilsdb;

import com.vs.wdo.rtl.WdoBaseException;

public class Domain {

	private String name;
	private long totalLimit;
	private long usageLimit;
	private long hitLimit;
	private boolean enabled;
	private String note;

	public String getName() throws WdoBaseException {
		return name;
	}

	public long getTotalLimit() throws WdoBaseException {
		return totalLimit;
	}

	public long getUsageLimit() throws WdoBaseException {
		return usageLimit;
	}

	public long getHitLimit() throws WdoBaseException {
		return hitLimit;
	}

	public boolean isEnabled() throws WdoBaseException {
		return enabled;
	}

	public String getNote() throws WdoBaseException {
		return note;
	}
}
