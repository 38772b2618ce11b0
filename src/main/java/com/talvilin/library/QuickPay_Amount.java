/*
 * Collects a subtotal and a tax amount, shows their sum as the total, and hands that total to the
 * next step of a sale, refund, order refund or other transaction. onCreate reads the launching
 * intent, which is either a normal in-app launch or a SEND intent from an outside caller, and sets
 * the transaction type, command and any prior transaction or pending order. Text watchers on the
 * two fields keep the total label current. The action button, the Next key or the tip screen then
 * lead to payClicked or nextClicked, which build the intent for the next screen. onActivityResult
 * closes this screen once a later screen reports success.
 */
package com.talvilin.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.talvilin.library.classes.CurrencyAmount;
import com.talvilin.library.classes.DecimalFormattingTextWatcher;
import com.talvilin.library.classes.PendingTransaction;
import com.talvilin.library.classes.SoapSecurityToken;
import com.talvilin.library.db.DBWrapper;
import com.talvilin.library.soap.SoapTransactionDetail;
import com.talvilin.library.soap.SoapTransactionRequestObject;
import com.talvilin.library.soap.SoapTransactionResponse;
import com.talvilin.library.struct.Transaction;

import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Controller that takes in SubTotal and Tax and calculates the total amount. This class is also used
 * for refunding cash transactions and orders, so it is important to be careful when making changes
 * to this class.
 */
public class QuickPay_Amount extends Activity
{
	public static final String TAG = "QuickPay_Amount";
	
	/**
	 * These codes serve as the "transactionType" extra and as request codes for
	 * startActivityForResult; PROMPT_FOR_TIP is used only as a request code.
	 */
	public static final int QUICK_CREDIT 			= 100;
	public static final int QUICK_PAY 				= 101;
	public static final int QUICK_SALE 				= 102;
	public static final int PAYMENT_CUSTOMER 		= 103;
	public static final int ORDER_REFUND 			= 104;
	public static final int GIFT_CARD_SALE 			= 105;
	public static final int GIFT_CARD_REFUND 		= 106;
	public static final int PROMPT_FOR_TIP 			= 107;

	
	private Button mAction, mNext, mPrevious;
	private EditText mEditSubTotal, mEditTax;
	private TextView mLabelAuth, mLabelTotal;
	
	/**
	 * mSubTotal, mTax and mTotalAmount hold thousandths of a currency unit: the two-decimal field
	 * text has its separators removed and is multiplied by 10.
	 */
	private long mSubTotal, mTax;
	/**
	 * The "saleTax" setting with its decimal points removed; it is set only when auto tax is on.
	 */
	private long mTaxRate;
    private long mTotalAmount;
	
	private boolean mIsAutoTax;
	/**
	 * Set when a screen started from here returns without success, so onResume puts focus back on
	 * the tax field.
	 */
	private boolean mHasBackedHere;
	private int mTransactionType;
	private String mCommand;
	private PendingTransaction mPending;
	
	private boolean isGiftCard;
	
	private Transaction mTransaction;
	private AppSettings mApp;
	/**
	 * Starts as "0.00" and is replaced by the tip returned from the tip screen before payClicked
	 * runs.
	 */
	private String mTip = "0.00";

	
	/**
	 * True only for a SEND intent carrying the matching requestCode; it changes how the button
	 * label and the field values are set.
	 */
	private boolean isEBiz;

	private Context context;
	
	private EBizObjects mBizObjects;
	
	private AudioSwiperBroadcastReceiver audioSwiperReceiver;
	/**
	 * The largest number of digits each amount field's formatting watcher accepts.
	 */
	private static final int MAX_DIGITS = 9;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
    	// The custom title feature must be requested before setContentView, and its layout set
    	// after it, or the window feature call fails.
    	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);                     
    	setContentView(R.layout.quickpay_amount);
    	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_address);
		
    	mApp = (AppSettings) getApplication();
		context = this;
    	
    	//Lock orientation for phones
    	if (!getResources().getBoolean(R.bool.isTablet))
    	{
    		log("not tablet");
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	}
    	else
    	{
    		setRequestedOrientation(lockOrientation());
    	}
    	
    	//Register AudioSwiper Receiver
    	audioSwiperReceiver = new AudioSwiperBroadcastReceiver(mApp, this, new AudioSwiperHelper());
    	
		String calcTax			= mApp.getDBWrapper().getSetting("calcTax");
		// A missing "calcTax" setting counts as false. The branches below turn auto tax off again
		// for refunds and prior transactions, which bring their own tax.
		mIsAutoTax 		= (calcTax != null && Boolean.parseBoolean(calcTax));
    	
		Bundle extras = getIntent().getExtras();
		String action = getIntent().getAction();
		// Selects the launch path: with no "requestCode" extra this is an in-app launch, and with
		// this exact value plus a SEND action the data comes from the EBizObjects wrapper. Any
		// other value leaves the type at its default of 0 with no transaction loaded.
		String intentSource = extras.getString("requestCode");
		
		mCommand = extras.getString("command");
		
		if(intentSource == null){
			
    		// Defaults to QUICK_PAY. Only ORDER_REFUND loads a pending order; every type except
    		// QUICK_PAY and PAYMENT_CUSTOMER expects a serialized Transaction in the "transaction"
    		// extra.
    		mTransactionType = getIntent().getIntExtra("transactionType", QuickPay_Amount.QUICK_PAY);	
    		
    		isGiftCard = getIntent().getBooleanExtra(AppSettings.KEY_IS_GIFTCARD, false);
        	
    		if(mTransactionType == QuickPay_Amount.ORDER_REFUND){
    			mPending = (PendingTransaction) getIntent().getSerializableExtra("transaction");
    			mIsAutoTax = false;
    		}else if (!(mTransactionType == QuickPay_Amount.QUICK_PAY) && mTransactionType != QuickPay_Amount.PAYMENT_CUSTOMER){
    			
	    		mTransaction = (Transaction) getIntent().getSerializableExtra("transaction");
	    		mIsAutoTax = false;
    		}
    		    		
		}else if (intentSource != null && intentSource.equals("9998105122")){

			if ("android.intent.action.SEND".equals(action)) {
				isEBiz = true;
				mBizObjects = new EBizObjects(extras);
				
				mTransactionType = mBizObjects.getTransactionType();
				
				if(mTransactionType == QuickPay_Amount.ORDER_REFUND){
	    			mPending = mBizObjects.getPending();
	    		}else if(!(mTransactionType == QuickPay_Amount.QUICK_PAY)){
	    			mTransaction = mBizObjects.getTransaction();  
	    		}else // "command" holds the type number; a quick payment runs the sale type's command
	    			getIntent().putExtra("command", mCommand = mApp.getDBWrapper().getSetting("saleType").equals("Sale") ? "cc:sale" : "cc:authonly");
			}
		}
		
    	mSubTotal = 0;
    	mTax = 0;

    	initializeUi();    	    
	}
	
	/**
	 * Converts the current rotation and screen shape into a fixed orientation constant so the
	 * screen does not rotate while open. For example, ROTATION_90 on a display wider than it is
	 * tall gives SCREEN_ORIENTATION_LANDSCAPE. The variable holds a Surface rotation on entry and
	 * an ActivityInfo constant on return.
	 */
	private int lockOrientation()
	{
		Display display = getWindowManager().getDefaultDisplay();
		int rotation = display.getRotation();		
		int height = display.getHeight();
		int width = display.getWidth();
		
		switch (rotation)
		{ 
			case Surface.ROTATION_90: 
				if (width > height)
					rotation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				else 
					rotation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT; 
				break;
				
			case Surface.ROTATION_180: 
				if (width > height)
					rotation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE; 
				else 
					rotation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT; 
				break;	
				
			case Surface.ROTATION_270:
				if (width > height)
					rotation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE; 
				else 
					rotation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; 
				break;
				
			default : 
				if (width > height)
				{
					log("rotation -= 0");
					rotation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				}
				else
					rotation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; 
		}
		
		return rotation;
	}
	
	/**
	 * Sets up UI for the activity. Sets the action button to pay or refund depending on the
	 * command and the transaction type.
	 */
	private void initializeUi()
	{
		TextView mTitle = (TextView) findViewById(R.id.mytitle);
		mAction 		= (Button) 	 findViewById(R.id.mybutton);
		mEditSubTotal 	= (EditText) findViewById(R.id.edit_subtotal);
		mEditTax 		= (EditText) findViewById(R.id.edit_tax);
		
		mLabelTotal = (TextView) 	 findViewById(R.id.label_amount);
		mLabelAuth  = (TextView) 	 findViewById(R.id.status_left);
		
		mNext 			= (Button) 		findViewById(R.id.but_amount_next);
		mPrevious 		= (Button)		findViewById(R.id.but_amount_prev);
		
		Bundle extras   = getIntent().getExtras();
		
		// Set up title and buttons
		mTitle.setText(R.string.title_amount);
		
		if(!isEBiz){
	
			// The in-app path also shows Refund when the command is "refund"; the eBiz path
			// decides by transaction type alone.
			if (("refund".equals(mCommand)) || mTransactionType == QuickPay_Amount.QUICK_CREDIT || mTransactionType == QuickPay_Amount.ORDER_REFUND)	
			{
				mAction.setText(R.string.button_refund);			
			}
			else
			{
				mAction.setText(R.string.button_pay);
			}
		}else{
			if ((mTransactionType == QuickPay_Amount.QUICK_CREDIT) || (mTransactionType == QuickPay_Amount.ORDER_REFUND)){
				mAction.setText(R.string.button_refund);
			}else{
				mAction.setText(R.string.button_pay);
			}
		}
		
		// Stays hidden until updateTotalAmount sees a subtotal above zero.
		mAction.setVisibility(View.INVISIBLE);
		
		// If passed in amount was from PostAuth, set the sub-title
		String auth = extras.getString("authcode");		
		// The sub-title is shown only when a non-empty "authcode" extra came in.
		if (auth != null && auth.length() > 0)
		{
			mLabelAuth.setText(String.format(getString(R.string.text_postAuth), auth));
		}
		
		// Set up listeners
		mAction.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				Boolean tipPrompt;
				boolean enableTip;
				
				// A tip is requested only when this setting says "Prompt for Tip" and the command
				// is a sale or auth-only. Otherwise the total goes straight to payClicked.
				tipPrompt = mApp.getDBWrapper().getSetting("enableTip").equals("Prompt for Tip");
				// The label uses US currency format, so "$" is removed here while any thousands
				// comma stays; payClicked removes the comma.
				String totalAmount = mLabelTotal.getText().toString().replace("$", "");

				if(("cc:sale".equals(mCommand)) || ("cc:authonly".equals(mCommand))){
					enableTip = true;
				}else
					enableTip = false;
				
				if(enableTip && tipPrompt)
				{
					Intent tipIntent = new Intent(QuickPay_Amount.this, Prompt_For_Tip.class);
					tipIntent.putExtra("amount", totalAmount);
					// The tip screen returns the amount and the tip through onActivityResult,
					// which then calls payClicked.
					startActivityForResult(tipIntent, PROMPT_FOR_TIP);
				}
				else{
					payClicked(totalAmount);
				}
			}
		});
		
		
		mNext.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				nextClicked();			
			}
		});
		
		mPrevious.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				backClicked();
			}
		});
		
		
		// automatically calculate tax, or focus to tax field for manual entry
		if (mIsAutoTax)
		{
			String rate = mApp.getDBWrapper().getSetting("saleTax");
			try
			{
				// Only the decimal points are removed, so "8.25" becomes 825. If parsing fails the
				// rate becomes 0, which also triggers the warning below.
				mTaxRate = Long.parseLong(rate.replace(".",""));
			}
			catch(NumberFormatException e)
			{
				mTaxRate = 0;
				log(e.getMessage());
			}
			
			if (mTaxRate == 0)
				complain(getString(R.string.title_warn), getString(R.string.warn_taxNotSet));
				
			// The tax field is filled by updateTotalAmount, so it is not focusable and gets none
			// of the manual-entry listeners below.
			mEditTax.setFocusable(false);
		}
		else
		{
			mEditTax.setOnEditorActionListener(new OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
				{
					switch (actionId) 
					{
						case EditorInfo.IME_ACTION_NEXT:
						case EditorInfo.IME_ACTION_DONE: 
							// nextClicked is already past the focus step here because the tax
							// field has focus, so it goes on to validation and the next screen.
							nextClicked();
							return true;
						default:
							return false;
					}
				}
			});
		
			mEditTax.setOnKeyListener(new OnKeyListener()
	        {
	            public boolean onKey(View view, int keyCode, KeyEvent event)
	            {
	                // The screen closes on key down. Returning false still passes the key on.
	                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK))
	                	finish();
	                
	                return false;
	            }
	        });
			
	        // Each edit reformats the text to two decimals and then recomputes the total.
	        mEditTax.addTextChangedListener(new DecimalFormattingTextWatcher(mEditTax, 2, MAX_DIGITS)
	        {
	        	
	            @Override
	            public void afterTextChanged(Editable editable)
	            {
	                super.afterTextChanged(editable);
	                updateTotalAmount();
	            }
	        });

		}
		
        mEditSubTotal.setOnEditorActionListener(new OnEditorActionListener()
		{
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				switch (actionId) 
				{
					case EditorInfo.IME_ACTION_NEXT:
					case EditorInfo.IME_ACTION_DONE: 
						// With manual tax, this first moves focus to the tax field; a second Next
						// from there continues.
						nextClicked();
						return true;
					default:
						return false;
				}
			}
		});
		
		mEditSubTotal.setOnKeyListener(new OnKeyListener()
        {
            public boolean onKey(View view, int keyCode, KeyEvent event)
            {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK))
                	finish();
                
                return false;
            }
        });
		
        mEditSubTotal.addTextChangedListener(new DecimalFormattingTextWatcher(mEditSubTotal, 2, MAX_DIGITS)
        {
            @Override
            public void afterTextChanged(Editable editable)
            {
                super.afterTextChanged(editable);
                updateTotalAmount();
            }
        });
        
        // --- update values with prior data
        
        // order refund: start from the pending order's total
        if (mTransactionType == QuickPay_Amount.ORDER_REFUND)
        {
        	// Setting the text runs the subtotal watcher, so the total and the button's visibility
        	// are updated at once.
        	mEditSubTotal.setText(mPending.getTotalAmount().toString());
            mEditSubTotal.setSelection(mEditSubTotal.getText().length());           
        }
        else if (!(mTransactionType == QuickPay_Amount.QUICK_PAY) && mTransaction != null)
        {
        	// The stored amount includes tax, so tax is subtracted to get the subtotal. For
        	// example, amount "10.80" and tax "0.80" give subtotal 10.00. The subtotal is set
        	// before the tax field, so the total is recomputed again once the tax text arrives.
        	CurrencyAmount amount = new CurrencyAmount(mTransaction.getAmount());
        	String strTax = mTransaction.getTax();        	
        	if (!strTax.equals("0.00"))
        		amount = amount.subtract(new CurrencyAmount(strTax));
        	
        	mEditSubTotal.setText(amount.toString());
            mEditTax.setText(mTransaction.getTax());
            mEditSubTotal.setSelection(mEditSubTotal.getText().length());
            mEditTax.setSelection(mEditTax.getText().length());
        }        
        
        // if we're in an intent that was EBiz's, update the fields according to that intent
        if(isEBiz){
        		
        	// For eBiz launches the raw "amount" and "tax" extras override any values set above.
        	// The tax field's watcher exists only when auto tax is off.
        	String ebamount  = extras.getString("amount");
        	
        	log("Amount from bundle = "+ebamount);
        	
        	log("Amount ="+mBizObjects.getAmount());
        	
        	mEditSubTotal.setText(ebamount);
        	
        	String ebtax  = extras.getString("tax");
        	
        	mEditTax.setText(ebtax);
        	     	
        }
	}
	
	/**
	 * Handles results from the payment, refund and tip screens.
	 */
	@Override
	protected void onActivityResult(int request, int result, Intent data)
	{
		// If the next screen finished, finish this one, too
		if (request == QuickPay_Amount.QUICK_PAY)
		{
			// -1 and 0 are Activity.RESULT_OK and RESULT_CANCELED. A success is passed up to this
			// screen's caller with the same data, and this screen closes.
			if (result == -1)
			{
				if(data != null){
					SoapTransactionResponse response = (SoapTransactionResponse) data.getSerializableExtra("soapresult");
					log("not null");
				}
				
				this.setResult(-1, data);				
				this.finish();
			}
			else
				mHasBackedHere = true;
		}
		else if(request == QuickPay_Amount.PROMPT_FOR_TIP)
		{
			if (result == -1)
			{
				// The returned amount may contain "$"; it is removed here, and payClicked removes
				// commas.
				String totalAmount = data.getStringExtra("amount");
				mTip = data.getStringExtra("tip");

				payClicked(totalAmount.replace("$", ""));
			}
		}
		else if (result == 0)
		{
			// Any other request code that comes back canceled is handled like a back press, which
			// moves focus to tax on resume.
			mHasBackedHere = true;
		}
		
	}
    	
	/**
	 * Calculates Total amount from SubTotal + Tax and prints it to the label.
	 */
    private void updateTotalAmount()
    {
    	// Strip the separators and scale the amount to thousandths
    	mSubTotal = Long.parseLong(mEditSubTotal.getText().toString().replaceAll("[.,]", "")) * 10;    	
    	
    	if (mIsAutoTax)
    	{	
    		// The thousandths subtotal is multiplied by the rate digits, and the value is divided
    		// by 100000000 for display. The tax field is then read back on the next line, so the
    		// shown, rounded text is what gets added.
    		mTax = mSubTotal * mTaxRate;    		
    		mEditTax.setText(String.format(getString(R.string.money_text), ((double)mTax / 100000000)));
    		    		
    	}
    	    	 
    	// Only "." is removed here, unlike the subtotal, which also removes commas. Tax "1.03"
    	// gives 1030, and with subtotal 12500 the total is 13530, shown as $13.53.
    	mTax = Long.parseLong(mEditTax.getText().toString().replace(".", "")) * 10;
    	mTotalAmount = mSubTotal + mTax;
    	
        mLabelTotal.setText(NumberFormat.getCurrencyInstance(Locale.US).format(((double)mTotalAmount / 1000)));    	
        
        // The button depends on the subtotal alone; a zero subtotal with nonzero tax still hides
        // it.
        if (mSubTotal > 0)
    	{
        	mAction.setEnabled(true);
   	      	mAction.setVisibility(View.VISIBLE);
    	}
        else
        {
        	mAction.setEnabled(false);
     		mAction.setVisibility(View.INVISIBLE);
        }

    }
	
	/**
	 * Go back either to sub total, or back to home if on sub total
	 */
	private void backClicked()
	{
		if(mEditTax.isFocused())
			mEditSubTotal.requestFocus();
		else{
			// The keyboard is hidden before finishing so it does not stay on screen over the
			// previous activity.
			if (getWindow().getCurrentFocus().getWindowToken() != null)
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
				imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);	
		    }
			finish();
		}
	}	

	private void payClicked(String totalAmount)
	{		
		SoapSecurityToken token = new SoapSecurityToken(mApp.getDBWrapper().getSetting("sourceKey"), mApp.getDBWrapper().getSetting("sourcePin"));
		
		String invoice = "";
		
		/*use the next invoice number from the database if auto*/
		String inc = mApp.getDBWrapper().getSetting("incInvoice");
		
		// The US currency label adds commas from 1,000 upward. They are removed so the amount
		// parses in later steps.
		if (totalAmount.contains(","))
		{
			totalAmount = totalAmount.replace(",", "");			
		}
		
		// "incInvoice" must be the text "true" for the stored next invoice number to be used;
		// otherwise the invoice is empty.
		if (Boolean.parseBoolean(inc))
		{
			invoice = mApp.getDBWrapper().getSetting("nextInvoice");
		}		

		//QUICK_PAY
		if (mTransactionType==QuickPay_Amount.QUICK_PAY)
		{
			DBWrapper db = mApp.getDBWrapper();
			boolean enableCC = Boolean.parseBoolean(db.getSetting("enableCC"));
			boolean enableCash = Boolean.parseBoolean(db.getSetting("enableCash"));
			boolean enableCheck = Boolean.parseBoolean(db.getSetting("enableCheck"));
			// This activity's own intent is reused, so its extras such as "command" and "authcode"
			// go along. The default target is the payment options screen, and the screen jumps
			// straight to a method when exactly one of card, cash or check is enabled. With
			// several methods enabled, cc:postauth still goes straight to card entry.
			Intent intent = this.getIntent();
			intent.setClass(this, Payment_Options.class);
			if(enableCC && !enableCash && !enableCheck)
				intent.setClass(this, QuickPay_Card.class);
			else if(enableCash && !enableCC && !enableCheck)
				intent.setClass(this, Cash_Activity.class);
			else if(enableCheck && !enableCash && !enableCC)
				intent.setClass(this, Check_Activity.class);	
			else if ("cc:postauth".equals(mCommand))
				intent.setClass(this, QuickPay_Card.class);		
		
			intent.putExtra("tag", TAG);
			intent.putExtra("token", token);
			intent.putExtra("amount", totalAmount);
			intent.putExtra("tax" , mEditTax.getText().toString());
			intent.putExtra("invoice", invoice);
			intent.putExtra("transactionType", mTransactionType);
			intent.putExtra("ponum", "");
			intent.putExtra("desc", "");
			intent.putExtra("tip", mTip);

			if(mApp.getSwiperName().contains("MP200")) {
				intent.putExtra("middleware", true);
			}
			
			HashMap saleData = new HashMap();
			saleData.put("amount", totalAmount);
			saleData.put("invoice", invoice);
			saleData.put("tax", mEditTax.getText().toString());
			// Any command other than auth-only is sent as "cc:sale" in the middleware map.
			saleData.put("command", "cc:authonly".equals(mCommand) ? "cc:authonly" : "cc:sale");
			
			intent.putExtra("middlewaredata", saleData);
					
			// The request code is QUICK_PAY here, so onActivityResult closes this screen when the
			// payment succeeds.
			startActivityForResult(intent, mTransactionType);
		}
		else if (mTransactionType == QuickPay_Amount.ORDER_REFUND) //ORDER_REFUND
		{			
			// Both amounts are compared as digit strings with the points removed, so both must
			// have two decimals. For example, 12.50 against 15.00 compares 1250 with 1500 and is
			// allowed.
			long amount = Long.parseLong(totalAmount.replace(".", ""));
			long pending_total = Long.parseLong((mPending.getTotalAmount().toString()).replace(".", ""));
			
			
			if (amount <= pending_total)
			{
				// The pending order's total becomes the entered amount, and both branches below
				// copy it into their request or details object.
				mPending.setTotalAmount(new CurrencyAmount(totalAmount));
				Intent intent = this.getIntent();
				String command = intent.getStringExtra("command");
				// Only "cash:refund" and "cc:credit" set a target class. For any other command the
				// reused intent keeps this activity as its class.
				if (command.equals("cash:refund"))
				{	
					SoapTransactionRequestObject request = (SoapTransactionRequestObject) intent.getSerializableExtra("request");
					request.getDetails().setAmount(mPending.getTotalAmount());
					intent.setClass(this, Order_Result.class);
					intent.putExtra("token", token);
					intent.putExtra("transaction", mPending);
					intent.putExtra("request", request);
					intent.putExtra("due", totalAmount);
					intent.putExtra("saleType", "cash");
					intent.putExtra("amountPaid", totalAmount);
					intent.putExtra("amountChange", "0.00");
				}
				else if (command.equals("cc:credit"))
				{
					SoapTransactionDetail details = (SoapTransactionDetail) intent.getSerializableExtra("details");
					details.setAmount(mPending.getTotalAmount());					
					intent.setClass(this, QuickPay_SavedCard.class);
					intent.putExtra("token", token);
					intent.putExtra("transaction", mPending);
					intent.putExtra("details", details);
				}
				intent.putExtra("ponum", "");
				intent.putExtra("desc", "");
				intent.putExtra("invoice", invoice);
				// Started with the QUICK_PAY request code so that a successful refund also closes
				// this screen.
				startActivityForResult(intent, QuickPay_Amount.QUICK_PAY);
			}
			else {
				Toast.makeText(this, String.format(getString(R.string.toast_refundAmountExceedError), mPending.getTotalAmount().toString()), Toast.LENGTH_SHORT).show();
			}
		}
		
		else //all other transaction types go to the saved card screen
		{	
			if(mTransaction == null){
				mTransaction = new Transaction();
			}
			
			mTransaction.setAmount(totalAmount);
			mTransaction.setTax(mEditTax.getText().toString());
			mTransaction.setTip(mTip);
			mTransaction.setInvoice(invoice);
			
			Intent intent = new Intent(this, QuickPay_SavedCard.class);
			
			// A customer payment passes every incoming extra on. The other types pass only the
			// gift card flag, along with the transaction and type below.
			if (mTransactionType == QuickPay_Amount.PAYMENT_CUSTOMER) {
				intent.putExtras(getIntent().getExtras());
			} else {
				intent.putExtra(AppSettings.KEY_IS_GIFTCARD, isGiftCard);
			}
			
			intent.putExtra("transaction", mTransaction);
			intent.putExtra("transactionType", mTransactionType);
			// Started without a result, so this screen stays open underneath and onActivityResult
			// never sees this screen's outcome.
			startActivity(intent);
		}
	}
	
	private void nextClicked()
	{		
		SoapSecurityToken token = new SoapSecurityToken(mApp.getDBWrapper().getSetting("sourceKey"), mApp.getDBWrapper().getSetting("sourcePin"));
		
		// Next works in two steps when tax is entered by hand: the first press moves focus to tax,
		// and the next press continues. With auto tax it continues at once.
		if( (!mIsAutoTax) && (!mEditTax.isFocused()) )
		{
			mEditTax.requestFocus();
			mEditTax.setSelection(mEditTax.getText().length());
		}
		else
		{		
			/*use the next invoice number from the database if auto*/
			String invoice = "";
			String inc = mApp.getDBWrapper().getSetting("incInvoice");
			if (Boolean.parseBoolean(inc))
			{
				invoice = mApp.getDBWrapper().getSetting("nextInvoice");
			}		
			
			// mTotalAmount is in thousandths, so any positive total passes this check.
			if (mTotalAmount < 1)
				complain(getString(R.string.title_error), getString(R.string.error_subtotal));
			else if (mTransactionType == QuickPay_Amount.ORDER_REFUND)
				payClicked(mLabelTotal.getText().toString().replace("$", ""));
			else
			{		
				Intent intent = new Intent(this, QuickPay_Desc.class);
				intent.putExtra("tag", TAG);
				intent.putExtra("amount", mLabelTotal.getText().toString().replace("$", ""));			
				intent.putExtra("tax" , mEditTax.getText().toString());
				intent.putExtra("transactionType", mTransactionType);
				intent.putExtra("command", mCommand);
				intent.putExtra("authcode", getIntent().getStringExtra("authcode"));
				
				HashMap saleData = new HashMap();
				saleData.put("amount", mLabelTotal.getText().toString().replace("$", ""));
				saleData.put("invoice", invoice);
				saleData.put("tax", mEditTax.getText().toString());
				saleData.put("command", "cc:authonly".equals(mCommand) ? "cc:authonly" : "cc:sale");
				
				intent.putExtra("middlewaredata", saleData);
				
				
				// Only QUICK_PAY waits for a result, so only its success closes this screen; the
				// other types leave it open underneath.
				if (mTransactionType == QuickPay_Amount.QUICK_PAY)
				{
					startActivityForResult(intent, QuickPay_Amount.QUICK_PAY);
				}
				else if (mTransactionType != QuickPay_Amount.ORDER_REFUND)
				{			
					if(mTransaction == null){
						mTransaction = new Transaction();
					}
					
					// The total here still contains any thousands comma, unlike the amount
					// payClicked sets after removing commas.
					mTransaction.setAmount( mLabelTotal.getText().toString().replace("$", ""));
					mTransaction.setTax(mEditTax.getText().toString());
					mTransaction.setInvoice(invoice);
					
					intent.putExtra("transaction", mTransaction);
					
					startActivity(intent);
				}	
			}
		}
	}
	
	/**
	 * Shows a modal message whose OK button only dismisses the dialog.
	 */
	private void complain(String tle, String msg)
	{
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle(tle);
		alert.setMessage(msg);
		alert.setButton(getString(R.string.button_okay), new DialogInterface.OnClickListener()
		{ 
			public void onClick(DialogInterface dialog, int which)
			{ } } );
		alert.show();	
	}
	
	@Override
	public void onStart() 
	{
	   super.onStart();
	   // The analytics start and stop calls are paired across onStart and onStop so the screen's
	   // visible time is tracked.
	   EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onStop() 
	{
	   super.onStop();
	   EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Receives swiper connect and disconnect callbacks from the receiver and shows the toasts on
	 * the UI thread through runOnUiThread. A connect call with USB set to false shows nothing.
	 */
	public class AudioSwiperHelper implements AudioSwiperInterface
	{
		@Override
		public void connected(boolean USB)
		{
			if (USB)
			{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, "PaySaber Connected", Toast.LENGTH_LONG).show();
					}
				});
			}
		}
		
		@Override
		public void disconnected()
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, "PaySaber Disconnected", Toast.LENGTH_LONG).show();
				}
				});
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		checkPin();

		//Register AudioSwiper receiver
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		// Registered for headset plug broadcasts on every resume, which matches the unregister in
		// onPause. An unpaired unregister would throw IllegalArgumentException.
		registerReceiver(audioSwiperReceiver, intentFilter);			
		
		//if we're returning to this activity, make the tax field receive focus
		if (mHasBackedHere && !mIsAutoTax)
			mEditTax.requestFocus();
		else				
			mEditSubTotal.requestFocus();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		if(audioSwiperReceiver != null){
			audioSwiperReceiver.unbindService();
			audioSwiperReceiver.disconnectSwiper();
			unregisterReceiver(audioSwiperReceiver);
		}
	}
		
    private void checkPin()
	{
    	if (mApp == null)
    		mApp = (AppSettings) getApplication();
    	
    	// The elapsed time since the last recorded pause is taken before the current time is
    	// stored. The store happens before the early return, so every resume resets the clock.
    	String lockTime = mApp.getDBWrapper().getSetting("autoLock");
		long currentTime = new Date().getTime();
		long lastTime = currentTime - mApp.getLastPause();
		mApp.setLastPause(currentTime);
		
		// Locking is skipped when it is set to "Never" or when the stored PIN does not have
		// exactly four characters.
		if (lockTime.equals("Never") || mApp.getDBWrapper().getSetting("pin").length() != 4)
			return;
		// For example, "5 Minute" with 301000 ms elapsed opens the PIN screen and closes this one.
		// Any setting text not listed never locks.
		if ( (lockTime.equals("1 Minute") && (lastTime >= 60000)) ||
			 (lockTime.equals("5 Minute") && (lastTime >= 300000)) ||
			 (lockTime.equals("15 Minute") && (lastTime >= 900000)) || 
			 (lockTime.equals("1 Hour") && (lastTime >= 3600000)) ||
			 (lockTime.equals("8 Hours") && (lastTime > 28800000)))
		{
		    startActivity(new Intent(getApplicationContext(), Pin_Activity.class));
		    finish();
		}
	}
    
    /**
     * The body is empty, so every log call in this class has no effect.
     */
    private void log(String str)
    {
    }
}
