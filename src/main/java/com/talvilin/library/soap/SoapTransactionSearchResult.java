/*
 * Turns a gateway's transaction search reply, given as an XML string, into a serializable object
 * holding summary counts, per-type totals, paging values and the matched transactions. The
 * constructor parses the string into a DOM document once, reads each summary element by tag name
 * through the inherited parseTag, converts counts with Integer.parseInt and totals into
 * two-decimal CurrencyAmount values, then wraps every item element in a SoapTransactionObject.
 * Getters and setters expose and replace the parsed values afterwards.
 */
package com.talvilin.library.soap;

import com.talvilin.library.classes.CurrencyAmount;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The only constructor takes an XML string, so every instance starts from a parsed gateway reply
 * rather than from defaults.
 */
public class SoapTransactionSearchResult extends SoapObject implements Serializable {

	/**
	 * A fixed serialVersionUID lets deserialization match on this value instead of one computed
	 * from the class shape.
	 */
	private static final long serialVersionUID = -1736827559011232787L;
	private int TransactionsMatched;
	private int TransactionsReturned;
	private int ErrorsCount;
	private int DeclinesCount;
	private int SalesCount;
	private int CreditsCount;
	private int AuthOnlyCount;
	private int VoidsCount;
	private CurrencyAmount SalesAmount;
	private CurrencyAmount CreditsAmount;
	private CurrencyAmount AuthOnlyAmount;
	private CurrencyAmount VoidsAmount;
	private CurrencyAmount ErrorsAmount;
	private CurrencyAmount DeclinesAmount;
	private int StartIndex;
	private int Limit;
	/**
	 * Filled only by the constructor. The getter hands back this same list, so edits made through
	 * it change this object.
	 */
	private ArrayList<SoapTransactionObject> Transactions;
	
	public int getTransactionsMatched() {
		return TransactionsMatched;
	}
	public void setTransactionsMatched(int transactionsMatched) {
		TransactionsMatched = transactionsMatched;
	}
	public int getTransactionsReturned() {
		return TransactionsReturned;
	}
	public void setTransactionsReturned(int transactionsReturned) {
		TransactionsReturned = transactionsReturned;
	}
	public int getErrorsCount() {
		return ErrorsCount;
	}
	public void setErrorsCount(int errorsCount) {
		ErrorsCount = errorsCount;
	}
	public int getDeclinesCount() {
		return DeclinesCount;
	}
	public void setDeclinesCount(int declinesCount) {
		DeclinesCount = declinesCount;
	}
	public int getSalesCount() {
		return SalesCount;
	}
	public void setSalesCount(int salesCount) {
		SalesCount = salesCount;
	}
	public int getCreditsCount() {
		return CreditsCount;
	}
	public void setCreditsCount(int creditsCount) {
		CreditsCount = creditsCount;
	}
	public int getAuthOnlyCount() {
		return AuthOnlyCount;
	}
	public void setAuthOnlyCount(int authOnlyCount) {
		AuthOnlyCount = authOnlyCount;
	}
	public int getVoidsCount() {
		return VoidsCount;
	}
	public void setVoidsCount(int voidsCount) {
		VoidsCount = voidsCount;
	}
	public CurrencyAmount getSalesAmount() {
		return SalesAmount;
	}
	public void setSalesAmount(CurrencyAmount salesAmount) {
		SalesAmount = salesAmount;
	}
	public CurrencyAmount getCreditsAmount() {
		return CreditsAmount;
	}
	public void setCreditsAmount(CurrencyAmount creditsAmount) {
		CreditsAmount = creditsAmount;
	}
	public CurrencyAmount getAuthOnlyAmount() {
		return AuthOnlyAmount;
	}
	public void setAuthOnlyAmount(CurrencyAmount authOnlyAmount) {
		AuthOnlyAmount = authOnlyAmount;
	}
	public CurrencyAmount getVoidsAmount() {
		return VoidsAmount;
	}
	public void setVoidsAmount(CurrencyAmount voidsAmount) {
		VoidsAmount = voidsAmount;
	}
	public CurrencyAmount getErrorsAmount() {
		return ErrorsAmount;
	}
	public void setErrorsAmount(CurrencyAmount errorsAmount) {
		ErrorsAmount = errorsAmount;
	}
	public CurrencyAmount getDeclinesAmount() {
		return DeclinesAmount;
	}
	public void setDeclinesAmount(CurrencyAmount declinesAmount) {
		DeclinesAmount = declinesAmount;
	}
	public int getStartIndex() {
		return StartIndex;
	}
	public void setStartIndex(int startIndex) {
		StartIndex = startIndex;
	}
	public int getLimit() {
		return Limit;
	}
	public void setLimit(int limit) {
		Limit = limit;
	}
	public ArrayList<SoapTransactionObject> getTransactions() {
		return Transactions;
	}
	public void setTransactions(ArrayList<SoapTransactionObject> transactions) {
		Transactions = transactions;
	}
	
	/**
	 * Constructor for SoapTransactionSearchResult.  Use this constructor to parse the XML returned by the gateway into a SoapTransactionSearchResult object.
	 * @param xmlSource An XML string containing the transaction search data returned by the gateway
	 * @throws ParserConfigurationException An error in parsing the xml string
	 * @throws SAXException An error in parsing the xml string
	 * @throws IOException An error in parsing the xml string
	 */
	public SoapTransactionSearchResult(String xmlSource) throws ParserConfigurationException, SAXException, IOException {
		 DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		 // SOAP responses carry no DTD; refuse doctypes to block external entities
		 try {
			 // A parser that does not recognise this feature makes setFeature throw
			 // ParserConfigurationException, which the catch below handles.
			 factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		 }
		 catch (ParserConfigurationException pce) {
			 // With expansion turned off, entity references are left in the tree as reference
			 // nodes instead of being replaced by their text.
			 factory.setExpandEntityReferences(false);
		 }
		 DocumentBuilder builder = factory.newDocumentBuilder();
		 InputSource is = new InputSource(new StringReader(xmlSource));
		 // Malformed XML makes parse throw SAXException, which the constructor passes on to its
		 // caller.
		 Document doc = builder.parse(is);
		 
		 // Integer.parseInt turns text such as "12" into 12, but throws NumberFormatException on
		 // empty or non-numeric text; nothing here catches it, so one bad count aborts the whole
		 // constructor.
		 TransactionsMatched = Integer.parseInt(parseTag("TransactionsMatched", doc));
		 TransactionsReturned = Integer.parseInt(parseTag("TransactionsReturned", doc));
		 ErrorsCount = Integer.parseInt(parseTag("ErrorsCount", doc));
		 DeclinesCount = Integer.parseInt(parseTag("DeclinesCount", doc));
		 SalesCount = Integer.parseInt(parseTag("SalesCount", doc));
		 CreditsCount = Integer.parseInt(parseTag("CreditsCount", doc));
		 AuthOnlyCount = Integer.parseInt(parseTag("AuthOnlyCount", doc));
		 VoidsCount = Integer.parseInt(parseTag("VoidsCount", doc));
		 SalesAmount = new CurrencyAmount(parseTag("SalesAmount", doc));
		 // Each total gets precision 2 right after it is built, so all six totals share the same
		 // setting.
		 SalesAmount.setPrecision(2);
		 CreditsAmount = new CurrencyAmount(parseTag("CreditsAmount", doc));
		 CreditsAmount.setPrecision(2);
		 AuthOnlyAmount = new CurrencyAmount(parseTag("AuthOnlyAmount", doc));
		 AuthOnlyAmount.setPrecision(2);
		 VoidsAmount = new CurrencyAmount(parseTag("VoidsAmount", doc));
		 VoidsAmount.setPrecision(2);
		 ErrorsAmount = new CurrencyAmount(parseTag("ErrorsAmount", doc));
		 ErrorsAmount.setPrecision(2);
		 DeclinesAmount = new CurrencyAmount(parseTag("DeclinesAmount", doc));
		 DeclinesAmount.setPrecision(2);
		 // StartIndex and Limit are copied from the reply as they are; the code never checks them
		 // against the number of items parsed.
		 StartIndex = Integer.parseInt(parseTag("StartIndex", doc));
		 Limit = Integer.parseInt(parseTag("Limit", doc));
		 
		 // parse transactions array
		 NodeList nl = doc.getElementsByTagName("item");
		 int length = nl.getLength();
		 // Sizing the list to the item count up front means it never has to grow while the loop
		 // below adds to it.
		 Transactions = new ArrayList<SoapTransactionObject>(length);
		 
		 for (int i=0; i < length; i++) {
			 // Each item node is handed to SoapTransactionObject to read its own fields; any
			 // exception it throws escapes this constructor, and the list keeps document order.
			 Transactions.add(new SoapTransactionObject(nl.item(i)));
		 }
	}
}
