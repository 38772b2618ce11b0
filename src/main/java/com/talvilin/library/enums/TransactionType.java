package com.talvilin.library.enums;

import java.util.Locale;

/**
 * Classifies a transaction on three axes, each held as one of these constants:
 * the kind of payment (SALE, AUTH, CREDIT, CASH, CASH_REFUND, CHECK, INVOICE), the result
 * (APPROVED, DECLINED, ERROR) and the status (VOID, SETTLED). UNKNOWN fills any axis the source
 * text does not decide, so none of the three is ever null.
 * The text form stored in the database is toString(), i.e. the constant name.
 */
public enum TransactionType {
	// payment kinds
	SALE, AUTH, CREDIT, CASH, CASH_REFUND, CHECK, INVOICE,
	// results
	APPROVED, DECLINED, ERROR,
	// statuses
	VOID, SETTLED,
	// none of the above
	UNKNOWN;

	/**
	 * Inverse of toString(). Null or unrecognised text gives UNKNOWN, never null.
	 */
	public static TransactionType getTransactionType(String text) {
		if (text != null) {
			for (TransactionType tt : values()) {
				if (tt.toString().equals(text.trim())) {
					return tt;
				}
			}
		}
		return UNKNOWN;
	}

	/**
	 * Derives the three classifications of a gateway transaction. Returns
	 * {payment kind, result, status}, never holding null.
	 *
	 * @param transType the gateway TransactionType text, such as "Sale", "Auth Only", "Credit",
	 *                  "Check", "Cash Sale" or "Cash Refund"
	 * @param result    "Approved", "Declined" or "Error", or just the letter A, D or E
	 * @param status    the transaction status text ("Settled", "Voided", ...) or its letter
	 */
	public static TransactionType[] getTypeSet(String transType, String result, String status) {
		return new TransactionType[] {
				paymentOf(lower(transType)), resultOf(lower(result)), statusOf(lower(status)) };
	}

	private static TransactionType paymentOf(String t) {
		if (t.contains("cash")) {
			return (t.contains("refund") || t.contains("credit") || t.contains("return"))
					? CASH_REFUND : CASH;
		}
		if (t.contains("check") || t.contains("cheque")) {
			return CHECK;
		}
		if (t.contains("invoice")) {
			return INVOICE;
		}
		if (t.contains("auth")) {
			return AUTH;
		}
		if (t.contains("credit") || t.contains("refund") || t.contains("return")) {
			return CREDIT;
		}
		// "Sale", "Void" and anything else count as a sale.
		return SALE;
	}

	private static TransactionType resultOf(String r) {
		if (r.startsWith("a")) {
			return APPROVED;
		}
		if (r.startsWith("d")) {
			return DECLINED;
		}
		if (r.startsWith("e")) {
			return ERROR;
		}
		return UNKNOWN;
	}

	private static TransactionType statusOf(String s) {
		if (s.startsWith("void") || s.equals("v")) {
			return VOID;
		}
		// Funded transactions are past settlement as well.
		if (s.startsWith("settle") || s.startsWith("fund") || s.equals("s") || s.equals("f")) {
			return SETTLED;
		}
		return UNKNOWN;
	}

	private static String lower(String text) {
		return (text == null) ? "" : text.trim().toLowerCase(Locale.US);
	}
}
