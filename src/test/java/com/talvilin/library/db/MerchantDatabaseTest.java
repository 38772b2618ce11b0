/*
 * Checks that DBWrapper stores and reads back settings, orders with their lines, customers with
 * payment methods, transactions, and products with categories and inventory. setUp records
 * merchant1 in the app-wide DBCenter and calls setMerchantDb. Only after both steps does it take
 * the wrapper, so every test works on the database selected for merchant1. Each test writes
 * through the create and update methods and then checks what the read and query methods return.
 */
package com.talvilin.library.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talvilin.library.AppSettings;
import com.talvilin.library.enums.Payment;
import com.talvilin.library.enums.TransactionType;
import com.talvilin.library.struct.Category;
import com.talvilin.library.struct.Customer;
import com.talvilin.library.struct.Inventory;
import com.talvilin.library.struct.Order;
import com.talvilin.library.struct.OrderLine;
import com.talvilin.library.struct.PaymentMethod;
import com.talvilin.library.struct.ProductItem;
import com.talvilin.library.struct.Transaction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The merchant database as the screens reach it: through the AppSettings the manifest creates. */
@RunWith(RobolectricTestRunner.class)
public class MerchantDatabaseTest {

	private AppSettings app;
	private DBWrapper db;

	@Before
	public void setUp() {
		app = (AppSettings) RuntimeEnvironment.getApplication();
		app.getDBCenter().updateSetting(AppSettings.MERCHANTDB, "merchant1");
		app.setMerchantDb("merchant1");
		db = app.getDBWrapper();
	}

	@Test
	public void settingsAreStoredPerMerchantAndInTheAppCenter() {
		// initializeAppSettings is expected to fill in defaults such as saleType "Sale", which the
		// next line relies on.
		app.initializeAppSettings();
		assertEquals("Sale", db.getSetting("saleType"));
		db.updateSetting("saleType", "Auth Only");
		assertEquals("Auth Only", db.getSetting("saleType"));
		assertEquals("merchant1", app.getDBCenter().getSetting(AppSettings.MERCHANTDB));
	}

	@Test
	public void orderIsStoredWithItsLines() {
		Order order = new Order();
		order.setOrderId("1001");
		order.setTotalAmount("12.50");
		order.setCustomFieldValue(3, "gate 4");
		// createOrder returns the new row id, so anything at or below zero means the insert
		// failed.
		long row = db.createOrder(order);
		assertTrue(row > 0);
		// Lines join the order through the shared id "1001"; the last argument is the line total,
		// 2.50 × 3 = 7.50.
		db.createOrderLine(new OrderLine("p1", "1001", "Coffee", "2.50", 3, "SKU1", true, "7.50"));
		db.createOrderLine(new OrderLine("p2", "1001", "Cake", "5.00", 1, "SKU2", false, "5.00"));

		Order read = db.getOrder("1001");
		// The order type was never set before saving, so OPEN is the value it gets by default.
		assertEquals(Order.OrderType.OPEN, read.getOrderType());
		assertEquals("12.50", read.getTotalAmount());
		assertEquals("gate 4", read.getCustomFieldValue(3));

		read.setOrderType(Order.OrderType.PAID);
		db.updateOrder(read);
		// The counts of 1 and 0 show that updateOrder moved the order between types rather than
		// adding a copy.
		assertEquals(1, db.getOrdersByType(Order.OrderType.PAID).size());
		assertEquals(0, db.getOrdersByType(Order.OrderType.OPEN).size());

		List<OrderLine> lines = db.getOrderLines("1001");
		assertEquals(2, lines.size());
		// This assumes getOrderLines returns lines in insertion order, with Coffee first.
		OrderLine coffee = lines.get(0);
		assertEquals("Coffee", coffee.getName());
		coffee.setQuantity(4);
		db.updateOrderLine(coffee);
		// A line is identified by the pair of product id and order id, so only Cake is removed
		// from order 1001.
		db.deleteOrderLine("p2", "1001");
		lines = db.getOrderLines("1001");
		assertEquals(1, lines.size());
		assertEquals(4, lines.get(0).getQuantity());
	}

	@Test
	public void customerIsStoredWithItsPaymentMethods() {
		Customer c = new Customer();
		c.setRefNum("77");
		c.setFirstName("Ana");
		c.setLastName("Ruiz");
		c.setShip_city("Lyon");
		// createCustomer signals failure with -1, so any other value counts as stored.
		assertTrue(db.createCustomer(c) != -1);
		PaymentMethod pm = new PaymentMethod();
		pm.setCustomerRefNum("77");
		pm.setMethodType("cc");
		pm.setMethodId("5");
		pm.setCardNumber("XXXXXXXXXXXX1111");
		pm.setCardType(Payment.VISA);
		db.createPaymentMethod(pm);

		Customer read = db.getCustomer("77");
		assertEquals("Ana", read.getFirstName());
		assertEquals("Lyon", read.getShip_city());
		List<PaymentMethod> methods = db.getPaymentMethods("77");
		assertEquals(1, methods.size());
		assertEquals(Payment.VISA, methods.get(0).getCardType());
		// The count of 1 shows that the payment method was not counted as a second customer.
		assertEquals(1, db.getNumberOfCustomers());

		db.deleteCustomer("77");
		// A deleted customer reads back as null rather than as an empty Customer.
		assertNull(db.getCustomer("77"));
	}

	@Test
	public void transactionIsStoredAndFilteredByType() {
		Transaction t = new Transaction();
		t.setRefNum("3001");
		// These raw codes are expected to read back as SALE and APPROVED; "CA" on the next
		// transaction maps to CASH.
		t.setType("S");
		t.setResponse("A");
		t.setAmount("20.00");
		t.setCardType(Payment.MASTERCARD);
		t.setSignatureImage(new byte[] {1, 2, 3});
		db.createTransaction(t);
		Transaction cash = new Transaction();
		cash.setRefNum("3002");
		cash.setType("CA");
		cash.setAmount("5.00");
		db.createTransaction(cash);

		Transaction read = db.getTransaction("3001");
		assertEquals("20.00", read.getAmount());
		assertEquals(Payment.MASTERCARD, read.getCardType());
		assertEquals(TransactionType.SALE, read.getTypePayment());
		assertEquals(TransactionType.APPROVED, read.getTypeResult());
		// The signature bytes survive the round trip, checked here by length: 3.
		assertEquals(3, read.getSignatureImage().length);
		assertEquals(TransactionType.CASH, db.getTransaction("3002").getTypePayment());
		// getTransactions filters by the raw type code, so only the cash transaction matches.
		assertEquals(1, db.getTransactions("CA").size());
		assertEquals(2, db.getNumberOfTransactions());
	}

	@Test
	public void productIsStoredWithItsCategoryAndInventory() {
		db.createCategory(new Category("9", "Drinks"));
		ProductItem p = new ProductItem();
		p.setRefNum("501");
		p.setName("Tea");
		p.setPrice("1.75");
		// The product refers to its category by name, not by id "9", and getProducts looks it up
		// by that name.
		p.setCategoryName("Drinks");
		p.setActive("true");
		db.createProduct(p);
		db.createInventory(new Inventory("501", "Store", "12"));

		assertEquals("Drinks", db.getCategoryById("9").getName());
		List<ProductItem> inCategory = db.getProducts("Drinks");
		assertEquals(1, inCategory.size());
		assertEquals("Tea", inCategory.get(0).getName());
		// Inventory is keyed by product refNum and location, and quantity is kept as the string
		// "12".
		assertEquals("12", db.getInventory("501", "Store").getQtyOnHand());
		assertEquals(1, db.getInventoryList("501").size());
	}
}
