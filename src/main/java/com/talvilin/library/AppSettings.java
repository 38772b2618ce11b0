/*
 * AppSettings is the app's Application object, started before any screen, and it shares state
 * through static fields and one instance. It holds the string and int keys used for intent extras,
 * commands and stored settings. It opens two databases lazily: a DBCenter, and a DBWrapper for the
 * merchant database whose name is stored in the DBCenter under MERCHANTDB. So getDBWrapper can
 * depend on getDBCenter, and both rely on the context set in onCreate or setContext. It also
 * resolves the gateway URL from the sandbox setting, a cached value and the gateway.url system
 * property. It records the time of the last screen pause, and a static Bluetooth receiver tracks
 * connection state.
 */
package com.talvilin.library;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.talvilin.library.db.DBCenter;
import com.talvilin.library.db.DBWrapper;
import com.talvilin.library.device.SwipeMode;

/**
 * Application Settings Used to share common items across the application.
 */
public class AppSettings extends Application {

    /**
     * Constants used for various features.
     */
    public static final String KEY_AMOUNT = "amount",
            KEY_TIP = "tip",
            KEY_TAX = "tax";

    public static final String KEY_MODE = "mode";

    public static final int VOID_TRANSACITON = 666;

    public static final int MSG_NULL_PRINTER = 1;

    private static final String TAG = "AppSettings";

    /**
     * Gateway and device constants.
     */
    public static final String URL_SANDBOX = "https://sandbox.gateway.example",
            URL_LIVE1 = "https://www-01.gateway.example",
            URL_LIVE2 = "https://www-02.gateway.example",
            URL_LIVE3 = "https://www-03.gateway.example",
            SWIPER = "PaysaberJack",
            PRINTER = "SNBC",
            ACCURACY = "accuracy",
            LATITUDE = "latitude",
            LONGITUDE = "longitude",
            CONTACTLESS = "contactless",
            EMV = "emv";

    /**
     * Most of these strings are keys for intent extras or for settings rows read and written
     * through getSetting and updateSetting. Some values repeat: SETTING_SALETYPE and KEY_SALE_TYPE
     * are both saleType, and KEY_EBIZ equals REQUEST_CODE. SETTING_ISSANDBOX is stored under the
     * key gatewayURL, and the gateway methods read it back as a boolean.
     */
    public static final String KEY_SORT = "sort",
            KEY_SEARCH = "search",
            KEY_LIMIT = "limit",
            KEY_START = "start",
            KEY_TYPE = "type",
            KEY_TRANSACTION = "transaction",
            KEY_COMMAND = "command",
            KEY_AMOUNT_DUE = "amountDue",
            KEY_AMOUNT_PAID = "amountPaid",
            KEY_AMOUNT_CHANGE = "amountChange",
            KEY_ORDER_PAYMENT = "orderPayment",
            KEY_ORDER_LINE = "orderLine",
            KEY_SALE_TYPE = "saleType",
            KEY_TRANSACTION_TYPE = "transactionType",
            KEY_ROW_ID = "rowId",
            COMMAND_VOID_RELEASE = "void:release",
            COMMAND_CC_SALE = "cc:sale",
            COMMAND_QUICK_SALE = "quicksale",
            COMMAND_QUICK_CREDIT = "quickcredit",
            COMMAND_CASH = "cash",
            COMMAND_CASH_REFUND = "cash:refund",
            COMMAND_CHECK = "check",
            COMMAND_CHECK_EXTERNAL = "external:check:sale",
            COMMAND_CHECK_REFUND = "external:check:refund",
            COMMAND_CC_CREDIT = "cc:credit",
            COMMAND_CC_AUTH = "cc:authonly",
            COMMAND_CC_POST_AUTH = "cc:postauth",
            COMMAND_CAPTURE = "capture",
            COMMAND_REFUND = "refund",
            KEY_ORDER = "order",
            KEY_AUTH_ONLY = "authonly",
            KEY_AUTH_CODE = "authcode",
            KEY_OPTION = "option",
            KEY_EMAIL = "email",
            KEY_EBIZ = "9998105122",
            REQUEST_CODE = "9998105122",
            KEY_BILLPHONE = "billPhone",
            SETTING_IS_SALE = "issale",
            SETTING_SALE_NEXT_INVOICE = "nextInvoice",
            SETTING_SALE_CALC_TAX = "calcTax",
            SETTING_SALE_INC_INVOICE = "incInvoice",
            SETTING_SALE_TIP = "tipRate",
            SETTING_SALE_TAX = "saleTax",
            SETTING_SALE_ENABLE_TIP = "enableTip",
            SETTING_SALE_TOGGLE_POST_TAX = "saleposttax",
            SETTING_SALETYPE = "saleType",
            SETTING_SALE_PROMPT_SIGNATURE = "promptSignature",
            SETTING_RESTRICT_VOID_TRANSACTION = "restrictVoidTransaction",
            SETTING_RESTRICT_REFUND_TRANSACTION = "restrictRefundTransaction",
            SETTING_RESTRICT_DELETE_TRANSACTION = "restrictDeleteTransaction",
            SETTING_RESTRICT_DELETE_ORDER = "restrictDeleteOrder",
            SETTING_RESTRICT_TRANSACTION_HISTORY = "restrictTransactionHistory",
            SETTING_RESTRICT_CLOSE_BATCH = "restrictCloseBatch",
            SETTING_RESTRICT_ADD_CUSTOMER = "restrictAddCustomer",
            SETTING_RESTRICT_EDIT_CUSTOMER = "restrictEditCustomer",
            SETTING_RESTRICT_DELETE_CUSTOMER = "restrictDeleteCustomer",
            SETTING_RESTRICT_ADD_PRODUCT = "restrictAddProduct",
            SETTING_RESTRICT_EDIT_PRODUCT = "restrictEditProduct",
            SETTING_RESTRICT_DELETE_PRODUCT = "restrictDeleteProduct",
            SETTING_RESTRICT_ADD_CATEGORY = "restrictAddCategory",
            SETTING_RESTRICT_EDIT_CATEGORY = "restrictEditCategory",
            SETTING_RESTRICT_DELETE_CATEGORY = "restrictDeleteCategory",
            SETTING_ENABLE_MANAGER_PIN = "enableManagerPin",
            SETTING_MANAGER_PIN = "managerPin",
            SETTING_TIPLINE = "tipLine",
            SETTING_LINEDETAIL = "lineDetail",
            SETTING_PIN = "pin",
            SETTING_PHONE = "phone",
            SETTING_COMPANY = "company",
            SETTING_ADDRESS = "address",
            SETTING_GEOTAG = "geoTag",
            SETTING_HEADER = "header",
            SETTING_FOOTER = "footer",
            SETTING_ISSANDBOX = "gatewayURL",
            SETTING_ISLOGGEDIN = "isLoggedIn",
            SETTING_OLD_RECEIPT_TEMPLATE_COUNT = "oldReceiptTemplateCount",
            SETTING_TEMPLATE = "template",
            SETTING_TEMPLATE_POSITION = "templatePosition",
            SETTING_ENABLE_AUTO_SYNC = "enableAutoSync",
            SETTING_ENABLE_BARCODE = "enableBarcode",
            SETTING_BARCODE = "barCode",
            SETTING_SOURCEKEY = "sourceKey",
            SETTING_SOURCEPIN = "sourcePin",
            SETTING_SALE_PRINT = "salePrint",
            SETTING_AUTOSEND = "autoSend",
            SETTING_AUTOLOCK = "autoLock",
            SETTING_LASTLOGIN = "lastLogin",
            SETTING_LASTPRODID = "lastProdId",
            SETTING_USER = "userName",
            SETTING_SWKEY = "swKey",
            SETTING_ENABLE_GPS = "enablegps",
            SETTING_ORDER_ENABLE_CC = "orderEnableCC",
            SETTING_ORDER_ENABLE_CASH = "orderEnableCash",
            SETTING_ORDER_ENABLE_CHECK = "orderEnableCheck",
            SETTING_QP_ENABLE_CC = "enableCC",
            SETTING_QP_ENABLE_CASH = "enableCash",
            SETTING_QP_ENABLE_CHECK = "enableCheck",
            SETTING_ORDER_ENABLE_CUSTOMER = "orderEnableCustomer",
            SETTING_ORDER_ENABLE_SPLIT = "orderEnableSplit",
            SETTING_ORDER_ENABLE_TIP = "enableOrderTip",
            SETTING_ORDER_TIP = "orderTip",
            SETTING_TIP_WARNING = "tipwarning",
            SETTING_ORDER_TAX = "taxRate",
            SETTING_ORDER_TAX_DESC = "taxDesc",
            SETTING_ORDER_NEXT_NUMBER = "nextOrder",
            SETTING_ORDER_INCREMENT_NUMBER = "orderIncrementNumber",
            SETTING_ORDER_TOGGLE_POST_TAX = "orderposttax",
            SETTING_ORDER_SALE_TYPE = "orderSaleType",
            SETTING_ORDER_TERMINAL_NUMBER = "orderTerminalNumber",
            SETTING_ORDER_DISABLED_PRODUCTS = "disabledProducts",
            SETTING_ORDER_PRINT_MERCHANT = "orderPrint",
            SETTING_ORDER_PRINT_CUSTOMER = "orderPrintCustomer",
            SETTING_ORDER_PROMPT_SIGNATURE = "orderPromptSignature",
            SETTING_PRINTER = "printer",
            SETTING_SWIPER = "swiper",
            SETTING_PRINTER_NAME = "printername",
            SETTING_SWIPER_NAME = "swipername",
            SETTING_OLD_SWIPER = "oldswiper",
            SETTING_OLD_SWIPER_NAME = "oldswipername",
            SETTING_SWIPEPRINTER = "swiperprinter",
            SETTING_SWIPER_PRINTER = "swiperandprinter",
            SETTING_TAX_BEFORE_DISCOUNT = "taxbeforediscount",
            SETTING_TIP_TYPE = "tiptype",
            MERCHANTDB = "merchantDB",
            NO_SWIPER = "Don't Use Swiper",
            NO_PRINTER = "Don't use Printer",
            OPTION_QUICKPAY = "quickpay",
            OPTION_ORDER = "order",
            DEBIT_MSR = "debitmsr",
            CAN_SET_TIP_ADJUST = "canSetTipAdjust",
            TIP_ADJUST = "tipadjust",
            SETTING_QP_PRINT_CUSTOMER = "qpprintcustomer",
            SETTING_QP_PRINT_MERCHANT = "qpprintmerchant",
            CUSTOM_FIELD_KEY_1 = "customFieldKey1",
            CUSTOM_FIELD_KEY_2 = "customFieldKey2",
            CUSTOM_FIELD_KEY_3 = "customFieldKey3",
            CUSTOM_FIELD_KEY_4 = "customFieldKey4",
            CUSTOM_FIELD_KEY_5 = "customFieldKey5",
            CUSTOM_FIELD_KEY_6 = "customFieldKey6",
            CUSTOM_FIELD_KEY_7 = "customFieldKey7",
            CUSTOM_FIELD_KEY_8 = "customFieldKey8",
            CUSTOM_FIELD_KEY_9 = "customFieldKey9",
            CUSTOM_FIELD_KEY_10 = "customFieldKey10",
            CUSTOM_FIELD_KEY_11 = "customFieldKey11",
            CUSTOM_FIELD_KEY_12 = "customFieldKey12",
            CUSTOM_FIELD_KEY_13 = "customFieldKey13",
            CUSTOM_FIELD_KEY_14 = "customFieldKey14",
            CUSTOM_FIELD_KEY_15 = "customFieldKey15",
            CUSTOM_FIELD_KEY_16 = "customFieldKey16",
            CUSTOM_FIELD_KEY_17 = "customFieldKey17",
            CUSTOM_FIELD_KEY_18 = "customFieldKey18",
            CUSTOM_FIELD_KEY_19 = "customFieldKey19",
            CUSTOM_FIELD_KEY_20 = "customFieldKey20",
            CUSTOM_FIELD_BOOL_1 = "customFieldBool1",
            CUSTOM_FIELD_BOOL_2 = "customFieldBool2",
            CUSTOM_FIELD_BOOL_3 = "customFieldBool3",
            CUSTOM_FIELD_BOOL_4 = "customFieldBool4",
            CUSTOM_FIELD_BOOL_5 = "customFieldBool5",
            CUSTOM_FIELD_BOOL_6 = "customFieldBool6",
            CUSTOM_FIELD_BOOL_7 = "customFieldBool7",
            CUSTOM_FIELD_BOOL_8 = "customFieldBool8",
            CUSTOM_FIELD_BOOL_9 = "customFieldBool9",
            CUSTOM_FIELD_BOOL_10 = "customFieldBool10",
            CUSTOM_FIELD_BOOL_11 = "customFieldBool11",
            CUSTOM_FIELD_BOOL_12 = "customFieldBool12",
            CUSTOM_FIELD_BOOL_13 = "customFieldBool13",
            CUSTOM_FIELD_BOOL_14 = "customFieldBool14",
            CUSTOM_FIELD_BOOL_15 = "customFieldBool15",
            CUSTOM_FIELD_BOOL_16 = "customFieldBool16",
            CUSTOM_FIELD_BOOL_17 = "customFieldBool17",
            CUSTOM_FIELD_BOOL_18 = "customFieldBool18",
            CUSTOM_FIELD_BOOL_19 = "customFieldBool19",
            CUSTOM_FIELD_BOOL_20 = "customFieldBool20",
            CUSTOM_FIELDS_FETCHED = "customFieldsFetched",
            SIGNATURE_CAPTURED = "signatureCaptured";

    /**
     * Debug switch read only by log(). While it is false, log() writes nothing. The direct Log.d
     * calls in the gateway methods ignore it and still log.
     */
    public static final boolean D = false;

    /**
     * Print codes run from 0 to 4, and each value is distinct, so a caller can switch on them.
     */
    public static final int KEY_PRINT_RECEIPT = 0;
    public static final int KEY_PRINT_MERCHANT = 1;
    public static final int KEY_PRINT_CUSTOMER = 2;
    public static final int KEY_PRINT_M_ORDER = 3;
    public static final int KEY_PRINT_C_ORDER = 4;
    /**
     * These action codes run from 1 to 7 and are distinct among themselves. Their values overlap
     * the print codes above, so one switch should not mix the two sets.
     */
    public static final int BALANCE = 1;
    public static final int SALE = 2;
    public static final int ACTIVATE = 3;
    public static final int TRANSFER = 4;
    public static final int REFUND = 5;
    public static final int ADD_VALUE = 6;
    public static final int VOID = 7;
    public static final int KEY_SEND_DATA = 13374;
    public static final String KEY_ERROR_CODE = "errorcode";
    public static final String KEY_GIFTCARD = "giftcard";
    /**
     * This value is qualified with the package name, while ACTION_BACK_PRESSED below is a bare
     * string.
     */
    public static final String ACTION_REFRESH_LIST = "com.talvilin.library.REFRESH_LIST";
    protected static final String KEY_CHOOSE_PRODUCT = "chooseproduct";
    public static final String ACTION_BACK_PRESSED = "back_pressed";

    /**
     * Status values.
     */
    public static final String KEY_ACTION = "action",
            KEY_LIST = "list",
            KEY_ERROR = "error",
            KEY_STATUS = "status",
            KEY_SIGNATURE = "signature",
            KEY_RESPONSE = "response",
            KEY_RESULT = "result",
            KEY_REFNUM = "refnum",
            KEY_PONUM = "ponum",
            KEY_CUSTOMER = "customer",
            KEY_CUSTNUM = "custnum",
            KEY_CUST_REFNUM = "custnum",
            KEY_CARD_NUMBER = "card",
            KEY_ORDERID = "orderid",
            KEY_PAYMENT = "payment",
            KEY_PAYMENT_ID = "paymentId",
            KEY_REQUEST = "request",
            KEY_INVOICE = "invoice",
            KEY_DETAILS = "details",
            KEY_DESCRIPTION = "desc",
            KEY_TOTAL = "total",
            KEY_PRODUCT = "product",
            KEY_PRODUCT_REFNUM = "productRefNum",
            KEY_CATEGORY = "category",
            KEY_DUE = "due",
            KEY_TOKEN = "token",
            KEY_SOFTWARE = "software",
            KEY_CHECK_NUM = "checkNum",
            KEY_DISCOUNT = "discount",
            KEY_TAG = "tag",
            KEY_SOAP_RESULT = "soapresult",
            KEY_AVS_RESULT = "avsresult",
            KEY_AVS_RESULT_CODE = "avsresultcode",
            KEY_CVV2_RESULT = "cvv2result",
            KEY_CVV2_RESULT_CODE = "cvv2resultcode",
            KEY_TARGET = "target",
            KEY_FIRST = "billFirstName",
            KEY_LAST = "billLastName",
            KEY_BILLCOMPANY = "billCompany",
            KEY_BILLSTREET = "billStreet",
            KEY_BILLSTREET2 = "billStreet2",
            KEY_BILLCITY = "billCity",
            KEY_BILLSTATE = "billState",
            KEY_BILLZIP = "billZip",
            KEY_BILLCOUNTRY = "billCountry",
            KEY_REFN = "refNum",
            KEY_ENCRYPTED_DATA = "encryptedData",
            KEY_REQUEST_CODE = "requestCode",
            KEY_BATCHNUM = "batchnum",
            KEY_FIRST_LOGIN = "firstlogin",
            KEY_LATITUDE = "latitude",
            KEY_LONGITUDE = "longitude",
            KEY_MANUAL = "manualkey",
            KEY_MATCH_ALL = "matchall",
            KEY_RECEIPT_NAME = "receiptname",
            KEY_TITLE = "title",
            BYTES = "bytes",
            HAS_CAPS = "hascaps";

    /**
     * Protected constants are visible only to this package and to subclasses, unlike the public
     * keys above.
     */
    protected static final String KEY_POSITION = "position",
            KEY_POST_TAX = "posttax",
            KEY_HAS_GC = "hasgc",
            KEY_LIST_PRODUCTS = "productlist",
            ENCRYPTED_GC_DATA = "encryptedgcdata",
            MASKED_GC = "maskedgc";

    /**
     * These are mutable statics, unlike the final keys. Any code can reassign them, and every
     * reader then sees the new value.
     */
    protected static String KEY_GIFT_CARDS = "giftcards";
    public static String KEY_IS_GIFTCARD = "isGiftCard",
            KEY_HAS_GIFTCARD = "hasGiftCard",
            KEY_DEVICE_OBJECT = "deviceobject";

    public int[] DEVICE_TYPES;

    /**
     * Wall-clock milliseconds of the most recent activity pause. It is 0 from onCreate until the
     * first pause.
     */
    private long mLastPause;
    /**
     * Static cache shared by every instance. The empty string means not fetched yet, and
     * getGatewayUrl treats it the same as null.
     */
    private static String gatewayURL = "";
    /**
     * Created lazily by setMerchantDb or getDBWrapper. It points at the merchant database named by
     * the MERCHANTDB setting, not at the DBCenter database.
     */
    private DBWrapper dbWrapper;
    private DBCenter dbCenter;
    /**
     * Both database objects are built from this context. onCreate sets it to the application
     * context, and setContext can replace it.
     */
    private Context context;

    /**
     * Static flags shared by the whole app. The Bluetooth receiver sets isConnected and swiperMode
     * to 1 on an ACL connect and to 0 on a disconnect.
     */
    public static int isConnected = 0;
    public static boolean hasUnfiledCategories = false;
    public static int swiperMode = 0, swipePrintMode = 0;

    // Tracks Bluetooth ACL connections to update the connection and swiper state
    public static final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Both action checks run on every broadcast. An intent with any other action leaves the
        // flags unchanged.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            log("bluetooth broadcast received!");
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                log("disconnected");
                isConnected = 0;
                swiperMode = 0;
            }
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)){
                log("connected");
                isConnected = 1;
                swiperMode = 1;
            }
        }
    };

    /**
     * Returns the stored system time of the previous onPause.
     */
    public long getLastPause() {
        return this.mLastPause;
    }

    /**
     * This method is used so that we may store the system time of the previous
     * onPause.
     */
    public void setLastPause(long timestamp) {
        // The lifecycle callback in onCreate calls this on every activity pause, so the value
        // always reflects the latest pause.
        this.mLastPause = timestamp;
    }

    /**
     * Sets the context used to open the databases.
     *
     * @param pContext Context of the current activity.
     */
    public void setContext(Context pContext) {
        // This affects only database objects not created yet. getDBWrapper and getDBCenter build
        // each object once and then keep it.
        context = pContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Starting at 0 means no pause has been recorded yet.
        mLastPause = 0;
        // With the context set here, the lazy database getters work even if setContext is never
        // called.
        context = getApplicationContext();
        // Every screen's pause is recorded, so the auto-lock counts the time away from the app.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPaused(Activity activity) {
                // Uses the wall clock, so a later time difference gives milliseconds away from the
                // app.
                setLastPause(System.currentTimeMillis());
            }

            // The remaining callbacks are required by the interface and do nothing.
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }

    public void Initialize() {
    }

    /**
     * Sets and opens the merchant database that the wrapper references.  This is not the
     * database that the DBCenter references.
     *
     * @param pString The name of the merchant database.
     */
    public void setMerchantDb(String pString) {
        // The wrapper is created on the first call only. Later calls reuse it and just switch its
        // database name.
        if (dbWrapper == null)
            dbWrapper = new DBWrapper(context.getApplicationContext());

        // The name must be set before open(), because open() acts on the database named here.
        dbWrapper.setDB(pString);
        dbWrapper.open();
    }

    public DBWrapper getDBWrapper() {
        if (dbWrapper == null)
            dbWrapper = new DBWrapper(context.getApplicationContext());

        // This runs on the first use when setMerchantDb was never called. It reads the merchant
        // database name from DBCenter, which opens DBCenter if needed, and passes it to
        // setMerchantDb.
        if (!dbWrapper.isDatabaseNameSet()) {
            setMerchantDb(getDBCenter().getSetting(MERCHANTDB));
            dbWrapper.open();
        }
        return dbWrapper;


    }

    public DBCenter getDBCenter() {

        // The first call creates and opens the DBCenter. Later calls return the same open
        // instance.
        if (dbCenter == null) {
            dbCenter = new DBCenter(context.getApplicationContext());
            dbCenter.open();
        }
        return dbCenter;

    }

    public long getDatabaseSize() {
        // This reads both fields directly rather than through the getters. Both objects must
        // already exist, created through getDBWrapper and getDBCenter.
        return dbWrapper.getDatabaseSize() + dbCenter.getDatabaseSize();
    }

    /**
     * Initialize default values of specific setting keys for transaction.
     */
    public void initializeAppSettings() {
        getDBWrapper();//Just to make sure we've opened the database.

        //automatically locks the application after a specified period of time
        dbWrapper.updateSetting(SETTING_AUTOLOCK, "Never");

        //geotag feature; enabling geotag enables us the ability to collect longitude and latitude
        dbWrapper.updateSetting(SETTING_GEOTAG, "false");

        // Each key below is written with a fixed default through updateSetting, whatever value is
        // already stored.
        dbWrapper.updateSetting(SETTING_SALETYPE, "Sale");

        dbWrapper.updateSetting(SETTING_SALE_INC_INVOICE, "true");

        // Numbers are stored as text. Invoices start at 1001, and orders at 10001 with a step of
        // 1.
        dbWrapper.updateSetting(SETTING_SALE_NEXT_INVOICE, "1001");

        // Tax rates are stored as text with three decimals, so 0.000 means no tax.
        dbWrapper.updateSetting(SETTING_SALE_TAX, "0.000");

        // The tip options are words such as No Tip, not booleans, while the tip rate is a separate
        // numeric string.
        dbWrapper.updateSetting(SETTING_SALE_ENABLE_TIP, "No Tip");

        dbWrapper.updateSetting(SETTING_SALE_TIP, "0");

        dbWrapper.updateSetting(SETTING_ORDER_ENABLE_TIP, "No Tip");

        dbWrapper.updateSetting(SETTING_ORDER_TIP, "0");

        dbWrapper.updateSetting(SETTING_TIP_WARNING, "0");

        dbWrapper.updateSetting(SETTING_ORDER_TAX, "0.000");

        dbWrapper.updateSetting(SETTING_ORDER_TAX_DESC, "");

        dbWrapper.updateSetting(SETTING_ORDER_PRINT_MERCHANT, "false");

        dbWrapper.updateSetting(SETTING_ORDER_PRINT_CUSTOMER, "false");

        dbWrapper.updateSetting(SETTING_TEMPLATE, "");

        dbWrapper.updateSetting(SETTING_TEMPLATE_POSITION, "0");

        dbWrapper.updateSetting(SETTING_QP_ENABLE_CC, "true");

        dbWrapper.updateSetting(SETTING_QP_ENABLE_CASH, "false");

        dbWrapper.updateSetting(SETTING_QP_ENABLE_CHECK, "false");

        dbWrapper.updateSetting(SETTING_ORDER_ENABLE_CC, "true");

        dbWrapper.updateSetting(SETTING_ORDER_ENABLE_CASH, "true");

        dbWrapper.updateSetting(SETTING_ORDER_ENABLE_CHECK, "true");

        dbWrapper.updateSetting(SETTING_ORDER_ENABLE_CUSTOMER, "true");

        dbWrapper.updateSetting(SETTING_ORDER_ENABLE_SPLIT, "true");

        dbWrapper.updateSetting(SETTING_ORDER_NEXT_NUMBER, "10001");

        dbWrapper.updateSetting(SETTING_ORDER_INCREMENT_NUMBER, "1");

        // The terminal number is stored as text, so its eight leading zeros are kept.
        dbWrapper.updateSetting(SETTING_ORDER_TERMINAL_NUMBER, "00000000");

        dbWrapper.updateSetting(SETTING_ORDER_SALE_TYPE, "Sale");

        dbWrapper.updateSetting(SETTING_ENABLE_MANAGER_PIN, "false");

        dbWrapper.updateSetting(SETTING_ENABLE_AUTO_SYNC, "false");

        // getSwiperAddress reads this same key. Until a device is chosen, it returns the NO_SWIPER
        // label rather than a device address.
        dbWrapper.updateSetting(SETTING_SWIPER, NO_SWIPER);

        dbWrapper.updateSetting(SETTING_ORDER_DISABLED_PRODUCTS, "true");

        dbWrapper.updateSetting(SETTING_ENABLE_BARCODE, "false");

    } // end initializeAppSettings() method

    public void Destruct(){
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered
        // with this context, so call this only after registering it.
        unregisterReceiver(mReceiver);
    }

    /**
     * Returns the current version of the software.
     *
     * @return Version Number
     */
    public String getSoftware() {
        String versionNumber = "";
        try {
            // Fills the software_version_full format with the versionName and versionCode of this
            // package. The package info is looked up once for each value.
            versionNumber = String.format(this.getString(R.string.software_version_full), context.getPackageManager().getPackageInfo(getPackageName(), 0).versionName, context.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the message goes through log(), which is silent while D is false. The
            // method then returns the empty string.
            log(e.getMessage());
        }
        return versionNumber;
    }

    /**
     * Returns the sandbox URL when the sandbox setting is on, else the stored gateway URL.
     *
     * @return The gateway URL.
     */
    public String getGatewayUrlGC() {
        // Boolean.parseBoolean is true only for the text true, in any letter case. A null or
        // missing setting gives false.
        String isSandbox = getDBCenter().getSetting(SETTING_ISSANDBOX);
        boolean isSand = Boolean.parseBoolean(isSandbox);
        log("IS SANDBOX? " + isSand);
        if (isSand) {
            Log.d("APPSETTINGS ", "Returning " + URL_SANDBOX);
            // The sandbox address also passes through url(), so a gateway.url system property
            // overrides it. This branch leaves the cache untouched.
            return url(URL_SANDBOX);
        } else {
            // isSand is always false here, so this returns the cached gatewayURL as it stands.
            // That is the empty string until setGatewayUrl or getGatewayUrl has filled it.
            return (isSand) ? URL_SANDBOX : gatewayURL;
        }
    }

    /**
     * Returns the sandbox URL when the sandbox setting is on, else the gateway URL,
     * fetching it from the AppSingleton when none is stored yet.
     *
     * @return The gateway URL.
     */
    public String getGatewayUrl() {
        String isSandbox = getDBCenter().getSetting(SETTING_ISSANDBOX);
        boolean isSand = Boolean.parseBoolean(isSandbox);
        log("IS SANDBOX? " + isSand);
        if (isSand) {
            Log.d("APPSETTINGS ", "Returning " + URL_SANDBOX);
            return url(URL_SANDBOX);
        } else if (gatewayURL == null || gatewayURL.equals("")) {
            AppSingleton.getInstance();
            gatewayURL = AppSingleton.getURL();
            // isSand is false here, so this stores the fetched address through url(). With no
            // property set and getURL returning U, the cache becomes U. With gateway.url set to P,
            // the cache becomes P, so the returned value can differ from what getURL gave.
            setGatewayUrl((isSand) ? URL_SANDBOX : gatewayURL);
        }
        // If getURL gave null or an empty string, the next call finds the cache empty and fetches
        // again.
        return gatewayURL;
    }

    public void setGatewayUrl(String gatewayURL) {
        // The static field is written, so every AppSettings instance sees the new address.
        AppSettings.gatewayURL = url(gatewayURL);
    }

    /**
     * The gateway address to use in place of the given one: the system property gateway.url when
     * it is set, so that every gateway address points at one server, else the given address.
     */
    public static String url(String address) {
        // System.getProperty returns the second argument when the property is absent. For example,
        // with no gateway.url set, url(URL_LIVE1) returns URL_LIVE1 unchanged.
        return System.getProperty("gateway.url", address);
    }

    /**
     * Write the name of the printer the user selects in the settings
     * @param pName the printer name
     * @return the result of the settings update
     */
    public long setPrinterName(String pName){
        // Passes back whatever updateSetting returns for the write, without reading it.
        long stat = getDBWrapper().updateSetting(SETTING_PRINTER_NAME,pName);
        return stat;
    }

    /**
     * Write the name of the swiper selected by the user in the settings
     * @param swiperName the swiper name
     */
    public void setSwiperName(String swiperName){
        // The result of the write is not returned, unlike setPrinterName.
        getDBWrapper().updateSetting(SETTING_SWIPER_NAME,swiperName);
    }

    public String getSwiperName(){
        // Returns the stored value as DBWrapper gives it. Its handling of a missing row is left to
        // DBWrapper.
        return getDBWrapper().getSetting(SETTING_SWIPER_NAME);
    }

    /**
     * Return the name of the last printer used/connected
     */
    public String getPrinterName(){return getDBWrapper().getSetting(SETTING_PRINTER_NAME);}

    /**
     * Return address of last used swiper
     */
    public String getSwiperAddress(){return getDBWrapper().getSetting(SETTING_SWIPER);}

    /**
     * Return address of last use printer
     */
    public String getPrinterAddress(){return getDBWrapper().getSetting(SETTING_PRINTER);}

    /**
     * Reads the stored swiper name and returns the swipe mode, which is always PAYSABER.
     */
    public SwipeMode getSwipeMode(){
        String swiperName = getDBWrapper().getSetting(SETTING_SWIPER_NAME);
        SwipeMode mode = SwipeMode.PAYSABER;
        return mode;
    }


    /**
     * Writes a console log entry only when the constant D is set to true.
     *
     * @param pString The string to log if the constant D is set to true.
     */
    private static void log(String pString) {
        // log() is static so the static Bluetooth receiver can call it, and it writes only while D
        // is true.
        if (D) {
            Log.d(TAG, pString);
        }
    }
}
