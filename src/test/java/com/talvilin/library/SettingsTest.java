/*
 * Exercises the Settings tab against a signed-in app. setUp starts a GatewayServer and signs in,
 * and each test opens the settings menu or another tab from its TabHost spec, drives the views,
 * and checks what the screens wrote to the app database. Screens that the code under test starts
 * are launched with next(), and answer() hands their results back only after the child has
 * finished. Several tests then open the screens that read those settings, such as the Products and
 * Terminal tabs, the launcher, the printer and the transaction details, to show that the stored
 * names are the ones those screens act on.
 */
package com.talvilin.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talvilin.gateway.GatewayServer;
import com.talvilin.gateway.Merchant;
import com.talvilin.library.classes.PullToRefreshListView;
import com.talvilin.library.device.DeviceWrapper;
import com.talvilin.library.device.Printer;
import com.talvilin.library.enums.Printers;
import com.talvilin.library.enums.Swipers;
import com.talvilin.library.soap.SoapCustomFields;
import com.talvilin.library.struct.Transaction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.LinkedHashSet;
import java.util.Set;

/** The Settings tab: its menu and every settings screen, run from a signed-in app. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private GatewayServer gateway;
	private AppSettings app;
	/**
	 * The tab screen reached in setUp; tab() builds its hosted screens from their specs.
	 */
	private TabAct tabs;

	@Before
	public void setUp() throws Exception {
		gateway = GatewayServer.start(0);
		tabs = Screens.signedIn(gateway);
		app = (AppSettings) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		gateway.stop();
		// signedIn set this property to the server's URL; clearing it keeps the next test from
		// reaching a stopped server.
		System.clearProperty("gateway.url");
	}

	/** A tab's screen, opened as TabAct hosts it. */
	private Activity tab(String tag) throws Exception {
		// Each call builds a new activity from the spec's content intent, so it reads the settings
		// as they are at that moment.
		return Screens.open(shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag(tag)).getContentAsIntent());
	}

	/** Taps a row of the settings menu and returns the screen it starts (not yet opened). */
	private static Intent tapRow(Activity settings, int row) {
		// The started intent is returned without being launched, and it is null when the row
		// starts nothing.
		shadowOf((ListView) settings.findViewById(R.id.settings_list)).performItemClick(row);
		return shadowOf(settings).getNextStartedActivity();
	}

	/** Opens the screen this one started last. */
	private static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails with a message instead of letting Screens.open throw a NullPointerException.
		assertNotNull("a screen opens", intent);
		return Screens.open(intent);
	}

	/** Hands the result of a finished screen back to the screen that started it. */
	private static void answer(Activity from, Activity child) {
		// A result is only delivered once the child has finished, so a screen that stayed open
		// fails here instead.
		assertTrue(child.isFinishing());
		shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		// Idling runs the parent's result handler, and anything it posts, before the caller
		// checks.
		ShadowLooper.idleMainLooper();
	}

	private static void typePin(Activity pin, String digits) {
		((EditText) pin.findViewById(R.id.pin_input)).setText(digits);
	}

	/** Chooses the item that starts with this text in the list dialog on screen. */
	private static void pick(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = dialog.getListView();
		// Items are matched by prefix, so a label matches a row that has more text after it; the
		// first match wins.
		for (int i = 0; i < items.getCount(); i++)
			if (items.getItemAtPosition(i).toString().startsWith(text)) {
				shadowOf(dialog).clickOnItem(i);
				ShadowLooper.idleMainLooper();
				return;
			}
		// Reached only when no item in the list started with the text.
		fail("no choice " + text);
	}

	/** A Bluetooth device paired with the phone. */
	private static void pair(String name, String address) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The current bonded set is copied and extended so that earlier pairings stay, and the
		// LinkedHashSet keeps them in pairing order.
		Set<BluetoothDevice> bonded = new LinkedHashSet<>(adapter.getBondedDevices());
		bonded.add(device);
		shadowOf(adapter).setBondedDevices(bonded);
	}

	@Test
	public void menuOpensEveryScreenAndTheManagerPinGuardsTheRestrictedOnes() throws Exception {
		Activity settings = tab("settings");
		String texts = Screens.visibleTexts(settings);
		Class<?>[] screens = { Settings_General.class, QuickPay_Settings.class, Settings_Orders.class,
				Receipts_Settings.class, SettingsRestrictions.class, About_Settings.class, Legal_Settings.class };
		String[] labels = { "General", "Quick payment", "Orders", "Receipts", "Require PIN", "About", "Legal" };
		// Rows 0 to 6 match the labels and screen classes index for index. With no manager PIN
		// yet, none of the screens starts a PIN screen.
		for (int i = 0; i < screens.length; i++) {
			assertTrue(labels[i], texts.contains(labels[i]));
			Intent intent = tapRow(settings, i);
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			Activity screen = Screens.open(intent);
			assertFalse(labels[i], screen.isFinishing());
			assertNull(labels[i] + " asks for no PIN", shadowOf(screen).getNextStartedActivity());
		}

		// with a manager PIN: Require PIN asks for it first, and only the right one opens the screen
		app.getDBWrapper().updateSetting("managerPin", "4321");
		app.getDBWrapper().updateSetting("enableManagerPin", "true");
		// Row 4 is Require PIN.
		shadowOf((ListView) settings.findViewById(R.id.settings_list)).performItemClick(4);
		Activity pin = next(settings);
		assertEquals(Pin_Activity.class, pin.getClass());
		// A wrong PIN leaves the screen open. The right one finishes it, and its result makes the
		// menu start SettingsRestrictions.
		typePin(pin, "1111");
		assertFalse(pin.isFinishing());
		typePin(pin, "4321");
		answer(settings, pin);
		assertEquals(SettingsRestrictions.class, next(settings).getClass());

		// the restricted screens ask for it themselves; backing out of the PIN screen closes them
		for (int row : new int[] { 1, 2, 3 }) {
			// Rows 1 to 3 open their own screens first, and those screens then start the PIN
			// screen with type MANAGER_PIN.
			Activity screen = Screens.open(tapRow(settings, row));
			pin = next(screen);
			assertEquals(Pin_Activity.MANAGER_PIN, pin.getIntent().getIntExtra("type", -1));
			// Backing out sends back a result that makes the restricted screen finish.
			pin.onBackPressed();
			answer(screen, pin);
			assertTrue(screen.isFinishing());
		}
	}

	@Test
	public void generalSettingsChooseTheDevicesAndSetTheLockThePinsAndTheOptions() throws Exception {
		// Granted before the screen opens so that it can list the paired devices.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		pair("MP200-0042", "00:11:22:33:44:55");
		pair("WSP-R240", "00:11:22:33:44:66");
		Activity general = Screens.open(tapRow(tab("settings"), 0));

		// card reader and printer from the paired devices, stored as DeviceWrapper and Printer read them
		general.findViewById(R.id.general_reader_row).performClick();
		// The first pick chooses the kind of reader and the second chooses the paired device by
		// name. The device's address and name are then saved on the app.
		pick("Bluetooth card reader");
		pick("MP200-0042");
		assertEquals("00:11:22:33:44:55", app.getSwiperAddress());
		assertEquals("MP200-0042", app.getSwiperName());
		// DeviceWrapper works the reader kind out from the saved reader and gets the kind asserted
		// here.
		assertEquals(Swipers.CASTLES, DeviceWrapper.getInstance(general, new Handler()).determineSwiper());
		general.findViewById(R.id.general_printer_row).performClick();
		pick("Bluetooth printer");
		pick("WSP-R240");
		assertEquals("00:11:22:33:44:66", app.getPrinterAddress());
		// Printer maps the saved printer name to the kind asserted here.
		assertEquals(Printers.WOOSIM, new Printer(app, general).determinePrinter(app.getPrinterName()));
		assertTrue(Screens.visibleTexts(general).contains("WSP-R240"));
		general.findViewById(R.id.general_printer_row).performClick();
		// Choosing a network printer asks for its address in a CustomIPDialog, which is dismissed
		// here without one.
		pick("Network printer");
		assertTrue(ShadowDialog.getLatestDialog() instanceof CustomIPDialog);
		ShadowDialog.getLatestDialog().dismiss();

		// auto-lock asks for an app PIN when there is none; the PIN screen sets it (new, confirm)
		Spinner lock = (Spinner) general.findViewById(R.id.general_autolock);
		// Position 1 stores 1 Minute. Because there is no app PIN yet, the screen starts the PIN
		// screen with status NEW.
		lock.setSelection(1);
		ShadowLooper.idleMainLooper();
		assertEquals("1 Minute", app.getDBWrapper().getSetting("autoLock"));
		Activity pin = next(general);
		assertEquals(Pin_Activity.NEW, pin.getIntent().getIntExtra("status", -1));
		// Each setText counts as one whole entry: the first is the new PIN and the second confirms
		// it.
		typePin(pin, "1234");
		typePin(pin, "1234");
		answer(general, pin);
		assertEquals("1234", app.getDBWrapper().getSetting("pin"));

		// changing it asks for the current one first
		general.findViewById(R.id.general_pin_row).performClick();
		pin = next(general);
		// 9999 is not the current PIN and is refused. 1234 is accepted, and then 5678 is entered
		// and confirmed.
		typePin(pin, "9999");
		typePin(pin, "1234");
		typePin(pin, "5678");
		typePin(pin, "5678");
		answer(general, pin);
		assertEquals("5678", app.getDBWrapper().getSetting("pin"));

		// the manager PIN switch asks for a manager PIN
		general.findViewById(R.id.general_toggle_manager_pin).performClick();
		// The switch stores enableManagerPin right away and starts a PIN screen of type
		// MANAGER_PIN to set the PIN.
		assertEquals("true", app.getDBWrapper().getSetting("enableManagerPin"));
		pin = next(general);
		assertEquals(Pin_Activity.MANAGER_PIN, pin.getIntent().getIntExtra("type", -1));
		typePin(pin, "4321");
		typePin(pin, "4321");
		answer(general, pin);
		assertEquals("4321", app.getDBWrapper().getSetting("managerPin"));

		// the option switches
		int[] toggles = { R.id.general_toggle_location, R.id.general_toggle_barcode, R.id.general_toggle_autosync,
				R.id.general_toggle_emv, R.id.general_toggle_debitmsr, R.id.general_toggle_contactless };
		// Six switches write seven keys, because location sets both enablegps and geoTag and also
		// starts a permission request.
		for (int id : toggles)
			general.findViewById(id).performClick();
		assertEquals("location is asked for", PackageManager.ACTION_REQUEST_PERMISSIONS,
				shadowOf(general).getNextStartedActivity().getAction());
		for (String key : new String[] { "enablegps", "geoTag", "enableBarcode", "enableAutoSync", "emv", "debitmsr", "contactless" })
			assertEquals(key, "true", app.getDBWrapper().getSetting(key));

		// no devices
		general.findViewById(R.id.general_reader_row).performClick();
		// Don't use on both rows stores NO_SWIPER and NO_PRINTER and hides the reader-specific
		// section.
		pick("Don't use");
		general.findViewById(R.id.general_printer_row).performClick();
		pick("Don't use");
		assertEquals(AppSettings.NO_SWIPER, app.getSwiperAddress());
		assertEquals(AppSettings.NO_PRINTER, app.getPrinterAddress());
		assertEquals(View.GONE, general.findViewById(R.id.general_mp200_section).getVisibility());

		// a network printer without its address: Printer's alert opens this screen on the printer choice
		app.setPrinterName("SNBC");
		// The name is set on the app and in the database with no address, so printing a receipt
		// raises Printer's alert.
		app.getDBWrapper().updateSetting("printer", "SNBC");
		new Printer(app, general).printMerchantReceipt("sale", new Transaction(), null);
		// The alert's positive button starts Settings_General, which opens with the printer choice
		// dialog already shown.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Activity again = next(general);
		assertEquals(Settings_General.class, again.getClass());
		assertEquals(again.getString(R.string.general_printer),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void orderSettingsSetRatesNumbersTipsPaymentKindsAndCustomFields() throws Exception {
		Activity orders = Screens.open(tapRow(tab("settings"), 2));
		// Digits are typed one key at a time and the screens format them: 8250 is stored as 8.250,
		// 42 as the eight-digit 00000042, and 20001 stays as typed.
		enterRate(orders, R.id.tax_rate, "8250");
		enterRate(orders, R.id.next_order_number, "20001");
		enterRate(orders, R.id.terminal, "42");
		assertEquals("8.250", app.getDBWrapper().getSetting("taxRate"));
		assertEquals("20001", app.getDBWrapper().getSetting("nextOrder"));
		assertEquals("00000042", app.getDBWrapper().getSetting("orderTerminalNumber"));
		// The menu row shows the rate followed by a percent sign.
		assertTrue(Screens.visibleTexts(orders).contains("8.250%"));

		// tip mode through the list dialog; prompting shows the tip rows, whose rate and type are kept
		orders.findViewById(R.id.tip_type_order).performClick();
		pick("Prompt for Tip");
		// Prompting for a tip shows the tip rate bar, so the rate can be set next.
		assertEquals("Prompt for Tip", app.getDBWrapper().getSetting("enableOrderTip"));
		assertEquals(View.VISIBLE, orders.findViewById(R.id.tip_bar).getVisibility());
		enterRate(orders, R.id.tip_rate, "15");
		assertEquals("15", app.getDBWrapper().getSetting("orderTip"));
		// The tip type goes through getDBCenter, not getDBWrapper: position 2 stores $ and
		// position 0 stores Both.
		Spinner tipType = (Spinner) orders.findViewById(R.id.spin_tip_type);
		tipType.setSelection(2);
		ShadowLooper.idleMainLooper();
		assertEquals("$", app.getDBCenter().getSetting("tiptype"));
		tipType.setSelection(0);
		ShadowLooper.idleMainLooper();
		assertEquals("Both", app.getDBCenter().getSetting("tiptype"));

		// the payment kinds: one stays on
		for (int id : new int[] { R.id.toggle_cash, R.id.toggle_check, R.id.toggle_split, R.id.toggle_credit_card })
			orders.findViewById(id).performClick();
		// The kinds are clicked in the order cash, check, split, card. Card is still on and
		// checked at the end, while cash and split are off.
		assertEquals("false", app.getDBWrapper().getSetting("orderEnableCash"));
		assertEquals("false", app.getDBWrapper().getSetting("orderEnableSplit"));
		assertEquals("true", app.getDBWrapper().getSetting("orderEnableCC"));
		assertTrue(((ToggleButton) orders.findViewById(R.id.toggle_credit_card)).isChecked());

		// the signature prompt for orders leaves the quick payments' one as it was
		orders.findViewById(R.id.toggle_signature).performClick();
		// A new QuickPay_Settings instance shows its own signature switch still off.
		Activity quick = Screens.open(new Intent(orders, QuickPay_Settings.class));
		assertFalse(((ToggleButton) quick.findViewById(R.id.toggle_signature)).isChecked());

		// custom fields come from the gateway; a tapped one is kept for the order screens
		orders.findViewById(R.id.custom_fields).performClick();
		Activity fields = next(orders);
		ListView list = ((PullToRefreshListView) fields.findViewById(R.id.ptr_list_custom_fields)).getRefreshableView();
		// The fields arrive from the gateway in the background; the wait ends once at least three
		// rows are listed.
		assertTrue(Screens.await(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 3));
		assertTrue(Screens.visibleTexts(fields).contains("Table"));
		ListAdapter rows = list.getAdapter();
		// The row is found by its field name custom2 and clicked through the adapter's view for
		// it.
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) instanceof SoapCustomFields && "custom2".equals(((SoapCustomFields) rows.getItem(i)).getField()))
				rows.getView(i, null, list).performClick();
		// The tapped field's name is saved in slot 2 with its flag set. Slot 1 reads false through
		// parseBoolean, which also turns null into false.
		assertEquals("Table", app.getDBWrapper().getSetting("customFieldKey2"));
		assertEquals("true", app.getDBWrapper().getSetting("customFieldBool2"));
		assertFalse(Boolean.parseBoolean(app.getDBWrapper().getSetting("customFieldBool1")));

		// reopened, the screen shows what was saved
		Activity again = Screens.open(new Intent(orders, Settings_Orders.class));
		// A new instance reads back the tip type at position 0, the signature switch and the saved
		// numbers.
		assertEquals(0, ((Spinner) again.findViewById(R.id.spin_tip_type)).getSelectedItemPosition());
		assertEquals("Both", app.getDBCenter().getSetting("tiptype"));
		assertTrue(((ToggleButton) again.findViewById(R.id.toggle_signature)).isChecked());
		String texts = Screens.visibleTexts(again);
		assertTrue(texts, texts.contains("20001") && texts.contains("00000042") && texts.contains("15%"));
	}

	@Test
	public void quickPaymentSettingsSetTaxInvoiceTipsAndPaymentKinds() throws Exception {
		Activity quick = Screens.open(tapRow(tab("settings"), 1));
		// Pressed only when off, so calcTax ends true whatever it started as.
		ToggleButton tax = (ToggleButton) quick.findViewById(R.id.toggle_calc_tax);
		if (!tax.isChecked())
			tax.performClick();
		assertEquals("true", app.getDBWrapper().getSetting("calcTax"));
		// 7500 is stored as 7.500.
		enterRate(quick, R.id.tax_rate, "7500");
		enterRate(quick, R.id.next_invoice, "3001");
		assertEquals("7.500", app.getDBWrapper().getSetting("saleTax"));
		assertEquals("3001", app.getDBWrapper().getSetting("nextInvoice"));

		// Tip Adjust hides the tip rate bar; switching back to Prompt for Tip lets the rate be
		// entered.
		quick.findViewById(R.id.tip_type).performClick();
		pick("Tip Adjust");
		assertEquals("Tip Adjust", app.getDBWrapper().getSetting("enableTip"));
		assertEquals(View.GONE, quick.findViewById(R.id.tip_bar).getVisibility());
		quick.findViewById(R.id.tip_type).performClick();
		pick("Prompt for Tip");
		assertEquals("Prompt for Tip", app.getDBWrapper().getSetting("enableTip"));
		enterRate(quick, R.id.tip_rate, "18");
		assertEquals("18", app.getDBWrapper().getSetting("tipRate"));
		Spinner tipType = (Spinner) quick.findViewById(R.id.spin_tip_type);
		// Position 1 of the tip type spinner stores %.
		tipType.setSelection(1);
		ShadowLooper.idleMainLooper();
		assertEquals("%", app.getDBCenter().getSetting("tiptype"));
		tipType.setSelection(0);
		ShadowLooper.idleMainLooper();
		assertEquals("Both", app.getDBCenter().getSetting("tiptype"));

		// card is the only kind at first and cannot be switched off; with cash on it can
		quick.findViewById(R.id.toggle_credit_card).performClick();
		// Pressing card while it is the only kind on leaves enableCC true.
		assertEquals("true", app.getDBWrapper().getSetting("enableCC"));
		quick.findViewById(R.id.toggle_cash).performClick();
		// With cash now on, the same press turns card off.
		quick.findViewById(R.id.toggle_credit_card).performClick();
		assertEquals("true", app.getDBWrapper().getSetting("enableCash"));
		assertEquals("false", app.getDBWrapper().getSetting("enableCC"));

		Spinner saleType = (Spinner) quick.findViewById(R.id.spin_saletype);
		// Position 1 stores Auth Only, the value QuickPayTest writes directly to get cc:authonly.
		saleType.setSelection(1);
		ShadowLooper.idleMainLooper();
		assertEquals("Auth Only", app.getDBWrapper().getSetting("saleType"));
	}

	@Test
	public void receiptSettingsKeepTheTextsTogglesAndTheGatewaysEmailTemplate() throws Exception {
		Activity receipts = Screens.open(tapRow(tab("settings"), 3));
		Spinner templates = (Spinner) receipts.findViewById(R.id.label_template);
		// The templates are fetched from the gateway in the background, and the adapter is set
		// once they arrive.
		assertTrue(Screens.await(() -> templates.getAdapter() != null));
		assertEquals("(Default)", templates.getAdapter().getItem(0));
		assertEquals(5, templates.getAdapter().getCount()); // the stand-in's four email templates
		// Selecting position 3 stores that item's text as template and the position itself as
		// templatePosition.
		templates.setSelection(3);
		ShadowLooper.idleMainLooper();
		assertEquals(templates.getAdapter().getItem(3), app.getDBWrapper().getSetting("template"));
		Object chosen = templates.getAdapter().getItem(3);
		gateway.stop(); // reopened offline, the chosen template stays
		Screens.open(new Intent(receipts, Receipts_Settings.class));
		Thread.sleep(1000); // the fetch fails at once
		ShadowLooper.idleMainLooper();
		// The failed fetch leaves both the saved name and position 3 unchanged.
		assertEquals(chosen, app.getDBWrapper().getSetting("template"));
		assertEquals("3", app.getDBWrapper().getSetting("templatePosition"));

		int[] labels = { R.id.label_header, R.id.label_company, R.id.label_address, R.id.label_phone, R.id.label_footer };
		String[] values = { "Welcome", "Corner Cafe", "1 Main St", "5551234567", "Thank you" };
		// Each row opens a custom input dialog, and OK saves the typed text under the key at the
		// same index.
		for (int i = 0; i < labels.length; i++) {
			receipts.findViewById(labels[i]).performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			((EditText) dialog.findViewById(R.id.custom_dialog_input)).setText(values[i]);
			dialog.findViewById(R.id.custom_dialog_ok).performClick();
		}
		String[] keys = { "header", "company", "address", "phone", "footer" };
		for (int i = 0; i < keys.length; i++)
			assertEquals(keys[i], values[i], app.getDBWrapper().getSetting(keys[i]));
		assertTrue(Screens.visibleTexts(receipts).contains("Corner Cafe"));

		ToggleButton lines = (ToggleButton) receipts.findViewById(R.id.toggle_lineitem_detail);
		lines.performClick();
		// Compared with the switch's state after the click, since its starting state isn't set
		// here.
		assertEquals(Boolean.toString(lines.isChecked()), app.getDBWrapper().getSetting("lineDetail"));
	}

	@Test
	public void requirePinSwitchesAreStoredUnderTheNamesTheScreensRead() throws Exception {
		Activity restrictions = Screens.open(tapRow(tab("settings"), 4));
		int[] toggles = { R.id.toggle_add_product, R.id.toggle_edit_product, R.id.toggle_delete_product,
				R.id.toggle_add_customer, R.id.toggle_edit_customer, R.id.toggle_delete_customer, R.id.toggle_refund,
				R.id.toggle_void, R.id.toggle_close_batch, R.id.toggle_transaction_history };
		String[] keys = { "restrictAddProduct", "restrictEditProduct", "restrictDeleteProduct", "restrictAddCustomer",
				"restrictEditCustomer", "restrictDeleteCustomer", "restrictRefundTransaction",
				"restrictVoidTransaction", "restrictCloseBatch", "restrictTransactionHistory" };
		// Each of the ten switches is clicked once; switches and keys are aligned by index.
		for (int id : toggles)
			restrictions.findViewById(id).performClick();
		for (String key : keys)
			assertEquals(key, "true", app.getDBWrapper().getSetting(key));
		// A new instance shows every switch checked from the saved values.
		Activity again = Screens.open(new Intent(restrictions, SettingsRestrictions.class));
		for (int id : toggles)
			assertTrue(((ToggleButton) again.findViewById(id)).isChecked());

		// the category switch is the one the Products tab reads for adding a category
		app.getDBWrapper().updateSetting("managerPin", "4321");
		app.getDBWrapper().updateSetting("enableManagerPin", "true");
		Activity products = tab("products");
		// With the category switch still off, adding in the Products tab opens the category screen
		// without asking for a PIN.
		products.findViewById(R.id.but_products_add).performClick();
		assertEquals(Product_AddCategory_Activity.class, next(products).getClass());
		// The switch is pressed on the reopened screen. A new Products tab reads it and starts the
		// PIN screen instead.
		again.findViewById(R.id.toggle_add_category).performClick();
		assertEquals("true", app.getDBWrapper().getSetting("restrictAddCategory"));
		products = tab("products");
		products.findViewById(R.id.but_products_add).performClick();
		assertEquals(Pin_Activity.class, next(products).getClass());
	}

	@Test
	public void aboutShowsVersionKeysAndCountsAndClearsTheDatabaseThenTheSourceKey() throws Exception {
		// the customers download: stored (the tab then closes the database) and shown
		ListView customers = ((PullToRefreshListView) tab("customers").findViewById(R.id.ptr_list)).getRefreshableView();
		// The download counts as done once the list holds more than one row; the About screen then
		// counts one customer.
		assertTrue("the customers download", Screens.await(() -> customers.getCount() > 1));
		Merchant m = gateway.merchant();
		Activity settings = tab("settings");
		Activity about = Screens.open(tapRow(settings, 5));
		String texts = Screens.visibleTexts(about);
		String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
		// The package's version name, the merchant's two keys and the user name must all appear on
		// the About screen.
		for (String shown : new String[] { version, m.sourceKey, m.softwareKey, m.user })
			assertTrue(shown + " in " + texts, texts.contains(shown));
		assertEquals("1", ((TextView) about.findViewById(R.id.label_customers)).getText().toString());

		// Once confirmed, clearing the database drops the customer count to 0, both in the
		// database and on the label.
		about.findViewById(R.id.button_clear).performClick();
		confirm();
		assertEquals(0, app.getDBWrapper().getNumberOfCustomers());
		assertEquals("0", ((TextView) about.findViewById(R.id.label_customers)).getText().toString());

		about.findViewById(R.id.button_clearSourceKey).performClick();
		confirm();
		// Once confirmed, clearing the source key logs out, blanks sourceKey and starts the login
		// screen.
		Activity login = next(about);
		assertEquals(LoginScreen.class, login.getClass());
		assertEquals("false", app.getDBCenter().getSetting("isLoggedIn"));
		assertEquals("", app.getDBWrapper().getSetting("sourceKey"));
		// A fresh launch now stops at the login screen too.
		assertEquals(LoginScreen.class, Screens.launch().getClass());
		// Screens.signIn stops waiting as soon as any alert dialog exists; resetting forgets the
		// earlier confirmations, so the wait lasts until the login finishes.
		ShadowAlertDialog.reset();
		assertEquals(TabAct.class, Screens.follow(Screens.signIn(login, m.user, m.password)).getClass());
		// Signing in again restores the merchant's source key.
		assertEquals(m.sourceKey, app.getDBWrapper().getSetting("sourceKey"));

		// Row 6 is Legal, opened from the same settings menu as before.
		Activity legal = Screens.open(tapRow(settings, 6));
		assertTrue(((TextView) legal.findViewById(R.id.label_legal)).getText().length() > 0);
	}

	@Test
	public void savedSettingsChangeWhatTheirReadersDo() throws Exception {
		Activity settings = tab("settings");
		// Sets up an app PIN of 1234 with a 1 Minute lock, a manager PIN of 4321, and no printer.
		Activity general = Screens.open(tapRow(settings, 0));
		((Spinner) general.findViewById(R.id.general_autolock)).setSelection(1);
		ShadowLooper.idleMainLooper();
		Activity pin = next(general);
		typePin(pin, "1234");
		typePin(pin, "1234");
		answer(general, pin);
		general.findViewById(R.id.general_toggle_manager_pin).performClick();
		pin = next(general);
		typePin(pin, "4321");
		typePin(pin, "4321");
		answer(general, pin);
		general.findViewById(R.id.general_printer_row).performClick();
		pick("Don't use");

		// auto-lock "1 Minute": a relaunch within the minute opens the tabs, after it the PIN screen
		assertEquals(TabAct.class, Screens.launch().getClass());
		// Moving the last pause back by 61 000 ms, just over the minute, makes the next launch
		// stop at the PIN screen.
		app.setLastPause(app.getLastPause() - 61_000);
		pin = Screens.launch();
		assertEquals(Pin_Activity.class, pin.getClass());
		typePin(pin, "1234");
		assertEquals(TabAct.class, next(pin).getClass());
		// a minute spent on a screen is not time away: leaving it opens the next screen unlocked
		ActivityController<Terminal> leaving = Robolectric.buildActivity(Terminal.class,
				shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag("terminal")).getContentAsIntent()).setup();
		// The time is moved back before pause, so the pause records a fresh time and the next
		// screen opens without locking.
		app.setLastPause(app.getLastPause() - 61_000);
		leaving.pause();
		assertFalse(tab("history").isFinishing());

		// a restricted refund asks for the manager PIN (Require PIN itself now asks for it too)
		shadowOf((ListView) settings.findViewById(R.id.settings_list)).performItemClick(4);
		// Because the manager PIN is now enabled, row 4 asks for it.
		pin = next(settings);
		typePin(pin, "4321");
		answer(settings, pin);
		// Turns on the refund restriction that the Terminal tab reads.
		next(settings).findViewById(R.id.toggle_refund).performClick();
		Activity terminal = tab("terminal");
		terminal.findViewById(R.id.but_refund).performClick();
		// The refund button now starts a MANAGER_PIN screen first. After the right PIN, the
		// terminal starts the amount screen with command refund.
		pin = next(terminal);
		assertEquals(Pin_Activity.MANAGER_PIN, pin.getIntent().getIntExtra("type", -1));
		typePin(pin, "4321");
		answer(terminal, pin);
		Intent refund = shadowOf(terminal).getNextStartedActivity();
		assertEquals(QuickPay_Amount.class.getName(), refund.getComponent().getClassName());
		assertEquals("refund", refund.getStringExtra("command"));

		// no printer: a transaction's details offer no Print button
		Transaction sale = new Transaction();
		// With the printer set to Don't use, the details screen hides its Print button.
		sale.setAmount("10.00");
		Activity details = Screens.open(new Intent(terminal, TransactionDetailsActivity.class).putExtra("transaction", sale));
		assertEquals(View.GONE, details.findViewById(R.id.but_trans_print).getVisibility());
	}

	/** Presses the positive button of the confirmation on screen. */
	private static void confirm() {
		// Idling runs the confirmed action before the caller checks its effects.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Taps a rate or number row, types the value into SettingRate, presses Done and returns. */
	private static void enterRate(Activity from, int row, String value) throws Exception {
		from.findViewById(row).performClick();
		Activity rate = next(from);
		EditText input = (EditText) rate.findViewById(R.id.rate_input);
		input.selectAll(); // typed keys replace what is there, one at a time
		// After selectAll the first key replaces the old value and leaves the cursor after it, so
		// later keys append. Typing 8250 leaves the text 8250 whatever was there before.
		for (char key : value.toCharArray())
			input.getText().replace(input.getSelectionStart(), input.getSelectionEnd(), String.valueOf(key));
		// Done finishes SettingRate, and answer delivers its result to the calling screen, which
		// saves and shows the value.
		rate.findViewById(R.id.mybutton).performClick();
		answer(from, rate);
	}
}
