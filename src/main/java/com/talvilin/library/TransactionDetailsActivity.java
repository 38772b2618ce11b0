/*
 * Shows one stored payment, passed in the launching Intent as the Serializable extra
 * "transaction", and offers follow-up actions on it: print, email a receipt, open a more-details
 * screen, and an options dialog for refund, void, capture, quick sale or quick credit. onCreate
 * reads the transaction and builds the screen through initializeUi. A pick in the options dialog
 * goes through OptionsOnClickListener into performRestrictedAction, which either asks for a
 * manager PIN via startActivityForResult or starts the action at once. Void, refund and capture
 * run as AsyncTasks that call SoapService off the UI thread and reduce the reply to a Result,
 * which showResultDialog turns into a message. The restriction flags are refreshed from stored
 * settings in onResume. mButtonId and mErrorMessage are written by the option and task code and
 * read later by showResultDialog.
 */
package com.talvilin.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.talvilin.library.classes.CurrencyAmount;
import com.talvilin.library.classes.MyCustomDialog;
import com.talvilin.library.classes.PendingTransaction;
import com.talvilin.library.classes.Receipt;
import com.talvilin.library.classes.RestrictedActions;
import com.talvilin.library.classes.SoapSecurityToken;
import com.talvilin.library.classes.TransactionOptionsArrayAdapter;
import com.talvilin.library.db.DBWrapper;
import com.talvilin.library.device.Printer;
import com.talvilin.library.enums.TransactionType;
import com.talvilin.library.rest.RestResponseInterface;
import com.talvilin.library.rest.RestService;
import com.talvilin.library.soap.SoapService;
import com.talvilin.library.soap.SoapTransactionDetail;
import com.talvilin.library.soap.SoapTransactionRequestObject;
import com.talvilin.library.soap.SoapTransactionResponse;
import com.talvilin.library.struct.Transaction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Implements RestrictedActions, so performRestrictedAction is the single entry for actions that
 * may need a manager PIN first.
 */
public class TransactionDetailsActivity extends Activity implements RestrictedActions{

	/**
	 * Debug
	 */
	private static final String TAG = "TransactionDetailsActivity";

	/**
	 * Results of a transaction request
	 */
	private static enum Result {OK, FAIL, TIMEOUT_CONNECTION, TIMEOUT_SOCKET};

	/**
	 * Types of actions performed
	 */
	private static final int REFUND = 0;
	/**
	 * These action codes are also the request codes for the PIN screen, so onActivityResult can
	 * tell which action the PIN approved; they must stay distinct.
	 */
	private static final int CREDIT = 1;
	private static final int VOID = 2;	

	/**
	 * Transaction state, string and button variables
	 */
	private TransactionType mType, mResult, mStatus;
	/**
	 * mErrorMessage is set only when voidTransaction throws; an empty string makes
	 * showResultDialog show its generic failure text instead.
	 */
	private String mRefNum, mErrorMessage ;
	private Button mBtnprint, mBtnEmail, mBtnDetails;

	/**
	 * Object Variables
	 */
	private Transaction mTransaction;
	private Receipt receipt;
	private Tracker mTracker;
	private Printer printController;
	private AppSettings mApp;
	private boolean mHasPrintCustomer = true;

	/**
	 * isGiftCard is set in initializeUi and passed to both QuickPay_Amount launches; the restrict
	 * flags are rewritten on every onResume from the manager PIN settings.
	 */
	private boolean mRestrictRefund, mRestrictVoid, mRestrictCredit, isGiftCard;
	/**
	 * Adapter position of the last option picked; showResultDialog reads it to choose the success
	 * title, so it only has meaning after an options click.
	 */
	private int mButtonId;

	/**
	 * Created once and shared: OnReadyListener shows it before the REST call and
	 * RestResponseHelper dismisses it in both callbacks; it can't be cancelled by the user in
	 * between.
	 */
	private ProgressDialog emailingReceipt;

	private Activity parent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must come before setContentView and setFeatureInt after it, because
		// Android rejects window features requested once content has been added.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.trans_details);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_address);

		parent = this;

		// Create application link
		mApp = (AppSettings)this.getApplication();

		// Phones are locked to portrait; tablets keep any orientation.
		if (!getResources().getBoolean(R.bool.isTablet)) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// If getInstance throws IllegalStateException, the tracker is started for this activity
		// first and then fetched again.
		try {
			mTracker = EasyTracker.getInstance(this);
		} catch(IllegalStateException ex) {
			EasyTracker.getInstance(this).activityStart(this);
			mTracker = EasyTracker.getInstance(this);
		}

		// Get Transaction
		mTransaction = (Transaction)getIntent().getSerializableExtra("transaction");

		// init vars
		mErrorMessage = "";
		
		emailingReceipt = new ProgressDialog(this);
		emailingReceipt.setMessage("Emailing receipt, please wait...");
		emailingReceipt.setCancelable(false);
		emailingReceipt.setCanceledOnTouchOutside(false);
		

		// initializeUi dereferences mTransaction, so the "transaction" extra must be present or
		// this call throws a NullPointerException.
		initializeUi();
		intitializePrinter();
	}
	/*******************************************************************************/
	
	private void intitializePrinter() 
	{
		// determinePrinter picks a printer from the saved name here, and the print button repeats
		// the lookup, so a printer chosen later in settings is still picked up.
		printController = new Printer(mApp, this);
		printController.determinePrinter(mApp.getPrinterName());
	}

	/**
	 * Config Layout
	 */
	private void initializeUi() 
	{
		// Views from the layout
		TextView mytitle = (TextView)findViewById(R.id.mytitle);
		Button mybutton = (Button)findViewById(R.id.mybutton);
		// Kept as a field because showResultDialog disables it after a failure with no error
		// message.
		mBtnprint = (Button)findViewById(R.id.but_trans_print);

		ImageView image_card = (ImageView)findViewById(R.id.image_card);
		TextView transaction_type = (TextView)findViewById(R.id.transaction_type);
		TextView label_trans_name = (TextView)findViewById(R.id.label_trans_name);
		TextView label_trans_amount = (TextView)findViewById(R.id.label_trans_amount);
		TextView label_trans_discount = (TextView)findViewById(R.id.label_trans_discount);
		TextView label_trans_addr = (TextView)findViewById(R.id.label_trans_addr);

		TextView label_subtotal = (TextView)findViewById(R.id.label_subtotal);
		TextView label_trans_tax = (TextView)findViewById(R.id.label_trans_tax);
		TextView label_trans_tip = (TextView)findViewById(R.id.label_trans_tip);

		TextView label_trans_zip = (TextView)findViewById(R.id.label_trans_zip);
		TextView label_trans_cardnum = (TextView)findViewById(R.id.label_trans_cardnum);
		TextView label_trans_desc = (TextView)findViewById(R.id.label_trans_desc);
		TextView label_trans_datetime = (TextView)findViewById(R.id.label_trans_datetime);
		TextView label_trans_tid = (TextView)findViewById(R.id.label_trans_tid);
		TextView label_trans_authcode = (TextView)findViewById(R.id.label_trans_authcode);
		TextView label_trans_invoice = (TextView)findViewById(R.id.label_trans_invoice);
		TextView label_acode = (TextView)findViewById(R.id.label_acode);
		TextView label_trans_status = (TextView)findViewById(R.id.label_trans_status);
		ImageView signature = (ImageView)findViewById(R.id.signature);
		mBtnEmail = (Button)findViewById(R.id.but_trans_email);
		mBtnDetails = (Button)findViewById(R.id.but_trans_details);

		//Set Data from the Passed in Transaction
		mytitle.setText(R.string.label_transaction);
		transaction_type.setText(mTransaction.getTransType());
		mybutton.setText(R.string.button_options);
		label_trans_name.setText(mTransaction.getCardHolder());
		
		// A card holder equal to this fixed marker string marks a gift card: the options button is
		// hidden and the flag is forwarded to the quick sale and credit screens.
		if (mTransaction.getCardHolder().equals("GETI")) {
			isGiftCard = true;
			mybutton.setVisibility(View.GONE);
		}

		label_trans_addr.setText(mTransaction.getAvsStreet());
		label_trans_zip.setText(mTransaction.getAvsZip());

		// The date is formatted with a US locale, for example 03/07 4:05PM, with no year.
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd h:mma", Locale.US);
		label_trans_datetime.setText(dateFormat.format(mTransaction.getDate()));
		label_trans_invoice.setText(mTransaction.getInvoice());

		// Calculate whats what
		label_trans_amount.setText(String.format(getString(R.string.text_trans_amount), mTransaction.getAmount()));

		// Initialize the Subtotal
		String tip   = mTransaction.getTip();
		String tax   = mTransaction.getTax();
		String discount = mTransaction.getDiscount();
		String amount   = mTransaction.getAmount();
		// cAmount starts as the full amount and is reduced by the tip below to give the shown
		// subtotal; tax is not removed.
		CurrencyAmount cAmount = new CurrencyAmount(mTransaction.getAmount());

		// Check if a discount has been added to this transaction, if so add this to the transaction detail 
		// label. 
		if (mTransaction.getDiscount().length()>0)
		{
			// With no discount the label keeps whatever text the layout gives it.
			label_trans_discount.setText("Discount: $" + mTransaction.getDiscount());
		}
		label_trans_desc.setText(mTransaction.getDescription());

		// Calculate and add the Tip to the transaction detail label 
		// to an immutable CurrencyAmount Object
		if ((mTransaction.getTip().length()>0)&&(!mTransaction.getTip().equalsIgnoreCase("0.00")))
		{
			// Example: amount "25.00" and tip "3.00" give cAmount 22.00 and "Subtotal: $22.00"; a
			// tip of "" or "0.00" leaves the subtotal equal to the amount.
			label_trans_tip.setText(String.format("Tip: $%s", mTransaction.getTip()));    		
			// Calculate the difference of the subtotal & whats displayed below.
			cAmount = cAmount.subtract(new CurrencyAmount(tip)); 
		}

		// Set the Tax to the transaction detail label
		label_trans_tax.setText(String.format(getString(R.string.text_trans_tax), mTransaction.getTax()));
		// The subtotal is the amount less the tip
		label_subtotal.setText(String.format("Subtotal: $%s", cAmount.toString()));

		//Rererence Number
		mRefNum = mTransaction.getRefNum();
		// mRefNum is kept because OnReadyListener sends it to the REST service to email this
		// receipt.
		label_trans_tid.setText(mRefNum);

		//Auth code/ Card info
		mType = mTransaction.getTypePayment();
		// These three values drive both the layout below and which options showOptionsDialog lists
		// and how OptionsOnClickListener routes a pick.
		mResult = mTransaction.getTypeResult();
		mStatus = mTransaction.getTypeStatus();

		// Cash payments show the transaction type where the card holder name was and hide the auth
		// code label, card number and card image.
		if (mType.equals(TransactionType.CASH) || mType.equals(TransactionType.CASH_REFUND)) {
			// is a cash transaction
			label_trans_name.setText(mTransaction.getTransType());

			if (mType.equals(TransactionType.CASH_REFUND)) {
				// The amount text T becomes (T) to mark money going back; refunds of cash offer no
				// further options.
				label_trans_amount.setText("("+label_trans_amount.getText()+")");
				mybutton.setVisibility(View.INVISIBLE);
			}

			label_acode.setVisibility(View.INVISIBLE);
			label_trans_cardnum.setVisibility(View.INVISIBLE);
			image_card.setVisibility(View.INVISIBLE);
		} else if (mType.equals(TransactionType.CHECK)) {
			// A check with an ERROR result is shown as declined and gets no options.
			if (mResult.equals(TransactionType.ERROR)) {
				label_trans_status.setVisibility(View.VISIBLE);
				label_trans_status.setText(R.string.text_declined);
				
				mybutton.setVisibility(View.INVISIBLE);
			}
			image_card.setVisibility(View.INVISIBLE);
		} else {
			// card transaction
			label_trans_cardnum.setText(mTransaction.getCardNumber());

			// Set appropriate card type image
			image_card.setImageResource(mTransaction.getCardType().getImageResourceId());
			// Card branch: card number, brand image and auth code are filled in; only sales and
			// auths get a status label.
			label_trans_authcode.setText(mTransaction.getAuthCode());

			// Sale or Auth 
			if (mType.equals(TransactionType.SALE) || mType.equals(TransactionType.AUTH)) {
				// then check if the transaction has been voided, no reverse actions are permitted. 
				if (mStatus.equals(TransactionType.VOID)) {
					// A voided sale or auth shows the voided text even if its result was also not
					// approved, because the VOID status is tested first.
					label_trans_status.setVisibility(View.VISIBLE);
					label_trans_status.setText(R.string.text_voided);
				} else {	
					// if mResult is not approved, display a declined status.
					if (!mResult.equals(TransactionType.APPROVED)) {
						label_trans_status.setVisibility(View.VISIBLE);
						label_trans_status.setText(R.string.text_declined);
					}
				}
			} 
			// else is credit
			else if (mType.equals(TransactionType.CREDIT)) {
				// Credits use the same parenthesised amount as cash refunds but keep the options
				// button.
				label_trans_amount.setText("("+label_trans_amount.getText()+")");
			}
		}

		if (mTransaction.getSignatureImage() != null) {
			// The stored signature bytes are decoded into a bitmap only when present.
			signature.setImageBitmap(BitmapFactory.decodeByteArray(mTransaction.getSignatureImage(), 0, mTransaction.getSignatureImage().length));
		}

		// When an option button is clicked, OptionsOnClickListener ==> showOptionsDialog()
		mybutton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				// Each button sends an analytics event before doing its work.
				mTracker.send(MapBuilder.createEvent("transaction details", "button press", "options", null).build());
				showOptionsDialog();
			}
		});
		
		mBtnEmail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mTracker.send(MapBuilder.createEvent("transaction details", "button press", "email", null).build());
				
				// The dialog is prefilled with the customer's stored email; on confirm it calls
				// OnReadyListener.ready with the edited text.
				MyCustomDialog emailDialog = new MyCustomDialog(
						TransactionDetailsActivity.this,
						getString(R.string.button_emailReceipt),
						mTransaction.getCustEmail(),
						2,
						new OnReadyListener() );
				emailDialog.show();
			}
		});

		// setup print button
		if (mApp.getDBWrapper().getSetting("printer").contains("Don't")
				|| mApp.getDBWrapper().getSetting("printer").compareTo("")==0)
			mBtnprint.setVisibility(View.GONE);
		else
			mBtnprint.setVisibility(View.VISIBLE);

		// Print the receipt for this transaction
		mBtnprint.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				//Print if a printer is enabled in settings or prompt to select a printer
				PendingTransaction pending = new PendingTransaction(mTransaction);
				
				// "order" is passed on to askPrintReceipt when the description contains "Order";
				// otherwise the option is empty.
				String option = "";
				if (mTransaction.getDescription().contains("Order"))
					option = "order";
				
				mTracker.send(MapBuilder.createEvent("transaction details", "button press", "print", null).build());

				// The printer lookup runs again on every click; a null result means no usable
				// printer, so only an alert is shown.
				if (printController.determinePrinter(mApp.getPrinterName()) == null)
				{
					showUnrecognizedPrinterAlert();
				}
				else
				{		
					// The from-history flag is set on the same transaction object that the details
					// and quick pay screens are given later.
					mTransaction.setFromHistory(true);
					printController.askPrintReceipt(option, mTransaction, pending);
				}
			}

		});

		// Open the more details screen for this transaction
		mBtnDetails.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	

				mTracker.send(MapBuilder.createEvent("transaction details", "button press", "more details", null).build());

				Intent intent = new Intent(TransactionDetailsActivity.this, TransactionMoreDetailsActivity.class); 
				intent.putExtra("transaction", mTransaction);
				startActivity(intent);
			}
		});
	}

	/**
	 * Show printer alert dialog 	
	 */
	private void showUnrecognizedPrinterAlert() 
	{
		// Information-only alert; its OK button just closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.error_unrecognizedPrinter))
		.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}});			
		builder.show();
	}
	
	/**
	 * Show transaction options dialog
	 */
	private void showOptionsDialog() 
	{
		// The list holds string resource IDs; the list position is what OptionsOnClickListener
		// receives as which, so the order here and its switch statements must agree.
		ArrayList<Integer> options = new ArrayList<Integer>();

		// Cash and check get a single refund entry.
		if (mType.equals(TransactionType.CASH) || mType.equals(TransactionType.CHECK)) {
			// Hides "Void Transaction" and shows "Refund Transaction"
			options.add(R.string.button_transactionRefund);
		} else {
			// Invoices, unapproved, voided or settled transactions can only start a new payment;
			// example: a settled approved sale lists [Quick Sale, Quick Credit].
			if (mType.equals(TransactionType.INVOICE) 
					|| !mResult.equals(TransactionType.APPROVED)
					|| mStatus.equals(TransactionType.VOID) 
					|| mStatus.equals(TransactionType.SETTLED)) {
				options.add(R.string.button_quickSale);
				options.add(R.string.button_quickCredit);
			} else {
				// Approved, unsettled, unvoided transactions; example: an AUTH lists [Void, Quick
				// Sale, Refund, Capture] and a CREDIT lists [Void, Quick Sale, Quick Credit].
				options.add(R.string.button_transactionVoid);
				options.add(R.string.button_quickSale);

				if (mType.equals(TransactionType.CREDIT)) {
					options.add(R.string.button_quickCredit);
				} else {
					options.add(R.string.button_refund);
					
					if (mType.equals(TransactionType.AUTH)) {
						options.add(R.string.button_transactionCapture);
					}
				}
			}
		}

		// Custom adapter for the options list
		TransactionOptionsArrayAdapter adapter = new TransactionOptionsArrayAdapter(this, options);

		// Construct the list of the transaction options in a dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// A tap on a list row goes to OptionsOnClickListener; Cancel only logs an analytics event
		// and closes.
		builder.setAdapter(adapter, OptionsOnClickListener).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Sends event to Google Analytics Tracking
				mTracker.send(MapBuilder.createEvent("transaction details", "button press", "cancel options", null).build());

				dialog.dismiss();
			}});

		// Display the dialog
		builder.show(); 
	}

	/**
	 * Built as a field initialiser, so it exists before showOptionsDialog first passes it to the
	 * builder.
	 */
	private DialogInterface.OnClickListener OptionsOnClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// save which button was clicked for later
			mButtonId = which;

			log("type: "+mType);
			log("result: "+mResult);
			log("status: "+mStatus);
			
			// Cash and check list a single entry, so which is not examined for them.
			if (mType.equals(TransactionType.CASH)) {
				/**
				 *  CHOICES
				 *  (1) Refund Transaction -> performRestrictedAction(REFUND)
				 */
				performRestrictedAction(REFUND);
			} else if (mType.equals(TransactionType.CHECK)) {
				/**
				 *  Same as....
				 *  (1) Refund Transaction -> performRestrictedAction(REFUND)
				 */
				performRestrictedAction(REFUND);
			} else if (mResult.equals(TransactionType.APPROVED) && !mType.equals(TransactionType.INVOICE)
						&& !mStatus.equals(TransactionType.SETTLED)) {
				// For this case the listed entries are Quick Sale then Quick Credit, matching
				// positions 0 and 1.
				if (mStatus.equals(TransactionType.VOID)) {
					/**
					 *  CHOICES
					 *  (1) Quick Sale        -> quickSale()
					 *  (2) Quick Credit      -> performRestrictedAction(CREDIT)
					 */
					switch (which) {
						case 0:
							quickSale();
							break;
						case 1:
							performRestrictedAction(CREDIT);
							break;
					}
				} else {
					/**
					 *  CHOICES
					 *  (1) Void Transaction  -> performRestrictedAction(VOID)
					 *  (2) Quick Sale        -> quickSale()
					 *  (3) Quick Credit      -> performRestrictedAction(CREDIT)
					 *  (4) Capture			  -> CaptureTransactionTask
					 */
					switch (which) {
						// Position 3 exists only for AUTH, the one type that lists four entries;
						// position 2 always goes to the CREDIT action.
						case 0:
							performRestrictedAction(VOID);
							break;
						case 1:
							quickSale();
							break;
						case 2:
							performRestrictedAction(CREDIT);
							break;
						case 3:
							// Capture runs straight away, with no PIN check.
							new CaptureTransactionTask().execute();
							break;
					}
				}
			} else {
				/**
				 *  CHOICES
				 *  (1) Quick Sale   -> quickSale()
				 *  (2) Quick Credit -> performRestrictedAction(CREDIT)
				 */
				switch (which) {
					// Covers declined, invoice and settled transactions, whose list is Quick Sale
					// then Quick Credit.
					case 0:
						quickSale();
						break;
					case 1:
						performRestrictedAction(CREDIT);
						break;
				}
			}
		}

	};

	private Handler mHand = new Handler() {

		public void handleMessage(Message m) {
			// receipt e-mail result
			if (m.what == 8) {
				if (!m.getData().getBoolean("receiptEmailed")) {

					if (!parent.isFinishing()) {
						AlertDialog alertDialog = new AlertDialog.Builder(TransactionDetailsActivity.this).create();
						alertDialog.setTitle(getString(R.string.title_emailFail));
						alertDialog.setMessage(getString(R.string.error_emailReceipt));
						alertDialog.setButton(getString(R.string.button_okay), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}});
						alertDialog.show();
					}
				} 
				else {
					if (!parent.isFinishing()) {
						AlertDialog alertDialog = new AlertDialog.Builder(TransactionDetailsActivity.this).create();
						alertDialog.setTitle(getString(R.string.title_emailSent));
						alertDialog.setMessage(getString(R.string.text_emailSent));
						alertDialog.setButton(getString(R.string.button_okay), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}});

						alertDialog.show();
					}
				}
			}
		}
	};
	
	/**
	 * Refund soap transaction handler 
	 */
	private SoapTransactionResponse refundTransaction() {
		// Runs on the RefundTransactionTask worker thread; the source key and pin are read from
		// settings on each call.
		SoapSecurityToken mToken = new SoapSecurityToken(mApp.getDBWrapper().getSetting("sourceKey"), mApp.getDBWrapper().getSetting("sourcePin"));
		SoapTransactionRequestObject mRequest = new SoapTransactionRequestObject();
		SoapService service = new SoapService(mApp);
		Hashtable<String, Object> args = new Hashtable<String, Object>();
		
		// Populate request object
		mRequest.setSoftware(mApp.getSoftware());
		mRequest.setAccountHolder(mTransaction.getCardHolder());
		// Only cash and check reach this refund through the options list; everything other than
		// check gets the cash refund command.
		if (mType.equals(TransactionType.CHECK))
			mRequest.setCommand(AppSettings.COMMAND_CHECK_REFUND);
		else
			mRequest.setCommand("cash:refund");
		mRequest.setBillingAddress(mTransaction.getBillingAddress());
		mRequest.setShippingAddress(mTransaction.getShippingAddress());
		
		SoapTransactionDetail df = new SoapTransactionDetail();
		df.setAmount(new CurrencyAmount(mTransaction.getAmount()));
		df.setInvoice(mTransaction.getInvoice());
		df.setOrderID(mTransaction.getOrderId());
		df.setDescription(mTransaction.getDescription());
		// The description is sent both as the description and as the comments.
		df.setComments(mTransaction.getDescription());
		df.setPONum(mTransaction.getPoNum());
		df.setTax(new CurrencyAmount(mTransaction.getTax()));
		// Subtotal is amount minus tax, e.g. amount 10.80 and tax 0.80 give 10.00; the tip is not
		// taken out here.
		df.setSubtotal(df.getAmount().subtract(df.getTax()));
		
		mRequest.setDetails(df);
		
		// Make Request
		args.put("token", mToken);
		args.put("request", mRequest);
		// The response is returned as is; RefundTransactionTask treats a null response as FAIL.
		return service.runTransaction(args);
	}

	/**
	 * Returns the service's integer code; any exception is left to VoidTransactionTask, which
	 * turns it into FAIL and keeps its message.
	 */
	private int voidTransaction() throws Exception {
		int responseCode = 0;

		SoapSecurityToken mToken = new SoapSecurityToken(mApp.getDBWrapper().getSetting("sourceKey"), mApp.getDBWrapper().getSetting("sourcePin"));
		SoapService service = new SoapService(mApp);
		Hashtable<String, Object> args = new Hashtable<String, Object>();

		args.put("token", mToken);
		args.put("refnum", mTransaction.getRefNum());
		args.put("transaction", mTransaction);

		responseCode = service.voidTransaction(args);
		return responseCode;
	}

	private void quickSale() 
	{
		// The new payment screen is prefilled from this transaction; quick sale is never
		// PIN-gated.
		Intent intent = new Intent(this, QuickPay_Amount.class);
		intent.putExtra("transaction",mTransaction); // pass transaction object
		intent.putExtra("command", "quicksale");
		intent.putExtra("transactionType", 102); // pass an integer corresponding to special type for resuming QuickPay Screen
		intent.putExtra(AppSettings.KEY_IS_GIFTCARD, isGiftCard);
		startActivity(intent);
	}

	private void quickCredit() 
	{
		// Reached only through performRestrictedAction or after the PIN screen approves a CREDIT
		// request.
		Intent intent = new Intent(this, QuickPay_Amount.class);
		intent.putExtra("transaction",mTransaction); // pass transaction object
		intent.putExtra("command", "quickcredit");
		intent.putExtra("transactionType", 100); // pass credit type
		intent.putExtra(AppSettings.KEY_IS_GIFTCARD, isGiftCard);
		startActivity(intent);
	}

	/**
	 * Capture sends the reference number plus amount, tax, tip and invoice; it is called from
	 * CaptureTransactionTask's background thread.
	 */
	private SoapTransactionResponse captureTransaction() {
		SoapSecurityToken mToken = new SoapSecurityToken(mApp.getDBWrapper().getSetting("sourceKey"), mApp.getDBWrapper().getSetting("sourcePin"));
		SoapTransactionRequestObject mRequest = new SoapTransactionRequestObject();
		SoapService service = new SoapService(mApp);
		Hashtable<String, Object> args = new Hashtable<String, Object>();

		mRequest.setSoftware(mApp.getSoftware());
		mRequest.setRefNum(mTransaction.getRefNum());
		mRequest.setCommand("capture");

		SoapTransactionDetail df = new SoapTransactionDetail();
		df.setAmount(new CurrencyAmount(mTransaction.getAmount()));
		df.setTax(new CurrencyAmount(mTransaction.getTax()));
		df.setTip(new CurrencyAmount(mTransaction.getTip()));
		df.setInvoice(mTransaction.getInvoice());
		mRequest.setDetails(df);

		args.put("token", mToken);
		args.put("request", mRequest);

		return service.captureTransaction(args);
	}

	/**
	 * Verify e-mail
	 * 
	 * @param target
	 * @return true if the target is a valid e-mail address, false otherwise.
	 */
	private static boolean isEmailValid(String target) {
		// matches() requires the whole input to fit Android's built-in email pattern, not just
		// part of it.
		return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread,
	 * so the progress dialog is always dismissed on the UI thread after the network call.
	 */
	private class CaptureTransactionTask extends AsyncTask<Void, Void, Result> {
		private ProgressDialog progress;
		private long mStartTime;
		
		@Override
		protected void onPreExecute() {
			progress = showProcessingDialog();
			mStartTime = System.currentTimeMillis();
		}

		@Override
		protected Result doInBackground(Void... params) {
			Result pass;
			SoapTransactionResponse response = captureTransaction();

			// The timeout codes are checked before the result code; only a result code of "A"
			// counts as success.
			if (response.getErrorCode() == 1339) {
				return Result.TIMEOUT_CONNECTION;
			} else if(response.getErrorCode() == 1338) {
				return Result.TIMEOUT_SOCKET;
			} else if (response.getResultCode().equals("A"))
				pass = Result.OK;
			else
				pass = Result.FAIL;

			return pass;
		}

		protected void onPostExecute(Result result) {
			// The timing covers the whole span from showing the progress dialog to the reply.
			mTracker.send(MapBuilder.createTiming("upload", System.currentTimeMillis() - mStartTime, "transaction", "capture").build());
			progress.dismiss();
			// For a capture mButtonId is 3, so the success dialog uses the captured title.
			showResultDialog(result);
		}
	}

	private class VoidTransactionTask extends AsyncTask<Void, Void, Result> {
		private ProgressDialog progress;
		private long mStartTime;
		
		@Override
		protected void onPreExecute() {
			progress = showProcessingDialog();
			mStartTime = System.currentTimeMillis();
		}

		@Override
		protected Result doInBackground(Void... params) {
			Result pass;
			int responseCode = 0;

			try {
				responseCode = voidTransaction();
			} catch (Exception e) {
				// The message is kept for showResultDialog; a null message becomes empty, which
				// yields the generic failure text.
				mErrorMessage = e.getMessage() != null ? e.getMessage() : "";
				return Result.FAIL;
			}

			// 1337 success, 1338 socket timeout, 1339 connection timeout
			switch (responseCode) {
				case 1337:
					pass = Result.OK;
					break;
				case 1339:
					pass = Result.TIMEOUT_CONNECTION;
					break;
				case 1338:
					pass = Result.TIMEOUT_SOCKET;
					break;
				// Any other code, including 0 if the service returns it, is treated as a failure.
				default:
					pass = Result.FAIL;
			}

			return pass;
		}

		protected void onPostExecute(Result result) {
			mTracker.send(MapBuilder.createTiming("upload", System.currentTimeMillis() - mStartTime, "transaction", "void").build());
			progress.dismiss();
			showResultDialog(result);
		}
	}

	private class RefundTransactionTask extends AsyncTask<Void, Void, Result> {
		private ProgressDialog progress;
		private long mStartTime;
		
		@Override
		protected void onPreExecute() {
			progress = showProcessingDialog();
			mStartTime = System.currentTimeMillis();
		}

		@Override
		protected Result doInBackground(Void... params) {
			SoapTransactionResponse response = refundTransaction();

			// Apart from the timeout codes, only an approved result ("A") counts as OK.
			if (response!=null) {
				// The timeout codes are logged and returned before the result code is looked at.
				if (response.getErrorCode() == 1339) {
					log(getString(R.string.error_timeoutConnection));
					return Result.TIMEOUT_CONNECTION;
				} else if (response.getErrorCode() == 1338) {
					log(getString(R.string.error_timeoutSocket));
					return Result.TIMEOUT_SOCKET;
				} else
					return "A".equals(response.getResultCode()) ? Result.OK : Result.FAIL;
			} else {
				return Result.FAIL;
			}
		}

		protected void onPostExecute(Result result) {
			mTracker.send(MapBuilder.createTiming("upload", System.currentTimeMillis() - mStartTime, "transaction", "refund").build());
			progress.dismiss();
			showResultDialog(result);
		}
	}

	/**
	 * Indeterminate and not cancelable, so it stays up until the task's onPostExecute dismisses
	 * it.
	 */
	private ProgressDialog showProcessingDialog() {
		return ProgressDialog.show(this, getString(R.string.title_transRequest), 
				getString(R.string.text_transProcessing), true, false);
	}

	/**
	 * Shows the result of the transaction
	 */
	private void showResultDialog(Result result) 
	{
		// The title stays the error title unless the OK branch replaces it; each case sets its own
		// message.
		String title = getString(R.string.title_transError);
		String message = "";

		switch (result) {
			case OK:
				// For cash and check, success always uses the voided title and text with the
				// reference number, whatever action ran.
				if (mType.equals(TransactionType.CASH) || mType.equals(TransactionType.CHECK)) {
					title = getString(R.string.title_transVoided);
					message = String.format(getString(R.string.text_transVoided), mTransaction.getRefNum());
				} else {
					// For cards the title follows mButtonId: 0 gives voided, 3 gives captured, and
					// any other position keeps the error title with an empty message.
					switch (mButtonId) {
						case 0:
							title = getString(R.string.title_transVoided);
							message = String.format(getString(R.string.text_transVoided), mTransaction.getRefNum());
							break;
						case 3:
							title = getString(R.string.title_transCaptured);
							message = String.format(getString(R.string.text_transCaptured), mTransaction.getRefNum());
							break;
					}
				}
					break;
			case TIMEOUT_CONNECTION:
				message = getString(R.string.error_timeoutConnection);
				// Both timeout kinds are logged under the same "connection" analytics label.
				mTracker.send(MapBuilder.createEvent("transaction details", "error", "connection", null).build());
				break;
			case TIMEOUT_SOCKET:
				message = getString(R.string.error_timeoutSocket);
				mTracker.send(MapBuilder.createEvent("transaction details", "error", "connection", null).build());
				break;
			case FAIL:
				mTracker.send(MapBuilder.createEvent("transaction details", "error", mErrorMessage, null).build());
				// With no stored message the generic failure text is shown and printing is
				// disabled.
				if (mErrorMessage.equals("")) {
					message = getString(R.string.error_transactionFail);
					mBtnprint.setEnabled(false);
				} else {
					// Give a different message for generic internal error messages from SoapService
					if (mErrorMessage.equals(getString(R.string.error_internalService))) {
						message = getString(R.string.error_processRequest);
					} else {
						message = mErrorMessage;
					}
				}
				break;
			default:
				return;
		}

		// Pressing OK closes this screen, so after any outcome the user goes back to the previous
		// screen.
		new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(R.string.button_okay,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				// Close the details screen
				finish();
			}
		}).show();

		// reinitialize UI elements
		// to reflect result
		initializeUi();
	}

	private void log(String message) {
	}

	/**
	 * Called by the email dialog; a valid address triggers a REST receipt email for mRefNum, an
	 * invalid one only shows an alert.
	 */
	private class OnReadyListener implements MyCustomDialog.ReadyListener {
		@Override
		public void ready(String valueInEditText) {
			if (isEmailValid(valueInEditText)) {
				
				// gather data
				String transaction = mRefNum;
				String template = mApp.getDBWrapper().getSetting("template");
				// An empty template setting falls back to "tranapi_customer".
				if (template.equals(""))
					template = "tranapi_customer";
				String email = valueInEditText;

				// Shown before the request and dismissed in either RestResponseHelper callback.
				emailingReceipt.show();
				
				// send with rest api
				RestResponseHelper handler = new RestResponseHelper();
				new RestService(mApp).emailReceipt(transaction, email, template, handler);

			} else {
				complain("Email Invalid", "Email entered is not a valid email.");
			}
		}	
	}

	/**
	 * runOnUiThread runs the Runnable at once when already on the UI thread and otherwise posts it
	 * there, so the alerts are built on the UI thread whichever thread calls back.
	 */
	private class RestResponseHelper implements RestResponseInterface {
		@Override
		public void onSuccess(final String email) {
			emailingReceipt.dismiss();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					complain("Receipt Sent", "Receipt was emailed to "+email+".");
				}
			});
						
		}

		@Override
		public void onError(final String message) {
			emailingReceipt.dismiss();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					complain("Failed To Send", message);
				}
			});
			
		}
	}

	/**
	 * One-button alert; touching outside does not close it, and OK just closes it.
	 */
	private void complain(String title, String message) {
		AlertDialog alertDialog = new AlertDialog.Builder(TransactionDetailsActivity.this).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setButton(getString(R.string.button_okay), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}});
		alertDialog.show();
	}

	/**
	 * The flags come from onResume; when set, Pin_Activity opens with the action code as request
	 * code and onActivityResult finishes the job; otherwise the action runs at once.
	 */
	@Override
	public void performRestrictedAction(int actionCode) {
		if (actionCode==REFUND) {
			if (mRestrictRefund) {
				Intent pin = new Intent(this, Pin_Activity.class);
				pin.putExtra("type", 1);
				startActivityForResult(pin, REFUND);
			} else {
				new RefundTransactionTask().execute();
			}
		} else if (actionCode==CREDIT) {
			if (mRestrictCredit) {
				Intent pin = new Intent(this, Pin_Activity.class);
				pin.putExtra("type", 1);
				startActivityForResult(pin, CREDIT);
			} else {
				quickCredit();
			}
		} else if (actionCode==VOID) {
			if (mRestrictVoid) {
				Intent pin = new Intent(this, Pin_Activity.class);
				pin.putExtra("type", 1);
				startActivityForResult(pin, VOID);
			} else {
				new VoidTransactionTask().execute();
			}
		} else {
			// Any other code does nothing.
			log("Action is not restricted!");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK continues; a cancelled or failed PIN leaves the action undone.
		if (resultCode == RESULT_OK) { // PIN Authorized
			switch (requestCode) {
				case REFUND:
					new RefundTransactionTask().execute();
					break;
				case CREDIT:
					quickCredit();
					break;
				case VOID:
					new VoidTransactionTask().execute();
					break;
			};
		}
	}

	/**
	 * The printer connection is released whenever the screen leaves the foreground.
	 */
	@Override
	public void onPause() {	
		super.onPause();
		if (printController != null) 
			printController.disconnectPrinter();
	}
		
	@Override
	public void onBackPressed(){
		// Back presses also release the printer, after the normal back handling.
		super.onBackPressed();
		if (printController != null) 
			printController.disconnectPrinter();						
	}
		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{		
		// The back key releases the printer here too, before the default key handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && printController != null)  
		{
			printController.disconnectPrinter();
		}
		return super.onKeyDown(keyCode, event);
	}

	// use easy tracker to make analytical tracking simple
	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so the analytics session follows the visible
		// lifetime.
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
		// checkPin runs first and may finish this screen in favour of the PIN screen.
		checkPin();

		// Check for manager PIN settings
		DBWrapper afio = mApp.getDBWrapper();
		// Example: enableManagerPin "true", managerPin "1234", restrictRefundTransaction "true"
		// and restrictVoidTransaction "false" make refund and credit ask for a PIN while void runs
		// at once; parseBoolean reads anything but "true" as false.
		if (Boolean.parseBoolean(afio.getSetting("enableManagerPin")) && ((AppSettings) this.getApplication()).getDBWrapper().getSetting("managerPin").length()!=0) {
			mRestrictRefund = Boolean.parseBoolean(afio.getSetting("restrictRefundTransaction"));
			mRestrictCredit = mRestrictRefund;
			mRestrictVoid   = Boolean.parseBoolean(afio.getSetting("restrictVoidTransaction"));
		} else {
			mRestrictRefund = false;
			mRestrictCredit = false;
			mRestrictVoid   = false;
		}
	}

	/**
	 * Check if PIN is required
	 */
	public void checkPin() 
	{
		// Called when we resume from another activity
		if (mApp == null) {
			// Guards the case where checkPin is called before onCreate has set mApp.
			mApp = (AppSettings)this.getApplication();
		}

		// check autoLock setting
		String alock = mApp.getDBWrapper().getSetting("autoLock");	

		// check pin is set or not needed
		long nowt = new Date().getTime();
		// difft is the time since the last recorded pause; lastPause is then reset to now, so each
		// resume restarts the clock.
		long difft = nowt - mApp.getLastPause();
		mApp.setLastPause(nowt);

		// Auto-lock is skipped when it is "Never" or the saved PIN is not exactly 4 characters;
		// example: "5 Minute" and 360000 ms since the last pause passes the 300000 ms limit and
		// forces re-login.
		if (! (alock.equals("Never") || mApp.getDBWrapper().getSetting("pin").length() != 4)) {
			// see if its time to re-login
			if (    (alock.equals("1 Minute") && difft >= 60*1000)
					|| (alock.equals("5 Minute") && difft >= 60*5*1000)
					|| (alock.equals("15 Minute") && difft >= 60*15*1000)
					|| (alock.equals("1 Hour") && difft >= 3600*1000)
					|| (alock.equals("8 Hours") && difft > 3600*8*1000) ) {

				// re-login
				Intent intent = new Intent(getApplicationContext(), Pin_Activity.class);
				// finish() removes this screen so it does not stay behind the PIN screen.
				startActivity(intent);
				finish();
			}
		}
	}

	private void printMerchantReceipt() 
	{
		// Builds the receipt from the between TransactionDetailsActivity and selectedtransaction
		receipt = new Receipt(mApp, mApp.getApplicationContext());
		receipt.setTransaction(mTransaction);
		
		String option = getIntent().getStringExtra("option");
		if ("order".equals(option)) {
			receipt.setOrder(mTransaction.getInvoice());
			receipt.setOrderPayment(mApp.getDBWrapper().getOrderPayment(mTransaction.getRefNum(), mTransaction.getInvoice()));
			receipt.printMerchantOrder();
			
			if (!mHasPrintCustomer && Boolean.parseBoolean(mApp.getDBWrapper().getSetting("orderPrintCustomer"))) {
				mHasPrintCustomer = true;
				receipt.printCustomerOrder();
			} else if (AppSettings.swiperMode != 0 && !"PaysaberJack".equals(mApp.getSwiperAddress())) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setMessage(R.string.text_printCustomerReceipt)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.button_customerReceipt), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						receipt.printCustomerOrder();
					}
				})
				.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alertDialog = alert.create();
				alertDialog.show();
			}
		} else {
			receipt.printMerchantTransaction();
			
			if (!mHasPrintCustomer) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setMessage(R.string.text_printCustomerReceipt)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.button_customerReceipt), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						receipt.printCustomerTransaction();
					}
				})
				.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});			
				AlertDialog alertDialog = alert.create();
				alertDialog.show();
			}
		}
	}
	
	private void printCustomerReceipt() 
	{
		// Builds the receipt from the between TransactionDetailsActivity and selectedtransaction
		receipt = new Receipt(mApp, mApp.getApplicationContext());
		receipt.setTransaction(mTransaction);
		
		String option = getIntent().getStringExtra("option");
		if ("order".equals(option)) {
			receipt.setOrder(mTransaction.getInvoice());
			receipt.setOrderPayment(mApp.getDBWrapper().getOrderPayment(mTransaction.getRefNum(), mTransaction.getInvoice()));
			receipt.printCustomerOrder();
		} else {
			receipt.printCustomerTransaction();
		}
	}

}
