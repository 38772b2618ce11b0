/*
 * Holds one batch's status as parsed from a DOM node. Counts become ints, the open, close and
 * schedule values stay raw strings, and the four totals become CurrencyAmount objects set to
 * precision 2.
 */
package com.talvilin.library.soap;

import com.talvilin.library.classes.CurrencyAmount;

import org.w3c.dom.Node;

public class SoapBatchStatus extends SoapObject{
	
	private int BatchRefNum;
	private int BatchSequence;
	private String Status;
	private String Opened;
	private String Closed;
	private String Scheduled;
	private int TransactionCount;
	private int SalesCount;
	private int CreditsCount;
	private int VoidsCount;
	private CurrencyAmount SalesAmount;
	private CurrencyAmount CreditsAmount;
	private CurrencyAmount NetAmount;
	private CurrencyAmount VoidsAmount;
	
	public int getBatchRefNum() {
		return BatchRefNum;
	}
	public void setBatchRefNum(int batchRefNum) {
		BatchRefNum = batchRefNum;
	}
	public int getBatchSequence() {
		return BatchSequence;
	}
	public void setBatchSequence(int batchSequence) {
		BatchSequence = batchSequence;
	}
	public String getStatus() {
		return Status;
	}
	public void setStatus(String status) {
		Status = status;
	}
	public String getOpened() {
		return Opened;
	}
	public void setOpened(String opened) {
		Opened = opened;
	}
	public String getClosed() {
		return Closed;
	}
	public void setClosed(String closed) {
		Closed = closed;
	}
	public String getScheduled() {
		return Scheduled;
	}
	public void setScheduled(String scheduled) {
		Scheduled = scheduled;
	}
	public int getTransactionCount() {
		return TransactionCount;
	}
	public void setTransactionCount(int transactionCount) {
		TransactionCount = transactionCount;
	}
	public int getSalesCount() {
		return SalesCount;
	}
	public void setSalesCount(int salesCount) {
		SalesCount = salesCount;
	}
	public int getCreditsCount() {
		return CreditsCount;
	}
	public void setCreditsCount(int creditsCount) {
		CreditsCount = creditsCount;
	}
	public int getVoidsCount() {
		return VoidsCount;
	}
	public void setVoidsCount(int voidsCount) {
		VoidsCount = voidsCount;
	}
	public CurrencyAmount getSalesAmount() {
		return SalesAmount;
	}
	public void setSalesAmount(CurrencyAmount salesAmount) {
		SalesAmount = salesAmount;
	}
	public CurrencyAmount getCreditsAmount() {
		return CreditsAmount;
	}
	public void setCreditsAmount(CurrencyAmount creditsAmount) {
		CreditsAmount = creditsAmount;
	}
	public CurrencyAmount getNetAmount() {
		return NetAmount;
	}
	public void setNetAmount(CurrencyAmount netAmount) {
		NetAmount = netAmount;
	}
	public CurrencyAmount getVoidsAmount() {
		return VoidsAmount;
	}
	public void setVoidsAmount(CurrencyAmount voidsAmount) {
		VoidsAmount = voidsAmount;
	}
	
	/**
	 * Each field comes from a child tag of xmlNode through parseTag. Any of the six integer tags
	 * whose text is not a decimal integer makes Integer.parseInt throw, which aborts construction.
	 */
	public SoapBatchStatus(Node xmlNode){
		BatchRefNum = Integer.parseInt(parseTag("BatchRefNum", xmlNode));
		// This field is read from a tag named Sequence, not BatchSequence.
		BatchSequence = Integer.parseInt(parseTag("Sequence", xmlNode));
		// Status and the three date-like values are kept as the exact text parseTag returns,
		// without conversion.
		Status = parseTag("Status", xmlNode);
		Opened = parseTag("Opened", xmlNode);
		Closed = parseTag("Closed", xmlNode);
		Scheduled = parseTag("Scheduled", xmlNode);
		TransactionCount = Integer.parseInt(parseTag("TransactionCount", xmlNode));
		SalesCount = Integer.parseInt(parseTag("SalesCount", xmlNode));
		CreditsCount = Integer.parseInt(parseTag("CreditsCount", xmlNode));
		VoidsCount = Integer.parseInt(parseTag("VoidsCount", xmlNode));
		// Precision is set immediately after each amount is built, so all four amounts leave the
		// constructor at precision 2.
		SalesAmount = new CurrencyAmount(parseTag("SalesAmount", xmlNode));
		SalesAmount.setPrecision(2);
		CreditsAmount = new CurrencyAmount(parseTag("CreditsAmount", xmlNode));
		CreditsAmount.setPrecision(2);
		NetAmount = new CurrencyAmount(parseTag("NetAmount", xmlNode));
		NetAmount.setPrecision(2);
		VoidsAmount = new CurrencyAmount(parseTag("VoidsAmount", xmlNode));
		VoidsAmount.setPrecision(2);
	}
}
