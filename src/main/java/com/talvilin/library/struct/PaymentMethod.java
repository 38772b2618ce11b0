/*
 * Describes a customer's stored payment method, built from no arguments, from a full argument
 * list, or converted from a SoapPaymentMethod. The conversion turns the SOAP object's numeric ids,
 * dates and balances into strings using fixed US formats, so the text does not vary with the
 * default locale. Fields are then held and returned as stored, and nothing checks that methodType
 * matches a TYPE constant.
 */
package com.talvilin.library.struct;

import com.talvilin.library.enums.Payment;
import com.talvilin.library.soap.SoapPaymentMethod;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class PaymentMethod implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Used by the SOAP constructor: date and time joined by a literal T, then Z, which
	 * SimpleDateFormat writes as a numeric offset such as +0000.
	 */
	public static final String FORMAT_DATE_TIME = "yyyy-MM-dd'T'HH:mm:ssZ";
	/**
	 * Text values for method types; methodType is a free string and is not compared with these
	 * here.
	 */
	public static final String TYPE_CC = "cc";
	public static final String TYPE_CHECK = "check";
	public static final String TYPE_INVOICE = "invoice";
	/**
	 * Set to -1 by the no-argument and SOAP constructors; only the full constructor and setId
	 * store another value.
	 */
	private long id;
	private String customerRefNum;
	private String methodType;
	private String methodId;
	private String methodName;
	private String secondarySort;
	private String dateCreated;
	private String dateModified;
	private Payment cardType;
	private String cardExpiration;
	private String cardNumber;
	private String balance;
	private String maxBalance;
	private String checkingNumber;
	private String avsStreet;
	private String avsZip;

	/**
	 * Fills every string with an empty string and the card type with Payment.UNKNOWN, so the
	 * getters return non-null values until a setter stores null.
	 */
	public PaymentMethod() {
		id = -1;
		customerRefNum = "";
		methodType = "";
		methodId = "";
		methodName = "";
		secondarySort = "";
		dateCreated = "";
		dateModified = "";
		cardType = Payment.UNKNOWN;
		cardExpiration = "";
		cardNumber = "";
		balance = "";
		maxBalance = "";
		checkingNumber = "";
		avsStreet = "";
		avsZip = "";
	}

	/** Complete Constructor */
	public PaymentMethod(long id, String customerRefNum, String methodType,
			String methodId, String methodName, String secondarySort,
			String dateCreated, String dateModified, Payment cardType,
			String cardExpiration, String cardNumber, String balance,
			String maxBalance, String checkingNumber, String avsStreet,
			String avsZip) {
		this.id = id;
		this.customerRefNum = customerRefNum;
		this.methodType = methodType;
		this.methodId = methodId;
		this.methodName = methodName;
		this.secondarySort = secondarySort;
		this.dateCreated = dateCreated;
		this.dateModified = dateModified;
		this.cardType = cardType;
		this.cardExpiration = cardExpiration;
		this.cardNumber = cardNumber;
		this.balance = balance;
		this.maxBalance = maxBalance;
		this.checkingNumber = checkingNumber;
		this.avsStreet = avsStreet;
		this.avsZip = avsZip;
	}

	public PaymentMethod(String customerRefNum, SoapPaymentMethod payMethod) {
		// Locale.US fixes the digits; no time zone is set on the formatter, so the times and the Z
		// offset come out in the JVM's default zone.
		SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_DATE_TIME,
				Locale.US);
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
		// The decimal separator is forced to '.', so balances read like 12.50 under any default
		// locale; the pattern has no grouping, so a comma never appears.
		symbols.setDecimalSeparator('.');
		symbols.setGroupingSeparator(',');
		// Keeps at least one integer digit and exactly two decimals, rounding half-even: 1234.5
		// becomes "1234.50", 7 becomes "7.00" and 0.125 becomes "0.12".
		DecimalFormat df = new DecimalFormat("0.00", symbols);
		id = -1;
		this.customerRefNum = customerRefNum;
		methodType = payMethod.getMethodType();
		// The method id and the secondary sort come in as numbers and are stored as their decimal
		// text, so 42 becomes "42".
		methodId = Integer.toString(payMethod.getMethodId());
		methodName = payMethod.getMethodName();
		secondarySort = Integer.toString(payMethod.getSecondarySort());
		dateCreated = sdf.format(payMethod.getDateCreated());
		dateModified = sdf.format(payMethod.getDateModified());
		cardType = payMethod.getCardType();
		cardExpiration = payMethod.getCardExpiration();
		cardNumber = payMethod.getCardNumber();
		// Each balance passes through a double before formatting, so the stored text has two
		// decimals however many the SOAP amount had.
		balance = df.format(payMethod.getBalance().toDouble());
		maxBalance = df.format(payMethod.getMaxBalance().toDouble());
		checkingNumber = payMethod.getCheckingNumber();
		avsStreet = payMethod.getAvsStreet();
		avsZip = payMethod.getAvsZip();
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getCustomerRefNum() {
		return customerRefNum;
	}

	public void setCustomerRefNum(String customerRefNum) {
		this.customerRefNum = customerRefNum;
	}

	public String getMethodType() {
		return methodType;
	}

	public void setMethodType(String methodType) {
		this.methodType = methodType;
	}

	public String getMethodId() {
		return methodId;
	}

	public void setMethodId(String methodId) {
		this.methodId = methodId;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public String getSecondarySort() {
		return secondarySort;
	}

	public void setSecondarySort(String secondarySort) {
		this.secondarySort = secondarySort;
	}

	public String getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(String dateCreated) {
		this.dateCreated = dateCreated;
	}

	public String getDateModified() {
		return dateModified;
	}

	public void setDateModified(String dateModified) {
		this.dateModified = dateModified;
	}

	public Payment getCardType() {
		return cardType;
	}

	public void setCardType(Payment cardType) {
		this.cardType = cardType;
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

	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

	public String getMaxBalance() {
		return maxBalance;
	}

	public void setMaxBalance(String maxBalance) {
		this.maxBalance = maxBalance;
	}

	public String getCheckingNumber() {
		return checkingNumber;
	}

	public void setCheckingNumber(String checkingNumber) {
		this.checkingNumber = checkingNumber;
	}

	public String getAvsStreet() {
		return avsStreet;
	}

	public void setAvsStreet(String avsStreet) {
		this.avsStreet = avsStreet;
	}

	public String getAvsZip() {
		return avsZip;
	}

	public void setAvsZip(String avsZip) {
		this.avsZip = avsZip;
	}

}
