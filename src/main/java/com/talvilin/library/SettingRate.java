/*
 * Edits one numeric value passed in by the calling Intent and hands it back as the "amount" extra
 * with RESULT_OK. The "type" extra selects the mode: zero or more gives percent input limited to
 * that many decimal places, and a negative value gives an amount field with a tap-to-clear icon.
 * The Done button and the keyboard's Done action both call returnResult, which strips everything
 * except digits and dots before finishing.
 */
package com.talvilin.library;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.MotionEvent;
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
import com.talvilin.library.classes.DecimalFormattingTextWatcher.FormatType;

/**
 * Activity for editing financial input fields.
 */
public class SettingRate extends Activity {

	private Tracker mTracker;	// Tracks app usage analytics
	private EditText mRate;
	private Drawable mClear;
	/**
	 * Read from the "type" extra; a negative value selects the clear-button mode instead of
	 * percent input.
	 */
	private int mDecimalPlaces;	// Maximum number of digits past the decimal point

	// Hard-code the maximum number of digits
	private static final int MAX_DIGITS = 9;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.setting_rate);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_address);

		// Track app usage analytics
		try{mTracker = EasyTracker.getInstance(this);}
		catch (IllegalStateException e){EasyTracker.getInstance(this).activityStart(this);mTracker = EasyTracker.getInstance(this);}

		if(!getResources().getBoolean(R.bool.isTablet)) //Make portrait except on tablets
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		initializeUi();
	}

	/**
	 * Fetch UI objects and configure their attributes and listeners.
	 */
	private void initializeUi() {
		TextView title = (TextView) findViewById(R.id.mytitle);
		Button done = (Button) findViewById(R.id.mybutton);
		mRate = (EditText) findViewById(R.id.rate_input);

		// Read in the data from the calling intent
		Bundle bundle = this.getIntent().getExtras();
		// Bundle.getInt returns 0 when "type" is absent, which selects percent mode with no
		// decimal places.
		mDecimalPlaces = bundle.getInt("type");
		String defaultValue = bundle.getString("amount");
		title.setText(bundle.getString("title"));

		// Return the input on Done
		done.setText(R.string.button_done);
		done.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				mTracker.send(MapBuilder.createEvent("settings field", "button press", "done", null).build());
				returnResult();
			}
		});
		mRate.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Other editor actions return false so the EditText keeps its normal handling.
				if (actionId != EditorInfo.IME_ACTION_DONE)
					return false;
				returnResult();
				return true;
			}
		});

		if(mDecimalPlaces >= 0){
			// Configure percent input
			if(defaultValue == null){
				defaultValue = "0";
			}
			mRate.setText(defaultValue);
			// Puts the cursor after the starting text so typing appends to it.
			mRate.setSelection(defaultValue.length());
			mRate.addTextChangedListener(new DecimalFormattingTextWatcher(mRate, mDecimalPlaces, MAX_DIGITS, FormatType.PERCENT));
		} else{
			// Configure input with a clear button
			if(defaultValue == null){
				defaultValue = "0.00";
			}
			mClear = getResources().getDrawable(R.drawable.clear_button);
			// The icon is a square the size of one text line, the same size the touch test below
			// uses to find it.
			mClear.setBounds(0, 0, mRate.getLineHeight(), mRate.getLineHeight());
			mRate.setText(defaultValue);
			mRate.setSelection(defaultValue.length());
			// The clear icon is shown only when the field has text.
			mRate.setCompoundDrawables(null, null, mRate.getText().toString().equals("") ? null : mClear, null);
			mRate.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Touches pass through when no icon is showing or the finger has not been
					// lifted.
					if (mRate.getCompoundDrawables()[2] == null) {
						return false;
					}
					if (event.getAction() != MotionEvent.ACTION_UP) {
						return false;
					}
					// Counts as a tap on the icon when x falls within one line height of the right
					// padding. For example, width 400, right padding 10 and line height 40 match x
					// > 350. The field then resets to "0" and the icon is hidden.
					if (event.getX() > mRate.getWidth() - mRate.getPaddingRight() - mRate.getLineHeight()) {
						mRate.setText("0");
						mRate.setSelection(mRate.getText().length());
						mRate.setCompoundDrawables(null, null, null, null);
						mTracker.send(MapBuilder.createEvent("settings field", "button press", "clear input", null).build());
					}
					// Returning false in every case lets the EditText still handle the touch
					// itself.
					return false;
				}
			});
			mRate.addTextChangedListener(new DecimalFormattingTextWatcher(mRate, 0, MAX_DIGITS){
				@Override
				public void afterTextChanged(Editable s) {
					// After the parent watcher's formatting runs, the icon is shown or hidden to
					// match whether any text remains.
					super.afterTextChanged(s);
					mRate.setCompoundDrawables(null, null, mRate.getText().toString().equals("") ? null : mClear, null);
				}
			});
		}
	}

	/**
	 * Send the user's input back to the calling activity.
	 */
	private void returnResult(){
		Intent returnIntent = new Intent();
		returnIntent.putExtra("amount", getRate());
		setResult(RESULT_OK,returnIntent);
		finish();
	}

	private String getRate(){
		// Keeps only digits and dots, so "12.5 %" becomes "12.5" and "1,234.00" becomes "1234.00".
		return mRate.getText().toString().replaceAll("[^0-9.]", "");
	}

	@Override
	public void onBackPressed() {
		// Leaving with the back key sets no result, so the caller receives RESULT_CANCELED and no
		// "amount".
		mTracker.send(MapBuilder.createEvent("settings field", "button press", "back key", null).build());
		super.onBackPressed();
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

}
