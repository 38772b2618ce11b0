/*
 * Collects a cash payment or cash refund at the counter, then hands a prepared SOAP request to
 * Order_Result and passes its reply back to the caller. onCreate reads the charge, tax and due
 * amounts from the launching intent. It wires the bill buttons, the exact button and the typed
 * input so that each change goes through updateAmount, which recomputes tendered cash and change.
 * Pressing next runs processTransaction, which checks the tendered amount, builds a
 * PendingTransaction, the request detail, addresses and line items, and starts Order_Result for a
 * result. onActivityResult forwards a successful result and closes, and onResume runs the
 * auto-lock PIN check.
 */
package com.talvilin.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.talvilin.library.classes.CurrencyAmount;
import com.talvilin.library.classes.DecimalFormattingTextWatcher;
import com.talvilin.library.classes.PendingTransaction;
import com.talvilin.library.classes.SoapSecurityToken;
import com.talvilin.library.enums.Payment;
import com.talvilin.library.location.Locator;
import com.talvilin.library.soap.SoapAddress;
import com.talvilin.library.soap.SoapService;
import com.talvilin.library.soap.SoapTransactionDetail;
import com.talvilin.library.soap.SoapTransactionRequestObject;
import com.talvilin.library.struct.Customer;
import com.talvilin.library.struct.Order;
import com.talvilin.library.struct.OrderLine;

import java.util.Date;
import java.util.List;
import java.util.Locale;

// This class is for shop-owner to collect cash payment
// from customer.
public class Cash_Activity extends Activity
{
	/**
	 * Bill values that the quick-pick buttons add to the tendered cash; each press adds to the
	 * running total rather than replacing it, so pressing 20 then 5 gives 25.00.
	 */
	private static final CurrencyAmount    FIVE = new CurrencyAmount("5.00");
	private static final CurrencyAmount     TEN = new CurrencyAmount("10.00");
	private static final CurrencyAmount  TWENTY = new CurrencyAmount("20.00");
	private static final CurrencyAmount   FIFTY = new CurrencyAmount("50.00");
	private static final CurrencyAmount HUNDRED = new CurrencyAmount("100.00");
	/**
	 * Digit limit handed to the text watcher on the cash field, together with two decimal places.
	 */
	private static final int MAX_DIGITS = 9;

	/**
	 * Application object that gives access to the settings database, the software name and the
	 * last-pause time used by checkPin.
	 */
	private AppSettings mApp;
	private Tracker     mTracker;


	// Views.
	private EditText           mInput;
	private TextView           mDisplayOrder;
	private TextView           mDisplayChange;
	private TextView           mDisplayAmount;
	private TextView           mChangeDueLabel;
	private Button             next;

	/**
	 * mPaid is the part of the tendered cash applied to the charge, capped at mAmount; mCash is
	 * what the customer handed over; mChange is the positive excess or zero. For a 12.50 charge
	 * and 20.00 tendered these become 12.50, 20.00 and 7.50.
	 */
	private CurrencyAmount     mPaid;
	private CurrencyAmount     mCash;
	/**
	 * Tax and due arrive as strings from the intent; mDue is the balance before this payment and
	 * is set only for the two caller tags handled in initializeUi.
	 */
	private String             mTax;
	private String             mDue;
	private CurrencyAmount     mChange;

	/**
	 * Loaded only when the caller is OrderActivity; null marks a quick-pay sale, which takes
	 * description, invoice and PO number from intent extras and sends no addresses or line items.
	 */
	private Order              mOrder;
	private PendingTransaction mTransaction;

	/**
	 * Amount being charged or refunded, kept as a decimal string from the intent; every comparison
	 * parses it again into a CurrencyAmount.
	 */
	private String             mAmount;

	/**
	 * Request code checked in onActivityResult, so only the Order_Result reply is forwarded.
	 */
	private static final int   REQUEST_CODE = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.cash);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_terminal);
		mApp = (AppSettings) getApplication();
		// Phones are locked to portrait; tablets keep the default orientation handling.
		if (!getResources().getBoolean(R.bool.isTablet)) {
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		try {
			// If obtaining the tracker throws IllegalStateException, activityStart is called first
			// and the lookup is retried. The tracker must exist before initializeUi, because every
			// listener sends events through it.
			mTracker = EasyTracker.getInstance(this);
		} catch (IllegalStateException e) {
			EasyTracker.getInstance(this).activityStart(this);
			mTracker = EasyTracker.getInstance(this);
		}


		initializeUi();
	}


	private void initializeUi()
	{
		// Setup view members.
		TextView title = (TextView) findViewById(R.id.mytitle);
		Button   prev  = (Button) findViewById(R.id.but_cash_prev);
		next           = (Button) findViewById(R.id.but_cash_next);
		Button   exact = (Button) findViewById(R.id.but_cash_exact);
		mInput         = (EditText) findViewById(R.id.edit_cash);
		mDisplayOrder  = (TextView) findViewById(R.id.status_left);
		mDisplayAmount = (TextView) findViewById(R.id.status_right);
		mChangeDueLabel= (TextView) findViewById(R.id.cash_change_label);
		mDisplayChange = (TextView) findViewById(R.id.cash_change_due);
		// Retrieve data from the invoker intent.
		Bundle extras = getIntent().getExtras();
		// The extras must include tag, since a null tag throws on equals. Only OrderActivity and
		// QuickPay_Amount set mDue, which processTransaction later subtracts from.
		String from = extras.getString("tag");
		mAmount  = extras.getString("amount");
		mTax = extras.getString("tax");
		if (from.equals("OrderActivity")) {
			mDue   = extras.getString("amountDue");
			int id = extras.getInt("order");
			// The order id arrives as an int and is looked up by its string form.
			mOrder = mApp.getDBWrapper().getOrder(Integer.toString(id));
			// Display the Order id.
			mDisplayOrder.setText("Order #" + mOrder.getOrderId());
		} else if (from.equals("QuickPay_Amount")) {
			mDue = extras.getString("amount");;
		}
		// Set initial value.
		mCash  = new CurrencyAmount(0, 2);
		mPaid  = new CurrencyAmount(0, 2);
		mChange= new CurrencyAmount(0, 2);
		// Set title.
		title.setText(R.string.title_cash);
		// Display amount info.
		mDisplayAmount.setText("Payment: $" + mAmount);
		// Quick pick button: easier to collect cash.
		Button b05 = (Button) findViewById(R.id.but_bill5);
		Button b10 = (Button) findViewById(R.id.but_bill10);
		Button b20 = (Button) findViewById(R.id.but_bill20);
		Button b50 = (Button) findViewById(R.id.but_bill50);
		Button b100= (Button) findViewById(R.id.but_bill100);

		// A refund hides the cash input controls and only shows the refund amount.
		if ("refund".equals(extras.getString("command"))) {
			// For a refund no cash is counted. The buttons, input and change display are hidden,
			// and mCash is set to the full amount at the end, so processTransaction sees cash
			// equal to the amount and takes the exact-payment path with zero change.
			mDisplayAmount.setVisibility(View.GONE);
			b05.setVisibility(View.GONE);
			b10.setVisibility(View.GONE);
			b20.setVisibility(View.GONE);
			b50.setVisibility(View.GONE);
			b100.setVisibility(View.GONE);
			exact.setVisibility(View.GONE);
			mInput.setVisibility(View.GONE);
			mChangeDueLabel.setVisibility(View.GONE);
			mDisplayChange.setVisibility(View.GONE);

			TextView refundLabel = (TextView) findViewById(R.id.cash_refund_amount_label);
			TextView refundAmount= (TextView) findViewById(R.id.cash_refund_amount);
			title.setText(R.string.title_cash_refund);
			refundLabel.setVisibility(View.VISIBLE);
			refundAmount.setVisibility(View.VISIBLE);
			refundAmount.setText("$" + mAmount);

			mCash = new CurrencyAmount(mAmount);
		} else {
			// Each bill button adds its value to mCash and writes the total into the field.
			// updateAmount then reads the field again, so the text in the field is what later
			// steps use.
			b05.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mTracker.send(MapBuilder.createEvent("cash details", "button press", "add five", null).build());
					mCash = mCash.add(FIVE);
					mInput.setText(mCash.toString());
					updateAmount();
				}
			});
			b10.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mTracker.send(MapBuilder.createEvent("cash details", "button press", "add ten", null).build());
					mCash = mCash.add(TEN);
					mInput.setText(mCash.toString());
					updateAmount();
				}
			});
			b20.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mTracker.send(MapBuilder.createEvent("cash details", "button press", "add twenty", null).build());
					mCash = mCash.add(TWENTY);
					mInput.setText(mCash.toString());							
					updateAmount();
				}
			});
			b50.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mTracker.send(MapBuilder.createEvent("cash details", "button press", "add fifty", null).build());
					mCash = mCash.add(FIFTY);
					mInput.setText(mCash.toString());
					updateAmount();
				}
			});
			b100.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mTracker.send(MapBuilder.createEvent("cash details", "button press", "add hundred", null).build());
					mCash = mCash.add(HUNDRED);
					mInput.setText(mCash.toString());
					updateAmount();
				}
			});
			// Setup the set exact amount button.
			exact.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mTracker.send(MapBuilder.createEvent("cash details", "button press", "exact amount", null).build());
					// Sets the tendered cash to exactly the charge, so change comes out zero and
					// next shows the process background.
					mCash = new CurrencyAmount(mAmount);
					mInput.setText(mCash.toString());
					updateAmount();
				}
			});
		}


		prev.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mTracker.send(MapBuilder.createEvent("cash details", "button press", "back", null).build());
				// Closes without setting a result, so the caller receives RESULT_CANCELED.
				finish();
			}
		});
		next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mTracker.send(MapBuilder.createEvent("cash details", "button press", "next", null).build());
				processTransaction();
			}
		});

		// Set up a formatter to handle continuous cash input from keyboard.
		mInput.addTextChangedListener(new DecimalFormattingTextWatcher(mInput, 2, MAX_DIGITS) {
			@Override
			public void afterTextChanged(Editable text)
			{
				// Lets the parent watcher handle the text first, then recomputes cash and change
				// from the field.
				super.afterTextChanged(text);
				updateAmount();
			}
		});
	}


	private void updateAmount()
	{
		// Parses the field into mCash, and change is cash minus the charge. With an amount of
		// 12.50, typing 20.00 shows 7.50; typing 10.00 gives -2.50, which is reset to zero and
		// replaced by the initial money string, so mChange is never negative.
		mCash  = new CurrencyAmount(mInput.getText().toString());
		mChange= mCash.subtract(new CurrencyAmount(mAmount));
		if (mChange.getAmount() > 0) {
			mDisplayChange.setText(mChange.toCurrencyString());
		} else {
			mChange = new CurrencyAmount(0, 2);
			mDisplayChange.setText(R.string.money_displayInitial);
		}

		// The background of next shows whether enough cash has been tendered. It only changes
		// appearance: next stays clickable, and processTransaction does the actual amount check.
		if (mCash.getAmount() >= new CurrencyAmount(mAmount).getAmount()) {
			next.setBackgroundDrawable(getResources().getDrawable(R.drawable.keyboard_process));
		} else {
			next.setBackgroundDrawable(getResources().getDrawable(R.drawable.keyboard_next));
		}
	}


	// Pop up a notification.
	private void complain(String title, String message)
	{
		// Shows a one-button alert; pressing OK only dismisses it, and callers return right after,
		// so nothing is sent.
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setButton(getString(R.string.button_okay), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing.
			}
		});
		dialog.show();
	}


	// This method hands the transaction to Order_Result, which
	// processes it and reports the result back.
	private void processTransaction()
	{
		// Ensure cash value is legal.
		if (mCash.getAmount() == 0 && 
		   (mCash.getAmount() != 0 || new CurrencyAmount(mAmount).getAmount() != 0)) {
			// The condition rejects zero cash only when the charge is non-zero; a zero charge with
			// zero cash passes on to the amount comparisons.
			complain(getString(R.string.title_error), getString(R.string.error_invalidChargeAmount));
			return;
		}
		// Overpayment is capped: 20.00 tendered on a 12.50 charge records 12.50 as paid and leaves
		// the 7.50 excess in mChange. Less than the charge is refused, and an equal amount is used
		// as it is.
		if (mCash.getAmount() > new CurrencyAmount(mAmount).getAmount()) {
			mPaid = new CurrencyAmount(mAmount);
		} else if (mCash.getAmount() < new CurrencyAmount(mAmount).getAmount()){
			complain("Error", "Cash tendered can't be less than amount due.");
			return;
		} else {
			mPaid = mCash;
		}

		// The amount paid can not be larger than amount due.

		Bundle extras = getIntent().getExtras();
		// Remaining balance after this payment, sent as due; for example, 30.00 due minus 12.50
		// paid gives 17.50. mDue must have been set by initializeUi.
		String due = new CurrencyAmount(mDue).subtract(mPaid).toString();
		// Build mTransaction.
		mTransaction = new PendingTransaction();
		mTransaction.setCardType(Payment.CASH);
		mTransaction.setTax(mTax);
		// The tip comes from the tip extra here, while tax was read into mTax at startup.
		mTransaction.setTipAmount(new CurrencyAmount(extras.getString("tip")));
		mTransaction.setTotalAmount(mPaid);
		// Quick-pay sales take description, invoice and PO number from the intent; order sales
		// derive them from the stored order.
		if (mOrder==null) {
			mTransaction.setDescription(extras.getString("desc"));
			mTransaction.setInvoice(extras.getString("invoice"));
			mTransaction.setPonum(extras.getString("ponum"));
		} else {
			mTransaction.setDescription("Order #"+mOrder.getOrderId());
			mTransaction.setInvoice(mOrder.getOrderId());
			mTransaction.setPonum(mOrder.getPoNum());
		}
		// Setup security token and request object.
		SoapSecurityToken token = new SoapSecurityToken(
			mApp.getDBWrapper().getSetting("sourceKey"),
			mApp.getDBWrapper().getSetting("sourcePin")
		);
		SoapTransactionRequestObject request = new SoapTransactionRequestObject();
		request.setSoftware(mApp.getSoftware());
		request.setAccountHolder(mTransaction.getCardHolder());
		// The command is cash, or cash:refund when the intent asked for a refund; the same string
		// is later sent as the command extra.
		String cmd = "cash";
		if ("refund".equals(extras.getString("command"))) {
			cmd += ":refund";
		}
		request.setCommand(cmd);
		String refnum = getIntent().getStringExtra("refnum");
		// A refnum extra, when present, is sent as the customer ID of the request.
		if (refnum != null) request.setCustomerID(refnum);

		// location
		try {
			// Location is added only when the enablegps setting parses as true; any exception
			// raised while reading it is caught, and the request goes out without a location.
			if (Boolean.parseBoolean(mApp.getDBWrapper().getSetting("enablegps"))) {
				Locator locator = Locator.getInstance(mApp, this);
				request.setLocation(locator.globalLocation.getLatitude() + ","
				+ locator.globalLocation.getLongitude());
			}
		} catch (Exception e) {}

		// Build transaction detail.
		SoapTransactionDetail detail = new SoapTransactionDetail();
		detail.setAmount(mTransaction.getTotalAmount());
		detail.setTax(new CurrencyAmount(mTransaction.getTax()));
		detail.setTip(mTransaction.getTipAmount());
		detail.setInvoice(mTransaction.getInvoice());
		detail.setPONum(mTransaction.getPonum());
		detail.setDescription(mTransaction.getDescription());
		// Discount detail.
		String discount = extras.getString("discount");
		// Discount is optional and is set only when the extra is present.
		if (discount!=null) detail.setDiscount(new CurrencyAmount(discount));
		detail.setTerminal(mApp.getDBWrapper().getSetting("orderTerminalNumber"));
		// Order Info if applicable.
		if (mOrder != null) {
			// Order sales also carry the order id, its notes as comments, and custom field slots 0
			// through 19, twenty key/value pairs copied index by index.
			detail.setOrderID(mOrder.getOrderId());
			detail.setComments(mOrder.getNotes());
			// Order Ext Data
			for (int idx = 0; idx < 20; ++idx) {
				detail.setCustomFieldKey(idx, mOrder.getCustomFieldKey(idx));
				detail.setCustomFieldValue(idx, mOrder.getCustomFieldValue(idx));
			}
		}
		request.setDetails(detail);
		
		if (mOrder != null) {
			// Billing Address.
			SoapAddress addr = new SoapAddress();
			// Billing includes phone and email; the shipping address below has neither.
			addr.setFirstName(mOrder.getBillingFirstName());
			addr.setLastName(mOrder.getBillingLastName());
			addr.setStreet(mOrder.getBillingAddress());
			addr.setStreet2(mOrder.getBillingAddress2());
			addr.setCity(mOrder.getBillingCity());
			addr.setState(mOrder.getBillingState());
			addr.setZip(mOrder.getBillingZip());
			addr.setPhone(mOrder.getBillingPhone());
			addr.setEmail(mOrder.getEmail());
			request.setBillingAddress(addr);

			// Shipping Address.
			SoapAddress shipp = new SoapAddress();
			shipp.setFirstName(mOrder.getShippingFirstName());
			shipp.setLastName(mOrder.getShippingLastName());
			shipp.setStreet(mOrder.getShippingAddress());
			shipp.setStreet2(mOrder.getShippingAddress2());
			shipp.setCity(mOrder.getShippingCity());
			shipp.setState(mOrder.getShippingState());
			shipp.setZip(mOrder.getShippingZip());
			request.setShippingAddress(shipp);
			
			List<OrderLine> lines = mApp.getDBWrapper().getOrderLines(mOrder.getOrderId());
			// Line items are numbered from 1 and packed into one string of &UMline<n>field=value
			// pairs; with two lines, the second uses keys such as UMline2sku. SKU and name go
			// through SoapService.rawurlencode, an empty SKU becomes NOSKU, taxable is written as
			// Y or N, and Locale.US fixes how the numbers are formatted.
			int index = 1;
			StringBuilder sb = new StringBuilder();
			for(OrderLine line : lines) {
				sb.append(String.format(Locale.US,"&UMline%1$dprodRefNum=%2$s&UMline%1$dsku=%3$s" +
						"&UMline%1$dname=%4$s&UMline%1$dcost=%5$s&UMline%1$dqty=%6$d" +
						"&UMline%1$dtaxable=%7$s",
							index,
							line.getProductRefNum(),
							line.getSku().length() > 0 ? SoapService.rawurlencode(line.getSku()):"NOSKU",
							SoapService.rawurlencode(line.getName()),
							line.getPrice(),
							line.getQuantity(),
							line.isTaxable()?"Y":"N"
							));
				index++;
			}
			request.setLineItemData(sb.toString());
		}
		

		// Hand the request over to Order_Result.
		Intent result = new Intent(getApplicationContext(), Order_Result.class);
		result.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// The customer extra is forwarded as it is, cast to Customer.
		result.putExtra("customer", (Customer) extras.get("customer"));

		if (mOrder != null) {
			result.putExtra("email", mOrder.getEmail());
		}

		String requestCode = extras.getString("requestCode");
		// The requestCode extra is forwarded only when it equals this exact string; any other
		// value is dropped.
		if (requestCode != null && requestCode.equals("9998105122"))
			result.putExtra("requestCode", "9998105122");

		result.putExtra("tag", getIntent().getStringExtra("tag"));
		result.putExtra("token", token);
		result.putExtra("request", request);
		result.putExtra("transaction", mTransaction);
		result.putExtra("due", due);
		result.putExtra("saleType", "cash");
		result.putExtra("command", request.getCommand());
		// amountPaid carries the full tendered cash rather than the capped mPaid, alongside the
		// change, so Order_Result gets both what was handed over and what to give back.
		result.putExtra("amountPaid", mCash.toString());
		result.putExtra("amountChange", mChange.toString());
		String option = (mOrder == null) ? "quickpay" : "order";
		result.putExtra("option", option);
		startActivityForResult(result, REQUEST_CODE);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only a successful reply to this request is passed on: all its extras are copied into
		// this activity's result and the screen closes. Any other outcome leaves the cash screen
		// open.
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE) {
			// Pass the result back to the caller.
			Bundle response = data.getExtras();
			int size = response.size();
			setResult(RESULT_OK, new Intent().putExtras(response));
			finish();
		}
	}


	@Override
	public void onBackPressed()
	{
		// The hardware back key is tracked separately from the on-screen back button before the
		// default handling closes the screen.
		mTracker.send(MapBuilder.createEvent("cash details", "button press", "back key", null).build());
		super.onBackPressed();
	}
	
	
	@Override
	public void onStart() 
	{
		super.onStart();
		// Starts analytics session reporting here and stops it in onStop, matching the activity's
		// visible lifetime.
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	
	@Override
	public void onStop() 
	{	
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Focus returns to the cash field on every resume, before the PIN check may replace this
		// screen.
		mInput.requestFocus();
		checkPin();
	}

	private void checkPin() {
		
		if (mApp == null) {
			mApp = (AppSettings) getApplication();
		};
		
		// Get autolock value (String)
		String autoLock = mApp.getDBWrapper().getSetting("autoLock");
		
		// Get current time (millis from epoch)
		long now = (new Date()).getTime();
		
		// Last interaction time
		long idleTime = now - mApp.getLastPause();
		// Idle time is measured from the last recorded pause, and then now is stored as the new
		// mark.
		mApp.setLastPause(now);
		
		// Do checks
		if (!autoLock.equals("Never") && mApp.getDBWrapper().getSetting("pin").length() == 4) {
			if (autoLock.equals("1 Minute") && (idleTime >= 1*60*1000)) {
				startActivity(new Intent(getApplicationContext(), Pin_Activity.class));
				finish();
			} else if (autoLock.equals("5 Minute") && (idleTime >= 5*60*1000)) {
				startActivity(new Intent(getApplicationContext(), Pin_Activity.class));
				finish();
			} else if (autoLock.equals("15 Minute") && (idleTime >= 15*60*1000)) {
				startActivity(new Intent(getApplicationContext(), Pin_Activity.class));
				finish();
			} else if (autoLock.equals("1 Hour") && (idleTime >= 60*60*1000)) {
				startActivity(new Intent(getApplicationContext(), Pin_Activity.class));
				finish();
			} else if (autoLock.equals("8 Hours") && (idleTime > 8*60*60*1000)) {
				startActivity(new Intent(getApplicationContext(), Pin_Activity.class));
				finish();
			}
		} 
	}

}
