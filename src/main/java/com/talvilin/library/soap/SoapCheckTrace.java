/*
 * Holds a check's trace values as raw strings. They are read from like-named child tags of a DOM
 * node through parseTag, which is the only way the shown code creates an instance.
 */
package com.talvilin.library.soap;

import java.io.Serializable;

import org.w3c.dom.Node;

public class SoapCheckTrace  extends SoapObject implements Serializable{
	
    /**
     * Fixed so that serialized traces stay compatible across builds.
     */
    private static final long serialVersionUID = -4324901294753329478L;
    private String TrackingNum;
	private String Effective;
	private String Processed;
	private String Settled;
	private String Returned;
	private String BankNote;
	
	public String getTrackingNum() {
		return TrackingNum;
	}
	public void setTrackingNum(String trackingNum) {
		TrackingNum = trackingNum;
	}
	public String getEffective() {
		return Effective;
	}
	public void setEffective(String effective) {
		Effective = effective;
	}
	public String getProcessed() {
		return Processed;
	}
	public void setProcessed(String processed) {
		Processed = processed;
	}
	public String getSettled() {
		return Settled;
	}
	public void setSettled(String settled) {
		Settled = settled;
	}
	public String getReturned() {
		return Returned;
	}
	public void setReturned(String returned) {
		Returned = returned;
	}
	public String getBankNote() {
		return BankNote;
	}
	public void setBankNote(String bankNote) {
		BankNote = bankNote;
	}
	
	/**
	 * Every field is copied as text with no parsing, so date-like values such as Settled keep
	 * whatever format the reply uses.
	 */
	public SoapCheckTrace(Node nItem){
		TrackingNum = parseTag("TrackingNum", nItem);
		Effective = parseTag("Effective", nItem);
		Processed = parseTag("Processed", nItem);
		Settled = parseTag("Settled", nItem);
		Returned = parseTag("Returned", nItem);
		BankNote = parseTag("BankNote", nItem);
	}
}
