/*
 * Edits one price tier, made of a whole-number quantity and a currency price, received as intent
 * extras and returned in a result intent with the id extra echoed back. The price is shown with a
 * leading "$", which returnResults strips again. Both the done button and the back key return the
 * current values, so leaving this screen always reports RESULT_OK. Next on quantity moves to
 * price, and done on price returns.
 */
package com.talvilin.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.talvilin.library.classes.DecimalFormattingTextWatcher;

public class Product_Add_PriceTier extends Activity {
	/**
	 * Digit limit passed to both the quantity watcher and the price watcher.
	 */
	private static final int MAX_DIGITS = 9;

	private Tracker mTracker;
	private EditText mQuantity;
	private EditText mPrice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.product_add_price_tier);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_address);

		// If getInstance throws IllegalStateException, the tracker is started for this activity
		// and fetched again.
		try {
			mTracker = EasyTracker.getInstance(this);
		} catch(IllegalStateException e) {
			EasyTracker.getInstance(this).activityStart(this);
			mTracker = EasyTracker.getInstance(this);
		}
		
		if (!getResources().getBoolean(R.bool.isTablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		initializeUi();
	}

	private void initializeUi() {
		TextView title = (TextView) findViewById(R.id.mytitle);
		Button btn = (Button) findViewById(R.id.mybutton);
		mQuantity = (EditText) findViewById(R.id.papt_quantity);
		mPrice = (EditText) findViewById(R.id.papt_price);
		
		title.setText(getString(R.string.label_priceTier));
		btn.setText(getString(R.string.button_done));
		
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				mTracker.send(MapBuilder.createEvent("product price tiers - add/edit","button press","done",null).build());
				returnResults();
			}
		});

		
		// The extras are required. The "$" is added here so that the text matches what
		// returnResults cuts off: price "4.50" shows as "$4.50" and comes back as "4.50".
		Bundle extras = getIntent().getExtras();
		mQuantity.setText(extras.getString("quantity"));
		mPrice.setText("$"+extras.getString("price"));
		
		mQuantity.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus){
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(mQuantity, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		});
		mPrice.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean response = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					returnResults();
					response = true;
				}
				return response;
            }
		});
		mQuantity.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean response = false;
				// Next on quantity moves to the price field and puts the cursor after its text.
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					mPrice.requestFocus();
					mPrice.setSelection(mPrice.getText().length());
					response = true;
				}
				return response;
            }
		});

		mPrice.addTextChangedListener(new DecimalFormattingTextWatcher(mPrice, 2, MAX_DIGITS, DecimalFormattingTextWatcher.FormatType.CURRENCY));
		
		mQuantity.addTextChangedListener(new DecimalFormattingTextWatcher(mQuantity, 0, MAX_DIGITS));
	}

	@Override 
	public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus) {
			// Refocusing quantity whenever the window gains focus fires its focus listener to show
			// the keyboard, and the selection puts the cursor after any existing text.
			mQuantity.clearFocus();
			mQuantity.requestFocus();
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			mQuantity.setSelection(mQuantity.getText().toString().length());
		}
	}
	
	private void returnResults() {
		Intent result = new Intent();
		// Quantity is returned as text, not parsed into a number.
		result.putExtra("quantity", mQuantity.getText().toString());
		// drop the leading "$"
		result.putExtra("price", mPrice.getText().toString().substring(1));
		// The id is echoed back so the caller can match the tier; it is 0 when none was supplied.
		result.putExtra("id", getIntent().getExtras().getInt("id"));
		setResult(RESULT_OK, result);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		mTracker.send(MapBuilder.createEvent("product price tiers - add/edit","button press","back key",null).build());
		// Back saves rather than cancels: it returns the edited values with RESULT_OK.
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
}
