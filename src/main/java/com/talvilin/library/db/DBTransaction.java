/*
 * Stores payment transactions in one SQLite table keyed by the transId text column, and copies
 * each row to and from a Transaction object one field at a time. Each data method gets its
 * database handle from the SQLiteOpenHelper passed to the constructor: writable for inserts,
 * updates and deletes, readable for queries and the row count. The writers put all 63 columns into
 * ContentValues and turn the card type and the three TransactionType fields into text. The readers
 * reverse that mapping and also parse the created text into a Date. The single-row insert, update,
 * query and delete methods catch SQLiteException and report -1 or null, while the two batch
 * writers run all their rows in one database transaction and let exceptions reach the caller.
 */
package com.talvilin.library.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.talvilin.library.enums.Payment;
import com.talvilin.library.enums.TransactionType;
import com.talvilin.library.struct.Transaction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Apart from the helper reference there is no instance state, so several instances built on the
 * same helper read and write the same rows, and nothing here is cached between calls.
 */
public class DBTransaction {

    /**
     * Public table name, spliced into DROP_TABLE and CREATE_TABLE and passed to every insert,
     * update, query and delete below, so renaming it changes the schema each of those touches.
     */
    public static final String DATABASE_TABLE = "UETransaction";

    /**
     * The column text is transId, and CREATE_TABLE declares it the TEXT PRIMARY KEY, so the
     * single-row update, query and delete match at most one row. A second insert with the same
     * value is rejected by the database.
     */
    private static final String REF_NUM = "transId";
    private static final String AMOUNT = "amount";
    private static final String AUTH_CODE = "authCode";
    private static final String AVS_RESULT = "avsResult";
    private static final String AVS_RESULT_CODE = "avsResultCode";
    private static final String AVS_STREET = "avsStreet";
    private static final String AVS_ZIP = "avsZip";
    private static final String BATCH_ID = "batchId";
    private static final String BILL_CITY = "billCity";
    private static final String BILL_COMPANY = "billCompany";
    private static final String BILL_COUNTRY = "billCountry";
    private static final String BILL_FIRST_NAME = "billFirstname";
    private static final String BILL_LAST_NAME = "billLastname";
    private static final String BILL_PHONE = "billPhone";
    private static final String BILL_STATE = "billState";
    private static final String BILL_STREET = "billStreet";
    private static final String BILL_STREET2 = "billStreet2";
    private static final String BILL_ZIP = "billZip";
    private static final String CARD_FLAGS = "cardFlags";
    private static final String CARD_HOLDER = "cardHolder";
    /**
     * This is the only column declared INT in CREATE_TABLE, which gives it integer affinity in
     * SQLite, yet every reader below takes it back with getString, so whatever is stored here
     * comes back as text.
     */
    private static final String CARD_LEVEL_RESULT = "cardLevelResult";
    /**
     * The column text is cardNumSafe. It is filled from getCardNumber on write and handed to
     * setCardNumber on read.
     */
    private static final String CARD_NUM_SAFE = "cardNumSafe";
    /**
     * Holds the value of getCardType().getCode(), and the readers turn it back into a Payment with
     * Payment.getPayment. A card type only survives the round trip when those two agree on the
     * code text.
     */
    private static final String CARD_TYPE = "cardType";
    /**
     * The column text is created. Writers store getDateTime as given, so the yyyy-MM-dd HH:mm:ss
     * shape is only checked when the readers parse it into a Date.
     */
    private static final String DATE_TIME = "created";
    /**
     * The column text is custdbCustNum, and it is paired with getCustName and setCustName in every
     * writer and reader.
     */
    private static final String CUST_NAME = "custdbCustNum";
    private static final String CUST_EMAIL = "custEmail";
    private static final String CUST_REF_NUM = "custNum";
    private static final String CVV_RESULT = "cvvResult";
    private static final String CVV_RESULT_CODE = "cvvResultCode";
    private static final String ERROR_CODE = "errorCode";
    private static final String ERROR_REASON = "errorReason";
    private static final String INVOICE = "invoice";
    private static final String ORDER_ID = "orderId";
    private static final String PO_NUM = "poNum";
    private static final String RESPONSE = "response";
    private static final String SHIP_CITY = "shipCity";
    private static final String SHIP_COMPANY = "shipCompany";
    private static final String SHIP_COUNTRY = "shipCountry";
    private static final String SHIP_FIRST_NAME = "shipFirstname";
    private static final String SHIP_LAST_NAME = "shipLastname";
    private static final String SHIP_PHONE = "shipPhone";
    private static final String SHIP_STATE = "shipState";
    private static final String SHIP_STREET = "shipStreet";
    private static final String SHIP_STREET2 = "shipStreet2";
    private static final String SHIP_ZIP = "shipZip";
    private static final String SOURCE = "source";
    private static final String STATUS = "status";
    private static final String TAX = "tax";
    private static final String TIP = "tip";
    private static final String DESCRIPTION = "description";
    private static final String LOCATION = "location";
    private static final String LOCATION_NAME = "locationName";
    /**
     * queryType filters on this column. It is a separate column from TRANS_TYPE and from the three
     * type columns that follow, and each of those is written and read on its own.
     */
    private static final String TYPE = "type";
    private static final String USER = "user";
    /**
     * This is the only BLOB column. Readers take it with getBlob, and querySignature selects rows
     * where it is not NULL.
     */
    private static final String SIG_IMAGE = "signatureImage";
    private static final String DATA_SOURCE = "dataSource";
    private static final String CARD_EXP = "cardExp";
    private static final String SERVER_IP = "serverIp";
    private static final String CLIENT_IP = "clientIp";
    private static final String TRANS_TYPE = "transType";
    /**
     * TYPE_PAYMENT, TYPE_RESULT and TYPE_STATUS each hold the toString text of a value, and all
     * three are read back through TransactionType.getTransactionType. A value only comes back
     * intact if that parser accepts the text toString produced.
     */
    private static final String TYPE_PAYMENT = "typePayment";
    private static final String TYPE_RESULT = "typeResult";
    private static final String TYPE_STATUS = "typeStatus";

    /**
     * IF EXISTS lets this statement run against a database that has no such table without raising
     * an error. The class itself never executes it or CREATE_TABLE; it only reads and writes rows.
     */
    public static final String DROP_TABLE = "DROP TABLE IF EXISTS " + DATABASE_TABLE;
    /**
     * The format fields are positional: %1$s takes the first argument, DATABASE_TABLE, and %2$s
     * takes the second, REF_NUM, which is why REF_NUM becomes the key. The INT at %22$s lands on
     * the 22nd argument, CARD_LEVEL_RESULT, and the BLOB at %56$s on SIG_IMAGE. Any column added
     * or moved must shift both the placeholders and the argument list, and it must also be added
     * to the four writers and four readers.
     */
    public static final String CREATE_TABLE = String.format("CREATE TABLE %1$s ( %2$s TEXT PRIMARY KEY, %3$s TEXT, %4$s TEXT, %5$s TEXT, %6$s TEXT, %7$s TEXT, %8$s TEXT, %9$s TEXT, %10$s TEXT, %11$s TEXT, %12$s TEXT, %13$s TEXT, %14$s TEXT, %15$s TEXT, %16$s TEXT, %17$s TEXT, %18$s TEXT, %19$s TEXT, %20$s TEXT, %21$s TEXT, %22$s INT, %23$s TEXT, %24$s TEXT, %25$s TEXT, %26$s TEXT, %27$s TEXT, %28$s TEXT, %29$s TEXT, %30$s TEXT, %31$s TEXT, %32$s TEXT, %33$s TEXT, %34$s TEXT, %35$s TEXT, %36$s TEXT, %37$s TEXT, %38$s TEXT, %39$s TEXT, %40$s TEXT, %41$s TEXT, %42$s TEXT, %43$s TEXT, %44$s TEXT, %45$s TEXT, %46$s TEXT, %47$s TEXT, %48$s TEXT, %49$s TEXT, %50$s TEXT, %51$s TEXT, %52$s TEXT, %53$s TEXT, %54$s TEXT, %55$s TEXT, %56$s BLOB, %57$s TEXT, %58$s TEXT, %59$s TEXT, %60$s TEXT, %61$s TEXT, %62$s TEXT, %63$s TEXT, %64$s TEXT);", DATABASE_TABLE, REF_NUM, AMOUNT, AUTH_CODE, AVS_RESULT, AVS_RESULT_CODE, AVS_STREET, AVS_ZIP,
            BATCH_ID, BILL_CITY, BILL_COMPANY, BILL_COUNTRY, BILL_FIRST_NAME, BILL_LAST_NAME, BILL_PHONE, BILL_STATE, BILL_STREET, BILL_STREET2, BILL_ZIP, CARD_FLAGS,
            CARD_HOLDER, CARD_LEVEL_RESULT, CARD_NUM_SAFE, CARD_TYPE, DATE_TIME, CUST_NAME, CUST_EMAIL, CUST_REF_NUM, CVV_RESULT, CVV_RESULT_CODE, ERROR_CODE, ERROR_REASON, INVOICE,
            ORDER_ID, PO_NUM, RESPONSE, SHIP_CITY, SHIP_COMPANY, SHIP_COUNTRY, SHIP_FIRST_NAME, SHIP_LAST_NAME, SHIP_PHONE, SHIP_STATE, SHIP_STREET, SHIP_STREET2, SHIP_ZIP,
            SOURCE, STATUS, TAX, TIP, DESCRIPTION, LOCATION, LOCATION_NAME, TYPE, USER, SIG_IMAGE, DATA_SOURCE, CARD_EXP, SERVER_IP, CLIENT_IP, TRANS_TYPE, TYPE_PAYMENT, TYPE_RESULT, TYPE_STATUS);

    /**
     * The only source of database handles. Each method asks it for a handle on every call instead
     * of keeping one, and nothing in this class closes the database.
     */
    private SQLiteOpenHelper mHelper;

    /**
     * Stores the helper without touching the database, so the table is first opened, and possibly
     * created by the helper, on the first data method call.
     */
    public DBTransaction(SQLiteOpenHelper helper) {
        mHelper = helper;
    }

    /**
     * Writes one row and returns the new row id. It returns -1 when the transaction is null, when
     * its transId is empty, when the database rejects the row, or when opening the database throws
     * SQLiteException.
     */
    public long insert(Transaction transaction) {
        long rowId = -1;
        // getRefNum must not return null, because length is called on it. An empty transId
        // short-circuits to -1 without opening the database.
        if ((transaction != null) && (transaction.getRefNum().length() > 0)) {
            try {
                // Opening the database inside the try means an SQLiteException thrown while
                // opening also ends in the -1 return instead of escaping.
                SQLiteDatabase db = mHelper.getWritableDatabase();
                ContentValues cv = new ContentValues();

                // Columns left out of cv would be stored as NULL, since CREATE_TABLE gives no
                // defaults. That is why all 63 columns are put here, matching the other three
                // writers.
                cv.put(REF_NUM, transaction.getRefNum());
                cv.put(AMOUNT, transaction.getAmount());
                cv.put(AUTH_CODE, transaction.getAuthCode());
                cv.put(AVS_RESULT, transaction.getAvsResult());
                cv.put(AVS_RESULT_CODE, transaction.getAvsResultCode());
                cv.put(AVS_STREET, transaction.getAvsStreet());
                cv.put(AVS_ZIP, transaction.getAvsZip());
                cv.put(BATCH_ID, transaction.getBatchId());
                cv.put(BILL_CITY, transaction.getBillCity());
                cv.put(BILL_COMPANY, transaction.getBillCompany());
                cv.put(BILL_COUNTRY, transaction.getBillCountry());
                cv.put(BILL_FIRST_NAME, transaction.getBillFirstName());
                cv.put(BILL_LAST_NAME, transaction.getBillLastName());
                cv.put(BILL_PHONE, transaction.getBillPhone());
                cv.put(BILL_STATE, transaction.getBillState());
                cv.put(BILL_STREET, transaction.getBillStreet());
                cv.put(BILL_STREET2, transaction.getBillStreet2());
                cv.put(BILL_ZIP, transaction.getBillZip());
                cv.put(CARD_FLAGS, transaction.getCardFlags());
                cv.put(CARD_HOLDER, transaction.getCardHolder());
                cv.put(CARD_LEVEL_RESULT, transaction.getCardLevelResult());
                cv.put(CARD_NUM_SAFE, transaction.getCardNumber());
                // getCardType must be non-null. A NullPointerException here is not an
                // SQLiteException, so it leaves the method instead of turning into -1.
                cv.put(CARD_TYPE, transaction.getCardType().getCode());
                cv.put(DATE_TIME, transaction.getDateTime());
                cv.put(CUST_NAME, transaction.getCustName());
                cv.put(CUST_EMAIL, transaction.getCustEmail());
                cv.put(CUST_REF_NUM, transaction.getCustRefNum());
                cv.put(CVV_RESULT, transaction.getCvvResult());
                cv.put(CVV_RESULT_CODE, transaction.getCvvResultCode());
                cv.put(ERROR_CODE, transaction.getErrorCode());
                cv.put(ERROR_REASON, transaction.getErrorReason());
                cv.put(INVOICE, transaction.getInvoice());
                cv.put(ORDER_ID, transaction.getOrderId());
                cv.put(PO_NUM, transaction.getPoNum());
                cv.put(RESPONSE, transaction.getResponse());
                cv.put(SHIP_CITY, transaction.getShipCity());
                cv.put(SHIP_COMPANY, transaction.getShipCompany());
                cv.put(SHIP_COUNTRY, transaction.getShipCountry());
                cv.put(SHIP_FIRST_NAME, transaction.getShipFirstName());
                cv.put(SHIP_LAST_NAME, transaction.getShipLastName());
                cv.put(SHIP_PHONE, transaction.getShipPhone());
                cv.put(SHIP_STATE, transaction.getShipState());
                cv.put(SHIP_STREET, transaction.getShipStreet());
                cv.put(SHIP_STREET2, transaction.getShipStreet2());
                cv.put(SHIP_ZIP, transaction.getShipZip());
                cv.put(SOURCE, transaction.getSource());
                cv.put(STATUS, transaction.getStatus());
                cv.put(TAX, transaction.getTax());
                cv.put(TIP, transaction.getTip());
                cv.put(DESCRIPTION, transaction.getDescription());
                cv.put(LOCATION, transaction.getLocation());
                cv.put(LOCATION_NAME, transaction.getLocationName());
                cv.put(TYPE, transaction.getType());
                cv.put(USER, transaction.getUser());
                // A null signature is stored as SQL NULL, and that keeps the row out of
                // querySignature's results.
                cv.put(SIG_IMAGE, transaction.getSignatureImage());
                cv.put(DATA_SOURCE, transaction.getDataSource());
                cv.put(CARD_EXP, transaction.getCardExpiration());
                cv.put(SERVER_IP, transaction.getServerIp());
                cv.put(CLIENT_IP, transaction.getClientIp());
                cv.put(TRANS_TYPE, transaction.getTransType());
                // getTypePayment, getTypeResult and getTypeStatus must all be non-null, because
                // toString is called on each one.
                cv.put(TYPE_PAYMENT, transaction.getTypePayment().toString());
                cv.put(TYPE_RESULT, transaction.getTypeResult().toString());
                cv.put(TYPE_STATUS, transaction.getTypeStatus().toString());

                // SQLiteDatabase.insert reports a rejected row, such as a duplicate transId, by
                // returning -1 instead of throwing. So the catch below mainly covers failures in
                // opening the database.
                rowId = db.insert(DATABASE_TABLE, null, cv);
            } catch (SQLiteException e) {
            }
        }
        // Returns either the row id from the database or the -1 it started with.
        return rowId;
    }

    /**
     * Inserts every item of the list inside one database transaction. It returns true whenever it
     * returns normally; any exception propagates and undoes the whole batch.
     */
    public boolean insert(List<Transaction> list) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // The transaction is started before the try, so the finally block only calls
        // endTransaction for a transaction that has really begun.
        db.beginTransaction();

        try {
            // This loop checks no key: a null list or a null item throws, and an empty transId is
            // sent to the database as given.
            for (Transaction transaction : list) {
                ContentValues cv = new ContentValues();

                // Same column-by-column mapping as the single-row insert. The four writers must
                // stay in step, or one path would write columns the others leave NULL.
                cv.put(REF_NUM, transaction.getRefNum());
                cv.put(AMOUNT, transaction.getAmount());
                cv.put(AUTH_CODE, transaction.getAuthCode());
                cv.put(AVS_RESULT, transaction.getAvsResult());
                cv.put(AVS_RESULT_CODE, transaction.getAvsResultCode());
                cv.put(AVS_STREET, transaction.getAvsStreet());
                cv.put(AVS_ZIP, transaction.getAvsZip());
                cv.put(BATCH_ID, transaction.getBatchId());
                cv.put(BILL_CITY, transaction.getBillCity());
                cv.put(BILL_COMPANY, transaction.getBillCompany());
                cv.put(BILL_COUNTRY, transaction.getBillCountry());
                cv.put(BILL_FIRST_NAME, transaction.getBillFirstName());
                cv.put(BILL_LAST_NAME, transaction.getBillLastName());
                cv.put(BILL_PHONE, transaction.getBillPhone());
                cv.put(BILL_STATE, transaction.getBillState());
                cv.put(BILL_STREET, transaction.getBillStreet());
                cv.put(BILL_STREET2, transaction.getBillStreet2());
                cv.put(BILL_ZIP, transaction.getBillZip());
                cv.put(CARD_FLAGS, transaction.getCardFlags());
                cv.put(CARD_HOLDER, transaction.getCardHolder());
                cv.put(CARD_LEVEL_RESULT, transaction.getCardLevelResult());
                cv.put(CARD_NUM_SAFE, transaction.getCardNumber());
                cv.put(CARD_TYPE, transaction.getCardType().getCode());
                cv.put(DATE_TIME, transaction.getDateTime());
                cv.put(CUST_NAME, transaction.getCustName());
                cv.put(CUST_EMAIL, transaction.getCustEmail());
                cv.put(CUST_REF_NUM, transaction.getCustRefNum());
                cv.put(CVV_RESULT, transaction.getCvvResult());
                cv.put(CVV_RESULT_CODE, transaction.getCvvResultCode());
                cv.put(ERROR_CODE, transaction.getErrorCode());
                cv.put(ERROR_REASON, transaction.getErrorReason());
                cv.put(INVOICE, transaction.getInvoice());
                cv.put(ORDER_ID, transaction.getOrderId());
                cv.put(PO_NUM, transaction.getPoNum());
                cv.put(RESPONSE, transaction.getResponse());
                cv.put(SHIP_CITY, transaction.getShipCity());
                cv.put(SHIP_COMPANY, transaction.getShipCompany());
                cv.put(SHIP_COUNTRY, transaction.getShipCountry());
                cv.put(SHIP_FIRST_NAME, transaction.getShipFirstName());
                cv.put(SHIP_LAST_NAME, transaction.getShipLastName());
                cv.put(SHIP_PHONE, transaction.getShipPhone());
                cv.put(SHIP_STATE, transaction.getShipState());
                cv.put(SHIP_STREET, transaction.getShipStreet());
                cv.put(SHIP_STREET2, transaction.getShipStreet2());
                cv.put(SHIP_ZIP, transaction.getShipZip());
                cv.put(SOURCE, transaction.getSource());
                cv.put(STATUS, transaction.getStatus());
                cv.put(TAX, transaction.getTax());
                cv.put(TIP, transaction.getTip());
                cv.put(DESCRIPTION, transaction.getDescription());
                cv.put(LOCATION, transaction.getLocation());
                cv.put(LOCATION_NAME, transaction.getLocationName());
                cv.put(TYPE, transaction.getType());
                cv.put(USER, transaction.getUser());
                cv.put(SIG_IMAGE, transaction.getSignatureImage());
                cv.put(DATA_SOURCE, transaction.getDataSource());
                cv.put(CARD_EXP, transaction.getCardExpiration());
                cv.put(SERVER_IP, transaction.getServerIp());
                cv.put(CLIENT_IP, transaction.getClientIp());
                cv.put(TRANS_TYPE, transaction.getTransType());
                cv.put(TYPE_PAYMENT, transaction.getTypePayment().toString());
                cv.put(TYPE_RESULT, transaction.getTypeResult().toString());
                cv.put(TYPE_STATUS, transaction.getTypeStatus().toString());

                // The row id is discarded. A row the database rejects, such as a duplicate
                // transId, yields -1, and the loop carries on, so the remaining rows still commit.
                db.insert(DATABASE_TABLE, null, cv);
            }
            // Reached only when every item has been processed without an exception. That mark is
            // what lets endTransaction commit.
            db.setTransactionSuccessful();
        } finally {
            // Without the success mark, endTransaction rolls back. For example, if the third of
            // five items has a null card type, getCode throws, and the two rows already inserted
            // are undone.
            db.endTransaction();
        }
        // True even for an empty list or when individual rows were rejected, so it does not report
        // how many rows were stored.
        return true;
    }

    /**
     * Overwrites every column of the row whose transId matches. It returns the number of rows
     * changed: 1 on a match, 0 when no row has that key, and -1 when the guard fails or
     * SQLiteException is thrown. A missing row is not created.
     */
    public int update(Transaction transaction) {
        int numRows = -1;
        if ((transaction != null) && (transaction.getRefNum().length() > 0)) {
            try {
                SQLiteDatabase db = mHelper.getWritableDatabase();
                // The key is bound through the ? placeholder and whereArgs rather than spliced
                // into the SQL text, so any characters in transId are matched literally.
                String where = REF_NUM + "=?";
                String[] whereArgs = new String[]{transaction.getRefNum()};
                ContentValues cv = new ContentValues();

                // The key column is set to the same value the where clause matches, so this method
                // can never change a row's transId.
                cv.put(REF_NUM, transaction.getRefNum());
                cv.put(AMOUNT, transaction.getAmount());
                cv.put(AUTH_CODE, transaction.getAuthCode());
                cv.put(AVS_RESULT, transaction.getAvsResult());
                cv.put(AVS_RESULT_CODE, transaction.getAvsResultCode());
                cv.put(AVS_STREET, transaction.getAvsStreet());
                cv.put(AVS_ZIP, transaction.getAvsZip());
                cv.put(BATCH_ID, transaction.getBatchId());
                cv.put(BILL_CITY, transaction.getBillCity());
                cv.put(BILL_COMPANY, transaction.getBillCompany());
                cv.put(BILL_COUNTRY, transaction.getBillCountry());
                cv.put(BILL_FIRST_NAME, transaction.getBillFirstName());
                cv.put(BILL_LAST_NAME, transaction.getBillLastName());
                cv.put(BILL_PHONE, transaction.getBillPhone());
                cv.put(BILL_STATE, transaction.getBillState());
                cv.put(BILL_STREET, transaction.getBillStreet());
                cv.put(BILL_STREET2, transaction.getBillStreet2());
                cv.put(BILL_ZIP, transaction.getBillZip());
                cv.put(CARD_FLAGS, transaction.getCardFlags());
                cv.put(CARD_HOLDER, transaction.getCardHolder());
                cv.put(CARD_LEVEL_RESULT, transaction.getCardLevelResult());
                cv.put(CARD_NUM_SAFE, transaction.getCardNumber());
                cv.put(CARD_TYPE, transaction.getCardType().getCode());
                cv.put(DATE_TIME, transaction.getDateTime());
                cv.put(CUST_NAME, transaction.getCustName());
                cv.put(CUST_EMAIL, transaction.getCustEmail());
                cv.put(CUST_REF_NUM, transaction.getCustRefNum());
                cv.put(CVV_RESULT, transaction.getCvvResult());
                cv.put(CVV_RESULT_CODE, transaction.getCvvResultCode());
                cv.put(ERROR_CODE, transaction.getErrorCode());
                cv.put(ERROR_REASON, transaction.getErrorReason());
                cv.put(INVOICE, transaction.getInvoice());
                cv.put(ORDER_ID, transaction.getOrderId());
                cv.put(PO_NUM, transaction.getPoNum());
                cv.put(RESPONSE, transaction.getResponse());
                cv.put(SHIP_CITY, transaction.getShipCity());
                cv.put(SHIP_COMPANY, transaction.getShipCompany());
                cv.put(SHIP_COUNTRY, transaction.getShipCountry());
                cv.put(SHIP_FIRST_NAME, transaction.getShipFirstName());
                cv.put(SHIP_LAST_NAME, transaction.getShipLastName());
                cv.put(SHIP_PHONE, transaction.getShipPhone());
                cv.put(SHIP_STATE, transaction.getShipState());
                cv.put(SHIP_STREET, transaction.getShipStreet());
                cv.put(SHIP_STREET2, transaction.getShipStreet2());
                cv.put(SHIP_ZIP, transaction.getShipZip());
                cv.put(SOURCE, transaction.getSource());
                cv.put(STATUS, transaction.getStatus());
                cv.put(TAX, transaction.getTax());
                cv.put(TIP, transaction.getTip());
                cv.put(DESCRIPTION, transaction.getDescription());
                cv.put(LOCATION, transaction.getLocation());
                cv.put(LOCATION_NAME, transaction.getLocationName());
                cv.put(TYPE, transaction.getType());
                // Writes the type value to the debug log under the DBTransaction tag on every
                // single-row update.
                Log.d("DBTransaction", "Type = " + transaction.getType());
                cv.put(USER, transaction.getUser());
                cv.put(SIG_IMAGE, transaction.getSignatureImage());
                cv.put(DATA_SOURCE, transaction.getDataSource());
                cv.put(CARD_EXP, transaction.getCardExpiration());
                cv.put(SERVER_IP, transaction.getServerIp());
                cv.put(CLIENT_IP, transaction.getClientIp());
                cv.put(TRANS_TYPE, transaction.getTransType());
                cv.put(TYPE_PAYMENT, transaction.getTypePayment().toString());
                cv.put(TYPE_RESULT, transaction.getTypeResult().toString());
                cv.put(TYPE_STATUS, transaction.getTypeStatus().toString());

                // With transId as the primary key the result is 0 or 1. Any SQLiteException thrown
                // by update falls to the catch and leaves numRows at -1.
                numRows = db.update(DATABASE_TABLE, cv, where, whereArgs);
            } catch (SQLiteException e) {
            }
        }
        return numRows;
    }

    /**
     * Applies each item as a full-row update inside one database transaction, returning true on
     * normal completion and propagating any exception after rolling back.
     */
    public boolean update(List<Transaction> list) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();

        try {
            for (Transaction transaction : list) {
                // The where clause and bound key are rebuilt for each item, so each update targets
                // only that item's transId.
                String where = REF_NUM + "=?";
                String[] whereArgs = new String[]{transaction.getRefNum()};
                ContentValues cv = new ContentValues();

                cv.put(REF_NUM, transaction.getRefNum());
                cv.put(AMOUNT, transaction.getAmount());
                cv.put(AUTH_CODE, transaction.getAuthCode());
                cv.put(AVS_RESULT, transaction.getAvsResult());
                cv.put(AVS_RESULT_CODE, transaction.getAvsResultCode());
                cv.put(AVS_STREET, transaction.getAvsStreet());
                cv.put(AVS_ZIP, transaction.getAvsZip());
                cv.put(BATCH_ID, transaction.getBatchId());
                cv.put(BILL_CITY, transaction.getBillCity());
                cv.put(BILL_COMPANY, transaction.getBillCompany());
                cv.put(BILL_COUNTRY, transaction.getBillCountry());
                cv.put(BILL_FIRST_NAME, transaction.getBillFirstName());
                cv.put(BILL_LAST_NAME, transaction.getBillLastName());
                cv.put(BILL_PHONE, transaction.getBillPhone());
                cv.put(BILL_STATE, transaction.getBillState());
                cv.put(BILL_STREET, transaction.getBillStreet());
                cv.put(BILL_STREET2, transaction.getBillStreet2());
                cv.put(BILL_ZIP, transaction.getBillZip());
                cv.put(CARD_FLAGS, transaction.getCardFlags());
                cv.put(CARD_HOLDER, transaction.getCardHolder());
                cv.put(CARD_LEVEL_RESULT, transaction.getCardLevelResult());
                cv.put(CARD_NUM_SAFE, transaction.getCardNumber());
                cv.put(CARD_TYPE, transaction.getCardType().getCode());
                cv.put(DATE_TIME, transaction.getDateTime());
                cv.put(CUST_NAME, transaction.getCustName());
                cv.put(CUST_EMAIL, transaction.getCustEmail());
                cv.put(CUST_REF_NUM, transaction.getCustRefNum());
                cv.put(CVV_RESULT, transaction.getCvvResult());
                cv.put(CVV_RESULT_CODE, transaction.getCvvResultCode());
                cv.put(ERROR_CODE, transaction.getErrorCode());
                cv.put(ERROR_REASON, transaction.getErrorReason());
                cv.put(INVOICE, transaction.getInvoice());
                cv.put(ORDER_ID, transaction.getOrderId());
                cv.put(PO_NUM, transaction.getPoNum());
                cv.put(RESPONSE, transaction.getResponse());
                cv.put(SHIP_CITY, transaction.getShipCity());
                cv.put(SHIP_COMPANY, transaction.getShipCompany());
                cv.put(SHIP_COUNTRY, transaction.getShipCountry());
                cv.put(SHIP_FIRST_NAME, transaction.getShipFirstName());
                cv.put(SHIP_LAST_NAME, transaction.getShipLastName());
                cv.put(SHIP_PHONE, transaction.getShipPhone());
                cv.put(SHIP_STATE, transaction.getShipState());
                cv.put(SHIP_STREET, transaction.getShipStreet());
                cv.put(SHIP_STREET2, transaction.getShipStreet2());
                cv.put(SHIP_ZIP, transaction.getShipZip());
                cv.put(SOURCE, transaction.getSource());
                cv.put(STATUS, transaction.getStatus());
                cv.put(TAX, transaction.getTax());
                cv.put(TIP, transaction.getTip());
                cv.put(DESCRIPTION, transaction.getDescription());
                cv.put(LOCATION, transaction.getLocation());
                cv.put(LOCATION_NAME, transaction.getLocationName());
                cv.put(TYPE, transaction.getType());
                cv.put(USER, transaction.getUser());
                cv.put(SIG_IMAGE, transaction.getSignatureImage());
                cv.put(DATA_SOURCE, transaction.getDataSource());
                cv.put(CARD_EXP, transaction.getCardExpiration());
                cv.put(SERVER_IP, transaction.getServerIp());
                cv.put(CLIENT_IP, transaction.getClientIp());
                cv.put(TRANS_TYPE, transaction.getTransType());
                cv.put(TYPE_PAYMENT, transaction.getTypePayment().toString());
                cv.put(TYPE_RESULT, transaction.getTypeResult().toString());
                cv.put(TYPE_STATUS, transaction.getTypeStatus().toString());

                // The affected-row count is discarded. An item whose transId is not in the table
                // changes nothing and is passed over without any signal.
                db.update(DATABASE_TABLE, cv, where, whereArgs);
            }
            // Marks the batch for commit only after the loop finishes. An exception in any item,
            // such as a null getTypeStatus, skips this line.
            db.setTransactionSuccessful();
        } finally {
            // Commits the whole batch when it was marked successful, and otherwise rolls back
            // every update made in this call.
            db.endTransaction();
        }
        // True whether every item matched a row or none did.
        return true;
    }

    /**
     * Looks up one row by transId and returns it as a populated Transaction. It returns null when
     * no row matches or when SQLiteException is thrown while opening or querying.
     */
    public Transaction query(String refNum) {
        Transaction item = null;
        try {
            SQLiteDatabase db = mHelper.getReadableDatabase();
            // Passing null for the column list selects all columns. The key is bound as a
            // selection argument.
            Cursor cursor = db.query(DATABASE_TABLE, null, REF_NUM + "=?", new String[]{refNum}, null, null, null);
            try {
            // On an empty result moveToFirst returns false and item stays null. Only the first row
            // is read, and the primary key allows no second one.
            if (cursor.moveToFirst()) {
                item = new Transaction();
                // Each field looks up its column index by name for this single row. A name missing
                // from the table would give -1, which getString does not accept.
                item.setRefNum(cursor.getString(cursor.getColumnIndex(REF_NUM)));
                item.setAmount(cursor.getString(cursor.getColumnIndex(AMOUNT)));
                item.setAuthCode(cursor.getString(cursor.getColumnIndex(AUTH_CODE)));
                item.setAvsResult(cursor.getString(cursor.getColumnIndex(AVS_RESULT)));
                item.setAvsResultCode(cursor.getString(cursor.getColumnIndex(AVS_RESULT_CODE)));
                item.setAvsStreet(cursor.getString(cursor.getColumnIndex(AVS_STREET)));
                item.setAvsZip(cursor.getString(cursor.getColumnIndex(AVS_ZIP)));
                item.setBatchId(cursor.getString(cursor.getColumnIndex(BATCH_ID)));
                item.setBillCity(cursor.getString(cursor.getColumnIndex(BILL_CITY)));
                item.setBillCompany(cursor.getString(cursor.getColumnIndex(BILL_COMPANY)));
                item.setBillCountry(cursor.getString(cursor.getColumnIndex(BILL_COUNTRY)));
                item.setBillFirstName(cursor.getString(cursor.getColumnIndex(BILL_FIRST_NAME)));
                item.setBillLastName(cursor.getString(cursor.getColumnIndex(BILL_LAST_NAME)));
                item.setBillPhone(cursor.getString(cursor.getColumnIndex(BILL_PHONE)));
                item.setBillState(cursor.getString(cursor.getColumnIndex(BILL_STATE)));
                item.setBillStreet(cursor.getString(cursor.getColumnIndex(BILL_STREET)));
                item.setBillStreet2(cursor.getString(cursor.getColumnIndex(BILL_STREET2)));
                item.setBillZip(cursor.getString(cursor.getColumnIndex(BILL_ZIP)));
                item.setCardFlags(cursor.getString(cursor.getColumnIndex(CARD_FLAGS)));
                item.setCardHolder(cursor.getString(cursor.getColumnIndex(CARD_HOLDER)));
                item.setCardLevelResult(cursor.getString(cursor.getColumnIndex(CARD_LEVEL_RESULT)));
                item.setCardNumber(cursor.getString(cursor.getColumnIndex(CARD_NUM_SAFE)));
                // The stored code is turned back into a Payment here, reversing getCode in the
                // writers.
                item.setCardType(Payment.getPayment(cursor.getString(cursor.getColumnIndex(CARD_TYPE))));
                item.setDateTime(cursor.getString(cursor.getColumnIndex(DATE_TIME)));
                item.setCustName(cursor.getString(cursor.getColumnIndex(CUST_NAME)));
                item.setCustEmail(cursor.getString(cursor.getColumnIndex(CUST_EMAIL)));
                item.setCustRefNum(cursor.getString(cursor.getColumnIndex(CUST_REF_NUM)));
                item.setCvvResult(cursor.getString(cursor.getColumnIndex(CVV_RESULT)));
                item.setCvvResultCode(cursor.getString(cursor.getColumnIndex(CVV_RESULT_CODE)));
                item.setErrorCode(cursor.getString(cursor.getColumnIndex(ERROR_CODE)));
                item.setErrorReason(cursor.getString(cursor.getColumnIndex(ERROR_REASON)));
                item.setInvoice(cursor.getString(cursor.getColumnIndex(INVOICE)));
                item.setOrderId(cursor.getString(cursor.getColumnIndex(ORDER_ID)));
                item.setPoNum(cursor.getString(cursor.getColumnIndex(PO_NUM)));
                item.setResponse(cursor.getString(cursor.getColumnIndex(RESPONSE)));
                item.setShipCity(cursor.getString(cursor.getColumnIndex(SHIP_CITY)));
                item.setShipCompany(cursor.getString(cursor.getColumnIndex(SHIP_COMPANY)));
                item.setShipCountry(cursor.getString(cursor.getColumnIndex(SHIP_COUNTRY)));
                item.setShipFirstName(cursor.getString(cursor.getColumnIndex(SHIP_FIRST_NAME)));
                item.setShipLastName(cursor.getString(cursor.getColumnIndex(SHIP_LAST_NAME)));
                item.setShipPhone(cursor.getString(cursor.getColumnIndex(SHIP_PHONE)));
                item.setShipState(cursor.getString(cursor.getColumnIndex(SHIP_STATE)));
                item.setShipStreet(cursor.getString(cursor.getColumnIndex(SHIP_STREET)));
                item.setShipStreet2(cursor.getString(cursor.getColumnIndex(SHIP_STREET2)));
                item.setShipZip(cursor.getString(cursor.getColumnIndex(SHIP_ZIP)));
                item.setSource(cursor.getString(cursor.getColumnIndex(SOURCE)));
                item.setStatus(cursor.getString(cursor.getColumnIndex(STATUS)));
                item.setTax(cursor.getString(cursor.getColumnIndex(TAX)));
                item.setTip(cursor.getString(cursor.getColumnIndex(TIP)));
                item.setDescription(cursor.getString(cursor.getColumnIndex(DESCRIPTION)));
                item.setLocation(cursor.getString(cursor.getColumnIndex(LOCATION)));
                item.setLocationName(cursor.getString(cursor.getColumnIndex(LOCATION_NAME)));
                item.setType(cursor.getString(cursor.getColumnIndex(TYPE)));
                item.setUser(cursor.getString(cursor.getColumnIndex(USER)));
                // getBlob returns null when the column is NULL, so rows saved without a signature
                // come back with a null image.
                item.setSignatureImage(cursor.getBlob(cursor.getColumnIndex(SIG_IMAGE)));
                item.setDataSource(cursor.getString(cursor.getColumnIndex(DATA_SOURCE)));
                item.setCardExpiration(cursor.getString(cursor.getColumnIndex(CARD_EXP)));
                item.setServerIp(cursor.getString(cursor.getColumnIndex(SERVER_IP)));
                item.setClientIp(cursor.getString(cursor.getColumnIndex(CLIENT_IP)));
                item.setTransType(cursor.getString(cursor.getColumnIndex(TRANS_TYPE)));
                // All three type fields go through the same TransactionType parser, reversing the
                // toString calls used when writing.
                item.setTypePayment(TransactionType.getTransactionType(cursor.getString(cursor.getColumnIndex(TYPE_PAYMENT))));
                item.setTypeResult(TransactionType.getTransactionType(cursor.getString(cursor.getColumnIndex(TYPE_RESULT))));
                item.setTypeStatus(TransactionType.getTransactionType(cursor.getString(cursor.getColumnIndex(TYPE_STATUS))));
                // The created text is parsed with the pattern yyyy-MM-dd HH:mm:ss in the device's
                // default time zone. When the text is null or does not start with that pattern, the current
                // time is used instead, so the Date that gets set is never null. The raw text is
                // kept as well, through setDateTime above.
                Date date;
                // A new formatter is built on each call. SimpleDateFormat is lenient by default,
                // so out-of-range fields roll over; for example, minute 75 is read as 15 minutes
                // past the following hour. parse also ignores any text after the seconds.
                try {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    date = format.parse(item.getDateTime());
                } catch (ParseException | NullPointerException e) {
                    date = new Date();
                }
                // Date is set after the raw text, and it is derived from that text.
                item.setDate(date);
            }
            } finally {
                // Runs whether or not an exception was thrown above.
                cursor.close();
            }
        } catch (SQLiteException e) {
        }
        // Returns null when no row matched or a database error occurred, and otherwise the filled
        // Transaction.
        return item;
    }

    /**
     * Returns every row whose type column equals code, in an empty list when none match. Nothing
     * is caught here, so database and parsing exceptions reach the caller after the cursor is
     * closed.
     */
    public List<Transaction> queryType(String code) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        // The code is bound as a selection argument. All columns are returned and no order is
        // requested.
        Cursor cursor = db.query(DATABASE_TABLE, null, TYPE + "=?", new String[]{code}, null, null, null);
        try {
        // The list is pre-sized to the row count, so it does not grow while the rows are added.
        List<Transaction> list = new ArrayList<>(cursor.getCount());

        // Column indexes are resolved once before the loop and reused for every row, instead of
        // being looked up per field as in query.
        int refNum = cursor.getColumnIndex(REF_NUM);
        int amount = cursor.getColumnIndex(AMOUNT);
        int authCode = cursor.getColumnIndex(AUTH_CODE);
        int avsResult = cursor.getColumnIndex(AVS_RESULT);
        int avsResultCode = cursor.getColumnIndex(AVS_RESULT_CODE);
        int avsStreet = cursor.getColumnIndex(AVS_STREET);
        int avsZip = cursor.getColumnIndex(AVS_ZIP);
        int batchId = cursor.getColumnIndex(BATCH_ID);
        int billCity = cursor.getColumnIndex(BILL_CITY);
        int billCompany = cursor.getColumnIndex(BILL_COMPANY);
        int billCountry = cursor.getColumnIndex(BILL_COUNTRY);
        int billFirstName = cursor.getColumnIndex(BILL_FIRST_NAME);
        int billLastName = cursor.getColumnIndex(BILL_LAST_NAME);
        int billPhone = cursor.getColumnIndex(BILL_PHONE);
        int billState = cursor.getColumnIndex(BILL_STATE);
        int billStreet = cursor.getColumnIndex(BILL_STREET);
        int billStreet2 = cursor.getColumnIndex(BILL_STREET2);
        int billZip = cursor.getColumnIndex(BILL_ZIP);
        int cardFlags = cursor.getColumnIndex(CARD_FLAGS);
        int cardHolder = cursor.getColumnIndex(CARD_HOLDER);
        int cardLevelResult = cursor.getColumnIndex(CARD_LEVEL_RESULT);
        int cardNumSafe = cursor.getColumnIndex(CARD_NUM_SAFE);
        int cardType = cursor.getColumnIndex(CARD_TYPE);
        int dateTime = cursor.getColumnIndex(DATE_TIME);
        int custName = cursor.getColumnIndex(CUST_NAME);
        int custEmail = cursor.getColumnIndex(CUST_EMAIL);
        int custRefNum = cursor.getColumnIndex(CUST_REF_NUM);
        int cvvResult = cursor.getColumnIndex(CVV_RESULT);
        int cvvResultCode = cursor.getColumnIndex(CVV_RESULT_CODE);
        int errorCode = cursor.getColumnIndex(ERROR_CODE);
        int errorReason = cursor.getColumnIndex(ERROR_REASON);
        int invoice = cursor.getColumnIndex(INVOICE);
        int orderId = cursor.getColumnIndex(ORDER_ID);
        int poNum = cursor.getColumnIndex(PO_NUM);
        int response = cursor.getColumnIndex(RESPONSE);
        int shipCity = cursor.getColumnIndex(SHIP_CITY);
        int shipCompany = cursor.getColumnIndex(SHIP_COMPANY);
        int shipCountry = cursor.getColumnIndex(SHIP_COUNTRY);
        int shipFirstName = cursor.getColumnIndex(SHIP_FIRST_NAME);
        int shipLastName = cursor.getColumnIndex(SHIP_LAST_NAME);
        int shipPhone = cursor.getColumnIndex(SHIP_PHONE);
        int shipState = cursor.getColumnIndex(SHIP_STATE);
        int shipStreet = cursor.getColumnIndex(SHIP_STREET);
        int shipStreet2 = cursor.getColumnIndex(SHIP_STREET2);
        int shipZip = cursor.getColumnIndex(SHIP_ZIP);
        int source = cursor.getColumnIndex(SOURCE);
        int status = cursor.getColumnIndex(STATUS);
        int tax = cursor.getColumnIndex(TAX);
        int tip = cursor.getColumnIndex(TIP);
        int description = cursor.getColumnIndex(DESCRIPTION);
        int location = cursor.getColumnIndex(LOCATION);
        int locationName = cursor.getColumnIndex(LOCATION_NAME);
        int type = cursor.getColumnIndex(TYPE);
        int user = cursor.getColumnIndex(USER);
        int signatureImage = cursor.getColumnIndex(SIG_IMAGE);
        int dataSource = cursor.getColumnIndex(DATA_SOURCE);
        int cardExpiration = cursor.getColumnIndex(CARD_EXP);
        int serverIp = cursor.getColumnIndex(SERVER_IP);
        int clientIp = cursor.getColumnIndex(CLIENT_IP);
        int transType = cursor.getColumnIndex(TRANS_TYPE);
        int typePayment = cursor.getColumnIndex(TYPE_PAYMENT);
        int typeResult = cursor.getColumnIndex(TYPE_RESULT);
        int typeStatus = cursor.getColumnIndex(TYPE_STATUS);

        // The cursor starts before the first row, so moveToNext visits each row once and returns
        // false at once on an empty result.
        while (cursor.moveToNext()) {
            Transaction item = new Transaction();
            item.setRefNum(cursor.getString(refNum));
            item.setAmount(cursor.getString(amount));
            item.setAuthCode(cursor.getString(authCode));
            item.setAvsResult(cursor.getString(avsResult));
            item.setAvsResultCode(cursor.getString(avsResultCode));
            item.setAvsStreet(cursor.getString(avsStreet));
            item.setAvsZip(cursor.getString(avsZip));
            item.setBatchId(cursor.getString(batchId));
            item.setBillCity(cursor.getString(billCity));
            item.setBillCompany(cursor.getString(billCompany));
            item.setBillCountry(cursor.getString(billCountry));
            item.setBillFirstName(cursor.getString(billFirstName));
            item.setBillLastName(cursor.getString(billLastName));
            item.setBillPhone(cursor.getString(billPhone));
            item.setBillState(cursor.getString(billState));
            item.setBillStreet(cursor.getString(billStreet));
            item.setBillStreet2(cursor.getString(billStreet2));
            item.setBillZip(cursor.getString(billZip));
            item.setCardFlags(cursor.getString(cardFlags));
            item.setCardHolder(cursor.getString(cardHolder));
            item.setCardLevelResult(cursor.getString(cardLevelResult));
            item.setCardNumber(cursor.getString(cardNumSafe));
            // The stored code is turned back into a Payment for each row.
            item.setCardType(Payment.getPayment(cursor.getString(cardType)));
            item.setDateTime(cursor.getString(dateTime));
            item.setCustName(cursor.getString(custName));
            item.setCustEmail(cursor.getString(custEmail));
            item.setCustRefNum(cursor.getString(custRefNum));
            item.setCvvResult(cursor.getString(cvvResult));
            item.setCvvResultCode(cursor.getString(cvvResultCode));
            item.setErrorCode(cursor.getString(errorCode));
            item.setErrorReason(cursor.getString(errorReason));
            item.setInvoice(cursor.getString(invoice));
            item.setOrderId(cursor.getString(orderId));
            item.setPoNum(cursor.getString(poNum));
            item.setResponse(cursor.getString(response));
            item.setShipCity(cursor.getString(shipCity));
            item.setShipCompany(cursor.getString(shipCompany));
            item.setShipCountry(cursor.getString(shipCountry));
            item.setShipFirstName(cursor.getString(shipFirstName));
            item.setShipLastName(cursor.getString(shipLastName));
            item.setShipPhone(cursor.getString(shipPhone));
            item.setShipState(cursor.getString(shipState));
            item.setShipStreet(cursor.getString(shipStreet));
            item.setShipStreet2(cursor.getString(shipStreet2));
            item.setShipZip(cursor.getString(shipZip));
            item.setSource(cursor.getString(source));
            item.setStatus(cursor.getString(status));
            item.setTax(cursor.getString(tax));
            item.setTip(cursor.getString(tip));
            item.setDescription(cursor.getString(description));
            item.setLocation(cursor.getString(location));
            item.setLocationName(cursor.getString(locationName));
            item.setType(cursor.getString(type));
            item.setUser(cursor.getString(user));
            // A NULL signature column yields a null image on the item.
            item.setSignatureImage(cursor.getBlob(signatureImage));
            item.setDataSource(cursor.getString(dataSource));
            item.setCardExpiration(cursor.getString(cardExpiration));
            item.setServerIp(cursor.getString(serverIp));
            item.setClientIp(cursor.getString(clientIp));
            item.setTransType(cursor.getString(transType));
            item.setTypePayment(TransactionType.getTransactionType(cursor.getString(typePayment)));
            item.setTypeResult(TransactionType.getTransactionType(cursor.getString(typeResult)));
            item.setTypeStatus(TransactionType.getTransactionType(cursor.getString(typeStatus)));

            Date date;
            // Only ParseException falls back to the current time here, so each row read by this
            // method needs non-null created text; a null value lets the exception from parse leave
            // the method.
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                date = format.parse(item.getDateTime());
            } catch (ParseException e) {
                date = new Date();
            }
            item.setDate(date);

            // Items are plain objects filled from the cursor, so they stay usable after the cursor
            // is closed.
            list.add(item);
        }
        // The finally block closes the cursor after this return value is computed and before the
        // caller receives the list.
        return list;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns every row whose signature column is not NULL, whatever its type. A zero-length blob
     * is not NULL, so such a row is included. Exceptions are not caught.
     */
    public List<Transaction> querySignature() {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        // The condition is a fixed SQL fragment with no placeholders, so the selection argument
        // array is null.
        Cursor cursor = db.query(DATABASE_TABLE, null, SIG_IMAGE + " IS NOT NULL", null, null, null, null);
        try {
        // The list is sized from the cursor's row count, which is 0 when no row has a signature.
        List<Transaction> list = new ArrayList<>(cursor.getCount());

        // Indexes are resolved once here and reused inside the loop for every row.
        int refNum = cursor.getColumnIndex(REF_NUM);
        int amount = cursor.getColumnIndex(AMOUNT);
        int authCode = cursor.getColumnIndex(AUTH_CODE);
        int avsResult = cursor.getColumnIndex(AVS_RESULT);
        int avsResultCode = cursor.getColumnIndex(AVS_RESULT_CODE);
        int avsStreet = cursor.getColumnIndex(AVS_STREET);
        int avsZip = cursor.getColumnIndex(AVS_ZIP);
        int batchId = cursor.getColumnIndex(BATCH_ID);
        int billCity = cursor.getColumnIndex(BILL_CITY);
        int billCompany = cursor.getColumnIndex(BILL_COMPANY);
        int billCountry = cursor.getColumnIndex(BILL_COUNTRY);
        int billFirstName = cursor.getColumnIndex(BILL_FIRST_NAME);
        int billLastName = cursor.getColumnIndex(BILL_LAST_NAME);
        int billPhone = cursor.getColumnIndex(BILL_PHONE);
        int billState = cursor.getColumnIndex(BILL_STATE);
        int billStreet = cursor.getColumnIndex(BILL_STREET);
        int billStreet2 = cursor.getColumnIndex(BILL_STREET2);
        int billZip = cursor.getColumnIndex(BILL_ZIP);
        int cardFlags = cursor.getColumnIndex(CARD_FLAGS);
        int cardHolder = cursor.getColumnIndex(CARD_HOLDER);
        int cardLevelResult = cursor.getColumnIndex(CARD_LEVEL_RESULT);
        int cardNumSafe = cursor.getColumnIndex(CARD_NUM_SAFE);
        int cardType = cursor.getColumnIndex(CARD_TYPE);
        int dateTime = cursor.getColumnIndex(DATE_TIME);
        int custName = cursor.getColumnIndex(CUST_NAME);
        int custEmail = cursor.getColumnIndex(CUST_EMAIL);
        int custRefNum = cursor.getColumnIndex(CUST_REF_NUM);
        int cvvResult = cursor.getColumnIndex(CVV_RESULT);
        int cvvResultCode = cursor.getColumnIndex(CVV_RESULT_CODE);
        int errorCode = cursor.getColumnIndex(ERROR_CODE);
        int errorReason = cursor.getColumnIndex(ERROR_REASON);
        int invoice = cursor.getColumnIndex(INVOICE);
        int orderId = cursor.getColumnIndex(ORDER_ID);
        int poNum = cursor.getColumnIndex(PO_NUM);
        int response = cursor.getColumnIndex(RESPONSE);
        int shipCity = cursor.getColumnIndex(SHIP_CITY);
        int shipCompany = cursor.getColumnIndex(SHIP_COMPANY);
        int shipCountry = cursor.getColumnIndex(SHIP_COUNTRY);
        int shipFirstName = cursor.getColumnIndex(SHIP_FIRST_NAME);
        int shipLastName = cursor.getColumnIndex(SHIP_LAST_NAME);
        int shipPhone = cursor.getColumnIndex(SHIP_PHONE);
        int shipState = cursor.getColumnIndex(SHIP_STATE);
        int shipStreet = cursor.getColumnIndex(SHIP_STREET);
        int shipStreet2 = cursor.getColumnIndex(SHIP_STREET2);
        int shipZip = cursor.getColumnIndex(SHIP_ZIP);
        int source = cursor.getColumnIndex(SOURCE);
        int status = cursor.getColumnIndex(STATUS);
        int tax = cursor.getColumnIndex(TAX);
        int tip = cursor.getColumnIndex(TIP);
        int description = cursor.getColumnIndex(DESCRIPTION);
        int location = cursor.getColumnIndex(LOCATION);
        int locationName = cursor.getColumnIndex(LOCATION_NAME);
        int type = cursor.getColumnIndex(TYPE);
        int user = cursor.getColumnIndex(USER);
        int signatureImage = cursor.getColumnIndex(SIG_IMAGE);
        int dataSource = cursor.getColumnIndex(DATA_SOURCE);
        int cardExpiration = cursor.getColumnIndex(CARD_EXP);
        int serverIp = cursor.getColumnIndex(SERVER_IP);
        int clientIp = cursor.getColumnIndex(CLIENT_IP);
        int transType = cursor.getColumnIndex(TRANS_TYPE);
        int typePayment = cursor.getColumnIndex(TYPE_PAYMENT);
        int typeResult = cursor.getColumnIndex(TYPE_RESULT);
        int typeStatus = cursor.getColumnIndex(TYPE_STATUS);

        while (cursor.moveToNext()) {
            Transaction item = new Transaction();
            item.setRefNum(cursor.getString(refNum));
            item.setAmount(cursor.getString(amount));
            item.setAuthCode(cursor.getString(authCode));
            item.setAvsResult(cursor.getString(avsResult));
            item.setAvsResultCode(cursor.getString(avsResultCode));
            item.setAvsStreet(cursor.getString(avsStreet));
            item.setAvsZip(cursor.getString(avsZip));
            item.setBatchId(cursor.getString(batchId));
            item.setBillCity(cursor.getString(billCity));
            item.setBillCompany(cursor.getString(billCompany));
            item.setBillCountry(cursor.getString(billCountry));
            item.setBillFirstName(cursor.getString(billFirstName));
            item.setBillLastName(cursor.getString(billLastName));
            item.setBillPhone(cursor.getString(billPhone));
            item.setBillState(cursor.getString(billState));
            item.setBillStreet(cursor.getString(billStreet));
            item.setBillStreet2(cursor.getString(billStreet2));
            item.setBillZip(cursor.getString(billZip));
            item.setCardFlags(cursor.getString(cardFlags));
            item.setCardHolder(cursor.getString(cardHolder));
            item.setCardLevelResult(cursor.getString(cardLevelResult));
            item.setCardNumber(cursor.getString(cardNumSafe));
            // The card type is rebuilt from its stored code with Payment.getPayment.
            item.setCardType(Payment.getPayment(cursor.getString(cardType)));
            item.setDateTime(cursor.getString(dateTime));
            item.setCustName(cursor.getString(custName));
            item.setCustEmail(cursor.getString(custEmail));
            item.setCustRefNum(cursor.getString(custRefNum));
            item.setCvvResult(cursor.getString(cvvResult));
            item.setCvvResultCode(cursor.getString(cvvResultCode));
            item.setErrorCode(cursor.getString(errorCode));
            item.setErrorReason(cursor.getString(errorReason));
            item.setInvoice(cursor.getString(invoice));
            item.setOrderId(cursor.getString(orderId));
            item.setPoNum(cursor.getString(poNum));
            item.setResponse(cursor.getString(response));
            item.setShipCity(cursor.getString(shipCity));
            item.setShipCompany(cursor.getString(shipCompany));
            item.setShipCountry(cursor.getString(shipCountry));
            item.setShipFirstName(cursor.getString(shipFirstName));
            item.setShipLastName(cursor.getString(shipLastName));
            item.setShipPhone(cursor.getString(shipPhone));
            item.setShipState(cursor.getString(shipState));
            item.setShipStreet(cursor.getString(shipStreet));
            item.setShipStreet2(cursor.getString(shipStreet2));
            item.setShipZip(cursor.getString(shipZip));
            item.setSource(cursor.getString(source));
            item.setStatus(cursor.getString(status));
            item.setTax(cursor.getString(tax));
            item.setTip(cursor.getString(tip));
            item.setDescription(cursor.getString(description));
            item.setLocation(cursor.getString(location));
            item.setLocationName(cursor.getString(locationName));
            item.setType(cursor.getString(type));
            item.setUser(cursor.getString(user));
            // Every row reached here has a non-null signature column, given the query condition.
            item.setSignatureImage(cursor.getBlob(signatureImage));
            item.setDataSource(cursor.getString(dataSource));
            item.setCardExpiration(cursor.getString(cardExpiration));
            item.setServerIp(cursor.getString(serverIp));
            item.setClientIp(cursor.getString(clientIp));
            item.setTransType(cursor.getString(transType));
            item.setTypePayment(TransactionType.getTransactionType(cursor.getString(typePayment)));
            item.setTypeResult(TransactionType.getTransactionType(cursor.getString(typeResult)));
            item.setTypeStatus(TransactionType.getTransactionType(cursor.getString(typeStatus)));

            Date date;
            // Same parsing as in queryType: a malformed created value falls back to the current
            // time, while a null one throws out of the method.
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                date = format.parse(item.getDateTime());
            } catch (ParseException e) {
                date = new Date();
            }
            item.setDate(date);

            list.add(item);
        }
        // The cursor is closed by the finally block once this list has been built.
        return list;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns every row in the table with all columns, signature blobs included. No order is
     * requested, so the list follows whatever order SQLite produces. Exceptions are not caught.
     */
    public List<Transaction> queryAll() {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        // With no selection, grouping or ordering, the query covers the whole table.
        Cursor cursor = db.query(DATABASE_TABLE, null, null, null, null, null, null);
        try {
        // Pre-sized from getCount, the list holds one entry per row.
        List<Transaction> list = new ArrayList<>(cursor.getCount());

        // These indexes are fetched once and reused for every row in the loop below.
        int refNum = cursor.getColumnIndex(REF_NUM);
        int amount = cursor.getColumnIndex(AMOUNT);
        int authCode = cursor.getColumnIndex(AUTH_CODE);
        int avsResult = cursor.getColumnIndex(AVS_RESULT);
        int avsResultCode = cursor.getColumnIndex(AVS_RESULT_CODE);
        int avsStreet = cursor.getColumnIndex(AVS_STREET);
        int avsZip = cursor.getColumnIndex(AVS_ZIP);
        int batchId = cursor.getColumnIndex(BATCH_ID);
        int billCity = cursor.getColumnIndex(BILL_CITY);
        int billCompany = cursor.getColumnIndex(BILL_COMPANY);
        int billCountry = cursor.getColumnIndex(BILL_COUNTRY);
        int billFirstName = cursor.getColumnIndex(BILL_FIRST_NAME);
        int billLastName = cursor.getColumnIndex(BILL_LAST_NAME);
        int billPhone = cursor.getColumnIndex(BILL_PHONE);
        int billState = cursor.getColumnIndex(BILL_STATE);
        int billStreet = cursor.getColumnIndex(BILL_STREET);
        int billStreet2 = cursor.getColumnIndex(BILL_STREET2);
        int billZip = cursor.getColumnIndex(BILL_ZIP);
        int cardFlags = cursor.getColumnIndex(CARD_FLAGS);
        int cardHolder = cursor.getColumnIndex(CARD_HOLDER);
        int cardLevelResult = cursor.getColumnIndex(CARD_LEVEL_RESULT);
        int cardNumSafe = cursor.getColumnIndex(CARD_NUM_SAFE);
        int cardType = cursor.getColumnIndex(CARD_TYPE);
        int dateTime = cursor.getColumnIndex(DATE_TIME);
        int custName = cursor.getColumnIndex(CUST_NAME);
        int custEmail = cursor.getColumnIndex(CUST_EMAIL);
        int custRefNum = cursor.getColumnIndex(CUST_REF_NUM);
        int cvvResult = cursor.getColumnIndex(CVV_RESULT);
        int cvvResultCode = cursor.getColumnIndex(CVV_RESULT_CODE);
        int errorCode = cursor.getColumnIndex(ERROR_CODE);
        int errorReason = cursor.getColumnIndex(ERROR_REASON);
        int invoice = cursor.getColumnIndex(INVOICE);
        int orderId = cursor.getColumnIndex(ORDER_ID);
        int poNum = cursor.getColumnIndex(PO_NUM);
        int response = cursor.getColumnIndex(RESPONSE);
        int shipCity = cursor.getColumnIndex(SHIP_CITY);
        int shipCompany = cursor.getColumnIndex(SHIP_COMPANY);
        int shipCountry = cursor.getColumnIndex(SHIP_COUNTRY);
        int shipFirstName = cursor.getColumnIndex(SHIP_FIRST_NAME);
        int shipLastName = cursor.getColumnIndex(SHIP_LAST_NAME);
        int shipPhone = cursor.getColumnIndex(SHIP_PHONE);
        int shipState = cursor.getColumnIndex(SHIP_STATE);
        int shipStreet = cursor.getColumnIndex(SHIP_STREET);
        int shipStreet2 = cursor.getColumnIndex(SHIP_STREET2);
        int shipZip = cursor.getColumnIndex(SHIP_ZIP);
        int source = cursor.getColumnIndex(SOURCE);
        int status = cursor.getColumnIndex(STATUS);
        int tax = cursor.getColumnIndex(TAX);
        int tip = cursor.getColumnIndex(TIP);
        int description = cursor.getColumnIndex(DESCRIPTION);
        int location = cursor.getColumnIndex(LOCATION);
        int locationName = cursor.getColumnIndex(LOCATION_NAME);
        int type = cursor.getColumnIndex(TYPE);
        int user = cursor.getColumnIndex(USER);
        int signatureImage = cursor.getColumnIndex(SIG_IMAGE);
        int dataSource = cursor.getColumnIndex(DATA_SOURCE);
        int cardExpiration = cursor.getColumnIndex(CARD_EXP);
        int serverIp = cursor.getColumnIndex(SERVER_IP);
        int clientIp = cursor.getColumnIndex(CLIENT_IP);
        int transType = cursor.getColumnIndex(TRANS_TYPE);
        int typePayment = cursor.getColumnIndex(TYPE_PAYMENT);
        int typeResult = cursor.getColumnIndex(TYPE_RESULT);
        int typeStatus = cursor.getColumnIndex(TYPE_STATUS);

        // Visits each row once, starting from before the first row. An empty table skips the loop
        // and returns an empty list.
        while (cursor.moveToNext()) {
            Transaction item = new Transaction();
            item.setRefNum(cursor.getString(refNum));
            item.setAmount(cursor.getString(amount));
            item.setAuthCode(cursor.getString(authCode));
            item.setAvsResult(cursor.getString(avsResult));
            item.setAvsResultCode(cursor.getString(avsResultCode));
            item.setAvsStreet(cursor.getString(avsStreet));
            item.setAvsZip(cursor.getString(avsZip));
            item.setBatchId(cursor.getString(batchId));
            item.setBillCity(cursor.getString(billCity));
            item.setBillCompany(cursor.getString(billCompany));
            item.setBillCountry(cursor.getString(billCountry));
            item.setBillFirstName(cursor.getString(billFirstName));
            item.setBillLastName(cursor.getString(billLastName));
            item.setBillPhone(cursor.getString(billPhone));
            item.setBillState(cursor.getString(billState));
            item.setBillStreet(cursor.getString(billStreet));
            item.setBillStreet2(cursor.getString(billStreet2));
            item.setBillZip(cursor.getString(billZip));
            item.setCardFlags(cursor.getString(cardFlags));
            item.setCardHolder(cursor.getString(cardHolder));
            item.setCardLevelResult(cursor.getString(cardLevelResult));
            item.setCardNumber(cursor.getString(cardNumSafe));
            item.setCardType(Payment.getPayment(cursor.getString(cardType)));
            item.setDateTime(cursor.getString(dateTime));
            item.setCustName(cursor.getString(custName));
            item.setCustEmail(cursor.getString(custEmail));
            item.setCustRefNum(cursor.getString(custRefNum));
            item.setCvvResult(cursor.getString(cvvResult));
            item.setCvvResultCode(cursor.getString(cvvResultCode));
            item.setErrorCode(cursor.getString(errorCode));
            item.setErrorReason(cursor.getString(errorReason));
            item.setInvoice(cursor.getString(invoice));
            item.setOrderId(cursor.getString(orderId));
            item.setPoNum(cursor.getString(poNum));
            item.setResponse(cursor.getString(response));
            item.setShipCity(cursor.getString(shipCity));
            item.setShipCompany(cursor.getString(shipCompany));
            item.setShipCountry(cursor.getString(shipCountry));
            item.setShipFirstName(cursor.getString(shipFirstName));
            item.setShipLastName(cursor.getString(shipLastName));
            item.setShipPhone(cursor.getString(shipPhone));
            item.setShipState(cursor.getString(shipState));
            item.setShipStreet(cursor.getString(shipStreet));
            item.setShipStreet2(cursor.getString(shipStreet2));
            item.setShipZip(cursor.getString(shipZip));
            item.setSource(cursor.getString(source));
            item.setStatus(cursor.getString(status));
            item.setTax(cursor.getString(tax));
            item.setTip(cursor.getString(tip));
            item.setDescription(cursor.getString(description));
            item.setLocation(cursor.getString(location));
            item.setLocationName(cursor.getString(locationName));
            item.setType(cursor.getString(type));
            item.setUser(cursor.getString(user));
            item.setSignatureImage(cursor.getBlob(signatureImage));
            item.setDataSource(cursor.getString(dataSource));
            item.setCardExpiration(cursor.getString(cardExpiration));
            item.setServerIp(cursor.getString(serverIp));
            item.setClientIp(cursor.getString(clientIp));
            item.setTransType(cursor.getString(transType));
            item.setTypePayment(TransactionType.getTransactionType(cursor.getString(typePayment)));
            item.setTypeResult(TransactionType.getTransactionType(cursor.getString(typeResult)));
            item.setTypeStatus(TransactionType.getTransactionType(cursor.getString(typeStatus)));

            // Dates are parsed as in the other list readers: a ParseException gives the current
            // time, and null created text throws.
            Date date;
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                date = format.parse(item.getDateTime());
            } catch (ParseException e) {
                date = new Date();
            }
            item.setDate(date);

            list.add(item);
        }
        // The finally block closes the cursor after the list is returned.
        return list;
        } finally {
            cursor.close();
        }
    }

    /**
     * Removes the row whose transId equals refNum. It returns the rows removed, which is 0 or 1
     * given the primary key, or -1 when SQLiteException is thrown.
     */
    public int delete(String refNum) {
        int count = -1;
        try {
            SQLiteDatabase db = mHelper.getWritableDatabase();
            // The key is bound through the placeholder, so refNum is compared as a literal value.
            String where = REF_NUM + "=?";
            String[] whereArgs = new String[]{refNum};
            count = db.delete(DATABASE_TABLE, where, whereArgs);
        } catch (SQLiteException e) {
        }
        return count;
    }

    /**
     * Removes every row of the table but keeps the table itself. It returns the count reported by
     * delete, or -1 on SQLiteException.
     */
    public int deleteAll() {
        int count = -1;
        try {
            SQLiteDatabase db = mHelper.getWritableDatabase();
            // A null where clause applies the delete to all rows.
            count = db.delete(DATABASE_TABLE, null, null);
        } catch (SQLiteException e) {
        }
        return count;
    }

    /**
     * Counts the table's rows by running a full query over all columns and reading the cursor's
     * size. It returns 0 for an empty table and lets exceptions reach the caller.
     */
    public int getNumber() {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        Cursor cursor = db.query(DATABASE_TABLE, null, null, null, null, null, null);
        // getCount makes the cursor step through the whole result to count it, so the cost grows
        // with the table, blobs included.
        int count = cursor.getCount();
        // The cursor is closed before the count is returned, so no handle stays open after the
        // call.
        cursor.close();
        return count;
    }
}
