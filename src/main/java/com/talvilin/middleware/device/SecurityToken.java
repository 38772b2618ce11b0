package com.talvilin.middleware.device;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * This class calculates the gateway security token
 *
 */
class SecurityToken implements Serializable{

	/**
	 * One generator is shared by every token; each toXml call draws a fresh seed from it.
	 */
	private static final SecureRandom SEED_SOURCE = new SecureRandom();
	
	private String sourceKey;
	private String pin;

	/**
	 * Create a new security token for Source Key/PIN.
	 * 
	 * @param sourceKey Source Key value from gateways
	 * @param pin PIN value from gateway
	 */
	SecurityToken( String sourceKey, String pin ){
		this.sourceKey = sourceKey;
		this.pin = pin;
	}
	
	/**
	 * Return an MD5 hash
	 * 
	 * @param in Value to hash
	 * @return Hashed value
	 */
	protected static String md5(String in) {
		// The bytes come from the platform default charset.
		byte[] defaultBytes = in.getBytes();

		String out = "";
		try {
			MessageDigest algorithm = MessageDigest.getInstance("MD5");
			algorithm.update(defaultBytes);
			byte messageDigest[] = algorithm.digest();

			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				// toHexString drops the leading zero, so 0x0a would give "a"; padding makes every
				// byte two characters and the digest 32.
				if (h.length() == 1) hexString.append('0');
				hexString.append(h);
			}
			out = hexString.toString();
		} catch (NoSuchAlgorithmException nsa) {
		}
		return out;
	}


	/**
	 * Return XML formatted SecurityToken element
	 * 
	 * @return this instance of SecurityToken represented as an XML element
	 */
	String toXml(){
		// A new seed is drawn on every call, so two calls on the same token give different seeds
		// and hashes. The hash covers sourceKey, seed and pin joined with no separator.
		String seed= String.valueOf(random());
		String hash = md5(String.format("%s%s%s",sourceKey,seed,pin));
		// ClientIP is always sent empty. The seed goes out beside the hash, and the PIN itself
		// never appears in the XML.
		String xml = String.format("<Token xsi:type=\"ns1:ueSecurityToken\">"
				+ "<ClientIP xsi:type=\"xsd:string\">%s</ClientIP>"
				+ "<PinHash xsi:type=\"ns1:ueHash\">"
				+ "<HashValue xsi:type=\"xsd:string\">%s</HashValue>"
				+ "<Seed xsi:type=\"xsd:string\">%s</Seed>"
				+ "<Type xsi:type=\"xsd:string\">md5</Type>"
				+ "</PinHash>" 
				+ "<SourceKey xsi:type=\"xsd:string\">%s</SourceKey>" 
				+ "</Token>", "", hash,seed,sourceKey);
		return xml;
	}

	// random non-negative seed used for the PIN hash
	private long random(){
		// Clearing the sign bit keeps the seed in 0..Long.MAX_VALUE, so its text never starts with
		// '-'. For example, -1 becomes Long.MAX_VALUE.
		return SEED_SOURCE.nextLong() & Long.MAX_VALUE;
	}
	
}
