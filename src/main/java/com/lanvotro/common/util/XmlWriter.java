/*
 * Streams XML to a file through StAX. The constructor opens the file and writes the declaration,
 * then startElement, writeAttribute and endElement must be called in nesting order. close finishes
 * the document and releases the file, and every StAX failure is rethrown as IOException.
 */
package com.lanvotro.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes an XML file element by element; attribute values are escaped.
 */
public class XmlWriter {

	private final OutputStream out;
	private final XMLStreamWriter writer;

	public XmlWriter(File file) throws IOException {
		out = new FileOutputStream(file);
		try {
			writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out,
					"UTF-8");
			writer.writeStartDocument("UTF-8", "1.0");
		} catch (XMLStreamException e) {
			// Closes the file stream when writer setup fails, so the open handle isn't leaked.
			out.close();
			throw new IOException(e);
		}
	}

	public void startElement(String name) throws IOException {
		try {
			writer.writeStartElement(name);
		} catch (XMLStreamException e) {
			throw new IOException(e);
		}
	}

	public void writeAttribute(String name, String value) throws IOException {
		try {
			writer.writeAttribute(name, value);
		} catch (XMLStreamException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Ends the innermost open element, which has the given name.
	 */
	public void endElement(String name) throws IOException {
		try {
			// The name argument isn't checked; StAX ends whichever element is innermost.
			writer.writeEndElement();
		} catch (XMLStreamException e) {
			throw new IOException(e);
		}
	}

	public void close() throws IOException {
		try {
			writer.writeEndDocument();
			writer.close();
		} catch (XMLStreamException e) {
			throw new IOException(e);
		} finally {
			// Runs even if ending the document fails, so the file is always released.
			out.close();
		}
	}
}
