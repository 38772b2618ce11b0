/*
 * Shows a menu of four order categories and opens the order list for the chosen one. Each button
 * sends an analytics event and starts Order_List with a "type" extra holding the matching
 * Order.OrderType, which that activity reads back as a serializable. On every resume, checkPin
 * compares the time since the app's last recorded pause against the "autoLock" setting. When that
 * time has run out, it replaces this screen with the PIN screen.
 */
package com.talvilin.library;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.talvilin.library.classes.SkinnyButton;
import com.talvilin.library.struct.Order;

import java.util.Date;

public class Order_History extends Activity {

	private Tracker mTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.order_history);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_terminal);

		// Get an Analytics tracker
		try {
			// If getInstance throws IllegalStateException, the tracker is started with
			// activityStart before it is fetched again.
			mTracker = EasyTracker.getInstance(this);
		} catch(IllegalStateException e) {
			EasyTracker.getInstance(this).activityStart(this);
			mTracker = EasyTracker.getInstance(this);
		}
		// Phones are held in portrait, while tablets are left free to rotate.
		if(!getResources().getBoolean(R.bool.isTablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		initializeUi();
	}

	private void initializeUi() {
		TextView title = (TextView)findViewById(R.id.mytitle);
		SkinnyButton open = (SkinnyButton)findViewById(R.id.but_open_order);
		SkinnyButton partial = (SkinnyButton)findViewById(R.id.but_partial_paid);
		SkinnyButton paid = (SkinnyButton)findViewById(R.id.but_paid_order);
		SkinnyButton cancelled = (SkinnyButton)findViewById(R.id.but_cancelled_order);
		title.setText(R.string.title_orders);

		// Set button listeners
		open.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mTracker.send(MapBuilder.createEvent("order history", "button press", "open orders", null).build());
				Intent intent = new Intent(v.getContext(), Order_List.class);
				// The enum value travels as a serializable extra and decides both the list's title
				// and whether its rows can be long-clicked.
				intent.putExtra("type", Order.OrderType.OPEN);
				startActivity(intent);
			}
		});
		partial.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mTracker.send(MapBuilder.createEvent("order history", "button press", "partially paid orders", null).build());
				Intent intent = new Intent(v.getContext(), Order_List.class);
				intent.putExtra("type", Order.OrderType.PARTIAL);
				startActivity(intent);
			}
		});
		paid.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mTracker.send(MapBuilder.createEvent("order history", "button press", "paid orders", null).build());
				Intent intent = new Intent(v.getContext(), Order_List.class);
				intent.putExtra("type", Order.OrderType.PAID);
				startActivity(intent);
			}
		});
		cancelled.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mTracker.send(MapBuilder.createEvent("order history", "button press", "cancelled orders", null).build());
				Intent intent = new Intent(v.getContext(), Order_List.class);
				intent.putExtra("type", Order.OrderType.CANCELLED);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so coming back to this screen after a long enough pause can send
		// the user to the PIN screen.
		checkPin();
	}

	@Override
	public void onBackPressed() {
		mTracker.send(MapBuilder.createEvent("order history", "button press", "back key", null).build());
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

	/**
	 * The stored pause time is set to now before the check, so the next resume measures from this
	 * one. Locking needs an "autoLock" value other than "Never", a four-character "pin" setting,
	 * and enough elapsed time. For example, "5 Minute" with 400000 ms elapsed passes the 300000 ms
	 * bound, launches Pin_Activity and finishes this activity. An unrecognised autoLock value
	 * never locks.
	 */
	private void checkPin() {
		AppSettings app = (AppSettings)getApplication();
		String autoLock = app.getDBWrapper().getSetting("autoLock");
		long now = new Date().getTime();
		long elapsed = now - app.getLastPause();
		app.setLastPause(now);
		if(!autoLock.equals("Never") && app.getDBWrapper().getSetting("pin").length() == 4) {
			// Only the eight-hour bound uses a strict comparison, so exactly 28800000 ms does not
			// lock.
			if((autoLock.equals("1 Minute") && elapsed >= 60000)  ||
					(autoLock.equals("5 Minute") && elapsed >= 300000) ||
					(autoLock.equals("15 Minute") && elapsed >= 900000) ||
					(autoLock.equals("1 Hour") && elapsed >= 3600000) ||
					(autoLock.equals("8 Hours") && elapsed > 28800000)) {
				Intent intent = new Intent(getApplicationContext(), Pin_Activity.class);
				startActivity(intent);
				// Finishing removes this screen from the back stack, so backing out of the PIN
				// screen does not return here.
				finish();
			}
		}
	}

}
