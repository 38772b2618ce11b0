/*
 * Stores saved customer payment methods in the PaymentMethod SQLite table, one row per
 * PaymentMethod, keyed by an auto-incremented _id. Methods are added one at a time or as a batch
 * inside a single transaction. They are then changed or read back by that _id, listed per customer
 * reference number, and deleted per customer or all at once. Card type travels as its code string
 * and comes back through Payment.getPayment; every other field is kept as text. A PaymentMethod
 * whose id equals NEW_ID has no row yet and is refused by update.
 */
package com.talvilin.library.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvilin.library.enums.Payment;
import com.talvilin.library.struct.PaymentMethod;

import java.util.ArrayList;
import java.util.List;

public class DBPaymentMethod {
	
	/**
	 * SQLite row id, filled in by AUTOINCREMENT; insert never writes it and update uses it only in
	 * the where clause.
	 */
	private static final String ROW_ID = "_id";
	private static final String CUSTOMER_REF_NUM = "custRefNum";
	private static final String METHOD_TYPE = "methodType";
	private static final String METHOD_ID = "methodId";
	private static final String METHOD_NAME = "methodName";
	private static final String SECONDARY_SORT = "secondarySort";
	private static final String DATE_CREATED = "dateCreated";
	private static final String DATE_MODIFIED = "dateModified";
	
	private static final String CARD_TYPE = "cardType";
	private static final String CARD_EXP = "cardExp";
	private static final String CARD_NUMBER = "cardNum";
	private static final String BALANCE = "balance";
	private static final String MAX_BALANCE = "maxBalance";
	private static final String CHECKING_NUMBER = "checkingNumber";
	private static final String AVS_STREET = "avsStreet";
	
	private static final String AVS_ZIP = "avsZip";
	
	/**
	 * Id value that marks a PaymentMethod not yet stored; AUTOINCREMENT ids start at 1, so -1
	 * never matches a row.
	 */
	public static final long NEW_ID = -1;
	
	public static final String DATABASE_TABLE = "PaymentMethod";
	/**
	 * Only _id carries a constraint; every other column, including the customer reference, is
	 * nullable text, so the schema does not reject two identical methods. The sixteen %n$s slots
	 * must stay in the same order as the arguments that follow.
	 */
	public static final String CREATE_TABLE = String.format("CREATE TABLE %1$s ( %2$s INTEGER PRIMARY KEY AUTOINCREMENT, %3$s TEXT, %4$s TEXT, %5$s TEXT, %6$s TEXT, %7$s TEXT, %8$s TEXT, %9$s TEXT, %10$s TEXT, %11$s TEXT, %12$s TEXT, %13$s TEXT, %14$s TEXT, %15$s TEXT, %16$s TEXT, %17$s TEXT);", DATABASE_TABLE, ROW_ID, CUSTOMER_REF_NUM, METHOD_TYPE, METHOD_ID, METHOD_NAME, SECONDARY_SORT, DATE_CREATED, DATE_MODIFIED, CARD_TYPE, CARD_EXP, CARD_NUMBER, BALANCE, MAX_BALANCE, CHECKING_NUMBER, AVS_STREET, AVS_ZIP);
	public static final String DROP_TABLE = "DROP TABLE IF EXISTS " + DATABASE_TABLE;
	
	private SQLiteOpenHelper mHelper;
	
	public DBPaymentMethod(SQLiteOpenHelper helper) {
		mHelper = helper;
	}

	/**
	 * Returns the new _id assigned by SQLite, or -1 on failure. Unlike the list version, it stores
	 * a method even when its customer reference number is empty.
	 */
	public long insert(PaymentMethod payment){
		try{
			SQLiteDatabase db=mHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(CUSTOMER_REF_NUM, payment.getCustomerRefNum());
			values.put(METHOD_TYPE, payment.getMethodType());
			values.put(METHOD_ID, payment.getMethodId());
			values.put(METHOD_NAME, payment.getMethodName());
			values.put(SECONDARY_SORT, payment.getSecondarySort());
			values.put(DATE_CREATED, payment.getDateCreated());
			values.put(DATE_MODIFIED, payment.getDateModified());
			// Stored as the card type code; queries rebuild it with Payment.getPayment.
			values.put(CARD_TYPE, payment.getCardType().getCode());
			values.put(CARD_EXP, payment.getCardExpiration());
			values.put(CARD_NUMBER, payment.getCardNumber());
			values.put(BALANCE, payment.getBalance());
			values.put(MAX_BALANCE, payment.getMaxBalance());
			values.put(CHECKING_NUMBER, payment.getCheckingNumber());
			values.put(AVS_STREET, payment.getAvsStreet());
			values.put(AVS_ZIP, payment.getAvsZip());
			return db.insert(DATABASE_TABLE, null, values);
		}catch (SQLiteException ex){
			return -1;
		}
	}
	
	/**
	 * Inserts the whole list in one transaction. If an exception escapes the loop, endTransaction
	 * in finally rolls everything back because setTransactionSuccessful was not reached.
	 * Individual db.insert failures return -1 and are ignored, so the method returns true whenever
	 * it returns normally, even if no row was stored. An empty list commits an empty transaction.
	 */
	public boolean insert(List<PaymentMethod> paymentList){
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			for (PaymentMethod payment : paymentList) {
				// Entries with an empty customer reference number are skipped; a null one throws
				// here and rolls back the batch.
				if(payment.getCustomerRefNum().equals(""))
					continue;
				ContentValues values = new ContentValues();
				values.put(CUSTOMER_REF_NUM, payment.getCustomerRefNum());
				values.put(METHOD_TYPE, payment.getMethodType());
				values.put(METHOD_ID, payment.getMethodId());
				values.put(METHOD_NAME, payment.getMethodName());
				values.put(SECONDARY_SORT, payment.getSecondarySort());
				values.put(DATE_CREATED, payment.getDateCreated());
				values.put(DATE_MODIFIED, payment.getDateModified());
				values.put(CARD_TYPE, payment.getCardType().getCode());
				values.put(CARD_EXP, payment.getCardExpiration());
				values.put(CARD_NUMBER, payment.getCardNumber());
				values.put(BALANCE, payment.getBalance());
				values.put(MAX_BALANCE, payment.getMaxBalance());
				values.put(CHECKING_NUMBER, payment.getCheckingNumber());
				values.put(AVS_STREET, payment.getAvsStreet());
				values.put(AVS_ZIP, payment.getAvsZip());
				db.insert(DATABASE_TABLE, null, values);
			}
			db.setTransactionSuccessful();
		}finally {
			db.endTransaction();
		}
		return true;
	}
	
	/**
	 * Rewrites every column except _id on the row whose _id matches, returning the number of rows
	 * changed (1 or 0). Returns -1 when the method is still NEW_ID or on SQLiteException.
	 */
	public int update(PaymentMethod payment){
		if(payment.getId()==NEW_ID) 
			return -1;
		try{
			SQLiteDatabase db=mHelper.getWritableDatabase();
			// The id is bound as a string; SQLite converts it to a number before comparing it with
			// the INTEGER _id column.
			String[] whereArgs = { Long.toString(payment.getId())
					};
			ContentValues values = new ContentValues();
			values.put(CUSTOMER_REF_NUM, payment.getCustomerRefNum());
			values.put(METHOD_TYPE, payment.getMethodType());
			values.put(METHOD_ID, payment.getMethodId());
			values.put(METHOD_NAME, payment.getMethodName());
			values.put(SECONDARY_SORT, payment.getSecondarySort());
			values.put(DATE_CREATED, payment.getDateCreated());
			values.put(DATE_MODIFIED, payment.getDateModified());
			values.put(CARD_TYPE, payment.getCardType().getCode());
			values.put(CARD_EXP, payment.getCardExpiration());
			values.put(CARD_NUMBER, payment.getCardNumber());
			values.put(BALANCE, payment.getBalance());
			values.put(MAX_BALANCE, payment.getMaxBalance());
			values.put(CHECKING_NUMBER, payment.getCheckingNumber());
			values.put(AVS_STREET, payment.getAvsStreet());
			values.put(AVS_ZIP, payment.getAvsZip());
			return db.update(DATABASE_TABLE, values, ROW_ID+"=?", whereArgs);
		}catch (SQLiteException ex){
			return -1;
		}
	}
	
	/**
	 * Fetches one method by _id, returning null when no row matches or SQLiteException is thrown.
	 */
	public PaymentMethod query(long id) {
		PaymentMethod payment = null;
		try{
			SQLiteDatabase db = mHelper.getReadableDatabase();
			Cursor cursor = db.query(DATABASE_TABLE, null, ROW_ID + "=?", new String[] { Long.toString(id)
					}, null, null, null);
			if (cursor.moveToFirst()) {
				payment = new PaymentMethod();
				// The _id is read with getInt, here and in queryCustomer, so it is narrowed to
				// int.
				payment.setId(cursor.getInt(cursor.getColumnIndex(ROW_ID)));
				payment.setCustomerRefNum(cursor.getString(cursor.getColumnIndex(CUSTOMER_REF_NUM)));
				payment.setMethodType(cursor.getString(cursor.getColumnIndex(METHOD_TYPE)));
				payment.setMethodId(cursor.getString(cursor.getColumnIndex(METHOD_ID)));
				payment.setMethodName(cursor.getString(cursor.getColumnIndex(METHOD_NAME)));
				payment.setSecondarySort(cursor.getString(cursor.getColumnIndex(SECONDARY_SORT)));
				payment.setDateCreated(cursor.getString(cursor.getColumnIndex(DATE_CREATED)));
				payment.setDateModified(cursor.getString(cursor.getColumnIndex(DATE_MODIFIED)));
				payment.setCardType(Payment.getPayment(cursor.getString(cursor.getColumnIndex(CARD_TYPE))));
				payment.setCardExpiration(cursor.getString(cursor.getColumnIndex(CARD_EXP)));
				payment.setCardNumber(cursor.getString(cursor.getColumnIndex(CARD_NUMBER)));
				payment.setBalance(cursor.getString(cursor.getColumnIndex(BALANCE)));
				payment.setMaxBalance(cursor.getString(cursor.getColumnIndex(MAX_BALANCE)));
				payment.setCheckingNumber(cursor.getString(cursor.getColumnIndex(CHECKING_NUMBER)));
				payment.setAvsStreet(cursor.getString(cursor.getColumnIndex(AVS_STREET)));
				payment.setAvsZip(cursor.getString(cursor.getColumnIndex(AVS_ZIP)));
			}
			cursor.close();
		}catch (SQLiteException e){
		}
		return payment;
	}
	
	/**
	 * Returns all methods of one customer ordered by the METHOD_TYPE text, or an empty list when
	 * there are none; SQLiteException is not caught here.
	 */
	public List<PaymentMethod> queryCustomer(String customerRefNum) {
		SQLiteDatabase db=mHelper.getReadableDatabase();
		
		Cursor cursor = db.query(DATABASE_TABLE, null, CUSTOMER_REF_NUM+"=?", new String[] {customerRefNum}, null, null, METHOD_TYPE);
		
		List<PaymentMethod> paymentList = new ArrayList<PaymentMethod>();
		// Column positions are looked up once before iterating.
		int columnId = cursor.getColumnIndex(ROW_ID);
		int columnCustomerRefNum = cursor.getColumnIndex(CUSTOMER_REF_NUM);
		int columnMethodType = cursor.getColumnIndex(METHOD_TYPE);
		int columnMethodId = cursor.getColumnIndex(METHOD_ID);
		int columnMethodName = cursor.getColumnIndex(METHOD_NAME);
		int columnSecondarySort = cursor.getColumnIndex(SECONDARY_SORT);
		int columnDateCreated = cursor.getColumnIndex(DATE_CREATED);
		int columnDateModified = cursor.getColumnIndex(DATE_MODIFIED);
		int columnCardType = cursor.getColumnIndex(CARD_TYPE);
		int columnCardExp = cursor.getColumnIndex(CARD_EXP);
		int columnCardNum = cursor.getColumnIndex(CARD_NUMBER);
		int columnBalance = cursor.getColumnIndex(BALANCE);
		int columnMaxBalance = cursor.getColumnIndex(MAX_BALANCE);
		int columnCheckingNumber = cursor.getColumnIndex(CHECKING_NUMBER);
		int columnAvsStreet = cursor.getColumnIndex(AVS_STREET);
		int columnAvsZip = cursor.getColumnIndex(AVS_ZIP);
		
		while(cursor.moveToNext()) {
			PaymentMethod payment = new PaymentMethod();
			payment.setId(cursor.getInt(columnId));
			payment.setCustomerRefNum(cursor.getString(columnCustomerRefNum));
			payment.setMethodType(cursor.getString(columnMethodType));
			payment.setMethodId(cursor.getString(columnMethodId));
			payment.setMethodName(cursor.getString(columnMethodName));
			payment.setSecondarySort(cursor.getString(columnSecondarySort));
			payment.setDateCreated(cursor.getString(columnDateCreated));
			payment.setDateModified(cursor.getString(columnDateModified));
			payment.setCardType(Payment.getPayment(cursor.getString(columnCardType)));
			payment.setCardExpiration(cursor.getString(columnCardExp));
			payment.setCardNumber(cursor.getString(columnCardNum));
			payment.setBalance(cursor.getString(columnBalance));
			payment.setMaxBalance(cursor.getString(columnMaxBalance));
			payment.setCheckingNumber(cursor.getString(columnCheckingNumber));
			payment.setAvsStreet(cursor.getString(columnAvsStreet));
			payment.setAvsZip(cursor.getString(columnAvsZip));
			paymentList.add(payment);
		}
		cursor.close();
		
		return paymentList;
	}
	
	/**
	 * Removes every method of the customer, not just one, and returns how many rows were deleted,
	 * or -1 on SQLiteException.
	 */
	public int delete(String customerRefNum) {
		try{
			SQLiteDatabase db=mHelper.getWritableDatabase();
			return db.delete(DATABASE_TABLE, CUSTOMER_REF_NUM+"=?", new String[] {customerRefNum});
		}catch (SQLiteException ex){
			return -1;
		}
	}
	
	/**
	 * Returns the number of rows removed. The AUTOINCREMENT counter is not reset, so later ids
	 * keep rising.
	 */
	public int deleteAll(){
		try{
			SQLiteDatabase db=mHelper.getWritableDatabase();
			// No where-clause means delete all records.
			return db.delete(DATABASE_TABLE, null, null);
		}catch (SQLiteException ex){
			return -1;
		}
	}
}
