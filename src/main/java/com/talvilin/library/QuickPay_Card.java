/*
 * Collects the card for a payment, either typed into the form or read by a card reader, turns it
 * into a gateway transaction request and passes that request along a chain of screens. onCreate
 * loads the tax rate and wires the form. Unless the command is a post-auth, it then either builds
 * a middleware request at once for a Castles reader or opens CardScreen for a swipe. Swipe results
 * come back through onActivityResult into processSwipe, and typed entry is checked in preProcess.
 * processTransaction sends the request to ProcessScreen, while getMiddlewareInputDetails sends it
 * to CardScreen together with a flat key/value map. Results then move through TransactionResult
 * back to the caller, and checkPin may lock the app on every resume.
 */
package com.talvilin.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.analytics.tracking.android.EasyTracker;
import com.talvilin.library.db.DBWrapper;
import com.talvilin.library.classes.Base64;
import com.talvilin.library.classes.CreditCard;
import com.talvilin.library.classes.CurrencyAmount;
import com.talvilin.library.classes.GiftCard;
import com.talvilin.library.classes.PendingTransaction;
import com.talvilin.library.classes.SoapSecurityToken;
import com.talvilin.library.device.CardScreen;
import com.talvilin.library.device.DeviceWrapper;
import com.talvilin.library.enums.Payment;
import com.talvilin.library.enums.Swipers;
import com.talvilin.library.location.Locator;
import com.talvilin.library.soap.SoapAddress;
import com.talvilin.library.soap.SoapCreditCardData;
import com.talvilin.library.soap.SoapSearchParam;
import com.talvilin.library.soap.SoapSearchParamArray;
import com.talvilin.library.soap.SoapService;
import com.talvilin.library.soap.SoapTransactionDetail;
import com.talvilin.library.soap.SoapTransactionObject;
import com.talvilin.library.soap.SoapTransactionRequestObject;
import com.talvilin.library.soap.SoapTransactionResponse;
import com.talvilin.library.struct.Order;
import com.talvilin.library.struct.OrderLine;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * The many callbacks below share state: the form fields, the swipe results and mPending. Each send
 * path fills mPending before it is serialized into the next screen's intent, so a field set in one
 * path and not in another reaches the next screen with whatever value it held before.
 */
public class QuickPay_Card extends Activity {
    /**
     * Accumulates the amounts, command, card fields and mag-stripe data of the transaction being
     * built. It is sent as the "transaction" extra to ProcessScreen or CardScreen and later to
     * TransactionResult.
     */
    private PendingTransaction mPending;
    private Payment mCardType;
    private TextView mDisplayOrder, mDisplayAmount, mLabelCvv;
    private String mAmount, mTax, mDue;
    private Button mNext, mPrevious, mProcess;
    private EditText mCardNumber, mExp, mCvv, mName, mStreet, mZip;
    private ImageView mImage;
    private Order mOrder;
    /**
     * mIsValidCard and mIsValidExp come from the reader's "validcard" and "validexp" extras and
     * are checked only in swiper mode 2. mHasMagSwipe turns true when a swipe returns non-empty
     * "encryptedData". mIsEncrypted copies "isParsed", which defaults to true.
     */
    private boolean mIsValidCard, mIsValidExp, mHasMagSwipe, mIsEncrypted;
    /**
     * Swiped track text taken from the "encryptedData" extra. It is used as the mag stripe when no
     * raw bytes came with the swipe.
     */
    private String mMagSwipe;
    private AppSettings mApp;
    /**
     * Raw bytes from the swipe's "bytes" extra. When present and mIsEncrypted is set, they are
     * Base64-encoded and then url-encoded into the mag-stripe field.
     */
    private byte[] bytes;
    /**
     * True only when DeviceWrapper detects a CASTLES swiper. It decides whether onCreate and
     * preProcess take the middleware route through CardScreen.
     */
    private boolean isMiddleware;
    /**
     * The taxRate setting with every '.' removed, parsed as a long. For example, "8.250" is stored
     * as 8250, and fixPrice divides by 100000 to get back 0.0825.
     */
    private long mTaxRate;
    /**
     * Device object returned by a swipe. It is forwarded as the "deviceobject" extra on the next
     * request so the following screen can reuse it.
     */
    private Serializable deviceObject;
    /**
     * True when the swiper address setting holds anything other than "Don't Use Swiper". In that
     * case onCreate opens CardScreen for a swipe.
     */
    private boolean noSwiper;
    /**
     * Set by preProcess for a typed gift card number and by processSwipe from the reader's flag or
     * the number's prefix. It changes how the command is chosen when building requests.
     */
    private boolean isGiftCard;
    /**
     * True once the user submits from the form, either through the Process button without a swipe
     * or through Next on the last field. preProcess then sends the request straight to
     * ProcessScreen even on a middleware device.
     */
    private boolean mFromManualKey;

    /**
     * Request codes used by onActivityResult to tell apart the reader screen (SWIPE), the
     * processing screen (PROCESS) and the result screen (RESULTS).
     */
    private final static int SWIPE = 0;
    private final static int PROCESS = 1;
    private static final int RESULTS = 2;
    private static final String TAG = "QuickPay_Card";

    // Transaction types
    public final static int QUICK_CREDIT = 100;
    public final static int QUICK_PAY = 101;
    public final static int QUICK_SALE = 102;
    public final static int PAYMENT_CUSTOMER = 103;
    public final static int ORDER_REFUND = 104;

    /**
     * Runs before onCreate, so every callback sees a non-null mPending and an UNKNOWN card type
     * until a card number is recognised.
     */
    public QuickPay_Card() {
        mPending = new PendingTransaction();
        mCardType = Payment.UNKNOWN;
        mFromManualKey = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The custom title feature has to be requested before setContentView. setFeatureInt then
        // fills that title area with the title_address layout.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.quickpay_cardinfo);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.title_address);
        mApp = ((AppSettings) getApplication());

        // Phones are locked to portrait, while tablets keep rotation.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // getTaxRate reads the database through mApp, so it has to run after mApp is assigned
        // above.
        getTaxRate();

        initializeUi();

        // The launching intent must carry extras, because extras.size() and the getString calls
        // below dereference the bundle directly.
        Bundle extras = this.getIntent().getExtras();

        int numExtras = extras.size();

        DeviceWrapper deviceInst = DeviceWrapper.getInstance();

        deviceInst.setApp(mApp);

        // The detected swiper decides the route: a CASTLES reader turns on middleware mode, and
        // any other reader uses the CardScreen swipe flow.
        Swipers swiper = deviceInst.determineSwiper();

        String commandExtra = extras.getString("command");
        // A post-auth ("cc:postauth") skips both swipe routes below, so the card is entered on
        // this form.
        boolean isPostauth = commandExtra != null
                && commandExtra.equals("cc:postauth");

        if (swiper == Swipers.CASTLES) {
            isMiddleware = true;
        } else {
            isMiddleware = false;
        }
        if (!isPostauth) {
            if (isMiddleware) {
                // Builds the request and opens CardScreen with SWIPE straight away. The form
                // fields are still empty here, so the card data must come from the reader.
                getMiddlewareInputDetails(this.getIntent().getExtras());
            } else {

                noSwiper = !mApp.getSwiperAddress().equals("Don't Use Swiper");

                // CardScreen receives the original extras, and its result comes back to
                // onActivityResult under SWIPE, where processSwipe fills the form.
                if (noSwiper) {
                    Intent i = new Intent(getApplicationContext(),
                            CardScreen.class);
                    i.putExtras(getIntent().getExtras());
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivityForResult(i, SWIPE);
                }
            }
        }

    }

    /**
     * Falls back to 0 when the setting has no usable digits. For example, an empty string makes
     * parseLong throw NumberFormatException, which is caught here, so lines are later divided by
     * exactly 1.
     */
    private void getTaxRate() {
        DBWrapper db = mApp.getDBWrapper();
        String taxRateText = db.getSetting("taxRate");

        mTaxRate = 0; // Default

        try {
            // To remove the decimal
            taxRateText = taxRateText.replace(".", "");

            mTaxRate = Long.parseLong(taxRateText);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            mTaxRate = 0;
        }

    }

    /**
     * Finds every view, wires the listeners and fills the header from the extras. It also loads
     * the order, if one is named, together with its amount, tax and due values, which
     * processTransaction uses later.
     */
    private void initializeUi() {
        final Bundle extras = this.getIntent().getExtras();

        TextView title = (TextView) findViewById(R.id.mytitle);
        mDisplayOrder = (TextView) findViewById(R.id.status_left);
        mDisplayAmount = (TextView) findViewById(R.id.status_right);
        mLabelCvv = (TextView) findViewById(R.id.label_cvv);

        mImage = (ImageView) findViewById(R.id.image_cardpic);
        mProcess = (Button) findViewById(R.id.mybutton);
        mNext = (Button) findViewById(R.id.but_card_next);

        mPrevious = (Button) findViewById(R.id.but_card_prev);

        mCardNumber = (EditText) findViewById(R.id.edit_cardnum);
        mExp = (EditText) findViewById(R.id.edit_exp);
        mCvv = (EditText) findViewById(R.id.edit_cvv);

        mName = (EditText) findViewById(R.id.edit_holder);
        mStreet = (EditText) findViewById(R.id.edit_street);
        mZip = (EditText) findViewById(R.id.edit_zipcode);

        title.setText(R.string.title_cardInfo);

        mProcess.setText(R.string.button_process);

        mProcess.setVisibility(View.INVISIBLE);

        // A swiped card is re-sent through the middleware path with the launch extras as saved
        // state. Typed entry is marked as manual and goes through the preProcess checks.
        mProcess.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mHasMagSwipe) {
                    processTransactionForMiddleware(extras);
                } else {
                    mFromManualKey = true;
                    preProcess();
                }
            }
        });

        // The card type is worked out again after every edit, which keeps the logo, the CVV
        // visibility and the Process button in step with the typed number.
        mCardNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                cardNumberChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {}
        });

        // Opens the soft keyboard whenever the card number field gains focus. onWindowFocusChanged
        // relies on this to bring the keyboard back.
        mCardNumber.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mCardNumber, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });

        mExp.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                expChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {}
        });

        // Add input next/done support to zipcode
        mZip.setOnFocusChangeListener(new OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                // While the zip field has focus, the Next button shows the process artwork,
                // because pressing it there submits the form.
                if (mZip.hasFocus()) {
                    mNext.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.keyboard_process));
                } else {
                    mNext.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.keyboard_next));
                }
            }
        });

        mZip.setOnEditorActionListener(new OnEditorActionListener() {

            public boolean onEditorAction(TextView v,
                    int actionId, KeyEvent event) {

                switch (actionId) {
                    // The keyboard's Done action on the zip field validates and sends the form.
                    // Unlike the Next button, this path leaves mFromManualKey unchanged. Returning
                    // false lets the editor carry out its default handling as well.
                    case EditorInfo.IME_ACTION_DONE:
                        // CHECK CARD VALIDITY
                        preProcess();
                        break;
                }
                return false;
            }
        });

        mPrevious.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // getCurrentFocus() can be null when no view has focus. The catch below absorbs
                // the resulting exception, so the button then does nothing.
                try {
                    // Move focus to the previous field, or leave on the first one
                    if (!getCurrentFocus().equals(mCardNumber)) {
                        getCurrentFocus().focusSearch(android.view.View.FOCUS_LEFT).requestFocus();
                    } else {
                        // Pressing back from the first field leaves the screen.
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        mNext.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Move focus to the next field, or process on the last one
                try {
                    // On any field but zip, the button moves focus to the next field. On zip, it
                    // marks the entry as manual and submits it.
                    if (!getCurrentFocus().equals(mZip)) {
                        getCurrentFocus().focusSearch(android.view.View.FOCUS_RIGHT).requestFocus();
                    } else {
                        mFromManualKey = true;
                        preProcess();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        // Shows the amount passed in, prefixed with a dollar sign, for every mode.
        String prevAmount = extras.getString("amount");

        if (prevAmount != null) {
            mDisplayAmount.setText("$" + prevAmount);
        }

        String authcode = extras.getString("authcode");
        String temp = "";
        // An authcode marks a post-auth header. temp records that the header was set, so the
        // invoice number is appended only after it.
        if (authcode != null && authcode.length() > 0) {
            temp = String.format(getString(R.string.text_postAuth), authcode);
            mDisplayOrder.setText(String.format(
                    getString(R.string.text_postAuth), authcode));
        }

        String invoice = extras.getString("invoice");
        if (invoice != null && invoice.length() > 0 && temp.length() > 0) {
            mDisplayOrder.append(" - ");
            mDisplayOrder.append(String.format(
                    getString(R.string.text_invoiceNumber), invoice));
        }

        // If Authcode wasn't set, check the order stuff.
        if (mDisplayOrder.getText().length() == 0) {
            // Bundle.getInt returns 0 when "order" is missing, so without an explicit negative
            // value an order with id "0" is looked up. A failed lookup leaves mOrder null, which
            // later selects the quick-pay path.
            int orderid = extras.getInt("order");

            if (orderid >= 0) {
                mOrder = mApp.getDBWrapper().getOrder(Integer
                        .toString(orderid));
            }

            // With an order, missing amount, tax and due extras default to "0.00".
            // processTransaction later sends due minus amount as the amount still owed.
            if (mOrder != null) {
                mDisplayOrder.setText("Order #" + mOrder.getOrderId());

                mAmount = extras.getString("amount");
                if (mAmount == null) {
                    mAmount = "0.00";
                }

                mTax = extras.getString("tax");
                if (mTax == null) {
                    mTax = "0.00";
                }

                mDue = extras.getString("amountDue");
                if (mDue == null) {
                    mDue = "0.00";
                }
            }
        }

        // When the caller flags "back_pressed", the screen finishes straight away with
        // RESULT_CANCELED instead of waiting for input.
        if (this.getIntent().getExtras().getBoolean("back_pressed")) {
            Intent i = new Intent();
            setResult(RESULT_CANCELED, i);
            i.putExtras(this.getIntent().getExtras());
            finish();

        }
    }

    // Ensures that the EditText does not lose focus when the phone wakes;
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Clearing focus and then requesting it again fires the card field's focus listener,
            // which shows the soft keyboard once more.
            mCardNumber.clearFocus();
            mCardNumber.requestFocus();
        }
    }

    // Responds to changes in the exp textfield
    private void expChanged() {
        // Reacts only when exactly 4 characters have been entered. A valid expiry moves focus to
        // the CVV, or to the name field when the CVV is hidden. It shows Process only if the card
        // type is already known. A wrong length hides Process, while an invalid 4-character value
        // leaves it unchanged.
        if (mExp.getText().toString().length() == 4) {
            if (CreditCard.verifyExpiration(mExp.getText().toString())) {
                if (mCvv.isShown()) {
                    mCvv.requestFocus();
                } else {
                    mName.requestFocus();
                }
                if (mCardType != Payment.UNKNOWN) {
                    mProcess.setVisibility(View.VISIBLE);
                }
            }
        } else {
            mProcess.setVisibility(View.INVISIBLE);
        }
    }

    // Responds to changes card number textfield
    private void cardNumberChanged() {

        try {
            // The detected type is stored in mPending straight away, so it is current even before
            // any send path copies the other form fields. A NumberFormatException from the check
            // is only logged below.
            mCardType = CreditCard.verifyCard(mCardNumber.getText().toString());
            mPending.setCardType(mCardType);
            if (mCardType != Payment.UNKNOWN) {
                mImage.setImageResource(mCardType.getImageResourceId());

                // Set whether or not our cvv exists
                switch(mCardType){
                    case JCB:
                    case ENROUTE:
                    case GIFTCARD:
                        showCVV(false);
                        break;
                    default:
                        showCVV(true);
                        break;
                }

                // Once 15 or more digits match a known type, focus moves to the expiry field. With
                // 16-digit cards this happens at 15 digits and again on each later edit.
                if (mCardNumber.getText().length() >= 15) {
                    mExp.requestFocus();
                }

                // Process appears only when both the type is known and the expiry has 4
                // characters. This mirrors the check in expChanged, so the button shows whichever
                // field is finished last.
                if (mExp.getText().length() == 4) {
                    mProcess.setVisibility(View.VISIBLE);
                }
            } else {
                // An unrecognised number hides Process, shows the CVV again and restores the
                // unknown-card image.
                mProcess.setVisibility(View.INVISIBLE);
                showCVV(true);
                mImage.setImageResource(R.drawable.payment_unknown);
            }
        } catch (NumberFormatException e) {
            log(e.getMessage());
        }
    }

    /**
     * Hiding clears the CVV text, and the label's visibility always follows the field's.
     */
    private void showCVV(boolean show) {
        if (show){
            mCvv.setVisibility(View.VISIBLE);
            mLabelCvv.setVisibility(View.VISIBLE);
        } else {

            mCvv.setText("");
            mCvv.setVisibility(View.INVISIBLE);
            mLabelCvv.setVisibility(View.INVISIBLE);
        }
    }

    // Validate information before processing (NOT USING PROCESS BTN).
    private void preProcess() {
        // Swiper mode 2: the card came from the magstripe reader and must
        // have been read as valid
        if (AppSettings.swiperMode == 2) {
            // In swiper mode 2, a swipe that the reader did not mark as valid for both number and
            // expiry is not sent. The user must either swipe again or switch to manual entry.
            if (!mIsValidCard || !mIsValidExp) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.error_reswipe))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.button_retry),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            @SuppressWarnings("unused")
                                            final DialogInterface dialog,
                                            @SuppressWarnings("unused") final int id) {
                                        new Intent(getApplicationContext(),
                                                CardScreen.class).putExtras(getIntent().getExtras());
                                        // Retry rebuilds the middleware request from the launch
                                        // extras, which reopens CardScreen under SWIPE.
                                        getMiddlewareInputDetails(getIntent()
                                                .getExtras());
                                    }
                                }).setNegativeButton(getString(R.string.button_manual),
                        new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            @SuppressWarnings("unused") final DialogInterface dialog,
                                            @SuppressWarnings("unused") final int id) {
                                        // Manual entry unlocks and empties the card fields and
                                        // resets the type. It switches the static swiperMode to 1,
                                        // so later preProcess calls run the typed-card checks
                                        // instead of the swipe check.
                                        mCardNumber.setEnabled(true);
                                        mExp.setEnabled(true);
                                        mHasMagSwipe = false;
                                        mCardNumber.setText("");
                                        mExp.setText("");
                                        mName.setText("");
                                        mCardType = Payment.UNKNOWN;
                                        mImage.setImageResource(mCardType
                                                .getImageResourceId());
                                        AppSettings.swiperMode = 1;
                                        dialog.cancel();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
                return;
            }
        } else if (!mHasMagSwipe
                && CreditCard.verifyCard(mCardNumber.getText().toString()) == Payment.GIFTCARD) {
            // Only one branch of this chain runs. A typed gift card number therefore sets
            // isGiftCard and skips the expiry check. When a swipe is present, none of these
            // typed-card checks apply.
            isGiftCard = true;
        } else if (!mHasMagSwipe
                && CreditCard.verifyCard(mCardNumber.getText().toString()) == Payment.UNKNOWN) {
            complain(getString(R.string.error_invalidCcNumber));
            return;
        } else if (!mHasMagSwipe
                && !CreditCard.verifyExpiration(mExp.getText().toString())) {
            complain(getString(R.string.error_invalidExpDate));
            return;
        }

        // mPending must already hold a total amount, otherwise an error dialog appears and nothing
        // is sent.
        if (mPending.getTotalAmount() == null) {
            complain(getString(R.string.error_invalidTransactionAmount));
            return;
        }

        // Manual entry, or any non-middleware device, goes to ProcessScreen through
        // processTransaction. A middleware device with swiped data goes back through CardScreen.
        if (!isMiddleware || mFromManualKey) {
            processTransaction(null);
        } else {
            processTransactionForMiddleware(null);
        }
    }

    /**
     * Builds the full request object from the extras, mPending, the form fields and the order, if
     * any, then starts ProcessScreen under PROCESS. A non-null argument is the swipe result from
     * processSwipe and is used as the extras.
     */
    private void processTransaction(Bundle savedInstanceState) {
        Bundle extras;

        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard before the next screen opens.
        mgr.hideSoftInputFromWindow(mCardNumber.getWindowToken(), 0);

        if (savedInstanceState == null) {
            extras = this.getIntent().getExtras();
        } else {
            // The swipe data is merged with the launch extras, and launch values win on shared
            // keys. The command is then recomputed by getCommand, which returns a value only for
            // gift cards, so card commands keep the launch value.
            savedInstanceState.putAll(this.getIntent().getExtras());
            extras = savedInstanceState;
            String command = getCommand(extras);
            if (command != null) {
                savedInstanceState.putString("command", command);
            }

            if (command == "giftcard:sale") {
                savedInstanceState.putInt("transactionType", 105);
            }

            if (command == "giftcard:refund") {
                savedInstanceState.putInt("transactionType", 106);
            }
        }

        log("Device Object null? = " + (deviceObject == null));
        log("Encrypted Data ProcessTransaction() present? = "
                + (extras.getString("encryptedData") != null));

        // The location string is added to the request just before the intent is built.
        Locator locator = Locator.getInstance(mApp, this);
        String location = locator.getLocationString();

        // Quick Pay
        if (mOrder == null) {
            log("Morder = null");

            String tip = extras.getString("tip");

            String tax = extras.getString("tax");

            String amount = extras.getString("amount");
            CurrencyAmount preTotal = new CurrencyAmount(
                    extras.getString("amount"));

            mPending.setTax(tax);
            mPending.setTotalAmount(new CurrencyAmount(amount));
            mPending.setTipAmount(new CurrencyAmount(tip));
            mPending.setDescription(extras.getString("desc"));
            mPending.setInvoice(extras.getString("invoice"));
            String poNum = extras.getString("ponum");

            // The subtotal is the amount minus the tax and tip, each subtracted only when it is
            // not "0.00". For example, with amount 11.00, tax 0.80 and tip 1.00 the subtotal is
            // 9.20.
            if (!tax.equals("0.00")) {
                preTotal = preTotal.subtract(new CurrencyAmount(tax));
            }

            if (!tip.equals("0.00")) {
                preTotal = preTotal.subtract(new CurrencyAmount(tip));
            }

            mPending.setSubtotal(preTotal.toString());

            if (poNum != null) {
                mPending.setPonum(poNum);
            }
            String command = extras.getString("command");

            // Gift card auth-only shows a dialog, and show() does not block, so the steps below
            // still run. Gift card sale and refund leave mPending's command as it was. A plain
            // "refund" is sent as "cc:credit", and anything else is sent unchanged.
            if (isGiftCard && command.contains("auth")) {
                showAuthOnlyDialog();
            } else if (isGiftCard && command.contains("sale")) {
                // Gift card sales don't set a command here
            } else if (isGiftCard
                    && (command.contains("refund") || command.contains("credit"))) {
                // Gift card refunds don't set a command here
            } else if (command.equals("refund")) {
                mPending.setCommand("cc:credit");
            } else {
                mPending.setCommand(command);
            }

        } else {
            // Process Order
            log("Morder != null");

            // Set transaction details to those of purchase screen
            mPending.setTax(mTax);
            // Order path: amount and tax come from the values captured in initializeUi, the tip
            // from the extras, and the description, invoice and PO number from the order.
            mPending.setTotalAmount(new CurrencyAmount(mAmount));
            mPending.setTipAmount(new CurrencyAmount(extras.getString("tip")));

            mPending.setDescription("Order #" + mOrder.getOrderId());
            mPending.setInvoice(mOrder.getOrderId());
            mPending.setPonum(mOrder.getPoNum());

            String command = extras.getString("command");

            // Gift card orders are tagged in the extras with transactionType 105 for a sale or 106
            // for a refund or credit. Those extras are forwarded to ProcessScreen below.
            if (isGiftCard && command.contains("sale")) {
                extras.putInt("transactionType", 105);
            } else if (isGiftCard
                    && (command.contains("refund") || command.contains("credit"))) {
                extras.putInt("transactionType", 106);
            } else if (command.equals("refund")) {
                mPending.setCommand("cc:credit");
            } else {
                mPending.setCommand(command);
            }
        }
        log("mMagSwipe null? = " + (mMagSwipe == null));
        // If we swiped in the card, throw it in here
        if (mHasMagSwipe) {

            log("hasMagSwipe!");

            // Mag-stripe encoding: raw bytes with mIsEncrypted set are Base64-encoded and then
            // url-encoded, and with no bytes the stored text is used as is. Bytes that are not
            // encrypted cause the stored text to be url-encoded instead.
            if (bytes != null && mIsEncrypted) {
                log("Setting magswipe.. woosim?= " + bytes);
                mPending.setMagSwipe(SoapService.rawurlencode(Base64
                        .encodeBytes(
                                bytes)));
            } else if (bytes == null) {
                log("bytes == null!");
                mPending.setMagSwipe(mMagSwipe);
            } else if (!mIsEncrypted) {
                log("!mIsEncrypted !");

                mPending.setMagSwipe(SoapService.rawurlencode(mMagSwipe));
            } else {
                log("rawurlencoding and shit !");
                mPending.setMagSwipe(SoapService.rawurlencode(Base64
                        .encodeBytes(
                                bytes)));
            }

            log("Did we set Magswipe?");
        }

        // After a swipe, processSwipe has put a masked number in this field, so the number sent is
        // masked and the real card data travels in the mag stripe.
        mPending.setCardNumber(mCardNumber.getText().toString());
        mPending.setCardType(mCardType);
        mPending.setCardExpire(mExp.getText().toString());
        mPending.setCvv(mCvv.getText().toString());
        mPending.setCardHolder(mName.getText().toString());
        mPending.setAvsStreet(mStreet.getText().toString());
        mPending.setAvsZip(mZip.getText().toString());

        // If we're doing a postauth, we need to get the authcode.
        if (mOrder == null && mPending.getCommand().equals("cc:postauth")) {
            mPending.setAuthCode(extras.getString("authcode"));
        }

        // Setup Security Token
        DBWrapper db = mApp.getDBWrapper();
        // The gateway credentials are the sourceKey and sourcePin settings. They travel inside the
        // intent as the token.
        final SoapSecurityToken token = new SoapSecurityToken(
                db.getSetting("sourceKey"), db.getSetting("sourcePin"));

        // Setup Transaction Details
        SoapTransactionRequestObject request = new SoapTransactionRequestObject();
        request.setSoftware(mApp.getSoftware());
        request.setAccountHolder(mPending.getCardHolder());

        request.setCommand(mPending.getCommand());

        // If we're doing a postauth, we need to get the authcode.
        if (mOrder == null && mPending.getCommand().equals("cc:postauth")) {
            request.setAuthCode(mPending.getAuthCode());
        }

        // A "refnum" extra, when given, becomes the request's customer ID.
        String refNum = this.getIntent().getStringExtra("refnum");
        if (refNum != null) {
            request.setCustomerID(refNum);
        }

        SoapTransactionDetail details = new SoapTransactionDetail();

        // The discount is optional and is set only when the extra is present.
        String discount = extras.getString("discount");
        if (discount != null) {
            details.setDiscount(new CurrencyAmount(discount));
        }

        details.setAmount(mPending.getTotalAmount());

        details.setTax(new CurrencyAmount(mPending.getTax()));
        details.setTip(mPending.getTipAmount());

        details.setInvoice(mPending.getInvoice());
        details.setPONum(mPending.getPonum());

        details.setDescription(mPending.getDescription());

        details.setTerminal(db.getSetting("orderTerminalNumber"));

        if (mOrder != null) {
            details.setOrderID(mOrder.getOrderId());
            details.setComments(mOrder.getNotes());

            // The order's first 20 custom field keys and values, indexes 0 to 19, are copied into
            // the transaction detail.
            for (int i = 0; i < 20; i++) {
                details.setCustomFieldKey(i, mOrder.getCustomFieldKey(i));
                details.setCustomFieldValue(i, mOrder.getCustomFieldValue(i));
            }
        }

        request.setDetails(details);

        // Prep for card info
        SoapCreditCardData card = new SoapCreditCardData();

        card.setCardNumber(mPending.getCardNumber());
        card.setCardExpiration(mPending.getCardExpire());
        card.setCardCode(mPending.getCvv());
        card.setAvsStreet(mPending.getAvsStreet());
        card.setAvsZip(mPending.getAvsZip());
        if (mHasMagSwipe) {
            card.setMagStripe(mPending.getMagSwipe());
        }
        request.setCreditCardData(card);

        // Set the order's addresses
        if (mOrder != null) {
            // Billing address
            SoapAddress billAddress = new SoapAddress();

            billAddress.setFirstName(mOrder.getBillingFirstName());
            billAddress.setLastName(mOrder.getBillingLastName());
            billAddress.setStreet(mOrder.getBillingAddress());
            billAddress.setStreet2(mOrder.getBillingAddress2());
            billAddress.setCity(mOrder.getBillingCity());
            billAddress.setState(mOrder.getBillingState());
            billAddress.setZip(mOrder.getBillingZip());
            billAddress.setPhone(mOrder.getBillingPhone());
            billAddress.setEmail(mOrder.getEmail());
            request.setBillingAddress(billAddress);

            // Shipping address
            SoapAddress address = new SoapAddress();

            address.setFirstName(mOrder.getShippingFirstName());
            address.setLastName(mOrder.getShippingLastName());
            address.setStreet(mOrder.getShippingAddress());
            address.setStreet2(mOrder.getShippingAddress2());
            address.setCity(mOrder.getShippingCity());
            address.setState(mOrder.getShippingState());
            address.setZip(mOrder.getShippingZip());
            request.setShippingAddress(address);

            // Line items are sent as raw UMline parameters, with the SKU and name encoded
            StringBuilder lineItemString = new StringBuilder();
            List<OrderLine> lines = db.getOrderLines(mOrder.getOrderId());
            // When the orderposttax setting parses as true (case-insensitive), taxable line prices
            // are reduced by the tax rate through fixPrice before they are sent.
            boolean needsTaxAdjustment = Boolean.parseBoolean(db.getSetting("orderposttax"));

            int i = 1;
            for (OrderLine line : lines) {

                String price = line.getPrice();
                if (needsTaxAdjustment && line.isTaxable()) {
                    price = fixPrice(price);
                }

                lineItemString
                        .append(String
                                .format(Locale.US,
                                        "&UMline%1$dprodRefNum=%2$s&UMline%1$dsku=%3$s&UMline%1$dname=%4$s"
                                                + "&UMline%1$dcost=%5$s&UMline%1$dqty=%6$d&UMline%1$dtaxable=%7$s",
                                        i++,
                                        line.getProductRefNum(),
                                        line.getSku().length() > 0 ? SoapService.rawurlencode(line
                                                .getSku()) : "NOSKU",
                                        SoapService.rawurlencode(line.getName()), price,
                                        line.getQuantity(), line.isTaxable() ? "Y"
                                                : "N"));
            }

            request.setLineItemData(lineItemString.toString());
        }

        request.setLocation(location);

        // ProcessScreen receives the extras plus the token, the request, the sale type and
        // mPending. Its result comes back under PROCESS.
        Intent intent = new Intent(this, ProcessScreen.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The device object from a swipe is added to the extras before they are copied into the
        // intent, so it reaches ProcessScreen.
        if (deviceObject != null) {
            extras.putSerializable("deviceobject", deviceObject);
        }
        intent.putExtras(extras);
        intent.putExtra("token", token);
        intent.putExtra("request", request);
        intent.putExtra("saleType", mPending.getCommand());
        intent.putExtra("transaction", mPending);

        // Tells ProcessScreen whether the card was typed into the form.
        intent.putExtra("manualkey", mFromManualKey);

        if (mOrder == null) {
            intent.putExtra("option", "quickpay");
        } else {
            // Amount remaining on the order, worked out afresh on each attempt.
            intent.putExtra("due", (new CurrencyAmount(mDue)).subtract(
                    new CurrencyAmount(mAmount)).toString());
            intent.putExtra("option", "order");
        }

        startActivityForResult(intent, PROCESS);
        // Passing zeros suppresses the transition animation, matching the no-animation flag set on
        // the intent.
        overridePendingTransition(0, 0);
    }

    /**
     * The middleware route has no step of its own. It rebuilds the whole request through
     * getMiddlewareInputDetails.
     */
    private void processTransactionForMiddleware(Bundle savedInstanceState) {
        getMiddlewareInputDetails(savedInstanceState);
    }

    /**
     * Flattens the map's String values into one query-like string, in the HashMap's unspecified
     * key order. Keys containing "line" already hold "&UMline…" text and are appended raw. Every
     * other key becomes "&UM<key>=<value>" without encoding. Entries whose value is null or not a
     * String, such as empty custom fields, are dropped.
     */
    private String getRestOfTransObjects(HashMap<String, Object> hmap) {
        String out = "";
        ArrayList<String> keys = new ArrayList<String>();
        keys.addAll(hmap.keySet());

        for (String string : keys) {
            if (hmap.get(string) instanceof String) {
                if (string.contains("line")) {
                    out += hmap.get(string);
                } else {
                    out += String.format("&UM%s=%s", string, hmap.get(string));
                }
            }
        }

        return out;

    }

    /**
     * Builds the same request as processTransaction and also fills hmap with flat copies of the
     * fields. It then opens CardScreen under SWIPE with "middleware" set, so the reader side
     * receives both forms.
     */
    private void getMiddlewareInputDetails(Bundle savedInstanceState) {

        Bundle extras;

        // Flat copy of the transaction fields. It is sent as "middlewaredata" and also flattened
        // into "middlewaredatadetails".
        HashMap<String, Object> hmap = new HashMap<String, Object>();

        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(mCardNumber.getWindowToken(), 0);

        if (savedInstanceState == null) {
            extras = this.getIntent().getExtras();
        } else {
            savedInstanceState.putAll(this.getIntent().getExtras());
            extras = savedInstanceState;
            String command = getCommand(extras);
            if (command != null) {
                savedInstanceState.putString("command", command);
                hmap.put("command", command);
            }

            if (command == "giftcard:sale") {
                savedInstanceState.putInt("transactionType", 105);
            }

            if (command == "giftcard:refund") {
                savedInstanceState.putInt("transactionType", 106);
            }
        }

        log("Device Object null? = " + (deviceObject == null));
        log("Encrypted Data ProcessTransaction() present? = "
                + (extras.getString("encryptedData") != null));

        Locator locator = Locator.getInstance(mApp, this);
        String location = locator.getLocationString();

        // Quick Pay
        if (mOrder == null) {
            log("Morder = null");

            // Quick-pay values are copied raw from the extras, so missing extras become null
            // entries that getRestOfTransObjects skips.
            hmap.put("tax", extras.getString("tax"));
            hmap.put("amount", extras.getString("amount"));
            hmap.put("tip", extras.getString("tip"));
            hmap.put("description", extras.getString("desc"));
            hmap.put("invoice", extras.getString("invoice"));
            hmap.put("ponum", extras.getString("ponum"));

            mPending.setTax(extras.getString("tax"));
            mPending.setTipAmount(new CurrencyAmount(extras.getString("tip")));
            mPending.setTotalAmount(new CurrencyAmount(extras.getString("amount")));
            mPending.setDescription(extras.getString("desc"));
            mPending.setInvoice(extras.getString("invoice"));
            String poNum = extras.getString("ponum");

            // A missing PO number is stored as an empty string in both the extras and mPending.
            if (poNum != null) {
                mPending.setPonum(poNum);
            } else {
                extras.putString("ponum", "");
                mPending.setPonum("");
            }

            String command = extras.getString("command");

            if (isGiftCard && command.contains("auth")) {
                showAuthOnlyDialog();
            } else if (isGiftCard && command.contains("sale")) {
                // Gift card sales don't set a command here
            } else if (isGiftCard
                    && (command.contains("refund") || command.contains("credit"))) {
                // Gift card refunds don't set a command here
            } else if (command.equals("refund")) {
                hmap.put("command", "cc:credit");
                mPending.setCommand("cc:credit");
            } else {
                hmap.put("command", command);
                mPending.setCommand(command);
            }

        } else {
            // Process Order
            log("Morder != null");

            // Set transaction details to those of purchase screen
            hmap.put("tax", mTax);
            hmap.put("amount", mAmount);
            hmap.put("tip", extras.getString("tip"));

            mPending.setTax(mTax);
            mPending.setTipAmount(new CurrencyAmount(extras.getString("tip")));
            mPending.setTotalAmount(new CurrencyAmount(mAmount));

            mPending.setDescription("Order #" + mOrder.getOrderId());
            mPending.setInvoice(mOrder.getOrderId());
            mPending.setPonum(mOrder.getPoNum());

            hmap.put("description", "Order #" + mOrder.getOrderId());
            hmap.put("invoice", mOrder.getOrderId());
            hmap.put("ponum", mOrder.getPoNum());

            // The map keys custom1 to custom20 take the order's custom field values at indexes 0
            // to 19.
            hmap.put("custom1", mOrder.getCustomFieldValue(0));
            hmap.put("custom2", mOrder.getCustomFieldValue(1));
            hmap.put("custom3", mOrder.getCustomFieldValue(2));
            hmap.put("custom4", mOrder.getCustomFieldValue(3));
            hmap.put("custom5", mOrder.getCustomFieldValue(4));
            hmap.put("custom6", mOrder.getCustomFieldValue(5));
            hmap.put("custom7", mOrder.getCustomFieldValue(6));
            hmap.put("custom8", mOrder.getCustomFieldValue(7));
            hmap.put("custom9", mOrder.getCustomFieldValue(8));
            hmap.put("custom10", mOrder.getCustomFieldValue(9));
            hmap.put("custom11", mOrder.getCustomFieldValue(10));
            hmap.put("custom12", mOrder.getCustomFieldValue(11));
            hmap.put("custom13", mOrder.getCustomFieldValue(12));
            hmap.put("custom14", mOrder.getCustomFieldValue(13));
            hmap.put("custom15", mOrder.getCustomFieldValue(14));
            hmap.put("custom16", mOrder.getCustomFieldValue(15));
            hmap.put("custom17", mOrder.getCustomFieldValue(16));
            hmap.put("custom18", mOrder.getCustomFieldValue(17));
            hmap.put("custom19", mOrder.getCustomFieldValue(18));
            hmap.put("custom20", mOrder.getCustomFieldValue(19));

            String command = extras.getString("command");

            if (isGiftCard && command.contains("sale")) {
                extras.putInt("transactionType", 105);
            } else if (isGiftCard
                    && (command.contains("refund") || command.contains("credit"))) {
                extras.putInt("transactionType", 106);
            } else if (command.equals("refund")) {
                hmap.put("command", "cc:credit");
                mPending.setCommand("cc:credit");
            } else {
                hmap.put("command", command);
                mPending.setCommand(command);
            }
        }

        log("mMagSwipe null? = " + (mMagSwipe == null));
        // If we swiped in the card, throw it in here
        if (mHasMagSwipe) {

            log("hasMagSwipe!");
            if (bytes != null && mIsEncrypted) {
                log("Setting magswipe.. woosim?= " + bytes);
                mPending.setMagSwipe(SoapService.rawurlencode(Base64
                        .encodeBytes(
                                bytes)));
            } else if (bytes == null) {
                log("bytes == null!");
                mPending.setMagSwipe(mMagSwipe);
            } else if (!mIsEncrypted) {
                log("!mIsEncrypted !");

                mPending.setMagSwipe(SoapService.rawurlencode(mMagSwipe));
            } else {
                log("rawurlencoding and shit !");
                mPending.setMagSwipe(SoapService.rawurlencode(Base64
                        .encodeBytes(
                                bytes)));
            }

            log("Did we set Magswipe?");
        }

        // Setup Security Token
        DBWrapper db = mApp.getDBWrapper();
        final SoapSecurityToken token = new SoapSecurityToken(
                db.getSetting("sourceKey"), db.getSetting("sourcePin"));

        mPending.setCardNumber(mCardNumber.getText().toString());
        mPending.setCardType(mCardType);
        mPending.setCardExpire(mExp.getText().toString());
        mPending.setCvv(mCvv.getText().toString());
        mPending.setCardHolder(mName.getText().toString());
        mPending.setAvsStreet(mStreet.getText().toString());
        mPending.setAvsZip(mZip.getText().toString());

        // If we're doing a postauth, we need to get the authcode.
        if (mOrder == null && mPending.getCommand().equals("cc:postauth")) {
            // A post-auth outside an order puts the launch authcode into the map.
            hmap.put("authCode", extras.getString("authcode"));
        }

        // Setup Transaction Details
        hmap.put("sourceKey", db.getSetting("sourceKey"));
        hmap.put("pin", db.getSetting("sourcePin"));
        hmap.put("software", mApp.getSoftware());
        SoapTransactionRequestObject request = new SoapTransactionRequestObject();
        request.setSoftware(mApp.getSoftware());
        request.setAccountHolder(mPending.getCardHolder());

        request.setCommand(mPending.getCommand());

        // If we're doing a postauth, we need to get the authcode.
        if (mOrder == null && mPending.getCommand().equals("cc:postauth")) {
            hmap.put("authCode", mPending.getAuthCode());
        }

        String refNum = this.getIntent().getStringExtra("refnum");
        if (refNum != null) {
            // The refnum goes into both the map (as "custid") and the request.
            hmap.put("custid", refNum);
            request.setCustomerID(refNum);
        }

        SoapTransactionDetail details = new SoapTransactionDetail();

        String discount = extras.getString("discount");
        if (discount != null) {
            hmap.put("discount", discount);
            details.setDiscount(new CurrencyAmount(discount));
        }

        details.setAmount(mPending.getTotalAmount());

        details.setSubtotal(new CurrencyAmount(mPending.getSubtotal()));
        details.setTax(new CurrencyAmount(mPending.getTax()));
        details.setInvoice(mPending.getInvoice());
        details.setPONum(mPending.getPonum());

        details.setDescription(mPending.getDescription());

        details.setTerminal(db.getSetting("orderTerminalNumber"));

        if (mOrder != null) {
            details.setOrderID(mOrder.getOrderId());
            details.setComments(mOrder.getNotes());
        }

        request.setDetails(details);

        // Prep for card info
        SoapCreditCardData card = new SoapCreditCardData();

        card.setCardNumber(mPending.getCardNumber());
        card.setCardExpiration(mPending.getCardExpire());
        card.setCardCode(mPending.getCvv());
        card.setAvsStreet(mPending.getAvsStreet());
        card.setAvsZip(mPending.getAvsZip());
        if (mHasMagSwipe) {
            card.setMagStripe(mPending.getMagSwipe());
        }
        request.setCreditCardData(card);

        // Set the order's addresses
        if (mOrder != null) {
            // The order's id and notes are added, followed by the billing fields under "bill…"
            // keys and further fields under "ship…" keys.
            hmap.put("orderid", mOrder.getOrderId());
            hmap.put("notes", mOrder.getNotes());
            // Billing address
            hmap.put("billfname", mOrder.getBillingFirstName());
            hmap.put("billlname", mOrder.getBillingLastName());
            hmap.put("billstreet", mOrder.getBillingAddress());
            hmap.put("billstreet2", mOrder.getBillingAddress2());
            hmap.put("billcity", mOrder.getBillingCity());
            hmap.put("billstate", mOrder.getBillingState());
            hmap.put("billzip", mOrder.getBillingZip());
            hmap.put("billphone", mOrder.getBillingPhone());
            hmap.put("email", mOrder.getEmail());

            SoapAddress billAddress = new SoapAddress();

            billAddress.setFirstName(mOrder.getBillingFirstName());
            billAddress.setLastName(mOrder.getBillingLastName());
            billAddress.setStreet(mOrder.getBillingAddress());
            billAddress.setStreet2(mOrder.getBillingAddress2());
            billAddress.setCity(mOrder.getBillingCity());
            billAddress.setState(mOrder.getBillingState());
            billAddress.setZip(mOrder.getBillingZip());
            billAddress.setPhone(mOrder.getBillingPhone());
            billAddress.setEmail(mOrder.getEmail());
            request.setBillingAddress(billAddress);

            // Shipping address
            hmap.put("shipfname", mOrder.getBillingFirstName());
            hmap.put("shiplname", mOrder.getBillingLastName());
            hmap.put("shipstreet", mOrder.getBillingAddress());
            hmap.put("shipstreet2", mOrder.getBillingAddress2());
            hmap.put("shipcity", mOrder.getBillingCity());
            hmap.put("shipstate", mOrder.getBillingState());
            hmap.put("shipzip", mOrder.getBillingZip());
            hmap.put("shipphone", mOrder.getBillingPhone());

            SoapAddress address = new SoapAddress();

            address.setFirstName(mOrder.getShippingFirstName());
            address.setLastName(mOrder.getShippingLastName());
            address.setStreet(mOrder.getShippingAddress());
            address.setStreet2(mOrder.getShippingAddress2());
            address.setCity(mOrder.getShippingCity());
            address.setState(mOrder.getShippingState());
            address.setZip(mOrder.getShippingZip());
            request.setShippingAddress(address);
            // Line items are sent as raw UMline parameters, with the SKU and name encoded
            StringBuilder lineItemString = new StringBuilder();
            List<OrderLine> lines = db.getOrderLines(mOrder.getOrderId());
            boolean needsTaxAdjustment = Boolean.parseBoolean(db.getSetting("orderposttax"));

            int i = 1;
            for (OrderLine line : lines) {

                String price = line.getPrice();
                if (needsTaxAdjustment && line.isTaxable()) {
                    price = fixPrice(price);
                }

                lineItemString
                        .append(String
                                .format(Locale.US,
                                        "&UMline%1$dprodRefNum=%2$s&UMline%1$dsku=%3$s&UMline%1$dname=%4$s"
                                                + "&UMline%1$dcost=%5$s&UMline%1$dqty=%6$d&UMline%1$dtaxable=%7$s",
                                                i,
                                                line.getProductRefNum(),
                                                line.getSku().length() > 0 ? SoapService.rawurlencode(line
                                                        .getSku())
                                                        : "NOSKU",
                                                        SoapService.rawurlencode(line.getName()),
                                                        price,
                                                        line.getQuantity(),
                                                        line.isTaxable() ? "Y"
                                                                : "N"));
                hmap.put("line" + i, lineItemString.toString());
                i++;
            }

            request.setLineItemData(lineItemString.toString());
        }

        request.setLocation(location);
        hmap.put("location", location);

        // The launch extras go in first, then the working extras. When Intent.putExtras merges
        // them, the later values win on shared keys.
        Intent intent = new Intent(getApplicationContext(), CardScreen.class);
        intent.putExtras(getIntent().getExtras());
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if (deviceObject != null) {
            extras.putSerializable("deviceobject", deviceObject);
        }
        intent.putExtras(extras);
        intent.putExtra("token", token);
        intent.putExtra("request", request);
        intent.putExtra("saleType", mPending.getCommand());
        intent.putExtra("transaction", mPending);

        if (mOrder == null) {
            intent.putExtra("option", "quickpay");
        } else {
            // Amount remaining on the order, worked out afresh on each attempt.
            intent.putExtra("due", (new CurrencyAmount(mDue)).subtract(
                    new CurrencyAmount(mAmount)).toString());
            intent.putExtra("option", "order");
            hmap.put("key_option", "order");
        }
        // For middleware
        intent.putExtra("middleware", true);

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The map travels as a Serializable HashMap. Its flattened form is computed after every
        // entry above has been added.
        intent.putExtra("middlewaredata", hmap);
        intent.putExtra("middlewaredatadetails", getRestOfTransObjects(hmap));

        // The result comes back under SWIPE. If it carries a "soapResponse", onActivityResult
        // sends it straight on to ProcessScreen.
        startActivityForResult(intent, SWIPE);

    }

    /**
     * Removes tax from a tax-inclusive price. For example, with mTaxRate 8250 the rate is 0.0825,
     * and "10.83" divided by 1.0825 is about 10.0046, which rounds half-even to "10.00". The digit
     * count of the stored setting fixes the scale: "8.25" would give 825 and a rate of 0.00825.
     */
    private String fixPrice(String price) {

        // Get Tax rate
        float taxRate = ((float) mTaxRate) / 100000;

        BigDecimal divisor = new BigDecimal(taxRate + 1);
        BigDecimal dividend = new BigDecimal(Double.parseDouble(price));

        return dividend.divide(divisor, 2, RoundingMode.HALF_EVEN).toString();
    }

    /**
     * Offers a fresh swipe, which opens CardScreen under SWIPE with the launch extras.
     * Alternatively it offers a manual reset identical to the one in preProcess, which also sets
     * swiperMode to 1.
     */
    private void showAuthOnlyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Unable To process gift card in \"Auth Only\" mode")
                .setPositiveButton(getString(R.string.button_okay),
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    @SuppressWarnings("unused") final DialogInterface dialog,
                                    @SuppressWarnings("unused") final int id) {
                                Intent intent = new Intent(
                                        getApplicationContext(),
                                        CardScreen.class);
                                intent.putExtras(getIntent().getExtras());
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                startActivityForResult(intent, SWIPE);
                            }
                        }).setNegativeButton(getString(R.string.button_manual),
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    @SuppressWarnings("unused") final DialogInterface dialog,
                                    @SuppressWarnings("unused") final int id) {
                                mCardNumber.setEnabled(true);
                                mExp.setEnabled(true);
                                mHasMagSwipe = false;
                                mCardNumber.setText("");
                                mExp.setText("");
                                mName.setText("");
                                mCardType = Payment.UNKNOWN;
                                mImage.setImageResource(mCardType
                                        .getImageResourceId());
                                AppSettings.swiperMode = 1;
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns null unless the extras carry the gift card flag. Otherwise it takes
     * "transactionType" read as a string, falling back to "command". A "cc:credit" command (any
     * case) becomes GiftCard.COMMAND_ADD_VALUE and "cc:sale" becomes GiftCard.COMMAND_SALE, while
     * auth-only and post-auth keep their text.
     */
    private String getCommand(Bundle extras) {
        String retval = null;
        if (extras.getBoolean(AppSettings.KEY_IS_GIFTCARD)) {
            log("Command = " + extras.getInt("transactionType"));
            retval = extras.getString("transactionType");
            if (retval == null) {
                retval = extras.getString("command");
            }
            if (retval.equals(QUICK_CREDIT) || retval.equalsIgnoreCase("cc:credit")) {
                retval = GiftCard.COMMAND_ADD_VALUE;
            } else if (retval.equals(ORDER_REFUND)) {
                retval = GiftCard.COMMAND_ADD_VALUE;
            } else if (retval.equals(QUICK_PAY) || retval.equalsIgnoreCase("cc:sale")) {
                retval = GiftCard.COMMAND_SALE;
            } else if (retval.equalsIgnoreCase("cc:authonly") || retval.equalsIgnoreCase(
                    "cc:postauth")) {
                // Auth only and post auth keep their command
            }

        }
        return retval;
    }

    // Used to handle activityResults coming back
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled child screen with data leaves this screen as well: through onBackPressed
        // normally, or through finish when "gcfailed" reports a gift card failure.
        if (resultCode == Activity.RESULT_CANCELED && data != null) {
            boolean gcFailure = data.getBooleanExtra("gcfailed", false);
            if (!gcFailure) {
                onBackPressed();
                return;
            } else {
                data.getStringExtra("transaction");
                finish();
            }
        }
        if (data != null) {
            Bundle extras = data.getExtras();

            // Result code 404 comes back from the reader flow. With "manualkey" set it resets the
            // form for typing and shows the keyboard, otherwise it only hides the keyboard.
            if (resultCode == 404) {
                boolean isKeyManual = extras.getBoolean("manualkey", false);
                if (isKeyManual) {
                    log("KEY MANUAL IS TRUE");
                    mCardNumber.setEnabled(true);
                    mExp.setEnabled(true);
                    mHasMagSwipe = false;
                    mCardNumber.setText("");
                    mExp.setText("");
                    mName.setText("");
                    mCardType = Payment.UNKNOWN;
                    mImage.setImageResource(mCardType.getImageResourceId());
                    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(mCardNumber,
                            InputMethodManager.SHOW_IMPLICIT);
                } else {
                    log("Key Manual is falseeee");
                    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(mCardNumber.getWindowToken(), 0);
                }
            } else {
                switch (requestCode) {
                    case SWIPE:
                        log("Swipe");
                        if (resultCode == RESULT_OK) {
                            // A reader that already ran the transaction returns "soapResponse".
                            // Its extras go straight to ProcessScreen. Any other successful swipe
                            // fills the form through processSwipe.
                            if (extras.containsKey("soapResponse")) {
                                SoapTransactionResponse tr = (SoapTransactionResponse) extras.getSerializable("soapResponse");
                                Intent i = new Intent(this, ProcessScreen.class);
                                i.putExtras(extras);
                                startActivityForResult(i, PROCESS);
                                overridePendingTransition(0, 0);
                            } else
                                processSwipe(extras);
                        }
                        break;
                    case PROCESS:
                        log("Process");
                        if (resultCode == RESULT_OK) {
                            log("onActivityResult: process");

                            // A missing "status" counts as success. Success opens
                            // TransactionResult with the launch extras, mPending and the
                            // processing result, and that screen reports back under RESULTS.
                            boolean status = data.getBooleanExtra("status", true);

                            if (status) {
                                Intent intent = new Intent(this,
                                        TransactionResult.class);
                                // Only orders pass a customer email on to the result screen.
                                if (mOrder != null) {
                                    intent.putExtra("email", mOrder.getEmail());
                                }
                                Bundle extrz = this.getIntent().getExtras();
                                int numExtras = extrz.size();
                                intent.putExtras(extrz);
                                intent.putExtra("transaction", mPending);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION).putExtras(
                                        data.getExtras());
                                startActivityForResult(intent, RESULTS);
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        this);
                                // A failed process offers a re-swipe, which clears mHasMagSwipe
                                // and rebuilds the middleware request, or a switch to manual entry
                                // in swiper mode 1.
                                builder.setMessage(R.string.error_reswipe)
                                        .setCancelable(false)
                                        .setPositiveButton(
                                                getString(R.string.button_retry),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(
                                                            @SuppressWarnings("unused")
                                                            final DialogInterface dialog,
                                                            @SuppressWarnings("unused")
                                                            final int id) {
                                                        new Intent(
                                                                getApplicationContext(),
                                                                CardScreen.class);
                                                        mHasMagSwipe = false;
                                                        getMiddlewareInputDetails(getIntent()
                                                                .getExtras());
                                                    }
                                                })
                                        .setNegativeButton(
                                                getString(R.string.button_manual),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(
                                                            @SuppressWarnings("unused") final DialogInterface dialog,
                                                            @SuppressWarnings("unused") final int id) {
                                                        mCardNumber.setEnabled(true);
                                                        mExp.setEnabled(true);
                                                        mHasMagSwipe = false;
                                                        mCardNumber.setText("");
                                                        mExp.setText("");
                                                        mName.setText("");
                                                        mCardType = Payment.UNKNOWN;
                                                        mImage.setImageResource(mCardType
                                                                .getImageResourceId());
                                                        AppSettings.swiperMode = 1;
                                                        dialog.cancel();
                                                    }
                                                });
                                AlertDialog alert = builder.create();
                                alert.show();

                            }
                        }

                        break;
                    case RESULTS:
                        log("Results");
                        // Only a successful result is handed back to this screen's caller. In
                        // either case the screen closes without animation.
                        if (resultCode == RESULT_OK) {
                            setResult(Activity.RESULT_OK, data);
                        }
                        finish();
                        overridePendingTransition(0, 0);
                        break;
                }
            }

        } else {
            // A child screen that returns no data is treated like the back button.
            onBackPressed();
        }
    }

    /**
     * Fills the form from a reader result and, when mag-stripe data came back, sends the
     * transaction at once. Otherwise it falls back to the preProcess checks. A missing card, or an
     * error that carries a message, closes this screen.
     */
    private void processSwipe(Bundle data) {
        deviceObject = data.getSerializable("deviceobject");
        log("Device Object null here? " + (deviceObject == null));

        log("onActivityResult: swipeeee");
        log("1");
        isGiftCard = data.getBoolean(AppSettings.KEY_IS_GIFTCARD);

        if (data != null && data.getString("card") != null
                && !(data.getBoolean("hasError")
                        && data.getString("errorMessage") != null)) {
            String card = data.getString("card").toString();

            // A card string shorter than 10 characters is not shown in the form. It goes to
            // preProcess, which validates whatever the form already holds.
            if (card.length() < 10) {
                log("preprocess");
                preProcess();
            } else {

                log("length > 10");
                // Show the masked version (if for some reason it wasn't
                // masked)
                String maskedCard = "************" + card.substring(card.length() - 4);
                mCardNumber.setText(maskedCard);

                // If the card is a gift card
                log(maskedCard);
                // Numbers starting with 1976 are flagged as gift cards. The expiry, holder, type
                // and validity flags are then not copied, so those fields keep their earlier
                // values.
                if (card != null && card.length() > 4
                        && card.substring(0, 4).equals("1976")) {
                    isGiftCard = true;
                    // getCommand and ProcessScreen read the flag from the swipe's extras
                    data.putBoolean(AppSettings.KEY_IS_GIFTCARD, true);
                    log("Is gift card");
                } else {
                    log("not gift card");
                    mExp.setText(data.getString("exp"));
                    mName.setText(data.getString("holder"));

                    mCardType = (Payment) data.getSerializable("type");
                    mImage.setImageResource(mCardType.getImageResourceId());

                    mIsValidCard = data.getBoolean("validcard");
                    mIsValidExp = data.getBoolean("validexp");

                    log("TYPE = " + data.getSerializable("type"));
                    log("IS_VALID_CARD = " + data.getBoolean("validcard"));
                    log("IS_VALID_EXP = " + data.getBoolean("validexp"));
                    log("encrypted? = " + data.getBoolean("isParsed", true));

                }

                // "isParsed" defaults to true when the reader does not send it, which selects the
                // Base64 encoding of the raw bytes later on.
                mIsEncrypted = data.getBoolean("isParsed", true);

                // The keyboard is shown only when the reader reports manual entry.
                boolean isKeyManual = data.getBoolean("manualkey", false);
                if (isKeyManual) {
                    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(mCardNumber,
                            InputMethodManager.SHOW_IMPLICIT);
                } else {
                    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(mCardNumber.getWindowToken(), 0);
                }
                String swipedData = data.getString("encryptedData");
                log("Encrypted Data == null???? "
                        + (swipedData == null ? true : false));
                // Non-empty "encryptedData" marks a mag-stripe read and sends the swipe data
                // straight to processTransaction as saved state, skipping the preProcess checks.
                // Missing or empty data goes through preProcess instead.
                if (swipedData != null) {
                    if (!swipedData.equals("")) {
                        log("hasMagSwipe");
                        mHasMagSwipe = true;
                        mMagSwipe = swipedData;
                        data.putBoolean("isParsed", mIsEncrypted);
                        bytes = data.getByteArray("bytes");

                        log("Process " + bytes);
                        processTransaction(data);
                    } else {
                        preProcess();
                    }
                } else {
                    preProcess();
                }
                // The swiper is disconnected once the result has been handled, whichever path was
                // taken.
                DeviceWrapper.getInstance().disconnectSwiper();

            }
        } else {
            this.finish();
        }
    }

    /**
     * Shows a modal error whose OK button only dismisses it. Callers return right after calling
     * this, so nothing is sent.
     */
    private void complain(String message) {
        AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setTitle(R.string.title_error);
        alert.setMessage(message);
        alert.setButton(getString(R.string.button_okay),
                new DialogInterface.OnClickListener() {
                    public void onClick(
                            @SuppressWarnings("unused") DialogInterface dialog,
                            @SuppressWarnings("unused") int whichButton) {
                    }
                });
        alert.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Analytics activity tracking is started in onStart and stopped in onStop, in step with
        // the visible lifecycle.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    private void log(String msg) {
        Log.d(TAG, msg);
    }

    @Override
    protected void onResume() {
        // Each time the screen resumes it shows or hides the keyboard according to the launch
        // "manualkey" flag. It also relocks swiped card fields and runs the PIN check.
        super.onResume();
        log("onResume() called");
        Bundle data1 = this.getIntent().getExtras();
        if (data1 != null) {
            boolean isKeyManual = data1.getBoolean("manualkey", false);
            if (isKeyManual) {
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(mCardNumber,
                        InputMethodManager.SHOW_IMPLICIT);
            } else {
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(mCardNumber.getWindowToken(), 0);
            }
        }
        // Swiped number and expiry are locked so the masked values cannot be edited, and focus
        // jumps to the holder name.
        if (mHasMagSwipe) {
            mProcess.setVisibility(View.VISIBLE);
            mCardNumber.setEnabled(false);
            mExp.setEnabled(false);
            mName.requestFocus();
        }
        checkPin();
    }

    // Check if a pin is set, if so, lock the app
    private void checkPin() {
        // Guards against mApp being unset when this runs before onCreate has assigned it.
        if (mApp == null) {
            mApp = ((AppSettings) getApplication());
        }
        DBWrapper db = mApp.getDBWrapper();
        String autoLock = db.getSetting("autoLock");
        long now = new Date().getTime();
        // The time elapsed since the last recorded pause. The stamp is reset to now before the
        // decision, so every resume restarts the timer.
        long diff = now - mApp.getLastPause();

        mApp.setLastPause(now);
        // The app locks only when autoLock names one of the listed periods, the pin setting has
        // exactly 4 characters and enough time has passed. For example, "5 Minute" with 360000 ms
        // elapsed meets 360000 >= 300000. "8 Hours" uses a strict comparison, and any other
        // autoLock text never locks.
        if (autoLock.equals("Never")
                || db.getSetting("pin").length() != 4
                || !((autoLock
                        .equals("1 Minute") && diff >= (1000 * 60))
                        || (autoLock
                                .equals("5 Minute") && diff >= (1000 * 60 * 5))
                        || (autoLock
                                .equals("15 Minute") && diff >= (1000 * 60 * 15))
                        || (autoLock
                                .equals("1 Hour") && diff >= (1000 * 60 * 60)) || (autoLock
                        .equals("8 Hours") && diff > (1000 * 60 * 60 * 8)))) {
            return;
        }

        // The PIN screen replaces this one, because this screen finishes after starting it.
        Intent intent = new Intent(getApplicationContext(), Pin_Activity.class);

        startActivity(intent);
        finish();
    }

    // Asynchronous task that fetches recent transactions
    private class GetTransactionsTask extends
            AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(String... args) {

            // args[0] must be a numeric string, because it is parsed as a long and compared with
            // each fetched transaction's reference number.
            List<SoapTransactionObject> tObjects = getTransactions();

            for (SoapTransactionObject transaction : tObjects) {
                if (Long.parseLong(args[0]) == transaction.getResponse().getRefNum()) {

                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }

        /**
         * Helper method to access our web service and retrieve transactions.
         *
         * @return
         */
        private List<SoapTransactionObject> getTransactions() {
            // Fetches up to 300 transactions created after the start date, using the same key and
            // pin settings as the payment token. It returns null if the service call throws.
            DBWrapper db = mApp.getDBWrapper();
            SoapSecurityToken token = new SoapSecurityToken(
                    db.getSetting("sourceKey"), db.getSetting("sourcePin"));

            // Build the search param to only retrieve results created after
            // one day ago
            SoapSearchParamArray params = new SoapSearchParamArray();

            // A single search condition: the "created" field greater than the formatted start
            // date.
            SoapSearchParam[] searchParams = new SoapSearchParam[1];

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Start date is 24 hours in the past
            String startDate = sdf.format(SoapService.getDateFromToday(-1,
                    true));
            searchParams[0] = SoapSearchParam.searchParamWithField("created",
                    "gt", startDate);

            params.setParams(searchParams);

            Hashtable<String, Object> args = new Hashtable<String, Object>();
            args.put("token", token);
            args.put("search", params);

            // If (all) the search parameters should be matched, or if only
            // one needs to match.
            args.put("matchall", "true");

            args.put("start", 0);
            args.put("limit", 300);

            args.put("sort", "transid");
            // Hashtable.put replaces the earlier "sort" value, so the search is sorted by "created
            // desc".
            args.put("sort", "created desc");

            try {
                SoapService service = new SoapService(mApp);

                List<SoapTransactionObject> transactions = service.searchTransactions(args).getTransactions();

                // Remove pending transactions
                int size = transactions.size();

                for (int i = 0; i < size; i++) {
                    // A reference number of 0 marks a pending transaction, and those are removed
                    // from the list in place.
                    if (transactions.get(i).getResponse().getRefNum() == 0) {

                        // Remove the transaction, decrement the size var.
                        // This means if i == 0, it must now be -1. When it
                        // is incremented at the top of the loop,
                        // it will be 0.
                        transactions.remove(i);
                        size--;
                        i--;
                    }
                }

                return transactions;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached only when the service call throws, and the exception is printed first.
            return null;
        }
    }

}
