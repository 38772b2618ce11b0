/*
 * Parses swiper track text into card number, holder, expiry and card type, and flags whether the
 * number and expiry pass checks. The constructor tries three patterns in turn: clear track data, a
 * masked number with a holder, and a masked number followed by asterisks. The first match fills
 * the fields; a swipe that matches none gets empty strings, UNKNOWN and false flags. Clear numbers
 * are typed by verifyCard, which applies the Luhn sum and then BIN ranges, while masked numbers
 * skip the sum and go through getMaskedCardType.
 */
package com.talvilin.library.device;

import android.text.format.DateFormat;

import com.talvilin.library.enums.Payment;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 
 * CreditCard object to contain track1 card information.
 */

public class CreditCard {
	
	private static final String TAG = "CreditCard";

	/**
	 * Number of years past the current two-digit year that verifyExpiration still accepts.
	 */
	private static final int MAX_EXPIRY_YEAR = 25;

	private String cardNumber;
	private String cardHolder;
	private String cardExp;
	/**
	 * isValidCard is true whenever the type is not UNKNOWN; isValidExp is forced true for masked
	 * swipes, whose expiry is stored as "XXXX".
	 */
	private boolean isValidCard;
	private boolean isValidExp;
	private Payment cardType;
	private boolean isMasked;

	public String getCardHolder() {
		return cardHolder;
	}
	public void setCardHolder(String cardHolder) {
		this.cardHolder = cardHolder;
	}
	public String getCardNumber() {
		return cardNumber;
	}
	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}
	public String getCardExp() {
		return cardExp;
	}
	public void setCardExp(String cardExp) {
		this.cardExp = cardExp;
	}
	
	public boolean isValidCard() {
		return isValidCard;
	}
	public void setValidCard(boolean isValidCard) {
		this.isValidCard = isValidCard;
	}
	public boolean isValidExp() {
		return isValidExp;
	}
	public void setValidExp(boolean isValidExp) {
		this.isValidExp = isValidExp;
	}
		

	public Payment getCardType() {
		return cardType;
	}
	public void setCardType(Payment cardType) {
		this.cardType = cardType;
	}
	
	/**
	 * Constructor
	 * 
	 * @param creditCardSwipe
	 *            track data string from the swiper (unencrypted or masked)
	 */
	public CreditCard(String creditCardSwipe) {

		log("swipe: " + creditCardSwipe);
		
		// Matches 13 or more digits, a caret, a holder made only of letters, slashes and spaces, a
		// caret and four digits; find() takes the first such run anywhere in the swipe.
		final String regex = "(\\d{13,})\\^([a-zA-Z/ ]+)\\^(\\d{4})";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(creditCardSwipe);

		if(matcher.find()) {
			log("unecrypted swipe");
			setCardNumber(matcher.group(1));
			setCardHolder(matcher.group(2));
			// Track expiry is year then month, so "2709" becomes "0927", the mmyy form
			// verifyExpiration reads.
			setCardExp(matcher.group(3).substring(2, 4) + matcher.group(3).substring(0, 2));
			setCardType(verifyCard(getCardNumber()));
			setValidCard(getCardType() != Payment.UNKNOWN);
			setValidExp(verifyExpiration(getCardExp()));
			setMasked(false);
		} else {
			// check if masked before checking other encryption methods
			log("encrypted/masked swipe");
			// Four digits, asterisks, four digits, then the holder between carets; no expiry is
			// read here.
			Matcher maskedMatcher = Pattern.compile("(\\d{4}[*]+\\d{4})\\^([a-zA-Z/ ]+)\\^").matcher(creditCardSwipe);
			if(maskedMatcher.find()) {
				setCardNumber(maskedMatcher.group(1));
				setCardHolder(maskedMatcher.group(2));
				setCardExp("XXXX");
				setCardType(getMaskedCardType(getCardNumber()));
				setValidCard(getCardType() != Payment.UNKNOWN);
				setValidExp(true);
				setMasked(true);
			} else {
				log("else swipe");
				// regex for masked encrypted swipes
				// looks for first four and last four numbers unmasked 
				Matcher except = Pattern.compile("(\\d{4}[*]+\\d{4})=(\\*+)\\?").matcher(creditCardSwipe);
				if(except.find()) {
					setCardNumber(except.group(1));
					// The holder receives the run of asterisks after the equals sign, since this
					// form carries no name.
					setCardHolder(except.group(2));
					setCardExp("XXXX");
					setCardType(getMaskedCardType(getCardNumber()));
					setValidCard(getCardType() != Payment.UNKNOWN);
					setValidExp(true);
					setMasked(true);
				} 
				else {
					log("invalid swipe");
					setCardNumber("");
					setCardHolder("");
					setCardExp("");
					setCardType(Payment.UNKNOWN);
					setValidCard(false);
					setValidExp(false);
					setMasked(false);
				} 
			} 
		} 
	}


	/**
	 * Test if a card is valid by the mod 10 (Luhn) check and get its type from the BIN.
	 * 
	 * @param cc
	 *            - card number.
	 * @return card type, or UNKNOWN if the number is not valid
	 */
	public static Payment verifyCard(String cc) {

		// null, or a length outside 13 to 16, returns UNKNOWN before any parsing; a non-digit
		// inside an accepted length makes Integer.parseInt throw NumberFormatException, which is
		// not caught.
		if(cc == null) {
			return Payment.UNKNOWN;
		}

		int len = cc.length();
		int mul = 0;
		int sum = 0;
		int bin;

		// check length
		if ((cc.length() < 13) || (cc.length() > 16)) {
			return Payment.UNKNOWN;
		} else {
			// every second digit from the right is doubled
			for (int pos = len - 1; pos >= 0; pos--) {
				// mul starts at 0, so the rightmost digit gets 1 and the multiplier then
				// alternates; a doubled 8 gives 16, reduced by 9 to 7, the same as adding its
				// digits.
				mul = (mul == 1) ? 2 : 1;
				int digit = Integer.parseInt(cc.substring(pos, pos + 1)) * mul;
				if (digit > 9) {
					digit -= 9;
				}
				sum += digit;
			}

			// The weighted sum must be a multiple of 10: 70 passes, 71 fails.
			if (sum % 10 != 0) {
				return Payment.UNKNOWN;
			}

			// now check BIN or card prefix

			bin = Integer.parseInt(cc.substring(0, 8));
			// Enroute
			if (((bin >= 20000000) && (bin <= 29999999))
					&& (cc.length() == 15)) {
				return Payment.ENROUTE;
			}
			// VISA
			else if (((bin >= 40000000) && (bin <= 49999999))
					&& ((cc.length() == 13) || (cc.length() == 16))) {
				return Payment.VISA;
			}
			// Mastercard
			else if (((bin >= 51000000) && (bin <= 55999999))
					&& (cc.length() == 16)) {
				return Payment.MASTERCARD;
			}
			// Mastercard
			else if (((bin >= 36000000) && (bin <= 36999999))
					&& (cc.length() == 14)) {
				return Payment.MASTERCARD;
			}
			// AMEX
			else if (((bin >= 37000000) && (bin <= 37999999))
					&& (cc.length() == 15)) {
				return Payment.AMEX;
			}
			// AMEX
			else if (((bin >= 34000000) && (bin <= 34999999))
					&& (cc.length() == 15)) {
				return Payment.AMEX;
			}
			// Diners
			else if (((bin >= 39300000) && (bin <= 39499999))
					&& (cc.length() == 14)) {
				return Payment.DINERS;
			}
			// Diners
			else if (((bin >= 30000000) && (bin <= 30599999))
					&& (cc.length() == 14)) {
				return Payment.DINERS;
			}
			// Diners
			else if (((bin >= 38000000) && (bin <= 38999999))
					&& (cc.length() == 14)) {
				return Payment.DINERS;
			}
			// Discover
			else if (((bin >= 60110000) && (bin <= 60119999))
					&& (cc.length() == 16)) {
				return Payment.DISCOVER;
			}
			// Discover
			else if (((bin >= 64400000) && (bin <= 65999999))
					&& (cc.length() == 16)) {
				return Payment.DISCOVER;
			}
			// JCB
			else if (((bin >= 30830000) && (bin <= 33299999))
					&& (cc.length() == 16)) {
				return Payment.JCB;
			}
			// JCB
			else if (((bin >= 35280000) && (bin <= 35899999))
					&& (cc.length() == 16)) {
				return Payment.JCB;
			} else {
				return Payment.UNKNOWN;
			}
		}

	}

	/**
	 * Get the card type of a masked card number from its BIN.
	 * 
	 * @param cc
	 *            - masked card number.
	 * @return card type
	 */
	public static Payment getMaskedCardType(String cc) {
		
		// No Luhn sum is possible here, so only length and BIN count. Asterisks become zeros so
		// that the first eight characters parse: "6011********1234" has length 16 and bin
		// 60110000, the low edge of the first Discover range.
		cc = cc.replace("*", "0");

		int len = cc.length();
		int bin = 0;

		// check length
		if (len < 13 || len > 16) {
			return Payment.UNKNOWN;
		}

		// now check BIN
		bin = Integer.parseInt(cc.substring(0, 8));
		// Enroute
		if (((bin >= 20000000) && (bin <= 29999999)) && (len == 15)) {
			return Payment.ENROUTE;
		}
		// VISA
		else if (((bin >= 40000000) && (bin <= 49999999))
				&& ((len == 13) || (len == 16))) {
			return Payment.VISA;
		}
		// Mastercard
		else if (((bin >= 51000000) && (bin <= 55999999)) && (len == 16)) {
			return Payment.MASTERCARD;
		}
		// Mastercard
		else if (((bin >= 36000000) && (bin <= 36999999)) && (len == 14)) {
			return Payment.MASTERCARD;
		}
		// AMEX
		else if (((bin >= 37000000) && (bin <= 37999999)) && (len == 15)) {
			return Payment.AMEX;
		}
		// AMEX
		else if (((bin >= 34000000) && (bin <= 34999999)) && (len == 15)) {
			return Payment.AMEX;
		}
		// Diners
		else if (((bin >= 39300000) && (bin <= 39499999)) && (len == 14)) {
			return Payment.DINERS;
		}
		// Diners
		else if (((bin >= 30000000) && (bin <= 30599999)) && (len == 14)) {
			return Payment.DINERS;
		}
		// Diners
		else if (((bin >= 38000000) && (bin <= 38999999)) && (len == 14)) {
			return Payment.DINERS;
		}
		// Discover
		else if (((bin >= 60110000) && (bin <= 60119999)) && (len == 16)) {
			return Payment.DISCOVER;
		}
		// Discover
		else if (((bin >= 64400000) && (bin <= 65999999)) && (len == 16)) {
			return Payment.DISCOVER;
		}
		// JCB
		else if (((bin >= 30830000) && (bin <= 33299999)) && (len == 16)) {
			return Payment.JCB;
		}
		// JCB
		else if (((bin >= 35280000) && (bin <= 35899999)) && (len == 16)) {
			return Payment.JCB;
		} else {
			return Payment.UNKNOWN;
		}

	}

	/**
	 * Get the credit card type from bin number
	 * 
	 * @param cc
	 *            - card number
	 * @return card type
	 */
	public static Payment getCardTypeFromPrefix(String cc) {
		// Reads only the first two characters; fewer than two characters, or non-digits, give
		// UNKNOWN.
		if(cc.length() < 2) {
			return Payment.UNKNOWN;
		}
		
		int prefix = 0;
		
		try {
			prefix = Integer.parseInt(cc.substring(0, 2));
		} catch (NumberFormatException nfe) {
			return Payment.UNKNOWN;
		}
		
		// Branches are tested in order, so 30 returns DINERS and the JCB branch is reached only
		// for 31 to 33 and 35.
		if(prefix >= 20 && prefix <= 29) {
			return Payment.ENROUTE;
		} else if(prefix >= 40 && prefix <= 49) {
			return Payment.VISA;
		} else if((prefix >= 51 && prefix <= 55) || prefix == 36) {
			return Payment.MASTERCARD;
		} else if(prefix == 34 || prefix == 37) {
			return Payment.AMEX;
		} else if(prefix == 30 || prefix == 38 || prefix == 39) {
			return Payment.DINERS;
		} else if(prefix == 60 || (prefix >= 64 && prefix <= 65)) {
			return Payment.DISCOVER;
		} else if((prefix >= 30 && prefix <= 33) || prefix == 35) {
			return Payment.JCB;
		} else {
			return Payment.UNKNOWN;
		}
		
	}

	/**
	 * Test to see if card expiration is valid
	 * 
	 * @param expDate
	 *            - String with the format: mmyy
	 */
	public static boolean verifyExpiration(String expDate) {

		if(expDate == null) {
			return false;
		}

		// Separators are dropped first, so "9/27" becomes "927" and is padded to "0927"; a length
		// other than 3 or 4 digits fails.
		expDate = expDate.replaceAll("\\D", "");
		
		if(expDate.length() == 3) {
			expDate = String.format("0%s", expDate);
		} else if(expDate.length() != 4) {
			return false;
		}

		final int month = Integer.parseInt(expDate.substring(0, 2));
		final int year = Integer.parseInt(expDate.substring(2, 4));

		if(month < 1 || month > 12) {
			return false;
		}

		// Today's month and two-digit year come from the device clock through the "MMyy" pattern.
		final String today = DateFormat.format("MMyy", Calendar.getInstance()).toString();
		final int currMonth = Integer.parseInt(today.substring(0, 2));
		final int currYear = Integer.parseInt(today.substring(2, 4));

		// With current two-digit year Y, a year above Y+25 fails, years Y+1 to Y+25 pass for any
		// month, year Y passes from the current month on, and earlier years fail.
		if(year > currYear + MAX_EXPIRY_YEAR) {
			return false;
		} else if(year > currYear) {
			return true;
		} else {
			return year == currYear && month >= currMonth;
		}

	}

	public boolean isMasked() {
		return isMasked;
	}
	public void setMasked(boolean isMasked) {
		this.isMasked = isMasked;
	}
	
	private void log(String line) {
	}

}
