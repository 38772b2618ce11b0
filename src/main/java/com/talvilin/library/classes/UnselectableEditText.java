/*
 * Pins the caret to the end of the text by redirecting any other selection and by handling touches
 * itself.
 */
package com.talvilin.library.classes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

// EditText that keeps the cursor at the end of its text
public class UnselectableEditText extends EditText {

	public UnselectableEditText(Context context) {
		super(context);
	}
	
	public UnselectableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UnselectableEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
    public void onSelectionChanged(int selStart, int selEnd) {
        CharSequence text = getText();
        if (text != null) {
            // setSelection fires onSelectionChanged again with the end positions, which then
            // passes through to super; the return keeps super from seeing the rejected range.
            if (selStart != text.length() || selEnd != text.length()) {
                setSelection(text.length(), text.length());
                return;
            }
        }

        super.onSelectionChanged(selStart, selEnd);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches never reach EditText, so a tap cannot move the caret or start a selection;
        // clearing and retaking focus only focuses the field.
        this.clearFocus();
        return requestFocus();
    }
}
