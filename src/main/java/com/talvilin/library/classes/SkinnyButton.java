package com.talvilin.library.classes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button with no minimum height and little vertical padding, for stacks of menu buttons.
 */
public class SkinnyButton extends Button {

	public SkinnyButton(Context context) {
		super(context);
		init();
	}

	public SkinnyButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SkinnyButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		int pad = (int) (6 * getResources().getDisplayMetrics().density);
		setMinHeight(0);
		setMinimumHeight(0);
		setPadding(getPaddingLeft(), pad, getPaddingRight(), pad);
	}
}
