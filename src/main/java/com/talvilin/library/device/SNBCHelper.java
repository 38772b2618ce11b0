/*
 * Formats transaction and order receipts and sends them to a network receipt printer through a
 * JALDAZA_2 wrapper around a POSWIFIAPI socket. connect starts a ConnectTask that closes any
 * earlier interface, opens the new one and, only on success, builds pos_wifi. The four receipt
 * builders and printPosReceipt each return an unstarted Thread. A receipt thread writes through
 * print, which encodes text as GB18030, and only when pos_wifi is set, ending with a feed and a
 * paper cut. Each text or image write stamps lastWriteTime, which checkWriteSocketConnectionState
 * polls to reopen an idle socket until disconnectSNBC clears interface_wifi.
 */
package com.talvilin.library.device;

import POSAPI.POSInterfaceAPI;
import POSAPI.POSWIFIAPI;

import JALDAZA.JALDAZA_2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import android_wifi_api.WiFiSDKAPI;

import com.talvilin.library.AppSettings;
import com.talvilin.library.classes.CurrencyAmount;
import com.talvilin.library.struct.OrderLine;
import com.talvilin.library.struct.OrderPayment;
import com.talvilin.library.struct.Transaction;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Drives an SNBC receipt printer over a Wi-Fi socket through JALDAZA_2. It is also its own
 * NetworkPrinterConnectionInterface, so it can be passed as the callback. Each print method only
 * builds a Thread and records it in printThreads. The caller must start it.
 */
public class SNBCHelper implements NetworkPrinterConnectionInterface {
    /**
     * Mode codes for printMode. The only value this class assigns is the standard one, as the
     * initial mode.
     */
    private final int PRINT_MODE_STANDARD = 0x00;// standard mode
    private final int PRINT_MODE_PAGE = 0x01;// page mode
    public int printMode = PRINT_MODE_STANDARD;// current printing mode
    private Button searchAndDisplayIP;
    private WiFiSDKAPI mWifiAdmin;
    private String ip;
    private ArrayList<String> ipAddresses;
    private String finalPrinterAddress;
    private Button disconnect;
    private Button connect;
    private Button feedLine;
    private Button printText;
    private Context context;
    /**
     * Volatile because it is written by the ConnectTask worker and by disconnectSNBC, and read by
     * the reconnect loop, all on different threads. The loop treats null as its signal to stop.
     */
    private volatile POSInterfaceAPI interface_wifi = null;
    /**
     * Holds the result code of whichever open, reopen or text print ran last, on any thread. It is
     * only meaningful right after the call that set it.
     */
    private int error_code = 0;
    private String POSIP = null;
    /**
     * Port used by the reconnect loop until a connect attempt records its own. connect() applies
     * its own 9100 default to the port string.
     */
    private final int POSPORT = 9100;
    /**
     * Volatile so the reconnect loop sees the port that a ConnectTask recorded on its worker
     * thread.
     */
    private volatile int wifiPort = POSPORT;
    /**
     * Success code of the device calls. OpenDevice results are compared against it, and any other
     * value counts as a failed open or reopen.
     */
    public final int POS_SUCCESS = 1000;
    /**
     * Set only after an open succeeds and cleared by disconnectSNBC. Every receipt thread tests it
     * for null before writing, but print and printPos use it directly.
     */
    public JALDAZA_2 pos_wifi = null;
    /**
     * Target of the connection messages. Handler.dispatchMessage runs the handler on the calling
     * thread at once rather than queuing the message, so the thread that reports an event is the
     * thread that handles it.
     */
    private Handler uiHandler;
    /**
     * Receives the outcome of each ConnectTask and each failed reopen in the reconnect loop. The
     * class comment notes it may be this object itself.
     */
    private NetworkPrinterConnectionInterface callback;
    private POSInterfaceAPI interface_state = null;
    private final int STATEPORT = 4000;
    /**
     * Alignment codes passed to textStandardModeAlignment. Receipts centre headings, banners and
     * footers, right-align amounts and left-align card and reference details.
     */
    private final int LEFT = 0;
    private final int CENTER = 1;
    private final int RIGHT = 2;
    private final int ITALIC = 1;
    private JALDAZA_2 pos_state = null;
    /**
     * Starts at construction time and is refreshed by each write, so a reopen in
     * checkWriteSocketConnectionState comes only after a minute with no write.
     */
    private volatile long lastWriteTime = System.currentTimeMillis();
    private String TAG = "SBNCHelper";

    private String text_data = "Hello World!";
    private Activity parent;
    private AppSettings app;
    private String receipt = "";

    private int DataLength = 0;
    private int FontStyle = 0;
    private int FontType = 0x00;
    private int Alignment = 2;

    private int HorStartingPosition = 100;
    private int VerStartingPosition = 20;
    private int LineHeight = 0;
    private int HorizontalTimes = 1;
    private int VerticalTimes = 1;

    /**
     * Print threads in the order they were built. The private helpers below add, remove and count
     * under this object's lock, and each receipt thread removes itself after its cut.
     */
    ArrayList<Thread> printThreads = new ArrayList<Thread>();


    /**
     * Keeps the activity for toasts, the settings source for receipt text and the connection
     * callback. A null uiHandler is replaced by a no-argument Handler, which binds to the Looper
     * of the constructing thread. That case therefore needs construction on a thread that has a
     * Looper, such as the UI thread.
     */
    public SNBCHelper(Handler uiHandler,
                      AppSettings app,
                      Activity parent,
                      NetworkPrinterConnectionInterface callback) {
        this.parent = parent;
        this.app = app;
        this.callback = callback;
        if (uiHandler == null) {
            this.uiHandler = new Handler();
        }else{
            this.uiHandler = uiHandler;
        }
    }


    /**
     * Records the address and starts a ConnectTask with the address and the port. A null or empty
     * portString keeps 9100; otherwise the string is parsed, so "9101" gives 9101. A non-numeric
     * string throws NumberFormatException here, before any task starts. The returned task can be
     * used to wait for or cancel the attempt.
     */
    public AsyncTask<Object, Object, String> connect(String ip, String portString) {
        this.ip = ip;
        int port = 9100;
        if (portString != null && !portString.equals("")) {
            port = Integer.parseInt(portString);
        }
        Object[] params = new Object[]{ip, port};
        return new ConnectTask().execute(params);
    }

    /**
     * Opens the socket on an AsyncTask worker thread. Its params must be exactly the address
     * String and the Integer port, in that order, as connect builds them. The casts below fail
     * otherwise.
     */
    class ConnectTask extends AsyncTask<Object, Object, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Object... params) {
            String ip = (String) params[0];
            int port = (Integer) params[1];
            // Reads the volatile field once, so the interface that is closed is the one being
            // replaced. It is closed before the new socket opens, so the old channel is released
            // first.
            POSInterfaceAPI previous = interface_wifi;
            if (previous != null) {
                previous.CloseDevice();
            }
            // Recorded before the open so a later reopen in checkWriteSocketConnectionState uses
            // this port, even if this attempt fails.
            wifiPort = port;
            // interface_wifi points at the new interface before OpenDevice returns. A reconnect
            // loop that is already running therefore works on it whether or not the open succeeds.
            interface_wifi = new POSWIFIAPI();
            error_code = interface_wifi.OpenDevice(ip, port);
            Log.d(TAG, "Error Code = " + error_code);
            // Only a successful open wraps the interface in a new JALDAZA_2, which is what the
            // receipt threads write through; on failure pos_wifi is left as it was. Both callbacks
            // fire here on the worker thread, not the UI thread.
            if (error_code != POS_SUCCESS) {
                callback.onConnectFailed(ip);
            } else {
                pos_wifi = new JALDAZA_2(interface_wifi);
                callback.onConnectSucceed(ip);
            }
            // The address goes on to onPostExecute, which runs on the UI thread. Unless the task
            // is cancelled, it reports onConnectFinished on this object after both success and
            // failure.
            return ip;
        }

        @Override
        protected void onPostExecute(String ip) {
            onConnectFinished(ip);
        }

    }


    /**
     * Returns the live list itself, so callers see threads added and removed later. The lock
     * covers only reading the field, not a caller's later iteration.
     */
    public synchronized ArrayList<Thread> getThreadList() {
        return printThreads;
    }


    /**
     * Blocks the calling thread and returns only once interface_wifi is null, which disconnectSNBC
     * does. It reopens on the port given to the last connect(), and a failed reopen is reported
     * through onDisconnect.
     */
    public void checkWriteSocketConnectionState(String ip) {
        // Reopens the socket whenever no write happened for a minute, as long as a device is set
        POSInterfaceAPI device;
        // Copies the volatile field into a local on every pass, so the close and reopen act on one
        // device even if disconnectSNBC clears the field mid-pass.
        while ((device = interface_wifi) != null) {
            // Trace, starting at lastWriteTime 0 with no writes: at 60,001 ms the socket is
            // reopened and the stamp reset, so the next reopen falls near 120,001 ms. The loop
            // checks continuously with no sleep between passes.
            if (((System.currentTimeMillis() - lastWriteTime) > 60 * 1000)) {
                device.CloseDevice();
                // Reopens with the ip argument, not the address stored by connect, so the caller
                // must pass the printer's current address.
                error_code = device.OpenDevice(ip, wifiPort);
                log("Reopen Error Code = " + error_code);
                // A failed reopen is reported but does not end the loop. Because the stamp is
                // still reset below, the next attempt comes a minute later.
                if (error_code != POS_SUCCESS) {
                    callback.onDisconnect();
                }
                // Printing also refreshes lastWriteTime, so the socket is reopened only after a
                // minute with no write.
                updateLastWriteTime();
            }
        }
    }

    /**
     * A channel is closed and cleared only when its JALDAZA_2 wrapper exists. An interface whose
     * open failed has no wrapper, so it is left as is. Clearing interface_wifi also ends the loop
     * in checkWriteSocketConnectionState.
     */
    public void disconnectSNBC() {
        if (pos_wifi != null || pos_state != null) {
            if (pos_wifi != null) {
                // The interface is closed before the fields are cleared. Once interface_wifi is
                // null the reconnect loop exits on its next check, and receipt threads that run
                // afterwards find pos_wifi null and show the toast instead of printing.
                interface_wifi.CloseDevice();
                interface_wifi = null;
                pos_wifi = null;
            }
            if (pos_state != null) {
                interface_state.CloseDevice();
                interface_state = null;
                pos_state = null;
            }
        }
    }


    public void waitForConnection() {
    }

    /**
     * Stamps the current wall-clock time. It runs after each text or image write and after each
     * reopen, pushing the next idle reopen a minute out.
     */
    private void updateLastWriteTime() {
        lastWriteTime = System.currentTimeMillis();
    }


    /**
     * Encodes the text as GB18030, whose single-byte range matches ASCII, and sends the bytes with
     * their count. Requires pos_wifi to be non-null, which the receipt threads check first. The
     * result lands in error_code and the idle timer restarts whatever code comes back.
     */
    public void print(String text) {
        byte[] bytes = null;
        try {
            bytes = text.getBytes("GB18030");
            error_code = pos_wifi.textPrint(bytes, bytes.length);
            updateLastWriteTime();
            log("Error Code for Pint Operation = " + error_code);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints the bitmap with the standard-mode image call, then cuts with the same arguments the
     * receipts use. Requires pos_wifi to be non-null. The image result overwrites error_code but
     * does not stop the cut.
     */
    public void printPos(Bitmap bm) {
        error_code = pos_wifi.imageStandardModePrint(bm, 33, 0, 750);
        updateLastWriteTime();
        pos_wifi.systemCutPaper(0x01, 0x00);
    }

    /**
     * Wraps printPos in a Thread and registers it in printThreads. The caller decides when to
     * start it.
     */
    public Thread printPosReceipt(final Bitmap bm) {
        final Thread pThread = new Thread() {
            @Override
            public void run() {
                printBitmap();
            }

            private void printBitmap() {
                printPos(bm);
            }
        };
        //1. Add Thread To ArrayList
        addPrintThread(pThread);

        //2. Return Thread
        return pThread;
    }

    /**
     * Builds the merchant copy of a transaction receipt in this order: heading, store settings,
     * date and invoice, optional line items, totals, then a block chosen by transaction type and
     * response, then footer, copy label, feed and cut. The returned Thread is registered but not
     * started. Nothing in this method orders it against other print threads, which share the one
     * printer.
     */
    public Thread printMerchantTransaction(final Transaction mTransaction) {
        log("Printing Merchant Transaction");
        final Thread pThread = new Thread() {
            @Override
            public void run() {
                printTrans();
            }

            private void printTrans() {
                log("Printing Trans()");
                // With no printer wrapper the thread only shows a toast. A Toast must be shown
                // from the UI thread, hence runOnUiThread.
                if (pos_wifi == null) {
                    parent.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(parent, "No printer found. Try reconnecting the printer.", Toast.LENGTH_SHORT).show();
                        }
                    });

                } else {
                    //Print Header
                    pos_wifi.textStandardModeAlignment(CENTER);
                    // Types C and Z are treated as refunds throughout. They change the heading and
                    // the total label, and they skip the blank tip lines and the AVS and CVV lines
                    // further down.
                    if (mTransaction.getType().equals("C") || mTransaction.getType().equals("Z")) {
                        print("REFUND RECEIPT");
                        pos_wifi.systemFeedLine(1);
                    } else {
                        print("SALE RECEIPT");
                        pos_wifi.systemFeedLine(1);
                    }
                    // An empty setting is replaced by one space so the line still prints.
                    // getSetting is called twice and must not return null, because length() is
                    // called on its result.
                    String header = app.getDBWrapper().getSetting("header").length() > 0 ? app.getDBWrapper().getSetting("header") : " ";
                    print(header);
                    print(" ");
                    pos_wifi.systemFeedLine(1);


                    //Print Company Name
                    String company = app.getDBWrapper().getSetting("company").length() > 0 ? app.getDBWrapper().getSetting("company") : " ";
                    print(company);
                    print(" ");
                    pos_wifi.systemFeedLine(1);

                    //Print Address
                    String address = app.getDBWrapper().getSetting("address").length() > 0 ? app.getDBWrapper().getSetting("address") : " ";
                    print(address);
                    print(" ");
                    pos_wifi.systemFeedLine(1);
                    print(" ");
                    pos_wifi.systemFeedLine(1);

                    //Print Merchant Phone Number
                    String phone = String.format("Tel: %s", app.getDBWrapper().getSetting("phone").length() > 0 ? app.getDBWrapper().getSetting("phone") : " ");
                    print(phone);
                    pos_wifi.systemFeedLine(1);

                    //Print Date and Time
                    //Transaction Date and Time
                    String mDate = DateFormat.format("MM/dd/yyyy", mTransaction.getDate()).toString();
                    String mTime = DateFormat.format("hh:mma", mTransaction.getDate()).toString();

                    //Order Total Amount
                    CurrencyAmount total = new CurrencyAmount(mTransaction.getAmount());
                    CurrencyAmount tax = new CurrencyAmount(mTransaction.getTax());
                    CurrencyAmount tip = new CurrencyAmount(mTransaction.getTip());
                    // The subtotal is the amount less tax and tip; subtract's result is reassigned
                    // each time. For an amount of 10.80, tax 0.80 and tip 1.00, the subtotal comes
                    // to 9.00.
                    CurrencyAmount subTotal = total.subtract(tax);
                    subTotal = subTotal.subtract(tip);

                    //Date, Time, Invoice Type
                    String datePlusInvoice;
                    // A missing invoice prints as " na ", so the Invoice # line always appears.
                    if (mTransaction.getInvoice() == null) {
                        datePlusInvoice = String.format("Date: %s   Time: %s\nInvoice #: %s", mDate, mTime, " na ");
                    } else {
                        datePlusInvoice = String.format("Date: %s   Time: %s\nInvoice #: %s", mDate, mTime, mTransaction.getInvoice());
                    }
                    print(datePlusInvoice);
                    pos_wifi.systemFeedLine(1);
                    String lineInvoice = (mTransaction.getDescription() == null) ? " " : mTransaction.getDescription();
                    print(lineInvoice);
                    print(" ");
                    pos_wifi.systemFeedLine(1);


                    // A missing lineDetail setting counts as false, and Boolean.parseBoolean is
                    // true only for "true" in any case. Line items also require that the
                    // transaction did not come from history.
                    String detail = app.getDBWrapper().getSetting("lineDetail");
                    if ((detail != null ? Boolean.parseBoolean(detail) : false) && (mTransaction.fromHistory() == false)) {
                        String item = "";
                        // All lines are gathered into one string before printing, so they go out
                        // in a single text write.
                        for (OrderLine line : app.getDBWrapper().getOrderLines(mTransaction.getOrderId())) {

                            if (line.getQuantity() > 1) {
                                // A quantity above 1 takes two lines: name, then quantity, unit
                                // price and line total. For example, 3 at 2.00 prints "Coffee" and
                                // then " 3 $2.00    $6.00".
                                item += String.format("%1$s        \n %2$d $%3$s    $%4$s \n", line.getName(), line.getQuantity(), line.getPrice(), line.getTotalAmount());
                            } else {
                                // A single item fits on one line, with the amount right-aligned in
                                // ten columns. For example, "$4.50" gets five leading spaces:
                                // "Coffee      $4.50".
                                item += String.format("%s %10s \n", line.getName(), String.format("$%s", line.getTotalAmount()));
                            }
                        }

                        // The separator prints once after all lines, and only when the order has
                        // at least one line.
                        if (item.length() > 0) {
                            print(item);
                            print("----------------------\n");
                        }
                    }
                    //Print Amount Details
                    pos_wifi.textStandardModeAlignment(RIGHT);
                    // When enableTip equals "Prompt for Tip" the block includes a Tip line; any
                    // other value leaves it out, although the subtotal still has the tip taken
                    // off. Refunds label the last line Refund Amount. getSetting must not return
                    // null here, since equals is called on its result.
                    String str = (app.getDBWrapper().getSetting("enableTip").equals("Prompt for Tip")) ? String.format("   Subtotal: %1$s\n        Tax: %2$s\n        Tip: %3$s\n======================\n %4$s: %5$s", subTotal.toCurrencyString(), tax.toCurrencyString(), tip.toCurrencyString(), (mTransaction.getType().equals("C") || mTransaction.getType().equals("Z")) ? "Refund Amount" : "Total", total.toCurrencyString())
                            : String.format("   Subtotal: %s\n        Tax: %s\n======================\n %s: %s", subTotal.toCurrencyString(), tax.toCurrencyString(), (mTransaction.getType().equals("C") || mTransaction.getType().equals("Z")) ? "Refund Amount" : "Total", total.toCurrencyString());
                    print(str);
                    pos_wifi.systemFeedLine(1);
                    print(" ");
                    pos_wifi.systemFeedLine(1);


                    // For type CA with response A, the receipt prints the cash tendered and then
                    // the reference number, left-aligned after a blank line.
                    if (mTransaction.getType().equals("CA")) {
                        if (mTransaction.getResponse().equals("A")) {
                            pos_wifi.textStandardModeAlignment(RIGHT);
                            CurrencyAmount paidAmount = new CurrencyAmount(mTransaction.getAmountPaid());
                            paidAmount.setPrecision(2);
                            CurrencyAmount changeAmount = new CurrencyAmount(mTransaction.getAmountChange());
                            paidAmount.setPrecision(2);

                            String cashStr = String.format("Cash Tendered: $%s \n", paidAmount.toString());

                            // A change of zero, as when exact cash is given, prints no Change Due
                            // line.
                            if (changeAmount.getAmount() > 0) {
                                cashStr += String.format("Change Due: $%s \n", changeAmount.toString());
                            }

                            print(cashStr);
                            pos_wifi.textStandardModeAlignment(LEFT);
                            String refNum = String.format("\nRef Num: %s", mTransaction.getRefNum());
                            print(refNum);
                            pos_wifi.systemFeedLine(1);

                        } else {
                            // Any response other than A prints the reference number, then a
                            // centred banner. D gives a declined banner, E an error banner
                            // followed by the reason text, and any other response a reprint
                            // notice.
                            pos_wifi.textStandardModeAlignment(LEFT);
                            String refNum = String.format("Ref Num: %s\n", mTransaction.getRefNum());
                            print(refNum);
                            pos_wifi.systemFeedLine(1);
                            pos_wifi.textStandardModeAlignment(CENTER);
                            if (mTransaction.getResponse().equals("D")) {
                                print("*** TRANSACTION DECLINED ***\n");
                            } else if (mTransaction.getResponse().equals("E")) {
                                print("*** TRANSACTION ERROR ***\n");
                                print(mTransaction.getErrorReason());
                            } else {
                                print("*** TRANSACTION REPRINT ***\n");
                            }
                        }
                    } else if (mTransaction.getType().equals("CH")) {
                        // An approved check prints the auth code as the check number, next to the
                        // raw transaction amount rather than the formatted total.
                        if (mTransaction.getResponse().equals("A")) {
                            pos_wifi.textStandardModeAlignment(RIGHT);
                            String cashStr = String.format("Check #%s: $%s \n", mTransaction.getAuthCode(), mTransaction.getAmount());
                            print(cashStr);
                            pos_wifi.textStandardModeAlignment(LEFT);
                            String refNum = String.format("\nRef Num: %s", mTransaction.getRefNum());
                            print(refNum);
                            pos_wifi.systemFeedLine(1);

                        } else {
                            pos_wifi.textStandardModeAlignment(LEFT);
                            String refNum = String.format("Ref Num: %s\n", mTransaction.getRefNum());
                            print(refNum);
                            pos_wifi.systemFeedLine(1);
                            pos_wifi.textStandardModeAlignment(CENTER);
                            if (mTransaction.getResponse().equals("D")) {
                                print("*** TRANSACTION DECLINED ***\n");
                            } else if (mTransaction.getResponse().equals("E")) {
                                print("*** TRANSACTION ERROR ***\n");
                                print(mTransaction.getErrorReason());
                            } else {
                                print("*** TRANSACTION REPRINT ***\n");
                            }
                        }
                    } else {
                        // Every type other than CA and CH is handled as a card payment.
                        if (mTransaction.getResponse().equals("A")) {
                            // In "Tip Adjust" mode, an approved non-refund sale with a zero tip
                            // gets blank Tip and Total lines, followed by two line feeds.
                            if (app.getDBWrapper().getSetting("enableTip").equals("Tip Adjust")) {
                                if ((tip.getAmount() == 0) && !mTransaction.getType().equals("C") && !mTransaction.getType().equals("Z")) {
                                    print(" ");
                                    pos_wifi.systemFeedLine(1);
                                    print("Tip:                    ");
                                    pos_wifi.systemFeedLine(1);
                                    print("-------------------");
                                    pos_wifi.systemFeedLine(1);
                                    print("Total:                    ");
                                    pos_wifi.systemFeedLine(1);
                                    print("===================");
                                    pos_wifi.systemFeedLine(2);
                                }
                            }

                            pos_wifi.textStandardModeAlignment(LEFT);
                            // Masks the card number down to its last four digits. "123456789" has
                            // length 9 and prints as "...x6789", while a number of four characters
                            // or fewer prints as "...xxxx".
                            int length = mTransaction.getCardNumber().length();
                            String cardLast4 = (length > 4) ? "x" + mTransaction.getCardNumber().substring(length - 4) : "xxxx";
                            // Each label is right-aligned to 15 columns. "Auth Amount" has 11
                            // characters and gains 4 leading spaces, and labels that already carry
                            // leading spaces, such as "   Exp Date", reach 15 the same way, so
                            // every colon falls in column 16.
                            String orderInfo = String.format(" %s \n%15s: %s\n%15s: ...%s\n%15s: %s\n%15s: %s\n%15s: %s\n%15s: %s",
                                    "*APPROVED*",
                                    "Auth Amount",
                                    total.toCurrencyString(),
                                    "Card Number",
                                    cardLast4,
                                    "Card Holder",
                                    mTransaction.getCardHolder(),
                                    "   Exp Date",
                                    mTransaction.getCardExpiration(),
                                    "  Auth Code",
                                    mTransaction.getAuthCode(),
                                    "    Ref Num",
                                    mTransaction.getRefNum());
                            print(orderInfo);
                            pos_wifi.systemFeedLine(1);
                            // AVS and CVV print only when the card flags equal "0", which also
                            // handles a null flag value, and never for refunds.
                            if ("0".equals(mTransaction.getCardFlags())) {
                                if (!(mTransaction.getType().equals("C") || mTransaction.getType().equals("Z"))) {
                                    //Print AVS and CVV
                                    String avsCVV = String.format("%15s: %s\n%15s: %s", "        AVS", mTransaction.getAvsResultCode(), "        CVV", mTransaction.getCvvResult());
                                    print(avsCVV);
                                    pos_wifi.systemFeedLine(1);
                                }
                            }
                            print(" ");
                            pos_wifi.systemFeedLine(1);
                            //Captured Signature or not
                            boolean signtatureCaptured = Boolean.parseBoolean(app.getDBWrapper().getSetting("signatureCaptured"));
                            pos_wifi.textStandardModeAlignment(CENTER);
                            if (signtatureCaptured) {
                                print("SIGNATURE CAPTURED\n");
                                print(" ");
                                pos_wifi.systemFeedLine(1);
                            } else {
                                String line = String.format("X________________________________\n%s", mTransaction.getCardHolder());
                                print(line);
                                print(" ");
                                pos_wifi.systemFeedLine(1);
                            }
                            // The agreement text is always printed after an approved card payment,
                            // whether or not a signature was captured.
                            print("  I AGREE TO PAY ABOVE TOTAL AMOUNT");
                            pos_wifi.systemFeedLine(1);
                            print(" ACCORDING TO CARD ISSUER AGREEMENT");
                            pos_wifi.systemFeedLine(1);
                            print(" ");
                        } else {
                            pos_wifi.textStandardModeAlignment(LEFT);
                            String refNum = String.format("Ref Num: %s\n", mTransaction.getRefNum());
                            print(refNum);
                            pos_wifi.systemFeedLine(1);
                            pos_wifi.textStandardModeAlignment(CENTER);
                            if (mTransaction.getResponse().equals("D")) {
                                print("*** TRANSACTION DECLINED ***\n");
                            } else if (mTransaction.getResponse().equals("E")) {
                                print("*** TRANSACTION ERROR ***\n");
                                print(mTransaction.getErrorReason());
                            } else {
                                print("*** TRANSACTION REPRINT ***\n");
                            }
                        }
                    }
                    //Print Footer
                    pos_wifi.textStandardModeAlignment(CENTER);
                    // Formatting with %s turns a null footer setting into the text "null", so the
                    // footer line always prints.
                    String footer = String.format("%s", app.getDBWrapper().getSetting("footer"));
                    print(footer);
                    print(" ");
                    pos_wifi.systemFeedLine(1);


                    print("** MERCHANT COPY **");
                    print(" ");
                    pos_wifi.systemFeedLine(5);
                    // After the cut the thread removes itself from printThreads. Inside the
                    // anonymous Thread, this is the same object as pThread.
                    pos_wifi.systemCutPaper(0x01, 0x00);

                    //Remove Thread After Completion
                    removePrintThread(this);
                }
            }
        };
        //1. Add Thread To ArrayList
        addPrintThread(pThread);

        //2. Return Thread
        return pThread;
    }

    /**
     * Prints the customer copy of a transaction receipt. It matches the merchant transaction copy
     * up to the card block, but an approved card payment stops after the card details: there are
     * no AVS or CVV lines, no signature line and no agreement text. The label reads CUSTOMER COPY.
     */
    public Thread printCustomerTransaction(final Transaction mTransaction) {
        log("Printing Customer Transaction");
        final Thread pThread = new Thread() {
            @Override
            public void run() {
                printTrans();
            }

            // Checks the head of printThreads. If that thread is alive it sleeps 100 ms once and
            // returns. Otherwise it removes the head, then prints when at most one entry remains,
            // or recurses on the next head. It calls get(0), so it requires a non-empty list.
            private void monitorPrintThreads() {
                log("Print Thread Alive? " + printThreads.get(0).isAlive());
                if(printThreads.get(0).isAlive()){
                    try {
                        log("Waiting For " + getPrintThreadSize() + " Print Threads to Complete");
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }else{
                    boolean removed = removePrintThread(printThreads.get(0));
                    log("Removed? " + removed);
                    if(getPrintThreadSize() <= 1){
                        printTrans();
                    }else{
                        monitorPrintThreads();
                    }
                }
            }

            // Runs the whole receipt as a sequence of synchronous writes on this thread. Each
            // print call refreshes lastWriteTime, so the reconnect loop does not reopen the socket
            // mid-receipt.
            private void printTrans() {
                log("Print CustTrans");
                if (pos_wifi == null) {
                    parent.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(parent, "No printer found. Try reconnecting the printer.", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {

                    pos_wifi.textStandardModeAlignment(CENTER);
                    if (mTransaction.getType().equals("C") || mTransaction.getType().equals("Z")) {
                        print("REFUND RECEIPT");
                        pos_wifi.systemFeedLine(1);
                    } else {
                        print("SALE RECEIPT");
                        pos_wifi.systemFeedLine(1);
                    }

                    // Each setting is read again from the store for every receipt, so changes
                    // apply to the next print without rebuilding this helper.
                    String header = app.getDBWrapper().getSetting("header").length() > 0 ? app.getDBWrapper().getSetting("header") : " ";
                    print(header);
                    print(" ");
                    pos_wifi.systemFeedLine(1);

                    String company = app.getDBWrapper().getSetting("company").length() > 0 ? app.getDBWrapper().getSetting("company") : " ";
                    print(company);
                    print(" ");
                    pos_wifi.systemFeedLine(1);

                    String address = app.getDBWrapper().getSetting("address").length() > 0 ? app.getDBWrapper().getSetting("address") : " ";
                    print(address);
                    print(" ");
                    pos_wifi.systemFeedLine(1);
                    print(" ");
                    pos_wifi.systemFeedLine(1);

                    //Print Merchant Phone Number
                    String phone = String.format("Tel: %s", app.getDBWrapper().getSetting("phone").length() > 0 ? app.getDBWrapper().getSetting("phone") : " ");
                    print(phone);
                    pos_wifi.systemFeedLine(1);

                    //Transaction Date and Time
                    String mDate = DateFormat.format("MM/dd/yyyy", mTransaction.getDate()).toString();
                    String mTime = DateFormat.format("hh:mma", mTransaction.getDate()).toString();

                    //Order Total Amount
                    CurrencyAmount total = new CurrencyAmount(mTransaction.getAmount());
                    CurrencyAmount tax = new CurrencyAmount(mTransaction.getTax());
                    CurrencyAmount tip = new CurrencyAmount(mTransaction.getTip());
                    // Same derivation as the merchant copy, so both copies of one transaction show
                    // the same subtotal.
                    CurrencyAmount subTotal = total.subtract(tax);
                    subTotal = subTotal.subtract(tip);

                    //Date, Time, Invoice Type
                    String datePlusInvoice;
                    if (mTransaction.getInvoice() == null) {
                        datePlusInvoice = String.format("Date: %s   Time: %s\nInvoice #: %s", mDate, mTime, " na ");
                    } else {
                        datePlusInvoice = String.format("Date: %s   Time: %s\nInvoice #: %s", mDate, mTime, mTransaction.getInvoice());
                    }
                    print(datePlusInvoice);
                    pos_wifi.systemFeedLine(1);
                    String lineInvoice = (mTransaction.getDescription() == null) ? " " : mTransaction.getDescription();
                    print(lineInvoice);
                    print(" ");
                    pos_wifi.systemFeedLine(1);


                    String detail = app.getDBWrapper().getSetting("lineDetail");
                    // Line items need both lineDetail set to "true" and a transaction that did not
                    // come from history. Reprints from history therefore never list items.
                    if ((detail != null ? Boolean.parseBoolean(detail) : false) && (mTransaction.fromHistory() == false)) {
                        String item = "";
                        for (OrderLine line : app.getDBWrapper().getOrderLines(mTransaction.getOrderId())) {

                            if (line.getQuantity() > 1) {
                                item += String.format("%1$s        \n %2$d $%3$s    $%4$s \n", line.getName(), line.getQuantity(), line.getPrice(), line.getTotalAmount());
                            } else {
                                item += String.format("%s %10s \n", line.getName(), String.format("$%s", line.getTotalAmount()));
                            }
                        }

                        if (item.length() > 0) {
                            print(item);
                            print("----------------------\n");
                        }
                    }
                    //Print Amount Details

                    pos_wifi.textStandardModeAlignment(RIGHT);
                    // Which tip format is used depends on the enableTip setting, which is read
                    // fresh on each receipt.
                    String str = (app.getDBWrapper().getSetting("enableTip").equals("Prompt for Tip")) ? String.format("   Subtotal: %1$s\n        Tax: %2$s\n        Tip: %3$s\n======================\n %4$s: %5$s", subTotal.toCurrencyString(), tax.toCurrencyString(), tip.toCurrencyString(), (mTransaction.getType().equals("C") || mTransaction.getType().equals("Z")) ? "Refund Amount" : "Total", total.toCurrencyString())
                            : String.format("   Subtotal: %s\n        Tax: %s\n======================\n %s: %s", subTotal.toCurrencyString(), tax.toCurrencyString(), (mTransaction.getType().equals("C") || mTransaction.getType().equals("Z")) ? "Refund Amount" : "Total", total.toCurrencyString());
                    print(str);
                    pos_wifi.systemFeedLine(1);
                    print(" ");
                    pos_wifi.systemFeedLine(1);

                    // The CA and CH blocks below are identical to the merchant copy. Only the card
                    // block differs.
                    if (mTransaction.getType().equals("CA")) {
                        if (mTransaction.getResponse().equals("A")) {
                            pos_wifi.textStandardModeAlignment(RIGHT);
                            CurrencyAmount paidAmount = new CurrencyAmount(mTransaction.getAmountPaid());
                            paidAmount.setPrecision(2);
                            CurrencyAmount changeAmount = new CurrencyAmount(mTransaction.getAmountChange());
                            paidAmount.setPrecision(2);

                            String cashStr = String.format("Cash Tendered: $%s \n", paidAmount.toString());

                            if (changeAmount.getAmount() > 0) {
                                cashStr += String.format("Change Due: $%s \n", changeAmount.toString());
                            }

                            print(cashStr);
                            pos_wifi.textStandardModeAlignment(LEFT);
                            String refNum = String.format("\nRef Num: %s", mTransaction.getRefNum());
                            print(refNum);
                            pos_wifi.systemFeedLine(1);

                        } else {
                            pos_wifi.textStandardModeAlignment(LEFT);
                            String refNum = String.format("Ref Num: %s\n", mTransaction.getRefNum());
                            print(refNum);
                            pos_wifi.systemFeedLine(1);
                            pos_wifi.textStandardModeAlignment(CENTER);
                            if (mTransaction.getResponse().equals("D")) {
                                print("*** TRANSACTION DECLINED ***\n");
                            } else if (mTransaction.getResponse().equals("E")) {
                                print("*** TRANSACTION ERROR ***\n");
                                print(mTransaction.getErrorReason());
                            } else {
                                print("*** TRANSACTION REPRINT ***\n");
                            }
                        }
                    } else if (mTransaction.getType().equals("CH")) {
                        if (mTransaction.getResponse().equals("A")) {
                            pos_wifi.textStandardModeAlignment(RIGHT);
                            String cashStr = String.format("Check #%s: $%s \n", mTransaction.getAuthCode(), mTransaction.getAmount());
                            print(cashStr);
                            pos_wifi.textStandardModeAlignment(LEFT);
                            String refNum = String.format("\nRef Num: %s", mTransaction.getRefNum());
                            print(refNum);
                            pos_wifi.systemFeedLine(1);

                        } else {
                            pos_wifi.textStandardModeAlignment(LEFT);
                            String refNum = String.format("Ref Num: %s\n", mTransaction.getRefNum());
                            print(refNum);
                            pos_wifi.systemFeedLine(1);
                            pos_wifi.textStandardModeAlignment(CENTER);
                            if (mTransaction.getResponse().equals("D")) {
                                print("*** TRANSACTION DECLINED ***\n");
                            } else if (mTransaction.getResponse().equals("E")) {
                                print("*** TRANSACTION ERROR ***\n");
                                print(mTransaction.getErrorReason());
                            } else {
                                print("*** TRANSACTION REPRINT ***\n");
                            }
                        }
                    } else {
                        // On the customer copy an approved card payment shows the blank tip lines
                        // and the masked card details, then goes straight to the footer.
                        if (mTransaction.getResponse().equals("A")) {
                            if (app.getDBWrapper().getSetting("enableTip").equals("Tip Adjust")) {
                                if ((tip.getAmount() == 0) && !mTransaction.getType().equals("C") && !mTransaction.getType().equals("Z")) {
                                    print(" ");
                                    pos_wifi.systemFeedLine(1);
                                    print("Tip:                    ");
                                    pos_wifi.systemFeedLine(1);
                                    print("-------------------");
                                    pos_wifi.systemFeedLine(1);
                                    print("Total:                    ");
                                    pos_wifi.systemFeedLine(1);
                                    print("===================");
                                    pos_wifi.systemFeedLine(2);
                                }
                            }

                            pos_wifi.textStandardModeAlignment(LEFT);
                            int length = mTransaction.getCardNumber().length();
                            // Same masking rule as the merchant copy: only the last four
                            // characters survive, and shorter numbers become "xxxx".
                            String cardLast4 = (length > 4) ? "x" + mTransaction.getCardNumber().substring(length - 4) : "xxxx";
                            String orderInfo = String.format(" %s \n%15s: %s\n%15s: ...%s\n%15s: %s\n%15s: %s\n%15s: %s\n%15s: %s",
                                    "*APPROVED*",
                                    "Auth Amount",
                                    total.toCurrencyString(),
                                    "Card Number",
                                    cardLast4,
                                    "Card Holder",
                                    mTransaction.getCardHolder(),
                                    "   Exp Date",
                                    mTransaction.getCardExpiration(),
                                    "  Auth Code",
                                    mTransaction.getAuthCode(),
                                    "    Ref Num",
                                    mTransaction.getRefNum());
                            print(orderInfo);
                            pos_wifi.systemFeedLine(1);


                        } else {
                            pos_wifi.textStandardModeAlignment(LEFT);
                            String refNum = String.format("Ref Num: %s\n", mTransaction.getRefNum());
                            print(refNum);
                            pos_wifi.systemFeedLine(1);
                            pos_wifi.textStandardModeAlignment(CENTER);
                            if (mTransaction.getResponse().equals("D")) {
                                print("*** TRANSACTION DECLINED ***\n");
                            } else if (mTransaction.getResponse().equals("E")) {
                                print("*** TRANSACTION ERROR ***\n");
                                print(mTransaction.getErrorReason());
                            } else {
                                print("*** TRANSACTION REPRINT ***\n");
                            }
                        }
                    }

                    // The footer, copy label, five-line feed and cut are the same on every branch,
                    // including declines and errors.
                    pos_wifi.textStandardModeAlignment(CENTER);
                    String footer = String.format("%s", app.getDBWrapper().getSetting("footer"));
                    print(footer);
                    print(" ");
                    pos_wifi.systemFeedLine(1);
                    print("** CUSTOMER COPY **");
                    print(" ");
                    pos_wifi.systemFeedLine(5);
                    pos_wifi.systemCutPaper(0x01, 0x00);

                    //Remove Thread After Completion
                    removePrintThread(this);

                }
            }
        };

        //1. Add Thread To ArrayList
        addPrintThread(pThread);

        //2. Return Thread
        return pThread;
    }

    private synchronized int getPrintThreadSize() {
        return printThreads.size();
    }

    private synchronized void addPrintThread(Thread pThread) {
        log("Adding Print Thread!" + getPrintThreadSize());
        printThreads.add(pThread);
        log("Print Thread Added!" + getPrintThreadSize());
    }

    private synchronized boolean removePrintThread(Thread pThread) {
        log("Removing Print Thread!" + getPrintThreadSize());
        boolean removed = printThreads.remove(pThread);
        log("Print Thread Remove?" + getPrintThreadSize());
        return removed;
    }

    /**
     * Builds the merchant copy of an order receipt. The payment block is chosen by mOrderPayment's
     * type rather than the transaction type, order lines come from mOrder, the tip format follows
     * enableOrderTip, the invoice prints as Order #, and the expiry date always shows as XX/XX.
     */
    public Thread printMerchantOrder(final Transaction mTransaction, final OrderPayment mOrderPayment, final String mOrder) {
        log("Printing Merchant Transaction");
        final Thread pThread = new Thread() {
            @Override
            public void run() {
                printTrans();
            }

            // Same head-of-list check as the customer transaction thread. It sleeps once when the
            // head is alive, otherwise removes it and prints once at most one entry is left.
            private void monitorPrintThreads() {
                log("Print Thread Alive? " + printThreads.get(0).isAlive());
                if(printThreads.get(0).isAlive()){
                    try {
                        log("Waiting For " + getPrintThreadSize() + " Print Threads to Complete");
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }else{
                    boolean removed = removePrintThread(printThreads.get(0));
                    log("Removed? " + removed);
                    if(getPrintThreadSize() <= 1){
                        printTrans();
                    }else{
                        monitorPrintThreads();
                    }
                }
            }

            private void printTrans() {
                if (pos_wifi == null) {
                    parent.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(parent, "No printer found. Try reconnecting the printer.", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    //Print Header
                    pos_wifi.textStandardModeAlignment(CENTER);
                    if (mTransaction.getType().equals("C") || mTransaction.getType().equals("Z")) {
                        print("REFUND RECEIPT");
                        pos_wifi.systemFeedLine(1);
                    } else {
                        print("SALE RECEIPT");
                        pos_wifi.systemFeedLine(1);
                    }
                    String header = app.getDBWrapper().getSetting("header").length() > 0 ? app.getDBWrapper().getSetting("header") : " ";
                    print(header);
                    print(" ");
                    pos_wifi.systemFeedLine(1);


                    //Print Company Name
                    String company = app.getDBWrapper().getSetting("company").length() > 0 ? app.getDBWrapper().getSetting("company") : " ";
                    // Unlike the transaction receipts, company and address are not followed by a
                    // blank text line, only a line feed.
                    print(company);
                    pos_wifi.systemFeedLine(1);

                    //Print Address
                    String address = app.getDBWrapper().getSetting("address").length() > 0 ? app.getDBWrapper().getSetting("address") : " ";
                    print(address);
                    pos_wifi.systemFeedLine(1);
                    print(" ");
                    pos_wifi.systemFeedLine(1);

                    //Print Merchant Phone Number
                    String phone = String.format("Tel: %s", app.getDBWrapper().getSetting("phone").length() > 0 ? app.getDBWrapper().getSetting("phone") : " ");
                    print(phone);
                    pos_wifi.systemFeedLine(1);

                    //Transaction Date and Time
                    String mDate = DateFormat.format("MM/dd/yyyy", mTransaction.getDate()).toString();
                    String mTime = DateFormat.format("hh:mma", mTransaction.getDate()).toString();

                    //Order Total Amount
                    CurrencyAmount total = new CurrencyAmount(mTransaction.getAmount());
                    CurrencyAmount tax = new CurrencyAmount(mTransaction.getTax());
                    CurrencyAmount tip = new CurrencyAmount(mTransaction.getTip());
                    CurrencyAmount subTotal = total.subtract(tax);
                    subTotal = subTotal.subtract(tip);

                    //Date, Time, Invoice Type
                    String datePlusInvoice;
                    if (mTransaction.getInvoice() == null) {
                        datePlusInvoice = String.format("Date: %s   Time: %s\nOrder #: %s", mDate, mTime, " na ");
                    } else {
                        datePlusInvoice = String.format("Date: %s   Time: %s\nOrder #: %s", mDate, mTime, mTransaction.getInvoice());
                    }
                    print(datePlusInvoice);
                    pos_wifi.systemFeedLine(1);
                    print(" ");
                    pos_wifi.systemFeedLine(1);
                    // The items block and the amounts are right-aligned from here. The cash and
                    // check branches set alignment again before their own lines.
                    pos_wifi.textStandardModeAlignment(RIGHT);

                    String detail = app.getDBWrapper().getSetting("lineDetail");
                    if (detail != null ? Boolean.parseBoolean(detail) : false) {

                    }
                    // Order lines print whenever the transaction is not from history, whatever
                    // lineDetail holds. They are read with mOrder as the order id.
                    if (mTransaction.fromHistory() == false) {
                        for (OrderLine line : app.getDBWrapper().getOrderLines(mOrder)) {
                            String item;
                            if (line.getQuantity() > 1) {
                                // Each item is printed with its own separator, not batched. A
                                // quantity of 2 at 3.00 prints the name, then " 2 @ $3.00
                                // $6.00".
                                item = String.format("%1$s        \n %2$d @ $%3$s    $%4$s\n", line.getName(), line.getQuantity(), line.getPrice(), line.getTotalAmount());
                            } else {
                                item = String.format("%s %10s\n", line.getName(), String.format("$%s", line.getTotalAmount()));
                            }

                            if (item.length() > 0) {
                                print(item);
                                print("----------------------\n");
                            }
                        }
                    }
                    //Print Amount Details
                    String str = (app.getDBWrapper().getSetting("enableOrderTip").equals("Prompt for Tip")) ? String.format("   Subtotal: %1$s\n        Tax: %2$s\n        Tip: %3$s\n======================\n %4$s: %5$s", subTotal.toCurrencyString(), tax.toCurrencyString(), tip.toCurrencyString(), (mTransaction.getType().equals("C") || mTransaction.getType().equals("Z")) ? "Refund Amount" : "Total", total.toCurrencyString())
                            : String.format("   Subtotal: %s\n        Tax: %s\n======================\n %s: %s", subTotal.toCurrencyString(), tax.toCurrencyString(), (mTransaction.getType().equals("C") || mTransaction.getType().equals("Z")) ? "Refund Amount" : "Total", total.toCurrencyString());
                    // Which tip format the block above uses depends on enableOrderTip, not
                    // enableTip. Otherwise the layout and the Refund Amount label match the
                    // transaction copy.
                    print(str);
                    pos_wifi.systemFeedLine(1);
                    print(" ");
                    pos_wifi.systemFeedLine(1);


                    // With no order payment the receipt skips the payment details and prints only
                    // the reference number and the response banner.
                    if (mOrderPayment != null) {
                        // The payment type strings "cash" and "external:check:sale" select the
                        // cash and check blocks. Every other type falls through to the card block.
                        if (mOrderPayment.getPaymentType().equals("cash")) {
                            if (mTransaction.getResponse().equals("A")) {
                                pos_wifi.textStandardModeAlignment(RIGHT);
                                // Tendered cash and change come from the order payment rather than
                                // the transaction. A cash block prints only for response A.
                                CurrencyAmount paidAmount = new CurrencyAmount(mOrderPayment.getPaidAmount());
                                paidAmount.setPrecision(2);
                                CurrencyAmount changeAmount = new CurrencyAmount(mOrderPayment.getChangeAmount());
                                paidAmount.setPrecision(2);

                                String cashStr = String.format("Cash Tendered: $%s\n", paidAmount.toString());

                                if (changeAmount.getAmount() > 0) {
                                    cashStr += String.format("Change Due: $%s\n", changeAmount.toString());
                                }

                                print(cashStr);
                                pos_wifi.systemFeedLine(1);
                                pos_wifi.textStandardModeAlignment(LEFT);
                                String refNum = String.format("Ref Num: %s\n", mTransaction.getRefNum());
                                print(refNum);
                                pos_wifi.systemFeedLine(1);

                            } else {
                                pos_wifi.textStandardModeAlignment(LEFT);
                                String refNum = String.format("Ref Num: %s\n", mTransaction.getRefNum());
                                print(refNum);
                                pos_wifi.systemFeedLine(1);
                                pos_wifi.textStandardModeAlignment(CENTER);
                                if (mTransaction.getResponse().equals("D")) {
                                    print("*** TRANSACTION DECLINED ***\n");
                                } else if (mTransaction.getResponse().equals("E")) {
                                    print("*** TRANSACTION ERROR ***\n");
                                    print(mTransaction.getErrorReason());
                                } else {
                                    print("*** TRANSACTION REPRINT ***\n");
                                }
                            }
                        } else if (mOrderPayment.getPaymentType().equals("external:check:sale")) {
                            if (mTransaction.getResponse().equals("A")) {
                                pos_wifi.textStandardModeAlignment(RIGHT);
                                // The check line takes its number and amount from the order
                                // payment, using getCostAmount rather than the transaction amount.
                                String cashStr = String.format("Check #%s: $%s\n", mOrderPayment.getAuthCode(), mOrderPayment.getCostAmount());
                                print(cashStr);
                                pos_wifi.systemFeedLine(1);
                                pos_wifi.textStandardModeAlignment(LEFT);
                                String refNum = String.format("Ref Num: %s\n", mTransaction.getRefNum());
                                print(refNum);
                                pos_wifi.systemFeedLine(1);

                            } else {
                                pos_wifi.textStandardModeAlignment(LEFT);
                                String refNum = String.format("Ref Num: %s\n", mTransaction.getRefNum());
                                print(refNum);
                                pos_wifi.systemFeedLine(1);
                                pos_wifi.textStandardModeAlignment(CENTER);
                                if (mTransaction.getResponse().equals("D")) {
                                    print("*** TRANSACTION DECLINED ***\n");
                                } else if (mTransaction.getResponse().equals("E")) {
                                    print("*** TRANSACTION ERROR ***\n");
                                    print(mTransaction.getErrorReason());
                                } else {
                                    print("*** TRANSACTION REPRINT ***\n");
                                }
                            }
                        } else {
                            if (mTransaction.getResponse().equals("A")) {
                                // The blank tip lines depend on enableOrderTip, and here they end
                                // with two single feeds.
                                if (app.getDBWrapper().getSetting("enableOrderTip").equals("Tip Adjust")) {
                                    if ((tip.getAmount() == 0) && !mTransaction.getType().equals("C") && !mTransaction.getType().equals("Z")) {
                                        print(" ");
                                        pos_wifi.systemFeedLine(1);
                                        print("Tip:                    ");
                                        pos_wifi.systemFeedLine(1);
                                        print("-------------------");
                                        pos_wifi.systemFeedLine(1);
                                        print("Total:                    ");
                                        pos_wifi.systemFeedLine(1);
                                        print("===================");
                                        pos_wifi.systemFeedLine(1);
                                        pos_wifi.systemFeedLine(1);
                                    }
                                }

                                pos_wifi.textStandardModeAlignment(LEFT);
                                int length = mTransaction.getCardNumber().length();
                                String cardLast4 = (length > 4) ? "x" + mTransaction.getCardNumber().substring(length - 4) : "xxxx";
                                // The expiry date is always printed as XX/XX on order receipts,
                                // while transaction receipts print the stored expiration.
                                String orderInfo = String.format(" %s\n%15s: %s\n%15s: ...%s\n%15s: %s\n%15s: %s\n%15s: %s\n%15s: %s",
                                        "*APPROVED*",
                                        "Auth Amount",
                                        total.toCurrencyString(),
                                        "Card Number",
                                        cardLast4,
                                        "Card Holder",
                                        mTransaction.getCardHolder(),
                                        "   Exp Date",
                                        "XX/XX",
                                        "  Auth Code",
                                        mTransaction.getAuthCode(),
                                        "    Ref Num",
                                        mTransaction.getRefNum());
                                print(orderInfo);
                                pos_wifi.systemFeedLine(1);

                                // Same AVS and CVV rule as the transaction copy: card flags "0"
                                // and not a refund.
                                if ("0".equals(mTransaction.getCardFlags())) {
                                    if (!(mTransaction.getType().equals("C") || mTransaction.getType().equals("Z"))) {
                                        String avsCVV = String.format("%15s: %s\n%15s: %s", "        AVS", mTransaction.getAvsResultCode(), "        CVV", mTransaction.getCvvResult());
                                        print(avsCVV);
                                        pos_wifi.systemFeedLine(1);
                                    }
                                }
                                print(" ");
                                pos_wifi.systemFeedLine(1);

                                boolean signtatureCaptured = Boolean.parseBoolean(app.getDBWrapper().getSetting("signatureCaptured"));
                                pos_wifi.textStandardModeAlignment(CENTER);
                                if (signtatureCaptured) {
                                    print("SIGNATURE CAPTURED\n");
                                    print(" ");
                                    pos_wifi.systemFeedLine(1);
                                } else {
                                    String line = String.format("X________________________________\n%s", mTransaction.getCardHolder());
                                    print(line);
                                    print(" ");
                                    pos_wifi.systemFeedLine(1);
                                }
                                // Embedded line breaks split the agreement text over four printed
                                // lines here, against two on the transaction receipt.
                                print("  I AGREE TO PAY ABOVE\n TOTAL AMOUNT");
                                pos_wifi.systemFeedLine(1);
                                print(" ACCORDING TO CARD \nISSUER AGREEMENT");
                                pos_wifi.systemFeedLine(1);
                                print(" ");
                            } else {
                                pos_wifi.textStandardModeAlignment(LEFT);
                                String refNum = String.format("Ref Num: %s\n", mTransaction.getRefNum());
                                print(refNum);
                                pos_wifi.systemFeedLine(1);
                                pos_wifi.textStandardModeAlignment(CENTER);
                                if (mTransaction.getResponse().equals("D")) {
                                    print("*** TRANSACTION DECLINED ***\n");
                                } else if (mTransaction.getResponse().equals("E")) {
                                    print("*** TRANSACTION ERROR ***\n");
                                    print(mTransaction.getErrorReason());
                                } else {
                                    print("*** TRANSACTION REPRINT ***\n");
                                }
                            }
                        }
                    } else {
                        // Reached only when mOrderPayment is null, so even an approved response
                        // prints the reprint banner. The only banners are declined for D and error
                        // for E; every other response, A included, gets the reprint notice.
                        pos_wifi.textStandardModeAlignment(LEFT);
                        String refNum = String.format("Ref Num: %s\n", mTransaction.getRefNum());
                        print(refNum);
                        pos_wifi.systemFeedLine(1);
                        pos_wifi.textStandardModeAlignment(CENTER);
                        if (mTransaction.getResponse().equals("D")) {
                            print("*** TRANSACTION DECLINED ***\n");
                        } else if (mTransaction.getResponse().equals("E")) {
                            print("*** TRANSACTION ERROR ***\n");
                            print(mTransaction.getErrorReason());
                        } else {
                            print("*** TRANSACTION REPRINT ***\n");
                        }
                    }

                    //Print Footer
                    pos_wifi.textStandardModeAlignment(CENTER);
                    String footer = String.format("%s", app.getDBWrapper().getSetting("footer"));
                    print(footer);
                    print(" ");
                    pos_wifi.systemFeedLine(1);


                    print("** MERCHANT COPY **");
                    print(" ");
                    pos_wifi.systemFeedLine(5);
                    pos_wifi.systemCutPaper(0x01, 0x00);

                    //Remove Thread After Completion
                    removePrintThread(this);
                }
            }
        };

        //1. Add Thread To ArrayList
        addPrintThread(pThread);

        //2. Return Thread
        return pThread;
    }

    /**
     * Builds the customer copy of an order receipt. It always carries the SALE RECEIPT heading and
     * the Total label, and its card block prints the masked details and AVS without a signature
     * line or agreement text. It is registered but not started, like the other builders.
     */
    public Thread printCustomerOrder(final Transaction mTransaction, final OrderPayment mOrderPayment, final String mOrder) {
        log("Printing Merchant Transaction");
        final Thread pThread = new Thread() {
            @Override
            public void run() {
                printTrans();
            }
            // Same head-of-list check as the other order thread. It requires a non-empty
            // printThreads and prints only once at most one entry remains.
            private void monitorPrintThreads() {
                log("Thread Alive? " + printThreads.get(0).isAlive());
                if(printThreads.get(0).isAlive()){
                    try {
                        log("Waiting For " + getPrintThreadSize() + " Print Threads to Complete");
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }else{
                    boolean removed = removePrintThread(printThreads.get(0));
                    log("Removed? " + removed);
                    if(getPrintThreadSize() <= 1){
                        printTrans();
                    }else{
                        monitorPrintThreads();
                    }
                }
            }
            private void printTrans() {
                if (pos_wifi == null) {
                    parent.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(parent, "No printer found. Try reconnecting the printer.", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {

                    pos_wifi.textStandardModeAlignment(CENTER);
                    // The heading is fixed, so refunds of type C or Z still print SALE RECEIPT on
                    // this copy.
                    print("SALE RECEIPT");
                    pos_wifi.systemFeedLine(1);
                    String header = app.getDBWrapper().getSetting("header").length() > 0 ? app.getDBWrapper().getSetting("header") : " ";
                    print(header);
                    pos_wifi.systemFeedLine(1);

                    String company = app.getDBWrapper().getSetting("company").length() > 0 ? app.getDBWrapper().getSetting("company") : " ";
                    print(company);
                    pos_wifi.systemFeedLine(1);

                    String address = app.getDBWrapper().getSetting("address").length() > 0 ? app.getDBWrapper().getSetting("address") : " ";
                    print(address);
                    pos_wifi.systemFeedLine(1);
                    print(" ");
                    pos_wifi.systemFeedLine(1);

                    String phone = String.format("Tel: %s", app.getDBWrapper().getSetting("phone").length() > 0 ? app.getDBWrapper().getSetting("phone") : " ");
                    print(phone);
                    pos_wifi.systemFeedLine(1);

                    String mDate = DateFormat.format("MM/dd/yyyy", mTransaction.getDate()).toString();
                    String mTime = DateFormat.format("hh:mma", mTransaction.getDate()).toString();

                    CurrencyAmount total = new CurrencyAmount(mTransaction.getAmount());
                    CurrencyAmount tax = new CurrencyAmount(mTransaction.getTax());
                    CurrencyAmount tip = new CurrencyAmount(mTransaction.getTip());
                    CurrencyAmount subTotal = total.subtract(tax);
                    subTotal = subTotal.subtract(tip);
                    String datePlusInvoice;
                    if (mTransaction.getInvoice() == null) {
                        datePlusInvoice = String.format("Date: %s   Time: %s\nOrder #: %s", mDate, mTime, " na ");
                    } else {
                        datePlusInvoice = String.format("Date: %s   Time: %s\nOrder #: %s", mDate, mTime, mTransaction.getInvoice());
                    }
                    print(datePlusInvoice);
                    pos_wifi.systemFeedLine(1);
                    print(" ");
                    pos_wifi.systemFeedLine(1);
                    pos_wifi.textStandardModeAlignment(RIGHT);

                    String detail = app.getDBWrapper().getSetting("lineDetail");
                    if (detail != null ? Boolean.parseBoolean(detail) : false) {

                    }
                    // Items print for every order that did not come from history, each followed by
                    // its own separator. lineDetail has no effect on this.
                    if (mTransaction.fromHistory() == false) {
                        for (OrderLine line : app.getDBWrapper().getOrderLines(mOrder)) {
                            String item;
                            if (line.getQuantity() > 1) {
                                item = String.format("%1$s        \n %2$d @ $%3$s    $%4$s\n", line.getName(), line.getQuantity(), line.getPrice(), line.getTotalAmount());
                            } else {
                                item = String.format("%s %10s\n", line.getName(), String.format("$%s", line.getTotalAmount()));
                            }

                            if (item.length() > 0) {
                                print(item);
                                print("----------------------\n");
                            }
                        }
                    }

                    // %1s to %4s are %s conversions with a minimum width of 1, not argument
                    // indexes, so the arguments are used in order and any real amount prints
                    // unpadded. The last label is always Total, even for refunds.
                    String str = (app.getDBWrapper().getSetting("enableOrderTip").equals("Prompt for Tip")) ? String.format("   Subtotal: %1s\n        Tax: %2s\n        Tip: %3s\n======================\n Total: %4s", subTotal.toCurrencyString(), tax.toCurrencyString(), tip.toCurrencyString(), total.toCurrencyString())
                            : String.format("   Subtotal: %s\n        Tax: %s\n======================\n Total: %s", subTotal.toCurrencyString(), tax.toCurrencyString(), total.toCurrencyString());
                    print(str);
                    pos_wifi.systemFeedLine(1);
                    print(" ");
                    pos_wifi.systemFeedLine(1);

                    if (mOrderPayment != null) {
                        if (mOrderPayment.getPaymentType().equals("cash")) {
                            if (mTransaction.getResponse().equals("A")) {
                                pos_wifi.textStandardModeAlignment(RIGHT);
                                CurrencyAmount paidAmount = new CurrencyAmount(mOrderPayment.getPaidAmount());
                                paidAmount.setPrecision(2);
                                CurrencyAmount changeAmount = new CurrencyAmount(mOrderPayment.getChangeAmount());
                                paidAmount.setPrecision(2);

                                String cashStr = String.format("Cash Tendered: $%s\n", paidAmount.toString());

                                if (changeAmount.getAmount() > 0) {
                                    cashStr += String.format("Change Due: $%s\n", changeAmount.toString());
                                }

                                print(cashStr);
                                pos_wifi.systemFeedLine(1);
                                pos_wifi.textStandardModeAlignment(LEFT);
                                String refNum = String.format("Ref Num: %s\n", mTransaction.getRefNum());
                                print(refNum);
                                pos_wifi.systemFeedLine(1);

                            } else {
                                pos_wifi.textStandardModeAlignment(LEFT);
                                String refNum = String.format("Ref Num: %s\n", mTransaction.getRefNum());
                                print(refNum);
                                pos_wifi.systemFeedLine(1);
                                pos_wifi.textStandardModeAlignment(CENTER);
                                if (mTransaction.getResponse().equals("D")) {
                                    print("*** TRANSACTION DECLINED ***\n");
                                } else if (mTransaction.getResponse().equals("E")) {
                                    print("*** TRANSACTION ERROR ***\n");
                                    print(mTransaction.getErrorReason());
                                } else {
                                    print("*** TRANSACTION REPRINT ***\n");
                                }
                            }
                        } else if (mOrderPayment.getPaymentType().equals("external:check:sale")) {
                            if (mTransaction.getResponse().equals("A")) {
                                pos_wifi.textStandardModeAlignment(RIGHT);
                                String cashStr = String.format("Check #%s: $%s\n", mOrderPayment.getAuthCode(), mOrderPayment.getCostAmount());
                                print(cashStr);
                                pos_wifi.systemFeedLine(1);
                                pos_wifi.textStandardModeAlignment(LEFT);
                                String refNum = String.format("Ref Num: %s\n", mTransaction.getRefNum());
                                print(refNum);
                                pos_wifi.systemFeedLine(1);

                            } else {
                                pos_wifi.textStandardModeAlignment(LEFT);
                                String refNum = String.format("Ref Num: %s\n", mTransaction.getRefNum());
                                print(refNum);
                                pos_wifi.systemFeedLine(1);
                                pos_wifi.textStandardModeAlignment(CENTER);
                                if (mTransaction.getResponse().equals("D")) {
                                    print("*** TRANSACTION DECLINED ***\n");
                                } else if (mTransaction.getResponse().equals("E")) {
                                    print("*** TRANSACTION ERROR ***\n");
                                    print(mTransaction.getErrorReason());
                                } else {
                                    print("*** TRANSACTION REPRINT ***\n");
                                }
                            }
                        } else {
                            // In the card block the blank tip lines depend only on enableOrderTip
                            // and a zero tip. This check runs before the response check and
                            // applies to refunds too.
                            if (app.getDBWrapper().getSetting("enableOrderTip").equals("Tip Adjust")) {
                                if (tip.getAmount() == 0) {
                                    print(" ");
                                    pos_wifi.systemFeedLine(1);
                                    print("Tip:                    ");
                                    pos_wifi.systemFeedLine(1);
                                    print("-------------------");
                                    pos_wifi.systemFeedLine(1);
                                    print("Total:                    ");
                                    pos_wifi.systemFeedLine(1);
                                    print("===================");
                                    pos_wifi.systemFeedLine(2);
                                }
                            }

                            pos_wifi.textStandardModeAlignment(LEFT);
                            // Only response A prints the masked details. Any other response prints
                            // the reference number and banner below.
                            if (mTransaction.getResponse().equals("A")) {
                                pos_wifi.textStandardModeAlignment(LEFT);
                                int length = mTransaction.getCardNumber().length();
                                String cardLast4 = (length > 4) ? "x" + mTransaction.getCardNumber().substring(length - 4) : "xxxx";
                                String orderInfo = String.format(" %s\n%15s: %s\n%15s: ...%s\n%15s: %s\n%15s: %s\n%15s: %s\n%15s: %s",
                                        "*APPROVED*",
                                        "Auth Amount",
                                        total.toCurrencyString(),
                                        "Card Number",
                                        cardLast4,
                                        "Card Holder",
                                        mTransaction.getCardHolder(),
                                        "   Exp Date",
                                        "XX/XX",
                                        "  Auth Code",
                                        mTransaction.getAuthCode(),
                                        "    Ref Num",
                                        mTransaction.getRefNum());
                                print(orderInfo);
                                // The AVS and CVV lines follow the card details directly, with one
                                // feed after both rather than after each.
                                if ("0".equals(mTransaction.getCardFlags())) {
                                    if (!(mTransaction.getType().equals("C") || mTransaction.getType().equals("Z"))) {
                                        String avsCVV = String.format("%15s: %s\n%15s: %s", "        AVS", mTransaction.getAvsResultCode(), "        CVV", mTransaction.getCvvResult());
                                        print(avsCVV);
                                    }
                                }

                                pos_wifi.systemFeedLine(1);

                            } else {
                                pos_wifi.textStandardModeAlignment(LEFT);
                                String refNum = String.format("Ref Num: %s\n", mTransaction.getRefNum());
                                print(refNum);
                                pos_wifi.systemFeedLine(1);
                                pos_wifi.textStandardModeAlignment(CENTER);
                                if (mTransaction.getResponse().equals("D")) {
                                    print("*** TRANSACTION DECLINED ***\n");
                                } else if (mTransaction.getResponse().equals("E")) {
                                    print("*** TRANSACTION ERROR ***\n");
                                    print(mTransaction.getErrorReason());
                                } else {
                                    print("*** TRANSACTION REPRINT ***\n");
                                }
                            }
                        }
                    } else {
                        pos_wifi.textStandardModeAlignment(LEFT);

                        // Without an order payment, the reference number and banner print for every
                        // response, as on the merchant copy.
                        String refNum = String.format("Ref Num: %s\n", mTransaction.getRefNum());
                        print(refNum);
                        pos_wifi.systemFeedLine(1);
                        pos_wifi.textStandardModeAlignment(CENTER);
                        if (mTransaction.getResponse().equals("D")) {
                            print("*** TRANSACTION DECLINED ***\n");
                        } else if (mTransaction.getResponse().equals("E")) {
                            print("*** TRANSACTION ERROR ***\n");
                            print(mTransaction.getErrorReason());
                        } else {
                            print("*** TRANSACTION REPRINT ***\n");
                        }
                    }


                    // The closing sequence matches the other receipts, and it prints whichever
                    // payment branch ran.
                    pos_wifi.textStandardModeAlignment(CENTER);
                    String footer = String.format("%s", app.getDBWrapper().getSetting("footer"));
                    print(footer);
                    print(" ");
                    pos_wifi.systemFeedLine(1);
                    print("** CUSTOMER COPY **");
                    print(" ");
                    pos_wifi.systemFeedLine(5);
                    pos_wifi.systemCutPaper(0x01, 0x00);
                    //Remove Thread After Completion
                    removePrintThread(this);
                }
            }
        };

        //1. Add Thread To ArrayList
        addPrintThread(pThread);

        //2. Return Thread
        return pThread;
    }


    private void log(String message) {
        SNBCHelper.class.getSimpleName();
    }

    @Override
    public String ipFound(String ipAddress) {
        return null;
    }

    /**
     * Connects to the first address found, on the default port 9100, since the port string is
     * null. An empty list throws IndexOutOfBoundsException at get(0).
     */
    @Override
    public void finishedSearchingIPs(ArrayList<String> ipAddresses) {
        log("Found IPs..");
        this.ipAddresses = ipAddresses;

        String printerAddress = ipAddresses.get(0);
        log("Connecting to: " + printerAddress);
        connect(printerAddress, null);
    }

    /**
     * Dispatches code 8 at once through uiHandler. When this object is the ConnectTask callback,
     * that happens on the task's worker thread, so the handler's code runs there too.
     */
    @Override
    public void onConnectSucceed(String mIP) {
        log("connected.....");
        Message msg = Message.obtain();
        msg.what = 8;
        uiHandler.dispatchMessage(msg);
    }

    /**
     * Dispatches code 27. When this object is the callback of the reconnect loop, it is called on
     * the thread running checkWriteSocketConnectionState.
     */
    @Override
    public void onDisconnect() {
        Message msg = Message.obtain();
        msg.what = 27;
        uiHandler.dispatchMessage(msg);
    }

    /**
     * Dispatches code 6 from whichever thread reports the failed open. With this object as the
     * callback, that is the ConnectTask worker thread.
     */
    @Override
    public void onConnectFailed(String mIP) {
        log("Connection failed.....");
        Message msg = Message.obtain();
        msg.what = 6;
        uiHandler.dispatchMessage(msg);
    }

    /**
     * Dispatches code 28. ConnectTask calls it from onPostExecute, so it runs on the UI thread
     * after every finished attempt, successful or not.
     */
    @Override
    public void onConnectFinished(String mIP) {
        log("Connection finished.....");
        Message msg = Message.obtain();
        msg.what = 28;
        uiHandler.dispatchMessage(msg);
    }
}
