/*
 * Refreshes local merchant data from the payment gateway each time the service handles an intent.
 * onHandleIntent starts two jobs side by side. DownloadCustomersTask pages through the gateway's
 * SOAP customer search, collects customers and their payment methods, and then replaces both
 * tables in the database. ProductSync synchronises products and reports back through a listener.
 * Each job reports a timing to the analytics tracker when there is one and broadcasts the local
 * REFRESH_LIST action so that lists can reload. The product listener calls stopSelf whether its
 * sync finishes or fails.
 */
package com.talvilin.library;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.talvilin.library.classes.ProductSync;
import com.talvilin.library.classes.SoapSecurityToken;
import com.talvilin.library.db.DBWrapper;
import com.talvilin.library.soap.SoapCustomer;
import com.talvilin.library.soap.SoapCustomerSearchResult;
import com.talvilin.library.soap.SoapPaymentMethod;
import com.talvilin.library.soap.SoapSearchParam;
import com.talvilin.library.soap.SoapSearchParamArray;
import com.talvilin.library.soap.SoapService;
import com.talvilin.library.struct.Customer;
import com.talvilin.library.struct.PaymentMethod;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * helper service
 *
 */
public class GatewaySyncService extends IntentService {

    /**
     * Analytics tracker shared by the service, its listener and its inner task; it can be null, so
     * each send checks it first.
     */
    private Tracker mTracker;

    /**
     * The tracker is looked up when the service is constructed, and again in onCreate if that
     * failed. If both fail, mTracker stays null, and every send below checks for null first.
     */
    public GatewaySyncService() {
        super("GatewaySyncService");

        try {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.getTracker("UA-00000000-0");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does the same tracker lookup as the no-argument constructor, but passes a caller-supplied
     * worker name to IntentService.
     */
    public GatewaySyncService(String name) {
        super(name);

        try {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.getTracker("UA-00000000-0");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Tries the lookup again because the constructors swallow a NullPointerException and can
        // leave the field null.
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.getTracker("UA-00000000-0");
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
/*
1. download all merchant customers and save information to db
2. sync products with the gateway
*/

        // (1)
        DownloadCustomersTask task = new DownloadCustomersTask();
        // execute returns at once, so the customer download runs in the background while the
        // product sync below starts immediately; neither job waits for the other.
        task.execute();

        // (2)
        final long startTime = System.currentTimeMillis();

        // The listener closes over startTime, so each reported timing runs from just before
        // ProductSync was created until the callback fires.
        ProductSync p = new ProductSync((AppSettings)getApplicationContext(), new ProductSync.OnSyncListener() {
            @Override
            public void onError() {
                // failed
                if (mTracker != null) {
                    mTracker.send(MapBuilder.createTiming("sync - service",
                                    System.currentTimeMillis() - startTime,
                                    "product list", "fail")
                                    .build()
                    );
                }

                // Stops the service on failure as well, not only on success.
                stopSelf();
            }

            @Override
            public void onProgressUpdate(int progress, int total) {
                Log.d("gatewaysyncservice", "sync! " + progress + "/" + total);
            }

            @Override
            public void onFinish() {
                // success
                if (mTracker != null) {
                    mTracker.send(MapBuilder.createTiming("sync - service",
                                    System.currentTimeMillis() - startTime,
                                    "product list", "success")
                                    .build()
                    );
                }

                // The customer task sends this same action, so a single run can broadcast it
                // twice, once for each job.
                Intent intent = new Intent("com.talvilin.library.REFRESH_LIST");
                LocalBroadcastManager.getInstance(GatewaySyncService.this).sendBroadcast(intent);

                // force google analytics to send all data
                GAServiceManager.getInstance().dispatchLocalHits();

                // Called after the broadcast and the analytics dispatch, so both have been issued
                // before the service stops.
                stopSelf();
            }
        });

        p.start();
    }

    /**
     * Holds every downloaded page in memory and touches the database only once the whole download
     * has succeeded, so a failed or cancelled run leaves the stored rows as they were.
     */
    private class DownloadCustomersTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Customers from every page so far, in the order the pages arrive.
         */
        private ArrayList<Customer> mCustomers;
        /**
         * Payment methods of those customers, each tagged with its owner's customer number.
         */
        private List<PaymentMethod> mPayments;

        /**
         * Offset sent as "start" for the next page; it grows by the number of customers each page
         * returns.
         */
        private int mStartPosition;
        /**
         * Match total from the most recent page; paging continues until the offset reaches it.
         */
        private int mTotalCount;

        private long mStartTime;

        @Override
        protected void onPreExecute() {
            // Resets the offset and both lists at the start of each run, before doInBackground
            // starts.
            mStartPosition = 0;
            mCustomers = new ArrayList<>();
            mPayments = new ArrayList<>();

            mStartTime = System.currentTimeMillis();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            int x = 0;

            // Each pass fetches one page, with up to MAX_ATTEMPTS tries. With 120 matches and
            // pages of 50, the offsets are 0, 50 and 100; after the third page the offset is 120,
            // which is not below 120, so the loop ends.
            do {
                for (x = 0; x < MAX_ATTEMPTS; x++) {
                    if (this.isCancelled()) {
                        // cancelled
                        break;
                    }

                    // A false result leaves mStartPosition unchanged, so the next try asks for the
                    // same page again.
                    if (getCustomers()) {
                        // success
                        break;
                    }
                }

                // x reaches MAX_ATTEMPTS only when all tries failed; a success or a cancellation
                // breaks out earlier with x below it.
                if (x == MAX_ATTEMPTS) {
                    // customer download failed
                    return false;
                }

                // Handles the cancellation break above, which leaves x below MAX_ATTEMPTS and so
                // is not caught by the failure check.
                if (isCancelled()) {
                    // cancelled
                    return false;
                }

            } while (mStartPosition < mTotalCount);

            // Reached only after every page came back, so the save writes a complete list.
            saveDataToDatabase();

            // success
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (mTracker != null) {
                if (result) {
                    // success
                    mTracker.send(MapBuilder.createTiming("sync - service",
                            System.currentTimeMillis() - mStartTime,
                            "customer list", "success")
                            .build()
                    );
                } else {
                    // failed
                    mTracker.send(MapBuilder.createTiming("sync - service",
                            System.currentTimeMillis() - mStartTime,
                            "customer list", "fail")
                            .build()
                    );
                }
            }

            // Sent after both success and failure.
            Intent intent = new Intent("com.talvilin.library.REFRESH_LIST");
            LocalBroadcastManager.getInstance(GatewaySyncService.this).sendBroadcast(intent);
        }

        /**
         * Number of tries per page before the whole download is abandoned.
         */
        private static final int MAX_ATTEMPTS = 3;

        // make an actual network call. will be run in different thread!
        private boolean getCustomers() {
            AppSettings app = (AppSettings) getApplication();
            DBWrapper dao = app.getDBWrapper();
            SoapService client = new SoapService((AppSettings) GatewaySyncService.this.getApplication());
            // Gateway credentials come from the stored sourceKey and sourcePin settings.
            SoapSecurityToken tk = new SoapSecurityToken(dao.getSetting("sourceKey"),
                                                         dao.getSetting("sourcePin"));
            // Matches every customer whose CustNum is greater than zero; "matchall" set to yes
            // requires all terms to match.
            SoapSearchParam[] params = { SoapSearchParam.searchParamWithField("CustNum", "gt", "0") };
            SoapSearchParamArray search = new SoapSearchParamArray(params);

            Hashtable<String, Object> tbl = new Hashtable<>();
            tbl.put("token", tk);
            tbl.put("search", search);
            tbl.put("matchall", "yes");
            tbl.put("start", Integer.toString(mStartPosition));
            // Page size. The offset advances by the count actually returned, so a short last page
            // still brings it up to the total.
            tbl.put("limit", "50");
            tbl.put("sort", "custnum desc");

            SoapCustomerSearchResult res = client.searchCustomers(tbl);

            // A null result counts as a failed try and changes none of the paging state or lists.
            if (res == null) {
                return false;
            }

            mTotalCount = res.getCustomersMatched();
            mStartPosition += res.getCustomersReturned();

            List<SoapCustomer> customers = res.getCustomers();

            for (SoapCustomer customer : customers) {
                mCustomers.add(new Customer(customer));

                // Flattens each customer's payment methods into one list and keys each one by
                // customer number for the separate table.
                for (SoapPaymentMethod pmt : customer.getPaymentMethods()) {
                    mPayments.add(new PaymentMethod(customer.getCustomerNumber(), pmt));
                }
            }

            return true;
        }

        private void saveDataToDatabase() {
            DBWrapper dbWrapper = ((AppSettings)getApplication()).getDBWrapper();

            // Deletes the old rows before writing the new lists, so customers the gateway no
            // longer returns are dropped locally.
            dbWrapper.deleteCustomers();
            dbWrapper.deletePaymentMethods();

            dbWrapper.createCustomers(mCustomers);
            dbWrapper.createPaymentMethods(mPayments);
        }
    }

}
