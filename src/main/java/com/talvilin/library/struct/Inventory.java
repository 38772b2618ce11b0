/*
 * Records one product's stock at one location as text (quantity on hand, quantity on order and an
 * availability date) and orders records by location, so sorting a list groups them by place.
 */
package com.talvilin.library.struct;

public class Inventory implements Comparable<Inventory> {

	private String productRefNum;
	private String location;
	private String qtyOnHand;
	private String qtyOnOrder;
	private String dateAvailable;

	public Inventory() {
		productRefNum = "";
		location = "";
		qtyOnHand = "";
		qtyOnOrder = "";
		dateAvailable = "";
	}

	/**
	 * Leaves qtyOnOrder and dateAvailable as empty strings, the same defaults the no-argument
	 * constructor uses.
	 */
	public Inventory(String productRefNum, String location, String qtyOnHand) {
		this.productRefNum = productRefNum;
		this.location = location;
		this.qtyOnHand = qtyOnHand;
		this.qtyOnOrder = "";
		this.dateAvailable = "";
	}

	public Inventory(String productRefNum, String location, String qtyOnHand,
			String qtyOnOrder, String dateAvailable) {
		this.productRefNum = productRefNum;
		this.location = location;
		this.qtyOnHand = qtyOnHand;
		this.qtyOnOrder = qtyOnOrder;
		this.dateAvailable = dateAvailable;
	}

	public String getProductRefNum() {
		return productRefNum;
	}

	public void setProductRefNum(String productRefNum) {
		this.productRefNum = productRefNum;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getQtyOnHand() {
		return qtyOnHand;
	}

	public void setQtyOnHand(String qtyOnHand) {
		this.qtyOnHand = qtyOnHand;
	}

	public String getQtyOnOrder() {
		return qtyOnOrder;
	}

	public void setQtyOnOrder(String qtyOnOrder) {
		this.qtyOnOrder = qtyOnOrder;
	}

	public String getDateAvailable() {
		return dateAvailable;
	}

	public void setDateAvailable(String dateAvailable) {
		this.dateAvailable = dateAvailable;
	}

	/**
	 * Compares only the location strings, lexicographically and case-sensitively, so entries for
	 * different products at one location compare as 0 and "A10" sorts before "A2"; a null location
	 * on either side throws NullPointerException.
	 */
	@Override
	public int compareTo(Inventory i) {
		return location.compareTo(i.getLocation());
	}

}
