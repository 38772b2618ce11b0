/*
 * Builds a location from an XML lookup response. The constructor parses the string into a DOM
 * document, with external entities resolved to empty text. It then copies four element values into
 * fields through SoapObject.parseTag. Each field gets the first child text of the first element
 * with that name anywhere in the document, or an empty string when that element is missing or has
 * no children.
 */
package com.talvilin.library.soap;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Holds a location parsed from a location lookup XML response
 */
public class SoapGpsLocation extends SoapObject implements Serializable {

	private static final long serialVersionUID = -4764008194878770782L;
	
	private String PostalCode;
	private String City;
	private String State;
	private String Country;
	
	public String getPostalCode() {
		return PostalCode;
	}
	public void setPostalCode(String postalCode) {
		this.PostalCode = postalCode;
	}
	public String getCity() {
		return City;
	}
	public void setCity(String city) {
		this.City = city;
	}
	public String getState() {
		return State;
	}
	public void setState(String state) {
		this.State = state;
	}
	public String getCountry() {
		return Country;
	}
	public void setCountry(String country) {
		this.Country = country;
	}
	
	public SoapGpsLocation(String xml) throws ParserConfigurationException, SAXException, IOException {
		// parse xml
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		// never resolve external entities
		builder.setEntityResolver(SoapObject.NO_EXTERNAL_ENTITIES);
		Document doc = builder.parse(new InputSource(new StringReader(xml)));
		this.PostalCode = this.parseTag("postalcode", doc);
		// City comes from the first name element in document order, so an earlier name element
		// anywhere in the response would be picked instead.
		this.City = this.parseTag("name", doc);
		this.State = this.parseTag("adminCode1", doc);
		this.Country = this.parseTag("countryCode", doc);
	}
}
