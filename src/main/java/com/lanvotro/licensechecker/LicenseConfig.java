package com.lanvotro.licensechecker;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Connection settings for the license service, taken from system properties,
 * user preferences or the constructor arguments.
 */
public class LicenseConfig {
static final String PORT_PROPERTY_KEY;
	static final String HOST_PROPERTY_KEY;
	private static final String HOST_KEY;
	private static final String PORT_KEY;
	public static final String DEFAULT_NODE;
	static final String DEFAULT_HOST;
	public static final int DEFAULT_PORT = 80;
	static final String SUFFIX;
	private static final String ENABLED_KEY;
	private static final String SECURE_KEY;

	private final String nodeName;
	private final String host;
	private Integer port;
	private boolean enabled = false;
	private boolean secure = false;

	/**
	 * Constructs a default LicenseConfig, using default values for host etc.
	 */
	public LicenseConfig() {
		this(LicenseConfig.DEFAULT_NODE);
	}

	/**
	 * Create the config with specific host/port
	 */
	public LicenseConfig(String hostName, int portNumber) {
		this(hostName, portNumber, false);
	}

	public LicenseConfig(String hostName, int portNumber, boolean secure) {
		this(LicenseConfig.DEFAULT_NODE, hostName,
				portNumber == -1 ? DEFAULT_PORT : portNumber, secure);
	}

	LicenseConfig(String nodeName, String hostName) {
		this(nodeName, hostName, DEFAULT_PORT);
	}

	public LicenseConfig(String nodeName, String hostName, int portNumber) {
		this(nodeName, hostName, portNumber, false);
	}

	/**
	 * Constructs a LicenseConfig with the specified node name, host name, port
	 * number and security flag.
	 * 
	 * @param nodeName
	 *        the non-null name of the preferences node
	 * @param hostName
	 *        the optional name of the host to contact. Null means use the
	 *        default.
	 * @param portNumber
	 *        the port number to access
	 * @param secure
	 *        whether the connection is secure
	 * 
	 * @exception IllegalArgumentException
	 *            if nodeName is null or the port number is invalid
	 */
	public LicenseConfig(String nodeName, String hostName, int portNumber,
			boolean secure) {
		if (nodeName == null)
			throw new IllegalArgumentException(decode(toChars("")));

		if (portNumber < 0 || portNumber > 65535)
			throw new IllegalArgumentException(decode(toChars("")));

		this.nodeName = nodeName;
		this.host = (hostName != null) ? hostName : DEFAULT_HOST;

		this.port = new Integer(portNumber);

		this.secure = secure;
	}

	/**
	 * Constructs a LicenseConfig from preference storage under the provided
	 * name, getting properties from system property and then preferences.
	 * 
	 * @param nodeName
	 *        the name of the preferences node
	 * 
	 * @exception IllegalArgumentException
	 *            if nodeName is null
	 */
	public LicenseConfig(String nodeName) {
		if (nodeName == null)
			throw new IllegalArgumentException(decode(toChars("")));

		this.nodeName = nodeName;
		final String propHost = systemProperty(HOST_PROPERTY_KEY, null);
		final String propPort = systemProperty(PORT_PROPERTY_KEY, null);
		if (propHost != null || propPort != null) {
			this.host = (propHost != null) ? propHost : DEFAULT_HOST;
			this.port = (propPort != null) ? Integer.valueOf(propPort)
					: new Integer(DEFAULT_PORT);
			this.enabled = true;
		} else {
			final String storedHost = readStoredHost();
			if (storedHost == null) {
				this.host = DEFAULT_HOST;
				this.port = new Integer(DEFAULT_PORT);
			} else {
				this.host = storedHost;
				this.port = readStoredPort();
				this.enabled = readEnabled();
				this.secure = readSecure();
			}
		}

	}

	/**
	 * Reads a system property; an empty key reads as a property that is not
	 * set.
	 */
	static String systemProperty(String key, String defaultValue) {
		return key.length() == 0 ? defaultValue : System.getProperty(key,
				defaultValue);
	}

	private boolean readEnabled() {
		final String value = Preferences.userRoot().node(nodeName).get(
				ENABLED_KEY, null);
		if (value == null) {
			return false;
		} else {
			return Boolean.valueOf(value).booleanValue();
		}
	}

	private String readStoredHost() {
		return Preferences.userRoot().node(nodeName).get(HOST_KEY, null);
	}

	private boolean readSecure() {
		return Preferences.userRoot().node(nodeName).getBoolean(SECURE_KEY,
				false);
	}

	private Integer readStoredPort() {
		return Integer.valueOf(Preferences.userRoot().node(nodeName).get(
				PORT_KEY, new Integer(DEFAULT_PORT).toString()));
	}

	public String buildUrl() {
		String helperURL = null;
		if (isEnabled() && host != null) {
			helperURL = decode(toChars(""))
					+ host
					+ "" + getPort()
					+ SUFFIX;
		} else {
			helperURL = decode(toChars(""));
		}
		return helperURL;
	}

	public String getHost() {
		return host;
	}

	public void save() throws BackingStoreException {
		final Preferences root = Preferences.userRoot().node(nodeName);
		root.put(HOST_KEY, host);
		root.put(PORT_KEY, port.toString());
		root.put(ENABLED_KEY, Boolean.toString(enabled));
		root.putBoolean(SECURE_KEY, secure);
		root.flush();
	}

	public void clear() throws BackingStoreException {
		final Preferences root = Preferences.userRoot().node(nodeName);
		root.remove(HOST_KEY);
		root.flush();
	}

	public int getPort() {
		return port.intValue();
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isSecure() {
		return secure;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	// First step of decoding an embedded string: single-character strings get an extra XOR.
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x27;
		}
		return chars;
	}

	// Second step: XOR each character with a five-entry repeating key.
	private static String decode(char[] chars) {
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 28;
				break;
			case 1:
				key = 9;
				break;
			case 2:
				key = 67;
				break;
			case 3:
				key = 29;
				break;
			default:
				key = 39;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

	static {

		PORT_PROPERTY_KEY = decode(toChars(""));

		HOST_PROPERTY_KEY = decode(toChars(""));

		HOST_KEY = decode(toChars(""));

		PORT_KEY = decode(toChars(""));

		DEFAULT_NODE = decode(toChars(""));

		DEFAULT_HOST = decode(toChars(""));

		SUFFIX = decode(toChars(""));

		ENABLED_KEY = decode(toChars(""));

		SECURE_KEY = decode(toChars(""));
	}
}
