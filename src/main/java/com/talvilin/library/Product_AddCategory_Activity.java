/*
 * Lets the user name a new product category and registers it. Blank names are rejected, and so are
 * names already stored locally, compared without regard to case. Otherwise the name goes to the
 * remote SOAP service on a background thread, and once the service returns a positive id the
 * category is stored locally under that id and the screen closes. Both the keyboard's done action
 * and the title-bar button lead into addCategory, which hands off to AddCategoryTask. Each resume
 * runs the auto-lock check, which can replace this screen with the PIN screen.
 */
package com.talvilin.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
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
import com.talvilin.library.classes.SoapSecurityToken;
import com.talvilin.library.db.DBWrapper;
import com.talvilin.library.soap.SoapService;
import com.talvilin.library.struct.Category;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class Product_AddCategory_Activity extends FragmentActivity  {
	private static final String TAG = "Product_Add_Category";

	/**
	 * Application object that supplies the DBWrapper used for the duplicate check and the local
	 * insert, and the last-pause time used by checkPin.
	 */
	private AppSettings mApp;
	private EditText mEditText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.product_category_add);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_category_add);
		mApp = (AppSettings) getApplication();
		
		// Phones are held in portrait; tablets keep the system's orientation handling.
		if (!getResources().getBoolean(R.bool.isTablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		initializeUi();
	}
	
	private void initializeUi() {
		((TextView) findViewById(R.id.mytitle)).setText(R.string.title_add_category);
		((Button) findViewById(R.id.mybutton)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				// Blank or whitespace-only input only shows an error, so neither the duplicate
				// check nor the network call runs for it.
				if (mEditText.getText().toString().trim().length() > 0) {
					addCategory();
				} else {
					complain("Error", "Category Name is required.");
				}
			}
		});
		mEditText = ((EditText) findViewById(R.id.et_add_category));
		mEditText.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean response = false;
				// Only the done action is consumed; returning false for any other action leaves it
				// to the default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if (mEditText.getText().toString().trim().length() > 0) {
						Product_AddCategory_Activity.this.addCategory();
					} else {
						complain("Error", "Category Name is required.");
					}
					response = true;
				}
				return response;
            }
		});
        mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus){
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		});
		
	}
	
	@Override 
	public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus) {
			// Clearing and then requesting focus makes the field regain focus whenever the window
			// does. That fires the focus listener above, which shows the keyboard, and the
			// selection puts the cursor after any existing text.
			mEditText.clearFocus();
			mEditText.requestFocus();
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			mEditText.setSelection(mEditText.getText().toString().length());
		}
	}
	
	private void addCategory() {
		getIntent().getExtras();
		// The same locale lowercases both the stored names and the typed name, so case never
		// matters: stored "Toys" and typed "TOYS" both become "toys" and count as a duplicate.
		Locale thisCall = Locale.getDefault();
		
		List<String> tempCategories = new ArrayList<String>();
		
		//Get all the categories that are in the controller
		for (Category masterCat: mApp.getDBWrapper().getCategories()) {
			tempCategories.add(masterCat.getName().toLowerCase(thisCall));
			Log.d("Productaddcategory", "Lower cat : "+masterCat.getName().toLowerCase(thisCall));
		}
		
		// The typed text is compared and sent as is, without trimming, so surrounding spaces make
		// it differ from a stored name.
		if(!tempCategories.contains(mEditText.getText().toString().toLowerCase(thisCall))) {
			Log.d("Productaddcategory", "adding : "+mEditText.getText().toString().toLowerCase(thisCall));

			new AddCategoryTask().execute(mEditText.getText().toString()); 
		} else {
			new DuplicateAlertFragment().show(getSupportFragmentManager(), "Duplicate");
		}

	}
	
	/**
	 * Static nested DialogFragment, so the fragment manager can recreate it after a configuration
	 * change; its single button only dismisses it.
	 */
	public static class DuplicateAlertFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.error_duplicateCategory)
			.setNeutralButton(R.string.button_okay, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			return builder.create();
		}
	}

	@Override
	public void onBackPressed() {
		// RESULT_OK is set on back even when nothing was added, so the result code alone does not
		// tell the caller whether a category was created.
		setResult(RESULT_OK);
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
	
	@Override
	protected void onResume() {
		super.onResume();
		checkPin();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard that the focus handling opened, before the screen leaves the
		// foreground.
		imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
	}
	
	//AutoLock Related Methods
	public void checkPin(){
		String lock = ((AppSettings) getApplication()).getDBWrapper().getSetting("autoLock");
		AppSettings controller = (AppSettings) getApplication();
		//Get the current time
		long curTime = (new Date()).getTime();
		//Calculate how long has elapsed since last use
		long result = curTime - controller.getLastPause();
		//Save current time as the last pause time
		controller.setLastPause(curTime);
		//Check Pin length then check autolock length
		if (!lock.equals("Never") && ((AppSettings) getApplication()).getDBWrapper().getSetting("pin").length() == 4) {
			if (lock.equals("1 Minute") && result >= 60000 ||
				lock.equals("5 Minute") && result >= 5*60000 ||
				lock.equals("15 Minute") && result >= 15*60000 ||
				lock.equals("1 Hour") && result >= 60*60000 ||
				lock.equals("8 Hours") && result > 480*60000) {
				Intent pin = new Intent(getApplicationContext(), Pin_Activity.class);
				startActivity(pin);
				finish();
				return;
			}
		}
	}
	
	/**
	 * Shows a one-button alert with the given title and message; OK only dismisses it.
	 */
	private void complain(String title, String msg) {
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle(title);
		alert.setMessage(msg);
		alert.setButton("OK", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1) {}});
		alert.show();
	}
	
	/**
	 * Runs the SOAP registration off the UI thread. The remote id becomes the local category id,
	 * so nothing is stored locally unless the service accepts the name.
	 */
	private class AddCategoryTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			String thisName = params[0];
			Category thisCat;
			long centralid;
			
			thisCat = new Category();
			thisCat.setName(thisName);
			
			DBWrapper db = mApp.getDBWrapper();
			// Credentials come from the sourceKey and sourcePin settings and travel with the
			// category in the request table.
			SoapSecurityToken token = new SoapSecurityToken(db.getSetting("sourceKey"), db.getSetting("sourcePin"));
			SoapService soap = new SoapService(mApp);
			Hashtable<String, Object> params2 = new Hashtable<String, Object>();
			params2.put("token", token);
			params2.put("category", thisCat);
			
			centralid = soap.addCategory(params2);
			Boolean result = null;
			
			// A zero or negative id counts as failure: nothing is stored, null is returned, and
			// the screen stays open.
			if (centralid <= 0) {
				Log.d(TAG, "oops");
				Log.d(TAG, "oops");
				Log.d(TAG, "oops");
				result = null;
			} else {
				thisCat.setId(Long.toString(centralid));
				Log.d(TAG, "creation result = "+db.createCategory(thisCat));
				result = true;
				setResult(RESULT_OK);
			}		
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Only a true result closes the screen; on null the user stays here and can try again.
			if (result != null) {
				if (result) {
					Log.d(TAG, "pass: post execute result = "+result);
					finish();
				} else {
					Log.d(TAG, "fail: post execute result = "+result);
				}
			} else {
				Log.d(TAG, "error: post execute result = null");
			}
		}
	}
}
