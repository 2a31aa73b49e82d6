/*
 * Drives LicenseAdminClient and its LicenseManager2 against a localhost server URL that refuses.
 * With no connection every call throws IllegalArgumentException, and once a handle is set the same
 * six calls surface the refusal as LicenseCheckException. Issuing, licence-file parsing, escaping
 * in LicenseXmlWriter and OrderedProperties sorting are also checked.
 */
package com.lanvotro.license.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lanvotro.licensechecker.LicenseCheckException;
import com.vs.ils.client.IlsClient;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * The licence server's admin tool, against the server's
 * stand-in, which refuses.
 */
class AdminTest {

	private static final String URL = "http://localhost:8080/ils";

	/**
	 * The client wraps this manager, so both use the same URL; JUnit makes fresh instances for
	 * each test method.
	 */
	private final LicenseManager2 manager = new LicenseManager2(URL);
	private final LicenseAdminClient client = new LicenseAdminClient(manager);

	/**
	 * Shared by two tests so the same operations are tried with and without a handle; the list
	 * calls are kept outside and only checked without one.
	 */
	private final Executable[] calls = {
			() -> client.addProduct(new ProductRecord("product", "true")),
			() -> client.addDomain("product", new DomainRecord("domain", 10, 5, 1, true, "note")),
			() -> client.getProduct("product"),
			() -> client.getDomain("product", "domain"),
			() -> client.addOrUpdateUser("user", "domain", "User", "note"),
			() -> client.dropDomains("product", "domain") };

	@Test
	void connectIsRefused() {
		assertThrows(LicenseCheckException.class, client::connect);
		LicenseCheckException refused = assertThrows(LicenseCheckException.class,
				() -> client.open("admin", "domain", "secret", "product"));
		// The message must contain the server's refusal text followed by a newline; on failure the
		// whole message is shown.
		assertTrue(refused.getMessage().contains(IlsClient.REFUSED + "\n"), refused.getMessage());
	}

	@Test
	void callsWithoutAConnectionAreRejected() throws Exception {
		for (Executable call : calls) {
			assertThrows(IllegalArgumentException.class, call);
		}
		assertThrows(IllegalArgumentException.class, () -> client.listDomains("product"));
		assertThrows(IllegalArgumentException.class, () -> client.listStrippedDomains("product"));
		assertThrows(IllegalArgumentException.class, () -> client.listPrefixedDomains("product"));
		client.disconnect();
	}

	@Test
	void theServersRefusalBecomesALicenseCheckException() throws Exception {
		// Assigning the package-visible handle with a locally issued licence skips open, so the
		// calls get past the connection check and reach the server.
		client.handle = (License) License.issue("customer", "user", "product", "1.0");
		for (Executable call : calls) {
			assertThrows(LicenseCheckException.class, call);
		}
	}

	@Test
	void issuingIsRefusedByTheServerAndChecksItsFields() throws Exception {
		assertThrows(LicenseCheckException.class,
				() -> manager.createLicense("customer", "user", "product", "1.0"));

		License license = (License) License.issue("customer", "user", "product", "1.0");
		assertEquals("customer", license.getCustomer());
		// issue keeps its second argument as the product and its third as product2.
		assertEquals("user", license.getProduct());
		assertEquals("product", license.getProduct2());
		assertEquals("1.0", license.getVersion());
		// An empty customer, an empty third argument or a null version each make issue throw.
		assertThrows(LicenseCheckException.class, () -> License.issue("", "user", "product", "1.0"));
		assertThrows(LicenseCheckException.class, () -> License.issue("customer", "user", "", "1.0"));
		assertThrows(LicenseCheckException.class, () -> License.issue("customer", "user", "product", null));
	}

	@Test
	void licenseFileIsRefusedAndTheWriterEscapesValues(@TempDir Path dir) throws Exception {
		assertThrows(LicenseCheckException.class, () -> new LicenseFile(
				"<license><product name=\"p\" version=\"1\">Product</product></license>"));

		OrderedProperties entry = new OrderedProperties(0);
		entry.setProperty("", "a<b");
		// The file is mocked because building one from text is refused just above.
		LicenseFile file = mock(LicenseFile.class);
		when(file.getVersion()).thenReturn("2.0");
		when(file.getDescription()).thenReturn("Tom & \"Jerry\"");
		when(file.getEntries()).thenReturn(new OrderedProperties[] { entry });
		File out = dir.resolve("license.xml").toFile();
		new LicenseXmlWriter(out).write(file);

		String xml = Files.readString(out.toPath());
		// Ampersand and quotes must be escaped inside the attribute value, and the entry's value
		// a<b must come out as a&lt;b.
		assertTrue(xml.contains("=\"Tom &amp; &quot;Jerry&quot;\""), xml);
		assertTrue(xml.contains("=\"a&lt;b\""), xml);
	}

	@Test
	void orderedPropertiesSortByTheirOrder() {
		OrderedProperties[] entries = { new OrderedProperties(3),
				new OrderedProperties(1), new OrderedProperties(2) };
		// Natural ordering is ascending by order: 3, 1, 2 sorts to 1, 2, 3.
		Arrays.sort(entries);
		assertEquals(Integer.valueOf(1), entries[0].order);
		assertEquals(Integer.valueOf(3), entries[2].order);
	}
}
