/*
 * Keeps name/value string pairs in a table whose name column is the primary key, with insert,
 * update, upsert, lookup and delete. Writes return -1 for an empty name or a swallowed
 * SQLiteException. query returns an empty string when the name is absent or the read fails, so
 * callers cannot tell a missing setting from one stored as an empty string.
 */
package com.talvilin.library.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * 
 * @purpose SQL for common methods, insert, delete, update and query
 * 
 */
public class DBSetting {
	public static final String DATABASE_TABLE = "Setting";
	public static final String NAME = "name";
	public static final String VALUE = "value";

	public static final String FORMAT_DATETIME = "yyyy-MM-dd HH:mm:ss";
	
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
	
	public DBSetting(SQLiteOpenHelper helper) {
		mHelper = helper;
	}

	/**
	 * Fails with -1 if the name already exists because of the primary key; replace overwrites
	 * instead.
	 */
	public long insert(String name, String value) {
		long rc = -1;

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
	 * Changes only an existing row; a name that is not stored gives 0 and creates nothing.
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
	 * SQLite INSERT OR REPLACE removes any row with the same name and inserts this one, so it
	 * works whether or not the setting exists and returns the new row ID.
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
		// Stays as the result when no row matches or an exception is caught.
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

			if (cursor.moveToFirst()) {
				value = cursor.getString(cursor.getColumnIndex(VALUE));
			} 
			cursor.close();
		}
		catch (SQLiteException e) {
		}
		catch (IllegalStateException e) {
			// IllegalStateException is caught apart from SQLiteException, printed and logged, and
			// the empty default is still returned.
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
