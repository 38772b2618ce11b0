package com.talvilin.library.classes;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talvilin.library.R;
import com.talvilin.library.struct.Order;

import java.util.List;

/**
 * One Order per row: order number, billing name and creation date on the left, the order total on
 * the right.
 */
public class OrderArrayAdapter extends ArrayAdapter<Order> {

	private final Activity mContext;
	private final List<Order> mOrders;

	static class ViewHolder {
		public TextView name;
		public TextView amount;
	}

	public OrderArrayAdapter(Activity context, List<Order> orders) {
		super(context, R.layout.row_orderdetails, orders);
		mContext = context;
		mOrders = orders;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = mContext.getLayoutInflater();
			rowView = inflater.inflate(R.layout.row_orderdetails, null);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.name = (TextView) rowView.findViewById(R.id.orderdetails_name);
			viewHolder.amount = (TextView) rowView.findViewById(R.id.orderdetails_amount);
			rowView.setTag(viewHolder);
		}

		ViewHolder holder = (ViewHolder) rowView.getTag();
		Order order = mOrders.get(position);

		// e.g. "#10001  Jane Smith" with the creation date on a second line
		StringBuilder text = new StringBuilder("#").append(nz(order.getOrderId()));
		String customer = (nz(order.getBillingFirstName()) + " " + nz(order.getBillingLastName())).trim();
		if (customer.length() > 0) {
			text.append("  ").append(customer);
		}
		if (nz(order.getDateCreated()).length() > 0) {
			text.append('\n').append(order.getDateCreated());
		}
		holder.name.setText(text);
		holder.amount.setText("$" + new CurrencyAmount(nz(order.getTotalAmount())).toString());

		return rowView;
	}

	private static String nz(String s) {
		return (s == null) ? "" : s;
	}
}
