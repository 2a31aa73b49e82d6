/*
 * Holds one server domain's name, its three limits, enabled flag and note. fromDomain copies them
 * from a server Domain, and only the name can change after construction.
 */
package com.lanvotro.license.admin;

import com.vs.ils.ilsdb.Domain;
import com.vs.wdo.rtl.WdoBaseException;

/**
 * A domain of a product on the licence server, with its limits.
 */
public class DomainRecord {
	private String name;
	private final long totalLimit;
	private final long usageLimit;
	private final long hitLimit;
	private final boolean enabled;
	private final String note;

	public DomainRecord(String name, long totalLimit, long usageLimit,
			long hitLimit, boolean enabled, String note) {
		this.name = name;
		this.totalLimit = totalLimit;
		this.usageLimit = usageLimit;
		this.hitLimit = hitLimit;
		this.enabled = enabled;
		this.note = note;
	}

	/**
	 * Reads every field through the server object's getters; a WdoBaseException from them passes
	 * to the caller unwrapped.
	 */
	static DomainRecord fromDomain(Domain domain) throws WdoBaseException {
		return new DomainRecord(domain.getName(), domain.getTotalLimit(),
				domain.getUsageLimit(), domain.getHitLimit(),
				domain.isEnabled(), domain.getNote());
	}

	public String getName() {
		return name;
	}

	/**
	 * The only mutator; the limits, flag and note stay fixed.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public long getTotalLimit() {
		return totalLimit;
	}

	public long getUsageLimit() {
		return usageLimit;
	}

	public long getHitLimit() {
		return hitLimit;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getNote() {
		return note;
	}
}
