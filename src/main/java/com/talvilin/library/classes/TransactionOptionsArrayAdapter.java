package com.talvilin.library.classes;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talvilin.library.R;

import java.util.List;

/**
 * Rows are string resource ids. The void and refund options are drawn on a red background.
 */
public class TransactionOptionsArrayAdapter extends ArrayAdapter<Integer>{
	/**
	 * Context
	 * List of items
	 */
	private final Activity mContext;
	private final List<Integer> mItems;
	// Get the scaling factor based on the device's density. 
	private final float SCALE = this.getContext().getResources().getDisplayMetrics().density;
	
	/**
	 * Row height in dp. At density 2.0 this is 96 px.
	 */
	private static final float VIEW_HEIGHT_DP = 48;
	
	/**
	 * Constructor
	 * @param context activity 
	 * @param items string resource ids to use as rows
	 */
	public TransactionOptionsArrayAdapter(Activity context, List<Integer> items) {
		super(context, R.layout.row_simple_centered, items);
		
		mItems = items;
		mContext = context;
	}
	
	/**
	 * View holding pattern so that the adapter
	 * remembers the fields embedded in the rows
	 */
	static class ViewHolder {
		public TextView text;
		public Drawable defaultBackground;
		public ColorStateList defaultTextColors;
	}
	
	/**
	 * Display the views with given row and apply the
	 * holding pattern
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = mContext.getLayoutInflater();
			rowView = inflater.inflate(R.layout.row_simple_centered, null);
			
			// hold pattern
			holder = new ViewHolder();
			holder.text = (TextView) rowView.findViewById(R.id.row_simple_centered_text);
			holder.defaultBackground = holder.text.getBackground();
			holder.defaultTextColors = holder.text.getTextColors();
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		
		int current = mItems.get(position);
		
		holder.text.setText(mContext.getString(current));
		
		if(current == R.string.button_transactionVoid || current == R.string.button_transactionRefund) {
			holder.text.setBackgroundResource(R.drawable.list_item_background_red);
			holder.text.setTextColor(mContext.getResources().getColor(R.color.white));
		} else {
			holder.text.setBackgroundDrawable(holder.defaultBackground);
			holder.text.setTextColor(holder.defaultTextColors);
		}
		
		// Convert dp to whole pixels, for example 1.5 × 48 = 72.
		holder.text.setHeight(Math.round(SCALE * VIEW_HEIGHT_DP));
		return rowView;
	}
}
