/*
 * Holds the figures for one batch as plain text fields: a reference number, open, close and
 * scheduled values, sales, credit and void counts and amounts, a net amount, a sequence, a status
 * and a transaction count. Nothing here parses, adds up or checks these values, so nothing ties
 * netAmount to the sales, credit and void amounts. Callers fill a batch through the full
 * constructor or field by field through the setters, and read the values back unchanged.
 */
package com.talvilin.library.struct;

public class Batch {

	private String refNum;
	private String closed;
	private String creditsAmount;
	private String creditsCount;
	private String netAmount;
	private String opened;
	private String salesAmount;
	private String salesCount;
	private String scheduled;
	private String sequence;
	private String status;
	private String transactionCount;
	private String voidsAmount;
	private String voidsCount;

	/**
	 * Starts every field as an empty string rather than null, so the getters return non-null text
	 * until a setter stores null.
	 */
	public Batch() {
		refNum = "";
		closed = "";
		creditsAmount = "";
		creditsCount = "";
		netAmount = "";
		opened = "";
		salesAmount = "";
		salesCount = "";
		scheduled = "";
		sequence = "";
		status = "";
		transactionCount = "";
		voidsAmount = "";
		voidsCount = "";
	}

	/**
	 * Assigns the fourteen arguments straight to the fields without checks; because every
	 * parameter is a String, swapping two arguments still compiles, so callers must follow this
	 * exact order, which after refNum runs alphabetically from closed to voidsCount, and null
	 * arguments are stored as null.
	 */
	public Batch(String refNum, String closed, String creditsAmount,
			String creditsCount, String netAmount, String opened,
			String salesAmount, String salesCount, String scheduled,
			String sequence, String status, String transactionCount,
			String voidsAmount, String voidsCount) {
		this.refNum = refNum;
		this.closed = closed;
		this.creditsAmount = creditsAmount;
		this.creditsCount = creditsCount;
		this.netAmount = netAmount;
		this.opened = opened;
		this.salesAmount = salesAmount;
		this.salesCount = salesCount;
		this.scheduled = scheduled;
		this.sequence = sequence;
		this.status = status;
		this.transactionCount = transactionCount;
		this.voidsAmount = voidsAmount;
		this.voidsCount = voidsCount;
	}

	public String getRefNum() {
		return refNum;
	}

	public void setRefNum(String refNum) {
		this.refNum = refNum;
	}

	public String getClosed() {
		return closed;
	}

	public void setClosed(String closed) {
		this.closed = closed;
	}

	public String getCreditsAmount() {
		return creditsAmount;
	}

	public void setCreditsAmount(String creditsAmount) {
		this.creditsAmount = creditsAmount;
	}

	public String getCreditsCount() {
		return creditsCount;
	}

	public void setCreditsCount(String creditsCount) {
		this.creditsCount = creditsCount;
	}

	public String getNetAmount() {
		return netAmount;
	}

	public void setNetAmount(String netAmount) {
		this.netAmount = netAmount;
	}

	public String getOpened() {
		return opened;
	}

	public void setOpened(String opened) {
		this.opened = opened;
	}

	public String getSalesAmount() {
		return salesAmount;
	}

	public void setSalesAmount(String salesAmount) {
		this.salesAmount = salesAmount;
	}

	public String getSalesCount() {
		return salesCount;
	}

	public void setSalesCount(String salesCount) {
		this.salesCount = salesCount;
	}

	public String getScheduled() {
		return scheduled;
	}

	public void setScheduled(String scheduled) {
		this.scheduled = scheduled;
	}

	public String getSequence() {
		return sequence;
	}

	public void setSequence(String sequence) {
		this.sequence = sequence;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTransactionCount() {
		return transactionCount;
	}

	public void setTransactionCount(String transactionCount) {
		this.transactionCount = transactionCount;
	}

	public String getVoidsAmount() {
		return voidsAmount;
	}

	public void setVoidsAmount(String voidsAmount) {
		this.voidsAmount = voidsAmount;
	}

	public String getVoidsCount() {
		return voidsCount;
	}

	public void setVoidsCount(String voidsCount) {
		this.voidsCount = voidsCount;
	}

}
