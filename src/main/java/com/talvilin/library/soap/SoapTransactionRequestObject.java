/*
 * Gathers the fields of an outgoing transaction request as a plain mutable bean. Every field is
 * initialized at declaration, so a new instance returns non-null strings, non-null nested objects
 * and false flags until a setter stores something else, including null. No XML is produced here;
 * the nested SoapTransactionDetail has its own getXML.
 */
package com.talvilin.library.soap;

import java.io.Serializable;

/**
 * <b>SOAP Transaction Request Object</b>
 *
 */
public class SoapTransactionRequestObject implements Serializable
{
	/**
	 * Fixed stream version for Java serialization. The nested objects must also be serializable
	 * for the whole request to serialize.
	 */
	private static final long serialVersionUID = 8411292921279806208L;
	
	private String Command = "";
	private boolean IgnoreDuplicate = false;
	private String AuthCode = "";
	private String RefNum = "";
	private String AccountHolder = "";
	/**
	 * A no-argument SoapTransactionDetail, so amounts start from the text 0.00 and Currency from
	 * 0, without setPrecision applied.
	 */
	private SoapTransactionDetail Details = new SoapTransactionDetail();
	/**
	 * Fresh instances, one per request object; the setters store the given reference in their
	 * place.
	 */
	private SoapCreditCardData CreditCardData = new SoapCreditCardData();
	private SoapCheckData CheckData = new SoapCheckData();
	private String ClientIP = "";
	private String CustomerID = "";
	/**
	 * Billing and shipping are separate instances, so editing one through its getter leaves the
	 * other unchanged.
	 */
	private SoapAddress BillingAddress = new SoapAddress();
	private SoapAddress ShippingAddress = new SoapAddress();
	/**
	 * CustReceipt and CustReceiptName are independent fields; nothing here requires a name when
	 * the flag is true.
	 */
	private boolean CustReceipt = false;
	private String CustReceiptName = "";
	private String Software = "";
	private String Location = "";
	private String LineItemData = "";
	public String getCommand() {
		return Command;
	}
	public void setCommand(String command) {
		Command = command;
	}
	public boolean isIgnoreDuplicate() {
		return IgnoreDuplicate;
	}
	public void setIgnoreDuplicate(boolean ignoreDuplicate) {
		IgnoreDuplicate = ignoreDuplicate;
	}
	public String getAuthCode() {
		return AuthCode;
	}
	public void setAuthCode(String authCode) {
		AuthCode = authCode;
	}
	public String getRefNum() {
		return RefNum;
	}
	public void setRefNum(String refNum) {
		RefNum = refNum;
	}
	public String getAccountHolder() {
		return AccountHolder;
	}
	public void setAccountHolder(String accountHolder) {
		AccountHolder = accountHolder;
	}
	public SoapTransactionDetail getDetails() {
		return Details;
	}
	public void setDetails(SoapTransactionDetail details) {
		Details = details;
	}
	public SoapCreditCardData getCreditCardData() {
		return CreditCardData;
	}
	public void setCreditCardData(SoapCreditCardData creditCardData) {
		CreditCardData = creditCardData;
	}
	public SoapCheckData getCheckData() {
		return CheckData;
	}
	public void setCheckData(SoapCheckData checkData) {
		CheckData = checkData;
	}
	public String getClientIP() {
		return ClientIP;
	}
	public void setClientIP(String clientIP) {
		ClientIP = clientIP;
	}
	public String getCustomerID() {
		return CustomerID;
	}
	public void setCustomerID(String customerID) {
		CustomerID = customerID;
	}
	public SoapAddress getBillingAddress() {
		return BillingAddress;
	}
	public void setBillingAddress(SoapAddress billingAddress) {
		BillingAddress = billingAddress;
	}
	public SoapAddress getShippingAddress() {
		return ShippingAddress;
	}
	public void setShippingAddress(SoapAddress shippingAddress) {
		ShippingAddress = shippingAddress;
	}
	public boolean isCustReceipt() {
		return CustReceipt;
	}
	public void setCustReceipt(boolean custReceipt) {
		CustReceipt = custReceipt;
	}
	public String getCustReceiptName() {
		return CustReceiptName;
	}
	public void setCustReceiptName(String custReceiptName) {
		CustReceiptName = custReceiptName;
	}
	public String getSoftware() {
		return Software;
	}
	public void setSoftware(String software) {
		Software = software;
	}
	public String getLocation() {
		return Location;
	}
	public void setLocation(String location) {
		Location = location;
	}
	public String getLineItemData() {
		return LineItemData;
	}
	public void setLineItemData(String lineItemData) {
		LineItemData = lineItemData;
	}
}
