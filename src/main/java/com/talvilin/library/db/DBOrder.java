/*
 * Maps Order objects to and from a single SQLite table, using a SQLiteOpenHelper the caller
 * supplies. CREATE_TABLE and DROP_TABLE hold the schema SQL. insert and update copy every Order
 * field into ContentValues, while the two query overloads and queryType copy cursor rows back into
 * new Order objects. The same fixed column list is written out six times (the schema string,
 * insert, update and the three row readers), so adding, renaming or removing a column means
 * changing all six together. Rows are matched on the integer _id by update and query(long), and on
 * the text orderId by query(String) and delete. Each data method asks the helper for the database
 * on every call, and every one except queryType turns a SQLiteException into a -1 or null result
 * instead of throwing.
 */
package com.talvilin.library.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvilin.library.struct.Order;

import java.util.ArrayList;
import java.util.List;

/**
 * Order table
 */
public class DBOrder {

	/**
	 * Row id meaning an order has no table row yet; update compares against it and returns -1 for
	 * such orders without touching the database. It has the same value as insert's failure result,
	 * and since insert never sets _id itself, the ids SQLite assigns here start from 1 and cannot
	 * collide with it.
	 */
	public static final long NEW_ID = -1;
	/**
	 * Table name substituted into CREATE_TABLE and DROP_TABLE and passed to every insert, update,
	 * query and delete call in this class.
	 */
	public static final String DATABASE_TABLE = "UEOrder";


	/**
	 * Integer primary key column; none of the ContentValues built here set it, so SQLite alone
	 * picks its value on insert, and update and query(long) match rows on it.
	 */
	private static final String ROW_ID = "_id";
	/**
	 * Order identifier column, stored as TEXT with no UNIQUE constraint, so several rows may share
	 * a value; query(String) returns only the first match while delete removes every match.
	 */
	private static final String ORDER_ID = "orderId";
	/**
	 * Holds the value from getUeOrderRefNum; it is placeholder %4$s in CREATE_TABLE even though
	 * insert puts it after notes, which works because ContentValues and getColumnIndex address
	 * columns by name, not position.
	 */
	private static final String REF_NUM = "ueOrderRefNum";

	/**
	 * Each string, not the constant's name, is the actual column name, and the same spelling is
	 * used by CREATE_TABLE and by every statement; changing a string renames the column for newly
	 * created tables, while a table already created under the old name would no longer match the
	 * statements.
	 */
	private static final String BILL_ADDRESS = "billingAdddress";
	private static final String BILL_ADDRESS2 = "billingAddress2";
	private static final String BILL_CITY = "billingCity";
	private static final String BILL_COMPANY = "billingCompany";
	private static final String BILL_FIRST_NAME = "billingFirstname";
	private static final String BILL_LAST_NAME = "billingLastname";
	private static final String BILL_PHONE = "billingPhone";
	private static final String BILL_STATE = "billingState";
	private static final String BILL_ZIP = "billingZip";
	/**
	 * dateCreated is the sort key of queryType; like the other date columns it is declared TEXT,
	 * so its values are ordered as strings.
	 */
	private static final String DATE_CREATED = "dateCreated";
	private static final String DATE_PAID = "datePaid";
	private static final String DATE_PROCESSED = "dateProcessed";
	private static final String DATE_SHIPPED = "dateShipped";
	private static final String EMAIL = "email";
	private static final String LOCATION = "location";
	private static final String NOTES = "notes";
	/**
	 * Holds the order type as text written with toString, parsed back with Order.OrderType.valueOf
	 * by all three readers, and used as the filter in queryType.
	 */
	private static final String ORDER_TYPE = "orderType";
	private static final String PO_NUM = "poNum";
	private static final String SHIP_ADDRESS = "shippingAddress";
	private static final String SHIP_ADDRESS2 = "shippingAddress2";
	private static final String SHIP_CITY = "ShippingCity";
	private static final String SHIP_COMPANY = "shippingCompany";
	private static final String SHIP_FIRST_NAME = "shippingFirstname";
	private static final String SHIP_LAST_NAME = "shippingLastname";
	private static final String SHIP_STATE = "shippingState";
	private static final String SHIP_ZIP = "shippingZip";
	private static final String STATUS = "status";
	private static final String TAX_DESCRIPTION = "taxDescription";
	private static final String TAX_RATE = "taxRate";
	private static final String TOTAL = "totalAmount";
	private static final String DISCOUNT_VALUE = "discountValue";
	private static final String DISCOUNT_TYPE = "discountType";
	/**
	 * Last of the fixed columns, placeholder %37$s in CREATE_TABLE; the custom field columns
	 * follow from %38$s.
	 */
	private static final String CUSTOMER_REF_NUM = "customerRefNum";

	/**
	 * Custom field key columns numbered 1 to 20; column customFieldKeyN stores
	 * order.getCustomFieldKey(N - 1) and is read back into setCustomFieldKey(N - 1), so
	 * customFieldKey1 holds index 0 and customFieldKey20 holds index 19.
	 */
	private static final String CUSTOM_FIELD_KEY_1 = "customFieldKey1";
	private static final String CUSTOM_FIELD_KEY_2 = "customFieldKey2";
	private static final String CUSTOM_FIELD_KEY_3 = "customFieldKey3";
	private static final String CUSTOM_FIELD_KEY_4 = "customFieldKey4";
	private static final String CUSTOM_FIELD_KEY_5 = "customFieldKey5";
	private static final String CUSTOM_FIELD_KEY_6 = "customFieldKey6";
	private static final String CUSTOM_FIELD_KEY_7 = "customFieldKey7";
	private static final String CUSTOM_FIELD_KEY_8 = "customFieldKey8";
	private static final String CUSTOM_FIELD_KEY_9 = "customFieldKey9";
	private static final String CUSTOM_FIELD_KEY_10 = "customFieldKey10";
	private static final String CUSTOM_FIELD_KEY_11 = "customFieldKey11";
	private static final String CUSTOM_FIELD_KEY_12 = "customFieldKey12";
	private static final String CUSTOM_FIELD_KEY_13 = "customFieldKey13";
	private static final String CUSTOM_FIELD_KEY_14 = "customFieldKey14";
	private static final String CUSTOM_FIELD_KEY_15 = "customFieldKey15";
	private static final String CUSTOM_FIELD_KEY_16 = "customFieldKey16";
	private static final String CUSTOM_FIELD_KEY_17 = "customFieldKey17";
	private static final String CUSTOM_FIELD_KEY_18 = "customFieldKey18";
	private static final String CUSTOM_FIELD_KEY_19 = "customFieldKey19";
	private static final String CUSTOM_FIELD_KEY_20 = "customFieldKey20";

	/**
	 * Value columns paired with the key columns by number: customFieldValN holds the value
	 * belonging to customFieldKeyN, both at Order index N - 1, so the table stores only indices 0
	 * to 19 of an order's custom fields.
	 */
	private static final String CUSTOM_FIELD_VAL_1 = "customFieldVal1";
	private static final String CUSTOM_FIELD_VAL_2 = "customFieldVal2";
	private static final String CUSTOM_FIELD_VAL_3 = "customFieldVal3";
	private static final String CUSTOM_FIELD_VAL_4 = "customFieldVal4";
	private static final String CUSTOM_FIELD_VAL_5 = "customFieldVal5";
	private static final String CUSTOM_FIELD_VAL_6 = "customFieldVal6";
	private static final String CUSTOM_FIELD_VAL_7 = "customFieldVal7";
	private static final String CUSTOM_FIELD_VAL_8 = "customFieldVal8";
	private static final String CUSTOM_FIELD_VAL_9 = "customFieldVal9";
	private static final String CUSTOM_FIELD_VAL_10 = "customFieldVal10";
	private static final String CUSTOM_FIELD_VAL_11 = "customFieldVal11";
	private static final String CUSTOM_FIELD_VAL_12 = "customFieldVal12";
	private static final String CUSTOM_FIELD_VAL_13 = "customFieldVal13";
	private static final String CUSTOM_FIELD_VAL_14 = "customFieldVal14";
	private static final String CUSTOM_FIELD_VAL_15 = "customFieldVal15";
	private static final String CUSTOM_FIELD_VAL_16 = "customFieldVal16";
	private static final String CUSTOM_FIELD_VAL_17 = "customFieldVal17";
	private static final String CUSTOM_FIELD_VAL_18 = "customFieldVal18";
	private static final String CUSTOM_FIELD_VAL_19 = "customFieldVal19";
	private static final String CUSTOM_FIELD_VAL_20 = "customFieldVal20";



	/**
	 * Builds the schema with positional placeholders. %1$s is the table and %2$s the
	 * autoincrementing _id, and %3$s to %77$s follow the argument list in order: %37$s is
	 * customerRefNum, %38$s to %57$s are the twenty key columns and %58$s to %77$s the twenty
	 * value columns. Because positions are counted, a new column needs both a new placeholder and
	 * an argument at the matching place. Placeholder %22$s, the only one declared INT, falls on
	 * poNum, and every other data column is TEXT.
	 */
	public static final String CREATE_TABLE = String.format(
			"CREATE TABLE %1$s ( %2$s INTEGER PRIMARY KEY AUTOINCREMENT, %3$s TEXT, %4$s TEXT, " +
					"%5$s TEXT, %6$s TEXT, %7$s TEXT, %8$s TEXT, %9$s TEXT, %10$s TEXT, %11$s TEXT, " +
					"%12$s TEXT, %13$s TEXT, %14$s TEXT, %15$s TEXT, %16$s TEXT, %17$s TEXT, " +
					"%18$s TEXT, %19$s TEXT, %20$s TEXT, %21$s TEXT, %22$s INT, " +
					"%23$s TEXT, %24$s TEXT, %25$s TEXT, %26$s TEXT, %27$s TEXT, " +
					"%28$s TEXT, %29$s TEXT, %30$s TEXT, %31$s TEXT, %32$s TEXT, " +
					"%33$s TEXT, %34$s TEXT, %35$s TEXT, %36$s TEXT, %37$s TEXT, " +
					"%38$s TEXT, %39$s TEXT, %40$s TEXT, %41$s TEXT, %42$s TEXT, " +
					"%43$s TEXT, %44$s TEXT, %45$s TEXT, %46$s TEXT, %47$s TEXT, " +
					"%48$s TEXT, %49$s TEXT, %50$s TEXT, %51$s TEXT, %52$s TEXT, " +
					"%53$s TEXT, %54$s TEXT, %55$s TEXT, %56$s TEXT, %57$s TEXT, " +
					"%58$s TEXT, %59$s TEXT, %60$s TEXT, %61$s TEXT, %62$s TEXT, " +
					"%63$s TEXT, %64$s TEXT, %65$s TEXT, %66$s TEXT, %67$s TEXT, " +
					"%68$s TEXT, %69$s TEXT, %70$s TEXT, %71$s TEXT, %72$s TEXT, " +
					"%73$s TEXT, %74$s TEXT, %75$s TEXT, %76$s TEXT, %77$s TEXT);",
			DATABASE_TABLE, ROW_ID, ORDER_ID, REF_NUM, BILL_ADDRESS, BILL_ADDRESS2,
			BILL_CITY, BILL_COMPANY, BILL_FIRST_NAME, BILL_LAST_NAME, BILL_PHONE,
			BILL_STATE, BILL_ZIP, DATE_CREATED, DATE_PAID, DATE_PROCESSED, DATE_SHIPPED,
			EMAIL, LOCATION, NOTES, ORDER_TYPE, PO_NUM, SHIP_ADDRESS, SHIP_ADDRESS2,
			SHIP_CITY, SHIP_COMPANY, SHIP_FIRST_NAME, SHIP_LAST_NAME, SHIP_STATE,
			SHIP_ZIP, STATUS, TAX_DESCRIPTION, TAX_RATE, TOTAL, DISCOUNT_VALUE,
			DISCOUNT_TYPE,CUSTOMER_REF_NUM,
			CUSTOM_FIELD_KEY_1, CUSTOM_FIELD_KEY_2, CUSTOM_FIELD_KEY_3, CUSTOM_FIELD_KEY_4, CUSTOM_FIELD_KEY_5,
			CUSTOM_FIELD_KEY_6, CUSTOM_FIELD_KEY_7, CUSTOM_FIELD_KEY_8, CUSTOM_FIELD_KEY_9, CUSTOM_FIELD_KEY_10,
			CUSTOM_FIELD_KEY_11, CUSTOM_FIELD_KEY_12, CUSTOM_FIELD_KEY_13, CUSTOM_FIELD_KEY_14, CUSTOM_FIELD_KEY_15,
			CUSTOM_FIELD_KEY_16, CUSTOM_FIELD_KEY_17, CUSTOM_FIELD_KEY_18, CUSTOM_FIELD_KEY_19, CUSTOM_FIELD_KEY_20,
			CUSTOM_FIELD_VAL_1, CUSTOM_FIELD_VAL_2, CUSTOM_FIELD_VAL_3, CUSTOM_FIELD_VAL_4, CUSTOM_FIELD_VAL_5,
			CUSTOM_FIELD_VAL_6, CUSTOM_FIELD_VAL_7, CUSTOM_FIELD_VAL_8, CUSTOM_FIELD_VAL_9, CUSTOM_FIELD_VAL_10,
			CUSTOM_FIELD_VAL_11, CUSTOM_FIELD_VAL_12, CUSTOM_FIELD_VAL_13, CUSTOM_FIELD_VAL_14, CUSTOM_FIELD_VAL_15,
			CUSTOM_FIELD_VAL_16, CUSTOM_FIELD_VAL_17, CUSTOM_FIELD_VAL_18, CUSTOM_FIELD_VAL_19, CUSTOM_FIELD_VAL_20);

	/**
	 * IF EXISTS lets the statement succeed even when the table was never created.
	 */
	public static final String DROP_TABLE = String.format("DROP TABLE IF EXISTS %1$s", DATABASE_TABLE);

	/**
	 * Source of the database for every data method; each one asks it for a readable or writable
	 * database right before running its statement, and no method here closes what it gets back.
	 */
	private SQLiteOpenHelper mHelper;

	/**
	 * Constructor.
	 *
	 * @param helper Used to open database
	 */
	public DBOrder(SQLiteOpenHelper helper) {

		// Only stores the helper, so no database is opened until the first data method runs; a
		// null helper would throw NullPointerException only at that point, and that exception
		// escapes the SQLiteException catches.
		mHelper = helper;
	}


	/**
	 * Insert an order.
	 *
	 * @param order Order to insert
	 * @return Row ID, or -1 for error
	 */
	public long insert(Order order) {

		// Opening the database and inserting share this try, so a SQLiteException from either
		// becomes -1, and the caller cannot tell which step failed.
		try {
			// On first use getWritableDatabase may create or upgrade the database through the
			// helper's callbacks before returning.
			SQLiteDatabase db = mHelper.getWritableDatabase();

			// Every column except _id is put, so SQLite assigns the new row id; a null field value
			// is stored as SQL NULL.
			ContentValues values = new ContentValues();
			// The order id is stored as given; inserting the same order twice creates two rows
			// with the same orderId, because nothing here or in the schema checks for an existing
			// one.
			values.put(ORDER_ID, order.getOrderId());
			values.put(BILL_ADDRESS, order.getBillingAddress());
			values.put(BILL_ADDRESS2, order.getBillingAddress2());
			values.put(BILL_CITY, order.getBillingCity());
			values.put(BILL_COMPANY, order.getBillingCompany());
			values.put(BILL_FIRST_NAME, order.getBillingFirstName());
			values.put(BILL_LAST_NAME, order.getBillingLastName());
			values.put(BILL_PHONE, order.getBillingPhone());
			values.put(BILL_STATE, order.getBillingState());
			values.put(BILL_ZIP, order.getBillingZip());
			values.put(DATE_CREATED, order.getDateCreated());
			values.put(DATE_PAID, order.getDatePaid());
			values.put(DATE_PROCESSED, order.getDateProcessed());
			values.put(DATE_SHIPPED, order.getDateShipped());
			values.put(EMAIL, order.getEmail());
			values.put(LOCATION, order.getLocation());
			values.put(NOTES, order.getNotes());
			values.put(REF_NUM, order.getUeOrderRefNum());
			// The type is stored by its toString text, so it must be non-null: a null type throws
			// NullPointerException, which the SQLiteException catch does not handle. The readers
			// parse this text with valueOf, so toString must yield the constant name for the round
			// trip to work.
			values.put(ORDER_TYPE, order.getOrderType().toString());
			values.put(PO_NUM, order.getPoNum());
			values.put(SHIP_ADDRESS, order.getShippingAddress());
			values.put(SHIP_ADDRESS2, order.getShippingAddress2());
			values.put(SHIP_CITY, order.getShippingCity());
			values.put(SHIP_COMPANY, order.getShippingCompany());
			values.put(SHIP_FIRST_NAME, order.getShippingFirstName());
			values.put(SHIP_LAST_NAME, order.getShippingLastName());
			values.put(SHIP_STATE, order.getShippingState());
			values.put(SHIP_ZIP, order.getShippingZip());
			values.put(STATUS, order.getStatus());
			values.put(TAX_DESCRIPTION, order.getTaxDescription());
			values.put(TAX_RATE, order.getTaxRate());
			values.put(TOTAL, order.getTotalAmount());
			values.put(DISCOUNT_VALUE, order.getDiscountValue());
			values.put(DISCOUNT_TYPE, order.getDiscountType());
			values.put(CUSTOMER_REF_NUM, order.getCustomerRefNum());

			// Keys go by Order index 0 to 19 into columns 1 to 20, so column customFieldKeyN
			// receives index N - 1.
			values.put(CUSTOM_FIELD_KEY_1, order.getCustomFieldKey(0));
			values.put(CUSTOM_FIELD_KEY_2, order.getCustomFieldKey(1));
			values.put(CUSTOM_FIELD_KEY_3, order.getCustomFieldKey(2));
			values.put(CUSTOM_FIELD_KEY_4, order.getCustomFieldKey(3));
			values.put(CUSTOM_FIELD_KEY_5, order.getCustomFieldKey(4));
			values.put(CUSTOM_FIELD_KEY_6, order.getCustomFieldKey(5));
			values.put(CUSTOM_FIELD_KEY_7, order.getCustomFieldKey(6));
			values.put(CUSTOM_FIELD_KEY_8, order.getCustomFieldKey(7));
			values.put(CUSTOM_FIELD_KEY_9, order.getCustomFieldKey(8));
			values.put(CUSTOM_FIELD_KEY_10, order.getCustomFieldKey(9));
			values.put(CUSTOM_FIELD_KEY_11, order.getCustomFieldKey(10));
			values.put(CUSTOM_FIELD_KEY_12, order.getCustomFieldKey(11));
			values.put(CUSTOM_FIELD_KEY_13, order.getCustomFieldKey(12));
			values.put(CUSTOM_FIELD_KEY_14, order.getCustomFieldKey(13));
			values.put(CUSTOM_FIELD_KEY_15, order.getCustomFieldKey(14));
			values.put(CUSTOM_FIELD_KEY_16, order.getCustomFieldKey(15));
			values.put(CUSTOM_FIELD_KEY_17, order.getCustomFieldKey(16));
			values.put(CUSTOM_FIELD_KEY_18, order.getCustomFieldKey(17));
			values.put(CUSTOM_FIELD_KEY_19, order.getCustomFieldKey(18));
			values.put(CUSTOM_FIELD_KEY_20, order.getCustomFieldKey(19));

			// Values use the same indices as the keys, so the key and value at index 3 both land
			// in column pair 4 (customFieldKey4 and customFieldVal4).
			values.put(CUSTOM_FIELD_VAL_1, order.getCustomFieldValue(0));
			values.put(CUSTOM_FIELD_VAL_2, order.getCustomFieldValue(1));
			values.put(CUSTOM_FIELD_VAL_3, order.getCustomFieldValue(2));
			values.put(CUSTOM_FIELD_VAL_4, order.getCustomFieldValue(3));
			values.put(CUSTOM_FIELD_VAL_5, order.getCustomFieldValue(4));
			values.put(CUSTOM_FIELD_VAL_6, order.getCustomFieldValue(5));
			values.put(CUSTOM_FIELD_VAL_7, order.getCustomFieldValue(6));
			values.put(CUSTOM_FIELD_VAL_8, order.getCustomFieldValue(7));
			values.put(CUSTOM_FIELD_VAL_9, order.getCustomFieldValue(8));
			values.put(CUSTOM_FIELD_VAL_10, order.getCustomFieldValue(9));
			values.put(CUSTOM_FIELD_VAL_11, order.getCustomFieldValue(10));
			values.put(CUSTOM_FIELD_VAL_12, order.getCustomFieldValue(11));
			values.put(CUSTOM_FIELD_VAL_13, order.getCustomFieldValue(12));
			values.put(CUSTOM_FIELD_VAL_14, order.getCustomFieldValue(13));
			values.put(CUSTOM_FIELD_VAL_15, order.getCustomFieldValue(14));
			values.put(CUSTOM_FIELD_VAL_16, order.getCustomFieldValue(15));
			values.put(CUSTOM_FIELD_VAL_17, order.getCustomFieldValue(16));
			values.put(CUSTOM_FIELD_VAL_18, order.getCustomFieldValue(17));
			values.put(CUSTOM_FIELD_VAL_19, order.getCustomFieldValue(18));
			values.put(CUSTOM_FIELD_VAL_20, order.getCustomFieldValue(19));

			// SQLiteDatabase.insert returns the new _id, or -1 if the row could not be inserted.
			// The id is not written back into order, so a caller that wants to update this order
			// later must store it with setRowId, because update matches only on the order's row
			// id.
			return db.insert(DATABASE_TABLE, null, values);
		} catch (SQLiteException e) {

			// Same -1 as NEW_ID and as SQLite's own insert failure, so callers need check only one
			// value.
			return -1;
		}
	}


	/**
	 * Update an order.
	 *
	 * @param order Order to update
	 * @return Number of rows updated, or -1 for error or an order without a row ID
	 */
	public int update(Order order) {
		
		// An order without a row id cannot match any row, so -1 is returned before the database is
		// opened; this keeps the case apart from a valid id that matches no row, which yields 0.
		if (order.getRowId() == NEW_ID)
			return -1;

		try {
			SQLiteDatabase db = mHelper.getWritableDatabase();

			// The row id is passed through the ? placeholder of the _id clause as a bound argument
			// rather than written into the SQL text.
			String[] whereArgs = new String[1];
			whereArgs[0] = Long.toString(order.getRowId());

			// Every column except _id is rewritten from the order, so a field left null on the
			// order replaces the stored value with NULL; there is no partial update. The column
			// list must match insert's, or fields saved by insert would keep stale values after an
			// update.
			ContentValues values = new ContentValues();
			values.put(ORDER_ID, order.getOrderId());
			values.put(BILL_ADDRESS, order.getBillingAddress());
			values.put(BILL_ADDRESS2, order.getBillingAddress2());
			values.put(BILL_CITY, order.getBillingCity());
			values.put(BILL_COMPANY, order.getBillingCompany());
			values.put(BILL_FIRST_NAME, order.getBillingFirstName());
			values.put(BILL_LAST_NAME, order.getBillingLastName());
			values.put(BILL_PHONE, order.getBillingPhone());
			values.put(BILL_STATE, order.getBillingState());
			values.put(BILL_ZIP, order.getBillingZip());
			values.put(DATE_CREATED, order.getDateCreated());
			values.put(DATE_PAID, order.getDatePaid());
			values.put(DATE_PROCESSED, order.getDateProcessed());
			values.put(DATE_SHIPPED, order.getDateShipped());
			values.put(EMAIL, order.getEmail());
			values.put(LOCATION, order.getLocation());
			values.put(NOTES, order.getNotes());
			values.put(REF_NUM, order.getUeOrderRefNum());
			// Must use the same text encoding as insert, because the readers parse it with valueOf
			// and queryType filters on it.
			values.put(ORDER_TYPE, order.getOrderType().toString());
			values.put(PO_NUM, order.getPoNum());
			values.put(SHIP_ADDRESS, order.getShippingAddress());
			values.put(SHIP_ADDRESS2, order.getShippingAddress2());
			values.put(SHIP_CITY, order.getShippingCity());
			values.put(SHIP_COMPANY, order.getShippingCompany());
			values.put(SHIP_FIRST_NAME, order.getShippingFirstName());
			values.put(SHIP_LAST_NAME, order.getShippingLastName());
			values.put(SHIP_STATE, order.getShippingState());
			values.put(SHIP_ZIP, order.getShippingZip());
			values.put(STATUS, order.getStatus());
			values.put(TAX_DESCRIPTION, order.getTaxDescription());
			values.put(TAX_RATE, order.getTaxRate());
			values.put(TOTAL, order.getTotalAmount());
			values.put(DISCOUNT_VALUE, order.getDiscountValue());
			values.put(DISCOUNT_TYPE, order.getDiscountType());
			values.put(CUSTOMER_REF_NUM, order.getCustomerRefNum());

			values.put(CUSTOM_FIELD_KEY_1, order.getCustomFieldKey(0));
			values.put(CUSTOM_FIELD_KEY_2, order.getCustomFieldKey(1));
			values.put(CUSTOM_FIELD_KEY_3, order.getCustomFieldKey(2));
			values.put(CUSTOM_FIELD_KEY_4, order.getCustomFieldKey(3));
			values.put(CUSTOM_FIELD_KEY_5, order.getCustomFieldKey(4));
			values.put(CUSTOM_FIELD_KEY_6, order.getCustomFieldKey(5));
			values.put(CUSTOM_FIELD_KEY_7, order.getCustomFieldKey(6));
			values.put(CUSTOM_FIELD_KEY_8, order.getCustomFieldKey(7));
			values.put(CUSTOM_FIELD_KEY_9, order.getCustomFieldKey(8));
			values.put(CUSTOM_FIELD_KEY_10, order.getCustomFieldKey(9));
			values.put(CUSTOM_FIELD_KEY_11, order.getCustomFieldKey(10));
			values.put(CUSTOM_FIELD_KEY_12, order.getCustomFieldKey(11));
			values.put(CUSTOM_FIELD_KEY_13, order.getCustomFieldKey(12));
			values.put(CUSTOM_FIELD_KEY_14, order.getCustomFieldKey(13));
			values.put(CUSTOM_FIELD_KEY_15, order.getCustomFieldKey(14));
			values.put(CUSTOM_FIELD_KEY_16, order.getCustomFieldKey(15));
			values.put(CUSTOM_FIELD_KEY_17, order.getCustomFieldKey(16));
			values.put(CUSTOM_FIELD_KEY_18, order.getCustomFieldKey(17));
			values.put(CUSTOM_FIELD_KEY_19, order.getCustomFieldKey(18));
			values.put(CUSTOM_FIELD_KEY_20, order.getCustomFieldKey(19));

			values.put(CUSTOM_FIELD_VAL_1, order.getCustomFieldValue(0));
			values.put(CUSTOM_FIELD_VAL_2, order.getCustomFieldValue(1));
			values.put(CUSTOM_FIELD_VAL_3, order.getCustomFieldValue(2));
			values.put(CUSTOM_FIELD_VAL_4, order.getCustomFieldValue(3));
			values.put(CUSTOM_FIELD_VAL_5, order.getCustomFieldValue(4));
			values.put(CUSTOM_FIELD_VAL_6, order.getCustomFieldValue(5));
			values.put(CUSTOM_FIELD_VAL_7, order.getCustomFieldValue(6));
			values.put(CUSTOM_FIELD_VAL_8, order.getCustomFieldValue(7));
			values.put(CUSTOM_FIELD_VAL_9, order.getCustomFieldValue(8));
			values.put(CUSTOM_FIELD_VAL_10, order.getCustomFieldValue(9));
			values.put(CUSTOM_FIELD_VAL_11, order.getCustomFieldValue(10));
			values.put(CUSTOM_FIELD_VAL_12, order.getCustomFieldValue(11));
			values.put(CUSTOM_FIELD_VAL_13, order.getCustomFieldValue(12));
			values.put(CUSTOM_FIELD_VAL_14, order.getCustomFieldValue(13));
			values.put(CUSTOM_FIELD_VAL_15, order.getCustomFieldValue(14));
			values.put(CUSTOM_FIELD_VAL_16, order.getCustomFieldValue(15));
			values.put(CUSTOM_FIELD_VAL_17, order.getCustomFieldValue(16));
			values.put(CUSTOM_FIELD_VAL_18, order.getCustomFieldValue(17));
			values.put(CUSTOM_FIELD_VAL_19, order.getCustomFieldValue(18));
			values.put(CUSTOM_FIELD_VAL_20, order.getCustomFieldValue(19));

			// Returns the number of rows changed: 1 when a row with that _id exists and 0 when
			// none does, since _id is the primary key and at most one row can match.
			return db.update(DATABASE_TABLE, values, ROW_ID + "=?", whereArgs);
		} catch (SQLiteException e) {

			// Any SQLite failure, including failing to open the database, is reported with the
			// same -1 as a missing row id.
			return -1;
		}
	}


	/**
	 * Query an order by Row ID.
	 *
	 * @param rowId Row ID
	 * @return Order, or null if not found or on error
	 */
	public Order query(long rowId) {

		// Stays null unless a row is found, so the caller gets null both for an unknown row id and
		// for a SQLiteException.
		Order order = null;
		try {
			// A readable database is enough because this method only queries.
			SQLiteDatabase db = mHelper.getReadableDatabase();

			String[] whereArgs = new String[1];
			whereArgs[0] = Long.toString(rowId);

			// Passing null for the column list selects every column, and each column is then found
			// by name with getColumnIndex, so the readers do not depend on the column order in
			// CREATE_TABLE.
			Cursor cursor = db.query(DATABASE_TABLE, null, ROW_ID + "=?", whereArgs, null, null, null);

			// moveToFirst returns false on an empty result, which leaves order null; since _id is
			// the primary key, at most one row can come back.
			if (cursor.moveToFirst()) {
				order = new Order();
				order.setRowId(cursor.getInt(cursor.getColumnIndex(ROW_ID)));
				order.setOrderId(cursor.getString(cursor.getColumnIndex(ORDER_ID)));
				order.setBillingAddress(cursor.getString(cursor.getColumnIndex(BILL_ADDRESS)));
				order.setBillingAddress2(cursor.getString(cursor.getColumnIndex(BILL_ADDRESS2)));
				order.setBillingCity(cursor.getString(cursor.getColumnIndex(BILL_CITY)));
				order.setBillingCompany(cursor.getString(cursor.getColumnIndex(BILL_COMPANY)));
				order.setBillingFirstName(cursor.getString(cursor.getColumnIndex(BILL_FIRST_NAME)));
				order.setBillingLastName(cursor.getString(cursor.getColumnIndex(BILL_LAST_NAME)));
				order.setBillingPhone(cursor.getString(cursor.getColumnIndex(BILL_PHONE)));
				order.setBillingState(cursor.getString(cursor.getColumnIndex(BILL_STATE)));
				order.setBillingZip(cursor.getString(cursor.getColumnIndex(BILL_ZIP)));
				order.setDateCreated(cursor.getString(cursor.getColumnIndex(DATE_CREATED)));
				order.setDatePaid(cursor.getString(cursor.getColumnIndex(DATE_PAID)));
				order.setDateProcessed(cursor.getString(cursor.getColumnIndex(DATE_PROCESSED)));
				order.setDateShipped(cursor.getString(cursor.getColumnIndex(DATE_SHIPPED)));
				order.setEmail(cursor.getString(cursor.getColumnIndex(EMAIL)));
				order.setLocation(cursor.getString(cursor.getColumnIndex(LOCATION)));
				order.setNotes(cursor.getString(cursor.getColumnIndex(NOTES)));
				order.setUeOrderRefNum(cursor.getString(cursor.getColumnIndex(REF_NUM)));
				// valueOf needs the exact constant name that insert or update stored. A text
				// matching no constant throws IllegalArgumentException and a NULL column throws
				// NullPointerException, and the SQLiteException catch handles neither.
				order.setOrderType(Order.OrderType.valueOf(cursor.getString(cursor.getColumnIndex(ORDER_TYPE))));
				order.setPoNum(cursor.getString(cursor.getColumnIndex(PO_NUM)));
				order.setShippingAddress(cursor.getString(cursor.getColumnIndex(SHIP_ADDRESS)));
				order.setShippingAddress2(cursor.getString(cursor.getColumnIndex(SHIP_ADDRESS2)));
				order.setShippingCity(cursor.getString(cursor.getColumnIndex(SHIP_CITY)));
				order.setShippingCompany(cursor.getString(cursor.getColumnIndex(SHIP_COMPANY)));
				order.setShippingFirstName(cursor.getString(cursor.getColumnIndex(SHIP_FIRST_NAME)));
				order.setShippingLastName(cursor.getString(cursor.getColumnIndex(SHIP_LAST_NAME)));
				order.setShippingState(cursor.getString(cursor.getColumnIndex(SHIP_STATE)));
				order.setShippingZip(cursor.getString(cursor.getColumnIndex(SHIP_ZIP)));
				order.setStatus(cursor.getString(cursor.getColumnIndex(STATUS)));
				order.setTaxDescription(cursor.getString(cursor.getColumnIndex(TAX_DESCRIPTION)));
				order.setTaxRate(cursor.getString(cursor.getColumnIndex(TAX_RATE)));
				order.setTotalAmount(cursor.getString(cursor.getColumnIndex(TOTAL)));
				order.setDiscountValue(cursor.getString(cursor.getColumnIndex(DISCOUNT_VALUE)));
				// The discount type is read with getInt while its column is declared TEXT; SQLite
				// converts the stored value to an integer for getInt.
				order.setDiscountType(cursor.getInt(cursor.getColumnIndex(DISCOUNT_TYPE)));
				order.setCustomerRefNum(cursor.getString(cursor.getColumnIndex(CUSTOMER_REF_NUM)));

				// Column customFieldKeyN is read back into index N - 1, mirroring insert, so index
				// 0 comes from customFieldKey1; the value columns below follow the same numbering.
				order.setCustomFieldKey(0, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_1)));
				order.setCustomFieldKey(1, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_2)));
				order.setCustomFieldKey(2, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_3)));
				order.setCustomFieldKey(3, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_4)));
				order.setCustomFieldKey(4, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_5)));
				order.setCustomFieldKey(5, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_6)));
				order.setCustomFieldKey(6, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_7)));
				order.setCustomFieldKey(7, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_8)));
				order.setCustomFieldKey(8, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_9)));
				order.setCustomFieldKey(9, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_10)));
				order.setCustomFieldKey(10, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_11)));
				order.setCustomFieldKey(11, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_12)));
				order.setCustomFieldKey(12, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_13)));
				order.setCustomFieldKey(13, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_14)));
				order.setCustomFieldKey(14, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_15)));
				order.setCustomFieldKey(15, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_16)));
				order.setCustomFieldKey(16, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_17)));
				order.setCustomFieldKey(17, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_18)));
				order.setCustomFieldKey(18, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_19)));
				order.setCustomFieldKey(19, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_20)));

				order.setCustomFieldValue(0, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_1)));
				order.setCustomFieldValue(1, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_2)));
				order.setCustomFieldValue(2, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_3)));
				order.setCustomFieldValue(3, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_4)));
				order.setCustomFieldValue(4, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_5)));
				order.setCustomFieldValue(5, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_6)));
				order.setCustomFieldValue(6, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_7)));
				order.setCustomFieldValue(7, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_8)));
				order.setCustomFieldValue(8, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_9)));
				order.setCustomFieldValue(9, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_10)));
				order.setCustomFieldValue(10, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_11)));
				order.setCustomFieldValue(11, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_12)));
				order.setCustomFieldValue(12, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_13)));
				order.setCustomFieldValue(13, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_14)));
				order.setCustomFieldValue(14, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_15)));
				order.setCustomFieldValue(15, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_16)));
				order.setCustomFieldValue(16, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_17)));
				order.setCustomFieldValue(17, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_18)));
				order.setCustomFieldValue(18, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_19)));
				order.setCustomFieldValue(19, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_20)));
			}

			// The cursor is closed once the row, if there was one, has been copied into order, so
			// the returned object holds no cursor.
			cursor.close();
		} catch (SQLiteException e) {
		}
		return order;
	}


	/**
	 * Query an order by order ID.
	 *
	 * @param orderId Order ID
	 * @return Order, or null if not found or on error
	 */
	public Order query(String orderId) {

		Order order = null;
		try {
			SQLiteDatabase db = mHelper.getReadableDatabase();

			String[] whereArgs = new String[1];
			whereArgs[0] = orderId;

			// orderId has no UNIQUE constraint and the query has no ORDER BY, so when several rows
			// share the id, the order built below comes from whichever row SQLite returns first.
			Cursor cursor = db.query(DATABASE_TABLE, null, ORDER_ID + "=?", whereArgs, null, null, null);

			if (cursor.moveToFirst()) {
				order = new Order();
				// Copies the row exactly as query(long) does; both readers and queryType's loop
				// must list the same columns, or an order loaded through one path would lack
				// fields that another path fills.
				order.setRowId(cursor.getInt(cursor.getColumnIndex(ROW_ID)));
				order.setOrderId(cursor.getString(cursor.getColumnIndex(ORDER_ID)));
				order.setBillingAddress(cursor.getString(cursor.getColumnIndex(BILL_ADDRESS)));
				order.setBillingAddress2(cursor.getString(cursor.getColumnIndex(BILL_ADDRESS2)));
				order.setBillingCity(cursor.getString(cursor.getColumnIndex(BILL_CITY)));
				order.setBillingCompany(cursor.getString(cursor.getColumnIndex(BILL_COMPANY)));
				order.setBillingFirstName(cursor.getString(cursor.getColumnIndex(BILL_FIRST_NAME)));
				order.setBillingLastName(cursor.getString(cursor.getColumnIndex(BILL_LAST_NAME)));
				order.setBillingPhone(cursor.getString(cursor.getColumnIndex(BILL_PHONE)));
				order.setBillingState(cursor.getString(cursor.getColumnIndex(BILL_STATE)));
				order.setBillingZip(cursor.getString(cursor.getColumnIndex(BILL_ZIP)));
				order.setDateCreated(cursor.getString(cursor.getColumnIndex(DATE_CREATED)));
				order.setDatePaid(cursor.getString(cursor.getColumnIndex(DATE_PAID)));
				order.setDateProcessed(cursor.getString(cursor.getColumnIndex(DATE_PROCESSED)));
				order.setDateShipped(cursor.getString(cursor.getColumnIndex(DATE_SHIPPED)));
				order.setEmail(cursor.getString(cursor.getColumnIndex(EMAIL)));
				order.setLocation(cursor.getString(cursor.getColumnIndex(LOCATION)));
				order.setNotes(cursor.getString(cursor.getColumnIndex(NOTES)));
				order.setUeOrderRefNum(cursor.getString(cursor.getColumnIndex(REF_NUM)));
				order.setOrderType(Order.OrderType.valueOf(cursor.getString(cursor.getColumnIndex(ORDER_TYPE))));
				order.setPoNum(cursor.getString(cursor.getColumnIndex(PO_NUM)));
				order.setShippingAddress(cursor.getString(cursor.getColumnIndex(SHIP_ADDRESS)));
				order.setShippingAddress2(cursor.getString(cursor.getColumnIndex(SHIP_ADDRESS2)));
				order.setShippingCity(cursor.getString(cursor.getColumnIndex(SHIP_CITY)));
				order.setShippingCompany(cursor.getString(cursor.getColumnIndex(SHIP_COMPANY)));
				order.setShippingFirstName(cursor.getString(cursor.getColumnIndex(SHIP_FIRST_NAME)));
				order.setShippingLastName(cursor.getString(cursor.getColumnIndex(SHIP_LAST_NAME)));
				order.setShippingState(cursor.getString(cursor.getColumnIndex(SHIP_STATE)));
				order.setShippingZip(cursor.getString(cursor.getColumnIndex(SHIP_ZIP)));
				order.setStatus(cursor.getString(cursor.getColumnIndex(STATUS)));
				order.setTaxDescription(cursor.getString(cursor.getColumnIndex(TAX_DESCRIPTION)));
				order.setTaxRate(cursor.getString(cursor.getColumnIndex(TAX_RATE)));
				order.setTotalAmount(cursor.getString(cursor.getColumnIndex(TOTAL)));
				order.setDiscountValue(cursor.getString(cursor.getColumnIndex(DISCOUNT_VALUE)));
				order.setDiscountType(cursor.getInt(cursor.getColumnIndex(DISCOUNT_TYPE)));
				order.setCustomerRefNum(cursor.getString(cursor.getColumnIndex(CUSTOMER_REF_NUM)));

				order.setCustomFieldKey(0, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_1)));
				order.setCustomFieldKey(1, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_2)));
				order.setCustomFieldKey(2, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_3)));
				order.setCustomFieldKey(3, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_4)));
				order.setCustomFieldKey(4, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_5)));
				order.setCustomFieldKey(5, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_6)));
				order.setCustomFieldKey(6, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_7)));
				order.setCustomFieldKey(7, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_8)));
				order.setCustomFieldKey(8, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_9)));
				order.setCustomFieldKey(9, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_10)));
				order.setCustomFieldKey(10, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_11)));
				order.setCustomFieldKey(11, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_12)));
				order.setCustomFieldKey(12, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_13)));
				order.setCustomFieldKey(13, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_14)));
				order.setCustomFieldKey(14, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_15)));
				order.setCustomFieldKey(15, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_16)));
				order.setCustomFieldKey(16, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_17)));
				order.setCustomFieldKey(17, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_18)));
				order.setCustomFieldKey(18, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_19)));
				order.setCustomFieldKey(19, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_20)));

				order.setCustomFieldValue(0, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_1)));
				order.setCustomFieldValue(1, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_2)));
				order.setCustomFieldValue(2, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_3)));
				order.setCustomFieldValue(3, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_4)));
				order.setCustomFieldValue(4, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_5)));
				order.setCustomFieldValue(5, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_6)));
				order.setCustomFieldValue(6, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_7)));
				order.setCustomFieldValue(7, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_8)));
				order.setCustomFieldValue(8, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_9)));
				order.setCustomFieldValue(9, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_10)));
				order.setCustomFieldValue(10, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_11)));
				order.setCustomFieldValue(11, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_12)));
				order.setCustomFieldValue(12, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_13)));
				order.setCustomFieldValue(13, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_14)));
				order.setCustomFieldValue(14, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_15)));
				order.setCustomFieldValue(15, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_16)));
				order.setCustomFieldValue(16, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_17)));
				order.setCustomFieldValue(17, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_18)));
				order.setCustomFieldValue(18, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_19)));
				order.setCustomFieldValue(19, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_20)));
			}

			cursor.close();
		} catch (SQLiteException e) {
		}
		return order;
	}


	/**
	 * Query all orders of a given type.
	 *
	 * @param type Desired order type
	 * @return List of orders of the given type
	 */
	public List<Order> queryType(Order.OrderType type) {

		// Unlike the other data methods this one has no try/catch, so a SQLiteException from
		// opening the database or running the query reaches the caller instead of becoming an
		// empty list.
		SQLiteDatabase db = mHelper.getReadableDatabase();

		String[] order = new String[1];
		// The type is matched by its toString text, the same encoding insert and update store in
		// orderType, so only rows saved with exactly that text are returned.
		order[0] = type.toString();

		// dateCreated desc puts the newest orders first only if the stored date strings sort
		// correctly as text, because the column is TEXT and SQLite compares its values as strings;
		// a year-first, zero-padded format, for example, sorts chronologically.
		Cursor cursor = db.query(DATABASE_TABLE, null, ORDER_TYPE + "=?", order, null, null, DATE_CREATED + " desc");




		// An empty result leaves this list empty rather than null, so callers can iterate it
		// without a null check.
		List<Order> out = new ArrayList<Order>();
		// A fresh cursor sits before the first row, so moveToNext visits every row starting from
		// the first and returns false after the last, which ends the loop.
		while (cursor.moveToNext()) {

			// A new Order is built for each row, so the list holds independent objects; the field
			// copy below mirrors the single-row readers one field at a time.
			Order next = new Order();
			next.setRowId(cursor.getInt(cursor.getColumnIndex(ROW_ID)));
			next.setOrderId(cursor.getString(cursor.getColumnIndex(ORDER_ID)));
			next.setBillingAddress(cursor.getString(cursor.getColumnIndex(BILL_ADDRESS)));
			next.setBillingAddress2(cursor.getString(cursor.getColumnIndex(BILL_ADDRESS2)));
			next.setBillingCity(cursor.getString(cursor.getColumnIndex(BILL_CITY)));
			next.setBillingCompany(cursor.getString(cursor.getColumnIndex(BILL_COMPANY)));
			next.setBillingFirstName(cursor.getString(cursor.getColumnIndex(BILL_FIRST_NAME)));
			next.setBillingLastName(cursor.getString(cursor.getColumnIndex(BILL_LAST_NAME)));
			next.setBillingPhone(cursor.getString(cursor.getColumnIndex(BILL_PHONE)));
			next.setBillingState(cursor.getString(cursor.getColumnIndex(BILL_STATE)));
			next.setBillingZip(cursor.getString(cursor.getColumnIndex(BILL_ZIP)));
			next.setDateCreated(cursor.getString(cursor.getColumnIndex(DATE_CREATED)));
			next.setDatePaid(cursor.getString(cursor.getColumnIndex(DATE_PAID)));
			next.setDateProcessed(cursor.getString(cursor.getColumnIndex(DATE_PROCESSED)));
			next.setDateShipped(cursor.getString(cursor.getColumnIndex(DATE_SHIPPED)));
			next.setEmail(cursor.getString(cursor.getColumnIndex(EMAIL)));
			next.setLocation(cursor.getString(cursor.getColumnIndex(LOCATION)));
			next.setNotes(cursor.getString(cursor.getColumnIndex(NOTES)));
			next.setUeOrderRefNum(cursor.getString(cursor.getColumnIndex(REF_NUM)));
			// The filter already required this text to equal type.toString(), so the parse yields
			// type again as long as toString returns the constant name.
			next.setOrderType(Order.OrderType.valueOf(cursor.getString(cursor.getColumnIndex(ORDER_TYPE))));
			next.setPoNum(cursor.getString(cursor.getColumnIndex(PO_NUM)));
			next.setShippingAddress(cursor.getString(cursor.getColumnIndex(SHIP_ADDRESS)));
			next.setShippingAddress2(cursor.getString(cursor.getColumnIndex(SHIP_ADDRESS2)));
			next.setShippingCity(cursor.getString(cursor.getColumnIndex(SHIP_CITY)));
			next.setShippingCompany(cursor.getString(cursor.getColumnIndex(SHIP_COMPANY)));
			next.setShippingFirstName(cursor.getString(cursor.getColumnIndex(SHIP_FIRST_NAME)));
			next.setShippingLastName(cursor.getString(cursor.getColumnIndex(SHIP_LAST_NAME)));
			next.setShippingState(cursor.getString(cursor.getColumnIndex(SHIP_STATE)));
			next.setShippingZip(cursor.getString(cursor.getColumnIndex(SHIP_ZIP)));
			next.setStatus(cursor.getString(cursor.getColumnIndex(STATUS)));
			next.setTaxDescription(cursor.getString(cursor.getColumnIndex(TAX_DESCRIPTION)));
			next.setTaxRate(cursor.getString(cursor.getColumnIndex(TAX_RATE)));
			next.setTotalAmount(cursor.getString(cursor.getColumnIndex(TOTAL)));
			next.setDiscountValue(cursor.getString(cursor.getColumnIndex(DISCOUNT_VALUE)));
			next.setDiscountType(cursor.getInt(cursor.getColumnIndex(DISCOUNT_TYPE)));
			next.setCustomerRefNum(cursor.getString(cursor.getColumnIndex(CUSTOMER_REF_NUM)));

			// Same numbering as the other readers: customFieldKeyN and customFieldValN fill index
			// N - 1.
			next.setCustomFieldKey(0, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_1)));
			next.setCustomFieldKey(1, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_2)));
			next.setCustomFieldKey(2, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_3)));
			next.setCustomFieldKey(3, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_4)));
			next.setCustomFieldKey(4, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_5)));
			next.setCustomFieldKey(5, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_6)));
			next.setCustomFieldKey(6, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_7)));
			next.setCustomFieldKey(7, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_8)));
			next.setCustomFieldKey(8, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_9)));
			next.setCustomFieldKey(9, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_10)));
			next.setCustomFieldKey(10, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_11)));
			next.setCustomFieldKey(11, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_12)));
			next.setCustomFieldKey(12, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_13)));
			next.setCustomFieldKey(13, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_14)));
			next.setCustomFieldKey(14, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_15)));
			next.setCustomFieldKey(15, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_16)));
			next.setCustomFieldKey(16, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_17)));
			next.setCustomFieldKey(17, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_18)));
			next.setCustomFieldKey(18, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_19)));
			next.setCustomFieldKey(19, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_KEY_20)));

			next.setCustomFieldValue(0, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_1)));
			next.setCustomFieldValue(1, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_2)));
			next.setCustomFieldValue(2, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_3)));
			next.setCustomFieldValue(3, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_4)));
			next.setCustomFieldValue(4, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_5)));
			next.setCustomFieldValue(5, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_6)));
			next.setCustomFieldValue(6, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_7)));
			next.setCustomFieldValue(7, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_8)));
			next.setCustomFieldValue(8, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_9)));
			next.setCustomFieldValue(9, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_10)));
			next.setCustomFieldValue(10, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_11)));
			next.setCustomFieldValue(11, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_12)));
			next.setCustomFieldValue(12, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_13)));
			next.setCustomFieldValue(13, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_14)));
			next.setCustomFieldValue(14, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_15)));
			next.setCustomFieldValue(15, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_16)));
			next.setCustomFieldValue(16, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_17)));
			next.setCustomFieldValue(17, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_18)));
			next.setCustomFieldValue(18, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_19)));
			next.setCustomFieldValue(19, cursor.getString(cursor.getColumnIndex(CUSTOM_FIELD_VAL_20)));

			out.add(next);
		}

		// The Orders hold values already read out with getString and getInt, so they stay usable
		// after the cursor is closed here.
		cursor.close();
		return out;
	}


	/**
	 * Delete an order by order ID.
	 *
	 * @param id Order ID
	 * @return Number of rows deleted, or -1 for error
	 */
	public int delete(String id) {

		// Opening the database and deleting share this try, so a SQLiteException from either step
		// returns -1.
		try {
			SQLiteDatabase db = mHelper.getWritableDatabase();

			String[] whereArgs = new String[1];
			whereArgs[0] = id;

			// Matches on orderId rather than _id, so every row carrying this order id is removed
			// and the total count is returned; 0 means no row had it.
			return db.delete(DATABASE_TABLE, ORDER_ID + "=?", whereArgs);
		} catch (SQLiteException e) {

			// A count of deleted rows is never negative, so -1 cannot be mistaken for a result.
			return -1;
		}
	}
}
