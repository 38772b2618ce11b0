package com.talvilin.library.classes;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvilin.library.R;
import com.talvilin.library.pulltorefresh.PullToRefreshBase;

/**
 * A ListView that refreshes when pulled down from its top, or when its header is tapped.
 *
 * The inner ListView has the id android.R.id.list, so a ListActivity can use it, and it always
 * holds exactly one header row (the refresh status), so list positions are one more than the
 * adapter positions.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	private LinearLayout mHeader;
	private TextView mHeaderText;
	private ProgressBar mHeaderProgress;
	private int mHeaderPadding;

	private View mEmptyView;
	private ListAdapter mAdapter;

	private final DataSetObserver mEmptyObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			updateEmptyView();
		}

		@Override
		public void onInvalidated() {
			updateEmptyView();
		}
	};

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		ListView list = new ListView(context);
		list.setId(android.R.id.list);

		mHeaderPadding = (int) (10 * getResources().getDisplayMetrics().density);
		mHeader = new LinearLayout(context);
		mHeader.setOrientation(LinearLayout.HORIZONTAL);
		mHeader.setGravity(Gravity.CENTER);
		mHeader.setPadding(mHeaderPadding, mHeaderPadding, mHeaderPadding, mHeaderPadding);

		mHeaderProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mHeaderProgress.setVisibility(View.GONE);
		mHeader.addView(mHeaderProgress);

		mHeaderText = new TextView(context);
		mHeaderText.setPadding(mHeaderPadding, 0, 0, 0);
		mHeader.addView(mHeaderText);

		// A tap on the header refreshes too.
		mHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startRefresh();
			}
		});
		list.addHeaderView(mHeader, null, false);

		setRefreshableView(list);
		onStateChanged(RESET, 0);
	}

	@Override
	protected boolean isReadyForPull() {
		ListView list = getRefreshableView();
		if (list.getChildCount() == 0) {
			return true;
		}
		return list.getFirstVisiblePosition() == 0
				&& list.getChildAt(0).getTop() >= list.getPaddingTop();
	}

	@Override
	protected void onStateChanged(int state, int distance) {
		switch (state) {
		case PULLING:
			mHeaderText.setText(R.string.text_ptrPull);
			break;
		case RELEASE_TO_REFRESH:
			mHeaderText.setText(R.string.text_ptrRelease);
			break;
		case REFRESHING:
			mHeaderText.setText(R.string.text_ptrRefreshing);
			break;
		default:
			mHeaderText.setText(R.string.text_ptrIdle);
			break;
		}
		mHeaderProgress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		// The header grows with the pull.
		mHeader.setPadding(mHeaderPadding, mHeaderPadding + distance, mHeaderPadding, mHeaderPadding);
	}

	/** Replaces the header text, e.g. with the progress of the running refresh. */
	public void setCurrentHeaderText(String text) {
		mHeaderText.setText(text);
	}

	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mEmptyObserver);
		}
		mAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(mEmptyObserver);
		}
		getRefreshableView().setAdapter(adapter);
		updateEmptyView();
	}

	/**
	 * The view is shown while the list has no rows (or no adapter yet). The list itself stays
	 * visible, so its header can still be pulled or tapped to refresh.
	 */
	public void setEmptyView(View emptyView) {
		mEmptyView = emptyView;
		updateEmptyView();
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}

	private void updateEmptyView() {
		if (mEmptyView != null) {
			boolean empty = (mAdapter == null) || mAdapter.isEmpty();
			mEmptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
		}
	}
}
