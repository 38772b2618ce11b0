/*
 * Shows one saved order's billing address, PO number, phone, email, notes and up to twenty custom
 * fields, and lets the user edit each of them. onCreate loads the order named by the intent's
 * "order" extra and fills the views. It also attaches click listeners that open an address editor
 * or a single-field editor with startActivityForResult, using a request code that names the field.
 * onActivityResult writes the returned value into both the view and mOrder, then saves the order.
 * Billing and notes edits also update the linked customer locally and push it to the server in a
 * background SyncCustomerTask. onResume re-checks the auto-lock timeout and may replace this
 * screen with the PIN screen.
 */
package com.talvilin.library;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.talvilin.library.classes.SoapSecurityToken;
import com.talvilin.library.db.DBWrapper;
import com.talvilin.library.soap.SoapService;
import com.talvilin.library.struct.Customer;
import com.talvilin.library.struct.Order;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

public class Billing_Details extends Activity {
	private static final String TAG = "Billing_Details";
	/**
	 * Request codes given to startActivityForResult by the click listeners and matched again in
	 * the onActivityResult switch, so each value must stay distinct.
	 */
	private static final int BILLING = 0;
	private static final int SHIPPING = 1;
	private static final int PO_NUM = 2;
	private static final int PHONE = 3;
	private static final int EMAIL = 4;
	private static final int NOTES = 5;
	private static final int CUSTOM_FIELD = 6;
	/**
	 * Serves two purposes: it is the number of custom field slots scanned (0..19), and it is the
	 * offset added to a slot index to form that row's view id. Slot 3 gets id 23, and the click
	 * handler subtracts 20 to get 3 back.
	 */
	private final int INDEX_DISPLACEMENT = 20;
	
    private AppSettings mApp;
    private Tracker mTracker;
    
	/**
	 * Loaded once in initializeUi, changed in place by every successful edit result, and written
	 * back with updateOrder after each one.
	 */
	private Order mOrder;
	
	private TextView mBilling;
	private TextView mShipping;
	private TextView mPoNum;
	private TextView mPhone;
	private TextView mEmail;
	private TextView mNotes;
	
	private LinearLayout mLinearLayout;
	private TableLayout tableLayout;
	/**
	 * Reassigned for every custom row, so it ends up pointing at the last row's value view; edit
	 * results find their row through tableLayout instead.
	 */
	private TextView mFieldValue;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView adds content, so this call has
        // to come first.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.order_details);
        // The custom title layout can only be applied after the content is set; the title TextView
        // used in initializeUi lives in this layout.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_terminal);
        
        mApp = (AppSettings) getApplication();
    	
    	// Make the ui only use portrait mode on phones.
        boolean tablet = getResources().getBoolean(R.bool.isTablet);
        if (!tablet) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        // If getInstance throws IllegalStateException, the catch starts activity tracking first
        // and then asks again, so mTracker is set on both paths.
        try
        {
        	mTracker = EasyTracker.getInstance(this);
        }
        catch (IllegalStateException e)
        {
        	EasyTracker.getInstance(this).activityStart(this);
        	mTracker = EasyTracker.getInstance(this);
        }
        
        // Runs after mApp and mTracker are set, because the listeners it installs use both.
        initializeUi();
    }
    
    private void initializeUi() {
    	final TextView mTitle = (TextView) findViewById(R.id.mytitle);
    	
    	mLinearLayout = (LinearLayout) findViewById(R.id.ll_billing_details);
    	
    	TableRow mPoNumRow = (TableRow) findViewById(R.id.ponum_row);
		TableRow mPhoneRow = (TableRow) findViewById(R.id.phone_row);
		TableRow mEmailRow = (TableRow) findViewById(R.id.email_row);
		TableRow mNotesRow = (TableRow) findViewById(R.id.notes_row);
		
		mBilling = (TextView) findViewById(R.id.label_billing);
		mPoNum = (TextView) findViewById(R.id.ponum);
		mPhone = (TextView) findViewById(R.id.phone);
		mEmail = (TextView) findViewById(R.id.email);
		mNotes = (TextView) findViewById(R.id.notes);
		
		final TextView mCustomFields = (TextView) findViewById(R.id.tv_custom_fields);
		
        mTitle.setText(R.string.title_details);
        
        // Load the order passed in the intent
        Intent intent = this.getIntent();
        // The launching intent must carry extras; a missing "order" key reads as 0, so the order
        // with id "0" is looked up.
        Bundle b = intent.getExtras();
        int orderId = b.getInt("order");
        mOrder = mApp.getDBWrapper().getOrder(Integer.toString(orderId));
        
        // formatAddressInfo always returns three lines (name, street, city/state/zip), and it
        // needs every billing part to be non-null.
        mBilling.setText(formatAddressInfo(mOrder.getBillingFirstName(), mOrder.getBillingLastName(), mOrder.getBillingAddress(), mOrder.getBillingAddress2(), mOrder.getBillingCity(), mOrder.getBillingState(), mOrder.getBillingZip()));
        mPoNum.setText(mOrder.getPoNum());
        mPhone.setText(mOrder.getBillingPhone());
        mEmail.setText(mOrder.getEmail());
        mNotes.setText(mOrder.getNotes());
        
        
        // Sends an analytics event, then opens the address editor with the current billing parts;
        // the edited parts come back under the same keys in the BILLING branch of
        // onActivityResult.
        mBilling.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mTracker.send(MapBuilder.createEvent("order details", "button press", "billing address", null).build());
				
				Intent i = new Intent (v.getContext(), Address_Activity.class);
				i.putExtra("title", R.string.title_billingAddress);
				i.putExtra("first", mOrder.getBillingFirstName()); 
				i.putExtra("last", mOrder.getBillingLastName());
				i.putExtra("street", mOrder.getBillingAddress()); 
				i.putExtra("street2", mOrder.getBillingAddress2());
				i.putExtra("city", mOrder.getBillingCity()); 
				i.putExtra("state", mOrder.getBillingState());
				i.putExtra("zip", mOrder.getBillingZip());
				startActivityForResult(i, BILLING);
			}
		});

		// Each single-field editor gets a title, the current text and a "type" value (0 here and
		// for notes, 3 for phone, 2 for email). The edited value returns in the "text" extra.
		mPoNumRow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mTracker.send(MapBuilder.createEvent("order details", "button press", "po number", null).build());
								
				Intent i = new Intent(v.getContext(), Customer_Edit_Field.class);
				i.putExtra("title", getString(R.string.label_poNum));
				i.putExtra("text", mOrder.getPoNum());
				i.putExtra("type", 0);
				startActivityForResult(i, PO_NUM);
			}
		});
		
		mPhoneRow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mTracker.send(MapBuilder.createEvent("order details", "button press", "phone", null).build());

				Intent i = new Intent(v.getContext(), Customer_Edit_Field.class);
				i.putExtra("title", getString(R.string.label_phone));
				i.putExtra("text", mOrder.getBillingPhone());
				i.putExtra("type", 3);
				startActivityForResult(i, PHONE);
			}
		});
		
		mEmailRow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mTracker.send(MapBuilder.createEvent("order details", "button press", "email", null).build());

				Intent i = new Intent(v.getContext(), Customer_Edit_Field.class);
				i.putExtra("title", getString(R.string.label_email));
				i.putExtra("text", mOrder.getEmail());
				i.putExtra("type", 2);
				startActivityForResult(i, EMAIL);
			}
		});
		
		mNotesRow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mTracker.send(MapBuilder.createEvent("order details", "button press", "notes", null).build());

				Intent i = new Intent(v.getContext(), Customer_Edit_Field.class);
				i.putExtra("title", getString(R.string.label_notes));
				i.putExtra("text", mOrder.getNotes());
				i.putExtra("type", 0);
				startActivityForResult(i, NOTES);
			}
		});
		
		// Display custom fields, and only display the section if there are custom fields
		tableLayout = new TableLayout(this);
		
		int api = Build.VERSION.SDK_INT;
		// setBackground exists only from Jelly Bean on, so older devices use the older
		// setBackgroundDrawable with the same drawable.
		if (api < Build.VERSION_CODES.JELLY_BEAN) 
			tableLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.box_white_x));
		else
			tableLayout.setBackground(getResources().getDrawable(R.drawable.box_white_x));
		
		// The table starts hidden and is added to the layout empty; it only becomes visible once a
		// loop below adds a row.
		tableLayout.setVisibility(View.GONE);
		mLinearLayout.addView(tableLayout);
		
		// Counts the order's non-empty custom keys to decide which source drives the rows. The
		// keys must be non-null, since equals is called on them.
		int customFieldsCount = 0;
		for (int i = 0; i < INDEX_DISPLACEMENT; i++) {
			if (!mOrder.getCustomFieldKey(i).equals(""))
				customFieldsCount++;
		}
		
		// If the order already carries custom fields, show those; otherwise use the fields enabled in the settings
		if (customFieldsCount > 0) {
			// Add a row for all custom fields that have data
			for (int i = 0; i < INDEX_DISPLACEMENT; i++) {
				// Blank slots are skipped, so a row's position can differ from its slot. Keys in
				// slots 2 and 5 give rows 0 and 1, with ids 22 and 25.
				if (!mOrder.getCustomFieldKey(i).equals("")) {
					mCustomFields.setVisibility(View.VISIBLE);
					tableLayout.setVisibility(View.VISIBLE);
					
					TableRow tableRow = new TableRow(this);
					TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
					// Converts 2 dp to pixels with rounding. Density 1.5 gives 3.5, which becomes
					// 3 px; density 2.0 gives 4.5, which becomes 4 px.
					float d = getResources().getDisplayMetrics().density; // Get screen density
				    int bottomMargin = (int)((2*d) + 0.5f);
					params.setMargins(0, 0, 0, bottomMargin);
					tableRow.setLayoutParams(params);
					
					// The id encodes the slot so the shared click handler can tell which custom
					// field was tapped.
					tableRow.setId(i + INDEX_DISPLACEMENT);
					tableRow.setClickable(true);
					
					api = Build.VERSION.SDK_INT;
					if (api < Build.VERSION_CODES.JELLY_BEAN) 
						tableRow.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_prod_detail_x));
					else
						tableRow.setBackground(getResources().getDrawable(R.drawable.btn_prod_detail_x));
					
					// ColorStateList uses the first entry whose states match. Pressed and checked
					// must come before enabled, or an enabled pressed row would stay black instead
					// of turning white.
					int[][] states = new int[][] {new int[]{android.R.attr.state_pressed}, new int[]{android.R.attr.state_checked}, new int[]{android.R.attr.state_enabled}};
					int[] colors = new int[]{ Color.parseColor("#FFFFFF"), Color.parseColor("#FFFFFF"), Color.parseColor("#000000") };
					ColorStateList csl = new ColorStateList(states, colors);
					
					TextView lblField = new TextView(this);
					lblField.setText(mOrder.getCustomFieldKey(i));
					lblField.setTypeface(Typeface.DEFAULT_BOLD);
					lblField.setTextColor(csl);
					lblField.setFocusable(true);
					
					states = new int[][] {new int[]{android.R.attr.state_pressed}, new int[]{android.R.attr.state_checked}, new int[]{android.R.attr.state_enabled}};
					colors = new int[]{ Color.parseColor("#FFFFFF"), Color.parseColor("#FFFFFF"), Color.parseColor("#000000") };
					ColorStateList csl2 = new ColorStateList(states, colors);
					
					mFieldValue = new TextView(this);
					// Zero width with weight 1 makes the value take all width left after the
					// label, and END gravity pushes its text to the far edge.
					TableRow.LayoutParams paramas = new TableRow.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
					mFieldValue.setLayoutParams(paramas);
					mFieldValue.setGravity(Gravity.END);
					mFieldValue.setFocusable(true);
					mFieldValue.setTextColor(csl2);
					mFieldValue.setText(mOrder.getCustomFieldValue(i));
					
					// The order of children matters: the click handler and onActivityResult read
					// child 0 as the label and child 1 as the value.
					tableRow.addView(lblField);
					tableRow.addView(mFieldValue);
					
					tableLayout.addView(tableRow);
					
					tableRow.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// customFieldIndex is the slot within the order, taken from the id
							// offset; rowIndex is the row's position in the table.
							// onActivityResult reads both back from the result extras, so the
							// editor's result must carry them.
							int customFieldIndex = v.getId() - INDEX_DISPLACEMENT;
							int rowIndex = ((TableLayout) v.getParent()).indexOfChild(v);
							
							TableRow row = (TableRow) v;
							TextView lblField = (TextView) row.getChildAt(0);
							TextView lblValue = (TextView) row.getChildAt(1);
									
							Intent i = new Intent(v.getContext(), Customer_Edit_Field.class);
							i.putExtra("title", lblField.getText().toString());
							i.putExtra("text", lblValue.getText().toString());
							i.putExtra("type", 0);
							i.putExtra("customfield", true);
							i.putExtra("customFieldIndex", customFieldIndex);
							i.putExtra("field", lblField.getText().toString());
							i.putExtra("rowIndex", rowIndex);
							startActivityForResult(i, CUSTOM_FIELD);
							
							Log.d(TAG, lblField.getText().toString());
						}
					});
				}
			}
		}
		else {
			// Add a row for all custom fields enabled in the settings
			for (int i = 0; i < INDEX_DISPLACEMENT; i++) {
				// With no keys on the order, a row is built for each slot enabled in settings,
				// using the key stored in settings.
				if (this.getCustomFieldIsSet(i)) {
					mCustomFields.setVisibility(View.VISIBLE);
					tableLayout.setVisibility(View.VISIBLE);
					
					TableRow tableRow = new TableRow(this);
					TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
					float d = getResources().getDisplayMetrics().density; // Get screen density
				    int bottomMargin = (int)((2*d) + 0.5f);
					params.setMargins(0, 0, 0, bottomMargin);
					tableRow.setLayoutParams(params);
					
					tableRow.setId(i + INDEX_DISPLACEMENT);
					tableRow.setClickable(true);
					
					api = Build.VERSION.SDK_INT;
					if (api < Build.VERSION_CODES.JELLY_BEAN) 
						tableRow.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_prod_detail_x));
					else
						tableRow.setBackground(getResources().getDrawable(R.drawable.btn_prod_detail_x));
					
					int[][] states = new int[][] {new int[]{android.R.attr.state_pressed}, new int[]{android.R.attr.state_checked}, new int[]{android.R.attr.state_enabled}};
					int[] colors = new int[]{ Color.parseColor("#FFFFFF"), Color.parseColor("#FFFFFF"), Color.parseColor("#000000") };
					ColorStateList csl = new ColorStateList(states, colors);
					
					TextView lblField = new TextView(this);
					String customFieldKey = this.getCustomFieldKey(i);
					lblField.setText(customFieldKey);
					// The settings key is copied onto mOrder, and onActivityResult later passes
					// mOrder to updateOrder.
					mOrder.setCustomFieldKey(i, customFieldKey);
					lblField.setTypeface(Typeface.DEFAULT_BOLD);
					lblField.setTextColor(csl);
					lblField.setFocusable(true);
					
					states = new int[][] {new int[]{android.R.attr.state_pressed}, new int[]{android.R.attr.state_checked}, new int[]{android.R.attr.state_enabled}};
					colors = new int[]{ Color.parseColor("#FFFFFF"), Color.parseColor("#FFFFFF"), Color.parseColor("#000000") };
					ColorStateList csl2 = new ColorStateList(states, colors);
					
					mFieldValue = new TextView(this);
					TableRow.LayoutParams paramas = new TableRow.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
					mFieldValue.setLayoutParams(paramas);
					mFieldValue.setGravity(Gravity.END);
					mFieldValue.setFocusable(true);
					mFieldValue.setTextColor(csl2);
					mFieldValue.setText(mOrder.getCustomFieldValue(i));
					
					tableRow.addView(lblField);
					tableRow.addView(mFieldValue);
					
					tableLayout.addView(tableRow);
					
					tableRow.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Same slot and row recovery as the first branch: for example, id 25
							// at table position 1 gives slot 5 and row 1.
							int customFieldIndex = v.getId() - INDEX_DISPLACEMENT;
							int rowIndex = ((TableLayout) v.getParent()).indexOfChild(v);
							
							TableRow row = (TableRow) v;
							TextView lblField = (TextView) row.getChildAt(0);
							TextView lblValue = (TextView) row.getChildAt(1);
									
							Intent i = new Intent(v.getContext(), Customer_Edit_Field.class);
							i.putExtra("title", lblField.getText().toString());
							i.putExtra("text", lblValue.getText().toString());
							i.putExtra("type", 0);
							i.putExtra("customfield", true);
							i.putExtra("customFieldIndex", customFieldIndex);
							i.putExtra("field", lblField.getText().toString());
							i.putExtra("rowIndex", rowIndex);
							startActivityForResult(i, CUSTOM_FIELD);
							
							Log.d(TAG, lblField.getText().toString());
						}
					});
				}
			}
		}
    }
    
    /**
     * Maps a zero-based slot to a one-based setting name; slot 4 reads customFieldBool5.
     * parseBoolean is true only for "true" in any case, so null or any other text gives false.
     * Slots outside 0..19 also give false.
     */
    private boolean getCustomFieldIsSet(int i) {
    	boolean result = false;
		
		switch (i) {
		   case 0:
			   result = Boolean.parseBoolean(mApp.getDBWrapper().getSetting("customFieldBool1"));
			   break;
		    case 1:
		    	result = Boolean.parseBoolean(mApp.getDBWrapper().getSetting("customFieldBool2"));
		    	break;
		    case 2:
		    	result = Boolean.parseBoolean(mApp.getDBWrapper().getSetting("customFieldBool3"));
		    	break;
		    case 3:
		    	result = Boolean.parseBoolean(mApp.getDBWrapper().getSetting("customFieldBool4"));
		    	break;
		    case 4:
		    	result = Boolean.parseBoolean(mApp.getDBWrapper().getSetting("customFieldBool5"));
		    	break;
		    case 5:
		    	result = Boolean.parseBoolean(mApp.getDBWrapper().getSetting("customFieldBool6"));
		    	break;
		    case 6:
		    	result = Boolean.parseBoolean(mApp.getDBWrapper().getSetting("customFieldBool7"));
		    	break;
		    case 7:
		    	result = Boolean.parseBoolean(mApp.getDBWrapper().getSetting("customFieldBool8"));
		    	break;
		    case 8:
		    	result = Boolean.parseBoolean(mApp.getDBWrapper().getSetting("customFieldBool9"));
		    	break;
		    case 9:
		    	result = Boolean.parseBoolean(mApp.getDBWrapper().getSetting("customFieldBool10"));
		    	break;
		    case 10:
		    	result = Boolean.parseBoolean(mApp.getDBWrapper().getSetting("customFieldBool11"));
		    	break;
		    case 11:
		    	result = Boolean.parseBoolean(mApp.getDBWrapper().getSetting("customFieldBool12"));
		    	break;
		    case 12:
		    	result = Boolean.parseBoolean(mApp.getDBWrapper().getSetting("customFieldBool13"));
		    	break;
		    case 13:
		    	result = Boolean.parseBoolean(mApp.getDBWrapper().getSetting("customFieldBool14"));
		    	break;
		    case 14:
		    	result = Boolean.parseBoolean(mApp.getDBWrapper().getSetting("customFieldBool15"));
		    	break;
		    case 15:
		    	result = Boolean.parseBoolean(mApp.getDBWrapper().getSetting("customFieldBool16"));
		    	break;
		    case 16:
		    	result = Boolean.parseBoolean(mApp.getDBWrapper().getSetting("customFieldBool17"));
		    	break;
		    case 17:
		    	result = Boolean.parseBoolean(mApp.getDBWrapper().getSetting("customFieldBool18"));
		    	break;
		    case 18:
		    	result = Boolean.parseBoolean(mApp.getDBWrapper().getSetting("customFieldBool19"));
		    	break;
		    case 19:
		    	result = Boolean.parseBoolean(mApp.getDBWrapper().getSetting("customFieldBool20"));
		    	break;
		}
		
		return result;
    }
    
    /**
     * Maps a zero-based slot to the one-based setting customFieldKeyN and returns the stored
     * value. Slots outside 0..19 return the empty string.
     */
    private String getCustomFieldKey(int i) {
		String result = "";
		
    	switch (i) {
		   case 0:
			   result = mApp.getDBWrapper().getSetting("customFieldKey1");
			   break;
		    case 1:
		    	result = mApp.getDBWrapper().getSetting("customFieldKey2");
		    	break;
		    case 2:
		    	result = mApp.getDBWrapper().getSetting("customFieldKey3");
		    	break;
		    case 3:
		    	result = mApp.getDBWrapper().getSetting("customFieldKey4");
		    	break;
		    case 4:
		    	result = mApp.getDBWrapper().getSetting("customFieldKey5");
		    	break;
		    case 5:
		    	result = mApp.getDBWrapper().getSetting("customFieldKey6");
		    	break;
		    case 6:
		    	result = mApp.getDBWrapper().getSetting("customFieldKey7");
		    	break;
		    case 7:
		    	result = mApp.getDBWrapper().getSetting("customFieldKey8");
		    	break;
		    case 8:
		    	result = mApp.getDBWrapper().getSetting("customFieldKey9");
		    	break;
		    case 9:
		    	result = mApp.getDBWrapper().getSetting("customFieldKey10");
		    	break;
		    case 10:
		    	result = mApp.getDBWrapper().getSetting("customFieldKey11");
		    	break;
		    case 11:
		    	result = mApp.getDBWrapper().getSetting("customFieldKey12");
		    	break;
		    case 12:
		    	result = mApp.getDBWrapper().getSetting("customFieldKey13");
		    	break;
		    case 13:
		    	result = mApp.getDBWrapper().getSetting("customFieldKey14");
		    	break;
		    case 14:
		    	result = mApp.getDBWrapper().getSetting("customFieldKey15");
		    	break;
		    case 15:
		    	result = mApp.getDBWrapper().getSetting("customFieldKey16");
		    	break;
		    case 16:
		    	result = mApp.getDBWrapper().getSetting("customFieldKey17");
		    	break;
		    case 17:
		    	result = mApp.getDBWrapper().getSetting("customFieldKey18");
		    	break;
		    case 18:
		    	result = mApp.getDBWrapper().getSetting("customFieldKey19");
		    	break;
		    case 19:
		    	result = mApp.getDBWrapper().getSetting("customFieldKey20");
		    	break;
		}
		
		return result;
    }
    
    /**
     * Adds separators only when both neighbours are non-empty. For ("Ann","","1
     * Main","","Town","CA","") the result is "Ann\n1 Main\nTown, CA": no space after the name, no
     * comma after the street, a comma after the city, and no space before the missing zip.
     */
    private String formatAddressInfo(String firstname, String lastname, String street1, String street2, String city, String state, String zip) {
    	StringBuilder address = new StringBuilder(firstname);
		if (firstname.length() != 0 && lastname.length() != 0)
			address.append(" ");
		address.append(lastname);
		address.append("\n");
		address.append(street1);
		if (street1.length() != 0 && street2.length() != 0)
			address.append(", ");
		address.append(street2);
		address.append("\n");
		address.append(city);
		if (city.length() != 0 && (state.length() !=0 || zip.length() !=0))
			address.append(", ");
		address.append(state);
		if (state.length() !=0 && zip.length() != 0)
			address.append(" ");
		address.append(zip);
		
		return address.toString();
    }
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // A cancelled or failed result is ignored completely, and nothing is saved.
	    if (resultCode == Activity.RESULT_OK) {
	    	Bundle b = data.getExtras();
	    	// Only the single-field editors set "text"; the address branches read their own keys
	    	// instead.
	    	String text = b.getString("text");
	    	// A customer passed to this screen's intent takes priority over one in the result
	    	// extras. If both are missing, customer stays null and no customer is updated.
	    	Customer customer = (Customer) this.getIntent().getExtras().get("customer");
	    	
	    	if (customer != null) {
	    		Log.d(TAG, "mCustomer not null");
	    	}
	    	else {
	    		// Fall back to the customer returned in the result extras
	    		customer = (Customer) b.get("customer");
	    		Log.d(TAG, "mCustomer is null");
	    	}
	    	
	    	switch(requestCode) {
		    	case BILLING:
		    		String firstname = b.getString("first");
			    	String lastname = b.getString("last");
			    	String street1 = b.getString("street");
			    	String street2 = b.getString("street2");
			    	String city = b.getString("city");
			    	String state = b.getString("state");
			    	String zip = b.getString("zip");
			    	
			    	// The view is refreshed from the returned parts before mOrder is changed; the
			    	// order is saved after the switch.
			    	mBilling.setText(formatAddressInfo(firstname, lastname, street1, street2, city, state, zip));
			    	mOrder.setBillingFirstName(firstname);
		    		mOrder.setBillingLastName(lastname);
		    		mOrder.setBillingAddress(street1);
		    		mOrder.setBillingAddress2(street2);
		    		mOrder.setBillingCity(city);
		    		mOrder.setBillingState(state);
		    		mOrder.setBillingZip(zip);
		    		
		    		// Update the local customer db, and sync it with the server
			    	if (customer != null) {
			    		// Only the street, city, state and zip are copied to the customer; the
			    		// returned names stay on the order alone.
			    		customer.setStreet(street1);
				    	customer.setStreet2(street2);
				    	customer.setCity(city);
				    	customer.setState(state);
				    	customer.setZip(zip);
				    	
				    	// The local customer row is written first, and then the background task
				    	// pushes the same object to the server.
				    	mApp.getDBWrapper().updateCustomer(customer);
				    	new SyncCustomerTask().execute(customer);
			    	}
			    	
			    	break;
		    	case SHIPPING:
		    		String shipfirstname = b.getString("first");
			    	String shiplastname = b.getString("last");
			    	String shipstreet1 = b.getString("street");
			    	String shipstreet2 = b.getString("street2");
			    	String shipcity = b.getString("city");
			    	String shipstate = b.getString("state");
			    	String shipzip = b.getString("zip");
			    	mShipping.setText(formatAddressInfo(shipfirstname, shiplastname, shipstreet1, shipstreet2, shipcity, shipstate, shipzip));
		    		mOrder.setShippingFirstName(shipfirstname);
		    		mOrder.setShippingLastName(shiplastname);
		    		mOrder.setShippingAddress(shipstreet1);
		    		mOrder.setShippingAddress2(shipstreet2);
		    		mOrder.setShippingCity(shipcity);
		    		mOrder.setShippingState(shipstate);
		    		mOrder.setShippingZip(shipzip);
		    		break;
		    	case PO_NUM:
		    		// PO number, phone and email change only the order, never the customer.
		    		mPoNum.setText(text);
		    		mOrder.setPoNum(text);
		    		break;
		    	case PHONE:
		    		mPhone.setText(text);
		    		mOrder.setBillingPhone(text);
		    		break;
		    	case EMAIL:
		    		mEmail.setText(text);
		    		mOrder.setEmail(text);
		    		break;
		    	case NOTES:
		    		mNotes.setText(text);
		    		mOrder.setNotes(text);
		    		
		    		// Notes are the only single field that also goes to the customer, following
		    		// the same local-then-server order as the billing branch.
		    		if (customer != null) {
		    			// Update the local customer db, and sync it with the server
		    			customer.setNotes(text);
		    			mApp.getDBWrapper().updateCustomer(customer);
		    			new SyncCustomerTask().execute(customer);
		    		}
		    		
		    		mOrder.setNotes(text);
		    		break;
		    	case CUSTOM_FIELD:
		    		// rowIndex finds the view in the table, while customFieldIndex finds the slot
		    		// in the order; these differ when blank slots were skipped.
		    		int rowIndex = b.getInt("rowIndex");
		    		int customFieldIndex = b.getInt("customFieldIndex");
		    		TableRow row = (TableRow) tableLayout.getChildAt(rowIndex);
		    		
		    		// Child 1 of the row is the value view, even though the variable is named
		    		// lblField.
		    		TextView lblField = (TextView) row.getChildAt(1);
		    		lblField.setText(text);
		    		
		    		mOrder.setCustomFieldValue(customFieldIndex, text);
		    		break;
	    	}
	    	// Runs for every OK result, whichever field was edited.
	    	mApp.getDBWrapper().updateOrder(mOrder);
	    }
    }
	    
    @Override
    public void onBackPressed() {
    	mTracker.send(MapBuilder.createEvent("order details", "button press", "back key", null).build());
    	
    	// The caller always gets RESULT_OK with a non-null data intent that carries one extra.
    	Intent data = new Intent();
    	data.putExtra("junk", "junk");
    	setResult(Activity.RESULT_OK, data);
    	super.onBackPressed();
    }
    
    @Override
    public void onStart () {
    	// onStart and onStop pair the analytics activityStart and activityStop calls for this
    	// screen.
    	super.onStart();
    	// Start the analytics tracking
    	EasyTracker.getInstance(this).activityStart(this);
    }
    
    @Override
    public void onStop () {
    	super.onStop();
    	// Stop the analytics tracking
    	EasyTracker.getInstance(this).activityStop(this);
    }
	
	@Override
	protected void onResume () {
		super.onResume();
		// Runs on every resume, including each return from an editor screen.
		checkPin();
	}

	/**
	 * Measures the time since the last stored pause and then stores now, so every resume restarts
	 * the idle clock. With "5 Minute" and a gap of 400000 ms (at least 300000), the PIN screen
	 * opens and this screen closes.
	 */
	private void checkPin() {        
	    if (mApp == null)
	        mApp = (AppSettings) this.getApplication();

	    // Ask for the pin again if the app was idle longer than the auto lock setting
	    String lock = mApp.getDBWrapper().getSetting("autoLock");                
	    long currentTime = new Date().getTime();
	    long gap = currentTime - mApp.getLastPause();
	    mApp.setLastPause(currentTime);
	    // "Never" turns the lock off. A lock text that matches none of the listed values also
	    // never triggers the lock, and the setting must be non-null.
	    if (lock.equals("Never") == false) {
	        String pin = mApp.getDBWrapper().getSetting("pin");
	        // The lock only applies when the stored PIN is exactly four characters long.
	        if (pin.length() == 4) {
	            if ((lock.equals("1 Minute") && gap >= 60*1000) ||
	                   (lock.equals("5 Minute") && gap >= 60*5*1000) ||
	                   (lock.equals("15 Minute") && gap >= 60*15*1000) ||
	                   (lock.equals("1 Hour") && gap >= 60*60*1000) ||
	                   (lock.equals("8 Hours") && gap > 60*60*8*1000)) {
	                Intent i = new Intent(getApplicationContext(), Pin_Activity.class);
	                startActivity(i);
	                // Finishing closes this screen so it is not left underneath the PIN screen;
	                // return then skips the rest of resume handling.
	                finish();
	                return;
	            }
	        }
	    }
	}
	
	/**
	 * Sends one customer to the server off the main thread and records the modified time locally
	 * only if the server accepts it. The boolean result is only returned.
	 */
	private class SyncCustomerTask extends AsyncTask<Customer, Void, Boolean> {
		@Override
		protected void onPreExecute() {

		}
		
		@Override
		protected Boolean doInBackground(Customer... cust) {
			// Only the first customer passed to execute is handled.
			Customer c = cust[0];
			
			String custnum = c.getRefNum();
				
			DBWrapper db = mApp.getDBWrapper();
			// The token is built from the source key and PIN stored in settings and sent with
			// every update.
			SoapSecurityToken sst = new SoapSecurityToken(db.getSetting("sourceKey"), db.getSetting("sourcePin"));
			// Arguments are passed by name to quickUpdateCustomer: the token, the customer's
			// reference number and the customer itself.
			Hashtable<String, Object> args = new Hashtable<String, Object>();
			args.put("token", sst);
			args.put("refnum", custnum);
			args.put("customer", c);
			
			SoapService ss = new SoapService(mApp);
			
			boolean ok = ss.quickUpdateCustomer(args);
			
			if (ok) {
				// Set these in db
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
				String date = sdf.format(new Date());
				c.setDateModified(date);
				// This second local write adds the modified date on top of the write already done
				// in onActivityResult.
				db.updateCustomer(c);
				Log.d("Order_Result", "customer updated in db!");
			}
			else {
				// On failure the local customer keeps the edits from onActivityResult, but its
				// modified date is not updated.
				Log.d("Order_Result", "customer sync error!");
			}
			
			return ok;
		}
	}
}
