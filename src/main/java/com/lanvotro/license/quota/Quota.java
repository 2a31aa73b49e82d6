package com.lanvotro.license.quota;

/**
 * A quota is a collection of unique values.
 */
public interface Quota {

	/** Error flag */
	public int ERROR = -1;

	/** Invalid flag */
	public int INVALID = 2;

	/** This object was already found in the quota */
	public int DUPLICATE = 1;

	/** This object was successfully added to the quota */
	public int ADDED = 0;

	/** This object was successfully removed from the quota */
	public int REMOVED = 1;

	/**
	 * Adds an entry to this quota
	 * @param uniqueId
	 *            the unique id to store
	 * @return ADDED or DUPLICATE, based on the results of this add
	 * @throws IllegalArgumentException
	 *             if the given unique id was null
	 */
	public int add(String uniqueId);

	/**
	 * Checks to see if this quota contains a particular uniqueId
	 * @param uniqueId
	 *            the uniqueId to check against this quota
	 * @return true if the unique id is in this quota, false otherwise
	 */
	public boolean contains(String uniqueId);

	/**
	 * Returns the number of entries in this quota
	 * @return the quota's current size
	 */
	public int size();

	/**
	 * Gets the timestamp of this quota
	 * @return long representing the timestamp of this quota
	 */
	public long getTimestamp();

	/**
	 * Returns the identifier for this quota
	 * @return the name of this quota
	 */
	public String getName();

	/**
	 * @return Returns the store backing this quota.
	 */
	public QuotaStore getStore();

	/**
	 * Deletes all contents in this quota
	 */
	public void clear();
}
