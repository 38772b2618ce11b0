/*
 * Lets the user enter a custom tip either as a whole percent or as a currency amount, and returns
 * it to Signature_Activity. The "tiptype" setting decides in fixRadioGroup whether the user can
 * choose between the two or only one type is allowed, and setTipType swaps the text watcher that
 * formats the input. Done returns the entered text, reduced to digits and dots, together with the
 * type code, through setResult.
 */
package com.talvilin.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.talvilin.library.classes.DecimalFormattingTextWatcher;

public class Signature_Tip extends Activity implements RadioGroup.OnCheckedChangeListener {
    private EditText mTip;
    public static final int TYPE_PERCENT = 0;
    public static final int TYPE_DECIMAL = 1;

    private DecimalFormattingTextWatcher mDecimalTextWatcher;
    private DecimalFormattingTextWatcher mPercentTextWatcher;
    private RadioGroup mRadioGroup;

    private static final int MAX_DIGITS = 9;
    private static final String TAG = "Signature_Tip";
    private int mInputType;

    private AppSettings mApp;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.order_discount);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_address);
        mApp = (AppSettings) getApplication();
        TextView mTitle = (TextView) findViewById(R.id.mytitle);
        mRadioGroup = (RadioGroup) findViewById(R.id.discount_type_group);
        Button mDoneButton = (Button) findViewById(R.id.mybutton);
        mTip = (EditText) findViewById(R.id.order_discount_input);
        if (savedInstanceState != null) {
            if (savedInstanceState.getString("TIP") != null) {
                mTip.setText(savedInstanceState.getString("TIP"));
            }
        }
        InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        mgr.showSoftInput(mTip, InputMethodManager.SHOW_IMPLICIT);
        mTitle.setText(R.string.title_tip);
        mDoneButton.setText(R.string.button_done);
        // Both watchers are built before fixRadioGroup runs, because setTipType attaches one of
        // them; percent allows 0 decimal places and currency allows 2, both capped at MAX_DIGITS.
        mPercentTextWatcher = new DecimalFormattingTextWatcher(mTip, 0, MAX_DIGITS, DecimalFormattingTextWatcher.FormatType.PERCENT);
        mDecimalTextWatcher = new DecimalFormattingTextWatcher(mTip, 2, MAX_DIGITS, DecimalFormattingTextWatcher.FormatType.CURRENCY);
        mDoneButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                returnResult();
            }
        });
        // Registered before fixRadioGroup, so changes made there go through setTipType.
        mRadioGroup.setOnCheckedChangeListener(this);
        fixRadioGroup(mRadioGroup);

        Intent intent = this.getIntent();
        Bundle extras = intent.getExtras();
        // The caller passes the amount as "title"; it is appended to the screen title when
        // present.
        String amount = extras.getString("title");
        if (amount != null) {
            mTitle.setText(mTitle.getText() + " - $" + amount);
        }
    }

    /**
     * "%" and "$" hide the other option and the whole group and force the matching type; any other
     * value, as for "Both", starts in percent mode with the group still shown.
     */
    private void fixRadioGroup(final RadioGroup mRadioGroup2) {
        String tiptype = mApp.getDBCenter().getSetting("tiptype");
        if (tiptype.equals("%")) {
            findViewById(R.id.discount_type_decimal).setVisibility(View.GONE);
            findViewById(R.id.discount_type_percent).setSelected(true);
            onCheckedChanged(mRadioGroup2, R.id.discount_type_percent);
            mRadioGroup2.setVisibility(View.GONE);
        }
        else if (tiptype.equals("$")) {
            findViewById(R.id.discount_type_percent).setVisibility(View.GONE);
            findViewById(R.id.discount_type_decimal).setSelected(true);
            onCheckedChanged(mRadioGroup2, R.id.discount_type_decimal);
            mRadioGroup2.setVisibility(View.GONE);
        }
        else {// Both
            mInputType = TYPE_PERCENT;
            mTip.removeTextChangedListener(mDecimalTextWatcher);
            mTip.removeTextChangedListener(mPercentTextWatcher);
            mTip.setText(R.string.text_zeroPercent);
            mTip.setSelection((mTip.getText().length() - 1));
            mTip.addTextChangedListener(mPercentTextWatcher);
        }
        mRadioGroup2.invalidate();
    }

    @Override
    public void onCheckedChanged(final RadioGroup group, final int checkedId) {
        setTipType(checkedId);
    }

    private void setTipType(final int fieldID) {
        // Both watchers are removed before setText so neither one reformats the new initial text,
        // and removing both first keeps one from being added twice.
        if (fieldID == R.id.discount_type_percent) {
            mInputType = TYPE_PERCENT;
            mTip.removeTextChangedListener(mDecimalTextWatcher);
            mTip.removeTextChangedListener(mPercentTextWatcher);
            mTip.setText(R.string.text_zeroPercent);
            // Puts the cursor just before the last character of the initial percent text, while
            // the currency case at 741 puts it at the end.
            mTip.setSelection((mTip.getText().length() - 1));
            mTip.addTextChangedListener(mPercentTextWatcher);
        }
        else if (fieldID == R.id.discount_type_decimal) {
            mInputType = TYPE_DECIMAL;
            mTip.removeTextChangedListener(mPercentTextWatcher);
            mTip.removeTextChangedListener(mDecimalTextWatcher);
            mTip.setText(R.string.money_displayInitial);
            mTip.setSelection((mTip.getText().length()));
            mTip.addTextChangedListener(mDecimalTextWatcher);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the stripped value under "TIP"; onCreate puts it back into the field.
        outState.putString("TIP", getValue());
    }

    private void returnResult() {
        Intent intent = new Intent();
        // mInputType uses the TYPE_PERCENT and TYPE_DECIMAL codes that Signature_Activity compares
        // against.
        intent.putExtra("value", getValue()).putExtra("type", mInputType);
        setResult(RESULT_OK, intent);
        finish();
    }

    private String getValue() {
        // Keeps only digits and dots: "15%" becomes "15" and "$1,234.50" becomes "1234.50".
        return mTip.getText().toString().replaceAll("[^\\d.]", "");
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

    private void log(String message) {
    }
}
