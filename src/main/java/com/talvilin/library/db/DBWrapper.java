/*
 * Gives the app one object for reading and writing its local SQLite database. A nested
 * SQLiteOpenHelper builds every table on a fresh install and runs a chain of upgrade steps when
 * the stored schema is older. open() then creates one access object per table, all sharing that
 * helper, and the public methods forward to the matching one. The file name sits in a static
 * field, so setDB must run before open(), and close() releases the helper. Product lists can also
 * be narrowed to active items before they are returned.
 */
package com.talvilin.library.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateFormat;
import android.util.Log;

import com.talvilin.library.struct.Batch;
import com.talvilin.library.struct.Category;
import com.talvilin.library.struct.Customer;
import com.talvilin.library.struct.Inventory;
import com.talvilin.library.struct.Order;
import com.talvilin.library.struct.OrderLine;
import com.talvilin.library.struct.OrderPayment;
import com.talvilin.library.struct.PaymentMethod;
import com.talvilin.library.struct.ProductItem;
import com.talvilin.library.struct.Receipt;
import com.talvilin.library.struct.Summary;
import com.talvilin.library.struct.Transaction;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * This class is the wrapper class for accessing the local app database
 */
public class DBWrapper {
	/**
	 * Log tag used for the open and upgrade messages below.
	 */
	private static final String TAG = "DBWrapper";
	/**
	 * Static, so one name is shared by every DBWrapper instance. It is read only when a
	 * DatabaseHelper is constructed, and the empty string means no name has been chosen yet.
	 */
	private static String DATABASE_NAME = "";
	/**
	 * Passed to SQLiteOpenHelper; raising it makes onUpgrade run with the stored old version on
	 * the next open. Each new version therefore needs a matching case at the end of the switch in
	 * onUpgrade.
	 */
	private static final int DATABASE_VERSION = 24;

	/**
	 * Used to build the helper and to find the database file for getDatabaseSize.
	 */
	private final Context mCtx;

	/**
	 * Null until open() runs, which is why close() checks it.
	 */
	private DatabaseHelper mDbHelper;
	
	// SQL Access Objects
	private DBSetting dbSetting;
	private DBReceipt dbReceipt;
	private DBBatch dbBatch;
	
	private DBSummary dbSummary;
	private DBCustomer dbCustomer;
	private DBProdCategory dbProdCategory;
	private DBProduct dbProduct;
	private DBProdInventory dbProdInventory;
	private DBOrder dbOrder;
	private DBOrderLine dbOrderLine;
	private DBOrderPayment dbOrderPayment;
	private DBTransaction dbTransaction;
	private DBPaymentMethod dbPaymentMethod;

	/**
	 * Only keeps the context; no database work happens until open().
	 */
	public DBWrapper(Context ctx) {
		mCtx = ctx;
	}
	
	/**
	 * Changes the static name for all instances. Only helpers built afterwards see it, so it must
	 * be called before open() to take effect.
	 */
	public void setDB(String name) {
		DATABASE_NAME = name;
	}

	/**
	 * The framework calls onCreate or onUpgrade the first time a connection is requested from this
	 * helper, not when it is constructed.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		SQLiteDatabase database;
		
		DatabaseHelper(Context context) {
			// DATABASE_NAME is read here, at construction, so the value set by setDB before open()
			// decides which file is used.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Builds every table from the access classes' CREATE_TABLE strings for a brand-new
			// database. No settings rows are seeded on this path, only in the upgrade steps.
			database = db;
			db.execSQL(DBSetting.CREATE_TABLE);
			db.execSQL(DBReceipt.CREATE_TABLE);
			db.execSQL(DBSummary.CREATE_TABLE);
			db.execSQL(DBCustomer.CREATE_TABLE);
			db.execSQL(DBBatch.CREATE_TABLE);
			db.execSQL(DBProdCategory.CREATE_TABLE);
			db.execSQL(DBProduct.CREATE_TABLE);
			db.execSQL(DBProdInventory.CREATE_TABLE);
			db.execSQL(DBOrder.CREATE_TABLE);
			db.execSQL(DBOrderLine.CREATE_TABLE);
			db.execSQL(DBTransaction.CREATE_TABLE);
			db.execSQL(DBOrderPayment.CREATE_TABLE);
			db.execSQL(DBPaymentMethod.CREATE_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The switch on oldVersion has no breaks, so it enters at the stored version and runs
			// every later step inside one transaction. For example, a database at version 20 runs
			// the steps for 20, 21, 22 and 23, then reaches default.
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion);
			
			// Try to upgrade the database
			try
			{
				// Begin transaction
				db.beginTransaction();

				// Each case falls through so every later upgrade step is applied as well
				switch(oldVersion)
				{
					// Versions 1 to 7 get PaymentMethod rebuilt with the current schema, and its
					// existing rows are lost.
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
						// Delete payment table & recreate with new schema
						db.execSQL("DROP TABLE IF EXISTS PaymentMethod");
						db.execSQL(DBPaymentMethod.CREATE_TABLE);
					case 8:
					case 9:
					{
						// Fill out defaults for new settings
						ContentValues saleTax = new ContentValues();
						// replace rather than insert: if the Setting table's constraints make a
						// row with the same name conflict, that row is overwritten instead of the
						// write failing.
						saleTax.put("name", "saleTax");
						saleTax.put("value", "0.000");
						db.replace("Setting", null, saleTax);
						
						ContentValues enableTip = new ContentValues();
						enableTip.put("name", "enableTip");
						enableTip.put("value", "false");
						db.replace("Setting", null, enableTip);
						
						ContentValues tipRate = new ContentValues();
						tipRate.put("name", "tipRate");
						tipRate.put("value", "0");
						db.replace("Setting", null, tipRate);
					}
					case 10:
					{
						// Order tip and tax settings
						ContentValues enableOrderTip = new ContentValues();
						enableOrderTip.put("name", "enableOrderTip");
						enableOrderTip.put("value", "false");
						db.replace("Setting", null, enableOrderTip);
						
						ContentValues orderTip = new ContentValues();
						orderTip.put("name", "orderTip");
						orderTip.put("value", "0");
						db.replace("Setting", null, orderTip);
						
						ContentValues taxRate = new ContentValues();
						taxRate.put("name", "taxRate");
						taxRate.put("value", "0.000");
						db.replace("Setting", null, taxRate);
						
						ContentValues taxDesc = new ContentValues();
						taxDesc.put("name", "taxDesc");
						taxDesc.put("value", "");
						db.replace("Setting", null, taxDesc);
					}
					case 11:
					{
						// Fill out defaults for new settings
						ContentValues template = new ContentValues();
						template.put("name", "template");
						template.put("value", "");
						// SQLiteDatabase.insert reports failure by returning -1 instead of
						// throwing. A setting row that cannot be inserted therefore does not stop
						// the rest of the chain.
						db.insert("Setting", null, template);
					}
					case 12:
					{
						// Fill out defaults for new settings
						ContentValues enableCC = new ContentValues();
						// The card, cash and check toggles start with card on and the others off
						// for plain sales, and with all of them on for orders.
						enableCC.put("name", "enableCC");
						enableCC.put("value", "true");
						db.insert("Setting", null, enableCC);
						
						ContentValues enableCash = new ContentValues();
						enableCash.put("name", "enableCash");
						enableCash.put("value", "false");
						db.insert("Setting", null, enableCash);
						
						ContentValues enableCheck = new ContentValues();
						enableCheck.put("name", "enableCheck");
						enableCheck.put("value", "false");
						db.insert("Setting", null, enableCheck);
						
						ContentValues orderEnableCC = new ContentValues();
						orderEnableCC.put("name", "orderEnableCC");
						orderEnableCC.put("value", "true");
						db.insert("Setting", null, orderEnableCC);
						
						ContentValues orderEnableCash = new ContentValues();
						orderEnableCash.put("name", "orderEnableCash");
						orderEnableCash.put("value", "true");
						db.insert("Setting", null, orderEnableCash);
						
						ContentValues orderEnableCheck = new ContentValues();
						orderEnableCheck.put("name", "orderEnableCheck");
						orderEnableCheck.put("value", "true");
						db.insert("Setting", null, orderEnableCheck);
						
						ContentValues orderEnableCustomer = new ContentValues();
						orderEnableCustomer.put("name", "orderEnableCustomer");
						orderEnableCustomer.put("value", "true");
						db.insert("Setting", null, orderEnableCustomer);
						
						ContentValues orderEnableSplit = new ContentValues();
						orderEnableSplit.put("name", "orderEnableSplit");
						orderEnableSplit.put("value", "true");
						db.insert("Setting", null, orderEnableSplit);
					}
					case 13:
					{
						// Key is month, day and two-digit year as six digits with no separators.
						// It selects only the current day's summary row to carry over.
						String date = DateFormat.format("MMddyy", Calendar.getInstance()).toString();
						Summary summary = null;
	
						// Refresh Summary table to reflect new schema, keeping today's summary
						String 	selection = "sumDate=?";
						String[] selectionArgs = { date } ;
						
						// Null columns returns every column; only the first matching row is read.
						Cursor c = db.query("Summary", null, selection, selectionArgs, null, null, null);
						
						if( c.moveToFirst() )
						{
							summary = new Summary();
							summary.setDate(c.getString(c.getColumnIndex("sumDate")));
							// The counts are stored as text and parsed. Non-numeric text throws
							// NumberFormatException, which the SQLException handler below does not
							// catch.
							summary.setRefundCount(Integer.parseInt(c.getString(c.getColumnIndex("refundCount"))));
							summary.setSaleCount(Integer.parseInt(c.getString(c.getColumnIndex("saleCount"))));
							summary.setTotalAmount(c.getString(c.getColumnIndex("totalAmount")));
						}
						// The cursor is closed before the table it reads is dropped.
						c.close();
						
						// Summary is rebuilt with only today's row copied back, so the rows for
						// all other days are discarded.
						db.execSQL("DROP TABLE IF EXISTS Summary");
						db.execSQL(DBSummary.CREATE_TABLE);
						
						if( summary != null )
						{
							ContentValues initialValues = new ContentValues();
							
							initialValues.put("sumDate", summary.getDate());
							initialValues.put("refundCount", summary.getRefundCount());
							initialValues.put("saleCount", summary.getSaleCount());
							initialValues.put("totalAmount", summary.getTotalAmount());
							
							db.insert("Summary", null, initialValues);
						}

						// Reset existing product, customer, order and transaction tables
						db.execSQL("DROP TABLE IF EXISTS Product");
						db.execSQL("DROP TABLE IF EXISTS ProdCategory");
						db.execSQL("DROP TABLE IF EXISTS ProdInventory");
						db.execSQL("DROP TABLE IF EXISTS Customer");
						db.execSQL("DROP TABLE IF EXISTS UEOrder");
						db.execSQL("DROP TABLE IF EXISTS OrderLine");
						db.execSQL("DROP TABLE IF EXISTS OrderPayment");
						db.execSQL("DROP TABLE IF EXISTS UETransaction");

						// The tables are recreated empty, so all earlier product, category,
						// inventory, customer, order, order line, order payment and transaction
						// rows are gone after this step.
						db.execSQL(DBProduct.CREATE_TABLE);
						db.execSQL(DBProdCategory.CREATE_TABLE);
						db.execSQL(DBProdInventory.CREATE_TABLE);
						db.execSQL(DBCustomer.CREATE_TABLE);
						db.execSQL(DBOrder.CREATE_TABLE);
						db.execSQL(DBOrderLine.CREATE_TABLE);
						db.execSQL(DBOrderPayment.CREATE_TABLE);
						db.execSQL(DBTransaction.CREATE_TABLE);
					}
					case 14:
					{
						// Fill out defaults for new ordering settings
						ContentValues nextOrder = new ContentValues();
						nextOrder.put("name", "nextOrder");
						// Order numbering starts at 10001 and advances by the increment stored in
						// the next setting.
						nextOrder.put("value", "10001");
						db.insert("Setting", null, nextOrder);
						
						ContentValues orderIncrement = new ContentValues();
						orderIncrement.put("name", "orderIncrementNumber");
						orderIncrement.put("value", "1");
						db.insert("Setting", null, orderIncrement);
						
						ContentValues terminalNumber = new ContentValues();
						terminalNumber.put("name", "orderTerminalNumber");
						terminalNumber.put("value", "00000000");
						db.insert("Setting", null, terminalNumber);
						
						ContentValues saleType = new ContentValues();
						saleType.put("name", "orderSaleType");
						saleType.put("value", "Sale");
						db.insert("Setting", null, saleType);
						
						ContentValues print = new ContentValues();
						print.put("name", "orderPrintCustomer");
						print.put("value", "false");
						db.insert("Setting", null, print);
						
						ContentValues managerLock = new ContentValues();
						managerLock.put("name", "enableManagerPin");
						managerLock.put("value", "false");
						db.insert("Setting", null, managerLock);
						
						ContentValues autoSync = new ContentValues();
						autoSync.put("name", "enableAutoSync");
						autoSync.put("value", "false");
						db.insert("Setting", null, autoSync);
					}
					case 15:
					{
						// Set option to use card swiper
						ContentValues swiper = new ContentValues();
						swiper.put("name", "swiper");
						swiper.put("value", "Don't Use Swiper");
						db.insert("Setting", null, swiper);
					}
					case 16:
					{
						// Recreate inventory table
						db.execSQL("DROP TABLE IF EXISTS ProdInventory");
						// Inventory is rebuilt empty. Databases starting at version 13 or below
						// already rebuilt it in step 13 and rebuild it again here.
						db.execSQL(DBProdInventory.CREATE_TABLE);
					}
					case 17:
					{
						// Add autosync setting
						ContentValues autoSync = new ContentValues();
						autoSync.put("name", "enableAutoSync");
						autoSync.put("value", "false");
						db.insert("Setting", null, autoSync);
					}
					case 18:
					{
						// Add product disabled setting
						ContentValues disabledSetting = new ContentValues();
						disabledSetting.put("name", "disabledProducts");
						disabledSetting.put("value", "true");
						db.insert("Setting", null, disabledSetting);
					}
					case 19:
					{
						// Autosync and barcode settings
						ContentValues autoSync = new ContentValues();
						autoSync.put("name", "enableAutoSync");
						autoSync.put("value", "false");
						db.insert("Setting", null, autoSync);

						ContentValues barcode = new ContentValues();
						barcode.put("name", "enableBarcode");
						barcode.put("value", "false");
						db.insert("Setting", null, barcode);
					}
					case 20:
					{
						// New customer database fields for shipping address
						db.execSQL("ALTER TABLE Customer ADD COLUMN ship_firstName TEXT DEFAULT '' NOT NULL");
						db.execSQL("ALTER TABLE Customer ADD COLUMN ship_lastName TEXT DEFAULT '' NOT NULL");
						db.execSQL("ALTER TABLE Customer ADD COLUMN ship_address TEXT DEFAULT '' NOT NULL");
						db.execSQL("ALTER TABLE Customer ADD COLUMN ship_address2 TEXT DEFAULT '' NOT NULL");
						db.execSQL("ALTER TABLE Customer ADD COLUMN ship_city TEXT DEFAULT '' NOT NULL");
						db.execSQL("ALTER TABLE Customer ADD COLUMN ship_state TEXT DEFAULT '' NOT NULL");
						db.execSQL("ALTER TABLE Customer ADD COLUMN ship_zip TEXT DEFAULT '' NOT NULL");
						db.execSQL("ALTER TABLE Customer ADD COLUMN ship_country TEXT DEFAULT '' NOT NULL");
					}
					case 21:
					{
						// New summary field for tips
						db.execSQL("ALTER TABLE Summary ADD COLUMN totalTips TEXT DEFAULT '' NOT NULL");
					}
					case 22:
					{
						// New summary field for voids, then recreate the summary table
						db.execSQL("ALTER TABLE Summary ADD COLUMN totalVoids TEXT DEFAULT '' NOT NULL");
						// Rebuilding Summary here removes all its rows, including the day carried
						// over by step 13 for older databases.
						db.execSQL("DROP TABLE IF EXISTS Summary");
						db.execSQL(DBSummary.CREATE_TABLE);
					}
					case 23:
					{
						// Reset order database table
						db.execSQL("DROP TABLE IF EXISTS UEOrder");
						// Orders are reset to an empty table with the current schema.
						db.execSQL(DBOrder.CREATE_TABLE);
					}
					// Any version not listed, such as the current one, falls through here without
					// changes.
					default:
				}
				
				// Reached only when every step that ran finished without an SQLException. Marking
				// the transaction lets endTransaction commit it.
				db.setTransactionSuccessful();
			}
			catch( SQLException e )
			{
				e.printStackTrace();
				// The failure is only logged and is not rethrown, so the caller of the helper does
				// not see it.
				Log.w(TAG, "could not update database!");
			}
			finally
			{
				// Runs on both paths. Without the success mark set above, endTransaction rolls
				// back the changes made in this transaction.
				db.endTransaction();
			}
		}
	}

	/**
	 * Open the database
	 * @return this DBWrapper for builder
	 * @throws SQLException
	 */
	public DBWrapper open() throws SQLException {
		
		// Builds a new helper on each call; no connection is opened here. Every access object
		// receives the same helper, so they all work on the one database file named by
		// DATABASE_NAME.
		Log.d( TAG, "Opening DB" );
		
		mDbHelper = new DatabaseHelper(mCtx);
		
		dbReceipt = new DBReceipt(mDbHelper);
		dbSetting = new DBSetting(mDbHelper);
		dbBatch = new DBBatch(mDbHelper);
		dbSummary = new DBSummary(mDbHelper);
		
		dbProdCategory = new DBProdCategory(mDbHelper);
		dbProduct = new DBProduct(mDbHelper);
		dbProdInventory = new DBProdInventory(mDbHelper);
		
		dbCustomer = new DBCustomer(mDbHelper);
		dbOrder = new DBOrder(mDbHelper);
		dbOrderLine = new DBOrderLine(mDbHelper);
		dbTransaction = new DBTransaction(mDbHelper);
		dbOrderPayment = new DBOrderPayment(mDbHelper);

		dbPaymentMethod = new DBPaymentMethod(mDbHelper);

		return this;
	}

	public void close() {
		
		// Lets close() be called even if open() never ran.
		if( mDbHelper != null )
			mDbHelper.close();
	}

	public boolean isDatabaseNameSet()
	{
		// True once setDB has supplied a non-empty name. A null name passed to setDB would make
		// this call throw NullPointerException.
		return !DATABASE_NAME.equals("");
	}

	public long getDatabaseSize() {
	// getDatabasePath resolves the name inside the app's databases directory. File.length returns
	// 0 when that file does not exist yet.
	return mCtx.getDatabasePath(DATABASE_NAME).length();
	}
	
	public void dropTableSummary() {
		dbSummary = new DBSummary(mDbHelper);
	}
	
	public long updateSetting( String name, String value )
    {
    	return dbSetting.replace( name, value );
    }
	
	public String getSetting( String name )
	{
		return dbSetting.query( name );
	}

	public int deleteSetting(String name) {
		return dbSetting.delete( name );
	}

	public long createReceipt(Receipt receipt) {
		return dbReceipt.insert(receipt);
	}

	public int updateReceipt(Receipt receipt) {
		return dbReceipt.update(receipt);
	}

	public Receipt getReceipt(String reference) {
		return dbReceipt.query(reference);
	}

	public int deleteReceipt(String reference) {
		return dbReceipt.delete(reference);
	}

	public long createBatch(Batch batch) {
		return dbBatch.insert(batch);
	}
	
	public int updateBatch(Batch batch) {
		return dbBatch.update(batch);
	}
	
	public Batch getBatch(String id) {
		return dbBatch.query(id);
	}
	
	public int deleteBatch(String date) {
		return dbBatch.delete(date);
	}
	
	public long createSummary(Summary summary)
	{
		return dbSummary.insert(summary);
	}
	
	public long updateSummary(Summary summary)
	{
		return dbSummary.update(summary);
	}
	
	public Summary getSummary(String date)
	{
		return dbSummary.query(date);
	}
	
	public int deleteSummary(String date)
	{
		return dbSummary.delete(date);
	}

	public long createCategory( Category category )
	{
		return dbProdCategory.insert(category);
	}

	public boolean createCategories( List<Category> categories )
	{
		return dbProdCategory.insert(categories);
	}

	public int updateCategory( Category category )
	{
		return dbProdCategory.update(category);
	}

	public Category getCategoryById(String categoryId)
	{
		return dbProdCategory.queryId( categoryId );
	}

	public Category getCategoryByName(String name)
	{
		return dbProdCategory.queryName( name );
	}

	public List<Category> getCategories()
	{
		return dbProdCategory.queryAll();
	}

	public int deleteCategory(String categoryId)
	{
		return dbProdCategory.delete(categoryId);
	}

	public int deleteCategories() {
		return dbProdCategory.deleteAll();
	}

	public long createProduct(ProductItem productItem) {
		return dbProduct.insert(productItem);
	}

	public boolean createProducts(List<ProductItem> productItems) {
		return dbProduct.insert(productItems);
	}

	public int updateProduct(ProductItem productItem) {
		return dbProduct.update(productItem);
	}

	public ProductItem getProduct(String productId) {
		return dbProduct.query(productId);
	}

	public ProductItem getProductFromUpc(String upc) {
		return dbProduct.queryUpc(upc);
	}

	public List<ProductItem> getProducts(String categoryId) {
		return dbProduct.queryCategory(categoryId);
	}

	/**
	 * With all set, every product in the category is returned. Otherwise the same list is filtered
	 * in memory to active products.
	 */
	public List<ProductItem> getProducts( String categoryId, boolean all )
	{
		if( all )
			return getProducts( categoryId );
		else
			return filterDisabledProducts( getProducts( categoryId ) );
	}

	/**
	 * Builds a new list and leaves the input unchanged; an empty input gives an empty result.
	 */
	private ArrayList<ProductItem> filterDisabledProducts( List<ProductItem> products )
	{
		ArrayList<ProductItem> temp = new ArrayList<ProductItem>();

		for( ProductItem p : products )
		{
			// Boolean.parseBoolean is true only for "true" in any letter case. Null or any other
			// text counts as inactive and is left out.
			if( Boolean.parseBoolean( p.getActive() ) )
				temp.add( p );
		}

		return temp;
	}


	/**
	 * Unlike the per-category overload, the active-only case here is filtered by the query itself
	 * rather than in memory.
	 */
	public List<ProductItem> getProducts( boolean all )
	{
		if( all )
			return getProducts();
		else
			return dbProduct.queryEnabled( true );
	}

	public List<ProductItem> getProducts() {
		return dbProduct.queryAll();
	}

	public int deleteProduct(String productId) {
		return dbProduct.delete(productId);
	}

	public int deleteProducts() {
		return dbProduct.deleteAll();
	}

	public int getNumberOfProducts() { return dbProduct.getNumber(); }

	public long createInventory( Inventory inventory )
	{
		return dbProdInventory.insert(inventory);
	}

	public boolean createInventories( List<Inventory> inventories )
	{
		return dbProdInventory.insert(inventories);
	}

	public long updateInventory( Inventory inventory )
	{
		return dbProdInventory.update(inventory);
	}

	public Inventory getInventory(String productId, String locationId )
	{
		return dbProdInventory.query(productId, locationId);
	}

	public List<Inventory> getInventoryList(String productId )
	{
		return dbProdInventory.queryProduct(productId);
	}

	public int deleteInventory(String id)
	{
		return dbProdInventory.delete(id);
	}

	public int deleteInventories(String locationId) {
		return dbProdInventory.delete( locationId );
	}

	public int deleteInventories() {
		return dbProdInventory.deleteAll();
	}

	public long createCustomer(Customer customer) {
		return dbCustomer.insert(customer);
	}
	
	public boolean createCustomers(List<Customer> customer) {
		return dbCustomer.insert(customer);
	}
	
	public int updateCustomer(Customer customer) {
		return dbCustomer.update(customer);
	}
	
	public Customer getCustomer(String customerId) {
		return dbCustomer.query(customerId);
	}

	public List<Customer> getCustomers() {
		return dbCustomer.queryAll();
	}

	public int deleteCustomer(String customerId) {
		return dbCustomer.delete(customerId);
	}

	public boolean deleteCustomers() {
		return dbCustomer.deleteAll();
	}

	public int getNumberOfCustomers() { return dbCustomer.getNumber();	}

	public long createPaymentMethod(PaymentMethod pm)
	{
		return dbPaymentMethod.insert(pm);
	}

	public boolean createPaymentMethods(List<PaymentMethod> methods) {
		return dbPaymentMethod.insert(methods);
	}

	public int updatePaymentMethod(PaymentMethod paymentMethod) {
		return dbPaymentMethod.update(paymentMethod);
	}

	public PaymentMethod getPaymentMethod(long paymentMethodId) {
		return dbPaymentMethod.query(paymentMethodId);
	}

	public List<PaymentMethod> getPaymentMethods(String customerId )
	{
		return dbPaymentMethod.queryCustomer(customerId);
	}

	public int deletePaymentMethods(String customerId) {
		return dbPaymentMethod.delete(customerId);
	}

	public int deletePaymentMethods() {
		return dbPaymentMethod.deleteAll();
	}

	public long createOrder(Order order) {
		return dbOrder.insert(order);
	}

	public int updateOrder(Order order) {
		return dbOrder.update(order);
	}

	/**
	 * Looks an order up by its numeric row key; the String overload below looks it up by its id
	 * value instead.
	 */
	public Order getOrder(long primaryKey) {
		return dbOrder.query(primaryKey);
	}
	
	public Order getOrder(String idKey) {
		return dbOrder.query(idKey);
	}

	/**
	 * Orders are filtered by the OrderType enum value, not by a free-form string as in
	 * getTransactions(String).
	 */
	public List<Order> getOrdersByType(Order.OrderType orderType) {
		return dbOrder.queryType(orderType);
	}

	public int deleteOrder(String orderId) {
		return dbOrder.delete(orderId);
	}

	public long createOrderLine(OrderLine orderLine) {
		return dbOrderLine.insert(orderLine);
	}

	public int updateOrderLine(OrderLine orderLine) {
		return dbOrderLine.update(orderLine);
	}

	public OrderLine getOrderLine(String orderId, String orderLineId) {
		return dbOrderLine.query(orderId, orderLineId);
	}

	public List<OrderLine> getOrderLines(String orderId) {
		return dbOrderLine.queryOrder(orderId);
	}

	public int deleteOrderLine(String orderId, String orderLineId) {
		return dbOrderLine.delete(orderId, orderLineId);
	}

	public long createOrderPayment(OrderPayment payment) {
		return dbOrderPayment.insert(payment);
	}

	public int updateOrderPayment(OrderPayment payment) {
		return dbOrderPayment.update(payment);
	}

	public OrderPayment getOrderPayment(String orderId, String paymentId) {
		return dbOrderPayment.query(orderId, paymentId);
	}

	public List<OrderPayment> getOrderPayments(String orderId) {
		return dbOrderPayment.queryOrder(orderId);
	}

	public int deleteOrderPayment(String orderId, String paymentId) {
		return dbOrderPayment.delete(orderId, paymentId);
	}

	public long createTransaction(Transaction txn) {
		return dbTransaction.insert(txn);
	}

	public boolean createTransactions(List<Transaction> txnLog) {
		return dbTransaction.insert(txnLog);
	}

	public int updateTransaction(Transaction txn) {
		return dbTransaction.update(txn);
	}

	public boolean updateTransactions(List<Transaction> txns) {
		return dbTransaction.update(txns);
	}

	public Transaction getTransaction(String idKey) {
		return dbTransaction.query(idKey);
	}

	public List<Transaction> getTransactions() {
		return dbTransaction.queryAll();
	}

	public List<Transaction> getTransactions(String type) {
		return dbTransaction.queryType(type);
	}

	/**
	 * Returns only the transactions that the access object's signature query selects, for example
	 * ones still holding a captured signature.
	 */
	public List<Transaction> getTransactionsWithSignatures() {
		return dbTransaction.querySignature();
	}

	public int deleteTransaction(String idKey) {
		return dbTransaction.delete(idKey);
	}

	public int deleteTransactions() {
		return dbTransaction.deleteAll();
	}

	public int getNumberOfTransactions() { return dbTransaction.getNumber(); }

	private void log( String message )
	{
	}
}
