/*
 * Shows a tip choice screen for a purchase amount passed in the launching Intent and returns the
 * final total and tip to the caller. onCreate reads the "amount" and "option" extras, and
 * initializeUI wires the preset rows, the no-tip row, a custom row that opens Signature_Tip for a
 * result, and a pay button. Every choice passes through updateTotal, which stores the tip value
 * and type and recomputes mTip and mTotalAmount. Confirming runs showConfirmAmountDialog, then
 * checkTipNotExcessive, which may show warnTipExcessive, and ends in returnResults, which sets
 * RESULT_OK and finishes.
 */
package com.talvilin.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvilin.library.classes.CurrencyAmount;

public class Prompt_For_Tip extends Activity {

	/**
	 * Base amount from the "amount" extra; it is set only in onCreate, and every tip is computed
	 * from it.
	 */
	private CurrencyAmount mAmount;
	/**
	 * Current tip; it starts at zero and updateTotal replaces it on each choice.
	 */
	private CurrencyAmount mTip;
	/**
	 * Always mAmount plus mTip after updateTotal runs; the confirm dialog shows this value and
	 * returnResults sends it back.
	 */
	private CurrencyAmount mTotalAmount;
	/**
	 * When this is "order", the default tip comes from the orderTip setting; any other value, null
	 * included, uses tipRate.
	 */
	private String mOption;
	private TextView totalAmountText;
	/**
	 * Request code for Signature_Tip, matched again in onActivityResult.
	 */
	private static final int CUSTOM_TIP = 0;
	/**
	 * Last tip value passed to updateTotal: a whole-number percentage when mTipType is 0,
	 * otherwise an amount string read by CurrencyAmount.
	 */
	private String mTipValue = "0";
	private int mTipType = 0;
	
	private Context context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, or the framework
		// throws.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.prompt_for_tip);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_address);
		
		context = this;
		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// The caller must supply extras holding an "amount" string, because getExtras returns null
		// when there are none.
		Bundle extras = getIntent().getExtras();
		mAmount = new CurrencyAmount(extras.getString("amount"));
		mTip = new CurrencyAmount("0");
		// Starts equal to the amount, but initializeUI replaces it at its end when it applies the
		// default tip.
		mTotalAmount = new CurrencyAmount(extras.getString("amount"));
		mOption = extras.getString("option");
		
		initializeUI();
	}
	
	private void initializeUI() {
		TextView mytitle = (TextView) findViewById(R.id.mytitle);
		mytitle.setText(R.string.title_tip);
		
		Button mybutton = (Button) findViewById(R.id.mybutton);
		mybutton.setText(R.string.button_pay);
		
		final TextView tvTipAt10Label = (TextView) findViewById(R.id.tv_pft_10_label);
		final TextView tvTipAt10 = (TextView) findViewById(R.id.tv_pft_10_tip);
		// Preview of each preset tip; calculateTip leaves the stored tip unchanged.
		tvTipAt10.setText(calculateTip("10"));
		
		final TextView tvTipAt15Label = (TextView) findViewById(R.id.tv_pft_15_label);
		final TextView tvTipAt15 = (TextView) findViewById(R.id.tv_pft_15_tip);
		tvTipAt15.setText(calculateTip("15"));
		
		final TextView tvTipAt20Label = (TextView) findViewById(R.id.tv_pft_20_label);
		final TextView tvTipAt20 = (TextView) findViewById(R.id.tv_pft_20_tip);
		tvTipAt20.setText(calculateTip("20"));
		
		final TextView tvTipAtCustomLabel = (TextView) findViewById(R.id.tv_pft_custom_label);
		final TextView tvNoTipLabel = (TextView) findViewById(R.id.tv_no_tip_label);
		
		// Pay confirms whatever total is current, whether that is the default tip or a custom tip
		// returned earlier.
		mybutton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				showConfirmAmountDialog(mTotalAmount.toString());
			}
		});
		
		RelativeLayout tipAt10 = (RelativeLayout) findViewById(R.id.pft_10_rl);
		RelativeLayout tipAt15 = (RelativeLayout) findViewById(R.id.pft_15_rl);
		RelativeLayout tipAt20 = (RelativeLayout) findViewById(R.id.pft_20_rl);
		RelativeLayout tipAtCustom = (RelativeLayout) findViewById(R.id.pft_custom_rl);
		LinearLayout noTip = (LinearLayout) findViewById(R.id.pft_no_tip_ll);
		
		totalAmountText = (TextView) findViewById(R.id.tv_pft_total);
		totalAmountText.setText(mAmount.toCurrencyString());
		
		// ACTION_DOWN turns the row's labels blue, and ACTION_UP turns them white, applies the
		// rate and opens the confirm dialog; other actions such as moves are ignored.
		tipAt10.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					tvTipAt10Label.setTextColor(getResources().getColor(R.color.blue_background));
					tvTipAt10.setTextColor(getResources().getColor(R.color.blue_background));
					break;
				} case MotionEvent.ACTION_UP: {
					// The total is updated before the dialog is built, so the dialog shows the
					// total with the new tip.
					updateTotal("10", 0);
					showConfirmAmountDialog(mTotalAmount.toString());
					tvTipAt10Label.setTextColor(getResources().getColor(R.color.white));
					tvTipAt10.setTextColor(getResources().getColor(R.color.white));
					break;
				}
				}
				return false;
			}
		});
		
		tipAt15.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					tvTipAt15Label.setTextColor(getResources().getColor(R.color.blue_background));
					tvTipAt15.setTextColor(getResources().getColor(R.color.blue_background));
					break;
				} case MotionEvent.ACTION_UP: {
					tvTipAt15Label.setTextColor(getResources().getColor(R.color.white));
					tvTipAt15.setTextColor(getResources().getColor(R.color.white));
					updateTotal("15", 0);
					showConfirmAmountDialog(mTotalAmount.toString());
					break;
				}
				}
				return false;
			}
		});
		
		tipAt20.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					tvTipAt20Label.setTextColor(getResources().getColor(R.color.blue_background));
					tvTipAt20.setTextColor(getResources().getColor(R.color.blue_background));
					break;
				} case MotionEvent.ACTION_UP: {
					tvTipAt20Label.setTextColor(getResources().getColor(R.color.white));
					tvTipAt20.setTextColor(getResources().getColor(R.color.white));
					updateTotal("20", 0);
					showConfirmAmountDialog(mTotalAmount.toString());
					break;
				}
				}
				return false;
			}
		});
		
		tipAtCustom.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					tvTipAtCustomLabel.setTextColor(getResources().getColor(R.color.blue_background));
					break;
				} case MotionEvent.ACTION_UP: {
					tvTipAtCustomLabel.setTextColor(getResources().getColor(R.color.white));
					// The custom screen gets the base amount and the current tip value and type;
					// its answer comes back through onActivityResult under CUSTOM_TIP.
					Intent intent = new Intent(Prompt_For_Tip.this, Signature_Tip.class);
					intent.putExtra("title", mAmount.toString());
					intent.putExtra("value", mTipValue);
					intent.putExtra("type", mTipType);
					startActivityForResult(intent, CUSTOM_TIP);
					break;
				}
				}
				return false;
			}
		});
		
		noTip.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					tvNoTipLabel.setTextColor(getResources().getColor(R.color.blue_background));
					break;
				} case MotionEvent.ACTION_UP: {
					tvNoTipLabel.setTextColor(getResources().getColor(R.color.white));
					updateTotal("0", 0);
					showConfirmAmountDialog(mTotalAmount.toString());
					break;
				}
				}
				return false;
			}
		});
		
		AppSettings appSettings = (AppSettings) getApplication();
		
		// The default tip comes from app settings.
		if ("order".equals(mOption)) {
			mTipValue = appSettings.getDBWrapper().getSetting("orderTip");
		} else {
			mTipValue = appSettings.getDBWrapper().getSetting("tipRate");
		}
		// mTipType is still 0 here, so the stored setting is treated as a percentage and must
		// parse as an integer.
		updateTotal(mTipValue, mTipType);
	}
	
	private void updateTotal(String tipValue, int type) {
		mTipValue = tipValue;
		mTipType = type;
		
		// Type 0 scales the base amount by the percentage; any other type takes tipValue as a
		// fixed tip amount.
		if (type == 0) {
			mTip = mAmount.multiply(new CurrencyAmount(Integer.parseInt(tipValue), 2), 2);
		} else {
			mTip = new CurrencyAmount(tipValue);
		}
		
		mTotalAmount = mAmount.add(mTip);
		
		totalAmountText.setText(mTotalAmount.toCurrencyString());
	}
	
	private String calculateTip(String tipPercentage) {
		// Same calculation as updateTotal's type 0 branch, with a "$" prefix added.
		return "$" + mAmount.multiply(new CurrencyAmount(Integer.parseInt(tipPercentage), 2), 2).toString();
	}
	
	private void showConfirmAmountDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Process?");
		// The dialog cannot be dismissed without a choice. No only closes it and leaves the
		// current tip in place, so the user can pick again.
		builder.setMessage("Process transaction for " + msg + "?").setCancelable(false)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				checkTipNotExcessive();
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void checkTipNotExcessive() {
		AppSettings appSettings = (AppSettings) getApplication();
		// A setting such as "20%" enables the check; an empty value or a bare "%" skips it.
		String tipMax = appSettings.getDBWrapper().getSetting("tipwarning");
		
		if (!tipMax.equals("%") && !tipMax.equals("")) {
			// Only the text before the first "%" is used as the limit, and it must parse as an
			// integer.
			String[] splits = tipMax.split("%");
			double setVal = Integer.parseInt(splits[0]);
			
			// The tip is taken as a percentage of the base amount and warns at or above the limit.
			// Example: amount 40, tip 9 gives 22.5, which is at least 20, so a warning shows. With
			// a zero amount, a nonzero fixed tip gives infinity and warns, while a zero tip gives
			// NaN, which fails the test and returns results.
			if (mTip != null && (mTip.toDouble() / mAmount.toDouble() * 100.0) >= setVal) {
				warnTipExcessive(splits[0]);
			} else {
				returnResults();
			}
		} else {
			// No tip warning limit configured
			returnResults();
		}
	}
	
	/**
	 * The argument is the limit's percentage text, not a money amount; No keeps the screen open.
	 */
	private void warnTipExcessive(String amount) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Warning");
		builder.setMessage("Tip exceeds " + amount + "%, continue?").setCancelable(false)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				returnResults();
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void returnResults() {
		Intent returnVal = new Intent();
		// The total goes back formatted by toCurrencyString, while the tip goes back as plain
		// toString.
		returnVal.putExtra("amount", mTotalAmount.toCurrencyString());
		returnVal.putExtra("tip", mTip.toString());
		setResult(Activity.RESULT_OK, returnVal);
		// Finishing delivers the result to the caller's onActivityResult.
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled custom screen leaves the tip as it was. A result missing "type" defaults to
		// 0, a percentage. Here only the total is refreshed, with no confirm dialog, so the user
		// confirms afterwards with pay or a row.
		if (requestCode == CUSTOM_TIP && resultCode == RESULT_OK) {
			int type = data.getIntExtra("type", 0);
			String value = data.getStringExtra("value");

			updateTotal(value, type);
		}
	}
}
