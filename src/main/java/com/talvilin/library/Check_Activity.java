package com.talvilin.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.talvilin.library.classes.CurrencyAmount;
import com.talvilin.library.classes.PendingTransaction;
import com.talvilin.library.classes.SoapSecurityToken;
import com.talvilin.library.enums.Payment;
import com.talvilin.library.location.Locator;
import com.talvilin.library.soap.SoapAddress;
import com.talvilin.library.soap.SoapCreditCardData;
import com.talvilin.library.soap.SoapService;
import com.talvilin.library.soap.SoapTransactionDetail;
import com.talvilin.library.soap.SoapTransactionRequestObject;
import com.talvilin.library.struct.Customer;
import com.talvilin.library.struct.Order;
import com.talvilin.library.struct.OrderLine;

import java.util.Date;
import java.util.Locale;

/**
 * Check Activity
 * Check payment input screen.
 * Single screen where user enters the check number, adds notes, then initiates transaction.
 */
public class Check_Activity extends Activity {

	// Amounts passed in by the calling screen
	private String mAmount;
	private String mTax;
	private String mDue;

	// Saved Instances
	private Order mOrder;
	private PendingTransaction mTransaction;
	private AppSettings mApp;
	private Tracker mTracker;

	// Layout objects
	private EditText mCheckNumber;
	private EditText mNotes;

	// Status Bar
	private TextView mDisplayOrder;
	private TextView mDisplayPayment;

	/** PROCESS CALLS */
	// If this code returns from the process screen, the transaction has completed.
	private static final int REQUEST_CODE = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.check);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_terminal);

		mApp = (AppSettings) this.getApplication();

		// Tablet - No need to lock portrait orientation
		if (!getResources().getBoolean(R.bool.isTablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Register google analytics tracking
		try {
			// If getting the tracker throws IllegalStateException, the activity is registered with
			// activityStart first and the lookup is retried.
			mTracker = EasyTracker.getInstance(this);
		} catch (IllegalStateException e) {
			EasyTracker.getInstance(this).activityStart(this);
			mTracker = EasyTracker.getInstance(this);
		}

		// Get output layout elements
		initializeUi();
	}

	// Get output layout elements
	private void initializeUi() {
		TextView lblTitle = (TextView) findViewById(R.id.mytitle);
		mCheckNumber = (EditText) findViewById(R.id.edit_check_num);
		mNotes = (EditText) findViewById(R.id.edit_notes);

		// Panel Labels

		mDisplayOrder = (TextView) findViewById(R.id.status_left);
		mDisplayPayment = (TextView) findViewById(R.id.status_right);

		// Navigation buttons
		Button lblPrevious = (Button) findViewById(R.id.but_check_prev);
		Button lblNext = (Button) findViewById(R.id.but_check_next);

		// Harvest Intent objects
		Intent fromPrevious = getIntent();
		Bundle myExtras = fromPrevious.getExtras();
		// The caller must supply a "tag" extra. A tag other than the two handled below leaves mDue
		// unset.
		String tag = myExtras.getString("tag"); // OrderActivity or QuickPay
		mAmount = myExtras.getString("amount");
		mTax = myExtras.getString("tax");

		// From the Order Screen
		if (tag.equals("OrderActivity")) {
			// mOrder is set only on this path, so every later "mOrder != null" branch means the
			// screen was opened from the order screen.
			mDue = myExtras.getString("amountDue");
			int orderID = myExtras.getInt("order");

			// Retrieve the order from the database
			mOrder = mApp.getDBWrapper().getOrder(Integer.toString(orderID));
			mDisplayOrder.setText("Order " + "#" + orderID);

			// From the Quick Pay screen
		} else if (tag.equals("QuickPay_Amount")) {
			// From Quick Pay the amount due equals the payment, so the remaining due worked out in
			// processTransaction comes to zero.
			mDue = myExtras.getString("amount");
		}

		// Configure Labels
		lblTitle.setText(R.string.title_check);
		mDisplayPayment.setText("Payment: " + "$" + mAmount);

		// Previous Button
		lblPrevious.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTracker.send(MapBuilder
						.createEvent("check details", "button press", "back",
								null).build());
				BackClicked();
			};
		});

		// Next Button
		lblNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTracker.send(MapBuilder
						.createEvent("check details", "button press", "next",
								null).build());
				NextClicked();
			}
		});
	}

	/** INPUT EVENTS */

	// Next Method
	protected void NextClicked() {

		// Advance to the next field
		if (mCheckNumber.isFocused()) {
			mNotes.requestFocus();
		} else if (mNotes.isFocused()) {

			// Any non-empty check number is accepted. Its content is not validated here.
			if (mCheckNumber.getText().length() > 0) {
				processTransaction();
			} else {

				this.complain("Error", "A valid check number is required.");
			}

		}

	}

	// Previous Method
	protected void BackClicked() {
		// Return to the previous field
		if (mNotes.isFocused()) {
			// Back steps from the notes to the check number. From any other field it leaves the
			// screen.
			mCheckNumber.requestFocus();
		} else {
			finish();
		}
	}

	/**
	 * TRANSACTION PROCESS V2
	 */
	private void processTransaction() {

		Intent fromPrevious = getIntent();
		Bundle myExtras = fromPrevious.getExtras();

		CurrencyAmount total = new CurrencyAmount(mAmount);
		CurrencyAmount currentDue = new CurrencyAmount(mDue);

		// The remaining due is the amount due minus this payment. For example, 25.00 due and 10.00
		// paid gives 15.00, which is forwarded as "due".
		currentDue = currentDue.subtract(total);
		String remainingDue = currentDue.toString();

		// Get the amount tendered
		mTransaction = new PendingTransaction();
		
		mTransaction.setCardType(Payment.CHECK);
		
		mTransaction.setTax(mTax); // Transaction tax

		// The tip is read from the same "tip" extra here and again for the request details below.
		mTransaction.setTipAmount(new CurrencyAmount(myExtras.getString("tip"))); // Transaction
																					// tip
		mTransaction.setTotalAmount(total); // Amount tend
		// Order Transaction
		if (mOrder == null) {
			mTransaction.setDescription(myExtras.getString("desc"));
			mTransaction.setInvoice(myExtras.getString("invoice"));
			mTransaction.setPonum(myExtras.getString("ponum"));
		} else {
			mTransaction.setDescription("Order #" + mOrder.getOrderId());
			mTransaction.setInvoice(mOrder.getOrderId());
			mTransaction.setPonum(mOrder.getPoNum());
		}

		// Create a security token
		SoapSecurityToken token = new SoapSecurityToken(mApp.getDBWrapper()
				.getSetting("sourceKey"), mApp.getDBWrapper().getSetting(
				"sourcePin"));

		// Populate the REQUEST object that will be passed to the server.
		SoapTransactionRequestObject request = new SoapTransactionRequestObject();
		request.setSoftware(mApp.getSoftware());
		request.setAccountHolder(mTransaction.getCardHolder());
		
		/** UPDATE FOR CHECK USE */
		request.setCommand("external:check:sale");
		// Add a customer number if an existing customer is being used and put
		// it in the request object.
		final Intent intent = getIntent();

		String refNum = intent.getStringExtra("refnum");

		// "refnum" is present only when an existing customer was chosen. Otherwise no customer ID
		// is sent.
		if (refNum != null) {
			request.setCustomerID(refNum);
			Log.d("Check_Activity", "Customer number =" + refNum);
		}

		// Start with all the transaction details and tax
		SoapTransactionDetail details = new SoapTransactionDetail();
		details.setAmount(mTransaction.getTotalAmount());
		details.setTax(new CurrencyAmount(mTransaction.getTax()));
		details.setTip(new CurrencyAmount(myExtras.getString("tip")));
		details.setInvoice(mTransaction.getInvoice());
		details.setPONum(mTransaction.getPonum());
		details.setDescription(mTransaction.getDescription());

		// Check to see if this order has a discount
		String orderDiscount = myExtras.getString("discount");
		if (orderDiscount != null) {
			details.setDiscount(new CurrencyAmount(orderDiscount));
		}

		// Set the check number
				details.setCheckNum(mCheckNumber.getText().toString());
				
		// Use the order terminal number
		details.setTerminal(mApp.getDBWrapper().getSetting("orderTerminalNumber"));

		if (mOrder != null) {
			
			details.setOrderID(mOrder.getOrderId());

			details.setComments(mOrder.getNotes());

			// This copies custom field slots 0 through 19, which is 20 key/value pairs.
			for (int i = 0; i < 20; i++) {
				details.setCustomFieldKey(i, mOrder.getCustomFieldKey(i));
				details.setCustomFieldValue(i, mOrder.getCustomFieldValue(i));
			}
			
		} else {

			// Check to see if notes have been included
			details.setComments(mNotes.getText().toString());
		}

		request.setDetails(details);

		// Attach an empty credit card data object
		SoapCreditCardData cc = new SoapCreditCardData();
		request.setCreditCardData(cc);

		// Do we need to get our location?
		String useGPS = mApp.getDBWrapper().getSetting("enablegps");
		// parseBoolean is false for null or anything other than "true" (ignoring case), so GPS is
		// off unless explicitly enabled.
		if (Boolean.parseBoolean(useGPS)) {
			Locator loc = Locator.getInstance(mApp, this);
			// Only a location the Locator already holds is sent. The request does not wait for a
			// new fix.
			if (loc.globalLocation != null) {
				request.setLocation(loc.globalLocation.getLatitude() + ","
						+ loc.globalLocation.getLongitude());
			}
		}

		// Load up the Order billing data.
		if (mOrder != null) {
			SoapAddress billing = new SoapAddress();
			billing.setFirstName(mOrder.getBillingFirstName());
			billing.setLastName(mOrder.getBillingLastName());
			billing.setStreet(mOrder.getBillingAddress());
			billing.setStreet2(mOrder.getBillingAddress2());
			billing.setCity(mOrder.getBillingCity());
			billing.setState(mOrder.getBillingState());
			billing.setZip(mOrder.getBillingZip());
			billing.setPhone(mOrder.getBillingPhone());
			billing.setEmail(mOrder.getEmail());
			request.setBillingAddress(billing);

			SoapAddress shipping = new SoapAddress();
			shipping.setFirstName(mOrder.getShippingFirstName());
			shipping.setLastName(mOrder.getShippingLastName());
			shipping.setStreet(mOrder.getShippingAddress());
			shipping.setStreet2(mOrder.getShippingAddress2());
			shipping.setCity(mOrder.getShippingCity());
			shipping.setState(mOrder.getShippingState());
			shipping.setZip(mOrder.getShippingZip());
			request.setShippingAddress(shipping);

			// Load up the order line items.
			StringBuilder linedata = new StringBuilder();
			// Line items are numbered from 1, with each field prefixed by its line number.
			int linenum = 1;

			for (OrderLine temp : mApp.getDBWrapper().getOrderLines(mOrder.getOrderId())) {
				linedata.append(String.format(Locale.US,
"&UMline%1$dprodRefNum=%2$s&UMline%1$dsku=%3$s&UMline%1$dname=%4$s&UMline%1$dcost=%5$s&UMline%1$dqty=%6$d&UMline%1$dtaxable=%7$s", linenum, temp.getProductRefNum(),
						temp.getSku().length() > 0 ? SoapService.rawurlencode(temp.getSku()) : "NOSKU",
						SoapService.rawurlencode(temp.getName()), temp.getPrice(), temp.getQuantity(),
						temp.isTaxable() ? "Y" : "N"
						));

				linenum++;
			}
			request.setLineItemData(linedata.toString());

		}

		Intent i = new Intent(getApplicationContext(), Order_Result.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		i.putExtra("customer", (Customer) myExtras.get("customer"));

		if (mOrder != null) {
			i.putExtra("email", mOrder.getEmail());
		}

		// Pass along the request code.
		String reqCode = myExtras.getString("requestCode");
		// The request code is forwarded only when it equals this exact value. Any other value is
		// dropped.
		if (reqCode != null && reqCode.equals("9998105122")) {
			i.putExtra("requestCode", "9998105122");
		}
		
		i.putExtra("tag", getIntent().getStringExtra("tag"));
		i.putExtra("token", token);
		i.putExtra("request", request);
		i.putExtra("transaction", mTransaction);
		i.putExtra("saleType", "check");
		i.putExtra("command", request.getCommand());
		i.putExtra("due", remainingDue);
		i.putExtra("amountPaid", mAmount);
		// A check sale gives no change, so the change is always "0.00".
		i.putExtra("amountChange", "0.00");
		i.putExtra("checkNum", details.getCheckNum());

		// Include an indicator for returning from an order transaction to
		// quick pay.
		if (mOrder == null) {
			i.putExtra("option", "quickpay");
		} else {
			i.putExtra("option", "order");
		}

		startActivityForResult(i, REQUEST_CODE);
	}

	/** POST-TRANSACTION */

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {

		// Transaction completed
		case REQUEST_CODE:
			// Only RESULT_OK from the result screen closes this screen and passes the result data
			// up. Any other result leaves the user on the check form.
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}

	// For system back
	@Override
	public void onBackPressed() {
		mTracker.send(MapBuilder
				.createEvent("check details", "button press", "back key", null)
				.build());
		super.onBackPressed();
	}

	// Start Google Analytics
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	// Stop Google Analytics
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	// Put the cursor in the field
	@Override
	protected void onResume() {
		super.onResume();
		// Focus is reset to the check number on every resume, before the lock check runs.
		mCheckNumber.requestFocus();
		checkPin();
	}

	// Pin Check
	private void checkPin() {
		if (mApp == null) {
			mApp = (AppSettings) this.getApplication();
		}

		// Get the Auto Pause Timer setting
		String lock = mApp.getDBWrapper().getSetting("autoLock");

		// Get current time
		Date currentTime = new Date();
		long currentTime1 = currentTime.getTime();

		// Time elapsed since the last pause.
		long difference = currentTime1 - mApp.getLastPause();
		
		// Update the app with the time when You are resuming Using
		mApp.setLastPause(currentTime1);

		// Check to see if you should lock (only when a 4 digit pin is set)
		if (!lock.equals("Never") && mApp.getDBWrapper().getSetting("pin").length() == 4) {

			// The thresholds are in milliseconds: 60000 = 1 minute, 300000 = 5 minutes, 900000 =
			// 15 minutes, 3600000 = 1 hour, 28800000 = 8 hours.
			if ((lock.equals("1 Minute") && difference >= 60000)
					|| (lock.equals("5 Minute") && difference >= 300000)
					|| (lock.equals("15 Minute") && difference >= 900000)
					|| (lock.equals("1 Hour") && difference >= 3600000)
					|| (lock.equals("8 Hours") && difference > 28800000)) {
				// This screen finishes after starting the pin screen, so the check entry is not
				// kept behind it.
				Intent i = new Intent(getApplicationContext(), Pin_Activity.class);
				startActivity(i);
				finish();
				return;

			}
		}
	}
	
	// Show an alert with the given title and message
	private void complain(String title, String message) {

		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle(title);
		alert.setMessage(message);
		alert.setButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// nothing;
			}
		});
		alert.show();
	}
}
