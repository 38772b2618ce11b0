package com.talvilin.library.classes;

import android.text.format.DateFormat;

import com.talvilin.library.enums.Payment;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contains credit card data.
 * 
 */
public class CreditCard {

	/**
	 * Expiry years up to the current two-digit year plus this value are accepted.
	 */
	private static final int MAX_EXPIRY_YEAR = 25;// current Year+this number;

	private static final String TAG = "CreditCard";

	private String cardHolder;
	private String cardNumber;
	private String cardExp;
	private Payment cardType;
	private boolean isValidExp;
	private boolean isValidCard;
	private boolean isMasked;


	
	public String getHolder()
	{
		return cardHolder;
	}

	public void setCardHolder(String heldby)
	{
		this.cardHolder = heldby;
	}

	public String getNumber()
	{
		return cardNumber;
	}

	public void setCardNumber(String number)
	{
		this.cardNumber = number;
	}

	public String getExpiration()
	{
		return cardExp;
	}

	public void setCardExp(String exp)
	{
		this.cardExp = exp;
	}

	public boolean isValidCard()
	{
		return isValidCard;
	}

	public void setValidCard(boolean isValidCard)
	{
		this.isValidCard = isValidCard;
	}

	public boolean isValidExp()
	{
		return isValidExp;
	}

	public void setValidExp(boolean isValidExp)
	{
		this.isValidExp = isValidExp;
	}

	public Payment getType()
	{
		return cardType;
	}

	public void setCardType(Payment cardType)
	{
		this.cardType = cardType;
	}

	/**
	 * @param data
	 *            track data read from the card reader.
	 */
	public CreditCard(String data)
	{
		// Three patterns are tried in order. First, full track data with a 13+ digit number,
		// holder and YYMM expiry. Second, a masked number with holder. Third, a masked number
		// followed by '=' and asterisks. If none matches, fields are empty, type is UNKNOWN, both
		// validity flags are false and isMasked is true.
		Pattern p;

		Matcher m;

		p = Pattern.compile("(\\d{13,})\\^([a-zA-Z/ ]+)\\^(\\d{4})");
		m = p.matcher(data);
		if (m.find())
		{
			this.cardNumber = m.group(1);
			this.cardHolder = m.group(2);
			// Track expiry is YYMM and is swapped to MMYY, e.g. "2712" becomes "1227".
			this.cardExp = m.group(3).substring(2, 4) + m.group(3).substring(0, 2);
			cardType = verifyCard(cardNumber);
			this.isValidCard = (cardType != Payment.UNKNOWN);

			this.isValidExp = verifyExpiration(cardExp);
			this.isMasked = false;
		}
		else
		{ // not found look for masked data
			p = Pattern.compile("(\\d{4}[*]+\\d{4})\\^([a-zA-Z/ ]+)\\^");
			m = p.matcher(data);

			if (m.find())
			{
				this.cardNumber = m.group(1);
				this.cardHolder = m.group(2);
				// Masked data has no usable expiry, so it is stored as "XXXX" and counted as
				// valid.
				this.cardExp = "XXXX";
				cardType = getMaskedCardType(cardNumber);
				this.isValidCard = (cardType != Payment.UNKNOWN);
				this.isValidExp = true;
				this.isMasked = true;

			}
			else
			{
				p = Pattern.compile("(\\d{4}[*]+\\d{4})=(\\*+)\\?");
				m = p.matcher(data);

				if (m.find())
				{
					this.cardNumber = m.group(1);
					// In this format group 2 is the asterisk run, so the holder becomes a string
					// of asterisks.
					this.cardHolder = m.group(2);

					this.cardExp = "XXXX";
					cardType = getMaskedCardType(cardNumber);
					this.isValidCard = (cardType != Payment.UNKNOWN);
					this.isValidExp = true;
					this.isMasked = true;

				}
				else
				{
					this.cardNumber = "";
					this.cardHolder = "";
					this.cardExp = "";
					this.cardType = Payment.UNKNOWN;
					this.isValidExp = false;
					this.isValidCard = false;
					this.isMasked = true;
				}
			}
		}
	}

	/**
	 * Identifies a card type from a card number. Uses prefix ranges of card
	 * types.
	 * 
	 * @param cardNumber
	 *            A string containing a credit card number.
	 * @return the type of card
	 */
	public static Payment verifyCard(String cardNumber)
	{
		int prefix;

		Payment cardType;

		cardType = Payment.UNKNOWN;

		int cardlen = cardNumber.length();
		log(cardNumber);
		log("cardlen = " + cardlen);
		// Only lengths 13 to 16 are considered. Anything else is UNKNOWN.
		if (cardlen < 13 || cardlen > 16)
		{
			log("UNKNOWN");
			return Payment.UNKNOWN;
		}
		log(cardNumber.substring(0, 3));
		// A 14-digit number starting 543 is a gift card and returns before the checksum.
		if (cardlen > 3 && cardNumber.substring(0, 3).equals("543")) // check for giftcard
			if (cardlen == 14)
			{
				log("!!!!!giftcard!!!!!!!");
				return Payment.GIFTCARD;
			}

		// get rid of * to verify with LUHN Mod 10 Checksum Algorithm
		cardNumber = cardNumber.replace("*", "0");

		// Luhn check: from the rightmost digit, every second digit is doubled, minus 9 if over 9,
		// and the total must divide by 10. "4111111111111111" sums to 8 + 22 = 30 and passes.
		int sum = 0, digit = 0, addend = 0;
		boolean timesTwo = false;
		int cardlength = cardNumber.length();

		for (int i = cardlength - 1; i >= 0; i--)
		{
			// Any character other than a digit or '*' makes parseInt throw NumberFormatException.
			digit = Integer.parseInt(cardNumber.substring(i, i + 1));

			if (timesTwo)
				digit = digit * 2;
			else
				digit = digit * 1;
			if (timesTwo)
				timesTwo = false;
			else
				timesTwo = true;

			addend = digit;
			if (addend > 9)
			{
				addend = addend - 9;
			}

			sum += addend;
		}

		if (sum % 10 != 0)
		{ // not divisible by 10
			cardType = Payment.UNKNOWN;
			return cardType;
		}

		// The first 8 digits form the prefix. Ranges are tested in order and the first match wins,
		// e.g. 36xxxxxx with 14 digits is MASTERCARD.
		prefix = Integer.parseInt(cardNumber.substring(0, 8));

		if ((prefix >= 20000000 && prefix <= 29999999) && cardlen == 15)
		{
			cardType = Payment.ENROUTE;
		}
		else
		// Visas prefix is 4 and length of either 13 or 16
		if ((prefix >= 40000000 && prefix <= 49999999) && (cardlen == 13 || cardlen == 16))
		{
			cardType = Payment.VISA;
		}
		else
		// Mastercard: 51-55 or 2221-2720 with 16 digits, or 36 with 14 digits
		if ((prefix >= 51000000 && prefix <= 55999999) && cardlen == 16
				|| (prefix >= 36000000 && prefix <= 36999999) && (cardlen == 14)
				|| (prefix >= 22210000 && prefix <= 27209999) && cardlen == 16)
		{
			cardType = Payment.MASTERCARD;
		}
		else
		// American Express prefix range is 34 or 37 and has 15 digits
		if (((prefix >= 37000000 && prefix <= 37999999) || (prefix >= 34000000 && prefix <= 34999999)) && cardlen == 15)
		{
			cardType = Payment.AMEX;
		}
		else
		// dinners prefix range is (300000 - 305999) or (380000 - 389999) or
		// (393000 - 394999) and has 14 digits
		if (((prefix >= 39300000 && prefix <= 39499999) || (prefix >= 30000000 && prefix <= 30599999) || (prefix >= 38000000 && prefix <= 38999999))
				&& cardlen == 14)
		{
			cardType = Payment.DINERS;
		}
		else

		// Discover prefix is 6011 or 644-659 and length of 16
		if ((prefix >= 60110000 && prefix <= 60119999) && cardlen == 16
				|| (prefix >= 64400000 && prefix <= 65999999) && cardlen == 16)
		{
			cardType = Payment.DISCOVER;
		}
		else

		// JCBs prefix range is 3083 to 3329 or 3528 to 3589 and has 16 digits
		if (((prefix >= 30830000 && prefix <= 33299999) || (prefix >= 35280000 && prefix <= 35899999)) && cardlen == 16)
		{
			cardType = Payment.JCB;
		}
		else
			cardType = Payment.UNKNOWN;

		return cardType;
	}

	/**
	 * Same prefix table as verifyCard for masked numbers, with no checksum and without the 2221 to
	 * 2720 range. "4111********1111" becomes 4111000000001111, prefix 41110000, VISA.
	 */
	public static Payment getMaskedCardType(String cardNumber)
	{
		// this function will get credit card type from partial credit card number

		// get rid of * to calculate type of card
		cardNumber = cardNumber.replace("*", "0");
		int cardlen = cardNumber.length();
		int prefix;

		Payment cardType;

		cardType = Payment.UNKNOWN;

		int cardlength = cardNumber.length();

		if (cardlength < 13 || cardlength > 16)
			return Payment.UNKNOWN;

		// Masked positions read as zeros, so only the leading unmasked digits carry meaning.
		prefix = Integer.parseInt(cardNumber.substring(0, 8));

		if ((prefix >= 20000000 && prefix <= 29999999) && cardlen == 15)
		{
			cardType = Payment.ENROUTE;
		}
		else
		// Visas prefix is 4 and length of either 13 or 16
		if ((prefix >= 40000000 && prefix <= 49999999) && (cardlen == 13 || cardlen == 16))
		{
			cardType = Payment.VISA;
		}
		else
		// Mastercard: 51-55 with 16 digits, or 36 with 14 digits
		if ((prefix >= 51000000 && prefix <= 55999999) && cardlen == 16
				|| (prefix >= 36000000 && prefix <= 36999999) && (cardlen == 14))
		{
			cardType = Payment.MASTERCARD;
		}
		else
		// American Express prefix range is 34 or 37 and has 15 digits
		if (((prefix >= 37000000 && prefix <= 37999999) || (prefix >= 34000000 && prefix <= 34999999)) && cardlen == 15)
		{
			cardType = Payment.AMEX;
		}
		else
		// dinners prefix range is (300000 - 305999) or (380000 - 389999) or
		// (393000 - 394999) and has 14 digits
		if (((prefix >= 39300000 && prefix <= 39499999) || (prefix >= 30000000 && prefix <= 30599999) || (prefix >= 38000000 && prefix <= 38999999))
				&& cardlen == 14)
		{
			cardType = Payment.DINERS;
		}
		else

		// Discover prefix is 6011 or 644-659 and length of 16
		if ((prefix >= 60110000 && prefix <= 60119999) && cardlen == 16
				|| (prefix >= 64400000 && prefix <= 65999999) && cardlen == 16)
		{
			cardType = Payment.DISCOVER;
		}
		else

		// JCBs prefix range is 3083 to 3329 or 3528 to 3589 and has 16 digits
		if (((prefix >= 30830000 && prefix <= 33299999) || (prefix >= 35280000 && prefix <= 35899999)) && cardlen == 16)
		{
			cardType = Payment.JCB;
		}
		else
			cardType = Payment.UNKNOWN;

		return cardType;
	}

	/**
	 * @param exp
	 *            a String in the form of MM/YY
	 * @return boolean if valid exp
	 */
	public static boolean verifyExpiration(String exp)
	{
		int currMonth, currYear, enteredMonth, enteredYear;

		String curDate;
		// Non-digits are stripped, so "12/27" equals "1227". A 3-digit result gets a leading zero,
		// "1/27" to "0127". Any other length fails.
		exp = exp.replaceAll("\\D", "");
		if (exp.length() == 3)
		{
			exp = String.format("0%s", exp);
		}
		else if (exp.length() != 4)
		{
			return false;
		}
		enteredMonth = Integer.parseInt(exp.substring(0, 2));
		enteredYear = Integer.parseInt(exp.substring(2, 4));
		if (enteredMonth < 1 || enteredMonth > 12)
			return false; // Bad input month
		curDate = DateFormat.format("MMyy", Calendar.getInstance()).toString();// android way of getting date
																					// object
		currMonth = Integer.parseInt(curDate.substring(0, 2));;			// get current month and year in integers
		currYear = Integer.parseInt(curDate.substring(2, 4));

		// Years compare as two-digit values only. With a current year of 30, years 30 through 55
		// pass. In the current year an earlier month fails, but the current month passes.
		if (enteredYear > currYear + MAX_EXPIRY_YEAR || enteredYear < currYear)
		{ // year out of range
			return false;
		}

		if (enteredYear == currYear && enteredMonth < currMonth)
			return false;// month/ date is past

		return true;
	}

	public boolean isMasked()
	{
		return isMasked;
	}

	public void setMasked(boolean isMasked)
	{
		this.isMasked = isMasked;
	}

	// Logging is disabled
	private static void log(String msg)
	{
	}
}
