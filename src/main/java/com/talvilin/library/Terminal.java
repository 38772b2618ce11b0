/*
 * Menu screen that wires four buttons to the quick payment, order, refund and post-authorization
 * screens, and sends refunds through a PIN screen when the manager settings require it. onCreate
 * starts the gateway and device singletons, builds the buttons and, on first run, asks whether to
 * enable GPS. onStart and onStop turn the Locator on and off, with the locatorOn flag guarding
 * both. onResume rechecks the auto-lock timeout, updates AppSettings.swiperMode from the stored
 * swiper address and recomputes mRestrictRefund, which performRestrictedAction reads later. A
 * refund that needed a PIN comes back through onActivityResult under request code REFUND.
 */
package com.talvilin.library;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;

import com.talvilin.library.classes.MainButton;
import com.talvilin.library.classes.RestrictedActions;
import com.talvilin.library.db.DBWrapper;
import com.talvilin.library.device.BluetoothInterface;
import com.talvilin.library.device.DeviceSettings;
import com.talvilin.library.device.SwiperService;
import com.talvilin.library.location.Locator;

import java.util.Date;

public class Terminal extends Activity implements BluetoothInterface, RestrictedActions {

	/**
	 * Serves as both the action id for performRestrictedAction and the request code that
	 * onActivityResult checks when the PIN screen returns.
	 */
	private static final int REFUND = 0;

	private static final int REQUEST_LOCATION = 1;
	private Context context;
	private AppSettings mApp;

	private Locator locator;
	/**
	 * True while a Locator obtained by getLocation is active, so repeated start or stop calls do
	 * nothing.
	 */
	private boolean locatorOn = false;
	private boolean orientationChanging = false;
	/**
	 * Whether a refund must pass the PIN screen first; recomputed in onResume from the stored
	 * settings.
	 */
	private boolean mRestrictRefund;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Check for application exit
		if (this.getIntent().getBooleanExtra("EXIT", false)) {
			log("EXIT");
			// super.onCreate must still run before finish, because Activity requires it even when
			// the screen closes at once.
			super.onCreate(savedInstanceState);
			finish();
			return;
		}
		log("NOEXIT");

		// Keeps the soft keyboard hidden when the window first appears.
		this.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.terminal);

		orientationChanging = false;

		this.mApp = (AppSettings) this.getApplication();

		context = this;

		// Phones are locked to portrait, while tablets keep free rotation.
		if(!getResources().getBoolean(R.bool.isTablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		//*******************************
		//		Initialize singletons
		//*******************************

		//	Initialize gateway communication
		AppSingleton.getInstance();
		AppSingleton.PingServers(mApp);

		DeviceSettings.getInstance();
		DeviceSettings.setmApp(mApp);


		initializeUi();

		checkFirstLogin();
	}

	private boolean serviceRunning(Class<?> service) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service_object : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (service.getName().equals(service_object.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	
	private void startSwiperService() {
		log("Check Swiper Service RUnning");
		if (!serviceRunning(SwiperService.class)) {
			log("Service not running! Starting service!");
			Intent intent = new Intent(this, SwiperService.class);
			startService(intent);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void checkFirstLogin() {
		// Check if it's the first login

		if( mApp.getDBWrapper().getSetting("firstlogin").equals("") ) {
			// The flag is written before the dialog shows, so the prompt appears only once, even
			// if the user leaves without answering.
			mApp.getDBWrapper().updateSetting("firstlogin", "no");
			new AlertDialog.Builder(this)
			.setTitle(R.string.title_location_firstlogin)
			.setMessage(String.format(getString(R.string.message_location)))
			.setPositiveButton(R.string.button_enable, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					mApp.getDBWrapper().updateSetting("enablegps", "true");

					LocationManager manager = (LocationManager) ((Context) context)
							.getSystemService(Context.LOCATION_SERVICE);

					// Send the user to the location settings when GPS is off
					if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
						context.startActivity(new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}

					dialog.dismiss();
					// Starts location updates now that GPS is allowed; if the Locator is already
					// on, getLocation does nothing.
					getLocation();
				}
			})
			.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Declining still records a choice, so enablegps becomes 'false' rather than
					// staying empty.
					mApp.getDBWrapper().updateSetting("enablegps", "false");
					dialog.dismiss();
				}
			})
			.create()
			.show();
		}	}

	private void initializeUi() {
		// Hide soft keyboard when initiating the activity
		Activity activity = (Activity) context;
		try {
			InputMethodManager inputManager = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// getCurrentFocus returns null when no view has focus; the resulting exception is
			// swallowed so startup continues.
			inputManager.hideSoftInputFromWindow(activity.getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
		}

		MainButton quick_payment = (MainButton) findViewById(R.id.but_quick);
		MainButton order = (MainButton) findViewById(R.id.but_order);
		MainButton refund = (MainButton) findViewById(R.id.but_refund);
		MainButton post_auth = (MainButton) findViewById(R.id.but_post_auth);

		quick_payment.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(v.getContext(), QuickPay_Amount.class);
				// Each new payment starts with signatureCaptured reset to 'false'.
				mApp.getDBWrapper().updateSetting("signatureCaptured", "false");
				// A saleType of 'Sale' sends the cc:sale command; any other value, including an
				// empty one, sends cc:authonly.
				if( mApp.getDBWrapper().getSetting("saleType").equals("Sale") ) {
					i.putExtra("command", "cc:sale");
				} else {
					i.putExtra("command", "cc:authonly");
				}
				startActivity(i);
			}
		});

		order.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(v.getContext(), OrderActivity.class);
				mApp.getDBWrapper().updateSetting("signatureCaptured", "false");
				startActivity(i);
			}
		});

		refund.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Goes through performRestrictedAction so that the manager PIN check applies.
				performRestrictedAction(REFUND);
			}
		});

		post_auth.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(v.getContext(), QuickPay_Postauth.class);
				startActivity(i);
			}
		});
	}

	// When going back and closing the application
	@Override
	protected void onDestroy() {
		log("onDestory Called");

		// Configuration changes also destroy the activity, so 'Closing app' is logged only for a
		// real close.
		if(!isChangingConfigurations()) {
			log("Closing app");
		}
		super.onDestroy();
	}

	// Notify the user that they are about to close the app
	@Override
	public void onBackPressed() {
		new AlertDialog.Builder(this)
		.setMessage(
				String.format(getString(R.string.warn_exit)))
				.setPositiveButton(R.string.button_exit,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();

						// Flag that we are trying to exit the
						// application
						Intent intent = Terminal.this
								.getIntent();
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

						// The EXIT extra is put on this activity's own intent before finishing;
						// onCreate finishes immediately whenever it is created with EXIT true.
						intent.putExtra("EXIT", true);

						Terminal.this.finish();
					}
				})
				.setNegativeButton(R.string.button_cancel,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {

						dialog.dismiss();
					}
				}).create().show();
	}

	/**
	 * Gets the Locator only while locatorOn is false; stopLocation clears it, so the next call
	 * gets the Locator again.
	 */
	private void getLocation() {
		if( locatorOn == false ) {
			this.locator = Locator.getInstance(mApp, this);
			this.locatorOn = true;
		}
	}

	private void stopLocation() {
		if( locatorOn == true ) {
			this.locator.stopLocator();
			this.locatorOn = false;
		}
	}

	@Override
	public void onStart() {
		// Location runs only while the screen is visible, and onStop releases it.
		getLocation();
		super.onStart();
	}

	@Override
	public void onStop() {

		stopLocation();
		super.onStop();
	}

	@Override
	protected void onResume() {

		super.onResume();

		// Check if we need to show the PIN screen
		checkPin();
		
		String swiperAddr = mApp.getSwiperAddress();

		// Any of these three addresses sets swiperMode to 0; for any other address a mode of 1
		// becomes 2, and other modes stay as they are.
		if( swiperAddr.equals("") || swiperAddr.equals("Don't Use Swiper") || swiperAddr.equals("PaysaberJack") ) {
			AppSettings.swiperMode = 0;
		}
		else {
			AppSettings.swiperMode = 1 == AppSettings.swiperMode ? 2 : AppSettings.swiperMode;
		}

		DBWrapper dbWrapper = mApp.getDBWrapper();
		boolean enablePin = Boolean.parseBoolean(dbWrapper.getSetting("enableManagerPin"));
		String managerPin = ((AppSettings) this.getApplication()).getDBWrapper().getSetting("managerPin");

		// The refund restriction applies only when the manager PIN is switched on and actually
		// set. For example, enableManagerPin 'true' with an empty managerPin leaves refunds
		// unrestricted.
		if (enablePin && 0 != managerPin.length()) {
			mRestrictRefund = Boolean.parseBoolean(dbWrapper.getSetting("restrictRefundTransaction"));
		} else {
			mRestrictRefund = false;
		}

	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	// Check if the app should go into PIN security mode
	private void checkPin() {
		// Handle the app timeout if the user is away from the app for too
		// long
		if (mApp == null)
			mApp = (AppSettings) this.getApplication();
		String autoLock = mApp.getDBWrapper().getSetting("autoLock");
		long now = new Date().getTime();
		// Time since any screen last paused (AppSettings records each pause). The stamp is also
		// reset right away.
		long diff = now - mApp.getLastPause();
		mApp.setLastPause(now);
		// Locks only when autoLock is not 'Never', a 4-character PIN is stored and the gap reaches
		// the chosen limit. For example, with '5 Minute' and a 6-minute gap, diff is 360000 ≥
		// 300000, so the PIN screen opens and this screen finishes. 28800000 ms is 8 × 60 × 60 ×
		// 1000.
		if (!autoLock.equals("Never")
				&& mApp.getDBWrapper().getSetting("pin").length() == 4
				&& ((autoLock.equals("1 Minute") && diff >= 60 * 1000)
				|| (autoLock.equals("5 Minute") && diff >= 5 * 60 * 1000)
				|| (autoLock.equals("15 Minute") && diff >= 15 * 60 * 1000)
				|| (autoLock.equals("1 Hour") && diff >= 60 * 60 * 1000)
				|| (autoLock.equals("8 Hours") && diff > 28800000))) {
			startActivity(new Intent(getApplicationContext(),
					Pin_Activity.class));
			finish();
			return;
		}	}

	@Override
	public void progress() {
	}

	@Override
	public void disconnected() {
	}

	@Override
	public void connected() {
		// A connected swiper sets swiperMode to 2.
		AppSettings.swiperMode = 2;
	}

	@Override
	public void done(String devicename, byte[] audiodata) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful PIN result for REFUND opens the refund amount screen; a cancelled or
		// failed PIN leaves the menu as it is.
		if (Activity.RESULT_OK == resultCode) {
			switch (requestCode) {
				case REFUND:
					Intent intent = new Intent(this, QuickPay_Amount.class);
					intent.putExtra("command", "refund");
					startActivity(intent);
					break;
			}
		}
	}

	@Override
	public void popUpError(String error) {
	}

	private void log(String msg) {
	}

	@Override
	public void performRestrictedAction(int action) {
		switch (action) {
			case REFUND:
				// When restricted, the PIN screen opens with type 1 and the refund continues in
				// onActivityResult; otherwise the refund amount screen opens directly.
				if (mRestrictRefund) {
					Intent intent = new Intent(this, Pin_Activity.class);
					intent.putExtra("type", 1);
					startActivityForResult(intent, REFUND);
				} else {
					Intent intent = new Intent(this, QuickPay_Amount.class);
					intent.putExtra("command", "refund");
					startActivity(intent);
				}
				break;
		}
	}
}
