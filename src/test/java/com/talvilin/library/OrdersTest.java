/*
 * Drives the app's order screens end to end under Robolectric against a GatewayServer started on
 * port 0 for each test. Each test signs in through Screens, puts catalogue products or customers
 * on the gateway through SoapService, and then walks OrderActivity and its child screens. To move
 * between screens it pulls each started intent, opens it, acts on its views and hands its result
 * back. child and back share the static STARTED map, so a finished screen's result reaches its
 * parent together with the intent the screen was opened with. Assertions read the local DBWrapper
 * for orders, lines, payments and settings, and the gateway's Merchant for transactions,
 * customers, receipts and gift card balances.
 */
package com.talvilin.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talvilin.gateway.GatewayServer;
import com.talvilin.gateway.Merchant;
import com.talvilin.library.classes.CurrencyAmount;
import com.talvilin.library.classes.PullToRefreshListView;
import com.talvilin.library.classes.SoapSecurityToken;
import com.talvilin.library.db.DBWrapper;
import com.talvilin.library.device.SwiperService;
import com.talvilin.library.soap.SoapService;
import com.talvilin.library.struct.Category;
import com.talvilin.library.struct.Customer;
import com.talvilin.library.struct.Order;
import com.talvilin.library.struct.Order.OrderType;
import com.talvilin.library.struct.OrderLine;
import com.talvilin.library.struct.OrderPayment;
import com.talvilin.library.struct.ProductItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/** Orders built, paid, refunded and listed from the Terminal and History tabs, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

	/**
	 * Keyed as the card number in every card payment; its last four digits, 1111, are what
	 * payment(id, "1111") matches to find the card payment.
	 */
	private static final String VISA = "4111111111111111";

	/**
	 * Created afresh in setUp for each test and stopped in tearDown, so no catalogue, customer or
	 * transaction outlives a test.
	 */
	private GatewayServer gateway;
	private AppSettings app;
	/**
	 * The tab host after sign-in; tab() opens the Terminal and History tabs from the specs it
	 * holds.
	 */
	private TabAct tabs;

	@Before
	public void setUp() throws Exception {
		gateway = GatewayServer.start(0);
		app = (AppSettings) RuntimeEnvironment.getApplication();
		// Every test starts from here, signed in, so the sourceKey and sourcePin settings that
		// product() reads for its SOAP token are already stored.
		tabs = Screens.signedIn(gateway);
	}

	@After
	public void tearDown() {
		gateway.stop();
		// Cleared so the value this test's run left behind does not carry over to the next test.
		System.clearProperty("gateway.url");
	}

	// ---- screens ----

	/** The intent each opened screen was started with, as it was then (to hand its result back). */
	private static final Map<Activity, Intent> STARTED = new IdentityHashMap<>();

	/** Opens the screen of this type that the parent started (on its own copy of the intent, as Android does). */
	private static Activity child(Activity parent, Class<? extends Activity> type) throws Exception {
		Intent next;
		// Drains the parent's queue of started intents, discarding any whose component is some
		// other class, until one of the wanted type turns up. An intent consumed here cannot be
		// found again, so screens must be opened in the order they were started.
		while ((next = shadowOf(parent).getNextStartedActivity()) != null)
			if (next.getComponent().getClassName().equals(type.getName())) {
				// The screen opens on a copy, and STARTED keeps another, so changes the screen
				// makes to its own intent do not alter the intent that back later hands to the
				// parent.
				Activity screen = Screens.open(new Intent(next));
				STARTED.put(screen, new Intent(next));
				return screen;
			}
		// Reached when the queue runs dry without the wanted screen, meaning the action never
		// started it.
		throw new AssertionError(type.getSimpleName() + " did not open");
	}

	/** Hands a finished screen's result back to the screen that started it. */
	private static void back(Activity child, Activity parent) {
		// Only a finished child has a final result code and intent, so handing back an unfinished
		// screen fails here, with its class name in the message.
		assertTrue(child.getClass().getSimpleName() + " finished", child.isFinishing());
		// STARTED.get(child) must be the intent the child was opened with, so only screens opened
		// through child can be passed in. The parent's shadow matches that intent to its start
		// request and calls the parent's onActivityResult with the child's code and data.
		shadowOf(parent).receiveResult(STARTED.get(child), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		// Lets anything the parent posts from onActivityResult run before the caller checks the
		// parent.
		ShadowLooper.idleMainLooper();
	}

	private Activity tab(String tag) throws Exception {
		// Takes the intent the TabHost spec under this tag would start and opens it as a screen of
		// its own, for example "terminal" or "history".
		return Screens.open(shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag(tag)).getContentAsIntent());
	}

	private static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	private static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		// Idling after each click runs the handlers and dialogs the click posted before the next
		// step acts.
		ShadowLooper.idleMainLooper();
	}

	private static void clickDialog(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// The latest alert dialog is the one the previous action showed; clickDialog presses one
		// of its buttons and then idles.
		ShadowLooper.idleMainLooper();
	}

	/** Taps the row whose item is named so (a product, order line, customer or category). */
	private static void tapRow(ListView list, String name) throws Exception {
		// Waits because the list may be filled by a background load and lack the row at first. The
		// position is then looked up again, since the adapter can change between the wait and the
		// tap.
		assertTrue("row " + name, Screens.await(() -> row(list, name) >= 0));
		int i = row(list, name);
		// Performs the click with the adapter's own id for that row, as a real tap would supply
		// it.
		list.performItemClick(list, i, list.getAdapter().getItemId(i));
		ShadowLooper.idleMainLooper();
	}

	private static int row(ListView list, String name) {
		ListAdapter a = list.getAdapter();
		// A list with no adapter yet counts as having no rows, so row returns -1 and tapRow keeps
		// waiting.
		for (int i = 0; a != null && i < a.getCount(); i++) {
			Object o = a.getItem(i);
			// Matches by item type: a product or order line by its name, a customer by first and
			// last name joined with one space, and anything else, such as a category, by its
			// string form. For example, a Customer whose first name is Ana and last name is Ruiz
			// matches "Ana Ruiz".
			if (name.equals(o instanceof ProductItem ? ((ProductItem) o).getName() : o instanceof OrderLine ? ((OrderLine) o).getName()
					: o instanceof Customer ? ((Customer) o).getFirstName() + " " + ((Customer) o).getLastName() : String.valueOf(o)))
				return i;
		}
		return -1;
	}

	private static ListView pullList(Activity screen) {
		// The pull-to-refresh widget wraps the ListView that actually holds the rows, so rows are
		// looked up and tapped on the wrapped list.
		return ((PullToRefreshListView) screen.findViewById(R.id.ptr_list)).getRefreshableView();
	}

	// ---- orders ----

	private DBWrapper db() {
		return app.getDBWrapper();
	}

	/** Puts a product (and its category) in the gateway's catalogue. */
	private void product(String category, String name, String price, boolean taxable, int minAge, String tiers) {
		Hashtable<String, Object> ht = new Hashtable<String, Object>();
		// Each SOAP call carries a token built from the source key and PIN that sign-in stored in
		// the settings.
		ht.put("token", new SoapSecurityToken(db().getSetting("sourceKey"), db().getSetting("sourcePin")));
		// Adds the category only when the gateway has none of that name, so products sharing a
		// category create it once.
		if (gateway.merchant().categories().stream().noneMatch(c -> c.name.equals(category))) {
			ht.put("category", new Category("", category));
			new SoapService(app).addCategory(ht);
		}
		ProductItem p = new ProductItem();
		p.setName(name);
		p.setPrice(price);
		p.setCategoryName(category);
		p.setActive("true");
		// The boolean becomes "Taxable" or "None"; in newOrderTakesItemsFromThePickerAndTotalsThem
		// only the taxable products draw the 8.25% tax.
		p.setTaxable(taxable ? "Taxable" : "None");
		p.setDescription(name);
		// A minimum age of 0 leaves the product unrestricted; the age-check test sets 18 and 21.
		if (minAge > 0)
			p.setMinAge(minAge);
		p.setQuantityPricing(tiers);
		ht.put("product", p.toSoapProduct());
		// A positive result from addProduct is taken as the product having been added.
		assertTrue(new SoapService(app).addProduct(ht) > 0);
	}

	/** Terminal, Order. */
	private OrderActivity newOrder() throws Exception {
		Activity terminal = tab("terminal");
		// The Terminal tab's Order button starts OrderActivity, which gets the next order number.
		click(terminal, R.id.but_order);
		return (OrderActivity) child(terminal, OrderActivity.class);
	}

	/** A new order with one of each product named (from the category "Shop"). */
	private OrderActivity orderOf(String... names) throws Exception {
		OrderActivity order = newOrder();
		for (String name : names)
			addFromCategory(order, "Shop", name);
		return order;
	}

	/** Lets the background tasks finish (the picker's product download rewrites the products). */
	private static void settle() throws Exception {
		// AsyncTask's shared pool is a ThreadPoolExecutor, so its active count and queue show
		// whether any task is still running or waiting.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Only waits; whether the pool emptied in time is not asserted here.
		Screens.await(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
	}

	/** Add Item, the category, the product. */
	private static void addFromCategory(OrderActivity order, String category, String name) throws Exception {
		click(order, R.id.but_order_item);
		Activity picker = child(order, Product_Category_Activity.class);
		// Settling before the tap keeps the picker's product download from rewriting the products
		// between the tap and the line being added.
		settle();
		// The picker's pull list shows categories; tapping one starts CategoryListActivity with
		// that category's products.
		tapRow(pullList(picker), category);
		CategoryListActivity list = (CategoryListActivity) child(picker, CategoryListActivity.class);
		tapRow(list.getListView(), name);
		// Results go back innermost first, the product list to the picker and then the picker to
		// the order, which is when the line appears in the order.
		back(list, picker);
		back(picker, order);
	}

	/** Add Item, One-time item. */
	private static void addOneTime(OrderActivity order, String name, String price, String qty) throws Exception {
		click(order, R.id.but_order_item);
		Activity picker = child(order, Product_Category_Activity.class);
		// The picker's add button opens Product_Edit_Header for an item typed in rather than taken
		// from the catalogue.
		click(picker, R.id.but_products_add);
		Activity item = child(picker, Product_Edit_Header.class);
		type(item, R.id.peh_name, name);
		type(item, R.id.peh_price, price);
		type(item, R.id.peh_quantity, qty);
		// Saving the one-time item finishes Product_Edit_Header, which the back calls below rely
		// on.
		click(item, R.id.mybutton);
		back(item, picker);
		back(picker, order);
	}

	/** Taps a line and changes its quantity in Order_Product. */
	private static void editQuantity(OrderActivity order, String line, String qty) throws Exception {
		tapRow(order.getListView(), line);
		// Tapping an order line starts Order_Product for that line; the new quantity reaches the
		// order only when its result is handed back.
		Activity edit = child(order, Order_Product.class);
		type(edit, R.id.edit_order_qty, qty);
		click(edit, R.id.mybutton);
		back(edit, order);
	}

	/**
	 * kind is the view id of the discount type to pick, either R.id.discount_type_percent or
	 * R.id.discount_type_decimal, clicked before the value is typed.
	 */
	private static void discount(OrderActivity order, int kind, String value) throws Exception {
		click(order, R.id.but_order_discount);
		Activity discount = child(order, Order_Discount.class);
		click(discount, kind);
		type(discount, R.id.order_discount_input, value);
		click(discount, R.id.mybutton);
		back(discount, order);
	}

	private static String due(OrderActivity order) {
		// Gives the due amount as shown, currency sign included, for example "$11.90".
		return ((TextView) order.findViewById(R.id.order_due_amount)).getText().toString();
	}

	private Order stored(OrderActivity order) {
		// The status bar reads like "Order #500"; removing the prefix leaves the id the database
		// looks the order up by.
		return db().getOrder(((TextView) order.findViewById(R.id.status_left)).getText().toString().replace("Order #", ""));
	}

	/** A Lamp (20.00) in a new order, in Sale mode, with the card reader's service bound for the gift card screens. */
	private OrderActivity lampOrderForGiftCards() throws Exception {
		product("Shop", "Lamp", "20.00", false, 0, "");
		db().updateSetting("saleType", "Sale");
		// A real SwiperService is created and returned for any bind to its component, so the gift
		// card screens that bind the reader's service get a connection.
		SwiperService reader = Robolectric.setupService(SwiperService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SwiperService.class), reader.onBind(null));
		return orderOf("Lamp");
	}

	/** The options menu's gift card item, the card keyed, the amount, back to the order. */
	private static void giftCard(OrderActivity order, int item, String number, String amount) throws Exception {
		// The assertion fails the test if the order does not handle that menu item.
		assertTrue(shadowOf(order).clickMenuItem(item));
		Activity card = child(order, GiftCardActivity.class);
		type(card, R.id.et_gc_number, number);
		// The first Next accepts the card number; the amount field is filled only after it.
		click(card, R.id.btn_next);
		type(card, R.id.et_gc_amount, amount);
		click(card, R.id.btn_next);
		back(card, order);
	}

	/** Pay, which opens the payment choices. */
	private static Activity pay(OrderActivity order) throws Exception {
		// The order's main button; with a tip prompt enabled it opens Prompt_For_Tip instead,
		// which is why tip() clicks it itself.
		click(order, R.id.mybutton);
		return child(order, Payment_Options.class);
	}

	/** Split, this amount by cash, back to the order. */
	private static void splitCash(OrderActivity order, Activity options, String amount) throws Exception {
		click(options, R.id.but_pay_split);
		Activity split = child(options, Split_Activity.class);
		type(split, R.id.edit_split_amount, amount);
		click(split, R.id.but_split_cash);
		Activity cash = child(split, Cash_Activity.class);
		// Exact tenders precisely the split amount, so no change is due.
		click(cash, R.id.but_cash_exact);
		click(cash, R.id.but_cash_next);
		Activity result = child(cash, Order_Result.class);
		// The result screens are handed back from the innermost outwards, each to the screen that
		// started it, until the order gets the split's outcome.
		done(result, R.id.but_trans_done);
		back(result, cash);
		back(cash, split);
		back(split, options);
		back(options, order);
	}

	/** Credit card, keyed; gives the result screen. */
	private static Activity card(Activity options, String number, String exp) throws Exception {
		click(options, R.id.but_pay_credit);
		Activity card = child(options, QuickPay_Card.class);
		type(card, R.id.edit_cardnum, number);
		type(card, R.id.edit_exp, exp);
		// Submitting the card form starts ProcessScreen, which processed follows to its result.
		click(card, R.id.mybutton);
		return processed(card);
	}

	/** Follows ProcessScreen to its TransactionResult. */
	private static Activity processed(Activity from) throws Exception {
		Activity process = child(from, ProcessScreen.class);
		// ProcessScreen finishes on its own once the charge is done, and its result has to reach
		// the caller before the caller starts TransactionResult.
		assertTrue(Screens.await(process::isFinishing));
		back(process, from);
		Activity result = child(from, TransactionResult.class);
		// The right-hand button becomes visible only when the result is ready, so its visibility
		// marks the end of processing.
		assertTrue(Screens.await(() -> result.findViewById(R.id.but_trans_right).getVisibility() == View.VISIBLE));
		return result;
	}

	/** Waits for the result screen's Done button and presses it. */
	private static void done(Activity result, int button) throws Exception {
		// The Done button may show only after background work, so it is awaited before the click.
		assertTrue(Screens.await(() -> result.findViewById(button).getVisibility() == View.VISIBLE));
		click(result, button);
	}

	/** The tip screen: touches one choice and confirms (twice: the default warning level is 0%). */
	private static void tip(OrderActivity order, int choice) throws Exception {
		click(order, R.id.mybutton);
		Activity tip = child(order, Prompt_For_Tip.class);
		View row = tip.findViewById(choice);
		// The choice reacts to a touch down and up at (1,1) on its row, sent here as two motion
		// events.
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		back(tip, order);
	}

	/** Pay with an age-restricted item: OK on the alert, then a birth date this many years back. */
	private static void ageCheck(OrderActivity order, int years) {
		click(order, R.id.mybutton);
		assertEquals(order.getString(R.string.warn_min_age_restriction), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar c = Calendar.getInstance();
		// Keeps today's month and day, so the birth date is exactly that many years back; at 19
		// the customer is 19 to the day.
		picker.updateDate(c.get(Calendar.YEAR) - years, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		// Pressing the picker's positive button hands the date back to the order, which then
		// either lists the refused items or goes on to payment.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** History, Orders, then the list for one status (its button). */
	private Order_List orders(int button) throws Exception {
		Activity history = tab("history");
		click(history, R.id.but_orders);
		Activity menu = child(history, Order_History.class);
		click(menu, button);
		Order_List list = (Order_List) child(menu, Order_List.class);
		// The list loads its orders in the background, and its adapter stays null until they are
		// in.
		assertTrue(Screens.await(() -> list.getListAdapter() != null));
		return list;
	}

	/** The order numbers a list shows, sorted. */
	private static List<String> shown(Order_List list) {
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < list.getListAdapter().getCount(); i++)
			ids.add(((Order) list.getListAdapter().getItem(i)).getOrderId());
		// Sorted so the assertions do not depend on the order the list shows the orders in.
		Collections.sort(ids);
		return ids;
	}

	/** Taps (or long-presses) an order in a list; its rows follow one header row. */
	private static void tapOrder(Order_List list, String id, boolean longPress) {
		ListView rows = list.getListView();
		int at = -1;
		for (int i = 0; i < list.getListAdapter().getCount(); i++)
			if (((Order) list.getListAdapter().getItem(i)).getOrderId().equals(id))
				at = i + 1;
		// at stays -1 when no order has that id, which fails here.
		assertTrue("order " + id + " listed", at > 0);
		if (longPress)
			rows.getOnItemLongClickListener().onItemLongClick(rows, rows, at, 0);
		else
			rows.performItemClick(rows, at, 0);
		ShadowLooper.idleMainLooper();
	}

	private List<Merchant.Txn> txns(String command) {
		List<Merchant.Txn> out = new ArrayList<>();
		// Keeps the gateway's order of transactions, so get(0) is the first transaction with that
		// command.
		for (Merchant.Txn t : gateway.merchant().transactions())
			if (t.command.equals(command))
				out.add(t);
		return out;
	}

	private OrderPayment payment(String orderId, String card) {
		for (OrderPayment p : db().getOrderPayments(orderId))
			if (!p.isRefund() && (String.valueOf(p.getCardNumMasked()).endsWith(card) || card.equals(String.valueOf(p.getCardType()))))
				return p;
		throw new AssertionError("no payment " + card);
	}

	// ---- one test per job ----

	@Test
	public void newOrderTakesItemsFromThePickerAndTotalsThem() throws Exception {
		// The order opened next takes number 500 and advances the stored counter to 501.
		db().updateSetting("nextOrder", "500");
		db().updateSetting("taxRate", "8.250");
		// Soap has a tier of three or more at 1.50 each; Candle has no tier.
		product("Home", "Soap", "2.00", true, 0, "3@1.50");
		product("Home", "Candle", "10.99", true, 0, "");
		OrderActivity order = newOrder();
		assertTrue(Screens.visibleTexts(order).contains("Order #500"));
		assertEquals("501", db().getSetting("nextOrder"));

		addFromCategory(order, "Home", "Candle");
		assertEquals("$11.90", due(order)); // 10.99 and 8.25% tax, rounded to the cent
		click(order, R.id.but_order_item); // by the picker's filter
		Activity picker = child(order, Product_Category_Activity.class);
		settle();
		type(picker, R.id.product_list_filter, "Soa");
		tapRow(pullList(picker), "Soap");
		back(picker, order);
		addFromCategory(order, "Home", "Soap"); // the same product again: quantity 2
		addOneTime(order, "Gift wrap", "3.00", "2");
		// Three lines: the two soaps share one line with quantity 2, and the one-time item has its
		// own.
		assertEquals(3, db().getOrderLines("500").size());

		editQuantity(order, "Soap", "3"); // 3 reach the 3@1.50 tier
		ListView lines = order.getListView(); // long-press Candle, Delete
		// Candle's position is taken before the long press, because the listener takes the row
		// position.
		int candle = row(lines, "Candle");
		lines.getOnItemLongClickListener().onItemLongClick(lines, lines, candle, lines.getAdapter().getItemId(candle));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowLooper.idleMainLooper();
		List<OrderLine> stored = db().getOrderLines("500");
		assertEquals(2, stored.size());
		assertEquals("Soap", stored.get(0).getName());
		assertEquals(3, stored.get(0).getQuantity());
		assertEquals("$10.87", due(order)); // 4.50 and 0.37 tax, 6.00 untaxed

		discount(order, R.id.discount_type_percent, "10");
		assertEquals("$9.78", due(order)); // less 1.05; tax on the discounted 4.05 is 0.33
		// Taxing before the discount changes how the next, fixed discount is applied.
		db().updateSetting("taxbeforediscount", "true");
		discount(order, R.id.discount_type_decimal, "2.00");
		assertEquals("$8.87", due(order)); // less 2.00; tax stays on the full 4.50
	}

	@Test
	public void withPostTaxPricesTheFilterAddsTheSameLineAsTheCategory() throws Exception {
		db().updateSetting("nextOrder", "500");
		db().updateSetting("taxRate", "8.250");
		// With post-tax prices on, the test checks that the filter and the category give the same
		// stored line and price.
		db().updateSetting("orderposttax", "true");
		product("Home", "Soap", "12.40", true, 0, "");
		OrderActivity order = newOrder();
		click(order, R.id.but_order_item);
		Activity picker = child(order, Product_Category_Activity.class);
		settle();
		type(picker, R.id.product_list_filter, "Soa");
		tapRow(pullList(picker), "Soap");
		back(picker, order);
		addFromCategory(order, "Home", "Soap");
		// One line of quantity 2 shows the second add merged with the first instead of making a
		// second line.
		List<OrderLine> stored = db().getOrderLines("500");
		assertEquals(1, stored.size());
		assertEquals(2, stored.get(0).getQuantity());
		assertEquals("12.40", stored.get(0).getPrice());
	}

	@Test
	public void customerIsAttachedAndRemovedAndBillingDetailsAreSaved() throws Exception {
		// Turns on the first custom field and names it Table, so Billing_Details shows a row for
		// it.
		db().updateSetting("customFieldBool1", "true");
		db().updateSetting("customFieldKey1", "Table");
		OrderActivity order = newOrder();
		click(order, R.id.but_order_customer);
		Activity customers = child(order, CustomerActivity.class);
		tapRow(pullList(customers), "Ana Ruiz"); // the gateway's customer
		back(customers, order);
		assertTrue(Screens.visibleTexts(order).contains("Ana Ruiz"));
		assertEquals("1 Main St", stored(order).getBillingAddress());
		assertEquals("ana.ruiz@example.com", stored(order).getEmail());

		click(order, R.id.but_order_details);
		Activity details = child(order, Billing_Details.class);
		click(details, R.id.label_billing);
		Activity address = child(details, Address_Activity.class);
		type(address, R.id.edit_street, "9 Elm St");
		click(address, R.id.mybutton);
		back(address, details);
		click(details, R.id.ponum_row);
		Activity po = child(details, Customer_Edit_Field.class);
		type(po, R.id.edit_text_1, "PO-7");
		click(po, R.id.mybutton);
		back(po, details);
		click(details, 20); // the custom field "Table"
		Activity field = child(details, Customer_Edit_Field.class);
		type(field, R.id.edit_text_1, "12");
		click(field, R.id.mybutton);
		back(field, details);
		details.onBackPressed();
		back(details, order);
		Order saved = stored(order);
		assertEquals("9 Elm St", saved.getBillingAddress());
		assertEquals("PO-7", saved.getPoNum());
		assertEquals("Table", saved.getCustomFieldKey(0));
		assertEquals("12", saved.getCustomFieldValue(0));
		// The edited billing address reaches the gateway's customer in the background, so it is
		// awaited.
		assertTrue(Screens.await(() -> "9 Elm St".equals(gateway.merchant().customers().get(0).billing.get("Street"))));

		ListAdapter rows = order.getListView().getAdapter(); // long-press the customer, Delete
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) instanceof View && ((View) rows.getItem(i)).findViewById(R.id.row_main) != null)
				((View) rows.getItem(i)).performLongClick();
		// Item 0 of the customer's long-press list removes the customer, which clears the order's
		// customer reference to an empty string.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowLooper.idleMainLooper();
		assertEquals("", stored(order).getCustomerRefNum());
		assertFalse(Screens.visibleTexts(order).contains("Ana Ruiz"));
	}

	@Test
	public void payingTakesATipThenSplitCashAndACardUntilTheOrderIsPaid() throws Exception {
		product("Shop", "Lamp", "20.00", false, 0, "");
		db().updateSetting("enableOrderTip", "Prompt for Tip");
		OrderActivity order = orderOf("Lamp");
		// A 10% tip on the 20.00 lamp makes 22.00, the amount handed to Payment_Options.
		tip(order, R.id.pft_10_rl);
		// The tip screen's handed-back result makes the order start Payment_Options, which is
		// opened here.
		Activity options = child(order, Payment_Options.class);
		assertEquals("22.00", options.getIntent().getStringExtra("amount"));
		splitCash(order, options, "5.00");
		assertEquals(OrderType.PARTIAL, stored(order).getOrderType());
		// 22.00 less the 5.00 paid in cash leaves 17.00 due.
		assertEquals("$17.00", due(order));

		tip(order, R.id.pft_no_tip_ll); // the rest by card
		Activity result = card(child(order, Payment_Options.class), VISA, "1230");
		click(result, R.id.but_trans_right);
		assertEquals(OrderType.PAID, stored(order).getOrderType());
		assertEquals(2, db().getOrderPayments(stored(order).getOrderId()).size());
		assertEquals(new BigDecimal("5.00"), txns("cash").get(0).amount);
		assertEquals(new BigDecimal("17.00"), txns("cc:sale").get(0).amount);
		// Once the order is paid, the result screen's right button returns to TabAct.
		assertEquals(TabAct.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void partlyPaidOrderReopensAndOncePaidEmailsItsReceiptAndRefundsBehindTheManagerPin() throws Exception {
		product("Shop", "Lamp", "20.00", false, 0, "");
		OrderActivity order = orderOf("Lamp");
		String id = stored(order).getOrderId();
		splitCash(order, pay(order), "12.00");
		// Leaving an order that is partly paid finishes it without a hold or cancel dialog.
		order.onBackPressed();
		assertTrue(order.isFinishing()); // no offer to cancel an order that was paid in part
		assertEquals(OrderType.PARTIAL, db().getOrder(id).getOrderType());

		Order_List partial = orders(R.id.but_partial_paid); // reopened; the rest by card
		assertEquals(Arrays.asList(id), shown(partial));
		tapOrder(partial, id, false);
		order = (OrderActivity) child(partial, OrderActivity.class);
		// 20.00 less the 12.00 cash leaves 8.00 for the card.
		assertEquals("$8.00", due(order));
		click(card(pay(order), VISA, "1230"), R.id.but_trans_right);
		assertEquals(OrderType.PAID, db().getOrder(id).getOrderType());
		assertEquals("20.00", db().getOrder(id).getTotalAmount());
		// With the manager PIN required for refunds, each refund below opens Pin_Activity first
		// and needs 1234.
		db().updateSetting("enableManagerPin", "true");
		db().updateSetting("managerPin", "1234");
		db().updateSetting("restrictRefundTransaction", "true");

		Order_List paid = orders(R.id.but_paid_order);
		tapOrder(paid, id, false);
		OrderActivity paidOrder = (OrderActivity) child(paid, OrderActivity.class);
		click(paidOrder, R.id.but_order_item); // Email
		Dialog email = ShadowDialog.getLatestDialog();
		((TextView) email.findViewById(R.id.custom_dialog_input)).setText("ana@example.com");
		email.findViewById(R.id.custom_dialog_ok).performClick();
		String sent = paidOrder.getString(R.string.text_emailSent);
		assertTrue(Screens.await(() -> sent.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertEquals("ana@example.com", gateway.merchant().sentReceipts().get(0).email);
		// The receipt is sent for the cash transaction's reference number, the first payment on
		// the order.
		assertEquals(txns("cash").get(0).refNum, gateway.merchant().sentReceipts().get(0).refNum);

		click(paidOrder, R.id.but_order_customer); // Refund: the last payment first, the card, by credit
		Activity pin = child(paidOrder, Pin_Activity.class);
		type(pin, R.id.pin_input, "1234");
		back(pin, paidOrder);
		Activity amount = child(paidOrder, QuickPay_Amount.class);
		assertEquals("8.00", ((TextView) amount.findViewById(R.id.edit_subtotal)).getText().toString());
		click(amount, R.id.but_amount_next); // to the tax field, then on
		click(amount, R.id.but_amount_next);
		Activity saved = child(amount, QuickPay_SavedCard.class);
		click(saved, R.id.mybutton);
		Activity result = processed(saved);
		click(result, R.id.but_trans_right);
		back(result, saved);
		back(saved, amount);
		back(amount, paidOrder);
		assertEquals(new BigDecimal("8.00"), txns("cc:credit").get(0).amount);
		// The 8.00 card payment was refunded in full, so nothing of it is left to refund.
		assertEquals("0.00", payment(id, "1111").getAvailableRefundAmount());

		click(paidOrder, R.id.but_order_customer); // then 5.00 of the cash, as cash
		pin = child(paidOrder, Pin_Activity.class);
		type(pin, R.id.pin_input, "1234");
		back(pin, paidOrder);
		amount = child(paidOrder, QuickPay_Amount.class);
		type(amount, R.id.edit_subtotal, "5.00");
		click(amount, R.id.but_amount_next);
		click(amount, R.id.but_amount_next);
		result = child(amount, Order_Result.class);
		done(result, R.id.but_trans_done);
		back(result, amount);
		back(amount, paidOrder);
		assertEquals(new BigDecimal("5.00"), txns("cash:refund").get(0).amount);
		assertEquals("the refund carries its order", id, txns("cash:refund").get(0).details.get("OrderID"));
		// 12.00 cash less the 5.00 refunded leaves 7.00 refundable.
		assertEquals("7.00", payment(id, "CASH").getAvailableRefundAmount());
		// The refund button stays enabled because cash remains refundable.
		assertTrue(paidOrder.findViewById(R.id.but_order_customer).isEnabled());
	}

	@Test
	public void leavingHoldsOrCancelsTheOrderDropsAnEmptyOneAndACancelledOneReopens() throws Exception {
		product("Shop", "Lamp", "20.00", false, 0, "");
		db().updateSetting("nextOrder", "700");
		OrderActivity held = orderOf("Lamp");
		// A 5.00 discount on the 20.00 lamp gives the held total of 15.00.
		discount(held, R.id.discount_type_decimal, "5.00");
		held.onBackPressed();
		clickDialog(DialogInterface.BUTTON_NEUTRAL); // Hold
		assertTrue(held.isFinishing());
		assertEquals(OrderType.OPEN, db().getOrder("700").getOrderType());
		assertEquals("15.00", db().getOrder("700").getTotalAmount());

		OrderActivity cancelled = orderOf("Lamp");
		cancelled.onBackPressed();
		clickDialog(DialogInterface.BUTTON_POSITIVE); // Cancel
		assertEquals(OrderType.CANCELLED, db().getOrder("701").getOrderType());

		OrderActivity empty = newOrder();
		// The empty order took 702 and advanced the counter to 703; dropping it deletes order 702
		// and sets the counter back to 702.
		assertEquals("703", db().getSetting("nextOrder"));
		empty.onBackPressed();
		assertTrue(Screens.await(() -> db().getOrder("702") == null));
		assertEquals("702", db().getSetting("nextOrder"));

		Order_List list = orders(R.id.but_cancelled_order);
		tapOrder(list, "701", false);
		OrderActivity reopened = (OrderActivity) child(list, OrderActivity.class);
		Button pay = (Button) reopened.findViewById(R.id.mybutton);
		// A cancelled order reopens with its Pay button reading Reopen and adding items disabled
		// until that button is pressed.
		assertEquals(reopened.getString(R.string.button_reopen), pay.getText().toString());
		assertFalse(reopened.findViewById(R.id.but_order_item).isEnabled());
		pay.performClick();
		assertTrue(reopened.findViewById(R.id.but_order_item).isEnabled());
		assertEquals(reopened.getString(R.string.button_pay), pay.getText().toString());
		reopened.onBackPressed();
		clickDialog(DialogInterface.BUTTON_NEUTRAL); // Hold
		assertEquals(OrderType.OPEN, db().getOrder("701").getOrderType());
	}

	@Test
	public void orderListsShowEachStatusOpenAnOrderAndDeleteOpenOrCancelledOnes() throws Exception {
		product("Shop", "Lamp", "20.00", false, 0, "");
		db().updateSetting("nextOrder", "800");
		for (int i = 0; i < 3; i++) { // 800 and 801 held, 802 cancelled
			OrderActivity order = orderOf("Lamp");
			order.onBackPressed();
			clickDialog(i < 2 ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_POSITIVE);
		}
		// No order was partly paid, so that list is empty.
		assertEquals(0, shown(orders(R.id.but_partial_paid)).size());

		Order_List open = orders(R.id.but_open_order);
		assertEquals(Arrays.asList("800", "801"), shown(open));
		tapOrder(open, "801", false);
		OrderActivity opened = (OrderActivity) child(open, OrderActivity.class);
		assertTrue(Screens.visibleTexts(opened).contains("Order #801"));
		assertTrue(Screens.visibleTexts(opened).contains("Lamp"));
		tapOrder(open, "800", true); // long-press, Delete
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// The delete is awaited because the list reloads in the background.
		assertTrue(Screens.await(() -> shown(open).equals(Arrays.asList("801"))));
		assertNull(db().getOrder("800"));

		Order_List cancelled = orders(R.id.but_cancelled_order);
		assertEquals(Arrays.asList("802"), shown(cancelled));
		tapOrder(cancelled, "802", true);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Screens.await(() -> shown(cancelled).isEmpty()));
		assertNull(db().getOrder("802"));
	}

	@Test
	public void optionsMenuSellsAGiftCardWithTheOrderAndOpensTheOtherCardScreensAndDetails() throws Exception {
		OrderActivity order = lampOrderForGiftCards();
		Menu menu = new RoboMenu(order); // what Android does when the menu opens
		assertTrue(order.onCreateOptionsMenu(menu));
		// Four items, the same four ids clicked in this test: check_card, existing_card, details
		// and new_card.
		assertEquals(4, menu.size());

		assertTrue(shadowOf(order).clickMenuItem(R.id.check_card));
		// Check card opens GiftCardActivity with type 1; existing card opens it with type 6.
		assertEquals(1, child(order, GiftCardActivity.class).getIntent().getIntExtra("type", 0));
		assertTrue(shadowOf(order).clickMenuItem(R.id.existing_card));
		assertEquals(6, child(order, GiftCardActivity.class).getIntent().getIntExtra("type", 0));
		assertTrue(shadowOf(order).clickMenuItem(R.id.details));
		child(order, Billing_Details.class);

		giftCard(order, R.id.new_card, "6019123456781234", "25.00");
		assertTrue(Screens.visibleTexts(order).contains("Gift Card 6019123456781234"));
		// The 20.00 lamp plus the 25.00 gift card sold makes 45.00 due.
		assertEquals("$45.00", due(order));

		click(card(pay(order), VISA, "1230"), R.id.but_trans_right);
		assertEquals(OrderType.PAID, stored(order).getOrderType());
		// The card's balance is set at the gateway after the charge, so it is awaited.
		assertTrue(Screens.await(() -> new BigDecimal("25.00").equals(gateway.merchant().giftCardBalance("6019123456781234"))));
	}

	@Test
	public void aGiftCardRefusedAfterTheChargeIsListedRetriedAndTheChargeStillGoesOn() throws Exception {
		OrderActivity order = lampOrderForGiftCards();
		assertTrue(order.onCreateOptionsMenu(new RoboMenu(order)));
		giftCard(order, R.id.existing_card, "6019123456781234", "10.00"); // value added to a card never activated
		Activity options = pay(order);
		click(options, R.id.but_pay_credit);
		Activity card = child(options, QuickPay_Card.class);
		type(card, R.id.edit_cardnum, VISA);
		type(card, R.id.edit_exp, "1230");
		click(card, R.id.mybutton);
		Activity process = child(card, ProcessScreen.class);
		// The dialog with a component list appears after the card charge, listing the gift cards
		// that were refused.
		assertTrue(Screens.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.component_list) != null));
		Dialog failed = ShadowDialog.getLatestDialog();
		ListView cards = failed.findViewById(R.id.component_list);
		// Each entry gives the card's last four digits and the amount it was to load.
		assertEquals("Last 4: 1234\n - Amount: $10.00", cards.getAdapter().getItem(0));
		cards.performItemClick(cards, 0, 0);
		clickDialog(DialogInterface.BUTTON_POSITIVE); // Retry: still refused, and it says so
		// The retry is refused again, with code (10040) in the message.
		assertTrue(Screens.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("(10040)")));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		failed.findViewById(R.id.positive_button).performClick(); // OK: the approved charge goes on to its result
		assertTrue(Screens.await(process::isFinishing));
		// RESULT_OK shows the approved charge stands despite the refused gift card.
		assertEquals(Activity.RESULT_OK, shadowOf(process).getResultCode());
		back(process, card);
		child(card, TransactionResult.class);
	}

	// ---- rules the jobs rest on ----

	@Test
	public void ageCheckTakesTheHighestMinimumAndListsWhatTheBirthDateDoesNotAllowAlsoOnAHeldOrder() throws Exception {
		product("Shop", "Beer", "6.00", false, 18, "");
		product("Shop", "Wine", "12.00", false, 21, "");
		db().updateSetting("nextOrder", "900");
		OrderActivity order = orderOf("Beer", "Wine");
		order.onBackPressed();
		clickDialog(DialogInterface.BUTTON_NEUTRAL); // held, then reopened from the list
		Order_List open = orders(R.id.but_open_order);
		tapOrder(open, "900", false);
		order = (OrderActivity) child(open, OrderActivity.class);

		ageCheck(order, 19); // 19: old enough for the beer, not the wine
		Dialog underAge = ShadowDialog.getLatestDialog();
		assertTrue(underAge instanceof CustomUnderAgeListDialog && underAge.isShowing());
		ListAdapter listed = ((ListView) underAge.findViewById(R.id.devices)).getAdapter();
		assertEquals(1, listed.getCount());
		assertEquals("Wine", listed.getItem(0));
		// No screen was started, so payment does not go on while an item is refused.
		assertNull(shadowOf(order).getNextStartedActivity());

		ageCheck(order, 21);
		assertEquals("Age Verification Successful", ShadowToast.getTextOfLatestToast());
		child(order, Payment_Options.class);
	}

	@Test
	public void withOnlyChecksEnabledPayOpensTheCheckScreen() throws Exception {
		product("Shop", "Lamp", "20.00", false, 0, "");
		product("Shop", "Salt & Pepper", "3.00", false, 0, "");
		// With card, cash and split turned off, the check is the only method left, so Pay goes
		// straight to Check_Activity.
		db().updateSetting("orderEnableCC", "false");
		db().updateSetting("orderEnableCash", "false");
		db().updateSetting("orderEnableSplit", "false");
		OrderActivity order = orderOf("Lamp", "Salt & Pepper");
		click(order, R.id.mybutton);
		Activity check = child(order, Check_Activity.class);
		type(check, R.id.edit_check_num, "1042");
		check.findViewById(R.id.edit_notes).requestFocus();
		click(check, R.id.but_check_next);
		done(child(check, Order_Result.class), R.id.but_trans_done);
		assertEquals(OrderType.PAID, stored(order).getOrderType());
		assertEquals("1042", txns("external:check:sale").get(0).details.get("CheckNum"));
		// Line items are counted from 0, so item 1 is the second product, whose name keeps its
		// ampersand.
		assertEquals("Salt & Pepper", txns("external:check:sale").get(0).lineItems.get(1).get("name"));
	}

	@Test
	public void customersStoredCardPaysTheOrderAndADeclinedOneRecordsNothing() throws Exception {
		product("Shop", "Lamp", "20.00", false, 0, "");
		Customer c = new Customer() { // a customer with an expired and a current card on the gateway
			@Override
			public String getXml() {
				// Appends two stored payment methods to the customer's XML, the first expiring
				// 0120 and the second 1230; the loop below taps them by child position 0 and 1.
				return super.getXml() + "<PaymentMethods>"
						+ "<PaymentMethod><MethodName>Old</MethodName><CardNumber>" + VISA + "</CardNumber><CardExpiration>0120</CardExpiration></PaymentMethod>"
						+ "<PaymentMethod><MethodName>New</MethodName><CardNumber>" + VISA + "</CardNumber><CardExpiration>1230</CardExpiration></PaymentMethod>"
						+ "</PaymentMethods>";
			}
		};
		c.setFirstName("Ben");
		c.setLastName("Cole");
		Hashtable<String, Object> ht = new Hashtable<String, Object>();
		ht.put("token", new SoapSecurityToken(db().getSetting("sourceKey"), db().getSetting("sourcePin")));
		ht.put("customer", c);
		assertTrue(new SoapService(app).addCustomer(ht) > 0);
		OrderActivity order = orderOf("Lamp");
		click(order, R.id.but_order_customer);
		Activity customers = child(order, CustomerActivity.class);
		tapRow(pullList(customers), "Ben Cole");
		back(customers, order);

		// Pays with method 0, the expired card, then method 1; only the second payment goes
		// through.
		for (int method = 0; method < 2; method++) {
			Activity options = pay(order);
			click(options, R.id.but_pay_cust);
			Activity methods = child(options, PaymentCustomer_Activity.class);
			((ViewGroup) methods.findViewById(R.id.payments_container)).getChildAt(method).performClick();
			processed(methods);
			if (method == 0) { // expired: declined, nothing recorded, the order as it was
				assertEquals("Expired Card", txns("cc:sale").get(0).error);
				assertEquals(0, db().getOrderPayments(stored(order).getOrderId()).size());
				assertEquals(OrderType.OPEN, stored(order).getOrderType());
				assertEquals("$20.00", due(order));
			}
		}
		assertEquals(OrderType.PAID, stored(order).getOrderType());
		// The declined attempt left no payment record, so the paid order has exactly one.
		assertEquals(1, db().getOrderPayments(stored(order).getOrderId()).size());
	}

	@Test
	public void editingAOneTimeItemChargesItsPriceTimesTheNewQuantity() throws Exception {
		OrderActivity order = newOrder();
		addOneTime(order, "Gift wrap", "3.00", "1");
		editQuantity(order, "Gift wrap", "4");
		assertEquals("$12.00", due(order));
		// CurrencyAmount holds cents: 3.00 times 4 is 12.00, or 1200.
		assertEquals(1200, new CurrencyAmount(db().getOrderLines(stored(order).getOrderId()).get(0).getTotalAmount()).getAmount());
	}
}
