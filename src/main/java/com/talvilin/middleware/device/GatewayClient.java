/*
 * Builds form-encoded request bodies for a payment gateway and posts them on background threads,
 * handing parsed replies to a ResponseHandler. Each send method takes fields out of a caller's
 * parameter map, builds a hash path with buildPath, and adds card data taken from device tags as
 * iccdata, magstripe or keyed fields. It then merges the leftover parameters through appendParams
 * and starts a PostThread via postAsync. State is shared through ClientState's static fields (api
 * key and pin, shared parameters, host, timeout) and its singleton (fallback, entry mode, pending
 * flag). buildSale only returns the body; the other send methods post it themselves.
 */
package com.talvilin.middleware.device;

import com.talvilin.middleware.interfaces.OnLog;
import com.talvilin.middleware.publicclasses.TRANS_STATUS;
import com.talvilin.middleware.struct.CurrencyAmount;
import com.talvilin.middleware.struct.HexDump;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for interacting with payment gateway
 */
class GatewayClient {

	/**
	 * Supplies the random seed that buildPath puts into each request hash, so two identical
	 * requests still get different hashes.
	 */
	private static final SecureRandom SEED_RANDOM = new SecureRandom();

	/**
	 * Default gateway target, used when a request's parameters carry no "target"; set by setHost
	 * and by postAsync whenever it is given a non-null host.
	 */
	private String host;
	/**
	 * Receives each gateway reply from PostThread; it is only assigned when the factory is given a
	 * non-null handler.
	 */
	private ResponseHandler responseHandler;
	private final OnLog logCallback;
	/**
	 * Created lazily by the log helpers on first use, wrapping logCallback.
	 */
	private LogHelper logger;


	/**
	 * Private so instances are made only through create.
	 */
	private GatewayClient(ResponseHandler responseHandler, OnLog logCallback) {
		if (responseHandler != null) this.responseHandler = responseHandler;
		this.logCallback = logCallback;
	}

	static GatewayClient create(ResponseHandler responseHandler, OnLog callBack) {
		return new GatewayClient(responseHandler, callBack);
	}

	/**
	 * Returns "m/<seed>/<md5 hex>/", where the MD5 covers "command:key:amount:invoice:seed". Null
	 * fields hash as empty strings. Callers pass ClientState.apiPin as key.
	 */
	private String buildPath(String command, String amount, String invoice,
							 String key) {
		String str = "";
		if (amount == null)
			amount = "";
		if (command == null)
			command = "";
		if (invoice == null)
			invoice = "";
		if (key == null)
			key = "1234"; // default key if no key is supplied
		// Masking with Long.MAX_VALUE clears the sign bit, so the seed is never negative and never
		// has a leading minus. The same seed text goes into both the hashed string and the plain
		// path.
		String seed = String.valueOf(SEED_RANDOM.nextLong() & Long.MAX_VALUE);
		str = command + ":" + key + ":" + amount + ":" + invoice + ":"
				+ seed;
		// Example: command "capture", key "k", amount "12.50", invoice "7", seed "99" hashes
		// "capture:k:12.50:7:99" and yields "m/99/<32 hex chars>/".
		return "m/" + seed + "/" + md5(str) + "/";
	}

	/**
	 * Appends every shared parameter not already carried by named fields as "&UM<key>=<value>",
	 * with values copied as given.
	 */
	private String appendParams(String message, HashMap<String, String> params) {

		// Merging into the static map means parameters from earlier calls stay and are sent again
		// with later requests, unless a later call overwrites them with a new value.
		ClientState.sharedParams.putAll(params);

		// Works on a copy so that removing the excluded keys leaves ClientState.sharedParams
		// unchanged.
		HashMap<String, String> temp = new HashMap<String, String>(ClientState.sharedParams);
		//remove unwanted values
		temp.remove("tip");
		temp.remove("tax");
		temp.remove("amount");
		temp.remove("invoice");
		temp.remove("command");
		temp.remove("target");
		temp.remove("isEncrypted");
		temp.remove("pin");
		temp.remove("key");
		temp.remove("KSN");

		// HashMap iteration order is unspecified, so the order of the extra fields can vary
		// between runs.
		Iterator<String> iterator = temp.keySet().iterator();
		while(iterator.hasNext()){
			String key = iterator.next();
			logDebug("Adding: " + key + "=" + temp.get(key));
			message += String.format("&UM%s=%s", key == null ? "" : key, temp.get(key));
		}

		return message;
	}

	/**
	 * Adds the ICC tag object as UMiccdata; on the unencrypted path DFAE02 must be present
	 * (getString throws otherwise) and is removed before serialization.
	 */
	private String appendIccData(String message, JSONObject jsonObject, boolean isEncrypted, String magData, String KSN) throws JSONException {
		if(!isEncrypted){
			String dfae02 = jsonObject.getString("DFAE02");
			HashMap<String, String> parsedTags = TlvParser.getInstance().parseTlv(dfae02, false, false);
			jsonObject.remove("DFAE02");
			jsonObject.toString();

			String mag56 = parsedTags.get("56");
			String mag57 = parsedTags.get("57");

			String magPar = "";
			if(mag56 != null) {
				magPar = "%" + HexDump.hexToAscii(mag56) +"?";
			}
			if(mag57 != null) {
				magPar += ";" + mag57 + "?";
			}
		}

		else{
			jsonObject.toString();

			JSONObject obj = new JSONObject();
			obj.put( "k", KSN);
			obj.put( "p", "c");
			obj.put( "t",jsonObject.get("DFAE02"));
			obj.toString();

		}
		// Whichever branch ran, the result is the object's current JSON text, so on the encrypted
		// path DFAE02 is still inside it.
		return message + "&UMiccdata=" + jsonObject.toString();

	}

	/**
	 * Edits jsonObject in place and returns its JSON. It throws JSONException if tag 57 is
	 * missing, because get does not return null.
	 */
	private String cleanIccTags(JSONObject jsonObject) throws JSONException {



		// When tag 57 holds the FFFFFF marker, the value of 57 is taken from DFAE02 without its
		// first two characters. 5A becomes the part of that value before the first 'D': DFAE02
		// "00123D45" gives 57 "123D45" and 5A "123".
		if(((String) jsonObject.get("57")).contains("FFFFFF")) {
			String dfae02 = (String) jsonObject.get("DFAE02");
			if (dfae02 != null){
				dfae02 = dfae02.substring(2);
				logTagged("Tag 57 length = ", String.valueOf(dfae02.length()));
				jsonObject.put("57",dfae02);
				jsonObject.put("5A", dfae02.split("D")[0]);
			}
		}

		// Both DFAE tags are dropped whether or not the substitution ran.
		jsonObject.remove("DFAE02");
		jsonObject.remove("DFAE03");

		return jsonObject.toString();

	}

	/**
	 * Records the entry mode in state and appends "&UMentryMode=<type>". In fallback mode the
	 * given type is replaced with a fallback description.
	 */
	private String appendEntryMode(boolean fallbackMode, String emvType, ClientState state, String message) {
		// Mode 1 marks fallback and mode 2 marks normal entry; the value is stored in ClientState
		// through setEntryMode.
		int entryMode = 1;
		if (!fallbackMode) {
			entryMode = 2;
		} else {

			String emvState = "fallback";
			// Fallback state 1 with entry detail "swipe" produces "fallback,priorfail,swipe". Any
			// state other than 1 or 2 gives "fallback,swipe".
			switch (state.getFallbackState()) {
				case 1:
					emvState += ",priorfail";
					break;
				case 2:
					emvState += ",priorsuccess";
					break;
				default:
					break;
			}
			emvState += "," + state.getEntryDetail();
			emvType = emvState;

		}
		state.setEntryMode(entryMode);

		// Applies in both modes, for example "icc" becomes "icc,tipadjust".
		if (ClientState.tipAdjustEnabled) {
			emvType = emvType + ",tipadjust";
		}
		logInfo("Fallback Mode = " + fallbackMode);
		message = message + String.format("&UMentryMode=%s", emvType);
		logDebug("EntryMode = " + emvType);

		return message;
	}

	/**
	 * Both branches append the same field; they differ only in whether DFAE02 is removed from the
	 * object first.
	 */
	private String appendIccPayload(boolean isEncrypted, JSONObject jsonObject, String message) {
		if (!isEncrypted) {
			jsonObject.remove("DFAE02");
			message += String.format("&UMiccdata=%s", jsonObject.toString());
		} else {
			message += String.format("&UMiccdata=%s",jsonObject.toString());
		}
		return message;
	}

	/**
	 * Reports whether DFAE03 differs from a fixed string of twenty zeros. When iccData is false,
	 * or DFAE03 is absent or unparsable, dfae03 stays empty and the method returns true.
	 */
	private boolean isEncrypted(String encryptedData, boolean iccData) {
		String dfae03 = "";
		if(iccData) {
			try {
				JSONObject jsonObject = new JSONObject(encryptedData);
				if (jsonObject.has("DFAE02")) {
					String dfae02 = (String) jsonObject.get("DFAE02");

				}
				if (jsonObject.has("DFAE03")) {
					dfae03 = (String) jsonObject.get("DFAE03");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Plain equals comparison, so any difference, including extra whitespace or different
		// length, counts as encrypted.
		boolean isEncrypted = !dfae03.equals("00000000000000000000");
		logDebug("is Encrypted? " + isEncrypted);

		return isEncrypted;

	}

	/**
	 * Turns hex-encoded swipe data into "track1track2", each ending in '?'. If neither track is
	 * found, the decoded text minus its first two characters is returned instead.
	 */
	private String parseMagData(String mag) {
		mag = HexDump.hexToAscii(mag);
		logDebug("Mag length = " + mag.length());

		String track1 = "";
		String track2 = "";
		String m = mag;
		// The first two decoded characters are always skipped before searching for sentinels, and
		// they never appear in the output.
		m = m.substring(2);
		int ss1 = m.indexOf("%");
		int es2 = m.indexOf("?");
		logDebug("ss1 = " + ss1);
		logDebug("es2 = " + es2);
		// Track 1 runs from the first '%' to the first '?'. Example: "%B12^X?;34=5?" gives track1
		// "%B12^X?", and the remaining text becomes "?;34=5?".
		if (ss1 >= 0 && es2 > 0) {
			track1 = m.substring(ss1, es2) + "?";
			logDebug("Track 1 length = " + track1.length());
			m = m.substring(es2);
			logDebug("Rest of Mag length = " + m.length());

		}
		// Track 2 runs from the first ';' to the last '?' of what remains, giving ";34=5?" in the
		// example above.
		ss1 = m.indexOf(";");
		es2 = m.lastIndexOf("?");
		if (ss1 >= 0 && es2 > 0) {
			track2 = m.substring(ss1, es2) + "?";
			logDebug("Track 2 length = " + track2.length());
		}

		if (!(track1.length() == 0 && track2.length() == 0)) {
			m = track1 + track2;
		}
		logDebug("MagData length = " + m.length());

		return m;
	}

	/**
	 * Posts the body and returns the whole reply, with every line ending in "\n". Unknown-host and
	 * read-timeout errors come back as "ExceptionName|message" strings, while any other
	 * IOException is thrown to the caller.
	 */
	private String postToGateway(String request, String host) throws IOException {
		logDebug("Host (Posting to Gateway) = " + host);

		try {

			URL url = new URL(host);
			logInfo("URL: " + url.toString());
			URLConnection conn = url.openConnection();
			// Reads time out one second before the configured overall timeout;
			// ClientState.timeoutSeconds of 30 gives a read timeout of 29000 ms.
			conn.setReadTimeout( (ClientState.timeoutSeconds - 1) * 1000);
			conn.setDoOutput(true);
			OutputStreamWriter wr = new OutputStreamWriter(conn
					.getOutputStream());

			try {
				wr.write(request);
				wr.flush();
			} finally {
				wr.close();
			}
			logInfo("Wrote Request");
			BufferedReader rd = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			try {
				StringBuilder sb = new StringBuilder();

				String line = null;
				logInfo("Preparing read lines");
				// readLine drops line terminators, so each one is added back as "\n".
				while ((line = rd.readLine()) != null) {
					sb.append(line + "\n");

				}

				logInfo("Read lines");

				return sb.toString();
			} finally {
				rd.close();
			}
		} catch (UnknownHostException ex) {

			logDebug(ex.getMessage());
			ex.printStackTrace();

			return "UnknownHostException|" + ex.getMessage();

		} catch (SocketTimeoutException ex) {
			logDebug("Timeout reading from gateway");
			return "SocketTimeoutException|" + ex.getMessage();
		}

	}

	/**
	 * Decodes a form-encoded value as UTF-8; the catch returns the input unchanged, though Java
	 * platforms always support UTF-8.
	 */
	private static String formDecode(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * Returns the MD5 digest as 32 lowercase hex characters, or an empty string if MD5 is
	 * unavailable.
	 */
	private static String md5(String string) {
		byte[] hash;
		String md5Digest = "";
		try {
			// getBytes uses the platform default charset, so non-ASCII input can hash differently
			// on different platforms.
			hash = string.getBytes();

			MessageDigest m = MessageDigest.getInstance("MD5");
			m.update(hash, 0, hash.length);
			hash = m.digest();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < hash.length; ++i) {
				// Masking with 0xFF makes negative bytes print as two hex digits, and single-digit
				// values are padded: byte 0x0A gives "0a".
				String s = Integer.toHexString(hash[i] & 0xFF);
				if (s.length() == 1) {
					sb.append('0');
				}
				sb.append(s);
			}
			md5Digest = sb.toString();
		} catch (NoSuchAlgorithmException ex) {

		}

		return md5Digest;
	}

	/**
	 * Builds a JSON object with one string entry per map key.
	 */
	private String toJson(HashMap<String, String> params) {
		return new JSONObject(params).toString();
	}


	/**
	 * All three log helpers create the shared LogHelper on first use. This one passes the caller's
	 * tag, while the other two use the class's simple name.
	 */
	private void logTagged(String tag, String msg) {
		if(logger == null){
			logger = new LogHelper(logCallback);
		}
		logger.info(tag, msg);
	}

	private void logDebug(String msg) {
		if(logger == null){
			logger = new LogHelper(logCallback);
		}
		logger.info(getClass().getSimpleName(), msg);
	}

	private void logInfo(String msg) {
		if(logger == null){
			logger = new LogHelper(logCallback);
		}
		logger.debug(getClass().getSimpleName(), msg);
	}

	/**
	 * Removes four tag keys from the caller's map itself, so the caller sees them gone, then
	 * copies the remaining tags into a JSON object.
	 */
	JSONObject tagsToJson(HashMap<String, String> iccTags) {
		iccTags.remove("1005");
		iccTags.remove("100e");
		iccTags.remove("9000");
		iccTags.remove("9001");
		JSONObject jsonObject = new JSONObject();
		try {
			
			for (String key: iccTags.keySet()) {

				String newKey = key;
				jsonObject.put(newKey, (String) iccTags.get(key));

			}
		} catch (JSONException e) {
			e.printStackTrace();

			logInfo("Tags JSONIzed");

			// If putting tags fails, the object is rebuilt from the whole map in one step.
			jsonObject = new JSONObject(iccTags);
		}
		return jsonObject;
	}

	/**
	 * Posts a decline carrying the device fields as iccdata. It removes software, invoice, amount
	 * and target from transParams, and it also accepts a null map.
	 */
	void sendDecline(DeviceResponse currentResponse, HashMap<String, String> transParams) {

		String key = ClientState.apiKey;
		String pin = ClientState.apiPin;
		String invoice = "";
		String amount = "";
		// The amount here is used exactly as given, with no two-decimal normalization, and it goes
		// into the hash that way.
		if (transParams != null) {
			String software = transParams.remove("software");
			invoice = transParams.remove("invoice");
			amount = ((String) transParams.remove("amount"));
		}

		String path = buildPath("cc:decline", amount,
				invoice, pin);

		HashMap<String, String> tags = currentResponse.getDeviceFields();
		// Serializing a map always yields a string, so the null checks below always see iccData
		// set.
		String iccData = new JSONObject(tags).toString();
		if (iccData != null) {
			try{
				boolean isEncrypted = isEncrypted(iccData, true);
				logDebug("Is Encrypted?? ->" + isEncrypted);
				JSONObject jsonObject = new JSONObject(iccData);
				// For unencrypted data both DFAE tags are stripped before sending. If parsing
				// fails, the unmodified JSON is sent.
				if (!isEncrypted) {
					jsonObject.remove("DFAE02");
					jsonObject.remove("DFAE03");
					iccData = jsonObject.toString();
				}
			}catch (JSONException e){
				e.printStackTrace();
			}
		}

		logInfo("ICC data = [" + (iccData == null ? 0 : iccData.length()) + " chars]");
		String message = "";
		message = String
				.format(message + "UMkey=%s", key == null ? "" : key);
		message += String.format("&UMhash=%s", path);

		message += String.format("&UMcommand=%s", "cc:decline");

		message += String.format("&UMamount=%s", amount == null ? ""
				: amount);
		message += String.format("&UMiccdata=%s", iccData == null ? ""
				: iccData);
		message += String.format("&UMenablePartialAuth=%s", "yes");

		if (transParams == null) {
			transParams = new HashMap<String, String>();
		}
		// The target is removed here so that appendParams does not add it as a form field.
		String tmpUrl = transParams.remove("target");
		String url = (tmpUrl == null) ? host : tmpUrl;

		postAsync(appendParams(message, transParams), url);

	}

	/**
	 * Posts a void:release for refNum with the amount normalized. transParams must be non-null and
	 * contain "amount"; otherwise the cast and replaceAll throw.
	 */
	void sendVoidRelease(DeviceResponse currentResponse, HashMap<String, String> transParams, String refNum) {

		String key = ClientState.apiKey;
		String pin = ClientState.apiPin;
		String software = transParams.remove("software");
		String invoice = transParams.remove("invoice");
		// Normalizing by stripping dots and reinserting one before the last two digits: "12.50"
		// becomes "1250" and then "12.50", "12.5" becomes "1.25", and fewer than two digits throws
		// StringIndexOutOfBoundsException.
		String amount = ((String) transParams.remove("amount")).replaceAll(
				"\\.", "");
		amount = amount.substring(0, amount.length() - 2) + "."
				+ amount.substring(amount.length() - 2);

		String path = buildPath("void:release", amount,
				invoice, pin);

		HashMap<String, String> tags = currentResponse.getDeviceFields();
		String iccData = new JSONObject(tags).toString();
		if (iccData != null) {
			try{
				boolean isEncrypted = isEncrypted(iccData, true);
				logDebug("Is Encrypted?? ->" + isEncrypted);
				JSONObject jsonObject = new JSONObject(iccData);
				if (!isEncrypted) {
					jsonObject.remove("DFAE02");
					jsonObject.remove("DFAE03");
					iccData = jsonObject.toString();
				}
			}catch (JSONException e){
				e.printStackTrace();
			}
		}

		logInfo("ICC data = [" + (iccData == null ? 0 : iccData.length()) + " chars]");

		String message = "";
		message = String
				.format(message + "UMkey=%s", key == null ? "" : key);
		message += String.format("&UMhash=%s", path);
		message += String.format("&UMrefNum=%s", refNum);
		message += String.format(
				"&UMsoftware=%s", software == null ? "" : software);

		message += String.format("&UMcommand=%s", "void:release");

		message += String.format("&UMamount=%s", amount == null ? ""
				: amount);
		message += String.format("&UMinvoice=%s", invoice == null ? ""
				: invoice);

		message += String.format("&UMiccdata=%s", iccData == null ? ""
				: iccData);
		message += String.format("&UMenablePartialAuth=%s", "yes");
		message += String.format("&UMreasonCode=%s","2517");

		String tmpUrl = transParams.remove("target");
		String url = (tmpUrl == null) ? host : tmpUrl;

		postAsync(appendParams(message, transParams), url);

	}

	/**
	 * Posts a capture for refNum with the device fields merged into iccTags as iccdata, and
	 * optional tipAmount normalized the same way as the amount.
	 */
	void sendCaptureIcc(DeviceResponse currentTransaction,
					 HashMap<String, String> transParams, String refNum,
					 HashMap<String, String> iccTags) {

		String key = ClientState.apiKey;
		String pin = ClientState.apiPin;
		String software = transParams.remove("software");
		String invoice = transParams.remove("invoice");
		String url = transParams.remove("target");
		String amount = ((String) transParams.remove("amount")).replaceAll(
				"\\.", "");

		amount = amount.substring(0, amount.length() - 2) + "."
				+ amount.substring(amount.length() - 2);
		String tip = null;
		if (transParams.containsKey("tipAmount")) {
			tip = ((String) transParams.remove("tipAmount")).replaceAll("\\.",
					"");

			tip = tip.substring(0, tip.length() - 2) + "."
					+ tip.substring(tip.length() - 2);
		}

		String path = buildPath("capture", amount,
				invoice, pin);

		// Device fields overwrite entries with the same keys in the caller's iccTags map, which is
		// changed in place.
		iccTags.putAll(currentTransaction.getDeviceFields());
		String iccData = toJson(iccTags);

		String message = "";
		message = String
				.format(message + "UMkey=%s", key == null ? "" : key);
		message += String.format("&UMhash=%s", path);
		message += String.format("&UMrefNum=%s", refNum);
		message += String.format(
				"&UMsoftware=%s", software == null ? "" : software);
		message += String.format("&UMcommand=%s", "capture");
		message += String.format("&UMamount=%s", amount == null ? ""
				: amount);
		message += String.format("&UMtip=%s", tip == null ? "" : tip);

		if (invoice != null) {
			message += String.format("&UMinvoice=%s", invoice);
		}
		// toJson never returns null, so this path always sends "icc" and always takes the iccdata
		// branch below.
		message += String.format("&UMentryMode=%s", iccData == null ? "swipe" : "icc");
		message += String
				.format("&UMenablePartialAuth=%s", "yes");
		if (iccData != null) {
			boolean isEncrypted = isEncrypted(iccData, true);

			if(!isEncrypted){
				try {
					JSONObject jsonObject = new JSONObject(iccData);
					jsonObject.remove("DFAE02");
					jsonObject.remove("DFAE03");
					iccData = jsonObject.toString();

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			message += String.format("&UMiccdata=%s", iccData);

		} else {
			message += String.format("&UMiccdata=%s", "");
		}

		String url2 = (url == null) ? host : url;

		postAsync(appendParams(message, transParams), url2);
		// The pending flag is set only after the thread has started, so a very fast reply can
		// arrive before it is set.
		ClientState.getInstance().setPending(true);


	}

	void setHost(String host) {
		this.host = host;
	}

	/**
	 * Returns at once. Each call starts a new thread, and the reply reaches responseHandler on
	 * that thread. A null host leaves the saved host unchanged.
	 */
	void postAsync(String request, String host) {
		if (host != null) {
			this.host = host; // save current host reference
		}
		PostThread postThread = new PostThread(request, host, false);
		postThread.start();

	}


	/**
	 * Posts a capture for refNum with no card data; the amount must have at least two digits, and
	 * it is normalized as in sendVoidRelease.
	 */
	void sendCapture(HashMap<String, String> transParams, String refNum) {

		String key = ClientState.apiKey;
		String pin = ClientState.apiPin;
		String software = transParams.remove("software");
		String invoice = transParams.remove("invoice");
		String url = transParams.remove("target");
		String amount = ((String) transParams.remove("amount")).replaceAll(
				"\\.", "");

		amount = amount.substring(0, amount.length() - 2) + "."
				+ amount.substring(amount.length() - 2);

		String path = buildPath("capture", amount,
				invoice, pin);


		String message = "";
		message = String
				.format(message + "UMkey=%s", key == null ? "" : key);
		message += String.format("&UMhash=%s", path);
		message += String.format("&UMrefNum=%s", refNum);
		message += String.format(
				"&UMsoftware=%s", software == null ? "" : software);
		message += String.format("&UMcommand=%s", "capture");
		message += String.format("&UMamount=%s", amount == null ? ""
				: amount);
		message += String.format("&UMinvoice=%s", invoice == null ? ""
				: invoice);
		message += String
				.format("&UMenablePartialAuth=%s", "yes");

		String url2 = (url == null) ? host : url;

		postAsync(appendParams(message, transParams), url2);
		// Marked pending after the post starts, the same as sendCaptureIcc and sendAdjust.
		ClientState.getInstance().setPending(true);


	}

	/**
	 * Returns, without posting, the full sale body built from transParams and the device's ICC or
	 * swipe data. The mode-specific fields come from tag 9F39, and entry mode and leftover
	 * parameters are appended last.
	 */
	String buildSale(HashMap<String, String> transParams) {

		String key = ClientState.apiKey;
		String pin = ClientState.apiPin;

		String software = transParams.remove("software");
		String command = transParams.remove("command");
		String tax = transParams.remove("tax");
		String timeout = transParams.remove("timeout");
		String invoice = transParams.remove("invoice");
		String magData = transParams.remove("magswipe");
		logInfo("Mag present = " + (magData != null));
		String iccTags = transParams.remove("iccdata");
		// When no iccdata parameter is given, the tags stored from an earlier authorization in
		// ClientState are used.
		if (iccTags == null && ClientState.authTags != null) {
			iccTags = new JSONObject(ClientState.authTags).toString();
		}

		boolean isContactless = Boolean.parseBoolean(transParams.remove("iscontactless"));
		String amount = transParams.remove("amount");
		logInfo("Amount = " + amount);
		// Example: "7.5" becomes "75" and then "0.75", so callers must send exactly two decimals.
		amount = amount.replaceAll("\\.", "");
		amount = amount.substring(0, amount.length() - 2) + "." + amount.substring(amount.length() - 2);
		String tip = transParams.remove("tip");

		JSONObject jsonObject = null;
		if (iccTags != null) {

			try {

				jsonObject = new JSONObject(iccTags);

				String tag9F39 = jsonObject.getString("9F39");
				tag9F39.equals("80");

				// the device amount (tag 9F02) may include a tip on top of the requested amount
				String amtTmpStr = (String) jsonObject.get("9F02");
				if (amtTmpStr != null) {
					CurrencyAmount transAmt = new CurrencyAmount(amount);
					float tmpAmt = Float.parseFloat(amount);
					float tmpAmt1 = Float.parseFloat(amtTmpStr);

					amtTmpStr = amtTmpStr.substring(0, amtTmpStr.length() - 2)
							+ "."
							+ amtTmpStr.substring(amtTmpStr.length() - 2);
					CurrencyAmount deviceAmt = new CurrencyAmount(amtTmpStr);

					// With a requested amount of 10.00 and a device amount of 12.50, tip becomes
					// the 2.50 difference and amount becomes the device total. When the device
					// amount is equal or lower, both stay as they were.
					if (deviceAmt.subtract(transAmt).toDouble() > 0) {
						tip = deviceAmt.subtract(transAmt).toString();
						amount = deviceAmt.toString();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// The hash is built after the tip adjustment, so the hashed amount matches the UMamount
		// that is sent.
		String path = buildPath(command, amount, invoice, pin);

		String message = "";
		message += String.format("UMkey=%s", key == null ? ""
				: key);
		message += String.format("&UMhash=%s", path);

		message += String.format("&UMamount=%s",
				amount == null ? "" : amount);
		message += String.format("&UMtip=%s",
				tip == null ? "" : tip);
		message += String.format(
				"&UMsoftware=%s", software == null ? ""
						: software);
		message += String.format("&UMcommand=%s",
				command == null ? "" : command);
		message += String.format("&UMtax=%s", tax == null ? ""
				: tax);
		message += String.format("&UMtimeout=%s",
				timeout == null ? "" : timeout);
		message += String.format("&UMinvoice=%s",
				invoice == null ? "" : invoice);

		message += String.format("&UMtermtype=%s", "castles");

		message += String.format("&UMenablePartialAuth=%s",
				"yes");

		ClientState state = ClientState.getInstance();
		boolean fallback = state.isFallback();
		String emvType = "";
		try {
			if (iccTags == null) {
				logInfo("Tags are null");
				emvType = "swipe";

				boolean isEncrypted = isEncrypted(magData, false);
				logDebug("Is Encrypted?? ->" + isEncrypted);
				// The encrypted payload is JSON with the KSN under "k", "c" under "p" and the raw
				// data under "t".
				if (isEncrypted && magData != null){
					JSONObject obj = new JSONObject();
					obj.put( "k", transParams.remove("KSN"));
					obj.put( "p", "c");
					obj.put( "t",magData);



					magData = obj.toString();

				}else if(magData != null){
					magData = parseMagData(magData);


				}
				if (magData != null) {
					message += String.format("&UMmagstripe=" + (isEncrypted  ? "enc://" : "") + "%s", magData);
				}
			} else {
				boolean isEncrypted = isEncrypted(iccTags, true);

				// entry mode from tag 9F39
				switch (Integer.parseInt(jsonObject.getString("9F39"))) {
					case 5:
					case 95:
						emvType = "icc";
						if (!isEncrypted) {
							// cleanIccTags is called for its in-place edits to jsonObject; its
							// returned string is not used.
							cleanIccTags(jsonObject);
							jsonObject.remove("DFAE02");
							jsonObject.toString();
						}
						message += String.format("&UMiccdata=%s", jsonObject.toString());
						break;
					case 7:
						emvType = "contactlessicc";
						message = appendIccPayload(isEncrypted, jsonObject, message);
						break;
					case 80:
					case 2:
					case 90:
						emvType = "swipe";
						// Here isEncrypted reflects the ICC tags and not the swipe data, so
						// magData may be null when it is wrapped or sent.
						if(isEncrypted){
							JSONObject obj = new JSONObject();
							obj.put( "k", transParams.remove("KSN"));
							obj.put( "p", "c");
							obj.put( "t",magData);
							magData = obj.toString();
						}else if(magData != null) {
							magData = parseMagData(magData);
						}

						message += String.format("&UMmagstripe=" + (isEncrypted  ? "enc://" : "") +"%s", magData);
						break;
					case 1:
						emvType = "manual";
						// Keyed encrypted data also carries "o":"tlvkeyed", is URL-encoded, and
						// sends the first four characters of tag 5F24 as UMexpir.
						if(isEncrypted){
							JSONObject obj = new JSONObject();
							obj.put( "k", transParams.remove("KSN"));
							obj.put( "p", "c");
							obj.put( "t",magData);
							obj.put( "o", "tlvkeyed");
							String magDataTrans = obj.toString();
							message += String.format("&UMcard=" + (isEncrypted  ? "enc://" : "") +"%s", URLEncoder.encode(magDataTrans, "UTF-8"));
							message += "&UMexpir="+ jsonObject.getString("5F24").substring(0,4);
						}else if(magData != null) {
							// For unencrypted keyed entry, the PAN and CVV are read from TLV tags
							// 5A and DFAE61 of magData and converted from hex to ASCII.
							HashMap<String, String> parsedTags = TlvParser.getInstance().parseTlv(magData, false, false);

							String pan = HexDump.hexToAscii(parsedTags.get("5A"));
							String cvv = HexDump.hexToAscii(parsedTags.get("DFAE61"));
							message = message + "&UMexpir="+ jsonObject.getString("5F24").substring(0,4);
							message = message + "&UMcard="+ pan;
							message = message + "&UMcvv2="+ cvv;
						}
						break;
					case 91:
						emvType = "contactless";
						message = appendIccData(message, jsonObject, isEncrypted, magData, transParams.remove("KSN"));
						break;
					default:
						emvType = "";
						break;
				}
			}
		} catch (JSONException e) {
			// On a JSON error the fields appended so far stay in the message, and entry mode is
			// still added with the emvType reached.
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Entry mode is added even when card data failed, and it also records the mode in
		// ClientState.
		message = appendEntryMode(fallback, emvType, state, message);

		return appendParams(message, transParams);
	}

	/**
	 * Posts an adjust for refNum with the amount and optional tipAmount normalized to two
	 * decimals, then marks the transaction pending.
	 */
	void sendAdjust(HashMap<String, String> transParams, String refNum) {

		String key = ClientState.apiKey;
		String pin = ClientState.apiPin;
		String software = transParams.remove("software");
		String invoice = transParams.remove("invoice");
		String url = transParams.remove("target");
		String amount = ((String) transParams.remove("amount")).replaceAll(
				"\\.", "");

		amount = amount.substring(0, amount.length() - 2) + "."
				+ amount.substring(amount.length() - 2);
		String tip = null;
		if (transParams.containsKey("tipAmount")) {
			tip = ((String) transParams.remove("tipAmount")).replaceAll("\\.",
					"");
			tip = tip.substring(0, tip.length() - 2) + "."
					+ tip.substring(tip.length() - 2);
		}

		String path = buildPath("adjust", amount,
				invoice, pin);

		String message = "";
		message = String
				.format(message + "UMkey=%s", key == null ? "" : key);

		message += String.format("&UMhash=%s", path);
		message += String.format("&UMrefNum=%s", refNum);

		message += String.format(
				"&UMsoftware=%s", software == null ? "" : software);
		message += String.format("&UMcommand=%s", "adjust");
		message += String.format("&UMamount=%s", amount == null ? ""
				: amount);
		message += String.format("&UMtip=%s", tip == null ? "" : tip);

		message += String.format("&UMenablePartialAuth=%s", "yes");

		String url2 = (url == null) ? host : url;

		postAsync(appendParams(message, transParams), url2);
		ClientState.getInstance().setPending(true);


	}

	/**
	 * Sets the status to SENDING_VOID_RELEASE before building the request. It sends no amount, so
	 * the hash covers an empty amount.
	 */
	void sendVoid(HashMap<String, String> transParams, String refNum) {
		ClientState.setTransStatus(TRANS_STATUS.SENDING_VOID_RELEASE);
		String key = ClientState.apiKey;
		String pin = ClientState.apiPin;
		String software = transParams.remove("software");
		String invoice = transParams.remove("invoice");

		String path = buildPath("void:release", null,
				invoice, pin);

		String message = "";
		message = String
				.format(message + "UMkey=%s", key == null ? "" : key);
		message += String.format("&UMhash=%s", path);
		message += String.format("&UMrefNum=%s", refNum);
		message += String.format(
				"&UMsoftware=%s", software == null ? "" : software);
		message += String.format("&UMcommand=%s", "void:release");

		message += String.format("&UMinvoice=%s", invoice == null ? ""
				: invoice);
		message += String.format("&UMenablePartialAuth=%s", "yes");
		message += String.format("&UMreasonCode=%s","2517");

		String tmpUrl = transParams.remove("target");
		String url2 = (tmpUrl == null) ? host : tmpUrl;

		postAsync(appendParams(message, transParams), url2);

	}

	/**
	 * Runs one gateway post on its own thread and hands the result to responseHandler.
	 */
	class PostThread extends Thread {

		private final String request;
		private final boolean synchronous;
		private final String host;

		/**
		 * The synchronous flag selects the onError path in run; postAsync always passes false.
		 */
		public PostThread(String request, String host, boolean synchronous){

			this.request = request;
			this.host = host;
			this.synchronous = synchronous;
		}

		/**
		 * Splits the raw reply on '&' and '=' and form-decodes each key and value. A token without
		 * exactly one '=' gets an empty value, and "Error" or null returns null.
		 */
		private HashMap<String, String> parseResponse(String res) {

			if (res != null && !res.equals("Error")) {
				HashMap<String, String> result = new HashMap<String, String>();
				String[] tokens = res.split("&");
				for (String token : tokens) {
					String[] tkn = token.split("=");
					result.put(formDecode(tkn[0]), tkn.length == 2 ? formDecode(tkn[1]) : "");
				}

				return result;
			} else {
				return null;
			}

		}

		@Override
		public void run() {
			String result = "";
			String raw = "";
			logInfo("Request... = [" + request.length() + " chars]");
			try {
				raw = postToGateway(request,
						((ClientState.host.contains("http") ? "" : "https://") + ClientState.host + "/gate"));
				result = URLDecoder.decode(raw, "UTF-8");
				logInfo("Result... = " + result);
			} catch (IOException e) {
				// Any other IOException is reported to the handler as an unknown-host failure.
				result = "UnknownHostException";
			}

			if(synchronous){
				responseHandler.onError(result);
			}
			else{
				// Transport failures give the handler a null map along with the marker text. The
				// check runs on the decoded text, so a reply body containing either marker is
				// treated the same way.
				if (result.contains("UnknownHostException") || result.contains("SocketTimeoutException")) {
					responseHandler.onResult(null, result);
				} else {
					// The map is parsed from the raw reply and not from the already-decoded text,
					// so each value is decoded exactly once.
					responseHandler.onResult(parseResponse(raw), result);
				}

			}
		}

	}

}
