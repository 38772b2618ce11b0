/*
 * Shows and edits the receipt settings kept in the application's database wrapper: text for
 * header, company, address, phone and footer, toggles for tip line, line-item detail, barcodes and
 * auto-send, and a dropdown of email receipt templates. onCreate reads each stored value into a
 * field and its view, then attaches listeners that write every change straight back. Each tapped
 * label records itself in mButtonNumber before opening a MyCustomDialog, and OnReadyListener
 * switches on that number when the dialog returns to decide which setting to save. The template
 * list comes from a SOAP call in RetrieveReceiptTemplates, so the dropdown is filled and its saved
 * position restored only after that task finishes. onResume calls checkPin, which may replace this
 * screen with the PIN screen.
 */
package com.talvilin.library;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.talvilin.library.classes.MyCustomDialog;
import com.talvilin.library.classes.RestrictedActivity;
import com.talvilin.library.classes.SoapSecurityToken;
import com.talvilin.library.soap.SoapReceipt;
import com.talvilin.library.soap.SoapService;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * Activity for configuring the look and behavior of customer receipts.
 */
public class Receipts_Settings extends RestrictedActivity {

	private Tracker mTracker;	// Tracks app usage analytics
	private AppSettings mApp;
	private TextView mLabelHeader, mLabelCompany, mLabelAddress, mLabelPhone, mLabelFooter;
	private ToggleButton mToggleTip, mToggleLine, mToggleBarCode, mToggleAutoSend;
	private Spinner mReceiptTemplateDropdown;
	private List<String> mTemplateNames;
	private Context parent;
	/**
	 * Set by each label's tap listener just before its dialog is shown, then read by
	 * OnReadyListener.ready() to pick which field, label and setting receive the entered text.
	 */
	private int mButtonNumber;	// Which button press generated a dialog input
	/**
	 * Cached copies of stored settings; the toggle settings are held as the strings "true" or
	 * "false", and mTemplatePosition is the dropdown index kept as a string.
	 */
	private String mHeader, mCompany, mAddress, mPhone, mTipLine, mLineItem, mBarCode, mFooter, mAutoSend, mTemplate, 
			mTemplatePosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.settings_receipts);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_terminal);
		mApp = (AppSettings) getApplication();
		// Kept so RetrieveReceiptTemplates can build its ArrayAdapter with this activity as the
		// context.
		parent = this;		
		
		if(!getResources().getBoolean(R.bool.isTablet)) //Make portrait except on tablets
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Track app usage analytics
		try{mTracker = EasyTracker.getInstance(this);}
		catch (IllegalStateException e){EasyTracker.getInstance(this).activityStart(this);mTracker = EasyTracker.getInstance(this);}
		
		// Started before the views are looked up, which works because onPostExecute is posted to
		// the main thread and cannot run until onCreate has returned and set
		// mReceiptTemplateDropdown and mTemplatePosition.
		new RetrieveReceiptTemplates().execute();
		
		//Set menu title
		TextView title = (TextView) findViewById(R.id.mytitle);
		title.setText(R.string.title_receipts);
		
		// Get display objects
		mLabelHeader = (TextView) findViewById(R.id.label_header);
		mLabelCompany = (TextView) findViewById(R.id.label_company);
		mLabelAddress = (TextView) findViewById(R.id.label_address);
		mLabelPhone = (TextView) findViewById(R.id.label_phone);
		mToggleTip = (ToggleButton) findViewById(R.id.toggle_show_tipline);
		mToggleLine = (ToggleButton) findViewById(R.id.toggle_lineitem_detail);
		mToggleBarCode = (ToggleButton) findViewById(R.id.toggle_show_barcodes);
		mLabelFooter = (TextView) findViewById(R.id.label_footer);
		mToggleAutoSend = (ToggleButton) findViewById(R.id.toggle_auto_send);
		mReceiptTemplateDropdown = (Spinner) findViewById(R.id.label_template);
		
		// Load values from the database for each field
		mHeader = mApp.getDBWrapper().getSetting("header");
		mCompany = mApp.getDBWrapper().getSetting("company");
		mAddress = mApp.getDBWrapper().getSetting("address");
		mPhone = mApp.getDBWrapper().getSetting("phone");
		mTipLine = mApp.getDBWrapper().getSetting("tipLine");
		mLineItem = mApp.getDBWrapper().getSetting("lineDetail");
		mBarCode = mApp.getDBWrapper().getSetting("barCode");
		mFooter = mApp.getDBWrapper().getSetting("footer");
		mAutoSend = mApp.getDBWrapper().getSetting("autoSend");
		mTemplate = mApp.getDBWrapper().getSetting("template");

		// Fill in the values to the display objects
		if(mHeader.length() > 0){
			mLabelHeader.setText(mHeader);
		}
		if(mCompany.length() > 0){
			mLabelCompany.setText(mCompany);
		}
		if(mAddress.length() > 0){
			mLabelAddress.setText(mAddress);
		}
		if(mPhone.length() > 0){
			mLabelPhone.setText(mPhone);
		}
		// An empty stored value leaves the toggle at its layout default and sends no event; any
		// non-empty value other than exactly "true" unchecks it.
		if(mTipLine.length() > 0){
			if(mTipLine.equals("true"))
				mToggleTip.setChecked(true);
			else
				mToggleTip.setChecked(false);
			// Custom metric 1 is reused by all three toggles, so it is set right before each event
			// to carry that toggle's own state as "1" or "0".
			mTracker.set(Fields.customMetric(1), Boolean.parseBoolean(mTipLine) ? "1" : "0");
			mTracker.send(MapBuilder.createEvent("quick payment settings", "toggle", "tip line", null).build());
		}
		if(mLineItem.length() > 0){
			if(mLineItem.equals("true"))
				mToggleLine.setChecked(true);
			else
				mToggleLine.setChecked(false);
			mTracker.set(Fields.customMetric(1), Boolean.parseBoolean(mLineItem) ? "1" : "0");
			mTracker.send(MapBuilder.createEvent("quick payment settings", "toggle", "line items", null).build());
		}
		if(mBarCode.length() > 0){
			if(mBarCode.equals("true"))
				mToggleBarCode.setChecked(true);
			else
				mToggleBarCode.setChecked(false);
			mTracker.set(Fields.customMetric(1), Boolean.parseBoolean(mBarCode) ? "1" : "0");
			mTracker.send(MapBuilder.createEvent("quick payment settings", "toggle", "barcode", null).build());
		}
		if(mFooter.length() > 0){
			mLabelFooter.setText(mFooter);
		}
		if(mAutoSend.length() > 0){
			if(mAutoSend.equals("true"))
				mToggleAutoSend.setChecked(true);
			else
				mToggleAutoSend.setChecked(false);
		}

		// Listen for taps on each field
		mLabelHeader.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				mTracker.send(MapBuilder.createEvent("receipts settings", "button press", "header", null).build());
				mButtonNumber = 1;
				// The numeric argument differs per field: 3 for header and footer, 2 for company
				// and address, 1 for phone.
				new MyCustomDialog(Receipts_Settings.this, "Header", mHeader, 3,
						new OnReadyListener())
						.show();
			}
		});

		mLabelCompany.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				mTracker.send(MapBuilder.createEvent("receipts settings", "button press", "company", null).build());
				mButtonNumber = 2;
				new MyCustomDialog(Receipts_Settings.this, "Company", mCompany, 2,
						new OnReadyListener())
						.show();
			}
		});

		mLabelAddress.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				mTracker.send(MapBuilder.createEvent("receipts settings", "button press", "address", null).build());
				mButtonNumber = 3;
				new MyCustomDialog(Receipts_Settings.this, "Address", mAddress, 2,
						new OnReadyListener())
						.show();
			}
		});

		mLabelPhone.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				mTracker.send(MapBuilder.createEvent("receipts settings", "button press", "phone", null).build());
				mButtonNumber = 4;
				new MyCustomDialog(Receipts_Settings.this, "Phone", mPhone, 1,
						new OnReadyListener())
						.show();
			}
		});
		
		// Checked-change listeners are attached only after the setChecked calls above, so loading
		// the stored state does not write it back to the database.
		mToggleTip.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				String value = Boolean.toString(isChecked);
				mApp.getDBWrapper().updateSetting("tipLine", value);
			}
		});
		
		mToggleLine.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				String value = Boolean.toString(isChecked);
				mApp.getDBWrapper().updateSetting("lineDetail", value);
			}
		});
		
		mToggleBarCode.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				String value = Boolean.toString(isChecked);
				mApp.getDBWrapper().updateSetting("barCode", value);
			}
		});
		
		mLabelFooter.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				mTracker.send(MapBuilder.createEvent("receipts settings", "button press", "footer", null).build());
				mButtonNumber = 8;
				new MyCustomDialog(Receipts_Settings.this, "Footer", mFooter, 3,
						new OnReadyListener())
						.show();
			}
		});
		
		mToggleAutoSend.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				String value = Boolean.toString(isChecked);
				mApp.getDBWrapper().updateSetting("autoSend", value);
			}
		});
		
		// An empty stored position falls back to "0", the "(Default)" entry that
		// RetrieveReceiptTemplates always puts first.
		mTemplatePosition = mApp.getDBWrapper().getSetting("templatePosition");
		if(mTemplatePosition.equals(""))
			mTemplatePosition = "0";
		
		// Also fires when RetrieveReceiptTemplates sets the adapter and selection, so the restored
		// choice is written again at that point.
		mReceiptTemplateDropdown.setOnItemSelectedListener(new OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// "(Default)" is stored as an empty template name, while the position is stored in
				// both branches so the dropdown can be restored on the next visit.
				if(mTemplateNames.get(position).equals("(Default)")){
					mApp.getDBWrapper().updateSetting("template", "");
					mApp.getDBWrapper().updateSetting("templatePosition", Integer.toString(position));
				}
				else{
					mApp.getDBWrapper().updateSetting("template", mTemplateNames.get(position));
					mApp.getDBWrapper().updateSetting("templatePosition", Integer.toString(position));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// With nothing selected, both settings fall back to the default template at
				// position 0.
				mApp.getDBWrapper().updateSetting("template", "");
				mApp.getDBWrapper().updateSetting("templatePosition", "0");
			}
		
		});
	}

	@Override
	public void onBackPressed() {
		log("Back Pressed");
		super.onBackPressed();
	}

	private void log(String message){
		Log.d(Receipts_Settings.class.getSimpleName(), message);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so analytics sees when this screen is visible.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		log("onStop");
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the first one after onCreate.
		checkPin();	// Ask for password if necessary
	}

	/**
	 * Display the password screen if enough time has passed since the user left the application.
	 */
	public void checkPin(){
		// Check args
		if(mApp == null){
			mApp = (AppSettings) getApplication();
		}

		// Get auto lock preference and the time since the last pause
		String autoLock = mApp.getDBWrapper().getSetting("autoLock");
		// lastPause is the milliseconds since the stored pause time, and the stored time is reset
		// to now on every call. For example, resuming 90,000 ms later with "1 Minute" gives 90000
		// >= 60000 and opens the PIN screen.
		long now = new Date().getTime();
		long lastPause = now - mApp.getLastPause();
		mApp.setLastPause(now);	// Reset the last-pause time

		// Return without triggering password if the settings don't allow a password
		if((autoLock.equals("Never")) ||
				(mApp.getDBWrapper().getSetting("pin").length() != 4)){
			// No lock when auto lock is "Never" or the stored PIN is not exactly 4 characters, for
			// example when no PIN has been set.
			return;
		}

		// Return without triggering password unless a known timeout has elapsed
		if(!((autoLock.equals("1 Minute") && lastPause >= 60000) ||
				(autoLock.equals("5 Minute") && lastPause >= 300000) ||
				(autoLock.equals("15 Minute") && lastPause >= 900000) ||
				(autoLock.equals("1 Hour") && lastPause >= 3600000) ||
				(autoLock.equals("8 Hours") && lastPause > 28800000))){
			// Any auto-lock value outside this list also returns here, so an unrecognised value
			// never locks.
			return;
		}

		// Start password screen
		Intent pinIntent = new Intent(getApplicationContext(), Pin_Activity.class);
		startActivity(pinIntent);
		// Finishing removes this activity from the back stack, so the PIN screen replaces it
		// instead of sitting on top of it.
		finish();
	}

	/**
	 * Fetches the receipt templates available for email receipts and fills the dropdown.
	 */
	private class RetrieveReceiptTemplates extends AsyncTask<Object, Void, ArrayList<SoapReceipt>> {

		@Override
		protected ArrayList<SoapReceipt> doInBackground(Object... params) {

			// Create a SoapService
			SoapService soay = new SoapService(mApp);

			// Read the source key and pin
			String sourceKey = mApp.getDBWrapper().getSetting("sourceKey");
			// Both credentials go into the SoapSecurityToken, which getReceipts receives under the
			// "token" key along with "target" set to "email".
			String sourcePin = mApp.getDBWrapper().getSetting("sourcePin");

			// Create a SoapSecurityToken
			SoapSecurityToken token = new SoapSecurityToken(sourceKey, sourcePin);

			// Create a Hashtable that will be used as a parameter
			Hashtable<String, Object> parameters = new Hashtable<String, Object>();
			parameters.put("token", token);
			parameters.put("target", "email");

			// Get the response
			try {
				// Any exception yields null, which leaves the dropdown and the saved choice alone.
				return soay.getReceipts(parameters);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<SoapReceipt> templates) {
			if(templates == null)
				return;
			// Fill the dropdown with default and available receipt templates
			mTemplateNames = new ArrayList<String>();
			// "(Default)" is always at index 0, so the service's template i sits at dropdown
			// position i + 1.
			mTemplateNames.add("(Default)");
			for(int i = 0; i < templates.size(); i++){
				mTemplateNames.add(templates.get(i).getName());
			}
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(parent, android.R.layout.simple_spinner_dropdown_item, mTemplateNames);
			
			// Note the current number of templates available
			int oldReceiptTemplateCount;
			// When the stored count differs from the fetched count, the choice resets to
			// "(Default)", because the saved position may now point at another template. For
			// example, a stored count of 3 with 2 fetched templates resets to position 0.
			String receiptTemplateCount = mApp.getDBWrapper().getSetting("oldReceiptTemplateCount");
			// A missing stored count counts as 0, so the first successful fetch that returns any
			// templates is treated as a change. For example, 0 stored and 2 fetched resets the
			// choice to position 0.
			if(!receiptTemplateCount.equals(""))
				oldReceiptTemplateCount = Integer.parseInt(receiptTemplateCount);
			else
				oldReceiptTemplateCount = 0;
			final int newReceiptTemplateCount = templates.size();
			// The new count is saved before the comparison below, so the next fetch is compared
			// against this one.
			mApp.getDBWrapper().updateSetting("oldReceiptTemplateCount", Integer.toString(newReceiptTemplateCount));
			
			// If the number of templates changed, reset the template preference and reload the dropdown
			final int temp = oldReceiptTemplateCount;
			// onPostExecute already runs on the main thread, so runOnUiThread runs this Runnable
			// immediately.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The adapter must be set before setSelection, or the saved position would
					// refer to an empty list.
					mReceiptTemplateDropdown.setAdapter(adapter);
					if(temp != newReceiptTemplateCount){
						mTemplatePosition = Integer.toString(0);
						mApp.getDBWrapper().updateSetting("template", "");
						mApp.getDBWrapper().updateSetting("templatePosition", mTemplatePosition);
					}
					mReceiptTemplateDropdown.setSelection(Integer.parseInt(mTemplatePosition));
				}
			});
		}
	}

	/**
	 * Update values when the dialog closes.
	 */
	private class OnReadyListener implements MyCustomDialog.ReadyListener {
		/**
		 * Sends a "done" event for every dialog close, then updates the cached field, the label
		 * and the stored setting that match mButtonNumber; a number with no case only sends the
		 * event.
		 */
		public void ready(String value){
			mTracker.send(MapBuilder.createEvent("receipts settings", "button press", "done", null).build());
			switch(mButtonNumber){
			case 1: mHeader = value;
			mLabelHeader.setText(mHeader);
			mApp.getDBWrapper().updateSetting("header", mHeader);
			break;
			case 2: mCompany = value;
			mLabelCompany.setText(mCompany);
			mApp.getDBWrapper().updateSetting("company", mCompany);
			break;
			case 3: mAddress = value;
			mLabelAddress.setText(mAddress);
			mApp.getDBWrapper().updateSetting("address", mAddress);
			break;
			case 4: mPhone = value;
			mLabelPhone.setText(mPhone);
			mApp.getDBWrapper().updateSetting("phone", mPhone);
			break;
			case 8: mFooter = value;
			mLabelFooter.setText(mFooter);
			mApp.getDBWrapper().updateSetting("footer", mFooter);
			break;
			case 10: mTemplate = value;
			mApp.getDBWrapper().updateSetting("template", mTemplate);
			break;
			}
		}
	}

	@Override
	protected boolean isActivityRestricted() {
		// Restricted only when "enableManagerPin" parses as true, meaning "true" in any letter
		// case; an empty or other value leaves the screen unrestricted.
		return Boolean.parseBoolean(mApp.getDBWrapper().getSetting("enableManagerPin"));
	}
}
