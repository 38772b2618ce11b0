package com.talvilin.library.classes;

import android.app.Activity;

import com.talvilin.library.soap.SoapTransactionObject;
import com.talvilin.library.struct.Transaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one gateway transaction (as returned for a batch) per row, exactly as
 * TransactionArrayAdapter shows a stored one: each is copied into a Transaction first.
 */
public class SoapTransactionObjectArrayAdapter extends TransactionArrayAdapter {

	public SoapTransactionObjectArrayAdapter(Activity context, List<SoapTransactionObject> items) {
		super(context, toTransactions(items));
	}

	private static List<Transaction> toTransactions(List<SoapTransactionObject> items) {
		List<Transaction> transactions = new ArrayList<Transaction>(items.size());
		for (SoapTransactionObject item : items)
			transactions.add(new Transaction(item));
		return transactions;
	}
}
