/*
 * Declares the printing calls that start a print job on a new Thread, for a transaction alone or
 * with an order and footer text.
 */
package com.talvilin.library.device;

import com.talvilin.library.struct.OrderPayment;
import com.talvilin.library.struct.Transaction;

public interface AbstracePrinterInterface {

	Thread printCustomerTransaction(Transaction transaction);
	Thread printMerchantTransaction(Transaction transaction);
	Thread printCustomerOrder(Transaction transaction, OrderPayment order, String footerText);
	Thread printMerchantOrder(Transaction transaction, OrderPayment order, String footerText);

}
