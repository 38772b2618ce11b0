/*
 * Screen for editing one order line, with its name, price, quantity and taxable flag. It receives
 * the line as the serializable "orderLine" extra and fills the fields from it. The price and
 * quantity watchers recompute the subtotal on every edit, using the product's quantity pricing
 * when a level applies. On add it writes the fields back into the same OrderLine and returns it as
 * the result under the same key. Each resume checks the auto-lock setting and may replace this
 * screen with the PIN screen.
 */
package com.talvilin.library;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.talvilin.library.classes.CurrencyAmount;
import com.talvilin.library.classes.DecimalFormattingTextWatcher;
import com.talvilin.library.struct.OrderLine;

import java.util.Date;

public class Order_Product extends Activity {

	private final static String TAG = "Order_Product"; //$NON-NLS-1$

	/** The length of the maximum quantity of any product. */
	private final static int MAX_QUANTITY_DIGITS = 4;

	/** The length of the maximum price of any product. */
	private final static int MAX_DIGITS = 8;

	/**
	 * Read by checkPin for the settings database and the shared last-pause time; onCreate sets it,
	 * and checkPin sets it again if it is null.
	 */
	private AppSettings mApp;
	private Tracker mTracker;

	private EditText mName;
	private EditText mPrice;
	private EditText mQuantity;
	private TextView mSubtotal;
	private TextView mTaxableLabel;
	private TextView mNoTaxLabel;
	/**
	 * Set from the launching intent and sent back, changed, in the result by addProduct.
	 */
	private OrderLine mOrderLine;
	/**
	 * Tracks which of the two taxable labels is showing; each label's click handler hides itself,
	 * shows the other and flips this flag.
	 */
	private boolean mIsTaxable;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.order_product);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_address);

		mApp = (AppSettings) getApplication();

		// If getInstance throws IllegalStateException, tracking for this activity is started and
		// the lookup is tried again.
		try {
			mTracker = EasyTracker.getInstance(this);
		} catch (IllegalStateException e) {
			EasyTracker.getInstance(this).activityStart(this);
			mTracker = EasyTracker.getInstance(this);
		}

		// Phones are locked to portrait; tablets keep any orientation.
		if (!getResources().getBoolean(R.bool.isTablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		initializeUi();
	}

	private void initializeUi() {

		Button addButton = (Button) findViewById(R.id.mybutton);
		Button nextButton = (Button) findViewById(R.id.but_order_next);
		Button prevButton = (Button) findViewById(R.id.but_order_prev);
		mName = (EditText) findViewById(R.id.edit_product_name);
		mPrice = (EditText) findViewById(R.id.edit_order_price);
		mQuantity = (EditText) findViewById(R.id.edit_order_qty);
		mSubtotal = (TextView) findViewById(R.id.product_subtotal);
		mTaxableLabel = (TextView) findViewById(R.id.label_product_taxable);
		mNoTaxLabel = (TextView) findViewById(R.id.label_product_notax);

		addButton.setText(R.string.button_add);

		addButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mTracker.send(MapBuilder.createEvent("order product details", //$NON-NLS-1$
						"button press", //$NON-NLS-1$
						"add", //$NON-NLS-1$
						null).build());

				addProduct();
			}
		});

		nextButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mTracker.send(MapBuilder.createEvent("order product details", //$NON-NLS-1$
						"button press", //$NON-NLS-1$
						"next", //$NON-NLS-1$
						null).build());

				nextClicked();
			}
		});

		prevButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mTracker.send(MapBuilder.createEvent("order product details", //$NON-NLS-1$
						"button press", //$NON-NLS-1$
						"back", //$NON-NLS-1$
						null).build());

				backClicked();
			}
		});

		mTaxableLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mTaxableLabel.setVisibility(TextView.GONE);
				mNoTaxLabel.setVisibility(TextView.VISIBLE);

				mIsTaxable = false;
			}
		});

		mNoTaxLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mTaxableLabel.setVisibility(TextView.VISIBLE);
				mNoTaxLabel.setVisibility(TextView.GONE);

				mIsTaxable = true;
			}
		});

		// The price watcher is given 2 decimal places and MAX_DIGITS digits, and the quantity
		// watcher 0 places and MAX_QUANTITY_DIGITS. Each calls updateSubtotal after its superclass
		// handles the change, so the subtotal uses the formatted text.
		mPrice.addTextChangedListener(
				new DecimalFormattingTextWatcher(mPrice, 2, MAX_DIGITS)
				{
					@Override
					public void afterTextChanged(Editable s) {
						super.afterTextChanged(s);
						updateSubtotal();
					}
				}
		);

		mQuantity.addTextChangedListener(
				new DecimalFormattingTextWatcher(mQuantity, 0, MAX_QUANTITY_DIGITS)
				{
					@Override
					public void afterTextChanged(Editable s) {
						super.afterTextChanged(s);
						updateSubtotal();
					}
				}
		);

		// mOrderLine must be set before the setText calls below, because they fire the watchers
		// and so call updateSubtotal.
		mOrderLine = (OrderLine)getIntent().getExtras().getSerializable("orderLine"); //$NON-NLS-1$

		mQuantity.setText("" + mOrderLine.getQuantity()); //$NON-NLS-1$

		if (mOrderLine.isTaxable()) {
			mIsTaxable = true;
			mNoTaxLabel.setVisibility(TextView.GONE);
			mTaxableLabel.setVisibility(TextView.VISIBLE);
		} else {
			mIsTaxable = false;
			mNoTaxLabel.setVisibility(TextView.VISIBLE);
			mTaxableLabel.setVisibility(TextView.GONE);
		}

		mName.setText(mOrderLine.getName());
		mPrice.setText(mOrderLine.getPrice());
		updateSubtotal();
	}

	private void updateSubtotal() {
		// Reads both fields as they are now, so the subtotal always follows the latest edit.
		CurrencyAmount mPriceValue = new CurrencyAmount(mPrice.getText().toString());
		int quantity = Integer.parseInt(mQuantity.getText().toString());

		// A line with no product (a one-time item) has no quantity pricing.
		if (mOrderLine != null) {

			// A non-null result from applyQuantityPricing wins over price times quantity. A null
			// result, or a line with no product, falls back to the field price.
			String quantPricingSubTotal = mOrderLine.getProduct() == null ? null : applyQuantityPricing(quantity);

			Log.d("Order_Product", "Subtotal after quant pricing = " + quantPricingSubTotal); //$NON-NLS-1$ //$NON-NLS-2$

			if(quantPricingSubTotal != null){
				// The quantity-pricing amount is built with toString, so the dollar sign is added
				// here; the fallback uses toCurrencyString instead.
				mSubtotal.setText("$" + quantPricingSubTotal); //$NON-NLS-1$
			}
			else{
				mSubtotal.setText(mPriceValue.multiply(quantity).toCurrencyString());
			}
		}
	}

	/** Parses pricing levels of the form "qty@price,qty@price" and returns the subtotal of the last level reached, or null. */
	private String applyQuantityPricing(int quantity) {
		String quantPricing = mOrderLine.getProduct().getQuantityPricing().toString();
		String subtotal = null;

		if (quantPricing != null && quantPricing.length() > 0) {
			quantPricing = quantPricing.replaceAll(" ", ""); //$NON-NLS-1$ //$NON-NLS-2$

			String priceLevels[] = quantPricing.split(","); //$NON-NLS-1$

			for (String lev : priceLevels) {
				String details[] = lev.split("@"); //$NON-NLS-1$

				int tempQuant = Integer.parseInt(details[0]);
				CurrencyAmount tempPrice = new CurrencyAmount(details[1]);

				if(quantity >= tempQuant)
					subtotal = tempPrice.multiply(quantity).toString();
			}
		}

		return subtotal;
	}

	private void addProduct() {
		// Only the exact text "0" is refused, with a short toast, and the screen stays open.
		if (mQuantity.getText().toString().equals("0")) { //$NON-NLS-1$
			Toast toast = Toast.makeText(this, R.string.toast_quantityZeroError, 0);
			toast.show();
		} else {
			mOrderLine.setName(mName.getText().toString());
			Log.d("Order_Product", "Total Amount =" + mPrice.getText().toString()); //$NON-NLS-1$ //$NON-NLS-2$
			mOrderLine.setPrice(mPrice.getText().toString());
			mOrderLine.setQuantity(Integer.parseInt(mQuantity.getText().toString()));
			mOrderLine.setTaxable(mIsTaxable);
			// The total stored is the subtotal text as shown, including its currency formatting.
			mOrderLine.setTotalAmount(mSubtotal.getText().toString());

			Intent intent = new Intent();
			// Uses the same "orderLine" key that initializeUi reads, so the caller gets the edited
			// line back.
			intent.putExtra("orderLine", mOrderLine); //$NON-NLS-1$
			setResult(RESULT_OK, intent);
			finish();
		}
	}


	/**
	 * Moves forward through name, then price, then quantity; pressing next on quantity adds the
	 * product. The cursor is put at the end of the field it moves to.
	 */
	private void nextClicked() {
		if (mQuantity.isFocused()) {
			addProduct();
		} else if (mName.isFocused()) {
			mPrice.requestFocus();
			mPrice.setSelection(mPrice.getText().length());
		} else {
			mQuantity.requestFocus();
			mQuantity.setSelection(mQuantity.getText().length());
		}
	}

	/**
	 * Moves back from quantity to price and from price to name; from name, or with no field
	 * focused, it closes the screen with no result set.
	 */
	private void backClicked() {
		if (mPrice.isFocused()) {
			mName.requestFocus();
		} else if (mQuantity.isFocused()) {
			mPrice.requestFocus();
			mPrice.setSelection(mPrice.getText().length());
		} else {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		mTracker.send(MapBuilder.createEvent("order product details", //$NON-NLS-1$
				"button press", //$NON-NLS-1$
				"back key", //$NON-NLS-1$
				null).build());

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

		// checkPin may finish this activity, and focus is then requested on a finishing screen.
		checkPin();

		mName.requestFocus();
	}

	private void checkPin() {
		if (mApp == null) {
			mApp = (AppSettings) getApplication();
		}


		// Elapsed time is measured from the application-wide last-pause mark, which is reset to
		// now on every check. Moving between screens therefore restarts the idle timer.
		String autoLock = mApp.getDBWrapper().getSetting("autoLock"); //$NON-NLS-1$

		long currentTime = (new Date()).getTime();
		long difference = currentTime - mApp.getLastPause();
		mApp.setLastPause(currentTime);

		// A lock needs the setting to be other than "Never", a 4-character PIN and elapsed time at
		// or past the chosen limit. For example, with "5 Minute" and 400000 ms elapsed, 400000 ≥
		// 300000, so the PIN screen opens and this screen finishes.
		if (!autoLock.equals("Never")  //$NON-NLS-1$
				&& mApp.getDBWrapper().getSetting("pin").length() == 4 //$NON-NLS-1$
				&& (	   (autoLock.equals("1 Minute")  && difference >= (1000  * 60))  //$NON-NLS-1$
						|| (autoLock.equals("5 Minute")  && difference >= (1000  * 60 * 5))  //$NON-NLS-1$
						|| (autoLock.equals("15 Minute") && difference >= (1000  * 60 * 15))  //$NON-NLS-1$
						|| (autoLock.equals("1 Hour")    && difference >= (1000  * 60 * 60))  //$NON-NLS-1$
						|| (autoLock.equals("8 Hours")   && difference > (1000  * 60 * 60 * 8)) //$NON-NLS-1$
						)) {

			Intent launch = new Intent(getApplicationContext(), Pin_Activity.class);
			startActivity(launch);
			finish();

			return;
		}
	}
}
