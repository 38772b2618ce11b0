/*
 * Drives the Customers tab end to end under Robolectric against a gateway server that each test
 * starts and stops itself. Tests open screens from the tab host's intents through Screens, tap
 * views, and hand started-for-result screens' results back by hand. They then check the merchant's
 * records at the gateway and the local DBWrapper. setUp clears the support library's
 * LocalBroadcastManager singleton before signing in, so receivers registered in earlier tests are
 * gone. Helpers add customers at the gateway over SoapService with the stored source key and pin,
 * open the tab and wait for its download, and count list rows without the pull-to-refresh header.
 */
package com.talvilin.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talvilin.gateway.GatewayServer;
import com.talvilin.gateway.Merchant;
import com.talvilin.library.classes.CurrencyAmount;
import com.talvilin.library.classes.PullToRefreshListView;
import com.talvilin.library.classes.SoapSecurityToken;
import com.talvilin.library.db.DBWrapper;
import com.talvilin.library.soap.SoapProduct;
import com.talvilin.library.soap.SoapService;
import com.talvilin.library.struct.Customer;
import com.talvilin.library.struct.PaymentMethod;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.function.Consumer;

/** The Customers tab: download, view, add, edit, delete and charge customers, and the background sync. */
@RunWith(RobolectricTestRunner.class)
public class CustomersTest {

	/**
	 * Recreated before each test with its own merchant data, which starts with one customer, 1001.
	 * Some tests stop it midway so later calls from the app fail.
	 */
	private GatewayServer gateway;
	/**
	 * The signed-in tab host; its tab specs supply the intents that open the Customers, Settings
	 * and Products activities directly.
	 */
	private TabAct tabs;
	private AppSettings app;
	/**
	 * The same database the screens read and write, so tests can seed payment methods and settings
	 * and check stored customers.
	 */
	private DBWrapper db;

	@Before
	public void setUp() throws Exception {
		// A fresh app process has a fresh LocalBroadcastManager; the support library keeps it in a
		// static field, which would otherwise carry earlier tests' screens into this one.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// The field is static, so the receiver argument is null; clearing it makes the next
		// getInstance call build a new manager with no receivers.
		instance.set(null, null);
		// Started before signing in, because signing in has to reach this gateway.
		gateway = GatewayServer.start(0);
		tabs = Screens.signedIn(gateway);
		app = (AppSettings) tabs.getApplication();
		db = app.getDBWrapper();
	}

	@After
	public void tearDown() {
		gateway.stop();
		// Cleared after each test so the next test's gateway address is the only one in effect.
		System.clearProperty("gateway.url");
	}

	// ---- helpers ----

	private Hashtable<String, Object> args() {
		Hashtable<String, Object> h = new Hashtable<>();
		// Every SOAP call here carries a token built from the source key and pin read from the
		// database settings.
		h.put("token", new SoapSecurityToken(db.getSetting("sourceKey"), db.getSetting("sourcePin")));
		return h;
	}

	/** Another till adds a customer at the gateway. */
	private void addAtGateway(String first, String phone, String custId) {
		Customer c = new Customer();
		c.setFirstName(first);
		c.setLastName("Test");
		c.setPhone(phone);
		c.setCustId(custId);
		Hashtable<String, Object> h = args();
		h.put("customer", c);
		// A refused add fails the test here rather than at a later row count.
		assertTrue(new SoapService(app).addCustomer(h) > 0);
	}

	/**
	 * Matches on the FirstName billing field and returns the first hit, or null when none; the
	 * delete tests use the null to prove the gateway record is gone.
	 */
	private Merchant.Customer atGateway(String first) {
		for (Merchant.Customer c : gateway.merchant().customers())
			if (first.equals(c.billing.get("FirstName")))
				return c;
		return null;
	}

	/** Opens the Customers tab and waits for its download. */
	private Activity customersTab() throws Exception {
		// Opens the tab's activity from the intent its tab spec holds, as the tab host would.
		Activity list = Screens.open(shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag("customers")).getContentAsIntent());
		// The download counts as finished once list_progress is no longer visible; assertTrue
		// fails if Screens.await gives up first.
		assertTrue(Screens.await(() -> list.findViewById(R.id.list_progress).getVisibility() != View.VISIBLE));
		return list;
	}

	/**
	 * Counts and clicks go to the ListView inside the pull-to-refresh wrapper.
	 */
	private static ListView rows(Activity list) {
		return ((PullToRefreshListView) list.findViewById(R.id.ptr_list)).getRefreshableView();
	}

	/** Rows shown, without the pull-to-refresh header. */
	private static int shown(Activity list) {
		// The header is position 0: with 61 customers getCount is 62, so this returns 61.
		return rows(list).getCount() - 1;
	}

	private Activity details(Activity list, int row) throws Exception {
		// Row numbers count the header as 0, so row 1 is the first customer; Screens.follow opens
		// whatever activity the click started.
		rows(list).performItemClick(null, row, 0);
		return Screens.follow(list);
	}

	/** Opens the screen the caller started for a result, lets the user act on it and hands its result back. */
	private Activity forResult(Activity caller, Consumer<Activity> act) throws Exception {
		// Takes the caller's next started intent, so this must run right after the action that
		// started the screen.
		Intent request = shadowOf(caller).getNextStartedActivity();
		Activity child = Screens.open(request);
		act.accept(child);
		// Only a finished child has a final result code and intent to hand back; idling the main
		// looper then lets the caller's onActivityResult work run before the test goes on.
		assertTrue(Screens.await(child::isFinishing));
		shadowOf(caller).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		ShadowLooper.idleMainLooper();
		return child;
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/**
	 * Appends digit by digit, as keystrokes arrive; in the add-customer test four wrong digits
	 * leave the screen open and the next four are checked afresh.
	 */
	private static void typePin(Activity pin, String digits) {
		EditText input = pin.findViewById(R.id.pin_input);
		for (char c : digits.toCharArray())
			input.append(String.valueOf(c));
	}

	/**
	 * Turns on the manager PIN, sets it to 4321 and flags the named action as restricted; the PIN
	 * screens here are answered with those digits.
	 */
	private void restrictWithManagerPin(String action) {
		db.updateSetting("enableManagerPin", "true");
		db.updateSetting("managerPin", "4321");
		db.updateSetting(action, "true");
	}

	private static void confirm() {
		// Fails if no alert has been shown; after the click, idling the looper runs the handler's
		// posted work.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static boolean idle(Activity details) {
		// A details screen counts as idle once myprogress is hidden, which each gateway save is
		// awaited by.
		return details.findViewById(R.id.myprogress).getVisibility() != View.VISIBLE;
	}

	// ---- jobs ----

	@Test
	public void tabDownloadsEveryPageWithPaymentMethodsFiltersRefreshesAndSaysWhenItFails() throws Exception {
		// Sixty customers plus the starting one makes 61 rows to download. For example, i = 7
		// gives phone 555-0107 and id k-7.
		for (int i = 1; i <= 60; i++)
			addAtGateway("Cust" + i, String.format("555-01%02d", i), "k-" + i);
		Activity list = customersTab();

		assertEquals(61, shown(list));
		assertEquals(61, db.getNumberOfCustomers());
		// Customer 1001's stored card comes back masked to its last four digits.
		PaymentMethod card = db.getPaymentMethods("1001").get(0);
		assertEquals("cc", card.getMethodType());
		assertEquals("xxxxxxxxxxxx1111", card.getCardNumber());

		// The default filter searches names, so "ruiz" leaves only Ana Ruiz; switched to phone,
		// the same text matches nothing.
		type(list, R.id.customer_list_filter, "ruiz");
		assertTrue(Screens.await(() -> shown(list) == 1));
		((RadioButton) list.findViewById(R.id.filter_phone)).setChecked(true);
		assertTrue(Screens.await(() -> shown(list) == 0));
		// 555-0107 is Cust7's phone.
		type(list, R.id.customer_list_filter, "555-0107");
		assertTrue(Screens.await(() -> shown(list) == 1));
		((RadioButton) list.findViewById(R.id.filter_customerId)).setChecked(true);
		type(list, R.id.customer_list_filter, "k-6");
		assertTrue(Screens.await(() -> shown(list) == 2)); // k-6 and k-60
		// An empty filter brings back all 61 rows.
		type(list, R.id.customer_list_filter, "");
		assertTrue(Screens.await(() -> shown(list) == 61));

		// pull to refresh (a tap on the header) picks up a customer added elsewhere
		addAtGateway("Late", "555-0199", "k-99");
		((HeaderViewListAdapter) rows(list).getAdapter()).getView(0, null, rows(list)).performClick();
		// The row count and the stored count both reach 62 only after a fresh download from the
		// gateway.
		assertTrue(Screens.await(() -> shown(list) == 62));
		assertEquals(62, db.getNumberOfCustomers());

		// With the gateway stopped, a newly opened tab's download fails and the empty view shows
		// the network error text.
		gateway.stop();
		Activity offline = customersTab();
		TextView empty = offline.findViewById(R.id.empty_list);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(list.getString(R.string.error_networkConnectionFail), empty.getText().toString());
	}

	@Test
	public void detailsShowTheFieldsBillingAddressStoredCardsAndInvoiceRows() throws Exception {
		Activity list = customersTab();
		// Added only locally after the download, so the details screen must read payment methods
		// from the database; the card plus this invoice make two children in payments_container.
		PaymentMethod invoice = new PaymentMethod();
		invoice.setCustomerRefNum("1001");
		invoice.setMethodType("invoice");
		invoice.setMethodId("9");
		invoice.setMethodName("Monthly invoice");
		db.createPaymentMethod(invoice);

		// Row 1 is Ana Ruiz, customer 1001.
		Activity details = details(list, 1);
		String texts = Screens.visibleTexts(details);
		for (String s : new String[] {"Ana Ruiz", "C-1001", "ana.ruiz@example.com", "1 Main St", "Springfield, CA 90210",
				"Visa", "xxxxxxxxxxxx1111", "Monthly invoice", details.getString(R.string.button_edit)})
			assertTrue(s + " in\n" + texts, texts.contains(s));
		assertEquals(2, ((LinearLayout) details.findViewById(R.id.payments_container)).getChildCount());
	}

	@Test
	public void addCustomerBehindTheManagerPinNeedsANameAndKeepsTheGatewayNumber() throws Exception {
		restrictWithManagerPin("restrictAddCustomer");
		Activity list = customersTab();
		// With restrictAddCustomer on, the add button asks for the manager PIN before the details
		// screen.
		list.findViewById(R.id.btn_top_right).performClick();
		forResult(list, pin -> {
			typePin(pin, "1111");
			assertFalse(pin.isFinishing());
			typePin(pin, "4321");
		});
		Activity details = Screens.follow(list);
		assertEquals(CustomerDetails.class, details.getClass());

		details.findViewById(R.id.mybutton).performClick(); // Save with no name or company
		assertEquals("Customer Name or Company is required.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Still only the starting customer: the refused save sent nothing to the gateway.
		assertEquals(1, gateway.merchant().customers().size());

		// The name row opens a two-field editor: edit_text_1 takes the first name, edit_text_2 the
		// last.
		details.findViewById(R.id.row_name).performClick();
		forResult(details, field -> {
			type(field, R.id.edit_text_1, "Bo");
			type(field, R.id.edit_text_2, "Lee");
			field.findViewById(R.id.mybutton).performClick();
		});
		// Saving the name sends the add to the gateway; the test waits for the progress view to
		// hide.
		assertTrue(Screens.await(() -> idle(details)));
		Merchant.Customer added = atGateway("Bo");
		assertNotNull(added);
		assertEquals("Lee", added.billing.get("LastName"));
		// The customer is stored locally under the custNum the gateway assigned.
		Customer stored = db.getCustomer(Integer.toString(added.custNum));
		assertEquals("Bo", stored.getFirstName());
		assertEquals("Lee", stored.getLastName());
	}

	@Test
	public void editedFieldsAndAddressAreSavedAtTheGatewayAndLocally() throws Exception {
		Activity details = details(customersTab(), 1);
		// The first press puts the screen into editing, and the same button then reads Save.
		details.findViewById(R.id.mybutton).performClick();
		assertEquals(details.getString(R.string.button_save), ((TextView) details.findViewById(R.id.mybutton)).getText().toString());

		details.findViewById(R.id.row_email).performClick();
		forResult(details, field -> {
			EditText email = field.findViewById(R.id.edit_text_1);
			// Only the input class is compared, so flags such as an email variation may be set.
			assertEquals(InputType.TYPE_CLASS_TEXT, email.getInputType() & InputType.TYPE_MASK_CLASS);
			assertEquals(View.GONE, field.findViewById(R.id.edit_text_2).getVisibility());
			email.setText("ana@new.example");
			field.findViewById(R.id.mybutton).performClick();
		});
		assertTrue(Screens.await(() -> idle(details)));

		details.findViewById(R.id.row_phone).performClick();
		forResult(details, field -> {
			EditText phone = field.findViewById(R.id.edit_text_1);
			// Typed one digit at a time so the phone formatting runs on each change: eleven digits
			// become 555-123-4567 with the eleventh as extension x8.
			for (char c : "55512345678".toCharArray())
				phone.append(String.valueOf(c));
			assertEquals("555-123-4567 x8", phone.getText().toString());
			field.onBackPressed(); // back keeps the edit too
		});
		assertTrue(Screens.await(() -> idle(details)));

		details.findViewById(R.id.customer_billing).performClick();
		forResult(details, address -> {
			type(address, R.id.edit_street, "9 Oak Ave");
			type(address, R.id.edit_city, "Shelbyville");
			address.findViewById(R.id.mybutton).performClick();
		});
		assertTrue(Screens.await(() -> idle(details)));

		Merchant.Customer ana = atGateway("Ana");
		assertEquals("ana@new.example", ana.billing.get("Email"));
		assertEquals("555-123-4567 x8", ana.billing.get("Phone"));
		assertEquals("9 Oak Ave", ana.billing.get("Street"));
		assertEquals("Shelbyville", ana.billing.get("City"));
		Customer stored = db.getCustomer("1001");
		assertEquals("ana@new.example", stored.getEmail());
		assertEquals("555-123-4567 x8", stored.getPhone());
		assertEquals("Shelbyville", stored.getCity());
		// City, state and zip are shown together; state and zip are unchanged from before the
		// edit.
		assertTrue(Screens.visibleTexts(details).contains("Shelbyville, CA 90210"));
	}

	@Test
	public void deleteFromTheListAndFromDetailsBehindThePin() throws Exception {
		// Two customers in all, Ana and Cal.
		addAtGateway("Cal", "555-0101", "k-1");
		Activity list = customersTab();
		assertEquals(2, shown(list));

		// list long-press (rows by first name: Cal is row 2)
		ListView lv = rows(list);
		// Calls the long-click listener directly; position 2 counts the header as 0.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 2, 0);
		// The confirmation names the customer by first and last name.
		assertEquals(list.getString(R.string.warn_customerDeleteFromList, "Cal", "Test"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm();
		assertTrue(Screens.await(() -> shown(list) == 1));
		assertNull(atGateway("Cal"));
		assertEquals(1, db.getNumberOfCustomers());

		// details screen, with deleting restricted to the manager
		restrictWithManagerPin("restrictDeleteCustomer");
		// Only Ana is left, at row 1.
		Activity details = details(list, 1);
		// With deleting restricted, the PIN screen is asked for after the confirmation.
		details.findViewById(R.id.customer_delete).performClick();
		confirm();
		forResult(details, pin -> typePin(pin, "4321"));
		assertTrue(Screens.await(details::isFinishing));
		assertTrue(gateway.merchant().customers().isEmpty());
		assertNull(db.getCustomer("1001"));
		// Deleting also removes her stored payment methods from the database.
		assertTrue(db.getPaymentMethods("1001").isEmpty());
	}

	@Test
	public void refusedCallsShowTheirErrorsKeepTheStoredRowsAndBackOffersToSave() throws Exception {
		Activity list = customersTab();
		// Stopped after the download, so the list has rows but every later call fails.
		gateway.stop();

		ListView lv = rows(list);
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 0);
		confirm();
		// The delete's progress dialog shows the error in label_progress, and the stored row
		// remains.
		TextView status = ShadowDialog.getLatestDialog().findViewById(R.id.label_progress);
		assertTrue(Screens.await(() -> status.getText().toString().equals(list.getString(R.string.error_customerDelete))));
		assertEquals(1, db.getNumberOfCustomers());

		Activity details = details(list, 1);
		details.findViewById(R.id.mybutton).performClick();
		details.findViewById(R.id.row_company).performClick();
		forResult(details, field -> {
			type(field, R.id.edit_text_1, "Acme");
			field.findViewById(R.id.mybutton).performClick();
		});
		assertTrue(Screens.await(() -> idle(details)));
		assertEquals(details.getString(R.string.error_customerUpdate),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The failed update leaves the stored company as the empty string.
		assertEquals("", db.getCustomer("1001").getCompany());

		// Back with an unsaved change prompts to save; the negative button leaves without saving
		// and the screen finishes.
		details.onBackPressed();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(details.getString(R.string.text_customerSavePrompt), shadowOf(prompt).getMessage().toString());
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(details.isFinishing());
	}

	@Test
	public void chargingAStoredCardRunsACustomerTransactionThroughToTheResult() throws Exception {
		Activity details = details(customersTab(), 1);
		((LinearLayout) details.findViewById(R.id.payments_container)).getChildAt(0).performClick();
		// Tapping the stored card opens the amount screen with the customer's number as the
		// custnum extra.
		Activity amount = Screens.follow(details);
		assertEquals(QuickPay_Amount.class, amount.getClass());
		assertEquals("1001", amount.getIntent().getStringExtra("custnum"));

		type(amount, R.id.edit_subtotal, "12.50");
		amount.findViewById(R.id.mybutton).performClick();
		Activity saved = Screens.follow(amount);
		saved.findViewById(R.id.mybutton).performClick();
		forResult(saved, process -> { }); // ProcessScreen sends it and returns the reply
		// Once the processing result is handed back, the saved-card screen moves on to the result
		// screen.
		Activity result = Screens.follow(saved);
		assertEquals(TransactionResult.class, result.getClass());
		assertTrue(Screens.visibleTexts(result).contains("Transaction Approved"));

		Merchant.Txn t = gateway.merchant().transactions().get(0);
		assertEquals(1001, t.custNum);
		assertEquals("cc:sale", t.command);
		assertEquals("12.50", t.amount.toPlainString());
		assertEquals("Approved", t.result);
		// The gateway records the full card number, while the device holds only the masked one.
		assertEquals("4111111111111111", t.cardNumber);
	}

	@Test
	public void autoSyncStartsWithTheTabsDownloadsCustomersAndProductsAndRefreshesTheList() throws Exception {
		Activity settings = Screens.open(shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag("settings")).getContentAsIntent());
		ListView menu = settings.findViewById(R.id.settings_list);
		// Position 0 is the general settings screen, where auto sync is switched on.
		menu.performItemClick(null, 0, 0);
		Activity general = Screens.follow(settings);
		general.findViewById(R.id.general_toggle_autosync).performClick();
		assertTrue(((ToggleButton) general.findViewById(R.id.general_toggle_autosync)).isChecked());

		Activity list = customersTab();
		// Before any sync, only the starting customer is listed.
		assertEquals(1, shown(list));
		Activity products = Screens.open(shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag("products")).getContentAsIntent());
		type(products, R.id.product_list_filter, "cof"); // a search open in the Products tab
		// The customer and product are added at the gateway after the tab has loaded, so only a
		// sync can bring them in.
		addAtGateway("Dee", "555-0102", "k-2");
		SoapProduct product = new SoapProduct();
		product.setName("Coffee");
		product.setPrice(new CurrencyAmount("2.50"));
		product.setWeight(new CurrencyAmount("0.00"));
		product.setShipWeight(new CurrencyAmount("0.00"));
		product.setWholesalePrice(new CurrencyAmount("0.00"));
		product.setListPrice(new CurrencyAmount("0.00"));
		Hashtable<String, Object> h = args();
		h.put("product", product);
		assertTrue(new SoapService(app).addProduct(h) > 0);

		Activity next = Screens.launch(); // the app opened again
		assertEquals(TabAct.class, next.getClass());
		// Robolectric records started services without running them, so the test builds
		// GatewaySyncService and runs one command itself.
		Intent sync = shadowOf(app).getNextStartedService();
		assertNotNull(sync);
		assertEquals(GatewaySyncService.class.getName(), sync.getComponent().getClassName());
		Robolectric.buildIntentService(GatewaySyncService.class, sync).create().startCommand(0, 1);

		assertTrue(Screens.await(() -> shown(list) == 2)); // the lists reload on the service's broadcast
		assertEquals(2, db.getNumberOfCustomers());
		// The product arrives as well, with a search still open in the Products tab.
		assertTrue(Screens.await(() -> db.getNumberOfProducts() == 1));
	}
}
