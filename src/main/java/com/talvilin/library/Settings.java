package com.talvilin.library;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.Date;

/**
 * The Settings tab: a menu of the settings screens. The Require PIN screen is opened only after
 * the manager PIN when one is set; the other restricted screens ask for it themselves.
 */
public class Settings extends Activity {

	/** Menu rows, in the order of MENU_LABELS. */
	private static final int GENERAL = 0;
	private static final int QUICK_PAYMENT = 1;
	private static final int ORDERS = 2;
	private static final int RECEIPTS = 3;
	private static final int REQUIRE_PIN = 4;
	private static final int ABOUT = 5;
	private static final int LEGAL = 6;

	private static final int[] MENU_LABELS = {
		R.string.menu_settingsGeneral,
		R.string.menu_settingsQuickPay,
		R.string.menu_settingsOrders,
		R.string.menu_settingsReceipts,
		R.string.menu_settingsRequirePin,
		R.string.menu_settingsAbout,
		R.string.menu_settingsLegal
	};

	/** Request code of the manager PIN check before the Require PIN screen. */
	private static final int UNLOCK_RESTRICTIONS = 0;

	private AppSettings mApp;
	private Tracker mTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.settings);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_terminal);

		mApp = (AppSettings) getApplication();

		if (!getResources().getBoolean(R.bool.isTablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		try {
			mTracker = EasyTracker.getInstance(this);
		} catch (IllegalStateException e) {
			EasyTracker.getInstance(this).activityStart(this);
			mTracker = EasyTracker.getInstance(this);
		}

		initializeUi();
	}

	private void initializeUi() {
		((TextView) findViewById(R.id.mytitle)).setText(R.string.title_settings);

		String[] labels = new String[MENU_LABELS.length];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = getString(MENU_LABELS[i]);
		}

		ListView list = (ListView) findViewById(R.id.settings_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mTracker.send(MapBuilder.createEvent("settings", "button press",
						getString(MENU_LABELS[position]), null).build());
				open(position);
			}
		});
	}

	private void open(int item) {
		switch (item) {
		case GENERAL:
			startActivity(new Intent(this, Settings_General.class));
			break;
		case QUICK_PAYMENT:
			startActivity(new Intent(this, QuickPay_Settings.class));
			break;
		case ORDERS:
			startActivity(new Intent(this, Settings_Orders.class));
			break;
		case RECEIPTS:
			startActivity(new Intent(this, Receipts_Settings.class));
			break;
		case REQUIRE_PIN:
			// The screen that sets the restrictions is itself guarded by the manager PIN.
			if (mApp.getDBWrapper().getSetting("managerPin").length() != 0) {
				Intent pin = new Intent(this, Pin_Activity.class);
				pin.putExtra("type", Pin_Activity.MANAGER_PIN);
				startActivityForResult(pin, UNLOCK_RESTRICTIONS);
			} else {
				startActivity(new Intent(this, SettingsRestrictions.class));
			}
			break;
		case ABOUT:
			startActivity(new Intent(this, About_Settings.class));
			break;
		case LEGAL:
			startActivity(new Intent(this, Legal_Settings.class));
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == UNLOCK_RESTRICTIONS && resultCode == RESULT_OK) {
			startActivity(new Intent(this, SettingsRestrictions.class));
		}
	}

	@Override
	public void onBackPressed() {
		// As the other tabs: back to TabAct (reused when on top), then close this screen.
		Intent i = new Intent(this, TabAct.class);
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
		finish();
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		checkPin(this);
	}

	/**
	 * Locks the app (Pin_Activity, then finish) when the auto-lock time has passed since the last
	 * check and a 4-digit app PIN is set. Every call resets the last-pause time. Settings_General
	 * locks the same way.
	 */
	static void checkPin(Activity screen) {
		AppSettings mApp = (AppSettings) screen.getApplication();
		String autoLock = mApp.getDBWrapper().getSetting("autoLock");
		long now = new Date().getTime();
		long diff = now - mApp.getLastPause();
		mApp.setLastPause(now);

		if (!autoLock.equals("Never") && mApp.getDBWrapper().getSetting("pin").length() == 4
				&& ((autoLock.equals("1 Minute") && diff >= 60 * 1000)
				|| (autoLock.equals("5 Minute") && diff >= 5 * 60 * 1000)
				|| (autoLock.equals("15 Minute") && diff >= 15 * 60 * 1000)
				|| (autoLock.equals("1 Hour") && diff >= 60 * 60 * 1000)
				|| (autoLock.equals("8 Hours") && diff > 8 * 60 * 60 * 1000))) {
			screen.startActivity(new Intent(screen.getApplicationContext(), Pin_Activity.class));
			screen.finish();
		}
	}
}
