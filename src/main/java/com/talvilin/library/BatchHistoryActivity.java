/*
 * Shows a list of batches whose closed date is before a cutoff, fetched through a SOAP batch
 * search, and opens a details screen for a tapped row. onCreate sets up the custom title bar and
 * starts a GetBatchesTask, and the refresh button starts another one. The task hides the refresh
 * button, calls getBatches off the UI thread, then refills the adapter and mResults or shows a
 * connection error. onPause cancels the running task, and onResume first runs checkPin, which may
 * send the user to the PIN screen, then brings back the refresh button if the task was cancelled.
 */
package com.talvilin.library;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.talvilin.library.classes.BatchesArrayAdapter;
import com.talvilin.library.classes.SoapSecurityToken;
import com.talvilin.library.soap.SoapBatchStatus;
import com.talvilin.library.soap.SoapSearchParam;
import com.talvilin.library.soap.SoapSearchParamArray;
import com.talvilin.library.soap.SoapService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class BatchHistoryActivity extends ListActivity {
	private BatchesArrayAdapter mAdapter;
	private TextView mStatus;
	private Button mRefresh;
	private ProgressBar mProgress;
	private List<SoapBatchStatus> mResults;
	private AppSettings mApp;
	private AsyncTask<Void, Void, List<SoapBatchStatus>> mTask;
	private Tracker mTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must be called before setContentView, or Android throws an exception.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.transaction_list);
		// The title_refresh layout installed here holds the title, refresh button and progress bar
		// that initializeUi looks up, so it must be set before that call.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_refresh);
		mApp = (AppSettings) this.getApplication();
		// Only devices whose isTablet resource is false are locked to portrait.
		if(!getResources().getBoolean(R.bool.isTablet))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		try {
			// If getInstance throws IllegalStateException, tracking is started for this activity
			// and the tracker is fetched again.
			mTracker = EasyTracker.getInstance(this);
		} catch (IllegalStateException ex) {
			EasyTracker.getInstance(this).activityStart(this);
			mTracker = EasyTracker.getInstance(this);
		}
		// initializeUi has to run before the task starts, because onPreExecute touches mRefresh
		// and mProgress.
		initializeUi();
		mTask = new GetBatchesTask().execute();
	}

	private void initializeUi() {
		TextView title;
		title = (TextView) findViewById(R.id.mytitle);
		mRefresh = (Button) findViewById(R.id.mybutton);
		mStatus = (TextView) findViewById(R.id.empty_list);
		mProgress = (ProgressBar) findViewById(R.id.myprogress);

		title.setText(getString(R.string.title_batchHistory));
		// The status text doubles as the list's empty view, so it is what shows when there are no
		// rows and where errors are written.
		getListView().setEmptyView(mStatus);
		mResults = new ArrayList<SoapBatchStatus>();

		mRefresh.setText(getString(R.string.button_refresh));
		mRefresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mTracker.send(MapBuilder.createEvent("batch history",
						"button press", "refresh", null).build());
				mTask = new GetBatchesTask().execute();
			}
		});
	}

	/**
	 * Runs on the background thread. It builds a token from the stored sourceKey and sourcePin and
	 * one search condition, closed "lt" a date from SoapService.getDateFromToday(1, false)
	 * formatted as yyyy-MM-dd. It asks for the first 50 matches, newest batchid first. Any
	 * exception is logged and turned into null, which onPostExecute treats as a connection error.
	 */
	private List<SoapBatchStatus> getBatches() {
		SoapSecurityToken token = new SoapSecurityToken(mApp.getDBWrapper()
				.getSetting("sourceKey"),
				mApp.getDBWrapper().getSetting("sourcePin"));

		SoapSearchParamArray searchArray = new SoapSearchParamArray();

		SoapSearchParam param = SoapSearchParam.searchParamWithField("closed",
				"lt", new SimpleDateFormat("yyyy-MM-dd", Locale.US)
						.format(SoapService.getDateFromToday(1, false)));

		SoapSearchParam[] searchArrayContents = { param };

		searchArray.setParams(searchArrayContents);

		Hashtable<String, Object> parameters = new Hashtable<String, Object>();

		parameters.put("token", token);
		parameters.put("search", searchArray);
		parameters.put("matchall", "true");
		parameters.put("start", 0);
		parameters.put("limit", 50);
		parameters.put("sort", "batchid desc");

		try {
			return new SoapService(mApp).searchBatches(parameters).getBatches();
		} catch (Exception e) {
			Log.d("BatchHistory", "Error getting batch");
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		mTracker.send(MapBuilder.createEvent("batch history", "button press",
				"batch details", null).build());
		SoapBatchStatus currentBatch = mResults.get(position - 1);
		Intent intent = new Intent(this, Batch_Details.class);
		// Money values are passed as currency strings, so the details screen gets display text
		// rather than amount objects.
		intent.putExtra("title", getString(R.string.title_batchDetails))
				.putExtra("dateopen", currentBatch.getOpened())
				.putExtra("dateclosed", currentBatch.getClosed())
				.putExtra("salescount", currentBatch.getSalesCount())
				.putExtra("salesamount",
						currentBatch.getSalesAmount().toCurrencyString())
				.putExtra("creditscount", currentBatch.getCreditsCount())
				.putExtra("creditsamount",
						currentBatch.getCreditsAmount().toCurrencyString())
				.putExtra("netamount",
						currentBatch.getNetAmount().toCurrencyString())
				.putExtra("batchrefnum", currentBatch.getBatchRefNum());
		startActivity(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A task cancelled here never reaches onPostExecute, so the refresh button stays hidden
		// and the progress bar stays shown until onResume restores them.
		if (mTask != null)
			mTask.cancel(true);
	}

	@Override
	public void onBackPressed() {
		mTracker.send(MapBuilder.createEvent("batch history", "button press",
				"back key", null).build());
		super.onBackPressed();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so analytics sees when this screen is visible.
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
		// checkPin runs before anything else, because it may start another screen and finish this
		// one.
		checkPin();
		if (mTask != null) {
			if (mTask.isCancelled()) {
				mProgress.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
			}
		}
	}

	private class GetBatchesTask extends
			AsyncTask<Void, Void, List<SoapBatchStatus>> {

		/**
		 * Set in onPreExecute and read in onPostExecute to report how long the download took.
		 */
		private long mStartTime;

		@Override
		protected void onPreExecute() {
			mRefresh.setVisibility(View.INVISIBLE);
			mProgress.setVisibility(View.VISIBLE);
			mStartTime = System.currentTimeMillis();
		}

		@Override
		protected List<SoapBatchStatus> doInBackground(Void... params) {
			return getBatches();
		}

		@Override
		protected void onPostExecute(List<SoapBatchStatus> result) {
			// Elapsed milliseconds are sent as a download timing, for example 1,200 for a fetch
			// that took 1.2 seconds, whether or not it failed.
			mTracker.send(MapBuilder
					.createTiming("download",
							System.currentTimeMillis() - mStartTime,
							"batch list", null).build());
			mStatus.setVisibility(View.GONE);
			mRefresh.setVisibility(View.VISIBLE);
			mProgress.setVisibility(View.GONE);
			// Null means getBatches failed. An empty list is still a success and leaves the
			// empty-list text as the empty view's message.
			if (result != null) {
				mResults = result;
				mStatus.setText(R.string.text_emptyList);
				// After the first load, the existing adapter is cleared and refilled instead of a
				// new one being set.
				if (mAdapter != null) {
					mAdapter.clear();
					for (SoapBatchStatus status : mResults) {
						mAdapter.add(status);
					}
					mAdapter.notifyDataSetChanged();
				} else {
					mAdapter = new BatchesArrayAdapter(
							BatchHistoryActivity.this, mResults);
					setListAdapter(mAdapter);
				}
			} else {
				mStatus.setVisibility(View.VISIBLE);
				mStatus.setText(R.string.error_connectionTryAgain);
				mTracker.send(MapBuilder.createEvent("batch history", "error",
						"connection", null).build());
			}
		}
	}

	/**
	 * Reads the autoLock setting. If database access throws StringIndexOutOfBoundsException or
	 * NullPointerException, it opens the login screen with CLEAR_TOP and stops. Otherwise it
	 * measures the time since the stored last pause and compares it to the autoLock interval.
	 */
	public void checkPin() {
		if (mApp == null)
			mApp = (AppSettings) this.getApplication();
		String autoLock = null;
		try {
			autoLock = mApp.getDBWrapper().getSetting("autoLock");
		} catch (StringIndexOutOfBoundsException ex) {
			// There was an error accessing the DB, so redirect to the login
			// screen
			Intent intent = new Intent(this, LoginScreen.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return;
		} catch (NullPointerException ex) {
			// There was an error accessing the DB, so redirect to the login
			// screen
			Intent intent = new Intent(this, LoginScreen.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return;
		}
		// Check if PIN is required
		mApp = (AppSettings) this.getApplication();
		Date now = new Date();
		long curTimeInMillis = now.getTime();
		long lastPauseInMillis = mApp.getLastPause();
		long diff = curTimeInMillis - lastPauseInMillis;
		// The last-pause time is overwritten with now before the check, so each call restarts the
		// timer from this moment.
		mApp.setLastPause(curTimeInMillis);
		// Locking applies only when autoLock is not "Never" and the stored PIN is exactly 4
		// characters long.
		if ((!autoLock.equals("Never"))
				&& (mApp.getDBWrapper().getSetting("pin").length() == 4)) {
			// For example, with "5 Minute" and a last pause 400,000 ms ago, 400,000 >= 300,000, so
			// the PIN screen opens and this activity finishes. Unlike the other intervals, "8
			// Hours" uses a strict greater-than. Any unrecognised autoLock value falls through and
			// never locks.
			if (autoLock.equals("1 Minute") && diff >= 60 * 1000) {
				Intent i = new Intent(this.getApplicationContext(),
						Pin_Activity.class);
				startActivity(i);
				finish();
				return;
			} else if (autoLock.equals("5 Minute") && diff >= 60 * 5 * 1000) {
				Intent i = new Intent(this.getApplicationContext(),
						Pin_Activity.class);
				startActivity(i);
				finish();
				return;
			} else if (autoLock.equals("15 Minute") && diff >= 60 * 15 * 1000) {
				Intent i = new Intent(this.getApplicationContext(),
						Pin_Activity.class);
				startActivity(i);
				finish();
				return;
			} else if (autoLock.equals("1 Hour") && diff >= 60 * 60 * 1000) {
				Intent i = new Intent(this.getApplicationContext(),
						Pin_Activity.class);
				startActivity(i);
				finish();
				return;
			} else if (autoLock.equals("8 Hours") && diff > 60 * 60 * 8 * 1000) {
				Intent i = new Intent(this.getApplicationContext(),
						Pin_Activity.class);
				startActivity(i);
				finish();
				return;
			}
		}
	}

}
