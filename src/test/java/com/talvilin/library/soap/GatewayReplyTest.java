/*
 * Feeds hand-built SOAP envelopes to the gateway reply classes and checks the objects built from
 * them. A sale reply is copied into a Transaction, and a transaction search item becomes a
 * Transaction. A customer search gives Customer and PaymentMethod objects, and a product search
 * gives a SoapProduct with tiers and inventory. envelope wraps each body in a method-named
 * Response element inside the SOAP body. RESPONSE_FIELDS supplies the shared result fields: bare
 * in a sale reply, wrapped in a Response element in a search item.
 */
package com.talvilin.library.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talvilin.library.AppSettings;
import com.talvilin.library.enums.Payment;
import com.talvilin.library.enums.TransactionType;
import com.talvilin.library.struct.Customer;
import com.talvilin.library.struct.PaymentMethod;
import com.talvilin.library.struct.Transaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Gateway replies in the shapes the gateway sends parse into the objects the screens use. */
@RunWith(RobolectricTestRunner.class)
public class GatewayReplyTest {

	/**
	 * Builds a complete SOAP 1.1 envelope. For runQuickSale the body sits in
	 * ns1:runQuickSaleResponse, so each test passes the method whose reply it imitates.
	 */
	private static String envelope(String method, String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:ns1=\"urn:talvilin\"><SOAP-ENV:Body><ns1:" + method + "Response>" + body
				+ "</ns1:" + method + "Response></SOAP-ENV:Body></SOAP-ENV:Envelope>";
	}

	/**
	 * Result fields shared by the sale reply and each search item. ResultCode A and ErrorCode 0
	 * describe an approval, RefNum is numeric and CardCodeResultCode is M.
	 */
	private static final String RESPONSE_FIELDS = "<AuthCode>123456</AuthCode><AvsResult>Address: Match</AvsResult>"
			+ "<AvsResultCode>YYY</AvsResultCode><BatchNum>1</BatchNum><BatchRefNum>4455</BatchRefNum>"
			+ "<CardCodeResult>Match</CardCodeResult><CardCodeResultCode>M</CardCodeResultCode><CustNum>0</CustNum>"
			+ "<Error>Approved</Error><ErrorCode>0</ErrorCode><RefNum>900123</RefNum><Result>Approved</Result>"
			+ "<ResultCode>A</ResultCode><Status>Pending</Status>";
	/**
	 * Search items carry the result fields nested in a Response element rather than at their own
	 * top level.
	 */
	private static final String RESPONSE = "<Response>" + RESPONSE_FIELDS + "</Response>";

	@Test
	public void saleReplyIsSavedIntoTheTransaction() throws Exception {
		SoapTransactionResponse r = new SoapTransactionResponse(envelope("runQuickSale",
				"<runQuickSaleReturn>" + RESPONSE_FIELDS + "</runQuickSaleReturn>"));
		// RefNum is parsed to a long here, while saveTransactionResponse below stores it in the
		// Transaction as the string 900123.
		assertEquals(900123L, r.getRefNum());
		Transaction t = new Transaction();
		t.saveTransactionResponse(r);
		assertEquals("900123", t.getRefNum());
		assertEquals("123456", t.getAuthCode());
		// ResultCode A becomes both the response text and TransactionType.APPROVED, and
		// CardCodeResultCode becomes the CVV result code.
		assertEquals("A", t.getResponse());
		assertEquals("M", t.getCvvResultCode());
		assertEquals(TransactionType.APPROVED, t.getTypeResult());
	}

	@Test
	public void transactionSearchGivesTransactions() throws Exception {
		// A single item. TransactionType Auth Only must come back as type A and as AUTH, CardType
		// V as VISA, and AccountHolder as the card holder; the amount and invoice come from
		// Details.
		String item = "<item>" + RESPONSE + "<Details><Amount>12.50</Amount><Invoice>77</Invoice><Tax>0.50</Tax><Tip>1.00</Tip></Details>"
				+ "<CreditCardData><CardType>V</CardType><CardNumber>XXXXXXXXXXXX1111</CardNumber><CardExpiration>XXXX</CardExpiration></CreditCardData>"
				+ "<TransactionType>Auth Only</TransactionType><DateTime>2026-12-01 10:15:00</DateTime>"
				+ "<AccountHolder>Ana Ruiz</AccountHolder><Status>Pending</Status></item>";
		// The summary totals sit after the Transactions list in the return element; the assertions
		// below read only the item.
		String counts = "<AuthOnlyAmount>12.50</AuthOnlyAmount><AuthOnlyCount>1</AuthOnlyCount><CreditsAmount>0</CreditsAmount><CreditsCount>0</CreditsCount>"
				+ "<DeclinesAmount>0</DeclinesAmount><DeclinesCount>0</DeclinesCount><ErrorsAmount>0</ErrorsAmount><ErrorsCount>0</ErrorsCount>"
				+ "<Limit>300</Limit><SalesAmount>0</SalesAmount><SalesCount>0</SalesCount><StartIndex>0</StartIndex>"
				+ "<TransactionsMatched>1</TransactionsMatched><TransactionsReturned>1</TransactionsReturned>"
				+ "<VoidsAmount>0</VoidsAmount><VoidsCount>0</VoidsCount>";
		SoapTransactionSearchResult r = new SoapTransactionSearchResult(envelope("searchTransactions",
				"<searchTransactionsReturn><Transactions>" + item + "</Transactions>" + counts + "</searchTransactionsReturn>"));
		assertEquals(1, r.getTransactions().size());
		Transaction t = new Transaction(r.getTransactions().get(0));
		assertEquals("A", t.getType());
		assertEquals(TransactionType.AUTH, t.getTypePayment());
		assertEquals("12.50", t.getAmount());
		assertEquals("77", t.getInvoice());
		assertEquals(Payment.VISA, t.getCardType());
		assertEquals("Ana Ruiz", t.getCardHolder());
	}

	@Test
	public void customerSearchGivesCustomersWithPaymentMethodsAndShipping() throws Exception {
		AppSettings app = (AppSettings) RuntimeEnvironment.getApplication();
		// Shipping fields travel as JSON inside CustomData; the ampersand escaping keeps any & in
		// that JSON valid XML.
		String custom = "{\"shipFirstName\":\"Ana\",\"shipLastName\":\"Ruiz\",\"shipStreet\":\"1 Rue\",\"shipStreet2\":\"\","
				+ "\"shipCity\":\"Lyon\",\"shipState\":\"\",\"shipZip\":\"69001\",\"shipCountry\":\"FR\"}";
		// The billing city differs from the shipping city, so the Lyon assertion shows that
		// getShip_city reads the JSON and not the billing address.
		String customer = "<item><Amount>0</Amount><BillingAddress><City>Paris</City><Company>Acme</Company><FirstName>Ana</FirstName>"
				+ "<LastName>Ruiz</LastName><Phone>555</Phone></BillingAddress><CustNum>88</CustNum><CustomData>" + custom.replace("&", "&amp;")
				+ "</CustomData><CustomerID>C-1</CustomerID><Created>2026-11-01T10:00:00+01:00</Created><Modified>2026-11-02T10:00:00+01:00</Modified>"
				+ "<PaymentMethods><item><MethodType>cc</MethodType><MethodID>5</MethodID><MethodName>Visa</MethodName>"
				+ "<CardNumber>XXXXXXXXXXXX1111</CardNumber><CardType>V</CardType><CardExpiration>2029-12</CardExpiration>"
				+ "<Created>2026-11-01T10:00:00+01:00</Created><Modified>2026-11-01T10:00:00+01:00</Modified></item></PaymentMethods>"
				+ "<Tax>0</Tax></item>";
		SoapCustomerSearchResult r = new SoapCustomerSearchResult(envelope("searchCustomers",
				"<searchCustomersReturn><Customers>" + customer + "</Customers><CustomersMatched>1</CustomersMatched>"
				+ "<CustomersReturned>1</CustomersReturned><Limit>50</Limit><StartIndex>0</StartIndex></searchCustomersReturn>"), app);
		SoapCustomer sc = r.getCustomers().get(0);
		Customer c = new Customer(sc);
		// CustNum becomes the Customer's refNum, CustomerID its custId, and the billing Company
		// its company.
		assertEquals("88", c.getRefNum());
		assertEquals("C-1", c.getCustId());
		assertEquals("Acme", c.getCompany());
		assertEquals("Lyon", c.getShip_city());
		// A PaymentMethod is built from its owner's refNum and the parsed method; CardType V gives
		// VISA, and MethodID gives the id as a string.
		PaymentMethod pm = new PaymentMethod(c.getRefNum(), sc.getPaymentMethods().get(0));
		assertEquals(Payment.VISA, pm.getCardType());
		assertEquals("5", pm.getMethodId());
	}

	@Test
	public void productSearchGivesProductsWithInventoryAndTiers() throws Exception {
		// The cases under test are an empty Category and a Description made of text followed by a
		// JSON object. PriceTiers hold one tier: quantity 2 at 8.00.
		String product = "<item><ProductRefNum>501</ProductRefNum><Category></Category><Enabled>true</Enabled><SKU>T1</SKU>"
				+ "<Name>Wine</Name><Description>Red{\"minAge\":\"21\"}</Description><DateAvailable>2026-01-01</DateAvailable>"
				+ "<Price>9.50</Price><PriceTiers><item><Qty>2</Qty><Price>8.00</Price></item></PriceTiers>"
				+ "<Inventory><item><InventoryLocation>Store</InventoryLocation><QtyOnHand>6</QtyOnHand><QtyOnOrder>0</QtyOnOrder>"
				+ "<DateAvailable>2026-01-01</DateAvailable></item></Inventory></item>";
		SoapProductSearchResult r = new SoapProductSearchResult(envelope("searchProducts", "<searchProductsReturn><Limit>50</Limit>"
				+ "<Products>" + product + "</Products><ProductsMatched>1</ProductsMatched><ProductsReturned>1</ProductsReturned>"
				+ "<StartIndex>0</StartIndex></searchProductsReturn>"));
		SoapProduct p = r.getProducts().get(0);
		// An empty category is reported as (Unfiled), and minAge is read as the int 21 from the
		// JSON in the description. Quantity pricing is a string that starts with the tier quantity
		// and @.
		assertEquals("(Unfiled)", p.getCategoryName());
		assertEquals(21, p.getMinAge());
		assertTrue(p.getQuantityPricing().startsWith("2@"));
		assertEquals("6", p.getInventoryList().get(0).getQtyOnHand());
	}
}
