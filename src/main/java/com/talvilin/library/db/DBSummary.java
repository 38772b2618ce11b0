/*
 * Persists one totals row per date string, with the two counts as INT and the three amounts as
 * TEXT, and converts between rows and Summary objects. update is an upsert through replace, so it
 * also creates the row for a new date. query never returns null: it hands back a Summary built
 * from the date when nothing is stored or the read fails. Write failures are swallowed and
 * reported as -1.
 */
package com.talvilin.library.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.talvilin.library.struct.Summary;

/**
 * @purpose Database calls to manage Summary table
 * 
 */
public class DBSummary {
	public static final String DATABASE_TABLE = "Summary";
	public static final String DATE = "sumDate";
	public static final String REFUND_COUNT = "refundCount";
	public static final String SALE_COUNT = "saleCount";
	public static final String TOTAL_AMOUNT = "totalAmount";
	public static final String TOTAL_TIPS = "totalTips";
	public static final String TOTAL_VOIDS = "totalVoids";

	//SQL statement to create table
	public static final String CREATE_TABLE = String.format
	(
		"CREATE TABLE %1$s ( %2$s TEXT PRIMARY KEY, %3$s INT, %4$s INT, %5$s TEXT, %6$s TEXT, %7$s TEXT);", 
		DATABASE_TABLE, 
		DATE, 
		REFUND_COUNT, 
		SALE_COUNT,
		TOTAL_AMOUNT,
		TOTAL_TIPS,
		TOTAL_VOIDS
	);
	
	// SQL statement to drop table
	public static final String DROP_TABLE = "DROP TABLE IF EXISTS " + DATABASE_TABLE;

	// Methods/Vars
	private SQLiteOpenHelper mHelper;

	public DBSummary(SQLiteOpenHelper helper) {
		mHelper = helper;
	}

	/**
	 * Insert record.
	 * 
	 * @return The ID of the row inserted, -1 otherwise
	 **/
	public long insert(Summary summary) {
		long rc = -1;

		// A null date throws NullPointerException here; an already stored date makes the insert
		// return -1, while update would overwrite it.
		if (summary.getDate().length() == 0) return rc;
		try {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(DATE, summary.getDate());
			cv.put(REFUND_COUNT, summary.getRefundCount());
			cv.put(SALE_COUNT, summary.getSaleCount());
			cv.put(TOTAL_AMOUNT, summary.getTotalAmount());
			cv.put(TOTAL_TIPS, summary.getTipAmount());
			cv.put(TOTAL_VOIDS, summary.getVoidAmount());
			
			rc = db.insert(DATABASE_TABLE, null, cv);
		}
		catch(SQLiteException e) {
		}
		return rc;
	}
	
	/**
	 * Insert or replace the record with the same date as summary passed.
	 * 
	 * @return The ID of the row written, -1 otherwise
	 **/
	public long update(Summary summary) {
		long rc = -1;

		// Length is never negative, so this acts as an empty-date check.
		if (summary.getDate().length() <= 0) return rc;
		try {
			// Logs the schema SQL at debug level on every call; it has no effect on the write.
			Log.d("Create Table Statement = ", CREATE_TABLE);
			SQLiteDatabase db = mHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(DATE, summary.getDate());
			cv.put(REFUND_COUNT, summary.getRefundCount());
			cv.put(SALE_COUNT, summary.getSaleCount());
			cv.put(TOTAL_AMOUNT, summary.getTotalAmount());
			cv.put(TOTAL_TIPS, summary.getTipAmount());
			cv.put(TOTAL_VOIDS, summary.getVoidAmount());
			
			// replace deletes any row with the same date and inserts this one, so all six stored
			// columns take their values from summary.
			rc = db.replace(DATABASE_TABLE, null, cv);
		}
		catch(SQLiteException e) {
		}
		return rc;
	}

	public Summary query(String date) {
		// Building from the date first means a missing row or a swallowed error still yields a
		// non-null Summary carrying the requested date.
		Summary summary = new Summary(date);
		try {
			SQLiteDatabase db = mHelper.getReadableDatabase();
			Cursor cursor = db.query
			(
				DATABASE_TABLE, 
				null, 
				DATE +"=?", 
				new String[] { date }, 
				null, 
				null, 
				null
			);

			// When a row exists, every field is overwritten from it, with the two counts read as
			// ints.
			if (cursor.moveToFirst()) {
				summary.setDate(cursor.getString(cursor.getColumnIndex(DATE)));
				summary.setRefundCount(cursor.getInt(cursor.getColumnIndex(REFUND_COUNT)));
				summary.setSaleCount(cursor.getInt(cursor.getColumnIndex(SALE_COUNT)));
				summary.setTotalAmount(cursor.getString(cursor.getColumnIndex(TOTAL_AMOUNT)));
				summary.setTipAmount(cursor.getString(cursor.getColumnIndex(TOTAL_TIPS)));
				summary.setVoidAmount(cursor.getString(cursor.getColumnIndex(TOTAL_VOIDS)));
			} 
			cursor.close();
		} 
		catch (SQLiteException e) {
		}
		return summary;
	}

	/**
	 * Returns rows removed (0 or 1), or -1 on SQLiteException.
	 */
	public int delete(String date) {
		try {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			return db.delete(DATABASE_TABLE, DATE +"=?", new String[] { date });
		} 
		catch (SQLiteException e) {
			return -1;
		}
	}

}
