/*
 * Shows the outcome of a card or gift-card payment, whose serialized response and request data
 * arrive in the intent extras. onCreate binds the views and reads the flags, then
 * processTransaction chooses the approved or declined layout. For an approved result it advances
 * the invoice counter, adds the amount to the daily summary, and saves a Transaction and, for
 * orders, an OrderPayment. checkIfNeedsSignature then either opens Signature_Activity or starts
 * the automatic printing of receipts. A returned signature is sent to SoapService by
 * CaptureSignatureTask as a capture or adjust request, and the Done button decides whether to
 * finish back to the caller or return to TabAct.
 */
package com.talvilin.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.talvilin.library.classes.CurrencyAmount;
import com.talvilin.library.classes.MyCustomDialog;
import com.talvilin.library.classes.PendingTransaction;
import com.talvilin.library.classes.Receipt;
import com.talvilin.library.classes.SoapSecurityToken;
import com.talvilin.library.db.DBWrapper;
import com.talvilin.library.device.BixolonHelper;
import com.talvilin.library.device.DeviceWrapper;
import com.talvilin.library.device.Printer;
import com.talvilin.library.device.WoosimHelper;
import com.talvilin.library.enums.Printers;
import com.talvilin.library.rest.RestResponseInterface;
import com.talvilin.library.rest.RestService;
import com.talvilin.library.soap.SoapCreditCardData;
import com.talvilin.library.soap.SoapCustomerTransactionRequest;
import com.talvilin.library.soap.SoapService;
import com.talvilin.library.soap.SoapTransactionDetail;
import com.talvilin.library.soap.SoapTransactionRequestObject;
import com.talvilin.library.soap.SoapTransactionResponse;
import com.talvilin.library.struct.Customer;
import com.talvilin.library.struct.Order;
import com.talvilin.library.struct.OrderPayment;
import com.talvilin.library.struct.Summary;
import com.talvilin.library.struct.Transaction;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Almost all input comes from the starting intent's extras, which several methods read again
 * through getIntent().getExtras() rather than from a copy. Keys include response, transaction,
 * saleType, option, transactionType, amountDue, due, request, token and receipt.
 */
public class TransactionResult extends Activity {
    private static final String TAG = "TransactionResult";
    private TextView mTitle;
    private TextView mResponseError;
    private Button mAction;
    /**
     * Set only by processTransaction. It decides whether mAction sends an email or retries, and
     * what the Done button returns for orders.
     */
    private boolean mIsSuccessful;
    private TextView mRefNum;
    private TextView mAuthCode;
    private TextView mAddressVerify;
    private TextView mLabelRef;
    private TextView mLabelAuthCode;
    private TextView mLabelAddressVerify;
    private TextView mCardCode;
    private TextView mLabelCardCode;
    private TableLayout mTable;
    private Button mSign;
    private Button mDone;
    private Button mPrint;
    private Button mViewReceipt;
    private ImageView mImage;
    private AppSettings mApp;
    private DeviceWrapper dWrapper;
    private BixolonHelper mBixolonHelper;

    private WebView webView;
    private String mInvoiceNumber;
    private String mCustEmail;

    /**
     * Built in processTransaction only when the response has a nonzero refNum, so it stays null
     * for results without a reference number. checkIfNeedsSignature, captureSignature and
     * onActivityResult all read it.
     */
    private Transaction mTransaction;
    /**
     * Request-side data from the "transaction" extra, which may be absent. Methods that use it for
     * amounts either check for null or assume it was supplied.
     */
    private PendingTransaction mPending;
    /**
     * The gateway reply from the "response" extra. A result code of "A" is the only value the code
     * treats as approved.
     */
    private SoapTransactionResponse mResponse;

    /**
     * Read from the "middleware" extra. It hides the address verification row and changes when a
     * signature is prompted.
     */
    private boolean isMiddleware;
    /**
     * When true, even an approved result is shown as cancelled in the declined layout.
     */
    private boolean isVoidRelease;
    private boolean mSignatureRequired;
    /**
     * When true, receipts are printed as a bitmap drawn from the receipt WebView instead of
     * through askPrintReceipt or printMerchantReceipt.
     */
    private boolean posReceipt = false;
    /**
     * Filled from settings by checkReceiptAutoPrint; the POS printing timers read it afterwards.
     */
    private boolean p_merchant = false;
    private boolean p_customer = false;
    private boolean mIsSyncing = false;
    private boolean haveCustEmail = false;
    protected boolean printClicked = false;
    private boolean dialogShown = false;
    private boolean hasError = false;
    private boolean printerConnected;
    private boolean mHasPrintCustomer;

    /**
     * Shown instead of the gateway error when the "hasError" extra is true, after
     * cleanUpErrorMessage trims it.
     */
    private String mErrorMessage = "";
    /**
     * Receipt HTML from the "receipt" extra. It is loaded into webView and passed on to
     * ReceiptWebView.
     */
    private String mReceipt;

    private Receipt gReceipt;

    private Customer mCustomer;
    private static final int REPROCESS = 0;
    /**
     * Request code that onActivityResult checks before treating the returned data as a signature
     * bitmap.
     */
    private static final int SIGNATURE = 1;
    private static final int QUICKPAY = 3;
    private String mSaleType;
    private String mOrder;
    private Order mOrderCopy;
    private OrderPayment mOrderPayment;

    /**
     * Non-cancelable progress dialogs. The print one is dismissed after the POS bitmap prints, and
     * the email one by RestResponseHelper.
     */
    private ProgressDialog printingPosReceipt;
    private ProgressDialog emailingReceipt;

    // Encoding table for Base64
    private static final String encodingTable = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    private WoosimHelper mWoosimHelper;
    private BixolonHelper bixHelper;
    private Activity parent;

    /**
     * Created in initPrinter. The print button, the auto-print methods, the Done button and finish
     * all use it.
     */
    private Printer printController;
    private Printers printer;

    private Tracker mTracker;
    private Bitmap bmp;
    /**
     * PNG bytes of the last signature, kept so the retry button of the capture-failed dialog can
     * send them again.
     */
    private byte[] global_signature_for_retry;

    // Handler and Timers
    private CountDownTimer drawWebViewOnBitmap = new CountDownTimer(500, 500) {

        @Override
        public void onTick(long millisUntilFinished) {
        }

        // Runs once, 500 ms after start, and prints the bitmap already stored in bmp. On the
        // automatic path it prints, dismisses the progress dialog and calls checkIfNeedsSignature
        // again; otherwise it asks the user first.
        @Override
        public void onFinish() {
            if (p_customer || p_merchant) {
                if (fromPrintButton) {
                    printController.askPrintPosReceipt(bmp);
                } else {
                    printController.printPosReceipt(bmp);
                    printingPosReceipt.dismiss();
                    checkIfNeedsSignature(getIntent().getExtras());
                }
            } else {
                printController.askPrintPosReceipt(bmp);
            }
        }
    };
    /**
     * Handles messages whose what value is 8 by showing an email success or failure dialog from
     * the "receiptEmailed" flag. Other message values are ignored.
     */
    private Handler mHand = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 8) {
                AlertDialog d;

                Bundle data = msg.getData();
                // A message without this key reads as false and shows the failure dialog.
                boolean receiptEmailed = data.getBoolean("receiptEmailed");
                if (!receiptEmailed) {
                    d = (new AlertDialog.Builder(TransactionResult.this)).create();
                    d.setTitle(getString(R.string.title_emailFail));
                    d.setMessage(getString(R.string.error_emailReceipt));
                    d.setButton(getString(R.string.button_okay), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                } else {
                    d = (new AlertDialog.Builder(TransactionResult.this)).create();
                    d.setTitle(getString(R.string.title_emailSent));
                    d.setMessage(getString(R.string.text_emailSent));
                    d.setButton(getString(R.string.button_okay), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                }
                // show() throws BadTokenException when the activity window is no longer valid, for
                // example after the activity has finished. The exception is caught so a late
                // message does not crash the app.
                try {
                    d.show();
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 21 and later this lets a WebView draw its whole document instead of just the
        // visible part, which getBitmapFromWebView relies on. It must run before any WebView is
        // created, so it comes before setContentView.
        if (Build.VERSION.SDK_INT >= 21) {
            WebView.enableSlowWholeDocumentDraw();
        }
        // A window feature must be requested before setContentView, and the custom title layout
        // can only be set after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.result);

        getWindow().setFeatureInt(
                Window.FEATURE_CUSTOM_TITLE, R.layout.title_terminal);

        parent = this;

        mApp = (AppSettings) getApplication();
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        // Phones are locked to portrait; tablets keep whatever orientation the system gives.
        if (!isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // If getInstance throws IllegalStateException, the tracker is started for this activity
        // and fetched again.
        try {
            mTracker = EasyTracker.getInstance(this);
        } catch (IllegalStateException e) {
            EasyTracker.getInstance(this).activityStart(this);
            mTracker = EasyTracker.getInstance(this);
        }

        // The extras bundle is assumed non-null. Missing boolean keys read as false and missing
        // strings as null.
        Bundle bundle = this.getIntent().getExtras();
        int size = bundle.size();

        isMiddleware = bundle.getBoolean("middleware");
        hasError = bundle.getBoolean("hasError");
        mErrorMessage = bundle.getString("errorMessage");
        posReceipt = bundle.getBoolean("pointOfSale");
        isVoidRelease = bundle.getBoolean("voidRelease");
        mSignatureRequired = bundle.getBoolean("signatureRequired");

        // App Common
        printingPosReceipt = new ProgressDialog(TransactionResult.this);
        printingPosReceipt.setMessage("Printing receipt, please wait...");
        printingPosReceipt.setCancelable(false);
        printingPosReceipt.setCanceledOnTouchOutside(false);

        emailingReceipt = new ProgressDialog(TransactionResult.this);
        emailingReceipt.setMessage("Emailing receipt, please wait...");
        emailingReceipt.setCancelable(false);
        emailingReceipt.setCanceledOnTouchOutside(false);

        // The order matters: initializeUi binds views and loads mResponse and mPending,
        // initPrinter may then hide mPrint, and processTransaction needs both the views and the
        // response.
        initializeUi(bundle);
        initPrinter();

        if (mResponse != null) {
            processTransaction();
        }

        // The base URL is null, so the HTML is loaded without an origin for relative links.
        mReceipt = bundle.getString("receipt");
        if (mReceipt != null)
            webView.loadDataWithBaseURL(null, mReceipt, "text/html", "UTF-8", null);

        String deviceName = getDeviceName();
        String AMAZON_KIDDIE = "Amazon KFFOWI";

        // On the one device name compared here, the signature and auto-print step is skipped when
        // the activity is created.
        if (deviceName.equals(AMAZON_KIDDIE)) {
            // do nothing
        } else {
            checkIfNeedsSignature(bundle);
        }

    }

    /**
     * Runs only for an approved ("A") result; any other result just hides the print button. Orders
     * read the order prompt setting, while other flows read "promptSignature" and write
     * mTransaction to the database first. In middleware mode a prompt needs both the
     * signatureRequired extra and the setting, and nothing else happens when they are not both
     * true. Otherwise non-gift-card sales of type cc:quickcredit, cc:sale or cc:authonly are
     * prompted, and every other case goes straight to checkReceiptAutoPrint.
     */
    private void checkIfNeedsSignature(Bundle bundle) {
        boolean isGiftCard = bundle.getBoolean(AppSettings.KEY_IS_GIFTCARD);

        Bundle b = getIntent().getExtras();
        String option = b.getString("option");

        if (mResponse.getResultCode().equals("A")) {
            if ("order".equals(option)) {

                // Boolean.parseBoolean is true only for the text "true" in any case; null or any
                // other value gives false.
                Boolean promptSignature = Boolean.parseBoolean(mApp.getDBWrapper().getSetting(AppSettings.SETTING_ORDER_PROMPT_SIGNATURE));
                if (isMiddleware) {
                    if (mSignatureRequired && promptSignature) {
                        if (mSaleType.equals("cc:quickcredit") || mSaleType.equals("cc:sale")
                                || mSaleType.equals("cc:authonly")) {
                            // prompt user
                            goToSignatureActivity();
                        }
                    }
                } else if (promptSignature && !isGiftCard
                        && (mSaleType.equals("cc:quickcredit") || mSaleType.equals("cc:sale")
                        || mSaleType.equals("cc:authonly"))) {
                    goToSignatureActivity();
                } else {
                    // means that per token or pos info sent by client or
                    // settings
                    // option is set to false
                    checkReceiptAutoPrint();
                }

            } else {
                Boolean promptSignature = Boolean.parseBoolean(mApp.getDBWrapper().getSetting("promptSignature"));
                mApp.getDBWrapper().updateTransaction(mTransaction);

                if (isMiddleware) {
                    if (mSignatureRequired && promptSignature) {
                        if (mSaleType.equals("cc:quickcredit") || mSaleType.equals("cc:sale")
                                || mSaleType.equals("cc:authonly")) {
                            // prompt user
                            goToSignatureActivity();
                        }
                    }
                } else if (promptSignature && !isGiftCard
                        && (mSaleType.equals("cc:quickcredit") || mSaleType.equals("cc:sale")
                        || mSaleType.equals("cc:authonly"))) {
                    goToSignatureActivity();
                } else {
                    // means that per token or pos info sent by client or
                    // settings
                    // option is set to false
                    checkReceiptAutoPrint();
                }
            }
        } else {
            mPrint.setVisibility(View.GONE);
        }
    }

    /**
     * Setting fromPromptForSignature makes CaptureSignatureTask run checkReceiptAutoPrint after
     * the capture, so automatic printing waits until the signature round trip is done. The result
     * comes back through onActivityResult with the SIGNATURE request code.
     */
    private void goToSignatureActivity() {
        fromPromptForSignature = true;

        Intent m = new Intent(this, Signature_Activity.class);
        m.putExtra("saleType", mSaleType);
        m.putExtra("amount", mPending.getTotalAmount());
        m.putExtra("option", this.getIntent().getStringExtra("option"));
        this.startActivityForResult(m, SIGNATURE);
    }

    /**
     * The print button is hidden when the "printer" setting is empty or contains "Don't".
     * printerName is read here but not used.
     */
    private void initPrinter() {
        printController = new Printer(mApp, this);
        printer = printController.determinePrinter(mApp.getPrinterName());

        String defaultPrinter = mApp.getDBWrapper().getSetting("printer");
        String printerName = mApp.getPrinterName();

        if (defaultPrinter.contains("Don't") || defaultPrinter.compareTo("") == 0) {
            mPrint.setVisibility(View.GONE);
        }
    }

    /**
     * Used for gift card sales. The address verification row is reused to show the remaining
     * balance from the response, with a "$" prefix, and the card code label is hidden.
     */
    private void updateFields(PendingTransaction transaction) {
        mTable.setVisibility(View.VISIBLE);
        mRefNum.setVisibility(View.VISIBLE);
        mAuthCode.setText(mResponse.getAuthCode());

        // reuse a label
        final TextView mLabelAddress = (TextView) findViewById(R.id.label_addr);
        mLabelAddress.setText("Remaining Balance: ");
        mLabelAddressVerify.setText("Remaining Balance: ");
        mAddressVerify.setText("$" + mResponse.getRemainingBalance());
        mLabelAddressVerify.setVisibility(View.VISIBLE);
        mLabelCardCode.setVisibility(View.INVISIBLE);
    }

    /**
     * This will take care of whatever initialization is needed for the ui
     *
     * @param extras The extra bits passed to the activity
     */
    private void initializeUi(Bundle extras) {

        // Views are bound first because the listeners below and processTransaction, which runs
        // later, all use these fields.
        webView = (WebView) findViewById(R.id.pos_receipt);
        mTitle = (TextView) findViewById(R.id.mytitle);
        mResponseError = (TextView) findViewById(R.id.label_response_error);
        mRefNum = (TextView) findViewById(R.id.label_trans_ref);
        mAuthCode = (TextView) findViewById(R.id.label_trans_authcode);
        mLabelRef = (TextView) findViewById(R.id.label_ref);
        mLabelAuthCode = (TextView) findViewById(R.id.label_acode);
        mAddressVerify = (TextView) findViewById(R.id.label_trans_addrverify);
        mCardCode = (TextView) findViewById(R.id.label_trans_cardcode);
        mLabelAddressVerify = (TextView) findViewById(R.id.label_addr);
        mLabelCardCode = (TextView) findViewById(R.id.label_code);
        mTable = (TableLayout) findViewById(R.id.trans_table);
        mSign = (Button) findViewById(R.id.but_trans_sign);
        mViewReceipt = (Button) findViewById(R.id.but_view_receipt);
        mPrint = (Button) findViewById(R.id.but_trans_middle);
        mAction = (Button) findViewById(R.id.but_trans_left);
        mDone = (Button) findViewById(R.id.but_trans_right);
        mImage = (ImageView) findViewById(R.id.image_response);
        TableRow addrVerifRow = (TableRow) findViewById(R.id.row_addr_verif);

        final WebSettings webSettings = webView.getSettings();
        webSettings.setTextZoom((int) ((int) webSettings.getTextZoom()));

        // May be null here; it is replaced with "" further down so the later equals calls have a
        // string to work on.
        mSaleType = extras.getString("saleType");

        boolean isGiftCard = extras.getBoolean(AppSettings.KEY_IS_GIFTCARD);

        boolean manualKey = extras.getBoolean("manualkey");

        // isMiddleware has already been set by onCreate before this method is called.
        if (isMiddleware) {
            addrVerifRow.setVisibility(View.GONE);
        }

        boolean isBixRDP = isMiddleware;

        // The email comes from the Customer object. When that email is null or empty, the separate
        // "email" extra is used instead.
        if (extras.get("customer") != null) {
            haveCustEmail = true;
            mCustomer = (Customer) extras.get("customer");
            mCustEmail = ((Customer) extras.get("customer")).getEmail();
            if (mCustEmail == null || mCustEmail.compareTo("") == 0) {
                mCustEmail = extras.getString("email");
            }
        } else {
            haveCustEmail = false;
        }

        mInvoiceNumber = extras.getString("invoice");

        if (mSaleType == null) {
            mSaleType = "";
        }

        // Both are deserialized from the extras. mPending may be null, but mResponse is
        // dereferenced whenever mPending is present.
        mResponse = (SoapTransactionResponse) extras.getSerializable("response");
        mPending = (PendingTransaction) extras.getSerializable("transaction");

        // If the pending transaction has no auth code but the response does, fixTransaction copies
        // it over.
        if (mPending != null) {
            if (mPending.getAuthCode().length() == 0) {
                if (mResponse.getAuthCode().length() > 0) {
                    fixTransaction();
                }
            }
        }

        String ts = "Default Printer setting = " + mApp.getDBWrapper().getSetting("printer");
        log(ts);

        // Routes the user after the result. For orders it returns a result to the caller or
        // restarts TabAct; other flows either return response fields for the special request code
        // or restart TabAct with the back stack cleared.
        mDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clears the flag so the next transaction starts with no captured signature.
                mApp.getDBWrapper().updateSetting("signatureCaptured", "false");
                Bundle b = getIntent().getExtras();
                String requestCode = b.getString("requestCode");
                String amountPaid = b.getString("amountDue");

                Intent resultIntent = new Intent();

                log("done clicked");
                if ("order".equals(getIntent().getExtras().getString("option"))) {
                    log("is order");

                    // "type" carries the success flag. On success the pending total is returned as
                    // "amountPaid".
                    resultIntent.putExtra("type", mIsSuccessful);
                    if (mIsSuccessful) {
                        resultIntent.putExtra("amountPaid", mPending.getTotalAmount().toString());
                    } else {
                        // On failure resultIntent is replaced with a TabAct intent and started at
                        // once, and the code below still runs with that replaced intent.
                        resultIntent = new Intent(getApplicationContext(), TabAct.class);
                        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(resultIntent);
                    }

                    // If a device wrapper is present, the swiper, the printer and the helper's
                    // connection are all disconnected.
                    if (dWrapper != null) {
                        // disconnect printer
                        log("Printer Conneted.. diconnecting");
                        dWrapper.disconnectSwiper();
                        dWrapper.disconnectPrinter();
                        if (dWrapper.wHelper != null) {
                            dWrapper.wHelper.disconnectWoosim();
                        }
                    } else {
                        log("dWrapper is null");
                    }

                    // For this requestCode value, the response fields are returned as a flat
                    // string bundle built by getEBizExtras, with ACTION_SEND, and the activity
                    // finishes.
                    if (requestCode != null && requestCode.equals("9998105122")) {
                        log("IS EBIZ");
                        resultIntent.setAction(Intent.ACTION_SEND);
                        Bundle newb = new Bundle();
                        Bundle b2 = getEBizExtras();
                        int size = b2.size();
                        resultIntent.putExtras(b2);
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    } else {
                        // A payment smaller than "amountDue", or an order refund (type 104, which
                        // the order screen records), finishes back to the caller with the original
                        // extras. Otherwise the app returns to TabAct.
                        if (splitPaymentDoesntCoverTotal() || b.getInt("transactionType") == 104) {
                            // Both cases hand the original extras back unchanged, so the caller
                            // can see the transactionType and amounts it sent.
                            log("not ebiz");

                            resultIntent.putExtras(b);

                            setResult(RESULT_OK, resultIntent);
                            finish();
                        } else {
                            // The printer is disconnected before going to TabAct, because this
                            // path does not call finish.
                            printController.disconnectPrinter();
                            Intent mIntent = new Intent(getApplicationContext(), TabAct.class);
                            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(mIntent);
                        }
                    }
                } else {
                    log("elsing it here");
                    // Outside orders the same request code check applies, but every other case
                    // returns to TabAct with no result set.
                    if (requestCode != null && requestCode.equals("9998105122")) {
                        log("IS EBIZ");
                        resultIntent.setAction(Intent.ACTION_SEND);
                        Bundle newb = new Bundle();
                        Bundle b2 = getEBizExtras();
                        int size = b2.size();
                        resultIntent.putExtras(b2);
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    } else {
                        log("not ebiz");
                        printController.disconnectPrinter();
                        Intent mIntent = new Intent(getApplicationContext(), TabAct.class);
                        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mIntent);
                    }
                }
            }

            // Compares the pending total with the "amountDue" extra as doubles. For example,
            // amountDue "50.00" and a total of 20.00 give 20.0 < 50.0, so the result is true. A
            // missing amountDue gives false.
            private boolean splitPaymentDoesntCoverTotal() {
                boolean retval = false;
                Bundle b = getIntent().getExtras();
                if (b.getString("amountDue") != null) {
                    CurrencyAmount amountDue = new CurrencyAmount(b.getString("amountDue"));
                    retval = mPending.getTotalAmount().toDouble() < amountDue.toDouble() ? true : false;
                }
                return retval;
            }

            // Numbers are turned into strings by concatenating with "", so all twelve keys are
            // always present. The string fields taken directly from the response may still be
            // null.
            private Bundle getEBizExtras() {
                Bundle b2 = new Bundle();
                String status = mResponse.getStatus();
                String auth = mResponse.getAuthCode();
                String refnum = mResponse.getRefNum() + "";
                String batchnum = mResponse.getBatchNum() + "";
                String avsresult = mResponse.getAvsResult();
                String avsresultcode = mResponse.getAvsResultCode();
                String cvv2result = mResponse.getCardCodeResult();
                String cvv2resultcode = mResponse.getCardCodeResultCode();
                String result = mResponse.getResult();
                String error = mResponse.getError();
                String errorcode = mResponse.getErrorCode() + "";
                String custnum = mResponse.getCustRefNum() + "";
                b2.putString("status", status);
                b2.putString("authcode", auth);
                b2.putString("refnum", refnum);
                b2.putString("batchnum", batchnum);
                b2.putString("avsresult", avsresult);
                b2.putString("avsresultcode", avsresultcode);
                b2.putString("cvv2result", cvv2result);
                b2.putString("cvv2resultcode", cvv2resultcode);
                b2.putString("result", result);
                b2.putString("error", error);
                b2.putString("errorcode", errorcode);
                b2.putString("custnum", custnum);
                return b2;
            }
        });

        // Lets the user sign manually. Middleware passes the saved transaction amount and other
        // flows pass the pending total; onActivityResult receives the bitmap.
        mSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(v.getContext(), Signature_Activity.class);

                if (isMiddleware) {
                    i.putExtra("middleware", true);
                    i.putExtra("amount", mTransaction.getAmount());
                } else {
                    i.putExtra("amount", mPending.getTotalAmount());
                }
                i.putExtra("saleType", mSaleType);
                i.putExtra("option", getIntent().getStringExtra("option"));

                startActivityForResult(i, SIGNATURE);
            }
        });

        // Middleware results that were not marked as needing a signature hide the sign button.
        if (isMiddleware && !mSignatureRequired) {
            mSign.setVisibility(View.INVISIBLE);
        }

        mViewReceipt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent a = new Intent(TransactionResult.this,
                        ReceiptWebView.class);
                a.putExtra("receipt", mReceipt);
                startActivity(a);
            }
        });

        log("Is GiftCard? " + isGiftCard);

        // Gift card results never offer a signature.
        if (isGiftCard) {
            mSign.setVisibility(View.INVISIBLE);
        }

        // Without POS receipts the printer controller asks which receipt to print. With POS
        // receipts the WebView is captured and fromPrintButton makes getBitmapFromWebView ask
        // before printing.
        mPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!posReceipt) {
                    printClicked = true;
                    Bundle b = getIntent().getExtras();
                    String option = b.getString("option");
                    printController.askPrintReceipt(option, mTransaction,
                            mPending);
                } else {
                    fromPrintButton = true;
                    getBitmapFromWebView(webView);
                }
            }
        });

        // Uses the same printer-setting rule as initPrinter; onResume later applies it again
        // together with the approval check.
        if (mApp.getDBWrapper().getSetting("printer").contains("Don't")
                || mApp.getDBWrapper().getSetting("printer").compareTo("") == 0) {
            mPrint.setVisibility(View.GONE);
        } else {
            mPrint.setVisibility(View.VISIBLE);
        }

        // An approved result opens the email dialog, prefilled with the customer email. Any other
        // result restarts QuickPay_Card with a copy of these extras, with voidRelease set to
        // false.
        mAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsSuccessful) {
                    mTracker.send(MapBuilder
                            .createEvent("transaction result", // Category
                                    // (required)
                                    "button press", // Action (required)
                                    "email", // Label
                                    null) // Value
                            .build());
                    // Google Analytics End
                    MyCustomDialog.ReadyListener listener = new OnReadyListener();
                    new MyCustomDialog(TransactionResult.this, getString(R.string.button_emailReceipt), mCustEmail, 2,
                            listener).show();
                } else {

                    mTracker.send(MapBuilder
                            .createEvent("transaction result", // Category
                                    // (required)
                                    "button press", // Action (required)
                                    "retry", // Label
                                    null) // Value
                            .build());
                    // Google Analytics End
                    Intent i = new Intent(TransactionResult.this,
                            QuickPay_Card.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    i.putExtras(getIntent().getExtras());
                    i.putExtra("voidRelease", false);
                    startActivity(i);
                }
            }
        });

        // A plain credit (cc:credit) hides the sign button.
        if (mSaleType.equals("cc:credit")) {
            mSign.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Captures the WebView at its current on-screen size, so a view that has not been laid out and
     * still has zero width or height makes createBitmap throw. On the automatic path the bitmap is
     * printed once for each enabled copy, so both flags print it twice.
     */
    private void getBitmapFromWebView(WebView webView) {

        Log.d(TAG, "webView width = " + webView.getWidth());
        Log.d(TAG, "webView height = " + webView.getHeight());

        bmp = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        webView.draw(canvas);

        if (!fromPrintButton) {
            if (p_merchant) {
                printController.printPosReceipt(bmp);
            }
            if (p_customer) {
                printController.printPosReceipt(bmp);
            }
            printingPosReceipt.dismiss();
        } else {
            printController.askPrintPosReceipt(bmp);
        }

    }

    /**
     * Compresses the bitmap as PNG at quality 100 and writes the Base64 text to the debug log.
     * Nothing is returned or stored.
     */
    private void convertBitmapToBase64(Bitmap bmp) {
        ByteArrayOutputStream rawImage = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, rawImage);
        String img = Base64.encodeToString(rawImage.toByteArray(), Base64.DEFAULT);
        Log.d(TAG, "Base64\n" + img);

    }

    /**
     * Copies the response auth code into the pending transaction and sets the response auth amount
     * to the pending total. For example, a total of 12.50 makes getAuthAmount return "12.50".
     */
    private void fixTransaction() {
        mPending.setAuthCode(mResponse.getAuthCode());
        mResponse.setAuthAmount(mPending.getTotalAmount().toString());

    }

    /**
     * Prints only when a response exists and it is approved; the option extra picks the layout
     * inside the printer controller.
     */
    private void printMerchantReceipt() {
        Bundle b = getIntent().getExtras();
        String option = b.getString("option");
        if (mResponse == null) {
            log("Response is null, not printing..");
        } else {
            if (mResponse.getResultCode().equals("A")) {
                log("Response = A and Printer = " + printer);
                printController.printMerchantReceipt(option, mTransaction, mPending);
            }
        }

    }

    /**
     * Unlike printMerchantReceipt, this assumes mResponse is not null.
     */
    private void printCustomerReceipt() {

        if (mResponse.getResultCode().equals("A")) {
            Bundle b = this.getIntent().getExtras();
            String option = b.getString("option");
            printController.printCustomerReceipt(option, mTransaction, mPending);
        } else {
            log("Not Approved");
        }

    }

    /**
     * Uses the platform's EMAIL_ADDRESS pattern and needs the whole string to match.
     */
    private static boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Builds a plain alert dialog and must be called on the UI thread; RestResponseHelper posts to
     * it through runOnUiThread.
     */
    private void complain(String title, String message) {
        AlertDialog d = (new AlertDialog.Builder(this)).create();
        d.setTitle(title);
        d.setMessage(message);
        d.setCanceledOnTouchOutside(false);
        d.setButton(getString(R.string.button_okay), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        d.show();
    }

    /**
     * Fills the result screen from mResponse. For approvals it also updates the invoice counter,
     * the daily summary and, for orders, the order and its payment row. A transaction with refNum
     * 0 is shown but never saved.
     */
    private void processTransaction() {
        Date d = new Date();
        String sField;
        int ivValue;

        // Sale types are matched as exact strings, so only these spellings set the flags.
        boolean isCredit = mSaleType.equals("cc:credit");
        boolean isQuickCredit = mSaleType.equals("quickcredit");
        boolean isGiftCardSale = mSaleType.equals("giftcard:sale");
        boolean isGiftCardVoid = mSaleType.equals("giftcard:void");
        boolean isGiftCardRefund = mSaleType.equals("giftcard:refund");
        boolean isPostAuth = mSaleType.equals("cc:postauth");
        boolean isAuthOnly = mSaleType.equals("cc:authonly");

        // A void release counts as an error even when the gateway approved it, so the user sees a
        // cancellation.
        if (mResponse.getResultCode().equals("A") && !isVoidRelease) {
            // Good Transaction
            mIsSuccessful = true;
            mAction.setBackgroundResource(R.drawable.btn_blue_x);
            mAction.setText(R.string.button_emailReceipt);

            if (isCredit || isQuickCredit) {
                mTitle.setText(R.string.title_refundAccepted);
            } else {
                mTitle.setText(R.string.title_transApproved);
            }
            mResponseError.setVisibility(View.GONE);
            mImage.setImageResource(R.drawable.response_approved);
            if (isCredit || isQuickCredit) {
                mSign.setVisibility(View.INVISIBLE);
            }

            // For transactionType 103, the sign button is hidden unless the "type" extra is "cc".
            Bundle b = getIntent().getExtras();
            int ttype = b.getInt("transactionType");
            if (ttype == 103) {
                String type = b.getString("type");
                if (!"cc".equals(type)) {
                    mSign.setVisibility(View.INVISIBLE);
                }
            }

            // Advance the value of nextInvoice
            Bundle extras = this.getIntent().getExtras();
            String opt = extras.getString("option");
            // The counter is advanced only outside orders and only when "incInvoice" is true. For
            // example, "1005" becomes "1006"; a value that is not a number throws, the exception
            // is caught and the setting stays unchanged.
            if (!"order".equals(opt)) {
                String nextInvoiceSetting = "nextInvoice";
                if (Boolean.parseBoolean(mApp.getDBWrapper().getSetting("incInvoice"))) {
                    sField = mApp.getDBWrapper().getSetting(nextInvoiceSetting);
                    try {
                        ivValue = Integer.parseInt(sField);
                        ivValue++;
                        mApp.getDBWrapper().updateSetting(nextInvoiceSetting, Integer.toString(ivValue));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            if (mPending != null) {
                if (mPending.getAuthCode().length() == 0) {
                    if (mResponse.getAuthCode().length() > 0) {
                        fixTransaction();
                    }
                }
            }

            // ~~~~update the summary~~~

            SimpleDateFormat df = new SimpleDateFormat("MMddyy", Locale.US);
            // The summary row is keyed by month, day and two-digit year in US format, so each
            // calendar day has its own totals.
            Date date = new Date();
            String today = df.format(date);

            Summary summary = mApp.getDBWrapper().getSummary(today);
            // Gift card sales add the response's authorized amount, which fixTransaction may
            // already have set to the pending total. The other sale types add the pending total,
            // or 0.00 when no pending transaction was passed.
            if (isGiftCardSale) {
                CurrencyAmount authorizedAmount = new CurrencyAmount(
                        mResponse.getAuthAmount());
                summary.addSale(authorizedAmount);
            } else if (isCredit || isQuickCredit || isGiftCardVoid || isGiftCardRefund) {

                summary.addRefund(mPending == null ? new CurrencyAmount("0.00") : mPending.getTotalAmount());

            } else {

                summary.addSale(mPending == null ? new CurrencyAmount("0.00") : mPending.getTotalAmount());
            }

            // A tip is added only when one is present and greater than zero.
            CurrencyAmount tip = mPending == null ? null : mPending.getTipAmount();
            if (tip != null && tip.getAmount() > 0) {

                summary.addTip(tip);
            }
            mApp.getDBWrapper().updateSummary(summary);

        } else { // error
            // Declined, error and void-release results all end up here with the red retry button.
            mIsSuccessful = false;
            if (isCredit || isQuickCredit || isGiftCardVoid || isGiftCardRefund) {
                mTitle.setText(R.string.title_refundRejected);
                mViewReceipt.setVisibility(View.GONE);
            } else {
                mTitle.setText(R.string.title_transDeclined);
            }

            String error = "";
            // 1338 and 1339 are the socket and connection timeouts; a connection timeout also
            // removes the action button. Any other code shows the gateway's error text.
            switch (mResponse.getErrorCode()) {
                case 1338:
                    mTitle.setText(R.string.title_transError);
                    error = getString(R.string.error_timeoutSocket);
                    break;
                case 1339:
                    mTitle.setText(R.string.title_transError);
                    error = getString(R.string.error_timeoutConnection);
                    mAction.setVisibility(View.GONE);
                    break;
                default:
                    error = mResponse.getError();
                    if (error.equals(getString(R.string.error_invalidChargeAmount)) ||
                            error.equals(getString(R.string.error_internalService))) {
                        // Technically, a "Retry" won't ever work in this case
                        // so just remove ability to click it.
                        mAction.setVisibility(View.INVISIBLE);
                    }
                    if (error.equals("Unable to parse mag stripe data.")) {
                        // Technically, a "Retry" won't ever work in this case
                        // so just remove ability to click it.
                        mAction.setVisibility(View.INVISIBLE);
                    }

                    break;
            }

            // A void release hides every value and label in the result table.
            if (isVoidRelease) {
                // depending on timing, void releases can be treated inaccurately
                // so I am overriding the error coming back here for a more clear display to the user
                mResponseError.setText(R.string.title_transCancelled);
                mRefNum.setVisibility(View.INVISIBLE);
                mAuthCode.setVisibility(View.INVISIBLE);
                mLabelAddressVerify.setVisibility(View.INVISIBLE);
                mAddressVerify.setVisibility(View.INVISIBLE);
                mLabelCardCode.setVisibility(View.INVISIBLE);
                mCardCode.setVisibility(View.INVISIBLE);
                mLabelRef.setVisibility(View.INVISIBLE);
                mLabelAuthCode.setVisibility(View.INVISIBLE);
            } else {
                mResponseError.setText(error);
            }
            // An error passed in by the caller overrides the gateway text and hides the view
            // receipt button.
            if (hasError) {
                mErrorMessage = cleanUpErrorMessage(mErrorMessage);
                mResponseError.setText(mErrorMessage);
                mViewReceipt.setVisibility(View.GONE);
            }
            mImage.setImageResource(R.drawable.response_declined);
            mSign.setVisibility(View.INVISIBLE);
            mPrint.setVisibility(View.INVISIBLE);
            mAction.setBackgroundResource(R.drawable.btn_red_x);
            mAction.setText(R.string.button_retry);
        }

        // A zero refNum hides the result table; below, it also ends the method before anything is
        // saved.
        if (mResponse.getRefNum() == 0) {
            mTable.setVisibility(View.INVISIBLE);
        } else {
            mTable.setVisibility(View.VISIBLE);
            mRefNum.setText(String.format("#%d", mResponse.getRefNum()));
        }
        // Post auths show the pending auth code; refund types show the response auth code. Both
        // hide the AVS and card code values.
        if (isPostAuth) {
            // Manually change the info on the page
            mAuthCode.setText(mPending.getAuthCode());
            mLabelAddressVerify.setVisibility(View.INVISIBLE);
            mAddressVerify.setVisibility(View.INVISIBLE);
            mLabelCardCode.setVisibility(View.INVISIBLE);
            mCardCode.setVisibility(View.INVISIBLE);
        } else if (isCredit || isQuickCredit || isGiftCardVoid
                || isGiftCardRefund) {
            // Manually change the info on the page
            mAuthCode.setText(mResponse.getAuthCode());
            mLabelAddressVerify.setVisibility(View.INVISIBLE);
            mAddressVerify.setVisibility(View.INVISIBLE);
            mLabelCardCode.setVisibility(View.INVISIBLE);
            mCardCode.setVisibility(View.INVISIBLE);
        } else if (isGiftCardSale) {
            updateFields(mPending);
        } else {
            // Set the fields with the information from the response
            mAuthCode.setText(mResponse.getAuthCode());
            // An empty AVS code hides its value, and an empty or null card code hides the card
            // code value.
            if (mResponse.getAvsResultCode() != null
                    && mResponse.getAvsResultCode().equals("")) {
                mAddressVerify.setVisibility(View.INVISIBLE);
            } else {
                mAddressVerify.setText(mResponse.getAvsResultCode());
            }
            if (mResponse.getCardCodeResultCode() == null
                    || mResponse.getCardCodeResultCode().equals("")) {
                mCardCode.setVisibility(View.INVISIBLE);
            } else {
                mCardCode.setText(mResponse.getCardCodeResultCode());
            }
        }
        if (mResponse.getRefNum() == 0) {
            return;
        }

       /*
   	 * The following is transaction data that is specific to QuickPay
   	 * so that it can be retrieved for the Recent screen
   	 */
        mTransaction = new Transaction();

        // The transaction is created only after the refNum check and is filled from the response
        // first. The pending values below then override amounts, card and location.
        mTransaction.saveTransactionResponse(mResponse);

        // The single-letter type is "C" for credits, "A" for auth-only and "S" for everything
        // else.
        if (isCredit || isQuickCredit) {
            mTransaction.setType("C");
        } else if (isAuthOnly) {
            mTransaction.setType("A");
        } else {
            mTransaction.setType("S");
        }

        if (mPending != null) {
            // check if transaction was processed
            mTransaction.setCardHolder(mPending.getCardHolder());
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss", Locale.US);
            mTransaction.setDateTime(dateFormat.format(d));
            mTransaction.setAmount(mPending.getTotalAmount().toString());
            mTransaction.setTax(mPending.getTax());
            mTransaction.setTip(mPending.getTipAmount() != null ? mPending
                    .getTipAmount().toString() : "0.00");
            mTransaction.setInvoice(mPending.getInvoice());
            mTransaction.setDescription(mPending.getDescription());

            // Every digit except the last four is replaced with x. For example, a 16-digit number
            // ending 1234 becomes 12 x characters followed by 1234. A number of four or fewer
            // digits leaves the card number unset.
            int length = mPending.getCardNumber() != null ? mPending
                    .getCardNumber().length() : 0;
            if (length > 4)
                mTransaction.setCardNumber(String.format(
                        "%" + (length - 4) + "s", "")
                        .replace(" ", "x")
                        + mPending.getCardNumber().substring(length - 4));

            mTransaction.setCardType(mPending.getCardType());
            mTransaction.setCardExpiration(mPending.getCardExpire());
            mTransaction.setLocation(mPending.getCurrentLocation());
            mTransaction.setLocationName(mPending.getCurrentLocationName());
        }

	/*
     * Inserts transaction into database.
	 */

        if (mApp.getDBWrapper().createTransaction(mTransaction) == -1) {
            // createTransaction returning -1 means the insert failed; only a short toast reports
            // it.
            Toast.makeText(getApplicationContext(), "Unable to save the transaction", Toast.LENGTH_SHORT).show();
        }

        Bundle b = this.getIntent().getExtras();
        String option = b.getString("option");
        // Only an approved transaction is recorded as a payment of the order.
        if ("order".equals(option) && mResponse.getResultCode().equals("A")) {
            // The payment row links the order (by invoice) to the gateway reference number, with a
            // paid amount equal to the cost and no change.
            OrderPayment orderPayment = new OrderPayment();
            orderPayment.setOrderId(mTransaction.getInvoice());
            orderPayment.setTransRefNum(mTransaction.getRefNum());
            orderPayment.setCostAmount(mPending.getTotalAmount().toString());
            orderPayment.setPaidAmount(mPending.getTotalAmount().toString());
            orderPayment.setChangeAmount("0.00");
            orderPayment.setPaymentType(mSaleType);
            orderPayment.setAuthCode(mTransaction.getAuthCode());
            orderPayment.setCardHolder(mTransaction.getCardHolder());
            orderPayment.setCardNumMasked(mTransaction.getCardNumber());
            orderPayment.setCardExpiration(mPending.getCardExpire());
            orderPayment.setCardType(mTransaction.getCardType());

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            orderPayment.setPaymentDate(dateFormat.format(d));
            // With transactionType 104 the payment is stored as a refund with nothing left to
            // refund. Any other type keeps the full total as refundable and updates the order
            // status.
            int ttype = getIntent().getExtras().getInt("transactionType");
            if (ttype == 104) { // if refund is selected
                orderPayment.setAvailableRefundAmount("0.00");
                orderPayment.setRefund(true);
            } else { // assume payment and not refund
                orderPayment.setAvailableRefundAmount(mPending.getTotalAmount().toString());
                Order mOrder = mApp.getDBWrapper().getOrder(mPending.getInvoice());
                CurrencyAmount due = new CurrencyAmount(b.getString("due"));

                // A "due" amount of zero or less marks the order PAID, and a positive one marks it
                // PARTIAL. For example, a due of 0.00 gives PAID and 5.00 gives PARTIAL.
                if (mResponse.getResultCode().equals("A")) {
                    // charged successfully
                    if (due.getAmount() <= 0) {
                        // amount paid is >= amount due
                        if (mOrder != null) {
                            mOrder.setOrderType(Order.OrderType.PAID);
                        }
                    } else {
                        if (mOrder != null) {
                            mOrder.setOrderType(Order.OrderType.PARTIAL);
                        }
                    }
                    if (mOrder != null) {
                        mApp.getDBWrapper().updateOrder(mOrder);
                    }
                    // Kept on the activity after the update; it stays null when the order was not
                    // found in the database.
                    mOrderCopy = mOrder;
                }
            }

            // A failed insert is passed only to log(), which discards the message.
            if (mApp.getDBWrapper().createOrderPayment(orderPayment) == -1) {
                log("Error inserting into database OrderPayment");
            } else {
                log("Success inserting oderID " + mTransaction.getInvoice());
            }
        }
    }

    /**
     * Reads the merchant and customer auto-print flags for the current flow: orderPrint settings
     * for orders, qpprint settings otherwise. With POS receipts a single progress dialog and one
     * timer run, even when both flags are set, and getBitmapFromWebView then prints one copy per
     * flag. Without POS receipts each copy is printed directly.
     */
    private void checkReceiptAutoPrint() {
        Bundle b = this.getIntent().getExtras();
        String option = b.getString("option");
        String printMerchant, printCusto;

        if ("order".equals(option)) {
            printMerchant = mApp.getDBWrapper().getSetting("orderPrint");
            printCusto = mApp.getDBWrapper().getSetting("orderPrintCustomer");
        } else {
            printMerchant = mApp.getDBWrapper().getSetting("qpprintmerchant");
            printCusto = mApp.getDBWrapper().getSetting("qpprintcustomer");
        }

        p_merchant = Boolean.parseBoolean(printMerchant);
        log("p_merchant = " + p_merchant);

        p_customer = Boolean.parseBoolean(printCusto);
        log("p_customer = " + p_customer);

        if (p_merchant) {
            if (posReceipt) {
                printingPosReceipt.show();
                autoPrintPosReceipt.start();
            } else {
                printMerchantReceipt();
            }
        }
        if (p_customer) {
            if (posReceipt) {
                if (!printingPosReceipt.isShowing()) {
                    printingPosReceipt.show();
                    autoPrintPosReceipt.start();
                }
            } else {
                printCustomerReceipt();
            }
        }
    }

    /**
     * A message containing "|" loses its first three characters. For example, "12|Declined"
     * becomes "Declined"; a message without "|" is returned unchanged.
     */
    private String cleanUpErrorMessage(String mErrorMessage2) {
        String s = mErrorMessage2;
        if (s.contains("|")) {

            String ne = s.substring(3, s.length());
            return ne;
        }
        return s;
    }

    /**
     * Runs on CaptureSignatureTask's background thread. The "request" extra may be a
     * SoapCustomerTransactionRequest, in which case the cast fails and a new request is built from
     * its details with empty card data. Auth-only sales send "capture" and others send "adjust",
     * carrying the Base64 signature, the reference number and the tip and amount from
     * mTransaction. The token is added only when one was passed.
     */
    private SoapTransactionResponse captureSignature(byte[] bitmap) {

        Bundle extras = getIntent().getExtras();
        SoapTransactionRequestObject request;
        try {
            request = (SoapTransactionRequestObject) extras.getSerializable("request");
            if (request == null) {
                request = new SoapTransactionRequestObject();
                request.setDetails((SoapTransactionDetail) extras.getSerializable("details"));
            }
            // An empty auth code on the request is filled from the gateway response.
            if (request.getAuthCode().length() == 0) {
                request.setAuthCode(mResponse.getAuthCode());
            }
        } catch (ClassCastException e) {
            SoapCustomerTransactionRequest custReq;
            custReq = (SoapCustomerTransactionRequest) extras.getSerializable("request");

            request = new SoapTransactionRequestObject();
            request.setDetails(custReq.getDetails());
            request.setCreditCardData(new SoapCreditCardData());
        }

        // Any exception in this block is printed and the request is sent in whatever state it has
        // reached.
        try {
            String signature = base64Encoding(bitmap);
            request.getCreditCardData().setSignature(signature);
            // The reference number ties the capture or adjust request to the original transaction.
            request.setRefNum(Long.toString(mResponse.getRefNum()));

            // An authorization is captured with the signature; a sale is adjusted.
            if ("cc:authonly".equals(mSaleType))
                request.setCommand("capture");
            else
                request.setCommand("adjust");

            // update calculations
            Log.d(TAG, "Tip = " + mTransaction.getTip());
            // The tip and total are rebuilt from the strings saved on mTransaction in
            // processTransaction.
            CurrencyAmount tipAmount = new CurrencyAmount(mTransaction.getTip());
            CurrencyAmount totalAmount = new CurrencyAmount(mTransaction.getAmount());

            request.getDetails().setTip(tipAmount);
            Log.d(TAG, "Diagnosing: " + request.getDetails().getTip().toString());
            request.getDetails().setAmount(totalAmount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "Request = " + request);

        // If the auth code is still missing, the one saved on the transaction record is used.
        if (request.getAuthCode() == null || request.getAuthCode().length() == 0) {
            // fall back to the auth code of the saved transaction
            request.setAuthCode(mTransaction.getAuthCode());
        }

        Hashtable<String, Object> transaction = new Hashtable<String, Object>();

        SoapSecurityToken token = (SoapSecurityToken) extras.getSerializable("token");
        if (token != null) {
            transaction.put("token", token);
        }
        transaction.put("request", request);

        SoapService service = new SoapService(mApp);
        return service.captureTransaction(transaction);
    }

    /**
     * Posts to the UI thread because it can be reached from task callbacks. Retry starts a new
     * CaptureSignatureTask with the saved signature bytes, and Cancel only closes the dialog.
     */
    private void showCaptureFailedAlert(String reason) {
        final String failureReason = reason;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        TransactionResult.this);

                // set title
                alertDialogBuilder.setTitle("Capture Failed");

                // set dialog message

                alertDialogBuilder.setMessage(failureReason + " - Please check connection and retry! ");
                alertDialogBuilder.setNegativeButton(
                        getString(R.string.button_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                alertDialogBuilder.setPositiveButton(
                        getString(R.string.button_retry),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                byte[] signature_bytes = global_signature_for_retry;
                                new CaptureSignatureTask().execute(signature_bytes);
                            }
                        });

                // create alert dialog
                alertDialogBuilder.create();

                // show it
                alertDialogBuilder.show();
            }
        });

    }

    /**
     * Standard Base64 with "=" padding and no line breaks; an empty array gives "". The output
     * length is ((N + 2) / 3) * 4. For example, 5 bytes give 8 characters: the second group holds
     * 2 bytes, so its third character is encoded and its fourth is "=".
     */
    private String base64Encoding(byte[] bitmap) {
        int i, pad = 0, padIndex, buffer = 0, N = bitmap.length;
        if (N == 0) {
            log("Zero Size Breakout.");
            return "";
        }

        char[] base64encoded = new char[((N + 2) / 3) * 4];

        for (i = 0, padIndex = 0; i < N; ) {
            byte[] obj = {0, 0, 0};
            // After this loop pad holds how many real bytes (1 to 3) the group has; missing bytes
            // stay 0.
            for (pad = 0; pad < 3 && i < N; pad++, i++)
                obj[pad] = bitmap[i];

            // Masking with 0xfc, 0x03 and the others turns signed bytes into unsigned bits, so
            // each index stays in the range 0 to 63.
            buffer = (obj[0] & 0xfc) >> 2;
            base64encoded[padIndex++] = encodingTable.charAt(buffer);
            buffer = (((obj[0] & 0x03) << 4) | ((obj[1] & 0xf0) >> 4));
            base64encoded[padIndex++] = encodingTable.charAt(buffer);
            buffer = ((obj[1] & 0x0f) << 2) | ((obj[2] & 0xc0) >> 6);

            if (pad > 1)
                base64encoded[padIndex++] = encodingTable.charAt(buffer);
            else
                base64encoded[padIndex++] = '=';

            if (pad > 2)
                base64encoded[padIndex++] = encodingTable.charAt(obj[2] & 0x3f);
            else
                base64encoded[padIndex++] = '=';
        }

        return new String(base64encoded);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful SIGNATURE result is handled; any other request code or a canceled
        // result is ignored.
        if (resultCode == RESULT_OK && requestCode == SIGNATURE) {
            final Bundle extras = data.getExtras();
            Bitmap signature = (Bitmap) extras.getParcelable("signature");

            Log.d(TAG, "width = " + signature.getWidth());
            Log.d(TAG, "height = " + signature.getHeight());

            // max_width and max_height end as width - 1 and height - 1 and are only logged.
            int max_width = 0;
            int max_height = 0;

            // whiten black pixels along the border of the signature
            for (int x = 0; x < signature.getWidth(); x++) {
                if (x > max_width) {
                    max_width = x;
                }

                for (int y = 0; y < signature.getHeight(); y++) {
                    if (y > max_height) {
                        max_height = y;
                    }

                    if (x == 0 || x == signature.getWidth() - 1) {
                        // Only pixels exactly equal to opaque black in the first or last column or
                        // row are turned white, so a black outline is removed from the edges.
                        if (signature.getPixel(x, y) == Color.BLACK) {
                            signature.setPixel(x, y, Color.WHITE);
                        }
                    }

                    if (y == 0 || y == signature.getHeight() - 1) {
                        if (signature.getPixel(x, y) == Color.BLACK) {
                            signature.setPixel(x, y, Color.WHITE);
                        }
                    }
                }
            }

            Log.d(TAG, "max width = " + max_width);
            Log.d(TAG, "height = " + max_height);

            ByteArrayOutputStream rawImage = new ByteArrayOutputStream();
            // PNG quality is ignored because PNG is lossless; these bytes are stored on the
            // transaction and later encoded by base64Encoding.
            signature.compress(Bitmap.CompressFormat.PNG, 100, rawImage);
            byte[] bitmapByteStream = rawImage.toByteArray();

            String ttype = mTransaction.getTransType();
            String type = mTransaction.getType();
            Log.d(TAG, "TType = " + ttype);
            Log.d(TAG, "Type = " + type);

            // Assumes mTransaction exists, which requires processTransaction to have seen a
            // nonzero refNum.
            mTransaction.setSignatureImage(bitmapByteStream);

            global_signature_for_retry = bitmapByteStream;
            // pass into asyncTask which pumps it into SoapService
            byte[][] retVal = {bitmapByteStream};
            // The capture runs off the UI thread because captureSignature makes a network call.
            new CaptureSignatureTask().execute(retVal);
        }
    }

    /**
     * If the model already starts with the manufacturer, only the model is returned; otherwise the
     * two are joined with a space. For example, manufacturer "acme" and model "acme x1" give "Acme
     * x1".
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
     * Uppercases the first letter after the start or after any whitespace. Non-letters do not use
     * up the flag, so "1abc def" becomes "1Abc Def".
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
    public void onStart() {
        super.onStart();
        // Analytics activity tracking is started here and stopped in onStop.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    /**
     * Every log() call does nothing, while the Log.d calls elsewhere still write output.
     */
    private void log(String msg) {
        // logging disabled
    }

    /**
     * Waits 500 ms once (onTick does nothing), then captures and prints the POS receipt from
     * webView.
     */
    private CountDownTimer autoPrintPosReceipt = new CountDownTimer(500, 500) {

        @Override
        public void onTick(long arg0) {
            // Do nothing for now

        }

        @Override
        public void onFinish() {
            getBitmapFromWebView(webView);
        }

    };

    @Override
    protected void onResume() {
        // The print button shows only when a printer is configured and the result is approved.
        // checkPin runs after super.onResume.
        if (mApp.getDBWrapper().getSetting("printer").contains("Don't")
                || mApp.getDBWrapper().getSetting("printer").compareTo("") == 0) {
            mPrint.setVisibility(View.GONE);
        } else if (mResponse.getResultCode().equals("A")) {
            mPrint.setVisibility(View.VISIBLE);
        } else {
            mPrint.setVisibility(View.GONE);
        }
        super.onResume();
        checkPin();
    }

    /**
     * Measures the time since the app's last recorded pause and then overwrites it with the
     * current time, so each resume restarts the interval. A lock needs the setting to differ from
     * "Never" and a 4-character PIN. For example, "5 Minute" with 400000 ms elapsed (at least
     * 300000) opens Pin_Activity and finishes this screen.
     */
    private void checkPin() {
        if (mApp == null) {
            mApp = (AppSettings) getApplication();
        }

        String time = mApp.getDBWrapper().getSetting("autoLock");
        Date date = new Date();
        long curTime = date.getTime();
        long diff = curTime - mApp.getLastPause();
        mApp.setLastPause(curTime);

        if (!time.equals("Never")) {
            if (mApp.getDBWrapper().getSetting("pin").length() == 4) {
                if (time.equals("1 Minute") && diff >= 60000) {
                    // pin time arrived
                    Intent intent = new Intent(getApplicationContext(),
                            Pin_Activity.class);
                    startActivity(intent);
                    finish();
                } else if (time.equals("5 Minute") && diff >= 300000) {
                    // pin time arrived
                    Intent intent = new Intent(getApplicationContext(),
                            Pin_Activity.class);
                    startActivity(intent);
                    finish();
                } else if (time.equals("15 Minute") && diff >= 900000) {
                    // pin time arrived
                    Intent intent = new Intent(getApplicationContext(),
                            Pin_Activity.class);
                    startActivity(intent);
                    finish();
                } else if (time.equals("1 Hour") && diff >= 3600000) {
                    // pin time arrived
                    Intent intent = new Intent(getApplicationContext(),
                            Pin_Activity.class);
                    startActivity(intent);
                    finish();
                } else if (time.equals("8 Hours") && diff > 28800000) {
                    // pin time arrived
                    Intent intent = new Intent(getApplicationContext(),
                            Pin_Activity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

    /**
     * Back does nothing, so the Done button is the only way to leave the screen through the UI.
     */
    @Override
    public void onBackPressed() {
        // Nullify the back button so that user doesn't do something
    }

    /**
     * Every finish, including the Done paths, disconnects the printer after the activity is
     * finished.
     */
    @Override
    public void finish() {
        super.finish();
        if (printController != null) {
            printController.disconnectPrinter();
        }
    }

    /**
     * Outcomes of a signature capture; the two timeouts come from gateway error codes 1339 and
     * 1338.
     */
    private enum Result {
        OK, FAIL, TIMEOUT_CONNECTION, TIMEOUT_SOCKET
    }

    /**
     * Sends the signature bytes through captureSignature, hiding the action buttons and showing a
     * spinner meanwhile. The error codes are checked before the result code, so a timeout wins
     * even if the result code reads "A".
     */
    private class CaptureSignatureTask extends AsyncTask<byte[], Void, Result> {
        private long mStartTime;
        ProgressBar progress;

        @Override
        protected void onPreExecute() {
            progress = (ProgressBar) findViewById(R.id.signature_progress);
            progress.setVisibility(View.VISIBLE);
            mSign.setVisibility(View.INVISIBLE);
            mAction.setVisibility(View.INVISIBLE);
            mDone.setVisibility(View.INVISIBLE);
            mPrint.setVisibility(View.INVISIBLE);
            mStartTime = System.currentTimeMillis();
        }

        @Override
        protected Result doInBackground(byte[]... params) {
            byte[] data = params[0];

            SoapTransactionResponse response = captureSignature(data);
            String code = response.getResultCode();
            Log.d("resultCode", code);
            if (response.getErrorCode() == 1339) {
                return Result.TIMEOUT_CONNECTION;
            }
            if (response.getErrorCode() == 1338) {
                return Result.TIMEOUT_SOCKET;
            }
            if (response.getResultCode().equals("A")) {
                return Result.OK;
            } else {
                return Result.FAIL;
            }
        }

        @Override
        protected void onPostExecute(Result result) {
            // Buttons come back whatever the result; the print button follows the printer setting.
            progress.setVisibility(View.GONE);
            mSign.setVisibility(View.VISIBLE);
            mAction.setVisibility(View.VISIBLE);
            mDone.setVisibility(View.VISIBLE);
            if (mApp.getDBWrapper().getSetting("printer").contains("Don't")
                    || mApp.getDBWrapper().getSetting("printer").compareTo("") == 0) {
                mPrint.setVisibility(View.GONE);
            } else {
                mPrint.setVisibility(View.VISIBLE);
            }
            Log.d("TransactionResultresult", result.toString());
            // On success the captured flag is saved, the sign button is locked, and the
            // transaction's subtotal is set from its amount before it is written back.
            if (result == Result.OK) {
                mApp.getDBWrapper().updateSetting("signatureCaptured", "true");
                mSign.setText(R.string.text_signatureSuccess);
                mSign.setEnabled(false);

                // update the amount to signed amount here
                CurrencyAmount amount = new CurrencyAmount(mTransaction.getAmount());
                mTransaction.setSubtotal(amount.toString());

                mApp.getDBWrapper().updateTransaction(mTransaction);
            } else {
                // No dialog is shown once the activity is finishing, because a dialog on a
                // finishing window can fail.
                if (!parent.isFinishing()) {
                    if (result == Result.TIMEOUT_SOCKET) {
                        showCaptureFailedAlert("Socket Timeout");
                    } else if (result == Result.TIMEOUT_CONNECTION) {
                        showCaptureFailedAlert("Connection Timeout");
                    } else {
                        showCaptureFailedAlert("Capture Failed");
                    }
                }
                mSign.setText(R.string.text_signatureFail);
                log("Capture Failed");
            }
            // When the signature came from the automatic prompt, receipts are auto-printed after
            // the capture whether it succeeded or failed.
            if (fromPromptForSignature) {
                checkReceiptAutoPrint();
            }
        }

    }

    /**
     * Called with the text from the email dialog. An invalid address only shows an alert; a valid
     * one sends the receipt by reference number through RestService using the "template" setting,
     * or "tranapi_customer" when that setting is empty.
     */
    private class OnReadyListener implements MyCustomDialog.ReadyListener {
        @Override
        public void ready(String text) {
            if (isEmailValid(text)) {
                String refNum = Long.toString(mResponse.getRefNum());
                String template = mApp.getDBWrapper().getSetting("template");
                if (template.equals("")) {
                    template = "tranapi_customer";
                }
                emailingReceipt.show();
                RestResponseInterface responseInterface = new RestResponseHelper();
                RestService service = new RestService(mApp);
                service.emailReceipt(refNum, text, template, responseInterface);
            } else {
                complain("Email Invalid", "Email entered is not a valid email.");
            }
        }
    }

    /**
     * Both callbacks dismiss the email progress dialog and then show the outcome on the UI thread.
     */
    private class RestResponseHelper implements RestResponseInterface {
        @Override
        public void onSuccess(final String message) {
            Log.d(TAG, "onSuccess()");
            emailingReceipt.dismiss();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    complain("Receipt Sent", "Receipt was emailed to " + message + ".");
                }
            });
        }

        @Override
        public void onError(final String error) {
            Log.d(TAG, "onError()");
            emailingReceipt.dismiss();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    complain("Failed To Send", error);
                }
            });
        }
    }

    /**
     * Sends mCustomer to the server with a token built from the sourceKey and sourcePin settings.
     * On success it stamps the modification time and saves the customer locally; mIsSyncing is
     * true while the task runs.
     */
    private class SyncCustomerTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            mIsSyncing = true;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String refnum = mCustomer.getRefNum();
            DBWrapper dbWrapper = mApp.getDBWrapper();
            SoapSecurityToken token = new SoapSecurityToken(dbWrapper.getSetting("sourceKey"),
                    dbWrapper.getSetting("sourcePin"));

            Hashtable<String, Object> quickupdate = new Hashtable<String, Object>();
            quickupdate.put("token", token);
            quickupdate.put("refnum", refnum);
            quickupdate.put("customer", mCustomer);

            SoapService service = new SoapService(mApp);
            boolean result = service.quickUpdateCustomer(quickupdate);

            if (result) {
                // date modified
                SimpleDateFormat sdf = new SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
                // The timestamp uses an ISO-style pattern with a numeric time-zone offset.
                Date dateModified = new Date();
                mCustomer.setDateModified(sdf.format(dateModified));

                // save in db
                dbWrapper.updateCustomer(mCustomer);
                Log.d("Order_Result", "customer updated in db!");
            } else {
                Log.d("Order_Result", "customer sync error!");
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                // failed
                Log.d("Order_Result", "Result: " + result);
            } else {
                Log.d("Order_Result", "Result: " + result);
            }
            mIsSyncing = false;
        }

    }

    /**
     * Set only by goToSignatureActivity. It makes CaptureSignatureTask run checkReceiptAutoPrint
     * after a capture.
     */
    private boolean fromPromptForSignature = false;

    /**
     * Set only by the print button, so the POS bitmap is offered through askPrintPosReceipt
     * instead of being printed automatically.
     */
    private boolean fromPrintButton = false;
}
