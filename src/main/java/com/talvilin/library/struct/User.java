package com.talvilin.library.struct;

/**
 * User Information Class
 */
public class User {
	/**
	 * Plain holder with no validation; every field is stored exactly as passed.
	 */
	private String userName;
	private String souceKey;
	private String merchantDB;
	private String sessionExpires;
	private String sandboxDB;

	/**
	 * Overloading constructor
	 * 
	 * @param userName
	 *            : Name of this user
	 * @param sourceKey
	 *            : Source Key for this user
	 * @param merchantDB
	 *            : Merchant Database value
	 * @param sessionExpires
	 *            : Session expiry for this user
	 * @param sandboxDB
	 *            : Sandbox Database value
	 */
	public User(String userName, String sourceKey, String merchantDB, String sessionExpires, String sandboxDB) {
		this.userName = userName;
		// The sourceKey argument is kept in souceKey, read and written through getSouceKey and
		// setSouceKey.
		this.souceKey = sourceKey;
		this.merchantDB = merchantDB;
		this.sessionExpires = sessionExpires;
		this.sandboxDB = sandboxDB;
	}

	/**
	 * Leaves every field null until the setters are called.
	 */
	public User() {

	}

	/**
	 * Get user name method
	 * 
	 * @return User Name
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * Set user name method
	 * 
	 * @param userName
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * Get Source key method
	 * 
	 * @return Source Key
	 */
	public String getSouceKey() {
		return souceKey;
	}

	/**
	 * Set source key method
	 * 
	 * @param souceKey
	 *            : Source Key to set
	 */
	public void setSouceKey(String souceKey) {
		this.souceKey = souceKey;
	}

	/**
	 * Get Merchant Database method
	 * 
	 * @return Merchant Database Value
	 */
	public String getMerchant() {
		// Returns merchantDB; the accessor pair is named getMerchant and setMerchant.
		return merchantDB;
	}

	/**
	 * Set Merchant Database method
	 * 
	 * @param merchantDB
	 *            : Merchant Database Value
	 */
	public void setMerchant(String merchantDB) {
		this.merchantDB = merchantDB;
	}

	/**
	 * Get session expiry
	 * 
	 * @return the sessionExpires value
	 */
	public String getSessionExpires() {
		return sessionExpires;
	}

	/**
	 * Set session expiry
	 * 
	 * @param sessionExpires
	 *            : the sessionExpires value to set
	 */
	public void setSessionExpires(String sessionExpires) {
		this.sessionExpires = sessionExpires;
	}

	/**
	 * @return the sandboxDB
	 */
	public String getsandboxDB() {
		return sandboxDB;
	}

	/**
	 * @param sandboxDB
	 *            the sandboxDB to set
	 */
	public void setsandboxDB(String sandboxDB) {
		this.sandboxDB = sandboxDB;
	}

}
