package com.lanvotro.common.util;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * DOM helpers.
 */
public final class XMLUtility {

	private XMLUtility() {
	}

	/**
	 * @return the elements below the given one with the given tag name, in
	 *         document order
	 */
	public static Element[] getElementsByTagName(Element parent, String name) {
		NodeList nodes = parent.getElementsByTagName(name);
		Element[] elements = new Element[nodes.getLength()];
		for (int i = 0; i < elements.length; i++) {
			elements[i] = (Element) nodes.item(i);
		}
		return elements;
	}
}
