package com.talvilin.library.soap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Please remember when you are setting the fields, be mindful of what
 * String values you are getting into the local strings because none of
 * these values get parsed and sanitized.  Feel free to modify this class
 * to host different methods for data sanitization before storing to the
 * local field.
 */
public class SoapCustomerTransactionRequest implements Serializable {

	/**
	 * Any change to the field set changes the serialized form, so this value must be kept in step
	 * with it for stored instances to load.
	 */
	private static final long serialVersionUID = 732776377144586461L;
	
	/**
	 * Every field starts non-null, so getXml produces every element even if no setter ran. Setters
	 * accept null; escapeXml returns null for it and String.format then writes the text "null".
	 */
	private String command = "";
	private String cardCode = "";
	private String clientIp = "";
	private String customFields = "";
	/**
	 * custReceipt, merchReceipt, ignoreDuplicate and isRecurring are emitted under xsd:boolean, so
	 * they should hold "true" or "false". Nothing here checks that.
	 */
	private String custReceipt = "false";
	private String custReceiptEmail = "";
	private String custReceiptName = "";
	private String customerID = "";
	private String merchReceipt = "false";
	private String merchReceiptEmail = "";
	private String merchReceiptName = "";
	/**
	 * getXml calls details.getXML() directly, so details must be non-null whenever getXml runs.
	 */
	private SoapTransactionDetail details = new SoapTransactionDetail();
	private String ignoreDuplicate = "false";
	private String software = "";	
	private String location = "";
	private String isRecurring = "false";
	/**
	 * Must stay non-null for getXml to iterate it. Starts empty, which yields an empty LineItems
	 * element.
	 */
	private ArrayList<SoapLineItem> lineItems = new ArrayList<SoapLineItem>();

    /**
     * Gets the current command
     * @return the command
     */
    public String getCommand() {
        return command;
    }

    /**
     * Sets the command
     * @param command the command
     */
    public void setCommand(String command) {
        this.command = command;
    }

    /**
     * Specifies the current card code
     * @return the card code
     */
    public String getCardCode() {
        return cardCode;
    }

    /**
     * Sets the card code
     * @param cardCode the card code
     */
    public void setCardCode(String cardCode) {
        this.cardCode = cardCode;
    }

    /**
     * Gets the client's IP address
     * @return the client's IP address
     */
    public String getClientIp() {
        return clientIp;
    }

    /**
     * Sets the client's IP address
     * @param clientIp the client's IP address
     */
    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    /**
     * Gets the comma-delimited custom field queries
     * @return comma-delimited custom field queries
     */
    public String getCustomFields() {
        return customFields;
    }

    /**
     * Sets custom field queries
     * @param customFields comma-delimited custom field queries
     */
    public void setCustomFields(String customFields) {
        this.customFields = customFields;
    }

    /**
     * Gets whether the customer receipt will be sent or not
     * @return Whether the customer receipt will be sent or not
     */
    public String getCustReceipt() {
        return custReceipt;
    }

    /**
     * Sets whether the customer receipt will be sent or not
     * @param custReceipt Whether the customer receipt will be sent or not
     */
    public void setCustReceipt(String custReceipt) {
        this.custReceipt = custReceipt;
    }

    /**
     * Gets the customer receipt email address
     * @return the customer receipt email address
     */
    public String getCustReceiptEmail() {
        return custReceiptEmail;
    }

    /**
     * Sets the customer receipt email address
     * @param custReceiptEmail The customer's receipt email address
     */
    public void setCustReceiptEmail(String custReceiptEmail) {
        this.custReceiptEmail = custReceiptEmail;
    }

    /**
     * Gets the customer receipt name
     * @return the custReceiptName
     */
    public String getCustReceiptName() {
        return custReceiptName;
    }

    /**
     * Sets the custReceiptName
     * @param custReceiptName the custReceiptName
     */
    public void setCustReceiptName(String custReceiptName) {
        this.custReceiptName = custReceiptName;
    }

    /**
     * Gets whether the merchant receipt will be sent
     * @return whether the merchant receipt will be sent
     */
    public String getMerchReceipt() {
        return merchReceipt;
    }

    /**
     * Sets whether the merchant receipt will be sent
     * @param merchReceipt whether the merchant receipt will be sent or not
     */
    public void setMerchReceipt(String merchReceipt) {
        this.merchReceipt = merchReceipt;
    }

    /**
     * Gets the merchant receipt email address
     * @return the merchant receipt email address
     */
    public String getMerchReceiptEmail() {
        return merchReceiptEmail;
    }

    /**
     * Sets merchant receipt email address
     * @param merchReceiptEmail the merchant receipt email address
     */
    public void setMerchReceiptEmail(String merchReceiptEmail) {
        this.merchReceiptEmail = merchReceiptEmail;
    }

    /**
     * Gets merch receipt name 
     * @return the merch receipt name
     */
    public String getMerchReceiptName() {
        return merchReceiptName;
    }

    /**
     * Sets merch receipt name
     * @param merchReceiptName the merch receipt name
     */
    public void setMerchReceiptName(String merchReceiptName) {
        this.merchReceiptName = merchReceiptName;
    }

    /**
     * Gets the transaction details
     * @return transaction details object
     */
    public SoapTransactionDetail getDetails() {
        return details;
    }

    /**
     * Sets the details
     * @param details the details
     */
    public void setDetails(SoapTransactionDetail details) {
        this.details = details;
    }

    /**
     * Gets the ignoreDuplicate flag
     * @return ignoreDuplicate flag
     */
    public String getIgnoreDuplicate() {
        return ignoreDuplicate;
    }

    /**
     * Sets the ignoreDuplicate flag
     * @param ignoreDuplicate typically should be either true or false
     */
    public void setIgnoreDuplicate(String ignoreDuplicate) {
        this.ignoreDuplicate = ignoreDuplicate;
    }

    /**
     * Get the software name
     * @return the software name
     */
    public String getSoftware() {
        return software;
    }

    /**
     * Sets the software name
     * @param software the software name
     */
    public void setSoftware(String software) {
        this.software = software;
    }

    /**
     * Gets the location
     * @return the location
     */
    public String getLocation() {
        return location;
    }

    /**
     * Sets the location
     * @param location the location
     */
    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Gets whether it is a recurring transaction or not
     * @return whether it is a recurring transaction or not
     */
    public String getIsRecurring() {
        return isRecurring;
    }

    /**
     * Sets whether it is a recurring transaction or not
     * @param isRecurring Whether it is a recurring transaction or not
     */
    public void setIsRecurring(String isRecurring) {
        this.isRecurring = isRecurring;
    }

    /**
     * Gets the line item array
     * @return the line item array
     */
    public ArrayList<SoapLineItem> getLineItemArray() {
        // Returns the list itself, so items added or removed through it change what getXml emits.
        return lineItems;
    }

    /**
     * Sets the line item array
     * @param lineItemArray the line item array
     */
    public void setLineItemArray(ArrayList<SoapLineItem> lineItemArray) {
        // Stores the caller's list reference, so the caller's later edits show up in getXml.
        this.lineItems = lineItemArray;
    }

    /**
     * Adds a line item to this object's line item array
     * @param lineItem the line item to add
     */
    public void addLineItem(SoapLineItem lineItem) {
        // Duplicates are allowed; an item added twice is emitted twice.
        lineItems.add(lineItem);
    }

    /**
     * Removes a line item from this object's line item array
     * @param lineItem the line item to remove
     */
    public void removeLineItem(SoapLineItem lineItem) {
        // Removes only the first occurrence. SoapLineItem does not override equals, so the match
        // is by identity.
        lineItems.remove(lineItem);
    }
	
	/**
	 * Generates XML representation
	 * @return the XML
	 */
	public String getXml() {
		// Item XML is inserted without escaping, because each item escapes its own text and
		// escaping again would turn its markup into text.
		StringBuilder lineItemsTokens = new StringBuilder();
		for(SoapLineItem lineItem: lineItems) {
			lineItemsTokens.append(lineItem.getXml());
		}
		
		// The result is a fragment with no enclosing element; the caller must wrap it in an
		// element that declares the xsi, xsd and ns1 prefixes. Placeholders are positional, so
		// element order and argument order must change together.
		return String.format(Locale.US, 
				"<Command xsi:type=\"xsd:string\">%s</Command>" +
                "<CardCode xsi:type=\"xsd:string\">%s</CardCode>" + 
                "<ClientIP xsi:type=\"xsd:string\">%s</ClientIP>" + 
                "<CustReceipt xsi:type=\"xsd:boolean\">%s</CustReceipt>" + 
                "<CustReceiptEmail xsi:type=\"xsd:string\">%s</CustReceiptEmail>" + 
                "<CustReceiptName xsi:type=\"xsd:string\">%s</CustReceiptName>" + 
                "<MerchReceipt xsi:type=\"xsd:boolean\">%s</MerchReceipt>" + 
                "<MerchReceiptEmail xsi:type=\"xsd:string\">%s</MerchReceiptEmail>" + 
                "<MerchReceiptName xsi:type=\"xsd:string\">%s</MerchReceiptName>" +
                "<Details xsi:type=\"ns1:TransactionDetail\">%s</Details>" +
                "<IgnoreDuplicate xsi:type=\"xsd:boolean\">%s</IgnoreDuplicate>" + 
                "<isRecurring xsi:type=\"xsd:boolean\">%s</isRecurring>" +
                "<LineItems xsi:type=\"ns1:LineItemArray\">%s</LineItems>" + 
                "<Software xsi:type=\"xsd:string\">%s</Software>",
				escapeXml(command), escapeXml(cardCode), escapeXml(clientIp), escapeXml(custReceipt),
				escapeXml(custReceiptEmail), escapeXml(custReceiptName), 
				escapeXml(merchReceipt), escapeXml(merchReceiptEmail), escapeXml(merchReceiptName),
				details.getXML(), escapeXml(ignoreDuplicate),
				escapeXml(isRecurring), lineItemsTokens.toString(), escapeXml(software)
				);
	}

	/**
	 * Encodes a value as XML character data
	 * @param value the text value
	 * @return the encoded text
	 */
	private static String escapeXml(String value) {
		// Null passes through as null, and an empty string yields an empty string.
		if (value == null) return null;
		// The capacity fits unescaped input and grows as entities are added.
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Each char is examined once, so an ampersand produced by a replacement is never
			// escaped again. For example, "A&B <1>" becomes "A&amp;B &lt;1&gt;".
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

    /**
     * Gets the customer ID
     * @return the customerID
     */
    public String getCustomerID() {
        return customerID;
    }

    /**
     * Sets the customer ID
     * @param customerID the customerID to set
     */
    public void setCustomerID(String customerID) {
        this.customerID = customerID;
    }

}
