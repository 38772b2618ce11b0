/*
 * Shows a product's stock as one row per location and lets the user add or change rows through
 * Product_Add_Inventory. initializeUi turns the parallel "text" (locations) and "number"
 * (quantities) lists into Inventory objects sorted by location, and updateInventoryView draws
 * them. Each row's view id is its index in mList. That index travels to Product_Add_Inventory as
 * KEY_ID and comes back to onActivityResult, which appends or updates the entry, re-sorts and
 * redraws. Done flattens mList back into the two lists together with the modified flag, while the
 * back key finishes without setting a result. Each onResume runs checkPin.
 */
package com.talvilin.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.talvilin.library.struct.Inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/*
 * This class contains the UI for editing the location and quantity information for a product
 * 
 * Passed parameters
 * text: ArrayList<String> locations
 * number: ArrayList<String> quantities
 * boolean: Is this an Add or Edit mode?
 * 
 * Returned parameters
 * text: ArrayList<String> locations
 * number: ArrayList<String> quantities
 * boolean: Was the inventory modified?
 * 
 */
public class Product_Edit_Inventory extends Activity {

	/**
	 * These extra keys are shared with Product_Add_Inventory in both directions.
	 */
	public static final String KEY_ID = "id";
	public static final String KEY_QUANTITY = "quantity";
	public static final String KEY_LOCATION = "location";
	/**
	 * This is the only request code this screen starts activities with; onActivityResult ignores
	 * any other code.
	 */
	private static final int ADD_INVENTORY = 0;
	
	/**
	 * Kept sorted by location. Each change is followed by a re-sort and a redraw, so row view ids
	 * keep matching list positions.
	 */
	private ArrayList<Inventory> mList;
	private LinearLayout mLayout;
	private AppSettings mApp;
	/**
	 * Taken from the "boolean" extra. True shows Done, enables the rows and adds the add-inventory
	 * row; false gives a view-only list.
	 */
	private boolean mInEditMode;
	/**
	 * Set when a returned entry is new or differs, and never cleared. After the first change,
	 * every later OK result re-sorts and redraws.
	 */
	private boolean mIsModified;
	private Tracker mTracker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.product_edit_inventory);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_address);
		
		if(!getResources().getBoolean(R.bool.isTablet)){
			
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		try {
		    mTracker = EasyTracker.getInstance(this);
		} catch (IllegalStateException e) {
			EasyTracker.getInstance(this).activityStart(this);
		    mTracker = EasyTracker.getInstance(this);
		}
	
		initializeUi();	
		updateInventoryView();
	}

	private void initializeUi() {
		
		mApp = (AppSettings) getApplication();

		TextView mTitle = (TextView) findViewById(R.id.mytitle);
		Button mDoneButton = (Button) findViewById(R.id.mybutton);
		mLayout = (LinearLayout) findViewById(R.id.pei_container);
		
		mTitle.setText(R.string.label_inventory);
		mDoneButton.setText(R.string.button_done);
		mDoneButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {

				returnResults();
			}
		});
		/*
		 * Get passed parameters (see notes at top of file)
		 */
		Bundle b = getIntent().getExtras();
		ArrayList<String> inputLocation = b.getStringArrayList("text");
		ArrayList<String> inputQuantity = b.getStringArrayList("number");
		mInEditMode = b.getBoolean("boolean");
	
		/*
		 * Build the inventory list from the passed parameters
		 */	
		int item_ct = inputLocation.size();
		mList = new ArrayList<Inventory>();
		for(int i=0; i<item_ct; i++){
			
			Inventory inv = new Inventory("", inputLocation.get(i), inputQuantity.get(i));
			mList.add(inv);
		}
		/*
		 * Sort the inventory list
		 */
		Collections.sort(mList, new LocationComparator());
		// Done appears only in edit mode.
		mDoneButton.setVisibility(!mInEditMode ? View.INVISIBLE : View.VISIBLE);
		@SuppressWarnings("unused")
		LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		
	}
	private void returnResults() {
	
		Intent i = new Intent();
		Bundle b = new Bundle();
		
		// The output keeps mList's sorted order, which can differ from the order in which the
		// lists arrived.
		int item_ct = mList.size();		
		ArrayList<String> mLocation = new ArrayList<String>();
		ArrayList<String> mQuantity = new ArrayList<String>();
		
		for(int j=0; j<item_ct; j++){
			
			Inventory inv = mList.get(j);
			mLocation.add(inv.getLocation());
			mQuantity.add(inv.getQtyOnHand());
		}
		b.putStringArrayList("text", mLocation);
		b.putStringArrayList("number",mQuantity);
		// Tells the caller whether any row was added or changed. Done returns RESULT_OK even when
		// nothing changed.
		b.putBoolean("boolean", mIsModified);
		i.putExtras(b);
		setResult(RESULT_OK, i);
		finish();	
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if(requestCode == ADD_INVENTORY){
			
			if(resultCode == RESULT_OK){	
			
				/*
				 * Get the values returned by Product_Add_Inventory
				 */
				Bundle b = data.getExtras();
				int id = b.getInt(Product_Edit_Inventory.KEY_ID);
				String location = b.getString(Product_Edit_Inventory.KEY_LOCATION);
				int quantity = b.getInt(Product_Edit_Inventory.KEY_QUANTITY);
				
				// The add row sends KEY_ID equal to the list size, so an id equal to the size
				// means a new entry. With three rows, id 3 appends a row and id 1 edits the second
				// row.
				if(id == mList.size()){
					
					mIsModified = true;
					mList.add(new Inventory("", location, Integer.toString(quantity)));
				}else{

					Inventory inv = mList.get(id);
					
					// The stored quantity must parse as an int here. If the location and quantity
					// are unchanged, the flag and the list stay as they are.
					if(!inv.getLocation().equals(location) || Integer.parseInt(inv.getQtyOnHand()) != quantity){
				
						mIsModified = true;
						inv.setLocation(location);
						inv.setQtyOnHand(Integer.toString(quantity));
						mList.set(id, inv);
					}
				}
				if(mIsModified){
					
					// Sorting can move entries, so the views are rebuilt to give each row an id
					// that matches its new index.
					Collections.sort(mList, new LocationComparator());
					updateInventoryView();
				}	
			}
		}
	}
    @Override
    public void onBackPressed() {
    	
    	mTracker.send(MapBuilder.createEvent("product inventory", "button press", "back key", null).build());
        // No setResult is called, so the caller gets the Activity default of RESULT_CANCELED, and
        // changes made here are not returned.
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
	private class LocationComparator implements Comparator<Inventory>{
		@Override
		public int compare(Inventory o1, Inventory o2) {
			
			// String.compareTo is case-sensitive and compares by character code, so "Shelf" sorts
			// before "bin".
			return((o1).getLocation().compareTo(o2.getLocation()));
		}		
	}
	private void updateInventoryView(){
	
		// Clearing first lets this method run after every change without duplicating rows.
		mLayout.removeAllViews();
		int item_ct = mList.size();		
		
		if(item_ct != 0){
			
			for(int i=0; i<item_ct; i++){
			
				Inventory inv = mList.get(i);
				View v = inventoryRow(inv.getLocation(), inv.getQtyOnHand());
				// Rows follow the edit mode and are disabled outside it.
				v.setEnabled(mInEditMode);
				v.setOnClickListener(InventoryOnClickListener);
				v.setId(i);
				mLayout.addView(v);
			}
		}else if(!mInEditMode){
			
			View v = noInventoryRow();
			mLayout.addView(v);	
		}
		if(mInEditMode){
			
			View v = addNewInventoryRow();
			v.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					
					mTracker.send(MapBuilder.createEvent("product inventory", "button press", "new inventory", null).build());
					Intent i = new Intent(v.getContext(), Product_Add_Inventory.class);
					i.putExtra(KEY_LOCATION, "");
					i.putExtra(KEY_QUANTITY, "0");
					// An id equal to the current size marks the request as a new entry for
					// onActivityResult.
					i.putExtra(KEY_ID, mList.size());
					startActivityForResult(i, ADD_INVENTORY);	
				}
			});
			mLayout.addView(v);
		}		
	}
	private OnClickListener InventoryOnClickListener = new OnClickListener(){
		public void onClick (View v){
			
			mTracker.send(MapBuilder.createEvent("product inventory", "button press", "edit inventory", null).build());
			Intent i = new Intent(v.getContext(), Product_Add_Inventory.class);
			// The row's view id is its index in mList, as set in updateInventoryView.
			Inventory inv = mList.get(v.getId());
			i.putExtra(KEY_LOCATION, inv.getLocation());
			i.putExtra(KEY_QUANTITY, inv.getQtyOnHand());
			i.putExtra(KEY_ID, v.getId());
			startActivityForResult(i, ADD_INVENTORY);			
		}
	};
	/**
	 * Inflates one row and fills its location and quantity labels with x1 and x2.
	 */
	private View inventoryRow(String x1, String x2){
	
		LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.product_edit_inventory_row, null);
		
		TextView mLocation = (TextView) v.findViewById(R.id.pei_row_location);
		TextView mQuantity = (TextView) v.findViewById(R.id.pei_row_quantity);

		mLocation.setText(x1);
		mQuantity.setText(x2);

		return v;		
	}
	/**
	 * Reuses the row layout, putting the add-inventory label in the location slot and leaving the
	 * quantity slot as inflated.
	 */
	private View addNewInventoryRow(){
		
		LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.product_edit_inventory_row, null);
		TextView message = (TextView) v.findViewById(R.id.pei_row_location);
		message.setText(getString(R.string.button_addInventory));
		
		return v;
	}
	private View noInventoryRow(){
	
		LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.product_edit_inventory_row, null);
		TextView message = (TextView) v.findViewById(R.id.pei_row_location);
		message.setText(getString(R.string.text_inventoryNone));
		// Disabled in the same way as view-mode rows; no click listener is attached to it.
		v.setEnabled(false);
		
		return v;
	}
	@Override
	protected void onResume() {
		
		super.onResume();
		checkPin();
	}
	private void checkPin(){
		
		if(mApp == null){
			
			mApp = (AppSettings) getApplication();
		}
		
		String autoLock = mApp.getDBWrapper().getSetting("autoLock");
		
		Date d = new Date();
		long curTime = d.getTime();
		// Milliseconds since the app's last-pause stamp, which the next line resets to now.
		long lastPause = curTime - mApp.getLastPause();
		
		mApp.setLastPause(curTime);
		
		// Locking requires an autoLock value other than "Never" and a stored pin of exactly four
		// characters.
		if(!autoLock.equals("Never") && mApp.getDBWrapper().getSetting("pin").length() == 4){
			
			// The thresholds are milliseconds that match the labels. With "15 Minute", a lastPause
			// of 900000 locks and 899999 does not.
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
