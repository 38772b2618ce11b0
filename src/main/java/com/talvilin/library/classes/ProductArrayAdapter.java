/*
 * Lists products either as name-only rows or as rows with name, price and UPC. They can be
 * filtered by a case-insensitive substring match on name, SKU, vendor or all three. The
 * constructor keeps a copy of the products in mItems, optionally without inactive ones, as the
 * source for filtering, while getView draws from mFiltered. FlexibleFilter builds a result list in
 * performFiltering, which Android's Filter runs on a worker thread. publishResults then swaps that
 * list into both the adapter and mFiltered. setFilterType installs a new filter of the chosen
 * type.
 */
package com.talvilin.library.classes;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.talvilin.library.R;
import com.talvilin.library.struct.ProductItem;

import java.util.ArrayList;
import java.util.Locale;

public class ProductArrayAdapter extends ArrayAdapter<ProductItem> {

    private Activity mContext;
    /**
     * Set once in the constructor, this flag picks the row layout and decides whether price and
     * UPC are filled; those holder fields stay null in name-only rows.
     */
    private boolean mNameOnly;
    private ArrayList<ProductItem> mItems;
    private ArrayList<ProductItem> mFiltered;
    private Filter mFilter;

    static class ViewHolder {
        public TextView name;
        public TextView price;
        public TextView upc;
    }

    public ProductArrayAdapter(Activity context, ArrayList<ProductItem> items, boolean nameOnly, boolean allowAll) {
        super(context, R.layout.devicename, items);
        // ArrayList.clone is shallow, so mItems is its own list but shares the ProductItem objects
        // with the caller's list.
        mItems = (ArrayList<ProductItem>) items.clone();
        // When allowAll is false, only mItems loses its inactive products. The displayed list
        // still holds them until the first filter result is published.
        if (!allowAll) {
            mItems = removeDisabledProducts(mItems);
        }
        mFiltered = items;
        mNameOnly = nameOnly;
        mContext = context;
        mFilter = new FlexibleFilter();
    }

    private ArrayList<ProductItem> removeDisabledProducts(ArrayList<ProductItem> products) {
        ArrayList<ProductItem> enabledProducts = new ArrayList<ProductItem>();
        for (int i = 0, s = products.size(); i < s; i++) {
            ProductItem item = products.get(i);
            // Boolean.parseBoolean is true only for "true" in any case, so null or other text
            // counts as inactive: "TRUE" is active, "yes" is not.
            if (Boolean.parseBoolean(item.getActive())) {
                enabledProducts.add(item);
            }
        }
        return enabledProducts;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // reuse views
        if (rowView == null) {
            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            LayoutInflater inflater = mContext.getLayoutInflater();
            if (mNameOnly) {
                rowView = inflater.inflate(R.layout.devicename, parent, false);
                viewHolder.name = (TextView) rowView.findViewById(R.id.label_device);
            } else {
                rowView = inflater.inflate(R.layout.product_row, parent, false);
                viewHolder.name = (TextView) rowView.findViewById(R.id.product_row_name);
                viewHolder.price = (TextView) rowView.findViewById(R.id.product_row_price);
                viewHolder.upc = (TextView) rowView.findViewById(R.id.product_row_upc);
            }
            rowView.setTag(viewHolder);
        }

        // fill data
        ViewHolder holder = (ViewHolder) rowView.getTag();
        // This guards against a position past the end of mFiltered; in that case the row is
        // returned without new text.
        if (mFiltered.size() > position) {
            ProductItem item = mFiltered.get(position);
            holder.name.setText(item.getName());
            if (!mNameOnly) {
                holder.price.setText(item.getPrice());
                holder.upc.setText(item.getUpc());
            }
        }
        return rowView;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new FlexibleFilter();
        }
        return mFilter;
    }

    public ArrayList<ProductItem> getCurrentList() {
        return mItems;
    }

    public ArrayList<ProductItem> getFilteredList() {
        return mFiltered;
    }

    /**
     * This only replaces mFilter, so the new type applies to filtering started through getFilter
     * after this call.
     */
    public void setFilterType(FilterType type) {
        mFilter = new FlexibleFilter(type);
    }

    public static enum FilterType {
        /**
         * ALL ORs the three field checks; each other type tests one field.
         */
        ALL, TITLE, SKU, VENDOR
    }

    public class FlexibleFilter extends Filter {

        FilterType mType;

        public FlexibleFilter() {
            mType = FilterType.ALL;
        }

        public FlexibleFilter(FilterType type) {
            mType = type;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // The query is lowercased with Locale.US, and each field is lowercased the same way
            // before matching. So "Ab" matches a name "CABLE".
            CharSequence filterSeq = constraint.toString().toLowerCase(Locale.US);
            FilterResults result = new FilterResults();
            // A non-empty query returns only active matching items, even when allowAll was true.
            // An empty query returns mItems itself, which includes inactive items if allowAll was
            // true.
            if (filterSeq.toString().length() > 0) {
                ArrayList<ProductItem> filtered = new ArrayList<ProductItem>();
                ArrayList<ProductItem> items = new ArrayList<ProductItem>();
                synchronized (this) {
                    items.addAll(mItems);
                }
                for (int i = 0, l = items.size(); i < l; i++) {
                    ProductItem item = items.get(i);
                    Log.d("PRODARRAYADAPTER", item.getName() + " " + Boolean.parseBoolean(item.getActive()));
                    if (Boolean.parseBoolean(item.getActive())) {
                        boolean match = passFilter(item, filterSeq.toString().toLowerCase(Locale.US));
                        if (match && Boolean.parseBoolean(item.getActive())) {
                            filtered.add(item);
                        }
                    }
                }
                result.count = filtered.size();
                result.values = filtered;
            } else {
                synchronized (this) {
                    result.values = mItems;
                    result.count = mItems.size();
                }
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            clear();
            // results.values is either the new filtered list or mItems itself. The adapter's
            // contents are rebuilt from it one item at a time before observers are notified.
            mFiltered = (ArrayList<ProductItem>) results.values;
            for (ProductItem item : mFiltered) {
                add(item);
            }
            notifyDataSetChanged();
        }

        /**
         * With type SKU, a query "12" matches any item whose SKU contains "12", whatever its name.
         * ALL matches when the name, SKU or vendor contains the query.
         */
        private boolean passFilter(ProductItem item, CharSequence filter) {
            boolean match = false;
            switch (mType) {
                case ALL:
                    match = filterName(item, filter) || filterSku(item, filter) || filterVendor(item, filter);
                    break;
                case TITLE:
                    match = filterName(item, filter);
                    break;
                case SKU:
                    match = filterSku(item, filter);
                    break;
                case VENDOR:
                    match = filterVendor(item, filter);
                    break;
            }
            return match;
        }

        private boolean filterName(ProductItem item, CharSequence filter) {
            return item.getName().toLowerCase(Locale.US).contains(filter);
        }

        private boolean filterSku(ProductItem item, CharSequence filter) {
            return item.getSku().toLowerCase(Locale.US).contains(filter);
        }

        private boolean filterVendor(ProductItem item, CharSequence filter) {
            return item.getVendor().toLowerCase(Locale.US).contains(filter);
        }
    }
}
