/*
 * Builds one transaction record from a response node. The nested Response, Details,
 * CreditCardData, BillingAddress and ShippingAddress elements become their own objects, and plain
 * tags become strings. The transaction type, result and status are combined into three
 * TransactionType values, and the DateTime text is parsed into a Date. Everything is read once in
 * the constructor. The setters then change fields independently, so setDateTime, for instance,
 * does not update the Date returned by getDate.
 */
package com.talvilin.library.soap;

import com.talvilin.library.enums.TransactionType;

import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SoapTransactionObject extends SoapObject implements Serializable
{
	private static final long serialVersionUID = -7325226073845524286L;
	private String TransType;
	private String DateTime;
	private String AccountHolder;
	private SoapTransactionDetail Details;
	private SoapCreditCardData CreditCardData;
	private SoapCheckData CheckData;
	private String User;
	private String Source;
	private String ServerIP;
	private String ClientIP;
	private String CustomerID;
	
	/**
	 * Pattern used to parse DateTime into DateObject: four-digit year, then a 24-hour clock.
	 */
	public static final String FORMAT_DATE_TIME = "yyyy-MM-dd HH:mm:ss";
	
	private SoapTransactionResponse Response;
	private SoapCheckTrace CheckTrace;
	private String TransactionStatus;
	
	
	private SoapAddress BillingAddress;
	private SoapAddress ShippingAddress;
	
	/**
	 * Derived in the constructor from DateTime, TransType, the response result and
	 * TransactionStatus. They are not recomputed when those strings change.
	 */
	private Date DateObject;
	private TransactionType Type;
	private TransactionType Result;
	private TransactionType Status;
	
	/**
	 * Returns the raw Status tag text; the TransactionType form comes from getTypeStatus.
	 */
	public String getStatus() {
		return TransactionStatus;
	}
	public void setStatus(String status) { TransactionStatus = status; }
	public SoapTransactionResponse getResponse() {
		return Response;
	}
	public void setResponse(SoapTransactionResponse response) {
		Response = response;
	}
	public String getTransactionType() {
		return TransType;
	}
	public void setTransactionType(String transType) {
		TransType = transType;
	}
	public SoapCheckTrace getCheckTrace() {
		return CheckTrace;
	}
	public void setCheckTrace(SoapCheckTrace checkTrace) {
		CheckTrace = checkTrace;
	}
	public String getDateTime() {
		return DateTime;
	}
	public void setDateTime(String dateTime) {
		DateTime = dateTime;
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
	public String getUser() {
		return User;
	}
	public void setUser(String user) {
		User = user;
	}
	public String getSource() {
		return Source;
	}
	public void setSource(String source) {
		Source = source;
	}
	public String getServerIp() {
		return ServerIP;
	}
	public void setServerIP(String serverIP) {
		ServerIP = serverIP;
	}
	public String getClientIp() {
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
	
	public Date getDate() { return DateObject; }
	public void setDate(Date date) { DateObject = date; }
	public TransactionType getTypePayment() { return Type; }
	public void setTypePayment(TransactionType tt) { Type = tt; }
	public TransactionType getTypeResult() { return Result; }
	public void setTypeResult(TransactionType tt) { Result = tt; }
	public TransactionType getTypeStatus() { return Status; }
	public void setTypeStatus(TransactionType tt) { Status = tt; }
	
	/**
	 * nodeToParse must be an Element, or the cast throws ClassCastException. CheckData and
	 * CheckTrace are not read here and stay null until set.
	 */
	public SoapTransactionObject(Node nodeToParse)
			throws ParserConfigurationException, SAXException, IOException
	{
		Element e = (Element)nodeToParse;
		// getElementsByTagName matches descendants at any depth, so item(0) is the first match in
		// document order. When none exists a no-argument instance is used instead, so Response,
		// Details, CreditCardData and both addresses are never null after construction.
		NodeList nl = e.getElementsByTagName("Response");
		if (nl.getLength() > 0)
			Response = new SoapTransactionResponse(nl.item(0));
		else
			Response = new SoapTransactionResponse();
		
		nl = e.getElementsByTagName("Details");
		if (nl.getLength() > 0)
			Details = new SoapTransactionDetail(nl.item(0));
		else
			Details = new SoapTransactionDetail();
		
		nl = e.getElementsByTagName("CreditCardData");
		if (nl.getLength()>0)
			CreditCardData = new SoapCreditCardData(nl.item(0));
		else
			CreditCardData = new SoapCreditCardData();
		
		nl = e.getElementsByTagName("BillingAddress");

        if (nl.getLength()>0)
            BillingAddress = new SoapAddress(nl.item(0));
        else
            BillingAddress = new SoapAddress();
		
		nl = e.getElementsByTagName("ShippingAddress");
        if (nl.getLength()>0)
            ShippingAddress = new SoapAddress(nl.item(0));
        else
            ShippingAddress = new SoapAddress();

		TransType = parseTag("TransactionType", nodeToParse);
		DateTime = parseTag("DateTime", nodeToParse);
		// trim is called on the parseTag result, so AccountHolder must yield non-null text here.
		AccountHolder = parseTag("AccountHolder", nodeToParse).trim();
		User = parseTag("User",nodeToParse);
		Source = parseTag("Source",nodeToParse);
		ServerIP = parseTag("ServerIP",nodeToParse);
		ClientIP = parseTag("ClientIP",nodeToParse);
		CustomerID = parseTag("CustomerID",nodeToParse);
		TransactionStatus = parseTag("Status", nodeToParse, false);
		
		// Must run after Response is assigned, since it reads Response.getResult(). The returned
		// array is read at indices 0, 1 and 2 as type, result and status, so it needs at least
		// three entries.
		TransactionType[] tts = TransactionType.getTypeSet(TransType, Response.getResult(), TransactionStatus);
		
		Type = tts[0];
		Result = tts[1];
		Status = tts[2];
		
		try {
			// A DateTime that does not match FORMAT_DATE_TIME raises ParseException, and
			// DateObject then falls back to the current time at construction.
			DateObject = new SimpleDateFormat(FORMAT_DATE_TIME,Locale.US).parse(DateTime);
		} catch (ParseException e1) {
			DateObject = new Date();
		}
	}




}
