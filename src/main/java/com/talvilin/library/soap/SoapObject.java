package com.talvilin.library.soap;

import java.io.StringReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Base class providing overloaded
 * xml tag decoding methods
 */
public class SoapObject {

	/**
	 * Never resolves external entities: any external entity or DTD reads as empty, so parsing
	 * only sees the given string.
	 */
	public static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}
	};

	/**
	 * Gets a tag value based on name from a
	 * parsed text document
	 * @param tag name
	 * @param doc parsed xml document
	 * @return value from xml
	 */
	public String parseTag(String tag, Document doc) {
		// Searches the whole document in document order and uses only the first match.
		NodeList x = doc.getElementsByTagName(tag);
		// abort if nothing found
		if (x == null) return "";
		// if tags not null
		if (x.getLength() > 0) {
			if (x.item(0).getFirstChild() != null) {
				// Only the first child node is read. For example, <a>x<!--c-->y</a> gives "x", and
				// an element as first child gives null.
				return x.item(0).getFirstChild().getNodeValue();
			} else {
				return "";
			}
		}
		return "";
	}
	
	/**
	 * Gets a tag value based on name from a
	 * node object
	 * @param tag name
	 * @param node the node to search
	 * @return value from xml
	 */
	public String parseTag(String tag, Node node) {
		if (node != null) {
			// The node must be an Element, or the cast throws ClassCastException. Only descendants
			// are searched, never the node itself.
			Element elem = (Element)node;
			NodeList x = elem.getElementsByTagName(tag);
			
			if (x == null) return "";
			if (x.getLength() > 0) {
				if (x.item(0).getFirstChild() != null) {
					return x.item(0).getFirstChild().getNodeValue();
				} else {
					return "";
				}
			}
		}
		return "";
	}
	
	/**
     * Gets a tag value based on name from a
     * node object
     * @param tag name
     * @param node the node to search
     * @param strict If false, then it assumes the selection
     * is based on parent node
     * @return value from xml
     */
	public String parseTag(String tag, Node node, boolean strict) {
		if (node != null) {
			Element elem = (Element)node;
			NodeList x = elem.getElementsByTagName(tag);
			
			if (x == null) return "";
			if (x.getLength() > 0) {
				if (strict) {
					if (x.item(0).getFirstChild() != null) {
						return x.item(0).getFirstChild().getNodeValue();
					} else {
						return "";
					}
				} else {
					// Takes the first match whose direct parent has the same name as node,
					// skipping same-named tags nested deeper. Parents are compared by name, not
					// identity, so a deeper parent with the same name also counts. With no match
					// the result is "".
					String nodeName = node.getNodeName();
					for (int counter = 0, len = x.getLength(); counter < len; counter++) {
						if (nodeName.equals(x.item(counter).getParentNode().getNodeName())) {
							if (x.item(counter).getFirstChild() != null) {
								return x.item(counter).getFirstChild().getNodeValue();
							} else {
								return "";
							}
						}
					}
				}
			}
		}
		return "";
	}
	
	/**
	 * Gets a tag integer value based on name from a
	 * node object
	 * @param tag name
	 * @param node the node to search
	 * @return int value from xml
	 */
	public int parseIntegerTag(String tag, Node node) {
		if (node != null) {
			Element elem = (Element)node;
			NodeList x = elem.getElementsByTagName(tag);
			
			if (x == null) return 0;
			if (x.getLength() > 0) {
				try {
					// Any failure gives 0: no child, non-numeric text, surrounding whitespace, or
					// a value out of int range. For example, "12.5" and "2147483648" both give 0.
					return Integer.parseInt(x.item(0).getFirstChild().getNodeValue());
				} catch(Exception e) {
					return 0;
				}
			}
		}
		return 0;
	}
}
