/*
 * Signs in to a local GatewayServer through the real login screens under Robolectric, then checks
 * which keys and flags end up in the app's DBCenter and DBWrapper settings. Before each test,
 * setUp starts the server, points the gateway.url system property at its address and takes the
 * AppSettings application. Each test then drives screens through the Screens helpers and reads the
 * results back from the same AppSettings storage. tearDown stops the server and clears the
 * property afterwards.
 */
package com.talvilin.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.talvilin.gateway.GatewayServer;
import com.talvilin.gateway.Merchant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Signing in at the gateway stand-in, through LoginScreen as a user does it. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	private GatewayServer gateway;
	private AppSettings app;

	@Before
	public void setUp() throws Exception {
		// Port 0 is passed and the real address is read back with getUrl. The property can only be
		// set once the server is running.
		gateway = GatewayServer.start(0);
		System.setProperty("gateway.url", gateway.getUrl());
		app = (AppSettings) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		gateway.stop();
		// Clearing the property keeps later test classes from reaching a server that has already
		// stopped.
		System.clearProperty("gateway.url");
	}

	/**
	 * Fails with "a dialog shows" if no AlertDialog has appeared; otherwise returns the newest
	 * dialog's message as text.
	 */
	private String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("a dialog shows", dialog);
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void signInStoresTheKeysAndOpensTheTabs() throws Exception {
		Activity login = Screens.signIn(Screens.launch(), "merchant1", "secret1");
		Activity tabs = Screens.follow(login);
		assertEquals(TabAct.class, tabs.getClass());

		// The merchant's keys come from the server itself, so the assertions compare what the
		// gateway issued with what the app stored.
		Merchant m = gateway.merchant();
		assertEquals("true", app.getDBCenter().getSetting("isLoggedIn"));
		assertEquals("merchant1", app.getDBCenter().getSetting("merchantDB"));
		assertEquals(m.sourceKey, app.getDBWrapper().getSetting("sourceKey"));
		assertEquals(m.pin, app.getDBWrapper().getSetting("sourcePin"));
		assertEquals(m.softwareKey, app.getDBWrapper().getSetting("swKey"));
	}

	@Test
	public void sandboxChoiceIsSavedAndNamesTheMerchantDatabase() throws Exception {
		Activity login = Screens.launch();
		login.findViewById(R.id.but_sandbox).performClick();
		Screens.signIn(login, "merchant1", "secret1");
		// After a sandbox sign-in, the gatewayURL setting holds the flag string "true", not an
		// address.
		assertEquals("true", app.getDBCenter().getSetting("gatewayURL"));
		assertEquals(login.getString(R.string.username_sandbox, "merchant1"), app.getDBCenter().getSetting("merchantDB"));
		assertEquals(TabAct.class, Screens.follow(login).getClass());
	}

	@Test
	public void wrongPasswordShowsLoginFailedAndStoresNothing() throws Exception {
		Activity login = Screens.signIn(Screens.launch(), "merchant1", "wrong");
		assertFalse(login.isFinishing());
		// dialogMessage is called twice: the first result is only the failure message, so a
		// mismatch prints the actual dialog text.
		assertTrue(dialogMessage(), dialogMessage().toLowerCase().contains("password"));
		// A rejected sign-in is expected to leave both settings as the empty string, not "false".
		assertEquals("", app.getDBCenter().getSetting("isLoggedIn"));
		assertEquals("", app.getDBCenter().getSetting("merchantDB"));
	}

	@Test
	public void emptyFieldsShowTheirErrors() throws Exception {
		Activity login = Screens.signIn(Screens.launch(), "", "secret1");
		assertEquals(login.getString(R.string.error_usernameEmpty), dialogMessage());
		// The latest dialog stays visible to ShadowAlertDialog across calls. Without the reset,
		// the next check would read the username error again.
		ShadowAlertDialog.reset();
		Screens.signIn(login, "merchant1", "");
		assertEquals(login.getString(R.string.error_passwordEmpty), dialogMessage());
	}

	@Test
	public void nextLaunchAsksForThePinWhenAutoLockIsSetAndLogOutReturnsToLogin() throws Exception {
		Activity login = Screens.signIn(Screens.launch(), "merchant1", "secret1");
		assertTrue(login.isFinishing());
		// Both settings are written after sign-in, so the next launch sees auto-lock with a PIN
		// and opens Pin_Activity instead of the tabs.
		app.getDBWrapper().updateSetting("autoLock", "1 Minute");
		app.getDBWrapper().updateSetting("pin", "1234");

		Activity pin = Screens.launch();
		assertEquals(Pin_Activity.class, pin.getClass());
		pin.findViewById(R.id.but_logout).performClick();
		// Logging out writes "false" rather than clearing the flag, unlike the empty value of a
		// never-signed-in app.
		assertEquals("false", app.getDBCenter().getSetting("isLoggedIn"));
		assertEquals(LoginScreen.class, Screens.follow(pin).getClass());
	}

	@Test
	public void registerOpensTheRegistrationPage() throws Exception {
		Activity login = Screens.launch();
		login.findViewById(R.id.but_register).performClick();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(WebRegister.class.getName(), next.getComponent().getClassName());
		// Opening the captured intent checks that the registration screen can actually be started,
		// not just requested.
		Screens.open(next);
	}
}
