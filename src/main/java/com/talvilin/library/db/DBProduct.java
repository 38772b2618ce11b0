/*
 * Stores and reads product records in one SQLite table called Product, keyed by the text product
 * id. Every method asks the shared SQLiteOpenHelper for a database on each call, so the helper has
 * to be set up and its onCreate has to run CREATE_TABLE before any method here is used. Writes
 * build a ContentValues from each ProductItem getter. Reads walk a Cursor and rebuild ProductItem
 * objects through its setters, with the same 23 columns in the same order. List queries sort by
 * product name, queryAll retries while the database is locked, and most single-row methods turn
 * SQLite errors into -1 or null.
 */
package com.talvilin.library.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;
import android.util.Log;

import com.talvilin.library.AppSingleton;
import com.talvilin.library.struct.ProductItem;

import java.util.ArrayList;
import java.util.List;

public class DBProduct {
	/**
	 * Table name used by every query here; DROP_TABLE spells the same name out literally, so
	 * renaming the table means changing both.
	 */
	public static final String DATABASE_TABLE = "Product";
	/**
	 * Primary key column; insert, update, query and delete all match rows on this value, which
	 * comes from ProductItem.getRefNum().
	 */
	public static final String PRODUCT_ID = "productId";
	/**
	 * The Java constant is ENABLED but the SQL column is named active; raw SQL written elsewhere
	 * must use the column name.
	 */
	public static final String ENABLED = "active";
	public static final String ALLOW_PREORDER = "allowPreorder";
	public static final String DATE_AVAILABLE = "dateAvailable";
	public static final String NAME = "name";
	public static final String PHYSICAL_GOOD = "physicalGood";
	public static final String PRICE = "price";
	public static final String PRICE_COST = "priceCost";
	public static final String PRICE_LIST = "priceList";
	public static final String DATE_CREATED = "dateCreated";
	public static final String DESCRIPTION = "description";
	public static final String DATE_MODIFIED = "dateModified";
	public static final String SKU = "sku";
	public static final String TAXABLE = "taxable";
	public static final String THUMBNAIL_IMAGE = "thumbnailImage";
	public static final String UPC = "upc";
	public static final String VENDOR = "vendor";
	public static final String WEIGHT = "weight";
	public static final String CATEGORY_NAME = "categoryName";
	public static final String MIN_AGE = "minAge";
	public static final String QTY_PRICING = "qtyPricing";
	public static final String FAVORITE = "favorite";
	public static final String SHIP_WEIGHT = "shipWeight";

	public static final String QP_DELIMITER = "@";
	public static final String QP_TIER_DELIMITER = ", ";

	/**
	 * Shared helper that supplies the readable or writable database on each call; this class never
	 * closes the database itself.
	 */
	private SQLiteOpenHelper mHelper;
	
	/**
	 * Only keeps the helper; nothing touches the database until a method runs, so creating this
	 * object costs nothing.
	 */
	public DBProduct(SQLiteOpenHelper helper) {
		mHelper = helper;
	}

	/**
	 * The 24 positional placeholders map in order onto the table name and then the 23 column
	 * constants, so %2$s is PRODUCT_ID and %24$s is SHIP_WEIGHT. Every column is TEXT except
	 * %22$s, which is QTY_PRICING with INT affinity. A new column needs a new placeholder here and
	 * matching lines in every insert, update and read method.
	 */
	public static final String CREATE_TABLE = String
			.format("CREATE TABLE %1$s ( %2$s TEXT PRIMARY KEY, %3$s TEXT, %4$s TEXT, %5$s TEXT, %6$s TEXT, %7$s TEXT, %8$s TEXT, %9$s TEXT, %10$s TEXT, %11$s TEXT, %12$s TEXT, %13$s TEXT, %14$s TEXT, %15$s TEXT, %16$s TEXT, %17$s TEXT, %18$s TEXT, %19$s TEXT, %20$s TEXT, %21$s TEXT, %22$s INT, %23$s TEXT, %24$s TEXT);",
					DATABASE_TABLE, PRODUCT_ID, ENABLED, ALLOW_PREORDER, DATE_AVAILABLE,
					NAME, PHYSICAL_GOOD, PRICE, PRICE_COST, PRICE_LIST, DATE_CREATED,
					DESCRIPTION, DATE_MODIFIED, SKU, TAXABLE, THUMBNAIL_IMAGE, UPC,
					VENDOR, WEIGHT, CATEGORY_NAME, MIN_AGE, QTY_PRICING, FAVORITE, SHIP_WEIGHT);

	/**
	 * Drops the table and every stored product; IF EXISTS keeps it from failing on a database
	 * where the table was never created.
	 */
	public static final String DROP_TABLE = "DROP TABLE IF EXISTS Product";

	/**
	 * Returns the new SQLite row id, or -1 in three cases: an empty ref number, a SQLiteException
	 * while opening the database, or a failed insert. A product whose id is already stored breaks
	 * the primary key, and SQLiteDatabase.insert reports that as -1 rather than throwing.
	 */
	public long insert(ProductItem pi) {
		// An empty ref number is refused before the database is opened, because PRODUCT_ID is the
		// key used to find, update and delete the row later.
		if( pi.getRefNum().length() == 0 )
			return -1;  // no refnum = invalid Product!
		
		try {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			
			ContentValues v = new ContentValues();
			v.put(PRODUCT_ID, pi.getRefNum());
			v.put(ENABLED, pi.getActive());
			v.put(ALLOW_PREORDER, pi.getAllowPreorder());
			v.put(DATE_AVAILABLE, pi.getDateAvailable());
			v.put(NAME, pi.getName());
			v.put(PHYSICAL_GOOD, pi.isPhysicalGood());
			v.put(PRICE, pi.getPrice());
			v.put(PRICE_COST, pi.getPriceCost());
			v.put(PRICE_LIST, pi.getPriceList());
			v.put(DATE_CREATED, pi.getDateCreated());
			v.put(DESCRIPTION, pi.getDescription());
			v.put(DATE_MODIFIED, pi.getDateModified());
			v.put(SKU, pi.getSku());
			v.put(TAXABLE, pi.getTaxable());
			v.put(THUMBNAIL_IMAGE, pi.getThumbNailImage());
			v.put(UPC, pi.getUpc());
			v.put(VENDOR, pi.getVendor());
			v.put(WEIGHT, pi.getWeight());
			v.put(CATEGORY_NAME, pi.getCategoryName());
			v.put(MIN_AGE, pi.getMinAge());
			// Quantity pricing is stored in its toString form, and the read methods hand that
			// string back to setQuantityPricing, so the two must stay in step.
			v.put(QTY_PRICING, pi.getQuantityPricing().toString());
			v.put(FAVORITE, pi.getFavorite());
			v.put(SHIP_WEIGHT, pi.getShipWeight());
			
			// Plain insert, not insertWithOnConflict, so an existing row with the same id is kept
			// and this product is not written.
			long rowID = db.insert(DATABASE_TABLE, null, v);
			return rowID;
		} catch (SQLiteException e) {
			return -1;
		}
	}

	/**
	 * Writes the whole list in one transaction, so the rows are committed together and the disk is
	 * synced only once. Unlike the single-item insert, this does not check for an empty ref number
	 * and catches no SQLiteException.
	 */
	public boolean insert(List<ProductItem> pi) {
		SQLiteDatabase db = mHelper.getWritableDatabase();

		// The transaction has to start before the loop, and endTransaction in the finally has to
		// run even when an exception escapes. Without setTransactionSuccessful, every row inserted
		// so far is rolled back.
		db.beginTransaction();
		try {
			for (ProductItem p : pi) {

				ContentValues v = new ContentValues();
				v.put(PRODUCT_ID, p.getRefNum());
				v.put(ENABLED, p.getActive());
				v.put(ALLOW_PREORDER, p.getAllowPreorder());
				v.put(DATE_AVAILABLE, p.getDateAvailable());
				v.put(NAME, p.getName());
				v.put(PHYSICAL_GOOD, p.isPhysicalGood());
				v.put(PRICE, p.getPrice());
				v.put(PRICE_COST, p.getPriceCost());
				v.put(PRICE_LIST, p.getPriceList());
				v.put(DATE_CREATED, p.getDateCreated());
				v.put(DESCRIPTION, p.getDescription());
				v.put(DATE_MODIFIED, p.getDateModified());
				v.put(SKU, p.getSku());
				v.put(TAXABLE, p.getTaxable());
				v.put(THUMBNAIL_IMAGE, p.getThumbNailImage());
				v.put(UPC, p.getUpc());
				v.put(VENDOR, p.getVendor());
				v.put(WEIGHT, p.getWeight());
				v.put(CATEGORY_NAME, p.getCategoryName());
				v.put(MIN_AGE, p.getMinAge());
				v.put(QTY_PRICING, p.getQuantityPricing().toString());
				v.put(FAVORITE, p.getFavorite());
				v.put(SHIP_WEIGHT, p.getShipWeight());
				// The return value is ignored, so a row rejected for a duplicate id is skipped
				// quietly while the other rows still commit.
				db.insert(DATABASE_TABLE, null, v);
			}
			// Marks the work as done only after the loop ends. An exception thrown by a getter or
			// a toString call skips this line, and the finally then rolls back every row in the
			// batch.
			db.setTransactionSuccessful();
			// Returns true whenever no exception escapes, including for an empty list or when some
			// rows were skipped, so true does not mean every item was stored.
			return true;
		} finally {
			db.endTransaction();
		}

	}

	/**
	 * Returns the number of rows changed: 1 when a row has this id, 0 when none does, and -1 for
	 * an empty ref number or a SQLiteException. The same 23 columns as insert are written, so
	 * every stored field is replaced with the item's current values.
	 */
	public int update(ProductItem p) {
		// Debug log of the pricing value, written before validation, so it also appears for items
		// this method then rejects.
		Log.d("DBProduct","Updating Product..." + p.getQuantityPricing());
		if( p.getRefNum().length() == 0)
			return -1;
		
		try {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			String where = PRODUCT_ID + "=?";
			String[] whereArgs = { p.getRefNum() };
	
			ContentValues v = new ContentValues();
			// The key is written back with the same value that the where clause matches, so the
			// row keeps its id.
			v.put(PRODUCT_ID, p.getRefNum());
			v.put(ENABLED, p.getActive());
			v.put(ALLOW_PREORDER, p.getAllowPreorder());
			v.put(DATE_AVAILABLE, p.getDateAvailable());
			v.put(NAME, p.getName());
			v.put(PHYSICAL_GOOD, p.isPhysicalGood());
			v.put(PRICE, p.getPrice());
			v.put(PRICE_COST, p.getPriceCost());
			v.put(PRICE_LIST, p.getPriceList());
			v.put(DATE_CREATED, p.getDateCreated());
			v.put(DESCRIPTION, p.getDescription());
			v.put(DATE_MODIFIED, p.getDateModified());
			v.put(SKU, p.getSku());
			v.put(TAXABLE, p.getTaxable());
			v.put(THUMBNAIL_IMAGE, p.getThumbNailImage());
			v.put(UPC, p.getUpc());
			v.put(VENDOR, p.getVendor());
			v.put(WEIGHT, p.getWeight());
			v.put(CATEGORY_NAME, p.getCategoryName());
			v.put(MIN_AGE, p.getMinAge());
			v.put(QTY_PRICING, p.getQuantityPricing().toString());
			v.put(FAVORITE, p.getFavorite());
			v.put(SHIP_WEIGHT, p.getShipWeight());

		
			return db.update(DATABASE_TABLE, v, where, whereArgs);
		} catch (SQLiteException e) {
			return -1;
		} 
	}

	/**
	 * Looks a product up by ref number and returns null when no row matches or a SQLiteException
	 * occurs. Only the first row of the cursor is used.
	 */
	public ProductItem query(String ref) {
		String selection = PRODUCT_ID + "=?";
		String[] selectionArgs = { ref };
		
		ProductItem pi = null;
	try {
		Cursor c = mHelper.getReadableDatabase().query(DATABASE_TABLE, null,
				selection, selectionArgs, null, null, null);
		// moveToFirst is false on an empty result, so pi stays null; callers must handle null, not
		// an empty item.
		if (c.moveToFirst()) {
			pi = new ProductItem();
			pi.setRefNum(c.getString(c.getColumnIndex(PRODUCT_ID)));
			pi.setActive(c.getString(c.getColumnIndex(ENABLED)));
			pi.setAllowPreorder(c.getString(c.getColumnIndex(ALLOW_PREORDER)));
			pi.setDateAvailable(c.getString(c.getColumnIndex(DATE_AVAILABLE)));
			pi.setName(c.getString(c.getColumnIndex(NAME)));
			pi.setPhysicalGood(c.getString(c.getColumnIndex(PHYSICAL_GOOD)));
			pi.setPrice(c.getString(c.getColumnIndex(PRICE)));
			pi.setPriceCost(c.getString(c.getColumnIndex(PRICE_COST)));
			pi.setPriceList(c.getString(c.getColumnIndex(PRICE_LIST)));
			pi.setDateCreated(c.getString(c.getColumnIndex(DATE_CREATED)));
			pi.setDescription(c.getString(c.getColumnIndex(DESCRIPTION)));
			pi.setDateModified(c.getString(c.getColumnIndex(DATE_MODIFIED)));
			pi.setSku(c.getString(c.getColumnIndex(SKU)));
			pi.setTaxable(c.getString(c.getColumnIndex(TAXABLE)));
			pi.setThumbNailImage(c.getString(c.getColumnIndex(THUMBNAIL_IMAGE)));
			pi.setUpc(c.getString(c.getColumnIndex(UPC)));
			pi.setVendor(c.getString(c.getColumnIndex(VENDOR)));
			pi.setWeight(c.getString(c.getColumnIndex(WEIGHT)));
			pi.setCategoryName(c.getString(c.getColumnIndex(CATEGORY_NAME)));
			// MIN_AGE is read with getInt while every other field is read as a string.
			pi.setMinAge(c.getInt(c.getColumnIndex(MIN_AGE)));
			pi.setQuantityPricing(c.getString(c.getColumnIndex(QTY_PRICING)));
			pi.setFavorite(c.getString(c.getColumnIndex(FAVORITE)));
			pi.setShipWeight(c.getString(c.getColumnIndex(SHIP_WEIGHT)));
		}

		// The cursor is closed here only on the normal path; the catch below has an empty body and
		// just lets the method return null.
		c.close();
	} catch (SQLiteException e) {
	}

		return pi;
	}

	/**
	 * Same reading as query but matches the UPC column. If several products share a UPC, the first
	 * row the cursor returns wins, and no ORDER BY fixes which row that is.
	 */
	public ProductItem queryUpc(String upc) {
		String selection = UPC + "=?";
		String[] selectionArgs = { upc };
		ProductItem pi = null;
	try {
		
		Cursor c = mHelper.getReadableDatabase().query(DATABASE_TABLE, null,
				selection, selectionArgs, null, null, null);
		if (c.moveToFirst()) {
			pi = new ProductItem();
			pi.setRefNum(c.getString(c.getColumnIndex(PRODUCT_ID)));
			pi.setActive(c.getString(c.getColumnIndex(ENABLED)));
			pi.setAllowPreorder(c.getString(c.getColumnIndex(ALLOW_PREORDER)));
			pi.setDateAvailable(c.getString(c.getColumnIndex(DATE_AVAILABLE)));
			pi.setName(c.getString(c.getColumnIndex(NAME)));
			pi.setPhysicalGood(c.getString(c.getColumnIndex(PHYSICAL_GOOD)));
			pi.setPrice(c.getString(c.getColumnIndex(PRICE)));
			pi.setPriceCost(c.getString(c.getColumnIndex(PRICE_COST)));
			pi.setPriceList(c.getString(c.getColumnIndex(PRICE_LIST)));
			pi.setDateCreated(c.getString(c.getColumnIndex(DATE_CREATED)));
			pi.setDescription(c.getString(c.getColumnIndex(DESCRIPTION)));
			pi.setDateModified(c.getString(c.getColumnIndex(DATE_MODIFIED)));
			pi.setSku(c.getString(c.getColumnIndex(SKU)));
			pi.setTaxable(c.getString(c.getColumnIndex(TAXABLE)));
			pi.setThumbNailImage(c.getString(c.getColumnIndex(THUMBNAIL_IMAGE)));
			pi.setUpc(c.getString(c.getColumnIndex(UPC)));
			pi.setVendor(c.getString(c.getColumnIndex(VENDOR)));
			pi.setWeight(c.getString(c.getColumnIndex(WEIGHT)));
			pi.setCategoryName(c.getString(c.getColumnIndex(CATEGORY_NAME)));
			pi.setMinAge(c.getInt(c.getColumnIndex(MIN_AGE)));
			pi.setQuantityPricing(c.getString(c.getColumnIndex(QTY_PRICING)));
			pi.setFavorite(c.getString(c.getColumnIndex(FAVORITE)));
			pi.setShipWeight(c.getString(c.getColumnIndex(SHIP_WEIGHT)));
		}

		c.close();
	} catch (SQLiteException e) {
	}
		return pi;
	}

	/**
	 * Returns every product in one category, sorted by name, whatever its active value. An unknown
	 * category gives an empty list. Nothing here catches SQLiteException, so database errors reach
	 * the caller.
	 */
	public List<ProductItem> queryCategory(String cat) {

		String selection = CATEGORY_NAME + "=?";
		String[] selectionArgs = { cat };
		Cursor c = mHelper.getReadableDatabase().query(DATABASE_TABLE, null,
				selection, selectionArgs, null, null, DBProduct.NAME);
		// getCount runs the query, so the list is sized to the exact number of rows up front.
		List<ProductItem> pis = new ArrayList<ProductItem>(c.getCount());
		
		// Column positions are looked up once before the loop, not on every row, because all rows
		// of one cursor share the same positions.
		int prodRefIndex = c.getColumnIndex(PRODUCT_ID);
		int enabledIndex = c.getColumnIndex(ENABLED);		
		int allowPreOrderIndex = c.getColumnIndex(ALLOW_PREORDER);		
		int dateAvailableIndex = c.getColumnIndex(DATE_AVAILABLE);		
		int nameIndex = c.getColumnIndex(NAME);		
		int physicalGoodIndex = c.getColumnIndex(PHYSICAL_GOOD);		
		int priceIndex = c.getColumnIndex(PRICE);		
		int priceCostIndex = c.getColumnIndex(PRICE_COST);		
		int priceListIndex = c.getColumnIndex(PRICE_LIST);		
		int dateCreatedIndex = c.getColumnIndex(DATE_CREATED);		
		int descIndex = c.getColumnIndex(DESCRIPTION);		
		int dateModifiedIndex = c.getColumnIndex(DATE_MODIFIED);		
		int skuIndex = c.getColumnIndex(SKU);		
		int taxableIndex = c.getColumnIndex(TAXABLE);		
		int thumbImageIndex = c.getColumnIndex(THUMBNAIL_IMAGE);		
		int upcIndex = c.getColumnIndex(UPC);		
		int vendorIndex = c.getColumnIndex(VENDOR);		
		int weightIndex = c.getColumnIndex(WEIGHT);		
		int catNameIndex = c.getColumnIndex(CATEGORY_NAME);				
		int minAgeIndex = c.getColumnIndex(MIN_AGE);				
		int qtyPricingIndex = c.getColumnIndex(QTY_PRICING);				
		int favIndex = c.getColumnIndex(FAVORITE);				
		int shipWeightIndex = c.getColumnIndex(SHIP_WEIGHT);				
		
		// A fresh cursor sits before the first row, so moveToNext on the first pass lands on row
		// 0, and the loop stops after the last row.
		while (c.moveToNext()) {
			ProductItem pi = new ProductItem();
			
			pi.setRefNum(c.getString(prodRefIndex));
			pi.setActive(c.getString(enabledIndex));
			pi.setAllowPreorder(c.getString(allowPreOrderIndex));
			pi.setDateAvailable(c.getString(dateAvailableIndex));
			pi.setName(c.getString(nameIndex));
			pi.setPhysicalGood(c.getString(physicalGoodIndex));
			pi.setPrice(c.getString(priceIndex));
			pi.setPriceCost(c.getString(priceCostIndex));
			pi.setPriceList(c.getString(priceListIndex));
			pi.setDateCreated(c.getString(dateCreatedIndex));
			pi.setDescription(c.getString(descIndex));
			pi.setDateModified(c.getString(dateModifiedIndex));
			pi.setSku(c.getString(skuIndex));
			pi.setTaxable(c.getString(taxableIndex));
			pi.setThumbNailImage(c.getString(thumbImageIndex));
			pi.setUpc(c.getString(upcIndex));
			pi.setVendor(c.getString(vendorIndex));
			pi.setWeight(c.getString(weightIndex));
			pi.setCategoryName(c.getString(catNameIndex));
			pi.setMinAge(c.getInt(minAgeIndex));
			pi.setQuantityPricing(c.getString(qtyPricingIndex));
			pi.setFavorite(c.getString(favIndex));
			pi.setShipWeight(c.getString(shipWeightIndex));
			
			pis.add(pi);
		}

		c.close();
		return pis;
	}
	
	/**
	 * Adds an exact match on the active column to the category filter. The flag selects one value
	 * and is not an all-or-enabled switch: for category Toys, true binds "1" and returns only rows
	 * whose active is 1, while false binds "0" and returns only rows whose active is 0.
	 */
	public List<ProductItem> queryCategory(String cat, boolean enabledOnly) {

		String selection = CATEGORY_NAME + "=? AND " + ENABLED +"=?";
		// Arguments are bound in the order of the ? marks: the category first, then the active
		// value.
		String[] selectionArgs = { cat, enabledOnly?"1":"0" }; 
		Cursor c = mHelper.getReadableDatabase().query(DATABASE_TABLE, null,
				selection, selectionArgs, null, null, DBProduct.NAME);
		List<ProductItem> pis = new ArrayList<ProductItem>(c.getCount());
		
		int prodRefIndex = c.getColumnIndex(PRODUCT_ID);
		int enabledIndex = c.getColumnIndex(ENABLED);		
		int allowPreOrderIndex = c.getColumnIndex(ALLOW_PREORDER);		
		int dateAvailableIndex = c.getColumnIndex(DATE_AVAILABLE);		
		int nameIndex = c.getColumnIndex(NAME);		
		int physicalGoodIndex = c.getColumnIndex(PHYSICAL_GOOD);		
		int priceIndex = c.getColumnIndex(PRICE);		
		int priceCostIndex = c.getColumnIndex(PRICE_COST);		
		int priceListIndex = c.getColumnIndex(PRICE_LIST);		
		int dateCreatedIndex = c.getColumnIndex(DATE_CREATED);		
		int descIndex = c.getColumnIndex(DESCRIPTION);		
		int dateModifiedIndex = c.getColumnIndex(DATE_MODIFIED);		
		int skuIndex = c.getColumnIndex(SKU);		
		int taxableIndex = c.getColumnIndex(TAXABLE);		
		int thumbImageIndex = c.getColumnIndex(THUMBNAIL_IMAGE);		
		int upcIndex = c.getColumnIndex(UPC);		
		int vendorIndex = c.getColumnIndex(VENDOR);		
		int weightIndex = c.getColumnIndex(WEIGHT);		
		int catNameIndex = c.getColumnIndex(CATEGORY_NAME);				
		int minAgeIndex = c.getColumnIndex(MIN_AGE);				
		int qtyPricingIndex = c.getColumnIndex(QTY_PRICING);				
		int favIndex = c.getColumnIndex(FAVORITE);				
		int shipWeightIndex = c.getColumnIndex(SHIP_WEIGHT);				
		
		while (c.moveToNext()) {
			ProductItem pi = new ProductItem();
			
			pi.setRefNum(c.getString(prodRefIndex));
			pi.setActive(c.getString(enabledIndex));
			pi.setAllowPreorder(c.getString(allowPreOrderIndex));
			pi.setDateAvailable(c.getString(dateAvailableIndex));
			pi.setName(c.getString(nameIndex));
			pi.setPhysicalGood(c.getString(physicalGoodIndex));
			pi.setPrice(c.getString(priceIndex));
			pi.setPriceCost(c.getString(priceCostIndex));
			pi.setPriceList(c.getString(priceListIndex));
			pi.setDateCreated(c.getString(dateCreatedIndex));
			pi.setDescription(c.getString(descIndex));
			pi.setDateModified(c.getString(dateModifiedIndex));
			pi.setSku(c.getString(skuIndex));
			pi.setTaxable(c.getString(taxableIndex));
			pi.setThumbNailImage(c.getString(thumbImageIndex));
			pi.setUpc(c.getString(upcIndex));
			pi.setVendor(c.getString(vendorIndex));
			pi.setWeight(c.getString(weightIndex));
			pi.setCategoryName(c.getString(catNameIndex));
			pi.setMinAge(c.getInt(minAgeIndex));
			pi.setQuantityPricing(c.getString(qtyPricingIndex));
			pi.setFavorite(c.getString(favIndex));
			pi.setShipWeight(c.getString(shipWeightIndex));
			
			pis.add(pi);
		}

		c.close();
		return pis;
	}
	
	/**
	 * Returns products whose active column equals "1" when enabled is true, or "0" when it is
	 * false, sorted by name. A row holding any other active value is left out of both results.
	 */
	public List<ProductItem> queryEnabled(boolean enabled) {
		String selection = ENABLED +"=?";
		String[] selectionArgs = { enabled?"1":"0" };
		Cursor c = mHelper.getReadableDatabase().query(DATABASE_TABLE, null,
				selection, selectionArgs, null, null, DBProduct.NAME);
		List<ProductItem> pis = new ArrayList<ProductItem>(c.getCount());

		int prodRefIndex = c.getColumnIndex(PRODUCT_ID);
		int enabledIndex = c.getColumnIndex(ENABLED);		
		int allowPreOrderIndex = c.getColumnIndex(ALLOW_PREORDER);		
		int dateAvailableIndex = c.getColumnIndex(DATE_AVAILABLE);		
		int nameIndex = c.getColumnIndex(NAME);		
		int physicalGoodIndex = c.getColumnIndex(PHYSICAL_GOOD);		
		int priceIndex = c.getColumnIndex(PRICE);		
		int priceCostIndex = c.getColumnIndex(PRICE_COST);		
		int priceListIndex = c.getColumnIndex(PRICE_LIST);		
		int dateCreatedIndex = c.getColumnIndex(DATE_CREATED);		
		int descIndex = c.getColumnIndex(DESCRIPTION);		
		int dateModifiedIndex = c.getColumnIndex(DATE_MODIFIED);		
		int skuIndex = c.getColumnIndex(SKU);		
		int taxableIndex = c.getColumnIndex(TAXABLE);		
		int thumbImageIndex = c.getColumnIndex(THUMBNAIL_IMAGE);		
		int upcIndex = c.getColumnIndex(UPC);		
		int vendorIndex = c.getColumnIndex(VENDOR);		
		int weightIndex = c.getColumnIndex(WEIGHT);		
		int catNameIndex = c.getColumnIndex(CATEGORY_NAME);	
		int minAgeIndex = c.getColumnIndex(MIN_AGE);				
		int qtyPricingIndex = c.getColumnIndex(QTY_PRICING);
		int favIndex = c.getColumnIndex(FAVORITE);				
		int shipWeightIndex = c.getColumnIndex(SHIP_WEIGHT);	
		
		while (c.moveToNext()) {
			ProductItem pi = new ProductItem();
			
			pi.setRefNum(c.getString(prodRefIndex));
			pi.setActive(c.getString(enabledIndex));
			pi.setAllowPreorder(c.getString(allowPreOrderIndex));
			pi.setDateAvailable(c.getString(dateAvailableIndex));
			pi.setName(c.getString(nameIndex));
			pi.setPhysicalGood(c.getString(physicalGoodIndex));
			pi.setPrice(c.getString(priceIndex));
			pi.setPriceCost(c.getString(priceCostIndex));
			pi.setPriceList(c.getString(priceListIndex));
			pi.setDateCreated(c.getString(dateCreatedIndex));
			pi.setDescription(c.getString(descIndex));
			pi.setDateModified(c.getString(dateModifiedIndex));
			pi.setSku(c.getString(skuIndex));
			pi.setTaxable(c.getString(taxableIndex));
			pi.setThumbNailImage(c.getString(thumbImageIndex));
			pi.setUpc(c.getString(upcIndex));
			pi.setVendor(c.getString(vendorIndex));
			pi.setWeight(c.getString(weightIndex));
			pi.setCategoryName(c.getString(catNameIndex));
			pi.setMinAge(c.getInt(minAgeIndex));
			pi.setQuantityPricing(c.getString(qtyPricingIndex));
			pi.setFavorite(c.getString(favIndex));
			pi.setShipWeight(c.getString(shipWeightIndex));
			
			pis.add(pi);
		}

		c.close();
		return pis;
	}

	/**
	 * Returns every product sorted by name and, as a side effect, may set
	 * AppSingleton.hasUnfiledCategories. If the database is locked it waits 50 ms and calls itself
	 * again, with no limit on attempts, so a lock that never clears keeps the caller waiting.
	 */
	public List<ProductItem> queryAll() {
		// Declared outside the try so the finally block can close a cursor that was opened before
		// an exception.
		Cursor c = null;
		try {
			c = mHelper.getReadableDatabase().query(DATABASE_TABLE, null, null,
					null, null, null, DBProduct.NAME);
			List<ProductItem> pis = new ArrayList<ProductItem>(c.getCount());

			int prodRefIndex = c.getColumnIndex(PRODUCT_ID);
			int enabledIndex = c.getColumnIndex(ENABLED);		
			int allowPreOrderIndex = c.getColumnIndex(ALLOW_PREORDER);		
			int dateAvailableIndex = c.getColumnIndex(DATE_AVAILABLE);		
			int nameIndex = c.getColumnIndex(NAME);		
			int physicalGoodIndex = c.getColumnIndex(PHYSICAL_GOOD);		
			int priceIndex = c.getColumnIndex(PRICE);		
			int priceCostIndex = c.getColumnIndex(PRICE_COST);		
			int priceListIndex = c.getColumnIndex(PRICE_LIST);		
			int dateCreatedIndex = c.getColumnIndex(DATE_CREATED);		
			int descIndex = c.getColumnIndex(DESCRIPTION);		
			int dateModifiedIndex = c.getColumnIndex(DATE_MODIFIED);		
			int skuIndex = c.getColumnIndex(SKU);		
			int taxableIndex = c.getColumnIndex(TAXABLE);		
			int thumbImageIndex = c.getColumnIndex(THUMBNAIL_IMAGE);		
			int upcIndex = c.getColumnIndex(UPC);		
			int vendorIndex = c.getColumnIndex(VENDOR);		
			int weightIndex = c.getColumnIndex(WEIGHT);		
			int catNameIndex = c.getColumnIndex(CATEGORY_NAME);	
			int minAgeIndex = c.getColumnIndex(MIN_AGE);				
			int qtyPricingIndex = c.getColumnIndex(QTY_PRICING);	
			int favIndex = c.getColumnIndex(FAVORITE);				
			int shipWeightIndex = c.getColumnIndex(SHIP_WEIGHT);				
			
			
			while (c.moveToNext()) {
				ProductItem pi = new ProductItem();
				
				pi.setRefNum(c.getString(prodRefIndex));
				pi.setActive(c.getString(enabledIndex));
				pi.setAllowPreorder(c.getString(allowPreOrderIndex));
				pi.setDateAvailable(c.getString(dateAvailableIndex));
				pi.setName(c.getString(nameIndex));
				pi.setPhysicalGood(c.getString(physicalGoodIndex));
				pi.setPrice(c.getString(priceIndex));
				pi.setPriceCost(c.getString(priceCostIndex));
				pi.setPriceList(c.getString(priceListIndex));
				pi.setDateCreated(c.getString(dateCreatedIndex));
				pi.setDescription(c.getString(descIndex));
				pi.setDateModified(c.getString(dateModifiedIndex));
				pi.setSku(c.getString(skuIndex));
				pi.setTaxable(c.getString(taxableIndex));
				pi.setThumbNailImage(c.getString(thumbImageIndex));
				pi.setUpc(c.getString(upcIndex));
				pi.setVendor(c.getString(vendorIndex));
				pi.setWeight(c.getString(weightIndex));
				pi.setCategoryName(c.getString(catNameIndex));
				pi.setMinAge(c.getInt(minAgeIndex));
				pi.setQuantityPricing(c.getString(qtyPricingIndex));
				pi.setFavorite(c.getString(favIndex));
				pi.setShipWeight(c.getString(shipWeightIndex));
				
				pis.add(pi);

				// The flag is only ever set to true here, never reset, so it stays true after the
				// last product in (Unfiled) is gone. The check against the flag skips the string
				// compare once it is set, and compareTo == 0 is an exact, case-sensitive match on
				// the literal "(Unfiled)".
				if (!AppSingleton.hasUnfiledCategories
						&& pi.getCategoryName().compareTo("(Unfiled)") == 0)
					AppSingleton.hasUnfiledCategories = true;
			}

			c.close();
			// Returning from inside the try still runs the finally, which calls close on the
			// cursor a second time.
			return pis;
		} catch (SQLiteDatabaseLockedException e) {
			e.printStackTrace();
		} finally {
			// On the lock path the query may fail before a cursor exists, so c can still be null
			// here.
			if (c != null)
				c.close();
		}
		// database was locked, try again after a short wait
		SystemClock.sleep(50);
		// Calls itself again, so each retry opens its own cursor and repeats the flag scan from
		// scratch.
		return queryAll();
	}
	
	/**
	 * Deletes the product with this ref number. Returns 1 when a row was removed, 0 when none
	 * matched, and -1 when a SQLiteException occurs.
	 */
	public int delete(String ref) {
		try {
			SQLiteDatabase db = mHelper.getWritableDatabase();
	
			String where = PRODUCT_ID + "=?";
			String[] whereArgs = { ref };
			
			return db.delete(DATABASE_TABLE, where, whereArgs);
		} catch (SQLiteException e) {
			return -1;
		}
	}

	/**
	 * Deletes every product row but keeps the table; a null where clause places no limit on the
	 * delete. Returns the value from delete, or -1 on a SQLiteException.
	 */
	public int deleteAll() {
		try {
			SQLiteDatabase db = mHelper.getWritableDatabase();

			return db.delete(DATABASE_TABLE, null, null);
		} catch (SQLiteException e) {
			return -1;
		}
	}
	
	/**
	 * Counts products by opening a full cursor over every row and column, then closing it. No
	 * exception is caught here.
	 */
	public int getNumber() {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		Cursor c = db.query(DATABASE_TABLE, null, null, null, null, null, null);
		// getCount makes the cursor run the query and go through the whole result, so the cost
		// grows with the table size.
		int count = c.getCount();
		c.close();
		return count;
	}

}
