package com.talvilin.library;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Date picker (used for the customer's birth date) whose Cancel button runs the caller's own
 * listener instead of only closing the dialog.
 */
public class CustomDatePickerDialog extends DatePickerDialog {

	/**
	 * @param callBack told the picked date when the user confirms
	 * @param negativeListener run when the user presses Cancel
	 * @param monthOfYear month from 0 (January), as Calendar gives it
	 */
	public CustomDatePickerDialog(Context context, OnDateSetListener callBack,
			DialogInterface.OnClickListener negativeListener, int year, int monthOfYear, int dayOfMonth) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), negativeListener);
	}
}
