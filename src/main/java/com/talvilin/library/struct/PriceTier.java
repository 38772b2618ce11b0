package com.talvilin.library.struct;

import java.io.Serializable;

/**
 * One quantity price: from qty items on, each costs price. Both are kept as text, as in
 * SoapProductPriceTier.
 */
public class PriceTier implements Serializable {

	private static final long serialVersionUID = -1902442617003258361L;

	private String qty;
	private String price;

	public PriceTier(String qty, String price) {
		this.qty = qty;
		this.price = price;
	}

	public String getQty() {
		return qty;
	}

	public String getPrice() {
		return price;
	}
}
