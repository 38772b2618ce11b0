package com.talvilin.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.talvilin.gateway.GatewayServer;
import com.talvilin.gateway.Merchant;
import com.talvilin.library.device.CardScreen;
import com.talvilin.library.device.mp200.MP200_Service;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import standin.Mp200Terminal;

/**
 * The MP200 terminal through MP200_Service and the middleware, signed in at the gateway stand-in,
 * with the terminal stand-in at the other end of the Bluetooth link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Mp200Test.LinkedDevice.class, Mp200Test.BindsOnce.class })
public class Mp200Test {

	/** Robolectric's Bluetooth device, each of whose serial-port sockets leads to the terminal stand-in. */
	@Implements(BluetoothDevice.class)
	public static class LinkedDevice extends ShadowBluetoothDevice {
		static Mp200Terminal terminal;
		static BluetoothSocket last;

		@Implementation
		@Override
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
			last = Shadow.newInstanceOf(BluetoothSocket.class);
			shadowOf(last).setOutputStream(terminal.connect(shadowOf(last).getInputStreamFeeder()));
			return last;
		}
	}

	/**
	 * Android connects a ServiceConnection that is already bound only once (CardScreen binds in
	 * onCreate and again in onResume); Robolectric would call onServiceConnected for every bind.
	 */
	@Implements(className = "android.app.ContextImpl")
	public static class BindsOnce extends ShadowContextImpl {
		@Implementation
		@Override
		protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
			return shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().contains(connection)
					|| super.bindService(service, connection, flags);
		}
	}

	/** The four configuration files whose MD5 the middleware asks the terminal for, in order. */
	private static final String[] FILES = { "UDOL_Config.txt", "emv_config.xml", "emvcl_config.xml", "disp_config.txt" };

	private GatewayServer gateway;
	private AppSettings app;
	private MP200_Service service;
	private final Mp200Terminal terminal = new Mp200Terminal();

	@Before
	public void setUp() throws Exception {
		gateway = GatewayServer.start(0);
		app = (AppSettings) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		// Android binds the manifest's MP200_Service, one instance for every screen
		service = Robolectric.setupService(MP200_Service.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MP200_Service.class), service.onBind(null));
		LinkedDevice.terminal = terminal;
		pairTheTerminal(true);
	}

	@After
	public void tearDown() throws Exception {
		// The middleware keeps its session in static fields, which outlive one test's app: close the
		// link and drop what it cached.
		service.disconnect();
		service.init(app);
		service.clearCachedFiles();
		terminal.stop();
		gateway.stop();
		System.clearProperty("gateway.url");
	}

	/** Pairs the phone with the terminal "MP200-4567", or forgets it. */
	private static void pairTheTerminal(boolean paired) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice mp200 = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(mp200).setName("MP200-4567");
		shadowOf(mp200).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(paired ? Collections.singleton(mp200) : Collections.<BluetoothDevice>emptySet());
	}

	private static void pick(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = dialog.getListView();
		for (int i = 0; i < items.getCount(); i++)
			if (items.getItemAtPosition(i).toString().startsWith(text)) {
				shadowOf(dialog).clickOnItem(i);
				ShadowLooper.idleMainLooper();
				return;
			}
		fail("no choice " + text);
	}

	/** Settings tab, then the row: 0 general, 1 quick payment, 2 orders, 5 about. */
	private static Activity settings(Activity tabs, int row) throws Exception {
		Activity settings = Screens.open(new Intent(tabs, Settings.class));
		shadowOf((ListView) settings.findViewById(R.id.settings_list)).performItemClick(row);
		return Screens.follow(settings);
	}

	/** Signs in and chooses the paired MP200 as the card reader in the general settings, EMV on. */
	private TabAct signedInChoosingTheMp200() throws Exception {
		TabAct tabs = Screens.signedIn(gateway);
		Activity general = settings(tabs, 0);
		general.findViewById(R.id.general_reader_row).performClick();
		pick("Bluetooth card reader");
		pick("MP200-4567");
		general.findViewById(R.id.general_toggle_emv).performClick();
		return tabs;
	}

	/** Signs out (About: clear the source key) and gives the login screen. */
	private static Activity signOut(Activity tabs) throws Exception {
		Activity about = settings(tabs, 5);
		about.findViewById(R.id.button_clearSourceKey).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.reset();
		return Screens.follow(about);
	}

	/** Signs in again after choosing the MP200, so the tabs open from the login screen. */
	private TabAct signedInAgain(Activity tabs) throws Exception {
		Merchant m = gateway.merchant();
		return (TabAct) Screens.follow(Screens.signIn(signOut(tabs), m.user, m.password));
	}

	/** Signs in again with the MP200 chosen and waits until its configuration is pushed. */
	private TabAct connectedAfterSignIn() throws Exception {
		TabAct tabs = signedInAgain(signedInChoosingTheMp200());
		Dialog updating = ShadowDialog.getLatestDialog();
		assertTrue(Screens.await(() -> !updating.isShowing()));
		return tabs;
	}

	/** Terminal tab, quick payment of 12.50, Pay: the card form opens the card screen. */
	private static Activity cardScreen(Activity tabs) throws Exception {
		Activity terminalTab = Screens.open(new Intent(tabs, Terminal.class));
		terminalTab.findViewById(R.id.but_quick).performClick();
		Activity amount = Screens.follow(terminalTab);
		((EditText) amount.findViewById(R.id.edit_subtotal)).setText("1250");
		amount.findViewById(R.id.mybutton).performClick();
		Activity card = Screens.follow(Screens.follow(amount));
		assertEquals(CardScreen.class, card.getClass());
		return card;
	}

	private static String message(Dialog dialog) {
		return shadowOf((ProgressDialog) dialog).getMessage().toString();
	}

	private static String hex(String text) {
		StringBuilder hex = new StringBuilder();
		for (char c : text.toCharArray())
			hex.append(String.format("%02X", (int) c));
		return hex.toString();
	}

	/** A request naming the file: its name and 0 byte after the frame's length (no command byte). */
	private static String fileRequest(String name) {
		return String.format("%04X", name.length() + 2) + hex(name) + "00";
	}

	/** The MD5 requests among the frames the terminal received. */
	private List<String> md5Requests() {
		return terminal.received().stream().filter(f -> Arrays.stream(FILES).anyMatch(n -> f.startsWith(fileRequest(n))))
				.collect(Collectors.toList());
	}

	private void assertAskedForTheFiles(List<String> frames) {
		assertEquals(FILES.length, frames.size());
		for (int i = 0; i < FILES.length; i++)
			assertTrue(frames.get(i), frames.get(i).startsWith(fileRequest(FILES[i])));
	}

	@Test
	public void signInPushesTheTerminalConfigurationAndTipAdjustPushesItAgain() throws Exception {
		TabAct tabs = signedInAgain(signedInChoosingTheMp200());
		Dialog updating = ShadowDialog.getLatestDialog();
		assertEquals("Updating terminal configuration, please wait...", message(updating));
		// the middleware checks the configuration files on the terminal; connected, the dialog closes
		assertTrue(Screens.await(() -> !updating.isShowing()));
		assertAskedForTheFiles(md5Requests());
		// the merchant capabilities came with it: this merchant may adjust tips on the terminal
		assertEquals("true", app.getDBWrapper().getSetting("canSetTipAdjust"));

		// order settings: Tip Adjust, and back pushes the configuration with tip adjust on
		Activity orders = settings(tabs, 2);
		orders.findViewById(R.id.tip_type_order).performClick();
		pick("Tip Adjust");
		orders.onBackPressed();
		assertEquals("Setting Tip Adjust configuration, please wait...", message(ShadowDialog.getLatestDialog()));
		assertTrue(Screens.await(orders::isFinishing));
		assertAskedForTheFiles(md5Requests().subList(FILES.length, md5Requests().size()));
		assertEquals("true", app.getDBWrapper().getSetting("tipadjust"));

		// quick-pay settings: the terminal has it already, so back leaves without pushing again
		Activity quick = settings(tabs, 1);
		quick.findViewById(R.id.tip_type).performClick();
		pick("Tip Adjust");
		quick.onBackPressed();
		assertTrue(quick.isFinishing());
		assertEquals(2 * FILES.length, md5Requests().size());
	}

	@Test
	public void signInDownloadsTheConfigurationTheTerminalLacksAndWritesItToTheTerminal() throws Exception {
		connectedAfterSignIn();
		// the terminal had none of the four files: each was downloaded from the gateway
		List<String> served = gateway.merchant().downloads();
		assertEquals(Arrays.stream(FILES).sorted().collect(Collectors.toList()),
				served.stream().map(d -> d.substring(d.indexOf('/') + 1)).sorted().collect(Collectors.toList()));
		// then written: selected for writing, its bytes in a chunk at offset 0; the chunk's blank
		// command code makes the terminal refuse it, which ends the push after that file
		Map<String, String> files = gateway.merchant().configs.get("allcvm");
		List<String> frames = terminal.received();
		int written = 0;
		for (int i = 0; i < frames.size(); i++)
			for (String name : FILES)
				if (frames.get(i).startsWith(String.format("%04X", name.length() + 4) + "A101" + hex(name) + "00")) {
					String text = files.get(name);
					assertTrue(frames.get(i + 1), frames.get(i + 1).startsWith(String.format("%04X", text.length() + 3) + "0000" + hex(text)));
					written++;
				}
		assertEquals(1, written);
		assertEquals("0003A400A4", frames.get(frames.size() - 1));
	}

	@Test
	public void cardScreenConnectsToTheTerminalAndTakesTheMerchantCapabilitiesFromTheGateway() throws Exception {
		TabAct tabs = signedInChoosingTheMp200();
		assertFalse(service.mp200IsConnected());
		gateway.merchant().tipAdjust = false;

		cardScreen(tabs);
		assertTrue(Screens.await(service::mp200IsConnected));
		assertTrue(Screens.await(() -> app.getDBWrapper().getSetting("canSetTipAdjust").length() > 0));
		assertEquals("false", app.getDBWrapper().getSetting("canSetTipAdjust"));
		assertTrue(LinkedDevice.last.isConnected());
	}

	@Test
	public void saleStopsBeforeTheStartFrameAndTheBackKeyCancelsItOnTheTerminal() throws Exception {
		TabAct tabs = connectedAfterSignIn();
		int before = terminal.received().size();

		Activity card = cardScreen(tabs);
		// CommandFactory.buildStartTransaction's blanked literals end the sale before any frame
		assertTrue(Screens.await(() -> ShadowLog.getLogsForTag("CardScreen onError()").stream()
				.anyMatch(log -> log.msg.equals("FORMATTING_EXCEPTION"))));
		assertEquals(before, terminal.received().size());
		assertTrue(Screens.visibleTexts(card).contains("Transaction is starting"));
		assertFalse(card.isFinishing());

		card.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		card.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(card.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(card).getResultCode());
		assertTrue(shadowOf(card).getResultIntent().getBooleanExtra("back_pressed", false));
		// the cancel frame reaches the terminal; its command code is blank too, so only its LRC is left
		assertTrue(Screens.await(() -> terminal.received().size() == before + 1));
		assertEquals("000100", terminal.received().get(before));
	}

	@Test
	public void loginScreenResetsARunningTerminal() throws Exception {
		TabAct tabs = connectedAfterSignIn();
		File dir = app.getFilesDir();
		String[] cached = dir.list();
		assertTrue("capabilities and configuration cached", cached.length > 0);
		// TabAct started the service, so Android lists it as running
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, MP200_Service.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

		signOut(tabs);
		assertTrue(Screens.await(() -> !service.mp200IsConnected()));
		assertFalse(LinkedDevice.last.isConnected());
		for (String name : cached)
			assertFalse(name, new File(dir, name).exists());
	}

	@Test
	public void withoutItsTerminalTheUpdateCancelTurnsTheOptionsOffAndCardScreenShowsConnectionFailed() throws Exception {
		Activity first = signedInChoosingTheMp200();
		pairTheTerminal(false);
		TabAct tabs = signedInAgain(first);
		Dialog updating = ShadowDialog.getLatestDialog();
		ShadowLooper.idleMainLooper();
		assertTrue(updating.isShowing());
		assertEquals("true", app.getDBWrapper().getSetting("emv"));

		((ProgressDialog) updating).getButton(Dialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(updating.isShowing());
		for (String option : new String[] { "emv", "debitmsr", "tipadjust", "contactless" })
			assertEquals(option, "false", app.getDBWrapper().getSetting(option));

		Activity card = cardScreen(tabs);
		assertTrue(Screens.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Connection Failed", shadowOf(failed).getTitle().toString());
		failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(card.isFinishing());
	}
}
