/*
 * Drives the History tab under Robolectric against a gateway server started for each test. It
 * covers today's summary read from the local database, the transaction list and its pull to
 * refresh, a transaction's details and its Options menu, receipts, and open and closed batches.
 * Payments are made at the gateway by posting a hashed form to its /gate endpoint, as another
 * terminal would. They are then found again in the merchant's records by reference number. Helpers
 * answer manager PIN screens, pick Options rows by string resource id, wait for dialogs by title
 * and pull the list with synthetic touch events. Some tests stop the gateway partway to see errors
 * handled.
 */
package com.talvilin.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talvilin.gateway.GatewayServer;
import com.talvilin.gateway.Merchant;
import com.talvilin.library.classes.CurrencyAmount;
import com.talvilin.library.classes.PullToRefreshListView;
import com.talvilin.library.soap.SoapTransactionObject;
import com.talvilin.library.struct.Summary;
import com.talvilin.library.struct.Transaction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import standin.NetworkPrinter;

/** The History tab: today's summary, all transactions, a transaction's details and options, batches. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	private GatewayServer gateway;
	private AppSettings app;
	private TabAct tabs;

	@Before
	public void setUp() throws Exception {
		// Started before signedIn, which needs a gateway to sign in against.
		gateway = GatewayServer.start(0);
		app = (AppSettings) RuntimeEnvironment.getApplication();
		tabs = Screens.signedIn(gateway);
	}

	@After
	public void tearDown() {
		gateway.stop();
		System.clearProperty("gateway.url");
	}

	// ---- helpers ----

	/** The History tab as TabAct sets it up. */
	private Activity historyTab() throws Exception {
		return Screens.open(shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag("history")).getContentAsIntent());
	}

	/** Runs a payment at the gateway (as another terminal would) and returns its reference number. */
	private long gate(String command, String amount, String... fields) throws Exception {
		Merchant m = gateway.merchant();
		// UMhash is m/77/, then the hex MD5 of command:pin:amount::77, then a slash; the
		// merchant's pin goes into the hash but never into the body.
		String hash = "m/77/" + md5(command + ":" + m.pin + ":" + amount + "::77") + "/";
		// The hash and any extra field values are URL-encoded; the key, command and amount go in
		// as they are.
		StringBuilder body = new StringBuilder("UMkey=" + m.sourceKey + "&UMhash=" + enc(hash) + "&UMcommand=" + command + "&UMamount=" + amount);
		// fields must come as name, value pairs; an odd count reads past the end of the array.
		for (int i = 0; i < fields.length; i += 2)
			body.append('&').append(fields[i]).append('=').append(enc(fields[i + 1]));
		HttpURLConnection c = (HttpURLConnection) new URL(gateway.getUrl() + "/gate").openConnection();
		// Writing a body turns the request into a POST.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// The reply is an &-separated form; the value after the 9-character UMrefNum= prefix is
		// parsed, and a reply with no reference number fails the test with the whole reply as its
		// message.
		String reply = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : reply.split("&"))
			if (pair.startsWith("UMrefNum=")) return Long.parseLong(pair.substring(9));
		throw new AssertionError(reply);
	}

	private long cardSale(String command, String amount) throws Exception {
		// Month 12 of the current year plus two, kept to two digits by % 100, so the card is never
		// expired; a year ending in 98 gives 1200.
		String exp = String.format(Locale.US, "12%02d", (Calendar.getInstance().get(Calendar.YEAR) + 2) % 100);
		return gate(command, amount, "UMcard", "4111111111111111", "UMexpir", exp, "UMname", "Ana Ruiz");
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		// %02x keeps leading zeros, so each of the 16 bytes becomes two lowercase hex digits, 32
		// characters in all.
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
			sb.append(String.format("%02x", b));
		return sb.toString();
	}

	/**
	 * Returns null when the gateway holds no transaction with this reference number.
	 */
	private Merchant.Txn txn(long refNum) {
		for (Merchant.Txn t : gateway.merchant().transactions())
			if (t.refNum == refNum) return t;
		return null;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Waits until the list shows this many rows (besides its pull-to-refresh header). */
	private static ListView awaitRows(Activity list, int rows) throws Exception {
		ListView view = (ListView) list.findViewById(android.R.id.list);
		// Header views are subtracted, so rows counts transactions; a null adapter counts as not
		// loaded yet, since the list fills in the background.
		assertTrue("rows: " + rows, Screens.await(() -> view.getAdapter() != null && view.getAdapter().getCount() - view.getHeaderViewsCount() == rows));
		return view;
	}

	/** Taps the list row of this transaction and opens the details screen. */
	private Activity tapRow(Activity list, long refNum) throws Exception {
		ListView view = (ListView) list.findViewById(android.R.id.list);
		ListAdapter adapter = view.getAdapter();
		// Rows hold either a stored Transaction, whose reference number is a string, or a
		// SoapTransactionObject from the gateway. Any other item, such as a header's, gets -1 and
		// never matches.
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			long ref = item instanceof Transaction ? Long.parseLong(((Transaction) item).getRefNum())
					: item instanceof SoapTransactionObject ? ((SoapTransactionObject) item).getResponse().getRefNum() : -1;
			if (ref == refNum) {
				view.performItemClick(adapter.getView(i, null, view), i, i);
				return Screens.follow(list);
			}
		}
		throw new AssertionError("no row for " + refNum);
	}

	/** Opens the transaction list from History and the details of one transaction. */
	private Activity details(long refNum) throws Exception {
		Activity history = historyTab();
		history.findViewById(R.id.but_transactions).performClick();
		Activity list = Screens.follow(history);
		// Waits for as many rows as the gateway has transactions before looking for the row.
		awaitRows(list, gateway.merchant().transactions().size());
		Activity details = tapRow(list, refNum);
		assertEquals(TransactionDetailsActivity.class, details.getClass());
		return details;
	}

	/** Presses Options and picks the row with this label. */
	private void option(Activity details, int label) {
		details.findViewById(R.id.mybutton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView rows = dialog.getListView();
		// The match works only if the dialog's items are the string resource ids, because label is
		// boxed to an Integer for equals.
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			if (rows.getAdapter().getItem(i).equals(label)) {
				rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
				return;
			}
		throw new AssertionError("no option " + details.getString(label));
	}

	/** Presses the positive button of the dialog showing and lets its handler run. */
	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Waits for the dialog with this title (after background work) and gives "title: message". */
	private static String awaitDialog(String title) throws Exception {
		// The await's result is not checked; if the title never shows, the latest dialog is still
		// read and the caller's comparison fails instead.
		Screens.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(d);
		return shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
	}

	/** Answers the manager PIN screen this activity opened and hands the result back. */
	private void enterManagerPin(Activity caller) throws Exception {
		// Every for-result intent skipped before the PIN screen is removed from the queue and
		// cannot be read again.
		ShadowActivity.IntentForResult asked;
		do asked = shadowOf(caller).getNextStartedActivityForResult();
		while (asked != null && !asked.intent.getComponent().getClassName().equals(Pin_Activity.class.getName()));
		assertNotNull("the manager PIN is asked for", asked);
		Activity pin = Screens.open(asked.intent);
		((EditText) pin.findViewById(R.id.pin_input)).setText("4321");
		// Setting the four correct digits finishes the PIN screen at once.
		assertTrue(pin.isFinishing());
		shadowOf(caller).receiveResult(asked.intent, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
	}

	private void restrict(String action) {
		app.getDBWrapper().updateSetting("enableManagerPin", "true");
		app.getDBWrapper().updateSetting("managerPin", "4321");
		app.getDBWrapper().updateSetting(action, "true");
	}

	private static void pull(PullToRefreshListView view) {
		long t = SystemClock.uptimeMillis();
		// DOWN at y 10, moves to 200 and 420, then UP at 420, each event 50 ms after the last; the
		// list test expects this 410-pixel drag to refresh.
		float[] ys = {10, 200, 420, 420};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < ys.length; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, actions[i], 50, ys[i], 0));
	}

	private Summary today() {
		// Summaries are keyed by today's date as MMddyy.
		return app.getDBWrapper().getSummary(new SimpleDateFormat("MMddyy", Locale.US).format(new Date()));
	}

	// ---- 1. today's summary ----

	@Test
	public void summaryMovesThroughTotalSalesTipsVoidsAndNetOnEachTap() throws Exception {
		// Two sales of 60.00 and 15.00, a 5.00 refund, a 5.00 tip and a 10.00 void go into today's
		// stored summary.
		Summary s = today();
		s.addSale(new CurrencyAmount("60.00"));
		s.addSale(new CurrencyAmount("15.00"));
		s.addRefund(new CurrencyAmount("5.00"));
		s.addTip(new CurrencyAmount("5.00"));
		s.addVoid(new CurrencyAmount("10.00"));
		app.getDBWrapper().updateSummary(s);

		Activity history = historyTab();
		// The count line is built from the number of sales and refunds.
		assertEquals("2 sales, 1 refund", text(history, R.id.history_sales_count));
		// Each tap on img_history moves to the next view; the sixth entry repeats the first, so
		// after Net Sales the cycle wraps.
		String[][] views = {{"Today's Total", "$70.00"}, {"Today's Sales", "$65.00"}, {"Today's Tips", "$5.00"},
				{"Today's Voids", "$10.00"}, {"Today's Net Sales", "$60.00"}, {"Today's Total", "$70.00"}};
		for (String[] v : views) {
			assertEquals(v[0], text(history, R.id.title_todays_sales));
			assertEquals(v[1], text(history, R.id.history_todays_sales));
			history.findViewById(R.id.img_history).performClick();
		}
	}

	@Test
	public void summaryShowsANegativeTotalInParenthesesAndNoCountsWhenEmpty() throws Exception {
		Activity history = historyTab();
		// With nothing recorded today the total is $0.00 and the count line is empty.
		assertEquals("$0.00", text(history, R.id.history_todays_sales));
		assertEquals("", text(history, R.id.history_sales_count));

		Summary s = today();
		s.addRefund(new CurrencyAmount("12.50"));
		app.getDBWrapper().updateSummary(s);
		history = historyTab();
		// A total below zero is shown in parentheses.
		assertEquals("($12.50)", text(history, R.id.history_todays_sales));
		assertEquals("1 refund", text(history, R.id.history_sales_count));
	}

	// ---- 2. all transactions ----

	@Test
	public void allTransactionsStoresTheGatewaysListKeepsSignaturesAndRefreshesOnPull() throws Exception {
		// A card sale and a cash sale, both made at the gateway before the list is opened.
		long sale = cardSale("cc:sale", "10.00");
		long cash = gate("cash", "5.00");

		Activity history = historyTab();
		history.findViewById(R.id.but_transactions).performClick();
		Activity list = Screens.follow(history);
		assertEquals(TransactionListActivity.class, list.getClass());
		assertEquals(list.getString(R.string.title_transactionsAll), text(list, R.id.mytitle));
		awaitRows(list, 2);
		assertEquals(2, app.getDBWrapper().getTransactions().size());
		// The download stores each transaction locally under its reference number.
		assertNotNull(app.getDBWrapper().getTransaction(Long.toString(cash)));

		// a signature taken with the sale is kept when the list is stored again
		Transaction signed = app.getDBWrapper().getTransaction(Long.toString(sale));
		// Three bytes are set so the later length check shows this exact signature was kept.
		signed.setSignatureImage(new byte[] {1, 2, 3});
		app.getDBWrapper().updateTransaction(signed);
		// Made after the list has loaded, so only the pull can bring it in.
		long later = cardSale("cc:sale", "7.00");
		pull((PullToRefreshListView) list.findViewById(R.id.ptr_list));
		awaitRows(list, 3);
		// The await's result is not checked; the assertEquals after it reports a missing toast.
		Screens.await(() -> list.getString(R.string.toast_listUpdated).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(list.getString(R.string.toast_listUpdated), ShadowToast.getTextOfLatestToast());
		assertNotNull(app.getDBWrapper().getTransaction(Long.toString(later)));
		assertEquals(3, app.getDBWrapper().getTransaction(Long.toString(sale)).getSignatureImage().length);
	}

	@Test
	public void batchesAndTransactionsNeedTheManagerPinWhenHistoryIsRestricted() throws Exception {
		// With restrictTransactionHistory on, both the transactions and the batches buttons open
		// the PIN screen first. The list or batch screen starts only after the PIN result is
		// handed back.
		restrict("restrictTransactionHistory");
		Activity history = historyTab();
		history.findViewById(R.id.but_transactions).performClick();
		enterManagerPin(history);
		assertEquals(TransactionListActivity.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());
		history.findViewById(R.id.but_batches).performClick();
		enterManagerPin(history);
		assertEquals(BatchActivity.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());
	}

	// ---- 3. a transaction's details and options ----

	@Test
	public void detailsShowTheSaleAndVoidingItAddsToTodaysVoids() throws Exception {
		long sale = cardSale("cc:sale", "12.34");
		Activity details = details(sale);
		String shown = Screens.visibleTexts(details);
		// The details show the cardholder, the reference number and the amount.
		assertTrue(shown, shown.contains("Ana Ruiz") && shown.contains(Long.toString(sale)) && shown.contains("12.34"));

		details.findViewById(R.id.but_trans_details).performClick();
		Activity more = Screens.follow(details);
		assertEquals(TransactionMoreDetailsActivity.class, more.getClass());
		assertEquals(Long.toString(sale), text(more, R.id.trans_ref_num));

		// Voiding marks the sale Voided at the gateway and adds its 12.34 to today's stored void
		// total.
		option(details, R.string.button_transactionVoid);
		assertTrue(awaitDialog(details.getString(R.string.title_transVoided)).contains(Long.toString(sale)));
		assertEquals("Voided", txn(sale).status);
		assertEquals("12.34", today().getVoidAmount());
	}

	@Test
	public void cashAndCheckSalesAreRefundedWithTheirOwnCommands() throws Exception {
		long cash = gate("cash", "5.00");
		long check = gate("check", "8.00", "UMname", "Bo Lee");
		// A cash sale's refund is sent as cash:refund and a check sale's as a Check Refund.
		option(details(cash), R.string.button_transactionRefund);
		awaitDialog(app.getString(R.string.title_transVoided));
		// Cleared so the next awaitDialog waits for the new dialog, not the earlier one with the
		// same title.
		ShadowAlertDialog.reset();
		option(details(check), R.string.button_transactionRefund);
		awaitDialog(app.getString(R.string.title_transVoided));

		List<Merchant.Txn> all = gateway.merchant().transactions();
		// The last two gateway transactions are the two refunds, cash first.
		assertEquals("cash:refund", all.get(all.size() - 2).command);
		assertEquals("5.00", all.get(all.size() - 2).amount.toPlainString());
		assertEquals("Check Refund", all.get(all.size() - 1).type);
		assertEquals("8.00", all.get(all.size() - 1).amount.toPlainString());
	}

	@Test
	public void captureOfAnAuthOnlyJoinsTheOpenBatch() throws Exception {
		long auth = cardSale("cc:authonly", "20.00");
		Activity details = details(auth);
		option(details, R.string.button_transactionCapture);
		assertTrue(awaitDialog(details.getString(R.string.title_transCaptured)).contains(Long.toString(auth)));
		// Capturing turns the auth-only into a sale, typeCode S, and gives it a batch.
		assertEquals("S", txn(auth).typeCode);
		assertTrue(txn(auth).batchRefNum != 0);
	}

	@Test
	public void quickSaleAndQuickCreditChargeTheSameCardAtTheGateway() throws Exception {
		long sale = cardSale("cc:sale", "9.00");
		// The same flow runs twice: quick sale sends cc:sale and the refund label sends cc:credit,
		// each for the original 9.00.
		for (int label : new int[] {R.string.button_quickSale, R.string.button_refund}) {
			Activity details = details(sale);
			option(details, label);
			Activity amount = Screens.follow(details);
			assertEquals(QuickPay_Amount.class, amount.getClass());
			amount.findViewById(R.id.mybutton).performClick();
			Activity card = Screens.follow(amount);
			assertEquals(QuickPay_SavedCard.class, card.getClass());
			((EditText) card.findViewById(R.id.quickpay_savedcard_cvv)).setText("123");
			card.findViewById(R.id.mybutton).performClick();
			// peek leaves the intent queued so Screens.follow can still open it; it is kept to
			// hand the result back to the card screen.
			Intent toProcess = shadowOf(card).peekNextStartedActivityForResult().intent;
			Activity process = Screens.follow(card);
			Screens.await(process::isFinishing);
			shadowOf(card).receiveResult(toProcess, shadowOf(process).getResultCode(), shadowOf(process).getResultIntent());
		}
		List<Merchant.Txn> all = gateway.merchant().transactions();
		// The original sale plus the two new ones.
		assertEquals(3, all.size());
		assertEquals("cc:sale", all.get(1).command);
		assertEquals("cc:credit", all.get(2).command);
		for (Merchant.Txn t : all.subList(1, 3)) {
			assertEquals("4111111111111111", t.cardNumber);
			assertEquals("9.00", t.amount.toPlainString());
			assertEquals("A", t.resultCode);
		}
	}

	@Test
	public void receiptIsEmailedAndPrinted() throws Exception {
		NetworkPrinter printer = NetworkPrinter.start(0);
		// The printer address is set both in the database settings and on the app.
		app.getDBWrapper().updateSetting("printer", "SNBC@127.0.0.1:" + printer.port());
		app.setPrinterName("SNBC@127.0.0.1:" + printer.port());
		long sale = cardSale("cc:sale", "4.50");
		Activity details = details(sale);

		details.findViewById(R.id.but_trans_email).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		((EditText) ask.findViewById(R.id.custom_dialog_input)).setText("ana@example.com");
		ask.findViewById(R.id.custom_dialog_ok).performClick();
		// Waits for the success dialog before checking the gateway's sent receipts.
		awaitDialog("Receipt Sent");
		assertEquals(1, gateway.merchant().sentReceipts().size());
		assertEquals("ana@example.com", gateway.merchant().sentReceipts().get(0).email);
		assertEquals(sale, gateway.merchant().sentReceipts().get(0).refNum);

		details.findViewById(R.id.but_trans_print).performClick();
		// Printing asks for confirmation before sending anything to the printer.
		confirm();
		Screens.await(() -> NetworkPrinter.printed().contains("Total: $4.50"));
		assertTrue(NetworkPrinter.printed(), NetworkPrinter.printed().contains("Total: $4.50"));
		// Reached only when the checks above pass.
		printer.stop();
	}

	// ---- 4. batches ----

	@Test
	public void batchesShowTheOpenBatchQueueAndHistoryAndCloseTheBatch() throws Exception {
		// Sales of 10.00 and 20.00, a 5.00 credit and a 3.00 auth-only. The open batch shows 2
		// sales, 1 refund and a total of 10 + 20 − 5 = $25.00, while the auth waits in the queue.
		long s1 = cardSale("cc:sale", "10.00");
		cardSale("cc:sale", "20.00");
		cardSale("cc:credit", "5.00");
		long auth = cardSale("cc:authonly", "3.00");

		Activity history = historyTab();
		history.findViewById(R.id.but_batches).performClick();
		Activity batches = Screens.follow(history);
		assertEquals(BatchActivity.class, batches.getClass());
		// A visible mybutton marks the batch summary as loaded.
		Screens.await(() -> batches.findViewById(R.id.mybutton).getVisibility() == View.VISIBLE);
		assertEquals("2", text(batches, R.id.batch_sales_amount));
		assertEquals("1", text(batches, R.id.batch_refund_amount));
		assertEquals("$25.00", text(batches, R.id.batch_total_amount));
		assertTrue(Screens.visibleTexts(batches).contains("1 transaction waiting to settle"));

		batches.findViewById(R.id.but_batch_queue).performClick();
		Activity queue = Screens.follow(batches);
		assertEquals(queue.getString(R.string.title_queued), text(queue, R.id.mytitle));
		awaitRows(queue, 1);
		assertEquals(TransactionDetailsActivity.class, tapRow(queue, auth).getClass());

		batches.findViewById(R.id.display_batch_info).performClick();
		Intent shown = shadowOf(batches).getNextStartedActivity();
		assertEquals(Batch_Details.class.getName(), shown.getComponent().getClassName());
		// Built with a controller so the screen can be paused and resumed while its list loads.
		ActivityController<Batch_Details> details = Robolectric.buildActivity(Batch_Details.class, shown).setup();
		details.pause().resume(); // left and back while the list still loads
		Activity open = details.get();
		// Three rows: the two sales and the credit.
		awaitRows(open, 3);
		Screens.await(() -> open.findViewById(R.id.mybutton).getVisibility() == View.VISIBLE);
		assertEquals(open.getString(R.string.button_close), text(open, R.id.mybutton));
		assertEquals(TransactionDetailsActivity.class, tapRow(open, s1).getClass());
		open.findViewById(R.id.mybutton).performClick();
		confirm();
		Screens.await(open::isFinishing);
		assertTrue(open.isFinishing());
		// Closing leaves the first batch closed and a second, open batch after it.
		List<Merchant.Batch> all = gateway.merchant().batches();
		assertEquals(2, all.size());
		assertNotNull(all.get(0).closed);
		assertEquals(null, all.get(1).closed);

		batches.findViewById(R.id.but_batch_history).performClick();
		Activity closed = Screens.follow(batches);
		assertEquals(BatchHistoryActivity.class, closed.getClass());
		ListView rows = awaitRows(closed, 1);
		// Position 1 is the closed batch; position 0 is the list header.
		rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
		Activity old = Screens.follow(closed);
		assertEquals(Batch_Details.class, old.getClass());
		awaitRows(old, 3);
		// The closed batch keeps its two sales and its $25.00 total.
		assertEquals("Sales (2)", text(old, R.id.open_batch_sales_title));
		assertEquals("$25.00", text(old, R.id.open_batch_total));
		assertEquals(View.VISIBLE, old.findViewById(R.id.open_batch_closed_title).getVisibility());
	}

	@Test
	public void refundAndCaptureTheGatewayCannotTakeShowTheErrorNotSuccess() throws Exception {
		long cash = gate("cash", "5.00");
		long auth = cardSale("cc:authonly", "20.00");
		// Both details screens are opened while the gateway still runs.
		Activity refund = details(cash);
		Activity capture = details(auth);
		gateway.stop();

		option(refund, R.string.button_transactionRefund);
		// The refund shows the transaction error, not the voided title.
		assertEquals(refund.getString(R.string.title_transError) + ": " + refund.getString(R.string.error_transactionFail),
				awaitDialog(refund.getString(R.string.title_transError)));
		ShadowAlertDialog.reset();
		option(capture, R.string.button_transactionCapture);
		awaitDialog(capture.getString(R.string.title_transError));
		// The failed capture leaves the auth-only pending, still with typeCode A.
		assertEquals("Pending", txn(auth).status);
		assertEquals("A", txn(auth).typeCode);
	}

	@Test
	public void storedListStaysWhenTheGatewayIsUnreachableAndAnInvoiceOffersQuickSale() throws Exception {
		// An invoice stored only in the local database, with type I.
		Transaction invoice = new Transaction();
		invoice.setRefNum("1000777");
		invoice.setType("I");
		invoice.setResponse("A");
		invoice.setAmount("30.00");
		invoice.setCardHolder("Bo Lee");
		invoice.setCardNumber("XXXXXXXXXXXX1111");
		app.getDBWrapper().createTransaction(invoice);
		gateway.stop();

		Activity history = historyTab();
		history.findViewById(R.id.but_transactions).performClick();
		Activity list = Screens.follow(history);
		awaitRows(list, 1);
		Screens.await(() -> list.getString(R.string.toast_listError).equals(ShadowToast.getTextOfLatestToast()));
		// The stored row stays listed while the failed download is reported by toast.
		assertEquals(list.getString(R.string.toast_listError), ShadowToast.getTextOfLatestToast());

		Activity details = tapRow(list, 1000777);
		option(details, R.string.button_quickSale);
		Intent next = shadowOf(details).getNextStartedActivity();
		assertEquals(QuickPay_Amount.class.getName(), next.getComponent().getClassName());
		// Quick sale on the invoice opens the amount screen with the quicksale command.
		assertEquals("quicksale", next.getStringExtra("command"));
	}

	@Test
	public void closingTheBatchNeedsTheManagerPinWhenRestrictedAndAClosedBatchCannotCloseAgain() throws Exception {
		cardSale("cc:sale", "10.00");
		restrict("restrictCloseBatch");
		Activity history = historyTab();
		history.findViewById(R.id.but_batches).performClick();
		Activity batches = Screens.follow(history);
		Screens.await(() -> batches.findViewById(R.id.mybutton).getVisibility() == View.VISIBLE);
		// Two batch detail screens are opened on the same open batch before either closes it.
		Activity[] open = new Activity[2];
		for (int i = 0; i < 2; i++) {
			batches.findViewById(R.id.display_batch_info).performClick();
			open[i] = Screens.follow(batches);
			Activity screen = open[i];
			Screens.await(() -> screen.findViewById(R.id.mybutton).getVisibility() == View.VISIBLE);
		}

		open[0].findViewById(R.id.mybutton).performClick();
		confirm();
		// Confirming alone does not close the batch; the close waits for the PIN result.
		assertEquals(null, gateway.merchant().batches().get(0).closed);
		enterManagerPin(open[0]);
		Screens.await(open[0]::isFinishing);
		assertNotNull(gateway.merchant().batches().get(0).closed);

		open[1].findViewById(R.id.mybutton).performClick();
		confirm();
		enterManagerPin(open[1]);
		// The second close reaches the gateway after its PIN and gets the gateway's "Batch already
		// closed" error.
		assertEquals(open[1].getString(R.string.title_error) + ": Batch already closed", awaitDialog(open[1].getString(R.string.title_error)));
		// No third batch is opened by the refused close.
		assertEquals(2, gateway.merchant().batches().size());
	}
}
