/*
 * Holds the data of a transaction being prepared, as a serializable bean of mostly string fields.
 * Its getters and setters store and return values directly, with no checks. It can start blank,
 * with zero amounts and empty strings, or be seeded from an existing Transaction so a follow-up
 * operation reuses its card, amount and reference data. Amounts other than the total and tip are
 * kept as text such as "0.00".
 */
package com.talvilin.library.classes;

import com.talvilin.library.enums.Payment;
import com.talvilin.library.enums.TransactionType;
import com.talvilin.library.struct.Transaction;

import java.io.Serializable;

public class PendingTransaction implements Serializable {

    /**
     * Java serialization compares this ID when reading objects back; changing it makes earlier
     * serialized instances fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 2651266709130130567L;
    /**
     * The default constructor doesn't set this, so it stays null until setDiscount is called.
     */
    private String discount;
    private String authCode;
    private String subtotal;
    private String tax;
    private String description;
    private String invoice;
    private String ponum;
    private String cardNumber;
    private String cardExpire;
    private String cvv;
    private String cardHolder;
    private String avsStreet;
    private String avsZip;
    private String magSwipe;
    private Payment cardType;
    /**
     * The default constructor sets the total to 0.00, while tipAmount starts as null.
     */
    private CurrencyAmount totalamount;
    private CurrencyAmount tipAmount;

    private String command;
    private String currentLocation;
    private String currentLocationName;
    private String currentLocationLat;
    private String currentLocationLon;

    /**
     * Reference number of the transaction this one derives from. The copying constructor fills it
     * from getRefNum, and it is exposed as getOriginalTransRefNum.
     */
    private String origTransID;

    private TransactionType transType;

    /**
     * Every string field except discount becomes an empty string or "0.00", the card type becomes
     * UNKNOWN and the total becomes 0.00. discount, tipAmount and transType remain null.
     */
    public PendingTransaction() {
        authCode = "";
        subtotal = "0.00";
        tax = "0.00";
        description = "";
        invoice = "";
        ponum = "";
        cardNumber = "";
        cardExpire = "";
        cvv = "";
        cardHolder = "";
        avsStreet = "";
        avsZip = "";
        magSwipe = "";
        command = "";
        currentLocation = "";
        currentLocationName = "";
        currentLocationLat = "";
        currentLocationLon = "";
        origTransID = "";
        cardType = Payment.UNKNOWN;
        totalamount = new CurrencyAmount("0.00");
    }

    /**
     * Unlike the no-argument constructor, this one applies no defaults. With a null transaction
     * every field stays null. Fields the transaction does not supply, such as command, magSwipe,
     * tipAmount, transType and the location fields, stay null as well.
     */
    public PendingTransaction(Transaction originalTransaction) {
        if (originalTransaction != null) {
            setAuthCode(originalTransaction.getAuthCode());
            setAvsStreet(originalTransaction.getAvsStreet());
            setAvsZip(originalTransaction.getAvsZip());
            setCardExpire(originalTransaction.getCardExpiration());
            setCardHolder(originalTransaction.getCardHolder());
            if( originalTransaction.getCardNumber() != null) {
                setCardNumber(originalTransaction.getCardNumber());
            }
            setCardType(originalTransaction.getCardType());
            // The transaction's CVV result is what gets stored in the cvv field.
            setCvv(originalTransaction.getCvvResult());
            setDescription(originalTransaction.getDescription());
            setDiscount(originalTransaction.getDiscount());
            // The source's reference number becomes the original reference of this pending
            // transaction.
            setOriginalTransRefNum(originalTransaction.getRefNum());
            setPonum(originalTransaction.getPoNum());
            setSubtotal(originalTransaction.getSubtotal());
            setTax(originalTransaction.getTax());
            setDescription(originalTransaction.getDescription());
            setAvsStreet(originalTransaction.getAvsStreet());
            setAvsZip(originalTransaction.getAvsZip());
            setInvoice(originalTransaction.getInvoice());
            // The amount is wrapped in a new CurrencyAmount built from the transaction's amount.
            setTotalAmount(new CurrencyAmount(originalTransaction.getAmount()));
        }
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String value) {
        authCode = value;
    }

    public String getSubtotal() {
        return subtotal;
    }

    public void setSubtotal(String value) {
        subtotal = value;
    }

    public String getTax() {
        return tax;
    }

    public void setTax(String value) {
        tax = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        description = value;
    }

    public String getInvoice() {
        return invoice;
    }

    public void setInvoice(String value) {
        invoice = value;
    }

    public String getPonum() {
        return ponum;
    }

    public void setPonum(String value) {
        ponum = value;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String value) {
        cardNumber = value;
    }

    public String getCardExpire() {
        return cardExpire;
    }

    public void setCardExpire(String value) {
        cardExpire = value;
    }

    public String getCvv() {
        return cvv;
    }

    public void setCvv(String value) {
        cvv = value;
    }

    public String getCardHolder() {
        return cardHolder;
    }

    public void setCardHolder(String value) {
        cardHolder = value;
    }

    public String getAvsStreet() {
        return avsStreet;
    }

    public void setAvsStreet(String value) {
        avsStreet = value;
    }

    public String getAvsZip() {
        return avsZip;
    }

    public void setAvsZip(String value) {
        avsZip = value;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String value) {
        command = value;
    }

    public String getCurrentLocation() {
        return currentLocation;
    }

    public void setCurrentLocation(String value) {
        currentLocation = value;
    }

    public String getCurrentLocationName() {
        return currentLocationName;
    }

    public void setCurrentLocationName(String value) {
        currentLocationName = value;
    }

    public String getCurrentLocationLat() {
        return currentLocationLat;
    }

    public void setCurrentLocationLat(String value) {
        currentLocationLat = value;
    }

    public String getCurrentLocationLon() {
        return currentLocationLon;
    }

    public void setCurrentLocationLon(String value) {
        currentLocationLon = value;
    }

    /**
     * Reads origTransID; the accessor name differs from the field name.
     */
    public String getOriginalTransRefNum() {
        return origTransID;
    }

    public void setOriginalTransRefNum(String value) {
        origTransID = value;
    }

    public Payment getCardType() {
        return cardType;
    }

    public void setCardType(Payment value) {
        cardType = value;
    }

    public CurrencyAmount getTotalAmount() {
        return totalamount;
    }

    public void setTotalAmount(CurrencyAmount value) {
        totalamount = value;
    }

    public String getMagSwipe() {
        return magSwipe;
    }

    public void setMagSwipe(String value) {
        magSwipe = value;
    }

	public void setDiscount(String value) {
		discount = value;
	}

	public String getDiscount() {
		return discount;
	}

	public void setTipAmount(CurrencyAmount tipAmount) {
		this.tipAmount = tipAmount;
	}

	public CurrencyAmount getTipAmount() {
		return tipAmount;
	}
	
	public void setTransType(TransactionType transType) {
		this.transType = transType;
	}

	public TransactionType getTransType() {
		return transType;
	}
}
