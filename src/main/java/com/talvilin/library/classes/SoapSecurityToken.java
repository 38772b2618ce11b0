package com.talvilin.library.classes;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Gateway security token built from the Source Key and PIN. It gives the SOAP Token element
 * and the UMhash values of the /gate form posts. The PIN itself is never sent.
 */
public class SoapSecurityToken implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * One generator is shared by every token; each call draws a fresh seed from it.
	 */
	private static final SecureRandom SEED_SOURCE = new SecureRandom();

	private String sourceKey;
	private String sourcePin;

	/**
	 * @param sourceKey Source Key value from the gateway (setting "sourceKey")
	 * @param sourcePin PIN value from the gateway (setting "sourcePin")
	 */
	public SoapSecurityToken(String sourceKey, String sourcePin) {
		this.sourceKey = (sourceKey == null) ? "" : sourceKey;
		this.sourcePin = (sourcePin == null) ? "" : sourcePin;
	}

	/**
	 * @return the Source Key, sent as UMkey
	 */
	public String getKey() {
		return sourceKey;
	}

	/**
	 * The Token element put first inside every SOAP method. A new seed is drawn on every call;
	 * the hash is md5(sourceKey + seed + pin) with no separator, and ClientIP is sent empty.
	 */
	public String getXML() {
		String seed = newSeed();
		String hash = md5(sourceKey + seed + sourcePin);
		return String.format("<Token xsi:type=\"ns1:ueSecurityToken\">"
				+ "<ClientIP xsi:type=\"xsd:string\">%s</ClientIP>"
				+ "<PinHash xsi:type=\"ns1:ueHash\">"
				+ "<HashValue xsi:type=\"xsd:string\">%s</HashValue>"
				+ "<Seed xsi:type=\"xsd:string\">%s</Seed>"
				+ "<Type xsi:type=\"xsd:string\">md5</Type>"
				+ "</PinHash>"
				+ "<SourceKey xsi:type=\"xsd:string\">%s</SourceKey>"
				+ "</Token>", "", hash, seed, sourceKey);
	}

	/**
	 * UMhash for a /gate post: "m/" + seed + "/" + md5(command:pin:amount:invoice:seed) + "/".
	 * Null values count as empty, matching the empty fields the form then carries.
	 */
	public String generateTranAPIHash(String command, String amount, String invoice) {
		String seed = newSeed();
		String str = nz(command) + ":" + sourcePin + ":" + nz(amount) + ":" + nz(invoice) + ":" + seed;
		return "m/" + seed + "/" + md5(str) + "/";
	}

	/**
	 * UMhash for a gift-card balance request, which posts an empty amount and invoice.
	 */
	public String generateGCBalanceHash(String command) {
		return generateTranAPIHash(command, "", "");
	}

	private static String nz(String s) {
		return (s == null) ? "" : s;
	}

	// random non-negative seed; clearing the sign bit keeps '-' out of its text
	private static String newSeed() {
		return String.valueOf(SEED_SOURCE.nextLong() & Long.MAX_VALUE);
	}

	/**
	 * Lower-case hex MD5, two digits per byte (32 characters).
	 */
	private static String md5(String in) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(in.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				String h = Integer.toHexString(0xFF & b);
				if (h.length() == 1) hex.append('0');
				hex.append(h);
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException nsa) {
			return "";
		}
	}
}
