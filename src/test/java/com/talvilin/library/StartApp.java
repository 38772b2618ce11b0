package com.talvilin.library;

import android.app.Activity;

import com.talvilin.gateway.GatewayServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a user does (README command two): the gateway stand-in on a free local port,
 * gateway.url pointed at it, then LaunchActivity with the manifest's AppSettings and the real
 * resources. Prints the screen it reaches. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		GatewayServer gateway = GatewayServer.start(0);
		System.setProperty("gateway.url", gateway.getUrl());
		try {
			Activity screen = Screens.launch();
			System.out.println("Gateway: " + gateway.getUrl());
			System.out.println("Screen: " + screen.getClass().getName());
			System.out.print(Screens.visibleTexts(screen));
		} finally {
			gateway.stop();
		}
	}
}
