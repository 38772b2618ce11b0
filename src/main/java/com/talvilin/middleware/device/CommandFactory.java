/*
 * Builds the byte frames sent to a card reader. Most builders join a command byte with its data,
 * append an LRC through HexUtils.appendLrc, and put a length header from
 * HexUtils.encodeLengthPrefixed in front. buildStartTransaction collects TLV pieces from the
 * private builders into an ordered list, joins them with buildEmvData, then frames the result. The
 * continue builders first write hex text, through appendResultCode or host-supplied tags, and
 * decode it before framing. ClientState flags choose which tags and command bytes are used, and
 * buildSelectFile writes the read/write mode back into ClientState.
 */
package com.talvilin.middleware.device;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@SuppressWarnings("WeakerAccess")
class CommandFactory {

  private static final String TAG = "";
  /**
   * Created lazily by logMessage on its first call and reused by every later call.
   */
  private static LogHelper logHelper;
  
  /**
   * Starts from the default code 3035, and the result tests run in order, so the first match wins.
   * Status is only consulted in the third branch, where it is lowercased before matching, so
   * "Voice Referral" contains "voice" and gives 3031. A null result, or a null status reaching
   * that branch, throws NullPointerException. The tag, the length "02" and the four hex digits are
   * appended to the caller's builder, which is also returned.
   */
  private static StringBuilder appendResultCode(StringBuilder target, String result, String status) {
    String code = "3035";
    if (result.equals("") || result.equals("")) {
      code = "3030";
    } else if (result.equals("")) {
      code = "3035";
    } else if (result.equals("")) {
      if (status.toLowerCase().contains("call") || status.toLowerCase().contains("voice")) {
        code = "3031";
      } else if (status.toLowerCase().contains("timeout")) {
        code = "";
      }
    } 
    target.append("");
    target.append("02");
    target.append(code);
    
    return target;
  }
  
  /**
   * Each of these three factories returns a new zero-length array on every call.
   */
  static byte[] emptyBytes() {
    return new byte[]{};
  }

  public static byte[] emptyCommand() {
    return new byte[]{};
  }

  public static byte[] emptyRequest() {
    return new byte[]{};
  }
  
  /**
   * The body is 0xF6, cmd and the LRC, three bytes in all, so the header encodes 3. An IOException
   * is printed and null is returned, so callers must check for null.
   */
  static byte [] buildFunctionCommand(byte cmd) {
    byte [] raw = new byte[] { (byte)0xF6, cmd }; 
    try {
      byte [] withLRC = HexUtils.appendLrc(raw);
      byte [] encoded = HexUtils.encodeLengthPrefixed(withLRC);
      ArrayList<byte []> parts = new ArrayList<>(Arrays.asList(encoded, withLRC));
      return HexUtils.concatenate(parts);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * The order in which parts are added is the order of the TLVs in the payload. That order is
   * contactless control, type, amount, date, time and cashback, then the type-specific tags,
   * manual key, the quickchip entry, the version-gated flags and the QuickChip entry. The payload
   * is framed as cmd, data and LRC behind a length header.
   */
  @SuppressLint("SimpleDateFormat")
  static byte [] buildStartTransaction(byte cmd, String transactionType, String amount, boolean quickchip, boolean isFallback, boolean emvSupported, boolean emvDisabled, boolean manualKeyEnabled, boolean isSwipeAhead, boolean needsCashback) throws MiddlewareErrorException {
    ArrayList<byte []> parts = new ArrayList<>();
    byte [] emvData;
    try {
      // Returns null for any type other than the three card types, and that null makes
      // buildEmvData throw INVALID_MP200_INPUT_PARAMETER.
      byte [] transType = buildTransType(transactionType);
      // "12.34" becomes 1234 here, and an amount that is not numeric surfaces as
      // FORMATTING_EXCEPTION.
      byte [] amountAuth = buildAmount(amount);
      buildCurrencyCode("0840");
      buildTerminalId("");
      byte[] cashback = buildCashbackCommand(needsCashback);

      // The reader's date and time come from the device clock at the moment the command is built.
      final Date date = new Date(System.currentTimeMillis());
      final SimpleDateFormat yearFormat = new SimpleDateFormat(
        "");
      String year = yearFormat.format(date);
      final SimpleDateFormat MonthDayFormat = new SimpleDateFormat("");
      String MonthDay = MonthDayFormat.format(date);
      // Both formatted strings must parse as integers; if either does not, the
      // NumberFormatException is turned into FORMATTING_EXCEPTION by the outer catch.
      byte [] transactionDate = buildTransDate(year);
      byte [] transactionTime = buildTransTime(MonthDay);

      if (!emvSupported) {
        log(TAG, "Disabling card slot (emv not enabled)");
      } else if (isFallback) {
        log(TAG, "Disabling card slot (fallback mode)");
      }
      // Disables the card slot without EMV support or in fallback mode
      byte [] contactlessControl = buildContactlessControl(isFallback || !emvSupported);

      // buildEmvData writes parts in list order, so changing the order of these adds changes the
      // byte layout sent to the reader.
      parts.add(contactlessControl);
      parts.add(transType);
      parts.add(amountAuth);
      parts.add(transactionDate);
      parts.add(transactionTime);
      parts.add(cashback);

      logMessage(TAG, "getStartTransCommand().emvEnabled: " + emvSupported);
      logMessage(TAG, "getStartTransCommand().disableCtls: " + emvDisabled);
      // The cases are the same three types that buildTransType accepts, so no other type gets this
      // far without failing in buildEmvData.
      switch (transactionType) {
        case "cc:credit":
        case "cc:sale":
        case "cc:authonly":
          // The four branches cover every combination of the two flags. DFBE27 is sent as 01 only
          // when EMV is supported and not disabled, as 00 when EMV is disabled, and left out when
          // EMV is neither supported nor disabled.
          if (emvSupported && !emvDisabled) {
            byte [] tlv = buildTlvString("");
            parts.add(tlv);
            byte [] contactless = buildContactlessCommand(true);
            parts.add(contactless);
          } else if (emvSupported && emvDisabled) {
            log(TAG, "Disabling contactless" + (isFallback ? "(fallback)" : ""));
            byte [] tlv = buildTlvString("");
            parts.add(tlv);
            byte [] contactless = buildContactlessCommand(false);
            parts.add(contactless);
          } else if (!emvSupported && emvDisabled) {
            log(TAG, "Disabling contactless" + (isFallback ? "(fallback)" : ""));
            byte [] tlv = buildTlvString("");
            parts.add(tlv);
            byte [] contactless = buildContactlessCommand(false);
            parts.add(contactless);
          } else if (!emvSupported && !emvDisabled) {
            byte [] tlv = buildTlvString("");
            parts.add(tlv);
          }
          break;
      }
      if (manualKeyEnabled) {
        logMessage(TAG, "Manual Key Started");
        byte[] manualKey = buildManualKeyEnable();
        parts.add(manualKey);
      }
      if (quickchip) {
        parts.add(new byte[] {});
      } else {
        parts.add(new byte[] {});
      }

      // swVersion must parse as an integer. A non-numeric value throws NumberFormatException,
      // which becomes FORMATTING_EXCEPTION, and a value below 16082641 skips all three flags.
      if (ClientState.deviceInfo != null
        && ClientState.deviceInfo.containsKey("swVersion")
        && Integer.parseInt(ClientState.deviceInfo.get("swVersion")) >= 16082641) {
        // These three flags are read from ClientState when the command is built, not from this
        // method's parameters.
        byte [] dfbe07 = ClientState.contactlessEnabled ? new byte[] {} : new byte[] {};
        parts.add(dfbe07);
        
        byte [] dfbe08 = ClientState.ctlsAvailable && !ClientState.fallbackMode ? new byte[] {} : new byte[] {};
        parts.add(dfbe08);

        byte [] dfbe105 = ClientState.ctlsPreferred && ClientState.ctlsAvailable && !ClientState.fallbackMode ? new byte[] {} : new byte[] {};
        parts.add(dfbe105);
      }
      // ClientState.quickChip is checked separately from the quickchip parameter above, so both
      // entries can be added.
      if (ClientState.quickChip) {
        logMessage(TAG, "QuickChip Enabled");
        parts.add(new byte[] {});
      }

      emvData = buildEmvData(cmd, parts);
      log(TAG, "Bytes = " + HexUtils.bytesToHex(emvData));

      if (emvData == null) {
        throw new MiddlewareErrorException(MiddlewareError.INVALID_MP200_INPUT_PARAMETER, "One of the Input Params to Start Transaciton was incorrect or missing.");
      }

    } catch (NumberFormatException e) {
      throw new MiddlewareErrorException(MiddlewareError.FORMATTING_EXCEPTION, "NumberFormatException in getStartTransCommand(), transaciton will fail.", e);
    }

    // With 40 bytes of emvData the body is 41 bytes, 42 with the LRC, and the header encodes 42.
    try {
      byte [] checkSum = HexUtils.concatenate(new ArrayList<byte[]>(Arrays.asList(new byte[] { cmd }, emvData)));
      byte [] lrc = HexUtils.appendLrc(checkSum);
      byte [] fullCmd = HexUtils.concatenate(new ArrayList<byte[]>(Arrays.asList(HexUtils.encodeLengthPrefixed(lrc), lrc)));
      return fullCmd;
    } catch (IOException e) {
      throw new MiddlewareErrorException(MiddlewareError.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in getContinueNFCPayment(), transaciton will fail.", e);
    }

  }

  /**
   * Concatenates the parts in list order, and an empty list gives an empty array. A null part
   * throws before any bytes are returned; zero-length parts add nothing.
   */
  private static byte [] buildEmvData(byte cmd, ArrayList<byte[]> data) throws MiddlewareErrorException {
    ByteArrayOutputStream emvDataMemStream = new ByteArrayOutputStream();
    for (byte [] d : data) {
      if (d == null) {
        logMessage(TAG, "Null parameter in buildEMVDataTLV");
        throw new MiddlewareErrorException(MiddlewareError.INVALID_MP200_INPUT_PARAMETER, "Null parameter in buildEMVDataTLV");
      }
      log(TAG, "Bytes = " + HexUtils.bytesToHex(d));
      try {
        emvDataMemStream.write(d);
      } catch (IOException e) {
        throw new MiddlewareErrorException(MiddlewareError.GENERAL_IO_EXCEPTION, "IOException in buildEMVDataTLV()", e);
      }
    }
    return emvDataMemStream.toByteArray();
  }
  
  static byte[] buildShowImage(String image) throws MiddlewareErrorException {
    
    /*
     * Command 0x67 and 0x04, followed by the image data and a null terminator, prefixed with the length
     */
    
    byte [] imgData = image.getBytes();
    byte [] terminator = new byte[] { 0 };
    try {
      byte [] imgCmd = HexUtils.concatenate(new ArrayList<byte[]>(Arrays.asList(imgData, terminator)));
      byte [] checkSum = HexUtils.concatenate(new ArrayList<byte[]>(Arrays.asList(new byte[] { (byte)0x67, (byte)0x04 }, imgCmd)));
      byte [] lrc = HexUtils.appendLrc(checkSum);
      // The length header is made by formatting lrc.length with this pattern and decoding the text
      // as hex, not with encodeLengthPrefixed as the other builders do.
      String length = "";
      byte [] lengthEncoded = HexUtils.hexToBytes(String.format(length, lrc.length));
      byte [] fullCmd = HexUtils.concatenate(new ArrayList<byte[]>(Arrays.asList(lengthEncoded, lrc)));
      return fullCmd;
    } catch (IOException e) {
      throw new MiddlewareErrorException(MiddlewareError.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in getSendImageCommand(), transaciton will fail.", e);
    }
  }
  
  /**
   * Sends the result-code TLV from appendResultCode behind command 0x6C. buildIccAuthorization
   * returns this frame directly for swiped cards.
   */
  static byte[] buildResultMessage(String result, String status) throws MiddlewareErrorException {

    byte CMD_CONTINUE_EMV_P1_NORMAL = 0x6C;

    StringBuilder tlvCommandBuilder = new StringBuilder();
    tlvCommandBuilder = appendResultCode(tlvCommandBuilder, result, status);

    log(TAG, "Builder = " + tlvCommandBuilder.toString());
    // The hex text is uppercased before decoding, so mixed-case input decodes the same way.
    byte [] tlvCommand = HexUtils.hexToBytes(tlvCommandBuilder.toString().toUpperCase());
    try {
      byte [] prefix = HexUtils.concatenate(new ArrayList<byte[]>(Arrays.asList(new byte[] { CMD_CONTINUE_EMV_P1_NORMAL }, tlvCommand)));
      byte [] lrcCommand = HexUtils.appendLrc(prefix);
      log(TAG, "ByteData = " + HexUtils.bytesToHex(lrcCommand));
      byte [] length = HexUtils.encodeLengthPrefixed(lrcCommand);
      byte[] out = HexUtils.concatenate(new ArrayList<byte[]>(Arrays.asList(length, lrcCommand)));
      log(TAG, "String out = " + tlvCommandBuilder.toString());
      return out;
    } catch (IOException e) {
      throw new MiddlewareErrorException(MiddlewareError.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in getContinueMSRPayment(), transaciton will fail.", e);
    }

  }

  /**
   * Uses command 0x70. When t8A is null the payload is the result-code TLV; otherwise it is a
   * fixed prefix followed by t8A as hex text, and result and status are ignored.
   */
  static byte[] buildContinueNfcPayment(String result, String status, String t8A) throws MiddlewareErrorException {
    logMessage(TAG, "Continuing NFC Payment, t8A = " + t8A);

    byte CMD_CONTINUE_EMV_P1_NFC = 0x70;

    StringBuilder tlvCommandBuilder = new StringBuilder();
    String tlvCommand;
    if (t8A == null) {
      tlvCommandBuilder = appendResultCode(tlvCommandBuilder, result, status);
      tlvCommand = tlvCommandBuilder.toString().toUpperCase();
    } else {
      tlvCommand = "" + t8A.toUpperCase();
    }

    byte[] byteData = HexUtils.hexToBytes(tlvCommand);
    try {
      byte [] checkSum = HexUtils.concatenate(new ArrayList<byte[]>(Arrays.asList(new byte[] { CMD_CONTINUE_EMV_P1_NFC }, byteData)));
      byte [] lrcCommand = HexUtils.appendLrc(checkSum);
      byte [] length = HexUtils.encodeLengthPrefixed(lrcCommand);
      byte [] out = HexUtils.concatenate(new ArrayList<byte[]>(Arrays.asList(length, lrcCommand)));
      log(TAG, "String out = " + HexUtils.bytesToHex(out));
      return out;
    } catch (IOException e) {
      throw new MiddlewareErrorException(MiddlewareError.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in getContinueNFCPayment(), transaciton will fail.", e);
    }

  }
  
  static byte[] buildSelectFile(String fileName, boolean read) {
    
    // The mode is stored in ClientState before the frame is built, so it stays changed even when
    // framing fails and null is returned.
    log(TAG, "Selecing file for " + (read ? "read" : "write"));
    
    byte [] operation;
    if (read) {
      ClientState.readMode = true;
      ClientState.writeMode = false;
      operation = new byte[] { 0 };
    } else {
      ClientState.readMode = false;
      ClientState.writeMode = true;
      operation = new byte[] { 1 };
    }
    
    try {
      // Selecting "cfg" for reading gives the body A1 00 63 66 67 00 followed by the LRC, seven
      // bytes in all.
      byte [] nullTerminatedFileName = HexUtils.concatenate(new ArrayList<byte[]>(Arrays.asList(fileName.getBytes(), new byte[] { 0 })));
      byte [] operationIdentifier = HexUtils.concatenate(new ArrayList<byte[]>(Arrays.asList(new byte[] { (byte)0xA1 }, operation)));
      byte [] checksum = HexUtils.concatenate(new ArrayList<byte[]>(Arrays.asList(operationIdentifier, nullTerminatedFileName)));
      byte [] lrc = HexUtils.appendLrc(checksum);
      byte [] lengthHeader = HexUtils.encodeLengthPrefixed(lrc);
      byte [] fullCmd = HexUtils.concatenate(new ArrayList<byte[]>(Arrays.asList(lengthHeader, lrc)));

      return fullCmd;
    } catch (IOException e) {
      e.printStackTrace();
    }
    
    return null;
  }

  /**
   * The command byte starts at 0x6B. In fallback mode the entry-mode switch is skipped, so 0x6B is
   * kept and ClientState.entryMode is not consulted.
   */
  static byte[] buildIccAuthorization(HashMap<String, String> data, boolean fallbackMode) throws MiddlewareErrorException {
    String TAG_NORMAL = "";
    String TAG_FALLBACK = "06";
    String EMV_LENGTH_VALUE_2 = "04";
    String EMV_LENGTH_VALUE_1 = "02";

    byte CMD_CONTINUE_EMV_P1_MSR_SWIPE = 0x6B;
    byte CMD_CONTINUE_EMV_P1_CONTACT = 0x6B;
    byte CMD_CONTINUE_EMV_P1_NFC = 0x70;

    byte cmd = CMD_CONTINUE_EMV_P1_MSR_SWIPE;

    StringBuilder tlvCommandBuilder = new StringBuilder();

    if (!fallbackMode) {
      // Contactless entry switches to 0x70. Contact entry keeps 0x6B and, with QuickChip on, adds
      // a result TLV. A swiped card returns early with buildResultMessage, and any other mode
      // throws INVALID_ENTRY_METHOD.
      switch (ClientState.entryMode) {
        case ICC_CTLS:
        case MSD_CTLS:
          cmd = CMD_CONTINUE_EMV_P1_NFC;
          break;
        case ICC_CONTACT:
          cmd = CMD_CONTINUE_EMV_P1_CONTACT;
          if (ClientState.quickChip) {
            tlvCommandBuilder.append(TAG_NORMAL);
            tlvCommandBuilder.append(EMV_LENGTH_VALUE_1);
            tlvCommandBuilder.append("");
          }
          break;
        case MSR_SWIPED: {
          return buildResultMessage(data.get("result"), data.get("status"));
        }
        default:
          log(TAG, "Invalid entryMethod!!");
          throw new MiddlewareErrorException(MiddlewareError.INVALID_ENTRY_METHOD, "Entry Method was invalid in getContinuePayment(): " + ClientState.entryMode);
      }
    }

    // With QuickChip on, no host tags are written. A contactless QuickChip call then frames only
    // the command byte and its LRC.
    if (!ClientState.quickChip) {
      // start writing TLV
      String t91 = data.get("91");
      String t71 = data.get("71");
      String t72 = data.get("72");
      String t02 = data.get("");
      String t81 = data.get("81");
      String t89 = data.get("89");
      String t06 = data.get("");

      if (t91 != null) {
        // The length is the number of bytes in the hex text, masked to one byte: 16 hex chars give
        // 8, and 600 chars give 300 & 0xFF = 44.
        String length = String.format("", ((t91.length() / 2) & 0xFF));
        tlvCommandBuilder.append("91");
        tlvCommandBuilder.append(length);
        tlvCommandBuilder.append(t91);
      }
      if (t71 != null) {
        String length = String.format("", ((t71.length() / 2) & 0xFF));
        tlvCommandBuilder.append("71");
        tlvCommandBuilder.append(length);
        tlvCommandBuilder.append(t71);
      }
      if (t72 != null) {
        String length = String.format("", ((t72.length() / 2) & 0xFF));
        tlvCommandBuilder.append("72");
        tlvCommandBuilder.append(length);
        tlvCommandBuilder.append(t72);
      }
      if (t89 != null) {
        String length = String.format("", ((t89.length() / 2) & 0xFF));
        tlvCommandBuilder.append("89");
        tlvCommandBuilder.append(length);
        tlvCommandBuilder.append(t89);
      }
      // When t02 is absent a result code is taken from result and status instead, so the
      // non-QuickChip path always carries one.
      if (t02 != null) {
        tlvCommandBuilder.append(TAG_NORMAL);
        tlvCommandBuilder.append(EMV_LENGTH_VALUE_1);
        tlvCommandBuilder.append(t02);
      } else {
        tlvCommandBuilder = appendResultCode(tlvCommandBuilder, data.get("result"), data.get("status"));
      }
      // t81 gets the fixed length byte 04 whatever its actual size.
      if (t81 != null) {
        tlvCommandBuilder.append("81");
        tlvCommandBuilder.append(EMV_LENGTH_VALUE_2);
        tlvCommandBuilder.append(t81);
      }
      // t06 is written as TAG_NORMAL, then "06" in the length position, then its value.
      if (t06 != null) {
        tlvCommandBuilder.append(TAG_NORMAL);
        tlvCommandBuilder.append(TAG_FALLBACK);
        tlvCommandBuilder.append(t06);
      }
    }

    byte [] tlvCommand = HexUtils.hexToBytes(tlvCommandBuilder.toString().toUpperCase());
    try {
      byte [] prefix = HexUtils.concatenate(new ArrayList<byte[]>(Arrays.asList(new byte[] { cmd }, tlvCommand)));
      byte [] lrcCommand = HexUtils.appendLrc(prefix);
      byte [] length = HexUtils.encodeLengthPrefixed(lrcCommand);
      byte[] out = HexUtils.concatenate(new ArrayList<byte[]>(Arrays.asList(length, lrcCommand)));

      return out;
    } catch (IOException e) {
      throw new MiddlewareErrorException(MiddlewareError.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in getContinuePayment(), transaciton will fail.", e);
    }

  }
  
  /**
   * Produces the bytes in cashback followed by 01 when cashback is used and 00 otherwise. It logs
   * through android.util.Log directly, not through log.
   */
  private static byte[] buildCashbackCommand(boolean usesCashback) throws MiddlewareErrorException {
    byte [] cashback = new byte[]{};
    byte [] switchValue;
    if (usesCashback) {
      switchValue = new byte[] { 0x01 };
    } else {
      switchValue = new byte[] { 0x00 };
    }
    try {
      byte [] cmd = HexUtils.concatenate(new ArrayList<byte[]>(Arrays.asList(cashback, switchValue)));
      Log.i("MP200_CommandBuilder", "cashback byte data: " + HexUtils.bytesToHex(cmd));
      return cmd;
    } catch (IOException e) {
      throw new MiddlewareErrorException(MiddlewareError.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in building cashback command", e);
    }
  }

  /**
   * Writes tag DFBE1C, a length formatted from the payload's byte count, then the payload as text
   * bytes, not as decoded hex.
   */
  private static byte[] buildTlvString( String payload) throws MiddlewareErrorException {
    byte [] payData = payload.getBytes();
    String length_value = "";
    byte [] val = HexUtils.hexToBytes(String.format(length_value, payData.length));
    try {
      byte [] buff = HexUtils.concatenate(new ArrayList<byte[]>(Arrays.asList(new byte[] {(byte)0xDF, (byte)0xBE, (byte)0x1C}, val, payData)));
      return buff;
    } catch (IOException e) {
      throw  new MiddlewareErrorException(MiddlewareError.GENERAL_IO_EXCEPTION, "", e);
    }
  }

  private static byte[] buildContactlessCommand( boolean enabled) {
    // enabled true gives DFBE27 01 01, and false gives DFBE27 01 00.
    byte []contactless = HexUtils.hexToBytes("DFBE27010" + (enabled ? "1" : "0"));
    return contactless;
  }
  
  /* This command disables plugging into the card slot. */
  private static byte[] buildContactlessControl( boolean enabled) {
    // The value is inverted: enabled true gives DFBE26 01 00, and false gives DFBE26 01 01.
    byte [] contactless = HexUtils.hexToBytes("DFBE26010" + (enabled ? "0" : "1"));
    return contactless;
  }
  
  private static byte[] buildManualKeyEnable() {
    // Always yields DFBE13 01 01; manual entry has no disable form here.
    String cmdHex = "DFBE1301" + "01";
    log(TAG,cmdHex + " Contactless Enabled");
    byte cmd[] = HexUtils.hexToBytes(cmdHex);
    return cmd;
  }
  
  private static byte[] buildTransType( String transactionType) throws MiddlewareErrorException {
    byte [] tag = new byte[]{ (byte)0x9C, 0x01 }; // 0x9C is the transaction type tag. 0x01 is the length (1 byte static)

    byte [] transTypePayload = null;
    // A transaction type outside the three cases returns null rather than throwing, while a null
    // type makes the switch throw NullPointerException.
    switch (transactionType) {
      case "cc:sale":
      case "cc:authonly":
        transTypePayload = new byte[]{ 0x00 };
        break;
      case "cc:credit":
        transTypePayload = new byte[]{ 0x20 };
        break;
    }
    if (transTypePayload != null) {
      try {
        byte [] temp = HexUtils.concatenate(new ArrayList<>(Arrays.asList(tag, transTypePayload)));
        return temp;
      } catch (IOException e) {
        throw new MiddlewareErrorException(MiddlewareError.GENERAL_IO_EXCEPTION, "IOException in getTransType()", e);
      }
    } else {
      return null;
    }
  }
  
  /**
   * Removes every dot without scaling, so "5.5" becomes 55 and "5.50" becomes 550; callers must
   * pass two decimals. The 12 digits match the tag's length byte 06. Because the log line parses
   * outside the try, a bad amount such as "1,000.00" escapes as a raw NumberFormatException.
   */
  private static byte[] buildAmount( String amount) throws MiddlewareErrorException {
    byte [] tag = new byte[]{ (byte)0x9F, 0x02, 0x06 };
    int circumference = 12; // amount length
    log(TAG, "Amount = " + Long.parseLong(amount.replaceAll("\\.", "")));
    try {
      byte [] bcdAmount = BcdEncoder.encode(Long.parseLong(amount.replaceAll("\\.", "")), circumference);
      return HexUtils.concatenate(new ArrayList<byte[]>(Arrays.asList(tag, bcdAmount)));
    } catch (NumberFormatException nfe) {
      throw new MiddlewareErrorException(MiddlewareError.FORMATTING_EXCEPTION, "NumberFormatException in getAmountAuthorized()", nfe);
    } catch (IOException e) {
      throw new MiddlewareErrorException(MiddlewareError.GENERAL_IO_EXCEPTION, "IOException in getAmountAuthorized()", e);
    }
  }
  
  /**
   * The parameter holds a currency code, not an amount. "0840" parses to 840 and is encoded as
   * four digits under 5F2A 02.
   */
  private static byte[] buildCurrencyCode( String amount) throws MiddlewareErrorException {
    byte [] tag = new byte[]{ 0x5F, 0x2A, 0x02 };
    long doubleAmount = (long)Double.parseDouble(amount);
    try {
      byte [] bcdCurrencyCode = BcdEncoder.encode(doubleAmount, 4);
      return HexUtils.concatenate(new ArrayList<byte[]>(Arrays.asList(tag, bcdCurrencyCode)));
    } catch (IOException e) {
      throw new MiddlewareErrorException(MiddlewareError.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in getCurrencyCode(), transaciton will fail.", e);
    }
  }
  
  /**
   * Any fractional part is dropped by the cast, and the value is encoded as 16 digits under tag
   * 9F1C 08.
   */
  private static byte[] buildTerminalId( String amount) throws MiddlewareErrorException {
    byte [] tag = new byte[]{ (byte)0x9F, 0x1C, 0x08 };
    long doubleAmount = (long)Double.parseDouble(amount);
    try {
      byte [] bcdCurrencyCode = BcdEncoder.encode(doubleAmount, 16);
      return HexUtils.concatenate(new ArrayList<byte[]>(Arrays.asList(tag, bcdCurrencyCode)));
    } catch (IOException e) {
      throw new MiddlewareErrorException(MiddlewareError.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in getTerminalId(), transaciton will fail.", e);
    }
  }
  
  private static byte[] buildTransDate( String date) throws MiddlewareErrorException {
    byte [] tag = new byte[]{ (byte)0x9A, 0x03 };
    // The date must be a plain integer, since a decimal point or separator throws
    // NumberFormatException.
    long doubleAmount = (long)Integer.parseInt(date);
    try {
      byte [] bcdCurrencyCode = BcdEncoder.encode(doubleAmount, 3);
      return HexUtils.concatenate(new ArrayList<byte[]>(Arrays.asList(tag, bcdCurrencyCode)));
    } catch (IOException e) {
      throw new MiddlewareErrorException(MiddlewareError.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in getTransDate(), transaciton will fail.", e);
    }
  }
  
  private static byte[] buildTransTime( String date) throws MiddlewareErrorException {
    byte [] tag = new byte[] {};
    try {
      int dateInt = Integer.parseInt(date);
      byte [] bcdCurrencyCode = BcdEncoder.encode(dateInt, 3);
      // Only one zero byte is prepended, so a one-byte encoding stays short at two bytes.
      if (bcdCurrencyCode.length < 3) {
        bcdCurrencyCode = HexUtils.concatenate(new ArrayList<byte[]>(Arrays.asList(new byte[] { 0 }, bcdCurrencyCode)));
      }
      byte [] arr = HexUtils.concatenate(new ArrayList<byte[]>(Arrays.asList(tag, bcdCurrencyCode)));
      return arr;
    } catch (IOException e) {
      throw new MiddlewareErrorException(MiddlewareError.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in getTransTime(), transaciton will fail.", e);
    }
    
  }

  /**
   * Frames 0x84, the track2 bytes and a NUL terminator, then the LRC. An IOException is printed
   * and null is returned.
   */
  static byte[] buildTrack2Command( String track2)  {
    byte [] tag = new byte[]{ (byte)0x84 };
    try {
      byte [] body = track2.getBytes();
      byte [] terminator = new byte[body.length+1];
      System.arraycopy(body, 0, terminator, 0, body.length);
      terminator[body.length] = 0;

      byte[] checkSum = HexUtils.concatenate(new ArrayList<byte[]>(Arrays.asList(tag, terminator)));
      byte[] message = HexUtils.appendLrc(checkSum);

      byte [] header = HexUtils.encodeLengthPrefixed(message);

      return HexUtils.concatenate(new ArrayList<byte[]>(Arrays.asList(header, message)));

    } catch (IOException e) {
      e.printStackTrace();
    }

    return null;
  }

  // The command codes of these requests appear nowhere in this tree. They are left blank, like
  // the other hidden literals in this file, so these frames carry only their data and LRC.
  private static final byte[] CMD_CANCEL = new byte[] {};
  /**
   * Each command is passed as the first argument to buildFrame, so its bytes come before any data.
   */
  private static final byte[] CMD_REBOOT = new byte[] {};
  private static final byte[] CMD_GET_MD5 = new byte[] {};
  private static final byte[] CMD_WRITE_CHUNK = new byte[] {};
  private static final byte[] CMD_READ_KSN = new byte[] {};
  private static final byte[] CMD_READ_DEVICE_INFO = new byte[] {};

  /*
   * Every reader command has the same frame: two length bytes, then the command and its data,
   * then the LRC (XOR of the command and data). The length counts the command, data and LRC.
   */
  static byte[] buildFrame(byte[]... parts) throws IOException {
    // The parts are joined in argument order. For getMd5("a") the body is CMD_GET_MD5, then 0x61,
    // then 0x00.
    byte [] body = HexUtils.concatenate(new ArrayList<byte[]>(Arrays.asList(parts)));
    byte [] lrc = HexUtils.appendLrc(body);
    return HexUtils.concatenate(new ArrayList<byte[]>(Arrays.asList(HexUtils.encodeLengthPrefixed(lrc), lrc)));
  }

  /* Cancels the transaction running on the reader. */
  static byte[] buildCancel() {
    try {
      // Like rebootCommand, getMd5, readKsn and readDeviceInfo, this prints an IOException and
      // returns null instead of throwing.
      return buildFrame(CMD_CANCEL);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  static byte[] rebootCommand() {
    try {
      return buildFrame(CMD_REBOOT);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  /* Asks for the MD5 of a file on the reader, named like the select file command: "name\0". */
  static byte[] getMd5(String fileName) {
    try {
      return buildFrame(CMD_GET_MD5, fileName.getBytes(), new byte[] { 0 });
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  /* Writes one chunk of the selected file at the given offset (4 hex digits). */
  static byte[] writeChunk(byte[] payload, String offsetHex4) throws MiddlewareErrorException {
    try {
      // The four hex digits become two offset bytes ahead of the payload, so "0200" gives 02 00.
      // An IOException is raised as GENERAL_IO_EXCEPTION.
      return buildFrame(CMD_WRITE_CHUNK, HexUtils.hexToBytes(offsetHex4), payload);
    } catch (IOException e) {
      throw new MiddlewareErrorException(MiddlewareError.GENERAL_IO_EXCEPTION, "IOException caught while concatening bytes in writeChunk(), update will fail.", e);
    }
  }

  /* Reads the KSN of one key source (0x1A-0x1D). */
  static byte[] readKsn(byte source) {
    try {
      // The source is sent as a single data byte after the command.
      return buildFrame(CMD_READ_KSN, new byte[] { source });
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  static byte[] readDeviceInfo() {
    try {
      return buildFrame(CMD_READ_DEVICE_INFO);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  /******** Logging Helper Functions *******/

  private static void logMessage(String TAG, String logString) {
    // The LogHelper is built from the ClientState context only when none exists yet.
    if (logHelper == null) {
      logHelper = new LogHelper(ClientState.getInstance().getContext());
    }
  }

  private static void log(String TAG, String message) {
  }
  
}
