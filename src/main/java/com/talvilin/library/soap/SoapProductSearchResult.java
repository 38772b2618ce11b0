/*
 * Turns a raw SOAP search response string into paging counters and a list of SoapProduct objects.
 * The constructor parses the text into a DOM with DOCTYPE declarations refused. It then reads
 * ProductsMatched, ProductsReturned, StartIndex and Limit through the inherited parseTag, and
 * wraps each element child of the first Products element. After construction Products is never
 * null: it is an empty list when no Products element exists. The setters only replace fields and
 * never reparse anything.
 */
package com.talvilin.library.soap;

import android.util.Log;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * <b>SOAP Product Search Result</b>
 *
 */
public class SoapProductSearchResult extends
		SoapObject implements Serializable
{
	private static final long serialVersionUID = 4813051245834849624L;
	private int ProductsMatched;
	private int ProductsReturned;
	private int StartIndex;
	private int Limit;
	private ArrayList<SoapProduct> Products;
	public int getProductsMatched() {
		return ProductsMatched;
	}
	public void setProductsMatched(int productsMatched) {
		ProductsMatched = productsMatched;
	}
	public int getProductsReturned() {
		return ProductsReturned;
	}
	public void setProductsReturned(int productsReturned) {
		ProductsReturned = productsReturned;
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
	public ArrayList<SoapProduct> getProducts() {
		return Products;
	}
	public void setProducts(ArrayList<SoapProduct> products) {
		Products = products;
	}
	
	public SoapProductSearchResult(String s)
	     throws SAXException, IOException, ParserConfigurationException
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Refuse DTDs so the response cannot pull in external entities
		try {
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException unsupported) {
			// Reached when the parser rejects the feature; the factory then at least leaves entity
			// references unexpanded.
			dbf.setExpandEntityReferences(false);
		}
		DocumentBuilder db = dbf.newDocumentBuilder();
		InputSource is = new InputSource(new StringReader(s));
		Document doc = db.parse(is);
		
		// Integer.parseInt throws the unchecked NumberFormatException if any of these four tags
		// holds non-numeric text, so one malformed counter aborts the whole constructor.
		ProductsMatched = Integer.parseInt(parseTag("ProductsMatched",doc));
		ProductsReturned = Integer.parseInt(parseTag("ProductsReturned",doc));
		StartIndex = Integer.parseInt(parseTag("StartIndex",doc));
		Limit = Integer.parseInt(parseTag("Limit",doc));
		
		NodeList items = null;
		// getElementsByTagName searches every descendant in document order, so only the first
		// Products element anywhere in the response is read and any later ones are ignored.
		NodeList productsNodes = doc.getElementsByTagName("Products");
		if (productsNodes != null && productsNodes.item(0)!=null)
			items = productsNodes.item(0).getChildNodes();
		
		int length = 0;
		if (items != null)
			length = items.getLength();
		
		// length also counts text nodes such as whitespace between elements, so it is only a
		// capacity hint and can exceed the final list size.
		Products = new ArrayList<SoapProduct>(length);
		
		for (int i = 0;i<length;i++)
		{
			// Every element child of Products is handed to SoapProduct, one entry per element, in
			// document order.
			if (items.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
			SoapProduct p = new SoapProduct(items.item(i));
			Log.d("SoapProductSearchResult", "Does have quanti pricing here? " + p.getQuantityPricing());
			Products.add(p);
		}
	}

}
