/*
 * Shows and edits a product's quantity price tiers, which arrive as one string extra and go back
 * as one string when the activity finishes. initializeUi parses the incoming text into a list of
 * Tier objects sorted by quantity. updatePricingView then builds one row per tier and uses each
 * row's view id as its list index. Tapping a row or the add row opens Product_Add_PriceTier for a
 * result, which onActivityResult merges into the list, and a long press offers to delete the tier.
 * The done button and the back key both call returnResults, which writes the list and a modified
 * flag into the result intent.
 */
package com.talvilin.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Product_Edit_QtyPricing extends Activity {
	//INTENT REQUEST CODES
	private static final int ADD_TIER = 0;
	
	//KEY CONSTANTS
	public static final String KEY_QUANTITY = "quantity";
	/**
	 * Extra keys shared by Product_Add_PriceTier requests and replies; KEY_ID carries the tier's
	 * list index, or the current list size for a new tier.
	 */
	public static final String KEY_ID = "id";
	public static final String KEY_PRICE = "price";
	/**
	 * Bundle keys used to rebuild the tier list and the modified flag when the activity is
	 * recreated; quantities and prices are stored as two parallel lists in list order.
	 */
	private static final String KEY_SAVED_QUANTITIES = "savedQuantities";
	private static final String KEY_SAVED_PRICES = "savedPrices";
	private static final String KEY_SAVED_MODIFIED = "savedModified";
	
	//UI VIEWS
	private LinearLayout mLayout;
	
	//VARIABLES
	private ArrayList<Tier> mList;
	/**
	 * When false, the done button is hidden, tier rows are disabled and no add row is shown, so
	 * the screen is read-only.
	 */
	private boolean mInEditMode;
	/**
	 * Set by an add, by an update that changes a value, or by a delete, and returned to the caller
	 * as the "boolean" extra; nothing here ever clears it.
	 */
	private boolean mIsModified;
	
	//TRACKER
	private Tracker mTracker;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.product_edit_inventory);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_address);
        // If getting the tracker throws IllegalStateException, the tracker is started for this
        // activity and then fetched again.
        try {
    		mTracker = EasyTracker.getInstance(this);
    	} catch (IllegalStateException e) {
    		EasyTracker.getInstance(this).activityStart(this);
    		mTracker = EasyTracker.getInstance(this);
    	}
        if (!getResources().getBoolean(R.bool.isTablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
        // initializeUi must run first because it creates mList from the intent; any saved lists
        // below then replace that parsed list.
        initializeUi();
        if (savedInstanceState != null) {
        	ArrayList<String> savedQty = savedInstanceState.getStringArrayList(KEY_SAVED_QUANTITIES);
        	ArrayList<String> savedPrice = savedInstanceState.getStringArrayList(KEY_SAVED_PRICES);
        	// Quantities and prices are paired by index, so both lists must have the length
        	// written by onSaveInstanceState.
        	if (savedQty != null && savedPrice != null) {
        		mList.clear();
        		for (int i = 0; i < savedQty.size(); i++) {
        			mList.add(new Tier(savedQty.get(i), savedPrice.get(i)));
        		}
        		mIsModified = savedInstanceState.getBoolean(KEY_SAVED_MODIFIED);
        	}
        }
        updatePricingView();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Tier is a plain inner class, so each tier is split into two string lists that keep the
    	// list order.
    	ArrayList<String> savedQty = new ArrayList<String>();
    	ArrayList<String> savedPrice = new ArrayList<String>();
    	for (Tier t : mList) {
    		savedQty.add(t.quantity);
    		savedPrice.add(t.price);
    	}
    	outState.putStringArrayList(KEY_SAVED_QUANTITIES, savedQty);
    	outState.putStringArrayList(KEY_SAVED_PRICES, savedPrice);
    	outState.putBoolean(KEY_SAVED_MODIFIED, mIsModified);
    }
    
    private void initializeUi() {
    	TextView tTitle = (TextView) findViewById(R.id.mytitle);
        Button bDone = (Button) findViewById(R.id.mybutton);
        mLayout = (LinearLayout) findViewById(R.id.pei_container);
        
        tTitle.setText(getString(R.string.label_priceTiers));
        bDone.setText(getString(R.string.button_done));
        bDone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mTracker.send(MapBuilder.createEvent("product price tiers", "button press", "done", null).build());
				returnResults();
			}
		});
        
        Bundle extras = getIntent().getExtras();
        // The text is expected to look like "5@$2.50, 10@$2.00": entries split on ", ", each entry
        // splits on "@", and the leading "$" is dropped from the price.
        String tiers = extras.getString("text");
        mInEditMode = extras.getBoolean("boolean");
        mList = new ArrayList<Tier>();
        // An empty string or "{}" means there are no tiers, so the list stays empty.
        if(tiers != null && !tiers.equals("") && !tiers.equals("{}")) {
        	String[] data = tiers.split(", ");
        	for(String tier : data) {
        		String[] ent = tier.split("@");
        		// For "10@$2.00", ent[0] is "10" and ent[1].substring(1) is "2.00".
        		mList.add(new Tier(ent[0], ent[1].substring(1)));
        	}
        	// Sorting ascending by numeric quantity sets the row order, and with it the row ids
        	// used by the listeners.
        	Collections.sort(mList, new QuantityComparator());
        }
        
        bDone.setVisibility(mInEditMode ? View.VISIBLE : View.INVISIBLE);
    }
    
    /**
     * Reverses the parsing done in initializeUi and always reports RESULT_OK, whether it is
     * reached from the done button or the back key.
     */
    private void returnResults() {
    	Intent mIntent = new Intent();
		Bundle b = new Bundle();
		StringBuilder data = new StringBuilder("");
		for(Tier t : mList) {
			data.append(t.quantity);
			data.append("@");
			data.append("$");
			data.append(t.price);
			data.append(", ");
		}
		
		// Removes the trailing ", ", so tiers (5, "2.50") and (10, "2.00") give "5@$2.50,
		// 10@$2.00"; an empty list gives an empty string.
		if(mList.size() > 0) data.delete(data.length() - ", ".length(), data.length());;
		
		b.putString("text", data.toString());
		b.putBoolean("boolean", mIsModified);
		mIntent.putExtras(b);
		setResult(RESULT_OK, mIntent);
		finish();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if(requestCode == ADD_TIER && resultCode == RESULT_OK) {
    		Bundle extras = data.getExtras();
    		int ttlLoc = extras.getInt(KEY_ID);
    		String ttlQty = extras.getString(KEY_QUANTITY);
    		String ttlPrice = extras.getString(KEY_PRICE);
    		// The add row sends the list size as its id and tier rows send their index, so an id
    		// equal to the size means a new tier.
    		if(ttlLoc == mList.size()) {
    			//Add a new value
    			mIsModified = true;
    			mList.add(new Tier(ttlQty, ttlPrice));
    		} else {
    			//Update a current value
    			Tier ttlTemp = mList.get(ttlLoc);
    			// An edit that comes back with the same quantity and price leaves both the list
    			// and the flag unchanged.
    			if(!ttlTemp.quantity.equals(ttlQty) || !ttlTemp.price.equals(ttlPrice)) {
    				mIsModified = true;
    				ttlTemp.quantity = ttlQty;
    				ttlTemp.price = ttlPrice;
    				mList.set(ttlLoc, ttlTemp);
    			}
    		}
    		
    		// Re-sorting is needed because a new or edited quantity can move the tier; a tier with
    		// quantity 3 added after tiers 5 and 10 ends up first.
    		if(mIsModified) {
    			Collections.sort(mList, new QuantityComparator());
    			updatePricingView();
    		}
    	}
    }
    
    @Override
    public void onBackPressed() {
    	mTracker.send(MapBuilder.createEvent("product price tiers", "button press", "back key", null).build());
    	returnResults();
    }
    
    private OnClickListener TierOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			mTracker.send(MapBuilder.createEvent("product price tiers", "button press", "edit price tier", null).build());
			Intent mIntent = new Intent(view.getContext(), Product_Add_PriceTier.class);
			// The row's view id is its index in mList, as set in updatePricingView.
			Tier ttlTier = mList.get(view.getId());
			mIntent.putExtra(KEY_QUANTITY, ttlTier.quantity);
			mIntent.putExtra(KEY_PRICE, ttlTier.price);
			mIntent.putExtra(KEY_ID, view.getId());
			startActivityForResult(mIntent, ADD_TIER);
		}
	};
	
	private OnLongClickListener TierOnLongClickListener = new OnLongClickListener() {
		
		@Override
		public boolean onLongClick(final View v) {
			AlertDialog.Builder mBuilder = new AlertDialog.Builder(Product_Edit_QtyPricing.this);
			mBuilder.setTitle(R.string.title_priceTierDelete)
				.setMessage(String.format(getString(R.string.warn_priceTierDelete), mList.get(v.getId()).quantity))
				.setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mTracker.send(MapBuilder.createEvent("product price tiers", "button press", "confirm delete", null).build());
						mIsModified = true;
						// The index is an int, so remove(int) deletes by position;
						// updatePricingView then renumbers the remaining rows to match the shifted
						// list.
						mList.remove(v.getId());
						updatePricingView();
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mTracker.send(MapBuilder.createEvent("product price tiers", "button press", "cancel delete", null).build());
						dialog.dismiss();
					}
				});
			mBuilder.create().show();
			return true;
		}
	};
	
	/**
	 * Rebuilds every row from scratch on each call, so row ids always match the current list
	 * indices.
	 */
	private void updatePricingView() {
		mLayout.removeAllViews();
		int size = mList.size();
		if(size != 0) {
			for(int i = 0; i < size; i++) {
				Tier ttlTier = mList.get(i);
				View ttlRow = tierRow(ttlTier.quantity, ttlTier.price);
				ttlRow.setEnabled(mInEditMode);
				ttlRow.setOnClickListener(TierOnClickListener);
				ttlRow.setOnLongClickListener(TierOnLongClickListener);
				// Ids 0 to size-1 are what the click and long-click listeners use to find their
				// tier.
				ttlRow.setId(i);
				mLayout.addView(ttlRow);
			}
		} else if(!mInEditMode) {
			// The placeholder row appears only in view mode; in edit mode an empty list shows just
			// the add row.
			View ttlNone = noTierRow();
			mLayout.addView(ttlNone);
		}
			
		if(mInEditMode) {
			View ttlAdd = addNewTierRow();
			ttlAdd.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mTracker.send(MapBuilder.createEvent("product price tiers", "button press", "new price tier", null).build());
					Intent mIntent = new Intent(v.getContext(), Product_Add_PriceTier.class);
					// A new tier starts from quantity "0" and price "0.00".
					mIntent.putExtra(KEY_QUANTITY, "0");
					mIntent.putExtra(KEY_PRICE, "0.00");
					mIntent.putExtra(KEY_ID, mList.size());
					startActivityForResult(mIntent, ADD_TIER);
				}
			});
			mLayout.addView(ttlAdd);
		}
	}
    
    private View tierRow(String quantity, String price) {
    	LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Reuses the inventory row layout: its location text view shows the quantity label and its
        // quantity text view shows the price.
        View mRow = inflater.inflate(R.layout.product_edit_inventory_row, null);	
        TextView tQuantity = (TextView) mRow.findViewById(R.id.pei_row_location);
        TextView tPrice = (TextView) mRow.findViewById(R.id.pei_row_quantity);
        
        
        tQuantity.setText(String.format(getString(R.string.text_priceTiers_quantity), quantity));
        tPrice.setText("$" + price);
          
        return mRow;
    }
    
    private View addNewTierRow() {
    	LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mRow = inflater.inflate(R.layout.product_edit_inventory_row, null);	
        TextView tQty = (TextView) mRow.findViewById(R.id.pei_row_location);
        
        tQty.setText(getString(R.string.button_addPriceTier));
        
        return mRow;
    }
    
    private View noTierRow() {
    	LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mRow = inflater.inflate(R.layout.product_edit_inventory_row, null);	
        TextView tNone = (TextView) mRow.findViewById(R.id.pei_row_location);

        tNone.setText(getString(R.string.text_priceTiers_none));
        mRow.setEnabled(false);
        return mRow;
    }

    
    private class QuantityComparator implements Comparator<Tier> {
		@Override
		public int compare(Tier lhs, Tier rhs) {
			// Quantities are parsed as integers on every comparison, so each quantity string must
			// be a whole number or sorting throws NumberFormatException.
			return Integer.parseInt(lhs.quantity) - Integer.parseInt(rhs.quantity);
		}
    }
    
    /**
     * Holds a tier's quantity and price as the exact strings that are shown and returned; the
     * price has no "$" sign.
     */
    private class Tier {
    	private String quantity;
    	private String price;
    	
    	public Tier(String quantity, String price) {
    		this.quantity = quantity;
    		this.price = price;
    	}
    }
    
    
    @Override
  	public void onStart() {
  		super.onStart();
  	    // Paired with activityStop in onStop so analytics covers the activity's visible lifetime.
  	    EasyTracker.getInstance(this).activityStart(this);
  	}

  	@Override
  	public void onStop() {
  		super.onStop();
  	    EasyTracker.getInstance(this).activityStop(this);
  	}
}
