/*
 * Turns the XML text of a SOAP batch search reply into paging counters and a list of batch
 * statuses. The constructor parses the string into a DOM and blocks external entities through
 * SoapObject.NO_EXTERNAL_ENTITIES. It reads four integer counters, then wraps each "item" element
 * in a SoapBatchStatus.
 */
package com.talvilin.library.soap;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SoapBatchSearchResult extends SoapObject implements Serializable{
	
    /**
     * Fixed so that serialized search results stay compatible across builds.
     */
    private static final long serialVersionUID = 1852050121935087678L;
    private int BatchesMatched;
    private int BatchesReturned;
    private int StartIndex;
    private int Limit;
    private ArrayList<SoapBatchStatus> Batches;
    
	public int getBatchesMatched() {
		return BatchesMatched;
	}
	public void setBatchesMatched(int batchesMatched) {
		BatchesMatched = batchesMatched;
	}
	public int getBatchesReturned() {
		return BatchesReturned;
	}
	public void setBatchesReturned(int batchesReturned) {
		BatchesReturned = batchesReturned;
	}
	public int getStartIndex() {
		return StartIndex;
	}
	public void setStartIndex(int startIndex) {
		StartIndex = startIndex;
	}
	public int getLimit() {
		return Limit;
	}
	public void setLimit(int limit) {
		Limit = limit;
	}
	public ArrayList<SoapBatchStatus> getBatches() {
		return Batches;
	}
	public void setBatches(ArrayList<SoapBatchStatus> batches) {
		Batches = batches;
	}

	public SoapBatchSearchResult(String xmlContent) throws ParserConfigurationException, SAXException, IOException{
		DocumentBuilderFactory doc_builder_factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder doc_builder = doc_builder_factory.newDocumentBuilder();
		// Set before parse, so entity references in the reply are resolved by the resolver from
		// SoapObject.
		doc_builder.setEntityResolver(SoapObject.NO_EXTERNAL_ENTITIES);
		InputSource is = new InputSource(new StringReader(xmlContent));
		Document doc = doc_builder.parse(is);
		
		// Integer.parseInt throws NumberFormatException if the tag text is empty, null or not a
		// decimal integer, and construction then fails.
		BatchesMatched = Integer.parseInt(parseTag("BatchesMatched", doc));
		BatchesReturned = Integer.parseInt(parseTag("BatchesReturned", doc));
		StartIndex = Integer.parseInt(parseTag("StartIndex", doc));
		Limit = Integer.parseInt(parseTag("Limit", doc));
		
		// getElementsByTagName searches the whole document, so "item" elements at any depth are
		// collected in document order.
		NodeList nBatchList = doc.getElementsByTagName("item");
		int batchCount = nBatchList.getLength();
		// Presized to the item count. An empty NodeList leaves an empty list rather than null.
		Batches = new ArrayList<SoapBatchStatus>(batchCount);
		
		SoapBatchStatus batchStatus;
		
		for(int x=0;x<batchCount;x++){
			batchStatus = new SoapBatchStatus(nBatchList.item(x));
			Batches.add(batchStatus);
		}
	}
}
