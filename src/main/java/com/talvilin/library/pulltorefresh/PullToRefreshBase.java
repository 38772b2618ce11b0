package com.talvilin.library.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * A container around one scrollable view (the "refreshable view") that starts a refresh when the
 * user pulls it down while it is scrolled to the top. Subclasses create the refreshable view, say
 * when it is at the top, and show the pull state (usually in a header).
 *
 * States: RESET (idle), PULLING (pulled less than the threshold), RELEASE_TO_REFRESH (letting go
 * now refreshes) and REFRESHING (until onRefreshComplete).
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/** Told when the user asks for a refresh. */
	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	protected static final int RESET = 0;
	protected static final int PULLING = 1;
	protected static final int RELEASE_TO_REFRESH = 2;
	protected static final int REFRESHING = 3;

	/** The finger moves this far for each pixel of pull shown. */
	private static final float FRICTION = 2.0f;
	/** Pull (in dp, after friction) needed before letting go refreshes. */
	private static final int THRESHOLD_DP = 60;

	private T mRefreshableView;
	private OnRefreshListener<T> mOnRefreshListener;
	private int mState = RESET;

	private final int mTouchSlop;
	private final int mThreshold;
	private float mDownX, mDownY;
	private boolean mIsBeingDragged;

	public PullToRefreshBase(Context context) {
		super(context);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mThreshold = (int) (THRESHOLD_DP * getResources().getDisplayMetrics().density);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mThreshold = (int) (THRESHOLD_DP * getResources().getDisplayMetrics().density);
	}

	/** Called once by the subclass constructor; the view fills this container. */
	protected void setRefreshableView(T view) {
		mRefreshableView = view;
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** True when the refreshable view is scrolled to its top, so a pull may start. */
	protected abstract boolean isReadyForPull();

	/** Shows the pull state. distance is the pull in pixels (0 unless PULLING/RELEASE_TO_REFRESH). */
	protected abstract void onStateChanged(int state, int distance);

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public final boolean isRefreshing() {
		return mState == REFRESHING;
	}

	/**
	 * Shows the refreshing state without telling the listener, for a refresh the caller has
	 * started itself. onRefreshComplete ends it.
	 */
	public void setRefreshing() {
		setState(REFRESHING, 0);
	}

	/** Ends the refreshing state. */
	public void onRefreshComplete() {
		setState(RESET, 0);
	}

	/**
	 * Starts a refresh as the user asked for it: shows the refreshing state and tells the listener.
	 * Does nothing while a refresh is already showing.
	 */
	protected void startRefresh() {
		if (mState == REFRESHING) {
			return;
		}
		setState(REFRESHING, 0);
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(this);
		}
	}

	private void setState(int state, int distance) {
		mState = state;
		onStateChanged(state, distance);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (mState == REFRESHING || !isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDownY = event.getY();
			mIsBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = event.getY() - mDownY;
			float dx = Math.abs(event.getX() - mDownX);
			if (dy > mTouchSlop && dy > dx && isReadyForPull()) {
				mIsBeingDragged = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			break;
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mState == REFRESHING || !isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Reached only when no child took the touch; keep the gesture if a pull may follow.
			mDownX = event.getX();
			mDownY = event.getY();
			return isReadyForPull();
		case MotionEvent.ACTION_MOVE:
			int distance = (int) Math.max(0, (event.getY() - mDownY) / FRICTION);
			if (!mIsBeingDragged && distance * FRICTION > mTouchSlop) {
				mIsBeingDragged = true;
			}
			if (mIsBeingDragged) {
				setState(distance >= mThreshold ? RELEASE_TO_REFRESH : PULLING, distance);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean refresh = mIsBeingDragged && mState == RELEASE_TO_REFRESH
					&& event.getAction() == MotionEvent.ACTION_UP;
			mIsBeingDragged = false;
			if (refresh) {
				startRefresh();
			} else {
				setState(RESET, 0);
			}
			return true;
		}
		return false;
	}
}
