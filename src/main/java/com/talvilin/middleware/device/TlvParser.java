/*
 * Parses a hex-encoded TLV string into a map from tag to hex value, then post-processes known card
 * tags. The one shared parser holds three fixed tag lists. parseTlv tries each position against
 * the one-byte, two-byte and three-byte lists in that order, and stops at the first unknown tag or
 * at truncated input. Afterwards it derives keys such as trackdata, KSN and a PIN block under 99,
 * may reparse the DFAE02 value as nested TLV when recursing, and turns some values from hex into
 * ASCII. Logging uses a LogHelper built lazily from the ClientState context.
 */
package com.talvilin.middleware.device;

import com.talvilin.middleware.struct.HexDump;

import java.util.ArrayList;
import java.util.HashMap;

class TlvParser {
	/**
	 * Log tag passed to logInfo; logDebug and logTagDebug use the class's simple name instead.
	 */
	private static final String	TAG					= "s";
	private final ArrayList<String>	dfaeTags			= new ArrayList<String>();
	private static TlvParser		instance;
	/**
	 * Tags matched on the first two hex characters. No tag in the longer lists may start with one
	 * of these, or parseTlv would read it as a one-byte tag and misalign the rest of the string.
	 */
	private final ArrayList<String>	oneByteTags			= new ArrayList<String>();
	private final ArrayList<String>	twoByteTags			= new ArrayList<String>();
    private LogHelper logWriter;
    private ClientState terminalSession;
    ArrayList<String>               pendingTags         = new ArrayList<>();

	private TlvParser() {
		initOneByteTags();
		initTwoByteTags();
		initDfaeTags();
	}

	static TlvParser getInstance() {
		if (instance == null) {
			instance = new TlvParser();
		}
		return instance;
	}

	private void initOneByteTags() {
		oneByteTags.add("42"); // issuer id
		oneByteTags.add("4F");
		oneByteTags.add("50"); // app label
		oneByteTags.add("52");
		oneByteTags.add("56");
		oneByteTags.add("57");
		oneByteTags.add("5A"); // card number
		oneByteTags.add("5D");
		oneByteTags.add("61"); // application template
		oneByteTags.add("62");
		oneByteTags.add("6F"); // FCI template
		oneByteTags.add("70");
		oneByteTags.add("71"); // issuer script template 1
		oneByteTags.add("72"); // issuer script template 2
		oneByteTags.add("73");
		oneByteTags.add("77");
		oneByteTags.add("80");
		oneByteTags.add("81");
		oneByteTags.add("82"); // application interchange profile
		oneByteTags.add("83"); // command template
		oneByteTags.add("84");
		oneByteTags.add("86"); // issuer script command
		oneByteTags.add("87"); // application priority indicator
		oneByteTags.add("88");
		oneByteTags.add("89"); // authorization code
		oneByteTags.add("8A");
		oneByteTags.add("8C");
		oneByteTags.add("8D");
		oneByteTags.add("8E");
		oneByteTags.add("8F");
		oneByteTags.add("90");
		oneByteTags.add("91");
		oneByteTags.add("92");
		oneByteTags.add("93");
		oneByteTags.add("94");
		oneByteTags.add("95");
		oneByteTags.add("97");
		oneByteTags.add("99");
		oneByteTags.add("9A"); // transaction date
		oneByteTags.add("9B");
		oneByteTags.add("9C");
		oneByteTags.add("9D");
	}

	private void initTwoByteTags() {
		twoByteTags.add("5F20"); // cardholder name
		twoByteTags.add("5F24");
		twoByteTags.add("5F25");
		twoByteTags.add("5F28");
		twoByteTags.add("5F2A");
		twoByteTags.add("5F2D");
		twoByteTags.add("5F30"); // service code
		twoByteTags.add("5F34");
		twoByteTags.add("9F01");
		twoByteTags.add("9F02"); // amount authorized
		twoByteTags.add("9F03"); // amount other
		twoByteTags.add("9F06"); // AID
		twoByteTags.add("9F07"); // application usage control
		twoByteTags.add("9F09"); // application version #
		twoByteTags.add("9F0D"); // Issuer Action code - Default
		twoByteTags.add("9F0E"); // Issuer Action code - Denial
		twoByteTags.add("9F0F"); // Issuer Action code - Online
		twoByteTags.add("9F10"); // Issuer Application Data
		twoByteTags.add("9F11"); // Issuer Code Table Index
		twoByteTags.add("9F12");
		twoByteTags.add("9F15");
		twoByteTags.add("9F1A"); // Terminal Country Code
		twoByteTags.add("9F1C");
		twoByteTags.add("9F1D");
		twoByteTags.add("9F1E"); // IFD Serial Number / TSN
		twoByteTags.add("9F21"); // transaction time
		twoByteTags.add("9F26"); // application cryptogram
		twoByteTags.add("9F27"); // cryptogram info data
		twoByteTags.add("9F33"); // terminal capabilities
		twoByteTags.add("9F34"); // cvm results
		twoByteTags.add("9F35"); // terminal type
		twoByteTags.add("9F36"); // application transaction counter
		twoByteTags.add("9F37"); // unpredictable number
		twoByteTags.add("9F39"); // POS entry mode
		twoByteTags.add("9F40");
		twoByteTags.add("9F41");
		twoByteTags.add("9F45");
		twoByteTags.add("9F4C");
		twoByteTags.add("9F4E");
		twoByteTags.add("9F53");
		twoByteTags.add("9F6E");
		twoByteTags.add("9F70");
		twoByteTags.add("9F71");
		twoByteTags.add("9F7C");
		twoByteTags.add("DF01");
		twoByteTags.add("DF28");
		twoByteTags.add("DF29");
		twoByteTags.add("DFE1");
		twoByteTags.add("DFE2");
		twoByteTags.add("DF79");
		twoByteTags.add("DF78");
	}

	private void initDfaeTags() {
		dfaeTags.add("DFAE01");
		dfaeTags.add("DFAE02"); // track data
		dfaeTags.add("DFAE03"); // KSN
		dfaeTags.add("DFAE04");
		dfaeTags.add("DFAE05");
		dfaeTags.add("DFAE06");
		dfaeTags.add("DFAE10");
		dfaeTags.add("DFAE11");
		dfaeTags.add("DFAE12");
		dfaeTags.add("DFAE57");
		dfaeTags.add("DFAE5A");
		dfaeTags.add("DFAE61");
		dfaeTags.add("DFBE01");
		dfaeTags.add("DFBE02");
		dfaeTags.add("DFBE03");
		dfaeTags.add("DFBE04");
		dfaeTags.add("DFBE05");
		dfaeTags.add("DFBE06");
		dfaeTags.add("DFBE07");
		dfaeTags.add("DFBE08");
		dfaeTags.add("DFBE09");
		dfaeTags.add("DFBE0A");
		dfaeTags.add("DFBE0B");
		dfaeTags.add("DFBE0C");
		dfaeTags.add("DFBE10");
		dfaeTags.add("DFBE11");
		dfaeTags.add("DFBE12");
		dfaeTags.add("DFBE13");
		dfaeTags.add("DFBE14");
		dfaeTags.add("DFBE1A");
		dfaeTags.add("DFBE21");
		dfaeTags.add("DFBE22");
		dfaeTags.add("DFBE23");
		dfaeTags.add("DFBE24");
		dfaeTags.add("DFBE25");
		dfaeTags.add("DFBE26");
		dfaeTags.add("DFBE27");
		dfaeTags.add("DFBE28");
		dfaeTags.add("DFBE29");
		dfaeTags.add("DFBE2A");
		dfaeTags.add("DFBE2B");
		dfaeTags.add("DFBE2C");
		dfaeTags.add("DFC101");
		dfaeTags.add("DFC179");
		dfaeTags.add("DFC201");
		dfaeTags.add("DFC279");
		dfaeTags.add("DFCF51");
		dfaeTags.add("DF8120");
		dfaeTags.add("DF8121");
		dfaeTags.add("DF8122");
		dfaeTags.add("DFAE36");
		dfaeTags.add("DFAE37");
		dfaeTags.add("DFAE38");
	}

	/**
	 * Logs only the length of the track data, never its content, and returns the argument
	 * unchanged.
	 */
	private String logTrackData(String data) {
        logInfo(TAG,"data length = " + (data == null ? 0 : data.length()));
		logInfo(TAG,"trackdata length = " + (data == null ? 0 : data.length()));
		return data;
	}

	private ClientState getConfig() {
		if (terminalSession == null) terminalSession = ClientState.getInstance();
		return terminalSession;
	}

	/**
	 * Scans tlvString as hex, two characters per byte, into tag-to-value pairs; isRecursing picks
	 * between the track-data and the nested handling of DFAE02. Only index errors are caught, so a
	 * null tlvString throws NullPointerException.
	 */
	HashMap<String, String> parseTlv(String tlvString, boolean isRecursing, boolean nfcCall) {
		HashMap<String, String> tlvHashMap = new HashMap<String, String>();
		// Position in hex characters. Each branch leaves it two short of the next tag, so the
		// shared step at the loop end reaches it.
		int iterator = 0;
		try {
			while (iterator < tlvString.length()) {
				String tag;
				int valueLength;
				int endIndex;
				String tagValue;
				tag = tlvString.substring(iterator, iterator + 2);
				if (oneByteTags.contains(tag)) {
					// The length byte counts bytes and is doubled to hex characters. Example:
					// "5A08" followed by sixteen hex characters gives valueLength 16, endIndex
					// 0+4+16 = 20 and the value at 4..20; iterator becomes 18, and the step at the
					// loop end moves it to 20.
					valueLength = HexUtils.parseHexInt(tlvString.substring(iterator + 2, iterator + 4)) * 2;
					// A length byte above 127 marks the extended form: the next byte holds the
					// real length, and iterator shifts by 2 so the value offsets below skip it.
					// Example: "7081C8" reads 0x81 = 129, then C8 = 200 bytes, so endIndex is
					// 2+4+400 = 406 and the value starts at 6.
					if (valueLength / 2 > 127) {
						valueLength = HexUtils.parseHexInt(tlvString.substring(iterator + 2 + 2, iterator + 4 + 2)) * 2;
						iterator += 2;
					}
					endIndex = iterator + 4 + valueLength;
					tagValue = tlvString.substring(iterator + 4, endIndex);
                    logInfo(TAG,"TAG = " + tag + " Value length = " + tagValue.length());
					tlvHashMap.put(tag, tagValue);
					iterator = endIndex - 2;
				} else {
					tag = tlvString.substring(iterator, iterator + 4);
					if (twoByteTags.contains(tag)) {
						valueLength = HexUtils.parseHexInt(tlvString.substring(iterator + 4, iterator + 6)) * 2;
						if (valueLength / 2 > 127) {
							valueLength = HexUtils.parseHexInt(tlvString.substring(iterator + 4 + 2, iterator + 6 + 2)) * 2;
							iterator += 2;
						}
						endIndex = iterator + 6 + valueLength;
						tagValue = tlvString.substring(iterator + 6, endIndex);
                        logInfo(TAG,"TAG = " + tag + " Value length = " + tagValue.length());
						tlvHashMap.put(tag, tagValue);
						iterator = endIndex - 2;
					} else {
						tag = tlvString.substring(iterator, iterator + 6);
						if (dfaeTags.contains(tag)) {
							valueLength = HexUtils.parseHexInt(tlvString.substring(iterator + 6, iterator + 8)) * 2;
							if (valueLength / 2 > 127) {
								valueLength = HexUtils.parseHexInt(tlvString.substring(iterator + 6 + 2, iterator + 8 + 2)) * 2;
								iterator += 2;
							}
							endIndex = iterator + 8 + valueLength;
							tagValue = tlvString.substring(iterator + 8, endIndex);
                            logInfo(TAG,"TAG = " + tag + " Value length = " + tagValue.length());
							tlvHashMap.put(tag, tagValue);
							iterator = endIndex - 2;
						} else {
							// An unknown tag ends the scan and everything after it is dropped,
							// since the tag width, and so the length offset, is unknown.
							break;
						}
					}
				}
				iterator += 2;
			}
		} catch (StringIndexOutOfBoundsException ex) {
			// truncated input ends parsing with the tags read so far
		}
		// At the top level DFAE02 is copied to trackdata unchanged, and DFAE03, when present, is
		// copied to KSN; the DFAE02 entry itself stays in the map.
		if (tlvHashMap.containsKey("DFAE02") && !isRecursing) {// handle track data
			logDebug("Is Track Data");
			String trackData = logTrackData(tlvHashMap.get("DFAE02"));
			if (trackData == null) return null;
			tlvHashMap.put("trackdata", trackData);
			if (tlvHashMap.containsKey("DFAE03")) tlvHashMap.put("KSN", tlvHashMap.get("DFAE03"));
		} else if (tlvHashMap.containsKey("DFAE02") && isRecursing) {
			String dae57 = tlvHashMap.get("DFAE57");
			logDebug("Not Track Data, ICC Data");
			if (!tlvHashMap.containsKey("57")) {
				String dfae02 = tlvHashMap.get("DFAE02");
				logTagDebug("DFAE02 length = " + dfae02.length());
				try {
					// Nested values are merged over this level's entries, so a tag found in both
					// keeps the nested value.
					HashMap<String, String> taglessTLVs = parseTlv(dfae02, true, true);
					tlvHashMap.putAll(taglessTLVs);
					logTagDebug("Passed Recursion, got " + taglessTLVs.keySet().toString());
					if (tlvHashMap.containsKey("57")) {
						String str57 = tlvHashMap.get("57");
						// If the first five characters of 57 differ from those of DFAE5A, 57 is
						// converted from hex to ASCII. A missing DFAE5A, or a 57 shorter than five
						// characters, throws here and ends up in the catch below.
						if (!str57.substring(0, 5).equals(tlvHashMap.get("DFAE5A").substring(0, 5)))
							str57 = HexUtils.hexToAscii(str57);
						logTagDebug("Tag 57 length = " + str57.length());
						tlvHashMap.put("57", str57);
						// 5A becomes the text of 57 before the first '^', minus its first two
						// characters.
						tlvHashMap.put("5A", str57.split("\\^")[0].substring(2));
					}
					if (tlvHashMap.containsKey("56")) {
						String ascii56 = HexUtils.hexToAscii(tlvHashMap.get("56"));
						logTagDebug("Tag 56 length = " + ascii56.length());
						tlvHashMap.put("56", ascii56);
					}
				} catch (Exception ex) {
                    // Any failure in the nested parse or a conversion is only logged; whatever was
                    // merged or converted before it stays in the map.
                    logInfo(TAG,"Probably Encrypted..");
				}
            } else {
                String tag57 = tlvHashMap.get("57");
                if (nfcCall) {
                    String maskedTag57 = HexUtils.hexToAscii(tag57);
                    logInfo(TAG,"TAG 57 length = " + maskedTag57.length());
                    maskedTag57 = maskedTag57.split("\\^")[0] + "D" + maskedTag57.split("\\^")[1];
                    logInfo(TAG,"T57, ascii length = " + maskedTag57.length());
				}
			}
		}
		logDebug("Checking for Pin Block");
		// A PIN block is built only when both DFAE04 and DFAE05 exist: DFAE04 followed by DFAE05,
		// stored under 99 and replacing any parsed tag 99.
		if (tlvHashMap.containsKey("DFAE05")) {
			if (tlvHashMap.containsKey("DFAE04")) {
				logDebug("There's a PIN");
				String pinBlock = "" + tlvHashMap.get("DFAE04");
				pinBlock += tlvHashMap.get("DFAE05");
				tlvHashMap.put("99", pinBlock);
				logInfo(TAG,"Pin Block length = " + pinBlock.length());
			}
		} else {
			logDebug("No Pin Block");
		}
		if (tlvHashMap.containsKey("5F20")) {
			tlvHashMap.put("5F20", HexUtils.hexToAscii(tlvHashMap.remove("5F20")));
		}
		// Any DF79 value read is replaced by the hex encoding of a fixed ASCII literal.
		if (tlvHashMap.containsKey("DF79")) {
			tlvHashMap.put("DF79", HexDump.asciiToHex("20160719"));
		}
		return tlvHashMap;
	}

	/**
	 * Builds the LogHelper from the ClientState context on the first log call; all three log
	 * methods share it.
	 */
	private void logInfo(String tag, String str) {
		if (logWriter == null) {
			logWriter = new LogHelper(getConfig().getContext());
		}
		logWriter.info(tag, str);
	}

	private void logDebug(String str) {
		if (logWriter == null) {
			logWriter = new LogHelper(getConfig().getContext());
		}
		logWriter.debug(getClass().getSimpleName(), str);
	}

	private void logTagDebug(String str) {
		if (logWriter == null) {
			logWriter = new LogHelper(getConfig().getContext());
		}
		logWriter.info(getClass().getSimpleName(), str);
	}
}
