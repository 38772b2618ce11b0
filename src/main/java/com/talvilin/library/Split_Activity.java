/*
 * Lets the user pay part of an order's balance by credit card, cash or check, then hands the
 * result back to whoever started it. The extras in the starting intent give the order number, the
 * balance ("amount"), the tax, the tip and the order total. A text watcher keeps mSplit and the
 * remaining-balance display in step with the typed split amount. Each payment button sends the
 * split to a child activity under REQUEST_CODE. When that child succeeds, its extras are passed
 * back unchanged and this screen closes. Every resume first checks the auto-lock timeout.
 */
package com.talvilin.library;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.talvilin.library.classes.CurrencyAmount;
import com.talvilin.library.classes.DecimalFormattingTextWatcher;
import com.talvilin.library.classes.DecimalFormattingTextWatcher.FormatType;

import java.util.Date;
import java.util.HashMap;

public class Split_Activity extends Activity{
	/**
	 * All three payment children are started with this one code, so onActivityResult handles their
	 * results the same way.
	 */
	private final static int REQUEST_CODE = 0;
	/**
	 * Digit limit given to the currency watcher on the split-amount field.
	 */
	private final static int MAX_DIGITS = 9;
	
	private TextView mDisplayOrder;
	private EditText mInput;
	private TextView mDisplayBalance;
	private TextView mDisplayPaid;
	private Button mCreditCard;
	private Button mCheck;
	private Button mCash;
	private String mAmount;
	private String mTax;
	private String mTip;
	private int mOrderNum;
	/**
	 * The split amount currently typed. onResume calls updateAmount before the user can press
	 * anything, so the button handlers can rely on this being set.
	 */
	private CurrencyAmount mSplit;
	private Tracker mTracker;
	private AppSettings mApp;

	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.split);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_terminal);
        
        mApp = (AppSettings)getApplication();
        
        // If getInstance throws IllegalStateException, the tracker is started for this activity
        // and then fetched again.
        try {
        	mTracker = EasyTracker.getInstance(this);
        } catch(IllegalStateException e){
        	EasyTracker.getInstance(this).activityStart(this);
        	mTracker = EasyTracker.getInstance(this);
        }
        // Phones are locked to portrait; tablets may rotate.
        if(!getResources().getBoolean(R.bool.isTablet))
        	setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        initializeUi();
	}
	
	/**********************
	  Method initializeUI 
	 - This method initializes the buttons on the split terminal.
	 **********************/
	private void initializeUi() {
		final String tag;
		final String custId;

		final TextView title = (TextView)findViewById(R.id.mytitle);
		mDisplayOrder = (TextView)findViewById(R.id.status_left);
		mDisplayBalance = (TextView)findViewById(R.id.split_balance);
		mDisplayPaid = (TextView)findViewById(R.id.split_paid);
		mInput = (EditText)findViewById(R.id.edit_split_amount);
		mCreditCard = (Button)findViewById(R.id.but_split_credit);
		mCash = (Button)findViewById(R.id.but_split_cash);
		mCheck = (Button)findViewById(R.id.but_split_check);
		
		// Every key read here must be present in the starting intent, because extras is used
		// without a null check.
		final Bundle extras = getIntent().getExtras();
		mOrderNum = extras.getInt("order");
		mAmount = extras.getString("amount");
		mTax = extras.getString("tax");
		mTip = extras.getString("tip");
		String total = extras.getString("total");
		tag = extras.getString("tag");
		custId = extras.getString("refnum");
		
		title.setText(R.string.title_split);
		mDisplayOrder.setText("Order #" + mOrderNum);
		mDisplayBalance.setText("$" + mAmount);
		// The amount already paid is the total minus the current balance, e.g. total 50.00 and
		// amount 20.00 shows 30.00.
		mDisplayPaid.setText(new CurrencyAmount(total).subtract(new CurrencyAmount(mAmount)).toCurrencyString());
		
		mCreditCard.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// A zero split is refused, so no child activity starts for a 0.00 payment.
				if(mSplit.toString().equals("0.00")) {
					Toast.makeText(getApplicationContext(),  "Invalid Amount.", Toast.LENGTH_SHORT).show();
				}
				else {
					mTracker.send(MapBuilder
						      .createEvent("split payment",     // Event category (required)
						                   "button press",  // Event action (required)
						                   "credit card payment",   // Event label
						                   null)            // Event value
						      .build());
					Intent myIntent = new Intent(v.getContext(), QuickPay_Card.class);
					myIntent.putExtra("tag", tag);
					myIntent.putExtra("amountDue", mAmount);
					myIntent.putExtra("amount", mSplit.toString());
					myIntent.putExtra("tax", mTax);
					myIntent.putExtra("tip", mTip);
					myIntent.putExtra("refnum", custId);
					myIntent.putExtra("order", mOrderNum);
					
					// The middleware map always carries cc:sale, whatever command extra is chosen
					// below.
					HashMap<String, String> middlewareData = new HashMap<String,String>();
					middlewareData.put("amount", mSplit.toString());
					middlewareData.put("tax", mTax);
					middlewareData.put("tip", mTip);
					
					middlewareData.put("command", "cc:sale");
					myIntent.putExtra("middlewaredata", middlewareData);
					// For anything but a refund, the orderSaleType setting picks the command:
					// "Sale" gives cc:sale and any other value gives cc:authonly. For a refund no
					// command extra is added.
					if(!"refund".equals(extras.getString("command"))) {
						if(mApp.getDBWrapper().getSetting("orderSaleType").equals("Sale")) {
							myIntent.putExtra("command", "cc:sale");
							}
						else
							myIntent.putExtra("command", "cc:authonly");
						}
					startActivityForResult(myIntent, REQUEST_CODE);
				}
			}
		});

		mCash.setOnClickListener(new OnClickListener() {
			public void onClick(View v){
				if(mSplit.toString().equals("0.00")) {
					Toast.makeText(getApplicationContext(), "Invalid Amount.", Toast.LENGTH_SHORT).show();
				}
				else {
					mTracker.send(MapBuilder
						      .createEvent("split payment",     // Event category (required)
						                   "button press",  // Event action (required)
						                   "cash payment",   // Event label
						                   null)            // Event value
						      .build());
					Intent myIntent = new Intent(v.getContext(), Cash_Activity.class);
					myIntent.putExtra("tag", tag);
					myIntent.putExtra("amountDue", mAmount);
					myIntent.putExtra("amount", mSplit.toString());
					myIntent.putExtra("refnum", custId);
					myIntent.putExtra("tax", mTax);
					myIntent.putExtra("tip", mTip);
					myIntent.putExtra("order", mOrderNum);
					startActivityForResult(myIntent, REQUEST_CODE);
				}
			}
		});
		
		mCheck.setOnClickListener(new OnClickListener() {
			public void onClick(View v){
				if(mSplit.toString().equals("0.00")) {
					Toast.makeText(getApplicationContext(), "Invalid Amount.", Toast.LENGTH_SHORT).show();
				}
				else {
					mTracker.send(MapBuilder
						      .createEvent("split payment",     // Event category (required)
						                   "button press",  // Event action (required)
						                   "check payment",   // Event label
						                   null)            // Event value
						      .build());
					Intent myIntent = new Intent(v.getContext(), Check_Activity.class);
					myIntent.putExtra("tag", tag);
					myIntent.putExtra("amountDue", mAmount);
					myIntent.putExtra("amount", mSplit.toString());
					myIntent.putExtra("refnum", custId);
					myIntent.putExtra("tax", mTax);
					myIntent.putExtra("tip", mTip);
					myIntent.putExtra("order", mOrderNum);
					startActivityForResult(myIntent, REQUEST_CODE);
				}
			}
		});

		//Ensures proper formatting of user entry
		mInput.addTextChangedListener(new DecimalFormattingTextWatcher(mInput, 2, MAX_DIGITS, FormatType.CURRENCY) {

			@Override
			public void afterTextChanged(Editable s) {
				// The base watcher formats the text first, so updateAmount parses the formatted
				// value.
				super.afterTextChanged(s);
				updateAmount();
			}
			
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_CODE:
        	// Only a successful child result is forwarded. On cancel this screen stays open so the
        	// user can choose another payment method.
        	if(resultCode == Activity.RESULT_OK){
	        	Bundle extras = data.getExtras();
	        	Intent returnIntent = new Intent();
	        	returnIntent.putExtras(extras);
	        	setResult(RESULT_OK, returnIntent);
	        	finish();
        	}
        	break;
        }
	}
	
	/**
	 * Parses the typed split and shows the balance minus that split. If the split is larger than
	 * the balance, the display is reset and the field is set to the full balance. That sets the
	 * text again, which fires the watcher and runs this method again with a zero remainder. For
	 * example, a balance of 20.00 and an entry of 25.00 gives -5.00, so the field becomes 20.00
	 * and the balance reads 0.00.
	 */
	private void updateAmount() {
		mSplit = new CurrencyAmount(mInput.getText().toString());
		CurrencyAmount newBalance = new CurrencyAmount(mAmount).subtract(mSplit);
		if(newBalance.getAmount() >= 0) {
			mDisplayBalance.setText(newBalance.toCurrencyString());
		}
		else {
			mDisplayBalance.setText(R.string.money_displayInitial);
			mInput.setTextKeepState(mAmount);
		}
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
		// The lock check comes first, so a locked session moves to the PIN screen before the
		// amounts are refreshed.
		checkPin();
		updateAmount();
	}
	
	/**
	 * Measures the time since the last recorded pause, then records the current time as the new
	 * pause. The clock therefore restarts on every resume, whether or not the lock fires.
	 */
	private void checkPin() {
		if ( mApp == null ) {
			mApp = (AppSettings)getApplication(); 
		}
		
		String dbLock = mApp.getDBWrapper().getSetting("autoLock");
		long currentTime = new Date().getTime();
		long lastPause = currentTime - mApp.getLastPause();
		mApp.setLastPause(currentTime);
		
		// A lock needs a timeout other than "Never" and a four-character PIN.
		if(!dbLock.equals("Never") && mApp.getDBWrapper().getSetting("pin").length() == 4) {
			// Each label maps to a threshold in milliseconds. For example, "5 Minute" with 400,000
			// ms elapsed meets 300,000 and locks. "8 Hours" uses a strict greater-than where the
			// other labels use greater-or-equal. The largest product, 28,800,000, fits in an int.
			if((dbLock.equals("1 Minute") && lastPause >= 1000*60) || (dbLock.equals("5 Minute") && lastPause >= 1000*60*5) || (dbLock.equals("15 Minute") && lastPause >= 1000*60*15)
					|| (dbLock.equals("1 Hour") && lastPause >= 1000*60*60) || (dbLock.equals("8 Hours") && lastPause > 1000*60*60*8)) {
				
				Intent myIntent = new Intent(getApplicationContext(), Pin_Activity.class);
				startActivity(myIntent);
				// Finishing here means that after the PIN screen the user does not come back to
				// this partly entered split.
				finish();
			}
		}
	}

}
