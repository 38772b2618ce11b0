package com.talvilin.library.classes;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.talvilin.library.R;
import com.talvilin.library.struct.Customer;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Adapter for customer list views that supports filtering the passed in list
 * by name, phone or customer id.
 */
public class CustomerArrayAdapter extends ArrayAdapter<Customer> {

    private Activity mContext;

    // Unfiltered list of all items
    private ArrayList<Customer> mItems;
    private ArrayList<Customer> mFiltered;

    // Filter applied to the items
    private Filter mFilter;

    public CustomerArrayAdapter(Activity activity, ArrayList<Customer> objects) {
        super(activity, R.layout.customer_row, objects);

        // mItems contains all elements in list since
        // mFiltered will contain the current filtered list
        mItems    = (ArrayList<Customer>) objects.clone();
        // mFiltered starts as the same list the ArrayAdapter displays, so clear() and add() in
        // publishResults modify the caller's list. mItems is a shallow copy that is set only here,
        // so it is the fixed set every filter runs against.
        mFiltered = objects;
        mContext  = activity;
        mFilter   = new FlexibleFilter();
    }

    /**
     * So we can hold hold of views and not have to lookup with findViewById each time.
     * Rather, we keep the views in memory and update them because this will increase
     * our listview scrolling performance.
     */
    static class ViewHolder {
        public TextView name;
        public TextView company;
    }

    @Override // This method processes each row in the listview which is why we do the viewHolder...
    public View getView(final int pos, View inView, ViewGroup parent) {
        View v = inView;
        ViewHolder viewHolder;

        if (v == null) {
            LayoutInflater inflater = mContext.getLayoutInflater();
            v = inflater.inflate(R.layout.customer_row, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.name    = (TextView) v.findViewById(R.id.row_main);
            viewHolder.company = (TextView) v.findViewById(R.id.row_optional);

            v.setTag(viewHolder);
        }

        viewHolder = (ViewHolder) v.getTag();

        // Rows are read from mFiltered. After publishResults it holds the same items in the same
        // order as the adapter's list.
        Customer cust     = mFiltered.get(pos);
        String   fullName = cust.getFirstName() + " " + cust.getLastName();
        String   company  = cust.getCompany();

        // getCompany() must not return null. Visibility is set in both branches because a recycled
        // row may still have the previous row's setting.
        if(company.equals("")) {
            viewHolder.company.setVisibility(View.GONE);
            viewHolder.name.setText(fullName);
        } else {
            viewHolder.company.setVisibility(View.VISIBLE);
            viewHolder.name.setText(fullName);
            viewHolder.company.setText(company);
        }

        return v;
    }

    @Override // This method is important, filtering just does 'prefix' by default.
    public Filter getFilter() {
        if(mFilter == null) {
            mFilter = new FlexibleFilter();
        }

        return mFilter;
    }

    /**
     * Sets the filtering type of this filter
     * @param type New type to perform on constraint for this adapter
     */
    public void setFilterType(FilterType type) {
        // This only replaces the filter. The list is not re-filtered until filter() is called
        // again on the new instance.
        mFilter = new FlexibleFilter(type);
    }

    /**
     * An advanced filter that only allows specific search for name, phone, custid. Or
     * allows a search for fields contained within.
     */
    public class FlexibleFilter extends Filter {
        FilterType mType;

        public FlexibleFilter() { mType = FilterType.ALL; }
        public FlexibleFilter(FilterType type) {
            mType = type;
        }

        /**
         * A null constraint throws at toString(). Lowercasing with Locale.US makes name matching
         * independent of the device locale.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // We implement here the filter logic
            CharSequence lower  = constraint.toString().toLowerCase(Locale.US);
            FilterResults result = new FilterResults();
            if (lower.toString().length() > 0) {
                ArrayList<Customer> filt = new ArrayList<>();
                ArrayList<Customer> items = new ArrayList<>();

                // The lock is on this filter, not the adapter. Filtering works on a copy so the
                // loop does not iterate mItems directly.
                synchronized (this) {
                    items.addAll(mItems);
                }

                for (int i = 0, l = items.size(); i < l; ++i) {
                    Customer cust = items.get(i);
                    if (passFilter(cust, lower.toString().toLowerCase(Locale.US))) {
                        filt.add(cust);
                    }
                }

                result.count  = filt.size();
                result.values = filt;
            } else {
                // Add all the items
                synchronized (this) {
                    // An empty constraint returns mItems itself, so afterwards mFiltered is the
                    // full list, not a copy.
                    result.values = mItems;
                    result.count  = mItems.size();
                }
            }

            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults result) {
            // Whenever we get an event to filter by we should clear adapter so we can show only those
            // items we actually want based on constraint request.
            CustomerArrayAdapter.this.clear();

            // Re-sync the filtered elements
            mFiltered = (ArrayList<Customer>) result.values;
            // The adapter is cleared before mFiltered is reassigned. If mFiltered were still the
            // adapter's own list when cleared, these items would be lost.
            for (Customer c : mFiltered) {
                CustomerArrayAdapter.this.add(c);
            }
            CustomerArrayAdapter.this.notifyDataSetChanged();
        }

        /**
         * Checks the constraint in the enum set type.
         * @param cust Customer to filter against
         * @param constraint CharSequence to filter value w/
         * @return  T/F if object should be included
         */
        private boolean passFilter(Customer cust, CharSequence constraint) {
            // A null mType throws NullPointerException. ALL stops at the first match, checking
            // name, then phone, then customer id.
            switch(mType) {
                case ALL:   return filterName(cust, constraint) || filterPhone(cust, constraint) || filterCustId(cust, constraint);
                case NAME:  return filterName(cust, constraint);
                case PHONE: return filterPhone(cust, constraint);
                case CUST_ID: return filterCustId(cust, constraint);
            }

            return false;
        }

        private boolean filterName(Customer cust, CharSequence constraint) {
            // The match is on "first last" with a single space. For example, "hn sm" matches "John
            // Smith".
            String fullName = cust.getFirstName().toLowerCase(Locale.US) +
                    " " + cust.getLastName().toLowerCase(Locale.US);

            return fullName.contains(constraint);
        }

        private boolean filterPhone(Customer cust, CharSequence constraint) {
            // Phone is compared as stored. Because the constraint is lowercased,
            // uppercase letters in this value never match.
            String phone = cust.getPhone();
            return phone.contains(constraint);
        }

        private boolean filterCustId(Customer cust, CharSequence constraint) {
            String custId = cust.getCustId().toLowerCase(Locale.US);
            return custId.contains(constraint);
        }
    }

    /**
     * Types of filters for this class
     */
    public enum FilterType {
        ALL,    // Name, Phone, CustId ie.  all flags set
        NAME,   // Name only
        PHONE,  // Phone only
        CUST_ID // CustId only
    }
}
