package com.talvilin.library.classes;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * This class will format text numbers into a pretty format. It also has an adjustable
 * number of decimal places.
 */
public class DecimalFormattingTextWatcher implements TextWatcher
{

	/**
	 * Selects the literal added by the pattern: a leading '$' for CURRENCY, a trailing '%' for
	 * PERCENT, nothing for DECIMAL.
	 */
	public enum FormatType
	{
		DECIMAL, CURRENCY, PERCENT
	}

	final int mDecimalPlaces;
	final int mMaxDigits;
	final DecimalFormat mFormatter;

	FormatType mFormatType;
	int mSelectionIndex;
	int mSelectionEnd;
	int mOldLength;
	int mReplacedStart;
	int mOldCount;
	int mNewCount;
	boolean mIsCorrected;

	EditText mEditText;

	/**
	 * Constructs a decimal number formatter that will allow a set number of decimal places.
	 *
	 * @param textView
	 * 		Updated text view.
	 * @param decimalPlaces
	 * 		The number of decimal places that should be allowed for numbers (eg. 2 will allow
	 * 		00.00)
	 * @param maxDigits
	 * 		The maximum number of digits that should be allowed in the number.
	 */
	public DecimalFormattingTextWatcher(EditText textView, int decimalPlaces, int maxDigits)
	{
		if (decimalPlaces < 0)
		{
			throw new IllegalArgumentException("Decimal places cannot be less than zero!");
		}
		if (maxDigits < 1)
		{
			throw new IllegalArgumentException("Maximum digits must be greater than zero!");
		}

		mEditText = textView;
		mDecimalPlaces = decimalPlaces;
		// One extra slot when decimals are used, because the length check in afterTextChanged
		// still counts the '.'. For example, maxDigits 5 with 2 places allows "123.45", which is 6
		// characters.
		mMaxDigits = mDecimalPlaces == 0
				? maxDigits
				: (maxDigits + 1);
		mFormatType = FormatType.DECIMAL;
		StringBuilder stringFormat = new StringBuilder("0");

		if (mDecimalPlaces != 0)
		{
			stringFormat.append(".");

			for (int i = 0; i < mDecimalPlaces; i++)
			{
				stringFormat.append("0");
			}
		}

		// Fixed US symbols keep '.' as the separator on every device locale. The stripping regex
		// and Double.parseDouble both expect '.'.
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
		otherSymbols.setDecimalSeparator('.');
		otherSymbols.setGroupingSeparator(',');

		mFormatter = new DecimalFormat(stringFormat.toString(), otherSymbols);
	}

	/**
	 * Constructs a number formatter which will allow a set number of decimal places.
	 *
	 * @param textView
	 * 		Updated text view.
	 * @param decimalPlaces
	 * 		The number of decimal places that should be allowed for numbers (eg. 2 will allow
	 * 		00.00)
	 * @param maxDigits
	 * 		The maximum number of digits that should be allowed in the number.
	 * @param formatType
	 * 		The format (currency prefix or percent suffix) to be used on the number.
	 */
	public DecimalFormattingTextWatcher(EditText textView, int decimalPlaces, int maxDigits,
	                                    FormatType formatType)
	{
		if (decimalPlaces < 0)
		{
			throw new IllegalArgumentException("Decimal places cannot be less than zero!");
		}

		if (maxDigits < 1)
		{
			throw new IllegalArgumentException("Maximum digits must be greater than zero!");
		}

		mEditText = textView;
		mDecimalPlaces = decimalPlaces;
		mMaxDigits = mDecimalPlaces == 0 ? maxDigits : (maxDigits + 1);
		mFormatType = formatType;
		StringBuilder stringFormat = new StringBuilder("0");

		if (mDecimalPlaces != 0)
		{
			stringFormat.append(".");

			for (int i = 0; i < mDecimalPlaces; i++)
			{
				stringFormat.append("0");
			}
		}

		if (mFormatType == FormatType.CURRENCY)
		{
			stringFormat.insert(0, "'$'");
		}
		else if (mFormatType == FormatType.PERCENT)
		{
			// Quoting keeps '%' a literal suffix. Unquoted, DecimalFormat would multiply the value
			// by 100.
			stringFormat.append("'%'");
		}

		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
		otherSymbols.setDecimalSeparator('.');
		otherSymbols.setGroupingSeparator(',');

		mFormatter = new DecimalFormat(stringFormat.toString(), otherSymbols);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		// Skipped during the watcher's own setText, so the user's edit recorded here is not
		// overwritten by the correction.
		if (!mIsCorrected)
		{
			mOldLength = s.length();
			mReplacedStart = start;
			mOldCount = count;
			mNewCount = after;

			if (mEditText != null)
			{
				mSelectionIndex = mEditText.getSelectionStart();
				mSelectionEnd = mEditText.getSelectionEnd();
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		boolean containsNegative;

		if (!mIsCorrected)
		{
			// Must be set before setText below. The setText re-enters afterTextChanged, which then
			// only takes the else branch and clears the flag.
			mIsCorrected = true;

			// Strip string of any characters that aren't numbers (or negative signs/decimals).
			StringBuilder noNonNumbers = new StringBuilder(
					s.toString().replaceAll("[^\\d-.]", ""));
			int numberLength = noNonNumbers.length();

			// Handle deletion of number by forward deleting (i.e. deleting first numeral after
			// the cursor)
			if (mNewCount == 0 && mOldCount == 1 && mSelectionIndex == mSelectionEnd)
			{
				// If percentage, then remove any percent sign (so that's number doesn't get
				// multiplied by 10 later
				if (mFormatType == FormatType.PERCENT)
				{
					// The '%' suffix was the character removed, so the last digit is dropped
					// instead. Otherwise reformatting would restore the same text and the delete
					// would do nothing.
					if (mReplacedStart == (mOldLength - 1))
					{
						noNonNumbers.deleteCharAt(noNonNumbers.length() - 1);
						numberLength--;
					}
				}

				// If the string has no decimal places it's an integer so just strip a character.
				if (mDecimalPlaces != 0)
				{
					// Position of the '.' in the old text. For example, "12.34" gives 5 - 2 - 1 =
					// 2.
					int decimalIndex = (mOldLength - mDecimalPlaces - 1);

					// One further back to allow for the '%' suffix.
					if (mFormatType == FormatType.PERCENT)
					{
						decimalIndex--;
					}

					// If deleting decimal, then delete entire previous number but leave decimal.
					if (mReplacedStart == decimalIndex)
					{
						switch (mFormatType)
						{
							case PERCENT:
							case DECIMAL:
								// The stripped string has already lost the '.', so index
								// decimalIndex - 1 is the digit before it. For example, "12.34"
								// becomes "1234", deleting '2' gives "134", shown as "1.34".
								noNonNumbers.deleteCharAt(decimalIndex - 1);
								break;

							case CURRENCY:
								// One further back to allow for the '$' prefix. For example,
								// "$12.34" has decimalIndex 3; "1234" loses index 1, leaving
								// "134".
								noNonNumbers.deleteCharAt(decimalIndex - 2);
								break;
						}

						numberLength--;
					}
				}
			}

			// Record if number is negative.
			containsNegative = numberLength > 0 && noNonNumbers.charAt(0) == '-';

			// If number is negative, strip the negative sign, we'll add it back later.
			if (containsNegative)
			{
				noNonNumbers.deleteCharAt(0);
				numberLength--;
			}

			// Ensure that the value is not greater than highest digit. Strip characters from
			// beginning
			// if too long.
			if (numberLength > mMaxDigits)
			{
				noNonNumbers.delete(0, numberLength - mMaxDigits);
			}

			int noDecimalLength = noNonNumbers.length();

			// Handle case for when decimals are present. 
			// Remove decimal and make sure there are enough decimal places.
			int decimalIndex = noNonNumbers.indexOf(".");

			while (decimalIndex != -1)
			{
				noNonNumbers.deleteCharAt(decimalIndex);
				noDecimalLength--;
				decimalIndex = noNonNumbers.indexOf(".");
			}

			if (mDecimalPlaces != 0)
			{
				// Add leading zeros so that they match the number of decimal places.
				for (int i = 0; i < (mDecimalPlaces - noDecimalLength); i++)
				{
					noNonNumbers.insert(0, "0");
				}

				// Insert actual decimal place in right spot.
				noNonNumbers.insert(noNonNumbers.length() - mDecimalPlaces, ".");
			}
			else
			{
				// If the number is empty and there are no decimal places, just add zero.
				if (noDecimalLength == 0)
				{
					// Keeps Double.parseDouble from receiving an empty string.
					noNonNumbers.append("0");
				}
			}

			// Add a negative sign back if there is one.
			if (containsNegative && !noNonNumbers.toString().equals("0"))
			{
				noNonNumbers.insert(0, "-");
			}

			// Push modifications to TextView
			if (mEditText != null)
			{
				// Format the number.
				String text = mFormatter.format(
						Double.parseDouble(noNonNumbers.toString()));
				log("TEXT IS NOW = " + text);
				mEditText.setText(text);

				// Attempt to set selection on previously updated number.
				int reverseOldSelectionIndex = mOldLength - mSelectionEnd;

				log("NUMBER IS == " + (mEditText.getText().length() - reverseOldSelectionIndex));
				log("OLD LENGTH IS == " + mOldLength);
				log("LENGTH IS == " + mEditText.getText().length());
				log("Selection End = " + mSelectionEnd);
				log("NEW LENGTH IS == " + noDecimalLength);
				log("reverseOldSelectionIndex IS == " + reverseOldSelectionIndex);

				try
				{
					mEditText.setSelection(
							mEditText.getText().length() - reverseOldSelectionIndex);
				}
				catch (IndexOutOfBoundsException iool)
				{
				}
			}
		}
		else
		{
			// Re-arms processing for the next user edit.
			mIsCorrected = false;
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	/**
	 * Set the textview associated with formatting.
	 *
	 * @param newTextView
	 * 		The text view.
	 */
	public void setTextView(EditText newTextView)
	{
		mEditText = newTextView;
	}

	private void log(String tag)
	{
	}
}
