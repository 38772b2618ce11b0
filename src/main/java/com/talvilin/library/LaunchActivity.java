/*
 * Chooses the first screen each time the launcher activity resumes. It sets the gateway address
 * from a stored flag and initialises the application. It then sends the user to the login screen,
 * the PIN screen or the main tabs, finishing itself in every branch.
 */
package com.talvilin.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Date;

public class LaunchActivity extends Activity {

	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    setContentView(R.layout.main);
	}
	
    protected void onResume() {
        super.onResume();

		AppSettings store = (AppSettings)getApplication();
    	
    	// The gatewayURL setting is read as a boolean: "true" selects the sandbox gateway address,
    	// and any other value selects the live one.
    	boolean testMode = Boolean.parseBoolean(store.getDBCenter().getSetting("gatewayURL"));

    	if (testMode) {
    		store.setGatewayUrl("https://sandbox.gateway.example");
    	} else {
            store.setGatewayUrl("https://www.gateway.example");
    	}

	    // Initialize runs after the gateway address has been set.
	    store.Initialize();

		boolean loggedIn = Boolean.parseBoolean(store.getDBCenter().getSetting("isLoggedIn"));

		if (loggedIn) {		
			// Selects the merchant database from the central settings before the getDBWrapper
			// lookups below.
			store.setMerchantDb(store.getDBCenter().getSetting("merchantDB"));

			Intent i;
			String autolock = store.getDBWrapper().getSetting("autoLock");
			Date now = new Date();
			long curTime = now.getTime();
			long lastLogin = curTime - (store.getLastPause());

			store.setLastPause(curTime);

			// "Never" goes straight to the tabs without looking at the stored PIN.
			if (autolock.equals("Never")) {
				startActivity(new Intent(getApplicationContext(), TabAct.class));
				this.finish();
			} else if (store.getDBWrapper().getSetting("pin").length() == 4) {
				boolean goToPin = false;

				if ((autolock.equals("1 Minute") && (lastLogin >= (60000)))) {
					goToPin = true;
				} else if ((autolock.equals("5 Minute") && (lastLogin >= (60000 * 5)))) {
					goToPin = true;
				} else if ((autolock.equals("15 Minute") && (lastLogin >= (60000 * 15)))) {
					goToPin = true;
				} else if ((autolock.equals("1 Hour") && (lastLogin >= (60000 * 60)))) {
					goToPin = true;
				} else if ((autolock.equals("8 Hours") && (lastLogin > (60000 * 60 * 8)))) {
					goToPin = true;
				}
				
				if (goToPin == true) {
					i = new Intent(this, Pin_Activity.class);
					startActivity(i);
					this.finish();
				} else {
					i = new Intent(this, TabAct.class);
					startActivity(i);
		            this.finish();
				}

			} else {
				i = new Intent(this, TabAct.class);
				startActivity(i);
	            this.finish();
			}

        } else {
			Intent i = new Intent(this, LoginScreen.class);
			startActivity(i);
	        this.finish();
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onStart() {
        super.onStart();
    }
	
	public void onStop() {
		super.onStop();
	}
}
