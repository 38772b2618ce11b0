/*
 * Parses the XML text of a batch status reply and keeps the single SoapBatchStatus built from the
 * first getBatchStatusReturn element.
 */
package com.talvilin.library.soap;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SoapBatchStatusResult {

	private SoapBatchStatus Batch;
	
	public SoapBatchStatus getBatch() {
		return Batch;
	}

	public void setBatch(SoapBatchStatus batch) {
		Batch = batch;
	}

	public SoapBatchStatusResult(String xmlContent) throws ParserConfigurationException, SAXException, IOException{
		DocumentBuilderFactory doc_builder_factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder doc_builder = doc_builder_factory.newDocumentBuilder();
		// External entities are handled by SoapObject's resolver before parsing starts.
		doc_builder.setEntityResolver(SoapObject.NO_EXTERNAL_ENTITIES);
		InputSource is = new InputSource(new StringReader(xmlContent));
		Document doc = doc_builder.parse(is);
		
		NodeList nBatch = doc.getElementsByTagName("getBatchStatusReturn");
		// Only the first match is used. NodeList.item returns null when no such element exists,
		// and that null is passed to the SoapBatchStatus constructor.
		Batch = new SoapBatchStatus(nBatch.item(0));
	}
}
