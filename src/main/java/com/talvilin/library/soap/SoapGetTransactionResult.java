/*
 * Parses a SOAP response string into a DOM document and keeps the first getTransactionReturn
 * element, wrapped as a SoapTransactionObject. All parsing happens in the constructor, and
 * external entities resolve to empty text. The getter and setter only hold the resulting object.
 */
package com.talvilin.library.soap;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SoapGetTransactionResult {

	private SoapTransactionObject transaction;

	/**
	 * @return the transaction
	 */
	public SoapTransactionObject getTransaction() {
		return transaction;
	}

	/**
	 * @param transaction the transaction to set
	 */
	public void setTransaction(SoapTransactionObject transaction) {
		this.transaction = transaction;
	}
	
	public SoapGetTransactionResult(String xml) throws SAXException, IOException, ParserConfigurationException {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		// never resolve external entities
		builder.setEntityResolver(SoapObject.NO_EXTERNAL_ENTITIES);
		// Only the first match is used, and later getTransactionReturn elements are ignored. When
		// none exists, item(0) yields null, and that null is handed to SoapTransactionObject as
		// is.
		NodeList list = builder
	            .parse(
	                    new InputSource(new StringReader(xml)))
	            .getElementsByTagName("getTransactionReturn");
		this.setTransaction(
				new SoapTransactionObject(list.item(0)));
	}
}
