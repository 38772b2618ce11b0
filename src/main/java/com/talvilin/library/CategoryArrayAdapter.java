/*
 * Shows categories as a list of names while separately holding product items, which its
 * FlexibleFilter searches by name, SKU or vendor. setItems supplies the product list that
 * filtering reads. performFiltering copies that list under a lock and keeps the matching items,
 * and publishResults stores the matches in mFiltered and empties mItems. getFilter lazily builds
 * an ALL filter, and setFilterType replaces it with a filter for a single field.
 */
package com.talvilin.library;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.talvilin.library.struct.Category;
import com.talvilin.library.struct.ProductItem;

import java.util.ArrayList;
import java.util.Locale;

public class CategoryArrayAdapter extends ArrayAdapter<Category>
{
	private Activity              mContext;

	/**
	 * mItems is a shallow clone of the list given to setItems, while mFiltered and mItemsCopy
	 * share the caller's list itself, so changes the caller makes to that list show up in
	 * filtering.
	 */
	private ArrayList<ProductItem> mItems;
	private ArrayList<ProductItem> mFiltered;
	private ArrayList<ProductItem> mItemsCopy;

	private Filter                mFilter;

	public CategoryArrayAdapter(Activity context, ArrayList<Category> items)
	{
		super(context, R.layout.category_list_row, items);
		mContext = context;
	}

	public void setItems(ArrayList<ProductItem> items)
	{
		mItems  = (ArrayList<ProductItem>) items.clone();
		mFiltered = items;
		mItemsCopy= items;
	}

	static class ViewHolder
	{
		public TextView name; 
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Rows are recycled: a new row is inflated and its TextView cached in a ViewHolder tag
		// only when convertView is null; reused rows just get the category name set.
		View rowView = convertView;

		if (rowView == null) {
			LayoutInflater inflater = mContext.getLayoutInflater();
			rowView = inflater.inflate(R.layout.category_list_row, parent, false);
			// Cache the views we need in  the holder.
			ViewHolder holder = new ViewHolder();
			holder.name = (TextView) rowView.findViewById(R.id.row_main);
			// Store the holder with the view for Android
			rowView.setTag(holder);
		}

		// Get the holder from the view.
		ViewHolder holder = (ViewHolder) rowView.getTag();
		holder.name.setText(getItem(position).getName());

		return rowView;
	}

	public enum FilterType {ALL, TITLE, SKU, VENDOR};

	// Filter that matches items containing the search text.
	public class FlexibleFilter extends Filter
	{
		/**
		 * Which fields a search compares; the no-argument constructor uses ALL.
		 */
		FilterType mType;

		public FlexibleFilter()
		{
			mType = FilterType.ALL;
		}

		public FlexibleFilter(FilterType type)
		{
			mType = type;
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint)
		{
			// A null constraint throws here. Name, SKU and vendor are lowercased with the same
			// Locale.US, so their matching ignores case.
			CharSequence cons = constraint.toString().toLowerCase(Locale.US);
			FilterResults results = new FilterResults();
			// An empty search returns mItemsCopy itself, not a copy. A non-empty search loops over
			// a snapshot taken under a lock on this filter object.
			if (cons.toString().length() > 0) {
				ArrayList<ProductItem> filteredItems = new ArrayList<ProductItem>();
				ArrayList<ProductItem> LItems = new ArrayList<ProductItem>();
				synchronized (this) {
					if (mItemsCopy != null) {
						LItems.addAll(mItemsCopy);
					}
				}
				for (int i = 0, l = LItems.size() ; i < l ; i++) {
					ProductItem p = LItems.get(i);
					String str = ((CharSequence) cons.toString()).toString().toLowerCase(Locale.US);
					if (passFilter(p, str)) {
						filteredItems.add(p);
						Log.d("CATEGORY_ARRAY_ADAPTER", "PName = " + p.getName());
					}
				}
				results.count = filteredItems.size();
				results.values = filteredItems;
			} else {
				synchronized (this) {
					results.values= mItemsCopy;
					results.count = mItemsCopy.size();
				}
			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results)
		{
			// Empties mItems and points mFiltered at the result list; the Category rows of the
			// adapter are not changed here, and getCurrentList afterwards returns the emptied
			// mItems.
			if (mItems != null) {
				mItems.clear();
			}
			mFiltered= (ArrayList<ProductItem>) results.values;
		}

		private boolean passFilter(ProductItem item, CharSequence cons)
		{
			// ALL accepts an item when any of name, SKU or vendor contains the search text; for
			// example, the search "ab" matches the SKU "XAB-1" after lowercasing, even if the name
			// does not match.
			switch(mType) {
				case ALL:
					if (filterName(item, cons) || filterSku(item, cons) || filterVendor(item, cons)) return true;
					break;
				case TITLE:
					if (filterName(item, cons)) return true;
					break;
				case SKU:
					if (filterSku(item, cons)) return true;
					break;
				case VENDOR:
					if (filterVendor(item, cons)) return true;
					break;
			}
			return false;
		}

		private boolean filterName(ProductItem item, CharSequence cons)
		{
			String name = item.getName().toLowerCase(Locale.US);
			return name.contains(cons);
		}

		private boolean filterSku(ProductItem item, CharSequence cons)
		{
			String sku = item.getSku().toLowerCase(Locale.US);
			return sku.contains(cons);
		}

		private boolean filterVendor(ProductItem item, CharSequence cons)
		{
			String vendor = item.getVendor().toLowerCase(Locale.US);
			return vendor.contains(cons);
		}
	}

	@Override
	public Filter getFilter() 
	{
		// Created once on first use; a later setFilterType replaces this instance, and the next
		// getFilter call returns the replacement.
		if (mFilter == null)
			mFilter = new FlexibleFilter();
		return mFilter;
	}

	public void setFilterType(FilterType type)
	{
		mFilter = new FlexibleFilter(type);
	}

	/**
	 * Return the current internal list.
	 */
	public ArrayList<ProductItem> getCurrentList()
	{
		return this.mItems;
	}
}
