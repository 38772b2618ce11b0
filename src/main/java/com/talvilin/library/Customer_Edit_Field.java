/*
 * Lets the user edit one or two values of a customer record, chosen by the launching Intent's
 * extras, and returns them as the activity result. initializeUi reads a type code that sets the
 * keyboard for the first field. For phone numbers it also attaches a watcher that inserts and
 * removes dashes and an extension marker as digits are typed. A second field appears only when the
 * caller supplies "text2". The Done button, keyboard Done on either field and the back key all go
 * through returnResults, which also echoes back the custom-field identifiers. Each resume runs
 * checkPin, which can send the user to the PIN screen after enough idle time.
 */
package com.talvilin.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.Date;

/**
 *	Activity to edit user fields 
 */
public class Customer_Edit_Field extends Activity {
	
	/**
	 * mText2 is hidden when no second value was passed, and its visibility then decides whether
	 * returnResults includes "text2".
	 */
	private EditText mText1, mText2;
	private Tracker mTracker;
	/**
	 * Shared between PhoneTextWatcher's callbacks to tell the watcher's own setText apart from an
	 * edit by the user.
	 */
	private boolean mIsCorrected;
	
	//Custom Field checks
	private boolean mIsCustomField;
	/**
	 * These three are filled only when "customfield" is true, and are returned unchanged so the
	 * caller can match the edit to the row and field it came from.
	 */
	private String mCustomField;
	private int mRowIndex;
	private int mCustomFieldIndex;
	
    @Override
    protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView (R.layout.customer_edit_field);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_address);
		
		/* Start Google Analytics */
		try
		{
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
		mText1 = (EditText) findViewById(R.id.edit_text_1);
		mText2 = (EditText) findViewById(R.id.edit_text_2);
		
		// Get the intent extras.
		Bundle extras = getIntent ().getExtras ();
		// A missing "type" reads as 0, which falls to the plain-text default case.
		int type = extras.getInt("type");
		
		mIsCustomField = extras.getBoolean("customfield");
		if(mIsCustomField)
		{
			mCustomField = extras.getString("field");
			mRowIndex = extras.getInt("rowIndex");
			mCustomFieldIndex = extras.getInt("customFieldIndex");
		}
		
		switch(type)
		{
		//Numbers
		case 1:
			mText1.setInputType(InputType.TYPE_CLASS_NUMBER);
			break;
		//Email add
		case 2:
			mText1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			break;
		//Phone number
		case 3:
			mText1.setInputType(InputType.TYPE_CLASS_NUMBER);
			// For phone input each touch is consumed and puts focus and the cursor at the end
			// before showing the keyboard; the watcher formats by total length and assumes typing
			// happens at the end.
			mText1.setOnTouchListener(new View.OnTouchListener() {
				@Override
			    public boolean onTouch(View v, MotionEvent event) {

		            mText1.requestFocus();
		            mText1.setSelection(mText1.getText().length());
		            InputMethodManager imm = (InputMethodManager)   getSystemService(Context.INPUT_METHOD_SERVICE);
		            imm.showSoftInput(mText1, 1);
		            
		         return true;
				}
			});
			// The watcher is attached before the prefilled text is set below, so that value passes
			// through it once: a stored "5551" of length 4 becomes "555-1", while a 12-character
			// value is left as it is.
			mText1.addTextChangedListener(PhoneTextWatcher);
			break;
		//Text
		default:
			break;
		}
		
		myTitleText.setText(extras.getString("title"));
		mText1.setText(extras.getString("text"));
		// Putting the cursor at the end of the prefilled text lets the user append straight away.
		mText1.setSelection(mText1.getText().length());
		
		String text2 = extras.getString("text2");
		// Without "text2" the second field is removed from the layout and left out of the result.
		if(text2 != null)
		{
			mText2.setText(text2);
			mText2.setSelection(text2.length());
		}
		else
		{
			mText2.setVisibility(View.GONE);
		}
		
	    // Keyboard Done on either field saves and closes like the Done button; other actions
	    // return false and get default handling.
	    mText1.setOnEditorActionListener(new OnEditorActionListener() {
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
	    
	    mText2.setOnEditorActionListener(new OnEditorActionListener() {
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
					    .createEvent("customer field", // Event category (required)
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
	 * Formats a phone number by its length as digits are typed. At length 4 or 8 it puts a dash
	 * before the last character, and at length 13 it puts " x" before the last character; deleting
	 * reverses these steps. Typing "5551" gives "555-1", "555-5551" gives "555-555-1", and
	 * "555-555-12345" gives "555-555-1234 x5".
	 */
	private TextWatcher PhoneTextWatcher = new TextWatcher() 
    {
		// True when the last user edit removed text, because onTextChanged reports a count of zero
		// inserted characters for a pure deletion.
		private boolean mDeleting;
		
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {   
                // While the watcher rewrites the text itself, mDeleting keeps the value from the
                // user's own edit.
                if(!mIsCorrected)
                {
                        mDeleting = count == 0;
                }               
        }

        @Override
        public void afterTextChanged(Editable s)
        {
                if(!mIsCorrected)
                {
                        // Set before the setText below because setText re-enters this watcher. The
                        // nested call sees the flag, skips formatting and clears it, which stops
                        // the rewrite from recursing.
                        mIsCorrected = true;
                        StringBuilder ssb = new StringBuilder( s.toString() );
                        int len = ssb.length();
                        
                        //Add stuff
                        if(!mDeleting)
                        {     
                			// The mark goes in front of the character just typed: the fourth digit
                			// of "5551" gives an insert at index 3, and the thirteenth character
                			// gives " x" at index 12.
                			if(len == 4 || len == 8) ssb.insert(len - 1, "-" );
                			else if(len == 13) ssb.insert(12, " x");
                        }
                        
                        //Delete stuff
                        else 
                        {      
                        	// Deleting down to length 4 or 8 leaves a trailing dash, e.g. "555-"
                        	// from "555-1", and that dash is removed. Deleting down to length 14
                        	// leaves a trailing " x" and removes both characters, so "555-555-1234
                        	// x5" minus its last digit becomes "555-555-1234".
                        	if(len == 4 || len == 8) ssb.delete(len - 1, len);
                        	else if(len == 14) ssb.delete(len - 2, len);
                        }
                        
                        // Replacing the text moves the cursor, so it is put back at the end.
                        mText1.setText(ssb);
                        mText1.setSelection(ssb.length());
                }
                else mIsCorrected = false;                                              
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }
    };
	
	
	/**
	 * Set result and close activity
	 */
	private void returnResults()
	{
		// "text" is always returned; the custom-field identifiers are added only for custom
		// fields, and "text2" only when the second field is shown.
		Intent intent = new Intent();
		intent.putExtra("text", mText1.getText().toString());
		if(mIsCustomField)
		{
			intent.putExtra("field", mCustomField);
			intent.putExtra("rowIndex", mRowIndex);
			intent.putExtra("customFieldIndex", mCustomFieldIndex);
		}
		if(mText2.getVisibility() == View.VISIBLE)
		{
			intent.putExtra("text2", mText2.getText().toString());
		}
		Log.d("Customer_Edit_Field", "Returning results");
		// RESULT_OK is used on every exit path, including back, so the caller always gets the
		// current values.
		setResult (RESULT_OK, intent);
		finish ();
	}
	
	@Override 
	public void onBackPressed()
	{
		mTracker.send(MapBuilder
			    .createEvent("customer field", // Event category (required)
			                 "button press",  // Event action (required)
			                 "back key",   // Event label
			                 null)            // Event value
			    .build()
			);
		// super is not called; returnResults sets the result and finishes, so back saves the
		// edits.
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
		// The application object must be an AppSettings; "Never" skips the lock.
		String lockSetting = ((AppSettings) this.getApplication()).getDBWrapper().getSetting("autoLock");
		AppSettings settings = (AppSettings) this.getApplication();
    	Date date = new Date();
    	long currentTimeMillis = date.getTime();
    	// The difference is in milliseconds, like the thresholds below, e.g. 1000*60*60 = 3600000
    	// for one hour.
    	long passedSeconds = currentTimeMillis - settings.getLastPause();
    	// Stored before deciding, so the next check measures from this resume.
    	settings.setLastPause(currentTimeMillis);
    	boolean toPinActivity = false;
    	if (!lockSetting.equals("Never"))
    	{
        	String pinString = settings.getDBWrapper().getSetting("pin");
        	// Only a four-character stored PIN enables the lock.
        	if(pinString.length() == 4)
        	{
        		// An unrecognised setting matches no branch and never locks; the eight-hour case
        		// uses > instead of >=.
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
	        		// This activity finishes without setResult, so the caller gets RESULT_CANCELED
	        		// and the edits are dropped.
	        		Intent callPin = new Intent(getApplicationContext(), Pin_Activity.class);
	    			startActivity(callPin);
	    			this.finish();
        		}
        	}
    	}
	}
}
