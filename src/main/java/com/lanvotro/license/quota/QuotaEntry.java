package com.lanvotro.license.quota;

/**
 * A quota is a collection of unique values backed by a store.
 * 
 * @see Quota
 */
public class QuotaEntry implements Quota {

	String name;
	QuotaStore store;
	private long timestamp;

	private static String nullMessage = xorDecode(toXorChars(""));

	/**
	 * Constructs a new quota with the given name and store, and loads the
	 * store.
	 * 
	 * @param name
	 *            the name of this quota
	 * @param timestamp
	 *            the timestamp of this quota
	 * @param store
	 *            the store holding the entries
	 */
	public QuotaEntry(String name, long timestamp, QuotaStore store) {
		assert name != null;
		assert store != null;

		this.name = name;
		this.timestamp = timestamp;
		this.store = store;
		this.store.load();
	}

	/**
	 * Returns the identifier for this quota
	 * 
	 * @return the name of this quota
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return Returns the store.
	 */
	public QuotaStore getStore() {
		return store;
	}

	/**
	 * Adds an entry to this quota
	 * 
	 * @param uniqueId
	 *            the unique id to store
	 * @return ADDED or DUPLICATE, based on the results of this add
	 * @throws IllegalArgumentException
	 *             if the given unique id was null
	 */
	public int add(String uniqueId) {
		if (uniqueId == null) {
			throw new IllegalArgumentException(nullMessage);
		}
		uniqueId = normalize(uniqueId);

		if (containsNormalized(uniqueId)) {
			return Quota.DUPLICATE;
		}
		store.add(uniqueId);
		return Quota.ADDED;
	}

	/** Normalizes an id by hashing it */
	String normalize(String uniqueId) {
		return DigestUtil.digestToHex(uniqueId);
	}

	/**
	 * Checks to see if this quota contains a particular uniqueId
	 * 
	 * @param uniqueId
	 *            the uniqueId to check against this quota
	 * @return true if the unique id is in this quota, false otherwise
	 */

	public boolean contains(String uniqueId) {
		uniqueId = normalize(uniqueId);
		return containsNormalized(uniqueId);
	}

	private boolean containsNormalized(String uniqueId) {
		return store.contains(uniqueId);
	}

	/**
	 * Removes an entry from this quota
	 * 
	 * @param uniqueId
	 *            the uniqueId to remove
	 * @return 0
	 * @throws IllegalArgumentException
	 *             if the given unique id was null
	 */

	public int remove(String uniqueId) {
		if (uniqueId == null) {
			throw new IllegalArgumentException(nullMessage);
		}
		uniqueId = normalize(uniqueId);
		
		store.remove(uniqueId);
		return 0;
	}

	/**
	 * Returns the number of entries in this quota
	 * 
	 * @return the quota's current size
	 */

	public int size() {
		return store.size();
	}

	/**
	 * Gets the timestamp this quota was constructed with
	 * 
	 * @return long representing the timestamp of this quota
	 */
	public long getTimestamp() {
		return timestamp;
	}

	public void clear() {
		store.clear();
	}

	private static char[] toXorChars(String s) {
		char[] crypted = s.toCharArray();

		if (crypted.length == 1)
			crypted[0] = (char) ((char) crypted[0] ^ 119);

		return crypted;
	}

	private static String xorDecode(char[] crypted) {
		char[] decrypted = new char[crypted.length];
		for (int i = 0; i < crypted.length; i++) {
			char str_char = (char) crypted[i];
			char key = 0;

			switch ((i) % 5) {
			case 0:
				key = 'M';
				break;
			case 1:
				key = '\u0017';
				break;
			case 2:
				key = '>';
				break;
			case 3:
				key = '\u0014';
				break;
			case 4:
				key = 'w';
				break;
			}

			str_char = (char) (str_char ^ key);
			decrypted[i] = str_char;
		}
		return new String(decrypted).intern();
	}
}
