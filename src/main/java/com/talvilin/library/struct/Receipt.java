package com.talvilin.library.struct;

/**
 * A gateway receipt template as kept in the Receipt table, keyed by its ref num. Not to be
 * confused with classes.Receipt, which prints receipts.
 */
public class Receipt {

	private String refNum;
	private String name;
	private String subject;
	private String target;

	/**
	 * All fields start as "". The DAO refuses to store a receipt whose refNum is still empty.
	 */
	public Receipt() {
		refNum = "";
		name = "";
		subject = "";
		target = "";
	}

	public String getRefNum() {
		return refNum;
	}

	public void setRefNum(String refNum) {
		this.refNum = refNum;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * Where the template is sent, such as "email".
	 */
	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}
}
