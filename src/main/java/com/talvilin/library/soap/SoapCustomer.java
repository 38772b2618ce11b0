/*
 * Builds one customer record from a DOM element of a SOAP response, or an empty one with blank
 * strings, null amounts and dates, and fresh addresses. The node constructor first reads the
 * scalar tags. It then wraps each element child of the first PaymentMethods element and builds the
 * billing and shipping addresses from the same BillingAddress element. Next it overrides the
 * shipping address from JSON in CustomData, or else from the local customer table reached through
 * AppSettings, and last it parses three timestamps. The shipping step reads CustomData and
 * CustomerNumber, so those tags must be parsed before it runs.
 */
package com.talvilin.library.soap;

import android.content.Context;

import com.talvilin.library.AppSettings;
import com.talvilin.library.classes.CurrencyAmount;
import com.talvilin.library.db.DBWrapper;
import com.talvilin.library.struct.Customer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SoapCustomer extends SoapObject {

	/**
	 * The Z pattern expects an offset without a colon, such as -0800, which is why Created and
	 * Modified each have one character removed before parsing.
	 */
	public final static String FORMAT_DATE_TIME = "yyyy-MM-dd'T'HH:mm:ssZ";



	private CurrencyAmount	 Amount;
	private SoapAddress BillingAddress;
	private SoapAddress ShippingAddress;
	private Date DateCreated;
	private int Currency;
	private String CustomerNumber;
	private String CustomData;
	private String CustomFields;
	private String CustomerId;
	private String Description;
	private boolean Enabled;
	private int Failures;
	private String LookupCode;
	private Date DateModified;
	private Date DateNext;
	private String Notes;
	private int NumberLeft;
	private String OrderId;
	private ArrayList<SoapPaymentMethod> PaymentMethods;
	private String PriceTier;
	private String ReceiptNote;
	private String Schedule;
	private boolean SendReceipt;
	private String Source;
	private CurrencyAmount	 Tax;
	private String TaxClass;
	private String User;
	private String Url;
	private AppSettings mApp;
	private Context context;


	public SoapCustomer() {
		Amount = null;
		BillingAddress = new SoapAddress();
		ShippingAddress = new SoapAddress();
		DateCreated = null;
		Currency = 0;
		CustomerNumber = "";
		CustomData = "";
		CustomFields = "";
		CustomerId = "";
		Description = "";
		Enabled = false;
		Failures = 0;
		LookupCode = "";
		DateModified = null;
		DateNext = null;
		Notes = "";
		NumberLeft = 0;
		OrderId = "";
		PaymentMethods = null;
		PriceTier = "";
		ReceiptNote = "";
		Schedule = "";
		SendReceipt = false;
		Source = "";
		Tax = null;
		TaxClass = "";
		User = "";
		Url = "";
	}


	public SoapCustomer(Node node, AppSettings app) {

		Amount = new CurrencyAmount(parseTag("Amount", node));
		Currency = parseIntegerTag("Currency", node);
		CustomerNumber = parseTag("CustNum", node);
		CustomData = parseTag("CustomData", node);
		CustomFields = parseTag("CustomFields", node);
		CustomerId = parseTag("CustomerID", node);
		Description = parseTag("Description", node);
		// Boolean.parseBoolean gives true only for the text true in any letter case, so Yes or 1
		// give false; SendReceipt below works the same way.
		Enabled	= Boolean.parseBoolean(parseTag("Enabled", node));
		Failures = parseIntegerTag("Failures", node);
		LookupCode = parseTag("LookupCode", node);
		Notes = parseTag("Notes", node);
		NumberLeft = parseIntegerTag("NumLeft", node);
		OrderId = parseTag("OrderID", node);
		PriceTier = parseTag("PriceTier", node);
		ReceiptNote		= parseTag("ReceiptNote", node);
		Schedule = parseTag("Schedule", node);
		SendReceipt = Boolean.parseBoolean(parseTag("SendReceipt", node));
		Source = parseTag("Source", node);
		Tax = new CurrencyAmount(parseTag("Tax", node));
		TaxClass = parseTag("TaxClass", node);
		User = parseTag("User", node);
		Url = parseTag("Url", node);

		Element el_node = (Element) node;

		// The element must hold a PaymentMethods descendant; with none, item(0) is null and the
		// next line throws NullPointerException. getElementsByTagName searches all depths, so the
		// first match in document order is used.
		NodeList paymentMethodsList = el_node.getElementsByTagName("PaymentMethods");
		paymentMethodsList = paymentMethodsList.item(0).getChildNodes();
		int paymentMethodCount = paymentMethodsList.getLength();


		PaymentMethods = new ArrayList<SoapPaymentMethod>();
		// Only element children are wrapped; whitespace text nodes between elements are skipped.
		for (int i = 0; i < paymentMethodCount; i ++) {
			if (paymentMethodsList.item(i).getNodeType() == Node.ELEMENT_NODE) {
				PaymentMethods.add(new SoapPaymentMethod(paymentMethodsList.item(i)));
			}
		}







		// Both addresses are separate objects built from the same BillingAddress element, so
		// shipping starts as a copy of billing; with no such element both get no-argument
		// SoapAddress objects.
		NodeList billng_node_list = el_node.getElementsByTagName("BillingAddress");
		int billing_nodes_size = billng_node_list.getLength();
		if (billing_nodes_size > 0)
		{
			BillingAddress = new SoapAddress(billng_node_list.item(0));
			ShippingAddress = new SoapAddress(billng_node_list.item(0));
		}
		else 
		{
			BillingAddress = new SoapAddress();
			ShippingAddress = new SoapAddress();
		}
			
			
		if (app == null)
		{
			log("mApp is Null!!!"); 
		}
			
		// The method ignores its first argument and writes this.ShippingAddress directly, which is
		// the same object here; it relies on CustomData and CustomerNumber being set already.
		getShippingAddressFromCustomDataJSON(this.ShippingAddress, this.CustomData, app); 


		StringBuilder dateBuilder = new StringBuilder(parseTag("Created", node));
		try {
			// Removes the colon in the zone offset, so "-08:00" becomes "-0800" to fit
			// FORMAT_DATE_TIME. A value shorter than three characters, like an unparsable
			// value, becomes the current time.
			DateCreated = new SimpleDateFormat(FORMAT_DATE_TIME,Locale.US) .parse(dateBuilder.deleteCharAt(dateBuilder.length() - 3).toString());
		} catch (ParseException e2) {
			e2.printStackTrace();
			DateCreated = new Date();
		} catch (StringIndexOutOfBoundsException e2) {
			e2.printStackTrace();
			DateCreated = new Date();
		}

		StringBuilder strDateModified  = new StringBuilder(parseTag("Modified", node));
		try {
			DateModified =  new SimpleDateFormat(FORMAT_DATE_TIME,Locale.US ) .parse(strDateModified .deleteCharAt(strDateModified .length() - 3).toString());
		} catch (ParseException e1) {
			e1.printStackTrace();
			DateModified = new Date();
		} catch (StringIndexOutOfBoundsException e1) {
			e1.printStackTrace();
			DateModified = new Date();
		}


		// Next uses a pattern without a zone, so it is read in the device time zone; parse stops
		// after the seconds, so a trailing offset is ignored rather than rejected, and only
		// ParseException is caught here.
		try {
			DateNext = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",Locale.US ) .parse(parseTag("Next", node));

		} catch (ParseException e) {

			e.printStackTrace();
			DateNext = new Date();
		}

	}
	/**
	 * Stores the context and settings on this customer; the constructor has already used its own
	 * app argument, so calling this later does not redo the shipping lookup.
	 */
	public void setContext(Context context, AppSettings app)
	{
		this.context = context; 
		if (app == null) log("mApp is Null!");
		mApp = app;
	}

	
	/**
	 * Fills the shipping address in one of three ways. If CustomData is a JSON object holding all
	 * eight ship keys, their values are used. If the text is not JSON or a key is missing, the
	 * customer with this CustomerNumber is looked up in the local database and its ship fields are
	 * copied, or all fields are blanked when none is found. If app is null, the lookup throws
	 * NullPointerException, the empty catch swallows it, and the shipping address keeps the
	 * billing copy.
	 */
	private void getShippingAddressFromCustomDataJSON(SoapAddress shippingAddress, String customData,  AppSettings app)
	{
		
		try {
			//Create the object with the JSON string 
			JSONObject obj = new JSONObject(customData);
			
			//Now retrieve each element
			String shipFName = obj.getString("shipFirstName");
			// All eight keys are read before any setter runs, so a JSON object missing, for
			// example, shipZip changes nothing and falls through to the database path.
			String shipLName = obj.getString("shipLastName");
			String shipStreet = obj.getString("shipStreet");
			String shipStreet2 = obj.getString("shipStreet2");
			String shipCity	= obj.getString("shipCity");
			String shipState = obj.getString("shipState");
			String shipZip = obj.getString("shipZip");
			String shipCountry = obj.getString("shipCountry");
			
			//Now set each element in the ShippingAddress Object for the Customer
			this.ShippingAddress.setFirstName(shipFName);
			this.ShippingAddress.setLastName(shipLName);
			this.ShippingAddress.setStreet(shipStreet);
			this.ShippingAddress.setStreet2(shipStreet2);
			this.ShippingAddress.setCity(shipCity);
			this.ShippingAddress.setState(shipState);
			this.ShippingAddress.setZip(shipZip);
			this.ShippingAddress.setCountry(shipCountry);	
			
		} catch (JSONException e) {
			
			try {

				//Get the DB
				if (app == null) log("mApp is Null!");
				DBWrapper db = app.getDBWrapper();
				
				//Try to get the customer from the Database
				log("Getting customer from DB CustomerNumber = " + this.CustomerNumber +  " id = " + this.CustomerId);
				// The lookup keys on CustomerNumber, not CustomerId.
				Customer customer = db.getCustomer(CustomerNumber);
				
				//If the customer object was found in the DB then set the fields 
				if (customer != null)
				{	
					//The customer was found in the DB 
					log("customer not null");
					String shipCountry = customer.getShip_country();
					String shipCity = customer.getShip_city();
					String shipFirstName = customer.getShip_firstName();
					String shipLastName = customer.getShip_lastName();
					String shipState = customer.getShip_state();
					String shipStreet = customer.getShip_street();
					String shipStreet2 = customer.getShip_street2();
					String shipZip = customer.getShip_zip();
					
					this.ShippingAddress.setCity(shipCity);
					this.ShippingAddress.setCountry(shipCountry);
					this.ShippingAddress.setFirstName(shipFirstName);
					this.ShippingAddress.setLastName(shipLastName);
					this.ShippingAddress.setState(shipState);
					this.ShippingAddress.setStreet(shipStreet);
					this.ShippingAddress.setStreet2(shipStreet2);
					this.ShippingAddress.setZip(shipZip);
				}
				else //The customer was not found in the Database
				{
					//Set empty values for the fields in the ShippingAddress
					log("customer is null");
					// Reached when the database has no such customer: the billing copy is replaced
					// with empty values rather than kept.
					this.ShippingAddress.setCity("");
					this.ShippingAddress.setCountry("");
					this.ShippingAddress.setFirstName("");
					this.ShippingAddress.setLastName("");
					this.ShippingAddress.setState("");
					this.ShippingAddress.setStreet("");
					this.ShippingAddress.setStreet2("");
					this.ShippingAddress.setZip("");
				}
			} catch (NullPointerException e3) {
			}
			}
		
	}
	
	private void log(String msg) {
		getClass().getSimpleName();
    }
	
	
	
	
	
	/**
	 * Null after the no-argument constructor; the node constructor always sets a CurrencyAmount.
	 * The same holds for getTax.
	 */
	public CurrencyAmount 	getAmount() {
		return Amount;
	}
	public void setAmount(CurrencyAmount Amount) {
		this.Amount = Amount;
	}
	public SoapAddress getBillingAddress() {
		return BillingAddress;
	}
	public void setBillingAddress(SoapAddress billingAddress,String sortType) {
		BillingAddress = billingAddress;
	}
	public SoapAddress getShippingAddress() {
		return ShippingAddress;
	}
	public void setShippingAddress(SoapAddress shippingAddress) {
		ShippingAddress = shippingAddress;
	}
	/**
	 * Null after the no-argument constructor; after the node constructor completes it is never
	 * null, since a failed parse stores the current time.
	 */
	public Date getDateCreated() {
		return DateCreated;
	}
	public void setDateCreated(Date DateCreated) {
		this.DateCreated = DateCreated;
	}
	public int getCurrency() {
		return Currency;
	}
	public void setCurrency(int Currency) {
		this.Currency = Currency;
	}
	public String getCustomerNumber() {
		return CustomerNumber;
	}
	public void setCustomerNumber(String CustomerNumber) {
		this.CustomerNumber = CustomerNumber;
	}
	public String getCustomData() {
		return CustomData;
	}
	public void setCustomData(String CustomData) {
		this.CustomData = CustomData;
	}
	public String getCustomFields() {
		return CustomFields;
	}
	public void setCustomFields(String CustomFields) {
		this.CustomFields = CustomFields;
	}
	public String getCustomerId() {
		return CustomerId;
	}
	public void setCustomerId(String CustomerId) {
		this.CustomerId = CustomerId;
	}
	public String getDescription() {
		return Description;
	}
	public void setDescription(String Description) {
		this.Description = Description;
	}
	/**
	 * True only when the Enabled tag read true in any letter case.
	 */
	public boolean getEnabled() {
		return Enabled;
	}
	public void setEnabled(boolean Enabled) {
		this.Enabled = Enabled;
	}
	public int getFailures() {
		return Failures;
	}
	public void setFailures(int Failures) {
		this.Failures = Failures;
	}
	public String getLookupCode() {
		return LookupCode;
	}
	public void setLookupCode(String LookupCode) {
		this.LookupCode = LookupCode;
	}
	/**
	 * Follows the same null and fallback rules as getDateCreated.
	 */
	public Date getDateModified() {
		return DateModified;
	}
	public void setDateModified(Date DateModified) {
		this.DateModified = DateModified;
	}
	/**
	 * Null after the no-argument constructor; after the node constructor it holds either the
	 * parsed time or, if parsing failed, the current time.
	 */
	public Date getDateNext() {
		return DateNext;
	}
	public void setDateNext(Date DateNext) {
		this.DateNext = DateNext;
	}
	public String getNotes() {
		return Notes;
	}
	public void setNotes(String Notes) {
		this.Notes = Notes;
	}
	public int getNumberLeft() {
		return NumberLeft;
	}
	public void setNumberLeft(int NumberLeft) {
		this.NumberLeft = NumberLeft;
	}
	public String getOrderId() {
		return OrderId;
	}
	public void setOrderId(String OrderId) {
		this.OrderId = OrderId;
	}
	/**
	 * Returns the internal list, not a copy, so changes made by the caller show in this customer;
	 * it is null after the no-argument constructor and a possibly empty list after the node
	 * constructor.
	 */
	public ArrayList<SoapPaymentMethod> getPaymentMethods() {
		return PaymentMethods;
	}
	public void setPaymentMethods(ArrayList<SoapPaymentMethod> PaymentMethods) {
		this.PaymentMethods = PaymentMethods;
	}
	public String getPriceTier() {
		return PriceTier;
	}
	public void setPriceTier(String PriceTier) {
		this.PriceTier = PriceTier;
	}
	public String getReceiptNote() {
		return ReceiptNote;
	}
	public void setReceiptNote(String ReceiptNote) {
		this.ReceiptNote = ReceiptNote;
	}
	public String getSchedule() {
		return Schedule;
	}
	public void setSchedule(String Schedule) {
		this.Schedule = Schedule;
	}
	public boolean getSendReceipt() {
		return SendReceipt;
	}
	public void setSendReceipt(boolean SendReceipt) {
		this.SendReceipt = SendReceipt;
	}
	public String getSource() {
		return Source;
	}
	public void setSource(String Source) {
		this.Source = Source;
	}
	public CurrencyAmount  getTax() {
		return Tax;
	}
	public void setTax(CurrencyAmount  Tax) {
		this.Tax = Tax;
	}
	public String getTaxClass() {
		return TaxClass;
	}
	public void setTaxClass(String TaxClass) {
		this.TaxClass = TaxClass;
	}
	public String getUser() {
		return User;
	}
	public void setUser(String User) {
		this.User = User;
	}
	public String getUrl() {
		return Url;
	}
	public void setUrl(String Url) {
		this.Url = Url;
	}
	

}
