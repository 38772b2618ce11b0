/*
 * Edits one inventory entry, made of a location and a whole-number quantity. The values arrive as
 * intent extras and go back to the caller in a result intent, together with the id extra echoed
 * unchanged. The location field becomes read-only when it arrives with text. The keyboard's next
 * action moves from location to quantity, while done on quantity or the title button returns the
 * result. The back key finishes without setting a result, so the caller receives a cancellation.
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

public class Product_Add_Inventory extends Activity {
	/**
	 * Nine digits allow at most 999,999,999, which is below Integer.MAX_VALUE, so a quantity held
	 * to this limit fits the int parse in getQuantity.
	 */
	private static final int MAX_DIGITS = 9;

	private Tracker mTracker;
	private EditText mLocation;
	private EditText mQuantity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.product_add_inventory);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_address);

		// If getInstance throws IllegalStateException, the tracker is started for this activity
		// and then fetched again.
		try {
			mTracker = EasyTracker.getInstance(this);
		} catch(IllegalStateException e) {
			EasyTracker.getInstance(this).activityStart(this);
			mTracker = EasyTracker.getInstance(this);
		}
		
		// Phones are held in portrait; tablets are not restricted.
		if (!getResources().getBoolean(R.bool.isTablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		initializeUi();
	}

	private void initializeUi() {
		TextView title = (TextView) findViewById(R.id.mytitle);
		Button btn = (Button) findViewById(R.id.mybutton);
		mLocation = (EditText) findViewById(R.id.pai_inventory);
		mQuantity = (EditText) findViewById(R.id.pai_quantity);
		
		title.setText(getString(R.string.label_inventory));
		btn.setText(getString(R.string.button_done));
		
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				mTracker.send(MapBuilder.createEvent("product inventory - add/edit","button press","done",null).build());
				returnResults();
			}
		});

		// The launching intent must carry extras; if the location or quantity extra is absent,
		// that field shows empty.
		Bundle extras = getIntent().getExtras();
		mLocation.setText(extras.getString("location"));
		// A location that already exists cannot be changed here, only its quantity; an empty one
		// lets the user type a new location.
		if(!mLocation.getText().toString().isEmpty()){
			mLocation.setEnabled(false);
		}
		mQuantity.setText(extras.getString("quantity"));
		mLocation.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus){
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(mLocation, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		});
		mLocation.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean response = false;
				// Next on the location field moves to quantity and puts the cursor at the end of
				// its text.
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					mQuantity.requestFocus();
					mQuantity.setSelection(mQuantity.getText().length());
					response = true;
				}
				return response;
            }
		});
		mQuantity.setOnEditorActionListener(new OnEditorActionListener() {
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
		
		mQuantity.addTextChangedListener(new DecimalFormattingTextWatcher(mQuantity, 0, MAX_DIGITS));
	}

	@Override 
	public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus) {
			// Refocusing the location field whenever the window gains focus fires its focus
			// listener, which shows the keyboard, and the selection puts the cursor after any
			// existing text.
			mLocation.clearFocus();
			mLocation.requestFocus();
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			mLocation.setSelection(mLocation.getText().toString().length());
		}
	}
	
	private void returnResults() {
		Intent result = new Intent();
		result.putExtra("location", mLocation.getText().toString());
		result.putExtra("quantity", getQuantity());
		// The id is echoed back so the caller knows which entry was edited; getInt gives 0 when no
		// id was supplied.
		result.putExtra("id", getIntent().getExtras().getInt("id"));
		setResult(RESULT_OK, result);
		finish();
	}
	
	/**
	 * An empty field yields 0 instead of a NumberFormatException from the parse.
	 */
	private int getQuantity() {
		return mQuantity.getText().toString().equals("") ? 0 : Integer.parseInt(mQuantity.getText().toString());
	}
	
	@Override
	public void onBackPressed() {
		mTracker.send(MapBuilder.createEvent("product inventory - add/edit","button press","back key",null).build());
		// No setResult call comes before finish, so the caller gets RESULT_CANCELED and the edit
		// is dropped.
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
}
