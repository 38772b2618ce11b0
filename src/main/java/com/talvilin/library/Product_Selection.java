/*
 * Lists products from the app database so the user can pick one, either by tapping a row or by
 * scanning a barcode, and returns it to the caller as an OrderLine with quantity 1.
 * loadFromDatabase reads products on a background thread and hands back to the main thread through
 * WeakHandler, where refreshList builds a fresh ProductArrayAdapter. The filter text box and the
 * radio group both re-run the adapter's filter. A local refresh broadcast reloads the list while
 * the activity is resumed. Each resume first checks the auto-lock setting and may send the user to
 * the PIN screen.
 */
package com.talvilin.library;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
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
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.talvilin.library.classes.ProductArrayAdapter;
import com.talvilin.library.classes.ProductArrayAdapter.FilterType;
import com.talvilin.library.struct.OrderLine;
import com.talvilin.library.struct.ProductItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

public class Product_Selection extends ListActivity
	implements RadioGroup.OnCheckedChangeListener {
	
	//REQUEST CODES
	private static final int REQUEST_SCAN = 0;
	
	//COMMANDS
	private static final int LOAD_DB = 0;
	
	//VIEWS
	private ProgressBar mProgress;
	private RadioGroup mSelection;
	private TextView mEmpty;
	private TextView mFilter;
	/**
	 * The clear icon, shown at the right end of the filter box only while the box has text.
	 */
	private Drawable mClear;

	//LISTS
	private ArrayList<ProductItem> mProducts;
	/**
	 * Null until the first load finishes, which is why the filter listeners check it before use.
	 */
	private ProductArrayAdapter mAdapter;
	
	//APP DATA
	private AppSettings mApp;
	
	/**
	 * Read from the "issale" extra; whenever any extras are present, the status bar is hidden as
	 * well.
	 */
	private boolean isSale;
	
	private WeakHandler mHandler;
	
	private Tracker mTracker;
	
	private IntentFilter mRefreshIntentFilter;
	/**
	 * Registered in onResume and unregistered in onPause, so refresh broadcasts reload the list
	 * only while the activity is in the foreground.
	 */
	private RefreshListReceiver mRefreshListReceiver;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// Keeps the soft keyboard hidden when the screen opens, even though the filter box can
		// take focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.product_list);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_terminal);
        
        mApp = ((AppSettings)getApplication());
        
        // Created on the main thread, so its messages, and with them refreshList, run on that
        // thread.
        mHandler = new WeakHandler(this);

        try {
    		mTracker = EasyTracker.getInstance(this);
    	} catch (IllegalStateException e) {
    		EasyTracker.getInstance(this).activityStart(this);
    		mTracker = EasyTracker.getInstance(this);
    	}
        
        if (!getResources().getBoolean(R.bool.isTablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
                
        initializeUi();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    int SDK_INT = Build.VERSION.SDK_INT;
	    // The scan menu appears only on API level 8 or later and only when the enableBarcode
	    // setting parses as true; returning false shows no menu.
	    boolean isBarcodeEnabled = Boolean.parseBoolean(mApp.getDBWrapper().getSetting("enableBarcode"));
	    if (SDK_INT >= 8 && isBarcodeEnabled) {
		    MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.product_category_menu, menu);
			return true;
	    } else return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.barcode_scan) {
			scanForProduct();
			return true;
		} else return super.onOptionsItemSelected(item);
	}
	
	private void initializeUi() {
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			isSale = extras.getBoolean("issale");
			RelativeLayout status_bar_container = (RelativeLayout) findViewById(R.id.status_bar);
			status_bar_container.setVisibility(View.GONE);
		} else {
			isSale = false;
		}
		
    	TextView tTitle = (TextView) findViewById(R.id.mytitle);
    	mFilter = (TextView) findViewById(R.id.product_list_filter);
    	mSelection = (RadioGroup) findViewById(R.id.filter_group);
    	mClear = (Drawable) getResources().getDrawable(R.drawable.clear_button);
    	mProgress = (ProgressBar) findViewById(R.id.list_progress);
    	mEmpty = (TextView) getListView().getEmptyView();
    	
    	tTitle.setText(R.string.title_productSelect);
    	mSelection.setOnCheckedChangeListener(this);
    	
    	// The icon is sized to a square one text line high, so the touch test below can treat the
    	// rightmost line-height strip of the box as the button.
    	mClear.setBounds(0, 0, mFilter.getLineHeight(), mFilter.getLineHeight());
    	mFilter.setCompoundDrawables(null, null, null, null);
    	mFilter.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(mFilter.getCompoundDrawables()[2] != null && event.getAction() == MotionEvent.ACTION_UP) {
					// For a box 400 px wide with 10 px right padding and a 30 px line height, a
					// release at any x above 360 clears the text.
					if(event.getX() > mFilter.getWidth() - mFilter.getPaddingRight() - mFilter.getLineHeight()) {
						mFilter.setText("");
						mFilter.setCompoundDrawables(null, null, null, null);
						mTracker.send(MapBuilder.createEvent("order product list", "button press", "clear input", null).build());
					}
						
					// Returning false lets the text box still handle the touch in its usual way.
					return false;
				}
				return false;
			}
		});
    	
    	mFilter.addTextChangedListener(FilterTextWatcher);
    	
    	mRefreshListReceiver = new RefreshListReceiver();
		// The action of the local broadcast that triggers a reload.
		mRefreshIntentFilter = new IntentFilter("com.talvilin.library.REFRESH_LIST");
    }
	
    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
    	mTracker.send(MapBuilder.createEvent("order product list", "button press", "select product", null).build());
    	// The position refers to the adapter's current filtered items, so getItem returns the
    	// product that was tapped.
    	ProductItem item = mAdapter.getItem(position);
    	OrderLine line = new OrderLine();
    	line.setProductRefNum(item.getRefNum());
    	line.setName(item.getName());
    	line.setPrice(item.getPrice());
    	line.setQuantity(1);
    	// The line is taxable only when the product's taxable string is exactly "Taxable".
    	line.setTaxable("Taxable".equals(item.getTaxable()));
    	line.setSku(item.getSku());
    	Intent i = new Intent(this, Order_Product.class);
    	i.putExtra("orderLine", line);
    	// The intent only carries the line back to the caller as the "orderLine" extra; it is not
    	// started from here.
    	setResult(RESULT_OK, i);
    	finish();
    }
    
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
    	// Before the first load completes there is no adapter; refreshList reads the radio
    	// selection itself once it has one.
    	if(mAdapter != null) {
	    	if(checkedId == R.id.filter_title) {
	    		mTracker.send(MapBuilder.createEvent("order product list", "filter", "title", null).build());
	    		mAdapter.setFilterType(FilterType.TITLE);
	    	} else if (checkedId == R.id.filter_sku) {
	    		mTracker.send(MapBuilder.createEvent("order product list", "filter", "sku", null).build());
	    		mAdapter.setFilterType(FilterType.SKU);
	    	} else if (checkedId == R.id.filter_vendor) {
	    		mTracker.send(MapBuilder.createEvent("order product list", "filter", "vendor", null).build());
	    		mAdapter.setFilterType(FilterType.VENDOR);
	    	} else {
	    		mTracker.send(MapBuilder.createEvent("order product list", "filter", "all", null).build());
	    		mAdapter.setFilterType(FilterType.ALL);
	    	}
	    	
	    	// Re-runs the filter with the current text so the new filter type takes effect at
	    	// once.
	    	mAdapter.getFilter().filter(mFilter.getText());
    	}
    }
    
    private void scanForProduct() {
	    Intent scanIntent = new Intent(this, ZBarScannerActivity.class);
	    startActivityForResult(scanIntent, REQUEST_SCAN);
    }
    
    private void findProductFromScan(String barcode) {
    	// A matching UPC produces the same OrderLine as tapping the product; no match shows the
    	// retry dialog instead.
    	ProductItem product = mApp.getDBWrapper().getProductFromUpc(barcode);
    	if(product != null) {
    		OrderLine line = new OrderLine();
	    	line.setProductRefNum(product.getRefNum());
	    	line.setName(product.getName());
	    	line.setPrice(product.getPrice());
	    	line.setQuantity(1);
	    	line.setTaxable("Taxable".equals(product.getTaxable()));
	    	line.setSku(product.getSku());
	    	Intent i = new Intent(this, Order_Product.class);
	    	i.putExtra("orderLine", line);
	    	setResult(RESULT_OK, i);
	    	finish();
    	} else {
    		showNoBarcodeDialog(barcode);
    	}
    }
    
    private void showNoBarcodeDialog(String barcode) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(getString(R.string.format_error_barcodeNotFound, barcode))
    		.setPositiveButton(R.string.button_tryAgain, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// "Try again" reopens the scanner; cancel just closes the dialog and leaves
					// the list showing.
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
    
    private void loadFromDatabase() {
    	// Shows the spinner and blanks the empty-list text, so the empty message does not appear
    	// while loading.
    	mProgress.setVisibility(View.VISIBLE);
    	mEmpty.setText("");
	    new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Runs off the main thread; the list is assigned before LOAD_DB is posted, so
				// refreshList sees the new products.
				mProducts = new ArrayList<ProductItem>(mApp.getDBWrapper().getProducts());
				mHandler.sendEmptyMessage(LOAD_DB);
			}
		}).start();
    }
    
    /**
     * Reached only through WeakHandler after a load. Each load replaces the adapter, so the filter
     * type and text are applied again to keep the user's current filter.
     */
    private void refreshList() {
		mProgress.setVisibility(View.GONE);
		mEmpty.setText(R.string.text_emptyList);
		// The disabledProducts setting is parsed to a boolean and passed to the adapter.
		Boolean disableProducts = Boolean.parseBoolean(mApp.getDBWrapper().getSetting("disabledProducts"));
		mAdapter = new ProductArrayAdapter(this, mProducts, true, disableProducts);
		setListAdapter(mAdapter);
		int checkedId = mSelection.getCheckedRadioButtonId();
		mAdapter.setFilterType(checkedId == R.id.filter_title ? FilterType.TITLE
				: checkedId == R.id.filter_sku ? FilterType.SKU
				: checkedId == R.id.filter_vendor ? FilterType.VENDOR : FilterType.ALL);
		
		mAdapter.getFilter().filter(mFilter.getText());
    }
    
    private TextWatcher FilterTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Text typed before the first load still counts, because refreshList filters with the
			// box's current text.
			if(mAdapter != null)
				mAdapter.getFilter().filter(s);
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {	
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Shows the clear icon when the box has text and removes it when the box is empty.
			mFilter.setCompoundDrawables(null, null, (mFilter.getText().toString().equals("")) ? null : mClear, null);
		}
	};
	
	private class RefreshListReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("refreshlistreceiver", "refresh list!");
			loadFromDatabase();
		}
	}
    
    private void registerReceiver() {
		LocalBroadcastManager.getInstance(this).registerReceiver(
			mRefreshListReceiver, mRefreshIntentFilter);
	}
	
	private void unregisterReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
			mRefreshListReceiver);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    // The scanner returns the code in "SCAN_RESULT"; a missing value shows a toast instead of
	    // a lookup.
	    if (resultCode == RESULT_OK && requestCode == REQUEST_SCAN) {
	        String barcode = intent.getStringExtra("SCAN_RESULT");
	        if(barcode != null) {
	        	findProductFromScan(barcode);
	        } else {
	        	Toast.makeText(this, R.string.toast_scanError, Toast.LENGTH_SHORT).show();
	        }
	    }
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Paired with registerReceiver in onResume.
		unregisterReceiver();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The PIN check runs before loading; when it opens the PIN screen it also finishes this
		// activity.
		checkPin();
		
		loadFromDatabase();
		
		registerReceiver();
	}
	
	@Override
	public void onBackPressed() {
		// Adds FLAG_ACTIVITY_SINGLE_TOP to this activity's own intent before the default back
		// handling runs.
		getIntent().addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		super.onBackPressed();
	}

	private static class WeakHandler extends Handler {
        private final WeakReference<Product_Selection> mTarget;

        WeakHandler(Product_Selection target) {
        	mTarget = new WeakReference<Product_Selection>(target);
        }

        @Override
        public void handleMessage(Message msg) {
        	// The weak reference lets the activity be collected while a load is still running; a
        	// message that arrives after that is dropped.
        	Product_Selection target = mTarget.get();
            if (target != null) {
	            switch (msg.what) {
	            case LOAD_DB: 
	            	target.refreshList();
	            	break;
	            }
            }
        }
    }
    
    @Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	private void checkPin() {
    	// Fetches the application object again if mApp is not set yet.
    	if(mApp == null) mApp = ((AppSettings)getApplication());
		String autoLockSetting = mApp.getDBWrapper().getSetting("autoLock");
		// Get the current date and time
		long now = new Date().getTime();
		// Get the time since we were put in the background
		long diff = now - mApp.getLastPause();
		mApp.setLastPause(now);
		
		// Locking needs a stored PIN of exactly four characters and a setting other than "Never".
		// With "5 Minute" and a diff of 360000 ms, 360000 >= 300000, so the PIN activity opens and
		// this one finishes. A setting string not listed below never locks.
		if (!autoLockSetting.equals("Never") && mApp.getDBWrapper().getSetting("pin").length() == 4) { // a Pin is set.
			if (
				(autoLockSetting.equals("1 Minute") && diff >= 1 * 60 * 1000) ||
				(autoLockSetting.equals("5 Minute") && diff >= 5 * 60 * 1000) ||
				(autoLockSetting.equals("15 Minute") && diff >= 15 * 60 * 1000) ||
				(autoLockSetting.equals("1 Hour") && diff >= 60 * 60 * 1000) ||
				(autoLockSetting.equals("8 Hours") && diff > 8 * 60 * 60 * 1000)) { // Reauthorization diff, log in.
				startActivity(new Intent(getApplicationContext(),Pin_Activity.class));
				finish();
			}
		}
	}
}
