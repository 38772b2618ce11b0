/*
 * Stand-in for com.commonsware.cwac.merge.MergeAdapter (CommonsWare's CWAC "merge" library, which
 * no package registry serves). A small working replacement with the members the app calls: it
 * shows a list of adapters and single views one after another as one ListAdapter. Pieces can be
 * hidden with setActive. getItemId gives the id from the piece's own adapter, so for an
 * ArrayAdapter it is the row's index inside that adapter.
 * Add every piece before the adapter is given to a ListView (the view-type count is read then).
 */
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MergeAdapter extends BaseAdapter {

	/** One adapter or view, in order, and whether it is shown. */
	private static class Piece {
		final ListAdapter adapter;
		boolean active = true;

		Piece(ListAdapter adapter) {
			this.adapter = adapter;
		}
	}

	/** A single fixed view shown as one row; it is never recycled. */
	private static class ViewAdapter extends BaseAdapter {
		final View view;
		final boolean enabled;

		ViewAdapter(View view, boolean enabled) {
			this.view = view;
			this.enabled = enabled;
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return view;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return enabled;
		}

		@Override
		public boolean isEnabled(int position) {
			return enabled;
		}

		@Override
		public int getItemViewType(int position) {
			return IGNORE_ITEM_VIEW_TYPE;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return view;
		}
	}

	private final List<Piece> pieces = new ArrayList<Piece>();

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	public MergeAdapter() {
	}

	/** Adds an adapter after the pieces already added. */
	public void addAdapter(ListAdapter adapter) {
		pieces.add(new Piece(adapter));
		adapter.registerDataSetObserver(observer);
		notifyDataSetChanged();
	}

	/** Adds a single view as one row that cannot be selected. */
	public void addView(View view) {
		addView(view, false);
	}

	public void addView(View view, boolean enabled) {
		pieces.add(new Piece(new ViewAdapter(view, enabled)));
		notifyDataSetChanged();
	}

	/** Shows or hides a view added with addView. */
	public void setActive(View view, boolean active) {
		for (Piece p : pieces) {
			if (p.adapter instanceof ViewAdapter && ((ViewAdapter) p.adapter).view == view) {
				p.active = active;
			}
		}
		notifyDataSetChanged();
	}

	/** Shows or hides an adapter added with addAdapter. */
	public void setActive(ListAdapter adapter, boolean active) {
		for (Piece p : pieces) {
			if (p.adapter == adapter) {
				p.active = active;
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * The adapter (an added adapter, or the internal one of an added view) that holds the row at
	 * position, or null when position is past the end.
	 */
	public ListAdapter getAdapter(int position) {
		for (Piece p : pieces) {
			if (!p.active) {
				continue;
			}
			int size = p.adapter.getCount();
			if (position < size) {
				return p.adapter;
			}
			position -= size;
		}
		return null;
	}

	@Override
	public int getCount() {
		int total = 0;
		for (Piece p : pieces) {
			if (p.active) {
				total += p.adapter.getCount();
			}
		}
		return total;
	}

	@Override
	public Object getItem(int position) {
		for (Piece p : pieces) {
			if (!p.active) {
				continue;
			}
			int size = p.adapter.getCount();
			if (position < size) {
				return p.adapter.getItem(position);
			}
			position -= size;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		for (Piece p : pieces) {
			if (!p.active) {
				continue;
			}
			int size = p.adapter.getCount();
			if (position < size) {
				return p.adapter.getItemId(position);
			}
			position -= size;
		}
		return -1;
	}

	@Override
	public int getViewTypeCount() {
		int total = 0;
		for (Piece p : pieces) {
			total += p.adapter.getViewTypeCount();
		}
		return Math.max(total, 1);
	}

	@Override
	public int getItemViewType(int position) {
		int typeOffset = 0;
		for (Piece p : pieces) {
			if (p.active) {
				int size = p.adapter.getCount();
				if (position < size) {
					int type = p.adapter.getItemViewType(position);
					return (type < 0) ? type : typeOffset + type;
				}
				position -= size;
			}
			typeOffset += p.adapter.getViewTypeCount();
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		for (Piece p : pieces) {
			if (!p.active) {
				continue;
			}
			int size = p.adapter.getCount();
			if (position < size) {
				return p.adapter.isEnabled(position);
			}
			position -= size;
		}
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (Piece p : pieces) {
			if (!p.active) {
				continue;
			}
			int size = p.adapter.getCount();
			if (position < size) {
				return p.adapter.getView(position, convertView, parent);
			}
			position -= size;
		}
		return null;
	}
}
