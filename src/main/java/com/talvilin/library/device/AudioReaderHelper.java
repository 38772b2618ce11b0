/*
 * Reads card swipes from an audio reader and unpacks the card data. readCard powers the reader on,
 * sets swipe and masking modes, posts status codes to a UI Handler, waits for a card, and powers
 * off in a finally block. Data blocks whose header selects type 3 go to decryptIDTECHBlock. The
 * RSA and AES decoders parse two other block layouts with the static key arrays. All methods are
 * static and share only those arrays; readInfo and checkDevice follow the same power-on, query,
 * power-off order as readCard.
 */
package com.talvilin.library.device;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.mirivo.audioreader.AudioReader;
import com.mirivo.audioreader.AudioReaderException;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;

public class AudioReaderHelper {

	// 2048-bit RSA private key modulus
	public static final byte[] PRIV_KEY_MOD_BYTES = new byte[256];

	// 2048-bit RSA private key exponent
	public static final byte[] PRIV_KEY_EXP_BYTES = new byte[256];

	/**
	 * Key for decryptAESBlock; its 32-byte length selects AES-256 in decryptAESCBC.
	 */
	public static final byte[] AES_DATA_KEY_BYTES = new byte[32];

	/**
	 * Used by decryptIDTECHBlock as the modifier, together with the 10 bytes read from the block,
	 * to derive the 3DES data key.
	 */
	public static final byte[] IDTECH_DATA_KEY_BYTES = new byte[16];

	public static void log(String s) {
	}

	/**
	 * The input holds a 256-byte RSA block, 16 bytes that are only hashed, then AES-CBC data from
	 * offset 272. The result holds two zero-terminated strings. Inputs shorter than 272 bytes fail
	 * on the first copies.
	 */
	public static String[] decryptTrackDataRSA(byte[] encrypt)
			throws Exception {
		byte[] rsaBlock = new byte[256];
		System.arraycopy(encrypt, 0, rsaBlock, 0, rsaBlock.length);

		byte[] decrypt = CryptoUtil.decryptRSABlock(PRIV_KEY_MOD_BYTES,
				PRIV_KEY_EXP_BYTES, rsaBlock);

		final byte[] aesKey = new byte[16];
		// The 16-byte AES key sits at offset 207 of the decrypted RSA block.
		System.arraycopy(decrypt, 207, aesKey, 0, aesKey.length);

		final byte[] encryptBlock = new byte[encrypt.length - 272];
		System.arraycopy(encrypt, 272, encryptBlock, 0, encryptBlock.length);

		byte[] decryptBlock = CryptoUtil.decryptAESCBC(aesKey, encryptBlock);

		String[] result = new String[2];

		// The first four plaintext bytes are skipped; each string ends at a zero byte or at the
		// end of the block.
		int pos = 4;
		result[0] = "";
		while (pos < decryptBlock.length && decryptBlock[pos] != 0) {
			result[0] += (char) decryptBlock[pos++];
		}

		result[1] = "";
		pos++;
		while (pos < decryptBlock.length && decryptBlock[pos] != 0) {
			result[1] += (char) decryptBlock[pos++];
		}
		pos++;

		// A 32-byte SHA-256 value follows the second string's terminator; if the strings run to
		// the end of the block, this copy throws.
		byte[] hash = new byte[32];
		System.arraycopy(decryptBlock, pos, hash, 0, hash.length);
		pos += hash.length;

		final MessageDigest md = MessageDigest.getInstance("SHA-256");
		// The digest covers input bytes 256 to 271, then the plaintext up to the start of the
		// stored hash. A mismatch is taken as a wrong key.
		md.update(encrypt, 256, 16);
		md.update(decryptBlock, 0, pos - 32);

		final byte[] digest = md.digest();
		if (!MessageDigest.isEqual(digest, hash)) {
			throw new RuntimeException("Wrong key");
		}

		return result;
	}

	/**
	 * Bytes 0–3 and 4–19 become hex strings. From byte 20, marker bytes 0xF1, 0xF2 and 0xF3 start
	 * result fields 2, 3 and 4, and the bytes after a marker are appended to that field until a
	 * zero byte. Bytes before the first marker are dropped, and a field whose marker never appears
	 * stays null.
	 */
	public static String[] decryptAESBlock(byte[] encrypt) {
		byte[] decrypt = CryptoUtil.decryptAESCBC(AES_DATA_KEY_BYTES, encrypt);
		if (decrypt == null) {
			throw new RuntimeException("Failed to decrypt");
		}

		String[] result = new String[5];
		result[0] = HexUtil.byteArrayToHexString(decrypt, 0, 4);
		result[1] = HexUtil.byteArrayToHexString(decrypt, 4, 16);

		int pos = 20;
		int key = -1;
		while (pos < decrypt.length && decrypt[pos] != 0) {
			int ch = decrypt[pos] & 0xFF;
			switch (ch) {
			case 0xF1:
				key = 2;
				result[key] = "";
				break;
			case 0xF2:
				key = 3;
				result[key] = "";
				break;
			case 0xF3:
				key = 4;
				result[key] = "";
				break;
			default:
				if (key != -1) {
					result[key] += (char) ch;
				}
				break;
			}
			pos++;
		}

		// Check for valid CRC
		if (pos >= decrypt.length - 2 || decrypt[pos] != 0) {
			throw new RuntimeException("Wrong key");
		}

		// The CRC covers bytes 0 through the zero terminator. It must equal the next two bytes
		// read big-endian, so bytes 0x12 0x34 must match 0x1234.
		pos++;
		int crc = AudioReader
				.crcccit(decrypt, 0, pos)
				- (((decrypt[pos] & 0xFF) << 8) + (decrypt[pos + 1] & 0xFF));
		if (crc != 0) {
			throw new RuntimeException("Wrong key");
		}

		return result;
	}

	/**
	 * Byte 0 is the record type, byte 1 is not read, and bytes 2–4 give the three track lengths.
	 * Track 3 is plain text. Tracks 1 and 2 are decrypted together with 3DES and each is checked
	 * against its own SHA-1 value.
	 */
	public static String[] decryptIDTECHBlock(byte[] encrypt) {
		int rctype = encrypt[0] & 0xFF;
		int track1len = encrypt[2] & 0xFF;
		int track2len = encrypt[3] & 0xFF;
		int track3len = encrypt[4] & 0xFF;

		String[] result = new String[4];
		result[0] = rctype == 0 ? "PAYMENT" : "UNKNOWN";

		// Starts past the 5-byte header and skips track1len + track2len bytes without reading
		// them.
		int offset = 5;

		if (track1len > 0) {
			offset += track1len;
		}
		if (track2len > 0) {
			offset += track2len;
		}
		if (track3len > 0) {
			result[3] = new String(encrypt, offset, track3len);
			offset += track3len;
		}
		int encryptLen = track1len + track2len;
		if (encryptLen > 0) {
			encryptLen += 7;
			// Rounds up to a multiple of the 8-byte 3DES block: lengths 30 + 20 = 50, plus 7 gives
			// 57, masked to 56.
			encryptLen = encryptLen & 0xFFFFFFF8;
			byte[] encryptedData = new byte[encryptLen];
			System.arraycopy(encrypt, offset, encryptedData, 0,
					encryptedData.length);
			offset += encryptedData.length;

			// Both 20-byte SHA-1 fields and the 10-byte derivation input are read whenever either
			// track is present, even if one track is empty.
			byte[] track1Crc = new byte[20];
			System.arraycopy(encrypt, offset, track1Crc, 0, track1Crc.length);
			offset += track1Crc.length;

			byte[] track2Crc = new byte[20];
			System.arraycopy(encrypt, offset, track2Crc, 0, track2Crc.length);
			offset += track2Crc.length;

			byte[] compositeDataKeyKeyModifier = IDTECH_DATA_KEY_BYTES;

			byte[] kB = new byte[10];
			System.arraycopy(encrypt, offset, kB, 0, kB.length);
			offset += kB.length;

			byte[] calculatedDataKey = CryptoUtil.calculateDataKey(kB,
					compositeDataKeyKeyModifier);
			byte[] decrypted = CryptoUtil.decrypt3DESCBC(calculatedDataKey,
					encryptedData);
			if (decrypted == null) {
				throw new RuntimeException("Failed to decrypt");
			}

			if (track1len > 0) {
				byte[] track1trueCrc = CryptoUtil.calculateSHA1(decrypted, 0,
						track1len);
				String track1string = new String(decrypted);
				log("Decrypted String = " + track1string);
				if (!Arrays.equals(track1Crc, track1trueCrc)) {
					throw new RuntimeException("Wrong key");
				}
			}
			if (track2len > 0) {
				byte[] track2trueCrc = CryptoUtil.calculateSHA1(decrypted,
						track1len, track2len);
				if (!Arrays.equals(track2Crc, track2trueCrc)) {
					throw new RuntimeException("Wrong key");
				}
			}
			if (track1len > 0) {
				result[1] = new String(decrypted, 0, track1len);
			}
			if (track2len > 0) {
				result[2] = new String(decrypted, track1len, track2len);
			}
		}
		return result;
	}

	/**
	 * close comes before powerOff, and an IOException from powerOff is printed instead of
	 * propagated.
	 */
	private static void closeAndPoweroff(AudioReader reader) {
		log("close and power off");

		reader.close();
		try {
			reader.powerOff();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null if power-on fails or the card type is not 0. Decryption errors are caught and
	 * logged, so the card is still returned. Errors raised while waiting for or reading the card
	 * propagate after the finally block has powered the reader off.
	 */
	public static AudioReader.FinancialCard readCard(Activity activity,
			AudioReaderTask task, final Context context,
			final Handler uiHandler, DoneCallback cb) throws Exception {

		final AudioReader reader = task.getReader();

		log("\ufffd Power on reader...\n");
		AudioReader.FinancialCard card = null;
		try {
			reader.powerOn();
			task.setUIHandler(uiHandler);
			log("reader on");
		} catch (Exception e) {
			log("EXCEPTION " + e.getMessage());
			// On a failed power-on the reader is closed but not powered off, and code 22 goes to
			// the handler.
			reader.close();
			Message msg = Message.obtain();
			msg.what = 22;
			uiHandler.sendMessage(msg);
			return card;
		}

		log("Status = " + reader.getIdent());

		log("\ufffd Get financial card information\n");
		task.updateProgress("Please swipe the card.");

		// Enable magnetic card
		reader.setMagneticCardMode(3, 1, 1, 1);

		// Enable card data masking
		boolean usePan = true;
		// Masking keeps the first 6 and last 4 digits of the card number visible.
		int unmaskedDigitsAtTheStart = 6, unmaskedDigitsAtTheEnd = 4;
		reader.setMagneticCardMaskMode(usePan, unmaskedDigitsAtTheStart,
				unmaskedDigitsAtTheEnd);

		log("waiting for card");
		// Runs on its own thread, so code 11 reaches the handler two seconds later while this
		// thread blocks in waitForCard for up to 30 seconds.
		sendDelayedDoSwipe(uiHandler);
		try {
		final AudioReader.CardInfo ci = reader.waitForCard(30000);
		log("past waiting");
		task.updateProgress("Processing card...");
		Message msg = Message.obtain();
		msg.what = 333;
		msg.obj = "Processing card...";
		uiHandler.sendMessage(msg);
		log("Processing card...");
		gatherDeviceInfo(reader, uiHandler);
		if (ci.cardType == 0) {

			card = reader.getFinancialCardData();
			log("got financial card data");
			if (card.holder != null) {
				log("  Holder: " + card.holder + "\n");
			}
			if (card.number != null) {
				log("  PAN: " + card.number + "\n");
			}

			if (card.month != 0 && card.year != 0) {
				log("  Expiry: " + card.month + "/" + card.year + "\n");
			}
			// The top five bits of the first byte select the layout: bytes 0x18–0x1F give 3.
			// Negative bytes sign-extend before the unsigned shift and fall to the default case.
			int blockType = card.data[0] >>> 3;
			// The header byte is dropped, so the decoders get only the bytes after it.
			byte[] encryptedBlock = new byte[card.data.length - 1];

			log("  Encrypted block Here: "
					+ HexUtil.byteArrayToHexString(card.data) + "\n"
					+ new String(card.data));

			System.arraycopy(card.data, 1, encryptedBlock, 0,
					encryptedBlock.length);

			switch (blockType) {
			case 3:
				try {
					String[] data = decryptIDTECHBlock(encryptedBlock);
					log("  Card type: " + data[0] + "\n");
					if (data[1] != null) {
						log("  Track1: " + data[1] + "\n");
					}
					if (data[2] != null) {
						log("  Track2: " + data[2] + "\n");
					}
					if (data[3] != null) {
						log("  Track3: " + data[3] + "\n");
					}
				} catch (Exception e) {
					e.printStackTrace();
					log("  Failed to decrypt data: " + e.getMessage() + "\n");
				}
				break;
			default:
				log("  Encrypted block: " + HexUtil.byteArrayToHexString(card.data) + "\n");
				break;
			}
		}

		} finally {
		log("\ufffd Power off reader\n");

		reader.powerOff();
		}

		return card;
	}

	private static void sendDelayedDoSwipe(final Handler uiHandler) {
		new Thread() {
			public void run() {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message msg = Message.obtain();
				msg.what = 11;
				uiHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Builds a DeviceObject from the firmware version, serial number, device name and Android SDK
	 * level, then hands it to the handler with code 36.
	 */
	private static void gatherDeviceInfo(final AudioReader reader,
			final Handler deviceHandler) throws IOException {

		Message msg = Message.obtain();
		AudioReader.Identification ident = reader.getIdent();
		reader.getSerialNumber();

		DeviceObject newDevice = new DeviceObject();
		newDevice.setFirmware(ident.version);
		newDevice.setSerialNo(reader.getSerialNumber());
		newDevice.setDevice(ident.name);
		newDevice.setAndroidVersion(Build.VERSION.SDK_INT);

		msg = Message.obtain();
		msg.what = 36;
		msg.obj = newDevice;
		log("Sending device confic back through handler");
		// handled at once, so it is passed on to the screen ahead of the card (13), which needs it
		deviceHandler.dispatchMessage(msg);

	}

	public static void readInfo(Activity activity, AudioReaderTask task)
			throws Exception {

		AudioReader reader = task.getReader();

		log("\ufffd Power on reader\n");
		reader.powerOn();

		log("\ufffd Get device information\n");
		AudioReader.Identification ident = reader.getIdent();
		String sn = reader.getSerialNumber();
		AudioReader.Battery battery;
		// Status code 2 is treated as having no battery reading; any other reader error
		// propagates.
		try {
			battery = reader.getBattery();
		} catch (AudioReaderException e) {
			if (e.getStatusCode() == 2) {
				battery = null;
			} else {
				throw e;
			}
		}
		log("  Device : " + ident.name + "\n");
		log("  Version: " + ident.version + "\n");
		log("  Serial : " + sn + "\n");
		if (battery != null) {
			// The voltage is divided by 1000 for display, so 3700 is logged as 3.7V.
			log("  Battery: " + (double) battery.voltage / 1000 + "V ("
					+ battery.level + "%)\n");
		}

		Message msg = Message.obtain();
		msg.what = 36;

		log("\ufffd Power off reader\n");
		// Not in a finally block, so an exception above leaves this power-off to the caller.
		reader.powerOff();
	}

	public static void checkDevice(Activity activity, AudioReaderTask task)
			throws Exception {
		AudioReader reader = task.getReader();

		log("\ufffd Power on reader\n");
		reader.powerOn();

		log("\ufffd Get device information\n");
		AudioReader.Identification ident = reader.getIdent();
		log("  Device : " + ident.name.trim() + " (" + ident.version + ")\n");

		log("\ufffd Check device connection\n");
		// Sends eight test frames of 32, 64 and so on up to 256 bytes, each filled with its own
		// index. In the 256-byte frame the values wrap through 0–255.
		for (int n = 32; n <= 256; n += 32) {
			byte[] x = new byte[n];
			for (int i = 0; i < x.length; i++) {
				x[i] = (byte) i;
			}

			try {
				reader.test(x);
				log("  Transmit " + x.length + " bytes... OK ("
						+ reader.getLastRetries() + ")\n");
			} catch (IOException e) {
				log("  Transmit " + x.length + " bytes... FAILED ("
						+ reader.getLastRetries() + ")\n");

				// Throw exception to terminate connection check
				throw e;
			}
		}

		log("\ufffd Power off reader\n");
		reader.powerOff();

	}
}
