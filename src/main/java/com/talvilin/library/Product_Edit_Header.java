/*
 * Edits a product's name, price and taxable flag, plus a quantity when the screen is opened as a
 * one-time item, and returns the values to the caller. The "requestCode" extra picks the mode:
 * ONETIME shows the quantity field, and any other value preloads the "text", "number" and
 * "boolean" extras. Next, Previous, the keyboard actions and Done either move focus between name
 * and price or call returnResults, which validates before finishing. The back key also goes
 * through returnResults, so an empty name or a zero price stops with a dialog instead of leaving.
 * Each onResume runs checkPin, which may hand off to Pin_Activity.
 */
package com.talvilin.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.talvilin.library.classes.DecimalFormattingTextWatcher;

import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

/*
 * This class contains the UI for editing product name, price, taxable status and quantity
 * 
 * Passed components
 * item_name=text Product name
 * item_price=number Product price
 * item_taxable=boolean Checkbox value
 */
public class Product_Edit_Header extends Activity {

	/**
	 * Compared with the "requestCode" extra. A match shows the quantity entry and loads no
	 * existing values.
	 */
	private static final int ONETIME = 4;
	/**
	 * Passed as the third argument to the price field's DecimalFormattingTextWatcher.
	 */
	private static final int MAX_DIGITS = 9;
	
	private EditText mName, mPrice, mQty;
	private ToggleButton mToggle;
	private Button mNext, mPrevious;
	private AppSettings myApp;
	private Tracker mTracker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.product_edit_header);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_address);
		try {
		    mTracker = EasyTracker.getInstance(this);
		} catch (IllegalStateException e) {
			EasyTracker.getInstance(this).activityStart(this);
		    mTracker = EasyTracker.getInstance(this);
		}
		
		if(!getResources().getBoolean(R.bool.isTablet)){
			
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		/*
		 * Initialize our UI, buttons, form fields
		 */
		
		TextView mTitle = (TextView) findViewById(R.id.mytitle);
		Button mDoneButton = (Button) findViewById(R.id.mybutton);
		mName = (EditText) findViewById(R.id.peh_name);
		mPrice = (EditText) findViewById(R.id.peh_price);
		mToggle = (ToggleButton) findViewById(R.id.peh_taxable);
		mNext = (Button) findViewById(R.id.peh_btn_next);
		mPrevious = (Button) findViewById(R.id.peh_btn_prev);
		mQty = (EditText) findViewById(R.id.peh_quantity);
		
		Bundle b = getIntent().getExtras();
		
		// In ONETIME mode the title and the Done label keep what the layout gives them, and the
		// fields start without passed values.
		if(b.getInt("requestCode") == ONETIME){
			mQty.setVisibility(View.VISIBLE);
			findViewById(R.id.peh_label_quantity).setVisibility(View.VISIBLE);
		}else{
			
			
			/*
			 * Load the passed values so they can be edited
			 */
			b = getIntent().getExtras();
			mTitle.setText(getString(R.string.title_product));
			mDoneButton.setText(getString(R.string.button_done));
			mName.setText(b.getString("text"));
			// "number" must parse as a double; for example, "1234.5" shows as "$1,234.50".
			mPrice.setText(NumberFormat.getCurrencyInstance(Locale.US).format(Double.parseDouble(b.getString("number"))));
			mToggle.setChecked(b.getBoolean("boolean"));
		}

		mDoneButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				
				mTracker.send(MapBuilder.createEvent("product header", "button press", "done", null).build());
				returnResults();
			}
		});
		mNext.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				mTracker.send(MapBuilder.createEvent("product header", "button press", "next", null).build());
				mPrice.requestFocus();
				mPrice.setSelection(mPrice.getText().length());
				
			}
		});
		// From the price field, Previous returns focus to the name field. From anywhere else it
		// tries to leave through returnResults.
		mPrevious.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				
				mTracker.send(MapBuilder.createEvent("product header", "button press", "back", null).build());
				if(mPrice.isFocused()){
					
					mName.requestFocus();
					mName.setSelection(mName.getText().length());
				}else{

					returnResults();
				}
			}
		});
		
		/*
		 * Force the price field to display properly formatted price value
		 */
		mPrice.addTextChangedListener(new DecimalFormattingTextWatcher(
				mPrice, 2, MAX_DIGITS,
				DecimalFormattingTextWatcher.FormatType.CURRENCY));
        /*
         * Set up input listeners for NEXT/DONE keys
         */
		mName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				// Only NEXT is handled here: it moves to the price field with the cursor at the
				// end. DONE and all other actions return false and get the default handling.
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					switch(actionId) {	
	                case EditorInfo.IME_ACTION_NEXT:

	                	mPrice.requestFocus();
	                	mPrice.setSelection(mPrice.getText().length());
	                    return true;
	                default:
	                    return false;
					}
	            }
			});
		
		mPrice.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			// NEXT or DONE on the price field ends the form through returnResults, the same as the
			// Done button.
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				switch(actionId) {	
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
		 * Anchor the cursor in the name field
		 */
		mName.setSelection(mName.getText().length());
	}
	/*
	 * Send the UI selection data back to calling activity
	 */
	private void returnResults() {
		
		Intent i = new Intent();		
		
		// The checks run in order: an empty trimmed name first, then a zero price. A result is set
		// only when both checks pass.
		if(mName.getText().toString().trim().length()==0){
			
			log("pricepriceprice "+mPrice.getText().toString().substring(1).replace(",", "").toString());
			AlertDialog.Builder builder = new AlertDialog.Builder(Product_Edit_Header.this);

			// OK only closes the dialog and leaves the user on the form. Cancel finishes with
			// RESULT_CANCELED and an empty Intent.
			builder.setTitle(R.string.title_noProduct).setMessage(R.string.text_noNameField)
			.setPositiveButton(R.string.button_okay, new DialogInterface.OnClickListener(){				
				public void onClick(DialogInterface dialog, int which){	
					dialog.dismiss();
				}
			}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){	  
					Intent i = new Intent();
					dialog.dismiss();
					setResult(RESULT_CANCELED, i);
					finish();
				}
			});
			builder.show();
		}else if(mPrice.getText().toString().substring(1).replace(",", "").toString().equals("0.00")){
			AlertDialog.Builder builder = new AlertDialog.Builder(Product_Edit_Header.this);

			builder.setTitle(R.string.title_noPrice).setMessage(R.string.text_noPriceField)
			.setPositiveButton(R.string.button_okay, new DialogInterface.OnClickListener(){				
				public void onClick(DialogInterface dialog, int which){	
					dialog.dismiss();
				}
			}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){	  
					Intent i = new Intent();
					dialog.dismiss();
					setResult(RESULT_CANCELED, i);
					finish();
				}
			});
			builder.show();		
		}else{
		
			Bundle b = getIntent().getExtras();
			
			// The incoming requestCode is echoed back, so the caller can tell which mode produced
			// the result.
			i.putExtra("requestCode", b.getInt("requestCode"));		
			i.putExtra("text", mName.getText().toString().trim());
			// This uses the same stripping as the zero check, so the caller gets a plain decimal
			// string such as "1234.50".
			i.putExtra("number", mPrice.getText().toString().substring(1).replace(",", "").toString());
			log("Price = "+mPrice.getText().toString().substring(1).replace(",", ""));
			// The quantity is sent in every mode, although the quantity field is made visible only
			// for ONETIME.
			i.putExtra("quantity", mQty.getText().toString());
			i.putExtra("boolean", mToggle.isChecked());
			setResult(RESULT_OK, i);
			finish();
		}
	}

    @Override
    public void onBackPressed() {
		mTracker.send(MapBuilder.createEvent("product header", "button press", "back key", null).build());
        // Back runs the same validation as Done rather than simply finishing.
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
		
		myApp = (AppSettings) getApplication();
		Date d = new Date();
		long curTime = d.getTime();
		// Time since the app-wide last-pause stamp. The stamp is reset to now just below, so the
		// next resume measures from here.
		long lastPause = curTime - myApp.getLastPause();
		
		myApp.setLastPause(curTime);
		
		// Locking requires an autoLock value other than "Never" and a stored pin of exactly four
		// characters.
		if(!autoLock.equals("Never") && myApp.getDBWrapper().getSetting("pin").length() == 4){
			
			// The thresholds are milliseconds that match each label. For example, "1 Hour" with
			// lastPause 3700000 opens Pin_Activity and finishes this screen.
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
	private void log(String msg){
	}
}
