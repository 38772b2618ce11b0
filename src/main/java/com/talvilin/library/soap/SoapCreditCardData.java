/*
 * Holds one credit card's payment fields, either read from a DOM node with one child tag per field
 * through the inherited parseTag, or left at empty strings, false and zero by the no-argument
 * constructor and then set one at a time. The card type is mapped through Payment.getPayment, two
 * tags become booleans, one becomes an int with a fallback, and the card number is lowercased; the
 * other fields keep the tag text as it is. Because the class is Serializable, all of these fields
 * take part in its serialized form.
 */
package com.talvilin.library.soap;

import com.talvilin.library.enums.Payment;

import java.io.Serializable;
import java.util.Locale;

import org.w3c.dom.Node;

public class SoapCreditCardData extends SoapObject implements Serializable {



	/**
	 * Kept fixed so serialized instances stay readable after recompiling, as long as the fields
	 * stay compatible; change it only when the field layout changes incompatibly.
	 */
	private static final long serialVersionUID = 8098907566999176590L;

	private Payment	CardType;
	private String CardNumber;
	private String CardExpiration;
	private String CardCode;
	private String AvsStreet;
	private String AvsZip;
	private boolean CardPresent;
	private String MagStripe;
	private String DUKPT;
	private String Signature;
	private String TermType;
	private String MagSupport;
	private String XID;
	private String CAVV;
	private int ECI;
	private boolean InternalCardAuth;
	private String Pares;

	/**
	 * A fresh object holds no null strings, so getters return empty text until a setter passes
	 * something else; the type starts as Payment.UNKNOWN.
	 */
	public SoapCreditCardData () {
		CardType = Payment.UNKNOWN;
		CardNumber = "";
		CardExpiration = "";
		CardCode  = "";
		AvsStreet  = "";
		AvsZip = "";
		CardPresent = false;
		MagStripe  = "";
		DUKPT  = "";
		Signature  = "";
		TermType = ""  ;;
		MagSupport  = "";
		XID  = "" ;
		CAVV = ""  ;
		ECI  = 0;
		InternalCardAuth = false;
		Pares = "";
	}


	public SoapCreditCardData(Node node) {

		CardType = Payment.getPayment(parseTag("CardType", node));
		// Locale.US keeps the lowercasing independent of the device locale; digits are unchanged,
		// so only letters in the number are affected.
		CardNumber = parseTag("CardNumber", node).toLowerCase(Locale.US);
		CardExpiration = parseTag("CardExpiration", node);
		CardCode = parseTag("CardCode", node);
		AvsStreet = parseTag("AvsStreet", node);
		AvsZip	 = parseTag("AvsZip", node);
		// Only the exact text Yes gives true; yes, true or an empty tag all give false.
		// InternalCardAuth below follows the same rule.
		CardPresent = parseTag("CardPresent", node).equals("Yes");
		MagStripe	 = parseTag("MagStripe", node);
		DUKPT = parseTag("DUKPT", node);
		Signature = parseTag("Signature", node);
		TermType = parseTag("TermType", node);
		MagSupport = parseTag("MagSupport", node);
		XID	 = parseTag("XID", node);
		CAVV = parseTag("CAVV", node);
		// A non-numeric ECI such as 05a falls back to 0, while 05 gives 5; the catch keeps one bad
		// tag from failing the whole card.
		try {
			ECI	 = Integer.parseInt(parseTag("ECI", node));
		} catch (NumberFormatException e) {
			ECI = 0;
		}

		InternalCardAuth = parseTag("InternalCardAuth", node).equals("Yes");
		Pares  = parseTag("Pares", node);

	}


	public Payment getCardType() {
		return CardType;
	}

	public void setCardType(Payment cardType) {
		CardType = cardType;
	}

	public String getCardNumber() {
		return CardNumber;
	}

	public void setCardNumber(String cardNumber) {
		CardNumber = cardNumber;
	}

	public String getCardExpiration() {
		return CardExpiration;
	}

	public void setCardExpiration(String cardExpiration) {
		CardExpiration = cardExpiration;
	}

	public String getCardCode() {
		return CardCode;
	}

	public void setCardCode(String cardCode) {
		CardCode = cardCode;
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

	public boolean isCardPresent() {
		return CardPresent;
	}

	public void setCardPresent(boolean cardPresent) {
		CardPresent = cardPresent;
	}

	public String getMagStripe() {
		return MagStripe;
	}

	public void setMagStripe(String magStripe) {
		MagStripe = magStripe;
	}

	public String getDUKPT() {
		return DUKPT;
	}

	public void setDUKPT(String dUKPT) {
		DUKPT = dUKPT;
	}

	public String getSignature() {
		return Signature;
	}

	public void setSignature(String signature) {
		Signature = signature;
	}

	public String getTermType() {
		return TermType;
	}

	public void setTermType(String termType) {
		TermType = termType;
	}

	public String getMagSupport() {
		return MagSupport;
	}

	public void setMagSupport(String magSupport) {
		MagSupport = magSupport;
	}

	public String getXID() {
		return XID;
	}

	public void setXID(String xID) {
		XID = xID;
	}

	public String getCAVV() {
		return CAVV;
	}

	public void setCAVV(String cAVV) {
		CAVV = cAVV;
	}

	public int getECI() {
		return ECI;
	}

	public void setECI(int eCI) {
		ECI = eCI;
	}

	public boolean isInternalCardAuth() {
		return InternalCardAuth;
	}

	public void setInternalCardAuth(boolean internalCardAuth) {
		InternalCardAuth = internalCardAuth;
	}

	public String getPares() {
		return Pares;
	}

	public void setPares(String pares) {
		Pares = pares;
	}



}
