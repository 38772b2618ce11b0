/*
 * Shows a customer's saved payment methods for an order and, when one is tapped, builds a SOAP
 * transaction request and a pending-transaction record and hands them to ProcessScreen. onCreate
 * calls initializeUi, which reads the launching intent's extras and loads the order, and then
 * updatePaymentView, which adds one row per usable method and uses each row's view id as an index
 * back into mPayments. The click listener reads the same extras again for tax, tip, discount and
 * customer. onActivityResult chains ProcessScreen to TransactionResult and returns the final
 * result to the caller, while onResume runs the idle auto-lock check against the last-pause time
 * held on the application object.
 */
package com.talvilin.library;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.talvilin.library.classes.CurrencyAmount;
import com.talvilin.library.classes.PendingTransaction;
import com.talvilin.library.classes.SoapSecurityToken;
import com.talvilin.library.location.Locator;
import com.talvilin.library.soap.SoapCustomerTransactionRequest;
import com.talvilin.library.soap.SoapLineItem;
import com.talvilin.library.soap.SoapTransactionDetail;
import com.talvilin.library.struct.Customer;
import com.talvilin.library.struct.Order;
import com.talvilin.library.struct.OrderLine;
import com.talvilin.library.struct.PaymentMethod;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PaymentCustomer_Activity extends Activity{
	
	protected static final String TAG = "PaymentCustomer_Activity";
	private LinearLayout mLayout;
	private List<PaymentMethod> mPayments;
	private String mAmount, mRefNum, mCustEmail, mAmountDue;
	private int mOrderNum;
	/**
	 * Request codes that let onActivityResult tell a ProcessScreen result from a TransactionResult
	 * result.
	 */
	private final static int PROCESS = 1, RESULTS = 2;
	private Order mOrder;
	private AppSettings mApp;
    private Tracker mTracker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.payment_customer);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_terminal);
		// Set Screen Orientation
		mApp = (AppSettings) getApplication();
		if(!getResources().getBoolean(R.bool.isTablet)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
        // If getInstance throws IllegalStateException, the catch calls activityStart first and
        // then fetches the tracker again.
        try {
        	mTracker = EasyTracker.getInstance(this);
        } catch(IllegalStateException e) {
        	EasyTracker.getInstance(this).activityStart(this);
        	mTracker = EasyTracker.getInstance(this);
        }
		
		Log.d(TAG, "IN ACTIVITY");
		
		initializeUi();
		updatePaymentView();
	}
	
	private void initializeUi(){		
		TextView title = (TextView) findViewById(R.id.mytitle);
		TextView mLeft = (TextView) findViewById(R.id.status_left);
		TextView mRight = (TextView) findViewById(R.id.status_right);
		mLayout = (LinearLayout) findViewById(R.id.payments_container);		
		
		// The caller must supply extras, because getExtras returns null when there are none and
		// the next line would then throw; Payment_Options forwards its own extras here, including
		// custnum, amount, amountDue, order and email.
		final Bundle bundle = getIntent().getExtras();
		mRefNum = bundle.getString("custnum");
		mAmount = bundle.getString("amount");
		mAmountDue = bundle.getString("amountDue"); 
		mOrderNum = bundle.getInt("order");
		mCustEmail = bundle.getString("email");
		
		// The order is looked up by the string form of the order number and may be null, so later
		// code checks mOrder before using it.
		mOrder = mApp.getDBWrapper().getOrder(Integer.toString(mOrderNum));
		
		title.setText(getString(R.string.title_customer));
		// An order number of zero or less leaves the left status text unset.
		if (mOrderNum > 0)
			mLeft.setText(String.format(getString(R.string.format_orderNumber), mOrderNum));
		mRight.setText(String.format(getString(R.string.format_payment), mAmount));
		
		mPayments = mApp.getDBWrapper().getPaymentMethods(mRefNum);
	}
	
	/**
	 * An empty list gets a single "no payment methods" row; otherwise each method gets a row, rows
	 * that paymentRow cannot build are skipped, and if none were added the same placeholder row is
	 * shown instead.
	 */
	private void updatePaymentView(){
		int length = mPayments.size();
		if(length == 0){
			View v = noPaymentRow();
			mLayout.addView(v);
		}else{
			for(int i = 0; i < length; i++){
				View v = paymentRow(mPayments.get(i));
				if(v != null){
					v.setOnClickListener(PaymentOnClickListener);
					// The id is the method's position in mPayments, not its position among the
					// rows, so skipped rows leave gaps: for methods [cc, check, invoice] the rows
					// get ids 0 and 2, and onClick still finds the right method.
					v.setId(i);
					v.setEnabled(true);
					
					mLayout.addView(v);
				}
			}
			if(mLayout.getChildCount() == 0){ // No payment Options available to user.
				View v = noPaymentRow();
				mLayout.addView(v);
			}
		}
	}
	
	/**
	 * Builds a card row (name, number, expiry, card-type image) for "cc" and a name-only row for
	 * "invoice"; "check" and any other type return null and are left out by updatePaymentView. A
	 * null method type throws here.
	 */
	private View paymentRow(PaymentMethod method){
		String methodType = method.getMethodType();
		View view = null;
		
		if(methodType.equals("cc")){
			view = LayoutInflater.from(PaymentCustomer_Activity.this).inflate(R.layout.row_credit_card, null);
			TextView name = (TextView) view.findViewById(R.id.card_name);
			TextView number = (TextView) view.findViewById(R.id.card_number);
			TextView exp = (TextView) view.findViewById(R.id.card_exp);
			ImageView image = (ImageView) view.findViewById(R.id.card_image);
			
			name.setText(method.getMethodName());
			number.setText(method.getCardNumber());
			exp.setText(method.getCardExpiration());
			image.setImageResource(method.getCardType().getImageResourceId());
		}else if(methodType.equals("invoice")) {
			view = LayoutInflater.from(PaymentCustomer_Activity.this).inflate(R.layout.row_invoice_payment, null);
			
			TextView name = (TextView) view.findViewById(R.id.payment_name);
			name.setText(method.getMethodName());
		}else if (methodType.equals("check")){
					
		}
		return view;
	}
	
	/**
	 * Reuses the devicename layout as a message row; it gets no click listener, so tapping it does
	 * nothing.
	 */
	private View noPaymentRow(){
		View view = null;
			view = LayoutInflater.from(PaymentCustomer_Activity.this).inflate(R.layout.devicename, null);
			TextView name = (TextView) view.findViewById(R.id.label_device);
			name.setText(getString(R.string.text_noPaymentMethods));
			view.setBackgroundColor(Color.TRANSPARENT);
		return view;
	}
	
	View.OnClickListener PaymentOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            mTracker.send(MapBuilder.createEvent("customer payment options",
                    "button press", "payment option", null).build());
			// define bundle for passing information.
			Bundle bundle = getIntent().getExtras();
			SoapCustomerTransactionRequest request = new SoapCustomerTransactionRequest();
			SoapTransactionDetail transDetail = new SoapTransactionDetail();

			// Maps the tapped row back to its method through the id set in updatePaymentView.
			PaymentMethod method = mPayments.get(v.getId());
			
			// The amount comes from the "amount" extra, while tax, tip and discount are read as
			// strings from the launching extras.
			transDetail.setAmount(new CurrencyAmount(mAmount));
			transDetail.setTax(new CurrencyAmount(bundle.getString("tax")));
			transDetail.setTip(new CurrencyAmount(bundle.getString("tip")));
			transDetail.setDiscount(new CurrencyAmount(bundle.getString("discount")));
			// Invoice and order ID both carry the order number, and the description reads like
			// "Order #42" for order 42.
			transDetail.setInvoice(Integer.toString(mOrderNum));
			transDetail.setOrderID(Integer.toString(mOrderNum));
			transDetail.setDescription(String.format("Order #%s", mOrderNum));
			// Notes and PO number are sent only when the order was found in the database.
			if (mOrder != null) {
				transDetail.setComments(mOrder.getNotes());
				transDetail.setPONum(mOrder.getPoNum());
			}
			transDetail.setTerminal(mApp.getDBWrapper().getSetting("orderTerminalNumber"));
			// Without an order the request carries no line items.
			List<OrderLine> orderlines = mOrder == null ? new ArrayList<OrderLine>()
					: mApp.getDBWrapper().getOrderLines(mOrder.getOrderId());
			
			for(OrderLine line : orderlines){
					SoapLineItem item = new SoapLineItem();
					item.setIsTaxable(Boolean.toString(line.isTaxable()));
					item.setProductName(line.getName());
					Log.d(TAG, "Product Name : " + line.getName());
					item.setProductRefNum(line.getProductRefNum());
					item.setQuantity(line.getQuantity());
					item.setSku(line.getSku());
					item.setUnitPrice(line.getPrice());
					request.addLineItem(item);
			}
			
			// The customer ID is set only when the launching intent has a "refnum" string extra.
			if (getIntent().getStringExtra("refnum") != null) {
				request.setCustomerID(((Customer)bundle.getSerializable("customer")).getRefNum());
			}
			request.setSoftware(mApp.getSoftware());
			request.setDetails(transDetail);

			// Boolean.parseBoolean is true only for "true" in any case, so a missing or other
			// value skips location; any exception while reading the stored location sends an empty
			// string.
			if(Boolean.parseBoolean(mApp.getDBWrapper().getSetting("enablegps"))){
				Locator locate = Locator.getInstance(mApp, PaymentCustomer_Activity.this.getApplicationContext());
				try{
					request.setLocation(locate.globalLocation.getLatitude() + 
							","  + locate.globalLocation.getLongitude());
				}catch(Exception e){
					request.setLocation("");
				}
			}
			
			PendingTransaction pending = new PendingTransaction();
			// The "customer" extra must be present; a null here throws on the next line.
			Customer customer = (Customer)bundle.getSerializable("customer");
			
			// The card holder is first and last name joined by a space.
			pending.setCardHolder(customer.getFirstName() + " " + customer.getLastName());
			pending.setTotalAmount(transDetail.getAmount());
			pending.setTax(bundle.getString("tax"));
			pending.setTipAmount(new CurrencyAmount(bundle.getString("tip")));
			pending.setInvoice(transDetail.getInvoice());
			pending.setDescription(transDetail.getDescription());
			pending.setCardNumber(method.getCardNumber());
			pending.setCardType(method.getCardType());
			// The security token is built from the stored sourceKey and sourcePin settings.
			SoapSecurityToken token  = new SoapSecurityToken(mApp.getDBWrapper().getSetting("sourceKey"), 
					mApp.getDBWrapper().getSetting("sourcePin"));

			Intent i = new Intent(v.getContext(), ProcessScreen.class);
			i.putExtra("customer", customer);
			i.putExtra("token", token);
			i.putExtra("refnum", mRefNum);
			Log.d(TAG, "REFNUM = " + mRefNum);
			Log.d(TAG, "Customer RefNum = " + customer.getRefNum());
			i.putExtra("paymentId",method.getMethodId());
			i.putExtra("option", "order");
			i.putExtra("request", request);
			i.putExtra("transactionType", 103);
			i.putExtra("transaction", pending);
			i.putExtra("amountDue", mAmountDue);
			i.putExtra("due", "0.00");
			i.putExtra("type", method.getMethodType());
			
			if (mOrder != null)
				i.putExtra("email", mOrder.getEmail());
			i.putExtra("custnum", customer.getRefNum());
			// The result comes back to onActivityResult under PROCESS.
			startActivityForResult(i, PROCESS);

		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Results other than RESULT_OK are ignored, leaving the user on this list to choose again.
		if(resultCode == Activity.RESULT_OK){
			if(requestCode == PROCESS){

				// Forwards every extra from ProcessScreen's result to TransactionResult, opened
				// without an animation.
				Intent i = new Intent(getApplicationContext(), TransactionResult.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION).putExtras(data.getExtras());
				startActivityForResult(i, RESULTS);
			}else if(requestCode == RESULTS){
				// Passes TransactionResult's data up and closes, so Payment_Options receives it
				// and finishes in turn.
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		}
	}

    @Override
    public void onBackPressed() {
        mTracker.send(MapBuilder.createEvent("customer payment options",
                "button press", "back key", null).build());
        super.onBackPressed();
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

        EasyTracker.getInstance(this).activityStop(this);
    }

	@Override
	protected void onResume() {
		super.onResume();
		checkPin();
	}

	/**
	 * Measures the time since the last recorded pause and locks when the "autoLock" setting's
	 * interval has passed and a four-character pin is set. For example, with "5 Minute" and a last
	 * pause six minutes ago, diff is 360000, which reaches 300000, so Pin_Activity starts and this
	 * screen finishes. "8 Hours" needs strictly more than the interval, and an unrecognised
	 * setting value never locks.
	 */
	public void checkPin() {
		 if (mApp == null) {
			 mApp = (AppSettings) getApplication();
		 }
		 String lock = mApp.getDBWrapper().getSetting("autoLock");
		 mApp = (AppSettings) getApplication();
		 long now = (new Date()).getTime();
		 long diff = (now - mApp.getLastPause());
		 
		 // The pause time is updated before the check, so the next resume measures from this one
		 // whether or not it locks.
		 mApp.setLastPause(now);
		 
		 // Lock only when a 4-digit pin is set and the configured idle time has passed
		 if (!lock.equals("Never") && mApp.getDBWrapper().getSetting("pin").length() == 4
				 && ((lock.equals("1 Minute") && diff >= 1000 * 60)
				 || (lock.equals("5 Minute") && diff >= 1000 * 60 * 5)
				 || (lock.equals("15 Minute") && diff >= 1000 * 60 * 15)
				 || (lock.equals("1 Hour") && diff >= 1000 * 60 * 60)
				 || (lock.equals("8 Hours") && diff > 1000 * 60 * 60 * 8))) {
			 Intent intent = new Intent(getApplicationContext(), Pin_Activity.class);
			 startActivity(intent);
			 finish();
		 }
	}
}
