package com.lanvotro.license.quota;

import java.util.HashMap;
import java.util.Iterator;

/**
 * QuotaRegistry is a singleton that stores instances of Quota that
 * can be enforced
 */
public class QuotaRegistry {

	HashMap<String, Quota> quotas;
	private static QuotaRegistry instance;

	static {
		instance = new QuotaRegistry();
	}
	
	/**
	 * access the singleton instance
	 */
	public static QuotaRegistry getInstance() {
		return instance;
	}
	
	/**
	 * Constructor for QuotaRegistry. Shold only be accessed through the
	 * singleton methods
	 */
	private QuotaRegistry() {
		quotas = new HashMap<>(50);
	}

	/**
	 * Registers a file-backed quota under a name
	 * 
	 * @param name
	 *            name to register
	 * @param timestamp
	 *            time represented by a long vlaue
	 * @param path
	 *            file that stores the quota entries
	 */
	public void register(String name, long timestamp, String path) {
		QuotaStore store = new FileQuotaStore(path);
		Quota quotaEntry = new QuotaEntry(name, timestamp, store);
		quotas.put(name, quotaEntry);
	}

	/**
	 * Returns the quota for the specifed name if previously registered.
	 * 
	 * @param name
	 *            name to get
	 * @return Quota associated with name
	 */
	public Quota get(String name) {
		return quotas.get(name);
	}

	/**
	 * Remove the quota for the specifed name if previously registered.
	 * 
	 * @param name
	 *            name to remove
	 * @return Quota removed
	 */
	public Quota remove(String name) {
		Quota result = quotas.remove(name);
		QuotaStore store = result.getStore();
		return result;
	}

	/**
	 * Clears all existing quotas and empties the registry
	 */
	public void clear() {
		Iterator<Quota> it = quotas.values().iterator();

		//delete in-memory values
		while (it.hasNext()) {
			Quota next = it.next();
			next.clear();
		}
		
		//clear registry
		quotas.clear();
	}
}
