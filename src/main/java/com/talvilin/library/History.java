/*
 * Shows today's sales summary and links to batches, all transactions and orders. Tapping the
 * history image cycles the headline through five figures (total, sales without tips, tips, voids,
 * net of voids), each built from the stored summary for today's date. Batches and transactions can
 * require a manager PIN: the PIN screen is started for a result, and onActivityResult maps the
 * request code back to the action. Each resume first runs the auto-lock check, then refreshes the
 * summary and rereads the restriction settings.
 */
package com.talvilin.library;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.talvilin.library.classes.CurrencyAmount;
import com.talvilin.library.classes.MainButton;
import com.talvilin.library.classes.RestrictedActions;
import com.talvilin.library.db.DBWrapper;
import com.talvilin.library.struct.Summary;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class History extends Activity implements RestrictedActions {
    private static final String TAG = "History";

    private AppSettings mApp;

    /**
     * Set in onResume; while true, opening batches goes through the PIN screen first.
     */
    private boolean mRestrictBatches;
    /**
     * Set in onResume; while true, opening the transaction list goes through the PIN screen first.
     */
    private boolean mRestrictTransactions;

    private TextView mSales, mCount, mSalesTitle;
    private ToggleButton toggleTips;

    private Tracker mTracker;

    private View imgHistory;

    /**
     * These action ids are also used as request codes for the PIN screen, which lets
     * onActivityResult turn a result back into its action.
     */
    private static final int VIEW_BATCHES = 0;
    private static final int VIEW_TRANSACTIONS = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);

        mApp = (AppSettings) getApplication();

        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // If getting the tracker throws IllegalStateException, the activity is started on
        // EasyTracker first and the lookup is then repeated.
        try {
            mTracker = EasyTracker.getInstance(this);
        } catch (IllegalStateException e) {
            EasyTracker.getInstance(this).activityStart(this);
            mTracker = EasyTracker.getInstance(this);
        }

        initializeUi();
    }

    private void initializeUi() {
        MainButton batch = (MainButton) findViewById(R.id.but_batches);
        MainButton trans = (MainButton) findViewById(R.id.but_transactions);
        MainButton orders = (MainButton) findViewById(R.id.but_orders);

        mSalesTitle = (TextView) findViewById(R.id.title_todays_sales);
        mSales = (TextView) findViewById(R.id.history_todays_sales);
        mCount = (TextView) findViewById(R.id.history_sales_count);

        // Tapping this image advances the headline figure; see updateSummaryDisplay.
        imgHistory = findViewById(R.id.img_history);
        imgHistory.setClickable(true);
        imgHistory.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                History.this.updateSummaryDisplay();
            }
        });

        batch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button records an analytics event before acting.
                mTracker.send(MapBuilder
                        .createEvent("history", "button press", "batches", null)
                        .build());

                History.this.performRestrictedAction(VIEW_BATCHES);
            }
        });

        trans.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mTracker.send(MapBuilder
                        .createEvent("history", "button press", "all transactions", null)
                        .build());

                History.this.performRestrictedAction(VIEW_TRANSACTIONS);
            }
        });

        orders.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mTracker.send(MapBuilder
                        .createEvent("history", "button press", "orders", null)
                        .build());

                // Orders open directly and never ask for a PIN.
                Intent i = new Intent(History.this, Order_History.class);
                History.this.startActivity(i);
            }
        });
    }

    private void updateSummaryDisplay() {
        // Summary rows are keyed by today's date as two-digit month, day and year, formatted with
        // the US locale.
        SimpleDateFormat fmt = new SimpleDateFormat("MMddyy", Locale.US);
        DBWrapper db = mApp.getDBWrapper();

        Summary summary = db.getSummary(fmt.format(new Date()));
        int salesCount = summary.getSaleCount();
        int refundCount = summary.getRefundCount();
        String totalAmount = summary.getTotalAmount();

        StringBuilder salesDetail = new StringBuilder();

        // A zero count is left out. When sales and refunds are both nonzero, the two phrases are
        // joined with ", "; when both are zero, the count line is blank.
        if (salesCount != 0) {
            salesDetail.append(getResources().getQuantityString(R.plurals.numberOfSales,
                               salesCount, salesCount));
        }

        if (refundCount != 0) {
            if (salesCount != 0) {
                salesDetail.append(", ");
            }

            salesDetail.append(getResources().getQuantityString(R.plurals.numberOfRefunds,
                                           refundCount, refundCount));
        }

        mCount.setText(salesDetail);

        String newSales = summary.getTotalAmount();

        // Shows the figure for the current state and then advances it, wrapping from 4 back to 0.
        // In state 1, for example, a total of 100.00 and tips of 15.00 show 85.00 as sales.
        switch (state) {
        case 0:
            mSalesTitle.setText("Today's Total");
            state++;

            newSales = new CurrencyAmount(summary.getTotalAmount()).toString();
            break;
        case 1:
            mSalesTitle.setText("Today's Sales");

            CurrencyAmount total = new CurrencyAmount(summary.getTotalAmount());
            CurrencyAmount tip = new CurrencyAmount(summary.getTipAmount());

            newSales = total.subtract(tip).toString();
            state++;
            break;
        case 2:
            mSalesTitle.setText("Today's Tips");
            newSales = new CurrencyAmount(summary.getTipAmount()).toString();
            state++;
            break;
        case 3:
            mSalesTitle.setText("Today's Voids");
            newSales = new CurrencyAmount(summary.getVoidAmount()).toString();
            state++;
            break;
        case 4:
            mSalesTitle.setText("Today's Net Sales");
            newSales = new CurrencyAmount(summary.getTotalAmount()).
                    subtract(new CurrencyAmount(summary.getVoidAmount())).toString();
            state = 0;
        }

        // show negative amounts in parentheses
        if (newSales.charAt(0) == '-') {
            // For example, "-12.50" is shown as "($12.50)".
            mSales.setText("($" + newSales.substring(1) + ")");
        } else {
            mSales.setText("$" + newSales);
        }
    }

    /**
     * Index from 0 to 4 of the figure updateSummaryDisplay shows next. onResume also calls that
     * method, so returning to this screen advances the figure too.
     */
    int state = 0;
    private void viewBatches() {
        Intent i = new Intent(this, BatchActivity.class);
        startActivity(i);
    }

    private void viewAllTransactions() {
        Intent i = new Intent(this, TransactionListActivity.class);
        i.putExtra("listtype", 2);
        startActivity(i);
    }

    @Override
    public void performRestrictedAction(int actionId) {
        switch (actionId) {
        case VIEW_BATCHES:
            if (mRestrictBatches) {
                // Opens the PIN screen with type 1 and request code 0, the same value as
                // VIEW_BATCHES.
                Intent i = new Intent(this, Pin_Activity.class);
                i.putExtra("type", 1);
                startActivityForResult(i, 0);
            } else {
                viewBatches();
            }
            break;
        case VIEW_TRANSACTIONS:
            if (mRestrictTransactions) {
                Intent i = new Intent(this, Pin_Activity.class);
                i.putExtra("type", 1);
                // Request code 1 equals VIEW_TRANSACTIONS, so onActivityResult opens the
                // transaction list.
                startActivityForResult(i, 1);
            } else {
                viewAllTransactions();
            }
            break;
        default:
            log("Action is not restricted!");
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, such as leaving the PIN screen without confirming, opens nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case VIEW_BATCHES:
                viewBatches();
                break;
            case VIEW_TRANSACTIONS:
                viewAllTransactions();
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // SINGLE_TOP reuses a TabAct already at the top instead of stacking a new one, and this
        // screen then closes.
        Intent i = new Intent(this, TabAct.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);

        this.finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with activityStop in onStop to track activity sessions for analytics.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs first, so an expired auto-lock starts the PIN screen and finishes this activity.
        checkPin();

        @SuppressWarnings("unused")
        DBWrapper db = mApp.getDBWrapper();

        // An IllegalStateException from the summary lookup sends the user to LoginScreen, and the
        // return skips reading the restriction settings.
        try {
            updateSummaryDisplay();
        } catch (IllegalStateException e) {
            startActivity(new Intent(this, LoginScreen.class));
            return;
        }

        db = mApp.getDBWrapper();
        // Restrictions apply only when manager PIN security is on and a manager PIN is stored.
        boolean hasManagerSecurity = Boolean.parseBoolean(db.getSetting("enableManagerPin"));
        boolean hasManagerPinCode = ((AppSettings)getApplication()).getDBWrapper().getSetting("managerPin").length() != 0;

        if (hasManagerSecurity && hasManagerPinCode) {
            // Both flags read the same restrictTransactionHistory setting, so batches and
            // transactions are always locked or unlocked together.
            mRestrictBatches = Boolean.parseBoolean(db.getSetting("restrictTransactionHistory"));
            mRestrictTransactions = Boolean.parseBoolean(db.getSetting("restrictTransactionHistory"));
        } else {
            // either manager doesn't want pin at all OR there is no pin
            mRestrictBatches = false;
            mRestrictTransactions = false;
        }
    }

    private void checkPin() {
        if (mApp == null) {
            mApp = (AppSettings) getApplication();
        }

        String autolock = mApp.getDBWrapper().getSetting("autoLock");
        Date now = new Date();
        long curTime = now.getTime();
        // Milliseconds since the last pause time the application recorded.
        long lastLogin = curTime - (mApp.getLastPause());

        // The time is recorded before the test, so the next check measures from this resume.
        mApp.setLastPause(curTime);

        // Auto-lock applies only when the setting isn't "Never" and the stored PIN is exactly four
        // characters long; a setting value not listed below never locks.
        if (!autolock.equals("Never") && mApp.getDBWrapper().getSetting("pin").length() == 4) {
            boolean goToPin = false;

            // Thresholds are in milliseconds. With "5 Minute" and six minutes elapsed, 360000 >=
            // 300000, so the PIN screen opens. Eight hours is 28800000 and must be strictly
            // exceeded.
            if ((autolock.equals("1 Minute") && (lastLogin >= (60000)))) {
                goToPin = true;
            } else if ((autolock.equals("5 Minute") && (lastLogin >= (60000 * 5)))) {
                goToPin = true;
            } else if ((autolock.equals("15 Minute") && (lastLogin >= (60000 * 15)))) {
                goToPin = true;
            } else if ((autolock.equals("1 Hour") && (lastLogin >= (60000 * 60)))) {
                goToPin = true;
            } else if ((autolock.equals("8 Hours") && (lastLogin > (60000 * 60 * 8)))) {
                goToPin = true;
            }

            if (goToPin == true) {
                startActivity(new Intent(getApplicationContext(), Pin_Activity.class));
                // Finishes this activity after starting the PIN screen.
                this.finish();
            }
        }

    }

    private void log(String message) {
    }
}
