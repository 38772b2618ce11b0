/*
 * Edit screen for a first and last name and a two-line street address with city, state and zip.
 * The caller passes the starting values and a title resource id as intent extras under the public
 * key constants, and initializeUi copies them into the fields. Pressing Done or Back runs
 * returnResults, which packs every field under the same keys into a result intent with RESULT_OK
 * and finishes, so the caller always receives the current text. Each resume runs checkPin, which
 * may send the user to Pin_Activity.
 */
package com.talvilin.library;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Date;

/**
 * Lets the user edit a name and address and returns the entered values as the result.
 */
public class Address_Activity extends Activity{

	/**
	 * Extra keys used both for the incoming values and for the returned result, so callers read
	 * the result with the same constants; TITLE is read but not returned.
	 */
	public static final String TITLE = "title";
	public static final String FIRST = "first";
	public static final String LAST = "last";
	public static final String STREET = "street";
	public static final String STREET2 = "street2";
	public static final String CITY = "city";
	public static final String STATE = "state";
	public static final String ZIP = "zip";

	private EditText mFirst;
	private EditText mLast;
	private EditText mStreet;
	private EditText mStreet2;
	private EditText mCity;
	private EditText mState;
	private EditText mZip;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.billing);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_address);

        if (!(getResources().getBoolean(R.bool.isTablet)))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        initializeUi();
    }

    private void initializeUi(){
    	TextView text = (TextView) findViewById(R.id.mytitle);
    	Button mDone = (Button) findViewById(R.id.mybutton);
    	mFirst = (EditText) findViewById(R.id.edit_first);
    	mLast = (EditText) findViewById(R.id.edit_last);
    	mStreet = (EditText) findViewById(R.id.edit_street);
    	mStreet2 = (EditText) findViewById(R.id.edit_street2);
    	mCity = (EditText) findViewById(R.id.edit_city);
    	mState = (EditText) findViewById(R.id.edit_state);
    	mZip = (EditText) findViewById(R.id.edit_zip);
    	
    	// The launching intent must carry extras; TITLE is read with getInt and passed to
    	// setText(int), so it must hold a string resource id.
    	Bundle extras = getIntent().getExtras();
    	text.setText(extras.getInt(TITLE));
    	mFirst.setText(extras.getString(FIRST));
    	mLast.setText(extras.getString(LAST));
    	mStreet.setText(extras.getString(STREET));
    	mStreet2.setText(extras.getString(STREET2));
    	mCity.setText(extras.getString(CITY));
    	mState.setText(extras.getString(STATE));
    	mZip.setText(extras.getString(ZIP));

    	
    	mDone.setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v) {
				returnResults();
    		}    			
    	});
    	
    }
    
    /**
     * Returns all seven fields, including any left blank, and always with RESULT_OK; this screen
     * has no cancel path.
     */
    private void returnResults(){

    	Bundle bundle = new Bundle();
        bundle.putString(Address_Activity.FIRST, mFirst.getText().toString());
        bundle.putString(Address_Activity.LAST, mLast.getText().toString());
        bundle.putString(Address_Activity.STREET, mStreet.getText().toString());
        bundle.putString(Address_Activity.STREET2, mStreet2.getText().toString());
        bundle.putString(Address_Activity.CITY, mCity.getText().toString());
        bundle.putString(Address_Activity.STATE, mState.getText().toString());
        bundle.putString(Address_Activity.ZIP, mZip.getText().toString());
        Intent beforePush = new Intent();
        beforePush.putExtras(bundle);
        setResult(Activity.RESULT_OK, beforePush);
        finish();
    }
    
    // Return the entered address when back button pressed
    @Override
    public void onBackPressed() {
         // super.onBackPressed is not called; returnResults finishes the activity itself with
         // RESULT_OK, so Back never reports a cancel to the caller.
         returnResults();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    	checkPin();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Uses the same lock rule as the settings screen: it computes the time since the stored pause,
     * then resets the pause to now. With a 4-character pin and 1 Minute selected, 65000 ms elapsed
     * meets 60000 and opens Pin_Activity; this screen then finishes without setting a result, so
     * the caller gets RESULT_CANCELED.
     */
    private void checkPin() {
        AppSettings mApp = (AppSettings) getApplication();

    	String autoLock = mApp.getDBWrapper().getSetting("autoLock");
    	long currentTime = new Date().getTime();
    	long timeDiff = currentTime - mApp.getLastPause();
        mApp.setLastPause(currentTime);

    	//If autoLock isn't set to never and a pin has been created
    	if(!autoLock.equals("Never") && mApp.getDBWrapper().getSetting("pin").length() == 4){
    		//Send to pin if the lock time has passed
    		if( (autoLock.equals("1 Minute") && timeDiff >= 60000L) 
    				|| (autoLock.equals("5 Minute") && timeDiff >= 300000L)
    				|| (autoLock.equals("15 Minute") && timeDiff >= 900000L)
    				|| (autoLock.equals("1 Hour") && timeDiff >= 3600000L)
                    || (autoLock.equals("8 Hours") && timeDiff > 28800000L)){
    	        startActivity(new Intent(getApplicationContext(), Pin_Activity.class));
    	        finish();
    		}
    	}
    }

}
