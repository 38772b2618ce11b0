/*
 * Quick-payment settings screen: it loads stored settings into toggles, spinners and rate fields,
 * and writes each change back to the same setting key as soon as the user makes it. Rate and
 * invoice fields are edited in SettingRate, which is started for a result; the request code tells
 * onActivityResult which setting to store. Choosing Tip Adjust on an MP200 swiper that has not yet
 * received that configuration sets mSetTipAdjustConfig and binds MP200_Service through UEMHelper.
 * The next back press then sends a TerminalConfig and waits on a background thread until a service
 * callback or another tip choice clears the flag. On each resume, checkPin compares the time since
 * the last pause with the autoLock setting and may replace this screen with Pin_Activity.
 */
package com.talvilin.library;

import android.app.ActivityManager;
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
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.talvilin.library.classes.RestrictedActivity;
import com.talvilin.library.db.DBWrapper;
import com.talvilin.library.device.DeviceListDialog;
import com.talvilin.library.device.mp200.MP200_Service;
import com.talvilin.library.device.mp200.mp200_Adapter_Callback;
import com.talvilin.middleware.publicclasses.TerminalConfig;
import com.talvilin.middleware.struct.UEMTransactionResult;
import com.talvilin.middleware.struct.UE_ERROR;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Answers isActivityRestricted from the enableManagerPin setting. View references are filled once
 * in initializeUi and then shared by all the anonymous listeners below.
 */
public class QuickPay_Settings extends RestrictedActivity {

    /**
     * Request codes passed to startActivityForResult for SettingRate. onActivityResult switches on
     * them, so the four values must stay distinct.
     */
    private static final int TIP = 0;
    private static final int TAX = 1;
    private static final int INVOICE = 2;
    private static final int TIPWARN = 3;
    private AppSettings mApp;
    private TextView tip;
    private LinearLayout mTipWarnBar;
    private LinearLayout mTipTypeRow;
    private Spinner mSaleType;
    private TextView mTipWarn;
    private TextView mTip;
    private TextView mTax;
    private TextView mInvoice;
    private LinearLayout mTipRow;
    private LinearLayout mTaxRow;
    private LinearLayout mInvoiceRow;
    /**
     * Cached payment-method flags. Each click handler reads all three to keep at least one method
     * enabled, so they must stay in step with the stored enableCC, enableCash and enableCheck
     * values.
     */
    private boolean mCreditCard;
    private boolean mCash;
    private boolean mCheck;
    /**
     * Assigned only in UEMHelper.onServiceConnected. It stays null until the bind completes, and
     * while it is null onBackPressed skips sending the configuration.
     */
    private MP200_Service mService;
    /**
     * Set just before bindService is called, so onDestroy and onBackPressed unbind at most once
     * between them.
     */
    private boolean mBound = false;
    /**
     * True while a Tip Adjust config still has to reach the MP200. It is volatile because the wait
     * thread started in onBackPressed polls it, while UI handlers and service callbacks clear it.
     */
    private volatile boolean mSetTipAdjustConfig;
    private ProgressDialog progressDialog;
    /**
     * One object that is both the service connection and the middleware callback, created lazily
     * by ueMiddlewareConnect.
     */
    private UEMHelper uemHelper;

    private Spinner spinTipType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature must be requested before setContentView; its layout is applied
        // afterwards with setFeatureInt.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.settings_terminal);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.title_terminal);
        mApp = (AppSettings) getApplication();
        progressDialog = new ProgressDialog(QuickPay_Settings.this);

        // Phones are locked to portrait; on tablets the orientation is left free.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        initializeUi();
    }


    private void initializeUi() {
        TextView title;
        ToggleButton togglePrintMerchant;
        ToggleButton togglePrintCustomer;
        ToggleButton toggleTax;
        ToggleButton toggleInvoice;
        ToggleButton toggleSignature;
        ToggleButton toggleCreditCard;
        ToggleButton toggleCash;
        ToggleButton toggleCheck;
        LinearLayout sigRow;


        title = (TextView) findViewById(R.id.mytitle);
        tip = (TextView) findViewById(R.id.tip_type);
        togglePrintMerchant = (ToggleButton) findViewById(R.id.toggle_print_receipt_merchant);
        togglePrintCustomer = (ToggleButton) findViewById(R.id.toggle_print_receipt_customer);
        toggleTax = (ToggleButton) findViewById(R.id.toggle_calc_tax);
        toggleInvoice = (ToggleButton) findViewById(R.id.toggle_inc_invoice);
        toggleSignature = (ToggleButton) findViewById(R.id.toggle_signature);
        mTipWarnBar = (LinearLayout)findViewById(R.id.tip_warn_bar);
        toggleCreditCard = (ToggleButton) findViewById(R.id.toggle_credit_card);
        toggleCash = (ToggleButton) findViewById(R.id.toggle_cash);
        toggleCheck = (ToggleButton) findViewById(R.id.toggle_check);
        mTipTypeRow = (LinearLayout) findViewById(R.id.tip_type_bar);
        sigRow = (LinearLayout) findViewById(R.id.layout_signature);

        mSaleType = (Spinner) findViewById(R.id.spin_saletype);
        mTip = (TextView) findViewById(R.id.tip_rate);
        mTipWarn = (TextView) findViewById(R.id.tip_warn);
        mTax = (TextView) findViewById(R.id.tax_rate);
        mInvoice = (TextView) findViewById(R.id.next_invoice);

        mTipRow = (LinearLayout) findViewById(R.id.tip_bar);
        mTipWarn = (TextView)findViewById(R.id.tip_warn);
        mTaxRow = (LinearLayout) findViewById(R.id.tax_bar);
        mInvoiceRow = (LinearLayout) findViewById(R.id.invoice_bar);

        // Settings come back as strings. Flags go through Boolean.parseBoolean, so any value other
        // than "true" (case ignored) reads as false.
        DBWrapper db = mApp.getDBWrapper();
        String saleType = db.getSetting("saleType");
        String enableTip = db.getSetting("enableTip");
        String promptSignature = db.getSetting("promptSignature");
        String mTipR = db.getSetting("tipRate");
        String tipWarning = db.getSetting("tipwarning");
        String sale_tax = db.getSetting("calcTax");
        String sale_tax_rate = db.getSetting("saleTax");
        db.getSetting("salePrint");
        String sale_invoice = db.getSetting("incInvoice");
        String invoice_no = db.getSetting("nextInvoice");
        String qp_printMerchant = db.getSetting("qpprintmerchant");
        String qp_printCustomer = db.getSetting("qpprintcustomer");
        mCreditCard = Boolean.parseBoolean(db.getSetting("enableCC"));
        mCash = Boolean.parseBoolean(db.getSetting("enableCash"));
        mCheck = Boolean.parseBoolean(db.getSetting("enableCheck"));

        spinTipType = (Spinner) findViewById(R.id.spin_tip_type);
        // Restores the tip type position from DBCenter; the listener that writes it back is
        // attached further down.
        setSpinner();

        // Stored rates have no percent sign. It is added only for display, and onActivityResult
        // keeps the same split between display and storage.
        mTipWarn.setText(tipWarning + "%");
        title.setText(R.string.title_quickPayment);
        mTip.setText(mTipR + "%");
        mTax.setText(sale_tax_rate + "%");
        mInvoice.setText(invoice_no);

        toggleSignature.setChecked(Boolean.parseBoolean(promptSignature));
        toggleInvoice.setChecked(Boolean.parseBoolean(sale_invoice));
        toggleTax.setChecked(Boolean.parseBoolean(sale_tax));
        togglePrintMerchant.setChecked(Boolean.parseBoolean(qp_printMerchant));
        togglePrintCustomer.setChecked(Boolean.parseBoolean(qp_printCustomer));
        toggleCreditCard.setChecked(mCreditCard);
        toggleCash.setChecked(mCash);
        toggleCheck.setChecked(mCheck);

        enableTip = mApp.getDBWrapper().getSetting("enableTip");
        tip.setText(enableTip);

        // A stored Tip Adjust choice whose swiper lacks the capability is downgraded: the prompt
        // rows are shown, "Prompt for Tip" is persisted and the user is told why.
        if(enableTip.equals(getString(R.string.label_tip_adjust))
                && !canSetTipAdjust()) {
            tip.setText(getString(R.string.label_promptForTip));
            mTipWarnBar.setVisibility(View.VISIBLE);
            mTipRow.setVisibility(View.VISIBLE);
            mTipTypeRow.setVisibility(View.VISIBLE);
            mApp.getDBWrapper().updateSetting("enableTip", "Prompt for Tip");
            enableTip = "Prompt for Tip";

            complain("No Tip Adjust Capability", getString(R.string.tip_adjust_error));
        }

        // Compares with the literal stored values and sees enableTip after any fallback.
        if (enableTip.equals("No Tip") || enableTip.equals("Tip Adjust")) {
            mTipRow.setVisibility(View.GONE);
            mTipWarnBar.setVisibility(View.GONE);
            mTipTypeRow.setVisibility(View.GONE);
        }

        if (!toggleTax.isChecked()) {
            mTaxRow.setVisibility(View.GONE);

        }

        if (!toggleInvoice.isChecked()) {
            mInvoiceRow.setVisibility(View.GONE);
        }

        // getDeviceName capitalizes and joins the manufacturer and model, so manufacturer "Amazon"
        // with model "KFFOWI" yields "Amazon KFFOWI", and the signature row is hidden.
        if (getDeviceName().contains("Amazon KFFOWI")) {
            sigRow.setVisibility(View.GONE);
        }

        //Select the saved sale type in the spinner
        SpinnerAdapter x = mSaleType.getAdapter();
        // getPosition returns -1 when the stored text is not among the spinner entries (for
        // example empty), and the first entry is then selected instead.
        int value = ((ArrayAdapter)x).getPosition(saleType);

        if(value == -1)
        {
            value = 0;
        }

        mSaleType.setSelection(value);

        mSaleType
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> adapterView,
                                               View view, int position, long id) {
                        String saleType = adapterView.getItemAtPosition(
                                position).toString();
                        // Stores the entry text itself, which is the string getPosition matches
                        // against on the next start.
                        mApp.getDBWrapper().updateSetting("saleType", saleType);
                        log("setting saletype " + saleType);

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

        spinTipType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent,View view,
                                       int position, long id) {
                // Positions must follow the order of the spinner entries: 0 Both, 1 percent, 2
                // dollar. setSpinner maps the stored value back to these positions.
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
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });


        tip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The chosen option comes back through OnListListener.ready, which updates the
                // label, the tip rows and the stored enableTip.
                new DeviceListDialog(QuickPay_Settings.this,new OnListListener(),3).show();
            }
        });


        toggleSignature.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                mApp.getDBWrapper().updateSetting("promptSignature",
                        Boolean.toString(isChecked));
            }
        });

        togglePrintMerchant
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        mApp.getDBWrapper().updateSetting("qpprintmerchant",
                                Boolean.toString(isChecked));

                    }
                });

        togglePrintCustomer
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        mApp.getDBWrapper().updateSetting("qpprintcustomer",
                                Boolean.toString(isChecked));

                    }
                });


        toggleTax.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                mTaxRow.setVisibility(isChecked ? View.VISIBLE : View.GONE);

                mApp.getDBWrapper().updateSetting("calcTax",
                        Boolean.toString(isChecked));
            }
        });

        toggleInvoice
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        mInvoiceRow.setVisibility(isChecked ? View.VISIBLE
                                : View.GONE);

                        mApp.getDBWrapper().updateSetting("incInvoice",
                                Boolean.toString(isChecked));

                    }
                });

        toggleCreditCard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Turning a method off is refused when it is the only one enabled. With CC on and
                // cash and check both off, a click gives false || true = true, so CC stays on.
                // With cash also on, it gives false || false = false. The handlers for cash and
                // check below apply the same rule.
                mCreditCard = !mCreditCard || (!mCash && !mCheck) ? true
                        : false;
                toggleCreditCard.setChecked(mCreditCard);
                mApp.getDBWrapper().updateSetting("enableCC",
                        Boolean.toString(mCreditCard));

            }
        });
        toggleCash.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mCash = !mCash || (!mCreditCard && !mCheck) ? true : false;
                toggleCash.setChecked(mCash);
                mApp.getDBWrapper().updateSetting("enableCash",
                        Boolean.toString(mCash));

            }
        });
        toggleCheck.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mCheck = !mCheck || (!mCreditCard && !mCash) ? true : false;
                toggleCheck.setChecked(mCheck);
                mApp.getDBWrapper().updateSetting("enableCheck",
                        Boolean.toString(mCheck));

            }
        });

        // Each rate field opens SettingRate with its current text (percent sign included) and its
        // own request code; the edited value arrives in onActivityResult.
        mTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(QuickPay_Settings.this,
                        SettingRate.class);
                intent.putExtra("amount", mTip.getText().toString());
                intent.putExtra("type", 0);
                intent.putExtra("title", getString(R.string.label_startingTip));
                startActivityForResult(intent, TIP);
            }
        });

        mTipWarn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(QuickPay_Settings.this, SettingRate.class);
                intent.putExtra("amount", mTipWarn.getText().toString());
                intent.putExtra("type", 0);
                intent.putExtra("title", getString(R.string.label_tip_warn));
                startActivityForResult(intent, TIPWARN);
            }
        });

        mTax.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(QuickPay_Settings.this,
                        SettingRate.class);
                intent.putExtra("amount", mTax.getText().toString());
                intent.putExtra("type", 3);
                intent.putExtra("title", getString(R.string.label_taxRate));
                startActivityForResult(intent, TAX);
            }
        });

        mInvoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(QuickPay_Settings.this,
                        SettingRate.class);
                intent.putExtra("amount", mInvoice.getText());
                intent.putExtra("type", -1);
                intent.putExtra("title", getString(R.string.label_nextInvoice));
                startActivityForResult(intent, INVOICE);
            }
        });

    }

    /**
     * Maps the stored tiptype onto the listener's positions: "Both" to 0, "%" to 1, "$" to 2. For
     * example, a stored "$" selects position 2, and the listener writes "$" back if that entry is
     * chosen.
     */
    private  void setSpinner(){

        String tipType = mApp.getDBCenter().getSetting("tiptype");

        // Any unknown value also selects position 0.
        if(tipType.equals("Both")){
            spinTipType.setSelection(0);
        }else if(tipType.equals("$")){
            spinTipType.setSelection(2);
        }else if(tipType.equals("%")){
            spinTipType.setSelection(1);
        }else{
            spinTipType.setSelection(0);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled edit, or a result with no data, leaves both the display and the stored
        // setting unchanged.
        if (resultCode != RESULT_OK || intent == null) {
            return;
        }

        // SettingRate returns the edited text under the same "amount" key it was given.
        String value = intent.getStringExtra("amount");

        switch (requestCode) {

            case TIP:
                mTip.setText(value + "%");
                mApp.getDBWrapper().updateSetting("tipRate", value);
                break;
            case TAX:
                mTax.setText(value + "%");
                mApp.getDBWrapper().updateSetting("saleTax", value);
                break;
            case TIPWARN:
                mTipWarn.setText(value + "%");
                mApp.getDBWrapper().updateSetting("tipwarning", value);
                break;
            case INVOICE:
                // An empty invoice number is stored and shown as "0", so the field never becomes
                // blank.
                if(value.equals("")) {
                    value = "0";
                }
                mInvoice.setText(value);
                mApp.getDBWrapper().updateSetting("nextInvoice", value);
                break;


        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Start the analytics tracking
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        log("onStop");
        // Stop the analytics tracking
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onDestroy() {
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


    /**
     * Measures the time since the last recorded pause and resets that mark to now before any early
     * return, so every resume starts a new interval.
     */
    public void checkPin() {
        if (mApp == null) {
            mApp = (AppSettings) getApplication();
        }

        String autoLock = mApp.getDBWrapper().getSetting("autoLock");
        long now = new Date().getTime();
        long lastPause = now - mApp.getLastPause();

        mApp.setLastPause(now); // reset this timer

        // if no autolock do nothing
        if (autoLock.equals("Never")) {
            return;
        }

        // If no pin, do nothing
        if (mApp.getDBWrapper().getSetting("pin").length() != 4) {
            return;
        }

        // if not enough time has elapsed, do nothing
        if (!(autoLock.equals("1 Minute") && lastPause >= 60 * 1000
                || autoLock.equals("5 Minute") && lastPause >= 300 * 1000
                || autoLock.equals("15 Minute") && lastPause >= 900 * 1000
                || autoLock.equals("1 Hour") && lastPause >= 3600 * 1000
                || autoLock.equals("8 Hours") && lastPause > 8 * 3600 * 1000)) {
            return;
        }

        // start pin activity
        Intent intent = new Intent(getApplicationContext(), Pin_Activity.class);
        startActivity(intent);
        // finish() removes this screen from the back stack, so leaving the pin screen does not
        // return here.
        finish();
    }

    @Override
    public void onBackPressed() {
        log("Back Pressed");

        // While Tip Adjust is pending for an MP200 and the service is connected, the first back
        // press pushes the terminal config instead of leaving. The dialog cannot be cancelled, so
        // the user stays here until the wait below ends.
        if(mSetTipAdjustConfig && mService != null) {
            progressDialog.setMessage("Setting Tip Adjust configuration, please wait...");
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            // Builds the config from the stored EMV, debit and contactless flags, then hands it to
            // the bound service.
            TerminalConfig tipAdjustConfig = getTipAdjustConfig();
            mService.setTerminalConfig(tipAdjustConfig);
            log("setTerminalConfig()");

            // Remember that the Tip Adjust config has been sent to the terminal
            mApp.getDBWrapper().updateSetting("tipadjust", Boolean.toString(true));

            // Polls every 500 ms. The loop ends when UEMHelper.onConnected or onError clears the
            // flag, or when No Tip or Prompt for Tip is chosen.
            new Thread() {
                @Override
                public void run(){
                    while(mSetTipAdjustConfig) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }

                    // On the UI thread the dialog closes and onBackPressed runs again. With the
                    // flag now false it takes the else branch, unbinds and leaves the screen.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            onBackPressed();
                        }
                    });
                }
            }.start();
        }
        else {
            // Unbinds before leaving, clearing mBound first so onDestroy does not unbind a second
            // time.
            if(mBound) {
                if(uemHelper != null) {
                    mBound = false;
                    unbindService(uemHelper);
                }
            }

            super.onBackPressed();
        }
    }

    /**
     * Reads three flags from storage and builds an MP200 TerminalConfig, with a fixed true as the
     * fourth argument.
     */
    private TerminalConfig getTipAdjustConfig() {
        boolean emv_enabled = Boolean.parseBoolean(mApp.getDBWrapper().getSetting("emv"));
        boolean debit_msr = Boolean.parseBoolean(mApp.getDBWrapper().getSetting("debitmsr"));
        boolean contactless_enabled = Boolean.parseBoolean(mApp.getDBWrapper().getSetting("contactless"));

        return new TerminalConfig("MP200", emv_enabled, debit_msr, true, contactless_enabled);
    }

    /**
     * When the model already starts with the manufacturer, only the model is used, which avoids
     * repeating the brand; otherwise the two are joined with a space.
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
     * Uppercases the first letter after the start or after any whitespace. "samsung galaxy"
     * becomes "Samsung Galaxy", and "1abc" becomes "1Abc", because a non-letter that is not
     * whitespace leaves the flag set. Null or empty input is returned as is.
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

    private boolean canSetTipAdjust() {
        // Only MP200 swipers depend on the stored canSetTipAdjust setting;
        // every other swiper is assumed to support tip adjust.
        String swiperName = mApp.getSwiperName();

        // Lowercasing makes the match ignore case, so "MP200" and "Mp200" in the swiper name both
        // count as MP200.
        boolean supportsTipAdjust = !swiperName.toLowerCase().contains("mp200") ||
                Boolean.parseBoolean(mApp.getDBWrapper().getSetting("canSetTipAdjust"));

        return supportsTipAdjust;
    }

    /**
     * Shows a modal alert whose message is HTML, with every web, email, phone and map pattern
     * turned into a link. The OK button only closes the dialog.
     */
    private void complain(String title, String message) {
        Spanned spannedText = Html.fromHtml(message);

        SpannableString ss = new SpannableString(spannedText);
        Linkify.addLinks(ss, Linkify.ALL);

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        alertDialog.setTitle(title);
        alertDialog.setMessage(ss);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setButton(getString(R.string.button_okay), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // The message TextView exists only after show(), so LinkMovementMethod is attached
        // afterwards; it is what makes the linkified spans respond to taps.
        alertDialog.show();

        ((TextView)alertDialog.findViewById(android.R.id.message)).
                setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Binds to MP200_Service at most once while mBound is set. The helper is reused across calls,
     * so the same object receives the connection and the callbacks.
     */
    private void ueMiddlewareConnect() {
        if (uemHelper == null) {
            uemHelper = new UEMHelper();
        }

        if(!mBound) {
            // A service not yet running is started first, so it keeps running after this screen
            // unbinds; one that is already running is only bound.
            if(!isServiceRunning(MP200_Service.class)) {
                Intent intent = new Intent(this, MP200_Service.class);

                startService(intent);
                mBound = true;
                bindService(intent, uemHelper, Context.BIND_AUTO_CREATE);
            }
            else {
                mBound = true;
                bindService(new Intent(this, MP200_Service.class), uemHelper, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    protected boolean isActivityRestricted() {
        return Boolean.parseBoolean(mApp.getDBWrapper().getSetting("enableManagerPin"));
    }

    /**
     * Compares class names from ActivityManager.getRunningServices, logging each one, and stops at
     * the first match.
     */
    public boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);

        log("Looking for " + serviceClass.getName());
        for (ActivityManager.RunningServiceInfo service : services) {
            log("Service = " + service.service.getClassName());
            if (service.service.getClassName().equals(serviceClass.getName())) {
                return true;
            }
        }
        return false;
    }

    private void log(String string) {
        Log.d(QuickPay_Settings.class.getSimpleName(), string);
    }

    /**
     * Nearly all middleware events are only logged. onConnected and onError end the Tip Adjust
     * wait, and onServiceConnected captures the service.
     */
    public class UEMHelper implements mp200_Adapter_Callback {
        public void onProgressBarUpdateAvailable(String message, String title, float fPercent) {
            log("onProgressBarUpdateAvailable()");
        }
        public void onReceiptReceived(String receipt) {
            log("onReceiptReceived()");
        }
        public void onPromptForPartialAuth(String message, HashMap<String, String> hmTransactionInfo) {
            log("onPromptForPartialAuth()");
        }
        public void onSeePhoneNFC(HashMap<String, String> hmTransactionInfo) {
            log("onSeePhoneNFC()");
        }
        public void onError(UE_ERROR errorCode) {
            log("onError()");
            // Ends the wait started in onBackPressed
            mSetTipAdjustConfig = false;
        }
        public void onTransactionComplete(UEMTransactionResult getTransaction) {
            log("onTransactionComplete()");
        }
        public void onStatusChanged(String statusMessage) {
            log("onStatusChanged()");
        }
        public void onMerchantCapabilitiesReceived(JSONObject jsonObject) {
            log("onMerchantCapabilitiesReceived()");
        }
        public void onGatewayInfoReceived(JSONObject jsonObject) {
            log("onGatewayInfoReceived()");
        }
        public void onDisconnected() {
            log("onDisconnected()");
        }
        public void onConnected() {
            log("onConnected()");
            mSetTipAdjustConfig = false;
        }
        public void onDeviceInfoReceived(HashMap<String, String> hmDeviceInfo) {
            log("onDeviceInfoReceived()");
        }
        /**
         * Gets the service from its LocalBinder, initializes it with the application context and
         * registers this helper, so later middleware events arrive here.
         */
        public void onServiceConnected(ComponentName className, IBinder binder) {
            log("onServiceConnected()");
            mService = ((MP200_Service.LocalBinder) binder).getService();
            mService.init(getApplicationContext());
            mService.setCallback(this);
        }
        public void onServiceDisconnected(ComponentName className) {
            log("onServiceDisconnected()");
        }
    }

    private class OnListListener implements DeviceListDialog.ReadyListener {

        /**
         * Dispatches on the option text from DeviceListDialog; texts that are not handled leave
         * everything unchanged.
         */
        @Override
        public void ready(String selected, int position) {

            switch (selected){
                case "No Tip":
                    tip.setText(getString(R.string.no_tip));
                    mTipWarnBar.setVisibility(View.GONE);
                    mTipRow.setVisibility(View.GONE);
                    mTipTypeRow.setVisibility(View.GONE);

                    mApp.getDBWrapper().updateSetting(
                            "enableTip",
                            selected);
                    // Choosing a non-adjust option cancels any pending config push and also
                    // releases a wait already running in onBackPressed.
                    mSetTipAdjustConfig = false;
                    break;

                    case "Prompt for Tip":
                        tip.setText(getString(R.string.label_promptForTip));
                        mTipWarnBar.setVisibility(View.VISIBLE);
                        mTipRow.setVisibility(View.VISIBLE);
                        mTipTypeRow.setVisibility(View.VISIBLE);

                        mApp.getDBWrapper().updateSetting(
                                "enableTip",
                                selected);
                        mSetTipAdjustConfig = false;
                        break;

                case "Tip Adjust":
                    // Tip Adjust is stored in both enableTip and enableOrderTip, but only when the
                    // swiper supports it.
                    if(canSetTipAdjust()) {
                        tip.setText(getString(R.string.label_tip_adjust));
                        mTipWarnBar.setVisibility(View.GONE);
                        mTipRow.setVisibility(View.GONE);
                        mTipTypeRow.setVisibility(View.GONE);

                        mApp.getDBWrapper().updateSetting(
                                "enableTip",
                                selected);

                        mApp.getDBWrapper().updateSetting(
                                "enableOrderTip",
                                selected);

                        boolean isMp200Connected = mApp.getSwiperName().toLowerCase().contains("mp200");
                        boolean isTipAdjustSet = Boolean.parseBoolean(mApp.getDBWrapper().getSetting("tipadjust"));

                        // The config is pushed only once per MP200. The stored tipadjust flag, set
                        // in onBackPressed, suppresses a repeat, and the actual send happens on
                        // the next back press once the service is bound.
                        if(isMp200Connected && !isTipAdjustSet) {
                            mSetTipAdjustConfig = true;
                            ueMiddlewareConnect();
                        }

                    }
                    else {
                        // Without the capability, the choice falls back to Prompt for Tip, as in
                        // initializeUi, and the user is shown the reason.
                        tip.setText(getString(R.string.label_promptForTip));
                        mTipWarnBar.setVisibility(View.VISIBLE);
                        mTipRow.setVisibility(View.VISIBLE);
                        mTipTypeRow.setVisibility(View.VISIBLE);

                        mApp.getDBWrapper().updateSetting("enableTip", "Prompt for Tip");
                        complain("No Tip Adjust Capability", getString(R.string.tip_adjust_error));
                    }
                    break;

                    default:
                        break;
            }
            }

    }

}
