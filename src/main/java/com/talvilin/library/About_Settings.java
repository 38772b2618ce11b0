/*
 * Shows the app version, account keys, user name, card reader name, customer service contacts and
 * local database counts, and offers two confirmed destructive actions. onCreate reads the layout
 * and brand flags, then initializeUi fills the fixed labels and wires the buttons. The count and
 * size labels are filled by refreshDatabaseInfo, which runs on every resume and again after the
 * database is cleared. Clearing the source key blanks the stored credentials, marks the center
 * database as logged out and sends the user to LoginScreen. Each resume first runs checkPin, which
 * may replace this screen with Pin_Activity once the auto-lock interval has passed.
 */
package com.talvilin.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.talvilin.library.db.DBWrapper;

import java.util.Date;

/**
 * This activity displays application information to the user and allows user to clear the database and/or clear the sourceKey
 *
 */
public class About_Settings extends Activity {

    /**
     * Application object cast to AppSettings and source of both database wrappers and the last
     * pause time; set in onCreate, and fetched again in checkPin if it is null.
     */
    private AppSettings mApp;
    private TextView mSoftware;
    private TextView mSource;
    private TextView mProducts;
    private TextView mCustomers;
    private TextView mTransactions;
    private TextView mDbSize;
    private Context context;
    /**
     * Brand flags read from boolean resources; initializeUi tests them in a fixed order, and the
     * first true one picks the customer service phone and website text.
     */
    private boolean isGroovv;
    private boolean isBanquest;
    private boolean isNewtek;
    private boolean isAstro;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.settings_about);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_terminal);
        mApp = (AppSettings) getApplication();
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        isGroovv = getResources().getBoolean(R.bool.isGroovv);
        isBanquest = getResources().getBoolean(R.bool.isBanquest);
        isNewtek = getResources().getBoolean(R.bool.isNewtek);
        isAstro = getResources().getBoolean(R.bool.isAstro);
        // Phones are locked to portrait, while tablets keep free rotation.
        if (!isTablet)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        initializeUi();

    }

    private void initializeUi() {
        TextView text = (TextView) findViewById(R.id.mytitle);
        TextView version = (TextView) findViewById(R.id.label_version);
        TextView user = (TextView) findViewById(R.id.label_username);
        Button clear = (Button) findViewById(R.id.button_clear);
        Button clearSource = (Button) findViewById(R.id.button_clearSourceKey);
        TextView changeSwiper = (TextView) findViewById(R.id.change_swiper);

        mSoftware = (TextView) findViewById(R.id.label_swkey);
        mSource = (TextView) findViewById(R.id.label_sourceKey);
        mProducts = (TextView) findViewById(R.id.label_products);
        mCustomers = (TextView) findViewById(R.id.label_customers);
        mTransactions = (TextView) findViewById(R.id.label_transactions);
        mDbSize = (TextView) findViewById(R.id.label_dbSize);
        // Kept so the listener in clearSourceKeyEvent can build its Intent from the activity,
        // because inside the anonymous listener class this refers to the listener.
        context = this;
        // Grab the database object before doing mostly anything in this activity
        DBWrapper db = mApp.getDBWrapper();

        text.setText(R.string.title_about);
        version.setText(getVersion());
        mSoftware.setText(db.getSetting("swKey"));
        mSource.setText(db.getSetting("sourceKey"));
        user.setText(db.getSetting("userName"));
        // A swiper address equal to the fixed key is shown as the localized name from resources;
        // any other address is shown as it is.
        changeSwiper.setText(mApp.getSwiperAddress().equals("PaysaberJack") ? getString(R.string.swiper_name_paysaber): mApp.getSwiperAddress());
        clear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Exceptions from building the dialog are printed here rather than passed up out
                // of the click handler.
                try {
                    clearDatabase();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        clearSource.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    clearSourceKeyEvent();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The customer service block stays hidden unless at least one of the default phone or
        // website strings is non-empty; the brand-specific strings are read only after that check
        // passes.
        boolean phone = getString(R.string.customerService_phone).length() > 0 ? true : false;
        boolean website = getString(R.string.customerService_website).length() > 0 ? true : false;
        if (phone || website) {
            findViewById(R.id.customer_service_display).setVisibility(View.VISIBLE);
            if (phone) {
                TextView service = (TextView) findViewById(R.id.customer_service_number);
                // isGroovv takes precedence over isBanquest, then isNewtek, then isAstro; when
                // none is set the default number is used.
                if (isGroovv)
                    service.setText(R.string.customerService_phone_groovv);
                else if (isBanquest)
                    service.setText(R.string.customerService_phone_banquest);
                else if (isNewtek)
                    service.setText(R.string.customerService_phone_newtek);
                else if (isAstro)
                    service.setText(R.string.customerService_phone_astro);
                else
                    service.setText(R.string.customerService_phone);
                service.setVisibility(View.VISIBLE);
                service.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
					}
                });
            }
            if (website) {
                final TextView service = (TextView) findViewById(R.id.customer_service_website);
                service.setVisibility(View.VISIBLE);
                service.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
					}
                });
                // The website text is parsed as HTML so its anchor becomes a link; the isAstro
                // branch builds a fixed mail link instead of reading a resource.
                if(isGroovv)
                    service.setText(Html.fromHtml(getString(R.string.customerService_website_groovv)));
                else if(isBanquest)
                    service.setText(Html.fromHtml(getString(R.string.customerService_website_banquest)));
                else if(isNewtek)
                    service.setText(Html.fromHtml(getString(R.string.customerService_website_newtek)));
                else if (isAstro) {
                	service.setText(Html.fromHtml("<a href=\"mailto:support@reseller.example?subject=Customer%20Feedback\">Support Email</a>"));
                	service.setMovementMethod(LinkMovementMethod.getInstance());
                }
                else
                    service.setText(Html.fromHtml(getString(R.string.customerService_website)));
                // LinkMovementMethod makes the parsed anchors respond to taps; without it the link
                // text would show but would not open.
                service.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    /**
     * Formats the software_version resource with the package versionName and versionCode; if the
     * package lookup fails, the label gets an empty string.
     */
    private String getVersion() {
        try {
            return String.format(getString(R.string.software_version), getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionName,
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Asks for confirmation first; only the positive button deletes products, categories,
     * inventories, customers, payment methods and transactions, and it then refreshes the labels
     * so the screen shows the emptied tables.
     */
    private void clearDatabase() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Yes button clicked
                        DBWrapper db = mApp.getDBWrapper();
                        db.deleteProducts();
                        db.deleteCategories();
                        db.deleteInventories();
                        db.deleteCustomers();
                        db.deletePaymentMethods();
                        db.deleteTransactions();
                        refreshDatabaseInfo();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // No button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.warn_clear_db).setTitle(R.string.title_databaseClear).setPositiveButton(
                R.string.button_databaseClear, dialogClickListener).setNegativeButton(R.string.button_cancel,
                dialogClickListener).show();
    }

    /**
     * On confirmation, blanks the source key, source pin and software key, marks the center
     * database as logged out, closes the database wrapper and starts LoginScreen; finish removes
     * this screen so that Back cannot return to the cleared settings.
     */
    private void clearSourceKeyEvent() {
        // Create on click listener for the clear source key dialog
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Yes button clicked
                        //Get db and center db
                        DBWrapper db = mApp.getDBWrapper();
                        //Set all settings to blank
                        db.updateSetting("sourceKey", "");
                        db.updateSetting("sourcePin", "");
                        db.updateSetting("swKey", "");
                        //Get center db and set logged in to false
                        mApp.getDBCenter().updateSetting("isLoggedIn", "false");
                        mApp.getDBWrapper().close();
                        //Create login screen intent and launch
                        Intent loginIntent = new Intent(context, LoginScreen.class);
                        startActivity(loginIntent);
                        //finish this activity
                        finish();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // No button clicked
                        break;
                }
            }
        };
        //Pop up warning dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.warn_clear_sourcekey).setTitle(R.string.title_sourcekeyClear).setPositiveButton(R.string.button_clearSourceKey,
                dialogClickListener).setNegativeButton(R.string.button_cancel, dialogClickListener).show();
    }

    /**
     * Reads the stored keys and the product, customer and transaction counts each time it runs, so
     * the labels reflect deletions. The size label adds 500 and then divides by 1000, which rounds
     * to the nearest unit: 1499 gives 1 KB and 1500 gives 2 KB.
     */
    private void refreshDatabaseInfo() {
        DBWrapper db = mApp.getDBWrapper();
        // Refresh displayed info
        mSoftware.setText(db.getSetting("swKey"));
        mSource.setText(db.getSetting("sourceKey"));
        Log.d("About_Settings", "num categories after clear = " + db.getNumberOfProducts());
        mProducts.setText(Integer.toString(db.getNumberOfProducts()));
        mCustomers.setText(Integer.toString(db.getNumberOfCustomers()));
        mTransactions.setText(Integer.toString(db.getNumberOfTransactions()));
        mDbSize.setText(Long.toString((mApp.getDatabaseSize() + 500L) / 1000L) + " KB");
    }

    @Override
    public void onBackPressed() {
        Log.d("TAG", "BACK PRESSED");
        log("Back Pressed");
        super.onBackPressed();
    }

    private void log(String message) {
        Log.d(About_Settings.class.getSimpleName(), message);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        log("onStop");
    }

    /**
     * checkPin runs before the refresh; if it launches the PIN screen it finishes this activity,
     * but refreshDatabaseInfo still runs afterwards within this same call.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkPin();
        refreshDatabaseInfo();
    }

    /**
     * Measures the time since the last recorded pause, then stores now as the new pause, so each
     * resume restarts the interval. Locking needs an autoLock value other than Never and a stored
     * pin of exactly 4 characters. The elapsed time is then compared with the chosen label: with 5
     * Minute and 360000 ms elapsed, 360000 ≥ 300000, so Pin_Activity starts and this activity
     * finishes. An autoLock value that matches none of the listed labels never locks.
     */
    private void checkPin() {
        if (mApp == null)
            mApp = (AppSettings) getApplication();

        String autoLock = mApp.getDBWrapper().getSetting("autoLock");
        long currentTime = new Date().getTime();
        long timeDiff = currentTime - mApp.getLastPause();
        mApp.setLastPause(currentTime);

        //If autoLock isn't set to never and a pin has been created
        if (!autoLock.equals("Never")
                && mApp.getDBWrapper().getSetting("pin").length() == 4) {
            //Send to pin if the lock time has passed
            if ((autoLock.equals("1 Minute") && timeDiff >= 60000L)
                    || (autoLock.equals("5 Minute") && timeDiff >= 300000L)
                    || (autoLock.equals("15 Minute") && timeDiff >= 900000L)
                    || (autoLock.equals("1 Hour") && timeDiff >= 3600000L)
                    || (autoLock.equals("8 Hours") && timeDiff > 28800000L)) {
                startActivity(new Intent(getApplicationContext(), Pin_Activity.class));
                finish();
            }
        }
    }
}
