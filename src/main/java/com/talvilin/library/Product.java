/*
 * Shows one product passed in through the intent, lets the user edit, favorite or delete it, and
 * stores the result both on a remote gateway through SOAP calls and in the local database through
 * DBWrapper. The screen starts read-only unless the intent marks the product as new. The Edit
 * button goes through performRestrictedAction, which may first require a manager PIN. In edit mode
 * the rows open editor activities; onActivityResult copies their answers into mProduct and raises
 * mIsModified. Save then runs AddProductTask or SyncProductTask in the background. Inventory rows
 * come from the local database first and are replaced when the gateway's answer reaches
 * WeakHandler; mIsSyncing and mIsBackPressed coordinate the back key with a running task.
 */
package com.talvilin.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.talvilin.library.classes.RestrictedActions;
import com.talvilin.library.classes.SoapSecurityToken;
import com.talvilin.library.db.DBWrapper;
import com.talvilin.library.soap.SoapProductInventory;
import com.talvilin.library.soap.SoapProductInventoryArray;
import com.talvilin.library.soap.SoapService;
import com.talvilin.library.struct.Inventory;
import com.talvilin.library.struct.ProductItem;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements RestrictedActions so that edit and delete both pass through performRestrictedAction,
 * which either acts at once or asks Pin_Activity first, depending on the restriction flags loaded
 * in onResume.
 */
public class Product extends Activity implements RestrictedActions, Serializable {

    // Private Constants
    private static final String TAG = "Product";
    /**
     * The product's taxable field counts as taxable when it equals this word, ignoring case; when
     * the header editor turns tax off, the field is set to the empty string instead.
     */
    private static final String TAXABLE = "Taxable";
    /**
     * Request codes for the editor activities, passed to startActivityForResult and matched again
     * in the switch of onActivityResult; each value must stay distinct from the others and from
     * the two restricted codes below.
     */
    private static final int EDIT_HEADER = 0;
    private static final int EDIT_CATEGORY = 1;
    private static final int EDIT_VENDOR = 2;
    private static final int EDIT_SKU = 3;
    private static final int EDIT_UPC = 4;
    private static final int EDIT_MIN_AGE = 5;
    private static final int EDIT_LIST_PRICE = 6;
    private static final int EDIT_COST = 7;
    private static final int EDIT_QTY_PRICING = 8;
    private static final int EDIT_INVENTORY = 9;
    private static final int EDIT_DESCRIPTION = 10;
    /**
     * These two values do double duty: they are the type argument of performRestrictedAction and
     * also the request codes used when Pin_Activity is launched, so a PIN result is routed back to
     * the action that asked for it.
     */
    private static final int RESTRICTED_EDIT = 11;
    private static final int RESTRICTED_DELETE = 12;

    // Public Constants
    public static final String KEY_TITLE = "title";
    /**
     * Extra keys shared with the editor activities; KEY_TYPE holds a boolean "new product" flag in
     * this screen's own intent, an int TYPE_* in field-editor intents, and the int 1 in the
     * Pin_Activity intent.
     */
    public static final String KEY_TYPE = "type";
    public static final String KEY_TEXT = "text";
    public static final String KEY_NUMBER = "number";
    public static final String KEY_BOOLEAN = "boolean";
    public static final String KEY_QUANTITY = "quantity";
    /**
     * Input kinds for Product_Edit_Field: text for category, vendor, SKU and UPC, digits for
     * minimum age, and currency for list price and cost.
     */
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_DIGITS = 1;
    public static final int TYPE_CURRENCY = 2;

    // Static Variables
    private static final long serialVersionUID = 7525174682139901361L;
    /**
     * Static reference to the application object, set in onCreate and fetched again by checkPin if
     * it is still null when that method runs.
     */
    private static AppSettings mApp;

    // Instance vars
    private WeakHandler mHandler = new WeakHandler(this);
    /**
     * Per-location stock rows for this product; loaded from the database in initializeUi, then
     * replaced by the gateway result, by the inventory editor, or re-keyed after an add;
     * getInventoryCount sums it.
     */
    private List<Inventory> mInventoryList;
    /**
     * The product deserialized from the intent; every edit changes this object in place, and both
     * background tasks convert it with toSoapProduct and write it to the database.
     */
    private ProductItem mProduct;

    // Restrictions
    private boolean mRestrictEdit;
    private boolean mRestrictDelete;

    // State vars
    private boolean mInEditMode;
    /**
     * Set just before saveProduct to send SyncProductTask down its delete branch; SyncProductTask
     * clears it in onPostExecute after showErrorDialog has read it.
     */
    private boolean mIsDeleted;
    /**
     * Read from the intent; selects AddProductTask in saveProduct and is cleared only after a
     * successful add, so a failed add stays a new product.
     */
    private boolean mIsNewProduct;
    /**
     * Raised by any editor result that differs from the stored value and by the favorite toggle;
     * it decides whether saveProduct syncs, whether onActivityResult redraws and whether back asks
     * to save.
     */
    private boolean mIsModified;
    /**
     * Set when back is pressed while a task runs, or when the save prompt is accepted, so that a
     * successful task closes the screen.
     */
    private boolean mIsBackPressed;
    /**
     * True from a task's onPreExecute to its onPostExecute; onBackPressed only shows a wait toast
     * in that window.
     */
    private boolean mIsSyncing;

    // Views
    private RelativeLayout mBtnHeader;
    private ImageButton mImage;
    private TextView mName;
    private TextView mPrice;
    private TextView mTax;
    private TextView mCategory;
    private TextView mVendor;
    private TextView mSku;
    private TextView mUpc;
    private TextView mMinAge;
    private TextView mListPrice;
    private TextView mCost;
    private TextView mQtyPrice;
    private TextView mInventory;
    private TextView mDescription;
    private Button mAddFavorite;
    private Button mDelete;
    private TableRow mBtnCategory;
    private TableRow mBtnVendor;
    private TableRow mBtnSku;
    private TableRow mBtnUpc;
    private TableRow mBtnMinAge;
    private TableRow mBtnListPrice;
    private TableRow mBtnCost;
    private TableRow mBtnQtyPricing;
    private TableRow mBtnInventory;
    /**
     * Title-bar button whose label flips between Edit and Save; a task hides it and shows
     * mProgress in its place until it finishes.
     */
    private Button mAction;
    private ProgressBar mProgress;

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.product);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_refresh);

        mApp = (AppSettings) getApplication();

        // If fetching the tracker throws IllegalStateException, the tracker is started for this
        // activity first and then fetched again.
        try {
            mTracker = EasyTracker.getInstance(this);
        } catch(IllegalStateException exception) {
            EasyTracker.getInstance(this).activityStart(this);
            mTracker = EasyTracker.getInstance(this);
        }

        // Phones are held in portrait; tablets, flagged by the isTablet resource, may rotate.
        if(!getResources().getBoolean(R.bool.isTablet))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        initializeUi();
        // The gateway call only starts here; updateUi runs right after with inventory from the
        // database, and the later answer overwrites only the inventory count.
        getInventoryCountFromGateway();
        updateUi();
    }

    /**
     * Binds the views, reads the product and the new-product flag from the intent, syncs edit mode
     * with the buttons, loads inventory from the database and installs every click listener. The
     * intent must carry extras with a "product" entry, because both are used without a null check.
     */
    private void initializeUi() {
        TextView screenTitle = (TextView) findViewById(R.id.mytitle);
        mAction = (Button) findViewById(R.id.mybutton);
        mProgress = (ProgressBar) findViewById(R.id.myprogress);
        mImage = (ImageButton) findViewById(R.id.prod_detail_image);
        mName = (TextView) findViewById(R.id.prod_detail_name);
        mPrice = (TextView) findViewById(R.id.prod_detail_price);
        mTax = (TextView) findViewById(R.id.prod_detail_tax);
        mCategory = (TextView) findViewById(R.id.prod_detail_category);
        mVendor = (TextView) findViewById(R.id.prod_detail_vendor);
        mSku = (TextView) findViewById(R.id.prod_detail_sku);
        mUpc = (TextView) findViewById(R.id.prod_detail_upc);
        mMinAge = (TextView) findViewById(R.id.prod_detail_minAge);
        mListPrice = (TextView) findViewById(R.id.prod_detail_listPrice);
        mCost = (TextView) findViewById(R.id.prod_detail_cost);
        mQtyPrice = (TextView) findViewById(R.id.prod_detail_quantityPricing);
        mInventory = (TextView) findViewById(R.id.prod_detail_inventory);
        mDescription = (TextView) findViewById(R.id.prod_detail_description);
        mAddFavorite = (Button) findViewById(R.id.prod_detail_addFavorite);
        mDelete = (Button) findViewById(R.id.prod_detail_delete);

        mBtnHeader = (RelativeLayout) findViewById(R.id.prod_detail_header);
        mBtnCategory = (TableRow) findViewById(R.id.prod_detail_row_category);
        mBtnVendor = (TableRow) findViewById(R.id.prod_detail_row_vendor);
        mBtnSku = (TableRow) findViewById(R.id.prod_detail_row_sku);
        mBtnUpc = (TableRow) findViewById(R.id.prod_detail_row_upc);
        mBtnMinAge = (TableRow) findViewById(R.id.prod_detail_row_minAge);
        mBtnListPrice = (TableRow) findViewById(R.id.prod_detail_row_listPrice);
        mBtnCost = (TableRow) findViewById(R.id.prod_detail_row_cost);
        mBtnQtyPricing = (TableRow) findViewById(R.id.prod_detail_row_quantityPricing);
        mBtnInventory = (TableRow) findViewById(R.id.prod_detail_row_inventory);

        screenTitle.setText(R.string.title_product);

        Bundle intentExtras = getIntent().getExtras();
        mProduct = (ProductItem) intentExtras.getSerializable("product");
        // A missing flag reads as false, so the screen then treats the product as an existing one
        // in view mode.
        mIsNewProduct = intentExtras.getBoolean(KEY_TYPE);

        /*
         * Update edit mode to true if intent is to add a new product. Either
         * way, sync the edit mode with the views.
         */
        mInEditMode = mIsNewProduct;
        setButtonStatus(mInEditMode);

        /* Disable image */
        mImage.setEnabled(false);

        /* Warehouse inventory information */
        mInventoryList = mApp.getDBWrapper().getInventoryList(mProduct.getRefNum());

        // The logged ref number is the one carried in from the intent; for a new product it is
        // replaced only after AddProductTask succeeds.
        Log.d("Product", "RefNum new product = " + mProduct.getRefNum());

        /* Action button listener (edit/save) */
        mAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In view mode the press asks for edit access through the restriction check; in
                // edit mode the same press saves.
                if (!mInEditMode) {
                    mTracker.send(MapBuilder.createEvent("product details", "button press", "edit", null).build());
                    performRestrictedAction(RESTRICTED_EDIT);
                } else {
                    mTracker.send(MapBuilder.createEvent("product details", "button press", "save", null).build());
                    saveProduct();
                }
            }
        });

        // The header editor gets the name, the price string and the taxable flag, which is read
        // back from the tax label's visibility rather than from mProduct.
        mBtnHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTracker.send(MapBuilder.createEvent("product details", "button press", "header", null).build());
                Intent editHeader = new Intent(v.getContext(), Product_Edit_Header.class);
                editHeader.putExtra(KEY_TEXT, mProduct.getName());
                editHeader.putExtra(KEY_NUMBER, mProduct.getPrice());
                editHeader.putExtra(KEY_BOOLEAN, getTaxableStatus());
                startActivityForResult(editHeader, EDIT_HEADER);
            }
        });

        // Unlike the other field editors, this one also receives all of this screen's own intent
        // extras, including the serialized product and the new-product flag, after the title, text
        // and type extras.
        mBtnCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTracker.send(MapBuilder.createEvent("product details", "button press", "category", null).build());
                Intent editCategory = new Intent(v.getContext(), Product_Edit_Field.class);
                editCategory.putExtra(KEY_TITLE, getString(R.string.label_category));
                editCategory.putExtra(KEY_TEXT, mProduct.getCategoryName());
                editCategory.putExtra(KEY_TYPE, TYPE_TEXT);
                editCategory.putExtras(getIntent().getExtras());
                startActivityForResult(editCategory, EDIT_CATEGORY);
            }
        });

        mBtnVendor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTracker.send(MapBuilder.createEvent("product details", "button press", "vendor", null).build());
                Intent editVendor = new Intent(v.getContext(), Product_Edit_Field.class);
                editVendor.putExtra(KEY_TITLE, getString(R.string.label_vendor));
                editVendor.putExtra(KEY_TEXT, mProduct.getVendor());
                editVendor.putExtra(KEY_TYPE, TYPE_TEXT);
                startActivityForResult(editVendor, EDIT_VENDOR);
            }
        });

        mBtnSku.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTracker.send(MapBuilder.createEvent("product details", "button press", "sku", null).build());
                Intent editSku = new Intent(v.getContext(), Product_Edit_Field.class);
                editSku.putExtra(KEY_TITLE, getString(R.string.label_sku));
                editSku.putExtra(KEY_TEXT, mProduct.getSku());
                editSku.putExtra(KEY_TYPE, TYPE_TEXT);
                startActivityForResult(editSku, EDIT_SKU);
            }
        });

        mBtnUpc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTracker.send(MapBuilder.createEvent("product details", "button press", "upc", null).build());
                Intent editUpc = new Intent(v.getContext(), Product_Edit_Field.class);
                editUpc.putExtra(KEY_TITLE, getString(R.string.label_upc));
                editUpc.putExtra(KEY_TEXT, mProduct.getUpc());
                editUpc.putExtra(KEY_TYPE, TYPE_TEXT);
                startActivityForResult(editUpc, EDIT_UPC);
            }
        });

        mBtnMinAge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTracker.send(MapBuilder.createEvent("product details", "button press", "min age", null).build());
                Intent editAge = new Intent(v.getContext(), Product_Edit_Field.class);
                editAge.putExtra(KEY_TITLE, getString(R.string.label_minAge));
                // Minimum age is an int on the product, so it is sent as text; 0 is sent as "0"
                // even though the screen displays it as none.
                editAge.putExtra(KEY_TEXT, Integer.toString(mProduct.getMinAge()));
                editAge.putExtra(KEY_TYPE, TYPE_DIGITS);
                startActivityForResult(editAge, EDIT_MIN_AGE);
            }
        });

        mBtnListPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTracker.send(MapBuilder.createEvent("product details", "button press", "list price", null).build());
                Intent editListPrice = new Intent(v.getContext(), Product_Edit_Field.class);
                editListPrice.putExtra(KEY_TITLE, getString(R.string.label_listPrice));
                // The raw stored price string goes out; on return, EDIT_LIST_PRICE compares before
                // removing any dollar sign.
                editListPrice.putExtra(KEY_TEXT, mProduct.getPriceList());
                editListPrice.putExtra(KEY_TYPE, TYPE_CURRENCY);
                startActivityForResult(editListPrice, EDIT_LIST_PRICE);
            }
        });

        mBtnCost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTracker.send(MapBuilder.createEvent("product details", "button press", "cost", null).build());
                Intent editCost = new Intent(v.getContext(), Product_Edit_Field.class);
                editCost.putExtra(KEY_TITLE, getString(R.string.label_cost));
                editCost.putExtra(KEY_TEXT, mProduct.getPriceCost());
                editCost.putExtra(KEY_TYPE, TYPE_CURRENCY);
                startActivityForResult(editCost, EDIT_COST);
            }
        });

        // setButtonStatus never disables this row, the inventory row or the description, so these
        // editors open in either mode; the current mode is passed as KEY_BOOLEAN along with the
        // data.
        mBtnQtyPricing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTracker.send(MapBuilder.createEvent("product details", "button press", "price tiers", null).build());
                Intent editQtyPricing = new Intent(v.getContext(), Product_Edit_QtyPricing.class);
                editQtyPricing.putExtra(KEY_TEXT, mProduct.getQuantityPricing());
                editQtyPricing.putExtra(KEY_BOOLEAN, mInEditMode);
                startActivityForResult(editQtyPricing, EDIT_QTY_PRICING);
            }
        });

        mBtnInventory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTracker.send(MapBuilder.createEvent("product details", "button press", "inventory", null).build());
                Intent editInventory = new Intent(v.getContext(), Product_Edit_Inventory.class);
                // Locations and amounts are two parallel lists with matching indexes; the
                // EDIT_INVENTORY case rebuilds inventory rows by pairing them index by index.
                ArrayList<String> location = new ArrayList<String>();
                ArrayList<String> amount = new ArrayList<String>();
                for (Inventory i : mInventoryList) {
                    location.add(i.getLocation());
                    amount.add(i.getQtyOnHand());
                }
                Bundle intentExtras = new Bundle();
                intentExtras.putStringArrayList(KEY_TEXT, location);
                intentExtras.putStringArrayList(KEY_NUMBER, amount);
                intentExtras.putBoolean(KEY_BOOLEAN, mInEditMode);
                editInventory.putExtras(intentExtras);
                startActivityForResult(editInventory, EDIT_INVENTORY);
            }
        });

        mDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTracker.send(MapBuilder.createEvent("product details", "button press", "description", null).build());
                Intent editDescription = new Intent(v.getContext(), Product_Edit_Description.class);
                editDescription.putExtra(KEY_TEXT, mProduct.getDescription());
                editDescription.putExtra(KEY_BOOLEAN, mInEditMode);
                startActivityForResult(editDescription, EDIT_DESCRIPTION);
            }
        });

        // Works in both modes, flips the favorite string between "true" and "false" and raises
        // mIsModified, so even without pressing Edit the back key then asks whether to save.
        mAddFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTracker.send(MapBuilder.createEvent("product details", "button press", "add to favorite", null).build());
                mIsModified = true;
                if (mProduct.getFavorite().equals("true")) {
                    mProduct.setFavorite("false");
                    mAddFavorite.setText(getString(R.string.button_favoritesAdd));
                } else {
                    mProduct.setFavorite("true");
                    mAddFavorite.setText(getString(R.string.button_favoritesRemove));
                }
            }
        });

        // Asks for confirmation first. An existing product goes through the delete restriction and
        // then SyncProductTask; a new product has never been uploaded, so confirming just closes
        // the screen.
        mDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Product.this);

                alertBuilder.setTitle(R.string.button_deleteProduct)
                        .setMessage(getString(R.string.warn_productDelete))
                        .setPositiveButton(R.string.button_deleteProduct, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mTracker.send(MapBuilder.createEvent("product details", "button press", "confirm delete", null).build());
                                if (!mIsNewProduct)
                                    performRestrictedAction(RESTRICTED_DELETE);
                                else
                                    finish();

                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mTracker.send(MapBuilder.createEvent("product details", "button press", "cancel delete", null).build());
                                dialog.dismiss();
                            }
                        });

                AlertDialog alertDialog = alertBuilder.create();
                alertDialog.show();
            }
        });
    }

    /**
     * Redraws every field from mProduct. The three prices share one try block, so if one fails to
     * parse, the prices after it keep their old text: a price of "abc" leaves list price and cost
     * unchanged.
     */
    private void updateUi() {
        mName.setText(mProduct.getName());
        try {
            mPrice.setText(convertStringToCurrency(mProduct.getPrice()));
            mListPrice.setText(convertStringToCurrency(mProduct.getPriceList()));
            mCost.setText(convertStringToCurrency(mProduct.getPriceCost()));
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }
        mCategory.setText(mProduct.getCategoryName());
        mVendor.setText(mProduct.getVendor());
        mSku.setText(mProduct.getSku());
        mUpc.setText(mProduct.getUpc());
        int minAge = mProduct.getMinAge();
        // A minimum age of 0 shows the "none" string instead of the digit.
        mMinAge.setText((minAge == 0) ? getString(R.string.text_minAge_none) : Integer.toString(minAge));
        String qtyPricing = mProduct.getQuantityPricing();
        // An empty quantity-pricing string shows the "none" text; any other value is shown as
        // stored.
        mQtyPrice.setText(qtyPricing.equals("") ? getString(R.string.text_qtyPricing_none) : qtyPricing);
        // Sums the on-hand quantities; this call is outside the try block, so each quantity must
        // be an integer string.
        mInventory.setText(Integer.toString(getInventoryCount()));

        // Tax is stored as the visibility of mTax, which getTaxableStatus reads back later.
        setTaxableStatus(mProduct.getTaxable().equalsIgnoreCase(TAXABLE));

        if (mProduct.getFavorite().equals("true")) {
            mAddFavorite.setText(getString(R.string.button_favoritesRemove));
        } else {
            mAddFavorite.setText(getString(R.string.button_favoritesAdd));
        }
    }

    /**
     * Sets the action label and enables or disables exactly eight views: the header and the
     * category, vendor, SKU, UPC, minimum age, list price and cost rows. The quantity pricing,
     * inventory, description, favorite and delete controls are not touched here.
     */
    private void setButtonStatus(boolean enabled) {
        if (enabled)
            mAction.setText(getString(R.string.button_save));
        else
            mAction.setText(getString(R.string.button_edit));

        mBtnHeader.setEnabled(enabled);
        mBtnCategory.setEnabled(enabled);
        mBtnVendor.setEnabled(enabled);
        mBtnSku.setEnabled(enabled);
        mBtnUpc.setEnabled(enabled);
        mBtnMinAge.setEnabled(enabled);
        mBtnListPrice.setEnabled(enabled);
        mBtnCost.setEnabled(enabled);
    }

    /**
     * Adds up qtyOnHand over every inventory row; with quantities "3" and "5" the result is 8, and
     * an empty list gives 0.
     */
    private int getInventoryCount() {
        int count = 0;

        for (Inventory i : mInventoryList)
            count += Integer.parseInt(i.getQtyOnHand());

        return count;
    }

    /**
     * Requires a non-blank name, taken from the displayed name text after trimming, otherwise an
     * error dialog appears. A new product is uploaded with AddProductTask; an existing one runs
     * SyncProductTask only if it changed or is being deleted; if nothing changed it just leaves
     * edit mode locally.
     */
    private void saveProduct() {
        if(mName.getText().toString().trim().length() > 0) {
            if(mIsNewProduct)
                new AddProductTask().execute();
            else if (mIsModified || mIsDeleted)
                new SyncProductTask().execute();
            else {
                mInEditMode = false;
                setButtonStatus(mInEditMode);
            }
        } else
            complain("Error", "Product Name is required.");
    }

    /**
     * Builds the security token from the stored sourceKey and sourcePin settings and asks the
     * gateway for this product's inventory; the reply arrives later through mHandler and
     * onInventoryCountResult.
     */
    private void getInventoryCountFromGateway() {
        SoapSecurityToken token = new SoapSecurityToken(
                mApp.getDBWrapper().getSetting("sourceKey"),
                mApp.getDBWrapper().getSetting("sourcePin"));
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("productRefNum", mProduct.getRefNum());
        new SoapService(mApp).getProductInventoryAsync(params, mHandler);
    }

    /**
     * A null result leaves both the list and the database untouched. Otherwise the stored rows for
     * this ref number are deleted, the list is rebuilt from the gateway's rows with quantity on
     * order and date available kept, saved again, and the inventory count redrawn.
     */
    private void onInventoryCountResult(SoapProductInventoryArray result) {
        SoapProductInventory i;

        if(result != null) {
            mApp.getDBWrapper().deleteInventories(mProduct.getRefNum());
            mInventoryList = new ArrayList<Inventory>(result.getInventoryList().size());

            for (Iterator<SoapProductInventory> it = result.getInventoryList().iterator(); it.hasNext(); ) {
                i = it.next();
                mInventoryList.add(new Inventory(mProduct.getRefNum(), i.getLocation(), i.getQtyOnHand(), i.getQtyOnOrder(), i.getDateAvailable()));
            }

            mApp.getDBWrapper().createInventories(mInventoryList);
            mInventory.setText(Integer.toString(getInventoryCount()));
        }
    }

    /**
     * INVISIBLE keeps the label's space in the layout, so the header does not shift when tax is
     * toggled.
     */
    private void setTaxableStatus(boolean taxable) {
        mTax.setVisibility(taxable ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Reads the taxable flag back from the label, so it is correct only after updateUi or the
     * header result has set the visibility.
     */
    private boolean getTaxableStatus() {
        return mTax.getVisibility() == View.VISIBLE;
    }

    /**
     * Formats a decimal string as US currency, e.g. "12.5" becomes "$12.50". A non-numeric string
     * throws NumberFormatException from Double.parseDouble, which updateUi catches.
     */
    private String convertStringToCurrency(String amount) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        double price = Double.parseDouble(amount);
        return format.format(price);
    }

    /**
     * ASYNCTASK
     */

    private class AddProductTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Start time for the upload timing event sent in onPostExecute.
         */
        private long mStartTime;

        /**
         * Runs on the main thread before the upload: sets mIsSyncing so back is held off, and
         * swaps the action button for the progress bar.
         */
        @Override
        protected void onPreExecute() {
            mIsSyncing = true;
            mProgress.setVisibility(View.VISIBLE);
            mAction.setVisibility(View.INVISIBLE);
            mStartTime = System.currentTimeMillis();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean success;
            Long refNum;
            DBWrapper db = mApp.getDBWrapper();
            SoapSecurityToken token = new SoapSecurityToken(
                    db.getSetting("sourceKey"),
                    db.getSetting("sourcePin"));

            Hashtable<String, Object> soapParams = new Hashtable<String, Object>();
            soapParams.put("token", token);
            soapParams.put("product", mProduct.toSoapProduct());

            refNum = new SoapService(mApp).addProduct(soapParams);

            if(refNum != -1) {
                mInEditMode = false;
                mIsModified = false;
                mIsNewProduct = false;
                Log.d(TAG, "Refnum is = " + refNum);
                mProduct.setRefNum(Long.toString(refNum));
                mApp.getDBWrapper().createProduct(mProduct);

                // mProduct already carries the new ref number here, so this clears any stored rows
                // under that number before the rows are inserted again below.
                db.deleteInventories(mProduct.getRefNum());
                // Rows loaded or edited before the save still carry the old ref number; each one
                // is re-keyed so the gateway and database get the new one.
                for (Inventory i : mInventoryList)
                    i.setProductRefNum(mProduct.getRefNum());
                /*
                 * Update gateway's inventory data
                 */

                Map<String, Object> inventoryParams = new HashMap<String, Object>();
                inventoryParams.put("token", new SoapSecurityToken(mApp.getDBWrapper().getSetting("sourceKey"),
                        mApp.getDBWrapper().getSetting("sourcePin")));
                inventoryParams.put("refnum", mProduct.getRefNum());
                inventoryParams.put("list", new SoapProductInventoryArray(mInventoryList));
                // The call is asynchronous and its reply goes to mHandler, whose switch acts on
                // one message code and ignores every other.
                new SoapService(mApp).adjustProductInventoryAsync(inventoryParams, mHandler);

                /*
                 * Save inventory to database
                 */
                db.createInventories(mInventoryList);

                log("product saved in db!");
                success = true;
            } else {
                log("product upload error!");
                success = false;
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mTracker.send(MapBuilder.createTiming("upload", System.currentTimeMillis() - mStartTime, "product", null).build());
            if (!result)
                showErrorDialog();
            else {
                if(mIsBackPressed)
                    finish();
            }

            mProgress.setVisibility(View.GONE);
            mAction.setVisibility(View.VISIBLE);
            setButtonStatus(mInEditMode);
            mIsSyncing = false;
        }
    }

    /**
     * Handles both delete and update of an existing product, chosen by mIsDeleted, using the
     * product's current ref number.
     */
    private class SyncProductTask extends AsyncTask<Void, Void, Boolean> {

        private long mStartTime;

        /**
         * Same main-thread preparation as AddProductTask: mIsSyncing is set and the progress bar
         * replaces the action button.
         */
        @Override
        protected void onPreExecute() {
            mIsSyncing = true;
            mProgress.setVisibility(View.VISIBLE);
            mAction.setVisibility(View.INVISIBLE);
            mStartTime = System.currentTimeMillis();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean success;
            String refNum = mProduct.getRefNum();
            DBWrapper db = mApp.getDBWrapper();
            SoapSecurityToken token = new SoapSecurityToken(
                    db.getSetting("sourceKey"),
                    db.getSetting("sourcePin"));

            Hashtable<String, Object> soapParams = new Hashtable<String, Object>();
            soapParams.put("token", token);
            soapParams.put("refnum", refNum);

            // Delete path: only if the gateway confirms is the product removed locally along with
            // its inventory rows.
            if (mIsDeleted) {
                success = new SoapService(mApp).deleteProduct(soapParams);

                if (success) {
                    mInEditMode = false;
                    mIsModified = false;
                    db.deleteProduct(refNum);
                    db.deleteInventories(refNum);
                    log("product deleted in db!");
                } else
                    log("product delete error!");

            } else {
                // Update path: the serialized product joins the token and ref number; on success
                // the inventory is pushed to the gateway asynchronously, the modified date is
                // stamped and the product and inventory are written locally.
                soapParams.put("product", mProduct.toSoapProduct());
                success = new SoapService(mApp).updateProduct(soapParams);

                if (success) {
                    mInEditMode = false;
                    mIsModified = false;

                    db.deleteInventories(refNum);

                    /*
                     * Update gateway's inventory data
                     */

                    Map<String, Object> inventoryParams = new HashMap<String, Object>();
                    inventoryParams.put("token", new SoapSecurityToken(mApp.getDBWrapper().getSetting("sourceKey"),
                            mApp.getDBWrapper().getSetting("sourcePin")));
                    inventoryParams.put("refnum", mProduct.getRefNum());
                    inventoryParams.put("list", new SoapProductInventoryArray(mInventoryList));
                    new SoapService(mApp).adjustProductInventoryAsync(inventoryParams, mHandler);


                    /*
                     * Update date modified
                     */
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
                    mProduct.setDateModified(format.format(new Date()));
                    db.updateProduct(mProduct);

                    /*
                     * Save/create inventory to database
                     */
                    db.createInventories(mInventoryList);

                    log("product updated in db!");
                } else
                    log("product sync error!");
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mTracker.send(MapBuilder.createTiming("upload", System.currentTimeMillis() - mStartTime, "product", null).build());
            if (!result)
                showErrorDialog();
            else {
                if (mIsBackPressed || mIsDeleted)
                    finish();
            }

            mProgress.setVisibility(View.GONE);
            mAction.setVisibility(View.VISIBLE);
            setButtonStatus(mInEditMode);
            mIsSyncing = false;
            mIsDeleted = false;
        }
    }

    /**
     * ERROR DIALOGS
     */

    private void showErrorDialog() {
        // Chooses the message by state: a new product gets the add error, otherwise mIsDeleted
        // picks the delete error over the update error. It must run before SyncProductTask clears
        // mIsDeleted.
        mTracker.send(MapBuilder.createEvent("product details", "error", "connection", null).build());
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

        alertBuilder.setTitle(R.string.title_error)
                .setMessage(getString(mIsNewProduct ? R.string.error_productNew
                        : (mIsDeleted ? R.string.error_productDelete : R.string.error_productUpdate)))
                .setNegativeButton(R.string.button_okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    /**
     * RESTRICTED-ACCESS UTILITIES
     */
    @Override
    public void performRestrictedAction(int type) {
        // When a restriction is on, Pin_Activity is launched with KEY_TYPE 1 and the action's own
        // code as the request code; after it returns OK with no data, onActivityResult carries out
        // the action. With no restriction the action runs immediately.
        switch (type) {
            case RESTRICTED_EDIT:
                if (mRestrictEdit) {
                    Intent intent = new Intent(this, Pin_Activity.class);
                    intent.putExtra(KEY_TYPE, 1);
                    startActivityForResult(intent, RESTRICTED_EDIT);
                } else {
                    mInEditMode = true;
                    setButtonStatus(mInEditMode);
                }
                break;

            case RESTRICTED_DELETE:
                if (mRestrictDelete) {
                    Intent intent = new Intent(this, Pin_Activity.class);
                    intent.putExtra(KEY_TYPE, 1);
                    startActivityForResult(intent, RESTRICTED_DELETE);
                } else {
                    mIsDeleted = true;
                    saveProduct();
                }
                break;

            default:
                log("Action is not restricted!");
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled, so a cancelled editor or PIN screen changes nothing. Results
        // with data come from editors; a result without data is treated as a PIN confirmation.
        if (resultCode == RESULT_OK) {
            if (data != null) {
                Bundle bundle = data.getExtras();
                // Most editors return their value under KEY_TEXT; quantity pricing and inventory
                // read their values from the bundle instead.
                String textResult = data.getStringExtra(KEY_TEXT);

                switch (requestCode) {
                    case EDIT_HEADER:
                        // Get product name
                        if (!mProduct.getName().equals(textResult)) {
                            mIsModified = true;
                            mProduct.setName(textResult);
                        }

                        // Get product price
                        String numberResult = data.getStringExtra(KEY_NUMBER);
                        if (!mProduct.getPrice().equals(numberResult)) {
                            mIsModified = true;
                            mProduct.setPrice(numberResult);
                        }

                        // Update taxable status
                        boolean taxable = data.getBooleanExtra(KEY_BOOLEAN, true);
                        if(taxable != getTaxableStatus()) {
                            mIsModified = true;
                            // Writes the taxable word or the empty string, matching the
                            // case-insensitive check in updateUi.
                            mProduct.setTaxable(taxable ? TAXABLE : "");
                        }
                        break;

                    case EDIT_CATEGORY:
                        if (!mProduct.getCategoryName().equals(textResult)) {
                            mIsModified = true;
                            mProduct.setCategoryName(textResult);
                        }
                        break;

                    case EDIT_VENDOR:
                        if (!mProduct.getVendor().equals(textResult)) {
                            mIsModified = true;
                            mProduct.setVendor(textResult);
                        }
                        break;

                    case EDIT_SKU:
                        if (!mProduct.getSku().equals(textResult)) {
                            mIsModified = true;
                            mProduct.setSku(textResult);
                        }
                        break;

                    case EDIT_UPC:
                        if (!mProduct.getUpc().equals(textResult)) {
                            mIsModified = true;
                            mProduct.setUpc(textResult);
                        }
                        break;

                    case EDIT_MIN_AGE:
                        // An empty answer means 0, which updateUi shows as none; "18" becomes 18.
                        // Non-digit text would throw from Integer.parseInt.
                        int i = textResult.equals("") ? 0 : Integer.parseInt(textResult);
                        if (mProduct.getMinAge() != i) {
                            mIsModified = true;
                            mProduct.setMinAge(i);
                            mMinAge.setText(i + "");
                        }
                        break;

                    case EDIT_LIST_PRICE:
                        // The comparison happens before the dollar sign is removed: if the stored
                        // value is "4.50" and the editor returns "$4.50", the values differ,
                        // mIsModified is raised and "4.50" is stored.
                        if (!mProduct.getPriceList().equals(textResult)) {
                            mIsModified = true;
                            textResult = textResult.replace("$", "");
                            mProduct.setPriceList(textResult);
                        }
                        break;

                    case EDIT_COST:
                        // Same rule as the list price: compared as returned, then stored without
                        // the dollar sign.
                        if (!mProduct.getPriceCost().equals(textResult)) {
                            mIsModified = true;
                            textResult = textResult.replace("$", "");
                            mProduct.setPriceCost(textResult);
                        }
                        break;

                    case EDIT_QTY_PRICING:
                        // The editor's own changed flag is ORed in so earlier edits stay marked;
                        // the text is stored every time, changed or not.
                        mIsModified |= bundle.getBoolean(KEY_BOOLEAN);
                        String text = bundle.getString(KEY_TEXT);
                        log("Set Qty Text = " + text);
                        mProduct.setQuantityPricing(text);
                        break;

                    case EDIT_INVENTORY:
                        // Only an edited inventory is replaced. The database rows are cleared, the
                        // list is rebuilt pairing locations and amounts by index with quantity on
                        // order "0" and an empty date, and the new rows are sent to the gateway
                        // and saved right away, before the product itself is saved.
                        boolean inventoryEdited = bundle.getBoolean(KEY_BOOLEAN);
                        mIsModified |= inventoryEdited;
                        List<String> locations = bundle.getStringArrayList(KEY_TEXT);
                        List<String> amounts = bundle.getStringArrayList(KEY_NUMBER);

                        /*
                         * Replace the inventory list with the edited values
                         */

                        if (inventoryEdited) {
                            /*
                             * Delete existing entry in db
                             */
                            mApp.getDBWrapper().deleteInventories(mProduct.getRefNum());

                            /*
                             * Construct new array with updated data
                             */
                            int size = amounts.size();
                            mInventoryList = new ArrayList<Inventory>();

                            for (int j = 0; j < size; j++) {
                                Inventory inventory = new Inventory(mProduct.getRefNum(), locations.get(j), amounts.get(j), "0", "");
                                mInventoryList.add(inventory);
                            }

                            /*
                             * Update gateway's inventory data
                             */

                            Map<String, Object> params = new HashMap<String, Object>();
                            params.put("token", new SoapSecurityToken(
                                            mApp.getDBWrapper().getSetting("sourceKey"),
                                            mApp.getDBWrapper().getSetting("sourcePin")));
                            params.put("refnum", mProduct.getRefNum());
                            params.put("list", new SoapProductInventoryArray(mInventoryList));
                            new SoapService(mApp).adjustProductInventoryAsync(params, mHandler);

                            /*
                             * Save inventory to database
                             */
                            mApp.getDBWrapper().createInventories(mInventoryList);
                        }
                        break;

                    case EDIT_DESCRIPTION:
                        if (!mProduct.getDescription().equals(textResult)) {
                            mIsModified = true;
                            mProduct.setDescription(textResult);
                        }
                        break;

                    default:
                        break;
                }
            } else {
                // Pin dialogs only
                switch (requestCode) {
                    case RESTRICTED_EDIT:
                        mInEditMode = true;
                        setButtonStatus(mInEditMode);
                        break;

                    case RESTRICTED_DELETE:
                        mIsDeleted = true;
                        saveProduct();
                        break;

                    default:
                        break;
                }
            }

            // Because mIsModified stays true after the first change, every later result, PIN
            // confirmations included, also redraws the screen.
            if(mIsModified)
                updateUi();
        }
    }

    /**
     * While an upload runs, back only records the request, and the task closes the screen after
     * success. The save prompt appears whenever something changed, a favorite toggled outside edit
     * mode included; otherwise it closes without saving.
     */
    @Override
    public void onBackPressed() {
        if (!mIsSyncing) {
            mTracker.send(MapBuilder.createEvent("product details", "button press", "back key", null).build());
            if (mIsModified) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

                alertBuilder.setMessage(getString(R.string.text_productSavePrompt))
                        .setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mTracker.send(MapBuilder.createEvent("product details", "button press", "save", null).build());
                                // Marks that the screen should close once the task succeeds; if
                                // the name is blank, saveProduct shows its error instead and the
                                // screen stays open.
                                mIsBackPressed = true;
                                saveProduct();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mTracker.send(MapBuilder.createEvent("product details", "button press", "cancel save", null).build());
                                dialog.dismiss();
                                finish();
                            }
                        });

                AlertDialog alertDialog = alertBuilder.create();
                alertDialog.show();
            } else {
                finish();
            }
        } else {
            mTracker.send(MapBuilder.createEvent("product details", "no action", "back key", null).build());
            Toast.makeText(this, R.string.toast_pleaseWait, Toast.LENGTH_SHORT).show();
            // The running task sees this flag in onPostExecute and closes the screen if it
            // succeeds.
            mIsBackPressed = true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Analytics session for this activity starts here and stops in onStop.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onResume() {
        // checkPin runs first and may send the user to the PIN screen and finish this one. Edit
        // and delete restrictions count only when the manager PIN is enabled and a manager PIN is
        // stored; otherwise both are off.
        super.onResume();
        checkPin();

        DBWrapper db = mApp.getDBWrapper();
        if (Boolean.parseBoolean(db.getSetting("enableManagerPin"))
                && ((AppSettings) getApplication()).getDBWrapper().getSetting("managerPin").length() != 0) {
            mRestrictEdit = Boolean.parseBoolean(db.getSetting("restrictEditProduct"));
            mRestrictDelete = Boolean.parseBoolean(db.getSetting("restrictDeleteProduct"));
        } else {
            mRestrictEdit = false;
            mRestrictDelete = false;
        }
    }

    /**
     * Auto-lock check: measures the time since the application's stored last-pause time, then
     * stores the current time. If a rule other than "Never" is set and a four-character PIN
     * exists, passing the rule's limit opens Pin_Activity and finishes this screen. For example,
     * with "5 Minute" and 400000 ms elapsed, 400000 is at least 300000, so the lock screen opens.
     */
    private void checkPin() {
        if (mApp == null)
            mApp = (AppSettings) getApplication();

        String rule = mApp.getDBWrapper().getSetting("autoLock");
        long currentTime = new Date().getTime();
        long diff = currentTime - mApp.getLastPause();

        // The timestamp is stored before the check, so the next check measures from this moment.
        mApp.setLastPause(currentTime);

        if(!rule.equals("Never") && mApp.getDBWrapper().getSetting("pin").length() == 4)
            if((rule.equals("1 Minute") && diff >= 60000) ||
                    (rule.equals("5 Minute") && diff >= 300000) ||
                    (rule.equals("15 Minute") && diff >= 900000) ||
                    (rule.equals("1 Hour") && diff >= 3600000) ||
                    (rule.equals("8 Hours") && diff > 28800000)) {
                startActivity(new Intent(getApplicationContext(), Pin_Activity.class));
                finish();
            }
    }

    /**
     * UTILITIES
     */

    private void log(String message) {
    }

    /**
     * Shows a title and message with one OK button; the button's listener is empty, and clicking
     * it closes the dialog.
     */
    private void complain(String title, String message) {
        AlertDialog okDialog = new AlertDialog.Builder(this).create();
        okDialog.setTitle(title);
        okDialog.setMessage(message);
        okDialog.setButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        okDialog.show();
    }

    // GOOGLE ANALYTICS
    private Tracker mTracker;

    /**
     * WEAKREFERENCE HANDLER CLASS (to prevent memory leaks)
     */
    private static class WeakHandler extends Handler {
        /**
         * A gateway reply may arrive after the activity is gone; the weak reference lets the
         * activity be collected, and the message is then dropped.
         */
        private final WeakReference<Product> mTarget;

        WeakHandler(Product target) {
            mTarget = new WeakReference<Product>(target);
        }

        /**
         * Runs on the thread of the Looper the handler was created on, the main thread here, so
         * onInventoryCountResult can update views directly.
         */
        @Override
        public void handleMessage(Message msg) {
            Product target = mTarget.get();
            if (target == null)
                return;

            switch(msg.what) {
                // product inventory result
                case 24:
                    // The inventory array travels as a Serializable under "result"; a null value
                    // passes through and is ignored by onInventoryCountResult.
                    SoapProductInventoryArray result = (SoapProductInventoryArray) msg.getData().getSerializable("result");
                    target.onInventoryCountResult(result);
                    break;
                default:
                    break;
            }
        }
    }
}
