/*
 * Asks for the authorization code of an earlier card authorization and starts the amount screen
 * with command "cc:postauth" and that code. onCreate sets the title, the analytics tracker and the
 * phone portrait lock, then wires Next and Back. Next continues only when the code is long enough,
 * and each resume runs the same auto-lock check as the description screen, which may swap this
 * screen for Pin_Activity.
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

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.Date;

public class QuickPay_Postauth extends Activity {

    private EditText mAuthCode;

    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.quickpay_postauth);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_terminal);

        try {
            mTracker = EasyTracker.getInstance(this);
        }
        catch(IllegalStateException e)
        {
            // If fetching the tracker throws IllegalStateException, the tracker is started for
            // this activity and fetched again.
            EasyTracker.getInstance(this).activityStart(this);
            mTracker = EasyTracker.getInstance(this);
        }

        if (getResources().getBoolean(R.bool.isTablet) == false) {
            //phones are kept in portrait
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        initializeUi();
    }

    private void initializeUi(){
        TextView title = (TextView)findViewById(R.id.mytitle);
        Button btnNext = (Button)findViewById(R.id.but_authcode_next);
        Button btnPrev = (Button)findViewById(R.id.but_authcode_prev);
        mAuthCode = (EditText)findViewById(R.id.edit_auth_code);

        title.setText(R.string.title_authCode);

        btnNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mTracker.send(MapBuilder.createEvent("post auth", "button press", "next", null).build());
                NextClicked();
            }
        });

        btnPrev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mTracker.send(MapBuilder.createEvent("post auth", "button press", "back", null).build());
                finish();
            }
        });
    }

    /**
     * Example: a five-character code is ignored and the screen stays put; six characters or more
     * continue.
     */
    private void NextClicked() {
        //only continue once an auth code of at least six characters is entered
        if (mAuthCode.getText().length() > 5) {

            // Started without a result, so this screen stays in the stack and Back from the amount
            // screen returns here.
            Intent postauthScreen = new Intent(getApplicationContext(),QuickPay_Amount.class);
            postauthScreen.putExtra("command", "cc:postauth");
            postauthScreen.putExtra("authcode", mAuthCode.getText().toString());
            startActivity(postauthScreen);
        }
    }

    @Override
    public void onBackPressed(){
        // The hardware back key is logged as its own event before the default back handling closes
        // the screen.
        mTracker.send(MapBuilder.createEvent("post auth", "button press", "back key", null).build());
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
    }

    private void checkPin(){
        // The application object is fetched on each check instead of being kept in a field.
        AppSettings mApp;
        mApp = ((AppSettings)getApplication());
        String autoLock = mApp.getDBWrapper().getSetting("autoLock");
        long now = new Date().getTime();
        long then = mApp.getLastPause();
        // Gap since the last recorded pause; lastPause is reset to now whatever the outcome.
        long difference = now - then;
        mApp.setLastPause(now);
        if(!autoLock.equals("Never") && mApp.getDBWrapper().getSetting("pin").length() == 4){
            // Example: "1 Hour" with a 4000000 ms gap locks; locking also needs a four-character
            // pin and an autoLock other than "Never".
            if((autoLock.equals("1 Minute") && difference >= 60000) ||
                    (autoLock.equals("5 Minute") && difference >= 300000) ||
                    (autoLock.equals("15 Minute") && difference >= 900000) ||
                    (autoLock.equals("1 Hour") && difference >= 3600000) ||
                    (autoLock.equals("8 Hours") && difference > 28800000)) {
                // Opens the pin screen and finishes this one, so the user returns to the pin flow,
                // not here.
                Intent intentPin = new Intent(getApplicationContext(), Pin_Activity.class);
                startActivity(intentPin);
                this.finish();
            }
        }
    }
}
