/*
 * Reads one custom field from a DOM node: its Field tag into field and its Value tag into name.
 */
package com.talvilin.library.soap;

import org.w3c.dom.Node;

public class SoapCustomFields extends SoapObject {

	private String field;
	private String name;


	SoapCustomFields(Node node) {
		field = parseTag("Field", node);
		name = parseTag("Value", node);
	}

	public String getField() {
		return field;
	}


	public String getName() {
		return name;
	}


}
