/*
 * Holds one payment against an order: text amounts, card details, a Payment card type, a payment
 * date string and a refund flag. There is only a no-argument constructor, so instances are filled
 * through setters. Several accessors are named differently from their fields, and nothing here
 * checks that the paid, cost and change amounts agree.
 */
package com.talvilin.library.struct;

import com.talvilin.library.enums.Payment;

import java.io.Serializable;

public class OrderPayment implements Serializable {
	
    /**
     * A SimpleDateFormat-style pattern of fourteen digits with no separators: a four-digit year,
     * then two digits each for month, day, hour on a 24-hour clock, minute and second.
     */
    public static final String FORMAT_DATE_TIME = "yyyyMMddHHmmss";

	/**
	 * Fixed explicitly so that serialized instances stay readable after the class is recompiled,
	 * as long as the fields remain compatible.
	 */
	private static final long serialVersionUID = -6178158903146004379L;

	private String orderId;
	private String transRefNum;
	private String amountCost;
	private String amountPaid;
	private String amountChange;
	private String availableRefund;
	private String paymentType;
	private String authCode;
	private String cardHolder;
	private String cardNumMasked;
	private String cardExpiration;
	private Payment cardType;
	private String paymentDate;
	private boolean isRefund;

	/**
	 * Amounts start as "0.00" and the card type as Payment.UNKNOWN, so a fresh instance reads as
	 * an empty, non-refund payment instead of holding nulls.
	 */
	public OrderPayment() {
		orderId = "";
		transRefNum = "";
		amountCost = "0.00";
		amountPaid = "0.00";
		amountChange = "0.00";
		availableRefund = "0.00";
		paymentType = "";
		authCode = "";
		cardHolder = "";
		cardNumMasked = "";
		cardExpiration = "";
		cardType = Payment.UNKNOWN;
		paymentDate = "";
		isRefund = false;
	}

	public String getTransRefNum() {
		return transRefNum;
	}

	public void setTransRefNum(String transRefNum) {
		this.transRefNum = transRefNum;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	/**
	 * Accessor pairs map to differently named fields: cost to amountCost, change to amountChange,
	 * paid to amountPaid (the setter's parameter is cashTendered) and available refund to
	 * availableRefund.
	 */
	public String getCostAmount() {
		return amountCost;
	}

	public void setCostAmount(String cost) {
		this.amountCost = cost;
	}

	public String getAuthCode() {
		return authCode;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	public String getCardNumMasked() {
		return cardNumMasked;
	}

	public void setCardNumMasked(String cardNumMasked) {
		this.cardNumMasked = cardNumMasked;
	}

	public Payment getCardType() {
		return cardType;
	}

	public void setCardType(Payment cardType) {
		this.cardType = cardType;
	}

	public String getChangeAmount() {
		return amountChange;
	}

	public void setChangeAmount(String changeAmount) {
		this.amountChange = changeAmount;
	}

	public String getPaymentDate() {
		return paymentDate;
	}

	public void setPaymentDate(String paymentDate) {
		this.paymentDate = paymentDate;
	}

	public String getPaymentType() {
		return paymentType;
	}

	public void setPaymentType(String paymentType) {
		this.paymentType = paymentType;
	}

	public String getPaidAmount() {
		return amountPaid;
	}

	public void setPaidAmount(String cashTendered) {
		this.amountPaid = cashTendered;
	}

	public boolean isRefund() {
		return isRefund;
	}

	public void setRefund(boolean isRefund) {
		this.isRefund = isRefund;
	}

	public String getAvailableRefundAmount() {
		return availableRefund;
	}

	public void setAvailableRefundAmount(String availableRefund) {
		this.availableRefund = availableRefund;
	}

	public String getCardExpiration() {
		return cardExpiration;
	}

	public void setCardExpiration(String cardExpiration) {
		this.cardExpiration = cardExpiration;
	}

	public String getCardHolder() {
		return cardHolder;
	}

	public void setCardHolder(String cardHolder) {
		this.cardHolder = cardHolder;
	}
}
