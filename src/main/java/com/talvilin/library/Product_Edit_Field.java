/*
 * Shows one editable field for a value the caller passes in, and hands the edited text back.
 * onCreate reads the "title", "type" and "text" extras and wires Done and the keyboard NEXT/DONE
 * actions to returnResults; setUpTextInput then shapes the field by type. Every exit path, the
 * back key included, returns RESULT_OK with the trimmed text, so the caller never gets a cancel
 * from here. Each onResume runs checkPin, which may replace this screen with Pin_Activity.
 */
package com.talvilin.library;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.talvilin.library.classes.DecimalFormattingTextWatcher;

import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

public class Product_Edit_Field extends Activity {

	/**
	 * Passed as the third argument to DecimalFormattingTextWatcher in price mode (type 2).
	 */
	private static final int MAX_DIGITS = 9;

	private EditText mText;
	private AppSettings myApp;
	/**
	 * Copied from the "type" extra in onCreate, before setUpTextInput reads it: 1 selects number
	 * mode, 2 selects price mode, and any other value gives plain text.
	 */
	private int mInputMode;
	private Tracker mTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.product_edit_field);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_address);
		myApp = (AppSettings) getApplication();
		
		if(!getResources().getBoolean(R.bool.isTablet)){
			
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// If getInstance throws IllegalStateException, the catch starts tracking for this activity
		// and asks again, so mTracker is set before any click sends an event.
		try {
		    mTracker = EasyTracker.getInstance(this);
		} catch (IllegalStateException e) {
			EasyTracker.getInstance(this).activityStart(this);
		    mTracker = EasyTracker.getInstance(this);
		}
		
		/*
		 * Initialize our UI and the field for user input
		 */
		
		TextView mTitle = (TextView) findViewById(R.id.mytitle);
		Button mDoneButton = (Button) findViewById(R.id.mybutton);
		mText = (EditText) findViewById(R.id.pef_text);	

		/*
		 * Get the passed parameters
		 */
		Bundle b = getIntent().getExtras();
		mTitle.setText(b.getString("title"));
		mDoneButton.setText(getString(R.string.button_done));
		mInputMode = b.getInt("type");	

		mDoneButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mTracker.send(MapBuilder.createEvent("product field", "button press", "done", null).build());
				returnResults();
			}
		});
		
		mText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			// NEXT and DONE both finish the screen, and returning true consumes the action; any
			// other action returns false and gets the default handling.
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch (actionId) {
				case EditorInfo.IME_ACTION_NEXT:
				case EditorInfo.IME_ACTION_DONE:
					returnResults();
					return true; 
				default:
					return false;
				}
			}
		});
		
		/*
		 * Set up the user input field
		 */
		setUpTextInput();

	}
	
	private void setUpTextInput() {	

		// This extra must be present in every mode; in price mode it must also parse as a double,
		// or Double.parseDouble throws.
		String s = getIntent().getExtras().getString("text");
		
		/*
		 * Configure the user given input field based on the modes: name, number, price
		 */		
		switch(mInputMode) {
		case 1:
			/*
			 * Number
			 */
			mText.setInputType(InputType.TYPE_CLASS_NUMBER);
			mText.setText(s);
			break;
		case 2:
			/*
			 * Price
			 */
			mText.setText(
					NumberFormat.getCurrencyInstance(Locale.US).format(Double.parseDouble(s))
					);
			mText.setInputType(InputType.TYPE_CLASS_NUMBER);
			mText.setGravity(Gravity.RIGHT);
			mText.addTextChangedListener(new DecimalFormattingTextWatcher(
					mText, 2, Product_Edit_Field.MAX_DIGITS, 
					DecimalFormattingTextWatcher.FormatType.CURRENCY));
			break;
		default:
			/*
			 * Name
			 */
			mText.setText(s);
			break;
		}
		
			/*
			 * Position the cursor at the end
			 */	
		mText.setSelection(mText.getText().length());
	}

	private void returnResults() {
		
		Intent i = new Intent();		
		// In price mode this is the displayed text with its currency sign, for example "$12.50",
		// not a bare number.
		i.putExtra("text", mText.getText().toString().trim());
		setResult(RESULT_OK, i);
		finish();	
	}
	
    @Override
    public void onBackPressed() {
		mTracker.send(MapBuilder.createEvent("product field", "button press", "back key", null).build());
        returnResults();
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
		checkPin();
	}
	public void checkPin(){
		
		if(myApp == null){
			
			myApp = (AppSettings) getApplication();
		}
		
		String autoLock = myApp.getDBWrapper().getSetting("autoLock");
		
		Date d = new Date();
		long curTime = d.getTime();
		// Time since the app-wide last-pause stamp. The stamp is overwritten with now on the next
		// line, so the following resume measures from this moment.
		long lastPause = curTime - myApp.getLastPause();
		
		myApp.setLastPause(curTime);
		
		// Locking needs both an autoLock setting other than "Never" and a stored pin of exactly
		// four characters.
		if(!autoLock.equals("Never") && myApp.getDBWrapper().getSetting("pin").length() == 4){
			
			// Times are in milliseconds from Date.getTime(). With "5 Minute" and lastPause 320000
			// (5 min 20 s), the PIN screen opens and this one finishes.
			if(autoLock.equals("1 Minute")&&lastPause>=60000 ||
				autoLock.equals("5 Minute")&&lastPause>=300000 ||
				autoLock.equals("15 Minute")&&lastPause>=900000 ||
				autoLock.equals("1 Hour")&&lastPause>=3600000 ||
				autoLock.equals("8 Hours")&&lastPause>28800000){
						
					startActivity(new Intent(getApplicationContext(), Pin_Activity.class));
					finish();
					return;
			}
		}
	}
}
