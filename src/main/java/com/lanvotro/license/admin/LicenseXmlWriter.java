/*
 * Writes a LicenseFile out as XML to the file chosen at construction. write opens a new XmlWriter
 * and writes a root and a nested element carrying the version and description. Inside that it
 * writes one child element per entry with whichever of four properties the entry has, then a fixed
 * default element, and closes everything in reverse order.
 */
package com.lanvotro.license.admin;

import com.lanvotro.common.util.XmlWriter;
import com.lanvotro.licensechecker.LicenseCheckException;

import java.io.File;
import java.io.IOException;

public class LicenseXmlWriter {
	private File file;
	private static String strings[];
	static {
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

	/**
	 * Only stores the file; nothing is opened until write, so each write creates a new XmlWriter
	 * on it.
	 */
	public LicenseXmlWriter(File file) throws LicenseCheckException {
		super();
		this.file = file;
	}

	public void write(LicenseFile licenseFile) throws IOException {
		XmlWriter writer = null;

		writer = new XmlWriter(file);

		writer.startElement(strings[0]);
		writer.startElement(strings[7]);
		writer.writeAttribute(strings[2], licenseFile.getVersion());
		// The version is written under two attribute names, strings[2] and strings[1].
		writer.writeAttribute(strings[1], licenseFile.getVersion());
		writer.writeAttribute(strings[9], licenseFile.getDescription());

		OrderedProperties[] entries = licenseFile.getEntries();
		for (int i = 0; i < entries.length; i++) {
			OrderedProperties entry = entries[i];

			writer.startElement(strings[5]);

			// Property keys double as attribute names, so a property is written only when its key
			// equals one of these four strings and it has a value.
			writeOptional(writer, entry, strings[2]);
			writeOptional(writer, entry, strings[8]);
			writeOptional(writer, entry, strings[10]);
			writeOptional(writer, entry, strings[4]);
			// Every entry element also gets the fixed attribute strings[3] with the value
			// strings[6].
			writer.writeAttribute(strings[3], strings[6]);

			writer.endElement(strings[5]);
		}
		// Written after the entries and before the two closing tags, so the default element is the
		// last child.
		writeDefaults(writer);

		writer.endElement(strings[7]);
		writer.endElement(strings[0]);
		writer.close();

	}

	/**
	 * Adds one more element built only from table constants, including an attribute with an empty
	 * value and one nested strings[17] child; all its attributes are written before that child
	 * starts.
	 */
	private void writeDefaults(XmlWriter writer) throws IOException {
		writer.startElement(strings[5]);
		writer.writeAttribute(strings[2], strings[16]);
		writer.writeAttribute(strings[3], strings[12]);
		writer.writeAttribute(strings[15], "");
		{
			writer.startElement(strings[17]);
			writer.writeAttribute(strings[2], strings[14]);
			writer.writeAttribute(strings[13], strings[11]);
			writer.endElement(strings[17]);
		}

		writer.endElement(strings[5]);
	}

	/**
	 * Keys the entry lacks are skipped, so a missing property leaves the attribute out rather than
	 * writing an empty one.
	 */
	private void writeOptional(XmlWriter writer, OrderedProperties entry,
			String key) throws IOException {
		String value = entry.getProperty(key);
		if (value != null) {
			writer.writeAttribute(key, value);
		}
	}
	/**
	 * Same scheme as the sibling classes with different fixed values: a lone character is XORed
	 * once, then decode XORs each position modulo 5 and interns the result.
	 */
	private static char[] xorChars(String string) {
	    char[] chars = string.toCharArray();
	    if (chars.length == 1) {
	        chars[0] ^= 115;
	    }
	    return chars;
	}
	private static String decode(char[] value) {
	    for (int x=0,len =value.length; x<len; x++) {
	        value[x] ^= ((x%5) == 0 ? 123 : (x%5) == 1 ? 114 : (x%5) == 2 ? 19 : (x%5) == 3 ? 42 : 115);
	    }
	    return new String(value).intern();
	} 
}
