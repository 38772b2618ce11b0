/*
 * Shows a four-digit PIN screen that unlocks the app, changes the app or manager PIN, or checks
 * the manager PIN and returns a result to the caller. The launching intent's "type" and "status"
 * extras choose which stored PIN is used and the starting state. Keystrokes go into a single input
 * field. Its text watcher puts a mask character in one of four display boxes for each digit and
 * calls validatePin once four characters are present. validatePin compares the entry with the
 * stored setting and either finishes the activity or moves mState through CURRENT, NEW and
 * CONFIRM, so mState and mNewPin carry the flow from one entry to the next.
 */
package com.talvilin.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Pin_Activity extends Activity
{
    /**
     * Values of the "type" extra; they decide whether the "pin" or the "managerPin" setting is
     * read and written.
     */
    public static final int APP_PIN = 0;
    public static final int MANAGER_PIN = 1;

    /**
     * Values of the "status" extra and of mState: IDLE unlocks into the main tabs, CURRENT to
     * CONFIRM change a PIN over three entries, and UNLOCK checks the manager PIN and returns
     * RESULT_OK.
     */
    public static final int IDLE = 0;
    public static final int CURRENT = 1;
    public static final int NEW = 2;
    public static final int CONFIRM = 3;
    public static final int UNLOCK = 4;

    /**
     * Mask shown in a box for each typed digit; PIN_LENGTH sizes mPinBoxes and is the length that
     * triggers validation.
     */
    private static final String PIN_CHAR = "*";
    private static final int PIN_LENGTH = 4;

    private AppSettings mApp;
    private Tracker mTracker;
    private TextView mTitle;
    private EditText mInput;
    private EditText[] mPinBoxes;

    private int mPinType;
    /**
     * Current step of the flow; validatePin reads and advances it, and onBackPressed blocks
     * leaving while it is IDLE.
     */
    private int mState;

    /**
     * PIN typed in the NEW step, kept until the CONFIRM entry is compared against it.
     */
    private String mNewPin;


//*****************************************************************************************************************************
//
//                                                  Activity Life Circle
//
//*****************************************************************************************************************************

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The custom title feature has to be requested before setContentView; the title layout is
        // applied after the content is set.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.pin);

        //Setup title bar
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_terminal);

        mApp = (AppSettings) getApplication();

        //Force portrait
        Resources res = getResources();
        // Only phones are locked to portrait; tablets are left without a requested orientation.
        boolean isTablet = res.getBoolean(R.bool.isTablet);
        if (!isTablet)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //Analytics calls
        try {
            // If getting the tracker throws IllegalStateException, the activity is registered with
            // activityStart and the tracker is fetched again.
            mTracker = EasyTracker.getInstance(this);
        } catch (IllegalStateException ex) {
            EasyTracker.getInstance(this).activityStart(this);
            mTracker = EasyTracker.getInstance(this);
        }

        //Initialize UI
        initializeUi();
    }

    //Initialize all the UI elements of the activity
    private void initializeUi()
    {
        mTitle = (TextView)getWindow().findViewById(R.id.mytitle);
        Button logout = (Button)findViewById(R.id.but_logout);
        mInput = (EditText)findViewById(R.id.pin_input);

        mPinBoxes = new EditText[PIN_LENGTH];
        mPinBoxes[0] = (EditText) findViewById(R.id.pin_box_1);
        mPinBoxes[1] = (EditText) findViewById(R.id.pin_box_2);
        mPinBoxes[2] = (EditText) findViewById(R.id.pin_box_3);
        mPinBoxes[3] = (EditText) findViewById(R.id.pin_box_4);

        // The default state depends on the type: a manager PIN with no status starts in UNLOCK,
        // and an app PIN starts in IDLE.
        mPinType = getIntent().getIntExtra("type", APP_PIN);
        if (mPinType == MANAGER_PIN)
            mState = getIntent().getIntExtra("status", UNLOCK);
        else
            mState = getIntent().getIntExtra("status", IDLE);

        switch(mState)
        {
            case IDLE:
                mTitle.setText(R.string.pin_enter);
                // Log out is made visible only on the plain unlock screen; other states keep the
                // layout's own visibility.
                logout.setVisibility(View.VISIBLE);
                break;
            case CURRENT:
                mTitle.setText(R.string.pin_enterCurrent);
                break;
            case NEW:
                mTitle.setText(R.string.pin_enterNew);
                break;
            case CONFIRM:
                mTitle.setText(R.string.pin_confirmNew);
                break;
            case UNLOCK:
                mTitle.setText(R.string.pin_enterManager);
                break;
        }

        logout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
            	// Logging out sets isLoggedIn to false, closes the database wrapper and replaces
            	// this screen with the login screen.
            	mTracker.send(MapBuilder.createEvent("pin", "button press", "log out", null).build());
                mApp.getDBCenter().updateSetting("isLoggedIn", "false");
                mApp.getDBWrapper().close();

                //Send back to the login screen
                Intent myIntent = new Intent(v.getContext(), LoginScreen.class);
                startActivity(myIntent);
                Pin_Activity.this.finish();
            }
        });

        for (EditText input : mPinBoxes)
        	input.setOnFocusChangeListener(PinBoxOnFocusChangeListener);

        mInput.addTextChangedListener(new TextWatcher(){
        	private boolean isDeleting;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A change that inserts no characters is treated as a deletion, and
                // afterTextChanged branches on this flag.
                this.isDeleting = (count == 0);
			}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            @Override
            public void afterTextChanged(Editable s) {
            	if (this.isDeleting)
            	{
            		// After a deletion the new length is the index of the box that lost its digit;
            		// going from three digits to two clears box index 2.
            		mPinBoxes[s.length()].setText("");
            	}
            	else
            	{
            		// After an insertion the newest digit belongs in box length-1; when the length
            		// reaches 4 the entry is validated.
            		mPinBoxes[s.length()-1].setText(PIN_CHAR);
            		if (s.length() == PIN_LENGTH)
            			validatePin();
            	}
            }
        });
    }


//*****************************************************************************************************************************
//
//                                               Idle Screen Functions
//
//*****************************************************************************************************************************

    //Validate user entered pin number based upon pin type and state
    private void validatePin ()
    {
    	String input = mInput.getText().toString();
    	String pin;

        // The stored PIN is read from the setting that matches mPinType and is compared as a
        // string with the typed text.
        if (mPinType == APP_PIN)
            pin = mApp.getDBWrapper().getSetting("pin");
        else
            pin = mApp.getDBWrapper().getSetting("managerPin");

    	switch(mState)
    	{
        case IDLE:
            if (pin.equals(input))
        	{
                // A correct PIN records the current time as lastLogin in MM/dd/yy HH:mm:ss form
                // with the US locale, then opens the tabs and closes this screen.
                final String myDate = new SimpleDateFormat("MM/dd/yy HH:mm:ss", Locale.US).format(new Date());
                mApp.getDBWrapper().updateSetting("lastLogin", myDate);
                startActivity(new Intent(this, TabAct.class));
                this.finish();
                break;
            }
            Toast.makeText(this, R.string.pin_wrong, Toast.LENGTH_SHORT).show();
            // A wrong PIN clears the input and all four boxes, so the user types again from the
            // first box.
            mInput.setText("");
            for (EditText input2 : mPinBoxes)
            	input2.setText("");
    		break;

        case CURRENT:
            // The fields are cleared before the check here, so they are empty whether or not the
            // current PIN matched.
            mInput.setText("");
            for (EditText input2 : mPinBoxes)
            	input2.setText("");

            if (pin.equals(input))
        	{
        		mTitle.setText(R.string.pin_enterNew);
        		mState = NEW;
        		break;
        	}
            Toast.makeText(this, R.string.pin_wrong, Toast.LENGTH_SHORT).show();
    		break;
        case NEW:
            // Any four-character entry is taken as the new PIN; nothing is saved until the CONFIRM
            // entry matches it.
            mNewPin = input;
            mInput.setText("");
            for (EditText input2 : mPinBoxes)
                input2.setText("");

            mTitle.setText(R.string.pin_confirmNew);
            mState = CONFIRM;
    		break;
    	case CONFIRM:
            // A match writes the new PIN to the setting for this type and returns RESULT_OK. A
            // mismatch drops the attempt and goes back to NEW, so both entries must be typed
            // again.
            if (input.equals(mNewPin))
            {
                if (mPinType == APP_PIN)
                    mApp.getDBWrapper().updateSetting("pin", mNewPin);
                else
                    mApp.getDBWrapper().updateSetting("managerPin", mNewPin);

                Pin_Activity.this.setResult(RESULT_OK);
                Pin_Activity.this.finish();
                break;
            }

            Toast.makeText(this, R.string.pin_wrong, Toast.LENGTH_SHORT).show();
            mInput.setText("");
            for (EditText input2 : mPinBoxes)
                input2.setText("");

            mTitle.setText(R.string.pin_enterNew);
            mState = NEW;
    		break;
        case UNLOCK:
            // The manager check returns RESULT_OK on a match; on a mismatch the screen stays in
            // UNLOCK for another try.
            if (pin.equals(input))
            {
                Pin_Activity.this.setResult(RESULT_OK);
                Pin_Activity.this.finish();
                break;
            }

            Toast.makeText(this, R.string.pin_wrong, Toast.LENGTH_SHORT).show();
            mInput.setText("");
            for (EditText input2 : mPinBoxes)
                input2.setText("");
            break;
    	}
    }

//*****************************************************************************************************************************
//
//                                              OnFocusChangeListener 
//
//*****************************************************************************************************************************

    private View.OnFocusChangeListener PinBoxOnFocusChangeListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Whichever box gains or loses focus, focus moves to the single input with the cursor
            // at its end and the soft keyboard is forced up, so the boxes only display the entry.
            mInput.requestFocus();
            mInput.setSelection(mInput.getText().length());
            //Force soft keyboard up
            ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(mInput,InputMethodManager.SHOW_FORCED);
        }
    };


//*****************************************************************************************************************************
//
//                                                  Analytics Functions
//
//*****************************************************************************************************************************

    //Handle back key
    @Override
    public void onBackPressed()
    {
    	//Prevent back
    	if (mState == IDLE)
        {
    		// In IDLE the back key is swallowed so the unlock screen cannot be skipped, and only
    		// an analytics event is sent.
    		mTracker.send(MapBuilder.createEvent("pin", "no action", "back key", null).build());
            return;
        }

        // In other states back closes the screen without setting a result.
        mTracker.send(MapBuilder.createEvent("pin", "button press", "back key", null).build());
        this.finish();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Analytics session tracking follows the visible lifetime of the activity, started here
        // and stopped in onStop.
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
        // Focus returns to the input each time the activity resumes, so typing goes straight into
        // it.
        mInput.requestFocus();
    }
    
}
