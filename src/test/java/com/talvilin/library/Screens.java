package com.talvilin.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talvilin.gateway.GatewayServer;
import com.talvilin.gateway.Merchant;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Runs the app's screens the way Android does: each started activity is launched in turn. */
public final class Screens {

	private Screens() {
	}

	/** Launches the activity for this intent and idles the main thread. */
	public static Activity open(Intent intent) throws ClassNotFoundException {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** Opens the activity that this one started last and finished for. */
	public static Activity follow(Activity from) throws ClassNotFoundException {
		Intent next = shadowOf(from).getNextStartedActivity();
		return next == null ? from : open(next);
	}

	/** Starts the app at its launcher and follows it to the first screen that stays. */
	public static Activity launch() throws ClassNotFoundException {
		Activity screen = open(new Intent(Intent.ACTION_MAIN).setClassName("com.talvilin.library", LaunchActivity.class.getName()));
		while (screen.isFinishing()) {
			Activity next = follow(screen);
			if (next == screen)
				break;
			screen = next;
		}
		return screen;
	}

	/** Lets background work and the main thread run until the condition holds (at most 10 s). */
	public static boolean await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		return condition.getAsBoolean();
	}

	/** Types into the login form, presses Log In and waits until it finishes or a dialog shows. */
	public static Activity signIn(Activity login, String user, String password) throws InterruptedException {
		((EditText) login.findViewById(R.id.edit_user)).setText(user);
		((EditText) login.findViewById(R.id.edit_pass)).setText(password);
		login.findViewById(R.id.but_login).performClick();
		await(() -> login.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
		return login;
	}

	/**
	 * Starts the app with gateway.url pointed at the gateway stand-in, signs in as its first
	 * merchant and returns the tab screen it opens.
	 */
	public static TabAct signedIn(GatewayServer gateway) throws Exception {
		System.setProperty("gateway.url", gateway.getUrl());
		Merchant m = gateway.merchant();
		return (TabAct) follow(signIn(launch(), m.user, m.password));
	}

	/** The texts a user sees on the screen, one per line. */
	public static String visibleTexts(Activity screen) {
		StringBuilder out = new StringBuilder();
		collect(screen.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			CharSequence hint = ((TextView) view).getHint();
			if (text != null && text.length() > 0)
				out.append(text).append('\n');
			else if (hint != null && hint.length() > 0)
				out.append('[').append(hint).append("]\n");
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}
}
