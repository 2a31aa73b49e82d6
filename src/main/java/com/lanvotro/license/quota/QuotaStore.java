package com.lanvotro.license.quota;

/**
 * QuotaStore is an interface defining an object that is used to store a cache
 * of unique objects until they can be persisted as well as persisting them to
 * disk.
 * 
 * @see QuotaEntry
 */

public interface QuotaStore {
	/**
	 * Adds a new object to the current cache and may potentally save to disk.
	 * 
	 * @param obj
	 *            the object to add
	 */
	public void add(String obj);

	/**
	 * Removes an existing object from the store.
	 * 
	 * @param obj
	 *            the object to remove.
	 */
	public void remove(String obj);

	/**
	 * Checkst to see if a particular object has already been added previously.
	 * 
	 * @param obj
	 *            the object to check
	 * @return true if the object has already been added, false otherwise
	 */
	public boolean contains(String obj);

	/**
	 * returns the current size of data stored in this quota
	 * 
	 * @return the number of stored objects
	 */
	public int size();

	/**
	 * reads the store from disk and loads all objects into the cache.
	 */
	public void load();

	/**
	 * Removes all data stored in memory.
	 */
	public void clear();
}
