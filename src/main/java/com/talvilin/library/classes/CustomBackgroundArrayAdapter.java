package com.talvilin.library.classes;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talvilin.library.R;

import java.util.List;

/**
 * Shows each string in a centred row. Backgrounds is read at the same position as items, and a
 * null entry there gives the row its default look.
 */
public class CustomBackgroundArrayAdapter extends ArrayAdapter<String> {
    private final Activity mContext;
    private final List<String> mItems;
    private final List<Integer> mBackgrounds;
    private Drawable mDefaultBackground;
    /**
     * Field initializers run after the super call, so getContext already returns the activity
     * here.
     */
    private final float SCALE = getContext().getResources().getDisplayMetrics().density;
    private static final float VIEW_HEIGHT_DP = 48;

    public CustomBackgroundArrayAdapter(Activity context, List<String> items,
                                        List<Integer> backgrounds) {
        super(context, R.layout.row_simple_centered, items);
        mItems = items;
        mContext = context;
        mBackgrounds = backgrounds;
    }

    /*
     * we create a viewholder class
     */
    static class ViewHolder {
        public TextView text;
    }

    /*
     * The getView method must be provided by all adapters; this is the function
     * that is responsible for both deflating the view from XML as well as returning
     * a view ready to be associated with the position specified by parameter in the
     * dataset.
     *
     * (non-Javadoc)
     *
     * @see android.widget.ArrayAdapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // reuse views
        if (rowView == null) {
            LayoutInflater inflater = mContext.getLayoutInflater();
            rowView = inflater.inflate(R.layout.row_simple_centered, null);
            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.text = (TextView) rowView.findViewById(R.id.row_simple_centered_text);
            rowView.setTag(viewHolder);
            // Taken from the first inflated row, so that a recycled view that held a coloured
            // background can be put back to the default.
            if (mDefaultBackground == null) mDefaultBackground = viewHolder.text.getBackground();
        }

        // fill data
        ViewHolder holder = (ViewHolder) rowView.getTag();
        holder.text.setText(mItems.get(position));
        if (mBackgrounds.get(position) != null) {
            holder.text.setBackgroundResource(mBackgrounds.get(position));
            holder.text.setTextColor(mContext.getResources().getColorStateList(R.color.white));
        } else {
            holder.text.setBackgroundDrawable(mDefaultBackground);
            holder.text.setTextColor(mContext.getResources().getColorStateList(R.color.btn_text_black_white));
        }
        // Fixed 48 dp row converted to pixels, so at density 2 the row is 96 px tall.
        holder.text.setHeight(Math.round(VIEW_HEIGHT_DP * SCALE));
        return rowView;
    }
}
