/*
 * Runs one order's screen: it creates or loads the order, adds items, gift cards, a customer and a
 * discount, takes payment, refunds payments and cancels, holds or reopens the order, persisting
 * changes through DBWrapper. onCreate reads settings, initializeUi builds the buttons and a
 * MergeAdapter list of customer, payments, line items and totals, and setupOrder then fills that
 * list either from the stored order named by the "order" extra or from a newly numbered order.
 * Each button starts a child activity with a request code, and onActivityResult merges the result
 * back into mOrderLines, mOrderPayments, mCustomer and mOrder, usually followed by updateAmounts
 * to recompute subtotal, discount, tax and amount due. Pay passes through an age check driven by
 * minAge, maxAge and restrictedItems and an optional tip prompt before finishTransaction picks a
 * payment screen. Partial and paid orders turn the item and customer buttons into email-receipt
 * and refund buttons.
 */
package com.talvilin.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.merge.MergeAdapter;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.talvilin.library.classes.CurrencyAmount;
import com.talvilin.library.classes.CustomBackgroundArrayAdapter;
import com.talvilin.library.classes.GiftCard;
import com.talvilin.library.classes.MyCustomDialog;
import com.talvilin.library.classes.OrderDetailsArrayAdapter;
import com.talvilin.library.classes.OrderPaymentArrayAdapter;
import com.talvilin.library.classes.PendingTransaction;
import com.talvilin.library.classes.RestrictedActions;
import com.talvilin.library.classes.SoapSecurityToken;
import com.talvilin.library.db.DBWrapper;
import com.talvilin.library.enums.Payment;
import com.talvilin.library.location.Locator;
import com.talvilin.library.soap.SoapAddress;
import com.talvilin.library.soap.SoapService;
import com.talvilin.library.soap.SoapTransactionDetail;
import com.talvilin.library.soap.SoapTransactionRequestObject;
import com.talvilin.library.struct.Customer;
import com.talvilin.library.struct.Order;
import com.talvilin.library.struct.Order.OrderType;
import com.talvilin.library.struct.OrderLine;
import com.talvilin.library.struct.OrderPayment;
import com.talvilin.library.struct.ProductItem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class OrderActivity extends ListActivity implements RestrictedActions
{
	/**
	 * Request codes for startActivityForResult, switched on in onActivityResult; the two
	 * RESTRICTED_ codes are also the action ids given to performRestrictedAction and the request
	 * codes of the PIN screen it opens.
	 */
	private static final int ADD_PRODUCT = 1;
	private static final int PAYMENT = 2;
	private static final int DISCOUNT = 3;
	private static final int CUSTOMER = 4;
	private static final int REFUND = 5;
	private static final int EDIT_PRODUCT = 6;
	private static final int RESTRICTED_CASH_REFUND = 7;
	private static final int RESTRICTED_CREDII_REFUND = 8;
	private static final int EDIT_DETAILS = 9;
	private static final int GIFT_CARD = 10;
	private static final int PROMPT_FOR_TIP = 11;
	/**
	 * Display format for the date in the status bar; stored dates use "yyyy-MM-dd HH:mm:ss" and
	 * are converted to this for display.
	 */
	private static final String FORMAT_DATE = "MMM d, yyyy";
	public static final String TAG = "OrderActivity";
	/**
	 * One minute in milliseconds; checkPin multiplies it for each auto-lock interval.
	 */
	private static final long JUST_A_MINUTE = 60000L;
	/**
	 * Tip text taken from the tip prompt's result and sent to the payment screen both as an extra
	 * and in the middleware map; stays "0.00" when no prompt ran.
	 */
	private String mTip = "0.00";
	private CurrencyAmount mAmountTotal;
	private CurrencyAmount mAmountPaid;
	/**
	 * Amount still owed; updateAmounts recomputes it from lines, discount, tax and non-refund
	 * payments, and a partial payment result lowers it directly.
	 */
	private CurrencyAmount mAmountDue;
	private CurrencyAmount mTax;
	private CurrencyAmount mDiscount;
	private CurrencyAmount mTaxableAmount;
	/**
	 * Discount mode read by updateAmounts: 0 treats mDiscountValue as a whole percent (clamped to
	 * 100 when set), 1 treats it as a fixed amount string.
	 */
	private int mDiscountType;
	private String mDiscountValue;
	/**
	 * Tax rate setting with its decimal point removed; updateAmounts divides by 100000, so a
	 * setting of "8.250" becomes 8250 and a factor of 0.0825, and the number of decimals written
	 * in the setting changes the factor.
	 */
	private long mTaxRate;
	private boolean mIsSyncing = false;
	/**
	 * This activity, kept so anonymous listeners and inner classes can use it as the Context for
	 * intents, dialogs and toasts.
	 */
	private Activity parent;

	/**
	 * The order record being edited; most result handlers change it in memory and some call
	 * updateOrder to persist it.
	 */
	private Order mOrder;
	/**
	 * Numeric order id used in extras and for reloading the order by Integer.toString.
	 */
	private int mOrderNum;
	private OrderType mOrderType;
	/**
	 * Same list object handed to mOrderLineAdapter, so the code changes it in place and calls
	 * notifyDataSetChanged instead of assigning a new list.
	 */
	private List<OrderLine> mOrderLines;
	private List<OrderPayment> mOrderPayments;
	/**
	 * Three display strings, in order subtotal, discount and tax, written by index in
	 * updateAmounts.
	 */
	private List<String> mOrderDetailsAmounts;
	/**
	 * Payment chosen by processNextRefund; the refund initiators and the REFUND result all read
	 * this one payment.
	 */
	private OrderPayment mOrderPayment;

	private Customer mCustomer;
	/**
	 * Holds the current customer at index 0; the CUSTOMER result replaces that slot or adds it
	 * when the list is empty.
	 */
	private ArrayList<Customer> mCustomers;

	/**
	 * Single list adapter that stacks, in order, the customer header and row, the payments header
	 * and adapter, the line items header and adapter, and the totals adapter.
	 */
	private MergeAdapter mAdapter;
	private TextView mHeaderOrders;
	private TextView mHeaderPayments;
	private TextView mHeaderCustomer;
	private View mCustomerView;

	private OrderLineArrayAdapter mOrderLineAdapter;
	private OrderDetailsArrayAdapter mOrderDetailsAdapter;
	private OrderPaymentArrayAdapter mOrderPaymentAdapter;

	private TextView mDueView;
	private TextView mOrderNumView;
	private TextView mOrderDateView;
	private Button mAddItem;
	private Button mDetails;
	private Button mAddCustomer;
	private Button mSetDiscount;
	private Button mPay;

	private Tracker mTracker;
	private AppSettings mApp;

	/**
	 * Set once any gift card is added to the order and passed to the payment screen along with
	 * giftCardList.
	 */
	private boolean hasGiftCard;
	private String encryptedGCData;
	private CurrencyAmount leftover;
	private CurrencyAmount difference;
	private String maskedGCard;

	private ArrayList<String> amountList;
	/**
	 * Gift cards sold in this order, passed to the payment screen as a Parcelable array; deleting
	 * a gift card line removes its card from here.
	 */
	private ArrayList<GiftCard> giftCardList;
	private ArrayList<String> cardNumberList;
	private ArrayList<String> encryptedList;
	/**
	 * Whether refunds need the manager PIN; recomputed in onResume from the manager PIN settings.
	 */
	private boolean mRestrictRefund;

	private int count = 0;
	/**
	 * True for partially paid orders; finishTransaction then keeps the total already stored on the
	 * order instead of overwriting it with the remaining amount due.
	 */
	private boolean preserveOriginalTotal = false;
	/**
	 * Value of the "orderposttax" setting, passed to the product editor opened from the long-press
	 * menu.
	 */
	private boolean postTax = false;
	private CurrencyAmount nonTaxAmount = new CurrencyAmount(0l, 2);
	TreeMap<Integer, ArrayList<ProductItem>> ageMap = new TreeMap<Integer, ArrayList<ProductItem>>();

	/**
	 * Pushes the edited customer to the server in the background, keyed by its ref num, and on
	 * success stamps the modification time and writes the customer to the local database. It reads
	 * mCustomer, which OnReadyListener updates just before starting it.
	 */
	private class SyncCustomerTask extends AsyncTask<Void, Void, Boolean> {
		private boolean mIsSyncing = false;

		@Override
		protected void onPreExecute() {
			mIsSyncing = true;
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			String ref = mCustomer.getRefNum();
			DBWrapper dbw = mApp.getDBWrapper();

			SoapSecurityToken token = new SoapSecurityToken(dbw.getSetting("sourceKey"), dbw.getSetting("sourcePin"));
			boolean result;
			SoapService ss = new SoapService(mApp);

			Hashtable<String, Object> ht = new Hashtable<String, Object>();
			ht.put("token", token);
			ht.put("refnum", ref);
			ht.put("customer", mCustomer);

			// On failure the local record is left as it was; only a successful server update is
			// mirrored in the database.
			result = ss.quickUpdateCustomer(ht);
			if(!result) {
				Log.d("Order_Result", "customer sync error!");
			} else {
				Calendar now = Calendar.getInstance();
				// Server timestamp format with a numeric zone offset; Locale.US keeps digits and
				// layout the same whatever the device language.
				SimpleDateFormat serverDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
				mCustomer.setDateModified(serverDF.format(now.getTime()));
				dbw.updateCustomer(mCustomer);
				Log.d("Order_Result", "customer updated in db!");
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean b) {
			if(!b) {
				Log.d("Order_Result", "Result: " + b);
			}else {
				Log.d("Order_Result", "Result: " + b);
			}
		}

	}

	/**
	 * Shared by two dialogs: the customer row's single-entry Delete dialog and the line item's
	 * Edit/Delete dialog. customerViewClicked, set only by the customer long-press, tells them
	 * apart, and both paths clear it after a choice.
	 */
	private DialogInterface.OnClickListener OptionsOnClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int item) {
			// The customer dialog has one entry, so any item index clears the customer from the
			// order and blanks every billing, shipping and contact field before saving.
			if(customerViewClicked) {
				// Reset it to be blank
				mCustomer = new Customer();
				mOrder.setCustomerRefNum("");

				mTracker.send(MapBuilder
						.createEvent("order", "button press", "cancel options", null)
						.build());
				Log.d(TAG, "Long press on customer view");
				mOrder.setCustomerRefNum("");
				mOrder.setBillingFirstName("");
				mOrder.setBillingLastName("");
				mOrder.setBillingAddress("");
				mOrder.setBillingAddress2("");
				mOrder.setBillingCity("");
				mOrder.setBillingState("");
				mOrder.setBillingZip("");

				mOrder.setCustomerRefNum("");
				mOrder.setShippingFirstName("");
				mOrder.setShippingLastName("");
				mOrder.setShippingAddress("");
				mOrder.setShippingAddress2("");
				mOrder.setShippingCity("");
				mOrder.setShippingState("");
				mOrder.setShippingZip("");

				mOrder.setBillingCompany("");
				mOrder.setBillingPhone("");
				mOrder.setEmail("");
				mOrder.setNotes("");

				// Hides the customer header and row again, matching their state before a customer
				// was chosen.
				mAdapter.setActive(mHeaderCustomer, false);
				mAdapter.setActive(mCustomerView, false);

				// update order in database
				mApp.getDBWrapper().updateOrder(mOrder);
				customerViewClicked = false;
			}else {
				// Item indices follow the entries built in setListViewLongClickAction: 0 is Edit,
				// 1 is Delete, and mItemNum was set by that long-press.
				switch(item) {
					case 0:
						// The edited line comes back as EDIT_PRODUCT and replaces the list entry
						// at mItemNum.
						Intent intent4 = new Intent(getApplicationContext(), Order_Product.class);
						intent4.putExtra("posttax", postTax);
						intent4.putExtra("orderLine", mOrderLines.get(mItemNum));
						startActivityForResult(intent4, EDIT_PRODUCT);
						break;
					case 1:
						OrderLine ol = mOrderLines.get(mItemNum);
						// Removes the line from the database first, by product ref num and order
						// id, then from the list and the age and gift card bookkeeping.
						mApp.getDBWrapper().deleteOrderLine(ol.getProductRefNum(), ol.getOrderId());
						mOrderLines.remove(mItemNum);
						restrictedItems.remove(ol.getProduct());
						giftCardList.remove(ol.getGiftCard()); // a deleted gift card is not activated
						mOrderLineAdapter.notifyDataSetChanged();
						updateAmounts();
						// goOverAgesAgain only ever lowers minAge, so it is reset first to let the
						// remaining lines set a fresh lowest age.
						minAge = 99999999;
						goOverAgesAgain();
						break;
					default:
						break;
				}
				customerViewClicked = false;
			}
		}
	};

	/**
	 * True between a long-press on the customer row and the next options choice; while true,
	 * long-presses on line items are ignored. Cancelling the customer dialog leaves it set until
	 * Add Customer or an options choice clears it.
	 */
	private boolean customerViewClicked = false;

	/**
	 * Feature requests must come before setContentView, and mApp must be set before initializeUi
	 * and setupOrder read settings; setupOrder in turn needs the views and lists initializeUi
	 * creates.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.order);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_address);

		parent = this;

		mApp = (AppSettings)getApplication();

		String postTaxStr = mApp.getDBWrapper().getSetting("orderposttax");
		postTax = Boolean.parseBoolean(postTaxStr);

		// If the tracker cannot be obtained yet, the activity is started with the tracker first
		// and the lookup retried.
		try {
			mTracker = EasyTracker.getInstance(this);
		}catch(IllegalStateException e) {
			EasyTracker.getInstance(this).activityStart(this);
			mTracker = EasyTracker.getInstance(this);
		}

		// Phones are locked to portrait; tablets follow the device orientation.
		if(!getResources().getBoolean(R.bool.isTablet))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		AudioSwiperHelper helper = new AudioSwiperHelper();
		// The swiper receiver is only created here; onResume registers it for headset-plug
		// broadcasts and onPause unregisters it.
		audioSwiperReceiver = new AudioSwiperBroadcastReceiver(mApp, this, helper);

		initializeUi();
		setupOrder();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.order_menu, menu);
		return true;
	}

	/**
	 * Every menu entry, including details, is handled only while the "saleType" setting is "Sale";
	 * otherwise an explanatory dialog is shown and the selection is consumed. The three gift card
	 * entries map to type codes 3, 6 and 1 for GiftCardActivity, whose result returns as
	 * GIFT_CARD.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(((AppSettings)parent.getApplication()).getDBWrapper().getSetting("saleType").equals("Sale")) {
			int type = -99;
			Intent openGC = null;
			// Handle item selection
			int itemId = item.getItemId();
			if(itemId == R.id.new_card) {
				type = 3;
			}else if(itemId == R.id.existing_card) {
				type = 6;
			}else if(itemId == R.id.check_card) {
				type = 1;
			}else if(itemId == R.id.details) {
				Intent order_details = new Intent(parent, Billing_Details.class);
				order_details.putExtra("order", mOrderNum);
				order_details.putExtra("customer", mCustomer);
				startActivityForResult(order_details, EDIT_DETAILS);
				return true;
			}

			// -99 means the selection was none of the gift card entries, so the framework handles
			// it.
			if(type != -99) {
				openGC = new Intent(parent, GiftCardActivity.class);
				log("Type = " + type);
				openGC.putExtra("type", type);
				startActivityForResult(openGC, GIFT_CARD);

				return true;
			}else {
				return super.onOptionsItemSelected(item);
			}
		}else { // Sale Type is not right!
			AlertDialog.Builder  dialog = new AlertDialog.Builder(OrderActivity.this);
			dialog.setTitle("Invalid Sale Type");
			dialog.setMessage("Cannot sell a gift card in 'Auth Only' mode. " +
					"Please change the sale type in Order Settings.");
			dialog.setPositiveButton(R.string.button_okay, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}

		return true;
	}

	/**
	 * Creates the gift card lists, wires the buttons, zeroes the amounts, builds the adapters and
	 * assembles the merged list; it runs once from onCreate before setupOrder.
	 */
	private void initializeUi()
	{
		giftCardList = new ArrayList<GiftCard>();
		amountList = new ArrayList<String>();
		encryptedList = new ArrayList<String>();
		cardNumberList = new ArrayList<String>();

		locator = Locator.getInstance(mApp, this);

		TextView saleHeader = (TextView)findViewById(R.id.mytitle);
		mDueView = (TextView)findViewById(R.id.order_due_amount);
		mOrderNumView = (TextView)findViewById(R.id.status_left);
		mOrderDateView = (TextView)findViewById(R.id.status_right);
		mAddItem = (Button)findViewById(R.id.but_order_item);
		mDetails = (Button)findViewById(R.id.but_order_details);
		mAddCustomer = (Button)findViewById(R.id.but_order_customer);
		mSetDiscount = (Button)findViewById(R.id.but_order_discount);
		mPay = (Button)findViewById(R.id.mybutton);

		saleHeader.setText(R.string.title_order);
		mPay.setText(R.string.button_pay);

		String taxRate = mApp.getDBWrapper().getSetting("taxRate");
		// The decimal point is dropped before parsing, e.g. "8.250" becomes 8250; text that cannot
		// be parsed leaves a rate of 0, so no tax is added.
		try{ mTaxRate = Long.parseLong(taxRate.replace(".", "")); }catch(NumberFormatException e){ e.printStackTrace(); mTaxRate = 0; }

		mAddItem.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mTracker.send(MapBuilder
					.createEvent("order", "button press", "add product", null)
						.build());
				// Opens the product picker in sale mode; the chosen line returns as ADD_PRODUCT.
				Intent i = new Intent(v.getContext(), Product_Category_Activity.class);
				i.putExtra("issale", true);
				startActivityForResult(i, ADD_PRODUCT);
			}
		});

		mDetails.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				Intent i = new Intent(parent, Billing_Details.class);
				i.putExtra("order", mOrderNum);
				i.putExtra("customer", mCustomer);
				startActivityForResult(i, EDIT_DETAILS);
			}
		});

		// Opens the customer picker; the chosen customer returns as CUSTOMER and is copied into
		// the order's billing and shipping fields.
		mAddCustomer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mTracker.send(MapBuilder
					.createEvent("order", "button press", "set customer", null)
						.build());
				customerViewClicked = false;
				Intent i = new Intent(v.getContext(), CustomerActivity.class);
				i.putExtra("issale", true);
				i.putExtra("type", 0);
				startActivityForResult(i, CUSTOMER);
			}
		});

		mSetDiscount.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mTracker.send(MapBuilder
					.createEvent("order", "button press", "set discount", null)
						.build());
				Intent i = new Intent(v.getContext(), Order_Discount.class);
				startActivityForResult(i, DISCOUNT);
			}
		});

		// Kept in a field because setPayButtonToReopen replaces this listener and reopenOrder
		// restores it.
		mPay.setOnClickListener(PayOnClickListener);

		// Setup currency amounts
		mAmountTotal = new CurrencyAmount(0l, 2);
		mTax = new CurrencyAmount(0l, 2);
		mAmountPaid = new CurrencyAmount(0l, 2);
		mAmountDue = new CurrencyAmount(0l, 2);
		mDiscount = new CurrencyAmount(0l, 2);
		mDiscountValue = "0";

		// Initialize list object
		mOrderLines = new ArrayList<OrderLine>();
		mOrderPayments = new ArrayList<OrderPayment>();
		mCustomers = new ArrayList<Customer>();
		// Three slots must exist because updateAmounts writes them with set(index), which fails on
		// an empty list.
		mOrderDetailsAmounts = new ArrayList<String>(3);
		for(int i=0; i<3; i++) {
			mOrderDetailsAmounts.add("0.00");
		}

		mCustomerView = initializeCustomerView();

		mOrderDetailsAdapter = new OrderDetailsArrayAdapter(this, mOrderDetailsAmounts);
		mOrderLineAdapter = new OrderLineArrayAdapter(this, mOrderLines);
		mOrderPaymentAdapter = new OrderPaymentArrayAdapter(this, mOrderPayments);

		mAdapter = new MergeAdapter();
		mHeaderCustomer = (TextView)LayoutInflater.from(this).inflate(R.layout.list_header, null);
		mHeaderPayments = (TextView)LayoutInflater.from(this).inflate(R.layout.list_header, null);
		mHeaderOrders = (TextView)LayoutInflater.from(this).inflate(R.layout.list_header, null);
		mHeaderCustomer.setText(R.string.header_customer);
		mHeaderPayments.setText(R.string.header_payments);
		mHeaderOrders.setText(R.string.header_lineItems);
		mAdapter.addView(mHeaderCustomer);
		mAdapter.addView(mCustomerView);
		// Long-press on the customer row offers only Delete, routed through OptionsOnClickListener
		// with customerViewClicked set so that listener takes its customer branch.
		mCustomerView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View customerView) {
				customerViewClicked = true;
				final CustomBackgroundArrayAdapter adapter;
				List<String> dialogItems = new ArrayList<String>();
				dialogItems.add(getString(R.string.button_delete));
				// Background resources run parallel to dialogItems; the single Delete entry gets
				// the red background.
				List<Integer> colours = new ArrayList<Integer>(dialogItems.size());
				colours.add(R.drawable.list_item_background_red);
				adapter = new CustomBackgroundArrayAdapter(OrderActivity.this, dialogItems, colours);
				AlertDialog.Builder builder = new AlertDialog.Builder(OrderActivity.this);
				builder.setAdapter(adapter, OptionsOnClickListener).setNegativeButton(
						R.string.button_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				builder.show();
				return true;
			}
		});

		mAdapter.addView(mHeaderPayments);
		mAdapter.addAdapter(mOrderPaymentAdapter);
		mAdapter.addView(mHeaderOrders);
		mAdapter.addAdapter(mOrderLineAdapter);
		mAdapter.addAdapter(mOrderDetailsAdapter);
		setListAdapter(mAdapter);
		// Customer and payment sections start hidden; setupOrder and the result handlers show them
		// once a customer or payment exists.
		mAdapter.setActive(mHeaderCustomer, false);
		mAdapter.setActive(mHeaderPayments, false);
		mAdapter.setActive(mCustomerView, false);

		// 99999999 is the "no age restriction found" sentinel checked by the Pay button.
		minAge = 99999999;
	}

	/**
	 * Two paths: with an "order" extra it loads that stored order, its payments, lines, products
	 * and customer and sets the buttons for its status; without one it allocates the next order
	 * number, advances the counter and creates an OPEN order row.
	 */
	private void setupOrder()
	{
		String orderIdString = getIntent().getStringExtra("order");
		if(orderIdString != null)
		{
			// A non-numeric id shows an error and finishes the activity; finish does not return,
			// so the lookup below still runs with the same string.
			try{ mOrderNum = Integer.parseInt(orderIdString); }catch(Exception e)
			{
				mOrderNum = 0;
				Toast.makeText(getApplicationContext(), R.string.toast_orderNumberError, Toast.LENGTH_SHORT).show();
				finish();
			}

			mOrder = mApp.getDBWrapper().getOrder(orderIdString);
			if(mOrder != null)
			{
				try{
					// Stored creation dates are reformatted for display; a date in another format
					// is shown as stored.
					mOrderDateView.setText(new SimpleDateFormat(FORMAT_DATE, Locale.US).format(new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss", Locale.US).parse(mOrder.getDateCreated()))); }catch(ParseException e){
							mOrderDateView.setText(mOrder.getDateCreated());
							e.printStackTrace();
				}
				mOrderNumView.setText(String.format(getString(R.string.label_orderNumber), mOrder.getOrderId()));

				mOrderPayments.addAll(mApp.getDBWrapper().getOrderPayments(orderIdString));
				// The payments header stays hidden when the order has no payments.
				if(mOrderPayments.size() != 0)
					mAdapter.setActive(mHeaderPayments, true);
				mOrderPaymentAdapter.notifyDataSetChanged();

				mOrderLines.addAll(mApp.getDBWrapper().getOrderLines(orderIdString));
				for(OrderLine ol : mOrderLines)
				{
					// Each line gets its product from the database by ref num so minimum ages are
					// known for the age check.
					ol.setProduct(mApp.getDBWrapper().getProduct(ol.getProductRefNum()));
					// As when added: age-restricted products are listed for the age check.
					if(ol.getProduct() != null && ol.getProduct().getMinAge() > 0)
						restrictedItems.add(ol.getProduct());
				}
				goOverAgesAgain();
				mOrderLineAdapter.notifyDataSetChanged();

				// An empty ref num means no customer is attached, so the customer section stays
				// hidden.
				if(!mOrder.getCustomerRefNum().equals(""))
				{
					mCustomer = mApp.getDBWrapper().getCustomer(mOrder.getCustomerRefNum());
					mCustomers.add(mCustomer);
					mCustomerEmail = mCustomer.getEmail();
					updateCustomerView();
					mAdapter.setActive(mHeaderCustomer, true);
					mAdapter.setActive(mCustomerView, true);
				}

				mDiscountValue = mOrder.getDiscountValue();
				mDiscountType = mOrder.getDiscountType();

				// Setup UI for order status
				mOrderType = mOrder.getOrderType();
				// OPEN keeps every control; PARTIAL keeps Pay but freezes the discount and turns
				// the item and customer buttons into email and refund; PAID does the same and
				// hides Pay; CANCELLED disables editing and makes Pay reopen the order.
				switch(mOrderType)
				{
					case OPEN:
						mPay.setVisibility(View.VISIBLE);
						break;
					case PARTIAL:
						preserveOriginalTotal = true;
						mPay.setVisibility(View.VISIBLE);
						mSetDiscount.setEnabled(false);
						setItemsButtonToEmail();
						setCustomerButtonToRefund();
						break;
					case PAID:
						mPay.setVisibility(View.INVISIBLE);
						mSetDiscount.setEnabled(false);
						setItemsButtonToEmail();
						setCustomerButtonToRefund();
						break;
					case CANCELLED:
						mAddItem.setEnabled(false);
						mAddCustomer.setEnabled(false);
						mSetDiscount.setEnabled(false);
						setPayButtonToReopen();
						break;
				}
				updateAmounts();
			}else
			{
				complain(getString(R.string.error_invalidOrderNumber));
			}
		}else
		{
			Date currentDate = new Date();
			SimpleDateFormat df = new SimpleDateFormat(FORMAT_DATE, Locale.US);
			mOrderDateView.setText(df.format(currentDate));

			// The new order takes the stored next number; a missing or non-numeric value shows an
			// error and finishes.
			try{ mOrderNum = Integer.parseInt(mApp.getDBWrapper().getSetting("nextOrder")); }catch(Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.toast_orderNewNumberError, Toast.LENGTH_SHORT).show();
				finish();
			}

			// Advances the counter, e.g. nextOrder 1005 with increment 1 gives this order 1005 and
			// stores 1006; DeleteOrderTask writes 1005 back if the order is abandoned empty.
			int increment = Integer.parseInt(mApp.getDBWrapper().getSetting("orderIncrementNumber"));
			mApp.getDBWrapper().updateSetting("nextOrder", Integer.toString(mOrderNum + increment));

			mOrderNumView.setText(String.format(getString(R.string.label_orderNumber), mOrderNum));

			mOrder = new Order();

			mOrder.setOrderId(Integer.toString(mOrderNum));

			mOrder.setOrderType(OrderType.OPEN);
			mOrderType = OrderType.OPEN;

			SimpleDateFormat dateCreatedFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			mOrder.setDateCreated(dateCreatedFormat.format(currentDate));
			// The new row id is kept on the order so later updateOrder calls target the same row.
			Long id = mApp.getDBWrapper().createOrder(mOrder);
			mOrder.setRowId(id);
		}
		// Only open orders allow editing and deleting lines by long-press.
		if(mOrderType.equals(OrderType.OPEN))
			setListViewLongClickAction();
	}

	public void showDatePickerDialog() {
		// Shown as a plain dialog: Android refuses to add a fragment that is a non-static inner class.
		new DatePickerFragment().onCreateDialog(null).show();
	}

	/**
	 * Receives connect and disconnect callbacks from the swiper receiver and shows a toast for
	 * each on the UI thread; a connection is only announced when a config file was found.
	 */
	public class AudioSwiperHelper implements AudioSwiperInterface {
		@Override
		public void connected(boolean configFileFound) {
			if(configFileFound){
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(parent, "PaySaber Connected", Toast.LENGTH_LONG).show();
					}
				});
			}
		}

		@Override
		public void disconnected() {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(parent, "PaySaber Disconnected", Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * Checks run in order: no lines shows an error; an unresolved age restriction shows the age
	 * alert; the "Prompt for Tip" setting opens the tip screen with the displayed due amount;
	 * otherwise payment starts with the current due amount.
	 */
	private View.OnClickListener PayOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{

			DBWrapper db = mApp.getDBWrapper();
			String promptForTip = db.getSetting("enableOrderTip");
			boolean isPromptForTip = promptForTip.equals("Prompt for Tip");
			if(mOrderLines.size() <= 0)
				complain(getString(R.string.error_noOrderItems));
			else if(minAge > 0 && minAge != 99999999){
				showMinAgeRestrictionAlert();
				return;
			}else if(isPromptForTip) {
				Intent intent = new Intent(OrderActivity.this, Prompt_For_Tip.class);
				intent.putExtra("amount", mDueView.getText().toString());
				intent.putExtra("option", "order");
				startActivityForResult(intent, PROMPT_FOR_TIP);
				return;
			}
			else
			{
				finishTransaction(mAmountDue.toString());
			}

		}
	};

	/**
	 * Takes the amount to charge as text and makes it mAmountDue, saves the order, then chooses
	 * the payment screen and starts it with request code PAYMENT. With no attached customer and
	 * exactly one enabled method, that method's screen opens directly, e.g. only cash enabled
	 * opens Cash_Activity; in every other case Payment_Options lets the user choose.
	 */
	public void finishTransaction(String amountTotal){
		mAmountDue = new CurrencyAmount(amountTotal);
		// mOrder can only be null here if it was never loaded, so the stored copy is fetched
		// before it is updated.
		if(mOrder == null){
			mOrder = mApp.getDBWrapper().getOrder(Integer.toString(mOrderNum));
		}
		if(!preserveOriginalTotal)
			mOrder.setTotalAmount(mAmountDue.toString());

		mApp.getDBWrapper().updateOrder(mOrder);

		DBWrapper db = mApp.getDBWrapper();
		// Check to see which tabs should be enabled
		boolean enableCC = Boolean.parseBoolean(db.getSetting("orderEnableCC"));
		boolean enableCash = Boolean.parseBoolean(db.getSetting("orderEnableCash"));
		boolean enableCheck = Boolean.parseBoolean(db.getSetting("orderEnableCheck"));
		boolean enableSplit = Boolean.parseBoolean(db.getSetting("orderEnableSplit"));
		boolean customerSet = Boolean.parseBoolean(db.getSetting("orderEnableCustomer"));
		boolean attached = false;
		// A customer counts as attached only when the customer option is enabled and the order
		// carries a customer ref num.
		if(customerSet && !mOrder.getCustomerRefNum().equals("")){
			attached = true;
		}

		Intent i = new Intent(this, Payment_Options.class);

		if(!attached){
			if(enableCC && !enableCash && !enableCheck && !enableSplit){
				i.putExtra("command", "cc:sale");
				i.setClass(this, QuickPay_Card.class);
			}else if(enableCash && !enableCC && !enableCheck && !enableSplit){
				i.setClass(this, Cash_Activity.class);
			}else if(enableCheck && !enableCC && !enableCash && !enableSplit){
				i.setClass(this, Check_Activity.class);
			}else if(enableSplit && !enableCC && !enableCash && !enableCheck){
				i.setClass(this, Split_Activity.class);
			}
		}

		i.putExtra("discount", mDiscount+"");
		i.putExtra("tag", TAG);
		// "total" is the due amount without tax, e.g. due 10.82 with tax 0.82 sends 10.00.
		i.putExtra("total", mAmountDue.subtract(mTax).toString());
		i.putExtra("tip", mTip);
		i.putExtra("amountDue", mAmountDue.toString());
		i.putExtra("amount", mAmountDue.toString());
		i.putExtra("tax", mTax.toString());
		i.putExtra("order", mOrderNum);
		i.putExtra("custnum", mOrder.getCustomerRefNum());
		i.putExtra("customer", mCustomer);
		// Gift cards sold in this order are activated once its card payment is approved.
		i.putExtra(AppSettings.KEY_HAS_GIFTCARD, hasGiftCard);
		i.putExtra(AppSettings.KEY_GIFT_CARDS, getGiftCardsArray(giftCardList));

		// The same amount, tax, tip and command are also packed into one map for the payment
		// screen.
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("amount", "" + mAmountDue.toString());
        hm.put("tax", "" + mTax.toString());
        hm.put("tip", "" + mTip);
        hm.put("command", "cc:sale");

		i.putExtra("middlewaredata", hm);

		startActivityForResult(i, PAYMENT);
	}


	/**
	 * toArray with a Parcelable[] target requires every GiftCard to be Parcelable; the array form
	 * is what Intent.putExtra accepts for parcelables.
	 */
	private Parcelable[] getGiftCardsArray(ArrayList<GiftCard> giftCardList) {
		Parcelable[] parcelArray = giftCardList.toArray(new Parcelable[giftCardList.size()]);
		return parcelArray;
	}

	/**
	 * OK refreshes the age limits and opens the birth-date picker, whose result decides whether
	 * payment starts; Skip refreshes them and starts payment without any age check.
	 */
	public void showMinAgeRestrictionAlert(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	  builder.setMessage(getResources().getString(
    			  R.string.warn_min_age_restriction))
         .setPositiveButton("OK", new DialogInterface.OnClickListener() {
    		   @Override
			   public void onClick(DialogInterface dialog, int id) {
    			  minAge = 99999999;
    			  goOverAgesAgain();
    			  showDatePickerDialog();
    		   }

    	   }).setNegativeButton("Skip",
                 new DialogInterface.OnClickListener() {
		    	   @Override
				   public void onClick(DialogInterface dialog, int id) {
		    		  minAge = 99999999;
		    		  goOverAgesAgain();
		    		  dialog.cancel();
		    		  finishTransaction(mAmountDue.toString());
		    	   }
    	   });

    	  builder.show();
	}


	public void showMinAgeCheckFailAlert(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
      	  builder.setMessage(getResources().getString(
      			  R.string.error_line_item_min_age_check_fail))
           .setNegativeButton("OK", new DialogInterface.OnClickListener() {
      		   @Override
			   public void onClick(DialogInterface dialog, int id) {
      			   dialog.cancel();
      		   }
      	   });

      	  builder.show();
	}

	// Methods for Refund Processing
	private void setItemsButtonToEmail()
	{
		mAddItem.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View button)
			{
				mTracker.send(MapBuilder
					.createEvent("order", "button press", "email", null)
						.build());
				String email = "";
				if(mOrder.getEmail() != null && mOrder.getEmail().compareTo("") != 0)
					email = mOrder.getEmail();
				else
					email = mCustomerEmail;

				// The dialog lets the address be edited and hands the final value to
				// OnReadyListener, which sends the receipt.
				Dialog dialog = new MyCustomDialog(OrderActivity.this, getString(R.string.button_emailReceipt), email, 2, new OnReadyListener());
				dialog.show();
			}
		});

		mAddItem.setBackgroundResource(R.drawable.nav_btn_email_x);
		mAddItem.setText(getString(R.string.button_email));
	}

	/**
	 * Repurposes the customer button to refund payments one at a time, and disables it at once
	 * when no payment has an amount left to refund.
	 */
	private void setCustomerButtonToRefund()
	{
		mAddCustomer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View button)
			{
				mTracker.send(MapBuilder
					.createEvent("order", "button press", "refund payment", null)
						.build());
				processNextRefund();
			}
		});

		mAddCustomer.setBackgroundResource(R.drawable.nav_btn_refund_x);
		mAddCustomer.setText(R.string.button_refund);
		updateRefundableState();
	}

	private void setPayButtonToReopen()
	{
		mPay.setText(R.string.button_reopen);
		mPay.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mTracker.send(MapBuilder
					.createEvent("order", "button press", "reopen", null)
						.build());
				reopenOrder();
			}
		});
	}

	/**
	 * Restores the open-order controls and listeners and marks the order OPEN in memory only; the
	 * change is stored the next time updateOrder runs, e.g. on Pay or Hold.
	 */
	private void reopenOrder()
	{
		mAddItem.setEnabled(true);
		mAddCustomer.setEnabled(true);
		mSetDiscount.setEnabled(true);
		mPay.setText(R.string.button_pay);
		mPay.setOnClickListener(PayOnClickListener);
		setListViewLongClickAction();
		mOrder.setOrderType(OrderType.OPEN);
		mOrderType = OrderType.OPEN;
	}

	/**
	 * Walks payments from last to first and picks the first with a refundable amount other than
	 * exactly "0.00", e.g. with a card payment followed by a fully refunded cash payment, the card
	 * payment is chosen. Cash, check and invoice use the cash refund path, every other card type
	 * the credit path; only one payment is handled per press, and nothing happens when none is
	 * refundable.
	 */
	private void processNextRefund()
	{
		OrderPayment p;

		for(int i=mOrderPayments.size()-1; i>=0; i--)
		{
			p = mOrderPayments.get(i);
			if(p.getAvailableRefundAmount().equals("0.00"))
				continue;
			else
			{
				mOrderPayment = p;
				switch(p.getCardType())
				{
					case CASH:
					case CHECK:
					case INVOICE:
						performRestrictedAction(RESTRICTED_CASH_REFUND);
						break;
					default:
						performRestrictedAction(RESTRICTED_CREDII_REFUND);
						break;
				}
				break;
			}
		}
	}

	/**
	 * Builds a cash refund of the chosen payment's whole remaining refundable amount, linked to
	 * its original transaction, with the order's details, 20 custom fields and billing and
	 * shipping addresses, and opens QuickPay_Amount; its result returns as REFUND.
	 */
	private void initiateCashRefund()
	{
		DBWrapper dbw = mApp.getDBWrapper();
		SoapSecurityToken token = new SoapSecurityToken(dbw.getSetting("sourceKey"), dbw.getSetting("sourcePin"));
		PendingTransaction trans = new PendingTransaction();
		trans.setCardType(Payment.CASH);
		// The amount is the remaining refundable balance, so a payment already partly refunded
		// only gives back what is left.
		trans.setTotalAmount(new CurrencyAmount(mOrderPayment.getAvailableRefundAmount()));
		trans.setDescription("Order #" + mOrder.getOrderId());
		trans.setInvoice(mOrder.getOrderId());
		trans.setPonum(mOrder.getPoNum());

		trans.setOriginalTransRefNum(mOrderPayment.getTransRefNum());

		SoapTransactionRequestObject request = new SoapTransactionRequestObject();
		request.setSoftware(mApp.getSoftware());
		request.setCommand("cash:refund");
		request.setCustomerID(mOrder.getCustomerRefNum());

		SoapTransactionDetail details = new SoapTransactionDetail();
		details.setAmount(trans.getTotalAmount());
		details.setInvoice(mOrderPayment.getOrderId());
		details.setOrderID(mOrderPayment.getOrderId());
		details.setDescription(String.format("Order #%d", mOrderNum));
		details.setComments(mOrder.getNotes());
		details.setPONum(mOrder.getPoNum());

		for(int i=0; i<20; i++)
		{
			details.setCustomFieldKey(i, mOrder.getCustomFieldKey(i));
			details.setCustomFieldValue(i, mOrder.getCustomFieldValue(i));
		}

		SoapAddress billingAddress = new SoapAddress();
		billingAddress.setFirstName(mOrder.getBillingFirstName());
		billingAddress.setLastName(mOrder.getBillingLastName());
		billingAddress.setStreet(mOrder.getBillingAddress());
		billingAddress.setStreet2(mOrder.getBillingAddress2());
		billingAddress.setCity(mOrder.getBillingCity());
		billingAddress.setState(mOrder.getBillingState());
		billingAddress.setZip(mOrder.getBillingZip());
		billingAddress.setPhone(mOrder.getBillingPhone());
		billingAddress.setEmail(mOrder.getEmail());
		request.setBillingAddress(billingAddress);

		SoapAddress shippingAddress = new SoapAddress();
		shippingAddress.setFirstName(mOrder.getShippingFirstName());
		shippingAddress.setLastName(mOrder.getShippingLastName());
		shippingAddress.setStreet(mOrder.getShippingAddress());
		shippingAddress.setStreet2(mOrder.getShippingAddress2());
		shippingAddress.setCity(mOrder.getShippingCity());
		shippingAddress.setState(mOrder.getShippingState());
		shippingAddress.setZip(mOrder.getShippingZip());
		request.setShippingAddress(shippingAddress);
		request.setDetails(details);

		Intent intent = new Intent(OrderActivity.this, QuickPay_Amount.class);
		intent.putExtra("tag", TAG);
		intent.putExtra("token", token);
		intent.putExtra("request", request);
		intent.putExtra("transaction", trans);
		intent.putExtra("command", "cash:refund");
		intent.putExtra("transactionType", 104);
		startActivityForResult(intent, REFUND);
	}

	/**
	 * Builds a card credit for the chosen payment's remaining refundable amount, copying the
	 * masked card, type, expiry and holder from the payment and linking the original transaction;
	 * unlike the cash path it sends the details separately and no addresses.
	 */
	private void initiateCreditCardRefund()
	{
		DBWrapper dbw = mApp.getDBWrapper();
		SoapSecurityToken token = new SoapSecurityToken(dbw.getSetting("sourceKey"), dbw.getSetting("sourcePin"));

		PendingTransaction pt = new PendingTransaction();
		pt.setTotalAmount(new CurrencyAmount(mOrderPayment.getAvailableRefundAmount()));
		pt.setTipAmount(new CurrencyAmount(0l, 2)); // the result screen adds the tip to the day's summary
		pt.setDescription("Order #" + mOrder.getOrderId());
		pt.setInvoice(mOrder.getOrderId());
		pt.setPonum(mOrder.getPoNum());
		pt.setCommand("quickcredit");
		pt.setCardNumber(mOrderPayment.getCardNumMasked());
		pt.setCardType(mOrderPayment.getCardType());
		pt.setCardExpire(mOrderPayment.getCardExpiration());
		pt.setCardHolder(mOrderPayment.getCardHolder());

		pt.setOriginalTransRefNum(mOrderPayment.getTransRefNum());
		SoapTransactionDetail stDetails = new SoapTransactionDetail();
		stDetails.setAmount(pt.getTotalAmount());
		stDetails.setInvoice(mOrderPayment.getOrderId());
		stDetails.setOrderID(mOrderPayment.getOrderId());
		stDetails.setDescription(String.format("Order #%d", mOrderNum));
		stDetails.setComments(mOrder.getNotes());
		stDetails.setPONum(mOrder.getPoNum());

		for(int i=0; i<20; i++)
		{
			stDetails.setCustomFieldKey(i, mOrder.getCustomFieldKey(i));
			stDetails.setCustomFieldValue(i, mOrder.getCustomFieldValue(i));
		}

		Intent intent = new Intent(OrderActivity.this, QuickPay_Amount.class);
		intent.putExtra("tag", TAG);
		intent.putExtra("token", token);
		intent.putExtra("transaction", pt);
		intent.putExtra("details", stDetails);
		intent.putExtra("command", "cc:credit");
		intent.putExtra("transactionType", 104);
		startActivityForResult(intent, REFUND);
	}


	// Methods for long click operations on items in the ListView
	private void setListViewLongClickAction()
	{
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, View view, int position, long id)
			{
				// The row id is used as the index into mOrderLines; an id outside the int range
				// cancels the long-press.
				try{ mItemNum = safeLongToInt(id); }catch(IllegalArgumentException e){ e.printStackTrace(); return false; }

				if(mOrderPayments.size() != 0 || !mOrderLineAdapter.equals(mAdapter.getAdapter(position)))
					return false;

				if(customerViewClicked)
					return false;

				final CustomBackgroundArrayAdapter adapter;
				List<String> dialogItems = new ArrayList<String>();
				dialogItems.add(getString(R.string.button_edit));
				dialogItems.add(getString(R.string.button_delete));
				List<Integer> colours = new ArrayList<Integer>(dialogItems.size());
				// A null entry leaves Edit with the default background; Delete gets the red one.
				colours.add(null);
				colours.add(R.drawable.list_item_background_red);

				adapter = new CustomBackgroundArrayAdapter(OrderActivity.this, dialogItems, colours);

				AlertDialog.Builder builder = new AlertDialog.Builder(OrderActivity.this);
				builder.setAdapter(adapter, OptionsOnClickListener)
						.setNegativeButton(R.string.button_cancel,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								return;
						}
				});
				builder.show();

				return true;
			}
		});
	}

	/**
	 * Tapping a line item opens it for editing under the same conditions as the long-press, and
	 * additionally only while the order is OPEN.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// Check if the list item clicked was part of the orderLines
		if(!mOrderType.equals(OrderType.OPEN) || mOrderPayments.size() != 0 || !mOrderLineAdapter.equals(mAdapter.getAdapter(position)))
			return;

		try{ mItemNum = safeLongToInt(id); }catch(IllegalArgumentException e){ log(e.getMessage()); return; }
		Intent intent = new Intent(getApplicationContext(), Order_Product.class);
		intent.putExtra("orderLine", mOrderLines.get(mItemNum));
		startActivityForResult(intent, EDIT_PRODUCT);
	}

	/**
	 * Recomputes subtotal, discount, tax and due from mOrderLines, the discount settings and
	 * non-refund payments, then refreshes the due label and the three totals rows. Callers run it
	 * after any change to lines, discount or payments.
	 */
	private void updateAmounts()
        {
		CurrencyAmount subtotal = new CurrencyAmount(0l, 2);
		CurrencyAmount totalWithoutTax = new CurrencyAmount(0l, 2);
		for(OrderLine ol : mOrderLines)
		{
			CurrencyAmount newAmount = new CurrencyAmount(ol.getTotalAmount());
			log("Subtotal111 = " + subtotal.toString());
			subtotal = subtotal.add(newAmount);
		}

		// Type 0 multiplies the subtotal by the percent value passed with precision 2; type 1
		// strips the decimal point and passes the digits with precision 2. Any other type keeps
		// the previous discount.
		switch(mDiscountType)
		{
			case 0:
				mDiscount = subtotal.multiply(new CurrencyAmount(Long.parseLong(mDiscountValue), 2));
				break;
			case 1:
				mDiscount = new CurrencyAmount(Long.parseLong(mDiscountValue.replace(".", "")), 2);
				break;
		}

		mTax = new CurrencyAmount(0l, 2);
		mTaxableAmount = new CurrencyAmount(0l, 2);
		DBWrapper dbw = mApp.getDBWrapper();
		String sDiscTaxSetting = dbw.getSetting("taxbeforediscount");
		// The "taxbeforediscount" setting: when true, tax is charged on the undiscounted amount;
		// when false, the discount's share is taken off the tax as well.
		boolean discBeforeTax = Boolean.parseBoolean(sDiscTaxSetting);
		for(OrderLine ol : mOrderLines)
		{
			//taxable
			if(!ol.isTaxable())
				continue;
			CurrencyAmount newAmount = new CurrencyAmount(ol.getTotalAmount());
			BigDecimal temp = newAmount.toBigDecimal();

			// Only positive taxable lines add tax, e.g. a 10.00 line at rate 8250 gives 82500.00 /
			// 100000 = 0.825, rounded half-even to 0.82; zero or negative lines add nothing.
			if(temp.compareTo(new BigDecimal(0)) > 0)
			{
				BigDecimal taxRate = new BigDecimal("100000");
				BigDecimal totalAmount = temp.multiply(new BigDecimal(mTaxRate));
				BigDecimal calculatedTax = totalAmount.divide(taxRate, 2, RoundingMode.HALF_EVEN);
				mTax = mTax.add(new CurrencyAmount(calculatedTax.toString()));
				mTaxableAmount = mTaxableAmount.add(newAmount);
			}

			// Each pass recomputes tax from the whole taxable amount so far, replacing the
			// per-line sum; because the discount reduction below starts from this fresh value, it
			// is applied once and not compounded across lines.
			mTax = mTaxableAmount.multiply(new CurrencyAmount(mTaxRate, 5), 2);

			// The totals assigned inside this loop are replaced after it; what persists from here
			// is mDiscount and the reduced mTax.
			if(mDiscountType == 0)
			{
				if(discBeforeTax)
				{
					mAmountTotal = subtotal.multiply(mTaxRate);
				}else
				{
					mDiscount = subtotal.multiply(new CurrencyAmount(Long.parseLong(mDiscountValue), 2));
					mDiscount.setPrecision(2);
					//now compute total
					mAmountTotal = subtotal.subtract(mDiscount);
					mAmountTotal = mAmountTotal.multiply(mTaxRate);

					// remove the discounted share from the tax
					CurrencyAmount extraTax = mTax.multiply(new CurrencyAmount(Long.parseLong(mDiscountValue), 2));
					extraTax.setPrecision(2);
					mTax = mTax.subtract(extraTax);
				}
			}else
			{
				if(discBeforeTax)
				{
					//if discBeforeTax, just pretend there was no discount
					mAmountTotal = subtotal.multiply(mTaxRate);
				}else
				{
					// A fixed discount becomes a ratio of the subtotal at 12 decimals, e.g. 5.00
					// off 50.00 gives 0.1, so tax of 4.00 loses 0.40 and becomes 3.60.
					String discountRatio = ""+((new CurrencyAmount(mDiscountValue)).toBigDecimal().divide(subtotal.toBigDecimal(), 12, RoundingMode.HALF_EVEN));
					mDiscount = subtotal.multiply(new CurrencyAmount(discountRatio), 2);
					mDiscount.setPrecision(2);
					//now compute total
					mAmountTotal = subtotal.subtract(mDiscount);
					mAmountTotal = mAmountTotal.multiply(mTaxRate);

					// remove the discounted share from the tax
					CurrencyAmount extraTax = mTax.multiply(new CurrencyAmount(discountRatio), 2);
					extraTax.setPrecision(2);
					mTax = mTax.subtract(extraTax);
				}
			}
		}

		// Total is subtotal plus tax; the discount is subtracted separately below, so the due
		// amount is subtotal + tax − discount − payments.
		mAmountTotal = subtotal.add(mTax);
		
		mAmountDue = mAmountTotal;
		// round subtotal and tax to currency values
        subtotal = new CurrencyAmount(subtotal.toCurrencyString());
        mTax = new CurrencyAmount(mTax.toCurrencyString());
               
        log("subtotal = " + subtotal + "   Tax = " + mTax);
		mAmountDue = mAmountTotal.subtract(mDiscount);

		// Refund entries are not subtracted, so a refund leaves the due amount as it was.
		for(OrderPayment p : mOrderPayments)
		{
			if(!p.isRefund())
				mAmountDue = mAmountDue.subtract(new CurrencyAmount(p.getCostAmount()));
		}

		// A negative due amount shows as zero, and tax is zeroed too, since both fields then refer
		// to the same zero amount.
		if(mAmountDue.getAmount() < 0)
		{
			mTax = new CurrencyAmount("0.00");
			mAmountDue = mTax;
		}

		// Adds the dollar sign only when the currency string does not already have one.
		if(mAmountDue.toCurrencyString().contains("$"))
			mDueView.setText(mAmountDue.toCurrencyString());
		else
			mDueView.setText("$" + mAmountDue.toCurrencyString());  

		// Slots follow the totals rows' order: subtotal, discount, tax.
		mOrderDetailsAmounts.set(0, subtotal.toString());
        DecimalFormat df = new DecimalFormat("0.00");
        log("Double Discount = " + mDiscount.toDouble());
        String discount = df.format(mDiscount.toDouble());
        log("Discount = " + discount);
		mOrderDetailsAmounts.set(1, discount);
		mOrderDetailsAmounts.set(2, mTax.toString());
		mOrderDetailsAdapter.notifyDataSetChanged();
	}

	/**
	 * Enables the refund button while any payment's refundable amount is not exactly "0.00"; the
	 * REFUND result writes exactly "0.00" once a payment is used up.
	 */
	private void updateRefundableState()
	{
		boolean refundable = false;

		for(OrderPayment p : mOrderPayments)
		{
			if(!p.getAvailableRefundAmount().equals("0.00"))
			{
				refundable = true;
				break;
			}
		}

		mAddCustomer.setEnabled(refundable);
	}

	// Close or hold an order
	private void showCloseOrderDialog()
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.title_order))
			  .setMessage(getString(R.string.warn_orderCancel))
			  .setPositiveButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener()
			  {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					mOrder.setOrderType(OrderType.CANCELLED);
					mApp.getDBWrapper().updateOrder(mOrder);

					dialog.dismiss();

					finish();
				}
			  })
			  .setNeutralButton(getString(R.string.button_hold), new DialogInterface.OnClickListener()
			  {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Order o = mApp.getDBWrapper().getOrder(Integer.toString(mOrderNum));
					if(o != null)
					{
						mOrder.setTotalAmount(mAmountDue.toString());
						mApp.getDBWrapper().updateOrder(mOrder);
					}

					dialog.dismiss();

					finish();
				}
			  })
			  .setNegativeButton(getString(R.string.button_continue), new DialogInterface.OnClickListener()
			  {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			  });
		AlertDialog ad = dialog.create();
		ad.show();
	}

	/**
	 * Called by processNextRefund with a RESTRICTED_ code. When refunds are restricted, the PIN
	 * screen opens with the same code as its request code and a successful result starts the
	 * refund in onActivityResult; otherwise the refund starts at once.
	 */
	@Override
	public void performRestrictedAction(int action)
	{
		switch(action)
		{
			case RESTRICTED_CASH_REFUND:
                if(mRestrictRefund) {
                    Intent intent = new Intent(OrderActivity.this, Pin_Activity.class);
                    intent.putExtra("type", 1);
                    startActivityForResult(intent, RESTRICTED_CASH_REFUND);
                }else {
                    initiateCashRefund();
                }
				break;
			case RESTRICTED_CREDII_REFUND:
                if(mRestrictRefund) {
                    Intent intent = new Intent(OrderActivity.this, Pin_Activity.class);
                    intent.putExtra("type", 1);
                    startActivityForResult(intent, RESTRICTED_CREDII_REFUND);
                }else {
                    initiateCreditCardRefund();
                }
				break;
			default:
				log("Action is not restricted!");
				break;
		}
	}

	/**
	 * Index of the line being edited or deleted, set by the long-press and tap handlers and read
	 * when the edit result returns.
	 */
	private int mItemNum;

	/**
	 * Only successful results are handled; cancelled child screens change nothing. PIN results
	 * continue the refund; every other code reads its data from the result's extras.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent b1)
	{
		log("ONACTIVITY RESULT  " + requestCode);
		if(resultCode == Activity.RESULT_OK)
		{
			switch(requestCode)
			{
				case RESTRICTED_CASH_REFUND:
					initiateCashRefund();
					break;
				case RESTRICTED_CREDII_REFUND:
					initiateCreditCardRefund();
					break;
				default:
					Bundle b = b1.getExtras();
					int count = b.size();

				switch(requestCode)
					{
						case PROMPT_FOR_TIP: {
							String amount = b1.getStringExtra("amount");
							mTip = b1.getStringExtra("tip");
							finishTransaction(amount);
							break;
						}
						// A product already in the order gets its quantity raised by one, saved
						// and recalculated, and the handler returns early; a new product is added
						// as its own line.
						case ADD_PRODUCT:
							OrderLine olNew = (OrderLine)b.getSerializable("orderLine");
							if(olNew != null)
							{
								// Check if the item already exists inside of the ListView
								for(OrderLine ol : mOrderLines)
								{
									Log.d(TAG, "OrderLine Name 1 = " + ol.getName());
									if(ol.getProductRefNum().equals(olNew.getProductRefNum()))
									{
										ol.setQuantity(ol.getQuantity() + 1);
										ol.updateTotalAmount();
										Log.d(TAG, "OrderLine Name 2 = " + ol.getName());
										mOrderLineAdapter.notifyDataSetChanged();
										// Update product in DB
										mApp.getDBWrapper().updateOrderLine(ol);
										updateAmounts();
										return;
									}
								}

								// If it doesn't exist, add it to the list
								try{
									// Keeps the highest and lowest nonzero minimum ages up to date
									// and lists age-restricted products for the check at payment.
									int checkMinAge = olNew.getProduct().getMinAge();
									if(checkMinAge > this.maxAge && checkMinAge != 0) {
										this.maxAge = checkMinAge;
									}
									if(checkMinAge < this.minAge && checkMinAge != 0){
										this.minAge = checkMinAge;
									}
									if(checkMinAge > 0){
										restrictedItems.add(olNew.getProduct());
									}
								}catch(Exception e){
									// line without a product has no age restriction
								}

								// The order id must be set before the line is inserted so it is
								// stored under this order.
								olNew.setOrderId(mOrder.getOrderId());
								mOrderLines.add(olNew);
								mApp.getDBWrapper().createOrderLine(olNew);
								mOrderLineAdapter.notifyDataSetChanged();
								updateAmounts();
							}
							break;
						case GIFT_CARD:
							log("Gift Card");
							hasGiftCard = true;
							// A missing amount becomes empty text, which is then used as the gift
							// card's amount and the line's price.
							String amount = b.getString("amount");
							if(amount == null) {
								amount = "";
							}

							encryptedGCData = b.getString("encryptedData");

							String card = b.getString("card");

							GiftCard g = null;

							// Without a "card" extra the result carries a ready GiftCard, whose
							// masked number and encrypted data are used; with one, a new GiftCard
							// is built from the amount, encrypted data, the masked number kept
							// from any earlier card, the security token and the given mode.
							if(card == null) {
								g = b.getParcelable("giftcard");
								g.setAmount(amount);
								card = g.getMaskedGCard();
								encryptedGCData = g.getEncryptedGCData();
							}else {
								DBWrapper dbw = mApp.getDBWrapper();
								SoapSecurityToken token = new SoapSecurityToken(dbw.getSetting("sourceKey"), dbw.getSetting("sourcePin"));
								g = new GiftCard((amount == null)?"":amount,
										(encryptedGCData == null)?"":encryptedGCData,
										(maskedGCard == null)?"":maskedGCard, token, parent);
								g.setMode(b.getInt("mode"));
							}

							if(card.contains("*")) {
								maskedGCard = card.substring(6);
								maskedGCard = "******" + maskedGCard;
							}else {
								maskedGCard = card;
							}

							maskedGCard = card;
							// The masked number stored on the card and shown in the line name is
							// the card string as received.
							g.setMaskedGCard(maskedGCard);

							// The four lists are appended together, so index i in each refers to
							// the same card.
							amountList.add(amount);
							encryptedList.add(encryptedGCData);
							cardNumberList.add(maskedGCard);
							giftCardList.add(g);

							// Gift card lines share a fixed product ref num and SKU, are never
							// taxed and always have quantity 1.
							OrderLine gc = new OrderLine(g);

							gc.setProductRefNum("666666666666");
							gc.setSku("NOSKU");
							gc.setName("Gift Card "+ maskedGCard);
							gc.setPrice(amount);
							gc.setTaxable(false);

							gc.setOrderId(mOrder.getOrderId());
							gc.setQuantity(1);

							mOrderLines.add(gc);

							mApp.getDBWrapper().createOrderLine(gc);
							mOrderLineAdapter.notifyDataSetChanged();
							updateAmounts();
							break;

						case EDIT_PRODUCT:
							OrderLine ol = (OrderLine)b.getSerializable("orderLine");
							log("Edited = " + ol.getPrice());
							// Replaces the line at the index recorded when the edit began; age
							// limits are not recomputed here.
							mOrderLines.set(mItemNum, ol);
							//Update OL in DB
							mApp.getDBWrapper().updateOrderLine(ol);
							mOrderLineAdapter.notifyDataSetChanged();
							updateAmounts();
							break;
						case PAYMENT:
							log("Payment");
							// The payment screen updates the stored order, so it is reloaded to
							// read the new status. PAID returns to the main screen and clears the
							// activities above it; PARTIAL keeps this screen, lowers the due
							// amount and lists the stored payments; any other status changes
							// nothing.
							mOrder = mApp.getDBWrapper().getOrder(Integer.toString(mOrderNum));
							if(mOrder.getOrderType().equals(OrderType.PAID)) {
								mOrder.setDiscountValue(mDiscountValue);
								mOrder.setDiscountType(mDiscountType);
								log("Paid");
								Intent i = new Intent(getApplicationContext(), TabAct.class);
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(i);
							}
							else if(mOrder.getOrderType().equals(OrderType.PARTIAL))
							{
								log("ELSE");
								preserveOriginalTotal = true;
								mOrderType = OrderType.PARTIAL; // leaving no longer offers to cancel or hold it
								String amountPaid = b.getString("amountPaid");
								CurrencyAmount caAmountPaid = new CurrencyAmount(amountPaid);
								mAmountPaid = mAmountPaid.add(caAmountPaid);
								mAmountDue = mAmountDue.subtract(caAmountPaid);
								// The due amount never shows below zero, e.g. 10.00 due with 12.00
								// paid shows 0.00.
								if(mAmountDue.getAmount() < 0)
									mAmountDue = new CurrencyAmount(0l, 2);

								mDueView.setText(mAmountDue.toCurrencyString());
								//clear current order payments
								mOrderPayments.clear();
								mOrderPayments.addAll(mApp.getDBWrapper().getOrderPayments(Integer.toString(mOrderNum)));
								mAdapter.setActive(mHeaderPayments, true);
								mOrderPaymentAdapter.notifyDataSetChanged();
							}
							break;


						case DISCOUNT:
							mDiscountValue = b.getString("discount");
							mDiscountType = b.getInt("type");
							// A percent discount above 100 is capped, e.g. "150" becomes "100";
							// percent values must be whole numbers for Integer.parseInt.
							if(mDiscountType == 0) {
								if(Integer.parseInt(mDiscountValue) > 100) {
									mDiscountValue = "100";
								}
							}
							// Discount changes are kept on the order in memory and stored when
							// updateOrder next runs.
							mOrder.setDiscountValue(mDiscountValue);
							mOrder.setDiscountType(mDiscountType);
							updateAmounts();
							break;
						case CUSTOMER:
							mAdapter.setActive(mHeaderCustomer, true);
							mAdapter.setActive(mCustomerView, true);
							mCustomer = (Customer)b.getSerializable("customer");
							// Replaces the existing customer, or adds the first one when the list
							// is still empty.
							try {
								mCustomers.set(0, mCustomer);
							}catch(IndexOutOfBoundsException e) {
								mCustomers.add(mCustomer);
							}
							updateCustomerView();
							//update order with customer data
							mOrder.setCustomerRefNum(mCustomer.getRefNum());
							mOrder.setBillingFirstName(mCustomer.getFirstName());
							mOrder.setBillingLastName(mCustomer.getLastName());
							mOrder.setBillingAddress(mCustomer.getStreet());
							mOrder.setBillingAddress2(mCustomer.getStreet2());
							mOrder.setBillingCity(mCustomer.getCity());
							mOrder.setBillingState(mCustomer.getState());
							mOrder.setBillingZip(mCustomer.getZip());
							mOrder.setShippingFirstName(mCustomer.getFirstName());
							mOrder.setShippingLastName(mCustomer.getLastName());
							mOrder.setShippingAddress(mCustomer.getShip_street());
							mOrder.setShippingAddress2(mCustomer.getShip_street2());
							mOrder.setShippingCity(mCustomer.getShip_city());
							mOrder.setShippingState(mCustomer.getShip_state());
							mOrder.setShippingZip(mCustomer.getShip_zip());
							mOrder.setShippingCountry(mCustomer.getShip_country());
							mOrder.setBillingCompany(mCustomer.getCompany());
							mOrder.setBillingPhone(mCustomer.getPhone());
							mOrder.setEmail(mCustomer.getEmail());
							mOrder.setNotes(mCustomer.getNotes());
							mApp.getDBWrapper().updateOrder(mOrder);
							break;
						case REFUND:
							// The "type" extra carries whether the refund succeeded; on failure
							// only the button state is refreshed.
							boolean success = b.getBoolean("type");
							if(success)
							{
								CurrencyAmount amountPaid = new CurrencyAmount(b.getString("amountPaid"));
								CurrencyAmount availableRefund = new CurrencyAmount(mOrderPayment.getAvailableRefundAmount());
								availableRefund = availableRefund.subtract(amountPaid);
								// Used-up payments are stored as exactly "0.00", e.g. 20.00
								// available minus 20.00 refunded, because refund checks compare
								// that string.
								if(availableRefund.getAmount() <= 0)
									mOrderPayment.setAvailableRefundAmount("0.00");
								else
									mOrderPayment.setAvailableRefundAmount(availableRefund.toString());

								mApp.getDBWrapper().updateOrderPayment(mOrderPayment);
								mOrderPayments.clear();
								mOrderPayments.addAll(mApp.getDBWrapper().getOrderPayments(mOrder.getOrderId()));
								mOrderPaymentAdapter.notifyDataSetChanged();
								updateAmounts();
							}
							updateRefundableState();
							break;
						case EDIT_DETAILS:
							// Replace old information with information from the stored order
							Order updated = mApp.getDBWrapper().getOrder(Integer.toString(mOrderNum));
							mOrder.setBillingFirstName(updated.getBillingFirstName());
							mOrder.setBillingLastName(updated.getBillingLastName());
							mOrder.setBillingAddress(updated.getBillingAddress());
							mOrder.setBillingAddress2(updated.getBillingAddress2());
							mOrder.setBillingCity(updated.getBillingCity());
							mOrder.setBillingState(updated.getBillingState());
							mOrder.setBillingZip(updated.getBillingZip());
							mOrder.setPoNum(updated.getPoNum());
							mOrder.setBillingPhone(updated.getBillingPhone());
							mOrder.setEmail(updated.getEmail());
							mOrder.setNotes(updated.getNotes());
							for(int i=0; i<20; i++)
							{
								mOrder.setCustomFieldKey(i, updated.getCustomFieldKey(i));
								mOrder.setCustomFieldValue(i, updated.getCustomFieldValue(i));
							}
							break;
					}
					break;
			}
		}
	}



	/**
	 * Inflates the customer row once and keeps its text views in a holder tag, so
	 * updateCustomerView can refill it without searching the view again.
	 */
	private View initializeCustomerView()
	{
		View v;
		LayoutInflater li;
		CustomerViewHolder cvh;

		li = LayoutInflater.from(this);
		v = li.inflate(R.layout.row_ordercustomer, null);
		cvh = new CustomerViewHolder();
		cvh.name = (TextView)v.findViewById(R.id.row_main);
		cvh.company = (TextView)v.findViewById(R.id.row_optional);
		v.setTag(cvh);

		return v;
	}

	private void updateCustomerView()
	{
		CustomerViewHolder cvh = (CustomerViewHolder)mCustomerView.getTag();
		String name = mCustomer.getFirstName() + " " + mCustomer.getLastName();
		String company = mCustomer.getCompany();

		// An empty company hides its line so the row shows only the name.
		if(company.equals(""))
		{
			cvh.company.setVisibility(View.GONE);
			cvh.name.setText(name);
		}else
		{
			cvh.company.setVisibility(View.VISIBLE);
			cvh.name.setText(name);
			cvh.company.setText(company);
		}
	}

	private static class CustomerViewHolder
	{
		private TextView name;
		private TextView company;
	}

	/**
	 * Converts list row ids to indices, throwing for values outside the int range, e.g.
	 * 2147483648.
	 */
	private int safeLongToInt(long l) throws IllegalArgumentException
	{
		if(l < Integer.MIN_VALUE || l > Integer.MAX_VALUE)
			throw new IllegalArgumentException(String.format(getString(R.string.error_longToInt), l));
		return (int) l;
	}

	private void complain(String message)
	{
		AlertDialog ad = (new AlertDialog.Builder(this)).create();
		ad.setTitle(R.string.title_error);
		ad.setMessage(message);
		ad.setButton(getString(R.string.button_okay),new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) { return; }
			}
		);
		ad.show();
	}

	/**
	 * Leaving an open order with lines and an amount due asks whether to cancel or hold it; an
	 * order with no lines and nothing due is deleted and its number released; anything else just
	 * closes.
	 */
	@Override
	public void onBackPressed()
	{
		if(mOrderType.equals(OrderType.OPEN) && mOrderLines.size() != 0 && mAmountDue.toDouble() > 0 )
			showCloseOrderDialog();
		else
		{
			if(mAmountDue.toDouble() == 0 && mOrderLines.size() == 0)
			{
				new DeleteOrderTask().execute();
				finish();
			}else
			{
				mTracker.send(MapBuilder
					.createEvent("order", "button press", "back key", null)
						.build());
				finish();
			}
		}
	}

	// Analytics startup/stop
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Deletes the empty order and writes its number back as the next order number so it is reused;
	 * a result of -1 from deleteOrder counts as failure.
	 */
	private class DeleteOrderTask extends AsyncTask<Integer, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Integer... args) {
			int didDelete = mApp.getDBWrapper().deleteOrder(mOrder.getOrderId());

			//replace next order number with current order number
			mApp.getDBWrapper().updateSetting("nextOrder", Integer.toString(mOrderNum));

			Log.d("Order_List", "order deleted in ? : " + (didDelete != -1));
			return (didDelete==-1)?false:true;
		}
	}

	/**
	 * checkPin runs first and may replace this screen with the PIN screen. Refunds need the PIN
	 * only when the manager PIN is enabled, a non-empty manager PIN is set and refund restriction
	 * is turned on.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		checkPin();

		IntentFilter i=new IntentFilter("android.intent.action.HEADSET_PLUG");
		registerReceiver(audioSwiperReceiver, i);

		DBWrapper db = mApp.getDBWrapper();
		String restrictCount = db.getSetting("enableManagerPin");
		boolean maxTransactions = Boolean.parseBoolean(restrictCount);
		String pin = ((AppSettings)getApplication()).getDBWrapper().getSetting("managerPin");
		if(maxTransactions && pin.length() != 0) {
			String refund = db.getSetting("restrictRefundTransaction");
			mRestrictRefund = Boolean.parseBoolean(refund);
		}else {
			mRestrictRefund = false;
		}
	}

	@Override
	protected void onPause() {
		// Undoes the registration done in onResume so the receiver is only active while this
		// screen is in front.
		super.onPause();
		if(audioSwiperReceiver != null) {
			audioSwiperReceiver.unbindService();
			audioSwiperReceiver.disconnectSwiper();
			unregisterReceiver(audioSwiperReceiver);
		}
	}

	/**
	 * Stores the current time as the last pause on every call; the delta is time since the last
	 * pause that AppSettings recorded. With a 4-digit PIN and a matching interval, e.g. "5 Minute" reaching 300000
	 * ms, the PIN screen opens and this activity closes. "8 Hours" needs strictly more than the
	 * interval.
	 */
	private void checkPin() {
		if(mApp == null)
			mApp = (AppSettings)getApplication();

		String interval = mApp.getDBWrapper().getSetting("autoLock");

		Date d = new Date();
		long now = d.getTime();
		long then = mApp.getLastPause();
		long delta = now - then;

		mApp.setLastPause(now);

		if(!interval.equals("Never"))
		{
			if(mApp.getDBWrapper().getSetting("pin").length() == 4)
			{
				// Thresholds are 60000, 300000, 900000 and 3600000 ms, and 28800000 ms for eight
				// hours.
				if ((interval.equals("1 Minute") && delta >= JUST_A_MINUTE) ||
					(interval.equals("5 Minute") && delta >= 5 * JUST_A_MINUTE) ||
					(interval.equals("15 Minute") && delta >= 15 * JUST_A_MINUTE) ||
					(interval.equals("1 Hour") && delta >= 60 * JUST_A_MINUTE) ||
					(interval.equals("8 Hours") && delta > 8 * 60 * JUST_A_MINUTE))
				{
					Intent i = new Intent(getApplicationContext(), Pin_Activity.class);
					startActivity(i);
					finish();
					return;
				}
			}
		}
	}

	/**
	 * Discards every message, so the log calls in this class produce no output.
	 */
	private void log(String s) {
	}

	/**
	 * Products with a minimum age above zero, filled as lines are added or loaded and pruned on
	 * delete; the date picker checks each to list the ones the buyer is too young for.
	 */
	private ArrayList<ProductItem> restrictedItems = new ArrayList<ProductItem>();
	private Locator locator;
	private AudioSwiperBroadcastReceiver audioSwiperReceiver;

	/**
	 * True when someone born on the picked date has reached minAge by today's date; a minAge of 0
	 * always passes. Month values from both dates come from Calendar, so they are compared on the
	 * same base. E.g. a buyer whose 18th birthday is tomorrow gives year difference 18, month
	 * difference 0 and day difference -1, so minAge 18 fails; the negative maxAge sentinel always
	 * passes.
	 */
	public boolean compareAge(int thisYear, int pickedYear,
								int thisMonth, int pickedMonth, int thisDay, int pickedDay, int minAge){
		int YearsDifference = thisYear - pickedYear;
		int MonthsDifference = thisMonth - pickedMonth;
		int DaysDifference = thisDay - pickedDay;

		if(minAge != 0){
			if(YearsDifference > minAge)
			{
				return true;
			}else if(YearsDifference == minAge)
			{
				if(MonthsDifference < 0){
					return false;
				}else if(MonthsDifference > 0)
				{
					return true;
				}else if (MonthsDifference == 0){
					if(DaysDifference < 0){
						return false;
					}else{
						return true;
					}
				}
			}else if(YearsDifference < minAge){
				return false;
			}
		}

		return true;
	}

	/**
	 * Applies the same age test as compareAge.
	 */
	public boolean compareMinMaxAge(int thisYear, int pickedYear,
			  int thisMonth, int pickedMonth, int thisDay, int pickedDay,
			  int minAge){
		int YearsDifference = thisYear - pickedYear;
		int MonthsDifference = thisMonth - pickedMonth;
		int DaysDifference = thisDay - pickedDay;

		if(minAge != 0){
			if(YearsDifference > minAge)
			{
				return true;
			}else if(YearsDifference == minAge)
			{
				if(MonthsDifference < 0){
					return false;
				}else if(MonthsDifference > 0)
				{
					return true;
				}else if (MonthsDifference == 0){
					if(DaysDifference < 0){
						return false;
					}else{
						return true;
					}
				}
			}else if(YearsDifference < minAge){
				return false;
			}
		}

		return true;
	}
	/**
	 * Sentinels -99999999 and 99999999 mean no age limit was found. Both are static, so all
	 * instances of this activity share them.
	 */
	private static int maxAge = -99999999;
	private static int minAge = 99999999;


	 /**
	  * Supplies the birth-date dialog and handles its result; today's year, month and day are
	  * captured when the object is created, which showDatePickerDialog does just before showing
	  * it.
	  */
	 @SuppressLint("ValidFragment")
	public class DatePickerFragment extends DialogFragment
	 	implements DatePickerDialog.OnDateSetListener {

		final Calendar calendar = Calendar.getInstance();
		int[] nowArray = { calendar.get(Calendar.YEAR),
                   calendar.get(Calendar.MONTH),
                   calendar.get(Calendar.DAY_OF_MONTH)};

		int thisYear = nowArray[0];
		int thisMonth = nowArray[1];
		int thisDay = nowArray[2];

		/**
		 * Cancelling the date dialog refreshes the age limits and leaves payment unstarted.
		 */
		DialogInterface.OnClickListener negClickListener = new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			        dialog.cancel();
			        minAge = 99999999;
			        goOverAgesAgain();
			        log("Cancel was Clicked");
			    }
		};

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
		    return new CustomDatePickerDialog(OrderActivity.this, this, negClickListener, thisYear, thisMonth, thisDay);
		}


		@Override
		public void onDateSet(DatePicker view, int pickedYear, int pickedMonth,
	                    int pickedDay) {
				// The customer must be old enough for every item, so the highest minimum age counts.
				if (compareAge(thisYear, pickedYear, thisMonth, pickedMonth, thisDay, pickedDay, maxAge)){
				    Toast.makeText(parent, "Age Verification Successful", Toast.LENGTH_LONG).show();
				    finishTransaction(mAmountDue.toString());

				}else{

					ArrayList<String> itemsNotYetVerifiedNames = new ArrayList<String>();
					for(ProductItem pi : restrictedItems){
						if(!compareAge(thisYear, pickedYear, thisMonth, pickedMonth, thisDay, pickedDay, pi.getMinAge())){
							itemsNotYetVerifiedNames.add(pi.getName());
						}
					}

					// Lists only the products the buyer fails, then works out the whole-year age,
					// e.g. a birthday later this year lowers the year difference by one; "years"
					// is used only for ages above 1. Payment is not started on this path.
					if(itemsNotYetVerifiedNames.size() > 0){
						CustomUnderAgeListDialog customUnderAgeListDialog = new CustomUnderAgeListDialog(
								parent, "Under Age", itemsNotYetVerifiedNames);
						customUnderAgeListDialog.show();
						Calendar c = Calendar.getInstance();
						int age = c.get(Calendar.YEAR) - pickedYear;
						if(c.get(Calendar.MONTH) < pickedMonth || (c.get(Calendar.MONTH) == pickedMonth && c.get(Calendar.DAY_OF_MONTH) < pickedDay)){
							age--;
						}
						if(age == -1) age = 0;

						customUnderAgeListDialog.setMessage(String.format("The customer is %d year%s old. They cannot purchase the product%s listed below.",age,(age > 1)?"s":"",(itemsNotYetVerifiedNames.size() > 1)?"s":""));
					}
				}
		}

	 }

	 /**
	  * Only ever lowers minAge, skipping lines without a product and ages of 0; maxAge, the highest
	  * age, is worked out afresh. Callers reset minAge to 99999999 first when they need a fresh value.
	  */
	 public void goOverAgesAgain(){
			maxAge = -99999999;
			for(OrderLine ol : mOrderLines){
				if(ol != null && ol.getProduct() != null){
					// This local shadows the static field, which is reached as this.minAge.
					int minAge = ol.getProduct().getMinAge();
					if(minAge > maxAge && minAge != 0){
						maxAge = minAge;
					}
					if(minAge < this.minAge && minAge != 0){
						this.minAge = minAge;
					}
				}
			}
		}

	/** Email Stuff Start Here **/
	private Handler mHand = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(msg.what == 8)
			{
				boolean wasEmailed = msg.getData().getBoolean("receiptEmailed");

				AlertDialog alertDialog = new AlertDialog.Builder(OrderActivity.this).create();

				if(!wasEmailed)
				{
					alertDialog.setTitle(R.string.title_emailFail);
					alertDialog.setMessage(getString(R.string.error_emailReceipt));
				}else
				{
					alertDialog.setTitle(R.string.title_emailSent);
					alertDialog.setMessage(getString(R.string.text_emailSent));
				}

				alertDialog.setButton(getString(R.string.button_okay),new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) { return; }
				});
				
				alertDialog.show();
			}
		}
	};

	/**
	 * Customer email loaded in setupOrder, used when the order itself has no email.
	 */
	private String mCustomerEmail;

	/**
	 * Sends the receipt for the first payment's transaction, so the order needs at least one
	 * payment or get(0) throws. The customer's stored email is updated and synced in the
	 * background, and the send reports back to mHand.
	 */
	private class OnReadyListener implements MyCustomDialog.ReadyListener
	{
		@Override  // email is passed in from MyCustomDialog
		public void ready(String email)
		{
			SoapService ss = new SoapService(mApp);

			DBWrapper dbw = mApp.getDBWrapper();
			SoapSecurityToken token = new SoapSecurityToken(dbw.getSetting("sourceKey"), dbw.getSetting("sourcePin"));

			String template = mApp.getDBWrapper().getSetting("template");

			if (template.length() <= 0) // fall back to the default template
				template = "tranapi_customer";
			
			// Set the request object
			Hashtable<String, Object> ht = new Hashtable<String, Object>();
			ht.put("token", token);
			ht.put("refnum", mOrderPayments.get(0).getTransRefNum());

			// Receipt template name from settings, or the default when the setting is empty.
			ht.put("receiptname", template);
			ht.put("email", email);
			if(mCustomer != null){
				mCustomer.setEmail(email);
				new SyncCustomerTask().execute();
			}
			ss.EmailTransactionReceiptByNameAsync(ht, mHand);
		}
	}
}
