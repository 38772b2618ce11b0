/*
 * An EditText that tells the framework it is not a text editor, because onCheckIsTextEditor
 * returns false. onDraw makes the view focusable each time it is drawn, and onFocusChanged only
 * passes through to the superclass.
 */
package com.talvilin.library.classes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

public class AmountEditText extends EditText
{

    public AmountEditText(Context context)
    {
        super(context);
    }

    public AmountEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public AmountEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        // Runs on every draw, so if focusability is turned off elsewhere it comes back on at the
        // next redraw.
        this.setFocusable(true);
        super.onDraw(canvas);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocussedRect)
    {
        super.onFocusChanged(focused, direction, previouslyFocussedRect);
    }

    @Override
    public boolean onCheckIsTextEditor()
    {
        return false;
    }
}
