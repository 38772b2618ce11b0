/*
 * Shows payment-type buttons for an amount and sends the user to the screen for the chosen type,
 * forwarding this screen's launching extras, with a sale or auth-only command added for credit
 * card payments. Which buttons appear depends on whether the "command" extra is "refund" and on
 * the "tag" extra naming the caller, which picks the settings that enable each type. Every child
 * screen is started with the same request code, and any OK result is copied into a new intent and
 * returned to this screen's caller before it finishes. onResume runs the same idle auto-lock check
 * used elsewhere in the app.
 */
package com.talvilin.library;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.talvilin.library.classes.MainButton;
import com.talvilin.library.db.DBWrapper;

import java.util.Date;

public class Payment_Options extends Activity {
    /**
     * One request code serves all five child screens, so onActivityResult handles all of their
     * results the same way.
     */
    private final static int REQUEST_CODE = 0;

    private AppSettings mApp;
    /**
     * Set in initializeUi and read by startCreditCardPayment to decide whether to add a sale
     * command.
     */
    private boolean mIsRefund;
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	setContentView(R.layout.take_payment);
	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
		R.layout.title_terminal);
	mApp = (AppSettings) getApplication();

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
	TextView mTitle = (TextView) findViewById(R.id.mytitle);
	TextView mLeft = (TextView) findViewById(R.id.status_left);
	TextView mRight = (TextView) findViewById(R.id.status_right);
	MainButton mCredit = (MainButton) findViewById(R.id.but_pay_credit);
	MainButton mCash = (MainButton) findViewById(R.id.but_pay_cash);
	MainButton mCheck = (MainButton) findViewById(R.id.but_pay_check);
	MainButton mCustomer = (MainButton) findViewById(R.id.but_pay_cust);
	MainButton mSplit = (MainButton) findViewById(R.id.but_pay_split);

	mTitle.setText(R.string.title_paymentType);
	Bundle bundle = getIntent().getExtras();

	// The tag must not be null, because it is compared with equals below, including in refund
	// mode.
	String tag = bundle.getString("tag");
	boolean isRefund = false;
	// Calling equals on the literal makes a missing "command" extra count as not a refund.
	isRefund = "refund".equals(bundle.getString("command"));
	if (isRefund) {
	    mRight.setText(String.format(getString(R.string.format_refund_amount),
		    bundle.getString("amount")));
	} else {
	    mRight.setText(String.format(getString(R.string.format_amountDue),
		    bundle.getString("amount")));
	}
	int orderNumber = bundle.getInt("order");
	if (orderNumber > 0) {
	    mLeft.setText(String.format(getString(R.string.format_orderNumber),
		    orderNumber));
	}
	DBWrapper db = mApp.getDBWrapper();
	// The code below only ever makes buttons visible and never hides them, so whatever is not
	// enabled keeps the visibility the layout gives it.
	boolean enableCC = false, enableCash = false, enableCheck = false, enableCustomer = false, enableSplit = false;

	mIsRefund = "refund".equals(bundle.getString("command"));
	// A refund offers only credit card and cash, whatever the settings say.
	if (mIsRefund) {
	    enableCC = true;
	    enableCash = true;
	} else if (tag.equals("QuickPay_Amount")) {
	    enableCC = Boolean.parseBoolean(db.getSetting("enableCC"));
	    enableCash = Boolean.parseBoolean(db.getSetting("enableCash"));
	    enableCheck = Boolean.parseBoolean(db.getSetting("enableCheck"));
	} else if (tag.equals("OrderActivity")) {
	    enableCC = Boolean.parseBoolean(db.getSetting("orderEnableCC"));
	    enableCash = Boolean.parseBoolean(db.getSetting("orderEnableCash"));
	    enableCheck = Boolean.parseBoolean(db.getSetting("orderEnableCheck"));

	} else {
	    enableCC = true;
	    enableCash = true;
	    enableCheck = true;
	}
	if (enableCC == true) {
	    mCredit.setVisibility(View.VISIBLE);
	}
	if (enableCash == true) {
	    mCash.setVisibility(View.VISIBLE);
	}
	if (enableCheck == true) {
	    mCheck.setVisibility(View.VISIBLE);
	}
	mCredit.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
            mTracker.send(MapBuilder.createEvent("payment options",
                    "button press", "credit card payment", null).build());
		startCreditCardPayment();
	    }
	});
	mCash.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
            mTracker.send(MapBuilder.createEvent("payment options",
                    "button press", "cash payment", null).build());
		startCashPayment();
	    }
	});
	mCheck.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
            mTracker.send(MapBuilder.createEvent("payment options",
                    "button press", "check payment", null).build());
		startCheckPayment();
	    }
	});
	// Customer and split payments are offered only to order callers, even in refund mode; the
	// customer button also needs a non-empty "custnum" extra, which must not be null here.
	if (tag.equals("OrderActivity")) {
	    enableCustomer = Boolean.parseBoolean(db
		    .getSetting("orderEnableCustomer"));
	    enableSplit = Boolean.parseBoolean(db.getSetting("orderEnableSplit"));
	    if (enableCustomer && !bundle.getString("custnum").equals("")) {
		mCustomer.setVisibility(View.VISIBLE);
	    }
	    if (enableSplit) {
		mSplit.setVisibility(View.VISIBLE);
	    }
	    // Listeners are attached whether or not the buttons were made visible.
	    mCustomer.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            mTracker.send(MapBuilder.createEvent("payment options",
                    "button press", "customer payment", null).build());
		    startCustomerPayment();
		}
	    });
	    mSplit.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            mTracker.send(MapBuilder.createEvent("payment options",
                    "button press", "split payment", null).build());
		    startSplitPayment();
		}
	    });
	}
    }

    /**
     * Copies the extras for QuickPay_Card and, unless refunding, adds a command chosen from
     * "saleType" for quick-pay callers or "orderSaleType" otherwise. A value of "Sale" gives
     * "cc:sale" and anything else gives "cc:authonly"; for example, an order caller with
     * orderSaleType "AuthOnly" gets "cc:authonly". A refund keeps the original "refund" command
     * from the copied extras.
     */
    private void startCreditCardPayment() {
	Intent intent = new Intent(Payment_Options.this, QuickPay_Card.class);
	Bundle bundle = getIntent().getExtras();
	bundle.size();
	intent.putExtras(bundle);
	if (!mIsRefund) {
	    if (mApp.getDBWrapper().getSetting("QuickPay_Amount".equals(bundle.getString("tag")) ? "saleType" : "orderSaleType").equals("Sale")) {
		// putExtra after putExtras replaces any "command" copied from the bundle.
		intent.putExtra("command", "cc:sale");
	    } else {
		intent.putExtra("command", "cc:authonly");
	    }
	}

	startActivityForResult(intent, REQUEST_CODE);
    }

    private void startCashPayment() {
	Intent intent = new Intent(Payment_Options.this, Cash_Activity.class);
	Bundle bundle = getIntent().getExtras();
	intent.putExtras(bundle);
	startActivityForResult(intent, REQUEST_CODE);
    }

    private void startCheckPayment() {
	Intent intent = new Intent(Payment_Options.this, Check_Activity.class);
	Bundle bundle = getIntent().getExtras();
	intent.putExtras(bundle);
	startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * PaymentCustomer_Activity reads custnum, amount, amountDue, order, email, tax, tip, discount
     * and customer from these forwarded extras.
     */
    private void startCustomerPayment() {
	Intent intent = new Intent(Payment_Options.this,
		PaymentCustomer_Activity.class);
	Bundle bundle = getIntent().getExtras();
	intent.putExtras(bundle);
	startActivityForResult(intent, REQUEST_CODE);
    }

    private void startSplitPayment() {
	Intent intent = new Intent(Payment_Options.this, Split_Activity.class);
	Bundle bundle = getIntent().getExtras();
	intent.putExtras(bundle);
	startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Non-OK results are ignored, so the user stays here to choose another payment type.
	if (resultCode == Activity.RESULT_OK) {
	    if (requestCode == REQUEST_CODE) {
		Bundle extras = data.getExtras();
		extras.size();
		// Returns a new intent that carries only the child's extras.
		data = new Intent().putExtras(extras);
		setResult(Activity.RESULT_OK, data);
		finish();
	    }

	}
    }

    private void log(String msg) {
    }

    @Override
    public void onBackPressed() {
        mTracker.send(MapBuilder.createEvent("payment options", "button press",
                "back key", null).build());
        super.onBackPressed();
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

    /**
     * Computes the time since the last recorded pause, records now as the new pause time, and then
     * locks under the same rules as the auto-lock check on the customer payment screen: a
     * four-character pin and an elapsed time that reaches the "autoLock" interval, strictly more
     * for "8 Hours". For example, with "1 Minute" and 90000 ms idle, Pin_Activity starts and this
     * screen finishes.
     */
    public void checkPin() {
        if (mApp == null) {
            mApp = (AppSettings) getApplication();
        }
        String lock = mApp.getDBWrapper().getSetting("autoLock");
        long now = (new Date()).getTime();
        long diff = (now - mApp.getLastPause());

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
