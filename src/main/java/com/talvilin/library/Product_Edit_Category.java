/*
 * Shows a single-choice list of the category names passed in the "list" extra and pre-checks the
 * row equal to the "text" extra. Tapping a row only records the choice; the selected name is
 * returned when the user presses done or back, both of which report RESULT_OK. Each resume also
 * runs the auto-lock check, which can hand off to the PIN screen.
 */
package com.talvilin.library;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.Date;
import java.util.List;

public class Product_Edit_Category extends ListActivity {

	private Tracker mTracker;
	/**
	 * Names in adapter order, so a clicked position indexes straight into this list.
	 */
	private List<String> mList;
	/**
	 * The current choice; it starts as the passed-in name and is returned unchanged if no row is
	 * tapped.
	 */
	private String mSelected;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.product_edit_category);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_address);
		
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
		ListView list = (ListView) findViewById(android.R.id.list);

		title.setText(getString(R.string.label_category));
		btn.setText(getString(R.string.button_done));
		
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				mTracker.send(MapBuilder.createEvent("product category","button press","done",null).build());
				returnResults();
			}
		});
		
		Bundle extras = getIntent().getExtras();
		mList = extras.getStringArrayList("list");
		mSelected = extras.getString("text");
		
		setListAdapter(new ArrayAdapter<String>(this, R.layout.category_list_row, mList));
		// Only the first row equal to the passed name is checked, and if none matches no row
		// starts checked. The passed name must not be null, since equals is called on it.
		for(int i=0, end=mList.size(); i<end; i++){
			if(mSelected.equals(mList.get(i))){
				list.setItemChecked(i, true);
				break;
			}
		}
	}

	private void returnResults() {
		Intent result = new Intent();
		result.putExtra("text", mSelected);
		setResult(RESULT_OK, result);
		finish();
	}
	
	@Override
	protected void onListItemClick (ListView l, View v, int position, long id) {
		mTracker.send(MapBuilder.createEvent("product category","button press","category selected",null).build());
		// Records the choice only; the activity stays open until done or back.
		mSelected = mList.get(position);
	}

	@Override
	public void onBackPressed() {
		mTracker.send(MapBuilder.createEvent("product category","button press","back key",null).build());
		// Back returns the current choice with RESULT_OK, just as done does.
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
	
	//AutoLock Related Methods
	public void checkPin(){
		AppSettings controller = (AppSettings) getApplication();
		String lock = controller.getDBWrapper().getSetting("autoLock");
		//Get the current time
		long curTime = (new Date()).getTime();
		//Calculate how long has elapsed since last use
		long result = curTime - controller.getLastPause();
		//Save current time as the last pause time
		controller.setLastPause(curTime);
		//Check Pin length then check autolock length
		if (!lock.equals("Never") && controller.getDBWrapper().getSetting("pin").length() == 4) {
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
}
