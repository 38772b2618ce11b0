/*
 * Keeps the middleware's shared state: connection, firmware-update, transaction, fallback and
 * feature flags in static fields, plus the logger, status, active flag and POS entry mode on one
 * lazily made instance from getInstance. Because most state is static, destroy drops only the
 * instance fields, and the statics keep their values until a reset method runs. Each reset method
 * clears a different slice: clearTransactionState for one transaction, resetSession for a
 * disconnect (it calls clearTransactionState first), resetFlags before a new terminal config,
 * clearState for updater caches, and reset for merchant config and card entry flags.
 */
package com.talvilin.middleware.device;

import android.util.Log;

import com.talvilin.middleware.interfaces.OnLog;
import com.talvilin.middleware.publicclasses.TRANS_STATUS;
import com.talvilin.middleware.publicclasses.TerminalConfig;
import com.talvilin.middleware.publicclasses.UEMConstants;
import com.talvilin.middleware.publicclasses.UEMiddlewareInterface;
import com.talvilin.middleware.struct.UE_ERROR;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;

class ClientState {
	
	// single shared instance, obtained through getInstance()
	
	private static ClientState instance;
	public static final Object lock = new Object();
	public static int retryCount=0;
	protected static int timeoutSeconds = 45;
	static boolean emvEnabled = false;
	public static boolean nfcReady = false;
	/**
	 * Starts true; reset sets it to false and nothing in this class sets it back.
	 */
	public static boolean loggingEnabled = true;
	static String message;
	static TerminalConfig terminalConfig; 
	static TRANS_STATUS transStatus;
	static TRANS_STATUS previousTransStatus;
	public static String deviceName;
	public static ArrayList<String> supportedDevices = new ArrayList<String>();

	
	private OnLog logger;
	/**
	 * Instance field, so it is -1 again on the instance built after destroy.
	 */
	private int status=-1;
	private boolean active=false;
	/**
	 * Static although written through an instance setter, so the text survives destroy and is
	 * shared by every instance.
	 */
	static String statusText="";
	
	UEMiddlewareInterface middlewareInterface;

	public static ArrayList<String> pendingFiles = new ArrayList<String>();
	
	public static String defaultDeviceName="mp200";
	static boolean autoUpdate = true;
	public static boolean forceUpdate = false;

	/**
	 * Insertion-ordered, so iterating it gives files in the order they were added; clearState
	 * empties it rather than replacing it.
	 */
	public static LinkedHashMap<String,String> fileHashes = new LinkedHashMap<String,String>();


	public static boolean resetRequired = false;


	static String lastKsn = null;
	static UEMConstants.CardEntryMode entryMode = UEMConstants.CardEntryMode.NONE;
	static HashMap<String, String> sessionParams = null;
	static HashMap<String, String> cachedResponse = null;


	static boolean quickChip;


	private static boolean ready = false;
	private static boolean busy = false;
	static boolean transactionActive = false;
	static boolean cancelSent = false;
	static boolean fallbackUsed = false;
	static boolean swipeComplete = false;
	static boolean pinEntered = false;
	/**
	 * The only transaction flag that defaults to true; clearTransactionState sets it back to true,
	 * not false.
	 */
	static boolean signatureNeeded = true;
	static boolean partialAuth = false;
	static boolean receiptSent = false;
	static boolean bluetoothReady = false;
	private static boolean pendingFlag;
	static boolean usbReady = false;
	static boolean timeoutFired = false;



	static boolean needsPin = false;
	public static boolean debugLog = false;
	static boolean sessionOpen;


	static JSONObject configJson;
	/**
	 * Private, so getInstance is the only way to get an instance.
	 */
	private ClientState(){}
	
	/**
	 * Only forgets the instance: static fields keep their values, and the next getInstance builds
	 * a fresh one with a null logger, status -1 and active false.
	 */
	static void destroy(){
		Log.d("Destroy", "Destroying instance");
		instance = null;
	}

	static HashMap<String, String> responseFields;
	static String merchantName;
	static boolean pinBypass;

	protected static String deviceKsn;
	static String refNumber;
	static String sessionKey;

	/**
	 * Clears merchant and user config, device serial and KSN data, and the card entry flags, and
	 * turns loggingEnabled off; it leaves the transaction status, connection flags and update
	 * gates as they are.
	 */
	public static void reset(){
		loggingEnabled = false;
		configJson = null;

		merchantName					= null;
		transactionActive				= false;
		cancelSent                      = false;
		fallbackUsed                    = false;
		swipeComplete                   = false;
		pinEntered                      = false;
		partialAuth                     = false;
		receiptSent                     = false;
		bluetoothReady                  = false;
		pendingJsonList = null;
		cachedConfig=null;
		deviceSerial=null;
		deviceKsn = null;
		activeConfigJson=null;
		ksnParams=null;
		usbReady=false;
		timeoutFired=false;
		needsPin=false;
		capabilitiesJson=null;
		userConfig=null;
		merchantConfig=null;

		contactlessEnabled = false;
		debitMsrEnabled = false;
		pinBypass = false;
		emvEnabled = false;
		transFinishing = false;
		userRequestedCancel = false;
		sendingAuth = false;
		// Set to the empty string rather than null, so getFallbackState can call length() on it.
		fallbackReason = "";
		entryMode = UEMConstants.CardEntryMode.NONE;

    }

	/**
	 * Set Current Transaction Status
	 */
	public static synchronized void setTransStatus(TRANS_STATUS transstat) {
		// The old status is saved before the new one overwrites it, so after each call
		// previousTransStatus holds the value from one call earlier; setting A then B leaves
		// previous A and current B.
		previousTransStatus = transStatus;
		transStatus = transstat;
	}

	static HashMap<String, String> settingsMap;
	static String lastCommand;
	static JSONObject activeConfigJson;
	static String lastResult;
	static boolean emvReady;

	static boolean tipAdjustEnabled;
	static boolean debugEnabled;
	static ArrayList<JSONObject> pendingJsonList;
	static boolean doubleTapArmed=false;
	static HashMap<String, String> lastResponse;
	static UE_ERROR error;
	static String errorText;
	static TerminalConfig cachedConfig;
	static boolean supportsPartial = false;
	static JSONObject capabilitiesJson;
	public static String currentCommand;
	public static HashMap<String, String> extraParams;
	static boolean contactlessEnabled;
	static boolean debitMsrEnabled;
	static JSONObject userConfig;
	static TerminalConfig merchantConfig;
	static String deviceSerial;
	static boolean updateRequired;
	static boolean pendingAck;
	static HashMap<String,String> requestParams;
	static HashMap<String, String> ksnParams;


	/**
	 * Clear out the values of tables and maps of the transaction state
	 *
	 */
	static void clearTransactionState() {

		doubleTapArmed=false;
		settingsMap =null;
		responseFields=null;
		error = null;
		partialAuth=false;
		errorText=null;
		swipeComplete				= false;
		pinEntered                  = false;
		signatureNeeded				= true;
		cancelSent                  = false;
		fallbackUsed                = false;
		transactionActive			= false;
		sessionOpen 				= false;
		cachedResponse				= null;
		message						= null;
		pendingFlag                 = false;
		lastKsn						= null;
		entryMode				= UEMConstants.CardEntryMode.NONE;
		sessionParams				= null;
		cachedResponse				= null;

		// ready and busy have no setter in this class; this is where they go back to false.
		ready = false;
		busy = false;

		usbReady=false;
		timeoutFired=false;
		needsPin=false;

		// supportsPartial is set by SettingsValidator from merchant capabilities, so after this it
		// stays false until validation runs again.
		supportsPartial=false;


	}

	/**
	 * Returns an instance of the client state defined by the middleware lib
	 */
	static ClientState getInstance() {
		if (instance == null) {
			instance = new ClientState();
			return instance;
		} else {
			return instance;
		}

	}

	void setStatus(int status) {
		this.status=status;
	}

	void setLogger(OnLog logger) {
		this.logger=logger;
	}

	void setStatusText(String statusText) {
		ClientState.statusText=statusText;
	}

	void setActive(boolean active) {
		this.active=active;

	}


	void setPending(boolean pendingFlag) {
		ClientState.pendingFlag=pendingFlag;

	}

	OnLog getLogger() {
		return logger;

	}

	int getStatus() {
		return status;
	}

	boolean isActive() {
		return active;
	}

	String getStatusText(){
		return statusText;
	}



	// Session credentials and gateway host, stored by connect
	static String apiKey;
	static String apiPin;
	static String host;
	static String filesDir;
	static String appVersion;
	static String mp200Config;
	static String merchantCapabilities;
	static String merchantInfo;

	// Connection and update state
	static boolean connected;
	static boolean ignoreData;
	static boolean connectionComplete;
	static boolean connectedAndReady;
	static boolean callbacksEnabled;
	static boolean versionCompatible;
	static boolean incompatibleCommand;
	static boolean deviceInfoRequested;
	static boolean readingFile;
	static boolean readMode;
	static boolean writeMode;
	static boolean skipUpdateCheck;
	static boolean secondPass;
	static boolean rebootPending;
	static boolean updateInProgress;
	static boolean updateActive;
	static boolean updateFinished;
	static boolean updateCancelled;
	static boolean waitingMd5;
	static boolean waitingMd5Cancel;
	static HashMap<String, String> deviceInfo;
	static HashMap<String, String> md5ByFile = new HashMap<String, String>();
	static TerminalConfig pendingTerminalConfig;

	// Transaction state
	static HashMap<String, String> transInfo;
	static String command;
	static String refNum;
	static boolean transStarted;
	static boolean transFinished;
	static boolean transFinishing;
	static boolean returnResults;
	static boolean userRequestedCancel;
	static boolean readerCancelled;
	static boolean authRequested;
	static boolean sendingAuth;
	static boolean changeInterfaceRequested;
	static boolean waitForCardRemoval;
	static boolean enableCashbackMenu;
	static boolean hasPin;
	static boolean hasTags;
	static boolean ctlsAvailable;
	static boolean ctlsPreferred;
	static boolean fallbackMode;
	/**
	 * Why the reader fell back to the stripe: "noapps" or "noread", or "" when it did not.
	 */
	static String fallbackReason = "";
	static int middlewareTimeout;
	static HashMap<String, String> authTags;
	static HashMap<String, String> lastAuthTags;
	static HashMap<String, String> gatewayTransResults;
	static String gatewayRawResults;
	static HashMap<String, String> settlementResults;
	static String settlementRawResults;
	/**
	 * Extra request parameters collected by GatewayClient.appendParams.
	 */
	static HashMap<String, String> sharedParams = new HashMap<String, String>();

	/**
	 * 1 for a fallback entry, 2 otherwise, as last sent to the gateway.
	 */
	private int posEntryMode;

	/**
	 * Returns the same object as getInstance, including creating it on the first call.
	 */
	static ClientState getCurrent() {
		return getInstance();
	}

	/**
	 * Clears the terminal config flags and the update gates before a new terminal config is
	 * applied.
	 */
	static void resetFlags() {
		// These are the feature flags SettingsValidator writes, except supportsPartial, which
		// clearTransactionState clears instead; quickChip and the update gates are cleared too.
		emvEnabled = false;
		contactlessEnabled = false;
		debitMsrEnabled = false;
		tipAdjustEnabled = false;
		quickChip = false;
		skipUpdateCheck = false;
		secondPass = false;
		updateCancelled = false;
	}

	/**
	 * Ends the session on disconnect: transaction state, ignored data and pending MD5 requests.
	 */
	static void resetSession() {
		// Runs the per-transaction clear first, then drops the connection-level flags that
		// clearTransactionState leaves alone.
		clearTransactionState();
		transStarted = false;
		transFinishing = false;
		ignoreData = false;
		connectionComplete = false;
		connectedAndReady = false;
		rebootPending = false;
		waitingMd5 = false;
		// Emptied in place rather than set to null, so the list stays non-null for code that
		// iterates it.
		pendingFiles.clear();
	}

	/**
	 * Drops what the updater keeps in memory: capabilities, gateway info, reader config and MD5
	 * lists. The matching cache files are deleted by UpdateManager.clearUpdateFiles.
	 */
	static void clearState() {
		merchantCapabilities = null;
		merchantInfo = null;
		mp200Config = null;
		pendingJsonList = null;
		// Both maps are emptied, not replaced, so they remain non-null after clearing.
		md5ByFile.clear();
		fileHashes.clear();
		pendingFiles.clear();
		waitingMd5 = false;
	}

	/**
	 * getContext, getLogListener, getLogTraceListener and getLogSettings all return the logger
	 * given to setLogger, or null before setLogger is called.
	 */
	OnLog getContext() {
		return logger;
	}

	OnLog getLogListener() {
		return logger;
	}

	OnLog getLogTraceListener() {
		return logger;
	}

	OnLog getLogSettings() {
		return logger;
	}

	boolean isFallback() {
		return fallbackMode;
	}

	void setFallback(boolean fallback) {
		fallbackMode = fallback;
	}

	void setFallbackType(String type) {
		// A null type becomes the empty string, which keeps fallbackReason non-null through this
		// setter.
		fallbackReason = type == null ? "" : type;
	}

	/**
	 * The fallback reason, "" when there was none.
	 */
	String getFallbackMode() {
		return fallbackReason;
	}

	/**
	 * Returns the same string as getFallbackMode.
	 */
	String getEntryDetail() {
		return fallbackReason;
	}

	/**
	 * 1 ("priorfail") when the reader gave a reason the chip could not be used, 0 otherwise.
	 */
	int getFallbackState() {
		// For example "noread" gives 1 and "" gives 0; fallbackReason must not be null here, which
		// is why setFallbackType and reset store "" instead.
		return fallbackReason.length() > 0 ? 1 : 0;
	}

	void setEntryMode(int entryMode) {
		// Stored on the instance, so destroy loses it.
		this.posEntryMode = entryMode;
	}

	/**
	 * Passed to the start command as its fallback flag: after the reader fell back, the restarted
	 * read keeps the card slot and contactless off.
	 */
	boolean requiresDukpt() {
		// Returns the same flag as isFallback.
		return fallbackMode;
	}

}
