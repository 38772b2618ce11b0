package com.talvilin.library.soap;

import com.talvilin.library.classes.CurrencyAmount;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Represents a response to a transaction command.
 *
 */
public class SoapTransactionResponse extends SoapObject implements Serializable {
	/**
	 * Expected values of getResult(). Compare with equals, since the field holds the gateway text
	 * exactly as received.
	 */
	public static final String RESULT_APPROVED = "Approved";
	public static final String RESULT_DECLINED = "Declined";
	public static final String RESULT_ERROR = "Error";
	
	/**
	 * Changing this value stops instances serialized with the old value from being read back.
	 */
	private static final long serialVersionUID = 1L;
	private long RefNum;
	private int BatchRefNum;
	private int BatchNum;
	private String Result;	// Approved, Declined, or Error
	private String ResultCode;
	private String AuthCode;
	private String AvsResultCode;
	private String AvsResult;
	private String CardCodeResultCode;
	private String CardCodeResult;
	private int ErrorCode;
	private int CustNum;
	private String Error;	// Text error message if ErrorCode is non-zero
	private String AcsUrl;
	private String Payload;
	private String VpasResultCode;
	private boolean isDuplicate;
	private CurrencyAmount ConvertedAmount;
	private String ConvertedAmountCurrency;
	private CurrencyAmount ConversionRate;
	private String Status;			// Transaction Status: N - Queued, P - Pending, B - Submitted to gateway, F - Funded, S - Settled, E - Gateway Error, V - Voided, R - Returned, T - Timed Out, M - MAR
	private String StatusCode;	// Transaction StatusCode from the Gateway
	
	/**
	 * The parsing constructors never assign these six fields. On a parsed response they stay null,
	 * so getCustReceiptResult and the other five getters return null. Only the no-argument
	 * constructor starts them as empty strings.
	 */
	private String custReceiptResult, procRefNum, cardLevelResult;
	private String authAmount, remainingBalance, filler;
	
	/**
	 * This enum shares its name with the String field Status. The field holds the raw gateway
	 * letter, and toString gives the same letter. For example, SETTLED.toString() is "S", which
	 * equals getStatus() on a settled transaction.
	 */
	public enum Status {
		QUEUED("N"),
		PENDING("P"),
		SUBMITTED("B"),
		FUNDED("F"),
		SETTLED("S"),
		ERROR("E"),
		VOIDED("V"),
		RETURNED("R"),
		TIMED_OUT("T"),
		MAR("M"),
		;
				
		private String code;
		
		private Status(String code) {
			this.code = code;
		}
		
		@Override
		public String toString() {
			return code; 
		}
	}
	
	/**
	 * The gateway-assigned transaction number
	 * @return
	 */
	public long getRefNum() {
		return RefNum;
	}
	public void setRefNum(long refNum) {
		RefNum = refNum;
	}
	public int getBatchRefNum() {
		return BatchRefNum;
	}
	public void setBatchRefNum(int batchRefNum) {
		BatchRefNum = batchRefNum;
	}
	
	/**
	 * The gateway-assigned Batch number that processed the transaction.
	 * @return
	 */
	public int getBatchNum() {
		return BatchNum;
	}
	public void setBatchNum(int batchNum) {
		BatchNum = batchNum;
	}
	
	/**
	 * The result of the transaction: Approved, Declined, or Error
	 * @return
	 */
	public String getResult() {
		return Result;
	}
	public void setResult(String result) {
		Result = result;
	}
	
	public String getResultCode() {
		return ResultCode;
	}
	public void setResultCode(String resultCode) {
		ResultCode = resultCode;
	}
	
	/**
	 * The credit card processor authorization code
	 * @return
	 */
	public String getAuthCode() {
		return AuthCode;
	}
	public void setAuthCode(String authCode) {
		AuthCode = authCode;
	}
	
	/**
	 * The AVS result code:
	 * <listing>
	 *  Z - ZIP code is valid, Address does not match
	 *  Y - ZIP code and address are both valid
	 *  W - ZIP code is valid, address is invalid
	 *  X - ZIP code is valid, address is valid
	 *  S - ZIP code is invalid, address is valid
	 *  R - ZIP code and address are invalid
	 *  U - Either ZIP code or address is empty
	 * </listing>
	 * @return
	 */
	public String getAvsResultCode() {
		return AvsResultCode;
	}
	public void setAvsResultCode(String avsResultCode) {
		AvsResultCode = avsResultCode;
	}
	
	/**
	 * The AVS Result description
	 * @return
	 */
	public String getAvsResult() {
		return AvsResult;
	}
	public void setAvsResult(String avsResult) {
		AvsResult = avsResult;
	}
	
	/**
	 * The CVV authorization result code 
	 * @return
	 */
	public String getCardCodeResultCode() {
		return CardCodeResultCode;
	}
	public void setCardCodeResultCode(String cardCodeResultCode) {
		CardCodeResultCode = cardCodeResultCode;
	}
	
	/**
	 * The CVV result description 
	 * @return
	 */
	public String getCardCodeResult() {
		return CardCodeResult;
	}
	public void setCardCodeResult(String cardCodeResult) {
		CardCodeResult = cardCodeResult;
	}
	
	/**
	 * The error code of any errors in processing the transaction. 
	 * @return
	 */
	public int getErrorCode() {
		return ErrorCode;
	}
	public void setErrorCode(int errorCode) {
		ErrorCode = errorCode;
	}
	
	/**
	 * For the hosted customer database, the customer reference number 
	 * @return
	 */
	public int getCustRefNum() {
		// Reads the field written by setCustNum.
		return CustNum;
	}
	public void setCustNum(int custNum) {
		CustNum = custNum;
	}
	
	/**
	 * The error message of any errors in processing the transaction.
	 * @return
	 */
	public String getError() {
		return Error;
	}
	public void setError(String error) {
		Error = error;
	}
	
	/**
	 * For VbV or SecureCode transactions, the URL that the customer should be redirected to.
	 * @return
	 */
	public String getAcsUrl() {
		return AcsUrl;
	}
	public void setAcsUrl(String acsUrl) {
		AcsUrl = acsUrl;
	}
	
	/**
	 *  For VbV or SecureCode transactions, the payload which needs to be submitted to the AcsUrl
	 * @return
	 */
	public String getPayload() {
		return Payload;
	}
	public void setPayload(String payload) {
		Payload = payload;
	}
	
	/**
	 * SecureCode specific result code/ValidatedTransaction.VPASResultCode
		Y = Authentication Successful
		A = Authentication Successful but proof of liability shift not provided
		N = Account not Authenticated (Bank denies that the cardholder was properly authenticated)
		U = Authentication Unavailable (Bank was not available to complete authentication)
		F = Authentication Failed (System Error indicates that at least one of the required VPAS fields is missing) 
	 * @return
	 */
	public String getVpasResultCode() {
		return VpasResultCode;
	}
	public void setVpasResultCode(String vpasResultCode) {
		VpasResultCode = vpasResultCode;
	}
	
	/**
	 * Whether the gateway reported this as a duplicate transaction.
	 * @return
	 */
	public boolean isDuplicate() {
		return isDuplicate;
	}
	public void setDuplicate(boolean isDuplicate) {
		this.isDuplicate = isDuplicate;
	}

	/**
	 * If any currency conversion has taken place, the converted amount.
	 * @return
	 */
	public CurrencyAmount getConvertedAmount() {
		return ConvertedAmount;
	}
	
	public void setConvertedAmount(CurrencyAmount amount) {
		ConvertedAmount = amount;
	}

	/**
	 * If any currency conversion has taken place, the currency ISO code.
	 * @return
	 */
	public String getConvertedAmountCurrency() {
		return ConvertedAmountCurrency;
	}
	
	public void setConvertedAmountCurrency(String convertedAmountCurrency) {
		ConvertedAmountCurrency = convertedAmountCurrency;
	}

	/**
	 * If any currency conversion has taken place, the currency conversion rate applied.
	 * @return
	 */
	public CurrencyAmount getConversionRate() {
		return ConversionRate;
	}
	
	public void setConversionRate(CurrencyAmount amount) {
		ConversionRate = amount;
	}

	public String getStatus() {
		return Status;
	}
	public void setStatus(String status) {
		Status = status;
	}

	public String getStatusCode() {
		return StatusCode;
	}
	public void setStatusCode(String statusCode) {
		StatusCode = statusCode;
	}

	/**
	 * Constructor for SoapTransactionResponse.  Use this constructor to parse the XML returned by the gateway into a SoapTransactionResponse object.
	 * @param xmlSource An XML string containing the transaction response data returned by the gateway
	 * @throws ParserConfigurationException An error in parsing the xml string
	 * @throws SAXException An error in parsing the xml string
	 * @throws IOException An error in parsing the xml string
	 */
	public SoapTransactionResponse(String xmlSource) throws ParserConfigurationException, SAXException, IOException {
		 // A new factory is made per call, so the feature set below affects only this parse.
		 DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		 // SOAP responses carry no DTD; refuse doctypes to block external entities
		 try {
			 factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		 }
		 catch (ParserConfigurationException pce) {
			 // Parsers that do not recognize the feature throw from setFeature. Parsing then goes
			 // on with entity references left unexpanded instead.
			 factory.setExpandEntityReferences(false);
		 }
		 DocumentBuilder builder = factory.newDocumentBuilder();
		 InputSource is = new InputSource(new StringReader(xmlSource));
		 // Malformed XML surfaces here as SAXException before any field is set.
		 Document doc = builder.parse(is);
		 
		 // Only ErrorCode has a fallback. If RefNum, BatchRefNum, BatchNum or CustNum is not a
		 // valid number, for example an empty RefNum, NumberFormatException is thrown. That
		 // exception is unchecked and escapes the constructor outside its declared exceptions.
		 RefNum = Long.parseLong(parseTag("RefNum", doc));
		 BatchRefNum = Integer.parseInt(parseTag("BatchRefNum", doc));
		 BatchNum = Integer.parseInt(parseTag("BatchNum", doc));
		 // Text fields are stored exactly as parseTag returns them, with no trimming or case
		 // folding here.
		 Result = parseTag("Result", doc);
		 ResultCode = parseTag("ResultCode", doc);
		 AuthCode = parseTag("AuthCode", doc);
		 AvsResultCode = parseTag("AvsResultCode", doc);
		 AvsResult = parseTag("AvsResult", doc);
		 CardCodeResultCode = parseTag("CardCodeResultCode", doc);
		 CardCodeResult = parseTag("CardCodeResult", doc);
		 // ErrorCode falls back to 0 on text that is not an integer. Callers therefore cannot tell
		 // an empty value from a real code of 0.
		 try {
			 ErrorCode = Integer.parseInt(parseTag("ErrorCode", doc));
		 }
		 catch (NumberFormatException nfe) {
			 ErrorCode = 0;
		 }
		 CustNum = Integer.parseInt(parseTag("CustNum", doc));
		 Error = parseTag("Error", doc);
		 AcsUrl = parseTag("AcsUrl", doc);
		 Payload = parseTag("Payload", doc);
		 VpasResultCode = parseTag("VpasResultCode", doc);
		 // Only the exact text "Yes" counts as a duplicate. "yes", "true" or "1" all give false.
		 isDuplicate = parseTag("isDuplicate", doc).equals("Yes");
		 // Amounts are built straight from the tag text with no precision set, unlike the totals
		 // in SoapTransactionSearchResult.
		 ConvertedAmount = new CurrencyAmount(parseTag("ConvertedAmount", doc));
		 ConvertedAmountCurrency = parseTag("ConvertedAmountCurrency", doc);
		 ConversionRate = new CurrencyAmount(parseTag("ConversionRate", doc));
		 Status = parseTag("Status", doc);
		 StatusCode = parseTag("StatusCode", doc);
	}
	
	/**
	 * Constructor for SoapTransactionResponse.  Use this constructor to parse the XML returned by the gateway into a SoapTransactionResponse object.
	 * @param n An xml Node containing the transaction response data returned by the gateway
	 * @throws ParserConfigurationException An error in parsing the xml string
	 * @throws SAXException An error in parsing the xml string
	 * @throws IOException An error in parsing the xml string
	 */
	public SoapTransactionResponse(Node n) throws ParserConfigurationException, SAXException, IOException {		 
		 // Reads the same tags in the same order as the String constructor, with the same number
		 // rules. A field added to one constructor should be added to the other.
		 RefNum = Long.parseLong(parseTag("RefNum", n));
		 BatchRefNum = Integer.parseInt(parseTag("BatchRefNum", n));
		 BatchNum = Integer.parseInt(parseTag("BatchNum", n));
		 Result = parseTag("Result", n);
		 ResultCode = parseTag("ResultCode", n);
		 AuthCode = parseTag("AuthCode", n);
		 AvsResultCode = parseTag("AvsResultCode", n);
		 AvsResult = parseTag("AvsResult", n);
		 CardCodeResultCode = parseTag("CardCodeResultCode", n);
		 CardCodeResult = parseTag("CardCodeResult", n);
		 try {
			 ErrorCode = Integer.parseInt(parseTag("ErrorCode", n));
		 }
		 catch (NumberFormatException nfe) {
			 ErrorCode = 0;
		 }
		 CustNum = Integer.parseInt(parseTag("CustNum", n));
		 Error = parseTag("Error", n);
		 AcsUrl = parseTag("AcsUrl", n);
		 Payload = parseTag("Payload", n);
		 VpasResultCode = parseTag("VpasResultCode", n);
		 isDuplicate = parseTag("isDuplicate", n).equals("Yes");
		 ConvertedAmount = new CurrencyAmount(parseTag("ConvertedAmount", n));
		 ConvertedAmountCurrency = parseTag("ConvertedAmountCurrency", n);
		 ConversionRate = new CurrencyAmount(parseTag("ConversionRate", n));
		 Status = parseTag("Status", n);
		 StatusCode = parseTag("StatusCode", n);
	}
	
	/**
	 * Creates an empty SoapTransactionResponse with default values.
	 */
	public SoapTransactionResponse() {
		// Gives every field a non-null starting value: strings empty, numbers 0, amounts "0".
		// Getters therefore return no null until a setter stores one.
		RefNum = 0L;
		BatchRefNum = 0;
		BatchNum = 0;
		Result = "";
		ResultCode = "";
		AuthCode = "";
		AvsResultCode = "";
		AvsResult = "";
		CardCodeResultCode = "";
		CardCodeResult = "";
		ErrorCode = 0;
		CustNum = 0;
		Error = "";
		AcsUrl = "";
		Payload = "";
		VpasResultCode = "";
		isDuplicate = false;
		ConvertedAmount = new CurrencyAmount("0");
		ConvertedAmountCurrency = "";
		ConversionRate = new CurrencyAmount("0");
		Status = "";
		StatusCode = "";
		
		custReceiptResult = "";
		procRefNum = "";
		cardLevelResult = "";
		authAmount = "";
		remainingBalance = "";
		filler = "";
	}

	
	/**
	 * This field will contain either “Available” if Loyalty Points can be redeemed, “Unavailable” if Loyalty Points are not available.
	 * @return
	 */
	public String getCustReceiptResult() {
		return custReceiptResult;
	}

	public void setCustReceiptResult(String custReceiptResult) {
		this.custReceiptResult = custReceiptResult;
	}

	/**
	 * This field will contain the processor reference number.
	 * @return
	 */
	public String getProcRefNum() {
		return procRefNum;
	}

	public void setProcRefNum(String procRefNum) {
		this.procRefNum = procRefNum;
	}

	/**
	 * This field will indicate what level of approval was received, such as “Standard”, “Business”, “Corporate” or “Purchase”.
	 * @return
	 */
	public String getCardLevelResult() {
		return cardLevelResult;
	}

	public void setCardLevelResult(String cardLevelResult) {
		this.cardLevelResult = cardLevelResult;
	}

	/**
	 * The authorized amount.
	 * @return
	 */
	public String getAuthAmount() {
		return authAmount;
	}

	public void setAuthAmount(String authAmount) {
		this.authAmount = authAmount;
	}

	/**
	 * For Loyalty or Gift card transactions this response field will contain the remaining balance or the remaining Loyalty points.
	 * @return
	 */
	public String getRemainingBalance() {
		return remainingBalance;
	}

	public void setRemainingBalance(String remainingBalance) {
		this.remainingBalance = remainingBalance;
	}

	public String getFiller() {
		return filler;
	}

	public void setFiller(String filler) {
		this.filler = filler;
	}
}
