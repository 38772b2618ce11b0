/*
 * Records finger strokes as a list of Path objects and redraws all of them on every draw pass.
 * Each ACTION_DOWN in onTouchEvent starts a new Path and keeps it in the path field, which later
 * move and up events extend, while onDraw strokes every stored path with the one shared Paint.
 * clearView swaps in an empty list and forces a redraw, so the next onDraw paints nothing.
 */
package com.talvilin.library.classes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.talvilin.library.Signature_Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * DrawableImageView Used in conjunction with the Signature_Activity to allow for a signature to
 * be drawn.
 */
public class DrawableImageView extends View
{
	private List<Path> _graphics = new ArrayList<Path>();
	private Paint mPaint;
	Path path;

	public DrawableImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		mPaint = new Paint();
		mPaint.setDither(true);
		mPaint.setColor(Color.BLACK);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(3);

		setFocusable(true);

	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		for (Path path : _graphics)
		{
			canvas.drawPath(path, mPaint);
		}
		canvas.save();

	}

	/**
	 * Clears the surface that the signature is drawn upon
	 */
	public void clearView()
	{
		_graphics = new ArrayList<Path>();
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			path = new Path();
			_graphics.add(path);
			path.moveTo(event.getX(), event.getY());
			// The zero-length segment makes a tap without movement still draw a round-capped dot.
			path.lineTo(event.getX(), event.getY());
		}
		else if (event.getAction() == MotionEvent.ACTION_MOVE)
		{
			path.lineTo(event.getX(), event.getY());
		}
		else if (event.getAction() == MotionEvent.ACTION_UP)
		{
			path.lineTo(event.getX(), event.getY());
		}
		// Called on every touch event, whatever the action.
		Signature_Activity.disableAcceptButton();
		invalidate();
		return true;
	}
}
