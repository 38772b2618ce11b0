/*
 * Shows a product description for editing or read-only viewing. Any trailing JSON block starting
 * at {"minAge": is kept out of the editable text and appended back unchanged on return. Both the
 * done button and the back key return the combined text with RESULT_OK, and the "boolean" extra
 * decides whether the field can be edited.
 */
package com.talvilin.library;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class Product_Edit_Description extends Activity {

	private Tracker mTracker;
	private EditText mText;
	/**
	 * The JSON tail split off the incoming text, or null when the text has none.
	 */
	private String putThisBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.product_edit_description);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_address);
		
		if (!getResources().getBoolean(R.bool.isTablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		try {
			mTracker = EasyTracker.getInstance(this);
		} catch(IllegalStateException e) {
			EasyTracker.getInstance(this).activityStart(this);
			mTracker = EasyTracker.getInstance(this);
		}

		initializeUi();
	}

	private void initializeUi() {
		TextView title = (TextView) findViewById(R.id.mytitle);
		Button btn = (Button) findViewById(R.id.mybutton);
		mText = (EditText) findViewById(R.id.ped_text);

		title.setText(getString(R.string.label_description));
		btn.setText(getString(R.string.button_done));
		Bundle extras = getIntent().getExtras();
		String passWholeString = extras.getString("text");
		// the trailing JSON block is kept out of the editable text and appended again on return
		String nutritionString = null;
		// Example: "Soft plush bear{"minAge":3}" shows "Soft plush bear" and keeps everything from
		// the first {"minAge": to the end. replace then removes every occurrence of that tail from
		// the text, not only the trailing one.
		if(passWholeString.contains("{\"minAge\":")){
			nutritionString = passWholeString.substring(passWholeString.indexOf("{\"minAge\":"));
		}
		putThisBack = nutritionString;
		String passProductDescription;
		passProductDescription = nutritionString != null ? passWholeString.replace(putThisBack, "") : passWholeString;
		
		mText.setText(passProductDescription);
		
		// getBoolean gives false when the extra is absent, so the screen defaults to read-only.
		Boolean passBack = extras.getBoolean("boolean");
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				mTracker.send(MapBuilder.createEvent("product description","button press","done",null).build());
				returnResults(putThisBack);
			}
		});
		
		// Read-only mode disables the field and keeps the keyboard hidden; done and back still
		// return the original text with the tail re-attached.
		if(!passBack) {
			mText.setEnabled(false);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}

	private void returnResults(String whichPart) {
		Intent result = new Intent();
		// A null tail appends nothing, so text without JSON comes back exactly as edited.
		result.putExtra("text", mText.getText().toString()+(whichPart != null ? whichPart : ""));
		setResult(RESULT_OK, result);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		mTracker.send(MapBuilder.createEvent("product description","button press","back key",null).build());
		returnResults(putThisBack);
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
