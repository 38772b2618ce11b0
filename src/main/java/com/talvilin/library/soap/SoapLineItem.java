package com.talvilin.library.soap;

import java.io.Serializable;
import java.util.Locale;

/**
 * One product line, emitted as an item element inside the request's LineItems element.
 */
public class SoapLineItem implements Serializable {

	private static final long serialVersionUID = 6569769021090680973L;
	
	private String productRefNum;
	private String sku;
	private String productName;
	/**
	 * Only description defaults to "". The other strings start null, and escapeXml passes null
	 * through, so String.format writes the literal text "null" for any of them never set.
	 */
	private String description = "";
	private String unitPrice;
	/**
	 * Defaults to 0 and is printed with %d, so 3 gives "3" and -2 gives "-2". Locale.US keeps the
	 * digits ASCII.
	 */
	private int quantity;
	private String isTaxable;

    /**
     * Gets the product reference number
     * @return the product reference number
     */
    public String getProductRefNum() {
        return productRefNum;
    }

    /**
     * Sets the product reference number
     * @param productRefNum the product reference number
     */
    public void setProductRefNum(String productRefNum) {
        this.productRefNum = productRefNum;
    }

    /**
     * Gets the SKU
     * @return the SKU
     */
    public String getSku() {
        return sku;
    }

    /**
     * Sets the SKU
     * @param sku the SKU
     */
    public void setSku(String sku) {
        this.sku = sku;
    }

    /**
     * Gets the product name
     * @return the product name
     */
    public String getProductName() {
        return productName;
    }

    /**
     * Sets the product name
     * @param productName the product name
     */
    public void setProductName(String productName) {
        this.productName = productName;
    }

    /**
     * Gets the description
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the description
     * @param description the description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Gets the unit price
     * @return the unit price
     */
    public String getUnitPrice() {
        return unitPrice;
    }

    /**
     * Sets the unit price
     * @param unitPrice the unitPrice
     */
    public void setUnitPrice(String unitPrice) {
        this.unitPrice = unitPrice;
    }

    /**
     * Gets the quantity
     * @return the quantity
     */
    public int getQuantity() {
        return quantity;
    }

    /**
     * Sets the quantity
     * @param quantity the quantity
     */
    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /**
     * Gets whether the product is taxable or not
     * @return whether the product is taxable or not
     */
    public String getIsTaxable() {
        return isTaxable;
    }

    /**
     * Sets whether the product is taxable or not
     * @param isTaxable Whether the product is taxable or not
     */
    public void setIsTaxable(String isTaxable) {
        this.isTaxable = isTaxable;
    }
	
	/**
	 * Generates XML representation of the SoapLineItem
	 * @return XML
	 */
	public String getXml() {
		// Explicit indexes tie each placeholder to an argument position: elements can be reordered
		// in the template without touching the arguments, but the argument list must keep its
		// numbered order.
		return String.format(Locale.US,
				"<item xsi:type=\"ns1:LineItem\">" +
                "<ProductRefNum xsi:type=\"xsd:string\">%1$s</ProductRefNum>" +
                "<SKU xsi:type=\"xsd:string\">%2$s</SKU>" +
                "<ProductName xsi:type=\"xsd:string\">%3$s</ProductName>" +
                "<Description xsi:type=\"xsd:string\">%4$s</Description>" +
                "<UnitPrice xsi:type=\"xsd:string\">%5$s</UnitPrice>" +
                "<Qty xsi:type=\"xsd:string\">%6$d</Qty>" +
                "<Taxable xsi:type=\"xsd:boolean\">%7$s</Taxable></item>",
				escapeXml(productRefNum), escapeXml(sku), escapeXml(productName),
				escapeXml(description), escapeXml(unitPrice), quantity, escapeXml(isTaxable)
				);
	}

	/**
	 * Encodes a value as XML character data
	 * @param value the text value
	 * @return the encoded text
	 */
	private static String escapeXml(String value) {
		// Null passes through as null. For example, "A&B" becomes "A&amp;B".
		if (value == null) return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Each char is examined once, so the ampersand of an inserted entity is never escaped
			// again.
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
