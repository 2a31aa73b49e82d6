/*
 * Parses a whole XML string into a DOM once, in the constructor, and exposes only its root
 * element. Parse and configuration errors come out of the constructor as checked exceptions, so no
 * half-built instance exists.
 */
package com.lanvotro.common.util;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * An XML document parsed from text.
 */
public class XmlDocument {

	private final Document document;

	public XmlDocument(String text) throws IOException,
			ParserConfigurationException, SAXException {
		document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(text)));
	}

	public Element getDocumentRoot() {
		return document.getDocumentElement();
	}
}
