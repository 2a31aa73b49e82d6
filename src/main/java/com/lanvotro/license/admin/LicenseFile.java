/*
 * Parses license XML into a product name, description, version and count, and turns indexed
 * key=value pairs into an array of OrderedProperties entries. The constructor runs parse on the
 * text and then loadEntries, which feeds the product's name attribute to buildEntries.
 * buildEntries reads productName, adjustedCount and countText as set by parse, so parse has to run
 * first; the results are then read through the getters.
 */
package com.lanvotro.license.admin;

import com.lanvotro.common.util.StringUtility;
import com.lanvotro.common.util.XMLUtility;
import com.lanvotro.common.util.XmlDocument;
import com.lanvotro.licensechecker.LicenseCheckException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class LicenseFile {
	/**
	 * Highest entry index accepted; indexes from 0 to 100 inclusive pass.
	 */
	private static final int MAX_INDEX = 100;
	public static final char PAIR_SEPARATOR = ';';
	public static final char KEY_VALUE_SEPARATOR = '=';

	public static final String LICENSE_ELEMENT;
	public static final String PRODUCT_ELEMENT;
	public static final String DOMAIN_ELEMENT;
	public static final String USER_ELEMENT;

	public static final String VERSION_ATTR, VALUE_KEY,
			NAME_KEY, COUNT_ATTR, LIMIT_KEY,
			ENTRY_PREFIX;

	/**
	 * Raw XML text exactly as given to the constructor.
	 */
	protected String xml;

	private OrderedProperties[] entries = new OrderedProperties[0];

	private String productName;
	private String description;
	private String version;
	private String countText;

	/**
	 * Count lowered by one when it parses as an integer above 1; otherwise the same text as
	 * countText.
	 */
	private String adjustedCount;
	private static String strings[];
	static {
		VERSION_ATTR = decode(xorChars(""));
		USER_ELEMENT = decode(xorChars(""));
		DOMAIN_ELEMENT = decode(xorChars(""));
		VALUE_KEY = decode(xorChars(""));
		LICENSE_ELEMENT = decode(xorChars(""));
		PRODUCT_ELEMENT = decode(xorChars(""));
		LIMIT_KEY = decode(xorChars(""));
		NAME_KEY = decode(xorChars(""));
		COUNT_ATTR = decode(xorChars(""));
		ENTRY_PREFIX = decode(xorChars(""));
		strings = new String[7];
		strings[0] = decode(xorChars(""));
		strings[1] = decode(xorChars(""));
		strings[2] = decode(xorChars(""));
		strings[3] = decode(xorChars(""));
		strings[4] = decode(xorChars(""));
		strings[5] = decode(xorChars(""));
		strings[6] = decode(xorChars(""));
	}

	public LicenseFile(String xmlText) throws LicenseCheckException {
		xml = xmlText;
		try {
			parse(xml);
		} catch (Exception e) {
			// Any parse failure, including no matching element or one without a child node, is
			// wrapped with the full XML text in the message. loadEntries runs outside this try, so
			// its exceptions propagate unwrapped.
			throw new LicenseCheckException(strings[0] + xmlText, e);
		}
		loadEntries();
	}

	private void parse(String xmlText) throws IOException,
			ParserConfigurationException, SAXException {
		XmlDocument doc = new XmlDocument(xmlText);
		Element[] products = XMLUtility.getElementsByTagName(doc.getDocumentRoot(),
				strings[5]);

		// Checked only with assertions enabled; otherwise an empty result fails on the next line,
		// and the constructor wraps that exception.
		assert products.length > 0;

		Element product = products[0];
		productName = product.getAttribute(NAME_KEY);

		// Takes the value of the element's first child node, which is its text when the element
		// begins with text.
		description = product.getFirstChild().getNodeValue();
		version = product.getAttribute(strings[6]);
		countText = product.getAttribute(COUNT_ATTR);
		adjustedCount = countText;

		// Examples: "5" becomes "4", "1" and "0" stay as they are, and text that does not parse as
		// an int leaves adjustedCount equal to countText because the exception is ignored.
		try {
			int count = Integer.parseInt(countText);
			if (count > 1)
				adjustedCount = Integer.toString(count - 1);
			else
				adjustedCount = Integer.toString(count);
		} catch (Exception x) {
		}
	}

	public String getProductName() {
		return productName;
	}

	public String getDescription() {
		return description;
	}

	public String getVersion() {
		return version;
	}

	public String toString() {
		return description;
	}

	public OrderedProperties[] getEntries() {
		return entries;
	}

	void loadEntries() throws LicenseCheckException {
		// The entry text is the product element's name attribute, which parse must already have
		// stored.
		entries = buildEntries(getProductName());
	}

	/**
	 * Splits the text into ';'-separated name=value pairs and keeps only names starting with
	 * ENTRY_PREFIX. Such a name must split on '-' into exactly three parts: parts[1] becomes the
	 * key and parts[2] the index, so parts of the prefix, tier and 3 put tier into entry 3. The
	 * TreeMap groups keys by index and yields entries in ascending index order.
	 */
	OrderedProperties[] buildEntries(String text) throws LicenseCheckException {
		String[] properties = StringUtility.split(text, PAIR_SEPARATOR);
		TreeMap<Integer, OrderedProperties> entryHash = new TreeMap<>();

		for (int i = 0; i < properties.length; i++) {
			String[] item = StringUtility.split(properties[i],
					KEY_VALUE_SEPARATOR);
			String name = item[0];
			// item[1] requires every pair to split into at least two parts.
			String value = item[1];

			if (name.startsWith(ENTRY_PREFIX)) {
				String[] parts = StringUtility.split(name, '-');
				if (parts.length != 3)
					throw new LicenseCheckException(strings[4] + name);

				name = parts[1];
				// A non-numeric index throws NumberFormatException, which is not wrapped in a
				// LicenseCheckException.
				Integer index = new Integer(parts[2]);

				if (index.intValue() < 0 || index.intValue() > MAX_INDEX) {
					throw new LicenseCheckException(strings[1]);
				}
				OrderedProperties entry = entryHash.get(index);
				if (entry == null) {
					entry = new OrderedProperties(index);
					entryHash.put(index, entry);
				}
				entry.put(name, value);
			}
		}
		List<OrderedProperties> entriesList = new ArrayList<>();

		for (Iterator<OrderedProperties> iter = entryHash.values().iterator(); iter.hasNext();) {
			OrderedProperties entry = iter.next();
			// Every grouped entry must carry a VALUE_KEY property once all pairs are read.
			if (entry != null && entry.get(VALUE_KEY) == null)
				throw new LicenseCheckException(strings[3]
						+ entry.toString());

			String oldValue = entry.getProperty(VALUE_KEY);
			// The entry's value gets strings[2] in front, and its limit becomes adjustedCount.
			String newValue = strings[2] + oldValue;

			entry.setProperty(VALUE_KEY, newValue);
			entry.setProperty(NAME_KEY, productName);
			entry.setProperty(LIMIT_KEY, adjustedCount);

	//add a count summary
			Integer index = new Integer(entryHash.size());
			// Every summary gets the same index, the number of grouped entries, and keeps the
			// unprefixed value and raw countText. Each summary precedes its entry, so n entries
			// give 2n results; for example, indexes 0 and 1 with count "5" yield a summary with
			// limit 5, entry 0 with limit 4, another summary with limit 5, then entry 1 with limit
			// 4.
			OrderedProperties countEntry = new OrderedProperties(index);
			countEntry.setProperty(VALUE_KEY, oldValue);
			countEntry.setProperty(NAME_KEY, productName);
			countEntry.setProperty(LIMIT_KEY, countText);
			entriesList.add(countEntry);
			entriesList.add(entry);
		}
		return entriesList.toArray(new OrderedProperties[0]);
	}
	/**
	 * Same scheme as in the other classes, with its own fixed values: a single-character input is
	 * XORed once, then decode XORs every character by position modulo 5 and interns the result.
	 */
	private static char[] xorChars(String string) {
	    char[] chars = string.toCharArray();
	    if (chars.length == 1) {
	        chars[0] ^= 88;
	    }
	    return chars;
	}
	private static String decode(char[] value) {
	    for (int x=0,len =value.length; x<len; x++) {
	        value[x] ^= ((x%5) == 0 ? 42 : (x%5) == 1 ? 54 : (x%5) == 2 ? 89 : (x%5) == 3 ? 65 : 88);
	    }
	    return new String(value).intern();
	} 
}
