package com.talvilin.library.classes;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Big menu button: a title line and a smaller sub-text line under it. The title comes from
 * android:text in the layout; the sub-text is set in code and is hidden while empty.
 */
public class MainButton extends LinearLayout {

	private TextView mTitle;
	private TextView mSubText;

	public MainButton(Context context) {
		super(context);
		init(context, null);
	}

	public MainButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public MainButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setClickable(true);
		setFocusable(true);

		// A background from the layout wins; otherwise the theme's pressed highlight is used.
		if (getBackground() == null) {
			TypedValue value = new TypedValue();
			if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true)
					&& value.resourceId != 0) {
				setBackgroundResource(value.resourceId);
			}
		}
		if (getPaddingTop() == 0 && getPaddingLeft() == 0) {
			int pad = (int) (12 * getResources().getDisplayMetrics().density);
			setPadding(pad, pad, pad, pad);
		}

		CharSequence title = null;
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.text });
			title = a.getText(0);
			a.recycle();
		}

		mTitle = new TextView(context);
		mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		mTitle.setText(title);
		mTitle.setDuplicateParentStateEnabled(true);
		addView(mTitle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		mSubText = new TextView(context);
		mSubText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		mSubText.setDuplicateParentStateEnabled(true);
		mSubText.setVisibility(View.GONE);
		addView(mSubText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Sets the second, smaller line. Null or empty text hides it.
	 */
	public void setSubText(String text) {
		mSubText.setText(text);
		mSubText.setVisibility((text == null || text.length() == 0) ? View.GONE : View.VISIBLE);
	}
}
