/*
 * Routes receipt printing to an SNBC network printer, a Woosim printer or a Bixolon printer. It
 * picks the brand once from the configured printer name and caches it in the printer field. Public
 * print and ask methods switch on that brand and lazily create the inner SNBCPrinter or
 * WoosimPrinter, which reach the hardware through SNBCHelper or WoosimHelper; Bixolon receipts go
 * through Receipt instead. SNBC connections are asynchronous: NetPrinterConnInterface callbacks
 * set the shared connected and connectionFailed flags, which getSNBCHelper polls before printing.
 * SNBC print jobs come back as threads that are started and waited on, so callers block until each
 * job ends.
 */
package com.talvilin.library.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.Toast;

import com.talvilin.library.AppSettings;
import com.talvilin.library.R;
import com.talvilin.library.Settings_General;
import com.talvilin.library.classes.PendingTransaction;
import com.talvilin.library.classes.Receipt;
import com.talvilin.library.enums.Printers;
import com.talvilin.library.struct.OrderPayment;
import com.talvilin.library.struct.Transaction;

import java.util.ArrayList;

/**
 * This Class handles printing to any of the supported printers.
 * To be passed to any Activity or Class that will utilize printing.
 */
public class Printer {
	private String TAG = Printer.class.getSimpleName();
	/**
	 * Brand chosen by determinePrinter; while it is null, the switch-based print and ask paths do
	 * nothing.
	 */
	private Printers printer = null;
	private AppSettings mApp;
	private Activity parent;
	private Context context;
	private NetPrinterConnInterface snbcHandler;
	private SNBCHelper snbcHelper;
	private SNBCPrinter snbcPrinter;
	private WoosimPrinter wPrinter;
	/**
	 * Set by the SNBC connect callback or by the Woosim connect result, and cleared by the SNBC
	 * disconnect callback; getSNBCHelper skips a new connect while it is true.
	 */
	private boolean connected;
	/**
	 * Set by the SNBC failure callback and cleared before each new SNBC connection attempt.
	 */
	private boolean connectionFailed;
	
	private void log(String msg) {
	}
	
	/*
	 * 	Constructor
	 */
	public Printer (AppSettings app, Activity parent) {
		this.mApp = app;
		this.parent = parent;
		// The activity doubles as the Context used for dialogs, toasts and string lookups.
		this.context = parent;
		// The brand is fixed here from the stored name; later calls to determinePrinter return it
		// unchanged.
		printer = determinePrinter(mApp.getPrinterName());
	} // End of Constructor
	
	/*
	 * 	Determine the Printer type based on the name of the printer.
	 */
	public Printers determinePrinter(String pName) {
		// Only the first successful detection counts: once printer is non-null, pName is ignored.
		// A null result is not cached, so later calls try again.
		if(printer == null) {
			Printers p = null;
			log("determining printer");
			try {
				// Checks run in order, so a name matching several keys takes the first brand. For
				// example "WSP-R240" contains "WSP" and yields WOOSIM, while a name containing
				// none of the keys leaves p null.
				if(pName.toUpperCase().contains("BIX") || pName.toUpperCase().contains("SPP")) {
					p = Printers.BIXOLON;
				}
				else if(pName.toUpperCase().contains("WOO") || pName.toUpperCase().contains("WSP") || pName.toUpperCase().contains("EPAY")) {
					p = Printers.WOOSIM;
				}
				else if(pName.toUpperCase().contains("SNBC")) {
					p = Printers.SNBC;
				}
				log("Printer = " + p);
			}
			catch(NullPointerException e) {
				log("Null Pointer, unknown printer");
			}
			printer = p;
		}
		else {
			log("Printer already determined");
		}
		return printer;
	} // End of determinePrinter

	/*
	 * 	Print Merchant Receipt has been called.
	 */
	public void printMerchantReceipt(String type, Transaction mTransaction, PendingTransaction mPending) {
		log("printMerchantReceipt Called");
		// Any other type reaches the default case, which only logs. Unlike the customer path, no
		// alert is shown.
		if (printer != null) {
			switch(printer) {
			// Print for SNBC Printer
			case SNBC:
				// The SNBCPrinter is created on first use and kept, so its helper and connection
				// carry over between receipts.
				if(snbcPrinter == null) {
					snbcPrinter = new SNBCPrinter();
				}
				snbcPrinter.printMerchantTransaction(type, mTransaction, mPending);
				break;
			// Print for Woosim Printer
			case WOOSIM:
				// Creating a WoosimPrinter connects to the device in its constructor.
				if(wPrinter == null) {
					wPrinter = new WoosimPrinter();
				}
				wPrinter.printMerchantTransaction(type, mTransaction, mPending);
			    break;
			case BIXOLON:
				// Bixolon builds a fresh Receipt per call rather than keeping a printer object;
				// orders and plain transactions use different Receipt print methods.
				if ("order".equals(type)) bixolonReceipt(type, mTransaction, mPending).printMerchantOrder();
				else bixolonReceipt(type, mTransaction, mPending).printMerchantTransaction();
				break;
			// Case for all Unrecognized Printers
			default:
			    log("No Printer recognized");
			}
		}
	} // End of printMerchantReceipt
	
	/*
	 * 	A pending customer receipt is to be printed.
	 */
	public void printCustomerReceipt(String type, Transaction mTransaction, PendingTransaction mPending) {
		if(printer != null) {
			switch (this.printer) {
			case SNBC:
				if(snbcPrinter == null) {
					snbcPrinter = new SNBCPrinter();
				}
				snbcPrinter.printCustomerTransaction(type, mTransaction, mPending);
				break;
			case WOOSIM:
				if(wPrinter == null) {
					wPrinter = new WoosimPrinter();
				}
				wPrinter.printCustomerTransaction(type, mTransaction, mPending);
				break;
			case BIXOLON:
				if ("order".equals(type)) bixolonReceipt(type, mTransaction, mPending).printCustomerOrder();
				else bixolonReceipt(type, mTransaction, mPending).printCustomerTransaction();
				break;
			default:
				log("No Printer recognized");
				// Reached for a non-null brand without a case here, such as WEPAY or R240, which
				// determinePrinter never returns.
				showUnrecognizedPrinterAlert();
			}
		}
	} // End of printCustomerReceipt
	
	/**
	 * A Bixolon receipt prints through classes.Receipt, DeviceWrapper and BixolonHelper, once the
	 * printer has connected.
	 */
	private Receipt bixolonReceipt(String type, Transaction mTransaction, PendingTransaction mPending) {
		// DeviceWrapper's shared instance is given the app settings before the Receipt is built.
		DeviceWrapper.getInstance(parent, new Handler()).setApp(mApp);
		Receipt receipt = new Receipt(mApp, parent);
		receipt.setTransaction(mTransaction);
		if ("order".equals(type)) {
			// Order receipts also need the payment row for this transaction's reference number and
			// the pending invoice, so mPending must be non-null on this path.
			receipt.setOrder(mTransaction.getInvoice());
			receipt.setOrderPayment(mApp.getDBWrapper().getOrderPayment(mTransaction.getRefNum(), mPending.getInvoice()));
		}
		return receipt;
	}

	/**
	 * Always uses the SNBC path, whatever brand was detected, and does not check that a printer is
	 * configured.
	 */
	public void printPosReceipt(Bitmap toPrint) {
		if(snbcPrinter == null) {
			snbcPrinter = new SNBCPrinter();
		}
		snbcPrinter.printPosReceipt(toPrint);
	}
	
	/**
	 * snbcPrinter or wPrinter is used without a null check, so an earlier print call of the same
	 * brand must have created it. Other brands get no prompt.
	 */
	public void askPrintCustomerTransaction(Transaction mTransaction, OrderPayment mOrderPayment, PendingTransaction mPending) {
		if(this.printer != null) {
			switch(this.printer) {
			case SNBC:
				snbcPrinter.askPrintCustomerTransaction(mTransaction);
				break;
			case WOOSIM:
				wPrinter.askPrintCustomerTransaction(mTransaction);
				break;
			default:
				break;
			}
		}
	} // End of askPrintCustomerTransaction
	
	/**
	 * The SNBC prompt looks the payment up from mPending itself, while the Woosim prompt uses the
	 * mOrderPayment passed in.
	 */
	public void askPrintCustomerOrder(Transaction mTransaction, OrderPayment mOrderPayment, PendingTransaction mPending) {
		if(this.printer != null) {
			switch(this.printer) {
			case SNBC:
				snbcPrinter.askPrintCustomerOrder(mTransaction, mPending);
				break;
			case WOOSIM:
				wPrinter.askPrintCustomerOrder(mTransaction, mOrderPayment);
				break;
			default:
				break;
			}
		}
	} // End of askPrintCustomerOrder
	
	/*
	 * 	Displays a Progress bar for the user to
	 *	indicate to them that the printer is in progress.
	 */
	private void showPrintProgessBar(int numberInQueue) {
		Toast.makeText(context, "Printing jobs in queue = " + numberInQueue, Toast.LENGTH_SHORT).show();
	} // End of showPrintProgessBar
	
    /**
     * Show alert if printer is not recognized.
     */
    private void showUnrecognizedPrinterAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        // The OK listener is empty; the dialog still closes because alert buttons dismiss it by
        // default.
        alertDialog.setMessage(context.getResources().getString(R.string.error_transactionUnrecognizedPrinter))
        .setNegativeButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

            }
        });
        AlertDialog alertDialog4 = alertDialog.create();
        alertDialog4.show();
    }
    
    /**
     * Shown by getSNBCHelper when the stored printer address has no "@"; the Settings button lets
     * the user correct it.
     */
    private void showSNBCIPAddressNotFoundAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setMessage(context.getResources().getString(R.string.error_transactionSNBCIPAddressNotFound))
        .setNegativeButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
            	dialog.dismiss();
            }
        }).setPositiveButton("Settings", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
            	// Go To Settings
            	Intent goToSettings = new Intent(context, Settings_General.class);
            	// Open Select Printer dialog
            	goToSettings.putExtra("Printer", true);
            	context.startActivity(goToSettings);
            	dialog.dismiss();
            }
        });
        AlertDialog alertDialog4 = alertDialog.create();
        alertDialog4.show();
    }
	
    /**
     * Closes the connection of the detected brand; Bixolon and unknown brands are left alone.
     */
    public void disconnectPrinter() {
		if(this.printer != null) {
			switch(this.printer) {
			case SNBC:
				if (snbcPrinter != null) {
					try {
						// snbcHelper may still be null here when no helper was obtained; the
						// resulting NullPointerException is caught and printed.
						snbcHelper.disconnectSNBC();
					}
					catch(NullPointerException e) {
						e.printStackTrace();
					}
				}
				break;
			case WOOSIM:
				if (wPrinter != null) {
					wPrinter.closeWoosim();
				}
				break;
			default:
				break;
			}
		}
    } // End of disconnectPrinter
    
	public void askPrintReceipt(final String type, final Transaction mTransaction, final PendingTransaction mPending) {
		// No dialog appears when no printer setting is stored or the name matches no brand.
		if (mApp.getDBWrapper().getSetting("printer") == null || this.determinePrinter(mApp.getPrinterName()) == null) {
			return;
		}
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.parent);
		// The positive button prints the merchant copy and the negative button the customer copy;
		// touching outside closes the dialog without printing.
		alertDialog.setMessage(R.string.text_printReceipt)
				.setPositiveButton(
						context.getString(R.string.button_merchantReceipt),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								printMerchantReceipt(type, mTransaction, mPending);
							}
						})
				.setNegativeButton(
						context.getString(R.string.button_customerReceipt),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								printCustomerReceipt(type, mTransaction, mPending);
							}
						});
		AlertDialog dialog = alertDialog.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/**
	 * Both buttons print the same bitmap through the SNBC path, so the choice does not change the
	 * output.
	 */
	public void askPrintPosReceipt(final Bitmap toPrint) {
		if (mApp.getDBWrapper().getSetting("printer") == null || this.determinePrinter(mApp.getPrinterName()) == null) {
			return;
		}
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.parent);
		alertDialog.setMessage(R.string.text_printReceipt)
				.setPositiveButton(
						context.getString(R.string.button_merchantReceipt),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								printPosReceipt(toPrint);
							}
						})
				.setNegativeButton(
						context.getString(R.string.button_customerReceipt),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								printPosReceipt(toPrint);
							}
						});
		AlertDialog dialog = alertDialog.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/**
	 * Wraps an SNBC network printer; it keeps no fields of its own and stores its helper, callback
	 * handler and connection state in the enclosing Printer.
	 */
	private class SNBCPrinter {
		
		public SNBCHelper getSNBCHelper() {
			if (snbcHandler == null) {
				snbcHandler = new NetPrinterConnInterface();
			}
			if (snbcHelper == null) {
				snbcHelper = new SNBCHelper(null, mApp, parent, snbcHandler);
			}
			// Printer address has the form "name@ip" or "name@ip:port"
			String ip = mApp.getPrinterAddress();
			if(ip == null || !ip.contains("@") ) {
				showSNBCIPAddressNotFoundAlert();
				return null;
			}
			// Example: "SNBC@host:9100" splits to ip "host" and port "9100"; without a colon the
			// port stays null and is passed to connect as null.
			ip = ip.split("@")[1];
			String port = null;
			if (ip.contains(":")) {
				String[] split = ip.split(":");
				ip = split[0];
				port = split[1];
			}
			log("Conencting to IP: " + ip);
			// A live connection is reused. Clearing connectionFailed before connecting stops an
			// old failure from ending the wait below at once.
			if (!connected) {
				connectionFailed = false;
				snbcHelper.connect(ip, port);
			}
			// Waits up to about one second for a callback; when the wait returns false, null is
			// returned.
			if(snbcHandler.waitForSNBCConnection()){
				return snbcHelper;
			}
			return null;
		}
		
		private void printMerchantTransaction(String type, Transaction mTransaction, PendingTransaction mPending) {
			log("PrintMerchantTransactionSNBC");
			if (snbcHelper == null) {
				// The result is written back to snbcHelper, so a failed attempt resets it to null
				// and the next print call builds a new helper and retries.
				snbcHelper = getSNBCHelper();
			}
		if (snbcHelper != null) {
			log("SNBCHelper != null");
			if ("order".equals(type)) {
				log("if" + "order".equals(type) + " print merchant");
				OrderPayment orderPayment = mApp.getDBWrapper().getOrderPayment(mTransaction.getRefNum(),
						mPending.getInvoice());
				String invoice = mTransaction.getInvoice();
				// The job comes back as a Thread; waitForThread runs it to completion before this
				// method returns.
				Thread tempThread = snbcHelper.printMerchantOrder(mTransaction, orderPayment, invoice);
				waitForThread(tempThread);
			} else {
				Thread tempThread = snbcHelper.printMerchantTransaction(mTransaction);
				waitForThread(tempThread);
			}
		}
		}

		public void printCustomerTransaction(String type, Transaction mTransaction, PendingTransaction mPending) {
			if (snbcHelper == null) {
				snbcHelper = getSNBCHelper();
			}
			// Unlike the merchant variant, nothing prints when mPending is null, even for
			// non-order receipts, because the payment lookup runs first for every type.
			if (snbcHelper != null && mPending != null) {
				log("SNBCHelper != null");
				OrderPayment orderPayment = mApp.getDBWrapper().getOrderPayment(mTransaction.getRefNum(),
						mPending.getInvoice());
				String invoice = mTransaction.getInvoice();
				if ("order".equals(type)) {
					log("if" + "order".equals(type) + " print merchant");
					Thread tempThread = snbcHelper.printCustomerOrder(mTransaction, orderPayment, invoice);
					waitForThread(tempThread);
				} else {
					Thread tempThread = snbcHelper.printCustomerTransaction(mTransaction);
					waitForThread(tempThread);
				}
			}
		}
		
		private void printPosReceipt(Bitmap toPrint) {
			if (snbcHelper == null) {
				snbcHelper = getSNBCHelper();
			}
			// Nothing prints when no helper could be obtained.
			if (snbcHelper != null) {
				Thread tempThread = snbcHelper.printPosReceipt(toPrint);
				waitForThread(tempThread);
			}
		}
		
		/**
		 * Starts the thread if it is not alive, then polls every 100 ms until it ends, blocking
		 * the caller; an interrupt is printed and the polling goes on.
		 */
		private void waitForThread(Thread tempThread) {
			do {
				if(!tempThread.isAlive()) {	
					tempThread.start();
				} else {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} while(tempThread.isAlive());
			log("Thread Finished");
		}

		public void askPrintCustomerOrder(final Transaction mTransaction,
				final PendingTransaction mPending) {
			log("asking print customer");
			if (mApp.getDBWrapper().getSetting("printer") == null
					|| determinePrinter(mApp.getPrinterName()) == null) {
				return;
			}
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(parent);
			alertDialog
					.setMessage(R.string.text_printCustomerReceipt)
					.setCancelable(false)
					.setPositiveButton(
							context.getString(R.string.button_customerReceipt),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									OrderPayment orderPayment = mApp
											.getDBWrapper().getOrderPayment(
													mTransaction.getRefNum(),
													mPending.getInvoice());
									String invoice = mTransaction.getInvoice();
									// Relies on snbcHelper set by an earlier print call; the order
									// payment is looked up only when the user agrees.
									Thread tempThread = snbcHelper.printCustomerOrder(
											mTransaction, orderPayment, invoice);
									waitForThread(tempThread);
								}
							})
			.setNegativeButton(context.getString(R.string.button_no),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// Declining ends the SNBC connection without printing.
							snbcHelper.disconnectSNBC();
							dialog.cancel();
						}
					});

			AlertDialog alert = alertDialog.create();
			alert.show();
		}

		public void askPrintCustomerTransaction(final Transaction mTransaction) {
			log("asking print customer");
			if (mApp.getDBWrapper().getSetting("printer") == null
					|| determinePrinter(mApp.getPrinterName()) == null) {
				return;
			}
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(parent);
			alertDialog
					.setMessage(R.string.text_printCustomerReceipt)
					.setCancelable(false)
					.setPositiveButton(
							context.getString(R.string.button_customerReceipt),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Printing runs inside the dialog callback and holds it until
									// the job thread finishes.
									Thread tempThread = snbcHelper.printCustomerTransaction(mTransaction);
									waitForThread(tempThread);
								}
							})
					.setNegativeButton(
							context.getString(R.string.button_no),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									snbcHelper.disconnectSNBC();
									dialog.cancel();
								}
							});

			AlertDialog alert = alertDialog.create();
			alert.show();
		}

	}
	
	/**
	 * Receives SNBC connection events and records them in the enclosing Printer's connected and
	 * connectionFailed fields, which getSNBCHelper reads through waitForSNBCConnection.
	 */
	private class NetPrinterConnInterface implements NetworkPrinterConnectionInterface {


		@Override
		public String ipFound(String ipAddress) {
			// IP discovery results are not used; ipFound answers null.
			return null;
		}

		@Override
		public void finishedSearchingIPs(ArrayList<String> ipAddresses) {
		}

		@Override
		public void onConnectSucceed(String ip) {
			connected = true;
			log("Connect Succeed");
		}

		@Override
		public void onConnectFinished(String ip) {
			log("Conenct Finished");
			
		}

		@Override
		public void onConnectFailed(String ip) {
			connectionFailed = true;
			log("Connection Failed");
			
		}

		@Override
		public void onDisconnect() {
			log("Disconnected");
			connected = false;
		}
		/*
		 * implements a wait until connection completed or after 10 tries
		 */
		public boolean waitForSNBCConnection() {
			log("Waiting for Connection");
			int count = 0;
			// Polls at most ten times, 100 ms apart, stopping as soon as either callback has set
			// its flag.
			while (!connected && !connectionFailed && count < 10) {
				count++;
				try {
					log("Sleeping " + count);
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Returns true when connected or connectionFailed is set, and false only after all ten
			// sleeps pass with neither.
			if (connected) {
				return connected;
			} else if(connectionFailed) {
				return connectionFailed;
			} else {
				return connected;
			}
		}
		
	}

	/**
	 * Wraps a Woosim printer; unlike SNBCPrinter it keeps its own helper and connects when
	 * constructed.
	 */
	private class WoosimPrinter {
		WoosimHelper wHelper;
		
		private Printers determineWoosimType() {
			Printers type;
			// A name containing "EPAY" selects WEPAY and every other Woosim name R240;
			// getPrinterName is dereferenced without a null check.
			if (mApp.getPrinterName().toUpperCase().contains("EPAY")) {
				type = Printers.WEPAY;
			}
			else {
				type = Printers.R240;
			}
			return type;
		}

		public WoosimHelper getWoosimHelper() {
			if (wHelper == null) {
				// The helper is created and connected once; later calls return the same helper
				// without reconnecting.
				wHelper = new WoosimHelper(null, determineWoosimType(), parent, true);
				if(!wHelper.isConnected) {
				// The connect result is stored in the shared connected flag.
				connected = wHelper.connectWoosim(false);
				}
			}
			return wHelper;
		}
		
		public WoosimPrinter () {
			// Construction creates and connects the helper at once.
			initializePrinter();
		}
		
		private void initializePrinter() {
			wHelper = getWoosimHelper();
		}


		private void printMerchantTransaction(String type, Transaction mTransaction, PendingTransaction mPending) {
			log("print merchant receipt");
			if (wHelper != null) {
				if (mTransaction != null) {
					// The order id is set to the reference number before printing, changing the
					// caller's Transaction object.
					mTransaction.setOrderId(mTransaction.getRefNum());
					if ("order".equals(type)) {
						OrderPayment tempOrderPayment = mApp.getDBWrapper().getOrderPayment(mTransaction.getRefNum(), mPending.getInvoice());
						log("OrderPayment = " + tempOrderPayment);
						log("mTransaction.getRefNum() = " + mTransaction.getRefNum());
						log("mPending.getInvoice() = " + mPending.getInvoice());
						wHelper.printMerchantOrder(mTransaction, tempOrderPayment, mTransaction.getInvoice());
					}
					else {
						wHelper.printMerchantTransaction(mTransaction);
					}
				} else {
					log("Attempt to printMerchantTransaction() on null Transaction object");
				}
			} else {
				// A missing helper is reported with the unrecognized-printer alert.
				showUnrecognizedPrinterAlert();
			}
		}

		public void printCustomerTransaction(String type, Transaction mTransaction, PendingTransaction mPending) {
			if (wHelper != null) {
				if("order".equals(type)) {
					// mTransaction and mPending are dereferenced without checks on the order path.
					OrderPayment tempOrderPayment = mApp.getDBWrapper().getOrderPayment(mTransaction.getRefNum(), mPending.getInvoice());
					log("OrderPayment = " + tempOrderPayment);
					log("mTransaction.getRefNum() = " + mTransaction.getRefNum());
					log("mPending.getInvoice() = " + mPending.getInvoice());
					wHelper.printCustomerOrder(mTransaction, tempOrderPayment, mTransaction.getInvoice());
				}
				else {
					wHelper.printCustomerTransaction(mTransaction);
				}
			} else {
				showUnrecognizedPrinterAlert();
			}
		}

		private void askPrintCustomerTransaction(final Transaction mTransaction) {
			log("asking print customer");
			if (mApp.getDBWrapper()
					.getSetting("printer") == null
					|| determinePrinter(mApp.getPrinterName()) == null) {
				return;
			}
			// Both buttons end by closing the Woosim connection and dismissing the dialog.
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
			alertDialog
					.setMessage(R.string.text_printCustomerReceipt)
					.setCancelable(false)
					.setPositiveButton(
							context.getString(R.string.button_customerReceipt),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									wHelper.printCustomerTransaction(mTransaction);
									// The connection is closed after the customer copy prints, as
									// in the order variant below.
									closeWoosim();
									dialog.cancel();
								}
							})
					.setNegativeButton(
							context.getString(R.string.button_no),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									closeWoosim();
									dialog.cancel();
								}
							});

			AlertDialog alert = alertDialog.create();
			alert.show();
		}
		
		private void askPrintCustomerOrder(final Transaction mTransaction, final OrderPayment mOrderPayment) {
			log("asking print customer");
			if (mApp.getDBWrapper()
					.getSetting("printer") == null
					|| determinePrinter(mApp.getPrinterName()) == null) {
				return;
			}
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
			alertDialog
					.setMessage(R.string.text_printCustomerReceipt)
					.setCancelable(false)
					.setPositiveButton(
							context.getString(R.string.button_customerReceipt),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The order payment passed in is printed as given; no database
									// lookup happens here.
									wHelper.printCustomerOrder(mTransaction, mOrderPayment, mTransaction.getInvoice());
									closeWoosim();
									dialog.cancel();
								}
							})
					.setNegativeButton(
							context.getString(R.string.button_no),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									closeWoosim();
									dialog.cancel();
								}
							});

			AlertDialog alert = alertDialog.create();
			alert.show();
		}	
		
		/**
		 * Disconnects but keeps the helper object and returns it; wHelper must be non-null.
		 */
		public WoosimHelper closeWoosim() {
			log("Close Woosim Called");
			wHelper.disconnectWoosim();
			return wHelper;
		}
	}

}
