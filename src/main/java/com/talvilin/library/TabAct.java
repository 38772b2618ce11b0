/*
 * Hosts the app's five main screens as tabs and starts the background pieces they rely on.
 * onCreate builds the tabs and may start a sync service. When the swiper name contains "MP200", it
 * also starts and binds the MP200 service. UEMHelper receives that binding, pushes a terminal
 * configuration built from stored settings when arriving from login, and then unbinds. An
 * AudioSwiperHelper feeds connection toasts from a headset-plug broadcast receiver. That receiver
 * is registered in onResume and torn down in onPause.
 */
package com.talvilin.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.TabHost;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.talvilin.library.device.mp200.MP200_Service;
import com.talvilin.library.device.mp200.mp200_Adapter_Callback;
import com.talvilin.middleware.publicclasses.TerminalConfig;
import com.talvilin.middleware.struct.UEMTransactionResult;
import com.talvilin.middleware.struct.UE_ERROR;

import java.util.HashMap;

import org.json.JSONObject;

public class TabAct extends TabActivity{
	/**
	 * Tag strings that identify each tab in the TabHost.
	 */
	private final static String TERMINAL = "terminal";
	private final static String HISTORY = "history";
	private final static String CUSTOMERS = "customers";
	private final static String PRODUCTS = "products";
	private final static String SETTINGS = "settings";
	
	private AudioSwiperBroadcastReceiver audioSwiperReceiver;
	private Context context;
	
	private ProgressDialog dialog;
	/**
	 * Set from the "fromLogin" extra. It controls whether the MP200 terminal configuration is
	 * pushed when the service connects.
	 */
	private boolean comingFromLogin = false;
	
	/**
	 * The bound MP200 service, set in UEMHelper.onServiceConnected. The cancel handler and
	 * onDisconnected both use it afterwards.
	 */
	MP200_Service mService;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabtest);
		if(!getResources().getBoolean(R.bool.isTablet))
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Resources res = getResources();
		TabHost tabHost = getTabHost();
		
		Intent intent;
		
		Bundle extras = getIntent().getExtras();
	        if(extras != null) {
				comingFromLogin = extras.getBoolean("fromLogin");
			}
		
        context = this;
        AppSettings myApp = (AppSettings)getApplication();
        AudioSwiperHelper audioSwiperHelper = new AudioSwiperHelper();
		// The receiver reports swiper connection changes through this helper, which shows them as
		// toasts.
		audioSwiperReceiver = new AudioSwiperBroadcastReceiver(myApp, this, audioSwiperHelper);
		
		intent = new Intent(this, Terminal.class);
		// A single progress dialog shared with UEMHelper for the configuration update.
		dialog = new ProgressDialog(this);
		tabHost.addTab(tabHost.newTabSpec(TERMINAL)
				.setIndicator(getString(R.string.title_terminal), res.getDrawable(R.drawable.icon_tab_terminal))
				.setContent(intent));
		
		intent = new Intent(this, History.class);
		tabHost.addTab(tabHost.newTabSpec(HISTORY)
				.setIndicator(getString(R.string.title_history), res.getDrawable(R.drawable.icon_tab_history))
				.setContent(intent));
		
		intent = new Intent(this, Product_Category_Activity.class);
		tabHost.addTab(tabHost.newTabSpec(PRODUCTS)
				.setIndicator(getString(R.string.title_products), res.getDrawable(R.drawable.icon_tab_products))
				.setContent(intent));
		
		intent = new Intent(this, CustomerActivity.class);
		// Type 1 is the value this tab passes to CustomerActivity.
		intent.putExtra("type", 1);
		tabHost.addTab(tabHost.newTabSpec(CUSTOMERS)
				.setIndicator(getString(R.string.title_customers), res.getDrawable(R.drawable.icon_tab_customers))
				.setContent(intent));
		
		intent = new Intent(this, Settings.class);
		tabHost.addTab(tabHost.newTabSpec(SETTINGS)
				.setIndicator(getString(R.string.title_settings), res.getDrawable(R.drawable.icon_tab_settings))
				.setContent(intent));
		
		tabHost.setCurrentTab(0);
		
		AppSettings appSettings = (AppSettings) getApplication();
		// Auto sync: the customer and product download that refreshes the lists (REFRESH_LIST).
		if (Boolean.parseBoolean(appSettings.getDBWrapper().getSetting("enableAutoSync")))
			startService(new Intent(this, GatewaySyncService.class));
		
		log("Swiper Name = " + appSettings.getSwiperName());
		// The service is started as well as bound, so it keeps running after UEMHelper unbinds.
		if (appSettings.getSwiperName().toUpperCase().contains("MP200")) {
			log("Starting MP200 Service");
			
			Intent startIntent = new Intent(this, MP200_Service.class);
			startService(startIntent);
			
			UEMHelper ueHelper = new UEMHelper();
			bindService(startIntent, ueHelper, Context.BIND_AUTO_CREATE) ;
		} else {
			log("Not MP200, Not starting service");
		}
	}
	
	public class AudioSwiperHelper implements AudioSwiperInterface {

		@Override
		public void connected(boolean hasLocationPermission) {
			if (hasLocationPermission) {
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						Toast.makeText(context, "PaySaber Connected", Toast.LENGTH_LONG).show();
					}
				});
			}
		}

		@Override
		public void disconnected() {
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					Toast.makeText(context, "PaySaber Disconnected", Toast.LENGTH_LONG).show();
				}
			});
		}
		
	}
	
	public void log(String msg){
		Log.d(TabAct.class.getSimpleName(), msg) ;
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
		// Registered on every resume and unregistered on every pause, so registrations stay
		// balanced.
		IntentFilter headphoneFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		registerReceiver(audioSwiperReceiver, headphoneFilter);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(audioSwiperReceiver != null) {
			// The swiper service is unbound and the swiper disconnected before the receiver is
			// removed, so no swiper stays active while the tabs are paused.
			audioSwiperReceiver.unbindService();
			audioSwiperReceiver.disconnectSwiper();
			unregisterReceiver(audioSwiperReceiver);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Asks before leaving. Only the exit button goes on to the inherited back behaviour.
		new AlertDialog.Builder(this)
		.setTitle(R.string.title_productDelete)
		.setMessage(String.format(getString(R.string.warn_exit)))
		.setPositiveButton(R.string.button_exit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				TabAct.super.onBackPressed();
			}
		})
		.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		})
		.create()
		.show(); 
		
	}

	/**
	 * Receives the MP200 service binding and the device callbacks. Most device callbacks are
	 * ignored here. The binding is only held long enough to configure the terminal.
	 */
	public class UEMHelper implements mp200_Adapter_Callback {
		private boolean terminalConfigCancelled = false;
		/**
		 * Tracks whether this connection is still bound, so the service is never unbound twice.
		 */
		private boolean bound = true;

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			log("Service Connected");
			MP200_Service.LocalBinder binder = (MP200_Service.LocalBinder) service;
			mService = binder.getService();
			mService.init(getApplicationContext());
			mService.setCallback(this);
			
			final AppSettings mApp = (AppSettings)getApplication();
			
			// Each flag comes from a stored text setting, and a missing or non-"true" value reads
			// as false.
			boolean emvEnable = Boolean.parseBoolean(mApp.getDBWrapper().getSetting("emv"));
			boolean debitEnable = Boolean.parseBoolean(mApp.getDBWrapper().getSetting("debitmsr"));
			boolean tipEnable = Boolean.parseBoolean(mApp.getDBWrapper().getSetting("tipadjust"));
			boolean contactlessEnable = Boolean.parseBoolean(mApp.getDBWrapper().getSetting("contactless"));
			
			TerminalConfig config = new TerminalConfig("MP200", emvEnable, debitEnable, tipEnable, contactlessEnable);
			
			// Only after a login is the configuration pushed, with a dialog that blocks back
			// presses and outside touches. onConnected closes the dialog.
			if (comingFromLogin) {
				dialog.setMessage("Updating terminal configuration, please wait...");
				dialog.setCancelable(false) ;
				dialog.setCanceledOnTouchOutside(false) ;
				dialog.setButton(Dialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling turns off all four features, both in the stored settings and
						// on the service, so the stored flags match the terminal.
						terminalConfigCancelled = true ;
						TabAct.this.dialog.dismiss() ;
						mService.cancelUpdate() ;
						
						mApp.getDBWrapper().updateSetting("emv", "false") ;
						mApp.getDBWrapper().updateSetting("debitmsr", "false") ;
						mApp.getDBWrapper().updateSetting("tipadjust", "false") ;
						mApp.getDBWrapper().updateSetting("contactless", "false") ;
						
						mService.setEmvTo(false) ;
						mService.setDebitMsrTo(false) ;
						mService.setTipAdjustTo(false) ;
						mService.setContactlessTo(false) ;
					}
				});
				dialog.show() ;
				mService.setTerminalConfig(config);
			}
			
			// Unbinds as soon as setup has run. The started service keeps running.
			unbindService(this);
			bound = false;
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			log("Service Disconnected");
		}
		@Override
		public void onConnected() {
			log("onConnected()");
			dialog.dismiss();
		}
		@Override
		public void onDisconnected() {
			log("Device Disconnected");
			// After a cancelled configuration, the service is re-initialised and its cached files
			// are cleared. It is unbound again only if the connection is still marked bound.
			if (terminalConfigCancelled) {
				mService.init(getApplicationContext());
				mService.clearCachedFiles();
				if (bound) {
					unbindService(this);
					bound = false;
				}
			}
		}
		@Override
		public void onReceiptReceived(String printableReceipt) {
		}
		@Override
		public void onTransactionComplete(UEMTransactionResult result) {
		}
		@Override
		public void onError(UE_ERROR error) {
		}
		@Override
		public void onStatusChanged(String statusMessage) {
		}
		@Override
		public void onDeviceInfoReceived(HashMap deviceinfoHash) {
			
		}
		@Override
		public void onGatewayInfoReceived(JSONObject response) {

		}
		@Override
		public void onMerchantCapabilitiesReceived(JSONObject data) {
			
		}
		
		@Override
		public void onProgressBarUpdateAvailable(String status,
				String progressMessage, float progress) {
		}
		
		@Override
		public void onPromptForPartialAuth(String amountDue, HashMap data) {
			
		}
		@Override
		public void onSeePhoneNFC(HashMap data) {
			
		}
		
	}
}
