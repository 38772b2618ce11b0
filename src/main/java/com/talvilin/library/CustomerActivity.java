/*
 * Shows a customer list that is downloaded page by page from a SOAP service, stored in the local
 * database, and then read back from the database into a filterable adapter. The int extra "type"
 * picks between two modes. In order mode a tapped customer is returned to the caller. In browse
 * mode the list has pull-to-refresh sync, and a long press deletes a customer. A sync runs
 * DownloadCustomersTask, then saveDataToDatabase, then loadFromDatabase, and finally a LOAD_DB
 * message to WeakHandler, whose refreshList builds a new adapter. Adding and deleting go through
 * performRestrictedAction, which may first require a PIN screen and continues in onActivityResult.
 * onResume sets the restriction flags and registers the refresh receiver, and onPause cancels any
 * running sync and unregisters the receiver.
 */
package com.talvilin.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.talvilin.library.classes.CustomerArrayAdapter;
import com.talvilin.library.classes.PullToRefreshListView;
import com.talvilin.library.classes.RestrictedActions;
import com.talvilin.library.classes.SoapSecurityToken;
import com.talvilin.library.db.DBWrapper;
import com.talvilin.library.pulltorefresh.PullToRefreshBase;
import com.talvilin.library.soap.SoapCustomer;
import com.talvilin.library.soap.SoapCustomerSearchResult;
import com.talvilin.library.soap.SoapPaymentMethod;
import com.talvilin.library.soap.SoapSearchParam;
import com.talvilin.library.soap.SoapSearchParamArray;
import com.talvilin.library.soap.SoapService;
import com.talvilin.library.struct.Customer;
import com.talvilin.library.struct.PaymentMethod;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * The filter radio group reports to onCheckedChanged, and Pin_Activity results for restricted
 * actions come back through onActivityResult.
 */
public class CustomerActivity extends Activity implements RadioGroup.OnCheckedChangeListener,
		RestrictedActions {
	
	private static final String TAG = "CustomerActivity";

	/**
	 * Values of the int "type" extra; any value other than ACTIVITY_ORDER gives browse mode.
	 */
	public static final int ACTIVITY_ORDER = 0;
	public static final int ACTIVITY_DB = 1;

	/**
	 * LOAD_DB is a handler message code; ADD_CUSTOMER and DELETE_CUSTOMER are both action codes
	 * for performRestrictedAction and request codes for Pin_Activity.
	 */
	private static final int LOAD_DB = 0;
	private static final int ADD_CUSTOMER = 1;
	private static final int DELETE_CUSTOMER = 2;

	/**
	 * Each page request is tried up to this many times before the whole sync is abandoned.
	 */
	private static final int MAX_ATTEMPTS = 3;
	/**
	 * Page size is sent as a string; with 120 matched customers a sync requests pages at start 0,
	 * 50 and 100.
	 */
	private static final String RETURN_LIMIT = "50";

	private PullToRefreshListView mListView;
	private TextView mEmpty;
	private Button mAction;
	private ProgressBar mDbProgress;
	private TextView mFilter;
	private RadioGroup mSelection;
	private Drawable mClear;

	private Customer mCustomer;
	/**
	 * Filled page by page by the download task, then replaced by the rows read back from the
	 * database.
	 */
	private ArrayList<Customer> mCustomers;
	private List<PaymentMethod> mPayments;
	private CustomerArrayAdapter mAdapter;

	private IntentFilter mRefreshIntentFilter;
	private RefreshListReceiver mRefreshListReceiver;

	/**
	 * mStartPosition is the server offset of the next page; mTotalCount is the server's matched
	 * count, which ends the paging loop.
	 */
	private int mStartPosition;
	private int mTotalCount;
	private long mStartTime;
	/**
	 * The single sync task; its status is checked before another is started, so two syncs do not
	 * run at once.
	 */
	private AsyncTask<Void, Void, Boolean> mTask;

	private WeakHandler mHandler;
	private Tracker mTracker;
	private int mType;

	private AppSettings mApp;

	/**
	 * Set on every onResume from the manager-PIN settings.
	 */
	private boolean mRestrictAdd;
	private boolean mRestrictDelete;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getInt gives 0, which is ACTIVITY_ORDER, when the "type" key is absent from the extras.
		mType = getIntent().getExtras().getInt("type");
		if (mType == ACTIVITY_ORDER) {
			// A window feature must be requested before setContentView, so the custom title layout
			// can only be set afterwards.
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			setContentView(R.layout.customer_list);
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.title_address);
		} else
			setContentView(R.layout.customer_list);

		mApp = (AppSettings) getApplication();
		// Phones are locked to portrait; tablets may rotate.
		if (!getResources().getBoolean(R.bool.isTablet))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		mHandler = new WeakHandler(this);

		// If getting the tracker throws IllegalStateException, tracking is started for this
		// activity and the tracker is fetched again.
		try {
			mTracker = EasyTracker.getInstance(this);
		} catch (IllegalStateException ex) {
			EasyTracker.getInstance(this).activityStart(this);
			mTracker = EasyTracker.getInstance(this);
		}

		initializeUi();
	}

	private void initializeUi() {
		mListView = (PullToRefreshListView) findViewById(R.id.ptr_list);

		// Order mode uses the custom title's button and hides the status bar. Browse mode uses the
		// top-right button and is the only mode with pull-to-refresh and long-press delete.
		if (mType == ACTIVITY_ORDER) {

			findViewById(R.id.status_bar).setVisibility(View.GONE);
			TextView title = (TextView) findViewById(R.id.mytitle);
			mAction = (Button) findViewById(R.id.mybutton);
			title.setText(R.string.title_customerSelect);
			mAction.setText(R.string.button_add);

		} else {

			mAction = (Button) findViewById(R.id.btn_top_right);
			mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

				public void onRefresh(PullToRefreshBase<ListView> refreshView) {

					mTracker.send(MapBuilder.createEvent("customer list",
							"pull to refresh", "sync", null).build());
					// A pull while a sync is still running only sends the analytics event.
					if (mTask == null || mTask.getStatus() == AsyncTask.Status.FINISHED)
						mTask = new DownloadCustomersTask().execute();

				}
			});
			mListView.getRefreshableView().setOnItemLongClickListener(
					DeleteItemLongClickListener);

		}

		mDbProgress = (ProgressBar) findViewById(R.id.list_progress);
		mEmpty = (TextView) findViewById(R.id.empty_list);
		mFilter = (TextView) findViewById(R.id.customer_list_filter);
		mSelection = (RadioGroup) findViewById(R.id.filter_group);

		mClear = getResources().getDrawable(R.drawable.clear_button);

		mListView.setEmptyView(mEmpty);
		mListView
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						if (mType == ACTIVITY_ORDER) {
							mTracker.send(MapBuilder.createEvent(
									"customer list", "button press",
									"select customer", null).build());

							Intent intent = new Intent();
							// The adapter item is read at position - 1, so list position 1 is
							// adapter item 0.
							intent.putExtra("customer", (Serializable) mAdapter
									.getItem(position - 1));
							// The chosen customer goes back to the caller as the serializable
							// "customer" extra.
							setResult(RESULT_OK, intent);
							finish();
						} else {
							mTracker.send(MapBuilder.createEvent(
									"customer list", "button press",
									"customer details", null).build());
							Intent intent = new Intent(CustomerActivity.this,
									CustomerDetails.class);
							intent.putExtra("customer", (Serializable) mAdapter
									.getItem(position - 1));
							startActivity(intent);
						}
					}
				});

		mAction.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mTracker.send(MapBuilder.createEvent("customer list",
						"button press", "new customer", null).build());

				// The add may first go through a PIN check.
				performRestrictedAction(ADD_CUSTOMER);
			}
		});

		mSelection.setOnCheckedChangeListener(this);
		// The clear icon is a square one text line high, matching the width used by the tap test
		// below.
		mClear.setBounds(0, 0, mFilter.getLineHeight(), mFilter.getLineHeight());
		// The icon starts hidden; FilterTextWatcher shows it once the field has text.
		mFilter.setCompoundDrawables(null, null, null, null);

		mFilter.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Index 2 is the right-hand drawable. Returning false in every case lets the text
				// view still handle the touch itself.
				if (mFilter.getCompoundDrawables()[2] == null)
					return false;
				if (event.getAction() != MotionEvent.ACTION_UP)
					return false;
				// a tap on the clear icon at the right edge empties the filter
				if (event.getX() > mFilter.getWidth()
						- mFilter.getPaddingRight() - mFilter.getLineHeight()) {
					// With width 400, right padding 10 and line height 30, only taps with x above
					// 360 reach this point.
					mFilter.setText("");
					mFilter.setCompoundDrawables(null, null, null, null);
					mTracker.send(MapBuilder.createEvent("customer list",
							"button press", "clear input", null).build());
				}

				return false;

			}

		});

		mFilter.addTextChangedListener(FilterTextWatcher);
		mFilter.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {

				InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden whenever the filter field loses focus.
				if (!hasFocus)
					in.hideSoftInputFromWindow(mFilter.getWindowToken(), 0);

			}
		});

		InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		in.hideSoftInputFromWindow(mFilter.getWindowToken(), 0);

		// The receiver is built here but registered only in onResume and unregistered in onPause.
		mRefreshListReceiver = new RefreshListReceiver();
		mRefreshIntentFilter = new IntentFilter(
				"com.talvilin.library.REFRESH_LIST");

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// A full download starts on every creation. If it fails, the stored rows are not shown and
		// the empty view shows the network error.
		startCustomerSync();

	}

	/**
	 * Opens CustomerDetails with a blank Customer and a boolean "type" extra set to true.
	 */
	private void addNewCustomer() {
		Customer cust = new Customer();
		Intent intent = new Intent(this, CustomerDetails.class);
		intent.putExtra("customer", cust);
		intent.putExtra("type", true);
		startActivity(intent);
	}

	/**
	 * Runs on the download task's worker thread and fetches one page, using the sourceKey and
	 * sourcePin settings and customer numbers above 0 sorted descending. A null result returns
	 * false and leaves the offset and lists unchanged, so the retry asks for the same page again.
	 */
	public boolean getCustomers() {
		DBWrapper db = mApp.getDBWrapper();
		SoapService ss = new SoapService(mApp);
		SoapSecurityToken token = new SoapSecurityToken(
				db.getSetting("sourceKey"), db.getSetting("sourcePin"));
		SoapSearchParam param[] = { SoapSearchParam.searchParamWithField(
				"CustNum", "gt", "0") };
		SoapSearchParamArray search = new SoapSearchParamArray(param);
		Hashtable<String, Object> args = new Hashtable<String, Object>();
		args.put("token", token);
		args.put("search", search);
		args.put("matchall", "yes");
		args.put("start", Integer.toString(mStartPosition));
		args.put("limit", RETURN_LIMIT);
		args.put("sort", "custnum desc");
		ss.setContext(this);

		SoapCustomerSearchResult result = ss.searchCustomers(args);

		if (result == null)
			return false;

		mTotalCount = result.getCustomersMatched();
		// For example, 120 matched and 50 returned moves the offset from 0 to 50, and the next
		// call asks for start 50.
		mStartPosition += result.getCustomersReturned();

		for (SoapCustomer cust : result.getCustomers()) {
			mCustomers.add(new Customer(cust));
			// Each payment method is stored with its customer's number so the rows can be linked
			// later.
			for (SoapPaymentMethod payment : cust.getPaymentMethods()) {
				mPayments.add(new PaymentMethod(cust.getCustomerNumber(),
						payment));
			}
		}

		return true;
	}

	/**
	 * Every stored customer and payment method is deleted before the new rows are written, so the
	 * database holds only the latest full download. This is called only after all pages have
	 * arrived.
	 */
	private void saveDataToDatabase() {
		log("SaveDataToDatabase() Called " + count);
		DBWrapper db = mApp.getDBWrapper();
		log("Deleted Customers? " + db.deleteCustomers());
		log("Deleted Payment? " + db.deletePaymentMethods());
		db.createCustomers(mCustomers);
		db.createPaymentMethods(mPayments);
		db.close();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// There is no adapter until the first refreshList, so earlier selections only update the
		// radio group.
		if (mAdapter == null)
			return;

		if (checkedId == R.id.filter_customerId)
			mTracker.send(MapBuilder.createEvent("customer list", "filter",
					"customer id", null).build());
		else if (checkedId == R.id.filter_phone)
			mTracker.send(MapBuilder.createEvent("customer list", "filter",
					"phone", null).build());
		else if (checkedId == R.id.filter_name)
			mTracker.send(MapBuilder.createEvent("customer list", "filter",
					"name", null).build());
		else
			mTracker.send(MapBuilder.createEvent("customer list", "filter",
					"all", null).build());

		// Any id other than the three filter buttons falls back to FilterType.ALL.
		if (checkedId == R.id.filter_customerId) {
			mAdapter.setFilterType(CustomerArrayAdapter.FilterType.CUST_ID);
		} else if (checkedId == R.id.filter_phone) {
			mAdapter.setFilterType(CustomerArrayAdapter.FilterType.PHONE);
		} else if (checkedId == R.id.filter_name) {
			mAdapter.setFilterType(CustomerArrayAdapter.FilterType.NAME);
		} else {
			mAdapter.setFilterType(CustomerArrayAdapter.FilterType.ALL);
		}
		// The current filter text is run again under the new filter type.
		mAdapter.getFilter().filter(mFilter.getText());
	}

	/**
	 * runOnUiThread runs the block at once when called on the UI thread, as it is from
	 * onPostExecute and the receiver. The LOAD_DB message makes refreshList run later, in its own
	 * message.
	 */
	private void loadFromDatabase() {
		mDbProgress.setVisibility(View.VISIBLE);
		mEmpty.setText("");

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mCustomers = new ArrayList<Customer>(mApp.getDBWrapper()
						.getCustomers());
				if (mAdapter != null)
					mAdapter.notifyDataSetChanged();
				if (mHandler != null)
					mHandler.sendEmptyMessage(LOAD_DB);
			}
		});

	}

	private void loadCustomersFromDatabase() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mCustomers = new ArrayList<Customer>(mApp.getDBWrapper()
						.getCustomers());

			}
		});
	}

	/**
	 * Deletes mCustomer, which the long-press confirmation must set before the task is executed.
	 * It removes the customer on the server by refnum, and then removes the local rows.
	 */
	private class DeleteCustomerTask extends AsyncTask<Integer, Void, Boolean> {
		private Dialog mDialog;
		private ProgressBar mProgress;
		private Button mCancel;
		private TextView mStatus;

		protected void onPreExecute() {
			mDialog = new Dialog(CustomerActivity.this);
			mDialog.setContentView(R.layout.progress_dialog);
			mDialog.show();

			mCancel = (Button) mDialog.findViewById(R.id.but_cancel);
			mProgress = (ProgressBar) mDialog.findViewById(R.id.ProgressBar);
			mStatus = (TextView) mDialog.findViewById(R.id.label_progress);

			mStatus.setText(R.string.text_customerDeleting);
			mProgress.setIndeterminate(true);
			// Cancel stays hidden while the delete runs; on failure it becomes the OK button that
			// dismisses the dialog.
			mCancel.setVisibility(View.INVISIBLE);
			mCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mDialog.dismiss();
				}
			});
		}

		protected Boolean doInBackground(Integer... position) {
			DBWrapper db = mApp.getDBWrapper();
			SoapSecurityToken token = new SoapSecurityToken(
					db.getSetting("sourceKey"), db.getSetting("sourcePin"));
			Hashtable<String, Object> args = new Hashtable<String, Object>();
			args.put("token", token);
			args.put("refnum", mCustomer.getRefNum());
			SoapService ss = new SoapService(mApp);
			boolean success = ss.deleteCustomer(args);
			if (success) {
				// Local rows are removed only after the server reports success, so a failed delete
				// leaves the list unchanged.
				db.deleteCustomer(mCustomer.getRefNum());
				db.deletePaymentMethods(mCustomer.getRefNum());
				log("customer deleted in db!");
			} else {
				log("customer delete error!");
			}
			return success;
		}

		protected void onPostExecute(Boolean success) {
			if (success) {
				mDialog.dismiss();
				// On success the list is read again from the database rather than edited in place.
				loadFromDatabase();
			} else {
				mStatus.setText(R.string.error_customerDelete);
				mCancel.setText(R.string.button_okay);
				mProgress.setVisibility(View.INVISIBLE);
				mCancel.setVisibility(View.VISIBLE);
			}
		}
	}

	int count = 0;

	private class DownloadCustomersTask extends
			AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			// Resetting the offset and lists makes every sync start again from the first page.
			mDbProgress.setVisibility(View.VISIBLE);
			mStartPosition = 0;
			mCustomers = new ArrayList<Customer>();
			mPayments = new ArrayList<PaymentMethod>();

			mStartTime = System.currentTimeMillis();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			int tries;
			do {
				// The inner loop retries the current page; a successful getCustomers breaks out
				// with tries below MAX_ATTEMPTS.
				for (tries = 0; tries < MAX_ATTEMPTS; tries++) {
					if (isCancelled())
						return false;
					log("start: " + mStartPosition);
					if (getCustomers())
						break;
				}
				// Three failures on one page fail the whole sync; pages already fetched are
				// dropped and the database is not touched.
				if (tries == MAX_ATTEMPTS || isCancelled())
					return false;

			}
			// loop through while we have more customers
			while (mStartPosition < mTotalCount);
			// With 0 matched, the first page returns nothing and 0 < 0 ends the loop, so saving
			// then empties the stored customers.
			saveDataToDatabase();
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (success) {
				loadFromDatabase();
			} else {
				mDbProgress.setVisibility(View.GONE);
				mEmpty.setText(R.string.error_networkConnectionFail);
			}
			// The pull-to-refresh indicator is cleared on both success and failure.
			mListView.onRefreshComplete();

			// Queued analytics hits are sent right away after each sync.
			GAServiceManager.getInstance().dispatchLocalHits();
		}

	}
	
	/**
	 * Holds the activity only weakly, so a queued message does not keep a finished activity alive;
	 * a message that arrives after the activity is collected is ignored.
	 */
	private static class WeakHandler extends Handler {

		private final WeakReference<CustomerActivity> mTarget;

		WeakHandler(CustomerActivity f) {

			this.mTarget = new WeakReference<CustomerActivity>(f);

		}

		@Override
		public void handleMessage(Message msg) {
			CustomerActivity activity = mTarget.get();

			if (activity != null)
				switch (msg.what) {

				// LOAD_DB is the only message acted on.
				case LOAD_DB:
					activity.refreshList();
					break;
				}
		}
	}

	private void startCustomerSync() {
		mStartTime = System.currentTimeMillis();
		// No new sync starts once any task has been assigned, even a finished one.
		if (getTask() != null)
			return;
		mTask = new DownloadCustomersTask().execute();

	}

	private synchronized AsyncTask getTask() {
		return mTask;
	}

	/**
	 * Each call builds a new adapter over the current mCustomers and applies the filter text
	 * again, so the rows match what is typed.
	 */
	private void refreshList() {
		mDbProgress.setVisibility(View.GONE);
		mEmpty.setText(R.string.text_emptyList);
		mAdapter = new CustomerArrayAdapter(this, mCustomers);
		mListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();

		mAdapter.getFilter().filter(mFilter.getText());
	}

	@Override
	public void performRestrictedAction(int action) {
		// When the restriction flag is set, Pin_Activity is started for a result, with the action
		// code as the request code; otherwise the action runs at once.
		switch (action) {
		case ADD_CUSTOMER:
			if (mRestrictAdd) {
				Intent intent = new Intent(this, Pin_Activity.class);
				intent.putExtra("type", 1);
				startActivityForResult(intent, ADD_CUSTOMER);
			} else {
				addNewCustomer();
			}
			break;
		case DELETE_CUSTOMER:
			if (mRestrictDelete) {
				Intent intent = new Intent(this, Pin_Activity.class);
				intent.putExtra("type", 1);
				startActivityForResult(intent, DELETE_CUSTOMER);
			} else {
				new DeleteCustomerTask().execute();
			}
			break;

		default:
			log("Action is not restricted!");
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {

		// The action runs only after a RESULT_OK from the PIN screen; a cancelled check does
		// nothing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case ADD_CUSTOMER:
				addNewCustomer();
				break;
			case DELETE_CUSTOMER:
				new DeleteCustomerTask().execute();
				break;
			}
		}
	}

	private AdapterView.OnItemLongClickListener DeleteItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> adapter, View view,
				final int position, long rid) {

			// The item is read at position - 1, the same offset the click listener uses.
			final Customer cust = (Customer) mAdapter.getItem(position - 1);
			AlertDialog.Builder builder = new AlertDialog.Builder(
					CustomerActivity.this);
			builder.setTitle(R.string.title_customerDelete)
					.setMessage(
							String.format(
									getString(R.string.warn_customerDeleteFromList),
									cust.getFirstName(), cust.getLastName()))
					.setPositiveButton(R.string.button_delete,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									mTracker.send(MapBuilder.createEvent(
											"customer list", "button press",
											"confirm delete", null).build());
									// mCustomer is set only on confirmation, just before the
									// delete is started.
									mCustomer = (Customer) mAdapter
											.getItem(position - 1);
									performRestrictedAction(DELETE_CUSTOMER);
									dialog.dismiss();
								}
							})
					.setNegativeButton(R.string.button_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									mTracker.send(MapBuilder.createEvent(
											"customer list", "button press",
											"cancel delete", null).build());
									// User cancelled the dialog
									dialog.dismiss();
								}
							});

			builder.create().show();

			// Returning true consumes the long press, so no item click follows it.
			return true;
		}

	};

	private TextWatcher FilterTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			// The clear icon is shown only while the field has text.
			mFilter.setCompoundDrawables(
					null,
					null,
					mFilter.getText().toString().equals("") ? null : mClear,
					null);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Before the first refreshList there is no adapter, and text typed then is applied
			// later by refreshList.
			if (mAdapter != null) {
				mAdapter.getFilter().filter(s);
			}

		}

	};

	private void log(String str) {
	}

	private class RefreshListReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("refreshlistreceiver", "refresh list!");
			// A local broadcast with the REFRESH_LIST action reloads from the database without
			// downloading again.
			loadFromDatabase();
		}

	}

	private void registerReceiver() {
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mRefreshListReceiver, mRefreshIntentFilter);
	}

	private void unregisterReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mRefreshListReceiver);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A sync still running is cancelled with interruption; onResume starts a new one once it
		// has finished.
		if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED)
			mTask.cancel(true);
		if (mListView != null)
			mListView.onRefreshComplete();
		unregisterReceiver();
	}

	@Override
	public void onBackPressed() {
		mTracker.send(MapBuilder.createEvent("customer list", "button press",
				"back key", null).build());
		// When "issale" is true, back works normally; otherwise TabAct is brought forward with
		// SINGLE_TOP and this activity finishes.
		if (getIntent().getExtras().getBoolean("issale", false)) {
			super.onBackPressed();

		} else {
			Intent intent = new Intent(CustomerActivity.this, TabAct.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// The analytics start here is paired with the stop in onStop.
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
		// checkPin runs first and may start the PIN screen and finish this activity.
		checkPin();
		DBWrapper db = mApp.getDBWrapper();
		// Add and delete restrictions apply only when enableManagerPin is true and managerPin is
		// non-empty; otherwise both flags are cleared.
		if (Boolean.parseBoolean(db.getSetting("enableManagerPin"))
				&& ((AppSettings) getApplication()).getDBWrapper()
						.getSetting("managerPin").length() != 0) {
			mRestrictAdd = Boolean.parseBoolean(db
					.getSetting("restrictAddCustomer"));
			mRestrictDelete = Boolean.parseBoolean(db
					.getSetting("restrictDeleteCustomer"));
		} else {
			mRestrictAdd = false;
			mRestrictDelete = false;
		}

		// A sync cancelled by onPause is started again on return, once its worker has stopped.
		if (mTask != null && mTask.isCancelled() && mTask.getStatus() == AsyncTask.Status.FINISHED)
			mTask = new DownloadCustomersTask().execute();

		// The receiver is registered only while the activity is resumed.
		registerReceiver();

	}

	/**
	 * Locks the app when the time since the last pause exceeds the autoLock setting and a
	 * 4-character PIN exists. The last-pause time is reset to now on every call. For example, "5
	 * Minute" with 360000 ms passed meets the 300000 ms limit, so the PIN screen opens. A setting
	 * value not listed here never locks.
	 */
	private void checkPin() {
		if (mApp == null)
			mApp = (AppSettings) getApplication();
		String minutes = mApp.getDBWrapper().getSetting("autoLock");
		long current = new Date().getTime();
		long passed = current - mApp.getLastPause();
		mApp.setLastPause(current);
		if (!minutes.equals("Never")
				&& mApp.getDBWrapper().getSetting("pin")
						.length() == 4) {
			if ((minutes.equals("1 Minute") && passed >= 1 * 60 * 1000)
					|| (minutes.equals("5 Minute") && passed >= 5 * 60 * 1000)
					|| (minutes.equals("15 Minute") && passed >= 15 * 60 * 1000)
					|| (minutes.equals("1 Hour") && passed >= 60 * 60 * 1000)
					|| (minutes.equals("8 Hours")) && passed > 480 * 60 * 1000) {
				startActivity(new Intent(getApplicationContext(),
						Pin_Activity.class));
				finish();
			}
		}

	}

}
