/*
 * Stores Batch records in a SQLite table keyed by batch reference number, with one column per
 * Batch getter and every value kept as text. Insert, update, query and delete each fetch the
 * database from the SQLiteOpenHelper passed in, and no method here closes it. Errors are reported
 * rather than thrown: SQLite failures and empty ref nums give -1 from the writers, and query gives
 * null. The CREATE_TABLE and DROP_TABLE strings are exposed for whoever owns the helper to run.
 */
package com.talvilin.library.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvilin.library.struct.Batch;

public class DBBatch {
	/**
	 * Column names are reused in the CREATE TABLE statement, the ContentValues keys and the cursor
	 * lookups, so renaming one changes the schema.
	 */
	public static final String REF_NUM = "batchRefNum";
	public static final String CLOSED = "closed";
	public static final String CREDITS_AMOUNT = "creditsAmount";
	public static final String CREDITS_COUNT = "creditsCount";
	public static final String NET_AMOUNT = "netAmount";
	public static final String OPENED = "opened";
	public static final String SALES_AMOUNT = "salesAmount";
	public static final String SALES_COUNT = "salesCount";
	public static final String SCHEDULED = "scheduled";
	public static final String SEQUENCE = "sequence";
	public static final String STATUS = "status";	
	public static final String TRANS_COUNT = "transactionCount";
	public static final String VOIDS_AMOUNT = "voidsAmount";
	public static final String VOIDS_COUNT = "voidsCount";
	
	/**
	 *       TABLES 
	 */
	public static final String DATABASE_TABLE = "Batch";
	/**
	 * Positional specifiers put the table name at %1$s and the 14 columns in declared order, with
	 * the ref num first as primary key; every column is TEXT, so amounts and counts round-trip as
	 * strings.
	 */
	public static final String CREATE_TABLE = String.format("CREATE TABLE %1$s ( %2$s TEXT PRIMARY KEY, %3$s TEXT, %4$s TEXT, %5$s TEXT, %6$s TEXT, %7$s TEXT, %8$s TEXT, %9$s TEXT, %10$s TEXT, %11$s TEXT, %12$s TEXT, %13$s TEXT, %14$s TEXT, %15$s TEXT);", 
															DATABASE_TABLE, REF_NUM, CLOSED, CREDITS_AMOUNT, CREDITS_COUNT, NET_AMOUNT, OPENED, SALES_AMOUNT, SALES_COUNT, SCHEDULED, SEQUENCE, STATUS, TRANS_COUNT, VOIDS_AMOUNT, VOIDS_COUNT);
	public static final String DROP_TABLE = "DROP TABLE IF EXISTS " + DATABASE_TABLE;
	
	/**
	 * Helper supplied by the caller; this class only fetches databases from it.
	 */
	private SQLiteOpenHelper mHelper;
	
	public DBBatch(SQLiteOpenHelper dbHelpter) {
		mHelper = dbHelpter;
	}
	
	/**
	 * Create a new row using the values passed
	 * @param batch
	 * @return -1 on failure, otherwise successful insert
	 */
	public long insert(Batch batch) {
		// do not insert without the batch ref num
		// it's the only required field
		if (batch.getRefNum().length() == 0) {
			// An empty ref num is rejected before the database is touched.
			return -1;
		}
		
		// database is inaccessible; fail
		try {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			ContentValues initialValues = new ContentValues();
	        initialValues.put(REF_NUM, batch.getRefNum());
	        initialValues.put(CLOSED, batch.getClosed());
	        initialValues.put(CREDITS_AMOUNT, batch.getCreditsAmount());
	        initialValues.put(CREDITS_COUNT, batch.getCreditsCount());
	        initialValues.put(NET_AMOUNT, batch.getNetAmount());
	        initialValues.put(OPENED, batch.getOpened());
	        initialValues.put(SALES_AMOUNT, batch.getSalesAmount());
	        initialValues.put(SALES_COUNT, batch.getSalesCount());
	        initialValues.put(SCHEDULED, batch.getScheduled());
	        initialValues.put(SEQUENCE, batch.getSequence());
	        initialValues.put(STATUS, batch.getStatus());
	        initialValues.put(TRANS_COUNT, batch.getTransactionCount());
	        initialValues.put(VOIDS_AMOUNT, batch.getVoidsAmount());
	        initialValues.put(VOIDS_COUNT, batch.getVoidsCount());

	        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, e.g. a
	        // second batch with an existing ref num under the primary key.
	        return db.insert(DATABASE_TABLE, null, initialValues);
		} catch (SQLiteException e) {
			return -1;
		}
	}
	
	/**
	 * Update the row with the batch's ref num using the batch's values
	 * @param batch
	 * @return -1 on failure, or number of rows affected on success
	 */
	public int update(Batch batch) {
		// do not insert without the required field
		if (batch.getRefNum().length() == 0) {
			return -1;
		}
		
		// database is inaccessible; fail
		try {
			SQLiteDatabase db = mHelper.getWritableDatabase();

			// The ref num only selects the row and is left out of the values, so the key itself
			// never changes.
			String [] whereArgs = { batch.getRefNum() };
			
			ContentValues updateValues = new ContentValues();
	        updateValues.put(CLOSED, batch.getClosed());
	        updateValues.put(CREDITS_AMOUNT, batch.getCreditsAmount());
	        updateValues.put(CREDITS_COUNT, batch.getCreditsCount());
	        updateValues.put(NET_AMOUNT, batch.getNetAmount());
	        updateValues.put(OPENED, batch.getOpened());
	        updateValues.put(SALES_AMOUNT, batch.getSalesAmount());
	        updateValues.put(SALES_COUNT, batch.getSalesCount());
	        updateValues.put(SCHEDULED, batch.getScheduled());
	        updateValues.put(SEQUENCE, batch.getSequence());
	        updateValues.put(STATUS, batch.getStatus());
	        updateValues.put(TRANS_COUNT, batch.getTransactionCount());
	        updateValues.put(VOIDS_AMOUNT, batch.getVoidsAmount());
	        updateValues.put(VOIDS_COUNT, batch.getVoidsCount());

			
	        // Returns 0, not -1, when no row has that ref num, so callers must tell a missing
	        // batch (0) from a database error (-1).
	        return db.update(DATABASE_TABLE, updateValues, REF_NUM + "=?", whereArgs);
		}
		catch (SQLiteException e) {
			return -1;
		}
	}
	
	/**
	 * Loads the batch with the given ref num, or returns null when no row matches or SQLite
	 * throws; only the first row is read, and the primary key allows at most one.
	 */
	public Batch query(String key) {
		Batch batch = null;
		try {
			SQLiteDatabase db = mHelper.getReadableDatabase();
			// A null column list selects every column; values are then read by name through
			// getColumnIndex, so column order does not matter.
			Cursor c = db.query(DATABASE_TABLE, null, REF_NUM + "=?", new String[] { key }, null, null, null);
			
			if (c.moveToFirst()) {
				// batch object
				batch = new Batch();
				batch.setRefNum(c.getString(c.getColumnIndex(REF_NUM)));
				batch.setClosed(c.getString(c.getColumnIndex(CLOSED)));
				batch.setCreditsAmount(c.getString(c.getColumnIndex(CREDITS_AMOUNT)));
				batch.setCreditsCount(c.getString(c.getColumnIndex(CREDITS_COUNT)));
				batch.setNetAmount(c.getString(c.getColumnIndex(NET_AMOUNT)));
				batch.setOpened(c.getString(c.getColumnIndex(OPENED)));
				batch.setSalesAmount(c.getString(c.getColumnIndex(SALES_AMOUNT)));
				batch.setSalesCount(c.getString(c.getColumnIndex(SALES_COUNT)));
				batch.setScheduled(c.getString(c.getColumnIndex(SCHEDULED)));
				batch.setSequence(c.getString(c.getColumnIndex(SEQUENCE)));
				batch.setStatus(c.getString(c.getColumnIndex(STATUS)));
				batch.setTransactionCount(c.getString(c.getColumnIndex(TRANS_COUNT)));
				batch.setVoidsAmount(c.getString(c.getColumnIndex(VOIDS_AMOUNT)));
				batch.setVoidsCount(c.getString(c.getColumnIndex(VOIDS_COUNT)));
			}
			
			c.close();
			
		} catch (SQLiteException e) {}
		return batch;
	}
	
	/**
	 * Delete the row that has the given batch ref num
	 * @param key
	 * @return -1 on failure, otherwise number of rows affected
	 */
	public int delete(String key) {
		// database is inaccessible; fail
		try {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			String [] whereArgs = { key };
			
			// Returns the number of rows removed, 0 if no row has that ref num.
			return db.delete(DATABASE_TABLE, REF_NUM + "=?", whereArgs);
		}
		catch (SQLiteException e) {
			return -1;
		}
	}
}
