/*
 * Stores receipt records, one per reference number, in an SQLite table and maps them to and from
 * Receipt objects. Each call opens the database through the shared helper. Insert and update
 * refuse an empty reference number, and every method swallows SQLiteException, reporting -1 for
 * writes and null for a lookup that fails or finds nothing.
 */
package com.talvilin.library.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvilin.library.struct.Receipt;

/**
 * @purpose Database calls to manage Receipt table
 *
 */
public class DBReceipt
{
	public static final String DATABASE_TABLE = "Receipt";
	public static final String REF_NUM = "refNum";
	public static final String NAME = "name";
	public static final String SUBJECT = "subject";
	public static final String TARGET = "target";

	// SQL statement to create table
	public static final String CREATE_TABLE = String.format
	(
		"CREATE TABLE %1$s ( %2$s TEXT PRIMARY KEY, %3$s TEXT, %4$s TEXT, %5$s TEXT);", 
		DATABASE_TABLE, 
		REF_NUM,
		NAME,
		SUBJECT,
		TARGET
	);

	// SQL statement to drop table
	public static final String DROP_TABLE = "DROP TABLE IF EXISTS " + DATABASE_TABLE;
	
	// Methods/Vars
	private SQLiteOpenHelper mHelper;
	
	public DBReceipt(SQLiteOpenHelper helper) {
		mHelper = helper;
	}
	
	/**
	 * Insert record.
	 * 
	 * @return The ID of the row inserted, -1 otherwise
	 **/
	public long insert(Receipt receipt) {
		// -1 comes back for an empty refNum, a swallowed SQLiteException, or an existing refNum,
		// since the primary key makes the insert fail.
		long rc = -1;

		// A null refNum throws NullPointerException here instead of returning -1.
		if (receipt.getRefNum().length() == 0) return rc;

		try {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(REF_NUM, receipt.getRefNum());
			cv.put(NAME, receipt.getName());
			cv.put(SUBJECT, receipt.getSubject());
			cv.put(TARGET, receipt.getTarget());
			rc = db.insert(DATABASE_TABLE, null, cv);
		} 
		catch(SQLiteException e) {
		} 
		return rc;
	}
	
	/**
	 * Update record with same ID as receipt passed.
	 * 
	 * @return int Number of affected rows.
	 **/
	public int update(Receipt receipt) {
		int count = -1;
		
		if (receipt.getRefNum().length() == 0) return count;
		
		try {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			// Matching on the primary key touches at most one row, so the count is 0 or 1, with -1
			// for an empty key or an error.
			String where = REF_NUM+ "=?";
			String[] whereArgs = { receipt.getRefNum() };

		    // refNum is left out of the values, so the key column is never rewritten.
		    ContentValues cv = new ContentValues();
		    cv.put(NAME, receipt.getName());
		    cv.put(SUBJECT, receipt.getSubject());
		    cv.put(TARGET, receipt.getTarget());
			
		    count = db.update(DATABASE_TABLE, cv, where, whereArgs);
		} 
		catch (SQLiteException e) {
		}
		return count;
	}

	/**
	 * Returns Receipt or null if no such record.
	 * 
	 * @return Receipt or NULL
	 **/
	public Receipt query(String refNum) {
		Receipt receipt= null;
		
		try {
			SQLiteDatabase db = mHelper.getReadableDatabase();
			Cursor cursor = db.query
			(
				DATABASE_TABLE, 
				null, 
				REF_NUM+"=?", 
				new String[] { refNum }, 
				null, 
				null, 
				null
			);

			// refNum is the primary key, so at most one row is read; the cursor is closed whether
			// or not a row was found.
			if (cursor.moveToFirst()) {
				receipt= new Receipt();
				receipt.setRefNum(cursor.getString(cursor.getColumnIndex(REF_NUM)));
				receipt.setName(cursor.getString(cursor.getColumnIndex(NAME)));
				receipt.setSubject(cursor.getString(cursor.getColumnIndex(SUBJECT)));
				receipt.setTarget(cursor.getString(cursor.getColumnIndex(TARGET)));
			} 
			cursor.close();
		} 
		catch (SQLiteException e) {
		}
		return receipt;
	}

	/**
	 * Returns rows removed (0 or 1), or -1 on SQLiteException.
	 */
	public int delete(String refNum) {
		try {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			return db.delete(DATABASE_TABLE, REF_NUM+ "=?", new String[] { refNum });
		} 
		catch (SQLiteException e) {
			return -1;
		}
	}
}
