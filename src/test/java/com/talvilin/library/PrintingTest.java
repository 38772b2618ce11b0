/*
 * Drives the app's screens under Robolectric to check receipt printing on network and Bluetooth
 * printers. Each test starts a gateway server and signs in during setUp. It then walks the
 * settings, terminal, history and order screens through helpers that click a view and follow into
 * the activity it started. Finally it reads the text each printer class recorded through
 * printed(). Helpers have to run in screen order, because each one follows the activity started by
 * the step before it.
 */
package com.talvilin.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bixolon.printer.BixolonPrinter;
import com.talvilin.gateway.GatewayServer;
import com.talvilin.library.classes.PullToRefreshListView;
import com.talvilin.library.device.SearchIP;
import com.woosim.bt.WoosimPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

import standin.NetworkPrinter;

/**
 * Printing receipts on the network (SNBC) printer and the Bluetooth Bixolon and Woosim printers,
 * chosen in General settings and started from the result, history and order screens.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintingTest {

	private GatewayServer gateway;
	private AppSettings app;
	private TabAct tabs;
	/** What the printer stand-ins held before this test (their paper outlives a test). */
	private int snbc0, bix0, woo0;

	@Before
	public void setUp() throws Exception {
		gateway = GatewayServer.start(0);
		app = (AppSettings) RuntimeEnvironment.getApplication();
		tabs = Screens.signedIn(gateway);
		app.getDBWrapper().updateSetting("swiper", AppSettings.NO_SWIPER);
		// The printed text keeps growing from test to test, so these offsets mark where this
		// test's output begins. For example, if the Bixolon text already holds 300 characters,
		// bixolon() returns printed().substring(300).
		snbc0 = NetworkPrinter.printed().length();
		bix0 = BixolonPrinter.printed().length();
		woo0 = WoosimPrinter.printed().length();
	}

	@After
	public void tearDown() {
		gateway.stop();
		// Removes the gateway.url system property so this test's value does not carry into the
		// next test.
		System.clearProperty("gateway.url");
	}

	private String snbc() {
		return NetworkPrinter.printed().substring(snbc0);
	}

	private String bixolon() {
		return BixolonPrinter.printed().substring(bix0);
	}

	private String woosim() {
		return WoosimPrinter.printed().substring(woo0);
	}

	private static int count(String text, String part) {
		// Splits on the literal text with limit -1, which keeps trailing empty pieces, so pieces
		// minus one equals the number of occurrences. For example, "A MERCHANT COPY B MERCHANT
		// COPY" splits into "A ", " B " and "", which gives 3 - 1 = 2. Without -1 the trailing
		// match would be lost, and empty text gives 0.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	// ---------------------------------------------------------------- the screens a user goes through

	/** Settings tab → General. */
	private Activity generalSettings() throws Exception {
		Activity settings = Screens.open(new Intent(tabs, Settings.class));
		// Item 0 of the settings list opens General, which follow() then returns.
		shadowOf((ListView) settings.findViewById(R.id.settings_list)).performItemClick(0);
		return Screens.follow(settings);
	}

	/** General → Printer → one of Bluetooth (0), Network (1), None (2). */
	private void printerChoice(Activity general, int which) {
		general.findViewById(R.id.general_printer_row).performClick();
		// The printer row opens a list dialog, and the index picks Bluetooth (0), Network (1) or
		// None (2).
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
	}

	/** General → Printer → Bluetooth printer → the paired printer of this name. */
	private void chooseBluetoothPrinter(Activity general, String name) {
		printerChoice(general, 0);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// Rows are matched on name + "@", so "SPP-R200" does not match a longer name that merely
		// shares the prefix. Each matching row is clicked, and if none matches, nothing is chosen.
		for (int i = 0; i < list.getListView().getCount(); i++)
			if (list.getListView().getItemAtPosition(i).toString().startsWith(name + "@"))
				shadowOf(list).clickOnItem(i);
	}

	/** General → Printer → Network printer: types the address and port and presses Connect. */
	private Dialog connectNetworkPrinter(Activity general, String ip, String port) throws Exception {
		printerChoice(general, 1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.ip_address)).setText(ip);
		((EditText) dialog.findViewById(R.id.ip_port)).setText(port);
		dialog.findViewById(R.id.connectButton).performClick();
		TextView progress = (TextView) dialog.findViewById(R.id.progressText);
		// Returns as soon as the dialog closes (success) or the progress text shows a failure. The
		// caller tells the two apart through isShowing().
		Screens.await(() -> !dialog.isShowing() || progress.getText().toString().contains("Failed"));
		return dialog;
	}

	/** Pairs Bluetooth devices (name, address, ...) with the phone and turns Bluetooth on. */
	private static void pair(String... nameAndAddress) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		Set<BluetoothDevice> bonded = new HashSet<>();
		for (int i = 0; i < nameAndAddress.length; i += 2) {
			// Arguments come in name and address pairs, so an odd count fails at i + 1.
			BluetoothDevice device = adapter.getRemoteDevice(nameAndAddress[i + 1]);
			shadowOf(device).setName(nameAndAddress[i]);
			shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
			bonded.add(device);
		}
		// Replaces the whole bonded set, so each call defines every paired device at once.
		shadowOf(adapter).setBondedDevices(bonded);
	}

	/** Hands the finished child's result back to the screen that started it. */
	private static void returnTo(Activity caller, Activity child) {
		// Delivers the child's request intent, result code and data to the caller's
		// onActivityResult, as Android would when the child finishes.
		shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** Terminal → Quick payment → subtotal → Pay → keyed card; returns TransactionResult. */
	private Activity keyedSale(String subtotal) throws Exception {
		Activity terminal = Screens.open(new Intent(tabs, Terminal.class));
		terminal.findViewById(R.id.but_quick).performClick();
		Activity amount = Screens.follow(terminal);
		((EditText) amount.findViewById(R.id.edit_subtotal)).setText(subtotal);
		amount.findViewById(R.id.but_amount_next).performClick();
		amount.findViewById(R.id.but_amount_next).performClick();
		Activity desc = Screens.follow(amount);
		desc.findViewById(R.id.mybutton).performClick();
		Activity next = Screens.follow(desc);
		// The tip screen appears only when tips are prompted, as the first test sets with
		// enableTip; otherwise the card screen follows directly.
		if (next instanceof Prompt_For_Tip) { // tips prompted: the customer picks 20% and confirms
			Activity tip = next;
			// The 20% row receives a single ACTION_UP touch event rather than a click. With
			// subtotal "1250" ($12.50), 20% gives the $2.50 tip and the $15.00 total that the
			// first test expects.
			tip.findViewById(R.id.pft_20_rl).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
			// At most two confirmations are answered, and the loop stops early once the tip screen
			// finishes, so a sale that asks only once also works.
			for (int i = 0; i < 2 && !tip.isFinishing(); i++) { // "Process?", then "Tip exceeds ...%?"
				ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				Screens.await(() -> tip.isFinishing() || !ShadowAlertDialog.getLatestAlertDialog().isShowing());
			}
			// The tip result must reach the description screen before that screen starts the card
			// screen.
			returnTo(desc, next);
			next = Screens.follow(desc);
		}
		return keyedCard(next);
	}

	/** Types a card on QuickPay_Card and processes it; returns TransactionResult. */
	private static Activity keyedCard(Activity card) throws Exception {
		((EditText) card.findViewById(R.id.edit_cardnum)).setText("4111111111111111");
		((EditText) card.findViewById(R.id.edit_exp)).setText("1229");
		((EditText) card.findViewById(R.id.edit_holder)).setText("ANA RUIZ");
		card.findViewById(R.id.mybutton).performClick();
		Activity process = Screens.follow(card);
		// Waits for processing to finish so a result code exists to hand back; the card screen
		// then starts TransactionResult.
		Screens.await(process::isFinishing);
		returnTo(card, process);
		return Screens.follow(card);
	}

	/** Terminal → Order with one-time items (name, price, quantity) → Pay; returns Payment_Options. */
	private Activity order(String... items) throws Exception {
		Activity terminal = Screens.open(new Intent(tabs, Terminal.class));
		terminal.findViewById(R.id.but_order).performClick();
		Activity order = Screens.follow(terminal);
		// Items come in triplets. A price of "450" is entered without a decimal point and prints
		// as $4.50.
		for (int i = 0; i < items.length; i += 3) {
			order.findViewById(R.id.but_order_item).performClick();
			Activity products = Screens.follow(order);
			products.findViewById(R.id.but_products_add).performClick();
			Activity item = Screens.follow(products);
			((EditText) item.findViewById(R.id.peh_name)).setText(items[i]);
			((EditText) item.findViewById(R.id.peh_price)).setText(items[i + 1]);
			((EditText) item.findViewById(R.id.peh_quantity)).setText(items[i + 2]);
			item.findViewById(R.id.mybutton).performClick();
			// The item goes back to the product list first, and then the list goes back to the
			// order, so the order receives the added item.
			returnTo(products, item);
			returnTo(order, products);
		}
		order.findViewById(R.id.mybutton).performClick();
		return Screens.follow(order);
	}

	/** Pays an order (on Payment_Options) in exact cash; returns Order_Result once it is saved. */
	private static Activity payCash(Activity paymentOptions) throws Exception {
		paymentOptions.findViewById(R.id.but_pay_cash).performClick();
		Activity cash = Screens.follow(paymentOptions);
		cash.findViewById(R.id.but_cash_exact).performClick();
		cash.findViewById(R.id.but_cash_next).performClick();
		Activity result = Screens.follow(cash);
		// Waits for "Reference" so the order is saved before anything tries to print it.
		Screens.await(() -> Screens.visibleTexts(result).contains("Reference"));
		return result;
	}

	/** History → All transactions → the newest one. */
	private Activity transactionDetails() throws Exception {
		Activity history = Screens.open(new Intent(tabs, History.class));
		history.findViewById(R.id.but_transactions).performClick();
		Activity list = Screens.follow(history);
		ListView rows = ((PullToRefreshListView) list.findViewById(R.id.ptr_list)).getRefreshableView();
		// Waits until the list has at least two rows, then clicks position 1, which this helper
		// treats as the newest transaction.
		Screens.await(() -> rows.getCount() > 1);
		shadowOf(rows).performItemClick(1);
		return Screens.follow(list);
	}

	/** Presses a print button and answers the receipt question (positive = merchant copy). */
	private static void print(Activity screen, int button, int answer) {
		screen.findViewById(button).performClick();
		// BUTTON_POSITIVE asks for the merchant copy and BUTTON_NEGATIVE for the customer copy.
		ShadowAlertDialog.getLatestAlertDialog().getButton(answer).performClick();
	}

	// ---------------------------------------------------------------- one test per job

	@Test
	public void networkPrinterTypedInSettingsPrintsTheSaleReceipt() throws Exception {
		String lan = new SearchIP(app, null).getLocalIP();
		// The printer listens on the phone's LAN address. Port 0 is passed, and port() then
		// reports the port that was actually opened.
		NetworkPrinter printer = NetworkPrinter.start(lan, 0);
		try {
			Activity general = generalSettings();
			Dialog dialog = connectNetworkPrinter(general, lan, String.valueOf(printer.port()));
			// A network printer is stored as "SNBC@" + address + ":" + port, both in the printer
			// setting and as the printer name.
			String stored = "SNBC@" + lan + ":" + printer.port();
			assertFalse(dialog.isShowing());
			assertEquals(stored, app.getDBWrapper().getSetting("printer"));
			assertEquals(stored, app.getPrinterName());
			assertTrue(Screens.visibleTexts(general).contains(stored));

			String[][] receipt = { { "header", "Welcome" }, { "company", "Corner Cafe" }, { "address", "1 Main St" },
					{ "phone", "555-0100" }, { "footer", "Thank you" } };
			for (String[] s : receipt)
				app.getDBWrapper().updateSetting(s[0], s[1]);
			app.getDBWrapper().updateSetting("enableTip", "Prompt for Tip");
			// With tips prompted and the merchant copy on, the sale prints by itself: $12.50 plus
			// the 20% tip of $2.50 gives Total: $15.00.
			app.getDBWrapper().updateSetting("qpprintmerchant", "true");
			keyedSale("1250");

			// The failure message shows the whole paper printed so far.
			assertTrue(snbc(), Screens.await(() -> snbc().contains("MERCHANT COPY")));
			String paper = snbc();
			for (String[] s : receipt)
				assertTrue(s[1], paper.contains(s[1]));
			for (String part : new String[] { "SALE RECEIPT", "Tel: 555-0100", "Tip: $2.50", "Total: $15.00",
					"...x1111", "ANA RUIZ", "Ref Num: 1000001", "*APPROVED*" })
				assertTrue(part + " in\n" + paper, paper.contains(part));
		} finally {
			printer.stop();
		}
	}

	@Test
	public void bluetoothPrintersPrintTheSaleAndEveryOrderLine() throws Exception {
		pair("SPP-R200", "00:11:22:33:44:55", "WSP-R240", "00:11:22:33:44:66");
		app.getDBWrapper().updateSetting("company", "Corner Cafe");
		Activity general = generalSettings();

		chooseBluetoothPrinter(general, "SPP-R200");
		// For Bluetooth, the setting holds the device address while the printer name holds the
		// device name.
		assertEquals("00:11:22:33:44:55", app.getDBWrapper().getSetting("printer"));
		assertEquals("SPP-R200", app.getPrinterName());
		// No automatic copy is enabled here, so printing starts from the result screen's middle
		// button and the negative answer requests the customer copy.
		print(keyedSale("1250"), R.id.but_trans_middle, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(bixolon(), Screens.await(() -> bixolon().contains("CUSTOMER COPY")));
		for (String part : new String[] { "SALE RECEIPT", "Corner Cafe", "$12.50", "...x1111", "Ref Num: 1000001" })
			assertTrue(part + " in\n" + bixolon(), bixolon().contains(part));

		chooseBluetoothPrinter(general, "WSP-R240");
		app.getDBWrapper().updateSetting("lineDetail", "true");
		// With line detail on, each order line is printed: Latte is 2 × $4.50 = $9.00 and Bagel is
		// 1 × $3.00, for Total: $12.00. This is the test's second transaction, hence Ref Num:
		// 1000002.
		app.getDBWrapper().updateSetting("orderPrint", "true");
		Activity options = order("Latte", "450", "2", "Bagel", "300", "1");
		options.findViewById(R.id.but_pay_credit).performClick();
		Activity result = keyedCard(Screens.follow(options));
		assertTrue(woosim(), Screens.await(() -> woosim().contains("MERCHANT COPY")));
		for (String part : new String[] { "Order #: 10001", "Latte", " 2 $4.50    $9.00", "Bagel      $3.00",
				"Total: $12.00", "Ref Num: 1000002" })
			assertTrue(part + " in\n" + woosim(), woosim().contains(part));
		result.findViewById(R.id.but_trans_right).performClick();
		// The right button on the result screen leads back to the tab screen.
		assertEquals(TabAct.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void printingStartsFromTheResultHistoryAndOrderScreens() throws Exception {
		pair("SPP-R200", "00:11:22:33:44:55");
		chooseBluetoothPrinter(generalSettings(), "SPP-R200");
		app.getDBWrapper().updateSetting("qpprintmerchant", "true");
		app.getDBWrapper().updateSetting("qpprintcustomer", "true");
		keyedSale("1250");
		// With both settings on, one sale prints both a merchant and a customer copy.
		assertTrue(bixolon(), Screens.await(() -> bixolon().contains("MERCHANT COPY") && bixolon().contains("CUSTOMER COPY")));

		print(transactionDetails(), R.id.but_trans_print, DialogInterface.BUTTON_POSITIVE);
		// Two merchant copies are expected: the one printed automatically with the sale and the
		// reprint from the history details.
		assertTrue(bixolon(), Screens.await(() -> count(bixolon(), "MERCHANT COPY") == 2));

		// Everything after this length belongs to the order's receipt, so earlier copies cannot
		// satisfy the checks below.
		int before = bixolon().length();
		print(payCash(order("Latte", "450", "2")), R.id.but_trans_print, DialogInterface.BUTTON_POSITIVE);
		assertTrue(bixolon(), Screens.await(() -> bixolon().substring(before).contains("MERCHANT COPY")));
		assertTrue(bixolon(), bixolon().substring(before).contains("Order #: 10001"));
		assertTrue(bixolon(), bixolon().substring(before).contains("Cash Tendered"));
	}

	// ---------------------------------------------------------------- rules and error paths

	@Test
	public void withoutAPrinterNothingOffersToPrint() throws Exception {
		Activity general = generalSettings();
		printerChoice(general, 2);
		// Choosing None stores NO_PRINTER. Even with qpprintmerchant on, no print button is shown
		// and nothing is printed.
		assertEquals(AppSettings.NO_PRINTER, app.getDBWrapper().getSetting("printer"));
		app.getDBWrapper().updateSetting("qpprintmerchant", "true");

		Activity result = keyedSale("1250");
		assertEquals(View.GONE, result.findViewById(R.id.but_trans_middle).getVisibility());
		assertEquals(View.GONE, transactionDetails().findViewById(R.id.but_trans_print).getVisibility());
		assertEquals(View.GONE, payCash(order("Latte", "450", "1")).findViewById(R.id.but_trans_print).getVisibility());
		// All three printers together have printed nothing since setUp.
		assertEquals("", snbc() + bixolon() + woosim());
	}

	@Test
	public void aNetworkPrinterThatCannotBeReachedSaysSo() throws Exception {
		String lan = new SearchIP(app, null).getLocalIP();
		NetworkPrinter gone = NetworkPrinter.start(lan, 0);
		String port = String.valueOf(gone.port());
		// Stopping right after starting leaves a known port on the LAN address with nothing
		// listening on it.
		gone.stop();
		Activity general = generalSettings();

		Dialog dialog = connectNetworkPrinter(general, lan, port);
		assertTrue(dialog.isShowing());
		assertEquals("Connection Failed", ((TextView) dialog.findViewById(R.id.progressText)).getText().toString());
		// A failed connection leaves the dialog open and stores nothing, so the setting still
		// reads empty.
		assertEquals("", app.getDBWrapper().getSetting("printer"));

		((EditText) dialog.findViewById(R.id.ip_address)).setText("127.0.0.1");
		dialog.findViewById(R.id.connectButton).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Bad Subnet"));
		dialog.findViewById(R.id.closeButton).performClick();

		// a printer stored earlier that is now switched off
		app.getDBWrapper().updateSetting("printer", "SNBC@" + lan + ":" + port);
		app.setPrinterName("SNBC@" + lan + ":" + port);
		// Printing to the stored but unreachable printer ends in the "No printer found" toast
		// instead of printed text.
		print(keyedSale("1250"), R.id.but_trans_middle, DialogInterface.BUTTON_POSITIVE);
		assertTrue(Screens.await(() -> "No printer found. Try reconnecting the printer.".equals(ShadowToast.getTextOfLatestToast())));
	}
}
