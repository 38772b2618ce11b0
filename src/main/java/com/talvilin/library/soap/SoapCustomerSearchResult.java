/*
 * Parses a raw SOAP customer search response into four paging counters and a list of customers,
 * one SoapCustomer per element child of the first Customers element. The two constructors run the
 * same steps and differ only in which settings object reaches each customer: the app argument in
 * one and the mApp field in the other. XML is parsed through newSafeFactory, which refuses DOCTYPE
 * declarations. setContext only updates this object's fields and does not reach customers already
 * built.
 */
package com.talvilin.library.soap;

import android.content.Context;

import com.talvilin.library.AppSettings;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SoapCustomerSearchResult extends SoapObject {

	private int	CustomersMatched;
	private int	CustomersReturned;
	private int	StartIndex;
	private int	Limit;
	private ArrayList<SoapCustomer> Customers;
	private AppSettings mApp;
	private Context context;


	/**
	 * mApp and context are not yet set when this constructor runs, so each customer gets null for
	 * both and, when its CustomData holds no usable JSON, takes the null-settings shipping path.
	 */
	public SoapCustomerSearchResult(String rawResponse, String unusedArg) throws SAXException,
	IOException, ParserConfigurationException {
		log("raw response = " + rawResponse);
		Document doc = newSafeFactory()
				.newDocumentBuilder().parse(new InputSource(new StringReader(rawResponse)));
		
		// Each counter tag must hold an integer; otherwise Integer.parseInt throws
		// NumberFormatException, which is unchecked, and no object results.
		CustomersMatched = Integer.parseInt(parseTag("CustomersMatched", doc));
		CustomersReturned = Integer.parseInt(parseTag("CustomersReturned", doc));
		StartIndex = Integer.parseInt(parseTag("StartIndex", doc));
		Limit = Integer.parseInt(parseTag("Limit", doc));

		// With no Customers element, item(0) is null and Customers stays null; an empty Customers
		// element gives an empty list instead.
		NodeList entries = doc.getElementsByTagName("Customers");

		if(entries != null){
		Node nodes = entries.item(0);
		if(nodes != null){
			entries=nodes.getChildNodes();

		int nodeCount = 0;
		if(entries != null)
			nodeCount = entries.getLength();

		Customers = new ArrayList<SoapCustomer>(nodeCount);
		for (int i = 0; i < nodeCount; i++)
		{
			// Whitespace text between customer elements is skipped, so the list can end up shorter
			// than nodeCount.
			if (entries.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
			log("Raw Customer" + i + " = " + entries.item(i).getTextContent());
			SoapCustomer customer= new SoapCustomer(entries.item(i), mApp);
			if (mApp == null) log("mApp is Null!");
			customer.setContext(context, mApp);
			Customers.add(customer);
		}
		}
		}

	}

	/**
	 * Runs the same steps as the other constructor, but passes app to each customer, so their
	 * shipping lookups can reach the database.
	 */
	public SoapCustomerSearchResult(String rawResponse, AppSettings app) throws SAXException,
	IOException, ParserConfigurationException {
		log("raw response = " + rawResponse);
		Document doc = newSafeFactory()
				.newDocumentBuilder().parse(new InputSource(new StringReader(rawResponse)));
		
		CustomersMatched = Integer.parseInt(parseTag("CustomersMatched", doc));
		CustomersReturned = Integer.parseInt(parseTag("CustomersReturned", doc));
		StartIndex = Integer.parseInt(parseTag("StartIndex", doc));
		Limit = Integer.parseInt(parseTag("Limit", doc));

		NodeList entries = doc.getElementsByTagName("Customers");

		if(entries != null){
		Node nodes = entries.item(0);
		if(nodes != null){
			entries=nodes.getChildNodes();

		int nodeCount = 0;
		if(entries != null)
			nodeCount = entries.getLength();

		Customers = new ArrayList<SoapCustomer>(nodeCount);
		for (int i = 0; i < nodeCount; i++)
		{
			if (entries.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
			log("Raw Customer" + i + " = " + entries.item(i).getTextContent());
			SoapCustomer customer= new SoapCustomer(entries.item(i), app);
			if (app == null) log("mApp is Null!");
			customer.setContext(context, app);
			Customers.add(customer);
		}
		}
		}

	}

	// Factory that refuses DOCTYPE declarations so external entities are never resolved
	private static DocumentBuilderFactory newSafeFactory() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// Parsers that do not know the feature throw here; the fallback only stops entity
			// references from being expanded.
			factory.setExpandEntityReferences(false);
		}
		return factory;
	}

	public void setContext(Context context, AppSettings app)
	{
		this.context = context; 
		if (app == null) log("mApp is Null!");
		mApp = app;
	}

	public int getCustomersMatched() {
		return CustomersMatched;
	}

	public void setCustomersMatched(int customersMatched) {
		CustomersMatched = customersMatched;
	}

	public int getCustomersReturned() {
		return CustomersReturned;
	}

	public void setCustomersReturned(int customersReturned) {
		CustomersReturned = customersReturned;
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

	/**
	 * Null when the response had no Customers element.
	 */
	public ArrayList<SoapCustomer> getCustomers() {
		return Customers;
	}

	public void setCustomers(ArrayList<SoapCustomer> customers) {
		Customers = customers;
	}

	private void log(String msg) {
		getClass().getSimpleName();
    }

}
