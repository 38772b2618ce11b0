/*
 * Shows one category's products as a filterable list. It loads them from the local database on a
 * background thread and passes them to the UI thread through a handler that holds the activity
 * weakly. In sale mode, a tapped product, or a product passed straight in the extras, goes back to
 * the caller as a one-unit OrderLine and the activity finishes. Otherwise a tap opens the Product
 * screen and a long press offers deletion. Add and delete both go through performRestrictedAction,
 * which may ask for a PIN first. onResume re-reads those restrictions, checks auto-lock, reloads
 * the list and registers a refresh receiver that onPause unregisters.
 */
package com.talvilin.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvilin.library.classes.ProductArrayAdapter;
import com.talvilin.library.classes.RestrictedActions;
import com.talvilin.library.classes.SoapSecurityToken;
import com.talvilin.library.db.DBWrapper;
import com.talvilin.library.soap.SoapService;
import com.talvilin.library.struct.Category;
import com.talvilin.library.struct.OrderLine;
import com.talvilin.library.struct.ProductItem;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public class CategoryListActivity extends ListActivity implements RadioGroup.OnCheckedChangeListener, RestrictedActions {
	private static final String TAG = "CategoryListActivity";
	
	/**
	 * LOAD_DB is only used as a handler message code. ADD_PRODUCT and DELETE_PRODUCT are both
	 * action ids for performRestrictedAction and request codes for the PIN activity, so
	 * onActivityResult can resume the same action.
	 */
	private static final int LOAD_DB = 0;
	private static final int ADD_PRODUCT = 1;
	private static final int DELETE_PRODUCT = 2;
	private static final int SALE = 3;

	private TextView mFilter;
	private Button mAddButton;
	private Drawable mClear;
	private Button mAction;
	private Bundle intentExtras;
	private ProductArrayAdapter mAdapter;
	private RadioGroup mSelection;
	private AppSettings mApp;
	private ArrayList<ProductItem> mProducts;
	private Category mCategory;
	/**
	 * The product the current action works on. A row tap or a confirmed long press sets it, and
	 * editProduct and DeleteProductTask read it later.
	 */
	private ProductItem mProduct;
	private WeakHandler mHandler;
	private ProgressBar mProgress;
	private TextView mEmpty;
	private RefreshListReceiver mRefreshListReceiver;
	private IntentFilter mRefreshIntentFilter;
	/**
	 * Set on every onResume from settings, and forced to false unless the manager PIN is enabled
	 * and non-empty.
	 */
	private boolean mRestrictAdd;
	private boolean mRestrictDelete;
	private boolean productSelect = false;
	private boolean dontEdit = false;

	private boolean isSale;
	

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The custom title feature must be requested before setContentView, or the title layout
		// set after it cannot be applied.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.product_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_address);

		log("IN CATEGOTY LIST ACTIVITY");

		mApp = (AppSettings) getApplication();
		mHandler = new WeakHandler(this);
		
		// Phones are locked to portrait, while tablets keep free rotation.
		if(!getResources().getBoolean(R.bool.isTablet))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		initializeUi();
	}

	private void initializeUi() {
		final TextView title;

		title = (TextView) findViewById(R.id.mytitle);
		mAction = (Button) findViewById(R.id.mybutton);
		mAddButton = (Button) findViewById(R.id.but_products_add);
		mFilter = (TextView) findViewById(R.id.product_list_filter);
		mSelection = (RadioGroup) findViewById(R.id.filter_group);
		mClear = getResources().getDrawable(R.drawable.clear_button);
		mProgress = (ProgressBar) findViewById(R.id.list_progress);
		mEmpty = (TextView) getListView().getEmptyView();

		// Reads the extras "issale", "position" and "category". A missing "category" would make
		// o.getClass() fail, so callers must always supply it.
		intentExtras = getIntent().getExtras();
		isSale = intentExtras.getBoolean("issale");
		int position = intentExtras.getInt("position");
		log("position = " + position);
		// Any position above zero stops the automatic jump to the edit screen below. For example,
		// position 0 in non-sale mode opens Product at once, on top of this list.
		if (position > 0)
			dontEdit = true;
		Serializable o = intentExtras.getSerializable("category");
		Log.d(TAG,"object is " + o.getClass());
		if (isSale) {

			// In sale mode the "category" extra may really be a product. When it is, no list is
			// shown and the selection is returned at once.
			if (o.getClass().equals(ProductItem.class)) {
				Log.d(TAG, "is product");
				productSelect = true;
			} else {
				productSelect = false;
			}
			
			if (productSelect) {
				Log.d(TAG,"is sale");
				//create item and return
				ProductItem product = (ProductItem) o;
				OrderLine orderLine = new OrderLine();
				orderLine.setProduct(product);
				orderLine.setProductRefNum(product.getRefNum());
				orderLine.setName(product.getName());
				orderLine.setPrice(product.getPrice());
				orderLine.setQuantity(1);
				// Taxable is true only when the product's taxable text is exactly "Taxable"; any
				// other value, including null, gives false.
				orderLine.setTaxable("Taxable".equals(product.getTaxable()));
				orderLine.setSku(product.getSku());
				
				// The launching intent is reused as the result, and the original extras are copied
				// back so the caller gets its own request data along with the order line.
				final Intent response = getIntent();
				response.putExtra("orderLine", orderLine);
				response.putExtras(intentExtras);
				setResult(RESULT_OK, response);
				finish();
				// Returning here skips all listener and receiver setup below. That is acceptable
				// only because finish() has already been called.
				return;
		} else {
			// Browsing a category inside a sale hides the add controls, since a tap in sale mode
			// returns a product instead of editing it.
			mAction.setVisibility(View.GONE);
			mAddButton.setVisibility(View.GONE);
			Log.d(TAG, "not a product");
			
			mCategory = (Category) intentExtras.getSerializable("category");
		}
			
		} else {
			Log.d(TAG, "not a sale");
			final RelativeLayout statusBar = (RelativeLayout) findViewById(R.id.status_bar);
			statusBar.setVisibility(View.GONE);
			
			mCategory = (Category) intentExtras.getSerializable("category");
			if (!dontEdit) {
				
				// No row has been tapped yet, so mProduct is null and editProduct opens whatever
				// product the launching extras carry.
				editProduct();
				
		}
		
	}
		title.setText(mCategory.getName());
		mAction.setText(R.string.button_add);

		mSelection.setOnCheckedChangeListener(this);

		// Sets a listener for the EditText drawable
		mClear.setBounds(0, 0, mFilter.getLineHeight(), mFilter.getLineHeight());
		mFilter.setCompoundDrawables(null, null, null, null);
		mFilter.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Index 2 is the right-hand drawable. A touch counts as the clear button only on
				// ACTION_UP within the rightmost lineHeight pixels inside the padding: with width
				// 400, padding 10 and line height 40, x above 350 clears the text.
				if (mFilter.getCompoundDrawables()[2] != null)
					if (event.getAction() == MotionEvent.ACTION_UP)
						if (event.getX() > (mFilter.getWidth() - mFilter.getPaddingRight() - mFilter.getLineHeight())) {
							mFilter.setText("");
							mFilter.setCompoundDrawables(null, null, null, null);
						}
				// Returning false lets the text view still handle the touch normally, for focus
				// and cursor placement.
				return false;
			}
		});

		mFilter.addTextChangedListener(FilterTextWatcher);
		mFilter.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus)
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
							mFilter.getWindowToken(), 0);
			}
		});
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
				mFilter.getWindowToken(), 0);

		isSale = intentExtras.getBoolean("issale");
		// The add button and long-press delete are wired only outside sale mode.
		if (!isSale) {
			mAction.setOnClickListener(AddItemOnClickListener);
			getListView().setOnItemLongClickListener(DeleteOnItemLongClickListener);
		} else {
			mAction.setVisibility(View.GONE);
		}

		// The receiver is created here but is only registered between onResume and onPause.
		mRefreshListReceiver = new RefreshListReceiver();
		mRefreshIntentFilter = new IntentFilter(
				"com.talvilin.library.REFRESH_LIST");
	}

	@Override
	protected void onListItemClick(final ListView list, final View view, final int position, final long id) {
		// mProduct is set before either branch so that editProduct below sends the tapped product.
		mProduct = mAdapter.getItem(position);
		log("product is : " + mProduct.getName());
		if (isSale) {
			final ProductItem product = mAdapter.getItem(position);
			OrderLine orderLine = new OrderLine();
			log("Product qty pricing = " + product.getQuantityPricing());
			
			orderLine.setProduct(product);
			orderLine.setProductRefNum(product.getRefNum());
			orderLine.setName(product.getName());
			orderLine.setPrice(product.getPrice());
			orderLine.setQuantity(1);
			orderLine.setTaxable("Taxable".equals(product.getTaxable()));
			orderLine.setSku(product.getSku());
			
			// As in initializeUi, the result rides on the launching intent, but here the extras
			// are not copied back again.
			final Intent response = getIntent();
			response.putExtra("orderLine", orderLine);
			setResult(RESULT_OK, response);
			finish();
		} else {
			editProduct();
		}
	}

	private AdapterView.OnItemLongClickListener DeleteOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(final AdapterView<?> adapter, final View view, final int position, final long id) {

			// The product name is put into the warning text, and mProduct is only replaced when
			// the user confirms. Cancelling leaves the current selection unchanged.
			new AlertDialog.Builder(CategoryListActivity.this)
					.setTitle(R.string.title_productDelete)
					.setMessage(
							String.format(getString(R.string.warn_inventoryDelete),
									((ProductItem) mAdapter.getItem(position)).getName()))
					.setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							mProduct = mAdapter.getItem(position);
							performRestrictedAction(DELETE_PRODUCT);
							dialog.dismiss();
						}
					})
					.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
						}
					}).create().show();

			return true;
		}

	};

	private View.OnClickListener AddItemOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			performRestrictedAction(ADD_PRODUCT);
		}
	};

	/**
	 * Starts Product with a blank item that only has its category filled in. The "type" extra set
	 * to true marks the screen as creating a new product rather than editing one.
	 */
	private void addNewProduct() {
		final ProductItem temp = new ProductItem();
		temp.setCategoryName(mCategory.getName());

		final Intent intent = new Intent(getApplicationContext(), Product.class);
		intent.putExtras(getIntent().getExtras());
		intent.putExtra("product", (Serializable) temp);
		intent.putExtra("type", true);
		this.startActivity(intent);
	}

	private TextWatcher FilterTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(final Editable s) {
			// The clear icon shows only while the filter holds text, and the touch listener above
			// tests for it.
			mFilter.setCompoundDrawables(null, null, mFilter.getText().toString().equals("") ? null : mClear, null);
		}

		@Override
		public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
		}

		@Override
		public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
			// Text typed before the first load finishes is not lost, because refreshList applies
			// the current filter text to each new adapter.
			if (mAdapter != null) {
				mAdapter.getFilter().filter(s);
			}
		}
	};

	@Override
	public void onCheckedChanged(final RadioGroup group, final int checkedId) {
		if (mAdapter != null) {
			if (checkedId == R.id.filter_title) {
				mAdapter.setFilterType(ProductArrayAdapter.FilterType.TITLE);
			} else if (checkedId == R.id.filter_sku) {
				mAdapter.setFilterType(ProductArrayAdapter.FilterType.SKU);
			} else if (checkedId == R.id.filter_vendor) {
				mAdapter.setFilterType(ProductArrayAdapter.FilterType.VENDOR);
			} else {
				mAdapter.setFilterType(ProductArrayAdapter.FilterType.ALL);
			}
			mAdapter.getFilter().filter(mFilter.getText());
		}
	}

	private void editProduct() {
		final Intent intent = new Intent(getApplicationContext(), Product.class);
		intent.putExtras(getIntent().getExtras());
		// With no row tapped yet, the product passed in the launching intent opens.
		if (mProduct != null) intent.putExtra("product", (Serializable) mProduct);
		this.startActivity(intent);
	}
	
	private void loadFromDatabase() {
		// The spinner shows and the empty-list message is cleared while loading. refreshList,
		// reached through the handler, undoes both.
		mProgress.setVisibility(View.VISIBLE);
		mEmpty.setText("");
		new Thread(new Runnable() {
			@Override
			public void run() {
				log("Loading From Database ===== "
						+ Boolean.parseBoolean(mApp.getDBWrapper().getSetting("disabledProducts")));
				// Runs off the UI thread. It reads the disabledProducts setting to decide whether
				// disabled products are included, then posts LOAD_DB so the adapter is built on
				// the handler's thread.
				mProducts = new ArrayList<ProductItem>(mApp.getDBWrapper().getProducts(mCategory.getName(),
						Boolean.parseBoolean(mApp.getDBWrapper().getSetting("disabledProducts"))));
				log(mProducts.size() + " = size");
				mHandler.sendEmptyMessage(LOAD_DB);
			}
		}).start();
	}

	private void refreshList() {
		mProgress.setVisibility(View.GONE);
		mEmpty.setText(R.string.text_emptyList);

		// A new adapter is built on every reload instead of updating the old one, and the saved
		// filter text is applied to it right away.
		mAdapter = new ProductArrayAdapter(this, mProducts, false, Boolean.parseBoolean(mApp.getDBWrapper()
				.getSetting("disabledProducts")));
		setListAdapter(mAdapter);

		mAdapter.getFilter().filter(mFilter.getText());
	}

	@Override
	public void performRestrictedAction(final int action) {

		switch (action) {
		case ADD_PRODUCT:
			// With a restriction, the PIN screen opens first and its request code is the action
			// itself. onActivityResult then runs addNewProduct or the delete task only on
			// RESULT_OK, so a cancelled PIN does nothing.
			if (mRestrictAdd) {
				final Intent intent = new Intent(this, Pin_Activity.class);
				intent.putExtra("type", 1);
				startActivityForResult(intent, ADD_PRODUCT);
			} else {
				addNewProduct();
			}
			break;
		case DELETE_PRODUCT:
			if (mRestrictDelete) {
				final Intent intent = new Intent(this, Pin_Activity.class);
				intent.putExtra("type", 1);
				startActivityForResult(intent, DELETE_PRODUCT);
			} else {
				new DeleteProductTask().execute();
			}
			break;
		default:
			log("Action is not restricted!");
			break;
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case ADD_PRODUCT:
				addNewProduct();
				break;
			case DELETE_PRODUCT:
				new DeleteProductTask().execute();
				break;
			}
		}
	}

	/**
	 * Uses LocalBroadcastManager, so only broadcasts from inside this app with the REFRESH_LIST
	 * action trigger a reload.
	 */
	private void registerReceiver() {
		LocalBroadcastManager.getInstance(this).registerReceiver(mRefreshListReceiver, mRefreshIntentFilter);
	}

	private void unregisterReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mRefreshListReceiver);
	}

	private class RefreshListReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			Log.d("refreshlistreceiver", "refresh list!");
			loadFromDatabase();
		}
	}

	/**
	 * Holding the activity weakly means a message still queued after the activity is gone is
	 * dropped instead of keeping it alive. Built in onCreate, the handler uses the main thread's
	 * looper.
	 */
	private static class WeakHandler extends Handler {
		private final WeakReference<CategoryListActivity> mTarget;

		WeakHandler(final CategoryListActivity target) {
			mTarget = new WeakReference<CategoryListActivity>(target);
		}

		@Override
		public void handleMessage(final Message msg) {
			final CategoryListActivity target = mTarget.get();
			if (target != null) {
				switch (msg.what) {
				case LOAD_DB:
					target.refreshList();
					break;
				}
			}
		}
	}

	private class DeleteProductTask extends AsyncTask<Void, Void, Boolean> {
		private ProgressBar mProgress;
		private TextView mStatus;
		private Button mCancel;
		private Dialog mDialog;

		@Override
		protected void onPreExecute() {
			mDialog = new Dialog(CategoryListActivity.this);
			mDialog.setContentView(R.layout.progress_dialog);
			mDialog.show();

			mCancel = (Button) mDialog.findViewById(R.id.but_cancel);
			mProgress = (ProgressBar) mDialog.findViewById(R.id.ProgressBar);
			mStatus = (TextView) mDialog.findViewById(R.id.label_progress);
			mStatus.setText(R.string.text_productDeleting);
			mProgress.setIndeterminate(true);
			mCancel.setVisibility(View.INVISIBLE);
			// The cancel button stays invisible while the delete runs. onPostExecute shows it,
			// relabelled OK, only after a failure.
			mCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					mDialog.dismiss();
				}
			});
		}

		@Override
		protected Boolean doInBackground(final Void... params) {
			DBWrapper database = mApp.getDBWrapper();
			// The remote delete needs a token built from the stored sourceKey and sourcePin
			// settings and the product's reference number.
			SoapSecurityToken token = new SoapSecurityToken(database.getSetting("sourceKey"),
					database.getSetting("sourcePin"));
			Hashtable<String, Object> soaproperty = new Hashtable<String, Object>();
			soaproperty.put("token", token);
			// If no row was picked, the product from the launching extras is deleted instead.
			if (mProduct == null) {
				mProduct = (ProductItem) getIntent().getExtras().get("product");
			}
			soaproperty.put("refnum", mProduct.getRefNum());
			final boolean result = new SoapService(mApp).deleteProduct(soaproperty);

			// Local product and inventory rows are removed only after the remote delete succeeds,
			// so a failed call leaves the local copy in place.
			if (result) {
				database.deleteProduct(mProduct.getRefNum());
				database.deleteInventories(mProduct.getRefNum());
				log("product deleted in db!");
			} else {
				log("product delete error!");
			}
			return result;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// On success the dialog closes and the list reloads from the database. On failure the
			// dialog stays open and turns into an error message with an OK button.
			if (result) {
				mDialog.dismiss();
				loadFromDatabase();
			} else {
				mStatus.setText(R.string.error_productDelete);
				mCancel.setText(R.string.button_okay);
				mProgress.setVisibility(View.INVISIBLE);
				mCancel.setVisibility(View.VISIBLE);
			}
		}
	}

	private void checkPin() {
		if (mApp == null) {
			mApp = (AppSettings) getApplication();
		}

		// Compares the time since the last recorded pause with the autoLock setting. The pause
		// time is reset to now before the check, so each resume measures from this point.
		final String timer = mApp.getDBWrapper().getSetting("autoLock");
		final long currentTime = new Date().getTime();
		final long timePassed = currentTime - mApp.getLastPause();
		mApp.setLastPause(currentTime);
		if (!timer.equals("Never")) {
			// Locking only applies when the stored PIN is exactly four characters long.
			if (mApp.getDBWrapper().getSetting("pin").length() == 4) {
				// For example, with "5 Minute" and 400000 ms passed, 400000 ≥ 300000, so the PIN
				// screen opens. Any autoLock text not listed here never locks.
				if ((timer.equals("1 Minute") && timePassed >= 60000L)
						|| (timer.equals("5 Minute") && timePassed >= 5 * 60000L)
						|| (timer.equals("15 Minute") && timePassed >= 15 * 60000L)
						|| (timer.equals("1 Hour") && timePassed >= 60 * 60000L)
						|| (timer.equals("8 Hours") && timePassed > 8 * 60 * 60000L)) {

					startActivity(new Intent(getApplicationContext(), Pin_Activity.class));
					return;
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregisters the receiver that onResume registered, so refresh broadcasts are ignored
		// while the screen is paused.
		unregisterReceiver();
	}

	@Override
	protected void onResume() {
		super.onResume();

		checkPin();

		DBWrapper database = mApp.getDBWrapper();
		// Add and delete restrictions come from settings only when the manager PIN is enabled and
		// set; otherwise both actions are allowed.
		if (Boolean.parseBoolean(database.getSetting("enableManagerPin"))
				&& ((AppSettings) getApplication()).getDBWrapper().getSetting("managerPin").length() != 0) {
			mRestrictAdd = Boolean.parseBoolean(database.getSetting("restrictAddProduct"));
			mRestrictDelete = Boolean.parseBoolean(database.getSetting("restrictDeleteProduct"));
		} else {
			mRestrictAdd = false;
			mRestrictDelete = false;
		}

		// The list is reloaded on every resume, so changes made in Product or PIN screens show up
		// when the user returns.
		loadFromDatabase();
		registerReceiver();
	}

	private void log(final String msg) {
	}
}
