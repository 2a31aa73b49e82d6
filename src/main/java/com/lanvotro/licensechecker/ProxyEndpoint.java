/*
 * One proxy entry of a ProxyConfig, holding host, port, optional user and password and an enabled
 * flag, persisted in the owner's Preferences node under this endpoint's key. loadFrom fills the
 * fields from the stored entry and save writes them back, both through ProxyConfig.getPreferences.
 * The stored form is newline-separated fields encrypted with DesCipher.
 */
package com.lanvotro.licensechecker;

import com.lanvotro.LanvotroException;

import java.util.StringTokenizer;
import java.util.prefs.BackingStoreException;

public class ProxyEndpoint {

	/**
	 * Preferences key; ProxyConfig gives its two endpoints different keys so their entries stay
	 * apart.
	 */
	private final String key;
	private String host;
	private int port;
	private String user;
	private String password;
	private boolean enabled;
	private final ProxyConfig owner;
	
	/**
	 * Index 0 and 2 build setter error messages; index 1 is the token that counts as enabled when
	 * loading.
	 */
	private static String [] strings = new String[] {
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),			
	};

	ProxyEndpoint(ProxyConfig owner, String key) {
		this.owner = owner;
		this.key = key;
	}

	public void clearStored() {
		// Removes only the stored entry; fields in memory are unchanged. A flush failure is
		// rethrown carrying just its message.
		ProxyConfig.getPreferences(owner).remove(key);
		try {
			ProxyConfig.getPreferences(owner).flush();
		} catch (Exception e) {
			throw new LanvotroException(e.getMessage());
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String newHost) {
		// Null or empty is rejected, so once a host is set isConfigured stays true.
		if ((newHost != null) && (newHost.length() != 0)) {
			host = newHost;
		} else throw new IllegalArgumentException(strings[0]);
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int newPort) {
		// Only the lower bound is checked; a value above 65535 is accepted.
		if (newPort < 1) {
			throw new IllegalArgumentException(strings[2] 
					+ newPort);
		}
		port = newPort;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void save() {
		// An endpoint without a host writes nothing.
		if (!isConfigured()) {
			return;
		}

		ProxyConfig.getPreferences(owner).put(key, serialize());
		try {
			ProxyConfig.getPreferences(owner).flush();
		} catch (BackingStoreException e) {
			System.err.println(e.toString());
		}
	}

	private void loadState() {
		String storedData = ProxyConfig.getPreferences(owner).get(key, null);
		// Missing data leaves the fields as they are; a stored entry lacking a port token, or with
		// a non-numeric one, throws out of the ProxyConfig constructor.
		if (storedData != null) {
			String decrypted = DesCipher.decrypt(storedData);
			StringTokenizer values = new StringTokenizer(decrypted, "\n");
			host = values.nextToken();
			port = Integer.parseInt(values.nextToken());

			if (values.hasMoreTokens()) {
				String enabledText = values.nextToken();
				enabled = strings[1].equals(enabledText);
			}

			if (values.hasMoreTokens()) {
				this.user = values.nextToken();
			}

			if (values.hasMoreTokens()) {
				this.password = values.nextToken();
			}
		}
	}

	public boolean isConfigured() {
		return (host != null) && (host.length() > 0);
	}

	private String serialize() {
		return DesCipher.encrypt(buildPayload().toString());
	}

	private StringBuffer buildPayload() {
		// Writes the fields in the order loadState reads them; user and password lines are added
		// only when non-null.
		StringBuffer buffer = new StringBuffer(host);
		buffer.append('\n');
		buffer.append(port);
		buffer.append('\n');
		buffer.append(enabled);
		buffer.append('\n');
		if (user != null) {
			buffer.append(this.user).append('\n');
		}
		if (password != null) {
			buffer.append(password).append('\n');
		}
		return buffer;
	}

	public boolean equals(Object o) {
		if (o instanceof ProxyEndpoint) {
			ProxyEndpoint that = (ProxyEndpoint) o;
			// Compares all value fields but not key or owner, so a primary and secondary with
			// identical settings are equal.
			return objectsEqual(this.host, that.host) && (port == that.port)
					&& (enabled == that.enabled)
					&& objectsEqual(user, that.user)
					&& objectsEqual(password, that.password);
		} else {
			return false;
		}
	}

	public int hashCode() {
		// Built from the same fields equals compares, keeping the two consistent.
		return buildPayload().toString().hashCode();
	}

	private boolean objectsEqual(Object obj1, Object obj2) {
		return (obj1 == null) ? (obj2 == null) : obj1.equals(obj2);
	}

	/**
	 * Load the persisted state for this endpoint into an endpoint instance.
	 */
	static void loadFrom(ProxyEndpoint endpoint) {
		// Package entry used by the ProxyConfig constructor to load persisted state.
		endpoint.loadState();
	}
	
	//Strings are stored XOR'ed and decoded here when the class is loaded;
	//the result is the interned string.
	static private char[] toXorChars(String s){
		char[] result = s.toCharArray();
		
		if(result.length == 1) {
			result[0] = (char) (result[0] ^ 71);
		}
		
		return result;		
	}
	
	static private String xorDecode(char[] chars){
		char[] result = chars;
		char temp;		
		for (int i = 0, count = result.length; i < count; i++) {
			temp = result[i];
			switch(i % 5 ){
			case 0: temp =  (char) (temp ^ 2); break;
			case 1: temp =  (char) (temp ^ 19); break;
			case 2: temp =  (char) (temp ^ 57); break;
			case 3: temp =  (char) (temp ^ 72); break;
			default: temp =  (char) (temp ^ 71); break;									
			}
			result[i] = temp;
		}
		return new String(result).intern();
	}

}
