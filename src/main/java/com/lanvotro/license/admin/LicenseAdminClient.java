/*
 * Wraps administrative IlsAdminPublicAPI calls behind a client that opens a license through a
 * LicenseManager2 session and then reuses it. open, called by connect, stores the License from
 * session.createLicense in handle, which stays null until then. Every later operation asks the
 * session to build a request from handle and fails with a LicenseCheckException when none comes
 * back. Otherwise it passes the request's token and a fixed string to a static IlsAdminPublicAPI
 * method. Results with a status code above zero become exceptions carrying the code and status
 * message, and found products and domains become ProductRecord and DomainRecord objects.
 */
package com.lanvotro.license.admin;

import com.lanvotro.licensechecker.LicenseClient2;
import com.lanvotro.licensechecker.LicenseCheckException;
import com.vs.ils.admin.IlsAdminPublicAPI;
import com.vs.ils.ilsdb.Domain;
import com.vs.ils.ilsdb.Product;
import com.vs.ils.ilsdb.User;
import com.vs.wdo.rtl.WdoBaseException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class LicenseAdminClient {
	/**
	 * Supplied by the constructor; creates the license in open, builds the request for every admin
	 * call from handle, and receives handle in disconnect.
	 */
	LicenseManager2 session;
	/**
	 * Null until open runs; passed to session.buildRequest by every admin method.
	 */
	License handle;
	/**
	 * Text table filled once at class load and read by index: several indexes prefix error
	 * messages, strings[3] separates the status code from the status message, strings[4] is the
	 * first argument of every IlsAdminPublicAPI call and strings[5] is the message when no request
	 * can be built.
	 */
	private static String strings[];
	static {
		// Each entry is a literal passed through xorChars and then decode, so the table holds
		// interned decoded strings.
		strings = new String[] { decode(xorChars("")),
				decode(xorChars("")),
				decode(xorChars("")),
				decode(xorChars("")),
				decode(xorChars("")),
				decode(xorChars("")),
				decode(xorChars("")),
				decode(xorChars("")),
				decode(xorChars("")),
				decode(xorChars("")),
				decode(xorChars("")),
				decode(xorChars("")),
				decode(xorChars("")),
				decode(xorChars("")),
				decode(xorChars("")),
				decode(xorChars("")),
				decode(xorChars("")), decode(xorChars("")) };
	}

	public LicenseAdminClient(LicenseManager2 session) {
		super();
		this.session = session;
	}

	/**
	 * Passes strings[11] as both user and domain name, with strings[12] and strings[13] as
	 * credentials and product; a second connect replaces the earlier handle.
	 */
	public void connect() throws LicenseCheckException {
		open(strings[11], strings[11], strings[12], strings[13]);

	}

	/**
	 * Does nothing when no license was ever opened; otherwise passes the current handle to
	 * session.check and leaves the field set.
	 */
	public void disconnect() throws LicenseCheckException {
		if (handle != null) {
			session.check(handle);
		}
	}

	void open(String userName, String domainName, String credentials,
			String product) throws LicenseCheckException {
		// If createLicense throws, the assignment never happens and handle keeps its previous
		// value.
		handle = session.createLicense(userName, domainName, credentials,
				product);
	}

	public void addDomain(String productName, DomainRecord record)
			throws LicenseCheckException {
		// The product name goes in as the domain prefix and the record name as the domain name;
		// the three limits, the enabled flag and the note come from the record, while -1, false
		// and an empty string fill every other argument.
		IlsAdminPublicAPI.Result result = addOrUpdateDomain(true,
				true,
				false,
				productName,
				record.getName(),
				false,
				-1L,
				-1L,
				-1L,
				-1L,
				record.getTotalLimit(),
				record.getUsageLimit(),
				record.getHitLimit(),
				false,
				false,
				-1,
				-1,
				-1,
				record.isEnabled(),
				record.getNote(),
				"",
				false,
				false,
				false);

		// Any status code above zero is a failure; zero or negative codes return normally. The
		// message is strings[10], the code, strings[3] and the result's status message.
		if (result.getStatusCode() > 0)
			throw new LicenseCheckException(strings[10]
					+ result.getStatusCode() + strings[3]
					+ result.getStatusMsg());

	}

	public void addProduct(ProductRecord product) throws LicenseCheckException {
		// The product is submitted twice; only the second result is checked
		IlsAdminPublicAPI.Result result = addOrUpdateProduct(false, // boolean
				// bIsForUpdate,
				true, // boolean bIsForLicense,
				false, // boolean bIsForLocal,
				product.getName(), // String sProductName,
				product.getName(), // String sResourceName,
				product.isActive(), // String sEnabled,
				true, // boolean bIsSubscribed,
				"", // String sOverrideMessage,
				-1, // int nOverrideSafetyCaches,
				-1, // int nOverrideConcurrentUserHistory,
				-1); // int nOverrideClientIdleTimeout

		// Same arguments as the first call except bIsForLocal, which is true here.
		result = addOrUpdateProduct(false, // boolean
				// bIsForUpdate,
				true, // boolean bIsForLicense,
				true, // boolean bIsForLocal,
				product.getName(), // String sProductName,
				product.getName(), // String sResourceName,
				product.isActive(), // String sEnabled,
				true, // boolean bIsSubscribed,
				"", // String sOverrideMessage,
				-1, // int nOverrideSafetyCaches,
				-1, // int nOverrideConcurrentUserHistory,
				-1); // int nOverrideClientIdleTimeout

		if (result.getStatusCode() > 0) {
			throw new LicenseCheckException(strings[2]
					+ result.getStatusCode() + strings[3]
					+ result.getStatusMsg());
		}

	}

	/**
	 * Builds a fresh request from handle on every call and forwards the arguments unchanged after
	 * strings[4] and the token; the Result is returned unchecked so each caller decides how to
	 * treat its status.
	 */
	IlsAdminPublicAPI.Result addOrUpdateProduct(boolean bIsForUpdate,
			boolean bIsForLicense, boolean bIsForLocal, String sProductName,
			String sResourceName, String sEnabled, boolean bIsSubscribed,
			String sOverrideMessage, int nOverrideSafetyCaches,
			int nOverrideConcurrentUserHistory,
			int nOverrideClientIdleTimeout) throws LicenseCheckException {
		LicenseClient2 info = session.buildRequest(handle);
		if (info != null) {
			return IlsAdminPublicAPI.addOrUpdateProduct(strings[4],
					info.getToken(),
					bIsForUpdate,
					bIsForLicense,
					bIsForLocal,
					sProductName,
					sResourceName,
					sEnabled,
					bIsSubscribed,
					sOverrideMessage,
					nOverrideSafetyCaches,
					nOverrideConcurrentUserHistory,
					nOverrideClientIdleTimeout);
		} else
			throw new LicenseCheckException(strings[5]);

	}

	IlsAdminPublicAPI.Result addOrUpdateDomain(boolean validUser,
			boolean validSupply, boolean isForUpdate, String domainPrefix,
			String domainName, boolean createIfNeeded, long handle, long in_,
			long out, long userCounterBlock, long totalLimit, long usageLimit,
			long hitLimit, boolean complete, boolean local, int instance,
			int concurrentUsage, int serviceUsage, boolean accessible,
			String note, String limitType, boolean changeAdditiveSlop,
			boolean changeCompensationLimit, boolean clearReservationInfo)
			throws LicenseCheckException {
		// this.handle is required because the long parameter named handle shadows the field; that
		// long goes to the API as a plain value, while the License field builds the request.
		LicenseClient2 info = session.buildRequest(this.handle);
		if (info != null) {
			return IlsAdminPublicAPI.addOrUpdateDomain(strings[4],
					info.getToken(),
					validUser,
					validSupply,
					isForUpdate,
					domainPrefix,
					domainName,
					createIfNeeded,
					handle,
					in_,
					out,
					userCounterBlock,
					totalLimit,
					usageLimit,
					hitLimit,
					complete,
					local,
					instance,
					concurrentUsage,
					serviceUsage,
					accessible,
					note,
					limitType,
					changeAdditiveSlop,
					changeCompensationLimit,
					clearReservationInfo);
		} else {
			throw new LicenseCheckException(strings[5]);
		}

	}

	/**
	 * Looks the product up by exact name and pages its domains through getDomainListScrollByName,
	 * converting each Domain to a DomainRecord in the order the Vector returns them.
	 */
	public List listDomains(String productName) throws LicenseCheckException {
		List result = new ArrayList();

		Product product = (Product) (findProduct(false, productName)
				.getResultData());

		try {
			Vector domains = product.getDomainListScrollByName(10,
					"",
					"",
					"",
					strings[8]);
			for (Iterator iter = domains.iterator(); iter.hasNext();) {
				Domain element = (Domain) iter.next();
				DomainRecord record = DomainRecord.fromDomain(element);
				result.add(record);
			}
		} catch (WdoBaseException e) {
			// A WdoBaseException from the listing or from any conversion is rethrown with the
			// product name in the message, so a partly built list is never returned.
			throw new LicenseCheckException(strings[9] + productName, e);

		}
		return result;
	}

	/**
	 * Keeps only names that differ from strings[1] and start with strings[0], and drops the first
	 * seven characters of each kept name, so a ten-character name comes back as its last three.
	 * setName changes the records from listDomains in place rather than building new ones.
	 */
	public List listStrippedDomains(String productName)
			throws LicenseCheckException {
		List result = listDomains(productName);
		List matching = new ArrayList();
		for (Iterator iter = result.iterator(); iter.hasNext();) {
			DomainRecord element = (DomainRecord) iter.next();
			if (!element.getName().equals(strings[1])
					&& element.getName().startsWith(strings[0])) {
				element.setName(element.getName().substring(7));
				matching.add(element);
			}
		}
		return matching;
	}

	/**
	 * Same filter as listStrippedDomains, but the names are left unchanged.
	 */
	public List listPrefixedDomains(String productName)
			throws LicenseCheckException {
		List result = listDomains(productName);
		List matching = new ArrayList();
		for (Iterator iter = result.iterator(); iter.hasNext();) {
			DomainRecord element = (DomainRecord) iter.next();
			if (!element.getName().equals(strings[1])
					&& element.getName().startsWith(strings[0])) {
				matching.add(element);
			}
		}
		return matching;
	}

	/**
	 * Only the status code, not the message, is reported when the lookup fails. A successful
	 * lookup with no result data returns null instead of throwing, so callers must test for a
	 * missing product.
	 */
	public ProductRecord getProduct(String name) throws LicenseCheckException {
		IlsAdminPublicAPI.Result result = findProduct(false, name);
		Product product = (Product) result.getResultData();
		if (result.getStatusCode() > 0) {
			throw new LicenseCheckException(strings[15]
					+ result.getStatusCode());
		}

		try {
			if (product == null) {
				return null;
			} else {
				return ProductRecord.fromProduct(product);
			}
		} catch (WdoBaseException e) {
			throw new LicenseCheckException(strings[16] + name, e);

		}
	}

	/**
	 * Mirrors getProduct for one domain under a product: a failure status throws with code and
	 * message, no data returns null, and otherwise the Domain is converted to a DomainRecord.
	 */
	public DomainRecord getDomain(String productName, String name)
			throws LicenseCheckException {
		IlsAdminPublicAPI.Result result = findDomain(false, productName, name);
		Domain domain = (Domain) result.getResultData();
		if (result.getStatusCode() > 0) {
			throw new LicenseCheckException(strings[7] + result.getStatusCode()
					+ strings[3] + result.getStatusMsg());
		}

		try {
			if (domain == null) {
				return null;
			} else {
				return DomainRecord.fromDomain(domain);
			}
		} catch (WdoBaseException e) {
			throw new LicenseCheckException(strings[6] + name, e);

		}
	}

	/**
	 * Used by listDomains and getProduct, both passing false for isForPartialMatch.
	 */
	private IlsAdminPublicAPI.Result findProduct(boolean isForPartialMatch,
			String productName) throws LicenseCheckException {
		LicenseClient2 info = session.buildRequest(handle);
		if (info != null) {
			return IlsAdminPublicAPI.findProduct(strings[4],
					info.getToken(),
					isForPartialMatch,
					productName);
		} else {
			throw new LicenseCheckException(strings[5]);
		}
	}

	/**
	 * Used only by getDomain, which passes false for isForPartialMatch.
	 */
	private IlsAdminPublicAPI.Result findDomain(boolean isForPartialMatch,
			String productName, String domainName) throws LicenseCheckException {
		LicenseClient2 info = session.buildRequest(handle);
		if (info != null) {
			return IlsAdminPublicAPI.findDomain(strings[4],
					info.getToken(),
					isForPartialMatch,
					productName,
					domainName);
		} else {
			throw new LicenseCheckException(strings[5]);
		}
	}

	/**
	 * Checks for a request before calling instead of branching on it; only the user name, domain,
	 * name and note vary, while the flags, -1 counters and null arguments are fixed.
	 */
	public void addOrUpdateUser(String userName, String domain, String name,
			String note) throws LicenseCheckException {
		LicenseClient2 info = session.buildRequest(handle);
		if (info == null) {
			throw new LicenseCheckException(strings[5]);
		}

		IlsAdminPublicAPI.Result result = IlsAdminPublicAPI.addOrUpdateUser(strings[4],
				info.getToken(),
				false,
				true,
				true,
				userName,
				domain,
				name,
				note,
				null,
				null,
				false,
				-1L,
				-1L,
				-1L,
				-1L,
				true,
				true,
				-1,
				-1,
				-1,
				true,
				null,
				null);
		// The strings[14] prefix is shared with findUser and dropProducts, so the message text
		// alone does not tell which of these operations failed.
		if (result.getStatusCode() > 0) {
			throw new LicenseCheckException(strings[14]
					+ result.getStatusCode() + strings[3]
					+ result.getStatusMsg());
		}
	}

	User findUser(String productName, String domainName, String userName)
			throws LicenseCheckException {
		LicenseClient2 info = session.buildRequest(handle);
		if (info == null) {
			throw new LicenseCheckException(strings[5]);
		}

		IlsAdminPublicAPI.Result result = IlsAdminPublicAPI.findUser(strings[4],
				info.getToken(),
				false,
				productName,
				domainName,
				userName);
		// The status is checked before the cast, so a failed lookup throws instead of returning
		// its result data.
		if (result.getStatusCode() > 0) {
			throw new LicenseCheckException(strings[14]
					+ result.getStatusCode() + strings[3]
					+ result.getStatusMsg());
		}

		return (User) result.getResultData();
	}

	void dropProducts(String productName) throws LicenseCheckException {
		LicenseClient2 info = session.buildRequest(handle);
		if (info == null) {
			throw new LicenseCheckException(strings[5]);
		}
		// Removes products through dropMatchingProducts with false before the product name; a
		// status above zero throws with the strings[14] prefix.
		IlsAdminPublicAPI.Result result = IlsAdminPublicAPI.dropMatchingProducts(strings[4],
				info.getToken(),
				false,
				productName);
		if (result.getStatusCode() > 0) {
			throw new LicenseCheckException(strings[14]
					+ result.getStatusCode() + strings[3]
					+ result.getStatusMsg());
		}

	}

	/**
	 * Like dropProducts but scoped to a product and a domain name, reporting failure with the
	 * strings[17] prefix.
	 */
	public void dropDomains(String productName, String domainName)
			throws LicenseCheckException {
		LicenseClient2 info = session.buildRequest(handle);
		if (info == null) {
			throw new LicenseCheckException(strings[5]);
		}
		IlsAdminPublicAPI.Result result = IlsAdminPublicAPI.dropMatchingDomains(strings[4],
				info.getToken(),
				false,
				productName,
				domainName);
		if (result.getStatusCode() > 0) {
			throw new LicenseCheckException(strings[17]
					+ result.getStatusCode() + strings[3]
					+ result.getStatusMsg());
		}

	}
	/**
	 * Changes a character only when the input is exactly one character long, XORing it with a
	 * fixed value; any other length comes back as its plain char array. toCharArray gives a new
	 * array, so the literal itself is untouched.
	 */
	private static char[] xorChars(String string) {
	    char[] chars = string.toCharArray();
	    if (chars.length == 1) {
	        chars[0] ^= 104;
	    }
	    return chars;
	}
	/**
	 * XORs each character in place with one of five fixed values chosen by its position modulo 5,
	 * so the pattern repeats every five characters, then interns the result so equal table entries
	 * share one String instance.
	 */
	private static String decode(char[] value) {
	    for (int x=0,len =value.length; x<len; x++) {
	        value[x] ^= ((x%5) == 0 ? 76 : (x%5) == 1 ? 62 : (x%5) == 2 ? 29 : (x%5) == 3 ? 90 : 104);
	    }
	    return new String(value).intern();
	} 
}
