package com.talvilin.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.talvilin.library.classes.RestrictedActions;
import com.talvilin.library.classes.SoapSecurityToken;
import com.talvilin.library.db.DBWrapper;
import com.talvilin.library.soap.SoapService;
import com.talvilin.library.struct.Customer;
import com.talvilin.library.struct.PaymentMethod;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Screen for one Customer passed in the launching intent. It shows the customer's fields and
 * stored payment methods, and it edits, uploads or deletes the customer through SoapService. Edit
 * and delete go through performRestrictedAction, which can require a manager pin first.
 */
public class CustomerDetails extends Activity implements RestrictedActions{

	// Log identifier
	private static final String TAG = "CustomerDetails";
	
	private AppSettings mApp;
	
	// Constants for editable field intents
	private static final int EDIT_NAME = 0, EDIT_COMPANY = 1, EDIT_CUSTOMER_ID = 2, 
			EDIT_PRICE_TIER = 3, EDIT_BAR_CODE = 4, EDIT_BILLING = 5, EDIT_PHONE = 6, 
			EDIT_EMAIL = 7, EDIT_SHIPPING = 10; 
	
	// Intent request codes
	private static final int RESTRICTED_EDIT = 8, RESTRICTED_DELETE = 9;
	
	// Data objects
	private Customer mCustomer;
	
	// Boolean flags
	private boolean mIsModified, mInEditMode, mIsNewCustomer, mIsDeleted, 
			mRestrictEdit, mRestrictDelete, mIsSyncing, mIsBackPressed;
	
	// Intent extra keys for edit fields
	public static final String KEY_TEXT = "text";
	public static final String KEY_TEXT2 = "text2";
	public static final String KEY_TEXT3 = "text3";
	public static final String KEY_TEXT4 = "text4";
	public static final String KEY_TEXT5= "text5";
	public static final String KEY_TITLE = "title";
	public static final String KEY_BOOLEAN = "boolean";
	public static final String KEY_TYPE = "type";
	
	// Intent extra values for field types
	public static final int TYPE_TEXT = 0, TYPE_DIGITS = 1, TYPE_EMAIL = 2, TYPE_PHONE = 3;
	
	// UI variables 
	private ProgressBar	mProgress;
	private TextView 	mName, 
						mBilling, 
						mShipping, 
						mCompany, 
						mCustomerId, 
						mPriceTier, 
						mBarCode, 
						mEmail, 
						mPhone;
	private Button		mAction, 
						mDelete;
	private TableRow	mBtnName, 
						mBtnCompany, 
						mBtnCustomerId, 
						mBtnPriceTier, 
						mBtnBarCode, 
						mBtnPhone, 
						mBtnEmail;
	private LinearLayout mPaymentsContainer;
	
	
	// Tracker
	private Tracker mTracker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.customer);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_refresh);
		mApp = (AppSettings)getApplication();
		
		// Google Analytics
		try {
			
			// If getInstance throws IllegalStateException, the tracker is started for this
			// activity and then fetched again.
			mTracker = EasyTracker.getInstance(this);
			 
		} catch(IllegalStateException e) {
			
			EasyTracker.getInstance(this).activityStart(this);
			mTracker = EasyTracker.getInstance(this);
			
		}	
		// Handle screen orientation
		if(!getResources().getBoolean(R.bool.isTablet))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// initializeUi must run first because it loads mCustomer from the intent, and updateUi and
		// updatePaymentView both read it.
		initializeUi();
		updateUi();
		updatePaymentView();
	}
	
	/* 
	 * Initialize the Activity's User Interface
	 */
	private void initializeUi() {
		
		// Custom Title
		TextView title = (TextView)findViewById(R.id.mytitle);
		mAction = (Button)findViewById(R.id.mybutton);
		mProgress = (ProgressBar)findViewById(R.id.myprogress);
		
		// Customer data fields
		mName = (TextView)findViewById(R.id.customer_name);
		mCompany = (TextView)findViewById(R.id.customer_company);
		mCustomerId = (TextView)findViewById(R.id.customer_id);
		mPriceTier = (TextView)findViewById(R.id.customer_price_tier);
		mBarCode = (TextView)findViewById(R.id.customer_bar_code);
		mBilling = (TextView)findViewById(R.id.customer_billing);
		mPhone = (TextView)findViewById(R.id.customer_phone);
		mEmail = (TextView)findViewById(R.id.customer_email);
		
		// Buttons for changing Customer data
		mBtnName = (TableRow)findViewById(R.id.row_name);
		mBtnCompany = (TableRow)findViewById(R.id.row_company);
		mBtnCustomerId = (TableRow)findViewById(R.id.row_customer_id);
		mBtnPriceTier = (TableRow)findViewById(R.id.row_price_tier);
		mBtnBarCode = (TableRow)findViewById(R.id.row_bar_code);
		mBtnPhone = (TableRow)findViewById(R.id.row_phone);
		mBtnEmail = (TableRow)findViewById(R.id.row_email);
		mDelete = (Button)findViewById(R.id.customer_delete);
		mPaymentsContainer = (LinearLayout)findViewById(R.id.payments_container);
		mPaymentsContainer.setEnabled(true);
		mPaymentsContainer.setClickable(true);
		title.setText(R.string.title_customer);			
		
		// Retrieve the intent that called this Activity
		Bundle extras = getIntent().getExtras();
		// The intent must carry a serialised Customer under "customer" and a boolean "type". When
		// "type" is true, the customer is new and the screen opens in edit mode.
		mCustomer = (Customer)extras.getSerializable("customer");
		mIsNewCustomer = extras.getBoolean("type");
		mInEditMode = mIsNewCustomer;
		
		// Set the UI according to whether this is a new Customer or not
		setButtonStatus(mInEditMode);
		
		// Click Listeners
		mAction.setOnClickListener(new OnClickListener(){
			
			public void onClick(View v) {
				if(!mInEditMode) {
					mTracker.send(MapBuilder.createEvent("customer details", "button press", "edit", null).build());
					performRestrictedAction(RESTRICTED_EDIT);
				} else {
					mTracker.send(MapBuilder.createEvent("customer details", "button press", "save", null).build());
					saveCustomer();
				}
			}
			
		});
		mBtnName.setOnClickListener(new OnClickListener(){
			
			public void onClick(View v) {
				mTracker.send(MapBuilder.createEvent("customer details", "button press", "name", null).build());
				Intent intent = new Intent(v.getContext(), Customer_Edit_Field.class);
				intent.putExtra(KEY_TITLE, getString(R.string.label_name));
				intent.putExtra(KEY_TEXT, mCustomer.getFirstName());
				intent.putExtra(KEY_TEXT2, mCustomer.getLastName());
				intent.putExtra(KEY_TYPE, TYPE_TEXT);
				startActivityForResult(intent, EDIT_NAME);
			}
			
		});
		mBtnCompany.setOnClickListener(new OnClickListener(){
			
			public void onClick(View v) {
				mTracker.send(MapBuilder.createEvent("customer details", "button press", "company", null).build());
				Intent intent = new Intent(v.getContext(), Customer_Edit_Field.class);
				intent.putExtra(KEY_TITLE, getString(R.string.label_company));
				intent.putExtra(KEY_TEXT, mCustomer.getCompany());
				intent.putExtra(KEY_TYPE, TYPE_TEXT);
				startActivityForResult(intent, EDIT_COMPANY);
			}
			
		});
		mBtnCustomerId.setOnClickListener(new OnClickListener(){
			
			public void onClick(View v) {
				mTracker.send(MapBuilder.createEvent("customer details", "button press", "customer id", null).build());
				Intent intent = new Intent(v.getContext(), Customer_Edit_Field.class);
				intent.putExtra(KEY_TITLE, getString(R.string.label_custId));
				intent.putExtra(KEY_TEXT, mCustomer.getCustId());
				intent.putExtra(KEY_TYPE, TYPE_TEXT);
				startActivityForResult(intent, EDIT_CUSTOMER_ID);
			}
			
		});
		mBtnPriceTier.setOnClickListener(new OnClickListener(){
			
			public void onClick(View v) {
				mTracker.send(MapBuilder.createEvent("customer details", "button press", "price tier", null).build());
				Intent intent = new Intent(v.getContext(), Customer_Edit_Field.class);
				intent.putExtra(KEY_TITLE, getString(R.string.label_priceTier));
				intent.putExtra(KEY_TEXT, mCustomer.getPriceTier());
				intent.putExtra(KEY_TYPE, TYPE_TEXT);
				startActivityForResult(intent, EDIT_PRICE_TIER);
			}
			
		});
		mBtnBarCode.setOnClickListener(new OnClickListener(){
			
			public void onClick(View v) {
				mTracker.send(MapBuilder.createEvent("customer details", "button press", "barcode", null).build());
				Intent intent = new Intent(v.getContext(), Customer_Edit_Field.class);
				intent.putExtra(KEY_TITLE, getString(R.string.label_barCode));
				intent.putExtra(KEY_TEXT, mCustomer.getLookUpCode());
				intent.putExtra(KEY_TYPE, TYPE_DIGITS);
				startActivityForResult(intent, EDIT_BAR_CODE);
			}
			
		});
		mBilling.setOnClickListener(new OnClickListener(){
			
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), Customer_Edit_Address.class);
				intent.putExtra(KEY_TITLE, getString(R.string.title_billingAddress));
				intent.putExtra(KEY_TEXT, mCustomer.getStreet());
				intent.putExtra(KEY_TEXT2, mCustomer.getStreet2());
				intent.putExtra(KEY_TEXT3, mCustomer.getCity());
				intent.putExtra(KEY_TEXT4, mCustomer.getState());
				intent.putExtra(KEY_TEXT5, mCustomer.getZip());
				startActivityForResult(intent, EDIT_BILLING);
			}
			
		});

		mBtnPhone.setOnClickListener(new OnClickListener(){
			
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), Customer_Edit_Field.class);
				intent.putExtra(KEY_TITLE, getString(R.string.label_phone));
				intent.putExtra(KEY_TEXT, mCustomer.getPhone());
				intent.putExtra(KEY_TYPE, TYPE_PHONE);
				startActivityForResult(intent, EDIT_PHONE);
			}
			
		});
		mBtnEmail.setOnClickListener(new OnClickListener(){
			
			public void onClick(View v) {
				mTracker.send(MapBuilder.createEvent("customer details", "button press", "email", null).build());
				Intent intent = new Intent(v.getContext(), Customer_Edit_Field.class);
				intent.putExtra(KEY_TITLE, getString(R.string.label_email));
				intent.putExtra(KEY_TEXT, mCustomer.getEmail());
				intent.putExtra(KEY_TYPE, TYPE_EMAIL);
				startActivityForResult(intent, EDIT_EMAIL);
			}
			
		});
		mDelete.setOnClickListener(new OnClickListener(){
			
			public void onClick(View v) {
				showDeleteDialog();
			}
			
		});
	}
	
	/*
	 * Fill the UI's customer data fields with the data
	 * from this Activity's Customer object
	 */
	private void updateUi() {
		// Java string concatenation renders a null name part as the text "null".
		mName.setText(mCustomer.getFirstName() + " " + mCustomer.getLastName());
		mCompany.setText(mCustomer.getCompany());
		mCustomerId.setText(mCustomer.getCustId());
		mPriceTier.setText(mCustomer.getPriceTier());
		mBarCode.setText(mCustomer.getLookUpCode());
		mPhone.setText(mCustomer.getPhone());
		mEmail.setText(mCustomer.getEmail());
		
		String city = mCustomer.getCity();
		String state = mCustomer.getState();
		
		StringBuilder addr = new StringBuilder(mCustomer.getStreet());
		addr.append("\n");
		addr.append(mCustomer.getStreet2());
		addr.append("\n");
		addr.append(city);
		
		// The comma appears only when both city and state are non-empty. For example, city
		// "Austin", state "TX", zip "78701" gives "Austin, TX 78701", and an empty state gives
		// "Austin 78701". city and state must not be null.
		if(!city.equals("") && !state.equals(""))
			addr.append(", ");
		
		addr.append(state).append(" ").append(mCustomer.getZip());
		mBilling.setText(addr);
		
		// The shipping address is built but not shown
		city = mCustomer.getShip_city();
		state = mCustomer.getShip_state();
		
		addr = new StringBuilder(mCustomer.getShip_street());
		addr.append("\n");
		addr.append(mCustomer.getShip_street2());
		addr.append("\n");
		addr.append(city);
		
		if(!city.equals("") && !state.equals(""))
			addr.append(", ");
		
		addr.append(state).append(" ").append(mCustomer.getShip_zip());
	}
	
	/*
	 * Update the Activity's payment view
	 */
	private void updatePaymentView() {
		
		// Look up the payment methods for the current Customer
		List<PaymentMethod> paymentMethods = mApp.getDBWrapper().
				getPaymentMethods(mCustomer.getRefNum());
		
		// Set the View's child views
		int length = paymentMethods.size();
		// getPaymentMethods must return a list rather than null, because its size is read
		// directly.
		if(length == 0) {
			
			// Show an empty wallet
			View no_payments = noPaymentRow();
			mPaymentsContainer.addView(no_payments);
			
		} else {
			
			// Payments are saved for this Customer
			OnPaymentClickedListener listener = new OnPaymentClickedListener();
			for(int i = 0; i < length; i++) {
				log("hit");
				View row = paymentRow(paymentMethods.get(i));
				
				// Handle null values in iteration
				if (row != null) {
					row.setEnabled(true);
					// The tag is the index into the list returned by getPaymentMethods. Skipped
					// null rows keep their index, so tags still match list positions.
					// OnPaymentClickedListener re-queries the list and relies on the same order.
					row.setTag(i);
					row.setClickable(true);
					row.setOnClickListener(listener);
					mPaymentsContainer.addView(row);					
				}
			}
			
			// Show an empty wallet if there were methods but all were null
			if(mPaymentsContainer.getChildCount() == 0) {
				View no_payments = noPaymentRow();
				mPaymentsContainer.addView(no_payments);
			}
		}
	}
	
	/*
	 * Inflate a view for the Customer's stored payment methods
	 */
	private View paymentRow(PaymentMethod paymentMethod) {
		// Stays null for "check" and any unrecognised method type, so callers must skip null rows.
		View payment = null;
		String type = paymentMethod.getMethodType();
		
		/*
		 * Depending on the payment method type, inflate a custom layout 
		 * and set the layout's child views to show the values stored 
		 * in the payment method object in the database
		 */
		if(type.equals("cc")) {
			payment = LayoutInflater.from(this).inflate(
					R.layout.row_credit_card, null);
			
			// Retrieve the View's child views
			TextView name = (TextView)payment.findViewById(R.id.card_name);
			TextView number = (TextView)payment.findViewById(R.id.card_number);
			TextView exp = (TextView)payment.findViewById(R.id.card_exp);
			ImageView cardImg = (ImageView)payment.findViewById(R.id.card_image);
			
			// Fill the views with values from the payment method object
			name.setText(paymentMethod.getMethodName());
			number.setText(paymentMethod.getCardNumber());
			exp.setText(paymentMethod.getCardExpiration());
			// Every "cc" method must have a card type, because its image resource is read
			// directly.
			cardImg.setImageResource(paymentMethod.getCardType().getImageResourceId());
			
		} else if(type.equals("check")){
			
		} else if(type.equals("invoice")) {
			payment = LayoutInflater.from(this).inflate(
					R.layout.row_invoice_payment, null);
			TextView name = (TextView)payment.findViewById(R.id.payment_name);
			name.setText(paymentMethod.getMethodName());
		}
		return payment;
	}
	
	/*
	 * Returns a static view for if there are currently no payment methods saved for
	 * the current user
	 */
	private View noPaymentRow() {
		// Reuses the device-name row layout to show the empty-wallet text.
		View row = LayoutInflater.from(this).inflate(R.layout.devicename, null);
		TextView name = (TextView)row.findViewById(R.id.label_device);
		name.setText(getString(R.string.text_walletEmpty));
		row.setBackgroundColor(Color.TRANSPARENT);
		return row;
	}
	
	/*
	 * Changes the Activity's action button text depending if 
	 * the data fields are enabled 
	 */
	private void setButtonStatus(boolean editable) {
		if(editable)
			mAction.setText(getString(R.string.button_save));
		else
			mAction.setText(getString(R.string.button_edit));
		
        // The billing field and the rows follow edit mode. mDelete is left enabled in both modes.
        mBilling.setEnabled(editable);    		
        mBtnName.setEnabled(editable);
        mBtnCompany.setEnabled(editable);
        mBtnCustomerId.setEnabled(editable);
        mBtnPriceTier.setEnabled(editable);
        mBtnBarCode.setEnabled(editable);
        mBtnPhone.setEnabled(editable);
        mBtnEmail.setEnabled(editable);
	}
	
	/*
	 * Saves the current Customer in the database depending on 
	 * the state and needs of the Activity
	 */
	private void saveCustomer() {
		if(mIsNewCustomer) {
		
			// The Customer object needs to be saved to the server
			if(mName.getText().toString().trim().length() <= 0 && 
					mCompany.getText().toString().trim().length() <= 0 ){
				complain("Error", "Customer Name or Company is required.");
			} else if(!mIsSyncing) {
				new AddCustomerTask().execute();
			}
		} else if(mIsDeleted) {
			
			// The Customer object needs to be deleted on the server
			new SyncCustomerTask().execute();
			
		} else if(mIsModified) {
			
			// The Customer object has been modified
			if(mName.getText().toString().trim().length() <= 0 && 
					mCompany.getText().toString().trim().length() <= 0 ){
				complain("Error", "Customer Name or Company is required.");
			} else {
				
				new SyncCustomerTask().execute();
				
			}
		} else {
			
			// The Customer object has not changed
			if(mName.getText().toString().trim().length() <= 0 && 
					mCompany.getText().toString().trim().length() <= 0 ){
				complain("Error", "Customer Name or Company is required.");
				
			} else {
				mInEditMode = false;
				setButtonStatus(mInEditMode);
			}
		}
	}

	/*
	 * Show an alert dialog prompting the user to delete the Customer
	 */
	private void showDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.button_deleteCustomer)
		.setMessage(getString(R.string.warn_customerDelete))
		.setPositiveButton(R.string.button_deleteCustomer, new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int which) {
				
				// A new customer has never been uploaded, so deleting it just closes the screen
				// without a server call.
				if(!mIsNewCustomer) // This Customer object has been saved
					performRestrictedAction(RESTRICTED_DELETE);
				else
					finish();
				dialog.dismiss();
			}
		}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/*
	 * Show an alert dialog if there were problems saving the Customer
	 */
	private void showErrorDialog() {
		mTracker.send(MapBuilder.createEvent("customer details", "error", "connection", null).build());
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_error)
		.setMessage(getString((mIsNewCustomer) ? R.string.error_customerNew : R.string.error_customerUpdate))
		.setNegativeButton(R.string.button_okay, new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	public void performRestrictedAction(int actionType) {
		
		switch(actionType) {
		case RESTRICTED_EDIT:
			
			// The user wants to edit this Customer
			if(mRestrictEdit) {
				
				// The user needs to enter a manager pin
				Intent editIntent = new Intent(this, Pin_Activity.class);
				// The pin result comes back in onActivityResult under the same request code.
				editIntent.putExtra("type", 1);
				startActivityForResult(editIntent, RESTRICTED_EDIT);
				
			} else { // The user is able to edit the Customer information
				
				mInEditMode = true;
				setButtonStatus(mInEditMode);
			}
			break;
			
		case RESTRICTED_DELETE:
			
			// The user wants to delete this Customer
			if(mRestrictDelete) {
				
				// The user needs to enter a manager pin
				Intent deleteIntent = new Intent(this, Pin_Activity.class);
				deleteIntent.putExtra("type", 1);
				startActivityForResult(deleteIntent, RESTRICTED_DELETE);
				
			} else { // The user is able to delete this Customer
			
				// mIsDeleted is set before saveCustomer so that it takes the delete branch. The
				// dialog only reaches here for customers that are not new.
				mIsModified = true;
				mIsDeleted = true;
				saveCustomer();
			} 
			break;
		default:
			log("Action is not restricted!");
			break;
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("CustomerDetails", "Activity result 2");
		Log.d("CustomerDetails", "Activity Request Code" + requestCode);
		Log.d("CustomerDetails", "Activity Result Code" + resultCode);
		// If the result was valid
		if(resultCode == RESULT_OK) {
			switch(requestCode) {
			
			case RESTRICTED_EDIT:
				mInEditMode = true;
				setButtonStatus(mInEditMode);
				break;
				
			case RESTRICTED_DELETE:
				// Pin accepted for delete, so this path matches the unrestricted one in
				// performRestrictedAction.
				mIsModified = true;
				mIsDeleted = true;
				saveCustomer();
				break;
				
			default: // Was due to the user editing a field, not the delete option
				
				// Field edits must return OK with extras holding every key this case reads. A
				// missing key leaves text null, and the equals call then throws.
				Bundle extras = data.getExtras();
				String text = extras.getString(KEY_TEXT);
				
				switch(requestCode) {
				
				case EDIT_NAME:
					if(!text.equals(mCustomer.getFirstName())) { 
						mIsModified = true;
						mCustomer.setFirstName(text);
					}
					text = extras.getString(KEY_TEXT2);
					if(!text.equals(mCustomer.getLastName())) {
						mIsModified = true;
						mCustomer.setLastName(text);
					}
					break;
					
				case EDIT_COMPANY:
					if(!text.equals(mCustomer.getCompany())) {
						mIsModified = true;
						mCustomer.setCompany(text);
					}
					break;
					
				case EDIT_CUSTOMER_ID:
					if(!text.equals(mCustomer.getCustId())) {
						mIsModified = true;
						mCustomer.setCustId(text);
					}
					break;
					
				case EDIT_PRICE_TIER:
					if(!text.equals(mCustomer.getPriceTier())) {
						mIsModified = true;
						mCustomer.setPriceTier(text);
					}
					break;
					
				case EDIT_BAR_CODE:
					if(!text.equals(mCustomer.getLookUpCode())) {
						mIsModified = true;
						mCustomer.setLookUpCode(text);
					}
					break;
					
				case EDIT_BILLING:
					
					// Retrieve each piece of input data
					if(!text.equals(mCustomer.getStreet())) {
						mIsModified = true;
						mCustomer.setStreet(text);
					}
					text = extras.getString(KEY_TEXT2);
					if(!text.equals(mCustomer.getStreet2())) {
						mIsModified = true;
						mCustomer.setStreet2(text);
					}
					text = extras.getString(KEY_TEXT3);
					if(!text.equals(mCustomer.getCity())) {
						mIsModified = true;
						mCustomer.setCity(text);
					}
					text = extras.getString(KEY_TEXT4);
					if(!text.equals(mCustomer.getState())) {
						mIsModified = true;
						mCustomer.setState(text);
					}
					text = extras.getString(KEY_TEXT5);
					if(!text.equals(mCustomer.getZip())) {
						mIsModified = true;
						mCustomer.setZip(text);
					}
					break;
					
				case EDIT_PHONE:
					if(!text.equals(mCustomer.getPhone())) {
						mIsModified = true;
						mCustomer.setPhone(text);
					}
					break;
					
				case EDIT_EMAIL:
					if(!text.equals(mCustomer.getEmail())) {
						mIsModified = true;
						mCustomer.setEmail(text);
					}
					break;					
					
				case EDIT_SHIPPING:
					
					// Retrieve each piece of input data
					if(!text.equals(mCustomer.getShip_street())) {
						mIsModified = true;
						mCustomer.setShip_street(text);
					}
					text = extras.getString(KEY_TEXT2);
					if(!text.equals(mCustomer.getShip_street2())) {
						mIsModified = true;
						mCustomer.setShip_street2(text);
					}
					text = extras.getString(KEY_TEXT3);
					if(!text.equals(mCustomer.getShip_city())) {
						mIsModified = true;
						mCustomer.setShip_city(text);
					}
					text = extras.getString(KEY_TEXT4);
					if(!text.equals(mCustomer.getShip_state())) {
						mIsModified = true;
						mCustomer.setShip_state(text);
					}
					text = extras.getString(KEY_TEXT5);
					if(!text.equals(mCustomer.getShip_zip())) {
						mIsModified = true;
						mCustomer.setShip_zip(text);
					}
					break;
				}
				// Every changed field triggers an immediate save. mIsModified is cleared only by a
				// successful task, so after a failure or a name complaint the back key still
				// prompts to save.
				if(mIsModified) {
					Log.d(TAG, "Modified Customer!!!!!");
					updateUi();
					saveCustomer();
				}
				break;
			}
		} 
	}
	
	@Override
	public void onBackPressed() {
		mTracker.send(MapBuilder.createEvent("customer details", "button press", "back key", null).build());
		// Allow the user to leave the activity if the task isn't running
		if(!mIsSyncing) {
			// If the Customer has been modified, prompt the user
			if(mIsModified) {
				Log.d(TAG, "Is Modified Customer!!!!!");
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.text_customerSavePrompt))
				.setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener(){

					public void onClick(DialogInterface dialog, int which) {
						mTracker.send(MapBuilder.createEvent("customer details", "button press", "save", null).build());
						// If saveCustomer only complains about a missing name, no task starts and
						// mIsBackPressed stays true. A later successful save then closes the
						// screen.
						mIsBackPressed = true;
						saveCustomer();
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener(){

					public void onClick(DialogInterface dialog, int which) {
						mTracker.send(MapBuilder.createEvent("customer details", "button press", "cancel save", null).build());
						dialog.dismiss();
						CustomerDetails.this.finish();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			} else {
				// Otherwise, just return to the Customers view
				finish();
			}
		} else {
			mTracker.send(MapBuilder.createEvent("customer details", "no action", "back key", null).build());
			// If the Task is running, tell the user to wait
			Toast.makeText(this, R.string.toast_pleaseWait, Toast.LENGTH_SHORT).show();
			mIsBackPressed = true;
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
		
		// checkPin can start the pin screen and call finish(). The rest of onResume still runs
		// afterwards.
		checkPin();
		
		DBWrapper db = mApp.getDBWrapper();
				
		// Edit and delete restrictions apply only when the manager pin is enabled and a manager
		// pin is set. They are re-read on every resume, so setting changes take effect on return.
		if(Boolean.parseBoolean(db.getSetting("enableManagerPin")) &&
				((AppSettings)getApplication()).getDBWrapper().getSetting("managerPin").length() != 0) {
			mRestrictEdit = Boolean.parseBoolean(db.getSetting("restrictEditCustomer"));
			mRestrictDelete = Boolean.parseBoolean(db.getSetting("restrictDeleteCustomer"));
		} else {
			mRestrictEdit = false;
			mRestrictDelete = false;
		}
		updateUi();
	}
	
	/*
	 * Check if the user needs to enter a user login pin
	 */
	public void checkPin() {
		// Guards against mApp not being set yet when this is called.
		if(mApp == null)
			mApp = (AppSettings)getApplication();
		String timeKey = mApp.getDBWrapper().getSetting("autoLock");
		long current = (new Date()).getTime();
		// Elapsed time is measured from the previous pause, and then the stored pause time is
		// overwritten with now, so every call resets the clock. For example, lastPause 1,000,000
		// and now 1,360,000 give elapsed 360,000 ms, which locks under "5 Minute" (300,000).
		long elapsed = current - mApp.getLastPause();
		mApp.setLastPause(current);
		// The auto lock is enabled and they've been out of the app
		if(!timeKey.equals("Never") &&
				mApp.getDBWrapper().getSetting("pin").length() == 4 && (
				timeKey.equals("1 Minute") && 
				elapsed >= 60000L ||
				timeKey.equals("5 Minute") &&
				elapsed >= 300000L ||
				timeKey.equals("15 Minute") &&
				elapsed >= 900000L ||
				timeKey.equals("1 Hour") &&
				elapsed >= 3600000L ||
				timeKey.equals("8 Hours") &&
				elapsed > 28800000L)) {
			Intent pin = new Intent(getApplicationContext(), Pin_Activity.class);
			startActivity(pin);
			finish();
		}
	}

	private void complain(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alert = builder.create();
		alert.setTitle(title);
		alert.setMessage(message);
		alert.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		});
		alert.show();	
	}
	
	/*
	 * Logging is turned off; messages are discarded
	 */
	private void log(String msg) {
	}
	
	public class OnPaymentClickedListener implements OnClickListener {

		public void onClick(View v) {
			/*
			 *  This is the listener for the Customer's stored payment
			 *  method(s). On Click, the user is brought to the Amount
			 *  activity where the user can enter the amount for the Transaction
			 *  that is to be charged to the payment method the user clicked
			 */
			int i = (Integer)v.getTag();
			// Re-reads the payment methods and picks the tagged index. The database order must
			// match the order used when the rows were built.
			PaymentMethod method = mApp.getDBWrapper().
					getPaymentMethods(mCustomer.getRefNum()).get(i);
			Intent intent = new Intent(CustomerDetails.this, QuickPay_Amount.class);
			Bundle extras = new Bundle();
			// Every extra from this screen's intent, including "customer" and "type", is copied
			// first. The keys put below then override any that share a name.
			Bundle fromIntent = CustomerDetails.this.getIntent().getExtras();
			if(fromIntent != null)
				extras.putAll(fromIntent);
			extras.putString("custnum", mCustomer.getRefNum());
			extras.putString("command", "cc:sale");
			extras.putInt("transactionType", 103);
			extras.putString("refnum", mCustomer.getRefNum());
			extras.putString("paymentId", method.getMethodId());
			intent.putExtras(extras);
			startActivity(intent);
		}
	}
	
	/**
	 * Uploads a new customer. doInBackground sets the activity's flags and refnum, which
	 * onPostExecute then reads.
	 */
	private class AddCustomerTask extends AsyncTask<Void, Void, Boolean> {
		
		@Override
		protected void onPreExecute() {
			// mIsSyncing blocks the back key until onPostExecute clears it.
			mIsSyncing = true;
			mProgress.setVisibility(View.VISIBLE);
			mAction.setVisibility(View.INVISIBLE);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			// Look up security for this device
			DBWrapper db = mApp.getDBWrapper();
			SoapSecurityToken token = new SoapSecurityToken(db.getSetting("sourceKey"), 
					db.getSetting("sourcePin"));
			
			// Instantiate and populate parameters hash table
			Hashtable<String, Object> h = new Hashtable<String, Object>();
			h.put("token", token);
			h.put("customer", mCustomer);
			
			// A return value of -1 means failure. Any other value becomes the customer's refnum.
			Long refnum = new SoapService(mApp).addCustomer(h);
			
			// If the server sent back a valid response
			if(refnum != -1l){
				
				// Refresh the modified Boolean
				mInEditMode = true;
				mIsModified = false;
				mIsNewCustomer = false;
				
				// Set the Customer's new Reference number
				String refNum = Long.toString(refnum);
				mCustomer.setRefNum(refNum);
				
				// Add the Customer to the database
				mApp.getDBWrapper().createCustomer(mCustomer);
				log("customer saved in db!");
				return true;
			} else {
				log("customer upload error!");
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			
			// Show an Alert Dialog if an error occurred
			if(!success) 
				showErrorDialog();
			else if(mIsBackPressed)
				finish();
			
			// Reset the UI
			mProgress.setVisibility(View.GONE);
			mAction.setVisibility(View.VISIBLE);
			// Restores the action button from mInEditMode, which doInBackground may have changed.
			setButtonStatus(mInEditMode);
			mIsSyncing = false;
		}
	}
	
	/**
	 * Deletes the customer on the server when mIsDeleted is set; otherwise it sends the current
	 * fields as an update.
	 */
	private class SyncCustomerTask extends AsyncTask<Void, Void, Boolean> {
		
		@Override
		protected void onPreExecute() {
			mIsSyncing = true;
			mProgress.setVisibility(View.VISIBLE);
			mAction.setVisibility(View.INVISIBLE);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			// Look up refnum for this Customer
			String refNum = mCustomer.getRefNum();
			
			// Look up security for this device
			DBWrapper db = mApp.getDBWrapper();
			SoapSecurityToken token = new SoapSecurityToken(db.getSetting("sourceKey"), 
					db.getSetting("sourcePin"));
			
			// Instantiate and populate parameters hash table
			Hashtable<String, Object> h = new Hashtable<String, Object>();
			h.put("token", token);
			h.put("refnum", refNum);
			
			boolean success;
			// mIsDeleted is cleared after a failed delete, so a later saveCustomer call updates
			// instead of deleting.
			if(mIsDeleted) {
				
				// Execute the delete command
				SoapService service = new SoapService(mApp);
				success = service.deleteCustomer(h);
				
				if(success) {
					// Refresh switch booleans
					mInEditMode = false;
					mIsModified = false;
					
					// Delete the Customer from the database
					db.deleteCustomer(refNum);
					db.deletePaymentMethods(refNum);
					log("customer deleted in db!");
				} else {
					log("customer delete error!");
					mIsDeleted = false;
				}
			} else {
				
				// Execute the sync command
				h.put("customer", mCustomer);
				SoapService service = new SoapService(mApp);
				success = service.quickUpdateCustomer(h);
				
				if(success) {

					// Refresh the modified Boolean
					mInEditMode = true;
					// After a successful update the fields stay editable, and setButtonStatus in
					// onPostExecute keeps the Save label.
					mIsModified = false;
					
					// Refresh last modified date
					SimpleDateFormat format = new SimpleDateFormat(
							"yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
					String currentDateandTime = format.format(new Date());
										
					mCustomer.setDateModified(currentDateandTime);
					
					// Update the Customer in the database
					db.updateCustomer(mCustomer);
					
					log("customer updated in db!");
					
				} else {
					log("customer sync error!");
				}
			}
			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			
			// Show an Alert Dialog if an error occurred
			if(!success) 
				showErrorDialog();
			else if(mIsBackPressed || mIsDeleted)
				finish();
			
			// Reset the UI
			mProgress.setVisibility(View.GONE);
			mAction.setVisibility(View.VISIBLE);
			setButtonStatus(mInEditMode);
			mIsSyncing = false;
		}
	}
}
