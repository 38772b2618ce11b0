/*
 * Collects a customer's signature for a transaction amount passed in the launching intent,
 * optionally adds a tip, and returns the signature as a downscaled grayscale bitmap, plus the tip,
 * through setResult. onCreate locks the screen to a landscape orientation and then calls
 * initializeUi, which reads the amount and the tip settings, wires the clear, accept and tip
 * controls, and shows the total. Tip changes come from the preset tip buttons or from the
 * Signature_Tip screen via onActivityResult, and each one runs updateTotal to recompute mTip and
 * the displayed total. The accept button and its re-enable timer are static, so they are shared by
 * every instance and disableAcceptButton can reach them without an instance. On each resume,
 * checkPin may start Pin_Activity and close this screen.
 */
package com.talvilin.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.talvilin.library.classes.CurrencyAmount;
import com.talvilin.library.classes.DrawableImageView;
import com.talvilin.library.classes.MyCustomDialog;

import java.util.Date;

public class Signature_Activity extends Activity {

    /**
     * Request code for the Signature_Tip screen; onActivityResult reads the tip only when this
     * code comes back.
     */
    private static final int REQUEST_TIP = 0;

    // Longest side of the saved signature image
    private static final int MAX_IMAGE_SIZE = 440;
    /**
     * Views.
     */
    private static Button mAccept;
    private TextView subtotalLabel;
    private TextView tipLabel;
    // ////Business properties
    private CurrencyAmount mAmount;
    // ////tip properties
    private int mTipType;
    /**
     * Read in initializeUi from the "enableOrderTip" or "enableTip" setting; while false,
     * updateTotal skips the tip and returnResults leaves out the "tip" extra.
     */
    private boolean mIsTippable = false;
    /**
     * Whole-number percent text or currency text, depending on mTipType; it comes from settings, a
     * preset button's label, or the Signature_Tip result.
     */
    private String mTipValue;
    // ////Layout stuff
    private DrawableImageView mSignature;
    private Button mChangeTip; // opens the custom tip screen
    /**
     * The computed tip amount, set by updateTotal and returned as the "tip" extra when tipping is
     * enabled.
     */
    private CurrencyAmount mTip;
    private LinearLayout mTip1, mTip2, mTip3, mTip4;
    private AppSettings mApp;
    private Context context;
    private TextView mTipText;
    private TextView mTotalText;
    private TextView subtotalText;
    /**
     * When true, the caller sends the amount as a String extra; otherwise it sends a serialized
     * CurrencyAmount.
     */
    private boolean isMiddleware;
    /**
     * Shared by all instances: when started, it counts 600 ms in 100 ms ticks and then re-enables
     * the static accept button; onTick does nothing.
     */
    static CountDownTimer disableAcceptTimer = new CountDownTimer(600, 100) {

        @Override
        public void onFinish() {
            // mAccept is nulled in onDestroy, so the timer can finish after its activity is gone.
            if (mAccept == null) {
                return;
            }
            mAccept.setBackgroundResource(R.drawable.btn_green_x);
            mAccept.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign);
        context = this;
        mApp = (AppSettings) getApplication();
        // Phones are always forced to landscape; tablets keep whichever landscape side matches how
        // the device is currently held.
        if (getResources().getBoolean(R.bool.isTablet) != true) {// need
            // landscape
            // for not
            // tablet
            log("not tablet");
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else { // is Tablet
            // Locks the orientation once, at creation, so a later rotation cannot flip the signing
            // surface.
            this.setRequestedOrientation(lockOrientation());
        }

        initializeUi();
    }

    // Picks landscape or reverse landscape from the current rotation and display size
    @SuppressWarnings("deprecation")
    private int lockOrientation() {
        // Combines the rotation with whether the display is wider than tall, to tell a device
        // whose natural orientation is landscape from one whose natural orientation is portrait.
        Display display = getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        Point size = new Point();
        size.x = display.getWidth();
        size.y = display.getHeight();
        // Rotated a quarter turn: on a wide display ROTATION_270 gives reverse landscape and
        // ROTATION_90 falls through to landscape; on a tall display ROTATION_90 gives reverse
        // landscape.
        if (rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180) {
            if (size.x > size.y ? rotation != Surface.ROTATION_90 : rotation == Surface.ROTATION_90) {
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }
        }
        else if (size.x > size.y) {
            // Wide display at 0 or 180 degrees: ROTATION_180 is reverse landscape, while
            // ROTATION_0 falls through to plain landscape.
            if (rotation != Surface.ROTATION_0) {
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }
            log("rotation -= 0");
        }
        else if (rotation == Surface.ROTATION_0) {
            // Tall display at ROTATION_0 gives reverse landscape; a tall display at ROTATION_180
            // reaches the final landscape return.
            log("rotation -= 0");
            return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        }
        return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

    private void initializeUi() {
        // Runs first so that mTipType is set before any tip control can open the tip screen; it
        // needs mApp, which onCreate assigns before calling this method.
        getTipType();
        // initiate uis,
        tipLabel = (TextView) findViewById(R.id.label_tip);
        mTipText = (TextView) findViewById(R.id.tip);
        tipLabel.setVisibility(View.GONE);
        mTipText.setVisibility(View.GONE);
        mTip1 = (LinearLayout) findViewById(R.id.tip1_ll);
        mTip1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                log("clicked");
                TextView view = (TextView) findViewById(R.id.tip1);
                String viewText = view.getText().toString();
                // A preset label such as "15%" splits to "15", the whole-number form that
                // updateTotal's percent branch parses.
                mTipValue = viewText.split("%")[0];
                updateTotal(true);
            }
        });
        mTip2 = (LinearLayout) findViewById(R.id.tip2_ll);
        mTip2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                log("clicked");
                TextView view = (TextView) findViewById(R.id.tip2);
                String viewText = view.getText().toString();
                mTipValue = viewText.split("%")[0];
                updateTotal(true);
            }
        });
        mTip3 = (LinearLayout) findViewById(R.id.tip3_ll);
        mTip3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                log("clicked");
                TextView view = (TextView) findViewById(R.id.tip3);
                String viewText = view.getText().toString();
                mTipValue = viewText.split("%")[0];
                updateTotal(true);
            }
        });
        mTip4 = (LinearLayout) findViewById(R.id.tip4_ll);
        mTip4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                log("clicked");

                Intent intent = new Intent(Signature_Activity.this, com.talvilin.library.Signature_Tip.class);
                // The tip screen receives the amount as its title, the current tip value and type;
                // its answer returns through onActivityResult with REQUEST_TIP.
                intent.putExtra("title", mAmount.toString()).putExtra("value", mTipValue).putExtra("type", mTipType);
                startActivityForResult(intent, REQUEST_TIP);
            }

            private void createTipAlert() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Custom Tip");
                LinearLayout ll = new LinearLayout(context);
                ll.setOrientation(LinearLayout.VERTICAL);
                final EditText et_box = new EditText(context);
                et_box.setHint("0.00");
                et_box.setRawInputType(Configuration.KEYBOARD_12KEY);
                ll.addView(et_box);
                RadioGroup rg = new RadioGroup(context);
                rg.setOrientation(RadioGroup.HORIZONTAL);
                RadioButton rb1 = new RadioButton(context);
                rb1.setText("$");
                rb1.setGravity(Gravity.LEFT);
                RadioButton rb2 = new RadioButton(context);
                rb2.setText("%");
                rb2.setGravity(Gravity.RIGHT);
                rg.addView(rb1);
                rg.addView(rb2);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.RIGHT;
                rb2.setLayoutParams(lp);
                ll.addView(rg);
                builder.setView(ll);
                builder.setNegativeButton("Done", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        mTipValue = et_box.getText().toString();
                        dialog.cancel();
                    }
                });
                builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        });
        mTotalText = (TextView) findViewById(R.id.total);
        mSignature = (DrawableImageView) findViewById(R.id.photo);
        mAccept = (Button) findViewById(R.id.but_accept);
        Button clear = (Button) findViewById(R.id.but_clear);

        // get bundle info
        final Bundle extras = getIntent().getExtras();
        // getExtras is used without a null check, so this screen must be started with extras that
        // include the amount.
        isMiddleware = extras.getBoolean("middleware");

        if (isMiddleware) {
            mAmount = new CurrencyAmount(extras.getString("amount"));
        }
        else {
            mAmount = (CurrencyAmount) extras.getSerializable("amount");
        }
        // Order signatures read the order tip settings; every other option, including a missing
        // one, reads the general tip settings.
        if ("order".equals(extras.getString("option"))) {
            mIsTippable = Boolean.parseBoolean(mApp.getDBWrapper().getSetting("enableOrderTip"));
            mTipValue = mApp.getDBWrapper().getSetting("orderTip");
        }
        else {
            mIsTippable = Boolean.parseBoolean(mApp.getDBWrapper().getSetting("enableTip"));
            mTipValue = mApp.getDBWrapper().getSetting("tipRate");
        }
        // All four tip controls start hidden, whatever the tip settings say.
        mTip1.setVisibility(View.GONE);
        mTip2.setVisibility(View.GONE);
        mTip3.setVisibility(View.GONE);
        mTip4.setVisibility(View.GONE);
        // Accept goes straight to returnResults, with no confirmation step.
        mAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnResults();
            }

            private void showConfirmAmountDialog(CurrencyAmount amount) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Process?");
                builder.setMessage("Process transaction for " + amount + "?").setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                returnResults();
                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
                final AlertDialog alert = builder.create();
                alert.show();
            }
        });

        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing grays out and disables accept, so a blank pad cannot be accepted until
                // the timer in disableAcceptTimer turns it back on.
                mAccept.setBackgroundResource(R.drawable.btn_gray_dk_x);
                mAccept.setEnabled(false);
                mSignature.clearView();
            }

        });
        // Initially shows only the amount; a tip appears in the total only after updateTotal runs.
        mTotalText.setText(mAmount.toCurrencyString());
    }

    /**
     * Compares the tip with the "tipwarning" setting, for example "20%". With amount 50.00 and tip
     * 12.00 the ratio is 24, which is at least 20, so the warning dialog opens; otherwise the
     * result is returned at once.
     */
    private void checkTipNotExcessive() {
        String maxTipValue = mApp.getDBWrapper().getSetting("tipwarning");
        // Not tippable, or a warning value of "", "%" or "0%", means no limit applies; in these
        // cases nothing is returned here either.
        if (!mIsTippable || maxTipValue.equals("%") || maxTipValue.equals("0%") || maxTipValue.equals("")) {
            return;
        }

        String res[] = maxTipValue.split("%");
        int tip = Integer.parseInt(res[0]);
        // A null mTip never triggers the warning and goes straight to returning results.
        if ((mTip != null) && (((mTip.toDouble() / mAmount.toDouble()) * 100) >= (double) tip)) {
            warnTipExcessive(res[0]);
        }
        else {
            returnResults();
        }
    }

    /**
     * Yes returns the result with the high tip; No only closes the dialog and leaves the screen
     * open.
     */
    private void warnTipExcessive(String maxTipValue) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Warning");
        builder.setMessage("Tip exceeds " + maxTipValue + "%, continue?").setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        returnResults();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Maps the "tiptype" setting to the type codes of Signature_Tip; any other value leaves
     * mTipType at its previous value, which is 0 (TYPE_PERCENT) on a new instance.
     */
    private void getTipType() {
        String tiptype = mApp.getDBCenter().getSetting("tiptype");
        if (tiptype.equals("%")) {
            mTipType = Signature_Tip.TYPE_PERCENT;
        }
        else if (tiptype.equals("$")) {
            mTipType = Signature_Tip.TYPE_DECIMAL;
        }
        else if (tiptype.equals("Both")) {
            // "Both" gets 499, which matches neither TYPE_PERCENT (0) nor TYPE_DECIMAL (1), so
            // updateTotal takes its percent branch for it.
            mTipType = 499;
        }
    }

    /**
     * Hides the preset tip buttons unless the tip type is percent
     */
    private void fixTipButtons() {
        String tiptype = mApp.getDBCenter().getSetting("tiptype");
        if (tiptype.equals("%")) {
            // percent tips keep all buttons
        }
        else if (tiptype.equals("$")) {
            // mTip4, the control that opens the custom tip screen, keeps its visibility, so
            // currency and "Both" setups can still enter a tip there.
            mTip1.setVisibility(View.GONE);
            mTip2.setVisibility(View.GONE);
            mTip3.setVisibility(View.GONE);
        }
        else if (tiptype.equals("Both")) {
            mTip1.setVisibility(View.GONE);
            mTip2.setVisibility(View.GONE);
            mTip3.setVisibility(View.GONE);
        }
    }

    private void setUpTipping() {
        if (getResources().getBoolean(R.bool.isTablet) != true) {
            mChangeTip = (Button) findViewById(R.id.tip_change);
            mChangeTip.setVisibility(View.GONE);
        }
        else {
            mChangeTip = (Button) findViewById(R.id.tip_change);
            mChangeTip.setVisibility(View.GONE);
        }
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, this.getResources().getDisplayMetrics());// 50
        // dp
        // to
        // pixels
        ViewGroup.LayoutParams mlp = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.FILL_PARENT);
        RelativeLayout.LayoutParams rmlp = new RelativeLayout.LayoutParams(50, ViewGroup.LayoutParams.FILL_PARENT);
        RelativeLayout.LayoutParams rmlp2 = new RelativeLayout.LayoutParams(70, ViewGroup.LayoutParams.FILL_PARENT);
        log("is tablet");
        // Widens each of the four tip controls to 100 dp, converted to pixels for the current
        // screen density.
        mlp = mTip1.getLayoutParams();
        int width2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, this.getResources().getDisplayMetrics());// dp
        // to
        // pixels
        mlp.width = width2;
        mTip1.setLayoutParams(mlp);
        mlp = mTip2.getLayoutParams();
        mlp.width = width2;
        mTip2.setLayoutParams(mlp);
        mlp = mTip3.getLayoutParams();
        mlp.width = width2;
        mTip3.setLayoutParams(mlp);
        mlp = mTip4.getLayoutParams();
        mlp.width = width2;
        mTip4.setLayoutParams(mlp);
        subtotalLabel = (TextView) findViewById(R.id.label_amount);
        tipLabel = (TextView) findViewById(R.id.label_tip);
        subtotalText = (TextView) findViewById(R.id.amount);
        mTipText = (TextView) findViewById(R.id.tip);
        mChangeTip = (Button) findViewById(R.id.tip_change);
        mChangeTip.setVisibility(View.GONE);
        subtotalLabel.setVisibility(View.GONE);
        tipLabel.setVisibility(View.VISIBLE);
        subtotalText.setVisibility(View.GONE);
        mTipText.setVisibility(View.VISIBLE);
        subtotalText.setText(mAmount.toCurrencyString());
        // The change-tip button opens the same tip screen as the fourth tip control, with the same
        // extras and request code.
        mChangeTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Signature_Activity.this, com.talvilin.library.Signature_Tip.class);
                intent.putExtra("title", mAmount.toString()).putExtra("value", mTipValue).putExtra("type", mTipType);
                startActivityForResult(intent, REQUEST_TIP);
            }
        });
        fixTipButtons();
    }

    /**
     * resetType true, from a preset button, always treats mTipValue as a percent; false, from the
     * tip screen, lets TYPE_DECIMAL treat it as a currency amount.
     */
    private void updateTotal(boolean resetType) {
        final Bundle extras = getIntent().getExtras();
        mTipText = (TextView) findViewById(R.id.tip);
        subtotalLabel = (TextView) findViewById(R.id.label_amount);
        tipLabel = (TextView) findViewById(R.id.label_tip);
        // Signature or tip objects carried in the launching intent replace the current ones on
        // every call; a tippable screen then recomputes mTip anyway.
        if (extras.get("signature") != null) {
            mSignature = (DrawableImageView) extras.get("signature");
        }
        if (extras.get("tip") != null) {
            mTip = (CurrencyAmount) extras.get("tip");
        }
        if (mIsTippable) {
            log("istippable");

            if ((mTipType == Signature_Tip.TYPE_DECIMAL) && !resetType) {
                mTip = new CurrencyAmount(mTipValue);
                log("mtip = " + mTip);
            }
            else {
                log("percent");
                // Integer.parseInt needs a whole-number string such as "15"; text such as "15.5"
                // or "" throws NumberFormatException.
                mTip = mAmount.multiply(new CurrencyAmount(Integer.parseInt(mTipValue), 2), 2);
            }

            mTipText.setText(mTip.toCurrencyString());
            mTotalText.setText(mAmount.add(mTip).toCurrencyString());
        }
        else {
            log("Not tippable");
            mTotalText.setText(mAmount.toCurrencyString());
        }
        String subtotalLabelString = "Amount";
        String tipLabelString = "Tip";
        // Pads both labels by the tip text length minus 2. For "$12.50" (6 characters), 4 spaces
        // follow "Amount" and "Tip"; tip text shorter than 3 characters adds none.
        for (int i = 0; i < mTipText.getText().toString().length() - 2; i++) { // 2 because
            // of $ and .
            subtotalLabelString += " ";
            tipLabelString += " ";
        }
        subtotalLabel.setText(subtotalLabelString);
        tipLabel.setText(tipLabelString);
    }

    private void returnResults() {
        // Uses the signature view's current size, so the view must have been laid out before
        // accept is pressed.
        Bitmap savedPic = saveView(mSignature);
        Intent intent = new Intent();

        // The signature travels back as a Bitmap extra; the tip is added only when tipping is
        // enabled, so callers must allow for a missing "tip".
        intent.putExtra("signature", convertToGrayscale(savedPic));
        if (mIsTippable) {
            intent.putExtra("tip", mTip);
        }
        this.setResult(RESULT_OK, intent);
        this.finish();
    }

    private Bitmap saveView(final View view) {
        // Bitmap.createBitmap throws IllegalArgumentException when either size is 0, as it is for
        // a view that has not been measured.
        final int self_width = view.getWidth();
        final int self_height = view.getHeight();

        // A new ARGB_8888 bitmap starts fully transparent, which is why it is painted white before
        // the view is drawn onto it.
        final Bitmap screenshot = Bitmap.createBitmap(self_width, self_height, Bitmap.Config.ARGB_8888);

        final Canvas c = new Canvas(screenshot);
        //Change background color from transparent to white
        c.drawColor(Color.WHITE);
        view.draw(c);

        // calculate new dimensions for scaled image keeping ratio
        int new_width = MAX_IMAGE_SIZE;
        int new_height = MAX_IMAGE_SIZE;
        // Scales the longer side to MAX_IMAGE_SIZE and keeps the aspect ratio: 800x400 becomes
        // 440x220, 300x600 becomes 220x440, and a square becomes 440x440. Integer division rounds
        // down.
        if (self_width > self_height) {
            new_height = (new_height * self_height) / self_width;
        }
        else {
            new_width = (new_width * self_width) / self_height;
        }

        final Bitmap scaled_bitmap = Bitmap.createScaledBitmap(screenshot, new_width, new_height, false);
        return scaled_bitmap;
    }

    /**
     * Draws the image through a color filter with zero saturation, so each pixel keeps its
     * brightness but loses its hue.
     */
    public Bitmap convertToGrayscale(final Bitmap colorbitmap) {

        final int bmHeight = colorbitmap.getHeight(); // get height of image
        // RGB_565 has no alpha channel, so the output is opaque and uses two bytes per pixel
        // instead of four.
        final Bitmap blackWhitebitmap = Bitmap.createBitmap(colorbitmap.getWidth(), bmHeight, Bitmap.Config.RGB_565);// create a
        // bitmap
        // object
        final Canvas cs = new Canvas(blackWhitebitmap); // associate a
        // canvas to the
        // bitmap
        final Paint paint = new Paint();
        final ColorMatrix cm = new ColorMatrix(); // create a color matrix
        // object
        cm.setSaturation((float) 0); // set saturation to 0 for GRAY SCALE.

        final ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm); // create a color
        // filter
        // object
        paint.setColorFilter(f); // set filter to paint object
        cs.drawBitmap(colorbitmap, 0, 0, paint); // draw a black n white
        // bitmap
        return blackWhitebitmap;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only configuration changes whose orientation is not landscape reach the framework
        // handler; landscape changes stop here.
        if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            super.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_TIP:
                if (resultCode == RESULT_OK) {
                    mTipValue = data.getStringExtra("value");
                    // If the tip screen omits "type", the current mTipType is kept.
                    mTipType = data.getIntExtra("type", mTipType);
                    // Passing false lets a currency-type answer be used as an amount instead of a
                    // percent.
                    updateTotal(false);
                }
                break;
        }

    }

    @Override
    public void onBackPressed() {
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
    protected void onDestroy() {
        // Clears the shared button only if it belongs to this instance, so a newer instance's
        // button and timer are left alone when an older one is destroyed.
        if (mAccept != null && mAccept.getContext() == this) {
            disableAcceptTimer.cancel();
            mAccept = null;
        }
        super.onDestroy();
    }

    /**
     * Takes a tip value and type from MyCustomDialog and applies them the same way
     * onActivityResult does.
     */
    private class ReadyListener implements MyCustomDialog.TipReadyListener {
        @Override
        public void ready(String qty, int type) {
            mTipValue = qty;
            mTipType = type;
            updateTotal(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkPin();
    }

    /**
     * Enforces the "autoLock" setting: if more time than the chosen limit has passed since the app
     * last recorded a pause, it opens Pin_Activity and finishes this screen.
     */
    public void checkPin() {
        if (mApp == null)
            mApp = (AppSettings) getApplication();
        final String pinOption = mApp.getDBWrapper().getSetting("autoLock");
        mApp = (AppSettings) getApplication();
        final Date date = new Date();
        final long currentTime = date.getTime();
        // Elapsed milliseconds since the timestamp stored in AppSettings, for example 120000 for
        // two minutes, which exceeds the 60000 limit for "1 Minute".
        long diff = currentTime - mApp.getLastPause();

        // Stamps the current time on every resume, so the next check measures from this one.
        mApp.setLastPause(currentTime);

        // Locking applies only when a PIN of exactly 4 characters is stored; limits are 60000,
        // 300000, 900000 and 3600000 ms, met with >=, and 28800000 ms for "8 Hours", which must be
        // exceeded.
        if (!(pinOption.equals("Never")) && mApp.getDBWrapper().getSetting("pin").length() == 4) {
            if ((pinOption.equals("1 Minute")) && (diff >= 60000)) { // 60 seconds
                startActivity(new Intent(getApplicationContext(), Pin_Activity.class));
                finish();
            }
            else if ((pinOption.equals("5 Minute")) && (diff >= 300000)) { // 5 min
                startActivity(new Intent(getApplicationContext(), Pin_Activity.class));
                finish();
            }
            else if ((pinOption.equals("15 Minute")) && (diff >= 900000)) { // 15 min
                startActivity(new Intent(getApplicationContext(), Pin_Activity.class));
                finish();
            }
            else if ((pinOption.equals("1 Hour")) && (diff >= 3600000)) { // 1 hr
                startActivity(new Intent(getApplicationContext(), Pin_Activity.class));
                finish();
            }
            else if ((pinOption.equals("8 Hours")) && (diff > 28800000)) { // 8 hrs
                // Finishing here means this screen does not return a result to its caller.
                startActivity(new Intent(getApplicationContext(), Pin_Activity.class));
                finish();
            }
        }
    }

    /**
     * mAccept is only set in initializeUi and cleared when its activity is destroyed; while no
     * instance holds it, this does nothing.
     */
    public static void disableAcceptButton() { // disables the accept button
        // until the timer re-enables it
        if (mAccept == null) {
            return;
        }
        // Grays out and disables accept, then restarts the shared timer, whose onFinish turns the
        // button green and enabled again after 600 ms.
        mAccept.setBackgroundResource(R.drawable.btn_gray_dk_x);
        mAccept.setEnabled(false);
        disableAcceptTimer.start();
    }

    /**
     * Discards its message, so the log calls throughout this class have no effect.
     */
    private void log(String message) {
    }
}
