/*
 * Holds billing name, address and contact fields for SOAP data as strings. They are either empty
 * or read from a DOM node through SoapObject.parseTag, with each field taken from the child tag of
 * the same name.
 */
package com.talvilin.library.soap;

import java.io.Serializable;

import org.w3c.dom.Node;

public class SoapAddress extends SoapObject implements Serializable {
	
    /**
     * Fixed so that serialized instances stay readable. Changing it makes previously serialized
     * addresses fail to deserialize.
     */
    private static final long serialVersionUID = -5127432827855595796L;
    private String FirstName = "";
    private String LastName = "";
    private String Company = "";
    private String Street = "";
    private String Street2 = "";
    private String City = "";
    private String State = "";
    private String Zip = "";
    private String Country = "";
    private String Phone = "";
    private String Fax = "";
    private String Email = "";
    
    private String ship_firstName = "";
    private String ship_lastName = "";
    private String ship_street = "";
    private String ship_street2 = "";
    private String ship_city = "";
    private String ship_state = "";
    private String ship_zip = "";
    private String ship_country = "";
    
    /**
     * Resets the same twelve fields their initializers already set to "". Getters therefore return
     * "" rather than null until a setter stores something else.
     */
    public SoapAddress(){
    	FirstName = "";
    	LastName = "";
    	Company = "";
    	Street = "";
    	Street2 = "";
    	City = "";
    	State = "";
    	Zip = "";
    	Country = "";
    	Phone = "";
    	Fax = "";
    	Email = "";
    }
    
    /**
     * Each of the twelve main fields comes from a tag spelled exactly as the field, for example
     * City from the City tag. The ship_ fields are not read here and keep their "" initializers.
     * What a field holds when its tag is absent depends on parseTag's return value.
     */
    public SoapAddress(Node nItem){
    	FirstName = parseTag("FirstName", nItem);
    	LastName = parseTag("LastName", nItem);
    	Company = parseTag("Company", nItem);
    	Street = parseTag("Street", nItem);
    	Street2 = parseTag("Street2", nItem);
    	City = parseTag("City", nItem);
    	State = parseTag("State", nItem);
    	Zip = parseTag("Zip", nItem);
    	Country = parseTag("Country", nItem);
    	Phone = parseTag("Phone", nItem);
    	Fax = parseTag("Fax", nItem);
    	Email = parseTag("Email", nItem);
    }

	public String getFirstName() {
		return FirstName;
	}

	/**
	 * Setters store values unchecked, null included, replacing the "" default.
	 */
	public void setFirstName(String firstName) {
		FirstName = firstName;
	}

	public String getLastName() {
		return LastName;
	}

	public void setLastName(String lastName) {
		LastName = lastName;
	}

	public String getCompany() {
		return Company;
	}

	public void setCompany(String company) {
		Company = company;
	}

	public String getStreet() {
		return Street;
	}

	public void setStreet(String street) {
		Street = street;
	}

	public String getStreet2() {
		return Street2;
	}

	public void setStreet2(String street2) {
		Street2 = street2;
	}

	public String getCity() {
		return City;
	}

	public void setCity(String city) {
		City = city;
	}

	public String getState() {
		return State;
	}

	public void setState(String state) {
		State = state;
	}

	public String getZip() {
		return Zip;
	}

	public void setZip(String zip) {
		Zip = zip;
	}

	public String getCountry() {
		return Country;
	}

	public void setCountry(String country) {
		Country = country;
	}

	public String getPhone() {
		return Phone;
	}

	public void setPhone(String phone) {
		Phone = phone;
	}

	public String getFax() {
		return Fax;
	}

	public void setFax(String fax) {
		Fax = fax;
	}

	public String getEmail() {
		return Email;
	}

	public void setEmail(String email) {
		Email = email;
	}
    
    
}
