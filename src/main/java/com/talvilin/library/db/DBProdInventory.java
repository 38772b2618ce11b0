/*
 * Reads and writes product stock rows in an SQLite table keyed by product reference number plus
 * location, so one product can have one row per location. Each method gets a database from the
 * shared SQLiteOpenHelper on every call and maps Inventory fields to the columns of the same name,
 * all stored as text. The single-row writes, query and both deletes swallow SQLiteException and
 * report -1 or null. The batch insert catches only constraint failures and queryProduct catches
 * nothing, so other SQLite errors from those two reach the caller.
 */
package com.talvilin.library.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvilin.library.struct.Inventory;

import java.util.ArrayList;
import java.util.List;

public class DBProdInventory {
	// Column Definitions

	public static final String DATABASE_TABLE 		= "ProdInventory";
	/**
	 * location and productRefNum together form the primary key: product A1 at WH1 and at WH2 are
	 * two rows, but a second A1/WH1 insert is rejected.
	 */
	public static final String LOCATION 			= "location";
	public static final String QTY_ON_HAND 			= "qtyOnHand";
	public static final String QTY_ON_ORDER 		= "qtyOnOrder";
	public static final String DATE_AVAILABLE 		= "dateAvailable";
	public static final String PRODUCT_REF_NUM 		= "productRefNum";
	
	/**
	 * Same value that SQLiteDatabase.insert returns on error, so a caught exception and a rejected
	 * insert look alike to callers.
	 */
	public static final long NEW_ID = -1;

	//SQL statement to create table
	public static final String CREATE_TABLE = String.format
	(
			"CREATE TABLE %1$s ( %2$s TEXT NOT NULL, %3$s TEXT NOT NULL, %4$s TEXT, %5$s TEXT, %6$s TEXT, PRIMARY KEY(%2$s, %3$s));",
			DATABASE_TABLE,
			PRODUCT_REF_NUM,
			LOCATION,
			QTY_ON_HAND,
			QTY_ON_ORDER,
			DATE_AVAILABLE
	);

	// SQL statement to drop table
	public static final String DROP_TABLE = "DROP TABLE IF EXISTS " + DATABASE_TABLE;
	
	// Methods/Vars
	private SQLiteOpenHelper mHelper;
	
	public DBProdInventory(SQLiteOpenHelper helper) {
		mHelper = helper;
	}
	
	/**
	 * Insert record.
	 * 
	 * @return The ID of the row inserted, NEW_ID otherwise
	 **/
	public long insert(Inventory inventory) {
		// Starting at NEW_ID means a SQLiteException from opening the database or inserting leaves
		// -1 as the result.
		long rc = NEW_ID;

		try {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(LOCATION, inventory.getLocation());
			cv.put(QTY_ON_HAND, inventory.getQtyOnHand());
			cv.put(QTY_ON_ORDER, inventory.getQtyOnOrder());
			cv.put(DATE_AVAILABLE, inventory.getDateAvailable());
			cv.put(PRODUCT_REF_NUM, inventory.getProductRefNum());
			// A duplicate product/location pair breaks the composite key, and insert then returns
			// -1 instead of a row ID.
			rc = db.insert(DATABASE_TABLE, null, cv);
		} catch (SQLiteException e) {
		}
		return rc;
	}

	/**
	 * Writes every item inside one transaction so the batch commits together; a row rejected with
	 * a constraint exception is printed and skipped while the rest still commit. Returns true
	 * whenever it returns normally.
	 */
	public boolean insert(List<Inventory> inventories) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			for (Inventory inventory : inventories) {
				ContentValues cv = new ContentValues();
				cv.put(LOCATION, inventory.getLocation());
				cv.put(QTY_ON_HAND, inventory.getQtyOnHand());
				cv.put(QTY_ON_ORDER, inventory.getQtyOnOrder());
				cv.put(DATE_AVAILABLE, inventory.getDateAvailable());
				cv.put(PRODUCT_REF_NUM, inventory.getProductRefNum());
				try {
					db.insert(DATABASE_TABLE, null, cv);
				} catch(SQLiteConstraintException e) {
					e.printStackTrace();
				}
			}
			// Marking success only after the loop means an uncaught exception mid-loop leaves the
			// transaction unmarked, so endTransaction in finally rolls back every row added so
			// far.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return true;
	}
	
	/**
	 * Update record with same ID as inventory passed.
	 * 
	 * @return int Number of affected rows.
	 **/
	public int update(Inventory inventory) {
		// -1 marks "not attempted or failed", distinct from 0, which means no row matched.
		int count = -1;
		
		// Both key parts are required; an empty one returns -1 before the database is touched, and
		// a null one throws NullPointerException here.
		if (inventory.getProductRefNum().length() == 0 || inventory.getLocation().length() == 0) return count;
		
		try {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			String where = PRODUCT_REF_NUM+"=? AND "+LOCATION+"=?";
			String[] whereArgs = { inventory.getProductRefNum(), inventory.getLocation() };

		    ContentValues cv = new ContentValues();
			// The key columns are rewritten with the same values the where clause matches on, so
			// an update never moves a row to a different key.
			cv.put(LOCATION, inventory.getLocation());
			cv.put(QTY_ON_HAND, inventory.getQtyOnHand());
			cv.put(QTY_ON_ORDER, inventory.getQtyOnOrder());
			cv.put(DATE_AVAILABLE, inventory.getDateAvailable());
			cv.put(PRODUCT_REF_NUM, inventory.getProductRefNum());
			
		    count = db.update(DATABASE_TABLE, cv, where, whereArgs);
		} catch (SQLiteException e) {
		}
		return count;
	}

	/**
	 * Returns null when no row matches or a SQLiteException is swallowed.
	 */
	public Inventory query(String productRefNum, String location) {
		Inventory inventory = null;
		try {
			SQLiteDatabase db = mHelper.getReadableDatabase();
			Cursor cursor = db.query(DATABASE_TABLE, null, PRODUCT_REF_NUM +"=? AND "+LOCATION+"=?", new String[] { productRefNum, location }, null, null, null);

			// Both key columns are fixed, so at most one row can match.
			if (cursor.moveToFirst()) {
				inventory = new Inventory();
				inventory.setProductRefNum(cursor.getString(cursor.getColumnIndex(PRODUCT_REF_NUM)));
				inventory.setLocation(cursor.getString(cursor.getColumnIndex(LOCATION)));
				inventory.setQtyOnHand(cursor.getString(cursor.getColumnIndex(QTY_ON_HAND)));
				inventory.setQtyOnOrder(cursor.getString(cursor.getColumnIndex(QTY_ON_ORDER)));
				inventory.setDateAvailable(cursor.getString(cursor.getColumnIndex(DATE_AVAILABLE)));
			} 
			cursor.close();
		} catch (SQLiteException e) {
		}
		return inventory;
	}
	
	/**
	 * No try block, so a SQLiteException from opening or querying reaches the caller, unlike the
	 * other methods here.
	 */
	public List<Inventory> queryProduct(String productRefNum) {
		Cursor cursor = mHelper.getReadableDatabase().query(
			DATABASE_TABLE, 
			null, 
			PRODUCT_REF_NUM+"=?", 
			new String[] { productRefNum }, 
			null, 
			null, 
			LOCATION
		);
		
		List<Inventory> inventories = new ArrayList<Inventory>();

		// Column indexes are resolved once before the loop instead of on every row.
		int rnRef = cursor.getColumnIndex(PRODUCT_REF_NUM);
		int loRef = cursor.getColumnIndex(LOCATION);
		int qohRef = cursor.getColumnIndex(QTY_ON_HAND);
		int qooRef = cursor.getColumnIndex(QTY_ON_ORDER);
		int dRef = cursor.getColumnIndex(DATE_AVAILABLE);

		// A fresh cursor sits before the first row, so moveToNext starts at row one; rows arrive
		// ordered by location, and no match yields an empty list rather than null.
		while (cursor.moveToNext()) {
			Inventory inventory = new Inventory();
			inventory.setProductRefNum(cursor.getString(rnRef));
			inventory.setLocation(cursor.getString(loRef));
			inventory.setQtyOnHand(cursor.getString(qohRef));
			inventory.setQtyOnOrder(cursor.getString(qooRef));
			inventory.setDateAvailable(cursor.getString(dRef));
			inventories.add(inventory);
		}
		cursor.close();
		return inventories;
	}

	/**
	 * Removes the product at every location and returns the number of rows removed, or -1 on
	 * SQLiteException.
	 */
	public int delete(String productRefNum) {
		try {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			return db.delete(DATABASE_TABLE, PRODUCT_REF_NUM+"=?", new String[] { productRefNum });
		} catch (SQLiteException e) {
			return -1;
		}
	}
	
	public int deleteAll() {
		try {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			// A null where clause removes every row in the table.
			return db.delete(DATABASE_TABLE, null, null);
		} catch (SQLiteException e) {
			return -1;
		}
	}

}
