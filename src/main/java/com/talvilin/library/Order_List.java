/*
 * Lists stored orders of one type, chosen by the "type" extra, and lets the user open an order or,
 * for open and cancelled orders, delete one by long-click. Orders are read on a worker thread into
 * mOrders, and a LOAD_DB message through WeakHandler then calls refreshList on the main thread to
 * build a fresh adapter. Deletion runs from a confirm dialog to performRestrictedAction. That step
 * either asks for a manager PIN via Pin_Activity and continues in onActivityResult, or runs
 * DeleteOrderTask at once, and the task reloads the list when done. mDeleteOrderId is the id
 * shared along that path and is saved with the instance state.
 */
package com.talvilin.library;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.talvilin.library.classes.OrderArrayAdapter;
import com.talvilin.library.db.DBWrapper;
import com.talvilin.library.struct.Order;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

public class Order_List extends ListActivity implements OnItemLongClickListener {

	/**
	 * LOAD_DB is a handler message code; DELETE_ORDER is both the restricted action code and the
	 * request code used with Pin_Activity.
	 */
	private static final int LOAD_DB = 0;
	private static final int DELETE_ORDER = 1;

	private Tracker mTracker;
	private OrderArrayAdapter mAdapter;
	/**
	 * Written by the loader thread, and read on the main thread by refreshList and the click
	 * handlers.
	 */
	private List<Order> mOrders;
	private Order mOrder;
	private String mDeleteOrderId;
	private ProgressBar mProgress;
	private TextView mEmpty;
	private Order.OrderType mOrderType;
	private WeakHandler mHandler;
	private AppSettings mApp;
	/**
	 * True when deleting needs a manager PIN; recomputed in onResume.
	 */
	private boolean mRestrictDelete;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the pending delete id, so a PIN result delivered after the activity was
		// recreated still knows which order to remove.
		if(savedInstanceState != null) {
			mDeleteOrderId = savedInstanceState.getString("deleteOrderId");
		}
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.transaction_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_terminal);
		mApp = (AppSettings)getApplication();
		mHandler = new WeakHandler(this);

		// Get an Analytics tracker
		try {
			mTracker = EasyTracker.getInstance(this);
		} catch(IllegalStateException e) {
			EasyTracker.getInstance(this).activityStart(this);
			mTracker = EasyTracker.getInstance(this);
		}
		if(!getResources().getBoolean(R.bool.isTablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		initializeUi();
	}

	private void initializeUi() {
		TextView title = (TextView)findViewById(R.id.mytitle);
		mProgress = (ProgressBar)findViewById(R.id.list_progress);
		mEmpty = (TextView)findViewById(R.id.empty_list);
		// Requires the launching intent to carry a "type" extra, as the Order_History buttons
		// supply.
		mOrderType = (Order.OrderType) getIntent().getExtras().getSerializable("type");
		// The list view shows mEmpty whenever the adapter has no rows.
		getListView().setEmptyView(mEmpty);
		switch(mOrderType) {
		case OPEN:
			title.setText(R.string.title_ordersOpen);
			// Only OPEN and CANCELLED lists register the long-click delete; partial and paid lists
			// offer no delete here.
			getListView().setLongClickable(true);
			getListView().setOnItemLongClickListener(this);
			break;
		case PARTIAL:
			title.setText(R.string.title_ordersPartial);
			break;
		case PAID:
			title.setText(R.string.title_ordersPaid);
			break;
		case CANCELLED:
			title.setText(R.string.title_ordersCancelled);
			getListView().setLongClickable(true);
			getListView().setOnItemLongClickListener(this);
			break;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		mTracker.send(MapBuilder.createEvent("order list", "button press", "select order", null).build());
		Intent i = new Intent(v.getContext(), OrderActivity.class);
		String identifier = mOrders.get(position-1).getOrderId();
		// Only the order's id is passed to OrderActivity, under "order".
		i.putExtra("order", identifier);
		startActivity(i);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
		final Order order = mOrders.get(position-1);
		AlertDialog.Builder builder = new AlertDialog.Builder(Order_List.this);
		builder.setTitle(R.string.title_holdItemDelete)
		.setMessage(String.format(getString(R.string.warn_deleteHoldItem), order.getOrderId()))
		.setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
			// Clicked yes, remove item from local storage
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mTracker.send(MapBuilder.createEvent("corder list", "button press", "confirm delete", null).build());
				// Kept in a field because with a manager PIN the delete happens later, in
				// onActivityResult, and DeleteOrderTask reads mDeleteOrderId.
				mOrder = order;
				mDeleteOrderId = order.getOrderId();
				performRestrictedAction(DELETE_ORDER);
				dialog.dismiss();
			}
		}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clicked cancel, do nothing
				mTracker.send(MapBuilder.createEvent("category list", "button press", "cancel delete", null).build());
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();

		// Returning true consumes the long press, so the row's click handler does not also fire.
		return true;
	}

	private void loadFromDatabase() {
		// The empty text is cleared while the progress bar shows, so the empty-list message does
		// not appear during loading; refreshList restores it.
		mProgress.setVisibility(View.VISIBLE);
		mEmpty.setText("");
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the main thread, and the result is used only after the LOAD_DB message
				// that follows.
				mOrders = mApp.getDBWrapper().getOrdersByType(mOrderType);
				mHandler.sendEmptyMessage(LOAD_DB);
			}
		});
		t.start();
	}

	private void refreshList() {
		mProgress.setVisibility(View.GONE);
		mEmpty.setText(R.string.text_emptyList);
		// Each load gives a new mOrders list, so the adapter is built over it.
		mAdapter = new OrderArrayAdapter(this, mOrders);
		setListAdapter(mAdapter);
	}

	@Override
	public void onBackPressed() {
		mTracker.send(MapBuilder.createEvent("order list", "button press", "back key", null).build());
		super.onBackPressed();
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

	@Override
	protected void onResume() {
		super.onResume();
		checkPin();
		DBWrapper db = mApp.getDBWrapper();
		// The restriction setting is read only when the manager PIN is enabled and non-empty;
		// otherwise mRestrictDelete keeps its current value, which is false on a fresh activity.
		if(Boolean.parseBoolean(db.getSetting("enableManagerPin"))
				&& ((AppSettings)getApplication()).getDBWrapper().getSetting("managerPin").length() != 0) {
			mRestrictDelete = Boolean.parseBoolean(db.getSetting("restrictDeleteTransaction"));
		}
		// Loads only when no adapter exists yet, so resuming after viewing an order does not
		// reload; otherwise the list refreshes only after a delete.
		if(mAdapter == null) {
			loadFromDatabase();
		}
	}

	/**
	 * With the restriction on, the delete waits for Pin_Activity to return RESULT_OK; otherwise it
	 * starts right away.
	 */
	private void performRestrictedAction(int actionCode) {
		if(actionCode == DELETE_ORDER) {
			if(mRestrictDelete) {
				Intent intent = new Intent(this, Pin_Activity.class);
				intent.putExtra("type", DELETE_ORDER);
				startActivityForResult(intent, DELETE_ORDER);
			} else {
				new DeleteOrderTask().execute();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that a delete waiting on the PIN screen survives the activity being recreated
		// in the meantime.
		outState.putString("deleteOrderId", mDeleteOrderId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK, such as a cancelled PIN entry, leaves the order in
		// place.
		if(resultCode == RESULT_OK) {
			if(requestCode == DELETE_ORDER) {
				new DeleteOrderTask().execute();
			}
		}
	}

	/**
	 * Deletes the order with id mDeleteOrderId. A return of -1 from deleteOrder counts as failure.
	 */
	private class DeleteOrderTask extends AsyncTask<Integer, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Integer... params) {
			// mDeleteOrderId is read here on the background thread, set either by the confirm
			// dialog or restored from saved state.
			int result = mApp.getDBWrapper().deleteOrder(mDeleteOrderId);
			Log.d("Order_List", "order deleted in ? : " + (result != -1));
			return result != -1;
		}

		/** The list is reloaded once the order is gone. */
		@Override
		protected void onPostExecute(Boolean deleted) {
			// Reloads whether or not the delete succeeded.
			loadFromDatabase();
		}
	}
	/**
	 * Sets the stored pause time to now, then locks when the "autoLock" period has passed and a
	 * four-character "pin" is set. For example, "1 Hour" with 3600000 ms elapsed launches
	 * Pin_Activity and finishes this list.
	 */
	private void checkPin() {
		if(mApp == null) {
			mApp = (AppSettings)getApplication();
		}
		String autoLock = mApp.getDBWrapper().getSetting("autoLock");
		long now = new Date().getTime();
		long elapsed = now - mApp.getLastPause();
		mApp.setLastPause(now);
		if(!autoLock.equals("Never") && mApp.getDBWrapper().getSetting("pin").length() == 4) {
			if((autoLock.equals("1 Minute") && elapsed >= 60000)  ||
					(autoLock.equals("5 Minute") && elapsed >= 300000) ||
					(autoLock.equals("15 Minute") && elapsed >= 900000) ||
					(autoLock.equals("1 Hour") && elapsed >= 3600000) ||
					(autoLock.equals("8 Hours") && elapsed > 28800000)) {
				Intent intent = new Intent(getApplicationContext(), Pin_Activity.class);
				startActivity(intent);
				finish();
			}
		}
	}

	/**
	 * Holds the activity only weakly, so a queued message does not keep a finished activity alive,
	 * and the message is dropped if the activity has been collected. It is created in onCreate
	 * with the no-argument constructor, which binds it to the main thread's looper, so refreshList
	 * runs there.
	 */
	private static class WeakHandler extends Handler {
		private final WeakReference<Order_List> mTarget;

		WeakHandler(Order_List target) {
			mTarget = new WeakReference<Order_List>(target);
		}

		@Override
		public void handleMessage(Message msg) {
			Order_List target = mTarget.get();
			if(target != null) {
				switch(msg.what) {
				// Only LOAD_DB is handled; other message codes are ignored.
				case LOAD_DB:
					target.refreshList();
					break;
				}
			}
		}
	}

}
