/*
 * Holds one price tier as a quantity string and a price string normalised to two decimals. The
 * Node constructor reads Qty and Price through parseTag and the setters. The PriceTier constructor
 * copies both values as they are, without that formatting.
 */
package com.talvilin.library.soap;

import android.util.Log;

import com.talvilin.library.struct.PriceTier;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.w3c.dom.Node;

public class SoapProductPriceTier extends SoapObject implements Serializable, Comparable<SoapProductPriceTier> {
    private static final long serialVersionUID = -3485039272146773958L;

    private String qty;
    private String price;

    public SoapProductPriceTier(Node node) {
        setQty(parseTag("Qty", node));
        setPrice(parseTag("Price", node));
        Log.d("SoapProductPriceTier", "Quantity = " + qty);
        Log.d("SoapProductPriceTier", "price = " + price);
    }

    public SoapProductPriceTier(PriceTier tier) {
        qty = tier.getQty();
        price = tier.getPrice();
    }

    public String getQty() {
        return qty;
    }

    public void setQty(String qty) {
        this.qty = qty;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        // Formats with the pattern "#.00" using US symbols. "9.5" becomes "9.50", "0.5" becomes
        // ".50" because "#" drops a zero integer part, and "9.125" rounds half-even to "9.12". An
        // empty price is kept as is, and text that is not a number throws NumberFormatException.
        this.price = !price.equals("") ? new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US)).format(Double.valueOf(price)) : price;
    }

    public String toXml() {
        return String.format("<Qty xsi:type=\"xsd:string\">%1$s</Qty><Price xsi:type=\"xsd:string\">%2$s</Price>", escapeXml(qty), escapeXml(price));
    }

    private static String escapeXml(String value) {
        if (value == null)
            return null;
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    @Override
    public int compareTo(SoapProductPriceTier another) {
        // Compares quantities as strings, so "10" orders before "9".
        return this.qty.compareTo(another.getQty());
    }
}
