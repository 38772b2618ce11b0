package com.talvilin.library.enums;

import com.talvilin.library.R;

import java.util.Locale;

/**
 * Kinds of payment: the card brands recognised by CreditCard, plus gift card, cash, check and
 * invoice. getCode() is the short text stored in the cardType columns (UETransaction,
 * OrderPayment, PaymentMethod) and getPayment turns it back into a constant. getPayment also
 * takes the gateway's CardType text ("V", "Visa", "MasterCard", "DS", ...).
 */
public enum Payment {
	UNKNOWN("U", "Unknown", R.drawable.payment_unknown),
	VISA("V", "Visa", R.drawable.payment_visa, "VI"),
	MASTERCARD("M", "MasterCard", R.drawable.payment_mastercard, "MC", "Master Card"),
	AMEX("A", "American Express", R.drawable.payment_amex, "AX", "AE", "Amex"),
	DISCOVER("DS", "Discover", R.drawable.payment_discover, "D", "DI"),
	DINERS("DC", "Diners Club", R.drawable.payment_diners, "Diners", "Diners Club International"),
	JCB("J", "JCB", R.drawable.payment_jcb, "JC"),
	ENROUTE("E", "enRoute", R.drawable.payment_enroute, "ER"),
	GIFTCARD("GC", "Gift Card", R.drawable.payment_giftcard, "Gift"),
	CASH("CA", "Cash", R.drawable.payment_cash),
	CHECK("CH", "Check", R.drawable.payment_check, "CK", "Cheque", "ACH"),
	INVOICE("IN", "Invoice", R.drawable.payment_invoice, "INV");

	private final String code;
	private final String name;
	private final int imageResourceId;
	/** Other spellings the gateway or older rows may use for this kind. */
	private final String[] aliases;

	Payment(String code, String name, int imageResourceId, String... aliases) {
		this.code = code;
		this.name = name;
		this.imageResourceId = imageResourceId;
		this.aliases = aliases;
	}

	/**
	 * The short code stored in the database. getPayment(getCode()) gives this constant back.
	 */
	public String getCode() {
		return code;
	}

	/**
	 * The display name, as printed on receipts ("Visa", "American Express", ...).
	 */
	public String getName() {
		return name;
	}

	/**
	 * The drawable id of this kind's logo.
	 */
	public int getImageResourceId() {
		return imageResourceId;
	}

	/**
	 * Finds the constant for a stored code, a display name, a constant name or a gateway CardType
	 * text. Case, spaces, dashes and underscores are ignored. Never returns null: null, empty or
	 * unrecognised text gives UNKNOWN.
	 */
	public static Payment getPayment(String text) {
		String key = normalize(text);
		if (key.length() == 0) {
			return UNKNOWN;
		}
		for (Payment p : values()) {
			if (key.equals(normalize(p.code)) || key.equals(normalize(p.name))
					|| key.equals(normalize(p.name()))) {
				return p;
			}
			for (String alias : p.aliases) {
				if (key.equals(normalize(alias))) {
					return p;
				}
			}
		}
		return UNKNOWN;
	}

	private static String normalize(String text) {
		if (text == null) {
			return "";
		}
		return text.replaceAll("[\\s_\\-]", "").toLowerCase(Locale.US);
	}
}
