/*
 * Talks to a payment gateway for a point-of-sale app: it sends product, customer, category, batch,
 * receipt and card-transaction requests and turns the replies into result objects, numbers or
 * booleans. Most operations wrap their arguments in a SOAP envelope with buildSoapBody and send it
 * with postSoapToURL. Card sales, gift-card sales and captures instead send URL-encoded "UM"
 * key=value pairs with postToURL and read an ampersand-separated reply. SOAP replies go through
 * parseForException, which throws on an empty, non-XML or fault reply and leaves the fault text in
 * the shared faultstring field for the callers' catch blocks. Each public method reads its inputs
 * from a string-keyed map, and the Async variants run on their own thread and deliver the result
 * to an Android Handler.
 */
package com.talvilin.library.soap;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talvilin.library.AppSettings;
import com.talvilin.library.classes.Base64;
import com.talvilin.library.classes.CurrencyAmount;
import com.talvilin.library.classes.SoapSecurityToken;
import com.talvilin.library.device.DeviceObject;
import com.talvilin.library.struct.Category;
import com.talvilin.library.struct.Customer;
import com.talvilin.library.struct.Summary;
import com.talvilin.library.struct.Transaction;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Each instance is bound to one AppSettings, which supplies the gateway base URLs, the software
 * string sent as User-Agent, and the database wrapper. The faultstring field carries state from a
 * post to the error handling that follows it, so an instance is not stateless between calls.
 */
public class SoapService
{
	/**
	 * Tag used for the Log.e messages about a missing gateway URL and failed host lookups.
	 */
	private static final String TAG = "SoapService";
	/*** TIMEUOT SETTINGS ***/
	public static final int TIMEOUT_CONNECTION = 10 * 1000;
	/**
	 * Read (SO_TIMEOUT) timeout of 60 * 1000 = 60000 ms. It pairs with TIMEOUT_CONNECTION in the
	 * four-argument postSoapToURL calls.
	 */
	public static final int TIMEOUT_SOCKET = 60 * 1000;
	
	/**
	 * The 'T' is a quoted literal, so it appears as-is between the date part and the time part.
	 */
	public static final String DATE_TIME_FORMAT = "MM/dd/yyyy'T'HH:mm:ss";
	public static final String DATE_FORMAT = "yyyy-MM-dd";
	/**
	 * Upper bounds exposed for callers that size search requests. No method in this class checks a
	 * requested limit against them.
	 */
	public static final int MAX_TRANSACTIONS_RETURN = 300;
	public static final int MAX_BATCHES_RETURN = 50;

	/**
	 * Bundle keys for results passed between components. Of these, only RECEIPT_EMAILED is written
	 * in this class, by the receipt-email thread.
	 */
	public static final String 	TRANSACTION_RESPONSE 	= "response";
	public static final String 	TRANSACTIONS 			= "transactions";
	public static final String 	RECEIPTS 				= "receipts";
	public static final String 	GPSLOCATION 			= "gpsLocation";
	public static final String 	BATCHES 				= "batches";
	public static final String PRODUCTS = "products";
	public static final String CATEGORIES = "categories";
	public static final String REFNUM = "refnum";
	public static final String BATCH_CLOSED = "batchClosed";
	public static final String PRODUCT_UPDATED = "bUpdated";
	public static final String PRODUCT_DELETED = "bDeleted";
	public static final String RECEIPT_EMAILED = "receiptEmailed";
	public static final String TRANSACTION_DONE = "transDone";
	
	/**
	 * Status values. voidTransaction returns them directly, and the transaction methods store the
	 * timeout ones in SoapTransactionResponse.setErrorCode. NO_ERROR comes only from
	 * voidTransaction. ERROR_NO_GATEWAY is set only by captureTransaction, and ERROR_NO_INTERNET
	 * by captureTransaction and voidTransaction.
	 */
	public static final int NO_ERROR = 1337;
	public static final int ERROR_TIMEOUT_SOCKET = 1338;
	public static final int ERROR_TIMEOUT_CONNECTION = 1339;
	public static final int ERROR_NO_GATEWAY = 1340;
	public static final int ERROR_NO_INTERNET = 1341;
	
	/**
	 * Operation codes. In this class EMAIL_RECEIPT, GET_INVENTORY and ADJUST_INVENTORY are used as
	 * the Message.what of Handler messages sent by the background threads.
	 */
	public static final int RUN_TRANSACTION = 2;
	public static final int CAPTURE_TRANSACTION = 3;
	public static final int CURRENT_BATCH_REF_NUM = 0;
	public static final int CLOSE_BATCH = 5;
	public static final int ADD_PRODUCT = 0;
	public static final int RUN_QUICK_SALE = 6;
	public static final int RUN_QUICK_CREDIT = 7;
	public static final int UPDATE_PRODUCT = 1;
	public static final int ADD_CUSTOMER =22;
	public static final int QUICK_UPDATE_CUSTOMER =21;
	public static final int QUICK_SALE =19;
	public static final int QUICK_CREDIT =20;
	public static final int DELETE_PRODUCT = 18;
	public static final int DELETE_CUSTOMER=23;
	public static final int VOID_TRANSACTION = 4;
	public static final int EMAIL_RECEIPT = 8;
	public static final int FIND_POSTAL = 9;
	public static final int GET_INVENTORY = 24;
	public static final int ADJUST_INVENTORY = 25;
	public static final int UPLOAD_IMAGE = 26;
	public static final int ADD_CATEGORY = 27;

	/**
	 * Codes for the query operations, kept alongside the command codes above.
	 */
	public static final int GET_RECEIPTS = 10;
	public static final int SEARCH_BATCHES = 11;
	public static final int SEARCH_PRODUCTS = 12;
	public static final int SEARCH_TRANSACTIONS = 13;
	public static final int GET_CATEGORIES = 14;
	public static final int GET_BATCH_STATUS = 15;
	public static final int GET_BATCH_TRANSACTIONS = 16;
	public static final int GET_TRANSACTION = 17;

    
    private Context context;

	/**
	 * Fault text of the most recent SOAP fault found by parseForException. Every post method
	 * resets it to null before sending. Catch blocks in the transaction methods copy it into the
	 * response error and set it back to null, so it does not reach a later call's error message.
	 */
	private String faultstring;
	
	/**
	 * Source of the gateway base URLs (getGatewayUrl, getGatewayUrlGC), the User-Agent software
	 * string, and the DB wrapper that voidTransaction uses to update the daily summary.
	 */
	private AppSettings mApp;
	
	/**
	 * The AppSettings is stored as given. Every request method dereferences it, so it must be
	 * non-null before the first call.
	 */
	public SoapService(AppSettings app)
	{
		this.mApp = app;
	}
	
	/**
	 * Needs "token" (SoapSecurityToken) and "product" (SoapProduct) in the map. Returns the new
	 * ProductRefNum parsed from the reply, or -1 on any failure: a network error, a SOAP fault, or
	 * a reply without a numeric ProductRefNum element.
	 */
	public long addProduct(Hashtable<String, Object> token)
	{
		String response;
		String search_name; 
		String pattern;

		// The product's own XML is wrapped in a Product element typed ns1:Product. buildSoapBody
		// then places it after the security token inside the ns1:addProduct element.
		String data = buildSoapBody("addProduct", (SoapSecurityToken) token.get("token"), 
										String.format("<Product xsi:type=\"ns1:Product\">%s</Product>", ((SoapProduct)token.get("product")).getXML() ) );


		// All SOAP operations in this class post to this same path, and getURL prefixes it with
		// the gateway base. String.format with no arguments returns the text unchanged.
		String url = String.format("/soap/gate/C47BFDFE");

		try
		{
			response = postSoapToURL(getURL( url ), data);
			
			// determine if error occurred
			parseForException(response);
			
			// Parse our return values
			search_name = "ProductRefNum";
		    // For "ProductRefNum" this builds <ProductRefNum.*>(\d+)</ProductRefNum>. The ".*"
		    // lets the opening tag carry attributes such as xsi:type, so <ProductRefNum
		    // xsi:type="xsd:string">1234</ProductRefNum> yields group 1 = "1234".
		    pattern = String.format("<%s.*>(\\d+)</%s>", search_name,  search_name);

			
			// The regex runs over the raw reply text rather than a parsed DOM, and find takes the
			// first match anywhere in it.
			Matcher matcher = Pattern.compile(pattern).matcher(response);
			
			if (matcher.find())
			{
				// A run of digits too long for a long makes parseLong throw NumberFormatException.
				// The catch below handles it, and the method then returns -1.
				return Long.parseLong(matcher.group(1));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// -1 is the only failure signal. The caller cannot tell a network error from a fault or an
		// unexpected reply.
		return -1;
		
	}
	
	/**
	 * Needs "token", "refnum" (String) and "product". Returns true once the post succeeds and
	 * parseForException finds no fault. The body of a successful reply is not inspected further.
	 */
	public boolean updateProduct(Hashtable<String, Object> token)
	{
		String response;
		
		// The refnum passes through rawurlencode before going into the XML. Digits come through
		// unchanged, while a space would become "+", e.g. "12 3" becomes "12+3".
		String data = buildSoapBody("updateProduct", (SoapSecurityToken) token.get("token"), 
				String.format("<ProductRefNum xsi:type=\"xsd:string\">%s</ProductRefNum><Product xsi:type=\"ns1:Product\">%s</Product>", 
						rawurlencode((String)token.get("refnum")), ((SoapProduct)token.get("product")).getXML() ) );


		String url = String.format("/soap/gate/C47BFDFE");
		
		
		try 
		{
			response = postSoapToURL(getURL( url ), data);
			parseForException(response);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			// Any failure, including a SOAP fault or timeout, collapses to false, and the cause is
			// only printed.
			return false;
		}
		
		return true;
	}
	
	/**
	 * Needs "token" and a String "refnum". Like updateProduct, success means only that no
	 * exception and no SOAP fault occurred.
	 */
	public boolean deleteProduct(Hashtable<String, Object> token)
	{
		String response;
		
		String data = buildSoapBody("deleteProduct", (SoapSecurityToken) token.get("token"), 
				String.format("<ProductRefNum xsi:type=\"xsd:string\">%s</ProductRefNum>", 
						rawurlencode((String)token.get("refnum")) ));


		String url = String.format("/soap/gate/C47BFDFE");
		
		
		try 
		{
			response = postSoapToURL(getURL( url ), data);
			parseForException(response);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Sends a gift-card request as URL-encoded UM pairs to the GC gateway base (getURLGC) and maps
	 * the reply pairs onto a SoapTransactionResponse. The data argument is not read. Failures
	 * never throw: they come back as error fields on the returned response.
	 */
	public SoapTransactionResponse runGCSaleTransaction(Hashtable<String, Object> token, String data)
	{
		String key;
		byte buffer[];
		
		SoapTransactionDetail details;
		
		/**GC CALL**/
		
    	buffer = (byte[]) token.get("bytes");
    	// Inputs come from the map. "card" must be non-null because contains is called on it,
    	// while "invoice" and "amount" may be null and are then sent empty.
    	final SoapSecurityToken soapToken = (SoapSecurityToken) token.get("token");
    	final String gcCommand = (String) token.get("command");
    	final String gcSoftware = (String) token.get("software");
    	String gcInvoice = (String) token.get("invoice");
    	final String gcAuthCode = (String) token.get("authcode");
    	String gcAmount = (String) token.get("amount");
    	String gcEncryptedData = (String) token.get("encryptedData");
    	String gcCard = (String) token.get("card");
    	
    	
    	// This method looks up the device under AppSettings.KEY_DEVICE_OBJECT, while
    	// runTransaction uses the literal "deviceobject".
    	DeviceObject deviceObject = (DeviceObject) token.get(AppSettings.KEY_DEVICE_OBJECT);
    	
		String magstripe = "";
		
		if(buffer != null)
			magstripe = rawurlencode("enc://" + Base64.encodeBytes( buffer ));
		else if(deviceObject != null && deviceObject.getSwiper().equals("Woosim"))
			magstripe = "enc://" + gcEncryptedData;
		else
			magstripe = "enc://" + rawurlencode((String) gcEncryptedData);
		
		// Sent as UMtimeout. It is formatted with %s, so the gateway receives "60".
		Integer gcTimeout = 60;
		
	    // Appended to the GC base URL, giving "<GC base>/gate".
	    String gcUrl = "/gate";
		
		// balance inquiries carry no amount and use their own hash
		String reqHash = (gcAmount == null)
				? soapToken.generateGCBalanceHash(gcCommand)
				: soapToken.generateTranAPIHash(gcCommand, gcAmount, (gcInvoice == null) ? "" : gcInvoice);
		
		// A card value containing "**" is treated as masked and sent empty, so "************1234"
		// becomes "". The software, command and authCode go in unencoded, and a null one is
		// formatted by %s as the text "null". UMcardpresent is always "true" and UMtermtype always
		// empty.
		String body = String.format("UMkey=%s&UMhash=%s&UMsoftware=%s&UMcommand=%s&UMauthCode=%s&UMinvoice=%s&UMamount=%s&UMtimeout=%s&UMcard=%s&UMmagstripe=%s&UMtermtype=%s&UMcardpresent=%s"
				, rawurlencode(soapToken.getKey())														// k
				, reqHash																			// hash
				, gcSoftware																		// sw
				, gcCommand																			// command
				, gcAuthCode																		// authCode
				, (gcInvoice == null) ? "" : gcInvoice												// invoice
				, (gcAmount == null) ? "" : gcAmount												// amount
				, gcTimeout																			// timeout
				,(gcCard.contains("**")) ? "" : gcCard												// card
				,(magstripe == null || magstripe.equals("")) ? "" : magstripe									// magstripe
				, "" 																				// term type
				, true 																				// card present
		);
		
		// log has an empty body, so the request body, which holds the key, goes nowhere.
		log("Request Body = " + body);
		
		String[] keyvalue;
		
		// Created before the post, so every failure path below can still return an object and only
		// the error fields get set.
		SoapTransactionResponse response = new SoapTransactionResponse();
		
		try 
		{
			// The reply is form-encoded text such as UMstatus=Approved&UMauthCode=123456&UMerror=.
			// It is split on & and then on =.
			String postbody = postToURL(getURLGC( gcUrl ), body);
			String[] items = postbody.split("&");
			log("Response Incoming!!");
			
			for (String item : items)
			{
				// Splitting happens before decoding, so an encoded '=' (%3D) inside a value
				// survives. "UMerror=" leaves a single element, and value stays "".
				keyvalue = item.split("=");
				key = keyvalue[0];
				
				
				
				String value = "";
				
				// Decoding turns '+' into a space and %XX into characters. A malformed % sequence
				// throws IllegalArgumentException, which the generic catch below turns into an
				// error message.
				if(keyvalue.length > 1)
					value = rawurldecode(keyvalue[1]);
				
				log("Key = " + key + " Value = " + value);
				
				// Unknown keys are ignored. UMerrorcode goes through parseInt, so "" or "abc"
				// becomes 0. UMrefNum uses Long.parseLong directly, so an empty or non-numeric
				// value throws and ends the loop through the generic catch, keeping the fields
				// already set.
				if (key.equals("UMstatus"))
					response.setResult(value);
				else if (key.equals("UMauthCode"))
					response.setAuthCode(value);
				else if (key.equals("UMresult"))
					response.setResultCode(value);
				else if (key.equals("UMerror"))
					response.setError(value);
				else if (key.equals("UMerrorcode"))
					response.setErrorCode(parseInt(value));
				else if (key.equals("UMisDuplicate"))
					response.setDuplicate((value.equals("Y")));
				else if(key.equals("UMcustReceiptResult"))
					response.setCustReceiptResult(value);
				else if(key.equals("UMprocRefNum"))
					response.setProcRefNum(value);
				else if(key.equals("UMrefNum"))
					response.setRefNum(Long.parseLong(value));
				else if (key.equals("UMcardLevelResult"))
					response.setCardLevelResult(value);
				else if (key.equals("UMauthAmount"))
					response.setAuthAmount(value);
				else if (key.equals("UMremainingBalance"))
					response.setRemainingBalance(value);
				else if(key.equals("UMfiller"))
					response.setFiller(value);
				
				
				// This check runs after every reply pair. When "details" is present, its amount
				// replaces any UMauthAmount from the reply, whatever the order of the pairs.
				details = (SoapTransactionDetail) token.get("details");
				if(details != null)
					response.setAuthAmount(details.getAmount().toString());
			}
		}
		catch(ConnectTimeoutException cte)
		{
			response.setErrorCode(ERROR_TIMEOUT_CONNECTION);
		}
        catch (SocketTimeoutException se) 
        {
        	response.setErrorCode(ERROR_TIMEOUT_SOCKET);
		} 
		catch (Exception e1) 
		{
			e1.printStackTrace();
			// Each message comparison calls equals on the literal, so a null message does not
			// throw and falls through to "Unable to connect to gateway.".
			try
			{
				if("Operation could not be completed. Invalid argument".equals(e1.getMessage()))
				{
					response.setError("No connection to Internet.");
				}
				else if("Internal Service Error".equals(e1.getMessage()))
				{
					response.setError("Unable to process request.");
				}
				else
				{
					response.setError("Unable to connect to gateway.");
				}
			}
			catch(NullPointerException ee)
			{
				response.setError("Connection Problem");
				ee.printStackTrace();
			}
		}
    	
		return response;
		
	}
	
	/**
	 * Joins the gift-card gateway base and path. A null base is logged but not stopped, and
	 * String.format then produces "null/gate".
	 */
	private String getURLGC(String path)
	{
		log("Gateway URL = " + this.mApp.getGatewayUrlGC());
		
		if(this.mApp.getGatewayUrlGC() == null){
			Log.e(TAG, "No Connection");
		}
		
	    return String.format("%s%s", this.mApp.getGatewayUrlGC(), path);
	}
	 
	/**
	 * Runs a card transaction by posting URL-encoded UM pairs to "/gate" on the main gateway. The
	 * map needs "token" and "request" (SoapTransactionRequestObject), and may hold "deviceobject"
	 * and a Boolean "isParsed". Like the GC method, failures are reported through the returned
	 * response and never thrown.
	 */
	public SoapTransactionResponse runTransaction(Hashtable<String, Object> token)
	{
    	final SoapSecurityToken soapToken = (SoapSecurityToken) token.get("token");
    	final SoapTransactionRequestObject t = (SoapTransactionRequestObject) token.get("request");
    	
    	String software = t.getSoftware();
    	
    	DeviceObject deviceObject = (DeviceObject) token.get("deviceobject");
		
		/*** BUILD SOFTWARE STRING WITH DEVICE DETAILS ***/
		boolean isParsed = false;
		
		// A missing "isParsed" key leaves the card data treated as unencrypted.
		if(token.get("isParsed") != null)
			isParsed = (Boolean)token.get("isParsed");
		
		// Device details are appended as &key=value text to the software string, which is
		// URL-encoded as a whole later. So "App 1" plus "&make=X" reaches the gateway inside
		// UMsoftware as App+1%26make%3DX.
		if(token.get("deviceobject") != null)
		{
			software += "&make=" + deviceObject.getPhoneMake();
			software += "&model=" + deviceObject.getPhoneModel();
			
			software += "&serialno=" + deviceObject.getSerialNo();
			software += "&swiper=" +  deviceObject.getSwiper();
			software += "&firmware=" + deviceObject.getFirmware();
		}
		
		// Stays empty unless a branch below assigns it. An empty value sends UMmagstripe=.
		String magnee = "";
		
		if(isParsed)
		{
			log("Is Encrypted");
			
			if(deviceObject != null && deviceObject.getSwiper().equals("IPJack"))
				magnee = rawurlencode("enc://" + t.getCreditCardData().getMagStripe());
			else
				magnee = "enc://" + t.getCreditCardData().getMagStripe();
		}
		else
		{
			log("not enctypted?");
			if(deviceObject != null && deviceObject.getSwiper().equals("IPJack"))
			{
				log("Is IpJack");
				// unencrypted IPJack data is not sent as magstripe
				t.getCreditCardData().getMagStripe();
			}
			else
				magnee = t.getCreditCardData().getMagStripe();
		}
		
		// The hash is built from the command, the amount text and the invoice. The check-number,
		// comments and line-item placeholders insert either a whole "&UM...=" pair or nothing. Tip
		// and discount are not null-checked, tax null becomes "", and magnee is inserted without
		// further encoding.
		String body = String.format("UMkey=%s&UMhash=%s&UMsoftware=%s&UMcommand=%s&UMname=%s&UMamount=%s&UMtip=%s&UMdiscount=%s&UMtax=%s&UMtimeout=%s" +
									"&UMinvoice=%s&UMdescription=%s%s%s&UMcard=%s&UMexpir=%s&UMcvv2=%s&UMstreet=%s&UMzip=%s&UMmagstripe=%s&UMtermtype=%s" +
									"&UMcardpresent=%s&UMsignature=%s&UMauthCode=%s&UMlocation=%s%s"
									,rawurlencode(soapToken.getKey())	// k
									, soapToken.generateTranAPIHash(t.getCommand(), 
																						t.getDetails().getAmount().toString(), 
																						t.getDetails().getInvoice())					// hash
									, rawurlencode(software)														// sw
									, rawurlencode(t.getCommand())													// command
									, rawurlencode(t.getAccountHolder())											// name
									, t.getDetails().getAmount().toString()											// amount
									, (t.getDetails().getTip().toString())											// tip
									, (t.getDetails().getDiscount().toString())										// discount
									, (t.getDetails().getTax() == null) ? "" : t.getDetails().getTax().toString()	// tax
									, rawurlencode("60")																			// timeout
									, rawurlencode(t.getDetails().getInvoice())															// invoice
									, rawurlencode(t.getDetails().getDescription())														// Description
									, (t.getDetails().getCheckNum() == null) ? ""									// check number
																				: String.format("&UMchecknum=%s", rawurlencode(t.getDetails().getCheckNum()))
									, (t.getDetails().getComments() == null) ? ""									// comments
																				: String.format("&UMcomments=%s", rawurlencode(t.getDetails().getComments()))
									, rawurlencode(t.getCreditCardData().getCardNumber())															// card
									, rawurlencode(t.getCreditCardData().getCardExpiration())														// expire
									, rawurlencode(t.getCreditCardData().getCardCode())															// cvv2
									, rawurlencode(t.getCreditCardData().getAvsStreet())															// AVS street
									, rawurlencode(t.getCreditCardData().getAvsZip())															// AVS Zip
									, (magnee)																// magstripe
									, (  rawurlencode(t.getCreditCardData().getTermType()) !=  null) ? rawurlencode(rawurlencode(t.getCreditCardData().getTermType())) : ""																				// term type
									, t.getCreditCardData().isCardPresent()																				// card present
									, (  rawurlencode(t.getCreditCardData().getSignature()) !=  null) ? rawurlencode(rawurlencode(t.getCreditCardData().getSignature())) : ""																				// signature
									, rawurlencode((t.getAuthCode() == null) ? "" : t.getAuthCode())										// authcode
									, (t.getLocation() != null) ? rawurlencode(t.getLocation()) : ""										// location
									, (t.getLineItemData() == null) ? "" : t.getLineItemData()
		);
		
		// PO number and order ID are appended only when non-null. An empty string is still sent as
		// an empty value.
		if (t.getDetails().getPONum() != null)
		{
			body += String.format("&UMponum=%s", rawurlencode(t.getDetails().getPONum()));
		}
		
		if (t.getDetails().getOrderID() != null)
		{
			body += String.format("&UMorderid=%s", rawurlencode(t.getDetails().getOrderID()));
		}
		
		// The email block is added only for a non-empty email. The address is sent under both
		// UMcustemail and UMemail, and UMcustreceipt is "true" only when a non-empty receipt name
		// exists.
		if (t.getBillingAddress() != null)
		{
			if (t.getBillingAddress().getEmail() != null && t.getBillingAddress().getEmail().length() > 0)
			{
				body += String.format("&UMcustemail=%s&UMcustreceipt=%s&UMemail=%s&UMcustreceiptname=%s"
										, rawurlencode(t.getBillingAddress().getEmail())
										, (t.getCustReceiptName() == null || t.getCustReceiptName().length() <= 0) ? "false" : "true"
										, rawurlencode(t.getBillingAddress().getEmail())
										, rawurlencode((t.getCustReceiptName() == null) ? "" : t.getCustReceiptName())
										);
			}

			// Each billing field is added only when non-null, so the gateway never receives the
			// text "null" for an absent field.
			if (t.getBillingAddress().getFirstName() != null)
			{
				body += String.format("&UMbillfname=%s", rawurlencode(t.getBillingAddress().getFirstName()) );
			}
			if (t.getBillingAddress().getLastName() != null)
			{
				body += String.format("&UMbilllname=%s", rawurlencode(t.getBillingAddress().getLastName()) );
			}
			if (t.getBillingAddress().getStreet() != null)
			{
				body += String.format("&UMbillstreet=%s", rawurlencode(t.getBillingAddress().getStreet()) );
			}
			if (t.getBillingAddress().getStreet2() != null)
			{
				body += String.format("&UMbillstreet2=%s", rawurlencode(t.getBillingAddress().getStreet2()) );
			}
			if (t.getBillingAddress().getCity() != null)
			{
				body += String.format("&UMbillcity=%s", rawurlencode(t.getBillingAddress().getCity()) );
			}
			if (t.getBillingAddress().getState() != null)
			{
				body += String.format("&UMbillstate=%s", rawurlencode(t.getBillingAddress().getState()) );
			}
			if (t.getBillingAddress().getZip() != null)
			{
				body += String.format("&UMbillzip=%s", rawurlencode(t.getBillingAddress().getZip()) );
			}
			if (t.getBillingAddress().getPhone() != null)
			{
				body += String.format("&UMbillphone=%s", rawurlencode(t.getBillingAddress().getPhone()) );
			}
		}
		
		// Shipping fields follow the same rule: a pair is added for each non-null field only.
		if (t.getShippingAddress() != null)
		{
			if (t.getShippingAddress().getFirstName() != null)
			{
				body += String.format("&UMshipfname=%s", rawurlencode(t.getShippingAddress().getFirstName()) );
			}
			if (t.getShippingAddress().getLastName() != null)
			{
				body += String.format("&UMshiplname=%s", rawurlencode(t.getShippingAddress().getLastName()) );
			}
			if (t.getShippingAddress().getStreet() != null)
			{
				body += String.format("&UMshipstreet=%s", rawurlencode(t.getShippingAddress().getStreet()) );
			}
			if (t.getShippingAddress().getStreet2() != null)
			{
				body += String.format("&UMshipstreet2=%s", rawurlencode(t.getShippingAddress().getStreet2()) );
			}
			if (t.getShippingAddress().getCity() != null)
			{
				body += String.format("&UMshipcity=%s", rawurlencode(t.getShippingAddress().getCity()) );
			}
			if (t.getShippingAddress().getState() != null)
			{
				body += String.format("&UMshipstate=%s", rawurlencode(t.getShippingAddress().getState()) );
			}
			if (t.getShippingAddress().getZip() != null)
			{
				body += String.format("&UMshipzip=%s", rawurlencode(t.getShippingAddress().getZip()) );
			}
			if (t.getShippingAddress().getPhone() != null)
			{
				body += String.format("&UMshipphone=%s", rawurlencode(t.getShippingAddress().getPhone()) );
			}
		}		
		
		
		// All twenty custom fields are always sent. Index 0 maps to UMcustom1 and index 19 to
		// UMcustom20. A null value comes out of rawurlencode as "", so it is sent as an empty
		// pair.
		body += String.format("&UMcustom1=%s&UMcustom2=%s&UMcustom3=%s&UMcustom4=%s&UMcustom5=%s&UMcustom6=%s&UMcustom7=%s&UMcustom8=%s&UMcustom9=%s&UMcustom10=%s&UMcustom11=%s&UMcustom12=%s&UMcustom13=%s&UMcustom14=%s&UMcustom15=%s&UMcustom16=%s&UMcustom17=%s&UMcustom18=%s&UMcustom19=%s&UMcustom20=%s"
								, rawurlencode(t.getDetails().getCustomFieldValue(0))
								, rawurlencode(t.getDetails().getCustomFieldValue(1))
								, rawurlencode(t.getDetails().getCustomFieldValue(2))
								, rawurlencode(t.getDetails().getCustomFieldValue(3))
								, rawurlencode(t.getDetails().getCustomFieldValue(4))
								, rawurlencode(t.getDetails().getCustomFieldValue(5))
								, rawurlencode(t.getDetails().getCustomFieldValue(6))
								, rawurlencode(t.getDetails().getCustomFieldValue(7))
								, rawurlencode(t.getDetails().getCustomFieldValue(8))
								, rawurlencode(t.getDetails().getCustomFieldValue(9))
								, rawurlencode(t.getDetails().getCustomFieldValue(10))
								, rawurlencode(t.getDetails().getCustomFieldValue(11))
								, rawurlencode(t.getDetails().getCustomFieldValue(12))
								, rawurlencode(t.getDetails().getCustomFieldValue(13))
								, rawurlencode(t.getDetails().getCustomFieldValue(14))
								, rawurlencode(t.getDetails().getCustomFieldValue(15))
								, rawurlencode(t.getDetails().getCustomFieldValue(16))
								, rawurlencode(t.getDetails().getCustomFieldValue(17))
								, rawurlencode(t.getDetails().getCustomFieldValue(18))
								, rawurlencode(t.getDetails().getCustomFieldValue(19))
								);
		
		// Resolved against the main gateway base by getURL, not the GC base.
		String url = String.format("/gate");
		
		// the body holds card data and the key, so only its size is logged
		Log.v("SoapServiceTag","request body length: " + body.length()); 
		
		// Starts empty. On success it is filled from the reply pairs, and on failure only error
		// code or error text is set.
		SoapTransactionResponse response = new SoapTransactionResponse();
		
		try 
		{
			// postToURL sends the body form-encoded and does not call parseForException, so a
			// non-SOAP reply is expected here.
			String postbody = postToURL(getURL( url ), body);
			String[] items = postbody.split("&");
			
			for (String item : items)
			{
				String[] keyvalue = item.split("=");
				String key = keyvalue[0];
				
				String value = "";
				
				if(keyvalue.length > 1)
					value = rawurldecode(keyvalue[1]);

				// Beyond the GC fields, this mapping also reads the batch number, AVS, CVV2, VPAS,
				// currency conversion and customer number. CurrencyAmount parses the conversion
				// values, and UMrefNum again uses Long.parseLong directly.
				if (key.equals("UMstatus"))
					response.setResult(value);
				else if (key.equals("UMauthCode"))
					response.setAuthCode(value);
				else if (key.equals("UMrefNum"))
					response.setRefNum(Long.parseLong(value));
				else if (key.equals("UMbatch"))
					response.setBatchNum(parseInt(value));
				else if (key.equals("UMavsResult"))
					response.setAvsResult(value);
				else if (key.equals("UMavsResultCode"))
					response.setAvsResultCode(value);
				else if (key.equals("UMcvv2Result"))
					response.setCardCodeResult(value);
				else if (key.equals("UMcvv2ResultCode"))
					response.setCardCodeResultCode(value);
				else if (key.equals("UMvpasResultCode"))
					response.setVpasResultCode(value);
				else if (key.equals("UMresult"))
					response.setResultCode(value);
				else if (key.equals("UMerror"))
					response.setError(value);
				else if (key.equals("UMerrorcode"))
					response.setErrorCode(parseInt(value));
				else if (key.equals("UMisDuplicate"))
					response.setDuplicate((value.equals("Y")));
				else if (key.equals("UMconvertedAmount"))
					response.setConvertedAmount(new CurrencyAmount(value));
				else if (key.equals("UMconvertedAmountCurrency"))
					response.setConvertedAmountCurrency(value);
				else if (key.equals("UMconversionRate"))
					response.setConversionRate(new CurrencyAmount(value));
				else if (key.equals("UMcustnum"))
					response.setCustNum(parseInt(value));
				
			}
		}
		catch(ConnectTimeoutException cte)
		{
			response.setErrorCode(ERROR_TIMEOUT_CONNECTION);
		}
        catch (SocketTimeoutException se) 
        {
        	response.setErrorCode(ERROR_TIMEOUT_SOCKET);
		} 
		catch (Exception e1) 
		{
			// Message checks come first, then any stored fault text, which is cleared after use,
			// then the generic gateway message.
			e1.printStackTrace();
			try
			{
				if("Operation could not be completed. Invalid argument".equals(e1.getMessage()))
				{
					response.setError("No connection to Internet.");
				}
				else if("Internal Service Error".equals(e1.getMessage()))
				{
					response.setError("Unable to process request.");
				}
				else if (faultstring != null)
        		{
	            	response.setError(faultstring);
	            	faultstring = null;
        		}	
				else
				{
					response.setError("Unable to connect to gateway.");
				}
			}
			catch(NullPointerException ee)
			{
				response.setError("Connection Problem");
				ee.printStackTrace();
			}
		}
    	
		return response;
	}
	

	
	/**
	 * Captures a previously authorised transaction by refNum, using the same form-encoded "/gate"
	 * path as runTransaction. It returns a response in every case.
	 */
	public SoapTransactionResponse captureTransaction(Hashtable<String, Object> token)
	{
		String response;
		String[] items;
		String[] keyvalue;
		String key;
		SoapTransactionResponse str;
		
		str = new SoapTransactionResponse();
		
		try
		{
			// Reading the inputs inside the try means a missing "token" or "request" (a
			// NullPointerException) ends in the generic catch instead of escaping.
			SoapSecurityToken soapToken = (SoapSecurityToken) token.get("token");
			SoapTransactionRequestObject soapTransaction = (SoapTransactionRequestObject) token.get("request");
			 
			// Tip null becomes "". The signature, refNum and software are URL-encoded, while the
			// amount and invoice are inserted as they are.
			String body = String.format("UMkey=%s&UMhash=%s&UMsoftware=%s&UMcommand=%s&UMamount=%s&UMtip=%s&UMsignature=%s&UMrefNum=%s&UMtimeout=%s&UMinvoice=%s" 
				,  rawurlencode(soapToken.getKey())	// k
				, soapToken.generateTranAPIHash(soapTransaction.getCommand(), 
																	soapTransaction.getDetails().getAmount().toString(), 
																	soapTransaction.getDetails().getInvoice())					// hash
				, rawurlencode(soapTransaction.getSoftware())														// sw
				, rawurlencode(soapTransaction.getCommand())														// command
				, soapTransaction.getDetails().getAmount().toString()												// amount
				, (soapTransaction.getDetails().getTip() == null) ? "" : soapTransaction.getDetails().getTip().toString()	// tip
				, rawurlencode(soapTransaction.getCreditCardData().getSignature())
				, rawurlencode(soapTransaction.getRefNum())														// refnum
				, rawurlencode("60") 																// timeout
				, (soapTransaction.getDetails().getInvoice() == null) ? "" : soapTransaction.getDetails().getInvoice()											// invoice
);			
			
			// The response is seeded as an error (result "Error", code "E", error code 0) before
			// the post. A reply without UMstatus or UMresult, or one that fails part-way, still
			// reads as a failure.
			str.setResultCode("E");
			str.setResult("Error");
			str.setErrorCode(0);
			
			// A connection failure here leaves the seeded error values in place, and the catches
			// below add the details.
			response = postToURL(getURL( "/gate" ), body);
			
			items = response.split("&");
			
			for (String item : items)
			{
				keyvalue = item.split("=");
				key = keyvalue[0];
				String v = "";
				// A pair without '=' leaves a one-element array, and the caught
				// ArrayIndexOutOfBoundsException keeps v as "". For example "UMerror" alone maps
				// to an empty error.
				try
				{
					v = rawurldecode(keyvalue[1]);
				}
				catch(ArrayIndexOutOfBoundsException aioob){}
				
				// Unlike runTransaction, UMrefNum goes through this class's parseLong, so an empty
				// or non-numeric value gives 0 instead of throwing.
				if (key.equals("UMstatus"))
					str.setResult(v);
				else if (key.equals("UMauthCode"))
					str.setAuthCode(v);
				else if (key.equals("UMbatch"))
					str.setBatchNum(parseInt(v));
				else if (key.equals("UMavsResult"))
					str.setAvsResult(v);
				else if (key.equals("UMavsResultCode"))
					str.setAvsResultCode(v);
				else if (key.equals("UMcvv2Result"))
					str.setCardCodeResult(v);
				else if (key.equals("UMcvv2ResultCode"))
					str.setCardCodeResultCode(v);
				else if (key.equals("UMvpasResultCode"))
					str.setVpasResultCode(v);
				else if (key.equals("UMresult"))
					str.setResultCode(v);
				else if (key.equals("UMerror"))
					str.setError(v);
				else if (key.equals("UMerrorcode"))
					str.setErrorCode(parseInt(v));
				else if (key.equals("UMisDuplicate"))
					str.setDuplicate((v.equals("Y")));
				else if (key.equals("UMconvertedAmount"))
					str.setConvertedAmount(new CurrencyAmount(v));
				else if (key.equals("UMconvertedAmountCurrency"))
					str.setConvertedAmountCurrency(v);
				else if (key.equals("UMconversionRate"))
					str.setConversionRate(new CurrencyAmount(v));
				else if (key.equals("UMcustnum"))
					str.setCustNum(parseInt(v));
				else if(key.equals("UMcardLevelResult"))
					str.setCardLevelResult(v);
				else if(key.equals("UMcustReceiptResult"))
					str.setCustReceiptResult(v);
				else if(key.equals("UMprocRefNum"))
					str.setProcRefNum(v);
				else if(key.equals("UMrefNum"))
					str.setRefNum(parseLong(v));
				else if (key.equals("UMcardLevelResult"))
					str.setCardLevelResult(v);
				else if (key.equals("UMauthAmount"))
					str.setAuthAmount(v);
				else if (key.equals("UMremainingBalance"))
					str.setRemainingBalance(v);
				else if(key.equals("UMfiller"))
					str.setFiller(v);
				
				// As in the GC method, a "details" entry overrides the authorised amount after
				// each pair.
				SoapTransactionDetail details = (SoapTransactionDetail) token.get("details");
				if(details != null)
					str.setAuthAmount(details.getAmount().toString());

			}
		}
		catch(ConnectTimeoutException cte)
		{
			str.setErrorCode(ERROR_TIMEOUT_CONNECTION);
		}
        catch (SocketTimeoutException se) 
        {
        	str.setErrorCode(ERROR_TIMEOUT_SOCKET);
		} 
		catch (Exception e1) 
		{
			// This variant sets numeric codes too: ERROR_NO_INTERNET for the invalid-argument
			// message and ERROR_NO_GATEWAY for the generic case. The fault branch sets only text,
			// so the seeded code 0 remains.
			e1.printStackTrace();
			
			if("Operation could not be completed. Invalid argument".equals(e1.getMessage()))
			{
				str.setError("No connection to Internet.");
				str.setErrorCode(ERROR_NO_INTERNET);
			}
			else if (faultstring != null)
    		{
            	str.setError(faultstring);
            	faultstring = null;
    		}	
			else
			{
				str.setError("Unable to connect to gateway.");
				str.setErrorCode(ERROR_NO_GATEWAY);
			}
		}
		
		
		return str;
		

	}
	
	/**
	 * Voids a transaction by refnum through SOAP. Timeouts and the invalid-argument message come
	 * back as status codes. Any other exception, including a SOAP fault, is rethrown, so callers
	 * must handle Exception.
	 */
	public int voidTransaction(Hashtable<String, Object> token) throws Exception
	{
		String response;
		
		String refnum = (String) token.get("refnum");

		// The refnum String is inserted with %s as it is. The xsd:integer type means the gateway
		// expects digits.
		String data = buildSoapBody("voidTransaction", (SoapSecurityToken) token.get("token"), 
				String.format(Locale.US, "<RefNum xsi:type=\"xsd:integer\">%s</RefNum>", 
						refnum) );

			
		String url = String.format("/soap/gate/C47BFDFE");
		
		
		try 
		{
			response = postSoapToURL(getURL( url ), data);
			
			
			// parseForException throws for a fault reply. That exception reaches the generic catch
			// and is rethrown carrying the fault text as its message.
			parseForException(response);
			
		} 
		catch (ConnectTimeoutException cte) 
		{
			return ERROR_TIMEOUT_CONNECTION;
		} 
		catch (SocketTimeoutException se) 
		{
			return ERROR_TIMEOUT_SOCKET;
		} catch (Exception e) {
			e.printStackTrace();
			if("Operation could not be completed. Invalid argument".equals(e.getMessage()))
			{
				return ERROR_NO_INTERNET;
			}
			else
			{
				throw e;
			}
		}

		// The local summary changes only after the gateway accepts the void. It is keyed by a
		// six-character month-day-year string, with two digits each, formatted in the US locale
		// from the device clock.
		final String date = new SimpleDateFormat("MMddyy", Locale.US).format(new Date());
		final Summary s = mApp.getDBWrapper().getSummary(date);

		Transaction trans = (Transaction) token.get("transaction");
		// The map must hold the "transaction" whose amount is voided. CurrencyAmount is built from
		// that transaction's amount.
		s.addVoid(new CurrencyAmount(trans.getAmount()));
		
		// Persists the changed summary. Without this the added void would exist only on the
		// in-memory object.
		mApp.getDBWrapper().updateSummary(s);
		
		return NO_ERROR;
		
	}
	
	/**
	 * Runs a new sale against the card stored with an existing transaction refnum. The map needs
	 * "token", "refnum", "details" (SoapTransactionDetail) and "authonly". Errors are reported on
	 * the returned object, never thrown.
	 */
	public SoapTransactionResponse runQuickSale(Hashtable<String, Object> token)
	{
		SoapTransactionResponse str;
		
		String refnum = (String) token.get("refnum");
		
		// "authonly" is formatted with %s, so Boolean.TRUE gives "true" and a missing key gives
		// the text "null".
		String data = buildSoapBody("runQuickSale", (SoapSecurityToken) token.get("token"), 
				String.format(Locale.US, "<RefNum xsi:type=\"xsd:integer\">%s</RefNum><Details xsi:type=\"ns1:TransactionDetail\">%s</Details>" +
						"<AuthOnly xsi:type=\"xsd:boolean\">%s</AuthOnly>", 
						refnum, ((SoapTransactionDetail)token.get("details")).getXML(),  token.get("authonly")) );

		String url = String.format("/soap/gate/C47BFDFE");
		
		// This placeholder is returned only on failure. A successful reply replaces it with a
		// response parsed from the SOAP XML.
		str = new SoapTransactionResponse();
		
		try 
		{
			String response = postSoapToURL(getURL( url ), data);
			
			// determine if error occurred
			parseForException(response);
			// The SOAP result is parsed by the SoapTransactionResponse(String) constructor rather
			// than by the key=value loop used for "/gate" replies.
			str = new SoapTransactionResponse(response);
		} 
		catch(ConnectTimeoutException cte)
		{
			str.setErrorCode(ERROR_TIMEOUT_CONNECTION);
		}
        catch (SocketTimeoutException se) 
        {
        	str.setErrorCode(ERROR_TIMEOUT_SOCKET);
		} 
		catch (Exception e1) 
		{
			e1.printStackTrace();
			
			if("Operation could not be completed. Invalid argument".equals(e1.getMessage()))
			{
				str.setError("No connection to Internet.");
			}
			else if("Internal Service Error".equals(e1.getMessage()))
			{
				str.setError("Unable to process request.");
			}
			else if (faultstring != null)
    		{
            	str.setError(faultstring);
            	faultstring = null;
    		}	
			else
			{
				str.setError("Unable to connect to gateway.");
			}
		}
		
		return str;
		
	}
	
	/**
	 * Same flow as runQuickSale, but for a credit against an existing refnum and without an
	 * AuthOnly element.
	 */
	public SoapTransactionResponse runQuickCredit(Hashtable<String, Object> token)
	{
		SoapTransactionResponse str;

		String refnum = (String) token.get("refnum");

		// "details" must be present, because getXML is called on it before any try block.
		String data = buildSoapBody("runQuickCredit", (SoapSecurityToken) token.get("token"),
				String.format(Locale.US, "<RefNum xsi:type=\"xsd:integer\">%s</RefNum><Details xsi:type=\"ns1:TransactionDetail\">%s</Details>",
				refnum, ((SoapTransactionDetail)token.get("details")).getXML()) );

		String url = String.format("/soap/gate/C47BFDFE");

		str = new SoapTransactionResponse();

		try 
		{
			String response = postSoapToURL(getURL( url ), data);

			// determine if error occurred
			parseForException(response);
			str = new SoapTransactionResponse(response);
		} 
		catch(ConnectTimeoutException cte)
		{
			str.setErrorCode(ERROR_TIMEOUT_CONNECTION);
		}
		catch (SocketTimeoutException se) 
		{
			str.setErrorCode(ERROR_TIMEOUT_SOCKET);
		} 
		catch (Exception e1) 
		{
			e1.printStackTrace();

			if("Operation could not be completed. Invalid argument".equals(e1.getMessage()))
			{
				str.setError("No connection to Internet.");
			}
			else if("Internal Service Error".equals(e1.getMessage()))
			{
				str.setError("Unable to process request.");
			}
			else if (faultstring != null)
    		{
            	str.setError(faultstring);
            	faultstring = null;
    		}	
			else
			{
				str.setError("Unable to connect to gateway.");
			}
		}

		return str;

	}
	
	/**
	 * Starts one new thread per call and returns at once. The outcome arrives later on the
	 * Handler's thread as a message with what = EMAIL_RECEIPT.
	 */
	public void EmailTransactionReceiptByNameAsync(Hashtable<String, Object> token , Handler mHandler)
	{
		EmailTransactionReceiptByNameThread thread = new EmailTransactionReceiptByNameThread(token, mHandler);
		thread.start();
	}

	/**
	 * Declared as an inner class, so it can call the enclosing instance's
	 * emailTransactionReceiptByName.
	 */
	class EmailTransactionReceiptByNameThread extends Thread
	{
		Hashtable<String, Object> token;
		boolean response;
		Handler mHandler;

		public EmailTransactionReceiptByNameThread(Hashtable<String, Object> token,  Handler mHandler)
		{
			this.token = token;
			this.mHandler = mHandler;
		}

		@Override
		public void run() 
		{
			try
			{
				// Any exception, including one from reading the map, is reported as false instead
				// of ending the thread silently.
				response = emailTransactionReceiptByName(this.token);
			}
			catch(Exception e)
			{
				response = false;
			}

			// obtainMessage sets what to EMAIL_RECEIPT, and the boolean travels in the Bundle
			// under RECEIPT_EMAILED.
			Message msg = mHandler.obtainMessage(EMAIL_RECEIPT);
        	Bundle b = new Bundle();
			b.putBoolean(SoapService.RECEIPT_EMAILED, response);
        	msg.setData(b);
			mHandler.sendMessage(msg);

			return;
		}    	
	}

	/**
	 * Emails the receipt for a transaction using a named receipt template. Returns true on success
	 * and also when the call hits a socket timeout, and false on any other failure inside the try.
	 */
	public boolean emailTransactionReceiptByName(Hashtable<String, Object> token) throws Exception
	{
		String response;

		// Goes through this class's parseLong, so "" or "abc" becomes refnum 0. A missing key
		// makes value.length() throw NullPointerException, which propagates because it happens
		// outside the try.
		long refNum = parseLong((String) token.get("refnum"));

		String receiptname = (String) token.get("receiptname");

		String email = (String) token.get("email");


		// %d with Locale.US prints the long with ASCII digits and no grouping. The receipt name
		// and email are inserted into the XML without escaping.
		String data = buildSoapBody("emailTransactionReceiptByName", (SoapSecurityToken) token.get("token"), 
				String.format(Locale.US, "<RefNum xsi:type=\"xsd:integer\">%d</RefNum><ReceiptName xsi:type=\"xsd:string\">%s</ReceiptName><Email xsi:type=\"xsd:string\">%s</Email>",
						refNum, receiptname, email) );

		String url = String.format("/soap/gate/C47BFDFE");

		try {
			response = postSoapToURL(getURL( url ), data);

			parseForException(response);

		} 
		catch (SocketTimeoutException e) {
			e.printStackTrace();
			// A read timeout is treated as success, so the async thread reports true.
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;

	}
    
	/**
	 * Fetches receipt templates for "target". Each "item" element in the reply becomes one
	 * SoapReceipt. All failures propagate to the caller.
	 */
	public ArrayList<SoapReceipt> getReceipts(Hashtable<String, Object> token) throws Exception
	{
		String response;
		String search_name; 
		ArrayList<SoapReceipt> receipts;
		
		Document doc = null;
		try 
		{
			String data = buildSoapBody("getReceipts", (SoapSecurityToken) token.get("token"), 
											String.format("<Target xsi:type=\"xsd:string\">%s</Target>", 
													token.get("target")) );


			String url = String.format("/soap/gate/C47BFDFE");
			
			
			response = postSoapToURL(getURL( url ), data);
			
			// determine if error occurred
			parseForException(response);
			
			try
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				// SoapObject's shared entity resolver is installed before every DOM parse in this
				// class.
				builder.setEntityResolver(SoapObject.NO_EXTERNAL_ENTITIES);
				doc = builder.parse(new InputSource(new StringReader(response)));
			}
			catch (Exception ex)
			{
				throw ex;
			}
	
	
			// Parse our return values
			search_name = "item";
			
			int counter;
			int count;
			// getElementsByTagName searches the whole tree in document order, so nested elements
			// named "item" are counted too.
			NodeList nl = doc.getElementsByTagName(search_name);
			
			count = nl.getLength();
			
			// The list is sized to the node count up front, since each node adds exactly one
			// receipt.
			receipts = new ArrayList<SoapReceipt>(count);
			
			for (counter = 0; counter < count; counter++)
			{
				receipts.add(new SoapReceipt((Node) nl.item(counter)));
			}
			
			return receipts;
		} 
		catch (Exception e) 
		{
			throw e;
		}
		
	}

	/**
	 * Fetches the account's custom field definitions. It never throws: a failed post or an
	 * unparsable reply gives an empty list. No fault check runs here.
	 */
	public ArrayList<SoapCustomFields> fetchCustomFields(Hashtable<String, Object> token)
	{
		String response;
		String search_name;
		ArrayList<SoapCustomFields> customfields;

		Document doc = null;

		// String.format("") is "", so the envelope holds only the security token.
		String data = buildSoapBody("getCustomFields", (SoapSecurityToken) token.get("token"),
				String.format("") );


		String url = String.format("/soap/gate/C47BFDFE");


		try {
			// On a failed post the response becomes "". Parsing "" then throws SAXException, which
			// is caught and leaves doc null.
			response = postSoapToURL(getURL( url ), data);
		} 
		catch (Exception e) {
			 
			e.printStackTrace();
			response = "";
		}

		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setEntityResolver(SoapObject.NO_EXTERNAL_ENTITIES);
			doc = builder.parse(new InputSource(new StringReader(response)));
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}


		// Parse our return values
		search_name = "item";

		int counter;
		int count;

		customfields = new ArrayList<SoapCustomFields>();

		// nothing could be parsed, so there are no fields
		if (doc == null)
			return customfields;

		// Each "item" element anywhere in the reply becomes one SoapCustomFields.
		NodeList nl = doc.getElementsByTagName(search_name);

		count = nl.getLength();

		for (counter = 0; counter < count; counter++)
		{
			customfields.add(new SoapCustomFields((Node) nl.item(counter)));
		}

		return customfields;

	}
	
	/**
	 * Looks up the nearest postal code for a latitude and longitude with a form-encoded POST to a
	 * fixed external address, asking for one row (maxRows=1). The reply must be XML, or
	 * parseForException throws.
	 */
	public SoapGpsLocation findNearbyPostalCodes(Hashtable<String, Object> token) throws Exception
	{
		String response;
		
		// Both values must be Strings in the map. For example "-33.8" passes through rawurlencode
		// unchanged, because '-', '.' and digits need no encoding.
		String data = String.format("lat=%s&lng=%s&maxRows=1"
										, rawurlencode((String) token.get("latitude"))
										, rawurlencode((String) token.get("longitude"))
		);


		// An absolute URL, so getURL is not used and the gateway base plays no part. postToURL
		// still adds the gateway headers.
		String url = String.format("http://ws.geonames.org/findNearbyPostalCodes");
		
		try 
		{
			response = postToURL(url, data);
		} 
		catch (Exception e) 
		{
			throw e;
		}

		// determine if error occurred
		parseForException(response);
		
		return new SoapGpsLocation(response);
		
	}
	
	/**
	 * Searches batches with a SearchParamArray plus paging fields. The result is parsed by
	 * SoapBatchSearchResult, and every failure propagates.
	 */
	public SoapBatchSearchResult searchBatches(Hashtable<String, Object> token) throws Exception
	{
		String data;
		String response;
		
		try
		{
			// matchall, start, limit and sort are formatted with %s, so Integer and Boolean values
			// print through toString and a missing one prints as "null".
			data = buildSoapBody("searchBatches", 
									(SoapSecurityToken) token.get("token"), 
									String.format(Locale.US, "<Search SOAP-ENC:arrayType=\"ns1:SearchParam[1]\" xsi:type=\"ns1:SearchParamArray\">%s</Search>" +
											"<MatchAll xsi:type=\"xsd:boolean\">%s</MatchAll>" +
											"<Start xsi:type=\"xsd:integer\">%s</Start>" +
											"<Limit xsi:type=\"xsd:integer\">%s</Limit>" +
											"<Sort xsi:type=\"xsd:string\">%s</Sort>"								
										, ((SoapSearchParamArray)token.get("search")).getXML()
										, token.get("matchall")
										, token.get("start")
										, token.get("limit")
										, token.get("sort")
							  			)				
							 );
			
			
			String url = String.format("/soap/gate/C47BFDFE");
			
			
			try
			{
				response = postSoapToURL(getURL(url), data);
			}
			catch(Exception e)
			{
				throw e;
			}
			
			parseForException(response);
			
			return new SoapBatchSearchResult(response);
		}
		catch(Exception e)
		{
			throw e;
		}
		
		
	}
	
	/**
	 * Fetches one batch's status. "refnum" must be an Integer: the cast and unboxing throw for a
	 * String or a missing key before any request is made.
	 */
	public SoapBatchStatusResult getBatchStatus(Hashtable<String, Object> token) throws Exception
	{
		SoapSecurityToken t;
		int refnum;
		String response, data;

		t = (SoapSecurityToken) token.get("token");
		// %d below needs a numeric value. The Integer is unboxed into an int here.
		refnum = (Integer) token.get("refnum");

		data = buildSoapBody("getBatchStatus", t, String.format(Locale.US, 
													"<BatchRefNum xsi:type=\"xsd:integer\">%d</BatchRefNum>", 
													refnum));
		
		try
		{
			response = postSoapToURL(getURL("/soap/gate/C47BFDFE"), data);
		}
		catch(Exception e)
		{
			throw e;
		}
		
		parseForException(response);
		
		return new SoapBatchStatusResult(response);

	}
	
	/**
	 * Closes a batch. The same Integer "refnum" precondition holds as for getBatchStatus.
	 */
	public String closeBatch(Hashtable<String, Object> token) throws Exception
	{
		SoapSecurityToken t;
		int refnum;
		String response;
		String data;

		t = (SoapSecurityToken) token.get("token");
		refnum = (Integer) token.get("refnum");

		data = buildSoapBody("closeBatch", t, String.format(Locale.US, 
													"<BatchRefNum xsi:type=\"xsd:integer\">%d</BatchRefNum>", 
													 refnum))
		;
		

		try 
		{
			response = postSoapToURL(getURL("/soap/gate/C47BFDFE"), data);
			
		} 
		catch (Exception e) 
		{
			throw e;
		}
		
		parseForException(response);
		
		// The raw SOAP reply text is returned after the fault check, and interpreting it is left
		// to the caller.
		return response;
		
	}
	
	/**
	 * Lists product categories. Any failure, including a SOAP fault, returns null instead of an
	 * empty list.
	 */
	public ArrayList<SoapProductCategory> getProductCategories(Hashtable<String, Object> token)
	{
		String data = buildSoapBody("getProductCategories", (SoapSecurityToken) token.get("token"), 
				String.format("") );


		String url = String.format("/soap/gate/C47BFDFE");
		
		try 
		{
			String response = postSoapToURL(getURL( url ), data);
			
			parseForException(response);
			
			ArrayList<SoapProductCategory> categories = new ArrayList<SoapProductCategory>();
			
			// Parsing is delegated to SoapProductCategory's static parser, which receives the
			// whole reply text.
			return SoapProductCategory.getProductCategories(response);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			// null here means failure. An account with no categories goes through the parser path
			// instead.
			return null;
		}
		
	}
	
	/**
	 * Searches products with the same SearchParamArray and paging fields as the other search
	 * methods. Returns null on any failure.
	 */
	public SoapProductSearchResult searchProducts(Hashtable<String, Object> token)
	{
		String data = buildSoapBody("searchProducts", (SoapSecurityToken) token.get("token"), 
				String.format(Locale.US, "<Search SOAP-ENC:arrayType=\"ns1:SearchParam[1]\" xsi:type=\"ns1:SearchParamArray\">%s</Search>" +
						"<MatchAll xsi:type=\"xsd:boolean\">%s</MatchAll>" +
						"<Start xsi:type=\"xsd:integer\">%s</Start>" +
						"<Limit xsi:type=\"xsd:integer\">%s</Limit>" +
						"<Sort xsi:type=\"xsd:string\">%s</Sort>"								
					, ((SoapSearchParamArray)token.get("search")).getXML()
					, token.get("matchall")
					, token.get("start")
					, token.get("limit")
					, token.get("sort")
		  			)				
					);
		
		String url = String.format("/soap/gate/C47BFDFE");
		
		try 
		{
			String response = postSoapToURL(getURL( url ), data);
			
			parseForException(response);
			
			int count = 0;
			
			// log the response in chunks
			while(true)
			{
				int increment = 3500;
				int curLoc = count;
				int endInc = curLoc + increment;
				
				// Uses >=, so a reply of exactly 3500 characters breaks at once and is logged
				// whole by the line after the loop.
				if(endInc >= response.length())
					break;
				
				String console = response.substring(curLoc, endInc);//partial string
				log(console);
				count += increment;
			}
			
			// Logs the remainder from count to the end. All of this logging is a no-op while log
			// has an empty body.
			log(response.substring(count, response.length()));
			log("Soap Product Search Raw Response = " + response);
			return new SoapProductSearchResult(response);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Searches transactions. A failed post is printed and rethrown, and a SOAP fault surfaces as
	 * an Exception from parseForException.
	 */
	public SoapTransactionSearchResult searchTransactions(Hashtable<String, Object> token) throws Exception
	{
		

		String data = buildSoapBody("searchTransactions", (SoapSecurityToken) token.get("token"), 
				String.format("<Search SOAP-ENC:arrayType=\"ns1:SearchParam[1]\" xsi:type=\"ns1:SearchParamArray\">%s</Search>" +
						"<MatchAll xsi:type=\"xsd:boolean\">%s</MatchAll>" +
						"<Start xsi:type=\"xsd:integer\">%s</Start>" +
						"<Limit xsi:type=\"xsd:integer\">%s</Limit>" +
						"<Sort xsi:type=\"xsd:string\">%s</Sort>"								
					, ((SoapSearchParamArray)token.get("search")).getXML()
					, token.get("matchall")
					, token.get("start")
					, token.get("limit")
					, token.get("sort")
		  			)				
					);
		
		String url = String.format("/soap/gate/C47BFDFE");
		
		String response;
		
		try 
		{
			response = postSoapToURL(getURL( url ), data);
			log("SearchTransactions Response = " + response);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		
		parseForException(response);

		return new SoapTransactionSearchResult(response);
		
	}
	
	/**
	 * Fetches one transaction by refnum. "refnum" must be a String, and the reply is parsed by
	 * SoapGetTransactionResult.
	 */
	public SoapGetTransactionResult getTransaction(Hashtable<String, Object> token) throws Exception
	{
		String refnum; 
		String data;
		
		refnum = (String) token.get("refnum");
		
		data = buildSoapBody("getTransaction", (SoapSecurityToken) token.get("token"), 
				String.format(Locale.US, "<RefNum xsi:type=\"xsd:integer\">%s</RefNum>", 
						refnum)
		);
	
		String url = String.format("/soap/gate/C47BFDFE");
		
		
		String response;
		
		try
		{
			response = postSoapToURL(getURL( url ) , data);
		}
		catch(Exception e)
		{
			throw e;
		}
		
		parseForException(response);
		
		return new SoapGetTransactionResult(response);

	}

	
	/**
	 * Searches customers. This call passes the class timeout constants to the four-argument post,
	 * and the result object also receives mApp. Returns null on failure.
	 */
	public SoapCustomerSearchResult searchCustomers(Hashtable<String, Object> token)
	{
		String data = buildSoapBody("searchCustomers", (SoapSecurityToken) token.get("token"), 
				String.format("<Search SOAP-ENC:arrayType=\"ns1:SearchParam[1]\" xsi:type=\"ns1:SearchParamArray\">%s</Search>" +
						"<MatchAll xsi:type=\"xsd:boolean\">%s</MatchAll>" +
						"<Start xsi:type=\"xsd:integer\">%s</Start>" +
						"<Limit xsi:type=\"xsd:integer\">%s</Limit>" +
						"<Sort xsi:type=\"xsd:string\">%s</Sort>"								
					, ((SoapSearchParamArray)token.get("search")).getXML()
					, token.get("matchall")
					, token.get("start")
					, token.get("limit")
					, token.get("sort")
		  			)				
					);
		
		String url = String.format("/soap/gate/C47BFDFE");
		
		try 
		{
			String response = postSoapToURL(getURL( url ), data , TIMEOUT_CONNECTION, TIMEOUT_SOCKET);
			
			parseForException(response);
			
			return new SoapCustomerSearchResult(response , this.mApp);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return null;
		
	}

	public void setContext(Context context)
	{
		this.context = context;
	}
	
	/**
	 * Charges a stored customer's payment method. "refnum" is the customer number and "paymentId"
	 * the method ID. Errors are returned on the response, except that a missing "authonly" or
	 * "request" throws before the try.
	 */
	public SoapTransactionResponse runCustomerTransaction(Hashtable<String, Object> token)
	{
		SoapCustomerTransactionRequest t = (SoapCustomerTransactionRequest) token.get("request");
		
		// The command is "cc:sale" only when "authonly" equals the String "false".
		// Boolean.FALSE.equals("false") is false, so a Boolean false selects "cc:authonly".
		t.setCommand((token.get("authonly").equals("false")) ? "cc:sale" : "cc:authonly");
			
		// The customer number and payment method ID go in through %s, and the request's own XML
		// becomes the Parameters element.
		String data = buildSoapBody("runCustomerTransaction", (SoapSecurityToken) token.get("token"), 
				String.format("<CustNum xsi:type=\"xsd:integer\">%s</CustNum>" +
							"<PaymentMethodID xsi:type=\"xsd:integer\">%s</PaymentMethodID>" + 
							"<Parameters xsi:type=\"ns1:CustomerTransactionRequest\">%s</Parameters>" 
							, token.get("refnum"), 
							token.get("paymentId"), t.getXml() ));


		
		String url = String.format("/soap/gate/C47BFDFE");
		
		SoapTransactionResponse str = new SoapTransactionResponse();
		
		// The response is seeded as an error so that failure paths report "Error"/"E". A
		// successful parse replaces the whole object.
		str.setResultCode("E");
		str.setResult("Error");
		str.setErrorCode(0);
				
		try 
		{
			String response = postSoapToURL(getURL( url ), data , TIMEOUT_CONNECTION, TIMEOUT_SOCKET);

			// determine if error occurred
			parseForException(response);
			str = new SoapTransactionResponse(response);
		} 
		catch(ConnectTimeoutException cte)
		{
			str.setErrorCode(ERROR_TIMEOUT_CONNECTION);
		}
        catch (SocketTimeoutException se) 
        {
        	str.setErrorCode(ERROR_TIMEOUT_SOCKET);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			
			if("Operation could not be completed. Invalid argument".equals(e.getMessage()))
			{
				str.setError("No connection to Internet.");
			}
			else if("Internal Service Error".equals(e.getMessage()))
			{
				str.setError("Unable to process request.");
			}
			else if (faultstring != null)
    		{
            	str.setError(faultstring);
            	faultstring = null;
    		}	
			else
			{
				str.setError("Unable to connect to gateway.");
			}
		}
        
        return str;
		
	}
	
	/**
	 * Adds a customer from the "customer" object's XML and returns the number from
	 * addCustomerReturn. Returns -1 on any failure or when the reply has no such number.
	 */
	public long addCustomer(Hashtable<String, Object> token)
	{
		String response;
		String search_name; 
		String pattern;
		
			
		String data = buildSoapBody("addCustomer", (SoapSecurityToken) token.get("token"), 
										String.format("<CustomerData xsi:type=\"ns1:CustomerObject\">%s</CustomerData>", ((Customer)token.get("customer")).getXml() ) );			
		String url = String.format("/soap/gate/C47BFDFE");

		try
		{
			response = postSoapToURL(getURL( url ), data, TIMEOUT_CONNECTION, TIMEOUT_SOCKET);
			
			// determine if error occurred
			parseForException(response);
			
			// Parse our return values
			search_name = "addCustomerReturn";
		    // For "addCustomerReturn" this gives <addCustomerReturn.*>(\d+)</addCustomerReturn>,
		    // so <addCustomerReturn xsi:type="xsd:integer">57</addCustomerReturn> yields 57.
		    pattern = String.format("<%s.*>(\\d+)</%s>", search_name,  search_name);

			
			Matcher matcher = Pattern.compile(pattern).matcher(response);
			if (matcher.find())
			{
				return Long.parseLong(matcher.group(1));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return -1;
		
	}
	
	/**
	 * Adds a product category and returns its ProductCategoryRefNum. Returns -1 on failure or when
	 * the reply has no numeric refnum.
	 */
	public long addCategory(Hashtable<String, Object> token) {
		String response;
		
		long value = 1;
			
		String data = buildSoapBody("addProductCategory", (SoapSecurityToken) token.get("token"), 
										String.format("<ProductCategory xsi:type=\"ns1:ProductCategory\">%s</ProductCategory>", ((Category)token.get("category")).getXml() ) );			
		String url = String.format("/soap/gate/C47BFDFE");

		try
		{
			response = postSoapToURL(getURL( url ), data, TIMEOUT_CONNECTION, TIMEOUT_SOCKET);
			
			// determine if error occurred
			parseForException(response);
			
			Matcher matcher = Pattern.compile("<ProductCategoryRefNum.*>(\\d+)</ProductCategoryRefNum>").matcher(response);
			// A reply without a numeric ProductCategoryRefNum maps to -1, the same value as an
			// exception.
			value = matcher.find() ? Long.parseLong(matcher.group(1)) : -1;
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return -1;
		}
		
		return value;
		
	}
	
	/**
	 * Updates selected customer fields from the customer's update XML. Returns true only when the
	 * reply contains quickUpdateCustomerReturn holding the literal text "true".
	 */
	public boolean quickUpdateCustomer(Hashtable<String, Object> token)
	{
		String response;
		String search_name; 
		String pattern;
			
		String data = buildSoapBody("quickUpdateCustomer", (SoapSecurityToken) token.get("token"), 
				String.format("<CustNum xsi:type=\"xsd:integer\">%s</CustNum><UpdateData xsi:type=\"ns1:FieldValueArray\">%s</UpdateData>" 
										, token.get("refnum")
										, ((Customer)token.get("customer")).getUpdateXml()
										) 
				);
		
		String url = String.format("/soap/gate/C47BFDFE");

		try
		{
			response = postSoapToURL(getURL( url ), data, TIMEOUT_CONNECTION, TIMEOUT_SOCKET);
			
			// determine if error occurred
			parseForException(response);
			
			// Parse our return values
			search_name = "quickUpdateCustomerReturn";
		    // Matches only lowercase "true" between the tags. Any other value, or a missing
		    // element, falls through to false.
		    pattern = String.format("<%s.*>(true)</%s>", search_name,  search_name);

			
			Matcher matcher = Pattern.compile(pattern).matcher(response);
			
			if (matcher.find())
			{
				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Deletes a customer by number. Returns true when the reply's deleteCustomerReturn is "true".
	 */
	public boolean deleteCustomer(Hashtable<String, Object> token) 
	{
		String response;
		String search_name; 
		String pattern;
		
		String data = buildSoapBody("deleteCustomer", (SoapSecurityToken) token.get("token"), 
				String.format("<CustNum xsi:type=\"xsd:integer\">%s</CustNum>", token.get("refnum"))
				); 
		
		String url = String.format("/soap/gate/C47BFDFE");

		try
		{
			response = postSoapToURL(getURL( url ), data, TIMEOUT_CONNECTION, TIMEOUT_SOCKET);
			
			// determine if error occurred
			parseForException(response);
			
			// Parse our return values
			search_name = "deleteCustomerReturn";
		    pattern = String.format("<%s.*>(true)</%s>", search_name,  search_name);

			
			Matcher matcher = Pattern.compile(pattern).matcher(response);
			
			if (matcher.find())
			{
				return true;
			}
		}
		catch (Exception e)
		{
			// An exception whose message is exactly "Internal Service Error" is also reported as a
			// successful delete.
			if("Internal Service Error".equals(e.getMessage()))
			{
				return true;
			}
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Deletes a product category by refnum. The rules match deleteCustomer: a "true" return
	 * element, or the "Internal Service Error" message, counts as success.
	 */
	public boolean deleteCategory(Hashtable<String, Object> token) {
		String response;
		String search_name; 
		String pattern;
		
		String data = buildSoapBody("deleteProductCategory", (SoapSecurityToken) token.get("token"), 
				String.format("<ProductCategoryRefNum xsi:type=\"xsd:integer\">%s</ProductCategoryRefNum>", token.get("refnum"))
				); 
		
		String url = String.format("/soap/gate/C47BFDFE");

		try
		{
			response = postSoapToURL(getURL( url ), data, TIMEOUT_CONNECTION, TIMEOUT_SOCKET);
			
			// determine if error occurred
			parseForException(response);
			
			// Parse our return values
			search_name = "deleteProductCategoryReturn";
		    pattern = String.format("<%s.*>(true)</%s>", search_name,  search_name);

			
			Matcher matcher = Pattern.compile(pattern).matcher(response);
			
			if (matcher.find())
			{
				return true;
			}
		}
		catch (Exception e)
		{
			if("Internal Service Error".equals(e.getMessage()))
			{
				return true;
			}
			e.printStackTrace();
		}
		
		return false;
	}
	
	
	/**
	 * Starts a thread that fetches inventory and posts the result, possibly null, to the Handler
	 * under "result" with what = GET_INVENTORY.
	 */
	public void getProductInventoryAsync(HashMap<String, Object> params, Handler mHandler)
	{
		getProductInventoryThread t = new getProductInventoryThread(params, mHandler);
		t.start();
	}
	
	/**
	 * A private inner class, so it can call the private getProductInventory of the enclosing
	 * instance.
	 */
	private class getProductInventoryThread extends Thread
	{
		HashMap<String, Object> mParams;
		Handler mHandler;
		
		
		public getProductInventoryThread(HashMap<String, Object> mParams, Handler mHandler)
		{
			this.mParams = mParams;
			this.mHandler = mHandler;
		}
		
		@Override
		public void run() {
			// The request runs inside run, and the Handler receives its result only after the
			// network call finishes. putSerializable compiles only because
			// SoapProductInventoryArray is Serializable.
			Message msg = mHandler.obtainMessage(GET_INVENTORY);
			Bundle b = new Bundle();
			b.putSerializable("result", getProductInventory(mParams));
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
		
		
		
	}
	
	/**
	 * Fetches inventory for "productRefNum" and returns it parsed, or null on any failure.
	 */
	private SoapProductInventoryArray getProductInventory(HashMap<String, Object> params)
	{
		SoapProductInventoryArray list;
		
		SoapSecurityToken token;
		String refnum; 

		String response;
		
		token = (SoapSecurityToken) params.get("token");
		refnum = String.format("<ProductRefNum xsi:type=\"xsd:string\">%s</ProductRefNum>"
										, params.get("productRefNum")
										);
		
		// The raw object is kept to decide below whether a failure is printed. A missing key has
		// already been formatted into the XML as the text "null".
		Object refnumCheck = params.get("productRefNum");
		
		String data = buildSoapBody("getProductInventory", token, refnum);
	
		String url = String.format("/soap/gate/C47BFDFE");
	    
		try 
		{
			response = postSoapToURL(getURL( url ), data);
			parseForException(response);
			
			list = new SoapProductInventoryArray(response);
			
			return list;
			
		} catch (Exception e) {

			if(refnumCheck != null)
				e.printStackTrace();
			else
				return null;
		}
		
		return null;
	}
    
	/**
	 * Same thread pattern as the inventory fetch, with what = ADJUST_INVENTORY and the adjusted
	 * list, or null, under "result".
	 */
	public void adjustProductInventoryAsync(Map<String, Object> params, Handler mHandler)
	{
		adjustProductInventoryThread t = new adjustProductInventoryThread(params, mHandler);
		t.start();
	}
	
	/**
	 * Private inner class that runs adjustProductInventory off the caller's thread.
	 */
	private class adjustProductInventoryThread extends Thread
	{
		Map<String, Object> mParams;
		Handler mHandler;
		
		
		public adjustProductInventoryThread(Map<String, Object> mParams, Handler mHandler)
		{
			this.mParams = mParams;
			this.mHandler = mHandler;
		}
		
		@Override
		public void run() {
			Message msg = mHandler.obtainMessage(ADJUST_INVENTORY);
			Bundle b = new Bundle();
			b.putSerializable("result", adjustProductInventory(mParams));
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
		
		
		
	}
	
	/**
	 * Sends inventory adjustments for one product. The map needs "token", "refnum" and a non-null
	 * "list" (SoapProductInventoryArray). The reply is parsed into a new array, and null is
	 * returned on any failure.
	 */
	private SoapProductInventoryArray adjustProductInventory(Map<String, Object> params)
	{
		SoapProductInventoryArray list;
		
		SoapSecurityToken token;
		String refnum; 
		
		String response;
		
		token = (SoapSecurityToken) params.get("token");
		// The positional %1$s and %2$s fill the product refnum and then the list's XML, both
		// wrapped in their typed elements.
		refnum = String.format("<ProductRefNum xsi:type=\"xsd:string\">%1$s</ProductRefNum><Inventory xsi:type=\"ns1:ProductInventoryArray\">%2$s</Inventory>"
										, params.get("refnum")
										, ((SoapProductInventoryArray)params.get("list")).toXml()
										);
		
		String data = buildSoapBody("adjustInventory", token, refnum);
	
		String url = String.format("/soap/gate/C47BFDFE");
	    
		try 
		{
			response = postSoapToURL(getURL( url ), data);
			parseForException(response);
			
			list = new SoapProductInventoryArray(response);
			
			return list;
			
		} catch (Exception e) {

			e.printStackTrace();
		}
		
		return null;
	}
		
    /**
     * Checks are applied in order. An empty reply throws "Blank response from server", and a reply
     * without "<?xml" throws with the whole reply in the message; both carry a cause tagged
     * UECorruptResponse. A reply with the fault marker is parsed, its faultstring is stored, and
     * it throws with cause UESoapFault. Any other XML returns normally.
     */
    public void parseForException(String response) throws Exception
    {
    	Document doc; 
    	String search_name;
    	
    	// Assumes a non-null response. The post methods return whatever SoapResponseHandler
    	// produced.
    	if (response.length() == 0)
    	{
    		throw new Exception("Blank response from server", new Throwable("UECorruptResponse"));
    	}
    	
    	// Only the presence of "<?xml" anywhere is checked, not that it starts the text or that
    	// the document is well formed.
    	if (response.indexOf("<?xml") == -1)
    	{
    		throw new Exception(String.format("Unabled to parse server response: %s",response), new Throwable("UECorruptResponse"));
    	}
    	
    	// determine if error occurred
		if (response.indexOf("<SOAP-ENV:Fault>") != -1)
		{
			// The fault marker is matched as the exact text "<SOAP-ENV:Fault>". A fault written
			// with another prefix or with attributes on that tag passes as a normal reply.
			try
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				builder.setEntityResolver(SoapObject.NO_EXTERNAL_ENTITIES);
				doc = builder.parse(new InputSource(new StringReader(response)));
			}
			catch (Exception ex)
			{
				throw ex;
			}
			
			// Parse our return values
			search_name = "faultcode";
			NodeList nl = doc.getElementsByTagName(search_name);
			String error_code = "";
		    // Reads the text of the first faultcode element, defaulting to "" when none exists.
		    if (nl.getLength() > 0) error_code = nl.item(0).getFirstChild().getNodeValue();
        	
        	search_name = "faultstring";
			nl = doc.getElementsByTagName(search_name);
			String message = "Error parsing xml response";
			
			if(nl != null)
			{
				message = nl.item(0).getFirstChild().getNodeValue();	
				
				// Stored before throwing, so the caller's catch block can show the server's text
				// instead of a generic message.
				faultstring = message;
			}
        	
        	// The message is the fault text. The Throwable cause only carries a tag string, and no
        	// caller in this class inspects it.
        	throw new Exception(message, new Throwable("UESoapFault"));
		}
    }
    
    /**
     * Builds the full SOAP request. For method "getTransaction" the body becomes
     * <ns1:getTransaction>TOKEN_XML EXTRA</ns1:getTransaction>. The method name fills both tags
     * through %1$s, and the extra XML is inserted verbatim, so callers must supply well-formed,
     * escaped XML.
     */
    public String buildSoapBody(String method, SoapSecurityToken t, String extra)
    {
    	// The envelope declares the SOAP-ENV, ns1, xsd, xsi and SOAP-ENC prefixes used by the
    	// typed elements that callers pass in extra.
    	String data = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + 
									"<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
									"xmlns:ns1=\"urn:talvilin\" " +
									"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
									"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
									"xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" " +
									"SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
									"<SOAP-ENV:Body><ns1:%1$s>%2$s%3$s</ns1:%1$s></SOAP-ENV:Body></SOAP-ENV:Envelope>"
									, method			// %1$s
									, t.getXML()		// %2$s
									, extra				// %3$s
									
				);
    	
    	return data;
    }
    
    /**
     * Form-style encoding through URLEncoder with UTF-8: a space becomes '+', so "a b&c" becomes
     * "a+b%26c". Any exception, including the NullPointerException from a null input, yields "",
     * which is why absent optional values are sent empty.
     */
    public static String rawurlencode(String str) {

		String encoded = "";
		try {
			// The charset name is a fixed "UTF-8", so the caught exception in practice comes from
			// bad input such as null.
			encoded = URLEncoder.encode(str, "UTF-8");
		} catch (Exception ex) {
		}

		return encoded;

	}

	/**
	 * Reverses rawurlencode: "a+b%26c" becomes "a b&c". Only UnsupportedEncodingException is
	 * caught, so a malformed % sequence throws IllegalArgumentException to the caller.
	 */
	public static String rawurldecode(String str) {

		String decoded = "";
		try {
			// A null input is not guarded here. The callers pass pieces produced by String.split.
			decoded = URLDecoder.decode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return decoded;
	}

	/**
	 * Posts form-encoded data with a fresh client per call. The connect timeout is 10 s and the
	 * read timeout 60 s. If the host cannot be resolved, the same request is retried against three
	 * fallback hosts in turn, and the last lookup failure propagates. Timeouts and other
	 * IOExceptions are not retried.
	 */
	public String postToURL(String url, String postData) throws IOException
	{
		this.mApp.getDBWrapper();
		String md5 = "SOFTWARE_SIG_PLACEHOLDER";
		Log.v("SoapServiceTag", "getsoftware: " + this.mApp.getSoftware());
		
		BasicHttpParams httpParameters = new BasicHttpParams();
		// Set the timeout connection in milliseconds until a connection is
		// established. The default value is zero, that means the timeout is not
		// used.
		int timeoutConnection = 10000;
		// The connect and read limits here are fixed numbers, so TIMEOUT_CONNECTION and
		// TIMEOUT_SOCKET do not affect this method.
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is
		// the timeout for waiting for data.
		int timeoutSocket = 60000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		try {
		// Cleared at the start of every post, so a fault text left over from an earlier call
		// cannot appear in this call's error handling.
		faultstring = null;
		HttpPost post;
		
		post = new HttpPost(url);
		post.setHeader("Content-Type", "application/x-www-form-urlencoded");
		// Sends the software signature header and uses the app's software string as User-Agent on
		// every request.
		post.setHeader("ueSoftwareSig", md5);
		post.setHeader("User-Agent", this.mApp.getSoftware() );
		
		post.setEntity(new StringEntity(postData));
		
		HttpResponse r;
		try {
			r = httpclient.execute(post);
		} catch (UnknownHostException e) {
			// Only UnknownHostException triggers a fallback. The same HttpPost is reused with a
			// new URI, so headers and body stay identical.
			post.setURI(URI.create(AppSettings.url("https://www-01.gateway.example")));
			try {
				r = httpclient.execute(post);
			} catch (UnknownHostException e1) {
				post.setURI(URI.create(AppSettings.url("https://www-02.gateway.example")));
				try {
					r = httpclient.execute(post);
				} catch (UnknownHostException e2) {
					post.setURI(URI.create(AppSettings.url("https://www-03.gateway.example")));
					r = httpclient.execute(post);
				}
			}
		}
		
		// The body is read here, before the finally block shuts the connection manager down.
		return SoapResponseHandler.handleResponse(r);
		} finally {
			// Runs on every exit, including exceptions, so each call's client releases its
			// connections.
			httpclient.getConnectionManager().shutdown();
		}
	}
    
    /**
     * Posts SOAP XML with a text/xml UTF-8 content type and a SoapAction header, using the same
     * fixed timeouts and host fallback chain as postToURL. After the third fallback fails, the
     * UnknownHostException is rethrown.
     */
    public String postSoapToURL(String url, String postData) throws Exception
	{
		String md5 = "SOFTWARE_SIG_PLACEHOLDER";
		
		this.mApp.getDBWrapper();
		
		Log.v("SoapServceTag", "Mappgetsoftware: " + this.mApp.getSoftware());
		
		BasicHttpParams httpParameters = new BasicHttpParams();
		// Set the timeout connection in milliseconds until a connection is
		// established. The default value is zero, that means the timeout is not
		// used.
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is
		// the timeout for waiting for data.
		int timeoutSocket = 60000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		try {
		// Reset before sending, as in postToURL, so parseForException starts from a clean fault
		// state.
		faultstring = null;
		HttpPost post;
		
		post = new HttpPost(url);
		post.setHeader("Content-Type", "text/xml; charset=utf-8");
		post.setHeader("SoapAction", "urn:ueSoapServerAction");
		post.setHeader("ueSoftwareSig", md5);
		post.setHeader("User-Agent", this.mApp.getSoftware());
		
		log("Request Body = " + postData);
		
		post.setEntity(new StringEntity(postData));
		
		HttpResponse r = null;
			
		try 
		{
			r = httpclient.execute(post);
			
			
			log("Response = " + r);
		
		} 
		catch (UnknownHostException e) 
		{
			Log.e(TAG, "E1 - cannot reach URL = " + url.split(".com")[0]);
			e.printStackTrace();
			
			// The first fallback host. It is tried only after the configured URL fails name
			// resolution.
			post.setURI(URI.create(AppSettings.url("https://www-01.gateway.example")));
			
			try 
			{
				r = httpclient.execute(post);
			} 
			catch (UnknownHostException e11) 
			{

				Log.e(TAG, "E2");
				e11.printStackTrace();
				
				post.setURI(URI.create(AppSettings.url("https://www-02.gateway.example")));
				try 
				{
					r = httpclient.execute(post);
				} 
				catch (UnknownHostException e2) 
				{
					
					Log.e(TAG, "E3");
					post.setURI(URI.create(AppSettings.url("https://www-03.gateway.example")));
					e2.printStackTrace();
					
					try 
					{
						r = httpclient.execute(post);
					} 
					catch (UnknownHostException e4) 
					{
						Log.e(TAG, "E4");
						e4.printStackTrace();
						// The last lookup failure is rethrown. Callers see an
						// UnknownHostException, which their generic catch blocks handle.
						throw e4;
					}
				}
				
			}
			
		}
		
		return SoapResponseHandler.handleResponse(r);
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}
    
    /**
     * Same request as the two-argument version, but the caller chooses the connect and read
     * timeouts. The customer and category methods pass the class constants here.
     */
    public String postSoapToURL(String url, String postData, int timeoutConnection, int timeoutSocket) throws IOException
	{
		String md5 = "SOFTWARE_SIG_PLACEHOLDER";
		
		this.mApp.getDBWrapper();
		
		
		BasicHttpParams httpParameters = new BasicHttpParams();
		// Set the timeout connection in milliseconds until a connection is
		// established. The default value is zero, that means the timeout is not
		// used.
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is
		// the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		try {
		faultstring = null;
		HttpPost post;
		
		post = new HttpPost(url);
		post.setHeader("Content-Type", "text/xml; charset=utf-8");
		post.setHeader("SoapAction", "urn:ueSoapServerAction");
		post.setHeader("ueSoftwareSig", md5);
		post.setHeader("User-Agent", this.mApp.getSoftware());
		
		post.setEntity(new StringEntity(postData));
			
		HttpResponse r = null;
			
		try 
		{
			r = httpclient.execute(post);
		} 
		catch (UnknownHostException e) 
		{
			post.setURI(URI.create(AppSettings.url("https://www-01.gateway.example")));
			
			try 
			{
				r = httpclient.execute(post);
			} 
			catch (UnknownHostException e11) 
			{
				post.setURI(URI.create(AppSettings.url("https://www-02.gateway.example")));
				try 
				{
					r = httpclient.execute(post);
				} 
				catch (UnknownHostException e2) 
				{
					post.setURI(URI.create(AppSettings.url("https://www-03.gateway.example")));
					r = httpclient.execute(post);
				}
				
			}
			
		}
		return SoapResponseHandler.handleResponse(r);
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Joins the main gateway base and path. A null base is logged but still formatted, giving
	 * "null/soap/..." as the URL.
	 */
	public String getURL(String path)
	{
		log("Gateway URL = " + this.mApp.getGatewayUrl());
		
		if(this.mApp.getGatewayUrl() == null){
			Log.e(TAG, "No Connection");
		}
		
	    // Plain concatenation, so the base must not end with '/' or the URL would contain "//".
	    return String.format("%s%s", this.mApp.getGatewayUrl() , path);
	    
	    
	}
    
    /**
     * Returns 0 for "" and for non-numeric text such as "12a", printing the NumberFormatException
     * in the second case. A null value throws NullPointerException at length().
     */
    public int parseInt(String value)
    {
    	if (value.length() > 0)
    	{
    		try
    		{
    			return Integer.parseInt(value);
    		}
    		catch (NumberFormatException nfe)
    		{
    			nfe.printStackTrace();
    		}
    	}
    	
    	// 0 stands both for a real zero and for unparsable input.
    	return 0;
    }
    
    /**
     * Same rules as parseInt for long values: "" or "abc" gives 0, and null throws.
     */
    public long parseLong(String value)
    {
    	if (value.length() > 0)
    	{
    		try
    		{
    			return Long.parseLong(value);
    		}
    		catch (NumberFormatException nfe)
    		{
    			nfe.printStackTrace();
    		}
    	}
    	
    	return 0;
    }
    
    /**
     * Returns a date num days from now; a negative num moves back. With resetTime, the time is
     * first cleared to midnight in the default time zone, so num = -1 gives the start of the
     * previous day.
     */
    public static Date getDateFromToday(int num, boolean resetTime)
    {
    	Calendar c;
    	
    	c = Calendar.getInstance();
    	
    	if (resetTime)
    	{
	    	// HOUR_OF_DAY is cleared rather than HOUR, which would keep the AM/PM half and leave
	    	// the time at noon for afternoon calls.
	    	c.set(Calendar.HOUR_OF_DAY, 0);
	    	c.set(Calendar.MINUTE, 0);
	    	c.set(Calendar.SECOND, 0);
	    	c.set(Calendar.MILLISECOND, 0);
    	}
    	
    	// DAY_OF_YEAR addition carries across month and year boundaries, so adding 1 on the last
    	// day of a year gives the first day of the next.
    	c.add(Calendar.DAY_OF_YEAR, num);
    	
    	return c.getTime();
    }
    
    // debug logging, disabled
    private void log(String text){
    	
    }
    
}
