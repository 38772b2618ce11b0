/*
 * Drives quick payments end to end through real activities under Robolectric. Each test starts a
 * GatewayServer, signs in, writes merchant settings, opens the Terminal tab and clicks through the
 * amount, description, tip, payment-choice and card, cash or check screens. Robolectric neither
 * launches a started activity nor delivers a result, so the helpers do both by hand: click
 * launches what a click started, and back hands a finished child's result to its parent.
 * Assertions then read three places: the result screen's views, the transactions the gateway's
 * merchant recorded in sending order, and the app database's stored rows and today's summary.
 * terminal() must run first in each test because it sets the app field that the database checks
 * use.
 */
package com.talvilin.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvilin.gateway.GatewayServer;
import com.talvilin.gateway.Merchant;
import com.talvilin.library.enums.Payment;
import com.talvilin.library.struct.Summary;
import com.talvilin.library.struct.Transaction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The Terminal tab's payments, run from the sign-in through the real screens against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QuickPayTest {

	/**
	 * Keyed in most tests and expected back unchanged from the gateway, while the app stores it
	 * masked to its last four digits (xxxxxxxxxxxx1111).
	 */
	private static final String VISA = "4111111111111111";

	/**
	 * A new server per test means sent(i) indexes only this test's transactions, from 0, in the
	 * order they reached the gateway.
	 */
	private GatewayServer gateway;
	/**
	 * Null until terminal() runs, so today() and every database check rely on terminal() having
	 * been called earlier in the test.
	 */
	private AppSettings app;

	@Before
	public void setUp() throws Exception {
		// Started before any sign-in, because Screens.signedIn reads its URL and its merchant's
		// user and password.
		gateway = GatewayServer.start(0);
	}

	@After
	public void tearDown() {
		gateway.stop();
		// Screens.signedIn sets this property to the server's URL; clearing it keeps the next test
		// from reaching a server that is now stopped.
		System.clearProperty("gateway.url");
	}

	// ---- steps a user takes ----

	/** Signs in, applies the merchant settings given as name/value pairs and opens the Terminal tab. */
	private Activity terminal(String... settings) throws Exception {
		TabAct tabs = Screens.signedIn(gateway);
		app = (AppSettings) tabs.getApplication();
		app.getDBWrapper().updateSetting("firstlogin", "no");
		// Settings are written before the tab's activity is built, so the screens opened
		// afterwards read them. The array is read two at a time, so an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < settings.length; i += 2)
			app.getDBWrapper().updateSetting(settings[i], settings[i + 1]);
		// The tab host's spec tagged terminal holds the intent TabAct hosts; Screens.open launches
		// it as a standalone activity that the test can click.
		return Screens.open(shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag("terminal")).getContentAsIntent());
	}

	/**
	 * Returns the launched screen the click started, or the same screen when nothing was started,
	 * which lets a test assert that a click opened nothing.
	 */
	private static Activity click(Activity screen, int id) throws Exception {
		screen.findViewById(id).performClick();
		return Screens.follow(screen);
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** Puts the cursor in a field (Robolectric keeps the activity's focused view apart). */
	private static void focus(Activity screen, int id) {
		View field = screen.findViewById(id);
		field.requestFocus();
		shadowOf(screen).setCurrentFocus(field);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Hands a finished screen's result back to the screen that started it, as Android does. */
	private static void back(Activity child, Activity parent) {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	private static void touch(View row) {
		// A down at time 0 and an up 5 ms later at the same point (1,1) form a tap, for rows that
		// react to touch events rather than to performClick.
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** The message of the dialog on screen. */
	private static String dialog() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Presses a button of the dialog on screen and returns its message. */
	private static String answer(int button) {
		String message = dialog();
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling runs the button's handler, and whatever dialog or screen it posts, before the
		// caller checks the result.
		ShadowLooper.idleMainLooper();
		return message;
	}

	/** Keys the card in and presses Process; returns the result screen once the gateway answered. */
	private static Activity keyCard(Activity card, String number, String expiry) throws Exception {
		type(card, R.id.edit_cardnum, number);
		type(card, R.id.edit_exp, expiry);
		type(card, R.id.edit_cvv, "123");
		type(card, R.id.edit_holder, "Ana Ruiz");
		type(card, R.id.edit_zipcode, "90210");
		return process(card, R.id.mybutton);
	}

	private static Activity process(Activity card, int button) throws Exception {
		Activity processing = click(card, button);
		// The processing screen waits on the gateway off the main thread; await polls for up to 10
		// s until it finishes, and the assertion fails if it never does.
		assertTrue(Screens.await(processing::isFinishing));
		back(processing, card);
		// Once its result is back, the card screen starts the result screen, and follow launches
		// it.
		return Screens.follow(card);
	}

	/** Order_Result sends by itself; waits until its answer shows. */
	private static Activity orderResult(Activity from, int button) throws Exception {
		Activity result = click(from, button);
		// The result screen sends the payment without being asked, so the test waits for its Done
		// button to become visible rather than for an activity to finish.
		assertTrue(Screens.await(() -> shown(result, R.id.but_trans_done)));
		return result;
	}

	private Summary today() {
		// Today's summary is looked up under the current date as two-digit month, day and year in
		// the US locale.
		return app.getDBWrapper().getSummary(new SimpleDateFormat("MMddyy", Locale.US).format(new Date()));
	}

	private Merchant.Txn sent(int i) {
		// Index 0 is the first transaction this test sent.
		return gateway.merchant().transactions().get(i);
	}

	private static BigDecimal money(String s) {
		return new BigDecimal(s);
	}

	// ---- one test per job ----

	@Test
	public void quickPayTakesAmountTaxDescriptionAndACustomTipThenOffersTheEnabledMethods() throws Exception {
		// Tax on at 8.250%, a tip prompt with a warning level of 20, and cash and check enabled
		// alongside card.
		Activity terminal = terminal("calcTax", "true", "saleTax", "8.250", "enableTip", "Prompt for Tip",
				"tipwarning", "20", "enableCash", "true", "enableCheck", "true");
		Activity amount = click(terminal, R.id.but_quick);
		type(amount, R.id.edit_subtotal, "20.00");
		// Tax is 20.00 × 8.250% = 1.65, so the amount label reads 20.00 + 1.65 = 21.65.
		assertEquals("1.65", text(amount, R.id.edit_tax));
		assertEquals("$21.65", text(amount, R.id.label_amount));

		Activity desc = click(amount, R.id.but_amount_next);
		// A fresh database starts the invoice number at 1001.
		assertEquals("1001", text(desc, R.id.edit_invoice));
		type(desc, R.id.edit_desc, "Coffee beans");
		type(desc, R.id.edit_ponum, "PO-7");
		Activity tip = click(desc, R.id.mybutton);
		assertEquals(Prompt_For_Tip.class, tip.getClass());
		// The 15% row reads $3.25, which is 15% of the taxed 21.65 (3.2475) rounded to cents.
		assertEquals("$3.25", text(tip, R.id.tv_pft_15_tip));

		// The custom row reacts to touch and starts an entry screen; choosing the decimal type
		// makes 3.00 a dollar amount rather than a percentage.
		touch(tip.findViewById(R.id.pft_custom_rl));
		Activity custom = Screens.follow(tip);
		custom.findViewById(R.id.discount_type_decimal).performClick();
		type(custom, R.id.order_discount_input, "3.00");
		custom.findViewById(R.id.mybutton).performClick();
		back(custom, tip);
		// 21.65 + 3.00 = 24.65; the tip stays under the warning level of 20, so the process
		// confirmation is the only dialog that follows.
		assertEquals("$24.65", text(tip, R.id.tv_pft_total));
		tip.findViewById(R.id.mybutton).performClick();
		assertEquals("Process transaction for 24.65?", answer(AlertDialog.BUTTON_POSITIVE));
		// The tip screen finishes after the confirmation, and its result makes the description
		// screen start the payment options.
		back(tip, desc);

		Activity options = Screens.follow(desc);
		assertEquals(Payment_Options.class, options.getClass());
		String offered = Screens.visibleTexts(options);
		assertTrue(offered, offered.contains("Amount Due: $24.65") && offered.contains("Credit Card")
				&& offered.contains("Cash") && offered.contains("Check"));
		// Card is chosen from the options; keyCard fills the card form and returns the result
		// screen.
		Activity result = keyCard(click(options, R.id.but_pay_credit), VISA, "1230");

		assertEquals(TransactionResult.class, result.getClass());
		Merchant.Txn t = sent(0);
		// The amount sent already includes tip and tax, and each of them is also sent on its own
		// field.
		assertEquals("cc:sale", t.command);
		assertEquals(money("24.65"), t.amount);
		assertEquals(money("3.00"), t.tip);
		assertEquals(money("1.65"), t.tax);
		assertEquals("1001", t.details.get("Invoice"));
		assertEquals("Coffee beans", t.details.get("Description"));
		assertEquals("PO-7", t.details.get("PONum"));
		// Today's summary keeps the tip as text with two decimals.
		assertEquals("3.00", today().getTipAmount());
	}

	@Test
	public void keyedCardSaleIsApprovedShownAndRecorded() throws Exception {
		// With no payment kind but card enabled, the amount screen goes straight to the card
		// screen.
		Activity amount = click(terminal(), R.id.but_quick);
		type(amount, R.id.edit_subtotal, "12.00");
		Activity card = click(amount, R.id.mybutton);
		assertEquals("only card payments are on", QuickPay_Card.class, card.getClass());

		type(card, R.id.edit_cardnum, VISA);
		ImageView logo = (ImageView) card.findViewById(R.id.image_cardpic);
		// Typing the number alone is enough to show the card kind's logo and the CVV field, while
		// Process stays hidden until the other fields are filled.
		assertEquals(Payment.VISA.getImageResourceId(), shadowOf(logo.getDrawable()).getCreatedFromResId());
		assertTrue(shown(card, R.id.edit_cvv));
		assertFalse(shown(card, R.id.mybutton));
		Activity result = keyCard(card, VISA, "1230");

		Merchant.Txn t = sent(0);
		assertEquals("cc:sale", t.command);
		assertEquals(money("12.00"), t.amount);
		assertEquals(VISA, t.cardNumber);
		assertEquals("1230", t.cardExp);
		assertEquals("90210", t.avsZip);
		// The result screen shows the gateway's reference with a # prefix, its auth and AVS codes,
		// and M for the card code.
		assertEquals(app.getString(R.string.title_transApproved), text(result, R.id.mytitle));
		assertEquals("#" + t.refNum, text(result, R.id.label_trans_ref));
		assertEquals(t.authCode, text(result, R.id.label_trans_authcode));
		assertEquals(t.avsCode, text(result, R.id.label_trans_addrverify));
		assertEquals("M", text(result, R.id.label_trans_cardcode));

		// An approved sale moves the next invoice number from 1001 to 1002.
		assertEquals("1002", app.getDBWrapper().getSetting("nextInvoice"));
		assertEquals(1, today().getSaleCount());
		assertEquals("12.00", today().getTotalAmount());
		Transaction stored = app.getDBWrapper().getTransactions().get(0);
		// The stored row keeps the gateway's reference as text, type S and the number masked to
		// its last four digits.
		assertEquals(Long.toString(t.refNum), stored.getRefNum());
		assertEquals("S", stored.getType());
		assertEquals("xxxxxxxxxxxx1111", stored.getCardNumber());
	}

	@Test
	public void afterAnAuthorizationTheSignatureCapturesItAndTheReceiptIsEmailed() throws Exception {
		// Sale type Auth Only sends cc:authonly; the signature prompt makes the result screen
		// start the signature screen.
		Activity terminal = terminal("saleType", "Auth Only", "promptSignature", "true", "enableCash", "true");
		Activity amount = click(terminal, R.id.but_quick);
		type(amount, R.id.edit_subtotal, "30.00");
		Activity options = click(amount, R.id.mybutton);
		Activity result = keyCard(click(options, R.id.but_pay_credit), VISA, "1230");
		assertEquals("cc:authonly", sent(0).command);

		Activity sign = Screens.follow(result);
		assertEquals("the signature is asked for", Signature_Activity.class, sign.getClass());
		sign.findViewById(R.id.but_accept).performClick();
		back(sign, result);
		// Capture runs in the background after the signature comes back; the signatureCaptured
		// setting turning true marks when it has finished.
		assertTrue(Screens.await(() -> "true".equals(app.getDBWrapper().getSetting("signatureCaptured"))));
		assertEquals(app.getString(R.string.text_signatureSuccess), text(result, R.id.but_trans_sign));
		Merchant.Txn t = sent(0);
		assertFalse(t.signature.isEmpty());
		// Capturing turns the authorization into an S transaction inside the gateway's first
		// batch.
		assertEquals("captured into the batch", "S", t.typeCode);
		assertEquals(gateway.merchant().batches().get(0).refNum, t.batchRefNum);

		assertEquals(ReceiptWebView.class, click(result, R.id.but_view_receipt).getClass());

		// The left button asks for an address in a custom dialog; the gateway records the receipt
		// it was asked to send, under the sale's reference.
		result.findViewById(R.id.but_trans_left).performClick();
		Dialog email = ShadowDialog.getLatestDialog();
		((EditText) email.findViewById(R.id.custom_dialog_input)).setText("ana@example.com");
		email.findViewById(R.id.custom_dialog_ok).performClick();
		assertTrue(Screens.await(() -> !gateway.merchant().sentReceipts().isEmpty()));
		Merchant.Sent receipt = gateway.merchant().sentReceipts().get(0);
		assertEquals(t.refNum, receipt.refNum);
		assertEquals("ana@example.com", receipt.email);
		assertTrue(Screens.await(() -> dialog().equals("Receipt was emailed to ana@example.com.")));

		// Leaving through the right button returns to the tabs and resets the capture flag to
		// false for the next payment.
		assertEquals(TabAct.class, click(result, R.id.but_trans_right).getClass());
		assertEquals("false", app.getDBWrapper().getSetting("signatureCaptured"));
	}

	@Test
	public void cashAndCheckArePaidThroughOrderResult() throws Exception {
		Activity terminal = terminal("enableCash", "true", "enableCheck", "true");
		Activity amount = click(terminal, R.id.but_quick);
		type(amount, R.id.edit_subtotal, "13.50");
		Activity options = click(amount, R.id.mybutton);
		Activity cash = click(options, R.id.but_pay_cash);
		// Bills add up as they are pressed. A 10 alone is below the 13.50 due, so it is refused
		// before anything is sent.
		cash.findViewById(R.id.but_bill10).performClick();
		cash.findViewById(R.id.but_cash_next).performClick();
		assertEquals("Cash tendered can't be less than amount due.", dialog());
		assertTrue(gateway.merchant().transactions().isEmpty());
		cash.findViewById(R.id.but_bill5).performClick();
		// 10 + 5 = 15.00 tendered, so the change due is 15.00 − 13.50 = 1.50.
		assertEquals("$1.50", text(cash, R.id.cash_change_due));
		Activity paid = orderResult(cash, R.id.but_cash_next);
		assertEquals(app.getString(R.string.title_transApproved), text(paid, R.id.mytitle));
		// The result screen's second line shows the 15.00 tendered, while the gateway receives the
		// 13.50 due.
		assertEquals("15.00", text(paid, R.id.label_order_result2));
		assertEquals("Reference #" + sent(0).refNum, text(paid, R.id.label_order_result6));
		assertEquals("cash", sent(0).command);
		assertEquals(money("13.50"), sent(0).amount);
		paid.findViewById(R.id.but_trans_done).performClick();
		// Results are passed back down the chain by hand; Done closes each screen in turn, ending
		// with the amount screen finishing.
		back(paid, cash);
		back(cash, options);
		back(options, amount);
		assertTrue("back at the terminal", amount.isFinishing());

		amount = click(terminal, R.id.but_quick);
		type(amount, R.id.edit_subtotal, "7.00");
		Activity check = click(click(amount, R.id.mybutton), R.id.but_pay_check);
		// The button is pressed twice with the check number empty before the error dialog is
		// shown.
		check.findViewById(R.id.but_check_next).performClick();
		check.findViewById(R.id.but_check_next).performClick();
		assertEquals("A valid check number is required.", dialog());
		type(check, R.id.edit_check_num, "1042");
		type(check, R.id.edit_notes, "Signed by Ana");
		paid = orderResult(check, R.id.but_check_next);
		assertEquals("1042", text(paid, R.id.label_order_result2));
		assertEquals("external:check:sale", sent(1).command);
		assertEquals("1042", sent(1).details.get("CheckNum"));
		assertEquals("Signed by Ana", sent(1).details.get("Comments"));

		// Two sales today: 13.50 + 7.00 = 20.50.
		assertEquals(2, today().getSaleCount());
		assertEquals("20.50", today().getTotalAmount());
		List<Transaction> stored = app.getDBWrapper().getTransactions();
		assertEquals(2, stored.size());
		// The two stored rows have types CA and CH in either order, so both concatenations are
		// accepted.
		assertTrue(stored.get(0).getType() + stored.get(1).getType(), (stored.get(0).getType() + stored.get(1).getType()).matches("CACH|CHCA"));
	}

	@Test
	public void refundBehindTheManagerPinCreditsTheCard() throws Exception {
		// Refunds are restricted behind an enabled manager PIN of 4321.
		Activity terminal = terminal("enableCash", "true", "enableManagerPin", "true", "managerPin", "4321",
				"restrictRefundTransaction", "true");
		Activity pin = click(terminal, R.id.but_refund);
		assertEquals(Pin_Activity.class, pin.getClass());
		// A wrong PIN shows a toast and keeps the PIN screen open. The right one, typed without
		// pressing any button, finishes it.
		type(pin, R.id.pin_input, "1111");
		assertEquals(app.getString(R.string.pin_wrong), ShadowToast.getTextOfLatestToast());
		assertFalse(pin.isFinishing());
		type(pin, R.id.pin_input, "4321");
		back(pin, terminal);

		Activity amount = Screens.follow(terminal);
		// After the PIN, the terminal starts the amount screen in refund mode, and its button
		// carries the refund label.
		assertEquals(app.getString(R.string.button_refund), text(amount, R.id.mybutton));
		type(amount, R.id.edit_subtotal, "4.00");
		Activity options = click(amount, R.id.mybutton);
		// With cash enabled and check not enabled, the options show card and cash but no check.
		assertTrue(shown(options, R.id.but_pay_credit) && shown(options, R.id.but_pay_cash));
		assertFalse(shown(options, R.id.but_pay_check));
		Activity result = keyCard(click(options, R.id.but_pay_credit), VISA, "1230");

		assertEquals(app.getString(R.string.title_refundAccepted), text(result, R.id.mytitle));
		assertEquals("cc:credit", sent(0).command);
		assertEquals(money("4.00"), sent(0).amount);
		assertEquals(1, today().getRefundCount());
		// A refund is taken off the day's total: 0 − 4.00 = −4.00.
		assertEquals("-4.00", today().getTotalAmount());
		assertEquals("C", app.getDBWrapper().getTransactions().get(0).getType());
	}

	@Test
	public void postAuthNeedsSixCharactersAndSendsTheCode() throws Exception {
		Activity terminal = terminal("enableCash", "true");
		Activity postAuth = click(terminal, R.id.but_post_auth);
		type(postAuth, R.id.edit_auth_code, "12345");
		// With five characters the next button does nothing, so click returns the same screen.
		assertEquals("too short: nothing opens", postAuth, click(postAuth, R.id.but_authcode_next));
		type(postAuth, R.id.edit_auth_code, "A12345");
		Activity amount = click(postAuth, R.id.but_authcode_next);
		// The amount screen's status line shows the auth code being posted.
		assertEquals(app.getString(R.string.text_postAuth, "A12345"), text(amount, R.id.status_left));
		type(amount, R.id.edit_subtotal, "9.00");
		Activity card = click(amount, R.id.mybutton);
		assertEquals("a post-auth skips the payment choices", QuickPay_Card.class, card.getClass());
		Activity result = keyCard(card, VISA, "1230");

		assertEquals("cc:postauth", sent(0).command);
		// The typed code is sent as the auth code and is shown back on the result screen.
		assertEquals("A12345", sent(0).authCode);
		assertEquals(app.getString(R.string.title_transApproved), text(result, R.id.mytitle));
		assertEquals("A12345", text(result, R.id.label_trans_authcode));
	}

	@Test
	public void postAuthThroughTheDescriptionScreenSendsTheCode() throws Exception {
		Activity postAuth = click(terminal("enableCash", "true"), R.id.but_post_auth);
		type(postAuth, R.id.edit_auth_code, "A12345");
		Activity amount = click(postAuth, R.id.but_authcode_next);
		type(amount, R.id.edit_subtotal, "9.00");
		amount.findViewById(R.id.but_amount_next).performClick(); // on to the tax field
		// The second press of the same button leaves the amount screen for the description screen.
		Activity desc = click(amount, R.id.but_amount_next);
		assertEquals(QuickPay_Desc.class, desc.getClass());
		// From the description screen a post-auth goes straight to the card screen, with no
		// options or tip step.
		Activity result = keyCard(click(desc, R.id.mybutton), VISA, "1230");

		assertEquals("cc:postauth", sent(0).command);
		assertEquals("A12345", sent(0).authCode);
		assertEquals("A12345", text(result, R.id.label_trans_authcode));
	}

	@Test
	public void anotherAppsPaymentRequestIsPaidAndAnswered() throws Exception {
		// Called only to sign in and set app. The request below opens the amount screen directly,
		// the way another app's intent would.
		terminal();
		Intent request = new Intent(Intent.ACTION_SEND).setClassName(app, QuickPay_Amount.class.getName())
				.putExtra("requestCode", "9998105122").putExtra("command", "101")
				.putExtra("amount", "12.00").putExtra("tax", "1.00");
		Activity amount = Screens.open(request);
		// The amount and tax extras are added together: 12.00 + 1.00 = 13.00.
		assertEquals("$13.00", text(amount, R.id.label_amount));
		Activity card = click(amount, R.id.mybutton);
		Activity result = keyCard(card, VISA, "1230");
		Merchant.Txn t = sent(0);
		assertEquals("cc:sale", t.command);
		assertEquals(money("13.00"), t.amount);

		result.findViewById(R.id.but_trans_right).performClick();
		// A request from another app ends without starting the tab screen again.
		assertNull("no return to the tabs", shadowOf(result).getNextStartedActivity());
		back(result, card);
		back(card, amount);
		// The amount screen answers the caller with RESULT_OK and an ACTION_SEND intent carrying
		// the outcome, the gateway reference, the auth code and error code 0.
		assertTrue(amount.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(amount).getResultCode());
		Intent answer = shadowOf(amount).getResultIntent();
		assertEquals(Intent.ACTION_SEND, answer.getAction());
		assertEquals("Approved", answer.getStringExtra("result"));
		assertEquals(Long.toString(t.refNum), answer.getStringExtra("refnum"));
		assertEquals(t.authCode, answer.getStringExtra("authcode"));
		assertEquals("0", answer.getStringExtra("errorcode"));
	}

	// ---- rules and error paths ----

	@Test
	public void badCardNumberOrExpiryShowsItsErrorAndSendsNothing() throws Exception {
		Activity amount = click(terminal(), R.id.but_quick);
		type(amount, R.id.edit_subtotal, "5.00");
		Activity card = click(amount, R.id.mybutton);
		type(card, R.id.edit_cardnum, "4111111111111112");
		type(card, R.id.edit_exp, "1230");
		// A number the app rejects keeps Process hidden, so the next button is used instead.
		assertFalse(shown(card, R.id.mybutton));
		// The cursor is put in the zip field before next is pressed, as in the decline test below.
		focus(card, R.id.edit_zipcode);
		card.findViewById(R.id.but_card_next).performClick();
		// The number is refused locally, with its own error dialog.
		assertEquals(app.getString(R.string.error_invalidCcNumber), dialog());

		type(card, R.id.edit_cardnum, VISA);
		// A valid number with this expiry gets the expiry error instead; neither attempt reaches
		// the gateway.
		type(card, R.id.edit_exp, "0120");
		card.findViewById(R.id.mybutton).performClick();
		assertEquals(app.getString(R.string.error_invalidExpDate), dialog());
		assertTrue(gateway.merchant().transactions().isEmpty());
	}

	@Test
	public void cardTheGatewayRefusesShowsDeclinedStoresNoSaleAndRetryPays() throws Exception {
		Activity amount = click(terminal(), R.id.but_quick);
		type(amount, R.id.edit_subtotal, "8.00");
		Activity card = click(amount, R.id.mybutton);
		type(card, R.id.edit_cardnum, VISA);
		// A three-digit expiry passes the app's checks and is sent; the gateway answers with
		// result code E.
		type(card, R.id.edit_exp, "130");
		focus(card, R.id.edit_zipcode);
		Activity result = process(card, R.id.but_card_next);

		assertEquals("E", sent(0).resultCode);
		assertEquals(app.getString(R.string.title_transDeclined), text(result, R.id.mytitle));
		assertEquals(sent(0).error, text(result, R.id.label_response_error));
		assertEquals(app.getString(R.string.button_retry), text(result, R.id.but_trans_left));
		// A decline stores no sale and leaves the invoice number at 1001.
		assertEquals(0, today().getSaleCount());
		assertEquals("1001", app.getDBWrapper().getSetting("nextInvoice"));

		// Retry reopens the card screen for the same 8.00.
		Activity retry = click(result, R.id.but_trans_left);
		assertEquals(QuickPay_Card.class, retry.getClass());
		result = keyCard(retry, VISA, "0130");
		assertEquals(app.getString(R.string.title_transApproved), text(result, R.id.mytitle));
		assertEquals(money("8.00"), sent(1).amount);
		assertEquals(1, today().getSaleCount());
		// Only the approved retry moves the invoice number on, to 1002.
		assertEquals("1002", app.getDBWrapper().getSetting("nextInvoice"));
	}

	@Test
	public void unrestrictedRefundOpensTheAmountAndACashRefundCountsAsARefund() throws Exception {
		// A manager PIN is saved but not enabled, so the refund restriction does not apply.
		Activity terminal = terminal("enableCash", "true", "managerPin", "4321", "restrictRefundTransaction", "true");
		Activity amount = click(terminal, R.id.but_refund);
		assertEquals("the manager PIN is not enabled", QuickPay_Amount.class, amount.getClass());
		type(amount, R.id.edit_subtotal, "3.00");
		Activity cash = click(click(amount, R.id.mybutton), R.id.but_pay_cash);
		// In refund mode the cash screen shows the amount to pay out instead of collecting bills.
		assertEquals(app.getString(R.string.title_cash_refund), text(cash, R.id.mytitle));
		assertEquals("$3.00", text(cash, R.id.cash_refund_amount));
		Activity paid = orderResult(cash, R.id.but_cash_next);

		assertEquals(app.getString(R.string.title_refundAccepted), text(paid, R.id.mytitle));
		assertEquals("cash:refund", sent(0).command);
		assertEquals(1, today().getRefundCount());
		// A cash refund is stored as type Z and counted as a refund.
		assertEquals("Z", app.getDBWrapper().getTransactions().get(0).getType());
	}

	@Test
	public void aTipAboveTheWarningLevelAsksBeforePaying() throws Exception {
		// Warning level 18, with no payment kind but card enabled.
		Activity terminal = terminal("enableTip", "Prompt for Tip", "tipwarning", "18");
		Activity amount = click(terminal, R.id.but_quick);
		type(amount, R.id.edit_subtotal, "10.00");
		Activity tip = click(amount, R.id.mybutton);
		// 20% of 10.00 is 2.00, above 18%. The process confirmation comes first; answering yes
		// brings the warning, and No keeps the tip screen open.
		touch(tip.findViewById(R.id.pft_20_rl));
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Tip exceeds 18%, continue?", answer(AlertDialog.BUTTON_NEGATIVE));
		assertFalse(tip.isFinishing());

		touch(tip.findViewById(R.id.pft_15_rl));
		// 15% of 10.00 is 1.50, giving 11.50, which is under the level, so the confirmation alone
		// finishes the screen.
		assertEquals("Process transaction for 11.50?", answer(AlertDialog.BUTTON_POSITIVE));
		assertTrue("no warning under the level", tip.isFinishing());
		back(tip, amount);
		// Once the tip result is back, the amount screen starts the card screen, because no other
		// payment kind is on.
		Activity result = keyCard(Screens.follow(amount), VISA, "1230");
		assertEquals(TransactionResult.class, result.getClass());
		assertEquals(money("11.50"), sent(0).amount);
		assertEquals(money("1.50"), sent(0).tip);
	}
}
