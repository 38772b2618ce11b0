/*
 * Launches the app through Screens.launch and checks which first screen appears, depending on the
 * settings stored beforehand. With nothing stored, the login screen is expected. With a signed-in
 * merchant whose auto-lock is set to "Never", TabAct is expected, and each of its five tabs must
 * open the right activity and show some text.
 */
package com.talvilin.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: LaunchActivity picks the first screen as the app's stored state says. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void freshInstallOpensLogin() throws Exception {
		Activity screen = Screens.launch();
		assertEquals(LoginScreen.class, screen.getClass());
		assertNotNull(screen.findViewById(R.id.edit_user));
		assertNotNull(screen.findViewById(R.id.but_login));
	}

	@Test
	public void signedInMerchantWithoutAutoLockOpensTheFiveTabs() throws Exception {
		// The login flag and the merchant name are written through getDBCenter. The merchant is
		// then selected and the settings are initialised, and only after that is autoLock written
		// through getDBWrapper.
		AppSettings app = (AppSettings) RuntimeEnvironment.getApplication();
		app.getDBCenter().updateSetting("isLoggedIn", "true");
		app.getDBCenter().updateSetting("merchantDB", "merchant1");
		app.setMerchantDb("merchant1");
		app.initializeAppSettings();
		app.getDBWrapper().updateSetting("autoLock", "Never");

		Activity screen = Screens.launch();
		assertEquals(TabAct.class, screen.getClass());
		TabHost tabs = ((TabAct) screen).getTabHost();
		String[] tags = {"terminal", "history", "products", "customers", "settings"};
		Class<?>[] contents = {Terminal.class, History.class, Product_Category_Activity.class, CustomerActivity.class, Settings.class};
		// The tags and contents arrays are matched by index, so the order of tags in the test must
		// follow the order of activities.
		for (int i = 0; i < tags.length; i++) {
			TabHost.TabSpec spec = shadowOf(tabs).getSpecByTag(tags[i]);
			Intent content = shadowOf(spec).getContentAsIntent();
			assertEquals(contents[i].getName(), content.getComponent().getClassName());
			Activity tab = Screens.open(content);
			// The tag is used as the assertion message, so a failure shows which tab opened with
			// no visible text.
			assertTrue(tags[i], Screens.visibleTexts(tab).length() > 0);
		}
	}
}
