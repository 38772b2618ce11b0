/*
 * Exercises the device layer on the Robolectric application. DeviceWrapper turns configured reader
 * and printer names into enum constants, AudioSwiperHelper splits a magnetic track into a Bundle,
 * and SNBCHelper connects to a local NetworkPrinter and prints a sale receipt. setUp selects one
 * merchant database before each test. Connection callbacks and printing finish on the main looper
 * or on another thread, so the printing test polls with bounded waits.
 */
package com.talvilin.library.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.talvilin.library.AppSettings;
import com.talvilin.library.enums.Payment;
import com.talvilin.library.enums.Printers;
import com.talvilin.library.enums.Swipers;
import com.talvilin.library.struct.Transaction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import standin.NetworkPrinter;

/** The device layer as the screens use it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLayerTest {

	private AppSettings app;

	@Before
	public void setUp() {
		app = (AppSettings) RuntimeEnvironment.getApplication();
		app.setMerchantDb("merchant1");
	}

	@Test
	public void deviceWrapperPicksTheReaderAndPrinterFromTheSettings() {
		DeviceWrapper wrapper = DeviceWrapper.getInstance();
		wrapper.setApp(app);
		// Each row pairs a reader name, as the settings store it, with the name of the Swipers
		// constant it must map to. valueOf turns the second column into that constant, and the
		// first column is the assertion message, so a failing row names itself.
		String[][] readers = {{"MagTek uDynamo", "MAGTEK"}, {"WSP-BT", "BTMAG"}, {"WSP-R240", "WOOSIM"},
				{"SPP-R200", "BIXOLON"}, {"MP200-0042", "CASTLES"}, {"PaySaber", "PAYSABER"}};
		for (String[] r : readers) {
			app.setSwiperName(r[0]);
			assertEquals(r[0], Swipers.valueOf(r[1]), wrapper.determineSwiper());
		}
		app.setPrinterName("WSP-R240");
		assertEquals(Printers.WOOSIM, wrapper.determinePrinter());
		app.setPrinterName("Bixolon SPP-R200");
		assertEquals(Printers.BIXOLON, wrapper.determinePrinter());
	}

	@Test
	public void swipeParserReadsNumberHolderAndExpiry() {
		// The expiry after the second caret is stored year then month and comes back in exp as
		// month then year. The leading 4 of the number gives VISA.
		String track = "%B4111111111111111^RUIZ/ANA^2912101000000000000?";
		Bundle card = AudioSwiperHelper.parseSwipeUniMag(track, track.getBytes());
		assertEquals("4111111111111111", card.getString("card"));
		assertEquals("RUIZ/ANA", card.getString("holder"));
		assertEquals("1229", card.getString("exp"));
		assertEquals(Payment.VISA, card.getSerializable("type"));
		assertTrue(card.getBoolean("validexp"));

		// This expiry lies in the past, so validexp is false, while the card type still comes from
		// the leading 5.
		String expired = "%B5555555555554444^LEE/JO^1001101000000000000?";
		Bundle old = AudioSwiperHelper.parseSwipeUniMag(expired, expired.getBytes());
		assertEquals(Payment.MASTERCARD, old.getSerializable("type"));
		assertEquals(false, old.getBoolean("validexp"));
	}

	@Test
	public void snbcReceiptReachesTheNetworkPrinter() throws Exception {
		// The printer is started first so that its port can be handed to connect. The company
		// setting is written before printing because the receipt must carry it.
		NetworkPrinter printer = NetworkPrinter.start(0);
		app.getDBWrapper().updateSetting("company", "Corner Cafe");
		Activity activity = Robolectric.setupActivity(Activity.class);
		final boolean[] connected = new boolean[1];
		SNBCHelper helper = new SNBCHelper(null, app, activity, new NetworkPrinterConnectionInterface() {
			public void onConnectFailed(String host) { }
			public void onConnectSucceed(String host) { connected[0] = true; }
			public void onConnectFinished(String host) { }
			public String ipFound(String ip) { return ip; }
			public void finishedSearchingIPs(ArrayList<String> ips) { }
			public void onDisconnect() { }
		});
		helper.connect("127.0.0.1", String.valueOf(printer.port()));
		// Up to 100 rounds of 50 ms, about 5 s. Idling the main looper runs the posted connection
		// callbacks, which is where connected[0] gets set.
		for (int i = 0; i < 100 && !connected[0]; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue(connected[0]);

		Transaction t = new Transaction();
		t.setType("S");
		t.setRefNum("1000001");
		t.setAmount("12.50");
		t.setCardNumber("XXXXXXXXXXXX1111");
		// printMerchantTransaction hands back a Thread that has not started; the test starts it
		// and waits at most 10 s for it.
		Thread job = helper.printMerchantTransaction(t);
		job.start();
		job.join(10000);
		// The printed bytes may reach NetworkPrinter after the job ends, so its text is polled for
		// the reference number with the same bounded loop.
		for (int i = 0; i < 100 && !NetworkPrinter.printed().contains("1000001"); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		String paper = NetworkPrinter.printed();
		assertTrue(paper, paper.contains("SALE RECEIPT"));
		assertTrue(paper, paper.contains("Corner Cafe"));
		assertTrue(paper, paper.contains("12.50"));
		assertTrue(paper, paper.contains("1000001"));
	}
}
