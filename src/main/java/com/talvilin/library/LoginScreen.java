/*
 * Activity that takes a username and password, signs in on a background task, and on success opens
 * TabAct and closes itself. onCreate picks a layout from boolean resource flags and, on tablets,
 * the orientation at creation. That choice decides whether the landscape-only ...Gravity or
 * ...Newtek inputs exist. initializeUi then wires every input set that exists to start a new
 * LoginTask. LoginTask disables the controls, runs logIn on a worker thread, then either navigates
 * or re-enables them. logIn reports each failure through complain, which hands the message to a
 * dialog on the UI thread. If MP200_Service is already running, the screen binds to it once and
 * resets the device through UEMHelper.
 */
package com.talvilin.library;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.talvilin.library.classes.Session;
import com.talvilin.library.classes.URLSpanNoUnderline;
import com.talvilin.library.db.DBWrapper;
import com.talvilin.library.device.mp200.MP200_Service;
import com.talvilin.library.device.mp200.mp200_Adapter_Callback;
import com.talvilin.library.struct.User;
import com.talvilin.middleware.struct.UEMTransactionResult;
import com.talvilin.middleware.struct.UE_ERROR;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class LoginScreen extends Activity {

    /**
     * Application object that holds the databases and gateway settings; assigned in onCreate
     * before initializeUi, which reads settings through it.
     */
    private AppSettings mApp;
    private EditText mUser;
    /**
     * Set only when isGravity is on and a tablet started in landscape, and null otherwise. Every
     * use sits behind the same isGravity && isLandscape test.
     */
    private EditText mUserGravity;
    /**
     * Set only when isNewtek is on, isGravity is off, and a tablet started in landscape. Every use
     * is guarded by isNewtek && isLandscape inside an else branch of the isGravity test.
     */
    private EditText mUserNewtek;
    private EditText mPassword;
    private EditText mPasswordGravity;
    private EditText mPasswordNewtek;
    private Button mLogin;
    private Button mLoginGravity;
    private Button mLoginNewtek;
    private Button mRegister;
    /**
     * Progress text shown while a LoginTask runs and hidden again when an attempt fails.
     */
    private TextView mProgress;
    /**
     * Mirrors the persisted gatewayURL setting. logIn also uses it to choose the merchant database
     * name.
     */
    private boolean mIsSandbox;
    /**
     * Carries the text from complain, which runs on the worker thread, to mDoShowErrorDialog on
     * the UI thread. A later complain call before the dialog runs overwrites it.
     */
    private String mMessage;

    private boolean isGravity;
    private boolean isGroovv;
    private boolean isBanquest;
    private boolean isNewtek;
    /**
     * True only for a tablet whose configuration was landscape in onCreate. Phones are locked to
     * portrait, so it stays false for them.
     */
    private boolean isLandscape;
    private boolean isAstro;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isLandscape = false;

        // The variant flags come from boolean resources rather than code, and each later branch
        // tests them in a fixed order: isGravity first, then isGroovv or isNewtek.
        Boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        isGravity = getResources().getBoolean(R.bool.isGravity);
        isGroovv = getResources().getBoolean(R.bool.isGroovv);
        isBanquest = getResources().getBoolean(R.bool.isBanquest);
        isNewtek = getResources().getBoolean(R.bool.isNewtek);
        isAstro = getResources().getBoolean(R.bool.isAstro);

        // Phones always get the portrait login layout, so none of the variant landscape fields are
        // created and logIn reads mUser and mPassword.
        if (!isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.login);

            if (isGravity) {
                setGravityText();
            } else if (isGroovv) {
                setGroovvText();
            }

        } else {

            // Tablets take the orientation from the current configuration once. Only the landscape
            // branch loads login_tablet and the variant containers.
            int currentOrientation = getResources().getConfiguration().orientation;
            //if yes tablet and landscape
            if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || currentOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE || currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                isLandscape = true;
                setContentView(R.layout.login_tablet);

                if (isGravity) {
                    // The isGravity landscape layout hides the default container and shows its
                    // own. Login input then comes from the ...Gravity fields, not from mUser and
                    // mPassword.
                    RelativeLayout loginContainer = (RelativeLayout) findViewById(R.id.login_container);
                    loginContainer.setVisibility(View.GONE);
                    RelativeLayout loginContainerGravity = (RelativeLayout) findViewById(R.id.login_container_gravity);
                    loginContainerGravity.setVisibility(View.VISIBLE);

                    View layout = findViewById(R.id.RelativeLayoutTablet);
                    layout.setBackgroundResource(R.drawable.tablet_login);
                    layout = findViewById(R.id.logo_image);
                    layout.setVisibility(View.INVISIBLE);

                    setGravityText();

                    mUserGravity = (EditText) findViewById(R.id.edit_user_gravity);
                    mPasswordGravity = (EditText) findViewById(R.id.edit_pass_gravity);
                    mLoginGravity = (Button) findViewById(R.id.but_login_gravity);
                } else if (isGroovv) {
                    setGroovvTabletText();
                } else if (isNewtek) {
                    // Same swap for isNewtek: its container and logo replace the defaults, and its
                    // three views become the active login controls.
                    RelativeLayout loginContainer = (RelativeLayout) findViewById(R.id.login_container);
                    loginContainer.setVisibility(View.GONE);
                    RelativeLayout loginContainerNewtek = (RelativeLayout) findViewById(R.id.login_container_newtek);
                    loginContainerNewtek.setVisibility(View.VISIBLE);

                    View layout = findViewById(R.id.logo_image);
                    layout.setVisibility(View.GONE);
                    layout = findViewById(R.id.logo_image_newtek);
                    layout.setVisibility(View.VISIBLE);

                    mUserNewtek = (EditText) findViewById(R.id.edit_user_newtek);
                    mPasswordNewtek = (EditText) findViewById(R.id.edit_pass_newtek);
                    mLoginNewtek = (Button) findViewById(R.id.but_login_newtek);
                }

                log("yes tablet, landscape");

            } else {
                // The raw orientation value is logged so the reason a tablet fell to the portrait
                // layout can be seen.
                log("yes tablet, portrait " + getResources().getConfiguration().orientation);

                setContentView(R.layout.login);

                if (isGravity) {
                    setGravityText();
                } else if (isGroovv) {
                    setGroovvText();
                }
            }

        }

        log("Checking for running service");
        // Binding happens only when the service is already running. The same UEMHelper instance is
        // the binding's connection and, once connected, the device callback.
        if (isServiceRunning(MP200_Service.class) == true) {
            log("Binding Service");
            Intent intent = new Intent(this, MP200_Service.class);
            bindService(intent, new UEMHelper(), Context.BIND_AUTO_CREATE);
        }

        // Must be assigned before initializeUi, which reads the gatewayURL and userName settings
        // through mApp.
        mApp = (AppSettings) this.getApplication();

        initializeUi();
    }

    /**
     * Must run after setContentView and after mApp is set. It finds the default views, applies the
     * isAstro fonts, and restores sandbox and username state from settings. It then attaches login
     * triggers to whichever input sets the chosen layout exposed.
     */
    private void initializeUi() {

        // Declared final so the click listener below can recolour it.
        final Button sandbox = (Button) findViewById(R.id.but_sandbox);

        mUser = (EditText) findViewById(R.id.edit_user);
        mPassword = (EditText) findViewById(R.id.edit_pass);
        mLogin = (Button)findViewById(R.id.but_login);
        mRegister = (Button)findViewById(R.id.but_register);
        mProgress = (TextView)findViewById(R.id.loginprogress);

        if (isAstro) {
            Typeface font_medium = Typeface.createFromAsset(getAssets(), "fonts/avenir_medium.ttf");
            Typeface font_black = Typeface.createFromAsset(getAssets(), "fonts/avenir_black.ttf");

            mUser.setTypeface(font_medium);
            mPassword.setTypeface(font_medium);
            mLogin.setTypeface(font_medium);
            mRegister.setTypeface(font_medium);
            mProgress.setTypeface(font_medium);

            TextView link = (TextView)findViewById(R.id.forgot_password);
            link.setTypeface(font_medium);
            link.setMovementMethod(LinkMovementMethod.getInstance());
            // removeUnderlines changes the spannable text in place, so this TextView must hold
            // Spannable text or the cast throws.
            URLSpanNoUnderline.removeUnderlines((Spannable) link.getText());

            link = (TextView)findViewById(R.id.create_account);
            link.setTypeface(font_medium);
            link.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

        }

        // Set sandbox/not
        mIsSandbox = Boolean.parseBoolean(mApp.getDBCenter().getSetting("gatewayURL"));
        // Boolean.parseBoolean is true only for a case-insensitive "true"; any other stored value,
        // null included, selects the live gateway.
        if (mIsSandbox) {
            sandbox.setTextColor(this.getResources().getColor(R.color.red_sandbox));
            mApp.setGatewayUrl("https://sandbox.gateway.example");
        } else {
            // Colour 0 is fully transparent, so outside sandbox mode the toggle's text is not
            // visible.
            int color = 0;
            sandbox.setTextColor(color);
            mApp.setGatewayUrl("https://www.gateway.example");
        }
        // Each tap flips the flag, recolours the text, and writes "true" or "false" under the same
        // gatewayURL key read above, so the choice is restored on the next launch. It also
        // switches the app's gateway URL at once.
        sandbox.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mIsSandbox) {
                    mIsSandbox = false;
                    int color = 0;
                    sandbox.setTextColor(color);
                    mApp.getDBCenter().updateSetting("gatewayURL", "false");
                    mApp.setGatewayUrl("https://www.gateway.example");
                } else{
                    mIsSandbox = true;
                    sandbox.setTextColor(LoginScreen.this.getResources().getColor(R.color.red_sandbox));
                    mApp.getDBCenter().updateSetting("gatewayURL", "true");
                    mApp.setGatewayUrl("https://sandbox.gateway.example");
                }
            }
        });


        // Prefill editor with a saved username
        mUser.setText(mApp.getDBCenter().getSetting("userName"));
        // The saved username, which logIn writes after each successful login, is also copied into
        // the variant landscape field when one exists.
        if (isGravity && isLandscape) {
            mUserGravity.setText(mApp.getDBCenter().getSetting("userName"));
        } else if (isNewtek && isLandscape) {
            mUserNewtek.setText(mApp.getDBCenter().getSetting("userName"));
        }

        // Allow define handling of done key on password field
        mPassword.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only IME_ACTION_DONE starts a login. Returning false leaves the action
                // unconsumed, so the keyboard's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    new LoginTask().execute();
                }

                // Not consuming the event keeps the default handling for every action, DONE
                // included.
                return false;
            }
        });
        if (isGravity && isLandscape) {
            mPasswordGravity.setOnEditorActionListener(new OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        new LoginTask().execute();
                    }

                    return false;
                }
            });
        } else if (isNewtek && isLandscape) {
            mPasswordNewtek.setOnEditorActionListener(new OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        new LoginTask().execute();
                    }

                    return false;
                }
            });
        }
        // Each trigger builds a fresh LoginTask, because an AsyncTask instance can be executed
        // only once.
        mLogin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new LoginTask().execute();
            }
        });

        if (isGravity && isLandscape) {

            mLoginGravity.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    new LoginTask().execute();
                }
            });

        } else if (isNewtek && isLandscape) {

            mLoginNewtek.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    new LoginTask().execute();
                }
            });

        }

        // For isNewtek the register button is removed and the login button's left margin set to 0.
        if (isNewtek) {
            mRegister.setVisibility(View.GONE);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mLogin.getLayoutParams();
            params.leftMargin = 0;
            mLogin.setLayoutParams(params);
        }

        mRegister.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View btn) {
                // Launch web registration page
                Intent intent = new Intent(btn.getContext(), WebRegister.class);
                // Registration happens in the WebRegister activity; this screen stays on the back
                // stack beneath it.
                startActivity(intent);
            }
        });

        // An empty forgot_password string turns the link off. Otherwise the string is parsed as
        // HTML, and LinkMovementMethod makes its links clickable.
        boolean enableForgotPassword = getString(R.string.forgot_password).length() > 0;
        if (enableForgotPassword) {
            TextView forgotPassword = (TextView)findViewById(R.id.forgot_password);
            forgotPassword.setVisibility(View.VISIBLE);
            forgotPassword.setText(Html.fromHtml(getString(R.string.forgot_password)));
            forgotPassword.setMovementMethod(LinkMovementMethod.getInstance());
        }

    }

    /**
     * Shows the isGravity-only texts and makes the links in three of them clickable without
     * underlines. Both login and login_tablet are passed through here, so each must contain these
     * ids or findViewById returns null and the calls below throw.
     */
    private void setGravityText() {

        TextView gravityText1 = (TextView) findViewById(R.id.gravityText1);
        TextView gravityText2 = (TextView) findViewById(R.id.gravityText2);
        TextView gravityText3 = (TextView) findViewById(R.id.gravityText3);
        TextView gravityText4 = (TextView) findViewById(R.id.gravityText4);
        TextView gravityText5 = (TextView) findViewById(R.id.gravityText5);
        TextView forgotPasswordLink = (TextView) findViewById(R.id.forgot_password_link);

        gravityText1.setVisibility(View.VISIBLE);
        gravityText2.setVisibility(View.VISIBLE);
        gravityText3.setVisibility(View.VISIBLE);
        gravityText4.setVisibility(View.VISIBLE);
        gravityText5.setVisibility(View.VISIBLE);
        forgotPasswordLink.setVisibility(View.VISIBLE);

        gravityText2.setMovementMethod(LinkMovementMethod.getInstance());
        URLSpanNoUnderline.removeUnderlines((Spannable) gravityText2.getText());

        gravityText4.setMovementMethod(LinkMovementMethod.getInstance());
        URLSpanNoUnderline.removeUnderlines((Spannable) gravityText4.getText());

        forgotPasswordLink.setMovementMethod(LinkMovementMethod.getInstance());
        URLSpanNoUnderline.removeUnderlines((Spannable) forgotPasswordLink.getText());

    }

    /**
     * Shows the isGroovv forgot-password link in the login layout, clickable and without
     * underline.
     */
    private void setGroovvText() {

        TextView groovvForgotPassword = (TextView)findViewById(R.id.groovv_forgot_password);
        groovvForgotPassword.setVisibility(View.VISIBLE);

        groovvForgotPassword.setMovementMethod(LinkMovementMethod.getInstance());
        URLSpanNoUnderline.removeUnderlines((Spannable)groovvForgotPassword.getText());

    }

    /**
     * Tablet-landscape counterpart of setGroovvText, using the view id from login_tablet.
     */
    private void setGroovvTabletText() {

        TextView groovvForgotPassword = (TextView)findViewById(R.id.groovv_forgot_password_tablet);
        groovvForgotPassword.setVisibility(View.VISIBLE);

        groovvForgotPassword.setMovementMethod(LinkMovementMethod.getInstance());
        URLSpanNoUnderline.removeUnderlines((Spannable)groovvForgotPassword.getText());

    }

    /**
     * Runs on the LoginTask worker thread. It reads the active input pair, authenticates a new
     * Session, and selects and records the merchant database. It registers the software when no
     * key is stored, then saves the login state. It returns false after queuing an error dialog at
     * the first failure, and true only when every step finished.
     */
    private boolean logIn() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        String token = "";
        String username = null;
        String password = null;
        if (isGravity && isLandscape) {
            if (mUserGravity != null && mPasswordGravity != null) {

                // Hide soft input properly
                imm.hideSoftInputFromWindow(mUserGravity.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(mPasswordGravity.getWindowToken(), 0);
                // Only emptiness is checked, so input made only of spaces passes on to
                // authentication.
                if (0 >= mUserGravity.getText().length()) {
                    complain(getString(R.string.error_usernameEmpty));
                    return false;
                }
                if (0 >= mPasswordGravity.getText().length()) {
                    complain(getString(R.string.error_passwordEmpty));
                    return false;
                }
                username = mUserGravity.getText().toString();
                password = mPasswordGravity.getText().toString();
            }
        } else if (isNewtek && isLandscape) {
            if (mUserNewtek != null && mPasswordNewtek != null) {

                // Hide soft input properly
                imm.hideSoftInputFromWindow(mUserNewtek.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(mPasswordNewtek.getWindowToken(), 0);
                if (0 >= mUserNewtek.getText().length()) {
                    complain(getString(R.string.error_usernameEmpty));
                    return false;
                }
                if (0 >= mPasswordNewtek.getText().length()) {
                    complain(getString(R.string.error_passwordEmpty));
                    return false;
                }
                username = mUserNewtek.getText().toString();
                password = mPasswordNewtek.getText().toString();
            }
        } else {
            // Hide soft input properly
            imm.hideSoftInputFromWindow(mUser.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(mPassword.getWindowToken(), 0);
            if (0 >= mUser.getText().length()) {
                complain(getString(R.string.error_usernameEmpty));
                return false;
            }
            if (0 >= mPassword.getText().length()) {
                complain(getString(R.string.error_passwordEmpty));
                return false;
            }
            username = mUser.getText().toString();
            password = mPassword.getText().toString();
        }
        // A new Session is built for every attempt; it also does the software registration further
        // down.
        Session session = new Session(mApp);

        // openSession is called before authenticateSession. Any exception from either becomes the
        // dialog text, and the method returns before any database write.
        try {
            session.openSession(token);
            session.authenticateSession(username, password);

        } catch (Exception e) {
            complain(e.getMessage());
            return false;
        }

        // Check for sandbox merchant database
        String merchantDb = username;
        // In sandbox mode the merchant database name is the username passed through the
        // username_sandbox format string; otherwise it is the username itself.
        if (mIsSandbox) {
            merchantDb = this.getString(R.string.username_sandbox, username);
        }

        // Create user account in db if missing
        User user;
        // A local user record is created only the first time a username logs in on this device;
        // later logins reuse it.
        if (null == mApp.getDBCenter().getUser(username)) {
            user = new User(
                    username,
                    "",
                    username,
                    "",
                    this.getString(R.string.username_sandbox, username)
            );
            mApp.getDBCenter().createUser(user);

        }

        // Set merchant db for current merchant
        mApp.setMerchantDb(merchantDb);
        // The merchant database is selected on mApp before the getDBWrapper reads and writes
        // below, and is also saved in the central settings.
        mApp.getDBCenter().updateSetting("merchantDB", merchantDb);

        // Check for a valid software key
        String sourceKey = mApp.getDBWrapper().getSetting("sourceKey");
        String swKey = mApp.getDBWrapper().getSetting("swKey");
        // Registration runs when either stored key is empty. A later login whose database already
        // holds both keys skips it.
        if (0 == sourceKey.length() || 0 == swKey.length()) {
            // No valid software key, go get one

            try {
                // Ensure defaults are set up in current db
                mApp.initializeAppSettings();

                // Register software
                session.registerSoftware(this.getString(R.string.software_name));

                // Save key and pin
                DBWrapper dbw = mApp.getDBWrapper();
                // All three values come from the session after registerSoftware. If registration
                // throws, none is saved and the login fails.
                dbw.updateSetting("sourceKey", session.getSourcekey());
                dbw.updateSetting("sourcePin", session.getSourcepin());
                dbw.updateSetting("swKey", session.getSwkey());

            } catch (Exception e) {
                complain(e.getMessage());
                return false;
            }
        }

        // Set persistant db user and time
        mApp.getDBCenter().updateSetting("isLoggedIn", "true");
        // userName goes to both stores; the central copy is what initializeUi prefills on the next
        // launch.
        mApp.getDBWrapper().updateSetting("userName", username);
        mApp.getDBCenter().updateSetting("userName", username);
        // Fixed US locale and pattern with a two-digit year and 24-hour clock, in the device's
        // default time zone.
        String time = new SimpleDateFormat("MM/dd/yy HH:mm:ss", Locale.US).format(new Date());
        mApp.getDBWrapper().updateSetting("lastLogin", time);

        return true;
    }

    /**
     * Callable from the worker thread: only the message is stored here, and the dialog is built on
     * the UI thread through runOnUiThread.
     */
    private void complain(String msg) {
        mMessage = msg;
        runOnUiThread(mDoShowErrorDialog);
    }
    /**
     * Reads mMessage when it runs, not when it was posted, so it shows the latest message stored.
     * The OK button only dismisses.
     */
    Runnable mDoShowErrorDialog = new Runnable() {
        public void run() {
            AlertDialog ad = new AlertDialog.Builder(LoginScreen.this).create();
            ad.setTitle(R.string.title_loginFail);
            ad.setMessage(mMessage);
            ad.setButton(LoginScreen.this.getString(R.string.button_okay), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {}
            });
            ad.show();
        }
    };

    /**
     * One login attempt: onPreExecute locks the controls on the main thread, doInBackground runs
     * logIn on a worker, and onPostExecute navigates or unlocks.
     */
    private class LoginTask extends AsyncTask<Void, Void, Boolean>{

        private long mStartTime;

        @Override
        protected void onPreExecute() {

            // Disable buttons
            mLogin.setEnabled(false);
            // Variant landscape controls are disabled under the same flag test that created them,
            // since they are null otherwise.
            if (isGravity && isLandscape) {
                mLoginGravity.setEnabled(false);
            } else if (isNewtek && isLandscape) {
                mLoginNewtek.setEnabled(false);
            }
            mRegister.setEnabled(false);
            mUser.setEnabled(false);
            if (isGravity && isLandscape) {
                mUserGravity.setEnabled(false);
            } else if (isNewtek && isLandscape) {
                mUserNewtek.setEnabled(false);
            }
            mPassword.setEnabled(false);
            if (isGravity && isLandscape) {
                mPasswordGravity.setEnabled(false);
            } else if (isNewtek && isLandscape) {
                mPasswordNewtek.setEnabled(false);
            }

            // Show loading messages
            mProgress.setVisibility(View.VISIBLE);

            // Record start time
            mStartTime = System.currentTimeMillis();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Any exception not caught inside logIn would end this task without reaching
            // onPostExecute.
            return logIn();
        }

        @Override
        protected void onPostExecute(Boolean loggedIn) {
            // On success TabAct starts with fromLogin set to true, and finish removes this screen,
            // so Back from TabAct does not return here.
            if (loggedIn) {

                // Move to the tab activity
                Intent tabIntent = new Intent(LoginScreen.this, TabAct.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("fromLogin", true);
                tabIntent.putExtras(bundle);
                startActivity(tabIntent);
                finish();

            } else {
                // On failure, every control disabled in onPreExecute is enabled again and the
                // progress text hidden. The typed text stays for another try.
                mProgress.setVisibility(View.INVISIBLE);
                mLogin.setEnabled(true);
                if (isGravity && isLandscape) {
                    mLoginGravity.setEnabled(true);
                } else if (isNewtek && isLandscape) {
                    mLoginNewtek.setEnabled(true);
                }
                mRegister.setEnabled(true);
                mUser.setEnabled(true);
                if (isGravity && isLandscape) {
                    mUserGravity.setEnabled(true);
                } else if (isNewtek && isLandscape) {
                    mUserNewtek.setEnabled(true);
                }
                mPassword.setEnabled(true);
                if (isGravity && isLandscape) {
                    mPasswordGravity.setEnabled(true);
                } else if (isNewtek && isLandscape) {
                    mPasswordNewtek.setEnabled(true);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        log("back pressed");
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    boolean mBound = false;
    /**
     * Set in onServiceConnected. onDisconnected dereferences it, so it relies on the connection
     * having arrived first.
     */
    MP200_Service mService;

    /** Callbacks for service binding and the MP200 device, passed to bindService() */
    public class UEMHelper implements mp200_Adapter_Callback {
        @Override
        public void onConnected() {

        }

        /**
         * Reached after onServiceConnected disconnects a connected device. It finishes the reset
         * with the same init, cache clearing and unbind that the not-connected path runs directly.
         */
        @Override
        public void onDisconnected() {
            log("Device Disconnected");
            mService.init(getApplicationContext());
            mService.clearCachedFiles();
            unbindService(this);

        }

        @Override
        public void onProgressBarUpdateAvailable(String title, String message, float progress) {

        }

        @Override
        public void onReceiptReceived(String receipt) {

        }

        @Override
        public void onTransactionComplete(UEMTransactionResult message) {

        }

        @Override
        public void onError(UE_ERROR err) {
            // Errors are only logged; the login screen shows nothing for device failures.
            log("" + err);
        }

        @Override
        public void onStatusChanged(String string) {

        }

        @Override
        public void onDeviceInfoReceived(HashMap info) {

        }

        @Override
        public void onPromptForPartialAuth(String message, HashMap details) {

        }

        @Override
        public void onSeePhoneNFC(HashMap details) {

        }

        @Override
        public void onMerchantCapabilitiesReceived(JSONObject objMerchConfig) {

        }

        @Override
        public void onGatewayInfoReceived(JSONObject info) {

        }

        /**
         * The helper is set as the service's callback before the disconnect below, so the
         * disconnect is reported back through onDisconnected.
         */
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            log("Service Connected");
            // Bound to MP200_Service, cast the IBinder and get the service instance
            MP200_Service.LocalBinder binder = (MP200_Service.LocalBinder) service;
            mService = binder.getService();
            mService.setCallback(this);

            // Reset device
            if (mService.mp200IsConnected()) {
                // A connected device is reset asynchronously; the cleanup and unbind wait for
                // onDisconnected.
                mService.disconnect();
            } else {
                // With no device connected, the cleanup runs at once and the binding is released
                // straight away.
                mService.init(getApplicationContext());
                mService.clearCachedFiles();
                unbindService(this);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the connection to the service is lost, not as a result of
            // unbindService.
            mBound = false;
            log("Service Disonnected");
        }
    }

    /**
     * Tags debug output with the runtime class's simple name.
     */
    private void log(String msg) {
        Log.d(getClass().getSimpleName(), msg);
    }

    /**
     * Compares the fully qualified name of each service the ActivityManager reports against the
     * given class. Integer.MAX_VALUE asks for no limit on the list, and the first match returns
     * true.
     */
    public boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);

        log("Looking for " + serviceClass.getName());

        for (RunningServiceInfo service : services) {
            log("Service = " + service.service.getClassName());

            if (service.service.getClassName().equals(serviceClass.getName())) {
                return true;
            }
        }

        return false;
    }
}
