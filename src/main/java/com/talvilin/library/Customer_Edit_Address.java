/*
 * Lets the user edit a five-part street address passed in through the launching Intent's extras,
 * and hands the edited values back as the activity result. onCreate sets up the window, the
 * analytics tracker and the orientation. initializeUi then fills the fields and routes the Done
 * button, the keyboard Done action on the last field and the back key to returnResults.
 * returnResults packs the text under the same extra keys it read and finishes. Each resume runs
 * checkPin, which can replace this screen with the PIN screen after enough idle time.
 */
package com.talvilin.library;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.Date;

/**
 *	Activity to edit user address fields 
 */
public class Customer_Edit_Address extends Activity {
	
	/**
	 * Sends button-press events from the Done button and the back key; it is set in onCreate
	 * before any listener can fire.
	 */
	private Tracker mTracker;
	/**
	 * The extras keys "text" through "text5" are used both to prefill these fields and to return
	 * them, so the caller reads results back under the names it sent.
	 */
	private EditText mStreet, mStreet2, mCity, mState, mZip;
	
    @Override
    protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		// The custom title feature has to be requested before setContentView, and the title layout
		// can only be installed after it, so these three calls keep this order.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView (R.layout.edit_address);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_address);
		
		/* Start Google Analytics */
		try
		{
			// If getInstance throws IllegalStateException, the catch starts tracking for this
			// activity and asks again, so mTracker is assigned on both paths.
			mTracker = EasyTracker.getInstance(this);
		}
		catch(IllegalStateException ex)
		{
			//Problem with the app restarting
			EasyTracker.getInstance(this).activityStart(this);
			mTracker = EasyTracker.getInstance(this);
		}
		
		// Set orientation
		if(!getResources().getBoolean(R.bool.isTablet))
		{
			// Phones are locked to portrait; where the isTablet resource is true the orientation
			// stays free.
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Initialize the UI.
		initializeUi ();
	}
	
	/**
	 * Initialize the UI components of the application.
	 */
	private void initializeUi ()
	{
		// Obtain the widget references.	
		TextView myTitleText = (TextView)findViewById(R.id.mytitle);
		Button myDone = (Button)findViewById(R.id.mybutton);
		mStreet = (EditText) findViewById(R.id.edit_street);
		mStreet2 = (EditText) findViewById(R.id.edit_street2);
		mCity = (EditText) findViewById(R.id.edit_city);
		mState = (EditText) findViewById(R.id.edit_state);
		mZip = (EditText) findViewById(R.id.edit_zip);
		
		// Get the intent extras.
		Bundle extras = getIntent ().getExtras ();
		// The launching Intent must carry extras, since the bundle is used without a null check.
		myTitleText.setText(extras.getString("title"));
		
		mStreet.setText(extras.getString("text"));
		mStreet2.setText(extras.getString("text2"));
		mCity.setText(extras.getString("text3"));
		mState.setText(extras.getString("text4"));
		mZip.setText(extras.getString("text5"));
		
		// Set the cursor index to the end
		mStreet.setSelection(mStreet.getText().length());
		// Putting each cursor at the end of its prefilled text lets the user append without first
		// tapping to the end.
		mStreet2.setSelection(mStreet2.getText().length());
		mCity.setSelection(mCity.getText().length());
		mState.setSelection(mState.getText().length());
		mZip.setSelection(mZip.getText().length());
		
	    // Zip is the last field, so the keyboard's Done action there saves and closes like the
	    // Done button; any other action returns false and is left to default handling.
	    mZip.setOnEditorActionListener(new OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            boolean handled = false;
	            if (actionId == EditorInfo.IME_ACTION_DONE) {
	                returnResults();
	                handled = true;
	            }
	            return handled;
	        }
	    });
		
		// Called when done is pressed
		myDone.setOnClickListener(new OnClickListener ()
		{
			@Override
			public void onClick (View view)
			{
				// The event is sent before returnResults because returnResults finishes the
				// activity.
				mTracker.send(MapBuilder
					    .createEvent("customer address", // Event category (required)
					                 "button press",  // Event action (required)
					                 "done",   // Event label
					                 null)            // Event value
					    .build()
					);
				returnResults();
			}
		});
	}
	
	/**
	 * Set result and close activity
	 */
	private void returnResults()
	{
		Intent intent = new Intent();
		intent.putExtra("text", mStreet.getText().toString());
		intent.putExtra("text2", mStreet2.getText().toString());
		intent.putExtra("text3", mCity.getText().toString());
		intent.putExtra("text4", mState.getText().toString());
		intent.putExtra("text5", mZip.getText().toString());
		// The result is RESULT_OK on every exit path, including back, so the caller always
		// receives the current field contents.
		setResult (RESULT_OK, intent);
		finish ();
	}
	
	
	/**
	 * super is not called; returnResults sets the result and finishes instead, so back saves the
	 * edits rather than cancelling.
	 */
	@Override 
	public void onBackPressed()
	{
		mTracker.send(MapBuilder
			    .createEvent("customer address", // Event category (required)
			                 "button press",  // Event action (required)
			                 "back key",   // Event label
			                 null)            // Event value
			    .build()
			);
		returnResults();
	}
	
	
	@Override
	public void onStart() 
	{
	  super.onStart();
	  // Paired with activityStop in onStop so analytics sees the span while this activity is
	  // visible.
	  EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() 
	{
	  super.onStop();
	  EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on every return to the foreground, so coming back from another app also triggers
		// the lock check.
		checkPin();
	}	
	
	
	/**
	 * Check if we need to lock the app with a security pin
	 * If necessary the pin screen is started and the activity is finished
	 */
	public void checkPin()
	{
		// The application object must be an AppSettings; an "autoLock" value of "Never" skips the
		// lock entirely.
		String lockSetting = ((AppSettings) this.getApplication()).getDBWrapper().getSetting("autoLock");
		AppSettings settings = (AppSettings) this.getApplication();
    	Date date = new Date();
    	long currentTimeMillis = date.getTime();
    	// The difference is in milliseconds, as Date.getTime is, and the thresholds below are in
    	// milliseconds too, e.g. 1000*60*5 = 300000 for five minutes.
    	long passedSeconds = currentTimeMillis - settings.getLastPause();
    	// The time is stored before deciding, so the next check measures from this resume whether
    	// or not the PIN screen opens.
    	settings.setLastPause(currentTimeMillis);
    	boolean toPinActivity = false;
    	if (!lockSetting.equals("Never"))
    	{
        	String pinString = settings.getDBWrapper().getSetting("pin");
        	// Only a stored PIN of exactly four characters enables the lock.
        	if(pinString.length() == 4)
        	{
        		// Each setting string selects one threshold. The eight-hour case compares with >
        		// while the others use >=, and an unrecognised string matches none, so it never
        		// locks.
        		if(lockSetting.equals("1 Minute") && passedSeconds >= 1000*60)
        		{
        			toPinActivity = true;
        		}
        		else if(lockSetting.equals("5 Minute") && passedSeconds >= 1000*60*5)
        		{
        			toPinActivity = true;
        		}
        		else if(lockSetting.equals("15 Minute") && passedSeconds >= 1000*60*15)
        		{
        			toPinActivity = true;
        		}
        		else if(lockSetting.equals("1 Hour") && passedSeconds >= 1000*60*60)
        		{
        			toPinActivity = true;
        		}
				else if(lockSetting.equals("8 Hours") && passedSeconds > 1000*60*60*8)
				{
					toPinActivity = true;
				}
        		
        		if(toPinActivity)
        		{
	        		// This activity finishes without setResult here, so the caller gets
	        		// RESULT_CANCELED and the edits are not returned.
	        		Intent callPin = new Intent(getApplicationContext(), Pin_Activity.class);
	    			startActivity(callPin);
	    			this.finish();
        		}
        	}
    	}
	}
}
