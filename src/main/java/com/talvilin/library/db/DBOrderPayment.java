/*
 * Persists order payment records in the OrderPayment SQLite table through a supplied
 * SQLiteOpenHelper, converting between OrderPayment objects and rows. Each row is identified by
 * the pair of order id and transaction reference number. insert, update, query and delete all use
 * that pair as their key, while queryOrder returns every payment of one order. Every value is
 * written as text except the refund flag, and reads rebuild the card type from its stored code
 * through Payment.getPayment. The three write methods report failure by returning -1 instead of
 * throwing SQLiteException.
 */
package com.talvilin.library.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvilin.library.enums.Payment;
import com.talvilin.library.struct.OrderPayment;

import java.util.ArrayList;
import java.util.List;

public class DBOrderPayment {
	
	/**
	 * Column names; the first two form the composite primary key declared in CREATE_TABLE.
	 */
	private static final String ORDER_ID = "orderId";
	private static final String TRANS_REF_NUM = "transId";
	private static final String AMOUNT_COST = "amountCost";
	private static final String AMOUNT_PAID = "amountPaid";
	private static final String AMOUNT_CHANGE = "amountChange";
	private static final String PAYMENT_TYPE = "paymentType";
	private static final String AUTH_CODE = "authCode";
	private static final String CARD_HOLDER = "cardHolder";
	private static final String CARD_NUM_MASKED = "cardNumMasked";
	private static final String CARD_EXPIRATION = "cardExpiration";
	private static final String CARD_TYPE = "cardType";
	private static final String DATE = "date";
	private static final String IS_REFUND = "isRefund";
	private static final String AVAILABLE_REFUND = "availableRefund";
	
	public static final String DATABASE_TABLE = "OrderPayment";
	/**
	 * Positional format arguments let %2$s and %3$s appear twice: once as NOT NULL TEXT columns
	 * and again inside PRIMARY KEY. Adding a column means adding both a new %n$s slot and a
	 * matching argument in the same position, or the placeholders shift onto the wrong names.
	 */
	public static final String CREATE_TABLE = String.format("CREATE TABLE %1$s ( %2$s TEXT NOT NULL, %3$s TEXT NOT NULL, %4$s TEXT, %5$s TEXT, %6$s TEXT, %7$s TEXT, %8$s TEXT, %9$s TEXT, %10$s TEXT, %11$s TEXT, %12$s TEXT, %13$s TEXT, %14$s TEXT, %15$s TEXT, PRIMARY KEY (%2$s, %3$s));", DATABASE_TABLE, ORDER_ID, TRANS_REF_NUM, AMOUNT_COST, AMOUNT_PAID, AMOUNT_CHANGE, PAYMENT_TYPE, AUTH_CODE, CARD_HOLDER, CARD_NUM_MASKED, CARD_EXPIRATION, CARD_TYPE, DATE, IS_REFUND,AVAILABLE_REFUND);
	public static final String DROP_TABLE = "DROP TABLE IF EXISTS " + DATABASE_TABLE;
	
	/**
	 * Shared helper; each method asks it for a database on every call rather than holding one
	 * open.
	 */
	private SQLiteOpenHelper mHelper;
	
	public DBOrderPayment(SQLiteOpenHelper helper) {
		mHelper = helper;
	}

	/**
	 * Returns the new SQLite row id, or -1 in three cases: either key part is empty,
	 * SQLiteException is thrown, or SQLiteDatabase.insert fails, for example because a row with
	 * the same order id and transaction reference already exists.
	 */
	public long insert(OrderPayment payment){
		// Both key parts are checked before any database work; a null id throws here rather than
		// returning -1.
		if(payment.getOrderId().length()==0 || payment.getTransRefNum().length()==0)
			return -1;
		try{
			SQLiteDatabase db=mHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(ORDER_ID, payment.getOrderId());
			values.put(TRANS_REF_NUM, payment.getTransRefNum());
			values.put(AMOUNT_COST, payment.getCostAmount());
			values.put(AMOUNT_PAID, payment.getPaidAmount());
			values.put(AMOUNT_CHANGE, payment.getChangeAmount());
			values.put(PAYMENT_TYPE, payment.getPaymentType());
			values.put(AUTH_CODE, payment.getAuthCode());
			values.put(CARD_HOLDER, payment.getCardHolder());
			values.put(CARD_NUM_MASKED, payment.getCardNumMasked());
			values.put(CARD_EXPIRATION, payment.getCardExpiration());
			// Stores the card type as its code string; query and queryOrder turn it back with
			// Payment.getPayment.
			values.put(CARD_TYPE, payment.getCardType().getCode());
			values.put(DATE, payment.getPaymentDate());
			// The boolean is bound as 1 or 0, which the readers test with getInt(...) == 1.
			values.put(IS_REFUND, payment.isRefund());
			values.put(AVAILABLE_REFUND, payment.getAvailableRefundAmount());
			return db.insert(DATABASE_TABLE, null, values);
		}catch (SQLiteException ex){
			ex.printStackTrace();
			return -1;
		}
	}
	
	/**
	 * Rewrites every column of the row matching both key parts and returns the number of rows
	 * changed. That is 1 on a match, 0 when no such row exists, and -1 for an empty key part or an
	 * SQLiteException. The key columns are rewritten with the same values they are matched on, so
	 * update cannot move a payment to another key.
	 */
	public int update(OrderPayment payment){
		if(payment.getOrderId().length()==0 || payment.getTransRefNum().length()==0)
			return -1;
		try{
			SQLiteDatabase db=mHelper.getWritableDatabase();
			// Order matters: the transaction reference fills the first ? and the order id the
			// second, matching the where clause below.
			String[] whereArgs = {payment.getTransRefNum(), payment.getOrderId()};
			ContentValues values = new ContentValues();
			values.put(ORDER_ID, payment.getOrderId());
			values.put(TRANS_REF_NUM, payment.getTransRefNum());
			values.put(AMOUNT_COST, payment.getCostAmount());
			values.put(AMOUNT_PAID, payment.getPaidAmount());
			values.put(AMOUNT_CHANGE, payment.getChangeAmount());
			values.put(PAYMENT_TYPE, payment.getPaymentType());
			values.put(AUTH_CODE, payment.getAuthCode());
			values.put(CARD_HOLDER, payment.getCardHolder());
			values.put(CARD_NUM_MASKED, payment.getCardNumMasked());
			values.put(CARD_EXPIRATION, payment.getCardExpiration());
			values.put(CARD_TYPE, payment.getCardType().getCode());
			values.put(DATE, payment.getPaymentDate());
			values.put(IS_REFUND, payment.isRefund());
			values.put(AVAILABLE_REFUND, payment.getAvailableRefundAmount());
			return db.update(DATABASE_TABLE, values, TRANS_REF_NUM+"=? AND "+ORDER_ID+"=?", whereArgs);
		}catch (SQLiteException ex){
			return -1;
		}
	}
	
	/**
	 * Looks up one payment by its full key; the composite primary key allows at most one row.
	 * Returns null when nothing matches or when SQLiteException is thrown.
	 */
	public OrderPayment query(String transRefNum, String orderId) {
		OrderPayment payment = null;
		try{
			SQLiteDatabase db = mHelper.getReadableDatabase();
			Cursor cursor = db.query(DATABASE_TABLE, null, TRANS_REF_NUM+"=? AND "+ORDER_ID+"=?", new String[] {transRefNum, orderId}, null, null, null);
			if (cursor.moveToFirst()) {
				payment = new OrderPayment();
				payment.setOrderId(cursor.getString(cursor.getColumnIndex(ORDER_ID)));
				payment.setTransRefNum(cursor.getString(cursor.getColumnIndex(TRANS_REF_NUM)));
				payment.setCostAmount(cursor.getString(cursor.getColumnIndex(AMOUNT_COST)));
				payment.setPaidAmount(cursor.getString(cursor.getColumnIndex(AMOUNT_PAID)));
				payment.setChangeAmount(cursor.getString(cursor.getColumnIndex(AMOUNT_CHANGE)));
				payment.setPaymentType(cursor.getString(cursor.getColumnIndex(PAYMENT_TYPE)));
				payment.setAuthCode(cursor.getString(cursor.getColumnIndex(AUTH_CODE)));
				payment.setCardHolder(cursor.getString(cursor.getColumnIndex(CARD_HOLDER)));
				payment.setCardNumMasked(cursor.getString(cursor.getColumnIndex(CARD_NUM_MASKED)));
				payment.setCardExpiration(cursor.getString(cursor.getColumnIndex(CARD_EXPIRATION)));
				payment.setCardType(Payment.getPayment(cursor.getString(cursor.getColumnIndex(CARD_TYPE))));
				payment.setPaymentDate(cursor.getString(cursor.getColumnIndex(DATE)));
				// The refund flag is true only for a stored 1.
				payment.setRefund(cursor.getInt(cursor.getColumnIndex(IS_REFUND)) == 1);
				payment.setAvailableRefundAmount(cursor.getString(cursor.getColumnIndex(AVAILABLE_REFUND)));
			}
			cursor.close();
		}catch (SQLiteException e){
		}
		return payment;
	}
	
	/**
	 * Returns all payments of one order sorted by the DATE column, or an empty list when it has
	 * none. It has no SQLiteException handler, so database errors reach the caller.
	 */
	public List<OrderPayment> queryOrder(String orderId) {
		SQLiteDatabase db=mHelper.getReadableDatabase();
		
		log("Order id = " + orderId);
		// DATE is a TEXT column, so rows are ordered by comparing the stored date strings as text.
		Cursor cursor = db.query(DATABASE_TABLE, null, ORDER_ID+"=?", new String[] {orderId}, null, null, DATE);
		
		List<OrderPayment> orderPayments = new ArrayList<OrderPayment>();
		
		// Column positions are resolved once before the loop instead of per row as in query.
		int orderIdIndex = cursor.getColumnIndex(ORDER_ID);
		int transRefNumIndex = cursor.getColumnIndex(TRANS_REF_NUM);
		int costAmountIndex = cursor.getColumnIndex(AMOUNT_COST);
		int paidAmountIndex = cursor.getColumnIndex(AMOUNT_PAID);
		int changeAmountIndex = cursor.getColumnIndex(AMOUNT_CHANGE);
		int paymentTypeIndex = cursor.getColumnIndex(PAYMENT_TYPE);
		int authCodeIndex = cursor.getColumnIndex(AUTH_CODE);
		int cardHolderIndex = cursor.getColumnIndex(CARD_HOLDER);
		int cardNumMaskedIndex = cursor.getColumnIndex(CARD_NUM_MASKED);
		int cardExpirationIndex = cursor.getColumnIndex(CARD_EXPIRATION);
		int cardTypeIndex = cursor.getColumnIndex(CARD_TYPE);
		int paymentDateIndex = cursor.getColumnIndex(DATE);
		int refundIndex = cursor.getColumnIndex(IS_REFUND);
		int availableRefundIndex = cursor.getColumnIndex(AVAILABLE_REFUND);
		
		while(cursor.moveToNext()) {
			OrderPayment payment = new OrderPayment();
			payment.setOrderId(cursor.getString(orderIdIndex));
			payment.setTransRefNum(cursor.getString(transRefNumIndex));
			payment.setCostAmount(cursor.getString(costAmountIndex));
			payment.setPaidAmount(cursor.getString(paidAmountIndex));
			payment.setChangeAmount(cursor.getString(changeAmountIndex));
			payment.setPaymentType(cursor.getString(paymentTypeIndex));
			payment.setAuthCode(cursor.getString(authCodeIndex));
			payment.setCardHolder(cursor.getString(cardHolderIndex));
			payment.setCardNumMasked(cursor.getString(cardNumMaskedIndex));
			payment.setCardExpiration(cursor.getString(cardExpirationIndex));
			payment.setCardType(Payment.getPayment(cursor.getString(cardTypeIndex)));
			payment.setPaymentDate(cursor.getString(paymentDateIndex));
			payment.setRefund(cursor.getInt(refundIndex) == 1);
			payment.setAvailableRefundAmount(cursor.getString(availableRefundIndex));
			orderPayments.add(payment);
		}
		cursor.close();
		
		return orderPayments;
	}
	
	/**
	 * Removes the payment with this key and returns how many rows went (0 or 1), or -1 on
	 * SQLiteException.
	 */
	public int delete(String transRefNum, String orderId) {
		try{
			SQLiteDatabase db=mHelper.getWritableDatabase();
			return db.delete(DATABASE_TABLE, TRANS_REF_NUM+"=? AND " + ORDER_ID +"=?", new String[] {transRefNum, orderId});
		} catch (SQLiteException ex) {
			return -1;
		}
	}
	
	private void log(String logString) {
		getClass().getSimpleName();
	}
}
