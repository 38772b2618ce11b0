/*
 * Holds terminal configuration as name/value text pairs in its own table with name as the primary
 * key, with the same insert, update, replace, query and delete behavior as the Setting table code.
 * The constructor is package-private, so only classes in this package can create it, and the
 * column names are private. Failed writes return -1 and query falls back to an empty string.
 */
package com.talvilin.library.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBTerminalConfig {
	public static final String DATABASE_TABLE 	= "TerminalConfig";

	private static final String NAME 			= "name";
	private static final String VALUE 			= "value";
	public static final String FORMAT_DATETIME 	= "yyyy-MM-dd HH:mm:ss";

	//SQL statement to create table
	public static final String CREATE_TABLE = String.format
	(
		"CREATE TABLE %1$s ( %2$s TEXT PRIMARY KEY, %3$s TEXT);", 
		DATABASE_TABLE, 
		NAME,
		VALUE
	);

	// SQL statement to drop table
	public static final String DROP_TABLE = "DROP TABLE IF EXISTS " + DATABASE_TABLE;

	// Methods/Vars
	private SQLiteOpenHelper mHelper;
	
	// Package-private constructor
	DBTerminalConfig(SQLiteOpenHelper helper) {
		mHelper = helper;
	}
	
	public long insert(String name, String value) {
		long rc = -1;

		// A null name throws NullPointerException here; an existing name makes insert return -1.
		if (name.length() == 0) return rc;

		try {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(NAME, name);
			cv.put(VALUE, value);
			rc = db.insert(DATABASE_TABLE, null, cv);
		}
		catch(SQLiteException e) {
		} 
		return rc;
	}

	/**
	 * Updates only an existing name; an absent name gives 0 and adds no row.
	 */
	public int update(String name, String value) {
		int count = -1;

		if (name.length() == 0) return count;

		try {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			String where = NAME+ "=?";
			String[] whereArgs = { name };

			ContentValues cv = new ContentValues();
			cv.put(VALUE, value);

			count = db.update(DATABASE_TABLE, cv, where, whereArgs);
		} 
		catch (SQLiteException e) {
		}
		return count;
	}

	/**
	 * Upsert: the row with this name is replaced if present and created if not, returning the new
	 * row ID or -1.
	 */
	public long replace(String name, String value) {
		long rc = -1;

		if (name.length() == 0) return rc;

		try {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(NAME, name);
			cv.put(VALUE, value);
			rc = db.replace(DATABASE_TABLE, null, cv);
		}
		catch(SQLiteException e) {
		} 
		return rc;
	}
	
	/**
	 * Returns value or empty string if no such record.
	 * 
	 * @return value or EMPTY_STRING
	 **/
	public String query(String name) {
		String value = "";
		try {
			SQLiteDatabase db = mHelper.getReadableDatabase();
			Cursor cursor = db.query
			(
				DATABASE_TABLE, 
				null, 
				NAME+"=?", 
				new String[] { name }, 
				null, 
				null, 
				null
			);

			// name is the primary key, so at most one value is read.
			if (cursor.moveToFirst()) {
				value = cursor.getString(cursor.getColumnIndex(VALUE));
			} 
			cursor.close();
		}
		catch (SQLiteException e) {
		}
		catch (IllegalStateException e) {
			// IllegalStateException is printed and logged, and the empty default is still
			// returned.
			e.printStackTrace();
			Log.e("DBSetting", "Connection pool closed?");
		}

		return value;
	}

	/**
	 * Returns rows removed (0 or 1), or -1 on SQLiteException.
	 */
	public int delete(String name) {
		try {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			return db.delete(DATABASE_TABLE, NAME+ "=?", new String[] { name });
		} 
		catch (SQLiteException e) {
			return -1;
		}
	}
}
