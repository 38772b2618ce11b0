package com.talvilin.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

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
