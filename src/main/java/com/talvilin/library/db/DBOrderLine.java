package com.talvilin.library.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvilin.library.struct.OrderLine;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the OrderLine table, one row per product on an order. A line is found by the
 * pair of order id and product reference number; adding a product that is already on the order
 * raises that line's quantity rather than adding a row.
 */
public class DBOrderLine {

	private static final String ORDER_ID = "orderId";
	private static final String PRODUCT_REF_NUM = "productRefNum";
	private static final String NAME = "name";
	private static final String PRICE = "price";
	private static final String QTY = "qty";
	private static final String SKU = "sku";
	private static final String TAXABLE = "taxable";
	private static final String TOTAL_AMOUNT = "totalAmount";

	public static final String DATABASE_TABLE = "OrderLine";
	/**
	 * The pair is not made a key: every gift card line carries the same product reference number,
	 * so one order may hold several rows with the same pair. Rows are read back in the order they
	 * were added.
	 */
	public static final String CREATE_TABLE = String.format("CREATE TABLE %1$s ( %2$s TEXT NOT NULL, %3$s TEXT NOT NULL, %4$s TEXT, %5$s TEXT, %6$s INT, %7$s TEXT, %8$s INT, %9$s TEXT);", DATABASE_TABLE, ORDER_ID, PRODUCT_REF_NUM, NAME, PRICE, QTY, SKU, TAXABLE, TOTAL_AMOUNT);
	public static final String DROP_TABLE = "DROP TABLE IF EXISTS " + DATABASE_TABLE;

	private SQLiteOpenHelper mHelper;

	public DBOrderLine(SQLiteOpenHelper helper) {
		mHelper = helper;
	}

	/**
	 * Both key parts must be non-empty, otherwise -1 is returned without opening the database.
	 * Returns the new row id, or -1 when the insert fails.
	 */
	public long insert(OrderLine line){
		if(isEmpty(line.getOrderId()) || isEmpty(line.getProductRefNum()))
			return -1;
		try{
			SQLiteDatabase db=mHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(ORDER_ID, line.getOrderId());
			values.put(PRODUCT_REF_NUM, line.getProductRefNum());
			values.put(NAME, line.getName());
			values.put(PRICE, line.getPrice());
			values.put(QTY, line.getQuantity());
			values.put(SKU, line.getSku());
			// The boolean is written as 1 or 0 and read back as getInt == 1.
			values.put(TAXABLE, line.isTaxable());
			values.put(TOTAL_AMOUNT, line.getTotalAmount());
			return db.insert(DATABASE_TABLE, null, values);
		}catch (SQLiteException ex){
			return -1;
		}
	}

	/**
	 * Overwrites name, price, quantity, sku, taxable and total of the rows matching both key
	 * parts. Returns the number of rows changed: 0 when no such line exists, and -1 for an empty
	 * key part or a database error.
	 */
	public int update(OrderLine line){
		if(isEmpty(line.getOrderId()) || isEmpty(line.getProductRefNum()))
			return -1;
		try{
			SQLiteDatabase db=mHelper.getWritableDatabase();
			// Order must follow the placeholders in the where clause below: product reference
			// number first, then order id.
			String[] whereArgs = {line.getProductRefNum(), line.getOrderId()};
			ContentValues values = new ContentValues();
			values.put(NAME, line.getName());
			values.put(PRICE, line.getPrice());
			values.put(QTY, line.getQuantity());
			values.put(SKU, line.getSku());
			values.put(TAXABLE, line.isTaxable());
			values.put(TOTAL_AMOUNT, line.getTotalAmount());
			return db.update(DATABASE_TABLE, values, PRODUCT_REF_NUM+"=? AND "+ORDER_ID+"=?", whereArgs);
		}catch (SQLiteException ex){
			return -1;
		}
	}

	/**
	 * Arguments come as product reference number, then order id, as in DBOrderPayment.query.
	 * Returns null when no line matches or the database throws.
	 */
	public OrderLine query(String productRefNum, String orderId) {
		OrderLine line = null;
		try{
			SQLiteDatabase db = mHelper.getReadableDatabase();
			Cursor cursor = db.query(DATABASE_TABLE, null, PRODUCT_REF_NUM+"=? AND "+ORDER_ID+"=?", new String[] {productRefNum, orderId}, null, null, "rowid");
			if (cursor.moveToFirst()) {
				line = new OrderLine(cursor.getString(cursor.getColumnIndex(PRODUCT_REF_NUM)),
						cursor.getString(cursor.getColumnIndex(ORDER_ID)),
						cursor.getString(cursor.getColumnIndex(NAME)),
						cursor.getString(cursor.getColumnIndex(PRICE)),
						cursor.getInt(cursor.getColumnIndex(QTY)),
						cursor.getString(cursor.getColumnIndex(SKU)),
						cursor.getInt(cursor.getColumnIndex(TAXABLE)) == 1,
						cursor.getString(cursor.getColumnIndex(TOTAL_AMOUNT)));
			}
			cursor.close();
		}catch (SQLiteException e){
		}
		return line;
	}

	/**
	 * Returns every line of the order in the order the lines were added, or an empty list. The
	 * stored total is kept as read, not recomputed from price and quantity. Database errors are
	 * not caught here.
	 */
	public List<OrderLine> queryOrder(String orderId) {
		SQLiteDatabase db=mHelper.getReadableDatabase();

		Cursor cursor = db.query(DATABASE_TABLE, null, ORDER_ID+"=?", new String[] {orderId}, null, null, "rowid");

		List<OrderLine> lines = new ArrayList<OrderLine>();

		int orderIdIndex = cursor.getColumnIndex(ORDER_ID);
		int productRefNumIndex = cursor.getColumnIndex(PRODUCT_REF_NUM);
		int nameIndex = cursor.getColumnIndex(NAME);
		int priceIndex = cursor.getColumnIndex(PRICE);
		int qtyIndex = cursor.getColumnIndex(QTY);
		int skuIndex = cursor.getColumnIndex(SKU);
		int taxableIndex = cursor.getColumnIndex(TAXABLE);
		int totalAmountIndex = cursor.getColumnIndex(TOTAL_AMOUNT);

		while(cursor.moveToNext()) {
			lines.add(new OrderLine(cursor.getString(productRefNumIndex),
					cursor.getString(orderIdIndex),
					cursor.getString(nameIndex),
					cursor.getString(priceIndex),
					cursor.getInt(qtyIndex),
					cursor.getString(skuIndex),
					cursor.getInt(taxableIndex) == 1,
					cursor.getString(totalAmountIndex)));
		}
		cursor.close();

		return lines;
	}

	/**
	 * Arguments come as product reference number, then order id. Returns the number of rows
	 * removed: 0 if none matched, or -1 on a database error.
	 */
	public int delete(String productRefNum, String orderId) {
		try{
			SQLiteDatabase db=mHelper.getWritableDatabase();
			return db.delete(DATABASE_TABLE, PRODUCT_REF_NUM+"=? AND " + ORDER_ID +"=?", new String[] {productRefNum, orderId});
		} catch (SQLiteException ex) {
			return -1;
		}
	}

	private static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}
}
