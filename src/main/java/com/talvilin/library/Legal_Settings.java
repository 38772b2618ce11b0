/*
 * Shows the legal text screen under a custom title bar. The text is chosen from one of two boolean
 * resources. Each resume runs the same auto-lock check as the other screens, which can replace
 * this screen with the PIN screen.
 */
package com.talvilin.library;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.Date;

public class Legal_Settings extends Activity {
	private AppSettings myApp;
	private Tracker mTracker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to come before setContentView, because Android accepts window features only before
		// content is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.settings_legal);		
		// The custom title layout is installed after the content, and its view is then found
		// through the window.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_terminal);		
		myApp = (AppSettings) getApplication();

		if (!getResources().getBoolean(R.bool.isTablet)) {
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		try {
		    mTracker = EasyTracker.getInstance(this);
		} catch (IllegalStateException e) {
		    EasyTracker.getInstance(this).activityStart(this);
		    mTracker = EasyTracker.getInstance(this);
		}

    	TextView title = (TextView) getWindow().findViewById(R.id.mytitle);
    	title.setText(getString(R.string.title_legal));
		TextView label = (TextView)findViewById(R.id.label_legal);
		
		// isGroovv is checked first and wins when both flags are set; when neither is set, the
		// label keeps the text from the layout.
		if (getResources().getBoolean(R.bool.isGroovv)) {
			label.setText(R.string.text_legal_groov);
		} else if (getResources().getBoolean(R.bool.isAstro)) {
			label.setText(R.string.text_legal_astro);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Records the back key as an analytics event before the normal back handling closes the
		// screen.
		mTracker.send(MapBuilder.createEvent("legal settings", "button press",
                "back key", null).build());
		super.onBackPressed();
	}
	
	public void onStart() {
	    super.onStart();
	    EasyTracker.getInstance(this).activityStart(this);
	}
	
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		checkPin();
	}
	

    /**
     * Locks to the PIN screen when the time since the application's last recorded pause exceeds
     * the autoLock setting and a four-character PIN is stored.
     */
    public void checkPin() {
    	if (myApp == null) {
    		myApp = (AppSettings) getApplication();
    	}
        String autolock = myApp.getDBWrapper().getSetting("autoLock");
        Date now = new Date();
        long curTime = now.getTime();
        long lastLogin = curTime - (myApp.getLastPause());
        
        // Records the current time before the test, so the next check measures from this one.
        myApp.setLastPause(curTime);
        
        if (!autolock.equals("Never") && myApp.getDBWrapper().getSetting("pin").length() == 4) {
            boolean goToPin = false;
        	// Thresholds are in milliseconds. With "1 Hour" and 90 minutes elapsed, 5400000 >=
        	// 3600000, so the PIN screen opens; "8 Hours" must be strictly exceeded.
        	if ((autolock.equals("1 Minute") && (lastLogin >= (60000 )))) {
            	goToPin = true;
            } else if ((autolock.equals("5 Minute") && (lastLogin >= (60000 * 5)))) {
            	goToPin = true;
            } else if ((autolock.equals("15 Minute") && (lastLogin >= (60000 * 15)))) {
            	goToPin = true;
            } else if ((autolock.equals("1 Hour") && (lastLogin >= (60000 * 60)))) {
            	goToPin = true;                                   	
            } else if ((autolock.equals("8 Hours")&& (lastLogin > (60000 * 60 * 8)))) {
            	goToPin = true;
            }

        	if (goToPin == true) {
        		startActivity(new Intent(getApplicationContext(), Pin_Activity.class));
        		// Finishes this screen after starting the PIN screen.
        		this.finish();
        	}	
        }

    }
}
