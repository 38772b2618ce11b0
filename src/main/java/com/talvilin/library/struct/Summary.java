/*
 * Keeps running totals of sales, refunds, tips and voids for one date, each stored as a decimal
 * string that every add rebuilds through CurrencyAmount. Sales and refunds bump their own counts
 * and move the single totalAmount up or down, so it holds the net; tips and voids have separate
 * totals that never touch it.
 */
package com.talvilin.library.struct;

import com.talvilin.library.classes.CurrencyAmount;

public class Summary {

	public final static String FORMAT_DATE = "MMddyy";

	private String date;
	private String totalAmount;
	private String totalVoids;
	private String totalTips;

	private int refundCount;
	private int saleCount;

	public Summary() {
		date = "";
		totalAmount = "0.00";
		totalVoids = "0.00";
		totalTips = "0.00";

		refundCount = 0;
		saleCount = 0;
	}

	public Summary(String date) {
		this.date = date;
		totalAmount = "0.00";
		totalVoids = "0.00";
		totalTips = "0.00";

		refundCount = 0;
		saleCount = 0;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public int getRefundCount() {
		return refundCount;
	}

	public void setRefundCount(int refundCount) {
		this.refundCount = refundCount;
	}

	public int getSaleCount() {
		return saleCount;
	}

	public void setSaleCount(int saleCount) {
		this.saleCount = saleCount;
	}

	public String getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(String totalAmount) {
		this.totalAmount = totalAmount;
	}

	public void addSale(CurrencyAmount amt) {
		saleCount++;
		totalAmount = new CurrencyAmount(totalAmount).add(amt).toString();
	}

	public void addRefund(CurrencyAmount amt) {
		refundCount++;
		// Refunds subtract from the total that sales add to, so after a 5.25 sale and a 2.00
		// refund totalAmount holds the net 3.25.
		totalAmount = new CurrencyAmount(totalAmount).subtract(amt).toString();
	}

	public void addTip(CurrencyAmount amt) {
		totalTips = new CurrencyAmount(totalTips).add(amt).toString();
	}

	public String getTipAmount() {
		return totalTips;
	}

	public void setTipAmount(String totalTips) {
		this.totalTips = totalTips;
	}

	public void addVoid(CurrencyAmount amt) {
		totalVoids = new CurrencyAmount(totalVoids).add(amt).toString();
	}

	public String getVoidAmount() {
		return totalVoids;
	}

	public void setVoidAmount(String str) {
		// Calling toString on the argument means a null here throws instead of being stored.
		totalVoids = str.toString();
	}
}
