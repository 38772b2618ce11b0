/*
 * Holds check details, a check number and driver's license data, either as defaults or as values
 * read from a DOM node.
 */
package com.talvilin.library.soap;

import java.io.Serializable;

import org.w3c.dom.Node;

public class SoapCheckData extends SoapObject implements Serializable{
	
    private static final long serialVersionUID = 1256528579656195176L;
    private int CheckNumber;
	private String DriversLicense;
	private String DriversLicenseState;
	
	/**
	 * Defaults are 0 and empty strings, so getters never return null for a new instance.
	 */
	public SoapCheckData(){
		CheckNumber = 0;
		DriversLicense = "";
		DriversLicenseState = "";
	}
	
	public SoapCheckData(Node nItem){
		// Integer.parseInt throws NumberFormatException if the CheckNumber text is empty or
		// non-numeric, so such a node cannot build this object.
		CheckNumber = Integer.parseInt(parseTag("CheckNumber", nItem));
		DriversLicense = parseTag("DriversLicense", nItem);
		DriversLicenseState = parseTag("DriversLicenseState", nItem);
	}
	
	public int getCheckNumber() {
		return CheckNumber;
	}
	public void setCheckNumber(int checkNumber) {
		CheckNumber = checkNumber;
	}
	public String getDriversLicense() {
		return DriversLicense;
	}
	public void setDriversLicense(String driversLicense) {
		DriversLicense = driversLicense;
	}
	public String getDriversLicenseState() {
		return DriversLicenseState;
	}
	public void setDriversLicenseState(String driversLicenseState) {
		DriversLicenseState = driversLicenseState;
	}
}
