/*
 * Shows the outcome of a cash or check payment and records it. onCreate reads the payment details
 * from the launching intent's extras, fills the screen, and starts RunTransactionTask, whose SOAP
 * response goes to processTransaction on the UI thread. processTransaction updates today's
 * summary, saves a Transaction and, for orders, an OrderPayment and the order's paid state. The
 * buttons then email the receipt (dialog, then OnReadyListener, then an async call whose result
 * reaches mHand), print through Printer, rerun the task, or finish with the extras as the result.
 * Each resume also applies the auto-lock PIN check.
 */
package com.talvilin.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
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
import com.talvilin.library.device.Printer;
import com.talvilin.library.enums.Printers;
import com.talvilin.library.soap.SoapService;
import com.talvilin.library.soap.SoapTransactionResponse;
import com.talvilin.library.struct.Customer;
import com.talvilin.library.struct.Order;
import com.talvilin.library.struct.OrderPayment;
import com.talvilin.library.struct.Summary;
import com.talvilin.library.struct.Transaction;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

public class Order_Result extends Activity{

	private Tracker mTracker;
	
	// Results from cash process.
	private String mInvoiceNumber;
	private String mSaleType;
	private String mPaid;
	private String mChange;
	private String mCustEmail;
	/**
	 * Built from the "transaction" extra. Its total amount feeds the daily summary, the saved
	 * Transaction and the "amountPaid" result returned by Done.
	 */
	private PendingTransaction mTransaction;		//Description, Invoice, Amount, Tax;
	/**
	 * True only when a "customer" extra was passed. It gates the customer email sync in
	 * OnReadyListener.
	 */
	private boolean haveCustEmail = false;
	/**
	 * Set to true only by an "A" result code. Done returns it as the "type" extra.
	 */
	private boolean mIsSuccessful;
	/**
	 * When true and a transaction was saved, Done appends the getEBizExtras fields to its result.
	 */
	private boolean isEbiz;
	private Customer mCustomer;
	/**
	 * Set to true in SyncCustomerTask.onPreExecute and back to false in its onPostExecute.
	 */
	private boolean mIsSyncing = false;
	private boolean mHasPrintCustomer;
	
	private ImageView mImage;
	private ProgressBar mProgress;
	private TextView mProcessStatus;
	private TextView mProcessDetails;
    private Button mEmail,	//Used to display a dialog prompting the cashier to enter an email address
    	mDone,		//Used to exit and return the result to the calling screen
		mPrint,		//Used when the printer is working to print merchant & customer receipts
		mRetry;		//Used if the transaction failed for any reason
    private TextView mTitle; // Custom title bar text.
	/**
	 * Assigned only when a response carries a nonzero reference number. Until then it is null, so
	 * Done skips the e-biz extras. Email and print read the latest value.
	 */
	private Transaction mLastTran;			//most recent transaction
	
	// AppSettings
	private AppSettings mApp;
	private Printers printer;
	private String printAddress;
	private Printer printController;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, and setFeatureInt after it, or the
		// custom title layout is not applied.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.order_result);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_terminal);
	    mApp = (AppSettings)getApplication();

	    if(!getResources().getBoolean(R.bool.isTablet)){
	    	//Lock Screen Portrait
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
		// If getInstance throws IllegalStateException, the tracker is started for this activity
		// and then fetched again.
		try{
			mTracker = EasyTracker.getInstance(this);
		}catch(IllegalStateException ex){
			EasyTracker.getInstance(this).activityStart(this);
			mTracker = EasyTracker.getInstance(this);
		}	
	    // The printer and the views must exist before the task starts, because onPreExecute and
	    // the print button use them.
	    initPrinter();
		initializeUi();
		new RunTransactionTask().execute();
	}
	
	private void initPrinter() {
		printController = new Printer(mApp, this);
    	printController.determinePrinter(mApp.getPrinterName());
		mApp.getDBWrapper().getSetting("printer");
		mApp.getPrinterName();
	}
	
	private void initializeUi() {
    	TextView labelCashTendered = (TextView)findViewById(R.id.label_order_result1);
    	TextView amountCashTendered = (TextView)findViewById(R.id.label_order_result2);
    	TextView labelChangeDue = (TextView)findViewById(R.id.label_order_result3);
      	TextView amountChangeDue = (TextView)findViewById(R.id.label_order_result4);

    	mTitle = (TextView) findViewById(R.id.mytitle);
    	mProgress = (ProgressBar) findViewById(R.id.ProgressBar);
    	mProcessStatus = (TextView)findViewById(R.id.label_order_result5);
    	mProcessDetails = (TextView)findViewById(R.id.label_order_result6);
    	mEmail = (Button)findViewById(R.id.but_trans_email);
    	mDone = (Button)findViewById(R.id.but_trans_done);
    	mPrint = (Button)findViewById(R.id.but_trans_print);
    	mRetry = (Button)findViewById(R.id.but_trans_retry);
    	mImage = (ImageView)findViewById(R.id.image_response);
    	
		// The extras must be non-null. A missing string key yields null, which matters below for
		// "saleType".
		Bundle results = getIntent().getExtras();
		results.size();
		String deviceKey = results.getString("requestCode");
		// isEbiz is true only when "requestCode" equals this exact value, and false when it is
		// absent or different.
		if(deviceKey!=null)
			isEbiz= deviceKey.equals("9998105122");
		else
			isEbiz=false;
		mInvoiceNumber = results.getString("invoice");
		mSaleType = results.getString("saleType");
		mTransaction = (PendingTransaction)results.getSerializable("transaction");	//If the extras contained a 
																					//PendingTransaction object, construct it into an actual object
		mPaid = results.getString("amountPaid");
		mChange = results.getString("amountChange");	//Values for below
		// The email comes from the customer object. When that is null or empty, it falls back to
		// the separate "email" extra.
		if (results.get("customer") != null){
			haveCustEmail = true;
			mCustomer = (Customer)results.get("customer");
    		mCustEmail = ((Customer) results.get("customer")).getEmail();
    		if (mCustEmail == null || mCustEmail.compareTo("")==0){
    			mCustEmail = results.getString("email");
    		}
		}else{
			haveCustEmail = false;
		}

		// mSaleType must be non-null. "cash" shows tendered and change, for example 20.00 and
		// 3.50. Any other value is shown as a check: the check number and the amount paid.
		if (mSaleType.equals("cash")){
			labelCashTendered.setText(R.string.label_cashTendered);
			amountCashTendered.setText(mPaid);
			labelChangeDue.setText(R.string.label_changeDue);
			amountChangeDue.setText(mChange);
		}
		else {
			labelCashTendered.setText(R.string.label_checkNumSign);
			amountCashTendered.setText(results.getString("checkNum"));
			labelChangeDue.setText(R.string.label_amountPaid);
			amountChangeDue.setText(mPaid);
		}
		// Opens the email dialog prefilled with mCustEmail. The address the user confirms goes to
		// OnReadyListener.ready.
		mEmail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mTracker.send(MapBuilder.createEvent("cash/check payment result", //category
						"button press", //action
						"email", //label
						null) //value
						.build());
				new MyCustomDialog(Order_Result.this, getString(R.string.title_emailReceipt),
						mCustEmail, 2, new OnReadyListener()).show();
			}
		});
		mDone.setOnClickListener(new OnClickListener() {			//When the done button is clicked, return the
			@Override												//result to the calling screen
			public void onClick(View v) {
				mTracker.send(MapBuilder.createEvent("cash/check payment result", //category
						"button press", //action
						"done", //label
						null) //value
						.build());
				// Copies every original extra, then overwrites "amountPaid" with the transaction
				// total and adds the success flag, so the caller sees its own inputs plus the
				// outcome.
				Bundle extras = new Bundle();
				extras.putAll(getIntent().getExtras());
				extras.putString("amountPaid", mTransaction.getTotalAmount().toString());
				extras.putBoolean("type", mIsSuccessful);
				if(isEbiz && mLastTran != null){
					extras.putAll(getEBizExtras());
				}
				Intent intentToMain = new Intent();
				intentToMain.putExtras(extras);
				setResult(RESULT_OK, intentToMain);
				finish();
			}
		});
		mPrint.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				mTracker.send(MapBuilder.createEvent("cash/check payment result", //category
						"button press", //action
						"print - merchant", //label
						null) //value
						.build());

				// The "option" extra is passed to the Printer as the printer type, together with
				// the saved and pending transactions.
				String printerType = getIntent().getStringExtra("option");
				printController.askPrintReceipt(printerType, mLastTran, mTransaction);			
			}			
		});
		mRetry.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mTracker.send(MapBuilder.createEvent("cash/check payment result", //category
						"button press", //action
						"retry", //label
						null) //value
						.build());
				// Reruns the same request from the intent extras. onPreExecute hides all buttons
				// again until the new response arrives.
				new RunTransactionTask().execute();
			}
		});
    }
	/**
	 * Copies the saved transaction into string extras. Numeric fields are turned into text by
	 * concatenating "". Both cvv2 keys are always "N/A". Only call this when mLastTran is
	 * non-null, as Done checks.
	 */
	private Bundle getEBizExtras() {
		Bundle bundle = new Bundle();
		// defaulted info
		String resultCode = mLastTran.getStatus();
		String condition = mLastTran.getAuthCode();
		String id = mLastTran.getRefNum()+"";
		String batch = mLastTran.getBatchId()+"";
		String avsCode = mLastTran.getAvsResult();
		String avsResult = mLastTran.getAvsResultCode();
		String result = mLastTran.getStatus();
		String error = mLastTran.getErrorReason();
		String errorCode = mLastTran.getErrorCode()+"";
		String custNum = mLastTran.getCustRefNum()+"";
		bundle.putString("status", resultCode);
		bundle.putString("authcode", condition);	
		bundle.putString("refnum", id);	//refnum
		bundle.putString("batchnum", batch);	//batch
		bundle.putString("avsresult", avsCode);
		bundle.putString("avsresultcode", avsResult);
		bundle.putString("cvv2result", "N/A");		//cvv2
		bundle.putString("cvv2resultcode", "N/A");	//cvv2
		bundle.putString("result", result);
		bundle.putString("error", error);
		bundle.putString("errorcode", errorCode);
		bundle.putString("custnum", custNum);
		return bundle;
	}
	
	
	/**
	 * Runs from onPostExecute on the UI thread. saleType here comes from the "command" extra,
	 * which is separate from mSaleType ("saleType").
	 */
	public void processTransaction(SoapTransactionResponse response){
		
		String saleType = getIntent().getStringExtra("command");
		
		// A null response means no reply arrived. Only the connection error and Retry are shown,
		// and Done stays hidden.
		if (response==null) {
			mProgress.setVisibility(View.GONE);
			mProcessStatus.setVisibility(View.VISIBLE);
			mProcessDetails.setVisibility(View.VISIBLE);
			mRetry.setVisibility(View.VISIBLE);
            mProcessStatus.setText(R.string.text_paymentFailed);
            mProcessDetails.setText(R.string.error_connection);
			return;
		}

		mProgress.setVisibility(View.GONE);
		mProcessStatus.setVisibility(View.VISIBLE);
		mProcessDetails.setVisibility(View.VISIBLE);
        mDone.setVisibility(View.VISIBLE);

        // Result code "A" is the approved path. Any other code, including an empty one, takes the
        // declined branch.
        if (response.getResultCode().equals("A")) {	// Approved
            mIsSuccessful = true;
            mEmail.setVisibility(View.VISIBLE);
            mImage.setVisibility(View.VISIBLE);
            
            // The print button is hidden when the printer setting is empty or contains "Don't".
            if(mApp.getDBWrapper().getSetting("printer").contains("Don't") || mApp.getDBWrapper().getSetting("printer").compareTo("")==0){
            	mPrint.setVisibility(View.GONE);
            }else{
            	mPrint.setVisibility(View.VISIBLE);
            }

            mImage.setImageResource(R.drawable.response_approved);
            
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMddyy", Locale.US);
            // The summary is keyed by today's date as two-digit month, day and year, so all
            // payments on one day add to the same record.
            Summary summary = mApp.getDBWrapper().getSummary(dateFormat.format(new Date()));
            
            // Only "cash:refund" counts as a refund. Every other command adds the total as a sale.
            if (saleType.equals("cash:refund")) {
                mTitle.setText(R.string.title_refundAccepted);
            	summary.addRefund(mTransaction.getTotalAmount());
            }
            else {
                mTitle.setText(R.string.title_transApproved);
            	summary.addSale(mTransaction.getTotalAmount());
            }
            
            mApp.getDBWrapper().updateSummary(summary);
            
            mProcessStatus.setText(R.string.text_paymentSaved);
            mProcessDetails.setText(String.format("Reference #%d", response.getRefNum()));

		} else {
            // Declined: the response's error text is shown with Retry, and Done is already visible
            // from above.
            mImage.setVisibility(View.VISIBLE);
            mRetry.setVisibility(View.VISIBLE);

            mImage.setImageResource(R.drawable.response_declined);
            
            mProcessStatus.setText(R.string.text_paymentFailed);
            mProcessDetails.setText(response.getError());
        }

        /* Return if the transaction did not go through */
        if (response.getRefNum() == 0) {
            return;
        }
        /* Create the transaction and save it in the database */
        mLastTran = new Transaction();
        mLastTran.saveTransactionResponse(response);
        // Type code mapping: "cash:refund" gives Z, "cash" gives CA, and any other command gives
        // CH.
        mLastTran.setType(saleType.equals("cash:refund") ? "Z" :
            (saleType.equals("cash") ? "CA" : "CH"));
        Date now = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        mLastTran.setDateTime(dateFormat.format(now));
        mLastTran.setAmount(mTransaction.getTotalAmount().toString());
        mLastTran.setTax(mTransaction.getTax());
        mLastTran.setInvoice(mTransaction.getInvoice());
        mLastTran.setDescription(mTransaction.getDescription());
        // The card number column stores the sale type in upper case, for example "cash" becomes
        // "CASH". The auth code column stores the check number, which is null for cash.
        mLastTran.setCardNumber(mSaleType.toUpperCase(Locale.US));
        mLastTran.setAuthCode(getIntent().getStringExtra("checkNum"));
        mLastTran.setAmountPaid(mPaid);
        mLastTran.setAmountChange(mChange);
        
        // A return value of -1 means the insert failed. The user sees a toast and the remaining
        // steps still run.
        if (mApp.getDBWrapper().createTransaction(mLastTran) == -1) {
            /* Unable to save it to the database for some reason */
            Toast.makeText(getApplicationContext(),
                    R.string.toast_transactionSaveError, Toast.LENGTH_SHORT).show();
        }

        // The "tag" extra must be non-null. Only "OrderActivity" records an order payment, and
        // only for an approved transaction.
        if(getIntent().getStringExtra("tag").equals("OrderActivity") && mIsSuccessful){
        	// The payment copies invoice, reference number and amounts from the saved transaction,
        	// and the masked card data from the pending one.
        	OrderPayment payment = new OrderPayment();
        	payment.setOrderId(mLastTran.getInvoice());
        	payment.setTransRefNum(mLastTran.getRefNum());
        	payment.setCostAmount(mLastTran.getAmount().toString());
        	payment.setPaidAmount(mPaid);
        	payment.setChangeAmount(mChange);
        	payment.setPaymentType(saleType);
        	payment.setCardNumMasked(mTransaction.getCardNumber());
        	payment.setCardType(mTransaction.getCardType());
        	payment.setPaymentDate(new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(now));
        	// transactionType 104 is recorded as a refund: its cost equals the paid amount and
        	// nothing remains refundable.
        	if(getIntent().getExtras().getInt("transactionType")==104){
        		payment.setCostAmount(mPaid);
        		payment.setAvailableRefundAmount("0.00");
        		payment.setRefund(true);
        	}else{
	            payment.setAvailableRefundAmount(mLastTran.getAmount().toString());
	        	Order order = mApp.getDBWrapper().getOrder(mTransaction.getInvoice());
	        	// The remaining balance comes from the "due" extra. Zero or less marks the order
	        	// PAID and anything above marks it PARTIAL, for example due 0.00 gives PAID and
	        	// 5.00 gives PARTIAL. The order is updated only if it is found.
	        	CurrencyAmount amount = new CurrencyAmount(getIntent().getStringExtra("due"));
	        	if(order != null){
	        		order.setOrderType(amount.getAmount()<=0 ? Order.OrderType.PAID : Order.OrderType.PARTIAL);
	        		mApp.getDBWrapper().updateOrder(order);
	        	}
	        	String checkNum = getIntent().getStringExtra("checkNum");
	        	// The check number is stored as the payment's auth code only when the extra is
	        	// present.
	        	if(checkNum!=null){
	        		payment.setAuthCode(checkNum);
	        	}
        	}
        	mApp.getDBWrapper().createOrderPayment(payment);
        }

        /* Orders use the order print preferences, everything else the quick pay ones */
        String print1,print2;
        // Orders read the order print settings and every other caller reads the quick-pay ones.
        // This also needs a non-null "tag" extra.
        if(getIntent().getStringExtra("tag").equals("OrderActivity")){
        	print1 = mApp.getDBWrapper().getSetting("orderPrint");
        	print2 = mApp.getDBWrapper().getSetting("orderPrintCustomer");
        }else{
        	print1 = mApp.getDBWrapper().getSetting("qpprintmerchant");
        	print2 = mApp.getDBWrapper().getSetting("qpprintcustomer");
        }
		// parseBoolean is true only for "true", ignoring case. An empty or missing setting gives
		// false.
		p_merchant = Boolean.parseBoolean(print1);
		log("p_merchant = " + p_merchant);
		p_customer = Boolean.parseBoolean(print2);
		log("p_customer = " + p_customer);
	}
	/**
	 * Returns without printing on a null response, and prints the merchant copy only when the
	 * result is "A".
	 */
	private void printMerchantReceipt(SoapTransactionResponse response) {

		Receipt mReceipt = new Receipt(mApp, mApp.getApplicationContext());
		mReceipt.setTransaction(mLastTran);
		printAddress = mApp.getPrinterAddress();

		String printerType = getIntent().getStringExtra("option");

		if (response==null){
			log("Response is null, not printing..");
			return;
		}
		else if (response.getResultCode().equals("A")){
			log("Response = A and Printer = " + printer);
			printController.printMerchantReceipt(printerType, mLastTran,mTransaction);			
		}
	}
	
	/**
	 * Logs a customer-print analytics event, then prints only for an "A" result. The response must
	 * be non-null here.
	 */
	private void printCustomerReceipt(SoapTransactionResponse response) {
		mTracker.send(MapBuilder.createEvent("transaction result", //category
				"button press", //action
				"print - customer", //label
				null) //value
				.build());
		Receipt mReceipt = new Receipt(mApp, mApp.getApplicationContext());
		mReceipt.setTransaction(mLastTran);
		String printerType = getIntent().getStringExtra("option");
		if (response.getResultCode().equals("A"))
			printController.printCustomerReceipt(printerType, mLastTran, mTransaction);
		else
			log("Not Approved");
	}
	
	
	////////////////////////////////////////////////////////////////////////////////
    // Background Tasks														
    ////////////////////////////////////////////////////////////////////////////////

	private class RunTransactionTask extends AsyncTask<Void, Void, SoapTransactionResponse> {
		/**
		 * Set in onPreExecute. onPostExecute reports the elapsed milliseconds as the upload
		 * timing.
		 */
		private long mStartTime;
		@Override
		protected void onPreExecute() {
			mEmail.setVisibility(View.GONE);
			mDone.setVisibility(View.GONE);
			mPrint.setVisibility(View.GONE);
		    mRetry.setVisibility(View.GONE);
		    mImage.setVisibility(View.INVISIBLE);
			mProgress.setVisibility(View.VISIBLE);
			mProcessStatus.setVisibility(View.INVISIBLE);
			mProcessDetails.setVisibility(View.INVISIBLE);
			mStartTime = System.currentTimeMillis();
		}
		@Override
		protected SoapTransactionResponse doInBackground(Void... params) {
            /* Load saved data for the transaction */
            Bundle extras = getIntent().getExtras();
            /* Run the transaction */
            Hashtable<String, Object> ht = new Hashtable<String, Object>();
            ht.put("token", extras.getSerializable("token"));
            ht.put("request", extras.getSerializable("request"));
            return new SoapService(mApp).runTransaction(ht);
		}
		@Override
		protected void onPostExecute(SoapTransactionResponse response) {
			mTracker.send(MapBuilder.createTiming("upload", System.currentTimeMillis()-mStartTime, "transaction", "cash/check").build());
			processTransaction(response);
		}
		
	}
	
	/**
	 * Sends mCustomer, with its changed email, to the server. On success it stamps the
	 * modification time and stores the customer locally.
	 */
	private class SyncCustomerTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			mIsSyncing = true;
			mProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			boolean result = false;

			String refNum = mCustomer.getRefNum();
			DBWrapper db = mApp.getDBWrapper();
			// The credentials come from the stored sourceKey and sourcePin settings.
			SoapSecurityToken token = new SoapSecurityToken(db.getSetting("sourceKey"), db.getSetting("sourcePin"));
			
			Hashtable<String, Object> ht = new Hashtable<String, Object>();
			ht.put("token", token);
			ht.put("refnum", refNum);
			ht.put("customer", mCustomer);
			
			SoapService service = new SoapService(mApp);
			result = service.quickUpdateCustomer(ht);
			if (result) {
				// The pattern gives date, a literal T, time, and a numeric zone offset such as
				// -0500.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
				mCustomer.setDateModified(dateFormat.format(new Date()));
				db.updateCustomer(mCustomer);
				Log.d("Order_Result", "customer updated in db!");
			}
			else {
				Log.d("Order_Result", "customer sync error!");
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Both branches log the same text. The progress bar is hidden and the sync flag
			// cleared either way.
			if (!result) {
				Log.d("Order_Result", "Result: " + result);
			} else {
				Log.d("Order_Result", "Result: " + result);
			}
			mProgress.setVisibility(View.GONE);
			mIsSyncing = false;
		}

	}

	/**
	 * Created during construction on the main thread, so handleMessage runs on the UI thread. Only
	 * what 8 is handled: its "receiptEmailed" flag picks the failure or success alert. Other
	 * messages are ignored.
	 */
	private Handler mHand = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case 8:
				boolean status = msg.getData().getBoolean("receiptEmailed");
				if(status == false){
					// Alert box for the failed email.
					AlertDialog alertbox = new AlertDialog.Builder(Order_Result.this).create();
					alertbox.setTitle(getString(R.string.title_emailFail));
					alertbox.setMessage(getString(R.string.error_emailReceipt));
					alertbox.setButton(getString(R.string.button_okay),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
						}
					});
					alertbox.show();
				}else{
					// Alert box for the approved email.
					AlertDialog alertbox = new AlertDialog.Builder(Order_Result.this).create();
					alertbox.setTitle(getString(R.string.title_emailSent));
					alertbox.setMessage(getString(R.string.text_emailSent));
					alertbox.setButton(getString(R.string.button_okay), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
						}
					});
					alertbox.show();
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Called with the address confirmed in the email dialog. It needs mLastTran to be set, because
	 * the receipt is requested by its reference number.
	 */
	private class OnReadyListener implements MyCustomDialog.ReadyListener {
    	@Override
        public void ready(String email) {
            /* Get the user to enter an email and email the customer a copy of their receipt */
    	    SoapService service = new SoapService(mApp);
    	     SoapSecurityToken token = new SoapSecurityToken (mApp.getDBWrapper().getSetting("sourceKey"), mApp.getDBWrapper().getSetting("sourcePin"));
    	    String templateName = mApp.getDBWrapper().getSetting("template");
    	    // An empty template setting falls back to "tranapi_customer".
    	    if(templateName.length()<=0){
    	    	templateName = "tranapi_customer";
    	    }
    	    Hashtable<String, Object> ht = new Hashtable<String, Object>();
    	    ht.put("token", token);
    	    ht.put("refnum", mLastTran.getRefNum());
    	    ht.put("receiptname", templateName);
    	    ht.put("email", email);
    	    
    	    // The result arrives later on mHand, so this method returns before the email is sent.
    	    service.EmailTransactionReceiptByNameAsync(ht, mHand);

    		if (mCustEmail != null){
	    		if (haveCustEmail){
    				if (email.toLowerCase(Locale.getDefault()).compareTo(mCustEmail.toLowerCase(Locale.getDefault()))!=0){
	    		    	String customerId = getIntent().getStringExtra("custnum");
	    		    	if (customerId == null){
	    		    		Log.d("Order_Result", "custId = null");
	    		    		customerId = getIntent().getStringExtra("custnum");
	    		    		if (customerId == null)
	    		    			customerId = mCustomer.getRefNum();
	    		      	}
	    		    	Log.d("Order_Result","Customer ID is: " + customerId);
	    		    	// The new address is written into mCustomer before the task starts,
	    		    	// because SyncCustomerTask reads mCustomer in the background.
	    		    	mCustomer.setEmail(email);
	    		    	new SyncCustomerTask().execute();
    				}
	    		}
    		}
        
    	}
    }
	
	/**
	 * The body is empty, so every message passed here is discarded.
	 */
	private void log(String s) {
	}
	
	//Private Fields
	private boolean p_merchant=false;
	private boolean p_customer=false;
	
	@Override
	public void onStart(){
		super.onStart();
		// Paired with activityStop in onStop, so analytics counts this screen only while it is
		// visible.
		EasyTracker.getInstance(this).activityStart(this); 
	}
	
	@Override
	public void onStop(){
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this); 
	}
	
	@Override
	public void onBackPressed(){
		//this key press does nothing
	}
	
	@Override
	protected void onResume() {
        super.onResume();
        checkPin();
    }
	
	@Override
    public void finish() {
        super.finish();
        if (printController != null)
        	printController.disconnectPrinter();
    }
    
	
	/**
	 * Measures the time since the last recorded pause and then records now, so every resume
	 * restarts the clock. Example: with "5 Minute" and 360000 ms elapsed, 360000 >= 300000, so the
	 * PIN screen opens and this activity finishes.
	 */
	private void checkPin() {
        if (mApp == null)
        	mApp = (AppSettings)getApplication();
    	String pinRequired = mApp.getDBWrapper().getSetting("autoLock");
    	long now = new Date().getTime();
    	long lastPaused = now - mApp.getLastPause();
    	mApp.setLastPause(now);
    	// No lock applies when auto-lock is "Never" or the stored PIN is not exactly 4 characters.
    	if (pinRequired.equals("Never") || mApp.getDBWrapper().getSetting("pin").length() != 4)
    		return;
    	// The thresholds are 1, 5 and 15 minutes and 1 hour in milliseconds, compared with >=. The
    	// 8-hour case alone uses a strict >.
    	if ((pinRequired.equals("1 Minute") && lastPaused >= 60000) ||
    			(pinRequired.equals("5 Minute") && lastPaused >= 300000) ||
    			(pinRequired.equals("15 Minute") && lastPaused >= 900000) ||
    			(pinRequired.equals("1 Hour") && lastPaused >= 3600000) ||
    			(pinRequired.equals("8 Hours") && lastPaused > 28800000)) {
    		Intent intent = new Intent(getApplicationContext(), Pin_Activity.class);
    		startActivity(intent);
    		finish();
    	}
    }
}
