/*
 * Gathers the middleware's shared constants: a card entry mode enum, version numbers combined into
 * one SOFTWARE identifier, gateway host strings and environment codes. It also holds string keys
 * for data maps and integer codes for entry modes, data sources and cardholder verification
 * methods. The class has no state or methods. Every String and int here comes from a constant
 * expression, so Java inlines them into the classes that read them, and changing a value needs
 * those classes recompiled too.
 */
package com.talvilin.middleware.publicclasses;

import android.support.annotation.Keep;

/**
 * Static constants used by the middleware.
 */
@Keep 
public class UEMConstants {
    
    /**
     * Declaration order fixes ordinal() and values(), so inserting a constant before the end
     * shifts the ordinals of those after it.
     */
    public enum CardEntryMode {
        
       MSR_SWIPED,
       ICC_CONTACT,
       MSD_CTLS,
       ICC_CTLS,
       MANUAL,
       NONE,
       FALLBACK_NOAPPS,
       FALLBACK_NOREAD,
       UNKNOWN;
        
    }

    /** The clients version code */
    public static final int VERSION = 20160719;
    
    /**
     * The three live hosts are kept as separate constants, and this class does not pick between
     * them.
     */
    public static final String URL_LIVE1 = "https://www-01.gateway.example";
    public static final String URL_LIVE2 = "https://www-02.gateway.example";
    public static final String URL_LIVE3 = "https://www-03.gateway.example";
    
    public static final String HOST_STAGE = "https://www-stage.gateway.example/gate";
    public static final String HOST_SB_STAGE = "https://www-stage.sb.gateway.example/gate"; 

    /**
     * Adding an empty string turns VERSION into its decimal text. The result is still a constant
     * expression, so UEM_VERSION is a compile-time constant.
     */
    public static final String UEM_VERSION = VERSION+"";
    /**
     * This is a separate literal, not derived from VERSION, so changing one leaves the other as it
     * was.
     */
    public static final int MANIFEST_VERSION = 20160719;

    /**
     * The major and minor parts are joined with a dot in SOFTWARE: "2.3" and "3" give "2.3.3".
     */
    public static final String MIDDLEWARE_VERSION = "2.3";
    public static final String MIDDLEWARE_MINOR_VERSION = "3";

    /**
     * Neither the build number nor the OS version appears in SOFTWARE.
     */
    public static final int UEM_BUILD = 0;
    public static final int RBA_OS_VERSION = 1506;

    /** Indicates the CasPay's version indexer */
    public static final int CASPAY_APP_VERSION = 20160715;

    /**
     * Built in order from the product prefix, the dotted middleware version, a dash, UEM_VERSION,
     * and the CasPay version after the word CasPayApp.
     */
    public static final String SOFTWARE = "PaymentEngine-Android "+ MIDDLEWARE_VERSION + "." + MIDDLEWARE_MINOR_VERSION +
                                           " - "+ UEM_VERSION + " CasPayApp "+ CASPAY_APP_VERSION;

    /** HTTP connection timeout */
    public static final int TIMEOUT_CONNECTION = 30;

    /** Socket timeout */
    public static final int TIMEOUT_SOCKET = 30;

    // Gateway environments
    public static final int STAGE = 0;
    /**
     * Environment codes run from STAGE 0 to SANDBOX_STAGE 3 with no gaps.
     */
    public static final int PRODUCTION = 1;
    public static final int SANDBOX = 2;
    public static final int SANDBOX_STAGE = 3;

    /**
     * HashMap lookups with these keys match only the exact text, so case and spaces matter, as in
     * "AID Name" and "TSN". Some names are close but distinct: KEY_CVM_RESULTS is "CVM_Results"
     * while KEY_CVM_RESULT is "cvmresult", KEY_AMOUNT differs from KEY_TRANS_AMOUNT, and KEY_TAX
     * differs from KEY_TAXAMOUNT. The last four constants in this declaration lack the KEY_
     * prefix.
     */
    public static final String KEY_COMMAND = "command",
                               KEY_INVOICE = "invoice",
                               KEY_AMOUNT= "amount",
                               KEY_TIP = "tip",
                               KEY_TAX = "tax",
                               KEY_REFNUM = "refNum",
                               KEY_TRANSACTION_COUNTER = "ATC",
                               KEY_TARGET = "target",
                               KEY_TIMEOUT = "timeout",
                               KEY_TIMEOUT_MIDDLEWARE = "timeout_middleware",
                               KEY_KEY = "key",
                               KEY_MAGSWIPE = "magswipe",
                               KEY_ICCDATA = "iccdata",
                               KEY_SOFTWARE = "software",
                               KEY_HASH = "hash",

                               KEY_TRANS_DATA_SOURCE = "transDataSource",
                               KEY_TERM_SERIAL_NO = "TSN",
                               KEY_APPLICATION_CRYPTOGRAM = "Cryptogram",
                               KEY_AID = "AID",
                               KEY_AID_NAME = "AID Name",
                               KEY_CARD_BRAND = "cardBrand",
                               KEY_TRANS_AMOUNT = "transAmount",
                               KEY_MASKED_CARD_NO = "maskedPAN",
                               KEY_CVM_RESULTS = "CVM_Results",
                               KEY_ERROR_MESSAGE = "error",
                               KEY_RESPONSE_CODE = "responseCode",
                               KEY_TRANSACTION_RESULT = "transResult",
                               KEY_PARTIAL_AUTH_AMOUNT = "authAmount",
                               KEY_CASHBACK_ENABLED = "enableCashbackMenu",
                               KEY_AUTH_CODE = "authCode",

                               KEY_TAXAMOUNT = "taxAmount",
                               KEY_WAIT_CARD_REMOVAL = "waitForCardRemoval",

                               KEY_MERCHANT_ID = "MID",

                               KEY_CVM_RESULT = "cvmresult",

                               KEY_PIN = "pin",
                               KEY_TIP_AMOUNT = "tipAmount",
                               KEY_IS_CONTACTLESS = "iscontactless",
                               KEY_IS_ENCRYPTED = "isEncrypted",
                               KEY_IS_FALLBACK = "isFallback",
                               KEY_IS_ICC_DATA = "isiccdata",
                               KEY_PIN_BLOCK = "pinblock",

                               KEY_FF21 = "FF21",
                               MANUAL = "manul",
                               DIPPED = "dipped",
                               SWIPED = "swiped",
                               TAPPED = "ctls";

    // Entry modes
    public static final int EMODE_MANUAL = 0x01,
                            EMODE_CHIP1 = 0x05,
                            EMODE_CHIP2 = 0x5f,
                            EMODE_MSR1 = 0x02,
                            EMODE_MSR2 = 0x5a,
                            EMODE_CTLS_MSD = 0x5b,
                            EMODE_CTLS_CHIP = 0x07,

                            // Data sources
                            DATA_DIPPED = 1,
                            DATA_SWIPED = 2,
                            DATA_CTLS = 3,
                            DATA_MSD = 4,

                            // Cardholder verification methods
                            PIN_ONLINE = 0x00,
                            PIN_OFFLINE_ENCR = 0x01,
                            PIN_OFFLINE_PLAIN = 0x02,
                            SIGNATURE_REQ = 0x03,
                            FAIL_CVM = 0x04,
                            NO_CVM_REQ = 0x05,
                            PIN_OFFLINE_AND_SIGNATURE = 0x06,
                            PIN_OFFLINE_PLAIN_AND_SIGNATURE = 0x07,
                            NO_CVM_AVAIL = 0x08,
                            NO_CVM = 0x09;
}
