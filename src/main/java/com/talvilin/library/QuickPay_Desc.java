/*
 * Collects a payment's description, invoice and PO number, then forwards them with the amount to
 * the next payment step. onCreate reads the command and transactionType extras, plus the
 * serialized Transaction for any type other than 101, and initializeUi fills the fields and wires
 * the buttons. Pay, or Next on the last field, opens Prompt_For_Tip for card sales when the tip
 * setting asks for it, and otherwise calls payClicked directly. The tip result re-enters
 * payClicked through onActivityResult with mTip set. payClicked sends type 101 to a tender screen
 * chosen from the merchant settings, and every other type to QuickPay_SavedCard with the updated
 * Transaction.
 */
package com.talvilin.library;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.talvilin.library.db.DBWrapper;
import com.talvilin.library.struct.Transaction;

import java.util.Date;
import java.util.HashMap;

public class QuickPay_Desc extends Activity {

    /******************************Fields******************************/
    private EditText mDescription;
    /**
     * Prefilled from the nextInvoice setting only when incInvoice is enabled; otherwise it starts
     * empty.
     */
    private EditText mInvoice;
    private EditText mPoNum;
    /**
     * Drives three choices: "cc:sale" allows the tip prompt, "refund" relabels the pay button, and
     * "cc:postauth" can route type 101 straight to QuickPay_Card.
     */
    private String mCommand;
    /**
     * Loaded only when transactionType is not 101 and stays null otherwise, so every read of it
     * sits behind a type check.
     */
    private Transaction mTransaction;
    private int mTransactionType;
    private AppSettings mApp;
    /**
     * Set when a result arrives with a request code this screen did not issue; onResume then puts
     * focus on the PO field instead of the description.
     */
    private boolean mHasBackedHere;
    private boolean mIsSale;

    private Tracker mTracker;

    /**
     * Kept distinct from REQUEST_CODE (0) so onActivityResult can tell a tip result from a payment
     * result.
     */
    private final int PROMPT_FOR_TIP = 1;
    /**
     * Stays "0.00" unless the tip screen returns a value; it is sent on both payClicked routes.
     */
    private String mTip = "0.00";

    private static final int REQUEST_CODE = 0;


    /********************************Activity Life Cycle*******************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.quickpay_desc);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_address);
        mApp = (AppSettings)getApplication();

        // If fetching the tracker throws IllegalStateException, the tracker is started for this
        // activity and fetched again.
        try {
            mTracker = EasyTracker.getInstance(this);
        }
        catch(IllegalStateException e)
        {
            EasyTracker.getInstance(this).activityStart(this);
            mTracker = EasyTracker.getInstance(this);
        }

        if (getResources().getBoolean(R.bool.isTablet) == false) {
            //phones are kept in portrait
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The launching intent must carry extras; the command and type are read from them before
        // any UI setup.
        Bundle extras = getIntent().getExtras();
        mCommand = extras.getString("command");
        mTransactionType = extras.getInt("transactionType");

        if(mTransactionType != 101){
            mTransaction = (Transaction)getIntent().getSerializableExtra("transaction");
        }

        // Runs last because it reads mCommand and mTransaction.
        initializeUi();
    }

    private void initializeUi(){
        TextView title = (TextView)findViewById(R.id.mytitle);
        Button btnPay = (Button)findViewById(R.id.mybutton);
        Button btnPrev = (Button)findViewById(R.id.but_desc_prev);
        Button btnNext = (Button)findViewById(R.id.but_desc_next);
        TextView totalAmount = (TextView)findViewById(R.id.status_right);
        TextView authCodeTxt = (TextView)findViewById(R.id.status_left);
        mDescription = (EditText)findViewById(R.id.edit_desc);
        mInvoice = (EditText)findViewById(R.id.edit_invoice);
        mPoNum = (EditText)findViewById(R.id.edit_ponum);

        //get the extras from the intent and display any values
        Bundle extras = getIntent().getExtras();
        // Present only when a prior authorization code was passed in; when it is non-empty it is
        // shown in the left status text.
        String authcode = extras.getString("authcode");

        title.setText(R.string.title_description);

        // Exact match only, so "cc:postauth" or "refund" never trigger the tip prompt.
        mIsSale = mCommand.equals("cc:sale");

        if (mCommand.equals("refund") || mTransactionType == 100 || mTransactionType == 104)
        {
            btnPay.setText(getString(R.string.button_refund));
        }
        else
        {
            btnPay.setText(getString(R.string.button_pay));
        }

        totalAmount.setText("$" + extras.getString("amount"));

        if (authcode != null && authcode.length() > 0)
        {
            authCodeTxt.setText(String.format(getString(R.string.text_postAuth), authcode));
        }

        // parseBoolean is true only for "true" in any case; any other value, including null,
        // leaves the invoice blank.
        boolean incInvoice = Boolean.parseBoolean(mApp.getDBWrapper().getSetting("incInvoice"));
        String nextInvoice = "";
        if (incInvoice)
        {
            nextInvoice = mApp.getDBWrapper().getSetting("nextInvoice");
        }
        mInvoice.setText(nextInvoice);

        if (mTransactionType != 101)
        {
            mDescription.setText(mTransaction.getDescription());
        }

        btnPay.setVisibility(View.VISIBLE);
        btnPay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mTracker.send(MapBuilder.createEvent("payment description", "button press", "pay now", null).build());
                // Example: enableTip "Prompt for Tip" with command "cc:sale" opens the tip screen;
                // any other combination pays the original amount at once.
                boolean promptForTip = mApp.getDBWrapper().getSetting("enableTip").equals("Prompt for Tip");
                String amount = getIntent().getStringExtra("amount");
                if (promptForTip && mIsSale){
                    Intent tipsScreen = new Intent(QuickPay_Desc.this, Prompt_For_Tip.class);
                    tipsScreen.putExtra("amount", amount);
                    startActivityForResult(tipsScreen, PROMPT_FOR_TIP);
                }
                else{
                    payClicked(amount);
                }
            }
        });

        // IME Next on the PO field behaves like the Next button; returning false leaves the
        // keyboard's default handling in place.
        mPoNum.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    nextClicked();
                }
                return false;
            }
        });

        btnPrev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                mTracker.send(MapBuilder.createEvent("payment description", "button press", "back", null).build());
                backClicked();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mTracker.send(MapBuilder.createEvent("payment description", "button press", "next", null).build());
                nextClicked();
            }
        });

    }

    /**
     * nextClicked - move focus to the next field, or continue to payment from the last field
     */
    private void nextClicked() {
        try {
            // Off the PO field, focus moves to the field on the right with the cursor at the end
            // of its text; on the PO field, Next acts like the pay button.
            if (!getCurrentFocus().equals(mPoNum)){  //Make this go to the next tab
                EditText mMove = (EditText) getCurrentFocus().focusSearch(View.FOCUS_RIGHT);
                mMove.requestFocus();
                mMove.setSelection(mMove.getText().length());
            } else {


                // Same tip decision as the pay button, so reaching the end by keyboard gives the
                // same flow.
                boolean promptForTip = mApp.getDBWrapper().getSetting("enableTip").equals("Prompt for Tip");
                String amount = getIntent().getStringExtra("amount");
                if (promptForTip && mIsSale){
                    Intent tipsScreen = new Intent(QuickPay_Desc.this, Prompt_For_Tip.class);
                    tipsScreen.putExtra("amount", amount);
                    startActivityForResult(tipsScreen, PROMPT_FOR_TIP);
                }
                else{
                    payClicked(amount);
                }
            }
        } catch (Exception e) {
            // Any failure, such as no focused view or a neighbour that is not an EditText, is only
            // printed, so the press does nothing.
            e.printStackTrace();
        }
    }

    /**
     * backClicked - move focus to the previous field, or close the screen from the first field
     */
    private void backClicked() {
        try {
            // From the description field, the first one, Back closes the screen; from any other
            // field it moves focus one field left.
            if (!getCurrentFocus().equals(mDescription)) {
                View mMove = getCurrentFocus().focusSearch(View.FOCUS_LEFT);
                mMove.requestFocus();
            } else {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * payClicked - go to the payment screen, or to the saved card screen for an existing transaction
     */
    private void payClicked(String amount){
        // Type 101 reuses this screen's own intent, so every incoming extra travels on to the next
        // screen.
        if (mTransactionType == 101){
            DBWrapper db = mApp.getDBWrapper();
            boolean MERCHANT_CARD = Boolean.parseBoolean(db.getSetting("enableCC"));
            boolean MERCHANT_CASH = Boolean.parseBoolean(db.getSetting("enableCash"));
            boolean MERCHANT_CHECK = Boolean.parseBoolean(db.getSetting("enableCheck"));

            Intent intent = getIntent();
            // Payment_Options is the default; a single enabled tender skips it. Example: enableCC
            // "true" with cash and check off goes to QuickPay_Card. Single-tender checks win over
            // the postauth check, so cash-only plus "cc:postauth" still goes to Cash_Activity.
            intent.setClass(QuickPay_Desc.this, Payment_Options.class);
            if(MERCHANT_CARD && !MERCHANT_CASH && !MERCHANT_CHECK){
                intent.setClass(QuickPay_Desc.this, QuickPay_Card.class);
            }else if(MERCHANT_CASH && !MERCHANT_CARD && !MERCHANT_CHECK){
                intent.setClass(this, Cash_Activity.class);
            }else if(MERCHANT_CHECK && !MERCHANT_CASH && !MERCHANT_CARD){
                intent.setClass(this, Check_Activity.class);
            }else if("cc:postauth".equals(mCommand)){
                intent.setClass(this, QuickPay_Card.class);
            }

            // The middleware map gets the invoice as currently typed, since the user may have
            // edited the prefilled value.
            HashMap<String, String> middleWareData = (HashMap<String, String>) getIntent().getExtras().get("middlewaredata");
            if(middleWareData != null){
                middleWareData.put("invoice", mInvoice.getText().toString()); //grabbing last updated invoice
                intent.putExtra("middlewaredata", middleWareData);
            }

            intent.putExtra("desc", mDescription.getText().toString());
            intent.putExtra("invoice", mInvoice.getText().toString());
            intent.putExtra("ponum", mPoNum.getText().toString());
            intent.putExtra("amount", amount);
            intent.putExtra("tip", mTip);
            // Started for a result so a successful payment can be relayed back through
            // onActivityResult.
            startActivityForResult(intent, REQUEST_CODE);
        }
        else{
            // Other types copy the entered values and the tax extra into the Transaction and hand
            // it to the saved-card screen.
            Bundle extras = getIntent().getExtras();
            mTransaction.setAmount(amount);
            mTransaction.setTax(extras.getString("tax"));

            mTransaction.setTip(mTip);
            mTransaction.setDescription(mDescription.getText().toString());
            mTransaction.setInvoice(mInvoice.getText().toString());
            mTransaction.setPoNum(mPoNum.getText().toString());

            Intent intent = new Intent(this, QuickPay_SavedCard.class);
            intent.putExtras(extras);
            intent.putExtra("transaction", mTransaction);
            intent.putExtra("transactionType", mTransactionType);
            // Not started for a result, so this screen stays below the saved-card screen and never
            // receives its outcome.
            startActivity(intent);
        }
    }



    /* Request 0 returns from the payment screen; request 1 returns from the tip prompt
    with the amount and tip to pay with. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)      {
        // Only a RESULT_OK payment is relayed and closes this screen; a cancelled payment leaves
        // it open for edits.
        if(requestCode == REQUEST_CODE){
            if(resultCode == RESULT_OK){
                setResult(RESULT_OK,data);
                finish();
            }
        }else if (requestCode == PROMPT_FOR_TIP){
            if(resultCode == RESULT_OK){
                String amount = data.getStringExtra("amount");
                mTip= data.getStringExtra("tip");
                // The tip screen's amount may carry a currency sign, which is stripped; for
                // example "$12.50" becomes "12.50" before payClicked.
                payClicked(amount.replace("$", ""));
            }
        } else {
            mHasBackedHere = true;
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
        // Runs before focus is restored, because the lock check may finish this screen.
        checkPin();
        if(!mHasBackedHere) {
            mDescription.requestFocus();
            mDescription.setSelection(mDescription.getText().toString().length());
        } else {
            mPoNum.requestFocus();
        }
    }

    private void checkPin(){
        if(mApp == null){
            mApp = ((AppSettings)getApplication());
        }
        String autoLock = mApp.getDBWrapper().getSetting("autoLock");
        // The gap is measured from the last recorded pause, and lastPause is reset to now on every
        // call, so the next check measures from this resume.
        long now = new Date().getTime();
        long then = mApp.getLastPause();
        long difference = now - then;
        mApp.setLastPause(now);
        // Locking applies only when autoLock is not "Never" and the stored pin is exactly four
        // characters long.
        if(!autoLock.equals("Never") && mApp.getDBWrapper().getSetting("pin").length() == 4){
            // Example: "5 Minute" with a 360000 ms gap locks because 360000 >= 300000; "8 Hours"
            // needs strictly more than 28800000 ms, and any unlisted autoLock value never locks.
            if((autoLock.equals("1 Minute") && difference >= 60000) ||
                    (autoLock.equals("5 Minute") && difference >= 300000) ||
                    (autoLock.equals("15 Minute") && difference >= 900000) ||
                    (autoLock.equals("1 Hour") && difference >= 3600000) ||
                    (autoLock.equals("8 Hours") && difference > 28800000)) {
                // Opens Pin_Activity and finishes this screen, so the user does not land back here
                // after entering the pin.
                Intent intentPin = new Intent(getApplicationContext(), Pin_Activity.class);
                startActivity(intentPin);
                finish();
            }
        }
    }
}
