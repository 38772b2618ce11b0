/*
 * Shows one transaction's full details. onCreate sets up a custom title bar and the layout, gets
 * the analytics tracker and locks phones to portrait. It then reads the Transaction stored under
 * the "transaction" extra and hands it to initializeUi, which copies each field into its TextView.
 * The tracker set in onCreate is the one onBackPressed uses to log a back-key event. onStart and
 * onStop report the screen's visible lifetime to EasyTracker. initializeUi calls getters on the
 * transaction directly, so the launching Intent must carry that extra.
 */
package com.talvilin.library;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.talvilin.library.enums.TransactionType;
import com.talvilin.library.struct.Transaction;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TransactionMoreDetailsActivity extends Activity {

	/**
	 * Set once in onCreate and read by onBackPressed, so it must be non-null before any back
	 * press.
	 */
	private Tracker mTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set requestWindowFeature to display title
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// The custom-title feature must be requested before setContentView adds content, and the
		// title layout can only be installed with setFeatureInt after it.
		setContentView(R.layout.trans_more_details);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_terminal);

		// If getInstance throws IllegalStateException, the catch starts activity tracking and then
		// retries the lookup. mTracker therefore gets set on either path, unless those calls throw
		// as well.
		try {
	        mTracker = EasyTracker.getInstance(this);
	    } catch (IllegalStateException e) {
	    	EasyTracker.getInstance(this).activityStart(this);
	        mTracker = EasyTracker.getInstance(this);
	    }
		
		// Phones are locked to portrait mode
		if (!getResources().getBoolean(R.bool.isTablet)) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		Intent intent = getIntent();
		// A missing extra makes getSerializableExtra return null, which initializeUi would then
		// dereference. The cast also assumes the extra really is a Transaction.
		Transaction myTran = (Transaction) intent.getSerializableExtra("transaction");

		initializeUi(myTran);
	}

	/**
	 * Populates the fields on the transaction more details screen
	 * 
	 * @param myTran
	 *            the transaction to display
	 */
	private void initializeUi(Transaction myTran) {

		TextView mytitle = (TextView) findViewById(R.id.mytitle);

		// Every view is looked up before any text is set. Each id must resolve in the current
		// window, since a null result makes its later setText call throw.
		TextView tt = (TextView) findViewById(R.id.trans_ref_num);
		TextView myTransType = (TextView) findViewById(R.id.trans_type);
		TextView myDiscount = (TextView) findViewById(R.id.trans_discount);
		TextView myStatus = (TextView) findViewById(R.id.trans_status);
		TextView myBatch = (TextView) findViewById(R.id.trans_batch);
		TextView myAuth = (TextView) findViewById(R.id.trans_auth_code);
		TableRow myAvsPanel = (TableRow) findViewById(R.id.tv_avs_row);
		TextView myAvs = (TextView) findViewById(R.id.trans_avs_result);
		TableRow myCvvPanel = (TableRow) findViewById(R.id.tv_cvv2_row);
		TextView myCvv = (TextView) findViewById(R.id.trans_cvv2_result);
		TextView myDate = (TextView) findViewById(R.id.trans_date);
		TextView myTime = (TextView) findViewById(R.id.trans_time);
		TextView myInvoice = (TextView) findViewById(R.id.trans_invoice);
		TextView myOrderId = (TextView) findViewById(R.id.trans_order_id);
		TextView myponum = (TextView) findViewById(R.id.trans_po_number);
		TextView myDesc = (TextView) findViewById(R.id.trans_description);
		TextView myAmount = (TextView) findViewById(R.id.trans_amount);
		TextView myTax = (TextView) findViewById(R.id.trans_tax);
		TextView myCustomer = (TextView) findViewById(R.id.trans_card_holder);
		TextView myDataSource = (TextView) findViewById(R.id.trans_data_source);
		TextView myCard = (TextView) findViewById(R.id.trans_card_number);
		TextView myExp = (TextView) findViewById(R.id.trans_expiration);
		TextView tvAvsStreet = (TextView) findViewById(R.id.trans_avs_street);
		TextView myZip = (TextView) findViewById(R.id.trans_avs_zip);
		TextView myCreatedBy = (TextView) findViewById(R.id.trans_user);
		TextView mySource = (TextView) findViewById(R.id.trans_source);
		TextView myServerIp = (TextView) findViewById(R.id.trans_server_ip);
		TextView myClientIp = (TextView) findViewById(R.id.trans_client_ip);
		TextView myCustId = (TextView) findViewById(R.id.trans_bill_customer_number);
		TextView myFirstName = (TextView) findViewById(R.id.trans_bill_name_first);
		TextView myLastName = (TextView) findViewById(R.id.trans_bill_name_last);
		TextView myCompany = (TextView) findViewById(R.id.trans_bill_company);
		TextView myStreet = (TextView) findViewById(R.id.trans_bill_address);
		TextView myStreet2 = (TextView) findViewById(R.id.trans_bill_address2);
		TextView myCity = (TextView) findViewById(R.id.trans_bill_city);
		TextView myState = (TextView) findViewById(R.id.trans_bill_state);
		TextView myPostalCode = (TextView) findViewById(R.id.trans_bill_postalCode);
		TextView myCountry = (TextView) findViewById(R.id.trans_bill_country);
		TextView myPhone = (TextView) findViewById(R.id.trans_bill_phone);
		TextView myEmail = (TextView) findViewById(R.id.trans_bill_email);
		TextView myShipFirstName = (TextView) findViewById(R.id.trans_ship_name_first);
		TextView myShipLastName = (TextView) findViewById(R.id.trans_ship_name_last);
		TextView myShipCompany = (TextView) findViewById(R.id.trans_ship_company);
		TextView myShipStreet = (TextView) findViewById(R.id.trans_ship_address);
		TextView myShipStreet2 = (TextView) findViewById(R.id.trans_ship_address2);
		TextView myShipCity = (TextView) findViewById(R.id.trans_ship_city);
		TextView myShipState = (TextView) findViewById(R.id.trans_ship_state);
		TextView myShipPostalCode = (TextView) findViewById(R.id.trans_ship_postalCode);
		TextView myShipCountry = (TextView) findViewById(R.id.trans_ship_country);
		TextView myShipPhone = (TextView) findViewById(R.id.trans_ship_phone);

		mytitle.setText(R.string.title_details);
		tt.setText(myTran.getRefNum());
		myTransType.setText(myTran.getTransType());
		myStatus.setText(myTran.getStatus());
		myBatch.setText(myTran.getBatchId());
		myAuth.setText(myTran.getAuthCode());

		// AVS and CVV results are filled in for every transaction. For the exact, case-sensitive
		// type "Credit" their rows are then hidden, so the text is set but not shown.
		myAvs.setText(myTran.getAvsResult());
		myCvv.setText(myTran.getCvvResult());

		if (myTran.getTransType().equals("Credit")) {
			myAvsPanel.setVisibility(View.GONE);
			myCvvPanel.setVisibility(View.GONE);
		}
		
		// Both formatters read the same getDate() value: the first gives slash-separated two-digit
		// month, day and year, the second a 24-hour time such as 14:05:09. Locale.US keeps the
		// output the same whatever the device locale.
		SimpleDateFormat dFormat = new SimpleDateFormat("MM/dd/yy", Locale.US);
		myDate.setText(dFormat.format(myTran.getDate()));
		SimpleDateFormat tFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
		myTime.setText(tFormat.format(myTran.getDate()));

		myInvoice.setText(myTran.getInvoice());
		myOrderId.setText(myTran.getOrderId());
		myponum.setText(myTran.getPoNum());
		myDesc.setText(myTran.getDescription());

		// Amount and tax are shown as returned, with only a dollar sign prefixed; for example
		// "12.50" becomes "$12.50". No rounding or formatting happens here.
		myAmount.setText("$" + myTran.getAmount());
		myTax.setText("$" + myTran.getTax());
		myCustomer.setText(myTran.getCardHolder());
		myDataSource.setText(myTran.getDataSource());
		
		// An empty discount leaves the field with the layout's own text instead of a bare "$".
		if (myTran.getDiscount().length() > 0)
			myDiscount.setText("$" + myTran.getDiscount());
		
		TransactionType ttype = myTran.getTypePayment();

		// Card number and expiration are filled in only for payment types other than CASH,
		// CASH_REFUND and CHECK; for those three the fields keep the layout's text. equals is
		// called on ttype, so getTypePayment must not return null.
		if (!ttype.equals(TransactionType.CASH)
				&& !ttype.equals(TransactionType.CASH_REFUND)
				&& !ttype.equals(TransactionType.CHECK)) {
			// Only the last four characters are shown; for a 16-character number, substring(12)
			// keeps indices 12 to 15. The number needs at least four characters, or the start
			// index goes negative and substring throws.
			myCard.setText(myTran.getCardNumber().substring(
					myTran.getCardNumber().length() - 4));
			myExp.setText(myTran.getCardExpiration());
		}
		// The remaining fields, including the billing and shipping addresses, are copied straight
		// from their getters with no checks.
		tvAvsStreet.setText(myTran.getAvsStreet());
		myZip.setText(myTran.getAvsZip());
		myCreatedBy.setText(myTran.getUser());
		mySource.setText(myTran.getSource());
		myServerIp.setText(myTran.getServerIp());
		myClientIp.setText(myTran.getClientIp());
		myCustId.setText(myTran.getCustRefNum());
		myFirstName.setText(myTran.getBillFirstName());
		myLastName.setText(myTran.getBillLastName());
		myCompany.setText(myTran.getBillCompany());
		myStreet.setText(myTran.getBillStreet());
		myStreet2.setText(myTran.getBillStreet2());
		myCity.setText(myTran.getBillCity());
		myState.setText(myTran.getBillState());
		myPostalCode.setText(myTran.getBillZip());
		myCountry.setText(myTran.getBillCountry());
		myPhone.setText(myTran.getBillPhone());
		myEmail.setText(myTran.getCustEmail());

		myShipFirstName.setText(myTran.getShipFirstName());
		myShipLastName.setText(myTran.getShipLastName());
		myShipCompany.setText(myTran.getShipCompany());
		myShipStreet.setText(myTran.getShipStreet());
		myShipStreet2.setText(myTran.getShipStreet2());
		myShipCity.setText(myTran.getShipCity());
		myShipState.setText(myTran.getShipState());
		myShipPostalCode.setText(myTran.getShipZip());
		myShipCountry.setText(myTran.getShipCountry());
		myShipPhone.setText(myTran.getShipPhone());
	}


	@Override
	public void onBackPressed() {
		// The event is sent before super.onBackPressed, which by default finishes the activity.
		// Category, action and label name the screen and the key; the value is null.
		mTracker.send(MapBuilder
				.createEvent("transaction details more", /*Category*/
							 "button press", 			/*Action*/
							 "back key", 				/*Label*/ 
							 null)						/*value*/
				.build());

		super.onBackPressed();
	}
	
	
	
	@Override
	public void onStart() {
	    super.onStart();
	    // Paired with activityStop in onStop, so EasyTracker sees when this screen becomes visible
	    // and when it stops being visible.
	    EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}
	
}
