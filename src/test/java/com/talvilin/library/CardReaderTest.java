/*
 * Drives payments and gift cards end to end through the real screens, using Robolectric and a
 * gateway started for each test. A test picks a reader in Settings, sets the fake card data
 * through system properties, and then walks the screen chain. The chain runs Terminal,
 * QuickPay_Amount, QuickPay_Card, CardScreen and ProcessScreen, or goes through OrderActivity and
 * GiftCardActivity. The helpers child and back imitate Android's start-for-result handling, and
 * the test finally checks the transactions and gift card balances the gateway recorded.
 */
package com.talvilin.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talvilin.gateway.GatewayServer;
import com.talvilin.gateway.Merchant;
import com.talvilin.library.classes.GiftCard;
import com.talvilin.library.device.CardScreen;
import com.talvilin.library.device.DeviceWrapper;
import com.talvilin.library.device.SwiperService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** Card readers: a swipe into a payment through CardScreen, each reader, and gift cards. */
@RunWith(RobolectricTestRunner.class)
public class CardReaderTest {

	/**
	 * The track uses the usual track 1 and track 2 layout, where 2912 is the expiry in YYMM form.
	 * approvedSale therefore expects it to reach the gateway as cardExp "1229".
	 */
	private static final String VISA = "%B4111111111111111^RUIZ/ANA^2912101000000000000?;4111111111111111=29121010000000000000?";
	private static final String GIFT_NUMBER = "1976123456789012";
	/**
	 * The gift card uses the same track layout, with GIFT_NUMBER as the account number in both
	 * tracks.
	 */
	private static final String GIFT = "%B" + GIFT_NUMBER + "^GIFT/CARD^4912101000000000000?;" + GIFT_NUMBER + "=49121010000000000000?";

	private GatewayServer gateway;
	private TabAct tabs;
	private AppSettings app;

	@Before
	public void setUp() throws Exception {
		DeviceWrapper.instance = null; // a fresh app process: Robolectric keeps static state between tests
		// A new gateway is started for each test, so its transaction list begins empty. The tests
		// depend on this when they check size() == 0 or read the transaction at index 0.
		gateway = GatewayServer.start(0);
		tabs = Screens.signedIn(gateway);
		app = (AppSettings) RuntimeEnvironment.getApplication();
		// SwiperService, bound as Android binds the manifest's services
		SwiperService service = Robolectric.setupService(SwiperService.class);
		// With this binding in place, when the app binds to SwiperService it gets this instance's
		// binder instead of nothing.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SwiperService.class), service.onBind(null));
	}

	@After
	public void tearDown() {
		// System properties are shared across the whole JVM. The reader and gateway settings are
		// cleared here so a card or reader left from one test does not leak into the next.
		gateway.stop();
		System.clearProperty("gateway.url");
		System.clearProperty("card.track");
		System.clearProperty("audio.reader");
	}

	// ---------------------------------------------------------------- screens, as Android runs them

	private final Map<Activity, Intent> started = new IdentityHashMap<>();
	/**
	 * Both maps are keyed by object identity. They keep each opened screen's controller and its
	 * copy of the starting intent, which back later needs to finish the screen's lifecycle and to
	 * deliver its result.
	 */
	private final Map<Activity, ActivityController<?>> screens = new IdentityHashMap<>();

	private Activity tab(String tag) throws Exception {
		return Screens.open(shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag(tag)).getContentAsIntent());
	}

	/** Opens the screen of this type that this one started last, on its own copy of the intent. */
	private Activity child(Activity parent, Class<? extends Activity> type) throws Exception {
		Intent next;
		// Started intents that name a different class are taken off the queue and dropped. After
		// this call, a later child search only sees intents started after the match.
		while ((next = shadowOf(parent).getNextStartedActivity()) != null)
			if (next.getComponent().getClassName().equals(type.getName())) {
				ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, new Intent(next)).setup();
				// Running the main looper lets work posted during setup run before the test looks
				// at the screen.
				ShadowLooper.idleMainLooper();
				screens.put(screen.get(), screen);
				started.put(screen.get(), new Intent(next));
				return screen.get();
			}
		throw new AssertionError(type.getSimpleName() + " did not open");
	}

	/** Closes the finished screen as Android does and hands its result to the screen that started it. */
	private void back(Activity child, Activity parent) {
		assertTrue(child.getClass().getSimpleName() + " finished", child.isFinishing());
		screens.get(child).pause().stop().destroy();
		// The stored copy of the starting intent is passed so the result is matched to the request
		// that opened the child screen.
		shadowOf(parent).receiveResult(started.get(child), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	private static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	/** The dialog on screen whose title or message has this text, or null. */
	private static AlertDialog dialog(String text) {
		// The list is reversed so the most recent matching dialog is found first. String.valueOf
		// turns a missing title or message into "null", so the contains check cannot throw.
		List<Dialog> shown = new ArrayList<>(ShadowDialog.getShownDialogs());
		Collections.reverse(shown);
		for (Dialog d : shown)
			if (d instanceof AlertDialog && d.isShowing()
					&& (String.valueOf(shadowOf((AlertDialog) d).getTitle()).contains(text)
							|| String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(text)))
				return (AlertDialog) d;
		return null;
	}

	// ---------------------------------------------------------------- the person running: readers and cards

	/** Settings > General > Card reader: the audio jack (name null), or the paired Bluetooth device of this name. */
	private void chooseReader(String name) throws Exception {
		Activity settings = tab("settings");
		ListView list = (ListView) settings.findViewById(R.id.settings_list);
		// Position 0 of the settings list opens Settings_General.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity general = child(settings, Settings_General.class);
		if (name != null) {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			shadowOf(adapter).setEnabled(true);
			// A single bonded device with this fixed address stands in for the paired reader. The
			// plugging test later expects this same address to come back after unplugging.
			BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
			shadowOf(device).setName(name);
			shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
			shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		}
		click(general, R.id.general_reader_row);
		// In the reader-type dialog, item 1 selects the audio jack and item 0 selects Bluetooth.
		// Choosing Bluetooth opens a second dialog listing the paired devices.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(name == null ? 1 : 0);
		if (name != null) // the paired devices, "name@address"
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowLooper.idleMainLooper();
		// Choosing the audio jack stores the reader name as "PaysaberJack".
		assertEquals(name == null ? "PaysaberJack" : name, app.getSwiperName());
	}

	/** Plugs this reader (unimag or ipjack) into the audio jack. */
	private void plugAudioReader(String reader) {
		System.setProperty("audio.reader", reader);
		jack(1);
	}

	private void jack(int state) {
		// The headset-plug broadcast uses state 1 for plugged in and 0 for unplugged. Because it
		// is sent as sticky, receivers registered after this call still see the last state.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
		ShadowLooper.idleMainLooper();
	}

	private static void swipe(String track) {
		// The track stays set until it is cleared, so every later read takes the same card.
		// aBadReadAsksToRetryAndTheNextSwipePays clears it on purpose.
		System.setProperty("card.track", track);
	}

	// ---------------------------------------------------------------- flows

	/** Terminal > Quick payment, the subtotal, Pay: QuickPay_Card, which opens CardScreen. */
	private Activity quickPay(String subtotal) throws Exception {
		Activity terminal = tab("terminal");
		click(terminal, R.id.but_quick);
		Activity amount = child(terminal, QuickPay_Amount.class);
		// The subtotal is typed in cents: "1250" becomes the 12.50 that approvedSale checks.
		type(amount, R.id.edit_subtotal, subtotal);
		click(amount, R.id.mybutton);
		return child(amount, QuickPay_Card.class);
	}

	/** Waits for CardScreen to take the card, returns to QuickPay_Card and follows ProcessScreen to the gateway's answer. */
	private void swipedIntoPayment(Activity card, Activity reader) throws Exception {
		// The visible texts serve as the failure message, so a reader that never finishes shows
		// what it was displaying.
		assertTrue(Screens.visibleTexts(reader), Screens.await(reader::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
		back(reader, card);
		Activity process = child(card, ProcessScreen.class);
		assertTrue(Screens.await(process::isFinishing));
	}

	/** The last transaction at the gateway: a sale approved for the swiped card. */
	private Merchant.Txn approvedSale(String amount) {
		List<Merchant.Txn> all = gateway.merchant().transactions();
		// Only the most recent transaction is checked. The error field is the assertion message,
		// which shows the gateway's error whenever the result code is not "A".
		Merchant.Txn t = all.get(all.size() - 1);
		assertEquals(t.error, "A", t.resultCode);
		assertEquals("cc:sale", t.command);
		assertEquals(new BigDecimal(amount), t.amount);
		assertEquals("4111111111111111", t.cardNumber);
		assertEquals("1229", t.cardExp);
		return t;
	}

	private OrderActivity newOrder() throws Exception {
		app.getDBWrapper().updateSetting("saleType", "Sale"); // gift cards are sold in Sale mode only
		Activity terminal = tab("terminal");
		click(terminal, R.id.but_order);
		OrderActivity order = (OrderActivity) child(terminal, OrderActivity.class);
		order.onCreateOptionsMenu(new RoboMenu(order)); // what Android does when the menu opens
		return order;
	}

	/** The order menu item, then GiftCardActivity as it opens (the reader reads a card being swiped). */
	private Activity giftCardScreen(OrderActivity order, int item) throws Exception {
		// clickMenuItem returns whether the menu item was handled, so a missing item fails here
		// and not in child.
		assertTrue(shadowOf(order).clickMenuItem(item));
		return child(order, GiftCardActivity.class);
	}

	// ---------------------------------------------------------------- job 1: a swipe into a payment

	@Test
	public void swipeOnTheAudioJackReaderPaysAtTheGateway() throws Exception {
		chooseReader(null);
		plugAudioReader("unimag");
		swipe(VISA);
		Activity card = quickPay("1250");
		swipedIntoPayment(card, child(card, CardScreen.class));

		approvedSale("12.50");
	}

	@Test
	public void manualLeavesTheReaderForKeyedEntry() throws Exception {
		chooseReader("MagTek uDynamo");
		Activity card = quickPay("1250"); // nobody swipes
		Activity reader = child(card, CardScreen.class);
		// Choosing manual entry closes the reader with result code 404 and the manualkey flag set.
		// QuickPay_Card then stays open with its card number field enabled, and nothing is sent to
		// the gateway.
		click(reader, R.id.but_manual);
		assertTrue(Screens.await(reader::isFinishing));
		assertEquals(404, shadowOf(reader).getResultCode());
		assertTrue(shadowOf(reader).getResultIntent().getBooleanExtra("manualkey", false));
		back(reader, card);
		assertFalse(card.isFinishing());
		assertTrue(card.findViewById(R.id.edit_cardnum).isEnabled());
		assertEquals(0, gateway.merchant().transactions().size());
	}

	@Test
	public void aBadReadAsksToRetryAndTheNextSwipePays() throws Exception {
		chooseReader(null);
		// The ipjack reader only reads once its prompt is shown. The card is therefore swiped
		// after the prompt appears, not before the payment starts.
		plugAudioReader("ipjack"); // it waits for the card, so the person swipes when asked
		Activity card = quickPay("1250");
		Activity reader = child(card, CardScreen.class);
		assertTrue(Screens.await(() -> Screens.visibleTexts(reader).contains("swipe the card")));
		swipe("%BNOT A CARD?");
		Thread.sleep(600); // the swipe passes the reader
		// Clearing the track after the pause means the bad data is read as one failed swipe and is
		// not read again.
		System.clearProperty("card.track");
		assertTrue(Screens.visibleTexts(reader), Screens.await(() -> dialog("Card Read Fail #1") != null));
		// The good track is set before the retry button is pressed, so the read that starts on
		// retry picks up the Visa card.
		swipe(VISA);
		dialog("Card Read Fail #1").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		swipedIntoPayment(card, reader);
		approvedSale("12.50");
	}

	@Test
	public void backOnTheReaderCancelsThePayment() throws Exception {
		chooseReader("MagTek uDynamo");
		Activity card = quickPay("1250");
		Activity reader = child(card, CardScreen.class);
		// The back key closes the reader with RESULT_CANCELED and the back_pressed flag.
		// QuickPay_Card then finishes as well, and no transaction is recorded.
		reader.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(reader.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(reader).getResultCode());
		assertTrue(shadowOf(reader).getResultIntent().getBooleanExtra("back_pressed", false));
		back(reader, card);
		assertTrue(card.isFinishing());
		assertEquals(0, gateway.merchant().transactions().size());
	}

	// ---------------------------------------------------------------- job 2: each reader

	@Test
	public void eachBluetoothReaderHandsItsSwipeToThePayment() throws Exception {
		// Each row holds a device name and a text that the sale's software field must contain.
		// Because every string contains the empty string, only the Woosim row actually checks the
		// software field.
		String[][] readers = { { "MagTek uDynamo", "" }, { "SPP-R200", "" }, { "Woosim ePay", "swiper=Woosim" } };
		swipe(VISA);
		for (int i = 0; i < readers.length; i++) {
			chooseReader(readers[i][0]);
			Activity card = quickPay("1250");
			swipedIntoPayment(card, child(card, CardScreen.class));
			// The gateway is shared across the loop, so after reader i the gateway must hold i + 1
			// transactions: 1, then 2, then 3.
			assertEquals(readers[i][0], i + 1, gateway.merchant().transactions().size());
			Merchant.Txn sale = approvedSale("12.50");
			assertTrue(readers[i][0] + ": " + sale.software, sale.software.contains(readers[i][1]));
		}
	}

	@Test
	public void theIpJackInTheAudioJackReadsWhenThePersonSwipes() throws Exception {
		chooseReader(null);
		plugAudioReader("ipjack");
		Activity card = quickPay("1250");
		Activity reader = child(card, CardScreen.class);
		assertTrue(Screens.await(() -> Screens.visibleTexts(reader).contains("swipe the card")));
		swipe(VISA);
		swipedIntoPayment(card, reader);
		approvedSale("12.50");
	}

	@Test
	public void theIdTechBluetoothReaderStopsAtItsBlankedUuid() throws Exception {
		chooseReader("IDT BT MAG");
		Activity card = quickPay("1250");
		// The test expects the failure to happen while CardScreen is being set up inside child. If
		// child returns normally, the test fails with "CardScreen opened".
		try {
			child(card, CardScreen.class);
			throw new AssertionError("CardScreen opened");
		} catch (IllegalArgumentException e) { // IDTechOpenHelper: UUID.fromString("")
			assertTrue(e.getMessage(), e.getMessage().contains("UUID"));
		}
	}

	@Test
	public void pluggingTheAudioReaderInSelectsItAndUnpluggingRestoresTheReaderBefore() throws Exception {
		chooseReader("MagTek uDynamo");
		plugAudioReader("unimag"); // TabAct is on screen and listens for the jack
		// While TabAct listens for the jack, plugging in the reader replaces both the stored name
		// and the stored address with "PaysaberJack". Unplugging restores the Bluetooth name and
		// the address that were stored before.
		assertTrue(Screens.await(() -> "PaysaberJack".equals(app.getSwiperName())));
		assertEquals("PaysaberJack", app.getSwiperAddress());
		jack(0);
		assertTrue(Screens.await(() -> "MagTek uDynamo".equals(app.getSwiperName())));
		assertEquals("00:11:22:33:44:55", app.getSwiperAddress());
	}

	// ---------------------------------------------------------------- job 3: gift cards

	@Test
	public void giftCardIsSoldWithAnOrderThenItsBalanceIsCheckedAndValueAdded() throws Exception {
		chooseReader("Woosim ePay");
		swipe(GIFT);
		OrderActivity order = newOrder();
		// The card in the swiped data has not been activated yet, so the screen goes straight on
		// to asking for an amount.
		Activity sold = giftCardScreen(order, R.id.new_card); // swiped: not active yet, so on to the amount
		assertTrue(Screens.await(() -> sold.findViewById(R.id.et_gc_amount).getVisibility() == View.VISIBLE));
		// An empty amount brings up the "Invalid Amount" dialog and keeps the screen on the amount
		// step. Once that dialog is dismissed, a valid amount can be entered.
		type(sold, R.id.et_gc_amount, "");
		click(sold, R.id.btn_next); // no amount yet: says so and stays on the amount
		dialog("Invalid Amount").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		type(sold, R.id.et_gc_amount, "25.00");
		click(sold, R.id.btn_next);
		back(sold, order);
		assertTrue(Screens.visibleTexts(order), Screens.visibleTexts(order).contains("Gift Card " + GIFT_NUMBER));

		swipe(VISA); // the order is paid by card
		click(order, R.id.mybutton);
		Activity options = child(order, Payment_Options.class);
		click(options, R.id.but_pay_credit);
		Activity card = child(options, QuickPay_Card.class);
		swipedIntoPayment(card, child(card, CardScreen.class));
		// The balance is waited for instead of checked at once, because the gateway only records
		// the 25.00 activation after the card payment for the order has gone through.
		assertTrue(Screens.await(() -> new BigDecimal("25.00").equals(gateway.merchant().giftCardBalance(GIFT_NUMBER))));

		chooseReader(null); // now the audio-jack reader (SwiperService) reads the gift card
		plugAudioReader("unimag");
		swipe(GIFT);
		order = newOrder();
		Activity gc = giftCardScreen(order, R.id.check_card);
		assertTrue(Screens.await(() -> dialog("The current balance is $25.00") != null));
		dialog("The current balance is $25.00").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		back(gc, order);

		gc = giftCardScreen(order, R.id.existing_card);
		assertTrue(Screens.await(() -> dialog("Add Value") != null));
		// Adding value starts from the stored balance. After 10.00 is added and the order is paid,
		// the gateway balance must reach 25.00 + 10.00 = 35.00.
		assertEquals("The current balance is $25.00", shadowOf(dialog("Add Value")).getMessage().toString());
		type(gc, R.id.et_gc_amount, "10.00");
		click(gc, R.id.btn_next);
		back(gc, order);
		swipe(VISA);
		click(order, R.id.mybutton);
		options = child(order, Payment_Options.class);
		click(options, R.id.but_pay_credit);
		card = child(options, QuickPay_Card.class);
		swipedIntoPayment(card, child(card, CardScreen.class));
		assertTrue(Screens.await(() -> new BigDecimal("35.00").equals(gateway.merchant().giftCardBalance(GIFT_NUMBER))));
	}

	@Test
	public void aGiftCardSwipedOnTheBixolonReaderIsLookedUp() throws Exception {
		// The card is activated at the gateway directly, without going through an order, so that
		// only the balance lookup through the Bixolon reader is tested.
		new GiftCard("25.00", "", GIFT_NUMBER, null, tabs).activate("25.00");
		chooseReader("SPP-R200");
		swipe(GIFT);
		giftCardScreen(newOrder(), R.id.check_card);
		assertTrue(Screens.await(() -> dialog("The current balance is $25.00") != null));
	}

	@Test
	public void swipedGiftCardPaysFromItsBalance() throws Exception {
		chooseReader(null);
		new GiftCard("25.00", "", GIFT_NUMBER, null, tabs).activate("25.00"); // sold before
		plugAudioReader("unimag");
		swipe(GIFT);
		Activity card = quickPay("1000");
		swipedIntoPayment(card, child(card, CardScreen.class));
		// Index 0 is the activation and index 1 is the gift card sale. Paying "1000" takes 10.00
		// from the 25.00, leaving 15.00.
		assertEquals("giftcard:sale", gateway.merchant().transactions().get(1).command);
		assertEquals(new BigDecimal("15.00"), gateway.merchant().giftCardBalance(GIFT_NUMBER));
	}

	@Test
	public void aKeyedGiftCardNeverActivatedShowsTheGatewaysError() throws Exception {
		OrderActivity order = newOrder();
		// No reader is chosen and the number is typed by hand. The gateway's error for an inactive
		// card is shown as it stands, and the balance request is the first and only transaction
		// sent.
		Activity gc = giftCardScreen(order, R.id.check_card);
		type(gc, R.id.et_gc_number, GIFT_NUMBER);
		click(gc, R.id.btn_next);
		assertNotNull(dialog("Invalid Account Number. Gift card inactive. Please activate the gift card. (10040)"));
		assertEquals("giftcard:balance", gateway.merchant().transactions().get(0).command);
	}
}
