/*
 * Shows product categories in a pull-to-refresh list, and switches to a filtered product list
 * while the filter field has text. The launching intent picks one of two modes. In sale mode a
 * tapped product, or a one-time item, is returned to the caller as an OrderLine result. Otherwise
 * taps open CategoryListActivity, and categories can be added or deleted behind an optional
 * manager PIN. loadFromDatabase and loadProductsFromDatabase fill the cached lists and adapters
 * from the local database, and refreshList chooses which adapter the list shows. A ProductSync,
 * started on create, on pull-to-refresh or after a child result, reloads both when it finishes,
 * and a local broadcast received between onResume and onPause does the same.
 */
package com.talvilin.library;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.talvilin.library.classes.ProductArrayAdapter;
import com.talvilin.library.classes.ProductSync;
import com.talvilin.library.classes.PullToRefreshListView;
import com.talvilin.library.classes.RestrictedActions;
import com.talvilin.library.classes.SoapSecurityToken;
import com.talvilin.library.db.DBWrapper;
import com.talvilin.library.pulltorefresh.PullToRefreshBase;
import com.talvilin.library.soap.SoapService;
import com.talvilin.library.struct.Category;
import com.talvilin.library.struct.OrderLine;
import com.talvilin.library.struct.ProductItem;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Implements RestrictedActions so that add and delete go through performRestrictedAction, which
 * may route them through the PIN screen first; the radio group callback picks which product field
 * the filter matches.
 */
public class Product_Category_Activity extends Activity implements RestrictedActions, RadioGroup.OnCheckedChangeListener {

	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them. REQUEST_SCAN
	 * and LOAD_DB are both 0, but LOAD_DB is only used as a Handler message code, so the two never
	 * meet.
	 */
	private static final int 	REQUEST_SCAN = 0;
	private static final int	ADD_CATEGORY = 1;
	private static final int	DELETE_CATEGORY = 2;
	private static final int	SALE = 3;
	/**
	 * Request code for the one-time sale item screen; its result is turned into an OrderLine in
	 * onActivityResult.
	 */
	protected static final int 	ONETIME = 4;
	
	private static final String TAG = "Prod_Cat_Activity";

	/** Define System Components **/
	private PullToRefreshListView mListView;
	private ProgressBar mDbProgress;
	private TextView mEmpty;
	private TextView mFilter;
	private Drawable mClear; 
	private WeakHandler mHandler;
	/**
	 * Category chosen for deletion by the long-click dialog; DeleteCategoryTask reads its id, and
	 * it is saved across recreation so it survives the PIN screen round trip.
	 */
	private Category mCategory;
	private ProductSync mProductSync;
	private AppSettings mApp;
	private Tracker mTracker;
	private RadioGroup mSelection;

	/**
	 * True only when the launching intent carries extras with "issale" set; it switches item taps,
	 * back handling and cancelled results to the order-returning path.
	 */
	private boolean isSale;
	
	/**
	 * Category rows in list order, with a made-up "(Unfiled)" entry at index 0 when any product
	 * belongs to it; click handlers index this list with position-1.
	 */
	private ArrayList<Category> mCategories;
	/**
	 * Real category names only, since they are collected before "(Unfiled)" is prepended, so this
	 * list can be one shorter than mCategories.
	 */
	private ArrayList<String> 	mCategoryNames;
	private ArrayList<ProductItem>	mProducts;
	/**
	 * Product adapter that the list shows while filter text is present; it is rebuilt by every
	 * loadProductsFromDatabase call.
	 */
	private ProductArrayAdapter mAdapter2;
	/**
	 * Category adapter built in loadFromDatabase; it is never set on the list view, but its
	 * non-null state gates filtering and the long-click handler reads categories from it.
	 */
	private CategoryArrayAdapter mAdapter;
	
	/* Intent Filter */
	private IntentFilter mRefreshIntentFilter;
	/**
	 * Set true while typed text is being filtered, and false just before each text change; the
	 * refresh receiver only accepts a broadcast "filtered" list while it is true.
	 */
	private boolean isSearching = false;
	/* Broadcast Receiver for the refresh list intent*/
	private RefreshListReceiver mRefreshListReceiver;
	private Context context;
	
	/* Time */
	private long mStartTime;
	
	/*Footer Stuff*/
	private RelativeLayout statusbar;
	private Button action;

	/**
	 * Manager-PIN restriction flags, recomputed in each onResume; only the two ending in P are
	 * consulted by performRestrictedAction for category add and delete.
	 */
	private boolean mRestrictAdd;
	private boolean mRestrictDelete;
	private boolean mRestrictAddP;
	private boolean mRestrictDeleteP;
	/* Weak Handler to process incoming messages */
	private static class WeakHandler extends Handler {
		/**
		 * A weak reference, so messages still queued after the activity is gone neither keep it in
		 * memory nor touch its views.
		 */
		private final WeakReference<Product_Category_Activity> mTarget;
		
		WeakHandler(Product_Category_Activity target) {
            mTarget = new WeakReference<Product_Category_Activity>(target);
        }
		@Override
		public void handleMessage(Message m) {
			Product_Category_Activity target = mTarget.get();
			if (target != null) {
				// LOAD_DB is sent by loadFromDatabase right after it posts the Runnable that
				// installs the new lists; both go to the same queue, so the assignment always runs
				// before this refresh.
				if (m.what == LOAD_DB) {
					target.refreshList();
				}
			}
		}
	}
	
	private static final int LOAD_DB = 0;
	
	/**
	 * Keeps the clear icon, the adapter filters and the shown adapter in step with the filter
	 * field on every edit.
	 */
	private TextWatcher FilterTextWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
			// Shows the clear drawable only while there is text; the touch listener uses the
			// drawable's presence to decide whether a tap can clear the field.
			mFilter.setCompoundDrawables(null, null,( mFilter.getText().toString().equals("") ? null : mClear ), null);
			// refreshList swaps between the category adapter (empty text) and the product adapter
			// (any text).
			refreshList();
		}
		public void beforeTextChanged(CharSequence s, int start,int count, int after) {
			isSearching = false;
		}
		public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
			if(mAdapter != null) {
				isSearching = true;
				// Both adapters are filtered with the same text, but only the product adapter is
				// displayed while text is present.
				mAdapter2.getFilter().filter(cs);
				mAdapter.getFilter().filter(cs);
			}
		}
	};

	/**
	 * Long-press on a category asks for confirmation and then deletes it through
	 * performRestrictedAction; it is only attached when not in sale mode.
	 */
	private AdapterView.OnItemLongClickListener DeleteItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1,final int position, long arg3) {
			// Position 0 is the pull-to-refresh header row, so list positions are one ahead of
			// adapter indexes. Every click handler here subtracts 1 for the same reason.
			// While filter text is present the rows are products, not categories.
			if(mFilter.getText().toString().compareTo("") != 0) return false;
			final Category c = mAdapter.getItem(position-1);
			
			//the made-up "(Unfiled)" category can't be deleted
			if(c.getName().compareTo("(Unfiled)") != 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Product_Category_Activity.this);
				builder.setTitle(R.string.title_categoryDelete)
				.setMessage(String.format(Product_Category_Activity.this.getString(R.string.warn_categoryDeleteFromList), c.getName()))
				.setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mTracker.send(MapBuilder.createEvent("category list", "button press", "confirm delete", null).build());
						// Stores the target in mCategory because DeleteCategoryTask, which may
						// start only after the PIN screen returns, reads the id from there.
						mCategory = mAdapter.getItem(position-1);
						performRestrictedAction(DELETE_CATEGORY);
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mTracker.send(MapBuilder.createEvent("category list", "button press", "cancel delete", null).build());
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
				
				return true;
			} else {
				return false;
			}
		}
	};

	/**
	 * Callbacks from ProductSync; both ending callbacks close the pull-to-refresh header and flush
	 * queued analytics hits.
	 */
	private ProductSync.OnSyncListener ProductSyncListener = new ProductSync.OnSyncListener() {
		public void onError() {
			// Sync duration is measured from mStartTime, which startProductSync sets.
			mTracker.send(MapBuilder.createTiming("sync", System.currentTimeMillis() - mStartTime, "product list", "fail").build());
			showErrorDialog();
			
			// On failure the list is redrawn from the data already loaded, without another
			// database read.
			refreshList();
			mListView.onRefreshComplete();
			GAServiceManager.getInstance().dispatchLocalHits();
		}
		public void onProgressUpdate(int progress, int size) {					
			// While items remain, for example 3 of 10, the header shows download progress; once
			// progress reaches size, 10 of 10, it shows the saving message instead.
			if(progress < size) {
				mListView.setCurrentHeaderText(String.format(Locale.US, getString(R.string.text_productDownloadProgress), progress, size));
			} else {

				mListView.setCurrentHeaderText(getString(R.string.text_databaseSaving));
			}
		}
		public void onFinish() {
			mTracker.send(MapBuilder.createTiming("sync", System.currentTimeMillis() - mStartTime, "product list", "success").build());
			// Cleared so the next startProductSync creates and starts a fresh sync rather than
			// resuming this finished one.
			mProductSync = null;
			
			loadProductsFromDatabase();
			loadFromDatabase();
			mListView.onRefreshComplete();
			GAServiceManager.getInstance().dispatchLocalHits();
		}
	};

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before the content view exists so the keyboard does not open for the filter field on
		// entry.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null) {
			// Restores the category chosen for deletion, so a delete confirmed before recreation
			// still has a target.
			mCategory = (Category) savedInstanceState.getSerializable("category");
		}

		setContentView(R.layout.product_category);

		mApp = (AppSettings)getApplication();

		// Phones are locked to portrait; tablets, picked by the isTablet resource, may rotate.
		if( !this.getResources().getBoolean(R.bool.isTablet) ) setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		mHandler = new WeakHandler(this);
		// If getting the tracker throws IllegalStateException, activityStart is called first and
		// the lookup is retried.
		try {
			mTracker = EasyTracker.getInstance(this);
		} catch (IllegalStateException ex) {
			EasyTracker.getInstance(this).activityStart(this);
			mTracker = EasyTracker.getInstance(this);
		}
		
		initializeUi();

	}

	@TargetApi(8)
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		int currentapiVersion = Build.VERSION.SDK_INT;
		DBWrapper db = mApp.getDBWrapper();
		// Boolean.parseBoolean yields false for null or any text other than "true" in any case, so
		// the scan menu stays hidden unless the setting is exactly that word.
		Boolean enableBarcode = Boolean.parseBoolean(db.getSetting("enableBarcode"));
		
		if (currentapiVersion >= Build.VERSION_CODES.FROYO && enableBarcode) {
			MenuInflater inflater = getMenuInflater();
		    inflater.inflate(R.menu.product_category_menu, menu);			
		}else {
			// Returning false means no options menu is shown at all.
			return false;
		    
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    if (item.getItemId() == R.id.barcode_scan) {
	        scanForProduct();
	        return true;
	    }
	    return super.onOptionsItemSelected(item);
	}

	private void initializeUi() {
		context=this;
		action = (Button)findViewById(R.id.but_products_add);
		
		// Any extras at all put the screen in the restricted footer layout; with extras but no
		// "issale", the add button stays hidden and has no listener.
		final Bundle b = getIntent().getExtras();
		if (b!= null) {
			log("b != null 1");
			isSale 	= b.getBoolean("issale");	
			statusbar = (RelativeLayout) findViewById(R.id.status_bar);
			statusbar.setVisibility(View.GONE);
			action.setVisibility(View.GONE);
		} else {
			log("b == null");
			action.setVisibility(View.VISIBLE);
			action.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					performRestrictedAction(ADD_CATEGORY);
				}
			});
			isSale = false;
		}
		
		// In sale mode the footer comes back and the button opens the one-time item screen instead
		// of adding a category.
		if (isSale) {
			statusbar.setVisibility(View.VISIBLE);
			action.setVisibility(View.VISIBLE);
			action.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(getApplicationContext(), Product_Edit_Header.class);
					i.putExtra("requestCode", ONETIME);
					startActivityForResult(i,ONETIME);
					
				}
			});
		}
		
		mFilter = (TextView)findViewById(R.id.product_list_filter);
		mListView = (PullToRefreshListView) findViewById(R.id.ptr_list);
		mDbProgress = (ProgressBar) findViewById(R.id.list_progress);
		mEmpty = (TextView)findViewById(R.id.empty_list);
		mClear = getResources().getDrawable(R.drawable.clear_button);
		// The clear icon is sized to one line of text; the touch listener's hit area uses the same
		// line height.
		mClear.setBounds(0, 0, mFilter.getLineHeight(), mFilter.getLineHeight());
		mListView.setEmptyView(mEmpty);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				log("On Item Clicked");
				
				Intent i = getIntent();
				log("On Got Intent");
				
				// The list wraps its adapter in a HeaderViewListAdapter for the refresh header, so
				// the inner adapter's class tells product rows (ProductArrayAdapter) from category
				// rows (plain ArrayAdapter).
				Adapter adapter = parent.getAdapter();
				log("Got List Adapter");
					
				if(isSale) {
					log("isSale!!!!!");
					log("Adapter size = " + parent.getAdapter().getCount());
					if(adapter.getClass().equals(HeaderViewListAdapter.class)) {
						ListAdapter p  = ((HeaderViewListAdapter)adapter).getWrappedAdapter();
						
						log("adapter is a = " + p.getClass());
						
						if(p.getClass().equals(ProductArrayAdapter.class)) {
							log("is product adapter!!!!!!!!!!");
							ArrayList<ProductItem> list = ((ProductArrayAdapter)p).getFilteredList();
							// The filtered list is used because the product rows show only the
							// entries that match the current filter text.
							ProductItem product = list.get(position-1);
							
							OrderLine line = new OrderLine();
							
							line.setProductRefNum(product.getRefNum());
							line.setName(product.getName());
							
							// a post-tax price stays as it is: QuickPay_Card.fixPrice takes the tax out when paid
							line.setPrice(product.getPrice());
							
							line.setQuantity(1);
							// Taxable is true only when the product's taxable field equals
							// "Taxable" exactly; any other value, including null, gives false.
							line.setTaxable("Taxable".equals(product.getTaxable()));
							line.setSku(product.getSku());
							line.setProduct(product);
							i.putExtra("issale", isSale);
							i.putExtra("orderLine", line);
							// The original launch extras are copied back so the caller gets its
							// own values along with the order line.
							i.putExtras(b);
							setResult(RESULT_OK, i);
							finish();
							return;
						}
						log("ELSE");
							
						// A tapped category in sale mode opens CategoryListActivity under the SALE
						// request; its OK result is passed straight through to this screen's
						// caller.
						Intent j = new Intent(getApplicationContext(),CategoryListActivity.class);
						j.putExtra("issale", isSale);
						j.putExtra("category", (Serializable)mCategories.get(position-1));
						j.putExtra("position", position);
						log("Passing Intent");
						j.putExtra("list", mCategories);
						log("Starting Activity for result");
						startActivityForResult(j,SALE);
					}

					} else {
						// Browsing mode opens CategoryListActivity without waiting for a result;
						// "chooseproduct" is set on this first intent only.
						Intent j = new Intent(getApplicationContext(),CategoryListActivity.class);
						j.putExtra("issale", isSale);
						j.putExtra("chooseproduct", true);
						if(adapter.getClass().equals(HeaderViewListAdapter.class)) {
							ListAdapter p  = ((HeaderViewListAdapter)adapter).getWrappedAdapter();
							if(p.getClass().equals(ProductArrayAdapter.class)) {								
								ArrayList<ProductItem> list = ((ProductArrayAdapter)p).getFilteredList();
								
								j.putExtra("product", (Serializable)list.get(position-1));
								// The product's category is sent as a new Category with an empty
								// first argument, built only from the product's category name.
								j.putExtra("category", new Category("", list.get(position-1).getCategoryName()));
								Log.d(TAG, "product array adapter, product name = " + ((ProductItem)list.get(position-1)).getName());
							}else if (p.getClass().equals(ArrayAdapter.class)) {
								log("adapter is " + p.getClass());
								// The intent is replaced here, so a category tap drops the
								// "chooseproduct" extra set above and sends the category and list
								// position instead.
								j = new Intent(getApplicationContext(), CategoryListActivity.class);
								j.putExtra("category", (Serializable)mCategories.get(position - 1));
						  		j.putExtra("position", position);
							}
						}
						j.putExtra("list", mCategoryNames);
						j.putExtra("issale", isSale);
						
						log("Starting Activity here");
						startActivity(j);
				}
			}
		});
		// A pull on the list header starts or resumes the product sync.
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				startProductSync();
			}
		});
		// Deleting is only offered outside sale mode.
		if(!isSale) {
			mListView.getRefreshableView().setOnItemLongClickListener(DeleteItemLongClickListener);
		}
		mSelection = (RadioGroup) findViewById(R.id.filter_group);  
		mSelection.setOnCheckedChangeListener(this);
		mFilter.setCompoundDrawables(null, null, null, null);
        mFilter.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Index 2 is the right-hand compound drawable; with no clear icon shown, touches
				// pass through untouched.
				if (mFilter.getCompoundDrawables()[2] == null) {
					return false;
			    }
				if (event.getAction() != MotionEvent.ACTION_UP) {
					return false;
				}
				// The clear button is hit when the touch lands in the last line-height of width
				// before the right padding; for width 400, padding 10 and line height 30 that
				// means x greater than 360.
				if (event.getX() > mFilter.getWidth() - mFilter.getPaddingRight() - mFilter.getLineHeight()) {
					mFilter.setText("");
			        mFilter.setCompoundDrawables(null, null, null, null);
			        mTracker.send(MapBuilder.createEvent("order product list", "button press", "clear input", null).build());        
				}
				// Always false, so the field still receives the touch for focus and cursor
				// handling.
				return false;
			}
        });
        
        /* Adding Text Watcher for typing in the Filter field */
		mFilter.addTextChangedListener(FilterTextWatcher);
		
		/* Adding focus change listener for losing focus on filter form */
		mFilter.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
					inputManager.hideSoftInputFromWindow(mFilter.getWindowToken(), 0); 
				}
			}
		});
		
	    /* Hide the soft keyboard */
		InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
		inputManager.hideSoftInputFromWindow(mFilter.getWindowToken(), 0);
		
		/* Broadcast Intent stuff */
	    mRefreshListReceiver = new RefreshListReceiver();
		// The receiver is only registered between onResume and onPause.
		mRefreshIntentFilter = new IntentFilter("com.talvilin.library.REFRESH_LIST");
		
        /* Call Method to Load Pull to Refresh List from Database */
	    loadFromDatabase();
		// Both loads run before the first sync so the list shows database contents straight away.
		loadProductsFromDatabase();
        /* Start sync after setting listener in case of database error */
		startProductSync();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Picks which product field the filter text matches, then filters again with the current
		// text so the rows update right away.
		if(mAdapter != null) {			
			if (checkedId == R.id.filter_title){
				mTracker.send(MapBuilder.createEvent("order product list", "filter", "title", null).build());
				mAdapter2.setFilterType(ProductArrayAdapter.FilterType.TITLE);
			} else if (checkedId == R.id.filter_sku){
				mTracker.send(MapBuilder.createEvent("order product list", "filter", "sku", null).build());				
				mAdapter2.setFilterType(ProductArrayAdapter.FilterType.SKU);
			} else if (checkedId == R.id.filter_vendor){
				mTracker.send(MapBuilder.createEvent("order product list", "filter", "vendor", null).build());
				mAdapter2.setFilterType(ProductArrayAdapter.FilterType.VENDOR);
			} else {
				mTracker.send(MapBuilder.createEvent("order product list", "filter", "all", null).build());
				mAdapter2.setFilterType(ProductArrayAdapter.FilterType.ALL);
			}
			mAdapter2.getFilter().filter(mFilter.getText());
		}		
	}

	@Override
    public void performRestrictedAction(int Action) {
	    	
	    	// Both cached category lists are cleared before leaving the screen; loadFromDatabase
	    	// refills them when the child returns with request 1337, or with a non-OK ADD_CATEGORY
	    	// result.
	    	switch (Action) {
	    	case ADD_CATEGORY:
                // With the restriction on, the PIN screen is opened; an OK result under
                // ADD_CATEGORY then calls addNewProductCategory from onActivityResult.
                if (mRestrictAddP) {
        			Intent pin = new Intent(this, Pin_Activity.class);
        			pin.putExtra("type", 1);
        			mCategories.clear();
        			mCategoryNames.clear();
        			this.startActivityForResult(pin, ADD_CATEGORY);
    			} else {
    				mCategories.clear();
    				mCategoryNames.clear();
    				addNewProductCategory();	
    			}
	    		break;
	    	case DELETE_CATEGORY:
                // With the restriction on, the PIN screen is started under DELETE_CATEGORY, and
                // DummyActivity is started under 1337; an OK PIN result runs DeleteCategoryTask
                // from onActivityResult.
                if (mRestrictDeleteP) {
        			Intent pin = new Intent(this, Pin_Activity.class);
        			pin.putExtra("type", 1);
        			mCategories.clear();
        			mCategoryNames.clear();
        			this.startActivityForResult(pin, DELETE_CATEGORY);
        			startActivityForResult(new Intent(this,DummyActivity.class), 1337);
    			} else {
    				// The task reads mCategory, which the long-click dialog set just before
    				// calling here.
    				new DeleteCategoryTask().execute();
    				mCategories.clear();
    				mCategoryNames.clear();
    				startActivityForResult(new Intent(this,DummyActivity.class), 1337);
    			}
		    	break;
	    	default:
	    		log("Action is not restricted!");
	    		break;
	    	}
    }
	
	// opens up activity to add in new category
	private void addNewProductCategory(){
		Intent i = new Intent(getApplicationContext(),Product_AddCategory_Activity.class);
		i.putExtra("list", mCategoryNames);
		// Request 1337: an OK result reloads categories and restarts the sync, and any other
		// result just reloads categories.
		startActivityForResult(i,1337);
	}

	private void scanForProduct() {
		Intent intent = new Intent(this, ZBarScannerActivity.class);
		this.startActivityForResult(intent, REQUEST_SCAN);
	}

	private void findProductFromScan(String value){
		DBWrapper db = mApp.getDBWrapper();
		// A scanned code with no matching UPC in the database shows a retry dialog instead of
		// opening the product screen.
		ProductItem item = db.getProductFromUpc(value);
		if (item == null) {
			showNoBarcodeDialog(value);
			return;
		}
		Intent intent = new Intent(this, Product.class);
		intent.putExtra("product", item);
		intent.putExtra("list", mCategoryNames);
		startActivity(intent);
	}

	private void showNoBarcodeDialog(String value) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		// The positive button rescans; the negative button's empty handler just lets the dialog
		// close.
		dlg.setMessage(getString(R.string.format_error_barcodeNotFound, value))
			.setPositiveButton(R.string.button_tryAgain, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					scanForProduct();
				}
			})
			.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.show();
	}
	/*TODO: Check the UI Thread load times!*/
	private void loadProductsFromDatabase(){		
        // Runs on the UI thread; when it is already called from the UI thread, the database reads
        // happen right away on it.
        this.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				DBWrapper db = mApp.getDBWrapper();
				Boolean disabledProducts = null;
				try{
					// A StringIndexOutOfBoundsException while reading settings sends the user to
					// LoginScreen with CLEAR_TOP and skips loading products.
					disabledProducts = Boolean.parseBoolean(db.getSetting("disabledProducts"));
				}catch(StringIndexOutOfBoundsException e){
					Intent i = new Intent(context, LoginScreen.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					return;
				}
	    		mProducts = new ArrayList<ProductItem>(mApp.getDBWrapper().getProducts());	    		
	    		// Inactive products are filtered out only when the category adapter already exists
	    		// and the disabledProducts setting is not true.
	    		if(mAdapter != null) {
	    			if(!disabledProducts) mProducts = filterDisabledProducts(mProducts);
	    			mAdapter.setItems(mProducts);
	    		}
	    		// The product adapter is rebuilt from mProducts on each call, so a filter running
	    		// on the old adapter has no effect on the new one.
	    		mAdapter2 = new ProductArrayAdapter((Activity) context, mProducts, false, disabledProducts);
			}
			private ArrayList<ProductItem> filterDisabledProducts(
					ArrayList<ProductItem> products) {
				ArrayList<ProductItem> goodProducts = new ArrayList<ProductItem>();
				for(ProductItem p : products){
					log("Product = " + p.getName() + " Active = " + p.getActive());
					// Keeps a product only when its active field parses as "true"; null or any
					// other text drops it.
					if(Boolean.parseBoolean(p.getActive())) {
						goodProducts.add(p);}
				}
					
				return goodProducts;
			}
        	
        });
            
	}

	private void loadFromDatabase() {
		// Shows the spinner while the background read runs; refreshList hides it when the LOAD_DB
		// message arrives.
		mDbProgress.setVisibility(View.VISIBLE);
		mEmpty.setText("");

		new Thread(new Runnable() {

			public void run() {
		    		

		    		// Database reads happen on this worker thread; results are handed to the UI
		    		// thread only through mHandler.
		    		final ArrayList<ProductItem> products = new ArrayList<ProductItem>(mApp.getDBWrapper().getProducts());
		    		boolean hasUnfiled = false;
		    		for( ProductItem prod : products)
		    		{
		    			Log.d(TAG, "product categoryname = " + prod.getCategoryName());
		    			// Any product whose category name contains "Unfiled" adds the "(Unfiled)"
		    			// row; the loop stops at the first match.
		    			if (prod.getCategoryName().contains("Unfiled")) {
		    				hasUnfiled = true;
		    				break;
		    			}
		    		}
		    		final ArrayList<Category> categories = new ArrayList<Category>(mApp.getDBWrapper().getCategories());
		    		final ArrayList<String> categoryNames = new ArrayList<String>();
		    		for (Category c : categories) {
		    			categoryNames.add(c.getName());
		    		}
		    		
		    		// only add (Unfiled) category if it's in the db
		    		if(hasUnfiled) {	    		
			    		Category unfiled = new Category();
			    		unfiled.setName("(Unfiled)");
			    		categories.add(0, unfiled);
		    		}
		    		// Fields and the adapter are replaced on the handler's thread, the main thread
		    		// where onCreate made it, so views and click handlers never see a half-built
		    		// list.
		    		mHandler.post(new Runnable() {
		    			public void run() {
		    				mProducts = products;
		    				mCategories = categories;
		    				mCategoryNames = categoryNames;
		    				mAdapter = new CategoryArrayAdapter(Product_Category_Activity.this, categories);
		    			}
		    		});
		    		mHandler.sendEmptyMessage(LOAD_DB);
	    		
			}
		}).start();
	}

	/**
	 * Builds a plain category-name adapter each time and shows it while the filter is empty, or
	 * shows the product adapter while there is filter text.
	 */
	private void refreshList() {
		mDbProgress.setVisibility(View.VISIBLE);
		mEmpty.setText(R.string.text_emptyList);

		ArrayList<String> list = new ArrayList<String>();
		
		
		Log.d(TAG, "refreshing list");

		Log.d(TAG, "IS SEARCHING");
		// When the cache is empty this reads categories synchronously on the calling thread,
		// without the "(Unfiled)" row that loadFromDatabase adds.
		if(mCategories == null)	mCategories = new ArrayList<Category>(mApp.getDBWrapper().getCategories());
		if (mCategories != null) {
			for (Category c : mCategories) {
				list.add(c.getName());
			}
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.devicename, R.id.label_device, list);
		
		if(mFilter.getText().toString().compareTo("") == 0) {
			mListView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		} else {
			mListView.setAdapter(mAdapter2);
			mAdapter2.notifyDataSetChanged();	
		}

		mDbProgress.setVisibility(View.GONE);
	}

	/**
	 * An existing sync that has not finished is resumed rather than replaced; onFinish and onPause
	 * clear it, so only then is a new one made.
	 */
	private void startProductSync() {
		mStartTime = System.currentTimeMillis();

		if(mProductSync == null) {
			mProductSync = new ProductSync(mApp, ProductSyncListener);
			mProductSync.start();
		} else {
			mProductSync.resume();
		}
	}

	private void showErrorDialog() {
		mTracker.send(MapBuilder.createEvent("category list", "error", "sync", null).build());
        
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(R.string.title_error);
		alertDialog.setMessage(getString(R.string.error_cannotRetrieveProducts));

		alertDialog.setButton(getString(R.string.button_okay), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}
	
	private void registerReceiver(){
	    // Local broadcasts only, so only senders in this app's process can trigger a refresh.
	    LocalBroadcastManager.getInstance(this).registerReceiver(mRefreshListReceiver,mRefreshIntentFilter);
	}
	
	private void unregisterReceiver(){
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mRefreshListReceiver);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the restore in onCreate.
		outState.putSerializable("category", mCategory);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "Result code OK?= " + (resultCode == RESULT_OK));
        Log.d(TAG, "Request code = " + requestCode);

        // In sale mode a cancel from any child screen is passed back to this activity's caller
        // and closes this screen; the Products tab stays open. There is no return, so a cancelled
        // result never reaches the OK branch below.
        if (resultCode == RESULT_CANCELED && isSale) {
            setResult(RESULT_CANCELED, getIntent());
            finish();
            
        }
        if (resultCode == RESULT_OK){
        	// Request 1337 gets its own branch after an OK result: reload categories, then restart
        	// the product sync.
        	if(requestCode != 1337) {
        	switch (requestCode) {
			// Reached after the PIN screen approves ADD_CATEGORY.
			case ADD_CATEGORY: //add new product category
	        	addNewProductCategory();
				
			break;
			case REQUEST_SCAN:
			
				// Reads the scanned text from the "SCAN_RESULT" extra; a missing value shows a
				// toast instead of a lookup.
				String value = data.getStringExtra("SCAN_RESULT");
				if (value != null) {
					findProductFromScan(value);
				} else {
					Toast.makeText(this, R.string.toast_scanError, Toast.LENGTH_SHORT).show();
				}
				break;
			case DELETE_CATEGORY:

        		// Reached after the PIN screen approves a delete; DummyActivity under 1337 then
        		// triggers the reload and sync.
        		new DeleteCategoryTask().execute();
				startActivityForResult(new Intent(this,DummyActivity.class), 1337);
			break;
			case SALE:
		        
		        // The child's result intent is returned unchanged to this screen's caller.
		        data.putExtras(data);
		        setResult(RESULT_OK, data);
		        finish();

			break;
        	case ONETIME:
        		Intent i = getIntent();
        		Bundle b = data.getExtras();
        		OrderLine o = new OrderLine();
        		
        		// The cast keeps only the low 32 bits of the millisecond clock, so this reference
        		// number can be negative.
        		o.setProductRefNum((int)System.currentTimeMillis()+"");
        		o.setName(b.getString("text"));
        		o.setPrice(b.getString("number"));
        		// Integer.parseInt throws NumberFormatException if the "quantity" extra is not a
        		// whole number.
        		o.setQuantity(Integer.parseInt(b.getString("quantity")));
        		o.setTaxable(b.getBoolean("boolean"));
        		o.setSku("NOSKU");
        		
        		i.putExtra("issale", isSale);
        		i.putExtra("orderLine", o);
				setResult(RESULT_OK,i);
				finish();
        		break;
        	default:
        		log("default");
        		break;
			}
        	} else {
	        	Log.d(TAG, "IN 1337");

            	loadFromDatabase();
            	startProductSync();
			}
        	
        } else if (requestCode == 1337 || requestCode == ADD_CATEGORY) {
        	loadFromDatabase();
        } // end result_ok
        
	}
	
	@Override
	public void onBackPressed() {
		mTracker.send(MapBuilder.createEvent("Category List", "button press", "back key", null).build());
		// Sale mode uses the default back, which finishes with whatever result was last set;
		// browsing mode goes to TabAct and finishes.
		if (isSale) {
			super.onBackPressed();
		}else{
			Intent i = new Intent(this, TabAct.class);
			getIntent().addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        startActivity(i);
	        this.finish();
		}

	}

	/**
	 * Deletes mCategory on the server first and from the local database only if the server reports
	 * success, showing a progress dialog throughout.
	 */
	private class DeleteCategoryTask extends AsyncTask<Integer, Void, Boolean> {
		private Button mCancel;
		private Dialog mDialog;
		private ProgressBar mProgress;
		private TextView mStatus;

		protected void onPreExecute() {
			mDbProgress.setVisibility(View.VISIBLE);

			mDialog = new Dialog(Product_Category_Activity.this);
			mDialog.setContentView(R.layout.progress_dialog);
			mDialog.show();

			mCancel = (Button)mDialog.findViewById(R.id.but_cancel);
			mProgress = (ProgressBar)mDialog.findViewById(R.id.ProgressBar);
			mStatus = (TextView)mDialog.findViewById(R.id.label_progress);

			mStatus.setText(R.string.text_categoryDeleting);
			mProgress.setIndeterminate(true);
			// The cancel button stays hidden while the delete runs and only appears, relabelled
			// OK, on failure.
			mCancel.setVisibility(View.INVISIBLE);

			mCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mDialog.dismiss();
				}
			});
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			DBWrapper db = mApp.getDBWrapper();

			// Each request builds a new security token from the stored source key and PIN.
			SoapSecurityToken mToken = new SoapSecurityToken(db.getSetting("sourceKey"), db.getSetting("sourcePin"));

			Hashtable<String, Object> reqData = new Hashtable<String, Object>();
			reqData.put("token", mToken);
			reqData.put("refnum", mCategory.getId());

			SoapService service = new SoapService(mApp);
			Boolean result = service.deleteCategory(reqData);

			if(result) {
				// The local row is removed only after the server confirms, so a failed call leaves
				// both copies in place.
				db.deleteCategory(mCategory.getId());
				log("category deleted in db!");
			}else{
				log("category delete error!");
			}
	
			return result;
		}
		
		protected void onPostExecute(Boolean result) {
			// On success the dialog closes and categories reload; on failure the dialog stays open
			// with the error text.
			if(result) {
				Log.d(TAG, "result = " + result);
				mDialog.dismiss();
				loadFromDatabase();

			} else {
				Log.d(TAG, "else result = " + result);

				mStatus.setText(R.string.error_customerDelete);
				mCancel.setText(R.string.button_okay);
				mProgress.setVisibility(View.INVISIBLE);
				mCancel.setVisibility(View.VISIBLE);
			}

		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		if(mProductSync != null) {
			// The sync is cancelled and dropped so that startProductSync later creates a new one
			// instead of resuming this one.
			mProductSync.cancel();
			mProductSync = null;
		}
		if(mListView != null) {
			mListView.onRefreshComplete();
		}
		// Paired with registerReceiver in onResume.
		unregisterReceiver();
	}
	@Override
	public void onStart() {
		super.onStart();
		// Reports screen start and stop to analytics in step with the activity lifecycle.
		EasyTracker.getInstance(this).activityStart(this);
	}
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

    protected void onResume() {
	super.onResume();
	// Checked first, so an expired session opens the PIN screen before any restriction settings
	// are read.
	checkPin();
	
	DBWrapper db = mApp.getDBWrapper();

	// Restrictions apply only when the manager PIN is turned on and a non-empty PIN is stored;
	// otherwise every flag is false.
	if( Boolean.parseBoolean(db.getSetting("enableManagerPin"))) {
		AppSettings app = (AppSettings)getApplication();
		String pin = app.getDBWrapper().getSetting("managerPin");
		if(pin.length() == 0) {
			mRestrictAdd = false;
			mRestrictDelete = false;
			mRestrictAddP = false;
			mRestrictDeleteP= false;
		} else {
			mRestrictAdd = Boolean.parseBoolean(db.getSetting("restrictAddCustomer"));
			mRestrictDelete = Boolean.parseBoolean(db.getSetting("restrictDeleteCustomer"));
			mRestrictAddP = Boolean.parseBoolean(db.getSetting("restrictAddCategory"));
			mRestrictDeleteP = Boolean.parseBoolean(db.getSetting("restrictDeleteCategory"));
		}
	} else {
		mRestrictAdd = false;
		mRestrictDelete = false;
		mRestrictAddP = false;
		mRestrictDeleteP = false;
	}
	/* Register Product List Refresh Broadcast Receiver Here and Unregister onPause()*/
	registerReceiver();
	
}

    /**
     * Opens the PIN screen when the time since the last recorded pause reaches the autoLock
     * setting and a 4-character PIN is stored. For example, with "5 Minute" and 240000 ms gone,
     * 240000 is below 300000, so there is no prompt.
     */
    private void checkPin(){
    	DBWrapper db = mApp.getDBWrapper();
		String time = db.getSetting("autoLock");
		mApp = (AppSettings) getApplication();

		/* gets current time */
		long now = new Date().getTime();

		// The gap is measured before lastPause is overwritten with now, so each resume both checks
		// and resets the timer.
		long diffMili = now - mApp.getLastPause();
		/*diffMili is used to see if the difference in time is greater than the autolock time set in settings*/

		mApp.setLastPause(now);

		if (!time.equals("Never") && mApp.getDBWrapper().getSetting("pin").length() == 4){
			// Only these five setting strings lock; any other value besides "Never" never triggers
			// the PIN screen, and "8 Hours" needs strictly more than 480 minutes.
			if( (time.equals("1 Minute") && diffMili >= 60000)
				|| (time.equals("5 Minute") && diffMili >= 5 * 60000)
				|| (time.equals("15 Minute") && diffMili >= 15 * 60000)
				|| (time.equals("1 Hour") && diffMili >= 60 * 60000)
				|| (time.equals("8 Hours") && diffMili > 480 * 60000)) {
				
				Intent i = new Intent(getApplicationContext(), Pin_Activity.class);
				startActivity(i);
			}
		}
	}
    
    /*
     * Debug logging hook; currently disabled
     */
    private void log(String message) {
    }
    
    /* Broadcast Receiver to send data between activities*/
	private class RefreshListReceiver extends BroadcastReceiver {
		/**
		 * Existing categories are only re-notified after reloads have started, so the reloaded
		 * data itself appears when their handler runs.
		 */
		public void onReceive(Context context, Intent intent) {
			Log.d("refreshlistreceiver", "refresh list!");
			// While a search is active, a broadcast's "filtered" list replaces mProducts. Otherwise
			// (as after GatewaySyncService, which sends none) everything is reloaded from the database.
			if(isSearching && intent.hasExtra("filtered"))
			{
				// Unchecked cast from the broadcast's Serializable extra.
				mProducts = (ArrayList<ProductItem>) intent.getExtras().getSerializable("filtered");	//get re-filtered list from PullToRefresh
				Log.d("refreshlistreceiver", "refresh list!");
				refreshList();
			}else{
				loadProductsFromDatabase();
				loadFromDatabase();
				if (mAdapter != null) mAdapter.notifyDataSetChanged();
			}
			
		}
	}
}
