/*
 * Shows one toggle per stored restriction setting, sets each toggle from the app's DBWrapper, and
 * writes the setting back as "true" or "false" whenever the user flips it. onCreate builds the
 * window, obtains the shared analytics Tracker and then calls initializeUi. initializeUi depends
 * on that order, because its load-time events and its listeners all send through mTracker. Changes
 * to ten of the settings, and their state at load time, are also sent as analytics events with the
 * restricted state in custom metric 1; the two category toggles only save their setting. onStart
 * and onStop report the activity's visible lifetime to EasyTracker.
 */
package com.talvilin.library;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.talvilin.library.db.DBWrapper;

public class SettingsRestrictions extends Activity {
	/**
	 * Set once in onCreate before initializeUi, then shared by the load-time events, every
	 * listener that reports analytics, and onBackPressed; it is null until onCreate has run.
	 */
	private Tracker mTracker;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, which Android enforces by
        // throwing; the title layout itself can only be installed after the content is set.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.settings_restrictions);
        // Installs the title layout that holds R.id.mytitle, so initializeUi can find that view
        // and set its text.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.title_terminal);
		// If getInstance throws IllegalStateException, activityStart is called and getInstance is
		// tried once more; a second failure is not caught and leaves onCreate with the exception.
		try {
			mTracker = EasyTracker.getInstance(this);
		} catch (IllegalStateException e) {
			EasyTracker.getInstance(this).activityStart(this);
			mTracker = EasyTracker.getInstance(this);
		}
		// Non-tablet devices are locked to portrait; where the isTablet resource is true, the
		// orientation is left to the system.
		if(!getResources().getBoolean(R.bool.isTablet)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
        // Must come after the tracker lookup, since initializeUi sends events through mTracker
        // straight away.
        initializeUi();
	}
	
	/**
	 * Binds twelve toggles to their settings in a fixed order: read each stored value, set the
	 * toggle, send the load-time events, and only then attach the listeners that save later
	 * changes.
	 */
	private void initializeUi() {
		TextView title = (TextView) findViewById(R.id.mytitle);
        final ToggleButton toggleAddProduct = (ToggleButton) findViewById(R.id.toggle_add_product);
        final ToggleButton toggleEditProduct = (ToggleButton) findViewById(R.id.toggle_edit_product);
        final ToggleButton toggleDeleteProduct = (ToggleButton) findViewById(R.id.toggle_delete_product);
        final ToggleButton toggleAddCustomer = (ToggleButton) findViewById(R.id.toggle_add_customer);
		final ToggleButton toggleEditCustomer = (ToggleButton) findViewById(R.id.toggle_edit_customer);
		final ToggleButton toggleDeleteCustomer = (ToggleButton) findViewById(R.id.toggle_delete_customer);
        final ToggleButton toggleRefund = (ToggleButton) findViewById(R.id.toggle_refund);
        final ToggleButton toggleVoid = (ToggleButton) findViewById(R.id.toggle_void);
		final ToggleButton toggleCloseBatch = (ToggleButton) findViewById(R.id.toggle_close_batch);
		final ToggleButton toggleTransactionHistory = (ToggleButton) findViewById(R.id.toggle_transaction_history);
		final ToggleButton toggleAddCategory = (ToggleButton) findViewById(R.id.toggle_add_category);
		final ToggleButton toggleDelCategory = (ToggleButton) findViewById(R.id.toggle_del_category);
        
        // This one wrapper is captured by every listener below, so all writes go through the
        // application's shared DBWrapper.
        final DBWrapper dbWrapper = ((AppSettings) getApplication()).getDBWrapper();
		// Values come back as strings and are read under the same keys the listeners write, for
		// example restrictRefund is read from "restrictRefundTransaction", the key the refund
		// listener updates.
		String restrictAddProduct = dbWrapper.getSetting("restrictAddProduct");
		String restrictEditProduct = dbWrapper.getSetting("restrictEditProduct");
		String restrictDeleteProduct = dbWrapper.getSetting("restrictDeleteProduct");
		String restrictAddCustomer = dbWrapper.getSetting("restrictAddCustomer");
		String restrictEditCustomer = dbWrapper.getSetting("restrictEditCustomer");
		String restrictDeleteCustomer = dbWrapper.getSetting("restrictDeleteCustomer");
		String restrictRefund = dbWrapper.getSetting("restrictRefundTransaction");
		String restrictVoid = dbWrapper.getSetting("restrictVoidTransaction");
        String restrictCloseBatch = dbWrapper.getSetting("restrictCloseBatch");
        String restrictTransactionHistory = dbWrapper.getSetting("restrictTransactionHistory");
        dbWrapper.getSetting("restrictDeleteTransaction");
		String restrictDeleteCategory = dbWrapper.getSetting("restrictDeleteCategory");
		String restrictAddCategory = dbWrapper.getSetting("restrictAddCategory");
		dbWrapper.getSetting("restrictEditCategory");

		// Boolean.parseBoolean gives true only for "true" in any letter case, so a null, empty or
		// other value leaves the toggle unchecked. These calls run before any listener is
		// attached, so loading the state neither rewrites a setting nor sends a toggle event.
		toggleAddProduct.setChecked(Boolean.parseBoolean(restrictAddProduct));
		toggleEditProduct.setChecked(Boolean.parseBoolean(restrictEditProduct));
		toggleDeleteProduct.setChecked(Boolean.parseBoolean(restrictDeleteProduct));
		toggleAddCustomer.setChecked(Boolean.parseBoolean(restrictAddCustomer));
		toggleEditCustomer.setChecked(Boolean.parseBoolean(restrictEditCustomer));
		toggleDeleteCustomer.setChecked(Boolean.parseBoolean(restrictDeleteCustomer));
		toggleRefund.setChecked(Boolean.parseBoolean(restrictRefund));
		toggleVoid.setChecked(Boolean.parseBoolean(restrictVoid));
        toggleCloseBatch.setChecked(Boolean.parseBoolean(restrictCloseBatch));
        toggleTransactionHistory.setChecked(Boolean.parseBoolean(restrictTransactionHistory));
		toggleAddCategory.setChecked(Boolean.parseBoolean(restrictAddCategory));
		toggleDelCategory.setChecked(Boolean.parseBoolean(restrictDeleteCategory));

		// Each time the screen is built, one event is sent per setting with its stored state as
		// custom metric 1: "1" when restricted, "0" otherwise, including unset. The value set on the
		// tracker stays for later hits until it is set again, so each set must come right before
		// its own send.
		mTracker.set(Fields.customMetric(1), Boolean.parseBoolean(restrictAddProduct) ? "1" : "0");
		mTracker.send(MapBuilder.createEvent("app restrictions", "toggle",
				"add product", null).build());
		mTracker.set(Fields.customMetric(1), Boolean.parseBoolean(restrictEditProduct) ? "1" : "0");
		mTracker.send(MapBuilder.createEvent("app restrictions", "toggle",
				"edit product", null).build());
		mTracker.set(Fields.customMetric(1), Boolean.parseBoolean(restrictDeleteProduct) ? "1" : "0");
		mTracker.send(MapBuilder.createEvent("app restrictions", "toggle",
				"delete product", null).build());
		mTracker.set(Fields.customMetric(1), Boolean.parseBoolean(restrictAddCustomer) ? "1" : "0");
		mTracker.send(MapBuilder.createEvent("app restrictions", "toggle",
				"add customer", null).build());
		mTracker.set(Fields.customMetric(1), Boolean.parseBoolean(restrictEditCustomer) ? "1" : "0");
		mTracker.send(MapBuilder.createEvent("app restrictions", "toggle",
				"edit customer", null).build());
		mTracker.set(Fields.customMetric(1), Boolean.parseBoolean(restrictDeleteCustomer) ? "1" : "0");
		mTracker.send(MapBuilder.createEvent("app restrictions", "toggle",
				"delete customer", null).build());
		mTracker.set(Fields.customMetric(1), Boolean.parseBoolean(restrictRefund) ? "1" : "0");
		mTracker.send(MapBuilder.createEvent("app restrictions", "toggle",
				"refund transaction", null).build());
		mTracker.set(Fields.customMetric(1), Boolean.parseBoolean(restrictVoid) ? "1" : "0");
		mTracker.send(MapBuilder.createEvent("app restrictions", "toggle",
				"void transaction", null).build());
		mTracker.set(Fields.customMetric(1), Boolean.parseBoolean(restrictCloseBatch) ? "1" : "0");
		mTracker.send(MapBuilder.createEvent("app restrictions", "toggle",
				"close batch", null).build());
		mTracker.set(Fields.customMetric(1), Boolean.parseBoolean(restrictTransactionHistory) ? "1" : "0");
		mTracker.send(MapBuilder.createEvent("app restrictions", "toggle",
				"transaction history", null).build());

		// Fills the custom title installed in onCreate; it must run after setFeatureInt, or the
		// mytitle view would not be found.
		title.setText(R.string.title_requirePin);

        
        // Each listener runs on every change of its toggle. It stores Boolean.toString(isChecked),
        // which parseBoolean reads back the next time the screen is built, then sets metric 1
        // right before its send. Example: unchecking refund stores restrictRefundTransaction as
        // "false" and sends "refund transaction" with metric "0".
        toggleAddProduct.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
            	
            		dbWrapper.updateSetting("restrictAddProduct", Boolean.toString(isChecked));
					mTracker.set(Fields.customMetric(1), isChecked ? "1" : "0");
					mTracker.send(MapBuilder.createEvent("app restrictions", "toggle",
							"add product", null).build());
			}
        });
        
        // Same pattern as above for "restrictEditProduct", reported as "edit product".
        toggleEditProduct.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                
            		dbWrapper.updateSetting("restrictEditProduct", Boolean.toString(isChecked));
					mTracker.set(Fields.customMetric(1), isChecked ? "1" : "0");
					mTracker.send(MapBuilder.createEvent("app restrictions", "toggle",
							"edit product", null).build());
				}
		});

		toggleDeleteProduct.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				dbWrapper.updateSetting("restrictDeleteProduct", Boolean.toString(isChecked));
				mTracker.set(Fields.customMetric(1), isChecked ? "1" : "0");
				mTracker.send(MapBuilder.createEvent("app restrictions", "toggle",
						"delete product", null).build());
			}
        });
        
        toggleAddCustomer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
            	
            		dbWrapper.updateSetting("restrictAddCustomer", Boolean.toString(isChecked));
					mTracker.set(Fields.customMetric(1), isChecked ? "1" : "0");
					mTracker.send(MapBuilder.createEvent("app restrictions", "toggle",
							"add customer", null).build());
				}
		});

		toggleEditCustomer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				dbWrapper.updateSetting("restrictEditCustomer", Boolean.toString(isChecked));
				mTracker.set(Fields.customMetric(1), isChecked ? "1" : "0");
				mTracker.send(MapBuilder.createEvent("app restrictions", "toggle",
						"edit customer", null).build());
			}
        });

		toggleDeleteCustomer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				dbWrapper.updateSetting("restrictDeleteCustomer", Boolean.toString(isChecked));
				mTracker.set(Fields.customMetric(1), isChecked ? "1" : "0");
				mTracker.send(MapBuilder.createEvent("app restrictions", "toggle",
						"delete customer", null).build());
			}
        });
        
        // The setting key and the event label differ here: "restrictRefundTransaction" is stored
        // while the event says "refund transaction".
        toggleRefund.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                
            		dbWrapper.updateSetting("restrictRefundTransaction", Boolean.toString(isChecked));
					mTracker.set(Fields.customMetric(1), isChecked ? "1" : "0");
					mTracker.send(MapBuilder.createEvent("app restrictions", "toggle",
							"refund transaction", null).build());
				}
		});

		toggleVoid.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				dbWrapper.updateSetting("restrictVoidTransaction", Boolean.toString(isChecked));
				mTracker.set(Fields.customMetric(1), isChecked ? "1" : "0");
				mTracker.send(MapBuilder.createEvent("app restrictions", "toggle",
						"void transaction", null).build());
			}
		});

		toggleCloseBatch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				dbWrapper.updateSetting("restrictCloseBatch", Boolean.toString(isChecked));
				mTracker.set(Fields.customMetric(1), isChecked ? "1" : "0");
				mTracker.send(MapBuilder.createEvent("app restrictions", "toggle",
						"close batch", null).build());
			}
        });

        // Stores "restrictTransactionHistory", the same key initializeUi read to set this toggle,
        // so the stored value and the toggle stay in step across visits.
        toggleTransactionHistory.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                dbWrapper.updateSetting("restrictTransactionHistory", Boolean.toString(isChecked));
				mTracker.set(Fields.customMetric(1), isChecked ? "1" : "0");
				mTracker.send(MapBuilder.createEvent("app restrictions", "toggle",
						"transaction history", null).build());
			}
		});

		// The two category toggles only save their setting; they send no analytics event, either
		// here or when the screen is built.
		toggleAddCategory.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				dbWrapper.updateSetting("restrictAddCategory",
						Boolean.toString(isChecked));

			}
		});

		toggleDelCategory.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				// Writes "restrictDeleteCategory", the key read into restrictDeleteCategory above,
				// so a later visit shows this choice.
				dbWrapper.updateSetting("restrictDeleteCategory", Boolean.toString(isChecked));

			}
		});
	}       
	
	@Override
    public void onBackPressed() {

    	// Custom metric 1 is not set here, so under the tracker rule noted in initializeUi, the
    	// value from the last toggle or load event is still set when this hit is sent.
    	mTracker.send(MapBuilder.createEvent("app restrictions", "button press",
    			"back key", null).build());
    	// Called after the send, since super.onBackPressed by default finishes the activity.
    	super.onBackPressed();
    }
	
	@Override
    public void onStart() {
        super.onStart();
        // Paired with activityStop in onStop, so each visible period of this screen is reported as
        // one start and one stop.
        EasyTracker.getInstance(this).activityStart(this);
    }
	
	@Override
    public void onStop() {
        super.onStop();
        // Called after super.onStop so the activity has stopped when EasyTracker is told it ended.
        EasyTracker.getInstance(this).activityStop(this);
    }
}
