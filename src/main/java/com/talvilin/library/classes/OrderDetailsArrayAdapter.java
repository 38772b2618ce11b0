/*
 * Shows an order summary as three list rows. Fixed labels for subtotal, discount and tax are
 * paired by position with the amount strings passed in, and each amount gets a dollar prefix. Rows
 * are recycled through a holder stored as the view's tag, so the views are looked up only once for
 * each inflated row.
 */
package com.talvilin.library.classes;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talvilin.library.R;

import java.util.List;

public class OrderDetailsArrayAdapter extends ArrayAdapter<String> {

    private final Activity mContext;
    private final String[] mNames;
    private final List<String> mAmounts;

    static class ViewHolder {
        public TextView name;
        public TextView amount;
    }

    /**
     * values is read by index against the three labels, so it must hold at most three entries, in
     * subtotal, discount, tax order; a fourth position would index past mNames.
     */
    public OrderDetailsArrayAdapter(Activity context, List<String> values) {
        super(context, R.layout.row_orderdetails, values);
        mNames = new String[]{context.getString(R.string.label_subtotal), context.getString(R.string.label_discount), context.getString(R.string.label_tax)};
        mAmounts = values;
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // reuse views
        if (rowView == null) {
            LayoutInflater inflater = mContext.getLayoutInflater();
            rowView = inflater.inflate(R.layout.row_orderdetails, null);

            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.name = (TextView) rowView.findViewById(R.id.orderdetails_name);
            viewHolder.amount = (TextView) rowView.findViewById(R.id.orderdetails_amount);
            rowView.setTag(viewHolder);
        }

        // fill data
        ViewHolder holder = (ViewHolder) rowView.getTag();
        holder.name.setText(mNames[position]);
        // An amount of "4.25" is shown as "$4.25"; the string is used as given, with no number
        // formatting.
        holder.amount.setText("$" + mAmounts.get(position));

        return rowView;
    }
}
