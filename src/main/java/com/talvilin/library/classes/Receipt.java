/*
 * Builds and sends sale, refund and order receipts to a Bluetooth receipt printer, picking one of
 * two printing paths from the configured printer name. The constructor calls initializePrinter,
 * which sets isBixolon or obtains wHelper from the DeviceWrapper singleton. Callers store the
 * transaction, order id and payment with the setters, then call one of the four public print
 * methods. On the isBixolon path each print method only hands a numeric code to dWrapper, while
 * the printBixolon* methods lay out the receipt line by line from mTransaction, mOrderPayment,
 * mOrder and database settings. Otherwise the work goes to wHelper. BinaryPicture and
 * printSignature turn a bitmap into printer bytes for wHelper.printSignature.
 */
package com.talvilin.library.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateFormat;

import com.bixolon.printer.BixolonPrinter;
import com.talvilin.library.AppSettings;
import com.talvilin.library.device.BluetoothInterface;
import com.talvilin.library.device.DeviceWrapper;
import com.talvilin.library.device.WoosimHelper;
import com.talvilin.library.struct.OrderLine;
import com.talvilin.library.struct.OrderPayment;
import com.talvilin.library.struct.Transaction;

import java.util.List;

/**
 * Holds the state for one receipt and implements BluetoothInterface so it can be registered with
 * DeviceWrapper; every callback of that interface is left with an empty body.
 */
public class Receipt implements BluetoothInterface {

    /**
     * Source of the printer name and address and of the database wrapper that supplies header,
     * footer, tip settings, order lines and payments.
     */
    private AppSettings mApp;
    private Context context;
    DeviceWrapper dWrapper;
    public WoosimHelper wHelper;
    /**
     * Set only in initializePrinter, from the printer name, and never reset afterwards; every
     * public print method branches on it to choose the Bixolon or the wHelper path.
     */
    private boolean isBixolon = false;
    /**
     * Fetched again from dWrapper at the start of each printBixolon* method, so it always refers
     * to whatever printer the wrapper holds at that moment.
     */
    private BixolonPrinter mBixolonPrinter;
    private String deviceName;

    /**
     * Receipt content shared by all print methods: the order id used for database lookups, the
     * single payment read by the merchant order receipt, and the transaction that every receipt
     * prints from.
     */
    private String mOrder;
    private OrderPayment mOrderPayment;
    private Transaction mTransaction;
    private final static byte[] FEED = hexStringToByteArray("0C");
    private final static byte[] LINE_FEED = hexStringToByteArray("0A");
    private final static byte[] MODE_STANDARD = hexStringToByteArray("1B53");
    private final static byte[] LINE_SPACING_DEFAULT = hexStringToByteArray("1B32");
    private final static byte[] LINE_SPACING_0 = hexStringToByteArray("1B3300");
    private final static byte[] ALIGN_CENTER = hexStringToByteArray("1B6131");
    private final static byte[] ALIGN_LEFT = hexStringToByteArray("1B6130");
    private final static byte[] ALIGN_RIGHT = hexStringToByteArray("1B6132");

    /**
     * Printer setup runs at construction, so the printer name must already be stored in app when a
     * Receipt is created.
     */
    public Receipt(AppSettings app, Context ctx) {
        mApp = app;
        context = ctx;
        initializePrinter();
    }

    /**
     * The substring tests are case-sensitive, and "SPP" is checked first, so a name holding both
     * markers takes the Bixolon path. A null name or a name with no marker sets up neither
     * printer: isBixolon stays false and wHelper stays null until a print method fetches it.
     */
    private void initializePrinter() {
        dWrapper = DeviceWrapper.getInstance();
        dWrapper.setApp(mApp);
        deviceName = mApp.getPrinterName();

        //If the printer name marks a Bixolon printer connect it, otherwise use the Woosim helper
        if (deviceName != null && deviceName.contains("SPP")) {
            isBixolon = true;
            dWrapper.setPrintMode(true);
            dWrapper.connectPrinter();
            // Registers this receipt with the wrapper once the connection has been started, so the
            // wrapper holds a reference to the object whose printBixolon* methods build the text.
            dWrapper.setReceiptObject(this);
        } else if (deviceName != null && (deviceName.contains("WSP") || deviceName.contains("WOOSIM") || deviceName.contains("WEPAY"))) {
            // The true argument is passed here and in most later getWoosimHelper calls;
            // closeWoosim is the only place that passes false.
            wHelper = dWrapper.getWoosimHelper(true);
        }
    }

    /**
     * Converts a string of hex digit pairs into bytes, two characters per byte: "1B32" becomes
     * {0x1B, 0x32}, that is {27, 50}. The input length must be even, because an odd length makes
     * charAt(i + 1) run past the end and throw StringIndexOutOfBoundsException. The static command
     * constants and the signature commands are all built through this method.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // The first digit of each pair fills the high nibble through the shift by 4 and the
            // second is added as the low nibble, so "0C" gives (0 << 4) + 12 = 12.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    public String getOrder() { return mOrder; }
    public void setOrder(String order) { mOrder = order; }

    public OrderPayment getOrderPayment() { return mOrderPayment; }
    public void setOrderPayment(OrderPayment orderPayment) { mOrderPayment = orderPayment; }

    public Transaction getTransaction() { return mTransaction; }
    public void setTransaction(Transaction transaction) { mTransaction = transaction; }

    /**
     * Prints the merchant copy of a plain transaction. It does nothing when the printer address is
     * missing or contains either of the two marker substrings, or when no transaction has been
     * set.
     */
    public void printMerchantTransaction() {

        String printerAddress = mApp.getPrinterAddress();

        log("PrintAddress = " + printerAddress);

        // Only this method and printCustomerOrder run the address check; printCustomerTransaction
        // and printMerchantOrder print without it.
        if(printerAddress == null || printerAddress.contains("Don't") || printerAddress.contains("Paysaber")) {
            return;
        }
        if (mTransaction == null) {
            return;
        } else {
            if (isBixolon) {
                log("is bixolon");
                // The second argument differs per receipt kind: 1 here, 2 for the customer
                // transaction, 3 for the merchant order and 4 for the customer order.
                dWrapper.setPrintFunctionMethod(0,1);
            } else {
                // The helper is fetched again on every call rather than reused, so this path works
                // even after closeWoosim has set wHelper to null.
                wHelper = dWrapper.getWoosimHelper( true);
                wHelper.printMerchantTransaction(mTransaction);
            }
        }
    }

    /**
     * Lays out the merchant transaction receipt. There is no null check, so mTransaction must be
     * set and its type, response and card number must be non-null before this runs.
     */
    public void printBixolonMerchantTransaction() {

        mBixolonPrinter = dWrapper.getBixolonPrinter();
        // Types "C" and "Z" are both treated as refunds: they get the refund heading here and the
        // "Refund Amount" label in the totals block.
        if((mTransaction.getType().equals("C")) || (mTransaction.getType().equals("Z"))) {
            mBixolonPrinter.lineFeed(1, true);
            mBixolonPrinter.printText("REFUND RECEIPT", 1, 0, 0, false);
            mBixolonPrinter.lineFeed(1, true);

        } else {
            mBixolonPrinter.printText("SALE RECEIPT", 1, 0, 0, false);
            mBixolonPrinter.lineFeed(1, true);
        }

        // Header, company and address are each printed as a single space when their setting is
        // empty. The setting must not be null, because length() is called on it.
        mBixolonPrinter.printText(mApp.getDBWrapper().getSetting("header").length() > 0 ? mApp.getDBWrapper().getSetting("header") : " ", 1, 0, 0, false);
        mBixolonPrinter.printText(" ", 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);

        mBixolonPrinter.printText(mApp.getDBWrapper().getSetting("company").length() > 0 ? mApp.getDBWrapper().getSetting("company") : " ", 1, 0, 0, false);
        mBixolonPrinter.printText(" ", 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);

        mBixolonPrinter.printText(mApp.getDBWrapper().getSetting("address").length() > 0 ? mApp.getDBWrapper().getSetting("address") : " ", 1, 0, 0, false);
        mBixolonPrinter.printText(" ", 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);

        mBixolonPrinter.printText(" ", 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);

        // The phone number follows the same empty-to-space rule, so an empty setting prints "Tel:
        // ".
        String phoneNumber = String.format("Tel: %s", (mApp.getDBWrapper().getSetting("phone").length() > 0 ? mApp.getDBWrapper().getSetting("phone") : " "));
        mBixolonPrinter.printText(phoneNumber, 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);

        // Both strings come from the same transaction timestamp: the first as month/day/four-digit
        // year, the second on a 12-hour clock with an AM/PM marker.
        String date = DateFormat.format("MM/dd/yyyy", mTransaction.getDate()).toString();
        String time = DateFormat.format("hh:mma", mTransaction.getDate()).toString();

        CurrencyAmount totalAmount = new CurrencyAmount(mTransaction.getAmount());
        CurrencyAmount tax = new CurrencyAmount(mTransaction.getTax());
        CurrencyAmount tip = new CurrencyAmount(mTransaction.getTip());
        // The subtotal is derived rather than stored: for amount 25.00, tax 2.00 and tip 3.00 it
        // comes out as 25.00 − 2.00 − 3.00 = 20.00.
        CurrencyAmount subTotalAmount = totalAmount.subtract(tax).subtract(tip);

        mBixolonPrinter.printText(String.format("Date: %s   Time: %s", date, time), 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);
        mBixolonPrinter.printText(" ", 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);
        // A null invoice prints as "na" between spaces, and a null description prints as one
        // space.
        mBixolonPrinter.printText(String.format("Invoice #: %s", (mTransaction.getInvoice() == null ? " na " : mTransaction.getInvoice())), 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);
        mBixolonPrinter.printText((mTransaction.getDescription() == null ? " " : mTransaction.getDescription()), 1, 0, 0, false);
        mBixolonPrinter.printText(" ", 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);

        String display;

        // The Tip line appears only when enableTip is exactly "Prompt for Tip". Any other value,
        // "Tip Adjust" included, leaves it out of the totals block, although the amount due still
        // includes the tip.
        if (mApp.getDBWrapper().getSetting("enableTip").equals("Prompt for Tip")) {
            display = String.format("   Subtotal: %1$s\n        Tax: %2$s\n        Tip: %3$s\n======================\n %4$s: %5$s", subTotalAmount.toCurrencyString(), tax.toCurrencyString(), tip.toCurrencyString(), (mTransaction.getType().equals("C") || (mTransaction.getType().equals("Z")) ? "Refund Amount" : "Amount Due"), totalAmount.toCurrencyString());
        } else {
            display = String.format("   Subtotal: %s\n        Tax: %s\n======================\n %s: %s", subTotalAmount.toCurrencyString(), tax.toCurrencyString(), (mTransaction.getType().equals("C") || (mTransaction.getType().equals("Z")) ? "Refund Amount" : "Amount Due"), totalAmount.toCurrencyString());
        }
        mBixolonPrinter.printText(display, 2, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);

        mBixolonPrinter.printText(" ", 2, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);

        // The payment section branches on type: "CA" prints cash tendered and change, "CH" prints
        // the check line, and every other type gets the card block, which also covers refunds.
        if (mTransaction.getType().equals("CA")) {
            CurrencyAmount amountPaid = new CurrencyAmount(mTransaction.getAmountPaid());
            amountPaid.setPrecision(2);
            CurrencyAmount amountChange = new CurrencyAmount(mTransaction.getAmountChange());
            amountPaid.setPrecision(2);

            String disp = String.format("Cash Tendered: $%10s \n", amountPaid.toString());
            if (amountChange.getAmount() > 0) {
                disp += String.format("Change Due: $%10s \n", amountChange.toString());
            }

            mBixolonPrinter.printText(disp, 2, 0, 0, false);
        } else if (mTransaction.getType().equals("CH")) {
            // For checks the auth code field holds the check number, and the raw amount is
            // right-aligned in a 10-character field after the dollar sign.
            String disp = String.format("Check #%s: $%10s \n", mTransaction.getAuthCode(), mTransaction.getAmount());
            mBixolonPrinter.printText(disp, 2, 0, 0, false);
        } else {
            // When tip adjust is on and no tip was recorded, labelled Tip and Total lines are
            // printed with no amounts, each followed by a rule.
            if (mApp.getDBWrapper().getSetting("enableTip").equals("Tip Adjust") && tip.getAmount() == 0) {
                mBixolonPrinter.printText(" ", 2, 0, 0, false);
                mBixolonPrinter.lineFeed(1, true);
                mBixolonPrinter.printText("Tip:                    ", 2, 0, 0, false);
                mBixolonPrinter.lineFeed(1, true);
                mBixolonPrinter.printText("-------------------", 2, 0, 0, false);
                mBixolonPrinter.lineFeed(1, true);
                mBixolonPrinter.printText("Total:                    ", 2, 0, 0, false);
                mBixolonPrinter.lineFeed(1, true);
                mBixolonPrinter.printText("===================", 2, 0, 0, false);
                mBixolonPrinter.lineFeed(1, true);
            }

            // Response "A" gets the approved block with the card details and the signature area;
            // every other response falls to the else branch.
            if (mTransaction.getResponse().equals("A")) {
                int cardNumLength = mTransaction.getCardNumber().length();
                String trimmedLastFour = "xxxx";

                // Only the last four digits are kept, prefixed by "x": "4111111111111111" (length
                // 16) gives substring(12) = "1111", printed as "...x1111". A number of four
                // characters or fewer prints as "...xxxx".
                if (cardNumLength > 4) {
                    trimmedLastFour = "x" + mTransaction.getCardNumber().substring(cardNumLength - 4);
                }
                // Each %15s right-aligns its label in 15 characters so the colons line up, and the
                // expiry date is always printed as the fixed mask XX/XX.
                String result = String.format(" %s \n%15s: %s\n%15s: ...%s\n%15s: %s\n%15s: %s\n%15s: %s\n%15s: %s",
                        "*APPROVED*",
                        "Auth Amount", totalAmount.toCurrencyString(),
                        "Card Number",trimmedLastFour,
                        "Card Holder", mTransaction.getCardHolder(),
                        "   Exp Date", "XX/XX",
                        "  Auth Code", mTransaction.getAuthCode(),
                        "    Ref Num", mTransaction.getRefNum());

                mBixolonPrinter.printText(result, 0, 0, 0, false);
                mBixolonPrinter.lineFeed(1, true);

                // The AVS and CVV results are printed only when the card flags equal "0" and the
                // type is not a refund. Calling equals on the literal means a null flag simply
                // skips this block.
                if ("0".equals(mTransaction.getCardFlags())) {
                    if(!mTransaction.getType().equals("C") && !mTransaction.getType().equals("Z"))
                    {
                        String result_2 = String.format("%15s: %s\n%15s: %s", "        AVS",mTransaction.getAvsResultCode(), "        CVV",mTransaction.getCvvResult());
                        mBixolonPrinter.printText(result_2, 0, 0, 0, false);
                        mBixolonPrinter.lineFeed(1, true);
                    }

                }
                mBixolonPrinter.printText(" ", 0, 0, 0, false);
                mBixolonPrinter.lineFeed(1, true);

                // The signature rule is followed by the card holder name and the cardholder
                // agreement text.
                String result_3 = String.format("X________________________________\n%s", mTransaction.getCardHolder());
                mBixolonPrinter.printText(result_3, 1, 0, 0, false);
                mBixolonPrinter.printText(" ", 1, 0, 0, false);
                mBixolonPrinter.lineFeed(1, true);

                mBixolonPrinter.printText("I AGREE TO PAY ABOVE \n TOTAL AMOUNT", 1, 0, 0, false);
                mBixolonPrinter.lineFeed(1, true);
                mBixolonPrinter.printText("ACCORDING TO CARD \n ISSUER AGREEMENT", 1, 0, 0, false);
                mBixolonPrinter.lineFeed(1, true);
                mBixolonPrinter.printText(" ", 1, 0, 0, false);
            } else {

                // "D" prints as declined and "E" as an error; any other non-approved response,
                // including null handled by equals, prints as a reprint, followed by the error
                // reason, ref num and code.
                if (mTransaction.getResponse().equals("D")) {
                    mBixolonPrinter.printText("*** TRANSACTION DECLINED ***\n", 1, 0, 0, false);
                } else if (mTransaction.getResponse().equals("E")) {
                    mBixolonPrinter.printText("*** TRANSACTION ERROR ***\n", 1, 0, 0, false);
                } else {
                    mBixolonPrinter.printText("*** TRANSACTION REPRINT ***\n", 1, 0, 0, false);
                }

                mBixolonPrinter.printText(mTransaction.getErrorReason(), 1, 0, 0, false);

                String result = String.format("\nRef Num: %s\nCode: %s", mTransaction.getRefNum(), mTransaction.getErrorCode());
                mBixolonPrinter.printText(result, 1, 0, 0, false);
                mBixolonPrinter.lineFeed(1, true);
                mBixolonPrinter.printText(" ", 1, 0, 0, false);
                mBixolonPrinter.lineFeed(1, true);
            }
        }

        // The footer setting is printed as-is, with no empty-to-space substitution.
        String disp = String.format("%s", mApp.getDBWrapper().getSetting("footer"));
        mBixolonPrinter.printText(disp, 1, 0, 0, false);
        mBixolonPrinter.printText(" ", 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);

        // The copy marker is followed by four blank lines.
        mBixolonPrinter.printText("** MERCHANT COPY **", 1, 0, 0, false);
        mBixolonPrinter.printText(" ", 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);
        mBixolonPrinter.printText(" ", 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);
        mBixolonPrinter.printText(" ", 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);
        mBixolonPrinter.printText(" ", 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);
    }

    /**
     * Prints the customer copy of a transaction; with no transaction set it does nothing.
     */
    public void printCustomerTransaction() {

        if (mTransaction == null) {
            return;
        } else {
            if (isBixolon) {
                dWrapper.setPrintFunctionMethod(0,2);
            } else {
                // wHelper is null after closeWoosim or when the printer name matched neither
                // marker. It is then fetched from the singleton after the app is set there, and
                // the helper is given the app as well.
                if(wHelper == null) {
                    DeviceWrapper.getInstance().setApp(mApp);
                    wHelper = DeviceWrapper.getInstance().getWoosimHelper(true);
                    wHelper.setMApp(mApp);
                }
                wHelper.printCustomerTransaction(mTransaction);
            }
        }
    }

    /**
     * Tears down the helper path: it disconnects the swiper, turns print mode off on the helper
     * and disconnects it. It then drops wHelper, so the next customer or order print fetches a new
     * helper.
     */
    public void closeWoosim() {
        log("Close Woosim Called");
        dWrapper.disconnectSwiper();
        wHelper = DeviceWrapper.getInstance().getWoosimHelper(false);
        wHelper.setPrintMode(false);
        wHelper.disconnectWoosim();
        wHelper = null;
    }

    /**
     * Follows the same layout as the merchant transaction receipt up to the card block. An
     * approved card here prints only the approval summary, with no AVS/CVV lines, signature line
     * or agreement text. mTransaction must be set, since it is not checked.
     */
    public void printBixolonCustomerTransaction() {

        mBixolonPrinter = dWrapper.getBixolonPrinter();
        if((mTransaction.getType().equals("C")) || (mTransaction.getType().equals("Z"))) {
            mBixolonPrinter.lineFeed(1, true);
            mBixolonPrinter.printText("REFUND RECEIPT", 1, 0, 0, false);
            mBixolonPrinter.lineFeed(1, true);
        } else {
            mBixolonPrinter.printText("SALE RECEIPT", 1, 0, 0, false);
            mBixolonPrinter.lineFeed(1, true);
        }

        mBixolonPrinter.printText(mApp.getDBWrapper().getSetting("header").length() > 0 ? mApp.getDBWrapper().getSetting("header") : " ", 1, 0, 0, false);
        mBixolonPrinter.printText(" ", 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);

        mBixolonPrinter.printText(mApp.getDBWrapper().getSetting("company").length() > 0 ? mApp.getDBWrapper().getSetting("company") : " ", 1, 0, 0, false);
        mBixolonPrinter.printText(" ", 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);

        mBixolonPrinter.printText(mApp.getDBWrapper().getSetting("address").length() > 0 ? mApp.getDBWrapper().getSetting("address") : " ", 1, 0, 0, false);
        mBixolonPrinter.printText(" ", 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);

        mBixolonPrinter.printText(" ", 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);

        String phoneNumber = String.format("Tel: %s", (mApp.getDBWrapper().getSetting("phone").length() > 0 ? mApp.getDBWrapper().getSetting("phone") : " "));
        mBixolonPrinter.printText(phoneNumber, 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);

        String date = DateFormat.format("MM/dd/yyyy", mTransaction.getDate()).toString();
        String time = DateFormat.format("hh:mma", mTransaction.getDate()).toString();

        CurrencyAmount totalAmount = new CurrencyAmount(mTransaction.getAmount());
        CurrencyAmount tax = new CurrencyAmount(mTransaction.getTax());
        CurrencyAmount tip = new CurrencyAmount(mTransaction.getTip());
        CurrencyAmount subTotalAmount = totalAmount.subtract(tax).subtract(tip);

        mBixolonPrinter.printText(String.format("Date: %s   Time: %s", date, time), 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);
        mBixolonPrinter.printText(" ", 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);
        mBixolonPrinter.printText(String.format("Invoice #: %s", (mTransaction.getInvoice() == null ? " na " : mTransaction.getInvoice())), 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);
        mBixolonPrinter.printText((mTransaction.getDescription() == null ? " " : mTransaction.getDescription()), 1, 0, 0, false);
        mBixolonPrinter.printText(" ", 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);

        String display;

        if (mApp.getDBWrapper().getSetting("enableTip").equals("Prompt for Tip")) {
            display = String.format("   Subtotal: %1$s\n        Tax: %2$s\n        Tip: %3$s\n======================\n %4$s: %5$s", subTotalAmount.toCurrencyString(), tax.toCurrencyString(), tip.toCurrencyString(), (mTransaction.getType().equals("C") || (mTransaction.getType().equals("Z")) ? "Refund Amount" : "Amount Due"), totalAmount.toCurrencyString());
        } else {
            display = String.format("   Subtotal: %s\n        Tax: %s\n======================\n %s: %s", subTotalAmount.toCurrencyString(), tax.toCurrencyString(), (mTransaction.getType().equals("C") || (mTransaction.getType().equals("Z")) ? "Refund Amount" : "Amount Due"), totalAmount.toCurrencyString());
        }
        mBixolonPrinter.printText(display, 2, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);

        mBixolonPrinter.printText(" ", 2, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);

        if (mTransaction.getType().equals("CA")) {
            CurrencyAmount amountPaid = new CurrencyAmount(mTransaction.getAmountPaid());
            amountPaid.setPrecision(2);
            CurrencyAmount amountChange = new CurrencyAmount(mTransaction.getAmountChange());
            amountPaid.setPrecision(2);

            String disp = String.format("Cash Tendered: $%10s \n", amountPaid.toString());
            if (amountChange.getAmount() > 0) {
                disp += String.format("Change Due: $%10s \n", amountChange.toString());
            }

            mBixolonPrinter.printText(disp, 2, 0, 0, false);
        } else if (mTransaction.getType().equals("CH")) {
            String disp = String.format("Check #%s: $%10s \n", mTransaction.getAuthCode(), mTransaction.getAmount());
            mBixolonPrinter.printText(disp, 2, 0, 0, false);
        } else {
            if (mApp.getDBWrapper().getSetting("enableTip").equals("Tip Adjust") && tip.getAmount() == 0) {
                mBixolonPrinter.printText(" ", 2, 0, 0, false);
                mBixolonPrinter.lineFeed(1, true);
                mBixolonPrinter.printText("Tip:                    ", 2, 0, 0, false);
                mBixolonPrinter.lineFeed(1, true);
                mBixolonPrinter.printText("-------------------", 2, 0, 0, false);
                mBixolonPrinter.lineFeed(1, true);
                mBixolonPrinter.printText("Total:                    ", 2, 0, 0, false);
                mBixolonPrinter.lineFeed(1, true);
                mBixolonPrinter.printText("===================", 2, 0, 0, false);
                mBixolonPrinter.lineFeed(1, true);
            }

            // Same last-four masking and 15-character label alignment as the merchant copy.
            if (mTransaction.getResponse().equals("A")) {
                int cardNumLength = mTransaction.getCardNumber().length();
                String trimmedLastFour = "xxxx";

                if (cardNumLength > 4) {
                    trimmedLastFour = "x" + mTransaction.getCardNumber().substring(cardNumLength - 4);
                }
                String result = String.format(" %s \n%15s: %s\n%15s: ...%s\n%15s: %s\n%15s: %s\n%15s: %s\n%15s: %s",
                        "*APPROVED*",
                        "Auth Amount", totalAmount.toCurrencyString(),
                        "Card Number",trimmedLastFour,
                        "Card Holder", mTransaction.getCardHolder(),
                        "   Exp Date", "XX/XX",
                        "  Auth Code", mTransaction.getAuthCode(),
                        "    Ref Num", mTransaction.getRefNum());

                mBixolonPrinter.printText(result, 0, 0, 0, false);
                mBixolonPrinter.lineFeed(1, true);
            } else {

                if (mTransaction.getResponse().equals("D")) {
                    mBixolonPrinter.printText("*** TRANSACTION DECLINED ***\n", 1, 0, 0, false);
                } else if (mTransaction.getResponse().equals("E")) {
                    mBixolonPrinter.printText("*** TRANSACTION ERROR ***\n", 1, 0, 0, false);
                } else {
                    mBixolonPrinter.printText("*** TRANSACTION REPRINT ***\n", 1, 0, 0, false);
                }

                mBixolonPrinter.printText(mTransaction.getErrorReason(), 1, 0, 0, false);

                String result = String.format("\nRef Num: %s\nCode: %s", mTransaction.getRefNum(), mTransaction.getErrorCode());
                mBixolonPrinter.printText(result, 1, 0, 0, false);
                mBixolonPrinter.lineFeed(1, true);
                mBixolonPrinter.printText(" ", 1, 0, 0, false);
                mBixolonPrinter.lineFeed(1, true);
            }
        }

        String disp = String.format("%s", mApp.getDBWrapper().getSetting("footer"));
        mBixolonPrinter.printText(disp, 1, 0, 0, false);
        mBixolonPrinter.printText(" ", 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);

        // The copy marker differs from the merchant version, and the four trailing blank lines are
        // the same.
        mBixolonPrinter.printText("** CUSTOMER COPY **", 1, 0, 0, false);
        mBixolonPrinter.printText(" ", 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);
        mBixolonPrinter.printText(" ", 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);
        mBixolonPrinter.printText(" ", 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);
        mBixolonPrinter.printText(" ", 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);

    }

    /**
     * Prints the merchant copy of an order. On the helper path the helper is fetched only if
     * missing, and the guard after the fetch skips printing if none is returned.
     */
    public void printMerchantOrder() {

        if (mTransaction == null) {
            return;
        } else {

            if (isBixolon) {
                log("isBixolon");
                dWrapper.setPrintFunctionMethod(0,3);
            } else {
                if (wHelper == null) {
                    wHelper = DeviceWrapper.getInstance().getWoosimHelper(true);
                }

                if (wHelper != null) {
                    wHelper.printMerchantOrder(mTransaction, mOrderPayment, mOrder);
                }
            }
        }
    }

    /**
     * Lays out the merchant order receipt. Totals come from mTransaction, and the payment section
     * comes from the single mOrderPayment, which must be non-null because its payment type is read
     * without a check.
     */
    public void printBixolonMerchantOrder() {

        if (mTransaction == null) {
            return;
        }

        mBixolonPrinter = dWrapper.getBixolonPrinter();
        // Unlike the transaction receipts, the refund heading here is not preceded by an extra
        // line feed.
        if((mTransaction.getType().equals("C")) || (mTransaction.getType().equals("Z"))) {
            mBixolonPrinter.printText("REFUND RECEIPT", 1, 0, 0, false);
            mBixolonPrinter.lineFeed(1, true);
        } else {
            mBixolonPrinter.printText("SALE RECEIPT", 1, 0, 0, false);
            mBixolonPrinter.lineFeed(1, true);
        }

        mBixolonPrinter.printText(mApp.getDBWrapper().getSetting("header").length() > 0 ? mApp.getDBWrapper().getSetting("header") : " ", 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);

        mBixolonPrinter.printText(mApp.getDBWrapper().getSetting("company").length() > 0 ? mApp.getDBWrapper().getSetting("company") : " ", 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);

        mBixolonPrinter.printText(mApp.getDBWrapper().getSetting("address").length() > 0 ? mApp.getDBWrapper().getSetting("address") : " ", 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);

        mBixolonPrinter.printText(" ", 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);

        String phoneNumber = String.format("Tel: %s", (mApp.getDBWrapper().getSetting("phone").length() > 0 ? mApp.getDBWrapper().getSetting("phone") : " "), 1, 0, 0, false);
        mBixolonPrinter.printText(phoneNumber, 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);

        String date = DateFormat.format("MM/dd/yyyy", mTransaction.getDate()).toString();
        String time = DateFormat.format("hh:mma", mTransaction.getDate()).toString();

        CurrencyAmount totalAmount = new CurrencyAmount(mTransaction.getAmount());
        CurrencyAmount tax = new CurrencyAmount(mTransaction.getTax());
        CurrencyAmount tip = new CurrencyAmount(mTransaction.getTip());
        CurrencyAmount subTotalAmount = totalAmount.subtract(tax).subtract(tip);

        // The invoice is printed as the order number, with the same "na" fallback as the
        // transaction receipts.
        String display = String.format("Date: %s   Time: %s\nOrder #: %s", date, time, (mTransaction.getInvoice() == null ? " na " : mTransaction.getInvoice()));
        mBixolonPrinter.printText(display, 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);
        mBixolonPrinter.printText(" ", 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);

        String lineItems = "";

        // Line details are printed only when the lineDetail setting parses as true;
        // Boolean.parseBoolean gives false for null or any text other than "true" in any case.
        if (Boolean.parseBoolean(mApp.getDBWrapper().getSetting("lineDetail"))) {
            List<OrderLine> lineItem = mApp.getDBWrapper().getOrderLines(mOrder);

            for (OrderLine line : lineItem) {
                // Lines with a quantity above 1 take two rows, name then quantity, unit price and
                // total: quantity 3 at 1.50 gives " 3 $1.50    $4.50". Single items print the name
                // and "$4.50" right-aligned to 10 characters.
                if (line.getQuantity() > 1) {
                    lineItems += String.format("%1$s        \n %2$d $%3$s    $%4$s \n", line.getName(), line.getQuantity(), line.getPrice(), line.getTotalAmount());
                } else {
                    lineItems += String.format("%s %10s \n", line.getName(), String.format("$%s", line.getTotalAmount()));
                }
            }

            // An order with no lines, or with detail turned off, prints nothing here.
            if (lineItems.length() > 0) {
                mBixolonPrinter.printText(lineItems, 2, 0, 0, false);
            }
        }

        // Order receipts use enableOrderTip, not enableTip. The Prompt for Tip layout formats
        // amounts with toCurrencyString, while the other layout puts a literal "$" before toString
        // output.
        if (mApp.getDBWrapper().getSetting("enableOrderTip").equals("Prompt for Tip")) {
            lineItems = String.format("Subtotal: %1$s\n        Tax: %2$s\n        Tip: %3$s\n======================\n"
                    + " Total: %4$s", subTotalAmount.toCurrencyString(), tax.toCurrencyString(), tip.toCurrencyString(), totalAmount.toCurrencyString());
        } else {
            lineItems = String.format("Subtotal: $%s \n        Tax: $%s \n======================\n"
                    + " Total: $%s ", subTotalAmount.toString(), tax.toString(), totalAmount.toString());
        }

        mBixolonPrinter.printText(lineItems, 2, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);

        mBixolonPrinter.printText(" ", 2, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);

        // Payment types are matched by exact string; a type other than cash, check or card prints
        // no payment lines on this receipt.
        if (mOrderPayment.getPaymentType().equals("cash")) {
            CurrencyAmount amountPaid = new CurrencyAmount(mOrderPayment.getPaidAmount());
            amountPaid.setPrecision(2);
            CurrencyAmount amountChange = new CurrencyAmount(mOrderPayment.getChangeAmount());
            amountPaid.setPrecision(2);

            String disp = String.format("Cash Tendered: $%10s \n", amountPaid.toString());
            if (amountChange.getAmount() > 0) {
                disp += String.format("Change Due: $%10s \n", amountChange.toString());
            }

            mBixolonPrinter.printText(disp, 2, 0, 0, false);
        } else if (mOrderPayment.getPaymentType().equals("external:check:sale")) {
            String disp = String.format("Check #%s: $%10s \n", mOrderPayment.getAuthCode(), mOrderPayment.getCostAmount());
            mBixolonPrinter.printText(disp, 2, 0, 0, false);
        } else if (mOrderPayment.getPaymentType().equals("cc:sale")) {
            // Same blank Tip/Total lines as the transaction receipts, but controlled by the order
            // tip setting.
            if (mApp.getDBWrapper().getSetting("enableOrderTip").equals("Tip Adjust") && tip.getAmount() == 0) {
                mBixolonPrinter.printText(" ", 2, 0, 0, false);
                mBixolonPrinter.lineFeed(1, true);
                mBixolonPrinter.printText("Tip:                    ", 2, 0, 0, false);
                mBixolonPrinter.lineFeed(1, true);
                mBixolonPrinter.printText("-------------------", 2, 0, 0, false);
                mBixolonPrinter.lineFeed(1, true);
                mBixolonPrinter.printText("Total:                    ", 2, 0, 0, false);
                mBixolonPrinter.lineFeed(1, true);
                mBixolonPrinter.printText("===================", 2, 0, 0, false);
                mBixolonPrinter.lineFeed(1, true);
            }

            // The approval block matches the merchant transaction receipt, including AVS/CVV for
            // non-refunds with card flags "0", then the signature line and agreement text.
            if (mTransaction.getResponse().equals("A")) {
                int cardNumLength = mTransaction.getCardNumber().length();
                String trimmedLastFour = "xxxx";

                if (cardNumLength > 4) {
                    trimmedLastFour = "x" + mTransaction.getCardNumber().substring(cardNumLength - 4);
                }
                String result = String.format(" %s \n%15s: %s\n%15s: ...%s\n%15s: %s\n%15s: %s\n%15s: %s\n%15s: %s",
                        "       *APPROVED*","Auth Amount", totalAmount.toCurrencyString(), "Card Number",trimmedLastFour, "Card Holder", mTransaction.getCardHolder(),"   Exp Date","XX/XX",
                        "  Auth Code", mTransaction.getAuthCode(),
                        "    Ref Num", mTransaction.getRefNum());

                mBixolonPrinter.printText(result, 0, 0, 0, false);
                mBixolonPrinter.lineFeed(1, true);

                if ("0".equals(mTransaction.getCardFlags())) {
                    if(!mTransaction.getType().equals("C") && !mTransaction.getType().equals("Z"))
                    {
                        String result_2 = String.format("%15s: %s\n%15s: %s", "        AVS",mTransaction.getAvsResultCode(), "        CVV",mTransaction.getCvvResult());
                        mBixolonPrinter.printText(result_2, 0, 0, 0, false);
                        mBixolonPrinter.lineFeed(1, true);
                    }

                }
                mBixolonPrinter.printText(" ", 0, 0, 0, false);
                mBixolonPrinter.lineFeed(1, true);

                String result_3 = String.format("X________________________________\n%s", mTransaction.getCardHolder());
                mBixolonPrinter.printText(result_3, 1, 0, 0, false);
                mBixolonPrinter.printText(" ", 1, 0, 0, false);
                mBixolonPrinter.lineFeed(1, true);

                mBixolonPrinter.printText("I AGREE TO PAY ABOVE \nTOTAL AMOUNT", 1, 0, 0, false);
                mBixolonPrinter.lineFeed(1, true);
                mBixolonPrinter.printText(" ACCORDING TO CARD \nISSUER AGREEMENT", 1, 0, 0, false);
                mBixolonPrinter.lineFeed(1, true);
                mBixolonPrinter.printText(" ", 1, 0, 0, false);

            } else {
                if (mTransaction.getResponse().equals("D")) {
                    mBixolonPrinter.printText("*** TRANSACTION DECLINED ***\n", 1, 0, 0, false);
                } else if (mTransaction.getResponse().equals("E")) {
                    mBixolonPrinter.printText("*** TRANSACTION ERROR ***\n", 1, 0, 0, false);
                } else {
                    mBixolonPrinter.printText("*** TRANSACTION REPRINT ***\n", 1, 0, 0, false);
                }

                mBixolonPrinter.printText(mTransaction.getErrorReason(), 1, 0, 0, false);

                String result_2 = String.format("\nRef Num: %s\nCode: %s", mTransaction.getRefNum(), mTransaction.getErrorCode());
                mBixolonPrinter.printText(result_2, 0, 0, 0, false);
                mBixolonPrinter.lineFeed(1, true);
                mBixolonPrinter.printText(" ", 0, 0, 0, false);
                mBixolonPrinter.lineFeed(1, true);
            }
        }

        // The display variable is reused for the footer once the order header has been printed.
        display = String.format("%s", mApp.getDBWrapper().getSetting("footer"));
        mBixolonPrinter.printText(display, 1, 0, 0, false);
        mBixolonPrinter.printText(" ", 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);

        mBixolonPrinter.printText("** MERCHANT COPY **", 1, 0, 0, false);
        mBixolonPrinter.printText(" ", 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);
        mBixolonPrinter.printText(" ", 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);
        mBixolonPrinter.printText(" ", 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);
        mBixolonPrinter.printText(" ", 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);
    }



    /**
     * Prints the customer copy of an order. A null printer address skips everything, and an
     * address containing either marker substring returns early, as does a missing transaction.
     */
    public void printCustomerOrder() {
        String printerAddress = mApp.getPrinterAddress();
        if(printerAddress != null) {
            if(printerAddress.contains("Don't") || printerAddress.contains("Paysaber")) {
                return;
            }
            log("printcustomerorder");
            if(mTransaction == null) {
                return;
            } else {
                if (isBixolon) {
                    log("isBixolon");
                    dWrapper.setPrintFunctionMethod(0,4);
                } else {
                    if (wHelper == null) {
                        wHelper = DeviceWrapper.getInstance().getWoosimHelper(true);
                    }
                    if (wHelper != null) {
                        // The transaction's invoice is passed as the third argument, whereas
                        // printMerchantOrder passes the stored order id.
                        wHelper.printCustomerOrder(mTransaction, mOrderPayment, mTransaction.getInvoice());
                    }
                }
            }
        }
    }

    /**
     * Lays out the customer order receipt. The heading is always "SALE RECEIPT", whatever the
     * transaction type, and the payment section lists every payment stored for mOrder rather than
     * the single mOrderPayment.
     */
    public void printBixolonCustomerOrder() {

        if (mTransaction == null) {
            return;
        }

        mBixolonPrinter = dWrapper.getBixolonPrinter();
        mBixolonPrinter.printText("SALE RECEIPT", 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);

        mBixolonPrinter.printText(mApp.getDBWrapper().getSetting("header").length() > 0 ? mApp.getDBWrapper().getSetting("header") : " ", 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);

        mBixolonPrinter.printText(mApp.getDBWrapper().getSetting("company").length() > 0 ? mApp.getDBWrapper().getSetting("company") : " ", 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);

        mBixolonPrinter.printText(mApp.getDBWrapper().getSetting("address").length() > 0 ? mApp.getDBWrapper().getSetting("address") : " ", 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);

        mBixolonPrinter.printText(" ", 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);

        String phoneNumber = String.format("Tel: %s", (mApp.getDBWrapper().getSetting("phone").length() > 0 ? mApp.getDBWrapper().getSetting("phone") : " "), 1, 0, 0, false);
        mBixolonPrinter.printText(phoneNumber, 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);

        String date = DateFormat.format("MM/dd/yyyy", mTransaction.getDate()).toString();
        String time = DateFormat.format("hh:mma", mTransaction.getDate()).toString();

        CurrencyAmount totalAmount = new CurrencyAmount(mTransaction.getAmount());
        CurrencyAmount tax = new CurrencyAmount(mTransaction.getTax());
        CurrencyAmount tip = new CurrencyAmount(mTransaction.getTip());
        CurrencyAmount subTotalAmount = totalAmount.subtract(tax).subtract(tip);

        String display = String.format("Date: %s   Time: %s\nOrder #: %s", date, time, (mTransaction.getInvoice() == null ? " na " : mTransaction.getInvoice()));
        mBixolonPrinter.printText(display, 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);
        mBixolonPrinter.printText(" ", 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);

        String lineItems = "";

        // Line items follow the same lineDetail rule and formats as the merchant order receipt.
        if (Boolean.parseBoolean(mApp.getDBWrapper().getSetting("lineDetail"))) {
            List<OrderLine> lineItem = mApp.getDBWrapper().getOrderLines(mOrder);

            for (OrderLine line : lineItem) {
                if (line.getQuantity() > 1) {
                    lineItems += String.format("%1$s        \n %2$d $%3$s    $%4$s \n", line.getName(), line.getQuantity(), line.getPrice(), line.getTotalAmount());
                } else {
                    lineItems += String.format("%s %10s \n", line.getName(), String.format("$%s", line.getTotalAmount()));
                }
            }

            if (lineItems.length() > 0) {
                mBixolonPrinter.printText(lineItems, 2, 0, 0, false);
            }
        }

        // Both totals layouts here start with a dashed rule that the merchant order layout lacks.
        if (mApp.getDBWrapper().getSetting("enableOrderTip").equals("Prompt for Tip")) {
            lineItems = String.format("----------------------\n   Subtotal: %1$s\n        Tax: %2$s\n        Tip: %3$s\n======================\n"
                    + " Total: %4$s", subTotalAmount.toCurrencyString(), tax.toCurrencyString(), tip.toCurrencyString(), totalAmount.toCurrencyString());
        } else {
            lineItems = String.format("----------------------\n   Subtotal: $%s \n        Tax: $%s \n======================\n"
                    + " Total: $%s ", subTotalAmount.toString(), tax.toString(), totalAmount.toString());
        }

        mBixolonPrinter.printText(lineItems, 2, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);
        mBixolonPrinter.printText(" ", 2, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);

        // Payments are read from the database for mOrder. The loop variable has the same name as
        // the field and hides it inside the loop.
        List<OrderPayment> mOrderPayments = mApp.getDBWrapper().getOrderPayments(mOrder);
        String paymentDisplay = "";

        for (OrderPayment mOrderPayment : mOrderPayments) {
            String type = mOrderPayment.getPaymentType();

            if (type.equals("cash")) {
                paymentDisplay += String.format("Cash Tendered: $%10s \n", mOrderPayment.getPaidAmount());
                // Change is left out only when the stored change text is exactly "0.00"; any other
                // text, such as "0", is printed.
                if (!mOrderPayment.getChangeAmount().equals("0.00")) {
                    paymentDisplay += String.format("Change Due: $%10s \n", mOrderPayment.getChangeAmount());
                }
            } else if (type.equals("external:check:sale")) {
                paymentDisplay += String.format("Check #%s: $%10s \n", mOrderPayment.getAuthCode(), mOrderPayment.getPaidAmount());
            } else if (type.equals("cc:sale")) {
                // Card payments show the card type name, the masked last four from the stored
                // masked number, the paid amount and the auth code.
                try {
                    int cardNumLength = mOrderPayment.getCardNumMasked().length();
                    String trimmedLastFour = "xxxx";

                    if (cardNumLength > 4) {
                        trimmedLastFour = "x" + mOrderPayment.getCardNumMasked().substring(cardNumLength - 4);
                    }

                    paymentDisplay += String.format("%s ...%s: $%10s \nAuth: %s \n",mOrderPayment.getCardType().getName(), trimmedLastFour, mOrderPayment.getPaidAmount(), mOrderPayment.getAuthCode());
                } catch (StringIndexOutOfBoundsException ex) {
                    paymentDisplay += String.format("%s ...: $%10s \nAuth: %s \n",mOrderPayment.getCardType().getName(), mOrderPayment.getPaidAmount(), mOrderPayment.getAuthCode());
                }
            } else {
                paymentDisplay += String.format("%s: $%10s \n", type, mOrderPayment.getPaidAmount());
            }
        }

        // The payment block is sent only if at least one payment produced text.
        if (paymentDisplay.length() > 0) {
            mBixolonPrinter.printText(paymentDisplay, 2, 0, 0, false);
        }

        String disp = String.format("%s", mApp.getDBWrapper().getSetting("footer"));
        mBixolonPrinter.printText(disp, 1, 0, 0, false);
        mBixolonPrinter.printText(" ", 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);

        mBixolonPrinter.printText("** CUSTOMER COPY **", 1, 0, 0, false);
        mBixolonPrinter.printText(" ", 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);
        mBixolonPrinter.printText(" ", 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);
        mBixolonPrinter.printText(" ", 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);
        mBixolonPrinter.printText(" ", 1, 0, 0, false);
        mBixolonPrinter.lineFeed(1, true);
    }

    /**
     * Turns a bitmap into a string of '0' and '1' characters, one per pixel, in rows from top to
     * bottom and left to right, then hands it to printSignature.
     */
    public void BinaryPicture(Bitmap bitmap) {

        int red;
        int green;
        int blue;

        int mWidth = bitmap.getWidth();
        int mHeight = bitmap.getHeight();
        StringBuilder valuebinary = new StringBuilder();

        int[] pixels = new int[mWidth * mHeight];
        // The pixels are read into one flat array in row-major order, so row i, column j is at
        // index mWidth * i + j: in a 3-pixel-wide image, row 1 column 2 is index 5.
        bitmap.getPixels(pixels, 0, mWidth, 0, 0, mWidth, mHeight);

        for (int i = 0; i < mHeight; i++) {

            for (int j = 0; j < mWidth; j++) {

                // Each colour channel is pulled from the packed ARGB int by shifting and masking
                // with 0xff, and alpha is ignored.
                red = (pixels[(mWidth * i) + j] >> 16) & 0xff;
                green = (pixels[(mWidth * i) + j] >> 8) & 0xff;
                blue = pixels[(mWidth * i) + j] & 0xff;

                // A pixel counts as white ('0') only if all three channels exceed 200. A pixel
                // with each channel at exactly 200 fails the test and becomes '1'.
                if (red > 200 && green > 200 && blue > 200) {
                    valuebinary.append('0');
                    pixels[(mWidth * i) + j] = 0xffffffff;
                }
                else {
                    valuebinary.append('1');
                    pixels[(mWidth * i) + j] = 0xff000000;
                }
            }
        }

        // The string length equals width times height, and printSignature needs it to be a
        // multiple of 8.
        printSignature(valuebinary.toString());
    }

    /**
     * Packs the 0/1 string into bytes, eight characters per byte, and builds two image commands
     * from fixed halves of the hex text. The input length must be a multiple of 8, because
     * substring(i, i + 8) on a shorter tail throws before the try block is reached.
     */
    public void printSignature(String valuebinary) {

        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < valuebinary.length(); i = i + 8) {
            String bin_8 = valuebinary.substring(i, i + 8);
            // The digit loop reads the chunk as a decimal number and returns without printing if
            // any digit is not 0 or 1. Leading zeros vanish in the parse, but they would have
            // passed the check anyway.
            long bin2 = Long.parseLong(bin_8);
            long j = 0;
            while (bin2 > 0) {
                j = bin2 % 10;
                bin2 /= 10;
                if (j != 0 && j != 1) {
                    return;
                }
            }
            // Each chunk becomes two hex digits: "10000001" is 129, giving "81", and "00001111" is
            // 15, giving "f", which is padded to "0f".
            int dec = Integer.parseInt(bin_8, 2);
            String hex_1 = Integer.toHexString(dec);
            if (hex_1.length() == 1) {
                hex_1 = "0" + hex_1;
            }
            hex.append(hex_1);
        }
        // Exactly 7200 hex characters (3600 bytes) go into each command, so the image must supply
        // at least 57600 pixels. A shorter string makes substring throw inside the try, which is
        // caught, and nothing is sent; beyond 14400 characters the rest is not used.
        try {
            String hex_total = hex.toString();
            String hex_first = hex_total.substring(0, 7200);
            String hex_second = hex_total.substring(7200, 14400);
            // Both halves get the same fixed five-byte command prefix before conversion to bytes.
            byte[] image_command = hexStringToByteArray("1B58341E78"+hex_first);
            byte[] image_command2 = hexStringToByteArray("1B58341E78"+hex_second);
            // Only the wHelper path prints signatures; wHelper must be non-null here, or the call
            // throws and is caught below.
            wHelper.printSignature(mTransaction, image_command, image_command2);
        }
        catch(Exception e){
            // Any failure while splitting or sending is only written to the stack trace, and the
            // caller gets no signal.
            e.printStackTrace();
        }
    }

    /**
     * This and the following BluetoothInterface callbacks have empty bodies, so connection and
     * progress events reported to this receipt have no effect.
     */
    @Override
    public void progress() {

    }

    @Override
    public void done(String paramString, byte[] paramArrayOfByte) {

    }

    //Logging is disabled; messages are discarded
    private void log(String msg) {
    }

    @Override
    public void disconnected() {

    }

    @Override
    public void connected() {

    }

    @Override
    public void popUpError(String paramString) {

    }
}
