/*
 * Exercises the licence-server settings, the proxy settings and the stored preference helpers, all
 * backed by one test preference node that is removed after every test. The licence and preference
 * tests show that stored values overwrite one another, so reading back returns whatever was
 * written last. The proxy tests switch between a primary and a secondary endpoint, then check
 * which authenticator is installed, how system properties are restored, and what is saved and
 * reset. The cipher test checks that both directions return their input unchanged.
 */
package com.lanvotro.licensechecker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Authenticator;
import java.net.SocketException;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Licence server and proxy settings, stored preferences and the
 * cipher. Every preference key is hidden (empty), so they share one slot.
 */
class SettingsTest {

	private static final String NODE = "lanvotro-settings-test";

	/**
	 * Dropping the node and resetting the proxy keeps one test's saved values and active endpoint
	 * from leaking into the next.
	 */
	@AfterEach
	void cleanUp() throws Exception {
		Preferences.userRoot().node(NODE).removeNode();
		new ProxyConfig().reset();
	}

	@Test
	void licenseConfigBuildsSavesAndClears() throws Exception {
		// buildUrl stays empty until the config is enabled, even though a host and port are given.
		LicenseConfig config = new LicenseConfig(NODE, "licenses.example", 8443, true);
		assertEquals("", config.buildUrl());
		config.setEnabled(true);
		// Host and port are joined with no separator: "licenses.example" + 8443 gives
		// "licenses.example8443".
		assertEquals("licenses.example8443", config.buildUrl());

		config.save();
		// host, port, flags share one slot: the port reads the last flag stored
		assertThrows(NumberFormatException.class, () -> new LicenseConfig(NODE));

		// Once cleared, a fresh load falls back to DEFAULT_PORT and reads as disabled.
		config.clear();
		LicenseConfig reloaded = new LicenseConfig(NODE);
		assertEquals(LicenseConfig.DEFAULT_PORT, reloaded.getPort());
		assertFalse(reloaded.isEnabled());
	}

	@Test
	void licenseConfigReadsAStoredNode() {
		// One stored value, "8080", serves as both the host and the port because every key maps to
		// the same slot.
		Preferences.userRoot().node(NODE).put("", "8080");
		LicenseConfig config = new LicenseConfig(NODE);
		assertEquals("8080", config.getHost());
		assertEquals(8080, config.getPort());
	}

	@Test
	void licenseConfigRejectsBadPortsAndNoNode() {
		// The tests pin the port edges: 65536 and -2 are rejected, -1 means DEFAULT_PORT, and 0 is
		// kept as given.
		assertThrows(IllegalArgumentException.class,
				() -> new LicenseConfig("host", 65536));
		assertThrows(IllegalArgumentException.class,
				() -> new LicenseConfig(NODE, "host", -2));
		assertEquals(LicenseConfig.DEFAULT_PORT, new LicenseConfig("host", -1).getPort());
		assertEquals(0, new LicenseConfig("host", 0).getPort());
		// A null node name is rejected by both the three-argument and the one-argument
		// constructor.
		assertThrows(IllegalArgumentException.class,
				() -> new LicenseConfig(null, "host", 80));
		assertThrows(IllegalArgumentException.class,
				() -> new LicenseConfig((String) null));
	}

	@Test
	void proxyConfigureParsesHostPortAndUrls() {
		ProxyConfig proxy = new ProxyConfig();
		// A ":3128" in the host text overrides the port argument of 80.
		proxy.configure(ProxyConfig.PRIMARY_INDEX, "proxy.example:3128", 80,
				null, null, true);
		assertEquals("proxy.example", proxy.getPrimary().getHost());
		assertEquals(3128, proxy.getPrimary().getPort());

		// The scheme and path are stripped from a URL. Passing true makes this endpoint the active
		// one and disables the primary.
		proxy.configure(ProxyConfig.SECONDARY_INDEX, "https://secure.example:8443/path",
				80, null, null, true);
		assertEquals("secure.example", proxy.getSecondary().getHost());
		assertEquals(8443, proxy.getSecondary().getPort());
		assertFalse(proxy.getPrimary().isEnabled());

		// With no port in the URL, the 8000 argument is used. Passing false leaves the secondary
		// enabled.
		proxy.configure(ProxyConfig.PRIMARY_INDEX, "http://plain.example", 8000,
				null, null, false);
		assertEquals("plain.example", proxy.getPrimary().getHost());
		assertEquals(8000, proxy.getPrimary().getPort());
		assertTrue(proxy.getSecondary().isEnabled());
	}

	@Test
	void proxyConfigureRejectsBadValues() {
		ProxyConfig proxy = new ProxyConfig();
		// Only PRIMARY_INDEX and SECONDARY_INDEX are accepted; an empty host, port 0 and a null
		// host are also refused.
		assertThrows(IllegalArgumentException.class,
				() -> proxy.configure(2, "host", 80, null, null, true));
		assertThrows(IllegalArgumentException.class,
				() -> proxy.configure(ProxyConfig.PRIMARY_INDEX, "", 80, null, null, true));
		assertThrows(IllegalArgumentException.class,
				() -> proxy.configure(ProxyConfig.PRIMARY_INDEX, "host", 0, null, null, true));
		assertThrows(IllegalArgumentException.class,
				() -> proxy.getSecondary().setHost(null));
	}

	@Test
	void proxyApplyInstallsAnAuthenticatorOnlyForAUser() {
		ProxyConfig proxy = new ProxyConfig();
		proxy.configure(ProxyConfig.PRIMARY_INDEX, "proxy.example:3128", 80,
				"alice", "secret", true);
		proxy.setEnabled(true);
		// Applying with an active endpoint that has a user installs a ProxyAuthenticator as the
		// JVM-wide default.
		proxy.apply();
		assertTrue(Authenticator.getDefault() instanceof ProxyAuthenticator);

		proxy.configure(ProxyConfig.SECONDARY_INDEX, "proxy.example:3129", 80,
				null, null, true);
		// Switching to the user-less secondary and applying again clears the default
		// authenticator.
		proxy.apply();
		assertNull(Authenticator.getDefault());

		proxy.configure(ProxyConfig.PRIMARY_INDEX, "proxy.example:3128", 80,
				"alice", "secret", true);
		proxy.setEnabled(false);
		// With the whole proxy disabled, apply installs no authenticator, even though the primary
		// has a user.
		proxy.apply();
		assertNull(Authenticator.getDefault());
	}

	@Test
	void proxyRestoresPropertiesAndDescribesThem() {
		System.getProperties().put("", "set before");
		ProxyConfig proxy = new ProxyConfig();
		proxy.configure(ProxyConfig.PRIMARY_INDEX, "proxy.example:3128", 80,
				"alice", "secret", true);
		proxy.setEnabled(true);
		proxy.apply();
		proxy.restoreProperties();
		assertNull(Authenticator.getDefault());
		// a hidden key reads as not set, so none was captured to put back
		assertFalse(System.getProperties().containsKey(""));
		// After restore, describe lists five entries as tab-tab-null, so none of them is set.
		assertEquals("\t\tnull".repeat(5), proxy.describe());
	}

	@Test
	void proxySavesReloadsAndResets() throws Exception {
		ProxyConfig proxy = new ProxyConfig();
		proxy.configure(ProxyConfig.PRIMARY_INDEX, "proxy.example:3128", 80,
				"alice", "secret", true);
		// Saving the primary and then reading the secondary returns the same host, port, user and
		// password, because every key shares one slot.
		proxy.save();
		ProxyEndpoint reloaded = new ProxyConfig().getSecondary();
		assertEquals("proxy.example", reloaded.getHost());
		assertEquals(3128, reloaded.getPort());
		assertEquals("alice", reloaded.getUser());
		assertEquals("secret", reloaded.getPassword());

		// After reset no endpoint is loaded, and verifyReachable fails with a SocketException.
		proxy.reset();
		assertFalse(new ProxyConfig().hasAnyEndpoint());
		assertThrows(SocketException.class, proxy::verifyReachable);
	}

	@Test
	void licensePrefsShareOneSlot() {
		LicensePrefs prefs = new LicensePrefs();
		// A null product name reads back as an empty string. Each later setter overwrites the one
		// slot, so a getter returns the latest value of any kind.
		prefs.setProductName(null);
		assertEquals("", prefs.getProductName());
		prefs.setProductName("Product");
		assertEquals("Product", prefs.getProductName());
		prefs.setOwner("owner");
		assertEquals("owner", prefs.getProductName());
		prefs.setFlag(true);
		assertTrue(prefs.getFlag());
		prefs.setKeyText("key");
		assertEquals("key", prefs.getOwner());
		// Once the slot holds "key", the flag reads false.
		assertFalse(prefs.getFlag());
	}

	@Test
	void cipherFallsBackToTheTextUnchanged() {
		// Both calls return their argument unchanged, whether it is plain text or encoded text.
		assertEquals("host\n8080\n", DesCipher.encrypt("host\n8080\n"));
		assertEquals("c2VjcmV0", DesCipher.decrypt("c2VjcmV0"));
	}
}
