/*
 * Adapter that shows each OrderLine as a row_orderline row with name, quantity, a dollar total and
 * a taxable marker. getView reuses recycled rows and keeps their child views in a ViewHolder
 * stored as the row's tag, so findViewById runs only when a row is first inflated.
 */
package com.talvilin.library;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talvilin.library.struct.OrderLine;

import java.util.List;

public class OrderLineArrayAdapter extends ArrayAdapter<OrderLine>  {

    private final Activity mContext;
    private final List<OrderLine> mItems;

    static class ViewHolder {
        public TextView name;
        public TextView quantity;
        public TextView totalAmount;
        public TextView taxable;
    }

    public OrderLineArrayAdapter(Activity context, List<OrderLine> items) {
        super(context, R.layout.row_orderline, items);
        mItems = items;
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;

        // A recycled convertView already carries its ViewHolder tag, so only a new row is inflated
        // and tagged. Inflating with a null parent drops the root's layout parameters from the
        // XML.
        if (rowView == null) {
            LayoutInflater inflater = mContext.getLayoutInflater();
            rowView = inflater.inflate(R.layout.row_orderline, null);
            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.name = (TextView) rowView.findViewById(R.id.orderline_name);
            viewHolder.quantity = (TextView) rowView.findViewById(R.id.orderline_quantity);
            viewHolder.totalAmount = (TextView) rowView.findViewById(R.id.orderline_total);
            viewHolder.taxable = (TextView) rowView.findViewById(R.id.orderline_taxable);
            rowView.setTag(viewHolder);
        }

        // fill data
        ViewHolder holder = (ViewHolder) rowView.getTag();
        OrderLine item = mItems.get(position);
        holder.name.setText(item.getName());
        // Appending an empty string turns the quantity into text; a bare int given to setText
        // would be read as a resource id.
        holder.quantity.setText(item.getQuantity() + "");
        // A total that already contains "$" anywhere is shown unchanged; otherwise one is
        // prefixed, so 12.50 becomes $12.50.
        if (item.getTotalAmount().contains("$")) {
            holder.totalAmount.setText(item.getTotalAmount());
        }
        else {
            holder.totalAmount.setText("$" + item.getTotalAmount());
        }
        // INVISIBLE rather than GONE keeps the marker's space in the row when the line is not
        // taxable.
        holder.taxable.setVisibility(item.isTaxable() ? View.VISIBLE : View.INVISIBLE);

        return rowView;
    }
}
