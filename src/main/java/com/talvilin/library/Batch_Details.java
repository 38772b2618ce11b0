/*
 * Shows one card batch. The summary comes from Intent extras, and the batch's transactions are
 * loaded from a SOAP service on a background AsyncTask. updateUiFromIntent fills the header and
 * reads the batch reference number, which GetBatchTransactionsTask then uses to fill mTransactions
 * and the list adapter. A single button acts as refresh after a failed load and as close after a
 * successful load of an open batch. Closing goes through performRestrictedAction, which may first
 * require a manager PIN via Pin_Activity before CloseBatchTask runs. onPause cancels an unfinished
 * load, onResume restarts it and applies the auto-lock check, and the user actions along the way
 * send analytics events.
 */
package com.talvilin.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.talvilin.library.classes.RestrictedActions;
import com.talvilin.library.classes.SoapSecurityToken;
import com.talvilin.library.classes.SoapTransactionObjectArrayAdapter;
import com.talvilin.library.db.DBWrapper;
import com.talvilin.library.soap.SoapSearchParam;
import com.talvilin.library.soap.SoapSearchParamArray;
import com.talvilin.library.soap.SoapService;
import com.talvilin.library.soap.SoapTransactionObject;
import com.talvilin.library.struct.Transaction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Implements RestrictedActions so that restricted actions dispatch through performRestrictedAction
 * by an int action code.
 */
public class Batch_Details extends ListActivity implements RestrictedActions {
	/**
	 * Intent extra keys. The two dates must match DATE_TIME_INPUT, the amounts arrive as
	 * already-formatted strings, and the counts and reference number arrive as ints.
	 */
	public static final String DATE_OPEN = "dateopen";
	public static final String DATE_CLOSED = "dateclosed";
	public static final String SALES_COUNT = "salescount";
	public static final String SALES_AMOUNT = "salesamount";
	public static final String CREDITS_COUNT = "creditscount";
	public static final String CREDITS_AMOUNT = "creditsamount";
	public static final String NET_AMOUNT = "netamount";
	public static final String BATCH_REF_NUM = "batchrefnum";
	public static final String TITLE = "title";
	private static final String TAG = "Batch_Details";
	/**
	 * Serves as both the restricted-action code and the startActivityForResult request code, so
	 * onActivityResult can recognise the PIN result for a close.
	 */
	private static final int RESTRICTED_CLOSE = 0;
	
	private TextView mStatus;
	private Button mButton;
	private ProgressBar mProgress;
	private int mBatchRefNum;
	/**
	 * Set true only when the title extra matches the open-batch title. Only then is the close
	 * button shown.
	 */
	private boolean mIsOpenBatch;
	/**
	 * Becomes true after a successful load and decides whether a button press closes the batch or
	 * reloads.
	 */
	private boolean mIsSuccessful;
	/**
	 * Recomputed on every onResume from the manager-PIN settings.
	 */
	private boolean mRestrictClose;
	private List<SoapTransactionObject> mTransactions;
	/**
	 * Holds the most recent load task so onPause can cancel it and onResume can start a new one.
	 */
	private AsyncTask<Integer, Void, Boolean> mTask;
	private AppSettings mApp;
	private Tracker mTracker;
	
	/**
	 * Parses month/day/four-digit-year dates with a literal T before the 24-hour time. Output
	 * drops the seconds and uses a two-digit year.
	 */
	private static final SimpleDateFormat DATE_TIME_INPUT = new SimpleDateFormat(
			"MM/dd/yyyy'T'HH:mm:ss", Locale.US);
	private static final SimpleDateFormat DATE_TIME_OUTPUT = new SimpleDateFormat(
			"MM/dd/yy HH:mm", Locale.US);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Android requires the custom title feature to be requested before setContentView, or the
		// call throws.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.open_batch);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_refresh);

		mApp = (AppSettings) getApplication();
		
		// Phones are locked to portrait, while tablets may rotate.
		if(!getResources().getBoolean(R.bool.isTablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		try {
			mTracker = EasyTracker.getInstance(this);
		} catch(IllegalStateException e) {
			EasyTracker.getInstance(this).activityStart(this);
			mTracker = EasyTracker.getInstance(this);
		}
		
		// Must run before the task starts, because it sets mBatchRefNum from the extras.
		updateUiFromIntent();
		mTask = new GetBatchTransactionsTask().execute(mBatchRefNum);
	}

	/**
	 * Sets up the UI and sets how to handle onClick().
	 */
	private void updateUiFromIntent() {
		Bundle extras = getIntent().getExtras();
		
		TextView title = (TextView) findViewById(R.id.mytitle);
		TextView date = (TextView) findViewById(R.id.open_batch_date);
		TextView salesCount = (TextView) findViewById(R.id.open_batch_sales_title);
		TextView salesAmount = (TextView) findViewById(R.id.open_batch_sales);
		TextView creditsCount = (TextView) findViewById(R.id.open_batch_credits_title);
		TextView creditsAmount = (TextView) findViewById(R.id.open_batch_credits);
		TextView total = (TextView) findViewById(R.id.open_batch_total);
		
		// The list's empty view also serves as the status line for the loading, empty and error
		// messages.
		mStatus = (TextView) getListView().getEmptyView();
		mButton = (Button) findViewById(R.id.mybutton);
		mProgress = (ProgressBar)findViewById(R.id.myprogress);
		
		// getInt yields 0 when the extra is absent.
		mBatchRefNum = extras.getInt(BATCH_REF_NUM);
		
		String titleText = extras.getString(TITLE);
		title.setText(titleText);
		mStatus.setText(R.string.text_loading);
		TextView closedTitle = (TextView) findViewById(R.id.open_batch_closed_title);
		
		// Any title other than the open-batch title is treated as a closed batch, which then needs
		// a DATE_CLOSED extra.
		if(titleText.equalsIgnoreCase(getString(R.string.title_batchOpen))) {
			mIsOpenBatch = true;
			closedTitle.setVisibility(View.INVISIBLE);
		} else {
			closedTitle.setVisibility(View.VISIBLE);
			
			TextView closedValue = (TextView) findViewById(R.id.open_batch_closed);
			try {
				closedTitle.setText(getString(R.string.label_closedDate));
				closedValue.setText(DATE_TIME_OUTPUT.format(DATE_TIME_INPUT
						.parse(extras.getString(DATE_CLOSED))));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		// The string resource must contain an integer placeholder for the count.
		salesCount.setText(String.format(getString(R.string.label_salesCount), extras.getInt(SALES_COUNT)));
		salesAmount.setText(extras.getString(SALES_AMOUNT));
		creditsCount.setText(String.format(getString(R.string.label_creditsCount), extras.getInt(CREDITS_COUNT)));
		creditsAmount.setText(extras.getString(CREDITS_AMOUNT));
		total.setText(extras.getString(NET_AMOUNT));
		
		try {
			date.setText(DATE_TIME_OUTPUT.format(DATE_TIME_INPUT
					.parse(extras.getString(DATE_OPEN))));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// Kept hidden until a load finishes, when onPostExecute decides its text and visibility.
		mButton.setVisibility(View.INVISIBLE);
		mButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// After a successful load the button is visible only for open batches and reads
				// close. Otherwise it reads refresh.
				if(mIsSuccessful) {
					mTracker.send(MapBuilder
						    .createEvent("batch details", // Event category (required)
						                 "button press",  // Event action (required)
						                 "close batch",    // Event label
						                 null)            // Event value
						    .build());
					
					showCloseBatchDialog();

				} else { // Button = refresh
					mTracker.send(MapBuilder
						    .createEvent("batch details", // Event category (required)
						                 "button press",  // Event action (required)
						                 "refresh",    // Event label
						                 null)            // Event value
						    .build());
					// Reassigned so that onPause cancels this newest load rather than an earlier
					// one.
					mTask = new GetBatchTransactionsTask().execute(mBatchRefNum);
				}
			}
		});
	}
	
	/**
	 * Opens the details of the clicked transaction.
	 */
	@Override
	protected void onListItemClick(ListView listview, View view, final int position, long id) {
		mTracker.send(MapBuilder
			    .createEvent("batch details", // Event category (required)
			                 "button press",  // Event action (required)
			                 "transaction details",    // Event label
			                 null)            // Event value
			    .build());
		
		// The position indexes mTransactions, the same filtered list given to the adapter, so rows
		// and entries line up.
		Transaction trans = new Transaction(mTransactions.get(position));
		com.talvilin.library.db.DBWrapper dbw = mApp.getDBWrapper();
		// Looks up a locally stored copy by reference number. A null result means none is stored,
		// and the server copy is used unchanged.
		Transaction newTransaction = dbw.getTransaction(trans.getRefNum());
		
		// Retain the signature of the locally stored transaction.
		if(newTransaction != null) {
			trans.setSignatureImage(newTransaction.getSignatureImage());
		}
		
		dbw.close();
		
		Intent intent = new Intent(view.getContext(), TransactionDetailsActivity.class);
		intent.putExtra("transaction", trans);
		startActivity(intent);
	}
	
	/**
	 * Loads all {@link SoapTransactionObject} associated with the
	 * provided batch reference number into mTransactions.
	 * @param batchRefNum the batch to find transactions for.
	 * @return true if the transactions were loaded, false otherwise.
	 */
	private boolean getBatchTransactions(int batchRefNum) {
		// Both service calls authenticate with the sourceKey and sourcePin settings.
		SoapSecurityToken token = new SoapSecurityToken(
				mApp.getDBWrapper().getSetting("sourceKey"),
				mApp.getDBWrapper().getSetting("sourcePin"));
		SoapSearchParamArray params = new SoapSearchParamArray();
		SoapSearchParam[] source = new SoapSearchParam[1];
		// The only search criterion is batchid equal to the reference number, so matchall has one
		// condition to satisfy.
		SoapSearchParam param = SoapSearchParam.searchParamWithField(
				"batchid", "eq", Integer.toString(batchRefNum));
		source[0] = param;
		params.setParams(source);

		Hashtable<String, Object> request = new Hashtable<String, Object>();
		request.put("token", token);
		request.put("search", params);
		request.put("matchall", "true");
		request.put("start", 0);
		// Requests at most 300 transactions, starting at offset 0.
		request.put("limit", 300);
		request.put("sort", "transid");
		// A Hashtable keeps one value per key, so this replaces transid and the request sorts by
		// created descending.
		request.put("sort", "created desc"); // descending (newest first)
		
		try {
			SoapService service = new SoapService(mApp);
			// Runs on the background thread via doInBackground and replaces the previous list.
			mTransactions = service.searchTransactions(request).getTransactions();
			
			// Trim the transaction list of transactions without a refnum
			// and of auth only transactions.
			int size = mTransactions.size();
			// Removing at i shifts later entries down, so i and size are decremented to re-check
			// the same index. For example, with [A(refnum 0), B], A is removed at i=0, i becomes
			// -1 and size 1, and the next pass checks B at i=0.
			for(int i = 0; i < size; i++) {
				SoapTransactionObject trans = mTransactions.get(i);
				if(trans.getResponse().getRefNum() == 0 || trans.getTransactionType().equals("Auth Only")) {
					mTransactions.remove(i);
					i--;
					size--;
				}
			}
			
			return true;
		} catch (Exception e) {
			Log.e(TAG, "E2");
			e.printStackTrace();
			showDialog("Error", e.getMessage());
		}
		return false;
	}
	
	/**
	 * Displays an AlertDialog showing the provided message.
	 * @param title the title of the dialog.
	 * @param message the message to display to the user.
	 */
	private void showDialog(String title, String message) {

		// Exceptions while building or showing the dialog are caught and printed, so they never
		// reach the caller.
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setPositiveButton(getString(R.string.button_okay),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}

					});
			AlertDialog dialog = builder.create();
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends a request to close the selected batch.
	 * @param refnum the reference number of the batch to close.
	 * @return true if the request was sent without error.
	 * @throws Exception 
	 */
	private boolean closeBatch(int refnum) throws Exception {
		SoapSecurityToken token = new SoapSecurityToken(
				mApp.getDBWrapper().getSetting("sourceKey"),
				mApp.getDBWrapper().getSetting("sourcePin"));
		
		Hashtable<String, Object> request = new Hashtable<String, Object>();
		request.put("token", token);
		request.put("refnum", refnum);
		
		SoapService service = new SoapService(mApp);
		// True is returned whenever the service call returns. Any exception propagates to
		// CloseBatchTask, which turns it into an error dialog.
		log(service.closeBatch(request));
		return true;
	}
	
	/**
	 * Displays a dialog to prompt the user to close the batch.
	 */
	private void showCloseBatchDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.title_batchClose))
			   .setMessage(getString(R.string.warn_batchClose))
			   .setPositiveButton(getString(R.string.button_close),
			   				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mTracker.send(MapBuilder
							    .createEvent("batch details", // Event category (required)
							                 "button press",  // Event action (required)
							                 "confirm close batch",    // Event label
							                 null)            // Event value
							    .build());
						
						// Confirmation goes through performRestrictedAction so that the
						// manager-PIN rule applies before closing.
						performRestrictedAction(RESTRICTED_CLOSE);
						dialog.dismiss();
					}
			   })
			   .setNegativeButton(getString(R.string.button_cancel),
			   				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mTracker.send(MapBuilder
							    .createEvent("batch details", // Event category (required)
							                 "button press",  // Event action (required)
							                 "cancel close batch",    // Event label
							                 null)            // Event value
							    .build());
						
						dialog.dismiss();
					}
			   });
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Displays an AlertDialog with the error message provided.
	 * @param message the error message to display.
	 */
	private void showErrorDialog(String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.title_error))
			   .setMessage(message)
			   .setPositiveButton(getString(R.string.button_okay),
			   				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
			   });
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	@Override
	public void performRestrictedAction(int action) {
		// RESTRICTED_CLOSE is the only handled code. Any other code just reaches log.
		switch(action) {
		case RESTRICTED_CLOSE:
			// When close is restricted, Pin_Activity is launched with type 1, and the close runs
			// only if it returns RESULT_OK.
			if(mRestrictClose) {
				Intent intent = new Intent(this, Pin_Activity.class);
				intent.putExtra("type", 1);
				startActivityForResult(intent, RESTRICTED_CLOSE);
			} else {
				new CloseBatchTask().execute(mBatchRefNum);
			}
			break;

		default:
			log("Action is not restricted!");
		};
	}
	
	/**
	 * Determines what action to take based on the request code and result status.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // A cancelled or failed PIN entry does nothing, so the batch stays open.
	    if (resultCode == Activity.RESULT_OK) {
	    	switch(requestCode) {
	    	case RESTRICTED_CLOSE:
	    		new CloseBatchTask().execute(mBatchRefNum);
				break;
	    	}
	    }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
			// A cancelled task does not reach onPostExecute; onResume loads the list again.
			mTask.cancel(true);
		}
	}
	
	@Override
	public void onBackPressed() {
		mTracker.send(MapBuilder
			    .createEvent("batch details", // Event category (required)
			                 "button press",  // Event action (required)
			                 "back key",    // Event label
			                 null)            // Event value
			    .build());
		
		super.onBackPressed();
	}
	
	@Override
	public void onStart() {
	  super.onStart();
	  // Starts the analytics session for this activity, paired with activityStop in onStop.
	  EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
	  super.onStop();
	  EasyTracker.getInstance(this).activityStop(this);
	}
	
	private class GetBatchTransactionsTask extends AsyncTask<Integer, Void, Boolean> {

		/**
		 * Set on the UI thread in onPreExecute and read in onPostExecute to time the download.
		 */
		private long mStartTime;
		
		@Override
		protected void onPreExecute() {
			mStatus.setText(getString(R.string.text_loading));
			mProgress.setVisibility(View.VISIBLE);
			mButton.setVisibility(View.INVISIBLE);
			mStartTime = System.currentTimeMillis();
		}
		
		@Override
		protected Boolean doInBackground(Integer... refNum) {
			return getBatchTransactions(refNum[0]);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// The interval is end minus start in milliseconds. For example, a start at 1000 and an
			// end at 3500 reports 2500.
			mTracker.send(MapBuilder
				    .createTiming("download",    // Timing category (required)
				    		System.currentTimeMillis() - mStartTime, // Timing interval in milliseconds (required)
				                  "transaction list", // Timing name
				                  null)					    // Timing label
				    .build());
			
			mProgress.setVisibility(View.GONE);
			if (result) {
				mIsSuccessful = true;
				
				// Setting the adapter afterwards lets the ListView show the empty view again, now
				// with the empty-list text, when no transactions remain.
				mStatus.setText(R.string.text_emptyList);
				mStatus.setVisibility(View.GONE);
				setListAdapter(new SoapTransactionObjectArrayAdapter(Batch_Details.this, mTransactions));
				
				// For a closed batch the button stays hidden after success, since onPreExecute hid
				// it.
				if(mIsOpenBatch) {
					mButton.setVisibility(View.VISIBLE);
					mButton.setText(R.string.button_close);
				}
			} else {
				// On failure the button becomes refresh, and the empty view shows the retry
				// message.
				mButton.setVisibility(View.VISIBLE);
				mButton.setText(R.string.button_refresh);
				mStatus.setText(R.string.error_connectionTryAgain);
			}
		}
		
	}
	
	private class CloseBatchTask extends AsyncTask<Integer, Void, Boolean> {

		/**
		 * Created on the UI thread before the work and dismissed in onPostExecute.
		 */
		ProgressDialog pd;
		/**
		 * Written on the background thread and read in onPostExecute. It stays null when no
		 * exception occurred.
		 */
		String errorMsg;
		
		@Override
		protected void onPreExecute() {
			pd = ProgressDialog.show(Batch_Details.this,
					getString(R.string.title_batchClose),
					getString(R.string.text_batchClosing));
		}
		
		@Override
		protected Boolean doInBackground(Integer... id) {
			try {
				// closeBatch either returns true or throws, so false here always comes with a
				// caught exception.
				return closeBatch(id[0]);
			} catch (Exception e) {
				errorMsg = e.getMessage();
				e.printStackTrace();
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			pd.dismiss();
			if(result) {
				// A successful close finishes this activity and returns to the previous screen.
				Batch_Details.this.finish();
			} else {
				// Only the generic internal-service message is replaced with the cannot-close
				// text. Other messages are shown unchanged.
				if(getString(R.string.error_internalService).equals(errorMsg)) {
					errorMsg = getString(R.string.error_cannotCloseBatch);
				}
				
				showErrorDialog(errorMsg);
			}
		}
		
	}
	
	private void log(String str) {
	}
	
	/**
	 * Measures the time since the last recorded pause against the autoLock setting. When a
	 * four-character PIN exists, it opens Pin_Activity and finishes this activity.
	 */
	public void checkPin() {
		if (mApp == null) {
			mApp = (AppSettings) getApplication();
		}
		DBWrapper db = mApp.getDBWrapper();
		String autoLock = db.getSetting("autoLock");

		long now = new Date().getTime();
		long diff = now - mApp.getLastPause();
		// Updated before the comparison, so each call measures from the previous call.
		mApp.setLastPause(now);

		if (!autoLock.equals("Never")
				&& mApp.getDBWrapper().getSetting("pin").length() == 4) {
			// With 5 Minute, a diff of 301000 ms meets the 300000 threshold and locks, while
			// 299000 does not.
			if (autoLock.equals("1 Minute") && diff >= 60000
					|| autoLock.equals("5 Minute") && diff >= 300000
					|| autoLock.equals("15 Minute") && diff >= 900000
					|| autoLock.equals("1 Hour") && diff >= 3600000
					|| autoLock.equals("8 Hours") && diff > 28800000) {

				startActivity(new Intent(getApplicationContext(),
						Pin_Activity.class));
				finish();
				return;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, including the first one right after onCreate.
		checkPin();

		AppSettings application = mApp;
		DBWrapper db = application.getDBWrapper();
		// The close restriction applies only when the manager PIN is enabled and non-empty.
		// Otherwise close never asks for a PIN.
		if (Boolean.parseBoolean(db.getSetting("enableManagerPin"))
				&& ((AppSettings) getApplication()).getDBWrapper()
						.getSetting("managerPin").length() != 0) {

			mRestrictClose = Boolean.parseBoolean(db
					.getSetting("restrictCloseBatch"));
		} else {
			mRestrictClose = false;
		}

		// Restarts a load that onPause cancelled. On the first resume the task is still running,
		// not cancelled, so no second load starts.
		if (mTask != null && mTask.isCancelled())
			mTask = new GetBatchTransactionsTask().execute(mBatchRefNum);
	}
}
