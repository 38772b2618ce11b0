/*
 * Represents one order line, either a product line with price, quantity, SKU and tax flag, or a
 * gift-card line carrying a GiftCard. Setting the price or the quantity recomputes the total
 * through CurrencyAmount, while the constructors and setTotalAmount store a total as given, so the
 * total equals price times quantity only after one of those setters has run.
 */
package com.talvilin.library.struct;

import com.talvilin.library.classes.CurrencyAmount;
import com.talvilin.library.classes.GiftCard;

import java.io.Serializable;

public class OrderLine implements Serializable {

	private static final long serialVersionUID = 7525174682139901361L;
	private ProductItem product;
	private String productRefNum;
	private String orderId;
	private String name;
	private String price;
	private int qty;
	private String sku;
	private boolean taxable;
	private String totalAmount;
	private boolean postTax;
	/**
	 * Set to true only by the gift-card constructor; the other constructors leave it false.
	 */
	public boolean isGiftCard;
	private GiftCard giftCard;

	public OrderLine() {
		productRefNum = "";
		orderId = "";
		name = "";
		price = "0.00";
		qty = 0;
		sku = "NOSKU";
		taxable = false;
		totalAmount = "0.00";
	}

	/**
	 * Sets only the gift-card fields; name, price, SKU and the other strings stay null and qty
	 * stays 0, unlike the no-argument constructor's defaults.
	 */
	public OrderLine(GiftCard c) {
		isGiftCard = true;
		giftCard = c;
	}

	public GiftCard getGiftCard() {
		return giftCard;
	}

	public OrderLine(String productRefNum, String orderId, String name,
			String price, int qty, String sku, boolean taxable,
			String totalAmount) {
		this.productRefNum = productRefNum;
		this.orderId = orderId;
		this.name = name;
		this.price = price;
		this.qty = qty;
		this.sku = sku;
		this.taxable = taxable;
		this.totalAmount = totalAmount;
	}

	public String getProductRefNum() {
		return productRefNum;
	}

	public void setProductRefNum(String productRefNum) {
		this.productRefNum = productRefNum;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
		updateTotalAmount();
	}

	public int getQuantity() {
		return qty;
	}

	public void setQuantity(int qty) {
		this.qty = qty;
		updateTotalAmount();
	}

	public String getSku() {
		return sku;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public boolean isTaxable() {
		return taxable;
	}

	public void setTaxable(boolean taxable) {
		this.taxable = taxable;
	}

	public String getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(String totalAmount) {
		this.totalAmount = totalAmount;
	}

	/**
	 * Parses price into a CurrencyAmount and multiplies it by qty, for example price 2.50 with
	 * quantity 3 gives 7.50 in CurrencyAmount's text form.
	 */
	public void updateTotalAmount() {
		totalAmount = new CurrencyAmount(price).multiply(qty).toString();
	}

	public void setProduct(ProductItem product) {
		this.product = product;
	}

	public ProductItem getProduct() {
		return product;
	}

}
