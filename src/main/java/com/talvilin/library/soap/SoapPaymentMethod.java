/*
 * Reads one payment method from a DOM node into typed fields, all in the constructor, using the
 * SoapObject tag helpers. Missing text tags become empty strings, and missing or non-numeric
 * integer tags become 0. The expiration and both timestamps are reformatted, with fallbacks when
 * their text is too short or does not parse. Invoice and check methods then override the card type
 * and clear the expiration.
 */
package com.talvilin.library.soap;

import com.talvilin.library.classes.CurrencyAmount;
import com.talvilin.library.enums.Payment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Node;

public class SoapPaymentMethod extends SoapObject {

	/**
	 * The Z pattern accepts an offset without a colon, such as +0500, which is why the constructor
	 * deletes a character before parsing.
	 */
	public static final String FORMAT_DATE_TIME = "yyyy-MM-dd'T'HH:mm:ssZ";
	
	private static final String METHOD_CHECK = "check";
	private static final String METHOD_INVOICE = "invoice";
	
	private String methodType;
	private int methodId;
	private String methodName;
	private int secondarySort;
	private Date dateCreated, dateModified;
	private String cardExpiration;
	private String cardNumber;
	private Payment cardType;
	private CurrencyAmount balance;
	private CurrencyAmount maxBalance;
	private String CheckingNumber;
	private String AvsStreet;
	private String AvsZip;
	
	public SoapPaymentMethod(Node n) {
		this.methodType = this.parseTag("MethodType", n);
		// parseIntegerTag gives 0 when the tag is absent, empty or not an integer, so a real ID of
		// 0 looks the same.
		this.methodId = this.parseIntegerTag("MethodID", n);
		this.methodName = this.parseTag("MethodName", n);
		this.secondarySort = this.parseIntegerTag("SecondarySort", n);
		this.cardNumber = this.parseTag("CardNumber", n).toLowerCase(Locale.US);
		this.cardType = Payment.getPayment(this.parseTag("CardType", n));
		this.balance = new CurrencyAmount(this.parseTag("Balance", n));
		this.maxBalance = new CurrencyAmount(this.parseTag("MaxBalance", n));
		AvsStreet = this.parseTag("AvsStreet", n);
		AvsZip = this.parseTag("AvsZip", n);
		try {
			String exp = this.parseTag("CardExpiration", n);
			// Text from index 5 on becomes the month, and characters 2 and 3 become the year, so
			// "1234-56" becomes "56/34". Text shorter than five characters, including a missing
			// tag, throws and falls back to XX/XX.
			this.cardExpiration = exp.substring(5) + "/" + exp.substring(2, 4);
		} catch(StringIndexOutOfBoundsException ex) {
			this.cardExpiration = "XX/XX";
		}
		
		// drop the colon of the time zone offset before parsing
		StringBuilder sb = new StringBuilder(this.parseTag("Created", n));
		// Deleting the character three from the end turns an offset like +05:00 into +0500. An
		// empty tag makes deleteCharAt throw, and any failure leaves the date at the current time.
		try {
			this.dateCreated = 
					new SimpleDateFormat(FORMAT_DATE_TIME, Locale.US)
					.parse(sb.deleteCharAt(sb.length()-3).toString());
		} catch(ParseException | StringIndexOutOfBoundsException e) {
			e.printStackTrace();
			this.dateCreated = new Date();
		}
		
		// Modified gets the same colon removal and the same fallback to the current time.
		sb = new StringBuilder(this.parseTag("Modified", n));
		try {
			this.dateModified = 
					new SimpleDateFormat(FORMAT_DATE_TIME, Locale.US)
					.parse(sb.deleteCharAt(sb.length()-3).toString());
		} catch(ParseException | StringIndexOutOfBoundsException e) {
			e.printStackTrace();
			this.dateModified = new Date();
		}
		
		// adjust method labels
		if (this.methodType.equals(METHOD_INVOICE)) {
			this.cardType = Payment.INVOICE;
			this.cardExpiration = "";
		} else if (this.methodType.equals(METHOD_CHECK)) {
			this.cardType = Payment.CHECK;
			this.cardExpiration = "";
		}
	}

	public String getMethodType() {
		return methodType;
	}

	public void setMethodType(String methodType) {
		this.methodType = methodType;
	}

	public int getMethodId() {
		return methodId;
	}

	public void setMethodId(int methodId) {
		this.methodId = methodId;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public int getSecondarySort() {
		return secondarySort;
	}

	public void setSecondarySort(int secondarySort) {
		this.secondarySort = secondarySort;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public Date getDateModified() {
		return dateModified;
	}

	public void setDateModified(Date dateModified) {
		this.dateModified = dateModified;
	}

	public String getCardExpiration() {
		return cardExpiration;
	}

	public void setCardExpiration(String cardExpiration) {
		this.cardExpiration = cardExpiration;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public Payment getCardType() {
		return cardType;
	}

	public void setCardType(Payment cardType) {
		this.cardType = cardType;
	}

	public CurrencyAmount getBalance() {
		return balance;
	}

	public void setBalance(CurrencyAmount balance) {
		this.balance = balance;
	}

	public CurrencyAmount getMaxBalance() {
		return maxBalance;
	}

	public void setMaxBalance(CurrencyAmount maxBalance) {
		this.maxBalance = maxBalance;
	}

	public String getCheckingNumber() {
		return CheckingNumber;
	}

	public void setCheckingNumber(String checkingNumber) {
		CheckingNumber = checkingNumber;
	}

	public String getAvsStreet() {
		return AvsStreet;
	}

	public void setAvsStreet(String avsStreet) {
		AvsStreet = avsStreet;
	}

	public String getAvsZip() {
		return AvsZip;
	}

	public void setAvsZip(String avsZip) {
		AvsZip = avsZip;
	}
}
