package com.talvilin.library.device;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decryption helpers for card-reader data blocks (AudioReaderHelper): raw RSA, AES-CBC and
 * 3DES-CBC with a zero IV and no padding, DUKPT data-key derivation (ANSI X9.24-1) and SHA-1.
 * The block ciphers return null when the key or data cannot be used.
 */
public class CryptoUtil {

	/** Mask XORed into a key to give its second ("C0C0") half-key set. */
	private static final byte[] KEY_MASK = hex("C0C0C0C000000000C0C0C0C000000000");

	/** DUKPT variant that turns a transaction key into the data-encryption key. */
	private static final byte[] DATA_VARIANT = hex("0000000000FF00000000000000FF0000");

	/** The 21 transaction-counter bits at the right of a 10-byte KSN. */
	private static final long COUNTER_MASK = 0x1FFFFFL;

	private CryptoUtil() {
	}

	/**
	 * Raw RSA (no padding removed): block^exp mod mod, all big-endian unsigned. The result is as
	 * long as the modulus, with leading zero bytes kept.
	 * 
	 * @throws ArithmeticException if the modulus is zero
	 */
	public static byte[] decryptRSABlock(byte[] mod, byte[] exp, byte[] block) {
		BigInteger m = new BigInteger(1, mod);
		BigInteger e = new BigInteger(1, exp);
		BigInteger c = new BigInteger(1, block);
		byte[] plain = c.modPow(e, m).toByteArray();

		byte[] result = new byte[mod.length];
		int n = Math.min(plain.length, result.length);
		System.arraycopy(plain, plain.length - n, result, result.length - n, n);
		return result;
	}

	/**
	 * AES in CBC mode with an all-zero IV and no padding. The key is 16, 24 or 32 bytes and data a
	 * whole number of 16-byte blocks; otherwise null.
	 */
	public static byte[] decryptAESCBC(byte[] key, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
					new IvParameterSpec(new byte[16]));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException | RuntimeException e) {
			return null;
		}
	}

	/**
	 * Triple DES in CBC mode with an all-zero IV and no padding. A 16-byte key is used as
	 * K1 K2 K1. Data must be a whole number of 8-byte blocks; otherwise null.
	 */
	public static byte[] decrypt3DESCBC(byte[] key, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(tripleKey(key), "DESede"),
					new IvParameterSpec(new byte[8]));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException | RuntimeException e) {
			return null;
		}
	}

	/**
	 * DUKPT data-encryption key for one transaction: the initial key (IPEK) from the base key
	 * and the KSN with its counter cleared, then the transaction key reached by the counter bits,
	 * then the data variant, each half of which is encrypted under the variant key itself.
	 * 
	 * @param ksn 10-byte key serial number
	 * @param bdk 16-byte base derivation key
	 * @return the 16-byte data key, or null if the inputs cannot be used
	 */
	public static byte[] calculateDataKey(byte[] ksn, byte[] bdk) {
		if (ksn == null || ksn.length != 10 || bdk == null || bdk.length != 16) {
			return null;
		}
		try {
			byte[] key = transactionKey(initialKey(ksn, bdk), ksn);
			byte[] variant = xor(key, DATA_VARIANT);
			byte[] left = encrypt3DES(variant, Arrays.copyOfRange(variant, 0, 8));
			byte[] right = encrypt3DES(variant, Arrays.copyOfRange(variant, 8, 16));
			return concat(left, right);
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	/** SHA-1 (20 bytes) of len bytes of data starting at off. */
	public static byte[] calculateSHA1(byte[] data, int off, int len) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(data, off, len);
			return md.digest();
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	/** IPEK: the counter-cleared KSN (first 8 bytes) under the BDK and under BDK ^ KEY_MASK. */
	private static byte[] initialKey(byte[] ksn, byte[] bdk) throws GeneralSecurityException {
		byte[] base = Arrays.copyOf(ksn, 8);
		base[7] &= (byte) 0xE0;
		byte[] left = encrypt3DES(bdk, base);
		byte[] right = encrypt3DES(xor(bdk, KEY_MASK), base);
		return concat(left, right);
	}

	/**
	 * Walks the counter bits from the highest down: for each set bit it is added to the
	 * register (the right 8 bytes of the KSN) and a new key is made from the current one.
	 */
	private static byte[] transactionKey(byte[] ipek, byte[] ksn) throws GeneralSecurityException {
		long register = toLong(ksn, 2);
		long counter = register & COUNTER_MASK;
		register &= ~COUNTER_MASK;

		byte[] key = ipek;
		for (long bit = 0x100000L; bit > 0; bit >>= 1) {
			if ((counter & bit) != 0) {
				register |= bit;
				key = nextKey(key, toBytes(register));
			}
		}
		return key;
	}

	/** Non-reversible key generation of X9.24-1 for one 8-byte register value. */
	private static byte[] nextKey(byte[] key, byte[] register) throws GeneralSecurityException {
		byte[] right = halfKey(Arrays.copyOfRange(key, 0, 8), Arrays.copyOfRange(key, 8, 16),
				register);
		byte[] masked = xor(key, KEY_MASK);
		byte[] left = halfKey(Arrays.copyOfRange(masked, 0, 8), Arrays.copyOfRange(masked, 8, 16),
				register);
		return concat(left, right);
	}

	/** ((register ^ keyRight) under DES keyLeft) ^ keyRight. */
	private static byte[] halfKey(byte[] keyLeft, byte[] keyRight, byte[] register)
			throws GeneralSecurityException {
		Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyLeft, "DES"));
		return xor(des.doFinal(xor(register, keyRight)), keyRight);
	}

	private static byte[] encrypt3DES(byte[] key, byte[] block) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(tripleKey(key), "DESede"));
		return cipher.doFinal(block);
	}

	/** A 16-byte key becomes K1 K2 K1; other lengths are passed through. */
	private static byte[] tripleKey(byte[] key) {
		if (key.length != 16) {
			return key;
		}
		byte[] k = Arrays.copyOf(key, 24);
		System.arraycopy(key, 0, k, 16, 8);
		return k;
	}

	private static byte[] xor(byte[] a, byte[] b) {
		byte[] r = new byte[a.length];
		for (int i = 0; i < r.length; i++) {
			r[i] = (byte) (a[i] ^ b[i]);
		}
		return r;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	private static long toLong(byte[] b, int off) {
		long v = 0;
		for (int i = off; i < off + 8; i++) {
			v = (v << 8) | (b[i] & 0xFF);
		}
		return v;
	}

	private static byte[] toBytes(long v) {
		byte[] b = new byte[8];
		for (int i = 7; i >= 0; i--) {
			b[i] = (byte) v;
			v >>>= 8;
		}
		return b;
	}

	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
