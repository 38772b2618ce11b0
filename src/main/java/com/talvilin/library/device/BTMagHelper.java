/*
 * Bridges a card reader driven through IDTechOpenHelper to a UI Handler. connect creates the
 * helper, registers this object as its receive listener and requests the KSN; after that, startMSR
 * and stopMSR switch reading on and off. A type-19 packet longer than 100 bytes is Base64-encoded
 * and packed into a Bundle with default card fields, then passed to the UI handler with what = 31.
 * connect must run before startMSR, stopMSR or disconnect, because those methods use the helper it
 * creates.
 */
package com.talvilin.library.device;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.evlalio.bluetooth.IDTechOpenHelper;
import com.evlalio.bluetooth.IDTechUtils;
import com.evlalio.bluetooth.OnReceiveListener;
import com.talvilin.library.classes.Base64;
import com.talvilin.library.enums.Payment;

public class BTMagHelper implements OnReceiveListener {
	
	private Context context;
	private Handler uiHandler;
	
	/**
	 * These are Bundle keys read by the receiver of the UI message. IS_ENCRYPTED holds the string
	 * "isParsed", which is the same key BixolonHelper writes.
	 */
	public static final String CARD = "card";
	public static final String EXP = "exp";
	public static final String HOLDER = "holder";
	public static final String IS_VALID_CARD = "validcard";
	public static final String IS_VALID_EXP = "validexp";
	public static final String TYPE = "type";
	public static final String ENCRYPTED_DATA = "encryptedData";
	public static final String IS_ENCRYPTED = "isParsed";
	public static final String BYTES = "bytes";
	
	
	private IDTechOpenHelper mIDTechHelper;

	public BTMagHelper(Context c, Handler h) {
		context = c;
		uiHandler = h;
	}
	
	public void connect() {
		mIDTechHelper = new IDTechOpenHelper(context);
		mIDTechHelper.setOnReceiveListener(this);
		mIDTechHelper.onCreatedDeviceOption();
		mIDTechHelper.reviewKSN();
	}
	
	public void startMSR() {
		// The helper takes 49 to start reading and 48 to stop.
		mIDTechHelper.setMSRReading(49);
	}
	
	public void stopMSR() {
		mIDTechHelper.setMSRReading(48);
	}
	
	public void disconnect() {
		mIDTechHelper.close();
	}
	
	@Override
	public void onConnecting() {
		
	}

	@Override
	public void onConnected() {
		
	}

	@Override
	public void onDisconnected() {
		
	}

	@Override
	public void onConnectedError(int error, String msg) {
		
	}

	@Override
	public void onReceivedData(int type, byte[] data) {
		switch (type) {
        case 16: // KSN
            log("KSN = " + new String(data));
            break;
        }
		// 19 carries the encrypted swipe data
		if (type == 19) {
			// A type-19 packet of 100 bytes or fewer is dropped, and no message reaches the UI.
			if (data.length > 100)
				done(convertToBase64(data), null);
		}

	}

	private String convertToBase64(byte[] data) {
		// The helper's hex text may contain whitespace, which must be removed before pairing
		// digits. For example, "0A 1F" becomes "0A1F" and then the bytes {0x0A, 0x1F}.
		String cardData = IDTechUtils.byteToHexString(data);
		cardData = cardData.replaceAll("\\s+","");
		
		log("TEMP Hex = " + cardData);
		
		byte[] b = hexStringToByteArray(cardData);
		
		String base64 = Base64.encodeBytes(b);
		log("BASE64 = " + base64);
		return base64;
	}
	
	/**
	 * Each pair of characters makes one byte, with the first character as the high nibble: "0A1F"
	 * gives {10, 31}. Character.digit returns -1 for a non-hex character, which corrupts that
	 * byte. An odd-length string throws when the last character has no partner.
	 */
	public static byte[] hexStringToByteArray(String s) {
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}

	@Override
	public void onReceivedFailed(int type) {

	}

	@Override
	public void onReceivedSuccess(int type) {		

	}

	public void  done(String encryptedData, byte[] bytes) {
 		parseSwipeUniMag(encryptedData, bytes);
	}
	
	public void parseSwipeUniMag(String encryptedData, byte[] bytes) {

		String cardNumber = "";
		String expiration = "";
		String cardholder = "";
		Payment cardType = Payment.UNKNOWN;
		Boolean validCard = true;
		Boolean validExp = true;
		Boolean parsed = true;


		// The Bundle uses this class's key constants, so readers can look the fields up by them.
		Bundle b = new Bundle();	
		b.putString(CARD, cardNumber);
		b.putString(EXP, expiration);
		b.putString(HOLDER, cardholder);
		b.putSerializable(TYPE, cardType);
		b.putBoolean(IS_VALID_EXP, validExp);
		b.putBoolean(IS_VALID_CARD, validCard);
		log("Puting into bundle");
		b.putString(ENCRYPTED_DATA, encryptedData);
		
		log("Encrypted data = "+ encryptedData);

		b.putBoolean(IS_ENCRYPTED, parsed);

		Message message = Message.obtain();			
		message.what = 31;
		message.setData(b);

		/*
		 * Sending message back to UI
		 */
		uiHandler.dispatchMessage(message);
	}

	public static void log(String s) {
		String className = BTMagHelper.class.getSimpleName();
	}

}
