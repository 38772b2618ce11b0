/*
 * Lists recent transactions, either all of them or a filtered queued set, as chosen by the
 * LIST_TYPE extra. On a resume with no adapter yet, cached rows are read from the local database
 * on a worker thread and passed to refreshList on the UI thread through WeakHandler. Meanwhile
 * GetTransactionsTask searches the gateway over SOAP. The task builds mFetched in the background
 * and, for the all-transactions list, rewrites the cache while keeping stored signatures.
 * onPostExecute then copies mFetched into mTransactions, the list the adapter shows. Pull to
 * refresh reruns the task, and onPause cancels it.
 */
package com.talvilin.library;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.talvilin.library.classes.PullToRefreshListView;
import com.talvilin.library.classes.SoapSecurityToken;
import com.talvilin.library.classes.TransactionArrayAdapter;
import com.talvilin.library.db.DBWrapper;
import com.talvilin.library.pulltorefresh.PullToRefreshBase;
import com.talvilin.library.soap.SoapSearchParam;
import com.talvilin.library.soap.SoapSearchParamArray;
import com.talvilin.library.soap.SoapService;
import com.talvilin.library.soap.SoapTransactionObject;
import com.talvilin.library.struct.Transaction;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class TransactionListActivity extends Activity
{

	public static final String LIST_TYPE = "listtype";

	/**
	 * Values for the LIST_TYPE extra; they choose the title, the gateway filters and which cached
	 * rows load.
	 */
	public static final int QUEUED_TRANSACTIONS = 1;
	public static final int ALL_TRANSACTIONS = 2;

	/**
	 * Passed to SoapService.getDateFromToday to get the cut-off date for the 'created' filter.
	 */
	private static final int NUMBER_OF_DAYS = -40;
	/**
	 * Message code that WeakHandler uses for the cached rows read by loadFromDatabase.
	 */
	private static final int LOAD_DB = 0;

	private ProgressBar mDbProgress;
	private TextView mEmpty;
	private AppSettings mApp;
	private PullToRefreshListView mListView;
	private TransactionArrayAdapter mAdapter;
	private AsyncTask<Void, Void, Boolean> mTask;
	/**
	 * The list the adapter is bound to. It is changed only on the UI thread and is refilled in
	 * place, so the adapter keeps the same object.
	 */
	private List<Transaction> mTransactions = new ArrayList<Transaction>();
	/** The gateway's list, built off the UI thread and moved into mTransactions on it. */
	private List<Transaction> mFetched;
	private WeakHandler mHandler;

	private int mListType;

	private Tracker mTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.transaction_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_terminal);
		mApp = (AppSettings) this.getApplication();

		if(!getResources().getBoolean(R.bool.isTablet))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		mHandler = new WeakHandler(this);

		try {
			mTracker = EasyTracker.getInstance(TransactionListActivity.this);
		} catch (IllegalStateException ise) {
			EasyTracker.getInstance(TransactionListActivity.this).activityStart(TransactionListActivity.this);
			mTracker = EasyTracker.getInstance(TransactionListActivity.this);
		}

		initializeUi();
	}

	private void initializeUi()
	{

		TextView title = (TextView) findViewById(R.id.mytitle);

		mListView = (PullToRefreshListView) findViewById(R.id.ptr_list);
		mDbProgress = (ProgressBar) findViewById(R.id.list_progress);
		mEmpty = (TextView) findViewById(R.id.empty_list);

		Bundle extras = getIntent().getExtras();
		// The LIST_TYPE extra decides the list; a value other than the two constants leaves the
		// title unset.
		mListType = extras.getInt(LIST_TYPE);

		mListView.setEmptyView(mEmpty);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				mTracker.send(MapBuilder.createEvent("transaction list", "button press", "transaction details", null).build());
				Intent i = new Intent(TransactionListActivity.this, TransactionDetailsActivity.class);
				// Item positions are one higher than mTransactions indexes, so position 1 opens
				// the first transaction.
				i.putExtra("transaction", (Serializable) mTransactions.get(position - 1));
				startActivity(i);
			}
		});

		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
		{


			public void onRefresh(PullToRefreshBase<ListView> refreshView)
			{

				mTracker.send(MapBuilder.createEvent("transaction list", "pull to refresh", "sync", null).build());
				// Each pull starts a new task and replaces mTask.
				mTask = new GetTransactionsTask().execute();
			}
		});

		switch (mListType)
		{
			case ALL_TRANSACTIONS:
				title.setText(R.string.title_transactionsAll);
				break;

			case QUEUED_TRANSACTIONS:
				title.setText(R.string.title_queued);
				break;
		}

		mEmpty.setText(R.string.text_loading);
	}

	private List<SoapTransactionObject> getTransactions()
	{

		// query details
		SoapSecurityToken token = new SoapSecurityToken(mApp.getDBWrapper().getSetting("sourceKey"), mApp.getDBWrapper().getSetting("sourcePin"));

		// Parameters such as field, operator, value
		SoapSearchParamArray params = new SoapSearchParamArray();
		// The queued list adds type and response filters on 'A'; both lists keep only rows created
		// after the cut-off date.
		switch (mListType)
		{
			case QUEUED_TRANSACTIONS:

				params.setParams(new SoapSearchParam[]
						{
								SoapSearchParam.searchParamWithField("type", "eq", "A"),
								SoapSearchParam.searchParamWithField("response", "eq", "A"),
								SoapSearchParam.searchParamWithField("created", "gt", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(SoapService.getDateFromToday(NUMBER_OF_DAYS, true))) });

				break;

			case ALL_TRANSACTIONS:
				params.setParams(new SoapSearchParam[]
						{
								SoapSearchParam.searchParamWithField("created", "gt", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(SoapService.getDateFromToday(NUMBER_OF_DAYS, true))),
						});
				break;
		}

		Hashtable<String ,Object> transactionFilters = new Hashtable<String, Object>();
		transactionFilters.put("token", token);
		transactionFilters.put("search", params);
		transactionFilters.put("matchall", "true");
		// The request covers the first 300 results, starting at 0.
		transactionFilters.put("start", 0);
		transactionFilters.put("limit", 300);
		transactionFilters.put("sort", "transid");
		transactionFilters.put("sort", "created desc");


		//		 Perform the search operation
		List<SoapTransactionObject> list = null;

		try
		{
			SoapService soapService = new SoapService(mApp);

			// Any failure in the request or in the filtering below makes this method return null,
			// which the task reports as an error.
			list = soapService.searchTransactions(transactionFilters).getTransactions();

			//			Removing 0 reference transactions
			int size = list.size();
			// Drops rows whose reference number is 0; after each removal, size and i step back so
			// the row that slid into slot i is checked too. For example, refs [5, 0, 0, 7] end as
			// [5, 7].
			for (int i = 0; i < size; ++i)
			{
				if (list.get(i).getResponse().getRefNum() == 0)
				{
					list.remove(i);
					--size;
					--i;
				}
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}

		return list;

	}

	/**
	 * Replaces the cached transactions with mFetched but keeps saved signatures.
	 */
	private void saveDataToDatabase()
	{
		// Called from doInBackground, so the database work runs off the UI thread.
		DBWrapper db = mApp.getDBWrapper();

		// Signatures are read before deleteTransactions runs, then copied onto fetched rows with
		// the same reference number, so they survive the rewrite.
		List<Transaction> ti = db.getTransactionsWithSignatures();

		db.deleteTransactions();

		for (Transaction image : ti)
		{

			for (Transaction trans : mFetched)
			{
				if (trans.getRefNum().equals(image.getRefNum()))
				{
					trans.setSignatureImage(image.getSignatureImage());
					break;
				}
			}
		}

		db.createTransactions(mFetched);
		db.close();
	}

	private void loadFromDatabase()
	{
		// Shows the spinner and blanks the empty-view text while the read runs.
		mDbProgress.setVisibility(View.VISIBLE);
		mEmpty.setText("");

		// Reads on a worker thread; the rows reach the list only once the handler delivers LOAD_DB
		// on the UI thread.
		new Thread(new Runnable()
		{
			public void run()
			{
				List<Transaction> stored = null;
				switch (mListType)
				{
					case ALL_TRANSACTIONS:
						stored = mApp.getDBWrapper().getTransactions();
						break;

					case QUEUED_TRANSACTIONS:
						stored = mApp.getDBWrapper().getTransactions("A");
						break;
				}

				// The handler was created on the UI thread in onCreate, so the message is handled
				// there.
				mHandler.obtainMessage(LOAD_DB, stored).sendToTarget();
			}
		}).start();
	}

	private void refreshList(List<Transaction> stored)
	{
		mDbProgress.setVisibility(View.GONE);
		mEmpty.setText(R.string.text_emptyList);

		// The stored rows are shown only while the gateway's list has not arrived.
		if (mAdapter == null)
		{
			mTransactions.addAll(stored);
			mAdapter = new TransactionArrayAdapter(this, mTransactions);
			mListView.setAdapter(mAdapter);

		}
		else mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause()
	{

		super.onPause();
		// The task is cancelled with interruption. mTask stays set, so onResume does not start
		// another fetch, and a new fetch then needs pull to refresh.
		if(mTask != null)
		{
			mTask.cancel(true);
		}

		if(mListView != null)
		{
			// Clears the refresh indicator here, because a cancelled task does not reach
			// onPostExecute.
			mListView.onRefreshComplete();
		}
	}

	@Override
	public void onBackPressed()
	{
		mTracker.send(MapBuilder.createEvent("transaction list", "button press", "back key", null).build());
		super.onBackPressed();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Measures the time since the last pause in any screen and resets that stamp.
		checkPin();
		// Cached rows load only while no adapter exists, so returning to the screen keeps the
		// current list.
		if(mAdapter == null)
		{
			loadFromDatabase();
		}
		if(mTask == null)
		{
			mTask = new GetTransactionsTask().execute();
			// Shows the refresh indicator for the first, automatic fetch.
			mListView.setRefreshing();
		}
	}

	// Check if the app should go into PIN security mode
	private void checkPin()
	{
		// Handle the app timeout if the user is away from the app for too long
		if (mApp == null)
			mApp = (AppSettings) this.getApplication();
		String autoLock = mApp.getDBWrapper().getSetting("autoLock");
		long now = new Date().getTime();
		long diff = now - mApp.getLastPause();
		mApp.setLastPause(now);
		// Locks when autoLock is not 'Never', a 4-character PIN is stored and the elapsed time
		// reaches the setting. For example, '15 Minute' with a 20-minute gap gives 1200000 ≥
		// 900000, so the PIN screen opens and this list finishes.
		if (!autoLock.equals("Never")
				&& mApp.getDBWrapper().getSetting("pin").length() == 4
				&& ((autoLock.equals("1 Minute") && diff >= 60 * 1000)
				|| (autoLock.equals("5 Minute") && diff >= 5 * 60 * 1000)
				|| (autoLock.equals("15 Minute") && diff >= 15 * 60 * 1000)
				|| (autoLock.equals("1 Hour") && diff >= 60 * 60 * 1000)
				|| (autoLock.equals("8 Hours") && diff > 28800000)))
		{
			startActivity(new Intent(getApplicationContext(), Pin_Activity.class));
			finish();
		}
	}

	/**
	 * Holds the activity only weakly, so a message still queued after the activity is gone does
	 * not keep it in memory; such messages are dropped.
	 */
	private static class WeakHandler extends Handler
	{
		private final WeakReference<TransactionListActivity> mTarget;

		WeakHandler(TransactionListActivity target)
		{
			mTarget = new WeakReference<TransactionListActivity>(target);
		}


		public void handleMessage(Message msg)
		{
			TransactionListActivity activity = mTarget.get();

			if (activity == null) {
				return;
			}

			switch (msg.what)
			{
				case LOAD_DB:
					activity.refreshList((List<Transaction>) msg.obj);
					break;
			}

		}
	};

	private class GetTransactionsTask extends AsyncTask<Void, Void, Boolean>
	{
		private long mStartTime;

		@Override
		protected void onPreExecute()
		{
			// The toast appears only when a list is already on screen; the first load shows just
			// the indicator.
			if(mAdapter != null)
			{
				Toast.makeText(TransactionListActivity.this, R.string.toast_listRefreshing, Toast.LENGTH_SHORT).show();
			}
			mStartTime = System.currentTimeMillis();
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			List<SoapTransactionObject> undeddedList = getTransactions();

			// A cancelled task or a failed search (null) skips conversion and returns false.
			if(!isCancelled() && undeddedList != null)
			{
				mFetched = new ArrayList<Transaction>(undeddedList.size());

				for (SoapTransactionObject txn : undeddedList)
				{
					mFetched.add(new Transaction(txn));
				}

				// Only the all-transactions list rewrites the local cache.
				if (mListType == ALL_TRANSACTIONS)
				{
					saveDataToDatabase();
				}


				return true;
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// Sends the elapsed time in milliseconds from onPreExecute to now.
			mTracker.send(MapBuilder.createTiming("download", System.currentTimeMillis() - mStartTime, "transaction list", null).build());
			mListView.onRefreshComplete();

			if (!isCancelled())
			{
				if (result)
				{
					// The shown list object is refilled on the UI thread, so its adapter sees the
					// new rows after notifyDataSetChanged.
					mTransactions.clear();
					mTransactions.addAll(mFetched);
					if (mAdapter == null)
					{
						mAdapter = new TransactionArrayAdapter(TransactionListActivity.this, mTransactions);
						mListView.setAdapter(mAdapter);
						mAdapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(TransactionListActivity.this, R.string.toast_listUpdated, Toast.LENGTH_SHORT).show();
						mAdapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(TransactionListActivity.this, R.string.toast_listError, Toast.LENGTH_SHORT).show();
					// On error the empty view shows list_empty, and any rows already shown stay on
					// screen.
					mEmpty.setText(R.string.list_empty);
					mTracker.send(MapBuilder.createEvent("transaction list", "error", "connection", null).build());
				}
			}
		}
	}

}
