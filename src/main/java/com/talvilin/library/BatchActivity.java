/*
 * Shows the open batch's sales count, refund count, net amount and open time, plus the number of
 * queued transactions from the last two weeks, both fetched with SOAP calls. onResume and the
 * refresh button each start two AsyncTasks in parallel; both share mIsOneTaskDone so that
 * whichever finishes second hides the progress bar and shows the refresh button again. The batch
 * area becomes clickable only after a successful batch download, and a tap then passes mBatch's
 * values to the details screen. onResume also checks the auto-lock setting and may send the user
 * to the PIN screen.
 */
package com.talvilin.library;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.talvilin.library.classes.MainButton;
import com.talvilin.library.classes.SoapSecurityToken;
import com.talvilin.library.soap.SoapBatchStatus;
import com.talvilin.library.soap.SoapSearchParam;
import com.talvilin.library.soap.SoapSearchParamArray;
import com.talvilin.library.soap.SoapService;
import com.talvilin.library.soap.SoapTransactionObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class BatchActivity extends Activity {
	//Android
	private AppSettings mApp;
	private Tracker mTracker;

	//Layout
	private ProgressBar mProgress;
	private Button mRefresh;

	private RelativeLayout mBatchDisplay;
	private TextView mTxtDate;
	private TextView mTxtSales;
	private TextView mTxtRefund;
	private TextView mTxtTotal;

	private MainButton mBtnQueue;
	private MainButton mBtnHistory;

	//Local Data
	private SoapBatchStatus mBatch;
	/**
	 * Shared by both tasks on the UI thread: the first to finish sets it, the second sees it set
	 * and restores the refresh button. It must be reset to false before both tasks are started
	 * again.
	 */
	private boolean mIsOneTaskDone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Set up view files
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// The custom title feature is requested before setContentView because Android rejects
		// feature requests after content is added; the title layout is set afterwards.
		setContentView(R.layout.history_batch);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_refresh);

		//Get application
		mApp = (AppSettings) getApplication();

		//Get analytics tracker
		try {
			// If getting the tracker throws IllegalStateException, the activity is registered with
			// activityStart and the tracker is fetched again.
			mTracker = EasyTracker.getInstance(this);
		} catch (IllegalStateException e) {
			EasyTracker.getInstance(this).activityStart(this);
			mTracker = EasyTracker.getInstance(this);
		}

		// Phones are locked to portrait; tablets keep any orientation.
		if (!this.getResources().getBoolean(R.bool.isTablet))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		initializeUi();
	}

	//UI Initialization
	private void initializeUi() {
		TextView txtTitle = (TextView) findViewById(R.id.mytitle);
		mRefresh = (Button) findViewById(R.id.mybutton);
		mProgress = (ProgressBar) findViewById(R.id.myprogress);

		mBatchDisplay = (RelativeLayout) findViewById(R.id.display_batch_info);
		mBtnQueue = (MainButton) findViewById(R.id.but_batch_queue);
		mBtnHistory = (MainButton) findViewById(R.id.but_batch_history);

		mTxtDate = (TextView) findViewById(R.id.batch_date);
		mTxtSales = (TextView) findViewById(R.id.batch_sales_amount);
		mTxtRefund = (TextView) findViewById(R.id.batch_refund_amount);
		mTxtTotal = (TextView) findViewById(R.id.batch_total_amount);

		txtTitle.setText(R.string.title_batches);

		//Refresh Button Setup
		mRefresh.setText(R.string.button_refresh);
		mRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTracker.send(MapBuilder.createEvent("batches", "button press", "refresh", null).build());

				// Resetting the flag and swapping the button for the spinner mirrors onResume, so
				// the second task to finish brings the button back.
				mIsOneTaskDone = false;
				mProgress.setVisibility(View.VISIBLE);
				mRefresh.setVisibility(View.INVISIBLE);

				new RetrieveBatchStatusTask().execute();
                new GetQueuedTransactionCountTask().execute();
			}
		});

		//Layouts and Buttons Setup
		mBatchDisplay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTracker.send(MapBuilder.createEvent("batches", "button press", "view open batch", null).build());
				openBatchDetails();
			}
		});

		mBtnQueue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTracker.send(MapBuilder.createEvent("batches", "button press", "queued transactions", null).build());
				Intent openQueue = new Intent(v.getContext(), TransactionListActivity.class);
				openQueue.putExtra("listtype", 1);
				startActivity(openQueue);
			}
		});

		mBtnHistory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTracker.send(MapBuilder.createEvent("batches", "button press", "batch history", null).build());
				Intent openHistory = new Intent(v.getContext(), BatchHistoryActivity.class);
				startActivity(openHistory);
			}
		});
	}

	//MY TASKS
	private Boolean getBatchStatus() {
		// Runs on the background thread of RetrieveBatchStatusTask. Any exception, including a
		// failed call, returns false and leaves mBatch as it was.
		SoapSecurityToken soapToken = new SoapSecurityToken(mApp.getDBWrapper().getSetting("sourceKey"), mApp.getDBWrapper().getSetting("sourcePin"));
		Hashtable<String, Object> objectsToCall = new Hashtable<String, Object>();

		objectsToCall.put("token", soapToken);
		objectsToCall.put("refnum", 0);

		try {
			SoapService source = new SoapService(mApp);
			mBatch = source.getBatchStatus(objectsToCall).getBatch();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * With displayDetails true, mBatch must be non-null, and only then is the batch area made
	 * clickable again after the tasks' onPreExecute disabled it.
	 */
	private void updateBatchDisplay(boolean displayDetails) {
		if (displayDetails) {
			//Enable batch display information
			mBatchDisplay.setClickable(true);
			mBatchDisplay.setFocusable(true);

			//Update information
			mTxtSales.setText(Integer.toString(mBatch.getSalesCount()));
			mTxtRefund.setText(Integer.toString(mBatch.getCreditsCount()));
			mTxtTotal.setText(mBatch.getNetAmount().toCurrencyString());

			String batchOpen = mBatch.getOpened();
			// The date shown is the first five characters of the opened string, and the time is
			// characters 11 to 15 read as HH:mm, so the string must be at least 16 characters
			// long; for example "14:05" in that slot is shown as "02:05PM".
			mTxtDate.setText(String.format(getString(R.string.text_batch_open_date), batchOpen.substring(0, 5), formatTo12HourTime(batchOpen.substring(11, 16))));
		}else {//Nothing to display
			mTxtSales.setText("0");
			mTxtRefund.setText("0");
			mTxtTotal.setText(R.string.money_displayInitial);

			mTxtDate.setText(R.string.text_noTransactions);
		}
	}

	/**
	 * Reads mBatch directly, which is safe only because the batch area is clickable after a
	 * successful download.
	 */
	private void openBatchDetails() {
		Intent openBatch = new Intent(this, Batch_Details.class);
		openBatch.putExtra("title", getString(R.string.title_batchOpen))
				 .putExtra("dateopen", mBatch.getOpened())
				 .putExtra("salescount", mBatch.getSalesCount())
				 .putExtra("salesamount", mBatch.getSalesAmount().toCurrencyString())
				 .putExtra("creditscount", mBatch.getCreditsCount())
				 .putExtra("creditsamount", mBatch.getCreditsAmount().toCurrencyString())
				 .putExtra("netamount", mBatch.getNetAmount().toCurrencyString())
				 .putExtra("batchrefnum", mBatch.getBatchRefNum());
		startActivity(openBatch);
	}

	private int getQueuedTransactionCount() {
		SoapSecurityToken soapToken = new SoapSecurityToken(mApp.getDBWrapper().getSetting("sourceKey"), mApp.getDBWrapper().getSetting("sourcePin"));
		SoapSearchParamArray soapSearchArray = new SoapSearchParamArray();
		Hashtable<String, Object> objectsToCall = new Hashtable<String, Object>();

		SimpleDateFormat dfSoap = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		// All three filters must match because matchall is "true": type "A", response "A", and
		// created after the date from getDateFromToday(-14, true), formatted as yyyy-MM-dd.
		soapSearchArray.setParams(new SoapSearchParam[]{
				SoapSearchParam.searchParamWithField("type", "eq", "A"),
				SoapSearchParam.searchParamWithField("response", "eq", "A"),
				SoapSearchParam.searchParamWithField("created", "gt", dfSoap.format(SoapService.getDateFromToday(-14, true)))
		});

		objectsToCall.put("token", soapToken);
		objectsToCall.put("search", soapSearchArray);
		objectsToCall.put("matchall", "true");
		objectsToCall.put("start", 0);
		// At most 300 transactions come back, newest first, so the count never exceeds 300.
		objectsToCall.put("limit", 300);
		objectsToCall.put("sort", "created desc");

		try {
			SoapService source = new SoapService(mApp);
			List<SoapTransactionObject> transactionList = source.searchTransactions(objectsToCall).getTransactions();

			//Leave transactions without a card number out of the count
			int total = transactionList.size();
			int counter = 0;
			// After a removal, total and counter both drop so the element that shifted into the
			// same index is checked next; e.g. for [empty, filled], index 0 is removed, counter
			// goes to -1 then 0, and the filled entry is checked and kept, giving 1.
			while (counter < total) {
				if ("".equals(transactionList.get(counter).getCreditCardData().getCardNumber())) {
					transactionList.remove(counter);
					total--;
					counter--;
				}
				counter++;
			}

			return transactionList.size();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// -1 signals failure; the task's onPostExecute then leaves the queue button's subtext
		// unchanged.
		return -1;
	}

	//MISC FUNCTIONS
	private String formatTo12HourTime(String time24hour) {
		// Parses "HH:mm" and reformats as "hh:mma" in Locale.US, so "09:30" becomes "09:30AM" and
		// "21:30" becomes "09:30PM".
		String time12Hour;

		try {
			SimpleDateFormat date24Hour = new SimpleDateFormat("HH:mm", Locale.US);
			Date date = date24Hour.parse(time24hour);

			date24Hour = new SimpleDateFormat("hh:mma", Locale.US);
			time12Hour = date24Hour.format(date);
		} catch (ParseException ex) {
			ex.printStackTrace();
			// On a parse failure the time is shown as "00:00", in 24-hour style.
			time12Hour = "00:00";
		}

		return time12Hour;
	}

	//OVERRIDDEN METHODS
	@Override
	public void onBackPressed() {
		mTracker.send(MapBuilder.createEvent("batches", "button press", "back key", null).build());
		super.onBackPressed();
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

		// Stop the analytics tracking
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The PIN check runs before the two downloads are started.
		checkPin();

		mIsOneTaskDone = false;
		mProgress.setVisibility(View.VISIBLE);
		mRefresh.setVisibility(View.INVISIBLE);
		new RetrieveBatchStatusTask().execute();
        new GetQueuedTransactionCountTask().execute();
	}

	private void checkPin() {
		if (mApp == null)
			mApp = (AppSettings) getApplication();

		//Check if PIN set
		String lockAfter = mApp.getDBWrapper().getSetting("autoLock");

		Date date = new Date();
		long time = date.getTime();
		// Elapsed time since the last recorded pause; the pause time is then set to now, so each
		// resume measures from the previous one.
		long timepassed = time - mApp.getLastPause();
		mApp.setLastPause(time);

		// Locking applies only when auto-lock is not "Never" and the stored PIN has exactly four
		// characters; each option compares the elapsed milliseconds against its span, e.g. "5
		// Minute" needs at least 300000 ms.
		if (!lockAfter.equals("Never") && mApp.getDBWrapper().getSetting("pin").length() == 4) {
			if (lockAfter.equals("1 Minute") && timepassed >= 60000) {
				Intent pinintent = new Intent(getApplicationContext(), Pin_Activity.class);
				startActivity(pinintent);
				finish();
			} else if (lockAfter.equals("5 Minute") && timepassed >= 300000) {
				Intent pinintent = new Intent(getApplicationContext(), Pin_Activity.class);
				startActivity(pinintent);
				finish();
			} else if (lockAfter.equals("15 Minute") && timepassed >= 900000) {
				Intent pinintent = new Intent(getApplicationContext(), Pin_Activity.class);
				startActivity(pinintent);
				finish();
			} else if (lockAfter.equals("1 Hour") && timepassed >= 3600000) {
				Intent pinintent = new Intent(getApplicationContext(), Pin_Activity.class);
				startActivity(pinintent);
				finish();
			} else if (lockAfter.equals("8 Hours") && timepassed > 28800000) {
				Intent pinintent = new Intent(getApplicationContext(), Pin_Activity.class);
				startActivity(pinintent);
				finish();
			}
		}
	}
	
	//ASYNCTASKS
	/**
	 * Async task for downloading batch status and displaying it
	 */
	private class RetrieveBatchStatusTask extends AsyncTask<Void, Void, Boolean> {
		private long mStartTime;

		@Override
		protected void onPreExecute() {
			mBatchDisplay.setClickable(false);
			mBatchDisplay.setFocusable(false);

			// The start time feeds the timing event sent from onPostExecute, measured in
			// milliseconds.
			mStartTime = System.currentTimeMillis();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return getBatchStatus();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			mTracker.send(MapBuilder.createTiming("download", System.currentTimeMillis() - mStartTime, "open batch details", null).build());

			if (mIsOneTaskDone){
				mProgress.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
			}else //First task is done
				mIsOneTaskDone = true;

			// The batch display is updated whatever the order of completion; a false result shows
			// zeros and the no-transactions text.
			updateBatchDisplay(result);
		}
	}

	private class GetQueuedTransactionCountTask extends AsyncTask<Void, Void, Integer> {
		private long mStartTime;

		@Override
		protected void onPreExecute() {
			mBatchDisplay.setClickable(false);
			mBatchDisplay.setFocusable(false);

			mStartTime = System.currentTimeMillis();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return getQueuedTransactionCount();
		}

		@Override
		protected void onPostExecute(Integer result) {
			mTracker.send(MapBuilder.createTiming("download", System.currentTimeMillis() - mStartTime, "number of queued transaction", null).build());

			if (mIsOneTaskDone) {
				mProgress.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
			}else //First task is done
				mIsOneTaskDone = true;

			// A negative result from a failed search skips the update; otherwise the plural string
			// is chosen by the count, so 1 and 2 can read differently.
			if (result >= 0)
				mBtnQueue.setSubText(String.format(getString(R.string.format_queued), getResources().getQuantityString(R.plurals.numberofTransactions, result, result)));
		}
	}
}
