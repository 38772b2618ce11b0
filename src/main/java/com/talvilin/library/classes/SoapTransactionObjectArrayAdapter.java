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
import com.talvilin.library.enums.TransactionType;
import com.talvilin.library.soap.SoapTransactionObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Shows one gateway transaction (as returned for a batch) per row, in the same row layout and way
 * as TransactionArrayAdapter: tender logo, card holder, last card digits, invoice, auth code or
 * status, date and amount (refunds and credits in parentheses).
 */
public class SoapTransactionObjectArrayAdapter extends ArrayAdapter<SoapTransactionObject> {

	private final Activity context;
	private final List<SoapTransactionObject> items;
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy HH:mm", Locale.US);

	public SoapTransactionObjectArrayAdapter(Activity context, List<SoapTransactionObject> items) {
		super(context, R.layout.transaction_row, items);
		this.context = context;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			convertView = inflater.inflate(R.layout.transaction_row, null);

			holder = new ViewHolder();
			holder.cardImage	= (ImageView) convertView.findViewById(R.id.image_card);
			holder.cardNum		= (TextView) convertView.findViewById(R.id.label_trans_cardnum);
			holder.cardName		= (TextView) convertView.findViewById(R.id.label_trans_cardname);
			holder.invoice		= (TextView) convertView.findViewById(R.id.label_trans_invoice);
			holder.auth			= (TextView) convertView.findViewById(R.id.label_trans_auth);
			holder.openDateTime	= (TextView) convertView.findViewById(R.id.label_trans_date);
			holder.amount		= (TextView) convertView.findViewById(R.id.label_trans_amount);
			holder.labelAuth	= (TextView) convertView.findViewById(R.id.label_trans_authtitle);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		SoapTransactionObject current = items.get(position);
		TransactionType typePayment = current.getTypePayment();
		TransactionType typeResult = current.getTypeResult();
		TransactionType typeStatus = current.getTypeStatus();

		holder.invoice.setText(current.getDetails().getInvoice());
		Date date = current.getDate();
		holder.openDateTime.setText(date == null ? "" : dateFormat.format(date));
		String amount = "$" + current.getDetails().getAmount().toString();
		boolean negative = TransactionType.CASH_REFUND.equals(typePayment)
				|| TransactionType.CREDIT.equals(typePayment);
		holder.amount.setText(negative ? "(" + amount + ")" : amount);
		holder.cardName.setText(current.getAccountHolder());

		String auth = "";
		if (TransactionType.CASH.equals(typePayment) || TransactionType.CASH_REFUND.equals(typePayment)) {
			holder.cardImage.setImageResource(Payment.CASH.getImageResourceId());
			holder.cardName.setText(current.getTransactionType());
			holder.cardNum.setVisibility(View.INVISIBLE);
		}
		else if (TransactionType.CHECK.equals(typePayment)) {
			holder.cardImage.setImageResource(Payment.CHECK.getImageResourceId());
			holder.cardNum.setVisibility(View.INVISIBLE);
			if (TransactionType.ERROR.equals(typeResult)) {
				auth = current.getResponse().getError();
			}
		}
		else {
			Payment card = current.getCreditCardData().getCardType();
			holder.cardImage.setImageResource((card == null ? Payment.UNKNOWN : card).getImageResourceId());
			String number = current.getCreditCardData().getCardNumber();
			holder.cardNum.setText((number != null && number.length() >= 4)
					? "..." + number.substring(number.length() - 4) : "");
			holder.cardNum.setVisibility(View.VISIBLE);

			if (TransactionType.VOID.equals(typeStatus)) {
				auth = current.getStatus();
			}
			else if (TransactionType.APPROVED.equals(typeResult)) {
				auth = current.getResponse().getAuthCode();
			}
			else {
				auth = current.getResponse().getError();
			}
		}

		holder.auth.setText(auth);
		boolean hasAuth = auth != null && auth.length() > 0;
		holder.auth.setVisibility(hasAuth ? View.VISIBLE : View.INVISIBLE);
		holder.labelAuth.setVisibility(hasAuth ? View.VISIBLE : View.GONE);

		return convertView;
	}

	static class ViewHolder {
		public ImageView cardImage;
		public TextView labelAuth;
		public TextView cardName;
		public TextView auth;
		public TextView cardNum;
		public TextView invoice;
		public TextView openDateTime;
		public TextView amount;
	}
}
