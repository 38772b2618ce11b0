/*
 * Holds one inventory location's stock figures as strings, built either from a DOM node through
 * parseTag or copied from an Inventory struct. toXml writes the four fields as escaped, typed
 * elements with no enclosing element. SoapProductInventoryArray wraps each record and sorts lists
 * of them through compareTo.
 */
package com.talvilin.library.soap;

import com.talvilin.library.struct.Inventory;

import java.io.Serializable;
import java.util.Locale;

import org.w3c.dom.Node;

public class SoapProductInventory extends SoapObject implements Serializable, Comparable<SoapProductInventory> {
    private static final long serialVersionUID = -5495063817405312478L;

    private String location;
    private String qtyOnHand;
    private String qtyOnOrder;
    private String dateAvailable;

    /**
     * Assigns through the setters, whereas the Inventory constructor below assigns the fields
     * directly.
     */
    public SoapProductInventory(Node node) {
        setLocation(parseTag("InventoryLocation", node));
        setQtyOnHand(parseTag("QtyOnHand", node));
        setQtyOnOrder(parseTag("QtyOnOrder", node));
        setDateAvailable(parseTag("DateAvailable", node));
    }

    public SoapProductInventory(Inventory inventory) {
        location = inventory.getLocation();
        qtyOnHand = inventory.getQtyOnHand();
        qtyOnOrder = inventory.getQtyOnOrder();
        dateAvailable = inventory.getDateAvailable();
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

    public String toXml() {
        // The positional arguments place location, on-hand, on-order and date in that order, each
        // escaped; Locale.US fixes the formatting locale.
        return String.format(Locale.US,"<InventoryLocation xsi:type=\"xsd:string\">%1$s</InventoryLocation>" +
                "<QtyOnHand xsi:type=\"xsd:string\">%2$s</QtyOnHand>" +
                "<QtyOnOrder xsi:type=\"xsd:string\">%3$s</QtyOnOrder>" +
                "<DateAvailable xsi:type=\"xsd:string\">%4$s</DateAvailable>",
                escapeXml(location), escapeXml(qtyOnHand), escapeXml(qtyOnOrder), escapeXml(dateAvailable));
    }

    /**
     * "&" is replaced first, so "A&B <1>" becomes "A&amp;B &lt;1&gt;" with no double escaping.
     */
    private static String escapeXml(String value) {
        if (value == null)
            return null;
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    @Override
    public int compareTo(SoapProductInventory another) {
        // Orders by location with String.compareTo, which is case-sensitive, so "Zone" sorts
        // before "aisle". A null location on this object throws NullPointerException.
        return this.location.compareTo(another.getLocation());
    }
}
