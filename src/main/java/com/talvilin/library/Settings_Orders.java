/*
 * Order settings screen: initializeUi loads order-related settings from the database wrapper into
 * toggles, labels and spinners, and each control writes its change straight back under the same
 * key. Numbers and text are edited in separate activities started for a result, and
 * onActivityResult normalizes the returned string before showing and storing it. Picking "Tip
 * Adjust" for an MP200 swiper that is not yet configured sets mSetTipAdjustConfig and binds
 * MP200_Service through UEMHelper. If the service has connected, onBackPressed then pushes a
 * terminal config and waits on a background thread until UEMHelper's onConnected or onError clears
 * the flag, and only then leaves. onResume runs an auto-lock check that can hand over to the PIN
 * screen.
 */
package com.talvilin.library;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.talvilin.library.classes.RestrictedActivity;
import com.talvilin.library.db.DBWrapper;
import com.talvilin.library.device.DeviceListDialog;
import com.talvilin.library.device.DeviceListDialog.ReadyListener;
import com.talvilin.library.device.mp200.MP200_Service;
import com.talvilin.library.device.mp200.MP200_Service.LocalBinder;
import com.talvilin.library.device.mp200.mp200_Adapter_Callback;
import com.talvilin.middleware.publicclasses.TerminalConfig;
import com.talvilin.middleware.struct.UEMTransactionResult;
import com.talvilin.middleware.struct.UE_ERROR;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * isActivityRestricted at the bottom ties the RestrictedActivity restriction to the
 * enableManagerPin setting.
 */
public class Settings_Orders extends RestrictedActivity {
	// Request codes
	static private final int TIP = 0;
	/**
	 * These codes, together with TIP above, are passed to startActivityForResult and switched on
	 * in onActivityResult, so each value must stay distinct.
	 */
	static private final int TAX = 1;
	static private final int DESCRIPTION = 2;
	static private final int NEXT_ORDER_ID = 3;
	static private final int INCREMENT_NUMBER = 4;
	static private final int TERMINAL = 5;
	static private final int TIPWARN = 6;
	// Views
	private TextView mTax;
	private TextView mDescription;
	private TextView mTip;
	private TextView mTipWarn;
	private LinearLayout mPostTaxBar;
	private TextView mNextOrderId;
	private TextView mOrderIncrement;
	private TextView mTerminal;
	private LinearLayout mTipRow;
	private LinearLayout mTipTypeRow;
	private LinearLayout mTipWarnBar;
	private Spinner mSaleType;
	private AppSettings mApp;
	private ProgressDialog progressDialog;
	private static final String TAG = Settings_Orders.class.getSimpleName();
	private boolean locationEnabled;
	private boolean taxBeforeDiscount;
	/**
	 * These four flags mirror the payment toggles, and their click handlers never let a click turn
	 * off the last enabled one of the four; mCustomer is outside that rule.
	 */
	private boolean mCreditCard;
	private boolean mCash;
	private boolean mCheck;
	private boolean mCustomer;
	private boolean mSplit;
	private Spinner spinTipType;
	/**
	 * Tip mode label; initializeUi has a local String also named tip, so the label is reached
	 * there as this.tip.
	 */
	private TextView tip;

	// UE Middleware
	private boolean mBound = false;
	/**
	 * Read by the polling thread started in onBackPressed and cleared by UEMHelper callbacks or by
	 * the tip dialog, so writes must be visible across threads.
	 */
	private volatile boolean mSetTipAdjustConfig;
	/**
	 * Stays null until UEMHelper.onServiceConnected runs; while it is null, onBackPressed leaves
	 * without pushing any config.
	 */
	private MP200_Service mService;
	/**
	 * Created lazily by ueMiddlewareConnect and handed to both bindService and unbindService, so
	 * the same instance must be used for both.
	 */
	private UEMHelper uemHelper;

	/**
	 * The startsWith check is case sensitive. Manufacturer "acme" with model "acme x1" gives
	 * capitalize("acme x1") = "Acme X1"; model "X1" gives "Acme X1" with the model left as it is.
	 */
	public String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	/**
	 * Uppercases the first letter of the string and the first letter after each whitespace. A
	 * non-letter leaves the flag pending, so "3d phone" becomes "3D Phone". Null or empty input is
	 * returned unchanged.
	 */
	private String capitalize(String s) {
		if (TextUtils.isEmpty(s)) {
			return s;
		}
		char[] arr = s.toCharArray();
		boolean capitalizeNext = true;
		String phrase = "";
		for (char c : arr) {
			if (capitalizeNext && Character.isLetter(c)) {
				phrase += Character.toUpperCase(c);
				capitalizeNext = false;
				continue;
			} else if (Character.isWhitespace(c)) {
				capitalizeNext = true;
			}
			phrase += c;
		}
		return phrase;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView, and the custom title
		// layout can only be set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.settings_orders);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_terminal);
		mApp = (AppSettings) getApplication();
		progressDialog = new ProgressDialog(this);
		// Phones are locked to portrait, while tablets keep free rotation.
		if (!getResources().getBoolean(R.bool.isTablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		initializeUi();
	}

	/**
	 * Initialize the UI
	 */
	private void initializeUi() {
		TextView title = (TextView) findViewById(R.id.mytitle);
		tip = (TextView) findViewById(R.id.tip_type_order);
		ToggleButton txtOrderReceipt = (ToggleButton) findViewById(R.id.toggle_print_receipt_merchant);
		ToggleButton txtOrderCustomerReceipt = (ToggleButton) findViewById(R.id.toggle_print_receipt_customer);
		ToggleButton txtDisabledProducts = (ToggleButton) findViewById(R.id.toggle_disabled_products);
		ToggleButton txtSignature = (ToggleButton) findViewById(R.id.toggle_signature);
		ToggleButton txtPostTax = (ToggleButton) findViewById(R.id.toggle_post_tax);
		final LinearLayout customFields = (LinearLayout) findViewById(R.id.custom_fields);
		final ToggleButton txtTaxBeforeDiscount = (ToggleButton) findViewById(R.id.toggle_tax_before_discount);
		final ToggleButton txtCreditCard = (ToggleButton) findViewById(R.id.toggle_credit_card);
		final ToggleButton txtCash = (ToggleButton) findViewById(R.id.toggle_cash);
		final ToggleButton txtCheck = (ToggleButton) findViewById(R.id.toggle_check);
		final ToggleButton txtCustomer = (ToggleButton) findViewById(R.id.toggle_customer);
		final ToggleButton txtSplit = (ToggleButton) findViewById(R.id.toggle_split);
		mTipRow = (LinearLayout) findViewById(R.id.tip_bar);
		mTipTypeRow = (LinearLayout) findViewById(R.id.tip_type_bar);
		mTipWarnBar = (LinearLayout) findViewById(R.id.tip_warn_bar);
		final LinearLayout txtTaxBeforeDiscountRow = (LinearLayout) findViewById(R.id.tax_before_discount_bar);
		LinearLayout signatureRow = (LinearLayout) findViewById(R.id.signature_bar);
		mSaleType = (Spinner) findViewById(R.id.spin_saletype);
		mTax = (TextView) findViewById(R.id.tax_rate);
		mDescription = (TextView) findViewById(R.id.tax_description);
		mTip = (TextView) findViewById(R.id.tip_rate);
		mTipWarn = (TextView) findViewById(R.id.tip_warn);
		mPostTaxBar = (LinearLayout) findViewById(R.id.post_tax_bar);
		mNextOrderId = (TextView) findViewById(R.id.next_order_number);
		mOrderIncrement = (TextView) findViewById(R.id.order_number_increment);
		mTerminal = (TextView) findViewById(R.id.terminal);
		// Settings
		final DBWrapper db = mApp.getDBWrapper();
		locationEnabled = Boolean.parseBoolean(db.getSetting("enablegps"));
		taxBeforeDiscount = Boolean.parseBoolean(db.getSetting("taxbeforediscount"));
		final String saletype2 = db.getSetting("orderSaleType");
		db.getSetting("enableOrderTip");
		final String prompt = db.getSetting(AppSettings.SETTING_ORDER_PROMPT_SIGNATURE);
		final String tip = db.getSetting("orderTip");
		final String tipwarning = db.getSetting("tipwarning");
		final String receipt = db.getSetting("orderPrint");
		final String custreceipt = db.getSetting("orderPrintCustomer");
		final String disabled = db.getSetting("disabledProducts");
		final String tax = db.getSetting("taxRate");
		final String desc = db.getSetting("taxDesc");
		final String nextOrderId = db.getSetting("nextOrder");
		final String incrementNumber = db.getSetting("orderIncrementNumber");
		final String terminal = db.getSetting("orderTerminalNumber");
		mCreditCard = Boolean.parseBoolean(db.getSetting("orderEnableCC"));
		mCash = Boolean.parseBoolean(db.getSetting("orderEnableCash"));
		mCheck = Boolean.parseBoolean(db.getSetting("orderEnableCheck"));
		mCustomer = Boolean.parseBoolean(db.getSetting("orderEnableCustomer"));
		mSplit = Boolean.parseBoolean(db.getSetting("orderEnableSplit"));
		// The custom title view may be absent, so it is null-checked before use.
		if (title != null) {
			title.setText(getString(R.string.title_orders));
		}
		String deviceName = getDeviceName();
		// For one device model, matched on a substring of the built device name, the signature row
		// is hidden.
		if (deviceName.contains("Amazon KFFOWI")) {
			signatureRow.setVisibility(View.GONE);
		}
		spinTipType = (Spinner) findViewById(R.id.spin_tip_type);
		// The rates are shown with a "%" suffix, but the database holds the bare values, so
		// onActivityResult appends the suffix again on each update.
		mTip.setText(tip + "%");
		mTipWarn.setText(tipwarning + "%");
		mTax.setText(tax + "%");
		mDescription.setText(desc);
		mNextOrderId.setText(nextOrderId);
		mOrderIncrement.setText(incrementNumber);
		mTerminal.setText(terminal);
		// All setChecked calls happen before any listener is attached, so loading saved values
		// does not write them back.
		txtTaxBeforeDiscount.setChecked(taxBeforeDiscount);
		txtPostTax.setChecked(Boolean.parseBoolean(db.getSetting("orderposttax")));
		txtOrderReceipt.setChecked(Boolean.parseBoolean(receipt));
		txtSignature.setChecked(Boolean.parseBoolean(prompt));
		txtOrderCustomerReceipt.setChecked(Boolean.parseBoolean(custreceipt));
		txtDisabledProducts.setChecked(Boolean.parseBoolean(disabled));
		txtCreditCard.setChecked(mCreditCard);
		txtCash.setChecked(mCash);
		txtCheck.setChecked(mCheck);
		txtCustomer.setChecked(mCustomer);
		txtSplit.setChecked(mSplit);
		String tipType = mApp.getDBWrapper().getSetting("enableOrderTip");
		this.tip.setText(tipType);
		// "No Tip" and "Tip Adjust" hide the tip rate, warning and type rows; any other value,
		// such as "Prompt for Tip", leaves them visible.
		if (tipType.equals("No Tip") || tipType.equals("Tip Adjust")) {
			mTipRow.setVisibility(View.GONE);
			mTipWarnBar.setVisibility(View.GONE);
			mTipTypeRow.setVisibility(View.GONE);
		}
		// The spinner entries come from the layout; a saved sale type that is not among them
		// (getPosition returns -1) falls back to the first entry.
		ArrayAdapter adapter = (ArrayAdapter) mSaleType.getAdapter();
		int pos = adapter.getPosition(saletype2);
		if (pos == -1) {
			pos = 0;
		}
		mSaleType.setSelection(pos);
		OnItemSelectedListener chooseList = new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String type = parent.getItemAtPosition(position).toString();
				mApp.getDBWrapper().updateSetting("orderSaleType", type);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		};
		mSaleType.setOnItemSelectedListener(chooseList);
		// tiptype is stored through getDBCenter, the same store setSpinner reads it from, while
		// the other settings here go through getDBWrapper.
		spinTipType.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Positions must match the spin_tip_type entries: 0 saves "Both", 1 saves "%", 2
				// saves "$".
				switch (position) {
					case 0:
						mApp.getDBCenter().updateSetting("tiptype", "Both");
						break;
					case 1:
						mApp.getDBCenter().updateSetting("tiptype", "%");
						break;
					case 2:
						mApp.getDBCenter().updateSetting("tiptype", "$");
						break;

				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Restores the saved tip type; the mapping in setSpinner must stay the inverse of the
		// switch above.
		setSpinner();
		this.tip.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picked entry comes back as text through OnListListener.ready, which updates
				// the label, the rows and the setting.
				DeviceListDialog dlg = new DeviceListDialog(Settings_Orders.this, new OnListListener(), 3);
				dlg.show();
			}
		});
		txtSignature.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton b, boolean flag) {
				mApp.getDBWrapper().updateSetting(AppSettings.SETTING_ORDER_PROMPT_SIGNATURE, Boolean.toString(flag));
			}
		});
		txtPostTax.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton b, boolean flag) {
				mApp.getDBWrapper().updateSetting("orderposttax", Boolean.toString(flag));
			}
		});
		txtOrderReceipt.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton b, boolean flag) {
				mApp.getDBWrapper().updateSetting("orderPrint", Boolean.toString(flag));
			}
		});
		txtOrderCustomerReceipt.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton b, boolean flag) {
				mApp.getDBWrapper().updateSetting("orderPrintCustomer", Boolean.toString(flag));
			}
		});
		txtDisabledProducts.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton b, boolean flag) {
				mApp.getDBWrapper().updateSetting("disabledProducts", Boolean.toString(flag));
			}
		});
		txtCreditCard.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click flips the flag unless it would turn off the last enabled payment type.
				// Card on with cash, check and split off: !true || (true && true && true) = true,
				// so it stays on. Card on with cash on: false || false = false, so it turns off.
				mCreditCard = !mCreditCard || (!mCash && !mCheck && !mSplit);
				// The ToggleButton flips itself on click, so it is set again to the computed
				// value, which undoes the flip when the last type is kept on.
				txtCreditCard.setChecked(mCreditCard);
				mApp.getDBWrapper().updateSetting("orderEnableCC", Boolean.toString(mCreditCard));
			}
		});
		txtCash.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCash = !mCash || (!mCreditCard && !mCheck && !mSplit);
				txtCash.setChecked(mCash);
				mApp.getDBWrapper().updateSetting("orderEnableCash", Boolean.toString(mCash));
			}
		});
		txtCheck.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCheck = !mCheck || (!mCreditCard && !mCash && !mSplit);
				txtCheck.setChecked(mCheck);
				mApp.getDBWrapper().updateSetting("orderEnableCheck", Boolean.toString(mCheck));
			}
		});
		txtCustomer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The customer toggle is a plain flip with no minimum rule.
				mCustomer = !mCustomer;
				txtCustomer.setChecked(mCustomer);
				mApp.getDBWrapper().updateSetting("orderEnableCustomer", Boolean.toString(mCustomer));
			}
		});
		txtTaxBeforeDiscount.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				taxBeforeDiscount = !taxBeforeDiscount;
				txtTaxBeforeDiscount.setChecked(taxBeforeDiscount);
				mApp.getDBWrapper().updateSetting("taxbeforediscount", Boolean.toString(taxBeforeDiscount));
			}
		});
		txtSplit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mSplit = !mSplit || (!mCreditCard && !mCash && !mCheck);
				txtSplit.setChecked(mSplit);
				mApp.getDBWrapper().updateSetting("orderEnableSplit", Boolean.toString(mSplit));
			}
		});
		mNextOrderId.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Settings_Orders.this, SettingRate.class);
				intent.putExtra("amount", mNextOrderId.getText());
				// Type -1 is used for the three integer fields, 0 for both tip fields and 3 for
				// tax; SettingRate decides what each one means.
				intent.putExtra("type", -1);
				intent.putExtra("title", getString(R.string.label_nextInvoice));
				startActivityForResult(intent, NEXT_ORDER_ID);
			}
		});
		mOrderIncrement.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(Settings_Orders.this, SettingRate.class);
				intent.putExtra("amount", mOrderIncrement.getText());
				intent.putExtra("type", -1);
				intent.putExtra("title", getString(R.string.label_nextInvoice));
				startActivityForResult(intent, INCREMENT_NUMBER);
			}
		});
		mTerminal.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Settings_Orders.this, SettingRate.class);
				intent.putExtra("amount", mTerminal.getText());
				intent.putExtra("type", -1);
				intent.putExtra("title", getString(R.string.label_nextInvoice));
				startActivityForResult(intent, TERMINAL);
			}
		});
		mTip.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Settings_Orders.this, SettingRate.class);
				// The shown text, including its "%" suffix, is passed to the editor as amount.
				intent.putExtra("amount", mTip.getText().toString());
				intent.putExtra("type", 0);
				intent.putExtra("title", getString(R.string.label_startingTip));
				startActivityForResult(intent, TIP);
			}
		});
		mTipWarn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Settings_Orders.this, SettingRate.class);
				intent.putExtra("amount", mTipWarn.getText().toString());
				intent.putExtra("type", 0);
				intent.putExtra("title", getString(R.string.label_tip_warn));
				startActivityForResult(intent, TIPWARN);

			}
		});
		mTax.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Settings_Orders.this, SettingRate.class);
				intent.putExtra("amount", mTax.getText().toString());
				intent.putExtra("type", 3);
				intent.putExtra("title", getString(R.string.label_taxRate));
				startActivityForResult(intent, TAX);
			}
		});
		mDescription.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Product_Edit_Field returns its value under "text" rather than "amount", which
				// the DESCRIPTION case reads.
				Intent intent = new Intent(Settings_Orders.this, Product_Edit_Field.class);
				intent.putExtra("text", mDescription.getText());
				intent.putExtra("type", 0);
				intent.putExtra("title", getString(R.string.label_taxDescription));
				startActivityForResult(intent, DESCRIPTION);
			}
		});
		customFields.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Started without a result code, so nothing on this screen is refreshed when it
				// returns.
				Intent intent = new Intent(Settings_Orders.this, Custom_Fields.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Set spinner selection based on the saved tip type.
	 */
	private void setSpinner() {
		// "Both" and any unrecognized value select position 0, "%" selects 1 and "$" selects 2.
		String tipType = mApp.getDBCenter().getSetting("tiptype");
		if (tipType.equals("Both")) {
			spinTipType.setSelection(0);
		} else if (tipType.equals("$")) {
			spinTipType.setSelection(2);
		} else if (tipType.equals("%")) {
			spinTipType.setSelection(1);
		} else {
			spinTipType.setSelection(0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Canceled edits and results without data leave both the view and the database unchanged.
		if (resultCode == RESULT_OK && data != null) {
			String result = data.getStringExtra("amount");
			switch (requestCode) {
				case TIP:
					mTip.setText(result + "%");
					mApp.getDBWrapper().updateSetting("orderTip", result);
					break;
				case TAX:
					mTax.setText(result + "%");
					mApp.getDBWrapper().updateSetting("taxRate", result);
					break;
				case DESCRIPTION:
					result = data.getStringExtra("text");
					mDescription.setText(result);
					mApp.getDBWrapper().updateSetting("taxDesc", result);
					break;
				case NEXT_ORDER_ID:
					// A value that Integer.parseInt rejects (letters, empty text, or something too
					// large like "3000000000") is replaced by "2147483647". A valid value is
					// stored as typed, so "0042" stays "0042".
					try {
						Integer.parseInt(result);
					} catch (NumberFormatException e) {
						result = Integer.toString(Integer.MAX_VALUE);
					}
					mNextOrderId.setText(result);
					mApp.getDBWrapper().updateSetting("nextOrder", result);
					break;
				case INCREMENT_NUMBER:
					// Only the exact string "0" becomes "1"; every other value goes through the
					// same parse check as the next order id.
					if (result.equals("0"))
						result = "1";
					else {
						try {
							Integer.parseInt(result);
						} catch (NumberFormatException e) {
							result = Integer.toString(Integer.MAX_VALUE);
						}
					}
					mOrderIncrement.setText(result);
					mApp.getDBWrapper().updateSetting("orderIncrementNumber", result);
					break;
				case TERMINAL:
					// An unparseable value falls back to Integer.MAX_VALUE. The pattern only sets
					// a minimum width of eight digits, so "123" becomes "00000123", the fallback
					// becomes "2147483647", and "-5" becomes "-00000005".
					int number = Integer.MAX_VALUE;
					try {
						number = Integer.parseInt(result);
					} catch (NumberFormatException e) {
					}
					DecimalFormat df = new DecimalFormat("00000000");
					result = df.format(number);
					mTerminal.setText(result);
					mApp.getDBWrapper().updateSetting("orderTerminalNumber", result);
					break;
				case TIPWARN:
					mTipWarn.setText(result + "%");
					mApp.getDBWrapper().updateSetting("tipwarning", result);
					break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		log("Back Pressed");
		// While a tip adjust config is pending and the service is connected, back does not leave.
		// It pushes the config, waits, then calls itself again, which takes the else branch.
		if (mSetTipAdjustConfig && mService != null) {
			// The dialog cannot be cancelled, so the user waits until the polling thread dismisses
			// it.
			progressDialog.setMessage("Setting Tip Adjust configuration, please wait...");
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			TerminalConfig config = getTipAdjustConfig();
			mService.setTerminalConfig(config);
			log("setTerminalConfig()");
			// tipadjust is stored as true right after the config is sent, before any callback
			// arrives, so a later "Tip Adjust" pick skips the reconnect in OnListListener.
			mApp.getDBWrapper().updateSetting("tipadjust", Boolean.toString(true));
			// Polls every 500 ms and stops only when onConnected, onError or a "No Tip"/"Prompt
			// for Tip" pick clears the flag.
			new Thread() {
				public void run() {
					while (mSetTipAdjustConfig) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Dismissing the dialog and re-entering onBackPressed touch the UI, so both
					// run on the main thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
							onBackPressed();
						}
					});
				};
			}.start();
		} else {
			if (mBound) {
				if (uemHelper != null) {
					// mBound is cleared before unbinding so that onDestroy does not unbind the
					// same connection a second time.
					mBound = false;
					unbindService(uemHelper);
				}
			}
			super.onBackPressed();
		}
	}

	/**
	 * Builds the MP200 terminal config with tip adjust enabled, other options from preferences
	 */
	private TerminalConfig getTipAdjustConfig() {
		boolean enableChipNPin = Boolean.parseBoolean(mApp.getDBWrapper().getSetting("emv"));
		boolean enableDebitMsr = Boolean.parseBoolean(mApp.getDBWrapper().getSetting("debitmsr"));
		// The signature prompt is fixed to true. The chip, debit and contactless flags come from
		// the emv, debitmsr and contactless settings and are false when a setting is missing or
		// not "true".
		boolean promptForSignature = true;
		boolean enableContactless = Boolean.parseBoolean(mApp.getDBWrapper().getSetting("contactless"));
		TerminalConfig config = new TerminalConfig("MP200", enableChipNPin, enableDebitMsr,
				promptForSignature, enableContactless);
		return config;
	}

	private void log(String text) {
		Log.d(TAG, text);
	}

	@Override
	public void onStart() {
		super.onStart();
		// activityStart here and activityStop in onStop are a pair, so each visible period is
		// reported once.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		log("onStop");
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onDestroy() {
		// Unbinds only if the back path has not already done so, with the same mBound guard used
		// there.
		if (mBound && uemHelper != null) {
			mBound = false;
			unbindService(uemHelper);
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		checkPin();
	}

	private void checkPin() {
		// Re-fetches the application object if the field is not set, because checkPin runs from
		// onResume and reads settings through it.
		if (mApp == null) {
			mApp = (AppSettings) getApplication();
		}
		String autoLock = mApp.getDBWrapper().getSetting("autoLock");
		long currentTime = new Date().getTime();
		// Time since the last pause, in milliseconds. lastPause is also reset on every resume, so the
		// timer restarts even when no lock happens.
		long diff = currentTime - mApp.getLastPause();
		mApp.setLastPause(currentTime);
		// A lock happens only when a four-character pin is stored and autoLock is not "Never". For
		// example, with "5 Minute" and a last pause six minutes ago, diff = 360000 >= 300000, so
		// Pin_Activity starts and this screen finishes. An unrecognized autoLock label never
		// locks.
		if (!autoLock.equals("Never") && mApp.getDBWrapper().getSetting("pin").length() == 4) {
			if ((autoLock.equals("1 Minute") && diff >= 60000)
					|| (autoLock.equals("5 Minute") && diff >= 5 * 60000)
					|| (autoLock.equals("15 Minute") && diff >= 15 * 60000)
					|| (autoLock.equals("1 Hour") && diff >= 60 * 60000)
					| (autoLock.equals("8 Hours") && diff > 8 * 60 * 60000)) {
				Intent intent = new Intent(getApplicationContext(), Pin_Activity.class);
				startActivity(intent);
				finish();
			}
		}
	}

	@Override
	protected boolean isActivityRestricted() {
		String enableManagerPin = mApp.getDBWrapper().getSetting("enableManagerPin");
		return Boolean.parseBoolean(enableManagerPin);
	}

	/**
	 * Tip adjust is allowed for non-MP200 swipers, or for the MP200 when the
	 * canSetTipAdjust setting is enabled.
	 */
	private boolean canSetTipAdjust() {
		// The swiper name is matched case-insensitively on the substring "mp200", so a name like
		// "Talvilin MP200 Reader" counts as an MP200.
		boolean isMP200 = mApp.getSwiperName().toLowerCase().contains("mp200");
		boolean canSet = Boolean.parseBoolean(mApp.getDBWrapper().getSetting("canSetTipAdjust"));
		return (!isMP200 || canSet);
	}

	private void complain(String title, String message) {
		// The message is parsed as HTML and Linkify then makes any URLs, emails or phone numbers
		// in it tappable.
		Spanned spanned = Html.fromHtml(message);
		SpannableString ss = new SpannableString(spanned);
		Linkify.addLinks(ss, Linkify.ALL);
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle(title);
		alert.setMessage(ss);
		alert.setCanceledOnTouchOutside(false);
		alert.setButton(getString(R.string.button_okay), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alert.show();
		// The message view only exists once show() has run; setting LinkMovementMethod on it is
		// what lets the links respond to taps.
		TextView msgTxt = (TextView) alert.findViewById(android.R.id.message);
		msgTxt.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Serves both as the service connection passed to bindService and as the callback registered
	 * with MP200_Service. Only onConnected and onError change state, by clearing
	 * mSetTipAdjustConfig; every other callback only logs.
	 */
	public class UEMHelper implements mp200_Adapter_Callback {
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder binder) {
			log("onServiceConnected()");
			// The cast to LocalBinder relies on the service being bound through this app's
			// MP200_Service class.
			LocalBinder localBinder = (LocalBinder) binder;
			mService = localBinder.getService();
			mService.init(getApplicationContext());
			// init has to run before setCallback so that this helper receives events from the
			// freshly prepared service.
			mService.setCallback(this);
		}

		@Override
		public void onDeviceInfoReceived(HashMap<String, String> arg0) {
			log("onDeviceInfoReceived()");
		}

		@Override
		public void onConnected() {
			log("onConnected()");
			// Ends the wait started in onBackPressed
			mSetTipAdjustConfig = false;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only logs; mService keeps its last reference after a disconnect.
			log("onServiceDisconnected()");
		}

		@Override
		public void onDisconnected() {
			log("onDisconnected()");
		}

		@Override
		public void onGatewayInfoReceived(JSONObject arg0) {
			log("onGatewayInfoReceived()");
		}

		@Override
		public void onMerchantCapabilitiesReceived(JSONObject arg0) {
			log("onMerchantCapabilitiesReceived()");
		}

		@Override
		public void onStatusChanged(String arg0) {
			log("onStatusChanged()");
		}

		@Override
		public void onTransactionComplete(UEMTransactionResult arg0) {
			log("onTransactionComplete()");
		}

		@Override
		public void onError(UE_ERROR arg0) {
			log("onError()");
			// Ends the wait started in onBackPressed
			mSetTipAdjustConfig = false;
		}

		@Override
		public void onSeePhoneNFC(HashMap<String, String> arg0) {
			log("onSeePhoneNFC()");
		}

		@Override
		public void onPromptForPartialAuth(String arg0, HashMap<String, String> arg1) {
			log("onPromptForPartialAuth()");
		}

		@Override
		public void onReceiptReceived(String arg0) {
			log("onReceiptReceived()");
		}

		@Override
		public void onProgressBarUpdateAvailable(String arg0, String arg1, float arg2) {
			log("onProgressBarUpdateAvailable()");
		}
	}

	private void ueMiddlewareConnect() {
		// The same helper instance is kept across calls so that unbindService receives the
		// connection that was bound.
		if (uemHelper == null) {
			uemHelper = new UEMHelper();
		}
		if (!mBound) {
			// A started service stays alive after unbinding. Both branches bind with
			// BIND_AUTO_CREATE; the first also starts the service when it is not already running.
			if (!isServiceRunning(MP200_Service.class)) {
				Intent intent = new Intent(this, MP200_Service.class);
				startService(intent);
				// mBound is set before binding, so the back and destroy paths will try to unbind
				// even if the connection has not been established yet.
				mBound = true;
				bindService(intent, uemHelper, Context.BIND_AUTO_CREATE);
			} else {
				mBound = true;
				bindService(new Intent(this, MP200_Service.class), uemHelper, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Compares the fully qualified class name against each running service and returns at the
	 * first match, or false if none matches.
	 */
	public boolean isServiceRunning(Class<?> cls) {
		ActivityManager manager = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
		log("Looking for " + cls.getName());
		for (RunningServiceInfo service : services) {
			log("Service = " + service.service.getClassName());
			if (service.service.getClassName().equals(cls.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches the picked text exactly; any other text falls through the switch and changes
	 * nothing.
	 */
	private class OnListListener implements ReadyListener {
		@Override
		public void ready(String text, int index) {
			switch (text) {

				case "No Tip":
					// The label shows the localized string, while the English text from the dialog
					// is what gets stored.
					tip.setText(getString(R.string.no_tip));
					mTipWarnBar.setVisibility(View.GONE);
					mTipRow.setVisibility(View.GONE);
					mTipTypeRow.setVisibility(View.GONE);
					mApp.getDBWrapper().updateSetting("enableOrderTip", text);
					// Choosing a mode other than Tip Adjust cancels any pending config push, so
					// back leaves right away.
					mSetTipAdjustConfig = false;
					break;
				case "Prompt for Tip":
					tip.setText(getString(R.string.label_promptForTip));
					mTipWarnBar.setVisibility(View.VISIBLE);
					mTipRow.setVisibility(View.VISIBLE);
					mTipTypeRow.setVisibility(View.VISIBLE);
					mApp.getDBWrapper().updateSetting("enableOrderTip", text);
					mSetTipAdjustConfig = false;
					break;
				case "Tip Adjust":
					if (canSetTipAdjust()) {
						tip.setText(getString(R.string.label_tip_adjust));
						mTipWarnBar.setVisibility(View.GONE);
						mTipRow.setVisibility(View.GONE);
						mTipTypeRow.setVisibility(View.GONE);
						mApp.getDBWrapper().updateSetting("enableOrderTip", text);
						// Tip Adjust is also written to the enableTip setting, which the other two
						// choices leave untouched.
						mApp.getDBWrapper().updateSetting("enableTip", text);
						boolean isMP200 = mApp.getSwiperName().toLowerCase().contains("mp200");
						boolean tipadjust = Boolean.parseBoolean(mApp.getDBWrapper().getSetting("tipadjust"));
						// The service is contacted only for an MP200 that has not yet been marked
						// as configured; the actual push happens in onBackPressed.
						if (isMP200 && !tipadjust) {
							mSetTipAdjustConfig = true;
							ueMiddlewareConnect();
						}
					} else {
						// When tip adjust is not allowed, the screen and the setting fall back to
						// "Prompt for Tip", and the error dialog explains why.
						tip.setText(getString(R.string.label_promptForTip));
						mTipWarnBar.setVisibility(View.VISIBLE);
						mTipRow.setVisibility(View.VISIBLE);
						mTipTypeRow.setVisibility(View.VISIBLE);
						mApp.getDBWrapper().updateSetting("enableOrderTip", "Prompt for Tip");
						complain("No Tip Adjust Capability",
								getString(R.string.tip_adjust_error));
					}
					break;
			}

		}
	}
}
