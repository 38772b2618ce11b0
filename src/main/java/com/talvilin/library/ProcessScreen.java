/*
 * Runs one payment transaction in the background, optionally completes gift cards once the charge
 * is approved, and hands the outcome back to the starting activity through setResult. onCreate
 * reads the intent extras and either returns a middleware response at once or starts
 * SubmitTransactionTask, whose doInBackground calls processTransaction to build a Hashtable of
 * arguments and pick a SoapService call from the "transactionType" extra. If an approved charge
 * carries gift cards, completeGiftCard runs each card's action on a worker thread and gathers
 * failures in failedCards, which the task joins before onPostExecute reads them. With no failed
 * cards, onRequestComplete returns the response; otherwise a list dialog lets the user retry
 * single cards, accept the result, or back out. The isProcessing flag stops processTransaction
 * from sending a second request until the retry button clears it.
 */
package com.talvilin.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.talvilin.library.classes.SoapSecurityToken;
import com.talvilin.library.classes.UEConnection;
import com.talvilin.library.device.DeviceObject;
import com.talvilin.library.soap.SoapService;
import com.talvilin.library.soap.SoapTransactionDetail;
import com.talvilin.library.soap.SoapTransactionRequestObject;
import com.talvilin.library.soap.SoapTransactionResponse;
import com.talvilin.library.struct.Order;
import com.talvilin.library.struct.Transaction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Started for a result; the caller gets its own extras back with the response added, or
 * RESULT_CANCELED when the user cancels or gift cards fail to activate.
 */
public class ProcessScreen extends Activity {
	private static String TAG = "ProcessScreen";

	private Activity thisActivity;
	/**
	 * Set by processTransaction on entry; while it is true, processTransaction returns null
	 * without sending anything, and only the retry button in showDialog sets it back to false.
	 */
	private boolean isProcessing = false;
	/**
	 * True when the charge itself is a gift card operation, which selects the gift card branch of
	 * processTransaction and turns off post-charge gift card completion.
	 */
	private boolean isGiftCard;
	/**
	 * True when gift cards ride along with a card charge and must be completed after that charge
	 * is approved.
	 */
	private boolean hasGiftCard = false;
	/**
	 * Written by the gift card worker thread through addFailedCard and read on the UI thread only
	 * after doInBackground has joined that thread.
	 */
	private ArrayList<com.talvilin.library.classes.GiftCard> failedCards = new ArrayList<com.talvilin.library.classes.GiftCard>();
	private boolean isMiddleware = false;
	private Thread giftCardThread;

	private AppSettings mApp;
	private Tracker mTracker;
	/**
	 * The last response from doInBackground; showCustomerChargedDialog reads its reference number
	 * when gift cards fail after a successful charge.
	 */
	private SoapTransactionResponse gResult;
	/**
	 * Set only when voidTransaction throws inside VoidTransactionTask.
	 */
	String mErrorMessage;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.processing);
		mApp = ((AppSettings)getApplication());
		// Phones are always held in portrait; tablets are locked to whatever orientation they are
		// in now, so turning the device does not recreate the activity while the request runs.
		if ( getResources().getBoolean(R.bool.isTablet) == false ) {
			log("not tablet");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(lockOrientation());
		}
		
		// If getInstance throws IllegalStateException, the tracker is started for this activity
		// and fetched again.
		try {
			mTracker = EasyTracker.getInstance(this);
		} catch ( IllegalStateException e ) {
			EasyTracker.getInstance(this).activityStart(this);
			mTracker = EasyTracker.getInstance(this);
		}
		AppSingleton.getInstance();
		thisActivity = this;
		// The starting intent must carry extras; a null bundle throws at the size call.
		Bundle extras = getIntent().getExtras();
		int bundleKeys = extras.size();
		isGiftCard = extras.getBoolean(AppSettings.KEY_IS_GIFTCARD, false);
		hasGiftCard = extras.getBoolean(AppSettings.KEY_HAS_GIFTCARD, false);
		isMiddleware = extras.getBoolean("middleware", false);
		boolean hasMiddlewareData = extras.containsKey("middlewaredata");

		log("Is Middleware Processing?!" + isMiddleware);
		log("Is Middleware Data?!" + hasMiddlewareData);

		// A middleware caller that already has a response skips the network entirely, and
		// onRequestComplete finishes the activity before onCreate returns.
		if ( isMiddleware && extras.getSerializable("soapResponse") != null ){
			/* Middleware data exists, so just return it to the previous activity */
			onRequestComplete((SoapTransactionResponse) extras.getSerializable("soapResponse"));
		} else {
			if ( mApp.getGatewayUrl() == "https://sandbox.talvilin.com" ) {
				new SubmitTransactionTask().execute("https://sandbox.talvilin.com");
			} else {
				new SubmitTransactionTask().execute(mApp.getGatewayUrl());
			}
		}
	}

	/**
	 * Turns the current rotation and display size into a fixed ActivityInfo orientation. Example:
	 * rotation 90 on a 480x800 display takes the second branch with width not greater than height
	 * and yields REVERSE_PORTRAIT; rotation 0 on an 800x480 display yields LANDSCAPE.
	 */
	private int lockOrientation() {
		Display display = getWindowManager().getDefaultDisplay();
		int rotation = display.getRotation();
		Point size = new Point();
		size.x = display.getWidth();
		size.y = display.getHeight();
		int orientation;
		// At rotation 0 or 180 the size shows the device's natural shape; at 90 or 270 the width
		// and height are swapped relative to it.
		if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
			if (size.x <= size.y) {
				orientation = (rotation == Surface.ROTATION_0)
						? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
						: ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			} else if (rotation != Surface.ROTATION_0) {
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			} else {
				log("rotation -= 0");
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
		}
		// rotated by 90 or 270 degrees
		else {
			if (size.x <= size.y) {
				orientation = (rotation == Surface.ROTATION_90)
						? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
						: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			} else if (rotation != Surface.ROTATION_90) {
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			} else {
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
		}

		return orientation;
	}

	/**
	 * A null result stands for a failed request and opens the retry/cancel dialog instead of
	 * finishing. Otherwise the response is added to the caller's extras along with status and
	 * saleType tags, and the activity ends with RESULT_OK.
	 */
	private void onRequestComplete( SoapTransactionResponse result ){
		if (result != null) {
			Bundle info = getIntent().getExtras();
			info.putSerializable("response", result);
			log("error: " + result.getError() );
			// Both timeout codes are only logged, and the activity still finishes with RESULT_OK;
			// they are the same codes VoidTransactionTask maps to socket and connection timeouts.
			if ( result.getErrorCode() == 1339 ) {
				log(getString(R.string.error_timeoutConnection));
			} else if ( result.getErrorCode() == 1338 ) {
				log(getString(R.string.error_timeoutSocket));
			} else if ( result.getError().equals("Unable to parse mag stripe data.") || result.getError().contains("Invalid Card Number (1)") ) {
				/* error parsing, go back to swipe screen, allows user to try again */
				log("retrying swiping");
				// The flag goes on the bundle returned below: QuickPay_Card asks for a new swipe,
				// and callers that show every reply still get the response.
				info.putBoolean("status", false);
			}
			// Example: option "order" with type 104 adds saleType "quickcredit"; with no order
			// option, type 100 adds "quickcredit", 102 adds "quicksale", and any other type adds
			// no saleType.
			int orderType = info.getInt("transactionType");
			if ("order".equals(info.getString("option"))){
				if (orderType == 104)
					info.putString("saleType", "quickcredit");
			} else {
				if (orderType == 100) {
					info.putString("saleType", "quickcredit");
				} else if (orderType == 102) {
					info.putString("saleType", "quicksale");
				}
			}
			String rq = info.getString("requestCode");
			if (rq != null && rq.equals("9998105122")) {
				info.putSerializable("result", result);
			}
			info.putSerializable("result", result);
			info.putBoolean("middleware", isMiddleware);
			Intent intent = new Intent().putExtras(info);
			setResult(Activity.RESULT_OK, intent);
			finish();
			// Passing zero for both animations closes the screen without a transition.
			overridePendingTransition(0, 0);
		}else{
			log("result is null!");
			showDialog("Error", getString(R.string.error_connection));
		}
	}
	/**
	 * 
	 * <p>Adds cards to the list if they fail</p>
	 * 
	 * @param card
	 */
	private synchronized void addFailedCard(com.talvilin.library.classes.GiftCard card) {
		// The worker thread is the caller, so synchronizing on the activity keeps adds from racing
		// other synchronized access to the list.
		failedCards.add(card);
	}
	/**
	 * <p>Will loop through the returned list of gift cards, run the action for each one
	 * and collect the cards that failed</p>
	 * 
	 * @param cards
	 */
	private void completeGiftCard(final Parcelable[] cards, final Activity parent) {
		// Cards are handled one after another in array order on a single thread; each one needs
		// its parent set and intialize called before performAction is run.
		giftCardThread = new Thread() {
			public void run() {
				log("COMPELTING GIFT CARDS!!" + cards.length);
				for (Parcelable p : cards) {
					com.talvilin.library.classes.GiftCard card = (com.talvilin.library.classes.GiftCard)p;
					card.setParent(parent);
					card.intialize();
					SoapTransactionResponse response = card.performAction();
					log(response.getError() + " = Gift Card ERror \n  Result Code = " + response.getResultCode() + " \n Status = " + response.getStatus() + "\nCard number = " + card.getMaskedGCard());
					// Only failed cards keep their response and go into failedCards; successful
					// ones are just logged.
					if (hasFailed(response))
					{
						card.setResponse(response);
						addFailedCard(card);
					} else {
						log("RESPONSE STATUS = " + response.getStatus());
					}
				}
			}
		};
		// The thread is stored so doInBackground can join it before onPostExecute reads
		// failedCards.
		giftCardThread.start();
	}

	/** A gift card's action failed when its status is "Error" or its result code is "E". */
	private static boolean hasFailed(SoapTransactionResponse response) {
		// Both getters must return non-null values; a response with status "Approved" but result
		// code "E" still counts as failed.
		return response.getStatus().equals("Error") || response.getResultCode().equals("E");
	}
	
	/**
	 * Example: error "Invalid Account Number" with code 20 shows "Invalid Account Number. Gift
	 * card inactive. Please activate the gift card. (20)". OK only dismisses the dialog, so the
	 * activity stays open.
	 */
	private void showCardErrorDialog(SoapTransactionResponse response) {
		AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
		builder.setTitle("Error");
		String errMsg = response.getError();
		if ( errMsg.equals("Invalid Account Number") ) {
			errMsg += ". Gift card inactive. Please activate the gift card.";
		}
		errMsg += " ("+response.getErrorCode()+")";
		builder.setMessage(errMsg);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		AlertDialog aDiag = builder.create();
		aDiag.show();
	}

	/**
	 * Only reached from the failed-card list, which exists only after an approved, non-null charge
	 * response, so gResult is set by this point. OK ends the activity with RESULT_CANCELED.
	 */
	private void showCustomerChargedDialog() {
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle("Warning");
		alert.setMessage("The customer was charged for the transaction, however, one or more gift cards were not activated.  Please void or refund the gift card amount.");
		alert.setButton(getString(R.string.button_okay), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				getIntent().putExtra("transaction", gResult.getRefNum());
				getIntent().putExtra("gcfail", true);
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		alert.show();
	}

	/**
	 * Builds the void request from the stored source key and pin and the serialized "transaction"
	 * extra, then returns SoapService's code for VoidTransactionTask to map. A missing transaction
	 * extra throws here, and the task reports that as FAIL.
	 */
	private int voidTransaction() throws Exception {
		int result = 0;

		SoapSecurityToken key = new SoapSecurityToken(mApp.getDBWrapper().getSetting("sourceKey"), mApp.getDBWrapper().getSetting("sourcePin"));
		Bundle bundle = getIntent().getExtras();
		int orderId = getIntent().getIntExtra("order", -1);
		Order order = mApp.getDBWrapper().getOrder(orderId);
		Transaction transaction = (Transaction) bundle.getSerializable("transaction");
		SoapService soap = new SoapService(mApp);
		Hashtable<String,Object> args = new Hashtable<String,Object>();
		args.put("token", key);
		order.getOrderId();
		args.put("refnum", transaction.getRefNum());
		args.put("transaction", transaction);
		result = soap.voidTransaction(args);
		return result;
	}

	/**
	 * The list position indexes failedCards directly. Retry runs the card's action again off the
	 * UI thread and shows the card's error if it fails again; cancel finishes without setting a
	 * result.
	 */
	private void showChoicesDialog(int cardPosition) {
		final com.talvilin.library.classes.GiftCard gc = failedCards.get(cardPosition);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.title_connectionError));
		builder.setMessage("Choose An Option");
		builder.setPositiveButton(getString(R.string.button_retry), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// performAction is run on a new thread, and only a repeated failure posts the
				// error dialog back to the UI thread; after a successful retry nothing is shown
				// and the card stays in failedCards.
				new Thread() {
					public void run() {
						final SoapTransactionResponse response = gc.performAction();
						if (hasFailed(response))
							runOnUiThread(new Runnable() {
								public void run() {
									showCardErrorDialog(response);
								}
							});
					}
				}.start();
			}
		});
		builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mTracker.send(MapBuilder
						.createEvent(
						    	"processing transaction",
						        "button press",
						        "cancel",
						        null /* Event value */)
						        .build()
						    );
				dialog.dismiss();
				finish();
				overridePendingTransition(0, 0);
			}
		});
		// Not cancelable, so the user must choose retry or cancel.
		builder.setCancelable(false).create().show();
	}

	/**
	 *
	 * @return Returns the SoapTransactionResponse for the charge
	 */
	private SoapTransactionResponse processTransaction() {
		Bundle extras = getIntent().getExtras();
		int keys = extras.size();
		SoapService service = new SoapService(mApp);
		Hashtable<String,Object> args = new Hashtable<String,Object>();
		// The gift card branch handles charges that are themselves gift card operations, and the
		// second branch handles everything else. Both set isProcessing first, so a repeat call
		// falls through to the final return null.
		if (isGiftCard && !isProcessing) {
    		isProcessing = true;
            SoapTransactionDetail details = (SoapTransactionDetail)extras.getSerializable("details");
            SoapTransactionRequestObject request = (SoapTransactionRequestObject) extras.getSerializable("request");
            DeviceObject device = (DeviceObject) extras.getSerializable(AppSettings.KEY_DEVICE_OBJECT);
            if(device != null)
            {
            	args.put(AppSettings.KEY_DEVICE_OBJECT, device);
            }
            // With no "details" extra, the request must be present to supply the details, or this
            // throws.
            if (details == null) {
            	details = request.getDetails();
            }
            args.put("details", details);
            // Types 100 and 106 send a refund command, 101, 102 and 105 send a sale command, and
            // 104 sends only a reference number. Type 103 and unknown types return null, which
            // onRequestComplete treats as a connection error.
            switch (extras.getInt("transactionType")) {
			case 100:
				args.put("refnum", extras.getString("refnum"));
				args.put("command", com.talvilin.library.classes.GiftCard.COMMAND_REFUND);
				
				
				break;
			case 101:
				args.put("command", com.talvilin.library.classes.GiftCard.COMMAND_SALE);
				
				break;
			case 102:
				args.put("command", com.talvilin.library.classes.GiftCard.COMMAND_SALE);
				
				
				break;
			case 103:
				//Process Customer Transaction should not happen here with gift cards
				return null;
			case 104:
				args.put("refnum", extras.getString("refnum"));
				
				
				break;
			case 105:
				args.put("command", com.talvilin.library.classes.GiftCard.COMMAND_SALE);
				
				break;
			case 106:
				args.put("command", com.talvilin.library.classes.GiftCard.COMMAND_REFUND);
				
				break;
			default:
				//ERROR
				return null;
			}
            args.put("token", new SoapSecurityToken(mApp.getDBWrapper().getSetting("sourceKey"),mApp.getDBWrapper().getSetting("sourcePin")));
            args.put("invoice", details.getInvoice());
            args.put("amount", details.getAmount().toString());
            
            // The service call depends only on whether a request was supplied, not on the command:
            // with a request it runs a gift card sale using the card data, and without one it runs
            // a quick credit against the reference number.
            if (request != null)
            {
            	args.put("authcode", request.getAuthCode());
            	args.put("software", request.getSoftware());
            	args.put("encryptedData", request.getCreditCardData().getMagStripe());
            	args.put("card", request.getCreditCardData().getCardNumber());
            	log("Running GS Sale Transaction");
            	return service.runGCSaleTransaction(args, null);
            }
            else
            {
            	args.put("refnum", extras.getString("refnum"));
            	args.put("details", (SoapTransactionDetail)extras.getSerializable("details"));
            	
            	return service.runQuickCredit(args);
            }
            
            
    	}
    	else if (!isProcessing) {
    		isProcessing = true;
    		DeviceObject deviceObject = (DeviceObject)extras.get("deviceobject");
    		if(deviceObject != null)
    		{
    			args.put("deviceobject", deviceObject);
    		}
    		// This branch takes the security token from the extras, while the gift card branch
    		// builds one from the stored settings.
    		args.put("token", extras.getSerializable("token"));
    		
    		// Case order does not affect matching: only 100, 102, 103 and 104 are matched
    		// explicitly, and every other type goes to the default runTransaction call.
    		switch (extras.getInt("transactionType")) {
                default:
                    args.put("request", extras.getSerializable("request"));
                    log("request = " + extras.getSerializable("request"));
                    AppSettings setting = ((AppSettings)getApplication());
                    String transType = setting.getDBWrapper().getSetting("orderSaleType");
                    args.put("isParsed", extras.getBoolean("isParsed", false));
                    Log.d(TAG, "Is this a DEFAULT sale? " + transType.equals("Sale"));
                    // Only the exact setting value "Sale" sends authonly "false"; any other value,
                    // such as "AuthOnly", sends "true".
                    args.put("authonly", transType.equals("Sale") ? "false" : "true");
                    return service.runTransaction(args);
                case 102:
            		args.put("refnum", extras.getString("refnum"));
                    args.put("details", (SoapTransactionDetail)extras.getSerializable("details"));
                    AppSettings setting2 = ((AppSettings)getApplication());
                    // Quick sales read the "saleType" setting, while the default and customer
                    // cases read "orderSaleType".
                    String transType2 = setting2.getDBWrapper().getSetting("saleType");
                    Log.d(TAG, "Is this a QS ale? " + transType2.equals("Sale"));
                    args.put("authonly", transType2.equals("Sale") ? "false" : "true");
                    return service.runQuickSale(args);

                case 100:
                case 104:
                    args.put("refnum", extras.getString("refnum"));
                    args.put("details", (SoapTransactionDetail)extras.getSerializable("details"));
                    return service.runQuickCredit(args);
                case 103:
                    args.put("request", extras.getSerializable("request"));
                    args.put("refnum", extras.getString("refnum"));
                    args.put("paymentId", extras.getString("paymentId"));
                    AppSettings customerSetting = ((AppSettings)getApplication());
                    String customerTranstype = customerSetting.getDBWrapper().getSetting("orderSaleType");
                    Log.d(TAG, "Is this a PC sale? " + customerTranstype.equals("Sale"));
                    args.put("authonly", customerTranstype.equals("Sale") ? "false" : "true");
                    return service.runCustomerTransaction(args);
            }
    	}
    	// Reached only when isProcessing was already true on entry.
    	return null;
		
	}

	/**
	 * Retry submits the transaction again and cancel finishes without setting a result, which
	 * leaves RESULT_CANCELED for the caller. Any exception while building or showing the dialog is
	 * printed and the dialog is skipped.
	 */
	private void showDialog(String title, String message) {
		try {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(getString(R.string.button_retry), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mTracker.send(MapBuilder
						.createEvent(
						    	"processing transaction",
						        "button press",
						        "retry",
						        null /* Event value */)
						        .build()
						    );				
				// This must be cleared before the new task starts, or processTransaction would
				// return null straight away.
				isProcessing = false;
				if ( mApp.getGatewayUrl() == "https://sandbox.talvilin.com" ) {
					new SubmitTransactionTask().execute("https://sandbox.talvilin.com","https://sandbox.talvilin.com");
				} else {
					new SubmitTransactionTask().execute(mApp.getGatewayUrl());
				}
			}
		}).setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mTracker.send(MapBuilder
						.createEvent(
						    	"processing transaction",
						        "button press",
						        "cancel",
						        null /* Event value */)
						        .build()
						    );
				dialog.dismiss();
				finish();
				overridePendingTransition(0,0);
			}
		});
			builder.setCancelable(false).create().show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * An AsyncTask used to submit the transaction in the background
	 *
	 */
	private class SubmitTransactionTask extends AsyncTask<String, Void, SoapTransactionResponse> {
		UEConnection mUeConn = new UEConnection();
		private long mStartTime;
		@Override
		protected void onPreExecute() {
			mStartTime = System.currentTimeMillis();
		}

		@Override
		protected SoapTransactionResponse doInBackground(String... params) {
			SoapTransactionResponse response = processTransaction();
			gResult = response;
			// Gift cards are completed only when the charge returns the error text "Approved",
			// gift cards are attached, and the charge was not itself a gift card operation.
			if (response != null && response.getError().equals("Approved") && hasGiftCard && !isGiftCard)
			{
				
				log("HAS GC, COMPLETING");
				Bundle bundle = getIntent().getExtras();
				Parcelable[] cards = bundle.getParcelableArray(AppSettings.KEY_GIFT_CARDS);
				completeGiftCard(cards, thisActivity);
				// onPostExecute reads failedCards, so every card is finished first, off the UI thread
				try {
					giftCardThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			else if (response != null && response.getError().equals("Error") && isGiftCard) {
				showDialog("Error", response.getResultCode());
				
			} 
			return response;
		}

		@Override
		protected void onPostExecute(SoapTransactionResponse result) {
			// Any failed gift card shows the failure list; otherwise the result goes straight to
			// onRequestComplete, which also handles a null result.
			if (failedCards.size() > 0)
			{
				showCardFailedDialog(result);
			}
			else
			{
				onRequestComplete(result);
			}
		}
		
		/**
		 * will show an alert that displays a list of gift cards which did not complete the transaction
		 * 
		 */
		private void showCardFailedDialog(final SoapTransactionResponse response)
		{
			// Example row: masked number "XXXXXXXX1234" is longer than five characters, so with
			// amount 25 it is shown as "Last 4: 1234" followed by " - Amount: $25".
			final Dialog listDialog  = new Dialog(thisActivity);
			listDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			listDialog.setContentView(R.layout.giftcard_failed_list_dialog);
			ListView componentList = (ListView)listDialog.findViewById(R.id.component_list);
			
			String[] empty = new String[failedCards.size()];
		    int position = 0;
			for (Iterator<com.talvilin.library.classes.GiftCard> iter = failedCards.iterator(); iter.hasNext();) {
				com.talvilin.library.classes.GiftCard nextCard = iter.next();
				log("Card failed Error: " + nextCard.getResponse().getErrorCode());
				log("failedcard =" + nextCard.getMaskedGCard());
				if ( nextCard.getMaskedGCard().length() > 5 ) {
					empty[position] = "Last 4: " + nextCard.getMaskedGCard().substring(nextCard.getMaskedGCard().length()-4) + "\n - Amount: $" + nextCard.getAmount();
					position++;
				}
			}
		    // First paramenter - Context
		    // Second parameter - Layout for the row
		    // Third parameter - ID of the TextView to which the data is written
		    // Forth - the Array of data
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(thisActivity, 
		    			android.R.layout.simple_list_item_1, android.R.id.text1, empty);
			// Assign adapter to ListView
			componentList.setAdapter(adapter);
			// SetOnItemClickListener so we can be notified on item clicks
			componentList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> av, View v, int position,
						long id) {
					// Opens the retry/cancel choice for the tapped card, and the list dialog stays
					// open behind it.
					showChoicesDialog(position);
				
				}
		    });
			// Accepting finishes through onRequestComplete with the original charge response, even
			// though some cards failed.
			Button positiveBtn = (Button)listDialog.findViewById(R.id.positive_button);
			positiveBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(thisActivity, GiftCardActivity.class);
					intent.putExtra("gcpaid", true);
					listDialog.dismiss();
					onRequestComplete(response);
				}
			});
			// Declining shows the customer-charged warning, whose OK ends the activity with
			// RESULT_CANCELED.
			Button cancelBtn = (Button)listDialog.findViewById(R.id.negative_button);
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showCustomerChargedDialog();
					listDialog.dismiss();
				}
			});
			// Taps outside the list do not dismiss it, so the user must use one of its buttons.
			listDialog.setCanceledOnTouchOutside(false);
			listDialog.show();
		}
	}
	
	@Override
	public void onBackPressed() {
		mTracker.send(MapBuilder
				.createEvent(
				    	"processing transaction",
				        "no action",
				        "back key",
				        null /* Event value */)
				        .build()
				    );
	}
	
	/**
	 *
	 * Inner class used to allow the voidTransaction call to be done in the background
	 */
	private class VoidTransactionTask extends AsyncTask<Void, Void, Result> {
		@Override
		protected void onPreExecute() {
			
		}
		@Override
		protected Result doInBackground(Void... params) {
			int result;
			Result code;
            
			try {
				result = voidTransaction();
				log("VOID TRANSACTION TASK RESULT = " + result);
			} catch (Exception e) {
				mErrorMessage = e.getMessage();
				return Result.FAIL;
			}
			switch (result) {
            	case 1337:
            		code = Result.OK;
            		break;
            	case 1338:
            		code = Result.TIMEOUT_SOCKET;
            		break;
            	case 1339:
            		code = Result.TIMEOUT_CONNECTION;
            		break;
            	default:
            		code = Result.FAIL;
            		break;
            	}
			return code;
		}
		@Override
		protected void onPostExecute(Result result) {
			showErrorDialog(result);
		}
		/**
		 * Whatever the Result, this shows no dialog and ends the activity with RESULT_CANCELED.
		 */
		private void showErrorDialog(Result result) {
			log("RESULT = " + result);
            Bundle info = new Bundle();
            info.putInt("action", 666);
            info.putSerializable("result", result);
            setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	/**
	 * Serializable so a value can be put in a Bundle with putSerializable.
	 */
	private enum Result implements Serializable{
		OK, FAIL, TIMEOUT_CONNECTION, TIMEOUT_SOCKET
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
	private void log(String message) {
	}

}
