/*
 * Renders each payment of an order as a list row and picks the visible fields by payment type.
 * Cash rows show the paid and change amounts. Check rows show a check number in the auth slot plus
 * the reference number. Every other type shows the masked card number, auth code and reference
 * number. Amounts go through formatCurrency, which wraps refunds in parentheses. Rows are recycled
 * through a holder kept in the view tag, so getView resets the visibility of every field it
 * toggles on each call.
 */
package com.talvilin.library.classes;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvilin.library.R;
import com.talvilin.library.enums.Payment;
import com.talvilin.library.struct.OrderPayment;

import java.util.List;

public class OrderPaymentArrayAdapter extends ArrayAdapter<OrderPayment> {

    private final Activity mContext;
    /**
     * This is the same list handed to the superclass; getView reads payments from it by position.
     */
    private final List<OrderPayment> mItems;

    static class ViewHolder {
        public ImageView cardImage;
        public TextView cardNum;
        public TextView refNum;
        public TextView totalAmount;
        public TextView authCode;
        public TextView refNumLabel;
        public TextView authCodeLabel;
        public TextView changeAmountLabel;
        public TextView paidAmountLabel;
        public TextView changeAmount;
        public TextView paidAmount;
    }

    public OrderPaymentArrayAdapter(Activity context, List<OrderPayment> array) {
        super(context, R.layout.payment_row, array);
        mItems = array;
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // reuse views
        if (rowView == null) {
            LayoutInflater inflater = mContext.getLayoutInflater();
            rowView = inflater.inflate(R.layout.payment_row, null);

            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.cardImage = (ImageView) rowView.findViewById(R.id.image_payment);
            viewHolder.cardNum = (TextView) rowView.findViewById(R.id.label_payment_card);
            viewHolder.totalAmount = (TextView) rowView.findViewById(R.id.label_payment_amount);
            viewHolder.authCodeLabel = (TextView) rowView.findViewById(R.id.label_auth);
            viewHolder.authCode = (TextView) rowView.findViewById(R.id.label_payment_auth);
            viewHolder.refNumLabel = (TextView) rowView.findViewById(R.id.label_refnum);
            viewHolder.refNum = (TextView) rowView.findViewById(R.id.label_payment_refnum);
            viewHolder.paidAmountLabel = (TextView) rowView.findViewById(R.id.label_cash);
            viewHolder.paidAmount = (TextView) rowView.findViewById(R.id.label_payment_cash);
            viewHolder.changeAmountLabel = (TextView) rowView.findViewById(R.id.label_change);
            viewHolder.changeAmount = (TextView) rowView.findViewById(R.id.label_payment_change);
            rowView.setTag(viewHolder);
        }

        // fill data
        ViewHolder holder = (ViewHolder) rowView.getTag();
        OrderPayment payment = mItems.get(position);
        // cardType must be non-null, because its image resource is read before any branch is
        // taken.
        Payment cardType = payment.getCardType();
        // The total and reference number are filled for every type; for cash the reference view is
        // then hidden, not cleared.
        holder.totalAmount.setText(formatCurrency(payment.getCostAmount(), payment.isRefund()));
        holder.refNum.setText(payment.getTransRefNum());
        holder.cardImage.setImageResource(cardType.getImageResourceId());

        // Each branch sets the visibility of all nine toggled views because a recycled row keeps
        // the state the previous payment left. Dropping one call could let cash fields appear on a
        // card row, for example.
        if (cardType == Payment.CASH) {
            //No card fields
            holder.authCodeLabel.setVisibility(View.GONE);
            holder.authCode.setVisibility(View.GONE);
            holder.refNumLabel.setVisibility(View.GONE);
            holder.refNum.setVisibility(View.GONE);
            holder.cardNum.setVisibility(View.GONE);

            //All fields for cash
            holder.paidAmountLabel.setVisibility(View.VISIBLE);
            holder.paidAmount.setVisibility(View.VISIBLE);
            holder.changeAmountLabel.setVisibility(View.VISIBLE);
            holder.changeAmount.setVisibility(View.VISIBLE);
            holder.paidAmount.setText(formatCurrency(payment.getPaidAmount(), payment.isRefund()));
            // Change skips formatCurrency, so even on a refund it shows as "$" plus the raw value,
            // without parentheses.
            holder.changeAmount.setText("$" + payment.getChangeAmount());
        } else if (cardType == Payment.CHECK) {
            //Auth and ref num fields
            holder.authCodeLabel.setVisibility(View.VISIBLE);
            holder.authCode.setVisibility(View.VISIBLE);
            holder.refNumLabel.setVisibility(View.VISIBLE);
            holder.refNum.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the card-number space, so check rows line up with
            // card rows.
            holder.cardNum.setVisibility(View.INVISIBLE);  //empty for spacing

            //No cash fields for checks
            holder.paidAmountLabel.setVisibility(View.GONE);
            holder.paidAmount.setVisibility(View.GONE);
            holder.changeAmountLabel.setVisibility(View.GONE);
            holder.changeAmount.setVisibility(View.GONE);

            //Fill check only fields
            holder.authCodeLabel.setText(R.string.label_checkWithColon);
            holder.authCode.setText(payment.getAuthCode());
        } else {
            //All card fields
            holder.authCodeLabel.setVisibility(View.VISIBLE);
            holder.authCode.setVisibility(View.VISIBLE);
            holder.refNumLabel.setVisibility(View.VISIBLE);
            holder.refNum.setVisibility(View.VISIBLE);
            holder.cardNum.setVisibility(View.VISIBLE);

            //hide cash fields
            holder.paidAmountLabel.setVisibility(View.GONE);
            holder.paidAmount.setVisibility(View.GONE);
            holder.changeAmountLabel.setVisibility(View.GONE);
            holder.changeAmount.setVisibility(View.GONE);

            //Fill in card fields
            holder.authCodeLabel.setText(R.string.label_authWithColon);
            holder.authCode.setText(payment.getAuthCode());
            holder.cardNum.setText(payment.getCardNumMasked());
        }

        return rowView;
    }

    /**
     * A cost of "12.50" gives "$12.50", or "($12.50)" when isAdjustment is true; callers pass
     * isRefund. cost is inserted as-is, with no rounding or parsing.
     */
    private String formatCurrency(String cost, boolean isAdjustment) {

        String amount = "";
        if (isAdjustment) {
            amount = "($" + cost + ")";
        } else {
            amount = "$" + cost;
        }
        return amount;
    }
}
