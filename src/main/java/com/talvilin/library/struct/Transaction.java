package com.talvilin.library.struct;

import com.talvilin.library.enums.Payment;
import com.talvilin.library.enums.TransactionType;
import com.talvilin.library.soap.SoapAddress;
import com.talvilin.library.soap.SoapCreditCardData;
import com.talvilin.library.soap.SoapTransactionDetail;
import com.talvilin.library.soap.SoapTransactionObject;
import com.talvilin.library.soap.SoapTransactionResponse;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One processed transaction, as cached in the UETransaction table (see DBTransaction) and shown
 * in the transaction lists, detail screens and receipts. Built empty and filled from a gateway
 * response (saveTransactionResponse), or copied from a gateway search result
 * (Transaction(SoapTransactionObject)).
 *
 * No getter returns null: strings start as "" (amounts as "0.00"), setters store null as that
 * default, the card type starts as Payment.UNKNOWN and the three TransactionType fields as
 * TransactionType.UNKNOWN. setType, setResponse and setStatus keep the matching TransactionType
 * field in step with the text they are given.
 */
public class Transaction implements Serializable {

	/**
	 * Fixed id. Changing it makes previously serialized transactions unreadable.
	 */
	private static final long serialVersionUID = 4316250741279113867L;

	/**
	 * Pattern of getDateTime(), 24-hour time.
	 */
	public static final String FORMAT_DATE_TIME = "yyyy-MM-dd HH:mm:ss";

	private static final String ZERO = "0.00";

	private String refNum;
	private String amount;
	private String authCode;
	private String avsResult;
	private String avsResultCode;
	private String avsStreet;
	private String avsZip;
	private String batchId;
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
	private String cardFlags;
	private String cardHolder;
	private String cardLevelResult;
	private String cardNumber;
	private String custName;
	private String custEmail;
	private String custRefNum;
	private String cvvResult;
	private String cvvResultCode;
	private String errorCode;
	private String errorReason;
	private String invoice;
	private String orderId;
	private String poNum;
	private String shipCity;
	private String shipCompany;
	private String shipCountry;
	private String shipFirstName;
	private String shipLastName;
	private String shipPhone;
	private String shipState;
	private String shipStreet;
	private String shipStreet2;
	private String shipZip;
	private String source;
	private String tax;
	private String tip;
	private String description;
	private String location;
	private String locationName;
	private String user;
	private String dataSource;
	private String cardExpiration;
	private String serverIp;
	private String clientIp;
	private String transType;
	private String discount;
	private String subtotal;
	private String amountPaid;
	private String amountChange;
	/** Result letter: A approved, D declined, E error. */
	private String response;
	private String status;
	/** Short type code: S sale, A auth only, C credit, CA cash, Z cash refund, CH check, I invoice. */
	private String type;
	private String dateTime;
	private Date date;
	private Payment cardType;
	private byte[] signatureImage;
	private TransactionType typePayment;
	private TransactionType typeResult;
	private TransactionType typeStatus;
	private boolean fromHistory;

	public Transaction() {
		refNum = "";
		amount = ZERO;
		authCode = "";
		avsResult = "";
		avsResultCode = "";
		avsStreet = "";
		avsZip = "";
		batchId = "";
		billCity = "";
		billCompany = "";
		billCountry = "";
		billFirstName = "";
		billLastName = "";
		billPhone = "";
		billState = "";
		billStreet = "";
		billStreet2 = "";
		billZip = "";
		cardFlags = "";
		cardHolder = "";
		cardLevelResult = "";
		cardNumber = "";
		custName = "";
		custEmail = "";
		custRefNum = "";
		cvvResult = "";
		cvvResultCode = "";
		errorCode = "";
		errorReason = "";
		invoice = "";
		orderId = "";
		poNum = "";
		shipCity = "";
		shipCompany = "";
		shipCountry = "";
		shipFirstName = "";
		shipLastName = "";
		shipPhone = "";
		shipState = "";
		shipStreet = "";
		shipStreet2 = "";
		shipZip = "";
		source = "";
		tax = ZERO;
		tip = ZERO;
		description = "";
		location = "";
		locationName = "";
		user = "";
		dataSource = "";
		cardExpiration = "";
		serverIp = "";
		clientIp = "";
		transType = "";
		discount = "";
		subtotal = ZERO;
		amountPaid = ZERO;
		amountChange = ZERO;
		response = "";
		status = "";
		type = "";
		dateTime = "";
		date = new Date();
		cardType = Payment.UNKNOWN;
		signatureImage = null;
		typePayment = TransactionType.UNKNOWN;
		typeResult = TransactionType.UNKNOWN;
		typeStatus = TransactionType.UNKNOWN;
		fromHistory = false;
	}

	/**
	 * Copies a transaction returned by the gateway's searchTransactions or getTransaction. The
	 * short type code is derived from the payment kind, so the queued-list filter and the
	 * receipts treat it like a locally recorded transaction.
	 */
	public Transaction(SoapTransactionObject o) {
		this();
		setTransType(o.getTransactionType());
		setDateTime(o.getDateTime());
		if (o.getDate() != null) {
			date = o.getDate();
		}
		setCardHolder(o.getAccountHolder());
		setUser(o.getUser());
		setSource(o.getSource());
		setServerIp(o.getServerIp());
		setClientIp(o.getClientIp());
		setCustName(o.getCustomerID());

		SoapTransactionDetail details = o.getDetails();
		if (details != null) {
			setAmount(toText(details.getAmount()));
			setTax(toText(details.getTax()));
			setTip(toText(details.getTip()));
			setDiscount(toText(details.getDiscount()));
			setSubtotal(toText(details.getSubtotal()));
			setInvoice(details.getInvoice());
			setPoNum(details.getPONum());
			setOrderId(details.getOrderID());
			setDescription(details.getDescription());
		}

		SoapCreditCardData card = o.getCreditCardData();
		if (card != null) {
			setCardNumber(card.getCardNumber());
			setCardExpiration(card.getCardExpiration());
			setCardType(card.getCardType());
			setAvsStreet(card.getAvsStreet());
			setAvsZip(card.getAvsZip());
		}

		SoapAddress bill = o.getBillingAddress();
		if (bill != null) {
			setBillFirstName(bill.getFirstName());
			setBillLastName(bill.getLastName());
			setBillCompany(bill.getCompany());
			setBillStreet(bill.getStreet());
			setBillStreet2(bill.getStreet2());
			setBillCity(bill.getCity());
			setBillState(bill.getState());
			setBillZip(bill.getZip());
			setBillCountry(bill.getCountry());
			setBillPhone(bill.getPhone());
			setCustEmail(bill.getEmail());
		}

		SoapAddress ship = o.getShippingAddress();
		if (ship != null) {
			setShipFirstName(ship.getFirstName());
			setShipLastName(ship.getLastName());
			setShipCompany(ship.getCompany());
			setShipStreet(ship.getStreet());
			setShipStreet2(ship.getStreet2());
			setShipCity(ship.getCity());
			setShipState(ship.getState());
			setShipZip(ship.getZip());
			setShipCountry(ship.getCountry());
			setShipPhone(ship.getPhone());
		}

		if (o.getResponse() != null) {
			saveTransactionResponse(o.getResponse());
		}
		// The item's own Status, not the one inside Response, is the transaction's status.
		setStatus(o.getStatus());

		// The object's type set was derived from the same texts; recompute it if it is missing.
		TransactionType[] set = TransactionType.getTypeSet(o.getTransactionType(),
				o.getResponse() != null ? o.getResponse().getResult() : response, o.getStatus());
		typePayment = (o.getTypePayment() != null) ? o.getTypePayment() : set[0];
		typeResult = (o.getTypeResult() != null) ? o.getTypeResult() : set[1];
		typeStatus = (o.getTypeStatus() != null) ? o.getTypeStatus() : set[2];
		type = typeCode(typePayment);
	}

	/**
	 * Copies the gateway's reply to a request into this transaction: reference number, batch,
	 * customer number, auth code, AVS and card code results, result letter, error and status.
	 */
	public void saveTransactionResponse(SoapTransactionResponse r) {
		setRefNum(String.valueOf(r.getRefNum()));
		setBatchId(String.valueOf(r.getBatchRefNum()));
		// 0 means no customer record.
		setCustRefNum(r.getCustRefNum() != 0 ? String.valueOf(r.getCustRefNum()) : "");
		setAuthCode(r.getAuthCode());
		setAvsResult(r.getAvsResult());
		setAvsResultCode(r.getAvsResultCode());
		setCvvResult(r.getCardCodeResult());
		setCvvResultCode(r.getCardCodeResultCode());
		setErrorCode(String.valueOf(r.getErrorCode()));
		setErrorReason(r.getError());
		setCardLevelResult(r.getCardLevelResult());
		setStatus(r.getStatus());
		// The result letter; fall back to the first letter of the result text.
		String code = text(r.getResultCode());
		if (code.length() == 0 && text(r.getResult()).length() > 0) {
			code = r.getResult().substring(0, 1).toUpperCase(Locale.US);
		}
		setResponse(code);
	}

	/**
	 * The result letter: "A" approved, "D" declined, "E" error. Also sets getTypeResult().
	 */
	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = text(response);
		typeResult = TransactionType.getTypeSet(null, this.response, null)[1];
	}

	/**
	 * The gateway status text or letter. Also sets getTypeStatus().
	 */
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = text(status);
		typeStatus = TransactionType.getTypeSet(null, null, this.status)[2];
	}

	/**
	 * The short type code: "S" sale, "A" auth only, "C" credit, "CA" cash, "Z" cash refund,
	 * "CH" check, "I" invoice.
	 */
	public String getType() {
		return type;
	}

	/**
	 * Sets the short type code and the matching getTypePayment(). An unrecognised code leaves the
	 * payment kind to be derived from getTransType(). When no gateway type text has been set,
	 * one is filled in for the code ("Sale", "Auth Only", "Credit", ...).
	 */
	public void setType(String type) {
		this.type = text(type);
		TransactionType payment = paymentOf(this.type);
		typePayment = (payment != null) ? payment : TransactionType.getTypeSet(transType, null, null)[0];
		if (transType.length() == 0 && payment != null) {
			transType = transTypeText(payment);
		}
	}

	/**
	 * Date and time as text, FORMAT_DATE_TIME. Text in that pattern also sets getDate().
	 */
	public String getDateTime() {
		return dateTime;
	}

	public void setDateTime(String dateTime) {
		this.dateTime = text(dateTime);
		try {
			date = new SimpleDateFormat(FORMAT_DATE_TIME, Locale.US).parse(this.dateTime);
		} catch (ParseException e) {
			// keep the previous date
		}
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = (date != null) ? date : new Date();
	}

	/**
	 * Never null; null is stored as Payment.UNKNOWN.
	 */
	public Payment getCardType() {
		return cardType;
	}

	public void setCardType(Payment cardType) {
		this.cardType = (cardType != null) ? cardType : Payment.UNKNOWN;
	}

	/**
	 * The captured signature as image bytes, or null when none was taken.
	 */
	public byte[] getSignatureImage() {
		return signatureImage;
	}

	public void setSignatureImage(byte[] signatureImage) {
		this.signatureImage = signatureImage;
	}

	public TransactionType getTypePayment() {
		return typePayment;
	}

	public void setTypePayment(TransactionType typePayment) {
		this.typePayment = (typePayment != null) ? typePayment : TransactionType.UNKNOWN;
	}

	public TransactionType getTypeResult() {
		return typeResult;
	}

	public void setTypeResult(TransactionType typeResult) {
		this.typeResult = (typeResult != null) ? typeResult : TransactionType.UNKNOWN;
	}

	public TransactionType getTypeStatus() {
		return typeStatus;
	}

	public void setTypeStatus(TransactionType typeStatus) {
		this.typeStatus = (typeStatus != null) ? typeStatus : TransactionType.UNKNOWN;
	}

	/**
	 * True when the transaction is reprinted from the history, where line items are skipped.
	 */
	public boolean fromHistory() {
		return fromHistory;
	}

	public void setFromHistory(boolean fromHistory) {
		this.fromHistory = fromHistory;
	}

	/**
	 * The billing fields as an address, with getCustEmail() as its email.
	 */
	public SoapAddress getBillingAddress() {
		SoapAddress a = new SoapAddress();
		a.setFirstName(billFirstName);
		a.setLastName(billLastName);
		a.setCompany(billCompany);
		a.setStreet(billStreet);
		a.setStreet2(billStreet2);
		a.setCity(billCity);
		a.setState(billState);
		a.setZip(billZip);
		a.setCountry(billCountry);
		a.setPhone(billPhone);
		a.setEmail(custEmail);
		return a;
	}

	/**
	 * The shipping fields as an address.
	 */
	public SoapAddress getShippingAddress() {
		SoapAddress a = new SoapAddress();
		a.setFirstName(shipFirstName);
		a.setLastName(shipLastName);
		a.setCompany(shipCompany);
		a.setStreet(shipStreet);
		a.setStreet2(shipStreet2);
		a.setCity(shipCity);
		a.setState(shipState);
		a.setZip(shipZip);
		a.setCountry(shipCountry);
		a.setPhone(shipPhone);
		return a;
	}

	/**
	 * Gateway reference number; the DB key (transId).
	 */
	public String getRefNum() {
		return refNum;
	}

	public void setRefNum(String refNum) {
		this.refNum = text(refNum);
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount(amount);
	}

	public String getAuthCode() {
		return authCode;
	}

	public void setAuthCode(String authCode) {
		this.authCode = text(authCode);
	}

	public String getAvsResult() {
		return avsResult;
	}

	public void setAvsResult(String avsResult) {
		this.avsResult = text(avsResult);
	}

	public String getAvsResultCode() {
		return avsResultCode;
	}

	public void setAvsResultCode(String avsResultCode) {
		this.avsResultCode = text(avsResultCode);
	}

	public String getAvsStreet() {
		return avsStreet;
	}

	public void setAvsStreet(String avsStreet) {
		this.avsStreet = text(avsStreet);
	}

	public String getAvsZip() {
		return avsZip;
	}

	public void setAvsZip(String avsZip) {
		this.avsZip = text(avsZip);
	}

	/**
	 * The gateway BatchRefNum of the batch holding the transaction.
	 */
	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(String batchId) {
		this.batchId = text(batchId);
	}

	public String getBillCity() {
		return billCity;
	}

	public void setBillCity(String billCity) {
		this.billCity = text(billCity);
	}

	public String getBillCompany() {
		return billCompany;
	}

	public void setBillCompany(String billCompany) {
		this.billCompany = text(billCompany);
	}

	public String getBillCountry() {
		return billCountry;
	}

	public void setBillCountry(String billCountry) {
		this.billCountry = text(billCountry);
	}

	public String getBillFirstName() {
		return billFirstName;
	}

	public void setBillFirstName(String billFirstName) {
		this.billFirstName = text(billFirstName);
	}

	public String getBillLastName() {
		return billLastName;
	}

	public void setBillLastName(String billLastName) {
		this.billLastName = text(billLastName);
	}

	public String getBillPhone() {
		return billPhone;
	}

	public void setBillPhone(String billPhone) {
		this.billPhone = text(billPhone);
	}

	public String getBillState() {
		return billState;
	}

	public void setBillState(String billState) {
		this.billState = text(billState);
	}

	public String getBillStreet() {
		return billStreet;
	}

	public void setBillStreet(String billStreet) {
		this.billStreet = text(billStreet);
	}

	public String getBillStreet2() {
		return billStreet2;
	}

	public void setBillStreet2(String billStreet2) {
		this.billStreet2 = text(billStreet2);
	}

	public String getBillZip() {
		return billZip;
	}

	public void setBillZip(String billZip) {
		this.billZip = text(billZip);
	}

	public String getCardFlags() {
		return cardFlags;
	}

	public void setCardFlags(String cardFlags) {
		this.cardFlags = text(cardFlags);
	}

	public String getCardHolder() {
		return cardHolder;
	}

	public void setCardHolder(String cardHolder) {
		this.cardHolder = text(cardHolder);
	}

	public String getCardLevelResult() {
		return cardLevelResult;
	}

	public void setCardLevelResult(String cardLevelResult) {
		this.cardLevelResult = text(cardLevelResult);
	}

	/**
	 * Masked card number, or for cash and check the sale type in capitals.
	 */
	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = text(cardNumber);
	}

	/**
	 * The gateway CustomerID (stored in column custdbCustNum).
	 */
	public String getCustName() {
		return custName;
	}

	public void setCustName(String custName) {
		this.custName = text(custName);
	}

	public String getCustEmail() {
		return custEmail;
	}

	public void setCustEmail(String custEmail) {
		this.custEmail = text(custEmail);
	}

	/**
	 * The gateway CustNum.
	 */
	public String getCustRefNum() {
		return custRefNum;
	}

	public void setCustRefNum(String custRefNum) {
		this.custRefNum = text(custRefNum);
	}

	public String getCvvResult() {
		return cvvResult;
	}

	public void setCvvResult(String cvvResult) {
		this.cvvResult = text(cvvResult);
	}

	public String getCvvResultCode() {
		return cvvResultCode;
	}

	public void setCvvResultCode(String cvvResultCode) {
		this.cvvResultCode = text(cvvResultCode);
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = text(errorCode);
	}

	public String getErrorReason() {
		return errorReason;
	}

	public void setErrorReason(String errorReason) {
		this.errorReason = text(errorReason);
	}

	public String getInvoice() {
		return invoice;
	}

	public void setInvoice(String invoice) {
		this.invoice = text(invoice);
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = text(orderId);
	}

	public String getPoNum() {
		return poNum;
	}

	public void setPoNum(String poNum) {
		this.poNum = text(poNum);
	}

	public String getShipCity() {
		return shipCity;
	}

	public void setShipCity(String shipCity) {
		this.shipCity = text(shipCity);
	}

	public String getShipCompany() {
		return shipCompany;
	}

	public void setShipCompany(String shipCompany) {
		this.shipCompany = text(shipCompany);
	}

	public String getShipCountry() {
		return shipCountry;
	}

	public void setShipCountry(String shipCountry) {
		this.shipCountry = text(shipCountry);
	}

	public String getShipFirstName() {
		return shipFirstName;
	}

	public void setShipFirstName(String shipFirstName) {
		this.shipFirstName = text(shipFirstName);
	}

	public String getShipLastName() {
		return shipLastName;
	}

	public void setShipLastName(String shipLastName) {
		this.shipLastName = text(shipLastName);
	}

	public String getShipPhone() {
		return shipPhone;
	}

	public void setShipPhone(String shipPhone) {
		this.shipPhone = text(shipPhone);
	}

	public String getShipState() {
		return shipState;
	}

	public void setShipState(String shipState) {
		this.shipState = text(shipState);
	}

	public String getShipStreet() {
		return shipStreet;
	}

	public void setShipStreet(String shipStreet) {
		this.shipStreet = text(shipStreet);
	}

	public String getShipStreet2() {
		return shipStreet2;
	}

	public void setShipStreet2(String shipStreet2) {
		this.shipStreet2 = text(shipStreet2);
	}

	public String getShipZip() {
		return shipZip;
	}

	public void setShipZip(String shipZip) {
		this.shipZip = text(shipZip);
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = text(source);
	}

	public String getTax() {
		return tax;
	}

	public void setTax(String tax) {
		this.tax = amount(tax);
	}

	public String getTip() {
		return tip;
	}

	public void setTip(String tip) {
		this.tip = amount(tip);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = text(description);
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = text(location);
	}

	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = text(locationName);
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = text(user);
	}

	public String getDataSource() {
		return dataSource;
	}

	public void setDataSource(String dataSource) {
		this.dataSource = text(dataSource);
	}

	public String getCardExpiration() {
		return cardExpiration;
	}

	public void setCardExpiration(String cardExpiration) {
		this.cardExpiration = text(cardExpiration);
	}

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = text(serverIp);
	}

	public String getClientIp() {
		return clientIp;
	}

	public void setClientIp(String clientIp) {
		this.clientIp = text(clientIp);
	}

	/**
	 * Gateway TransactionType text, such as "Sale", "Credit" or "Auth Only".
	 */
	public String getTransType() {
		return transType;
	}

	public void setTransType(String transType) {
		this.transType = text(transType);
	}

	/**
	 * Not stored in the database.
	 */
	public String getDiscount() {
		return discount;
	}

	public void setDiscount(String discount) {
		this.discount = amount(discount);
	}

	/**
	 * Not stored in the database.
	 */
	public String getSubtotal() {
		return subtotal;
	}

	public void setSubtotal(String subtotal) {
		this.subtotal = amount(subtotal);
	}

	/**
	 * Cash handed over; not stored in the database.
	 */
	public String getAmountPaid() {
		return amountPaid;
	}

	public void setAmountPaid(String amountPaid) {
		this.amountPaid = amount(amountPaid);
	}

	/**
	 * Change given back; not stored in the database.
	 */
	public String getAmountChange() {
		return amountChange;
	}

	public void setAmountChange(String amountChange) {
		this.amountChange = amount(amountChange);
	}

	/** Payment kind for a short type code, or null for an unknown code. */
	private static TransactionType paymentOf(String code) {
		if (code.equals("S")) return TransactionType.SALE;
		if (code.equals("A")) return TransactionType.AUTH;
		if (code.equals("C")) return TransactionType.CREDIT;
		if (code.equals("CA")) return TransactionType.CASH;
		if (code.equals("Z")) return TransactionType.CASH_REFUND;
		if (code.equals("CH")) return TransactionType.CHECK;
		if (code.equals("I")) return TransactionType.INVOICE;
		return null;
	}

	/** Short type code for a payment kind; anything that is not a payment kind counts as a sale. */
	private static String typeCode(TransactionType payment) {
		switch (payment) {
			case AUTH:			return "A";
			case CREDIT:		return "C";
			case CASH:			return "CA";
			case CASH_REFUND:	return "Z";
			case CHECK:			return "CH";
			case INVOICE:		return "I";
			default:			return "S";
		}
	}

	/** Gateway-style TransactionType text for a payment kind. */
	private static String transTypeText(TransactionType payment) {
		switch (payment) {
			case AUTH:			return "Auth Only";
			case CREDIT:		return "Credit";
			case CASH:			return "Cash Sale";
			case CASH_REFUND:	return "Cash Refund";
			case CHECK:			return "Check";
			case INVOICE:		return "Invoice";
			default:			return "Sale";
		}
	}

	private static String toText(Object amount) {
		return (amount != null) ? amount.toString() : ZERO;
	}

	/** Null becomes "". */
	private static String text(String value) {
		return (value != null) ? value : "";
	}

	/** Null becomes "0.00". */
	private static String amount(String value) {
		return (value != null) ? value : ZERO;
	}
}
