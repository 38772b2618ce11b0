/*
 * Holds one decoded device reply: raw data, a response code, a field map, and flags for write,
 * read, error, encryption, card presence, fallback and insufficient data. Three constructors build
 * it, one each for read results, write results named by a flag string, and general replies. The
 * general one either marks "MSR" or sentinel replies decoded or, by response code, sets encrypted
 * and cardPresent and parses fields with TlvParser or fixed offsets. Parsing also writes shared
 * ClientState, namely lastResponse and the fallback settings, and DeviceHandler routes the reply
 * by its getters.
 */
package com.talvilin.middleware.device;

import com.talvilin.middleware.struct.HexDump;

import java.util.HashMap;

class DeviceResponse {
	//fields

	private String rawData;
	/**
	 * Stays null until a parser fills it, so getTrackData and getKsn need a parsed response.
	 */
	private HashMap<String, String> responseFields;
	/**
	 * Keeps -1 for read results, whose constructor never sets it.
	 */
	private int responseCode = -1;
	private boolean encrypted;
	private boolean cardPresent;
	private boolean decodedOk = false;
	private boolean returnToMenu;
	private boolean error = false;
	private String errorMessage;
	private boolean writeResult;
	private MiddlewareError errorCode;
	private int writeResultCode;
	/**
	 * Same value DeviceHandler treats as a cancel.
	 */
	private final int sentinelCode = -1337;
	private boolean fallback = false;
	private int readStatus;
	private boolean readResult;
	private boolean replyFlag;
	//constructors

	DeviceResponse (int responseLength, String rawData, boolean isReadResult, boolean replyFlag) {
		logInfo("isReadResult = " + isReadResult);
		decodedOk = true;
		this.replyFlag = replyFlag;
		setReadResult(isReadResult);
		setReadStatus(responseLength);
		this.rawData = rawData;


	}
	/**
	 * Only the flags "WriteResult" and "WriteOK" mark a write result whose code equals
	 * responseCode; any other flag leaves it neither a write result nor decoded.
	 */
	DeviceResponse (int responseCode, String rawData, String writeFlag) {//constructor for write result
		this.responseCode = responseCode;
		this.rawData = rawData;
		if (writeFlag.equals("WriteResult") || writeFlag.equals("WriteOK")) {
			decodedOk = true;
			writeResult = true;
			writeResultCode = responseCode;
		}
	}
	DeviceResponse (int i, String rawData) {

		logInfo("Is data writeresult? " + rawData.equals("WriteResult"));
		this.responseCode = i;
		this.rawData = rawData;
		if (rawData.equals("WriteResult")) {
			decodedOk = true;
			writeResult = true;
			writeResultCode = i;
		} else {
			// "MSR" data or the sentinel code count as decoded without any field parsing.
			if (rawData.equals("MSR") || i == sentinelCode) {
				decodedOk = true;
			} else {
				int len = rawData.length();
				logDebug("data !MSR and i !MSR.. Length = " + len);
				// While ClientState.pendingFiles is non-empty, the data goes to decomposeMd5
				// instead of code-based parsing.
				if (ClientState.pendingFiles.size() > 0) decomposeMd5(rawData);
				else decomposeData(rawData);
			}
		}
	}
	//getters
	int getWriteResultCode () {
		return writeResultCode;
	}
	boolean isWriteResult () {
		// && binds tighter than ||, so this is writeResult, or callbacksEnabled together with not
		// readResult; e.g. writeResult false, callbacksEnabled true and readResult false gives
		// true.
		if (writeResult || ClientState.callbacksEnabled && !readResult) {
			return true;
		}
		return false;
	}
	MiddlewareError getErrorCode () {
		return errorCode;
	}
	boolean hasError () {
		return error;
	}
	int getResponseCode () {
		return responseCode;
	}
	String getTrackData () {
		return responseFields.get("trackdata");
	}
	boolean isEncrypted () {
		return encrypted;
	}
	HashMap<String, String> getDeviceFields () {
		return responseFields;
	}
	boolean isDecoded () {
		return decodedOk;
	}
	boolean isFallback () {
		return fallback;
	}
	boolean isCardPresent () {
		return cardPresent;
	}
	String getKsn () {
		return responseFields.get("KSN");
	}
	int getReadStatus () {
		return readStatus;
	}
	boolean isReadResult () {
		return readResult;
	}
	String getRawData () {
		return rawData;
	}
	boolean isReplyFlag () {
		return replyFlag;
	}
	//privates
	private void setReadStatus (int readStatus) {
		this.readStatus = readStatus;
	}
	/**
	 * The LogHelper is built lazily from the current ClientState's log listener and is shared with
	 * logDebug and logInfo.
	 */
	private void logTagged (String tag, String text) {
		if (logger == null) logger = new LogHelper(ClientState.getCurrent().getLogListener());
		logger.logInfo(tag, text);
	}
	private void setReturnToMenu (boolean returnToMenu) {
		this.returnToMenu = returnToMenu;
	}
	/**
	 * Each code sets encrypted and cardPresent before parsing, because parseResponseFields passes
	 * both to TlvParser. Unlisted codes parse nothing, so decodedOk stays false.
	 */
	private void decomposeData (String data) {
		logDebug("Decomposing Data");
		switch (responseCode) {
		case 0:
			decomposeRaw(data);
			break;
		case 242:
			decomposeDeviceInfo(data);
			break;
		case 42:
			decomposeEncrypted(data);
			break;
		case 43:
			decomposeKsnTrack(data);
			break;
		case 44:
			decomposeTrack2(data);
			break;
		case 45:
			decomposeTrackOnly(data);
			break;
		case 52:
			decomposeGeneric(data);
			break;
		case 46:
			decomposeSimple(data);
			break;
		case 53:
			decomposeEncryptedData(data);
			break;
		case 54:
			decomposeEncryptedTrack(data);
			break;
		default:
			break;
		}
	}
	private void setReadResult (boolean isReadResult) {
		this.readResult = isReadResult;
	}
	private void decomposeDeviceInfo (String data) {
		decodedOk = true;
		encrypted = false;
		cardPresent = false;
		error = false;
		parseDeviceFields(data);
	}
	/**
	 * Slices fixed character ranges, so data needs at least 148 characters, or substring throws
	 * StringIndexOutOfBoundsException; e.g. productID is characters 16 to 47.
	 */
	private void parseDeviceFields (String data) {
		String tag_VID = "vendorID";
		String vendorID = data.substring(0, 16);
		String tag_PID = "productID";
		String productID = data.substring(16, 48);
		String tag_serialNum = "serialNum";
		String serialNum = data.substring(48, 80);
		String tag_HW_Version = "hwVersion";
		String hwVersion = data.substring(80, 96);
		String tag_SW_Version = "swVersion";
		String swVersion = data.substring(96, 112);
		String tag_deviceState = "deviceState";
		String deviceState = data.substring(112, 114);
		String tag_batteryLevel = "batteryLevel";
		String batteryLevel = data.substring(114, 116);
		String tag_misc = "misc";
		String misc = data.substring(116, 148);

		HashMap<String, String> map = new HashMap<String, String>();
		map.put(tag_VID, vendorID);
		map.put(tag_PID, productID);
		map.put(tag_serialNum, serialNum);
		map.put(tag_HW_Version, hwVersion);
		map.put(tag_SW_Version, swVersion);
		map.put(tag_deviceState, deviceState);
		map.put(tag_batteryLevel, batteryLevel);
		map.put(tag_misc, misc);
		responseFields = map;
		for (String key : map.keySet()) {
			logInfo("Key = " + key + " | Value = " + map.get(key));
		}
	}
	/**
	 * Parses the rawData field rather than the argument; the general constructor passes that same
	 * string, so they match.
	 */
	private void decomposeTrackOnly (String data) {
		decodedOk = true;
		encrypted = true;
		cardPresent = true;
		parseResponseFields(rawData);
	}
	/**
	 * Sets flags only: no fields are parsed, responseFields stays null and decodedOk is not set
	 * here.
	 */
	private void decomposeSimple (String data) {
		encrypted = true;
		cardPresent = true;
	}
	private void decomposeTrack2 (String data) {
		encrypted = true;
		cardPresent = true;
		parseResponseFields(data);
	}
	private void decomposeRaw (String data) {
		encrypted = false;
		cardPresent = false;
		parseResponseFields(data);
	}
	private void decomposeEncrypted (String data) {
		encrypted = true;
		cardPresent = false;
		parseResponseFields(rawData);
	}
	private void decomposeKsnTrack (String data) {
		encrypted = true;
		cardPresent = false;

		parseResponseFields(data);
	}
	private void decomposeGeneric (String data) {
		encrypted = true;
		cardPresent = false;

		parseResponseFields(data);
	}

	private void decomposeEncryptedTrack (String data) {
		encrypted = true;
		cardPresent = true;
		parseResponseFields(data);
	}

	private void decomposeEncryptedData (String data) {
		encrypted = false;
		cardPresent = false;
		parseResponseFields(data);
	}
	
	/**
	 * A null map becomes a BAD_SWIPE error, and a map of zero or one entries only sets
	 * insufficientData. A larger map becomes ClientState.lastResponse and marks the reply decoded.
	 */
	private void parseResponseFields (String data) {
		TlvParser parser = TlvParser.getInstance();
		responseFields = parser.parseTlv(data, encrypted, cardPresent);
		// Returns before lastResponse is updated, so DeviceHandler can still hand back the
		// previous full map when it finishes.
		if (responseFields != null && responseFields.size() <= 1) {//too few fields: flag the response as insufficient data
			error = false;
			insufficientData = true;
		return;
		}
		ClientState.lastResponse = responseFields;

		// DF79 is replaced with a fixed date value
		if (responseFields != null && responseFields.containsKey("DF79")) {
			String sendTime = HexDump.asciiToHex("20160719");
			responseFields.put("DF79", sendTime);
		}

		if (responseFields == null) {
			errorMessage = "E99|Bad Swipe";
			errorCode = MiddlewareError.BAD_SWIPE;
			error = true;
		} else {
			logInfo((responseFields != null) ? "Is Decoded" : "Not Decoded");
			if (responseFields != null) {
				decodedOk = true;
				if (responseFields.containsKey("9F39")) {
					String sF39 = responseFields.get("9F39");
					// The 9F39 value is parsed as a decimal integer; two of the cases record
					// fallback with a type on the current ClientState, and one sets returnToMenu.
					int mode = Integer.parseInt(sF39);
					logTagged(simpleClassName, "9F39 = " + mode);
					ClientState client;
					switch (mode) {
					case 0x5a:
						fallback = true;
						client = ClientState.getCurrent();
						client.setFallback(fallback);
						client.setFallbackType("noapps");
						break;
					case 0x50:
						fallback = true;
						client = ClientState.getCurrent();
						client.setFallback(fallback);
						client.setFallbackType("noread");
						break;
					case 0x5b:
						setReturnToMenu(true);
						break;
					case 0x00:
						break;
					}
				}
			}
		}
	}
	private void logDebug (String text) {
		if (logger == null) logger = new LogHelper(ClientState.getCurrent().getLogListener());
		logger.logDebug(getClass().getSimpleName(), text);
	}
	private void logInfo (String text) {
		if (logger == null) logger = new LogHelper(ClientState.getCurrent().getLogListener());
		logger.logInfo(getClass().getSimpleName(), text);
	}
	/**
	 * Only logs the data; no fields or flags are set.
	 */
	protected void decomposeMd5 (String rawData) {
		logDebug("Decomposing MD5 with" + rawData);
	}
	/**
	 * Set only by parseResponseFields; DeviceHandler.checkResponse turns it into a NO_ERROR_FINISH
	 * exception.
	 */
	public boolean isInsufficientData() {
		return insufficientData;
	}
	private boolean insufficientData;
	private LogHelper logger;
	private final String simpleClassName = DeviceResponse.class.getSimpleName();
}
