/*
 * Holds one customer for local storage and for the gateway's customer calls. The SoapCustomer
 * constructor copies a search result in, turning nulls into empty strings and formatting the
 * modified date. getXml and getUpdateXml go the other way and build the XML fragments for adding
 * or updating a customer. Both builders run every value through escapeXml, and both use
 * getCustomData, which packs the eight shipping fields into one JSON string because the outgoing
 * XML has no shipping address block. refNum and dateModified appear in neither fragment.
 */
package com.talvilin.library.struct;

import com.talvilin.library.soap.SoapAddress;
import com.talvilin.library.soap.SoapCustomer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A gateway customer as kept in the local Customer table. refNum is the gateway's CustNum and the
 * table key; stored payment methods point to it through their customer reference number. Every
 * String starts as "" so screens can use the values without null checks.
 */
public class Customer implements Serializable {

	/**
	 * Fixed by hand so serialized customers still load after compatible field changes; a new value
	 * makes copies written under the old one fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 4021339168342317553L;

	/**
	 * Same form the screens use when they stamp dateModified: numeric zone offset without a colon,
	 * such as -0500.
	 */
	public static final String FORMAT_DATE_TIME = "yyyy-MM-dd'T'HH:mm:ssZ";

	/**
	 * Copied from CustNum by the SOAP constructor, and stays empty when the reply has none.
	 */
	private String refNum;
	private String custId;
	private String firstName;
	private String lastName;
	private String company;
	private String street;
	private String street2;
	private String city;
	private String state;
	private String zip;
	private String phone;
	private String email;
	private String priceTier;
	private String lookUpCode;
	private String notes;
	/**
	 * Text in FORMAT_DATE_TIME when copied from a reply, or empty when the reply has no date; a
	 * setter may store any string.
	 */
	private String dateModified;

	/**
	 * The shipping fields have no XML elements of their own and are sent only inside the
	 * CustomData JSON. Unlike the billing set they have a country, but no company, phone or email.
	 */
	private String ship_firstName;
	private String ship_lastName;
	private String ship_street;
	private String ship_street2;
	private String ship_city;
	private String ship_state;
	private String ship_zip;
	private String ship_country;

	/**
	 * Empty strings rather than nulls, so every getter returns non-null until a setter stores
	 * null. The SOAP constructor relies on these defaults for any block the reply leaves out.
	 */
	public Customer() {
		refNum = "";
		custId = "";
		firstName = "";
		lastName = "";
		company = "";
		street = "";
		street2 = "";
		city = "";
		state = "";
		zip = "";
		phone = "";
		email = "";
		priceTier = "";
		lookUpCode = "";
		notes = "";
		dateModified = "";
		ship_firstName = "";
		ship_lastName = "";
		ship_street = "";
		ship_street2 = "";
		ship_city = "";
		ship_state = "";
		ship_zip = "";
		ship_country = "";
	}

	/**
	 * Copies a customer from a searchCustomers reply. CustNum becomes refNum and CustomerID becomes
	 * custId. The billing address fills the main address, and the shipping address (which
	 * SoapCustomer took from CustomData or the local table) fills the ship_ fields.
	 */
	public Customer(SoapCustomer c) {
		// Runs the no-argument constructor first, so a missing billing or shipping address leaves
		// that group as empty strings instead of null.
		this();
		// nz turns each null from the reply into an empty string, which keeps the no-null
		// defaults.
		refNum = nz(c.getCustomerNumber());
		custId = nz(c.getCustomerId());
		notes = nz(c.getNotes());
		lookUpCode = nz(c.getLookupCode());
		priceTier = nz(c.getPriceTier());
		// Locale.US keeps the digits and the sign in ASCII whatever the device language. The zone
		// is the device default, so the same instant can be written with different offsets on
		// different devices.
		if (c.getDateModified() != null)
			dateModified = new SimpleDateFormat(FORMAT_DATE_TIME, Locale.US).format(c.getDateModified());

		// Without a billing address, names, company, street, city, state, zip, phone and email all
		// stay empty.
		SoapAddress bill = c.getBillingAddress();
		if (bill != null) {
			firstName = nz(bill.getFirstName());
			lastName = nz(bill.getLastName());
			company = nz(bill.getCompany());
			street = nz(bill.getStreet());
			street2 = nz(bill.getStreet2());
			city = nz(bill.getCity());
			state = nz(bill.getState());
			zip = nz(bill.getZip());
			phone = nz(bill.getPhone());
			email = nz(bill.getEmail());
		}

		// Without a shipping address, all eight ship_ fields stay empty, and getCustomData then
		// sends eight empty values.
		SoapAddress ship = c.getShippingAddress();
		if (ship != null) {
			ship_firstName = nz(ship.getFirstName());
			ship_lastName = nz(ship.getLastName());
			ship_street = nz(ship.getStreet());
			ship_street2 = nz(ship.getStreet2());
			ship_city = nz(ship.getCity());
			ship_state = nz(ship.getState());
			ship_zip = nz(ship.getZip());
			ship_country = nz(ship.getCountry());
		}
	}

	/**
	 * Body of the CustomerData (ns1:CustomerObject) element sent with addCustomer. The shipping
	 * address travels in CustomData, the only place the gateway keeps it.
	 */
	public String getXml() {
		// The fifteen %s slots are filled in order by the fifteen arguments below, so adding an
		// element means adding a matching argument in the same place. Every value is escaped, the
		// CustomData JSON included: a JSON quote becomes &quot; in the XML, and the XML parser
		// reads it back as a quote.
		return String.format(
				"<BillingAddress xsi:type=\"ns1:Address\">" +
				"<FirstName xsi:type=\"xsd:string\">%s</FirstName>" +
				"<LastName xsi:type=\"xsd:string\">%s</LastName>" +
				"<Company xsi:type=\"xsd:string\">%s</Company>" +
				"<Street xsi:type=\"xsd:string\">%s</Street>" +
				"<Street2 xsi:type=\"xsd:string\">%s</Street2>" +
				"<City xsi:type=\"xsd:string\">%s</City>" +
				"<State xsi:type=\"xsd:string\">%s</State>" +
				"<Zip xsi:type=\"xsd:string\">%s</Zip>" +
				"<Phone xsi:type=\"xsd:string\">%s</Phone>" +
				"<Email xsi:type=\"xsd:string\">%s</Email>" +
				"</BillingAddress>" +
				"<CustomData xsi:type=\"xsd:string\">%s</CustomData>" +
				"<CustomerID xsi:type=\"xsd:string\">%s</CustomerID>" +
				"<LookupCode xsi:type=\"xsd:string\">%s</LookupCode>" +
				"<Notes xsi:type=\"xsd:string\">%s</Notes>" +
				"<PriceTier xsi:type=\"xsd:string\">%s</PriceTier>",
				escapeXml(firstName), escapeXml(lastName), escapeXml(company),
				escapeXml(street), escapeXml(street2), escapeXml(city), escapeXml(state),
				escapeXml(zip), escapeXml(phone), escapeXml(email),
				escapeXml(getCustomData()), escapeXml(custId), escapeXml(lookUpCode),
				escapeXml(notes), escapeXml(priceTier));
	}

	/**
	 * Body of the UpdateData (ns1:FieldValueArray) element sent with quickUpdateCustomer: one
	 * Field/Value item per field, named as in getXml. Every field is sent, changed or not.
	 */
	public String getUpdateXml() {
		// Produces fifteen items in the same order as getXml. An empty field is still sent, as an
		// item with an empty Value element.
		StringBuilder xml = new StringBuilder();
		appendField(xml, "FirstName", firstName);
		appendField(xml, "LastName", lastName);
		appendField(xml, "Company", company);
		appendField(xml, "Street", street);
		appendField(xml, "Street2", street2);
		appendField(xml, "City", city);
		appendField(xml, "State", state);
		appendField(xml, "Zip", zip);
		appendField(xml, "Phone", phone);
		appendField(xml, "Email", email);
		// Rebuilt from the current ship_ fields on each call; it is the only place shipping values
		// appear in this fragment.
		appendField(xml, "CustomData", getCustomData());
		appendField(xml, "CustomerID", custId);
		appendField(xml, "LookupCode", lookUpCode);
		appendField(xml, "Notes", notes);
		appendField(xml, "PriceTier", priceTier);
		return xml.toString();
	}

	/**
	 * Only the value is escaped and the field name is appended raw, so callers pass the fixed
	 * element names used above. Each call adds one complete item element.
	 */
	private static void appendField(StringBuilder xml, String field, String value) {
		xml.append("<item xsi:type=\"ns1:FieldValue\"><Field xsi:type=\"xsd:string\">")
				.append(field)
				.append("</Field><Value xsi:type=\"xsd:string\">")
				.append(escapeXml(value))
				.append("</Value></item>");
	}

	/**
	 * The shipping address as JSON. SoapCustomer reads it back only when all eight keys are
	 * present, so every key is always written.
	 */
	private String getCustomData() {
		// A new object is built on each call from the current ship_ fields; nothing is cached.
		JSONObject obj = new JSONObject();
		try {
			// nz matters here: org.json's put removes the key when the value is null, which would
			// leave fewer than eight keys.
			obj.put("shipFirstName", nz(ship_firstName));
			obj.put("shipLastName", nz(ship_lastName));
			obj.put("shipStreet", nz(ship_street));
			obj.put("shipStreet2", nz(ship_street2));
			obj.put("shipCity", nz(ship_city));
			obj.put("shipState", nz(ship_state));
			obj.put("shipZip", nz(ship_zip));
			obj.put("shipCountry", nz(ship_country));
		} catch (JSONException e) {
			// Only thrown for a null key, and none of these is null.
		}
		// Compact JSON text holding eight string values, with empty ones written as "".
		return obj.toString();
	}

	/**
	 * Null becomes "", and the five characters XML predefines become entities.
	 */
	private static String escapeXml(String value) {
		// Null gives an empty string, so a missing value becomes an empty element rather than the
		// text null, which String.format would otherwise print.
		if (value == null)
			return "";
		// The builder starts at the input's length; each entity adds characters, so it grows when
		// any of the five characters appear.
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// For example, "A&B <Ltd>" becomes "A&amp;B &lt;Ltd&gt;". Every other character,
			// non-ASCII letters included, is copied unchanged.
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Used where a value must be non-null but not escaped: the JSON values and the fields copied
	 * from the reply.
	 */
	private static String nz(String value) {
		return value == null ? "" : value;
	}

	public String getRefNum() {
		return refNum;
	}

	public void setRefNum(String refNum) {
		this.refNum = refNum;
	}

	public String getCustId() {
		return custId;
	}

	public void setCustId(String custId) {
		this.custId = custId;
	}

	public String getFirstName() {
		return firstName;
	}

	/**
	 * No null check. getXml and getUpdateXml send a null first name as an empty element, though
	 * getFirstName then returns null.
	 */
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getStreet2() {
		return street2;
	}

	public void setStreet2(String street2) {
		this.street2 = street2;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPriceTier() {
		return priceTier;
	}

	public void setPriceTier(String priceTier) {
		this.priceTier = priceTier;
	}

	public String getLookUpCode() {
		return lookUpCode;
	}

	public void setLookUpCode(String lookUpCode) {
		this.lookUpCode = lookUpCode;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getDateModified() {
		return dateModified;
	}

	/**
	 * Stored as given, with no parsing; FORMAT_DATE_TIME is the expected form, but nothing here
	 * enforces it.
	 */
	public void setDateModified(String dateModified) {
		this.dateModified = dateModified;
	}

	public String getShip_firstName() {
		return ship_firstName;
	}

	/**
	 * Ship values are sent only inside the CustomData JSON, so a change here shows in the next
	 * getXml or getUpdateXml through that string, and a null is sent there as "".
	 */
	public void setShip_firstName(String ship_firstName) {
		this.ship_firstName = ship_firstName;
	}

	public String getShip_lastName() {
		return ship_lastName;
	}

	public void setShip_lastName(String ship_lastName) {
		this.ship_lastName = ship_lastName;
	}

	public String getShip_street() {
		return ship_street;
	}

	public void setShip_street(String ship_street) {
		this.ship_street = ship_street;
	}

	public String getShip_street2() {
		return ship_street2;
	}

	public void setShip_street2(String ship_street2) {
		this.ship_street2 = ship_street2;
	}

	public String getShip_city() {
		return ship_city;
	}

	public void setShip_city(String ship_city) {
		this.ship_city = ship_city;
	}

	public String getShip_state() {
		return ship_state;
	}

	public void setShip_state(String ship_state) {
		this.ship_state = ship_state;
	}

	public String getShip_zip() {
		return ship_zip;
	}

	public void setShip_zip(String ship_zip) {
		this.ship_zip = ship_zip;
	}

	public String getShip_country() {
		return ship_country;
	}

	/**
	 * Only the shipping address has a country. The billing block carries none, so getXml sends no
	 * country outside CustomData.
	 */
	public void setShip_country(String ship_country) {
		this.ship_country = ship_country;
	}
}
