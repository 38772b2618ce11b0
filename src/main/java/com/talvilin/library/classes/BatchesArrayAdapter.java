/*
 * Turns a list of SoapBatchStatus items into batch_row rows, each showing the batch's close date,
 * transaction count, reference number and net amount. getView inflates a new row only when the
 * list passes no view to reuse. It stores a ViewHolder holding the four TextViews as the row's
 * tag, so reused rows skip the findViewById lookups.
 */
package com.talvilin.library.classes;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talvilin.library.R;
import com.talvilin.library.soap.SoapBatchStatus;

import java.util.List;

public class BatchesArrayAdapter extends ArrayAdapter<SoapBatchStatus> {
	static class ViewHolder {
		public TextView date;
		public TextView transactions;
		public TextView number;
		public TextView amount;
	}

	/**
	 * The same list handed to the superclass; getView reads items from it by position.
	 */
	private final List<SoapBatchStatus> mItems;
	private final Activity mContext;

	public BatchesArrayAdapter(Activity context, List<SoapBatchStatus> items) {
		super(context, R.layout.batch_row, items);
		this.mItems = items;
		this.mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		if (convertView == null) {
			LayoutInflater inflater = mContext.getLayoutInflater();
			view = inflater.inflate(R.layout.batch_row, null);
			final ViewHolder viewHolder = new ViewHolder();
			viewHolder.date = (TextView) view
					.findViewById(R.id.label_batch_date);
			viewHolder.transactions = (TextView) view
					.findViewById(R.id.label_batch_trans);
			viewHolder.number = (TextView) view
					.findViewById(R.id.label_batchnum);
			viewHolder.amount = (TextView) view
					.findViewById(R.id.label_batch_amount);
			// The tag is what lets the else branch reuse a row: getTag below returns this holder
			// for both new and recycled views.
			view.setTag(viewHolder);
		} else {
			view = convertView;
		}

		ViewHolder holder = (ViewHolder) view.getTag();
		SoapBatchStatus batch = mItems.get(position);

		// Keeps the first ten characters of the closed value, so that string must be at least ten
		// characters long.
		holder.date.setText(batch.getClosed().substring(0, 10));
		// The count both picks the plural form and fills its format argument, so counts such as 1
		// and 5 can select different wording.
		holder.transactions.setText(mContext.getResources().getQuantityString(
				R.plurals.numberofTransactions,
				batch.getTransactionCount(),
				batch.getTransactionCount()));
		holder.number.setText(String.format(
				mContext.getString(R.string.text_batchId),
				batch.getBatchRefNum()));
		holder.amount.setText(String.format(
				mContext.getString(R.string.text_totalAmount),
				batch.getNetAmount().toCurrencyString()));
		return view;
	}
}
