/*
 * Turns the string extras of a Bundle into transaction objects, choosing how by the numeric
 * "command" value. The constructor stores the Bundle and calls getTransactionDetails, which parses
 * the command and builds one of three things. A refund gets a PendingTransaction, QuickPay gets a
 * short Transaction, and every other command gets a Transaction carrying all billing fields. The
 * rest of the class exposes the parsed values and built objects through getters and setters. These
 * setters change only this class's fields, not objects already built.
 */
package com.talvilin.library;

import android.os.Bundle;

import com.talvilin.library.classes.PendingTransaction;
import com.talvilin.library.soap.SoapTransactionResponse;
import com.talvilin.library.struct.Transaction;

/**
 *	To store all input fields from the user's Intent and determine what setup to use
 */
public class EBizObjects {
	/**
	 * Compared against the parsed "command" extra. Only ORDER_REFUND and QUICK_PAY have their own
	 * branch, so the other codes, and any unlisted number, take the full billing path.
	 */
	public static final int QUICK_CREDIT = 100, QUICK_PAY = 101, QUICK_SALE = 102, PAYMENT_CUSTOMER = 103, ORDER_REFUND = 104;
	
	/**
	 * Assigned only for ORDER_REFUND; for other commands it stays null unless set through
	 * setmPending.
	 */
	private PendingTransaction mPending;
	/**
	 * Built for every command except ORDER_REFUND, where it stays null.
	 */
	private Transaction mTransaction;
	/**
	 * Set to false on the refund and billing paths and left at its default on the QuickPay path,
	 * so it is false after construction in every case.
	 */
	private boolean mIsAutoTax;
	private int mTransactionType;
	
	/**
	 * The key names are per-instance and not final. Changing one after construction affects only a
	 * later call to getTransactionDetails, not values already parsed.
	 */
	String KEY_COMMAND = "command";
	String KEY_TAX = "tax";
	String KEY_AMOUNT = "amount";
	String KEY_DESCRIPTION = "description";
	String KEY_INVOICE = "invoice";
	String KEY_PON = "ponum";
	String KEY_ORDERID = "orderid";
	String KEY_REFN="refNum";
	
	/**
	 * Kept so getTransactionDetails can read from it again after construction.
	 */
	private Bundle bundle;
	private SoapTransactionResponse result;
	
	private String tax;
	private String amount;
	private String description;
	private String invoice;
	private String poNum;
	private String orderId;
	private String refNum;
	/**
	 * The raw command string, kept alongside its parsed integer and passed on as the refund
	 * command or the transaction type.
	 */
	private String command;
	
	/**
	 * These billing keys are read only on the full billing path.
	 */
	String KEY_BILLCITY="billCity";
	String KEY_BILLCOMPANY="billCompany";
	String KEY_BILLCOUNTRY="billCountry";
	String KEY_FIRST="billFirstName";
	String KEY_LAST="billLastName";
	String KEY_BILLPHONE="billPhone";
	String KEY_BILLSTATE="billState";
	String KEY_BILLSTREET="billStreet";
	String KEY_BILLSTREET2="billStreet2";
	String KEY_BILLZIP="billZip";
	
	/**
	 * These fields stay null for refund and QuickPay commands.
	 */
	private String billCity;
	private String billCompany;
	private String billCountry;
	private String billFirstName;
	private String billLastName;
	private String billPhone;
	private String billState;
	private String billStreet;
	private String billStreet2;
	private String billZip;
	
	/**
	 * Parsing happens right away, so the Bundle must already hold a numeric "command" when the
	 * object is created.
	 */
	public EBizObjects(Bundle bundle)
	{
		this.bundle = bundle;
		getTransactionDetails();
	}
	
	public void getTransactionDetails()
	{
		log("Getting Details");
		// For example "104" parses to ORDER_REFUND. A missing or non-numeric value makes
		// Integer.parseInt throw NumberFormatException before any other field is read.
		mTransactionType = Integer.parseInt(bundle.getString(KEY_COMMAND));
		tax = bundle.getString(KEY_TAX);
		amount = bundle.getString(KEY_AMOUNT);
		description = bundle.getString(KEY_DESCRIPTION);
		invoice = bundle.getString(KEY_INVOICE);
		poNum = bundle.getString(KEY_PON);
		// orderId and refNum are read for every command but copied into a Transaction only on the
		// billing path; otherwise they are reachable only through this class's getters.
		orderId = bundle.getString(KEY_ORDERID);
		refNum = bundle.getString(KEY_REFN);
		command = bundle.getString(KEY_COMMAND);
		
		//Refund
		if(mTransactionType == ORDER_REFUND)
		{
			// The refund record gets tax, description, invoice, PO number and command, but no
			// amount, order id or reference number.
			mPending = new PendingTransaction();
			mPending.setTax(tax);
			mPending.setDescription(description);
			mPending.setInvoice(invoice);
			mPending.setPonum(poNum);
			mPending.setCommand(command);
			mIsAutoTax = false;
		}
		//QuickPay
		else if(mTransactionType == QUICK_PAY)
		{
			// QuickPay copies only amount, tax and invoice; description, PO number, type and
			// billing details are not set on it.
			mTransaction = new Transaction();
			mTransaction.setAmount(amount);
			mTransaction.setTax(tax);
			mTransaction.setInvoice(invoice);
		}
		//All other transaction types, with billing details
		else
		{
			// A billing key missing from the Bundle reads as null and is passed on as null.
			billCity = bundle.getString(KEY_BILLCITY);
			billCompany = bundle.getString(KEY_BILLCOMPANY);
			billCountry = bundle.getString(KEY_BILLCOUNTRY);
			billFirstName = bundle.getString(KEY_FIRST);
			billLastName = bundle.getString(KEY_LAST);
			billPhone = bundle.getString(KEY_BILLPHONE);
			billState = bundle.getString(KEY_BILLSTATE);
			billStreet = bundle.getString(KEY_BILLSTREET);
			billStreet2 = bundle.getString(KEY_BILLSTREET2);
			billZip = bundle.getString(KEY_BILLZIP);
			
			// The full-path Transaction takes every value read above, with the command string as
			// its transaction type.
			mTransaction = new Transaction();
			mTransaction.setTax(tax);
			mTransaction.setDescription(description);
			mTransaction.setInvoice(invoice);
			mTransaction.setPoNum(poNum);
			mTransaction.setTransType(command);
			mTransaction.setBillCity(billCity);
			mTransaction.setBillCompany(billCompany);
			mTransaction.setBillCountry(billCountry);
			mTransaction.setBillFirstName(billFirstName);
			mTransaction.setBillLastName(billLastName);
			mTransaction.setBillPhone(billPhone);
			mTransaction.setBillState(billState);
			mTransaction.setBillStreet(billStreet);
			mTransaction.setBillStreet2(billStreet2);
			mTransaction.setBillZip(billZip);
			mTransaction.setAmount(amount);
			mTransaction.setOrderId(orderId);
			mTransaction.setRefNum(refNum);
			mIsAutoTax = false;
		}
		
	}

	public String getKEY_COMMAND() {
		return KEY_COMMAND;
	}

	/**
	 * Only the key name changes; the command already parsed is kept.
	 */
	public void setKEY_COMMAND(String kEY_COMMAND) {
		KEY_COMMAND = kEY_COMMAND;
	}

	/**
	 * Returns the same field as getTransactionType.
	 */
	public int getmTransactionType() {
		return mTransactionType;
	}

	public void setmTransactionType(int mTransactionType) {
		this.mTransactionType = mTransactionType;
	}
	
	public PendingTransaction getmPending() {
		return mPending;
	}

	public void setmPending(PendingTransaction mPending) {
		this.mPending = mPending;
	}

	/**
	 * Returns the same field as getAutoTax.
	 */
	public boolean ismIsAutoTax() {
		return mIsAutoTax;
	}

	public void setmIsAutoTax(boolean mIsAutoTax) {
		this.mIsAutoTax = mIsAutoTax;
	}

	public Transaction getmTransaction() {
		return mTransaction;
	}

	public void setmTransaction(Transaction mTransaction) {
		this.mTransaction = mTransaction;
	}

	public String getTax() {
		return tax;
	}

	public void setTax(String tax) {
		this.tax = tax;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getInvoice() {
		return invoice;
	}

	public void setInvoice(String invoice) {
		this.invoice = invoice;
	}

	public String getPoNum() {
		return poNum;
	}

	public void setPoNum(String poNum) {
		this.poNum = poNum;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getRefNum() {
		return refNum;
	}

	public void setRefNum(String refNum) {
		this.refNum = refNum;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getBillCity() {
		return billCity;
	}

	public void setBillCity(String billCity) {
		this.billCity = billCity;
	}

	public String getBillCompany() {
		return billCompany;
	}

	public void setBillCompany(String billCompany) {
		this.billCompany = billCompany;
	}

	public String getBillCountry() {
		return billCountry;
	}

	public void setBillCountry(String billCountry) {
		this.billCountry = billCountry;
	}

	public String getBillFirstName() {
		return billFirstName;
	}

	public void setBillFirstName(String billFirstName) {
		this.billFirstName = billFirstName;
	}

	public String getBillLastName() {
		return billLastName;
	}

	public void setBillLastName(String billLastName) {
		this.billLastName = billLastName;
	}

	public String getBillPhone() {
		return billPhone;
	}

	public void setBillPhone(String billPhone) {
		this.billPhone = billPhone;
	}

	public String getBillState() {
		return billState;
	}

	public void setBillState(String billState) {
		this.billState = billState;
	}

	public String getBillStreet() {
		return billStreet;
	}

	public void setBillStreet(String billStreet) {
		this.billStreet = billStreet;
	}

	public String getBillStreet2() {
		return billStreet2;
	}

	public void setBillStreet2(String billStreet2) {
		this.billStreet2 = billStreet2;
	}

	public String getBillZip() {
		return billZip;
	}

	public void setBillZip(String billZip) {
		this.billZip = billZip;
	}

	/**
	 * Same field as getmTransaction; the two getters are interchangeable.
	 */
	public Transaction getTransaction() {
		return mTransaction;
	}
	
	/**
	 * Same field as getmPending; null unless the command was ORDER_REFUND or a value was set
	 * later.
	 */
	public PendingTransaction getPending() {
		return mPending;
	}

	/**
	 * Same value as getmTransactionType, e.g. 101 for a QuickPay bundle.
	 */
	public int getTransactionType() {
		return mTransactionType;
	}

	public boolean getAutoTax() {
		return mIsAutoTax;
	}
	public SoapTransactionResponse getResult() {
		return result;
	}

	private void log(String tag) {
	}

}
