/*
 * Formats transaction rows for a list. getView fills a cached row from each Transaction and
 * chooses the image, title, auth text, amount and visibility by payment type. formatDateTime
 * shortens the stored timestamp according to how old it is. It compares the timestamp against
 * today's midnight and against the midnight seven days earlier, both fixed when the adapter is
 * built. On row reuse, each branch resets the visibility of the auth and card-number views.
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
import com.talvilin.library.enums.TransactionType;
import com.talvilin.library.struct.Transaction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TransactionArrayAdapter extends ArrayAdapter<Transaction> {

	/**
	 * Days back from today's midnight that mark the oldest timestamps still shown with a weekday;
	 * anything older is shown as a date.
	 */
	private static final int DAY_CUT_OFF = -7;
	/**
	 * The transaction's stored date-time strings must match this pattern; anything else makes
	 * formatDateTime return an empty string.
	 */
	private static final SimpleDateFormat DATE_INPUT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	private static final SimpleDateFormat DATE = new SimpleDateFormat("MM/dd/yy", Locale.US);
	private static final SimpleDateFormat DAY_TIME = new SimpleDateFormat("EEEE HH:mm", Locale.US);
	private static final SimpleDateFormat TIME = new SimpleDateFormat("HH:mm:ss", Locale.US);

	private final Activity context;
	/**
	 * Midnight at the start of today and midnight seven days earlier, both computed once in the
	 * constructor and fixed for the adapter's lifetime.
	 */
	private final Calendar today;
	private final Calendar cutOff;
	private List<Transaction> items;

	public TransactionArrayAdapter(Activity context, List<Transaction> items) {
		super(context, R.layout.transaction_row, items);
		
		this.items = items;
		this.context = context;
		
		Calendar todayCal	= Calendar.getInstance();
		todayCal.set(Calendar.HOUR_OF_DAY, 0);
		todayCal.set(Calendar.MINUTE, 0);
		todayCal.set(Calendar.SECOND, 0);
		todayCal.set(Calendar.MILLISECOND, 0);

		// Cloning before the add keeps today at midnight while the working calendar is moved back
		// DAY_CUT_OFF days for the cut-off.
		today = (Calendar)todayCal.clone();
		
		todayCal.add(Calendar.DAY_OF_YEAR, DAY_CUT_OFF);
		cutOff = (Calendar)todayCal.clone();
		
		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Rows are inflated once and their child views cached in a ViewHolder tag, so reused rows
		// skip the findViewById lookups.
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
		
		Transaction current = items.get(position);
		holder.invoice.setText(current.getInvoice());
		holder.openDateTime.setText(formatDateTime(current.getDateTime()));
		holder.amount.setText("$" + current.getAmount());
		
		TransactionType typePayment		= current.getTypePayment();
		TransactionType typeResult		= current.getTypeResult();
		TransactionType typeStatus		= current.getTypeStatus();

		// choose what to display based on the payment type
		if (typePayment.equals(TransactionType.CASH) || typePayment.equals(TransactionType.CASH_REFUND)) {

			// Cash rows use the cash image and the transaction type as title; on a refund the
			// amount already set with "$" is wrapped, e.g. "$12.50" becomes "($12.50)".
			holder.cardImage.setImageResource(R.drawable.payment_cash);
			holder.cardName.setText(current.getTransType());
			if (typePayment.equals(TransactionType.CASH_REFUND))
				holder.amount.setText("(" + holder.amount.getText() + ")");
			
			// Reused rows may still carry a card row's visibility, so each branch sets the auth,
			// label and card-number visibility explicitly.
			holder.labelAuth.setVisibility(TextView.INVISIBLE);
			holder.auth.setVisibility(TextView.INVISIBLE);
			holder.cardNum.setVisibility(TextView.INVISIBLE);

		}
		else if (typePayment.equals(TransactionType.CHECK)) {
			holder.cardImage.setImageResource(Payment.CHECK.getImageResourceId());
			holder.cardName.setText(current.getCardHolder());
			
			// Check rows show auth text only for an ERROR result, and then it holds the response,
			// while its label stays hidden.
			holder.labelAuth.setVisibility(TextView.INVISIBLE);
			holder.cardNum.setVisibility(TextView.INVISIBLE);
			holder.auth.setVisibility(TextView.INVISIBLE);
			
			if (typeResult.equals(TransactionType.ERROR)) {
				holder.auth.setText(current.getResponse());
				holder.auth.setVisibility(TextView.VISIBLE);
			}
		}
		else {
			holder.labelAuth.setVisibility(TextView.VISIBLE);
			holder.auth.setVisibility(TextView.VISIBLE);
			holder.cardNum.setVisibility(TextView.VISIBLE);
			
			// get image resource id
			holder.cardImage.setImageResource(current.getCardType().getImageResourceId());
	
			// get card number
			try	{
				// Shows the last four characters, e.g. "4111111111111111" gives "...1111"; a
				// number shorter than four characters throws and falls to "...err".
				holder.cardNum.setText("..." + current.getCardNumber().substring(current.getCardNumber().length() - 4));
			}
			catch (IndexOutOfBoundsException e) {
				holder.cardNum.setText("...err");
			}
	
			// get card name
			holder.cardName.setText(current.getCardHolder());
	
			// For sales and auths a VOID status wins over the result, then an APPROVED result
			// shows the auth code, otherwise the response text.
			if (typePayment.equals(TransactionType.SALE) || typePayment.equals(TransactionType.AUTH)) {
				if (typeStatus.equals(TransactionType.VOID)) {
					holder.auth.setText(current.getStatus());
				}
				else if (typeResult.equals(TransactionType.APPROVED)) {
					holder.auth.setText(current.getAuthCode());
				}
				else {
					holder.auth.setText(current.getResponse());
				}
			}
			else if (typePayment.equals(TransactionType.CREDIT)) {
				holder.auth.setText(current.getAuthCode());
				// Credits show their amount in parentheses, like cash refunds.
				holder.amount.setText("(" + holder.amount.getText() + ")");
			}

			// When no auth text ends up shown, the auth label is removed from the layout rather
			// than just hidden.
			if (holder.auth.getText().length() == 0)
				holder.labelAuth.setVisibility(TextView.GONE);
		}

		return convertView;
	}

	/**
	 * Returns time only for today, weekday and time within the last seven days, and MM/dd/yy for
	 * anything older; e.g. if today is Wednesday, a Monday 14:30 entry gives "Monday 14:30".
	 */
	public String formatDateTime(String dateTime) {
		try {
			Date date = DATE_INPUT.parse(dateTime);
			// Reads the formatter's own calendar, which parse has just set to the parsed moment,
			// to compare it against the two bounds.
			Calendar cal = DATE_INPUT.getCalendar();
			
			// today: time only; within the cut-off: weekday and time; older: date
			if (today.before(cal)) {
				return TIME.format(date);
			}
			// A timestamp exactly at today's midnight fails the check above and reaches here, so
			// it shows weekday and time, as does one exactly at the cut-off midnight.
			if (cutOff.after(cal)) {
				return DATE.format(date);
			}
			return DAY_TIME.format(date);
		} catch (ParseException e) {
			// Unparseable input yields an empty string, leaving the date label blank.
			return new String();
		}
	}

	/**
	 * Cache of one row's child views, stored as that row's tag.
	 */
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
