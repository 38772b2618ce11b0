package com.talvilin.devices.woosim;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.talvilin.library.R;

import java.util.Calendar;

/**
 * A simple dialog containing a {@link android.widget.DatePicker}.
 */
public class MyDatePickerDialog extends AlertDialog implements DialogInterface.OnClickListener,
        DatePicker.OnDateChangedListener {

    /**
     * These keys are not referenced by the code in this class.
     */
    private static final String YEAR = "year";
    private static final String MONTH = "month";
    private static final String DAY = "day";

    private final DatePicker mDatePicker;
    private Handler dateHandler;
    private Context mContext;
    private int year;
    private int month;
    private int day;
    private final Calendar mCalendar;
    private String message;
    private boolean mTitleNeedsUpdate = true;
    private TextView tv_message;
    /**
     * @param context                  The context the dialog is to run in.
     * @param theme                    The theme of the dialog.
     * @param dateHandler              How the parent is notified that the date is set.
     * @param year                     The initial year of the dialog.
     * @param monthOfYear              The initial month of the dialog.
     * @param dayOfMonth               The initial day of the dialog.
     */
    public MyDatePickerDialog(Context context, int theme, Handler dateHandler, int year, int monthOfYear, int dayOfMonth) {
        // The shorter constructor passes theme 0. getContext() below then returns the dialog's
        // themed context, so the layout and button labels are inflated with the dialog theme.
        super(context, theme);
        this.year = year;
        this.month = monthOfYear;
        this.day = dayOfMonth;
        this.dateHandler = dateHandler;
        mCalendar = Calendar.getInstance();
        final Context themeContext = getContext();
        mContext = context;
        
         final LayoutInflater inflater = LayoutInflater.from(themeContext);
        final View view = inflater.inflate(R.layout.custom_date_picker_dialog, null);
        setView(view);
        setButton(BUTTON_POSITIVE, themeContext.getString(R.string.button_okay), this);
        setButton(BUTTON_NEGATIVE, themeContext.getString(R.string.button_cancel), this);

        mDatePicker = (DatePicker) view.findViewById(R.id.datePicker);
        tv_message = (TextView) view.findViewById(R.id.tv_message);
        // Months are zero-based, as in Calendar. Registering this as listener makes onDateChanged
        // run on every user change.
        mDatePicker.init(year, monthOfYear, dayOfMonth, this);
    }

    public void setMessage(String message) {
		this.message = message;
		tv_message.setText(message);
	}
    /**
     * @param context      The context the dialog is to run in.
     * @param dateHandler  How the parent is notified that the date is set.
     * @param year         The initial year of the dialog.
     * @param monthOfYear  The initial month of the dialog.
     * @param dayOfMonth   The initial day of the dialog.
     */
    public MyDatePickerDialog(Context context, Handler dateHandler, int year, int monthOfYear, int dayOfMonth) {
        this(context, 0, dateHandler, year, monthOfYear, dayOfMonth);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        // Re-applies the changed date with this dialog still as listener before the title is
        // refreshed.
        mDatePicker.init(year, month, day, this);
        updateTitle(year, month, day);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case BUTTON_NEGATIVE:
                cancel();
                break;
            case BUTTON_POSITIVE:
            	 // With a null handler the OK button only dismisses the dialog and nothing is
            	 // reported.
            	 if(dateHandler != null){
            		 // Clearing focus makes the picker commit a value still being typed before the
            		 // getters read it.
            		 mDatePicker.clearFocus();
     	            // The "birth" keys carry the picked date and the "this" keys carry the
     	            // constructor values. Receivers read these exact key names.
     	            Bundle bundle=new Bundle();
     	            bundle.putInt("birthYear", mDatePicker.getYear());
     	            bundle.putInt("birthMonth",mDatePicker. getMonth());
     	            bundle.putInt("birthDay",mDatePicker.getDayOfMonth());
     	            bundle.putInt("thisYear",year);
     	            bundle.putInt("thisMonth",month);
     	            bundle.putInt("thisDay",day);
     	            // obtainMessage takes a pooled Message bound to this handler, so it is
     	            // delivered on the handler's thread.
     	            Message msg = dateHandler.obtainMessage();
     	            msg.setData(bundle);
     	            dateHandler.sendMessage(msg);
            	 }
                break;
        }
    }

    public DatePicker getDatePicker() {
        return mDatePicker;
    }

    public void updateDate(int year, int month, int dayOfMonth) {
        mDatePicker.updateDate(year, month, dayOfMonth);
    }

    /**
     * While the calendar view is hidden, the title is the formatted date. Otherwise the fixed
     * title is set once, and the flag stops repeated setTitle calls until a date title is shown
     * again.
     */
    private void updateTitle(int year, int month, int day) {
        if (!this.mDatePicker.getCalendarViewShown()) {
            // Only the date fields change; the time of day from when the dialog was created is
            // kept.
            mCalendar.set(Calendar.YEAR, year);
            mCalendar.set(Calendar.MONTH, month);
            mCalendar.set(Calendar.DAY_OF_MONTH, day);
            String title = DateUtils.formatDateTime(this.mContext, mCalendar.getTimeInMillis(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY
                            | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH);
            setTitle(title);
            mTitleNeedsUpdate = true;
        } else {
            if (mTitleNeedsUpdate) {
                mTitleNeedsUpdate = false;
                setTitle(R.string.custom_date_picker_dialog_title);
            }
        }
    }
}
