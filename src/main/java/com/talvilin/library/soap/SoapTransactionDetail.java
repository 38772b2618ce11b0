/*
 * Carries the money amounts and text details of one transaction. It is created either with zeroed
 * defaults for a new request or from a response node, and written back to SOAP with getXML. On
 * output, string fields are XML-escaped by xmlText, while the CurrencyAmount fields are written
 * through their own toString. Custom field keys and values live in two parallel arrays addressed
 * by position. CheckNum is set only through its setter.
 */
package com.talvilin.library.soap;

import com.talvilin.library.classes.CurrencyAmount;

import java.io.Serializable;
import java.util.Locale;

import org.w3c.dom.Node;

/**
 * <b>SOAP Transaction Detail</b>
 *
 */
public class SoapTransactionDetail extends SoapObject implements Serializable
{
	private static final long serialVersionUID = 7045457925416679134L;

	private CurrencyAmount Amount;
	private int Currency;
	private String Clerk;
	private String Description;
	private CurrencyAmount Discount;
	private String Invoice;
	private String OrderID;
	private String PONum;
	private CurrencyAmount Shipping;
	private CurrencyAmount Subtotal;
	private String Table;
	private CurrencyAmount Tax;
	private String Terminal;
	private CurrencyAmount Tip;
	private boolean NonTax;
	private String CheckNum;

	private String Comments;
	
	/**
	 * Parallel fixed-length arrays: a key and its value share an index, and neither setter grows
	 * them.
	 */
	private String[] customFieldKeys = new String[]{"","","","","","","","","","","","","","","","","","","",""};
	private String[] customFieldValues = new String[]{"","","","","","","","","","","","","","","","","","","",""};

	/**
	 * Defaults for a fresh request: text fields non-null, Currency 0, NonTax false, and each
	 * amount built from the text 0.00. Unlike in the Node constructor, setPrecision is not called
	 * on this path.
	 */
	public SoapTransactionDetail()
	{
		Currency = 0;
		NonTax = false;
		Invoice = "";
		PONum = "";
		OrderID = "";
		Clerk = "";
		Terminal = "";
		Table = "";
		Description = "";
		Comments = "";
		Amount = new CurrencyAmount("0.00");
		Tax = new CurrencyAmount("0.00");
		Tip = new CurrencyAmount("0.00");
		Shipping = new CurrencyAmount("0.00");
		Discount = new CurrencyAmount("0.00");
		Subtotal = new CurrencyAmount("0.00");
	}
	
	/**
	 * Reads each field by tag name through the inherited parseTag. Currency is the only field with
	 * a fallback for unparsable text.
	 */
	public SoapTransactionDetail(Node n)
	{
		try {
			// Non-numeric text such as abc, or a null result, makes parseInt throw
			// NumberFormatException, and Currency then becomes 0.
			Currency = Integer.parseInt(parseTag("Currency",n));
			} catch (NumberFormatException e) { Currency = 0; }
		// Only the exact text Yes sets NonTax; yes or YES give false. equals is called on the
		// parseTag result, so that result must not be null here.
		NonTax = parseTag("NonTax",n).equals("Yes");
		Invoice = parseTag("Invoice",n);
		PONum = parseTag("PONum",n);
		OrderID = parseTag("OrderID",n);
		Clerk = parseTag("Clerk", n);
		Terminal = parseTag("Terminal", n);
		Table = parseTag("Table", n);
		Description = parseTag("Description",n);
		Comments = parseTag("Comments",n);
		Amount = new CurrencyAmount(parseTag("Amount",n));
		Tax = new CurrencyAmount(parseTag("Tax",n));
		Tip = new CurrencyAmount(parseTag("Tip",n));
		Shipping = new CurrencyAmount(parseTag("Shipping",n));
		Discount = new CurrencyAmount(parseTag("Discount",n));
		Subtotal = new CurrencyAmount(parseTag("Subtotal",n));
		
		// Applied to all six amounts only after they are built, so each CurrencyAmount is first
		// constructed from the raw tag text.
		Amount.setPrecision(2);
		Tax.setPrecision(2);
		Tip.setPrecision(2);
		Shipping.setPrecision(2);
		Discount.setPrecision(2);
		Subtotal.setPrecision(2);
	}

	public String getInvoice() {
		return Invoice;
	}

	public void setInvoice(String invoice) {
		Invoice = invoice;
	}

	public String getPONum() {
		return PONum;
	}

	public void setPONum(String poNum) {
		PONum = poNum;
	}

	public String getOrderID() {
		return OrderID;
	}

	public void setOrderID(String orderID) {
		OrderID = orderID;
	}

	public String getClerk() {
		return Clerk;
	}

	public void setClerk(String clerk) {
		Clerk = clerk;
	}

	public String getCheckNum() {
		return CheckNum;
	}

	public void setCheckNum(String checkNum) {
		CheckNum = checkNum;
	}

	public String getTerminal() {
		return Terminal;
	}

	public void setTerminal(String terminal) {
		Terminal = terminal;
	}

	public String getTable() {
		return Table;
	}

	public void setTable(String table) {
		Table = table;
	}

	public String getDescription() {
		return Description;
	}

	public void setDescription(String description) {
		Description = description;
	}
	public String getComments() {
		return Comments;
	}
	public void setComments(String comments) {
		Comments = comments;
	}
	public CurrencyAmount getAmount() {
		return Amount;
	}

	public void setAmount(CurrencyAmount amount) {
		Amount = amount;
	}

	public int getCurrency() {
		return Currency;
	}

	public void setCurrency(int currency) {
		Currency = currency;
	}

	public CurrencyAmount getTax() {
		return Tax;
	}

	public void setTax(CurrencyAmount tax) {
		Tax = tax;
	}

	public CurrencyAmount getTip() {
		return Tip;
	}

	public void setTip(CurrencyAmount tip) {
		Tip = tip;
	}

	public boolean isNonTax() {
		return NonTax;
	}

	public void setNonTax(boolean nonTax) {
		NonTax = nonTax;
	}

	public CurrencyAmount getShipping() {
		return Shipping;
	}

	public void setShipping(CurrencyAmount shipping) {
		Shipping = shipping;
	}

	public CurrencyAmount getDiscount() {
		return Discount;
	}

	public void setDiscount(CurrencyAmount discount) {
		Discount = discount;
	}

	public CurrencyAmount getSubtotal() {
		return Subtotal;
	}

	public void setSubtotal(CurrencyAmount subtotal) {
		Subtotal = subtotal;
	}
	
	/**
	 * position must lie within the array, or ArrayIndexOutOfBoundsException is thrown. The key and
	 * value at one position are set independently.
	 */
	public void setCustomFieldKey(int position, String fieldKey){
		
		customFieldKeys[position] = fieldKey;
	}
	
	public String getCustomFieldKey(int position){
		
		return customFieldKeys[position];
	}
	
	public void setCustomFieldValue(int position, String fieldValue){
		
		customFieldValues[position] = fieldValue;
	}
	
	public String getCustomFieldValue(int position){
		
		return customFieldValues[position];
	}

	/**
	 * Builds the element sequence for the detail fields in alphabetical tag order. The output
	 * carries no CheckNum, NonTax, Comments or custom-field elements, and a null string field is
	 * written as the text null.
	 */
	public String getXML()
	{
		String xml = "";
		
		xml = "<Amount xsi:type=\"xsd:double\">%s</Amount><Clerk xsi:type=\"xsd:string\">%s</Clerk><Currency xsi:type=\"xsd:integer\">%d</Currency><Description xsi:type=\"xsd:string\">%s</Description><Discount xsi:type=\"xsd:double\">%s</Discount><Invoice xsi:type=\"xsd:string\">%s</Invoice><OrderID xsi:type=\"xsd:string\">%s</OrderID><PONum xsi:type=\"xsd:string\">%s</PONum><Shipping xsi:type=\"xsd:double\">%s</Shipping><Subtotal xsi:type=\"xsd:double\">%s</Subtotal><Table xsi:type=\"xsd:string\">%s</Table><Tax xsi:type=\"xsd:double\">%s</Tax><Terminal xsi:type=\"xsd:string\">%s</Terminal><Tip xsi:type=\"xsd:double\">%s</Tip>";
		
		// Locale.US fixes how %d renders Currency, so the device locale cannot change its digits.
		// The fourteen arguments must stay in the same order as the fourteen placeholders.
		xml = String.format(Locale.US,xml,Amount.toString(), xmlText(Clerk), Currency, xmlText(Description), Discount.toString(), xmlText(Invoice),xmlText(OrderID),xmlText(PONum), Shipping.toString(), Subtotal.toString(), xmlText(Table),Tax.toString(),xmlText(Terminal),Tip.toString());
		
		return xml;
	}
	
	/**
	 * Same escaping as in SoapSearchParam: for example, a<b & c's becomes a&lt;b &amp; c&apos;s,
	 * and null passes through unchanged.
	 */
	private static String xmlText(String s)
	{
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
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
