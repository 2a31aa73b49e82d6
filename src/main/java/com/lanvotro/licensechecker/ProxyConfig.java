/*
 * Keeps a primary and a secondary proxy endpoint in a user Preferences node, decides whether
 * proxying is on, and pushes the chosen endpoint into JVM-wide system properties and the default
 * Authenticator. Construction snapshots the current proxy system properties, opens the node, loads
 * both endpoints and reads the enabled flag. apply() writes the selected endpoint's properties and
 * credentials; restoreProperties() removes them and puts the snapshot back, so callers pair the
 * two, as LicenseClient.runOnce does in its finally block. verifyReachable runs a timed ping
 * through whatever proxy settings are current.
 */
package com.lanvotro.licensechecker;

import com.lanvotro.common.logging.LanvotroLevel;

import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class ProxyConfig {

	/** System property keys. */
	public static final String httpsPort = xorDecode(toXorChars(""));
	public static final String httpPort = xorDecode(toXorChars(""));
	
	public static final String httpsHost = xorDecode(toXorChars(""));
	public static final String httpHost = xorDecode(toXorChars(""));
	/**
	 * Set only when the primary endpoint is applied; applying the secondary removes it.
	 */
	public static final String proxySetKey = xorDecode(toXorChars(""));
	
	/**
	 * Messages and literals looked up by position; index 0 is both the value written under
	 * proxySetKey and the text a decrypted enabled flag must equal to count as true.
	 */
	private static String [] strings = new String[] {
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),			
			xorDecode(toXorChars("")),			
			xorDecode(toXorChars("")),			
			xorDecode(toXorChars("")),			
			xorDecode(toXorChars("")),			
			xorDecode(toXorChars("")),			
			xorDecode(toXorChars("")),			
			xorDecode(toXorChars("")),			
			xorDecode(toXorChars("")),			
			xorDecode(toXorChars("")),			
			xorDecode(toXorChars("")),			
			xorDecode(toXorChars("")),
	};
	
	/**
	 * Preferences key for the encrypted enabled flag written by save(); when it is absent the
	 * constructor derives the flag from the endpoints instead.
	 */
	private static final String enabledKey = xorDecode(toXorChars(""));

	/** key identifying the preferences node */
	private static final String defaultNodeName = xorDecode(toXorChars(""));
	/**
	 * Node path under Preferences.userRoot(); the protected constructor lets a subclass use a node
	 * other than the default.
	 */
	private final String nodeName;

	/** proxy-related system properties as they were at construction */
	private final Properties savedProperties;
	
	/** Key identifying the primary proxy info. */
	private static final String primaryStoreKey = xorDecode(toXorChars(""));
	/**
	 * Type codes accepted by configure and applyToProperties; any other value throws
	 * IllegalArgumentException.
	 */
	public static final int PRIMARY_INDEX = 0;

	/** Key identifying the alternate proxy info. */
	private static final String secondaryStoreKey = xorDecode(toXorChars(""));
	public static final int SECONDARY_INDEX = 1;

	/**
	 * Shared by both endpoints, each storing its entry under its own key, reached through
	 * getPreferences.
	 */
	private Preferences preferences;
	private ProxyEndpoint primary;
	private ProxyEndpoint secondary;
	/**
	 * Master switch; isInUse also needs at least one endpoint enabled.
	 */
	private boolean enabled = false;

	public ProxyConfig() {
		this(defaultNodeName);
	}

	protected ProxyConfig(String nodeName) {
		this.nodeName = nodeName;

		// Taken before anything here changes system properties, so restoreProperties can return to
		// the state found at construction.
		savedProperties = snapshotSystemProperties();

		initPreferences();
		primary = new ProxyEndpoint(this, primaryStoreKey);
		secondary = new ProxyEndpoint(this, secondaryStoreKey);

		// Must follow initPreferences, since loading reads the entry through getPreferences(this).
		ProxyEndpoint.loadFrom(primary);
		ProxyEndpoint.loadFrom(secondary);

		// A stored flag wins; only a decrypted value equal to strings[0] counts as true, and
		// without one the flag is true if either endpoint is enabled.
		if (preferences.get(enabledKey,null) != null) {
			enabled = strings[0].equals(DesCipher.decrypt(preferences
					.get(enabledKey, null)));
		} else {
			enabled = primary.isEnabled() || secondary.isEnabled();
		}

	}

	public static Properties snapshotSystemProperties() {

		// Keys that are unset are left out, so restoreProperties leaves them unset; with only
		// httpHost set, the snapshot holds one entry.
		final Properties snapshot = new Properties();
		String [] propKeys = getPropertyKeys();

		for (int i = 0; i < propKeys.length; i++) {
			String value = LicenseConfig.systemProperty(propKeys[i], null);
			if (value != null) {
				snapshot.setProperty(propKeys[i], value);
			}
		}

		return snapshot;
	}

	public ProxyEndpoint getPrimary() {
		return primary;
	}

	public ProxyEndpoint getSecondary() {
		return secondary;
	}

	public void configure(int type, String host, int port, String username,
			String password, boolean enabled) {
		// Enabling one endpoint disables the other, while passing false leaves the other's flag
		// alone; changes stay in memory until save() and apply().
		switch (type) {
		case PRIMARY_INDEX:
			fillSettings(primary, host, port, username, password, enabled);
			if (enabled) {
				secondary.setEnabled(false);
			}
			break;
		case SECONDARY_INDEX:
			fillSettings(secondary, host, port, username, password, enabled);
			if (enabled) {
				primary.setEnabled(false);
			}
			break;
		default:
			throw new IllegalArgumentException(
					strings[12]
					+ type);
		}
	}

	private void fillSettings(ProxyEndpoint endpoint, String host, int port,
			String username, String password, boolean enabled) {
		/*
		 * The host field may hold a full URL or a "host:port" pair; extract
		 * host and port from it where possible.
		 */
		try {
			// A URL with an explicit port overrides the port argument; one without a port keeps
			// it.
			URL url = new URL(host);
			host = url.getHost();
			if (url.getPort() != -1) {
				port = url.getPort();
			}
		} catch (MalformedURLException e) {
			// not a URL: look for a trailing ":port"
			try {
				// Text such as gateway:8080 is not a valid URL (unknown protocol), so it splits
				// into host gateway and port 8080; index > 0 ignores a leading colon, and a
				// non-numeric suffix keeps the whole text as host.
				int index = host.indexOf(':');
				if (index > 0) {
					port = Integer.parseInt(host.substring(index + 1));
					host = host.substring(0, index);
				}
			} catch (NumberFormatException ignored) {
			}
		}

		// Host is validated before port, so a port below 1 throws after the host has already been
		// replaced.
		endpoint.setHost(host);
		endpoint.setPort(port);
		endpoint.setUser(username);
		endpoint.setPassword(password);
		endpoint.setEnabled(enabled);
	}

	private void initPreferences() {
		preferences = Preferences.userRoot().node(nodeName);
		try {
			// Flush failures are ignored; node() has already created the node if it was missing.
			preferences.flush();
		} catch (BackingStoreException e) {
		}
	}

	public boolean hasAnyEndpoint() {
		// Looks only at whether a host is set, not at the enabled flags.
		return primary.isConfigured() || secondary.isConfigured();
	}

	public boolean isInUse() {
		return isEnabled() && (primary.isEnabled() || secondary.isEnabled());
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/** Store the configuration data. */
	public void save() {
		// Only writes the preferences; the running process sees no change until apply().
		preferences.put(enabledKey, DesCipher.encrypt(""
				+ enabled));
		primary.save();
		secondary.save();
	}

	/** Apply the configuration data to the current process and instrument the
	 * {@link java.net.Authenticator} if necessary.
	 */
	public void apply() {
		Properties props = System.getProperties();
		// When proxying is off, all five keys and the default Authenticator are cleared instead.
		if (!isInUse()) {
			clearProperties(props);
			return;
		}

		if (!hasAnyEndpoint()) {
			throw new IllegalStateException(strings[16]);			
		}

		int type;
		ProxyEndpoint endpoint;
		// Secondary is checked first, so it wins when both endpoints are enabled.
		if (secondary.isEnabled()) {
			LicenseLog.log(LanvotroLevel.FINE, strings[18]);
			endpoint = secondary;
			type = SECONDARY_INDEX;
		} else {
			// default to primary
			LicenseLog.log(LanvotroLevel.FINE, strings[17]);
			endpoint = primary;
			type = PRIMARY_INDEX;
		}

		applyToProperties(type, props, endpoint);
		installAuthenticator(endpoint);
	}

	/**
	 * Runs the reachability check on a timed runner. Returns normally on
	 * success; throws SocketException when it is interrupted or does not
	 * succeed.
	 */
	public void verifyReachable() throws SocketException {
		// LicenseClient calls this after a status 29 response; either failure path surfaces as a
		// SocketException.
		ValidationTask validationTask = new ValidationTask(this);
		boolean success;
		try {
			success = new TimedRunner().runTask(validationTask,
					strings[7]);
		} catch (InterruptedException e) {
			throw new SocketException(strings[8]);
		}

		if (!success) {
			throw new SocketException(strings[6]);
		}
	}

	private boolean pingUrl() {
		String pingUrl = strings[4];
		// Caching is off so the request really goes through the proxy settings now in the system
		// properties and Authenticator; success needs both connect and opening the input stream,
		// and the elapsed milliseconds are logged.
		try {
			URL url = new URL(pingUrl);
			URLConnection conn = url.openConnection();
			conn.setUseCaches(false);
			LicenseLog.logInfo(strings[3]);
			long start = System.currentTimeMillis();
			conn.connect();
			conn.getInputStream().close();
			LicenseLog.logInfo(strings[5]
			                           + (System.currentTimeMillis() - start));
			return true;
		} catch (Exception e) {
			LicenseLog.logException(Level.WARNING, e.toString(), e);
			return false;
		}
	}

	/** if a user name is present, install the Authenticator. */
	private void installAuthenticator(final ProxyEndpoint endpoint) {
		final String username = endpoint.getUser();
		// A null user clears the default so credentials from an earlier endpoint are not reused;
		// the password is passed as stored, even if null.
		if (username != null) {
			Authenticator.setDefault(new ProxyAuthenticator(this, username,
					endpoint.getPassword()));
			LicenseLog.logInfo(strings[1]
					+ username);
		} else {
			Authenticator.setDefault(null);
		}
	}

	/**
	 * Set or remove the system property associated with the properties of the
	 * endpoint selected by type.
	 * 
	 * @param type
	 *            which endpoint to apply
	 * @param props
	 *            the system properties
	 * @param endpoint
	 *            the endpoint to apply
	 */
	private void applyToProperties(int type, Properties props,
			ProxyEndpoint endpoint) {
		// Each branch sets its own host and port keys and removes the other branch's, so after
		// apply only one endpoint's keys are present.
		switch (type) {
		case PRIMARY_INDEX:
			props.setProperty(httpHost, endpoint.getHost());
			props.setProperty(httpPort, String.valueOf(endpoint.getPort()));
			props.setProperty(proxySetKey, strings[0]);
			props.remove(httpsHost);
			props.remove(httpsPort);
			LicenseLog.logInfo(strings[11]
			                           + LicenseConfig.systemProperty(httpHost, null));
			LicenseLog.logInfo(strings[13]
			                           + LicenseConfig.systemProperty(httpPort, null));
			LicenseLog.logInfo(strings[15]
			                           + LicenseConfig.systemProperty(proxySetKey, null));
			break;
		case SECONDARY_INDEX:
			props.setProperty(httpsHost, endpoint.getHost());
			props.setProperty(httpsPort, String.valueOf(endpoint.getPort()));
			props.remove(httpHost);
			props.remove(httpPort);
			props.remove(proxySetKey);
			LicenseLog.logInfo(strings[14]
			                           + LicenseConfig.systemProperty(httpsHost, null));
			LicenseLog.logInfo(strings[10]
			                           + LicenseConfig.systemProperty(httpsPort, null));

			break;
		default:
			throw new IllegalArgumentException(
					strings[12]
					+ type);
		}
	}

	private void clearProperties(Properties props) {
		// Unlike restoreProperties, nothing from the construction snapshot is put back.
		Authenticator.setDefault(null);
		props.remove(httpHost);
		props.remove(httpPort);
		props.remove(proxySetKey);
		props.remove(httpsHost);
		props.remove(httpsPort);
	}

	/** Delete all records. */
	public void reset() {
		// Removes only stored data; in-memory endpoint fields and the enabled flag keep their
		// values.
		clearProperties(System.getProperties());
		Authenticator.setDefault(null);
		preferences.remove(enabledKey);
		primary.clearStored();
		secondary.clearStored();
	}

	/**
	 * Built lazily and shared; every caller gets the same array, so it must not be modified.
	 */
	private static String[] propertyKeys;

	static String[] getPropertyKeys() {
		if (propertyKeys == null) {
			propertyKeys = new String[] {
					httpsHost, httpsPort, httpHost, httpPort, proxySetKey,
			};
		}
		return propertyKeys;
	}

	/** Restore all proxy-related properties to their original values. */
	public void restoreProperties() {
		LicenseLog
				.logFine(strings[2]);
		// Resets to no Authenticator instead of any default that existed before.
		Authenticator.setDefault(null);
		final String[] keysToChange = getPropertyKeys();
		Properties props = System.getProperties();
		// Any key present is removed first, so keys set after construction disappear; e.g.
		// snapshot httpHost=A, then applying the primary sets httpHost, httpPort and proxySetKey,
		// and restoring leaves only httpHost=A.
		for (int i = 0; i < keysToChange.length; i++) {
			if (props.containsKey(keysToChange[i])) {
				props.remove(keysToChange[i]);
			}
		}

		// put back the values captured at construction
		for (Enumeration keys = savedProperties.keys(); keys
				.hasMoreElements();) {
			Object key = keys.nextElement();
			System.getProperties().put(key, savedProperties.get(key));
		}
	}

	public String describe() {
		StringBuffer result = new StringBuffer(strings[9]);
		String[] propKeys = getPropertyKeys();
		for (int i = 0; i < propKeys.length; i++) {
			// Unset keys appear as the text null, since StringBuffer appends a null String that
			// way.
			result.append('\t').append(propKeys[i]).append('\t').append(
					LicenseConfig.systemProperty(propKeys[i], null));
		}
		return result.toString();
	}

	// //////////////////////////////////////////////////
	// For package access only.
	// //////////////////////////////////////////////////
	static boolean isReachable(ProxyConfig configuration) {
		// Package entry to the private ping, run by the validation task.
		return configuration.pingUrl();
	}

	static Preferences getPreferences(ProxyConfig configuration) {
		// ProxyEndpoint reads and writes its stored entry through this node.
		return configuration.preferences;
	}

	//Strings are stored XOR'ed and decoded here when the class is loaded;
	//the result is the interned string.
	static private char[] toXorChars(String s){
		char[] result = s.toCharArray();
		
		// Only single-character inputs get this extra XOR; longer ones pass through unchanged.
		if(result.length == 1) {
			result[0] = (char) (result[0] ^ 62);
		}
		
		return result;		
	}
	
	static private String xorDecode(char[] chars){
		char[] result = chars;
		char temp;		
		// Each char is XORed in place with one of five keys chosen by its index mod 5, then
		// interned.
		for (int i = 0, count = result.length; i < count; i++) {
			temp = result[i];
			switch(i % 5 ){
			case 0: temp =  (char) (temp ^ 92); break;
			case 1: temp =  (char) (temp ^ 120); break;
			case 2: temp =  (char) (temp ^ 16); break;
			case 3: temp =  (char) (temp ^ 38); break;
			default: temp =  (char) (temp ^ 62); break;									
			}
			result[i] = temp;
		}
		return new String(result).intern();
	}
}
