/*
 * Holds one order in memory: twenty custom key/value slots in two parallel arrays, an order type,
 * a discount kind with its value, and string fields for the billing address, shipping address,
 * dates, tax and totals. Setters store values as given, with no checks and no links between
 * fields. Nothing here computes totals, taxes or discounts; the amounts stay text for other code
 * to parse.
 */
package com.talvilin.library.struct;

import java.io.Serializable;

/**
 * One order as kept in the UEOrder table. rowId is the table key; orderId is the order number
 * shown to the user and used by the order lines and payments. Every String starts as "" except
 * discountValue, which starts as "0" because the order screen parses it as a number.
 */
public class Order implements Serializable {

	/**
	 * Fixed by hand so serialized orders still load after compatible field changes; a new value
	 * makes copies written under the old one fail with InvalidClassException.
	 */
	private static final long serialVersionUID = -3315207326469806652L;

	/**
	 * Stored in the orderType column as the constant's name and read back with valueOf, so the
	 * names must not change and toString must not be overridden.
	 */
	public enum OrderType { OPEN, PARTIAL, PAID, CANCELLED }

	/**
	 * Number of custom field slots; the UEOrder table has customFieldKey1..20 and
	 * customFieldVal1..20.
	 */
	public static final int CUSTOM_FIELD_COUNT = 20;

	/**
	 * -1 (DBOrder.NEW_ID) until the order has been inserted and the new id set.
	 */
	private long rowId;
	/**
	 * OPEN for a new order. Changing it does not touch datePaid, status or any other field.
	 */
	private OrderType orderType;
	/**
	 * 0 is a whole-number percentage, 1 a fixed amount.
	 */
	private int discountType;
	private String orderId;
	private String ueOrderRefNum;
	/**
	 * The billing block has a phone but no country; the shipping block has a country but no phone.
	 */
	private String billingAddress;
	private String billingAddress2;
	private String billingCity;
	private String billingCompany;
	private String billingFirstName;
	private String billingLastName;
	private String billingPhone;
	private String billingState;
	private String billingZip;
	/**
	 * The four dates are free text with no format enforced here, and no setter fills one as a side
	 * effect.
	 */
	private String dateCreated;
	private String datePaid;
	private String dateProcessed;
	private String dateShipped;
	private String email;
	private String location;
	private String notes;
	private String poNum;
	private String shippingAddress;
	private String shippingAddress2;
	private String shippingCity;
	private String shippingCompany;
	private String shippingFirstName;
	private String shippingLastName;
	private String shippingState;
	private String shippingZip;
	/**
	 * Kept in memory only; the UEOrder table has no column for it.
	 */
	private String shippingCountry;
	/**
	 * Free text kept apart from orderType; this class does not keep the two in step.
	 */
	private String status;
	private String taxDescription;
	/**
	 * The tax rate and the total are text, and nothing in this class does arithmetic with them.
	 */
	private String taxRate;
	private String totalAmount;
	/**
	 * Read together with discountType: under type 0, "15" means 15 percent; under type 1, it means
	 * an amount of 15.
	 */
	private String discountValue;
	private String customerRefNum;
	/**
	 * Parallel arrays: key i pairs with value i. Both have length CUSTOM_FIELD_COUNT, set at
	 * construction and never resized.
	 */
	private String[] customFieldKeys;
	private String[] customFieldValues;

	/**
	 * Besides the empty strings, the defaults are orderType OPEN and discountType 0, the
	 * percentage kind.
	 */
	public Order() {
		rowId = -1;
		orderType = OrderType.OPEN;
		discountType = 0;
		orderId = "";
		ueOrderRefNum = "";
		billingAddress = "";
		billingAddress2 = "";
		billingCity = "";
		billingCompany = "";
		billingFirstName = "";
		billingLastName = "";
		billingPhone = "";
		billingState = "";
		billingZip = "";
		dateCreated = "";
		datePaid = "";
		dateProcessed = "";
		dateShipped = "";
		email = "";
		location = "";
		notes = "";
		poNum = "";
		shippingAddress = "";
		shippingAddress2 = "";
		shippingCity = "";
		shippingCompany = "";
		shippingFirstName = "";
		shippingLastName = "";
		shippingState = "";
		shippingZip = "";
		shippingCountry = "";
		status = "";
		taxDescription = "";
		taxRate = "";
		totalAmount = "";
		discountValue = "0";
		customerRefNum = "";
		// Each array gets its own slots, which a new String[] starts as null; the loop below
		// replaces every null with "".
		customFieldKeys = new String[CUSTOM_FIELD_COUNT];
		customFieldValues = new String[CUSTOM_FIELD_COUNT];
		for (int i = 0; i < CUSTOM_FIELD_COUNT; i++) {
			customFieldKeys[i] = "";
			customFieldValues[i] = "";
		}
	}

	public long getRowId() {
		return rowId;
	}

	/**
	 * No check on the value; the -1 default is this class's only sign that an order has not been
	 * saved.
	 */
	public void setRowId(long rowId) {
		this.rowId = rowId;
	}

	public OrderType getOrderType() {
		return orderType;
	}

	public void setOrderType(OrderType orderType) {
		this.orderType = orderType;
	}

	public int getDiscountType() {
		return discountType;
	}

	/**
	 * No range check, so values other than 0 and 1 are stored as given.
	 */
	public void setDiscountType(int discountType) {
		this.discountType = discountType;
	}

	/**
	 * Index 0..19; slot i is stored in column customFieldKey(i+1).
	 */
	public String getCustomFieldKey(int index) {
		// An index outside 0..19 throws ArrayIndexOutOfBoundsException; nothing clamps it.
		return customFieldKeys[index];
	}

	public void setCustomFieldKey(int index, String key) {
		// Sets only the key and leaves the value at the same index as it is, so callers keep each
		// pair aligned. A null may be stored, replacing the "" default.
		customFieldKeys[index] = key;
	}

	/**
	 * Index 0..19; slot i is stored in column customFieldVal(i+1).
	 */
	public String getCustomFieldValue(int index) {
		return customFieldValues[index];
	}

	public void setCustomFieldValue(int index, String value) {
		// Same bounds as the key setter; writing a value does not need a key at that slot.
		customFieldValues[index] = value;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getUeOrderRefNum() {
		return ueOrderRefNum;
	}

	public void setUeOrderRefNum(String ueOrderRefNum) {
		this.ueOrderRefNum = ueOrderRefNum;
	}

	public String getBillingAddress() {
		return billingAddress;
	}

	public void setBillingAddress(String billingAddress) {
		this.billingAddress = billingAddress;
	}

	public String getBillingAddress2() {
		return billingAddress2;
	}

	public void setBillingAddress2(String billingAddress2) {
		this.billingAddress2 = billingAddress2;
	}

	public String getBillingCity() {
		return billingCity;
	}

	public void setBillingCity(String billingCity) {
		this.billingCity = billingCity;
	}

	public String getBillingCompany() {
		return billingCompany;
	}

	public void setBillingCompany(String billingCompany) {
		this.billingCompany = billingCompany;
	}

	public String getBillingFirstName() {
		return billingFirstName;
	}

	public void setBillingFirstName(String billingFirstName) {
		this.billingFirstName = billingFirstName;
	}

	public String getBillingLastName() {
		return billingLastName;
	}

	public void setBillingLastName(String billingLastName) {
		this.billingLastName = billingLastName;
	}

	public String getBillingPhone() {
		return billingPhone;
	}

	public void setBillingPhone(String billingPhone) {
		this.billingPhone = billingPhone;
	}

	public String getBillingState() {
		return billingState;
	}

	public void setBillingState(String billingState) {
		this.billingState = billingState;
	}

	public String getBillingZip() {
		return billingZip;
	}

	public void setBillingZip(String billingZip) {
		this.billingZip = billingZip;
	}

	public String getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(String dateCreated) {
		this.dateCreated = dateCreated;
	}

	public String getDatePaid() {
		return datePaid;
	}

	/**
	 * Independent of orderType: marking an order PAID does not fill this, and setting it does not
	 * change the type.
	 */
	public void setDatePaid(String datePaid) {
		this.datePaid = datePaid;
	}

	public String getDateProcessed() {
		return dateProcessed;
	}

	public void setDateProcessed(String dateProcessed) {
		this.dateProcessed = dateProcessed;
	}

	public String getDateShipped() {
		return dateShipped;
	}

	public void setDateShipped(String dateShipped) {
		this.dateShipped = dateShipped;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getPoNum() {
		return poNum;
	}

	public void setPoNum(String poNum) {
		this.poNum = poNum;
	}

	public String getShippingAddress() {
		return shippingAddress;
	}

	public void setShippingAddress(String shippingAddress) {
		this.shippingAddress = shippingAddress;
	}

	public String getShippingAddress2() {
		return shippingAddress2;
	}

	public void setShippingAddress2(String shippingAddress2) {
		this.shippingAddress2 = shippingAddress2;
	}

	public String getShippingCity() {
		return shippingCity;
	}

	public void setShippingCity(String shippingCity) {
		this.shippingCity = shippingCity;
	}

	public String getShippingCompany() {
		return shippingCompany;
	}

	public void setShippingCompany(String shippingCompany) {
		this.shippingCompany = shippingCompany;
	}

	public String getShippingFirstName() {
		return shippingFirstName;
	}

	public void setShippingFirstName(String shippingFirstName) {
		this.shippingFirstName = shippingFirstName;
	}

	public String getShippingLastName() {
		return shippingLastName;
	}

	public void setShippingLastName(String shippingLastName) {
		this.shippingLastName = shippingLastName;
	}

	public String getShippingState() {
		return shippingState;
	}

	public void setShippingState(String shippingState) {
		this.shippingState = shippingState;
	}

	public String getShippingZip() {
		return shippingZip;
	}

	public void setShippingZip(String shippingZip) {
		this.shippingZip = shippingZip;
	}

	public String getShippingCountry() {
		return shippingCountry;
	}

	public void setShippingCountry(String shippingCountry) {
		this.shippingCountry = shippingCountry;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTaxDescription() {
		return taxDescription;
	}

	public void setTaxDescription(String taxDescription) {
		this.taxDescription = taxDescription;
	}

	public String getTaxRate() {
		return taxRate;
	}

	public void setTaxRate(String taxRate) {
		this.taxRate = taxRate;
	}

	public String getTotalAmount() {
		return totalAmount;
	}

	/**
	 * Stored as text with no check; this class never adds up lines, tax or discount into it.
	 */
	public void setTotalAmount(String totalAmount) {
		this.totalAmount = totalAmount;
	}

	public String getDiscountValue() {
		return discountValue;
	}

	/**
	 * No check here, so an empty or non-numeric string replaces the "0" default that the order
	 * screen parses.
	 */
	public void setDiscountValue(String discountValue) {
		this.discountValue = discountValue;
	}

	public String getCustomerRefNum() {
		return customerRefNum;
	}

	public void setCustomerRefNum(String customerRefNum) {
		this.customerRefNum = customerRefNum;
	}
}
