/*
 * Collects an order discount from the user, either as a percentage or as a currency amount, and
 * hands it back to the calling activity as a result. A radio group picks the mode, and
 * setDiscountType swaps which of two formatting watchers is attached to the single input field and
 * resets its text. The done button and the keyboard's next or done action both go through
 * returnResult, which strips the formatted text down to digits and dots and returns it with the
 * mode code. Analytics events are sent for button presses and mode changes.
 */
package com.talvilin.library;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.talvilin.library.classes.DecimalFormattingTextWatcher;

public class Order_Discount extends Activity implements RadioGroup.OnCheckedChangeListener {

	/**
	 * Passed to both formatting watchers as their digit limit.
	 */
	private static final int MAX_DIGITS = 9;

	/**
	 * Sent back in the "type" extra so the caller can tell how to read the "discount" string.
	 */
	public static final int TYPE_PERCENT = 0;
	public static final int TYPE_DECIMAL = 1;

	private RadioGroup mRadioGroup;
	private EditText mDiscount;
	private DecimalFormattingTextWatcher mDecimalTextWatcher;
	private DecimalFormattingTextWatcher mPercentTextWatcher;
	/**
	 * Set by setDiscountType, and stays 0 (TYPE_PERCENT) if neither mode button is ever selected.
	 */
	private int mInputType;

	private Tracker mTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.order_discount);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_address);

		// Get an Analytics tracker
		try {
			// If getInstance throws IllegalStateException, activityStart is called on the tracker
			// first and the lookup is retried.
			mTracker = EasyTracker.getInstance(this);
		} catch(IllegalStateException e) {
			EasyTracker.getInstance(this).activityStart(this);
			mTracker = EasyTracker.getInstance(this);
		}
		if(!getResources().getBoolean(R.bool.isTablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			// Tablets are not held in portrait, but the screen is pinned to whatever orientation
			// is current when the activity is created.
			setRequestedOrientation(lockOrientation());
		}
		TextView title = (TextView)findViewById(R.id.mytitle);
		mRadioGroup = (RadioGroup)findViewById(R.id.discount_type_group);
		Button done = (Button)findViewById(R.id.mybutton);
		mDiscount = (EditText)findViewById(R.id.order_discount_input);
		title.setText(R.string.title_discount);
		done.setText(R.string.button_done);

		// Create the percent and currency formatting watchers
		mPercentTextWatcher = new DecimalFormattingTextWatcher(mDiscount, 
				0, MAX_DIGITS, DecimalFormattingTextWatcher.FormatType.PERCENT);
		// The percent watcher is built with 0 where the currency one gets 2, and both share
		// MAX_DIGITS and the same EditText, so setDiscountType keeps only one of them attached at
		// a time.
		mDecimalTextWatcher = new DecimalFormattingTextWatcher(mDiscount, 
				2, MAX_DIGITS, DecimalFormattingTextWatcher.FormatType.CURRENCY);

		done.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicked done
				mTracker.send(MapBuilder.createEvent("order discount", "button press", "done", null).build());
				returnResult();
			}
		});

		mRadioGroup.setOnCheckedChangeListener(this);

		// Next and done both finish with the current value and consume the action; any other
		// action returns false so the default handling still runs.
		mDiscount.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch (actionId) {
				case EditorInfo.IME_ACTION_NEXT:
				case EditorInfo.IME_ACTION_DONE:
					returnResult();
					break;
				default:
					return false;
				}
				return true;
			}
		});

		// Applies the mode checked in the layout; if no button is checked the id is -1, neither
		// branch matches, and no watcher is attached.
		setDiscountType(mRadioGroup.getCheckedRadioButtonId());
	}

	/**
	 * Maps the current rotation plus the screen's aspect to a fixed orientation constant, with
	 * width greater than height meaning landscape at that rotation. For example, at ROTATION_90 a
	 * 1280x800 display gives SCREEN_ORIENTATION_LANDSCAPE, while 800x1280 gives
	 * SCREEN_ORIENTATION_REVERSE_PORTRAIT. ROTATION_0 falls into the default case.
	 */
	private int lockOrientation() {
        Display display = getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        int height;
        int width;
        height = display.getHeight();
        width = display.getWidth();
        switch (rotation) {
        case Surface.ROTATION_90:
            if (width > height)
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        case Surface.ROTATION_180:
            if (width > height)
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        case Surface.ROTATION_270:
            if (width > height)
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        default:
            if (width > height)
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
    }

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		setDiscountType(checkedId);
	}

	/**
	 * Also runs from onCreate, so an analytics event is sent for the initial mode too.
	 */
	private void setDiscountType(int checkedId) {
		if (checkedId == R.id.discount_type_percent) {
			mTracker.send(MapBuilder.createEvent("order discount", "button press", "percent", null).build());
			mInputType = TYPE_PERCENT;
			// The other watcher is removed before setText and the new one is added after it, so
			// the reset text is written without either watcher reacting to it.
			mDiscount.removeTextChangedListener(mDecimalTextWatcher);
			mDiscount.setText(R.string.text_zeroPercent);
			// Puts the cursor one character before the end of the reset percent text, whereas the
			// currency branch puts it at the very end.
			mDiscount.setSelection(mDiscount.getText().length()-1);
			mDiscount.addTextChangedListener(mPercentTextWatcher);
		} else if (checkedId == R.id.discount_type_decimal) {
			mTracker.send(MapBuilder.createEvent("order discount", "button press", "decimal", null).build());
			mInputType = TYPE_DECIMAL;
			mDiscount.removeTextChangedListener(mPercentTextWatcher);
			mDiscount.setText(R.string.money_displayInitial);
			mDiscount.setSelection(mDiscount.getText().length());
			mDiscount.addTextChangedListener(mDecimalTextWatcher);
		}
	}

	private void returnResult() {
		Intent result = new Intent();
		// "discount" carries the stripped string from getDiscount and "type" carries TYPE_PERCENT
		// or TYPE_DECIMAL.
		result.putExtra("discount", getDiscount()).putExtra("type", mInputType);
		setResult(RESULT_OK, result);
		finish();
	}

	private String getDiscount() {
		// Keeps only digits and dots, so "$1,234.50" becomes "1234.50" and "15%" becomes "15"; a
		// field holding only symbols yields an empty string.
		return mDiscount.getText().toString().replaceAll("[^\\d.]", "");
	}

	@Override
	public void onBackPressed() {
		mTracker.send(MapBuilder.createEvent("order discount", "button press", "back key", null).build());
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

}
