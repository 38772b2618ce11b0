/*
 * Drives a Bluetooth receipt printer and magnetic card reader through the WoosimPrinter library,
 * turning swipes into card bundles and transactions into printed receipts. Connecting starts in
 * connectWoosim, which picks a WoosimPrinter or a BluetoothHandler path from the device type and
 * print mode, and openConnection then picks the printer or swiper address from AppSettings. Reader
 * bytes arrive as Messages on this Handler: handleMessage passes them to parseData to split
 * tracks, and done sends the parsed card to the UI handler as a Bundle. The print methods reset
 * the printer, queue text and alignment bytes with write, and print the spool in one printSpool
 * call at the end. The woosim, isConnected and printMode fields are shared by all of these, so
 * each print method first reconnects when woosim is null.
 */
package com.talvilin.library.device;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;

import com.talvilin.library.AppSettings;
import com.talvilin.library.classes.CreditCard;
import com.talvilin.library.classes.CurrencyAmount;
import com.talvilin.library.enums.Printers;
import com.talvilin.library.struct.OrderLine;
import com.talvilin.library.struct.OrderPayment;
import com.talvilin.library.struct.Transaction;
import com.woosim.bt.WoosimPrinter;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * Extends Handler so WoosimPrinter can post reader events to it through setHandle(this), and
 * implements BluetoothInterface so the same object is the callback for BluetoothHandler and the
 * target of its own bInterface calls.
 */
public class WoosimHelper extends Handler implements BluetoothInterface {

    private static final String TAG = "WoosimHelper";

    /**
     * Bundle keys. TOAST is read from incoming messages in handleMessage; the keys from CARD to
     * ENCRYPTED_DATA equal the literal strings done puts into the card bundle, so a receiver can
     * read that bundle with these constants.
     */
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
    public static final String CARD = "card";
    public static final String EXP = "exp";
    public static final String HOLDER = "holder";
    public static final String IS_VALID_CARD = "validcard";
    public static final String IS_VALID_EXP = "validexp";
    public static final String TYPE = "type";
    public static final String BYTES = "bytes";
    public static final String IS_ENCRYPTED = "isParsed";
    public static final String ENCRYPTED_DATA = "encryptedData";
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    // Woosim Stuff
    private static final byte[] STOP = hexStringToByteArray("04");
    /**
     * Like STOP above, these byte sequences are parsed once at class initialisation from hex text
     * by hexStringToByteArray. STOP, STOP_R240 and SEND go out through BluetoothHandler.write; the
     * others are spooled as text through write.
     */
    private static final byte[] STOP_R240 = hexStringToByteArray("1B4D58");// for R240
    private static final byte[] SEND = hexStringToByteArray("1B4D45");//1b 4d 45 for R240
    private static final byte[] FEED = hexStringToByteArray("0C");
    private static final byte[] LINE_FEED = hexStringToByteArray("0A");
    private static final byte[] MODE_STANDARD = hexStringToByteArray("1B53");
    private static final byte[] LINE_SPACING_DEFAULT = hexStringToByteArray("1B32");
    private static final byte[] LINE_SPACING_0 = hexStringToByteArray("1B3300");
    private static final byte[] ALIGN_CENTER = hexStringToByteArray("1B6131");
    private static final byte[] ALIGN_LEFT = hexStringToByteArray("1B6130");
    private static final byte[] ALIGN_RIGHT = hexStringToByteArray("1B6132");
    private final BluetoothAdapter mAdapter;
    private BluetoothService blueService;
    /**
     * Set to this in both constructors, so the connect, progress, error and disconnect calls in
     * handleMessage land on this class's own implementations.
     */
    private BluetoothInterface bInterface;
    /**
     * BluetoothHandler for the non-printing R240 path; connectR240 creates a new one, and
     * disconnectWoosim writes the stop sequences to it and disconnects it.
     */
    private BluetoothHandler mBluetooth;
    /**
     * Receives code 8 on connect, 31 with the card bundle and 27 on disconnect. Each is delivered
     * with dispatchMessage rather than sent, so that handler's handleMessage runs at once on the
     * calling thread.
     */
    private Handler uiHandler;
    /**
     * Library printer object; null until a connect path creates one, which is why every print
     * method checks it before spooling.
     */
    private WoosimPrinter woosim;
    /**
     * Selects the printer address over the swiper address in openConnection and is passed to
     * BluetoothHandler.connect; each receipt method sets it to true before any reconnect.
     */
    private boolean printMode;
    private int mState;
    /**
     * Latest track text; parseData and handleMessage overwrite it and dataParser reads it.
     */
    private String trackData = "";
    private byte[] readSwipe = new byte[0];
    private boolean bWrite = false;
    private byte[] cardData;
    private byte[] buffer;
    /**
     * Output buffer for extractCardData, reused for every swipe; its 300 bytes hold the largest
     * combined length parseData accepts, 217.
     */
    private byte[] extractdata = new byte[300];
    private AppSettings app;
    private Handler mHandler;
    private Activity parent;
    /**
     * Set when the device is handled as an R240; getMSRData then only logs instead of sending the
     * reader command.
     */
    private boolean isR240 = false;
    /**
     * Set by openConnection on success and cleared by disconnectWoosim; connectWoosim does no work
     * while it is true.
     */
    public boolean isConnected = false;
    /**
     * Posted work that hands the current trackData and readSwipe to done, then removes any further
     * pending posts of itself from this handler.
     */
    private Runnable dataParser = new Runnable() {

        @Override
        public void run() {
            log("done done");
            done(trackData, readSwipe);
            removeCallbacks(dataParser);
        }
    };
    /**
     * Device type from the second constructor; left null by the first one, in which case
     * connectWoosim decides from the swiper name.
     */
    private Printers wType;

    /**
     * Uses the given AppSettings directly and leaves wType null, so connectWoosim chooses its
     * branch from the configured swiper name. A null handler is replaced with new Handler(), which
     * binds to the calling thread's Looper, so this constructor must then run on a thread that has
     * one.
     */
    public WoosimHelper(Handler mHandler, AppSettings app, Activity parent) {
        this.parent = parent;
        this.app = app;
        bInterface = this;

        mAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mHandler == null) {
            uiHandler = new Handler();
        } else {
            uiHandler = mHandler;
        }
    }

    /**
     * Takes the device type and print mode up front and reads AppSettings from the activity's
     * Application, which must be an AppSettings or the cast throws ClassCastException. A null
     * handler is replaced the same way as in the other constructor.
     */
    public WoosimHelper(Handler handler, Printers wepay, Activity context, boolean printMode) {

        this.printMode = printMode;
        this.wType = wepay;
        bInterface = this;
        parent = context;

        mAdapter = BluetoothAdapter.getDefaultAdapter();

        app = (AppSettings) parent.getApplication();
        if (handler == null) {
            uiHandler = new Handler();
        } else {
            uiHandler = handler;
        }


    }

    /**
     * Tells the UI handler the link is up with code 8, the same code openConnection sends on
     * success; handleMessage case 4 reaches it through bInterface.
     */
    @Override
    public void connected() {
        log("connected.....");
        Message msg = Message.obtain();
        msg.what = 8;
        uiHandler.dispatchMessage(msg);

    }

    @Override
    public void progress() {
        return;
    }

    /**
     * Does nothing, so the texts handleMessage passes for codes 5, 6 and 7 are not shown by this
     * class.
     */
    @Override
    public void popUpError(String errorMsg) {
        return;

    }

    /**
     * Queues bytes by decoding them as UTF-8 and handing the text to saveSpool with the same
     * charset; nothing prints until printSpool. woosim must already be set, which the print
     * methods ensure before they call this form.
     */
    public void write(byte[] data) {
        try {
            woosim.saveSpool("UTF-8", new String(data, "UTF-8"), 0, false);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Arms the card reader. In R240 mode it only logs, and that path writes SEND to the reader in
     * connectR240 instead. Otherwise the spool is printed, MSR_ON, the same three bytes as SEND,
     * goes out as a raw control command, and the spool is printed again; woosim must be set for
     * that path.
     */
    public void getMSRData() {


        if (isR240) {
            log("get MSR R240");
        } else {
            log("get MSR WePay");
            woosim.printSpool(true);
            byte[] MSR_ON = {0x1B, 0x4D, 0x45};
            woosim.controlCommand(MSR_ON, MSR_ON.length);
            woosim.printSpool(true);
        }


    }

    public void getMSRDataR240() {
    }

    public void setMApp(AppSettings app) {
        this.app = app;
    }

    /**
     * Creates and connects the device object chosen by wType, or by the swiper name when wType is
     * null, and returns what the connect step reported. It returns false at once while isConnected
     * is true and for wType values other than WEPAY and R240, so false does not by itself mean a
     * failed attempt. app must be non-null on the name path, since the swiper name is read before
     * any fallback.
     */
    public Boolean connectWoosim(boolean reconnect) {

        printMode = printMode;
        log("connecting woosim, is connected already ? " + isConnected);
        if (!isConnected) {
            log("wtype  = " + wType);
            if (wType == null) {
                // A swiper name containing EPAY in any case selects the WoosimPrinter path; any
                // other name is handled as an R240, and the name must not be null.
                if (app.getSwiperName().toUpperCase().contains("EPAY")) {
                    woosim = new WoosimPrinter();
                    woosim.setHandle(this);
                    woosim.clearSpool();

                    if (printMode) {
                        log("wepay and print mode");
                    }

                    return openConnection(reconnect);
                } else {
                    isR240 = true;
                    log("PrintMode =  " + printMode);
                    // When not printing, the R240 reads cards through BluetoothHandler; printing
                    // still needs a WoosimPrinter, which then connects to the printer address.
                    if (!printMode) {
                        log("not printMode and R240");
                        return connectR240();

                    } else {
                        woosim = new WoosimPrinter();
                        woosim.setHandle(this);
                        woosim.clearSpool();
                        log("wepay and print mode");

                        return openConnection(reconnect);
                    }

                }
            } else {
                // An explicit type overrides the name check: WEPAY and R240 both open a
                // WoosimPrinter with an empty spool, R240 also sets isR240, and any other value
                // falls through to the false return below.
                switch (wType) {
                    case WEPAY:
                        woosim = new WoosimPrinter();
                        woosim.setHandle(this);
                        woosim.clearSpool();

                        if (printMode) {
                            log("wepay and print mode");
                        } else {
                            log("wepay");
                        }

                        return openConnection(reconnect);
                    case R240:
                        isR240 = true;
                        woosim = new WoosimPrinter();
                        woosim.setHandle(this);
                        woosim.clearSpool();

                        log("wepay and print mode");

                        return openConnection(reconnect);
                    default:
                        break;
                }
            }
        }
        log("already connected");


        return false;
    }

    /**
     * Switches between printer and swiper use. For a printer name containing EPAY, a missing
     * printer object is created and connected first and then sent the reset bytes; the new mode is
     * stored for every name. app must be non-null.
     */
    public void setPrintMode(boolean printMode) {
        log("setting print mode");
        String name = app.getPrinterName();

        if (name != null && name.toUpperCase().contains("EPAY")) {
            if (woosim == null) {
                // The new printMode is assigned first, so this connect picks the matching address.
                this.printMode = printMode;
                connectWoosim(false);
            }
            // The same reset sequence the receipt methods send before each receipt, sent as a raw
            // control command rather than spooled.
            byte[] bytes = {0x1b, 0x40};
            if (woosim != null) {
                woosim.controlCommand(bytes, bytes.length);
            }

        }

        // Stored even when the printer name does not match, so the next connectWoosim or
        // openConnection uses the new mode.
        this.printMode = printMode;
    }

    /**
     * Connects through a fresh BluetoothHandler with this as its callback, then writes SEND
     * straight away. It returns true without looking at the connect outcome, so connectWoosim
     * reports success for this path regardless.
     */
    private boolean connectR240() {

        mBluetooth = BluetoothHandler.getNewInstance();

        // Falls back to the settings held by DeviceWrapper when no AppSettings was given.
        if (app == null) {
            app = DeviceWrapper.getInstance().getMapp();
        }
        mBluetooth.connect(app, this, printMode);
        mBluetooth.write(this, SEND);
        return true;


    }

    /**
     * Connects the existing woosim object to the printer or swiper address and maps the
     * BTConnection return code to a boolean. woosim must already exist, which connectWoosim
     * ensures before calling here. reconnect allows one retry through connectWoosim after a -2
     * result.
     */
    public boolean openConnection(boolean reconnect) {
        log("opening woosim connection");
        int reval = 0;
        String deviceAddr = "";

        if (app == null) {
            app = DeviceWrapper.getInstance().getMapp();
        }
        log("PrinterADdress = " + app.getPrinterAddress());
        log("SwiperADdress = " + app.getSwiperAddress());
        log("PrintMode = " + printMode);
        if (printMode) {
            // Print mode targets the printer address, otherwise the swiper address; neither
            // setting may be null, since contains is called on the result.
            deviceAddr = app.getPrinterAddress();
        } else {
            deviceAddr = app.getSwiperAddress();
        }
        // an audio jack reader is never the Bluetooth device, use the other address
        if (deviceAddr.contains("PaysaberJack")) {
            // If the printer address holds the marker the swiper address is used, otherwise the
            // printer address; when both hold it, the swiper address still goes to BTConnection.
            if (app.getPrinterAddress().contains("PaysaberJack")) {
                deviceAddr = app.getSwiperAddress();
            } else {
                deviceAddr = app.getPrinterAddress();
            }
        }

        // The return code alone picks the branch below; the log texts give the readings used here
        // for 1, -2, -5, -6 and -8.
        reval = woosim.BTConnection(deviceAddr, true);
        log("reval = " + reval);
        // On 1 the UI gets code 8, the helper is marked connected and the spool is cleared so the
        // first receipt starts empty.
        if (reval == 1) {
            Message msg = Message.obtain();
            msg.what = 8;
            uiHandler.dispatchMessage(msg);


            log("SUCCESS CONNECTION!");

            isConnected = true;
            woosim.clearSpool();


            return true;
        } else if (reval == -2) {
            log("NOT CONNECTED");

            isConnected = false;
            disconnectWoosim();
            if (reconnect) {
                connectWoosim(false);
            }
            return false;

        } else if (reval == -5) {
            log("DEVICE IS NOT BONDED");
            return false;
        } else if (reval == -6) {
            // Counted as success but leaves isConnected as it was.
            log("ALREADY CONNECTED");
            return true;
        } else if (reval == -8) {
            log("Please enable your Bluetooth and re-run this program!");
            return false;
        } else {

            // Any unlisted code returns false, as -5 and -8 do, without touching isConnected.
            log("ELSE");
            return false;
        }

    }

    /**
     * Stops the reader link and closes the printer. The two branches differ only in where
     * mBluetooth comes from: for R240 or WOOSIM names the shared instance always replaces the
     * field, otherwise the field is used and the shared instance is fetched only when it is null.
     */
    public void disconnectWoosim() {

        log("disconnect woosim");

        // app and its swiper name must be non-null. For names containing R240 or WOOSIM the shared
        // BluetoothHandler instance is used when it exists, and any WoosimPrinter is closed
        // either way.
        if (app.getSwiperName().toUpperCase().contains("R240") || app.getSwiperName().toUpperCase().contains("WOOSIM")) {
            isR240 = true;
            mBluetooth = BluetoothHandler.getInstance();

            if (mBluetooth != null) {
                // STOP is written before STOP_R240, and both before disconnect, while the link is
                // still open.
                mBluetooth.write(this, STOP);
                mBluetooth.write(this, STOP_R240);
                log("bt reader stopped");
                mBluetooth.disconnect();
            }

            if (woosim != null) {
                // cardCancel is called before closeConnection, while the printer connection is
                // still open.
                woosim.cardCancel();
                woosim.closeConnection();
            } else {
                log("woosim is null");
            }
        } else {
            if (mBluetooth != null) {
                mBluetooth.write(this, STOP);
                mBluetooth.write(this, STOP_R240);
                log("bt reader stopped2");
                mBluetooth.disconnect();
            } else {
                // With no handler kept in the field, the shared instance is fetched and, when it
                // exists, stopped the same way.
                mBluetooth = BluetoothHandler.getInstance();
                if (mBluetooth != null) {
                    mBluetooth.write(this, STOP);
                    mBluetooth.write(this, STOP_R240);
                    log("bt reader stopped2");
                    mBluetooth.disconnect();
                }
            }
            log("iswepay");
            if (woosim != null) {
                woosim.cardCancel();
                woosim.closeConnection();
            } else {
                log("woosim is null");
            }
        }
        // Cleared in every case, including when neither a handler nor a printer existed, so the
        // next connectWoosim runs a full connect.
        isConnected = false;

    }

    /**
     * Returns a new array with all of buf followed by the first count bytes of readBuf; a 3-byte
     * buf and count 2 give 5 bytes. count must not exceed readBuf's length or arraycopy throws
     * IndexOutOfBoundsException, and neither input is changed.
     */
    private byte[] concat(byte[] buf, byte[] readBuf, int count) {
        int currentLength = buf.length;

        byte[] newBuf = new byte[currentLength + count];

        System.arraycopy(buf, 0, newBuf, 0, currentLength);
        System.arraycopy(readBuf, 0, newBuf, currentLength, count);

        return newBuf;
    }

    /**
     * Handles the messages of the printer and card reader.
     *
     * @param msg message from the printer or card reader
     */
    @Override
    public void handleMessage(Message msg) {

        log("message received! = " + msg);
        // Codes 1 and 2 carry raw reader bytes in obj, which is parsed and passed to done; for
        // code 1, arg1 only changes the log text. Any exception, such as obj not being a byte[],
        // is caught and printed so it does not leave the handler.
        switch (msg.what) {
            case 1:
                if (msg.arg1 == 1) {
                    try {
                        cardData = (byte[]) msg.obj;
                        trackData = parseData(cardData);

                        log("Going to done");

                        done(trackData, cardData);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                }
                try {
                    cardData = (byte[]) msg.obj;
                    trackData = parseData(cardData);
                    log("Going to done..");
                    done(trackData, cardData);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;

            case 2:

                try {

                    log("handling data..");
                    cardData = (byte[]) msg.obj;

                    trackData = parseData(cardData);
                    done(trackData, cardData);


                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                break;

            // Code 4 marks the link as up: a pending write flag clears trackData, the UI gets code
            // 8 through connected(), and the static AppSettings.isConnected becomes 2.
            case 4:
                if (bWrite) {
                    bInterface.progress();

                    this.trackData = "";
                    this.bWrite = false;
                }
                bInterface.connected();
                AppSettings.isConnected = 2;
                break;
            case 5:
                // Code 5 carries its text under the TOAST key of the message data.
                bInterface.popUpError(msg.getData().getString(TOAST));
                break;
            // Codes 6 and 7 reset the static AppSettings.isConnected to 0 and send code 27 to the
            // UI through disconnected().
            case 6:
                bInterface.popUpError("Unable to connect");
                AppSettings.isConnected = 0;
                bInterface.disconnected();
                break;
            case 7:
                bInterface.popUpError("Connection was lost");
                AppSettings.isConnected = 0;
                bInterface.disconnected();
                break;
            default:
                break;
        }

    }

    /**
     * Extracts track text from raw reader bytes with woosim.extractCardData and joins whichever
     * tracks the returned length indicates; woosim must be set. The combined cases copy into
     * fixed-size arrays so each track string covers exactly its own bytes.
     */
    private String parseData(byte[] cardData) {


        log("Parsing data");

        // Scratch arrays sized to the single-track lengths; only the combined cases fill them.
        byte[] t1 = new byte[76];
        byte[] t2 = new byte[37];
        byte[] t3 = new byte[104];

        // the returned length tells which tracks were read
        int dataLength = woosim.extractCardData(cardData, extractdata);
        String track1 = null;
        String track2 = null;
        String track3 = null;

        // Combined lengths are sums of the single ones: 113 = 76 + 37, 180 = 76 + 104, 141 = 37 +
        // 104, 217 = 76 + 37 + 104. Any other length leaves all three tracks null, so trackData is
        // returned empty.
        switch (dataLength) {
            case 76:
                // The single-track cases convert only the first dataLength bytes of the reused
                // extractdata buffer.
                track1 = new String(extractdata, 0, dataLength);
                break;
            case 37:
                track2 = new String(extractdata, 0, dataLength);
                break;
            case 104:
                track3 = new String(extractdata, 0, dataLength);
                break;
            // Bytes 0 to 75 go to track 1 and bytes 76 to 112, 37 of them, to track 2, with l2
            // starting t2 at index 0.
            case 113:
                log("1,2,track");
                Log.e("+++Activitiy+++", "dataLength: " + dataLength);
                int l2 = 0;
                track1 = null;
                track2 = null;
                track3 = null;
                for (int i = 0; i < 113; i++) {
                    if (i < 76) {
                        t1[i] = extractdata[i];
                    } else {
                        t2[l2] = extractdata[i];
                        l2++;
                    }
                }

                // These strings decode with the platform default charset, as the single-track
                // cases above do.
                track1 = new String(t1);
                track2 = new String(t2);
                break;

            // Bytes 0 to 75 go to track 1 and bytes 76 to 179, 104 of them, to track 3.
            case 180:
                log("1,3track");
                int l3 = 0;
                track1 = null;
                track2 = null;
                track3 = null;

                for (int i = 0; i < 180; i++) {
                    if (i < 76) {
                        t1[i] = extractdata[i];
                    } else {
                        t3[l3] = extractdata[i];
                        l3++;
                    }
                }
                track1 = new String(t1);
                track3 = new String(t3);
                break;

            // Bytes 0 to 36 go to track 2 and bytes 37 to 140, 104 of them, to track 3.
            case 141:
                log("2,3track");
                int l4 = 0;
                track1 = null;
                track2 = null;
                track3 = null;

                for (int i = 0; i < 141; i++) {
                    if (i < 37) {
                        t2[i] = extractdata[i];
                    } else {
                        t3[l4] = extractdata[i];
                        l4++;
                    }
                }
                track2 = new String(t2);
                track3 = new String(t3);
                break;

            // Bytes 0 to 75 go to track 1, 76 to 112 to track 2 and 113 to 216 to track 3, with l5
            // and l6 starting each target at index 0.
            case 217:
                log("1,2,3track");
                int l5 = 0;
                int l6 = 0;
                track1 = null;
                track2 = null;
                track3 = null;

                for (int i = 0; i < 217; i++) {
                    if (i < 76) {
                        t1[i] = extractdata[i];
                    } else if (i >= 76 && i < 113) {
                        t2[l5] = extractdata[i];
                        l5++;
                    } else {
                        t3[l6] = extractdata[i];
                        l6++;
                    }
                }

                track1 = new String(t1);
                track2 = new String(t2);
                track3 = new String(t3);
                break;

        }

        // Present tracks are joined in the order 1, 2, 3 with no separator, so a read of tracks 1
        // and 3 yields the 76 characters of track 1 followed by the 104 of track 3. The field is
        // rebuilt from an empty string, so the result is never null.
        String[] tracking = {track1, track2, track3};
        trackData = "";
        for (String s : tracking) {
            if (s != null) {
                trackData = trackData + s;
            }
        }
        log("Track data = " + trackData);
        return trackData;
    }

    /**
     * Turns track text into a CreditCard, packs its fields, the raw bytes and device details into
     * a Bundle and sends it to uiHandler as code 31. handleMessage and dataParser both end here,
     * so each parsed read yields one such message.
     */
    @Override
    public void done(String trackData, byte[] bytes) {


        CreditCard card;

        // A leading BB becomes a single B, so BBxyz turns into Bxyz; only the start of the text is
        // matched, and trackData must not be null.
        trackData = trackData.replaceAll("^BB", "B");

        card = new CreditCard(trackData);



        Bundle b = new Bundle();
        b.putString("card", card.getNumber());
        // The gift card flag is derived from the card number prefix by isGiftCard.
        b.putBoolean(AppSettings.KEY_IS_GIFTCARD, isGiftCard(card.getNumber()));
        b.putString("exp", card.getExpiration());
        b.putString("holder", card.getHolder());
        b.putSerializable("type", card.getType());
        b.putBoolean("validexp", card.isValidExp());
        b.putBoolean("validcard", card.isValidCard());
        // The isParsed key carries card.isMasked(), and encryptedData below carries the normalised
        // track text, not the raw bytes.
        b.putBoolean("isParsed", card.isMasked());
        b.putByteArray("bytes", bytes);

        b.putString("encryptedData", trackData);

        // Adds the phone make, model and SDK level, plus the fixed swiper label, as a serializable
        // object under the deviceobject key.
        DeviceObject object = new DeviceObject();

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        int androidVersion = Build.VERSION.SDK_INT;

        object.setPhoneMake(manufacturer);
        object.setPhoneModel(model);
        object.setAndroidVersion(androidVersion);
        object.setSwiper("Woosim");

        b.putSerializable("deviceobject", object);

        // Code 31 with the bundle goes to uiHandler through dispatchMessage, so the receiver runs
        // before this method returns.
        Message msg = Message.obtain();

        msg.what = 31;
        msg.setData(b);
        log("Message Done outgoing");
        uiHandler.dispatchMessage(msg);
        return;


    }

    /**
     * True only when the number is longer than four characters and starts with 1976: 19761 counts,
     * 1976 alone does not. number must not be null.
     */
    private static boolean isGiftCard(String number) {
        if (number.length() > 4 && number.substring(0, 4).equals("1976"))
            return true;
        else
            return false;
    }

    /**
     * Sends code 27 to uiHandler; handleMessage cases 6 and 7 reach it through bInterface.
     */
    @Override
    public void disconnected() {
        Message msg = Message.obtain();
        msg.what = 27;
        uiHandler.dispatchMessage(msg);

    }

    private void log(String msg) {
        // logging is disabled
        WoosimHelper.class.getSimpleName();
    }

    /**
     * @param str the hex string to be converted to Hex bytes
     * @return the decoded bytes
     */
    private static byte[] hexStringToByteArray(String str) {
        int len = str.length();
        // Odd-length input gets a leading zero, so ABC is read as 0ABC and yields two bytes.
        if (len % 2 == 1) {
            str = "0" + str;
            len++;
        }
        byte[] bytes = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Each pair becomes its first digit shifted four bits left plus its second digit: 7F
            // gives 7 * 16 + 15 = 127, and pairs above 7F wrap to negative byte values in the
            // cast.
            bytes[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) + Character
                    .digit(str.charAt(i + 1), 16));
        }
        return bytes;
    }

    /**
     * Same spooling as write(byte[]), but a missing printer object first causes a disconnect and a
     * reconnect. UTF-8 is a charset every Java platform must support, so the catch is only there
     * to satisfy the checked exception.
     */
    public void write(BluetoothInterface acitiviity, byte[] bytes) {
        if (woosim == null) {
            disconnectWoosim();
            connectWoosim(false);
        }
        try {
            woosim.saveSpool("UTF-8", new String(bytes, "UTF-8"),
                    0, false);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the merchant receipt for a transaction in the spool and prints it with one printSpool
     * call. It sets printMode so a reconnect opens the printer address, then writes the title,
     * store details, date and invoice, optional item lines, totals, a payment section chosen by
     * type and response, and the footer. Any exception is caught and printed; the spool is not
     * cleared here.
     */
    public void printMerchantTransaction(Transaction transaction) {
        printMode = true;
        // With no printer object, a disconnect is followed by a fresh connect, now in print mode.
        if (woosim == null) {
            log("woosim null, disconnecting");
            disconnectWoosim();
            connectWoosim(false);
        }

        try {

            // Reset bytes go out as a raw control command before any receipt text is spooled.
            byte[] init = {0x1b, 0x40};
            woosim.controlCommand(init, init.length);
            write(this, ALIGN_CENTER);
            // Types C and Z print as refunds; every other type is titled as a sale.
            if (transaction.getType().equals("C") || transaction.getType().equals("Z")) {
                write(this, "REFUND RECEIPT".getBytes());
                write(this, LINE_FEED);
            } else {
                write(this, "SALE RECEIPT".getBytes());
                write(this, LINE_FEED);
            }
            // The header, company and address settings must not be null, since length() is called
            // on them; an empty value still writes a single space before the line feed.
            String header = app.getDBWrapper().getSetting("header");
            if (header.length() > 0) {

                write(this, header.getBytes());

            } else {

                write(this, " ".getBytes());
            }
            write(this, " ".getBytes());
            write(this, LINE_FEED);
            String companyName = app.getDBWrapper().getSetting("company");
            if (companyName.length() > 0) {
                write(this, companyName.getBytes());
            } else {
                write(this, " ".getBytes());
            }

            write(this, " ".getBytes());
            write(this, LINE_FEED);

            String addressLine = app.getDBWrapper().getSetting("address");
            if (addressLine.length() > 0) {

                write(this, addressLine.getBytes());

            } else {

                write(this, " ".getBytes());
            }
            write(this, " ".getBytes());
            write(this, LINE_FEED);

            write(this, " ".getBytes());
            write(this, LINE_FEED);

            String phoneNumber = app.getDBWrapper().getSetting("phone");
            write(this, String.format("Tel: %s", phoneNumber.length() > 0 ? phoneNumber : " ").getBytes());
            write(this, LINE_FEED);

            // Month/day/year date and a 12-hour time with an AM/PM marker, both from
            // transaction.getDate().
            String date = DateFormat.format("MM/dd/yyyy", transaction.getDate()).toString();
            String time = DateFormat.format("hh:mma", transaction.getDate()).toString();

            CurrencyAmount amount = new CurrencyAmount(transaction.getAmount());
            CurrencyAmount tax = new CurrencyAmount(transaction.getTax());
            CurrencyAmount tip = new CurrencyAmount(transaction.getTip());
            // The printed subtotal is amount minus tax minus tip: for amount 10.00, tax 0.80 and
            // tip 1.00 it is 8.20.
            CurrencyAmount sub_total = amount.subtract(tax).subtract(tip);

            // A null invoice prints as na between spaces.
            write(this, String.format("Date: %s   Time: %s" + "\n" + "Invoice #: %s", date, time, transaction.getInvoice() == null ? " na " : transaction.getInvoice()).getBytes());
            write(this, LINE_FEED);
            write(this, (transaction.getDescription() == null ? " " : transaction.getDescription()).getBytes());

            write(this, " ".getBytes());
            write(this, LINE_FEED);

            String lineDetail = app.getDBWrapper().getSetting("lineDetail");

            // Item lines print only when the lineDetail setting parses as true and the transaction
            // did not come from history; a null setting counts as false.
            if ((lineDetail != null ? Boolean.parseBoolean(lineDetail) : false) && !transaction.fromHistory()) {
                String data_ = "";
                for (OrderLine line : app.getDBWrapper().getOrderLines(transaction.getOrderId())) {

                    // A quantity above one takes two lines, the name and then quantity, unit price
                    // and line total; a single item takes one line with its total right-aligned in
                    // ten characters, so $12.50 gets four leading spaces.
                    if (line.getQuantity() > 1) {
                        data_ += String.format("%1$s        \n %2$d $%3$s    $%4$s" + " \n",
                                line.getName(),
                                line.getQuantity(),
                                line.getPrice(),
                                line.getTotalAmount());
                    } else {
                        data_ += String.format("%s %10s \n", line.getName(), String.format("$%s", line.getTotalAmount()));
                    }
                }
                // All item lines are accumulated and spooled together, followed by one separator
                // line.
                if (data_.length() > 0) {
                    write(this, data_.getBytes());
                    write("----------------------\n".getBytes());
                }
            }


            write(this, ALIGN_RIGHT);
            String amount_info;

            //if tip is set to automatic, no need to return the tip amount

            String order_tip_type;
            // The enableTip setting must not be null; only the exact value Prompt for Tip adds a
            // Tip line to the totals.
            order_tip_type = app.getDBWrapper().getSetting("enableTip");

            if (order_tip_type.equals("Prompt for Tip")) {
                String transactionType = "Total";
                // Refund types label the final line Refund Amount instead of Total.
                if (transaction.getType().equals("C") || transaction.getType().equals("Z")) {
                    transactionType = "Refund Amount";
                }
                amount_info = String.format("   Subtotal: %1$s" + "\n" + "        Tax: %2$s" + "\n" + "        Tip: %3$s" + "\n" + "======================" + "\n" + " %4$s: %5$s",
                        sub_total.toCurrencyString(), tax.toCurrencyString(), tip.toCurrencyString(), transactionType, amount.toCurrencyString());
            } else {
                String transactionType = "Total";
                if (transaction.getType().equals("C") || transaction.getType().equals("Z")) {
                    transactionType = "Refund Amount";
                }
                amount_info = String.format("   Subtotal: %s" + "\n" + "        Tax: %s" + "\n" + "======================" + "\n" + " %s: %s",
                        sub_total.toCurrencyString(), tax.toCurrencyString(), transactionType, amount.toCurrencyString());
            }
            write(this, amount_info.getBytes());
            write(this, LINE_FEED);

            write(this, " ".getBytes());
            write(this, LINE_FEED);
            //the following codes handle showing the cash tendered, change due, reference #, and error values
            if (transaction.getType().equals("CA")) {
                // Response A counts as approved; any other response prints the reference number
                // and a banner: D declined, E error followed by the error reason, anything else
                // reprint.
                if (transaction.getResponse().equals("A")) {
                    write(this, ALIGN_RIGHT);
                    String status_text;
                    // Change Due prints only when the change amount is above zero.
                    CurrencyAmount amount_paid = new CurrencyAmount(transaction.getAmountPaid());
                    amount_paid.setPrecision(2);
                    CurrencyAmount amount_changed = new CurrencyAmount(transaction.getAmountChange());
                    amount_paid.setPrecision(2);

                    status_text = String.format("Cash Tendered: $%s \n", amount_paid.toString());
                    if (amount_changed.getAmount() > 0) {
                        status_text = status_text+String.format("Change Due: $%s \n", amount_changed.toString());
                    }

                    write(this, status_text.getBytes());
                    write(this, ALIGN_LEFT);
                    write(this, String.format("\nRef Num: %s", transaction.getRefNum()).getBytes());
                    write(this, LINE_FEED);

                } else {
                    write(ALIGN_LEFT);
                    write(String.format("Ref Num: %s" + "\n", transaction.getRefNum()).getBytes());
                    write(this, LINE_FEED);

                    write(ALIGN_CENTER);
                    if (transaction.getResponse().equals("D")) {

                        write("*** TRANSACTION DECLINED ***\n".getBytes());


                    } else if (transaction.getResponse().equals("E")) {
                        write("*** TRANSACTION ERROR ***\n".getBytes());
                        write(transaction.getErrorReason().getBytes());

                    } else {

                        write("*** TRANSACTION REPRINT ***\n".getBytes());
                    }

                }


            } else if (transaction.getType().equals("CH")) {
                if (transaction.getResponse().equals("A")) {
                    write(this, ALIGN_RIGHT);
                    String status_txt;
                    // The check line uses the auth code as the check number and prints the raw
                    // transaction amount after a dollar sign.
                    status_txt = String.format("Check #%s: $%s \n",
                            transaction.getAuthCode(), transaction.getAmount());
                    write(this, status_txt.getBytes());
                    write(this, ALIGN_LEFT);
                    write(this, String.format("\nRef Num: %s", transaction.getRefNum()).getBytes());
                    write(this, LINE_FEED);

                } else {
                    write(ALIGN_LEFT);
                    write(String.format("Ref Num: %s" + "\n", transaction.getRefNum()).getBytes());
                    write(this, LINE_FEED);
                    write(ALIGN_CENTER);
                    if (transaction.getResponse().equals("D")) {
                        write("*** TRANSACTION DECLINED ***\n".getBytes());

                    } else if (transaction.getResponse().equals("E")) {
                        write("*** TRANSACTION ERROR ***\n".getBytes());
                        write(transaction.getErrorReason().getBytes());

                    } else {

                        write("*** TRANSACTION REPRINT ***\n".getBytes());

                    }
                }

            } else {
                if (transaction.getResponse().equals("A")) {
                    // show tip adjust under these conditions:
                    //set to tip adjust, tip == 0, one of the approved types
                    String tip_type = "";
                    tip_type = app.getDBWrapper().getSetting("enableTip");

                    // Blank Tip and Total lines for writing in a tip print only when enableTip is
                    // Tip Adjust, the recorded tip is zero and the type is not a refund.
                    if (tip_type.equals("Tip Adjust") && tip.getAmount() == 0 && !transaction.getType().equals("C") && !transaction.getType().equals("Z")) {

                        write(this, " ".getBytes());
                        write(this, LINE_FEED);

                        write(this, "Tip:                    ".getBytes());
                        write(this, LINE_FEED);

                        write(this, "-------------------".getBytes());
                        write(this, LINE_FEED);
                        write(this, "Total:                    ".getBytes());
                        write(this, LINE_FEED);
                        write(this, "===================".getBytes());

                        write(this, LINE_FEED);
                        write(this, LINE_FEED);
                    }
                    // End tip adjust section

                    write(this, ALIGN_LEFT);

                    // Only the last four digits are kept, after an x and, in the format below,
                    // after three dots: a 16-digit number ending 1234 prints as ...x1234, while
                    // four characters or fewer print as ...xxxx.
                    String maskedNumber = "xxxx";
                    int length = transaction.getCardNumber().length();
                    if (length > 4) {
                        maskedNumber = "x" + transaction.getCardNumber().substring(length - 4);
                    }

                    // %15s pads each label on the left to 15 characters, so the 11-character
                    // labels get four leading spaces and the colons line up.
                    write(this, String.format(
                            " %s \n%15s: %s\n%15s: ...%s\n%15s: %s\n%15s: %s\n%15s: %s\n%15s: %s",
                            "*APPROVED*",
                            "Auth Amount", amount.toCurrencyString(),
                            "Card Number", maskedNumber,
                            "Card Holder", transaction.getCardHolder(),
                            "   Exp Date", transaction.getCardExpiration(),
                            "  Auth Code", transaction.getAuthCode(),
                            "    Ref Num", transaction.getRefNum()
                    ).getBytes());

                    write(this, LINE_FEED);

                    // AVS and CVV results print only when the card flags equal 0 and the type is
                    // not a refund; null flags skip them.
                    if ("0".equals(transaction.getCardFlags())) {

                        if (!transaction.getType().equals("C") && !transaction.getType().equals("Z")) {


                            write(this, String.format("%15s: %s\n%15s: %s"
                                    , "        AVS", transaction.getAvsResultCode()
                                    , "        CVV", transaction.getCvvResult()
                            ).getBytes());

                            write(this, LINE_FEED);
                        }

                    }

                    write(this, " ".getBytes());
                    write(this, LINE_FEED);
                    boolean signCaptured = false;
                    // Boolean.parseBoolean is true only for true in any case; any other value, or
                    // null, prints the signature line with the card holder name under it.
                    signCaptured = Boolean.parseBoolean(app.getDBWrapper().getSetting("signatureCaptured"));
                    //determine if signature line is necessary
                    write(this, ALIGN_CENTER);
                    if (signCaptured) {

                        write(this, "SIGNATURE CAPTURED\n".getBytes());


                        write(this, " ".getBytes());
                        write(this, LINE_FEED);
                    } else {


                        write(this, String.format("X________________________________\n%s", transaction.getCardHolder()).getBytes());


                        write(this, " ".getBytes());
                        write(this, LINE_FEED);
                    }
                    write(this, "  I AGREE TO PAY ABOVE TOTAL AMOUNT".getBytes());
                    write(this, LINE_FEED);
                    write(this, " ACCORDING TO CARD ISSUER AGREEMENT".getBytes());
                    write(this, LINE_FEED);
                    write(this, " ".getBytes());


                } else {
                    write(ALIGN_LEFT);
                    write(String.format("Ref Num: %s" + "\n", transaction.getRefNum()).getBytes());
                    write(this, LINE_FEED);

                    write(ALIGN_CENTER);
                    if (transaction.getResponse().equals("D")) {

                        write("*** TRANSACTION DECLINED ***\n".getBytes());


                    } else if (transaction.getResponse().equals("E")) {
                        write("*** TRANSACTION ERROR ***\n".getBytes());
                        write(transaction.getErrorReason().getBytes());

                    } else {

                        write("*** TRANSACTION REPRINT ***\n".getBytes());
                    }
                }

            }
            // String.format turns a null footer into the text null instead of throwing.
            write(this, ALIGN_CENTER);
            write(this, String.format("%s", app.getDBWrapper().getSetting("footer")).getBytes());
            write(this, " ".getBytes());
            write(this, LINE_FEED);

            // The copy label is followed by four blank lines before the spool is printed.
            write(this, "** MERCHANT COPY **".getBytes());
            write(this, " ".getBytes());
            write(this, LINE_FEED);
            write(this, " ".getBytes());
            write(this, LINE_FEED);
            write(this, " ".getBytes());
            write(this, LINE_FEED);
            write(this, " ".getBytes());
            write(this, LINE_FEED);
            woosim.printSpool(true);


        } catch (Exception f) {
            f.printStackTrace();
        }
    }

    /**
     * Same layout and branching as printMerchantTransaction, except that it returns at once for a
     * null transaction and, for approved card payments, stops after the card details: no AVS or
     * CVV lines, signature line or cardholder agreement. The footer is followed by the customer
     * copy label.
     */
    public void printCustomerTransaction(Transaction transaction) {

        log("printing customer transactionnn");

        printMode = true;

        // Checked before reconnecting, so a null transaction only changes printMode.
        if (transaction == null) {
            return;
        }
        if (woosim == null) {

            disconnectWoosim();
            connectWoosim(false);
        }

        log("sending control command");

        byte[] init = {0x1b, 0x40};
        // The reset command is inside the try, so a failure there is caught and printed like any
        // other step.
        try {

            woosim.controlCommand(init, init.length);
            write(this, ALIGN_CENTER);
            if (transaction.getType().equals("C") || transaction.getType().equals("Z")) {
                write(this, "REFUND RECEIPT".getBytes());
                write(this, LINE_FEED);
            } else {
                write(this, "SALE RECEIPT".getBytes());
                write(this, LINE_FEED);
            }
            String header = app.getDBWrapper().getSetting("header");
            if (header.length() > 0) {

                write(this, header.getBytes());

            } else {

                write(this, " ".getBytes());
            }
            write(this, " ".getBytes());
            write(this, LINE_FEED);
            String companyName = app.getDBWrapper().getSetting("company");
            if (companyName.length() > 0) {
                write(this, companyName.getBytes());
            } else {
                write(this, " ".getBytes());
            }

            write(this, " ".getBytes());
            write(this, LINE_FEED);

            String addressLine = app.getDBWrapper().getSetting("address");
            if (addressLine.length() > 0) {

                write(this, addressLine.getBytes());

            } else {

                write(this, " ".getBytes());
            }
            write(this, " ".getBytes());
            write(this, LINE_FEED);

            write(this, " ".getBytes());
            write(this, LINE_FEED);

            String phoneNumber = app.getDBWrapper().getSetting("phone");
            write(this, String.format("Tel: %s", phoneNumber.length() > 0 ? phoneNumber : " ").getBytes());
            write(this, LINE_FEED);

            String date = DateFormat.format("MM/dd/yyyy", transaction.getDate()).toString();
            String time = DateFormat.format("hh:mma", transaction.getDate()).toString();

            CurrencyAmount amount = new CurrencyAmount(transaction.getAmount());
            CurrencyAmount tax = new CurrencyAmount(transaction.getTax());
            CurrencyAmount tip = new CurrencyAmount(transaction.getTip());
            CurrencyAmount sub_total = amount.subtract(tax).subtract(tip);

            write(this, String.format("Date: %s   Time: %s" + "\n" + "Invoice #: %s", date, time, transaction.getInvoice() == null ? " na " : transaction.getInvoice()).getBytes());
            write(this, LINE_FEED);
            write(this, (transaction.getDescription() == null ? " " : transaction.getDescription()).getBytes());

            write(this, " ".getBytes());
            write(this, LINE_FEED);

            String lineDetail = app.getDBWrapper().getSetting("lineDetail");

            if ((lineDetail != null ? Boolean.parseBoolean(lineDetail) : false) && !transaction.fromHistory()) {
                String data_ = "";
                for (OrderLine line : app.getDBWrapper().getOrderLines(transaction.getOrderId())) {

                    if (line.getQuantity() > 1) {
                        data_ += String.format("%1$s        \n %2$d $%3$s    $%4$s" + " \n",
                                line.getName(),
                                line.getQuantity(),
                                line.getPrice(),
                                line.getTotalAmount());
                    } else {
                        data_ += String.format("%s %10s \n", line.getName(), String.format("$%s", line.getTotalAmount()));
                    }
                }
                if (data_.length() > 0) {
                    write(this, data_.getBytes());
                    write("----------------------\n".getBytes());
                }
            }


            write(this, ALIGN_RIGHT);
            String amount_info;

            //if tip is set to automatic, no need to return the tip amount

            String order_tip_type;
            order_tip_type = app.getDBWrapper().getSetting("enableTip");

            if (order_tip_type.equals("Prompt for Tip")) {
                String transactionType = "Total";
                if (transaction.getType().equals("C") || transaction.getType().equals("Z")) {
                    transactionType = "Refund Amount";
                }
                amount_info = String.format("   Subtotal: %1$s" + "\n" + "        Tax: %2$s" + "\n" + "        Tip: %3$s" + "\n" + "======================" + "\n" + " %4$s: %5$s",
                        sub_total.toCurrencyString(), tax.toCurrencyString(), tip.toCurrencyString(), transactionType, amount.toCurrencyString());
            } else {
                String transactionType = "Total";
                if (transaction.getType().equals("C") || transaction.getType().equals("Z")) {
                    transactionType = "Refund Amount";
                }
                amount_info = String.format("   Subtotal: %s" + "\n" + "        Tax: %s" + "\n" + "======================" + "\n" + " %s: %s",
                        sub_total.toCurrencyString(), tax.toCurrencyString(), transactionType, amount.toCurrencyString());
            }
            write(this, amount_info.getBytes());
            write(this, LINE_FEED);
            write(this, " ".getBytes());
            write(this, LINE_FEED);
            //the following codes handle showing the cash tendered, change due, reference #, and error values
            if (transaction.getType().equals("CA")) {
                if (transaction.getResponse().equals("A")) {
                    write(this, ALIGN_RIGHT);
                    String status_text;
                    CurrencyAmount amount_paid = new CurrencyAmount(transaction.getAmountPaid());
                    amount_paid.setPrecision(2);
                    CurrencyAmount amount_changed = new CurrencyAmount(transaction.getAmountChange());
                    amount_paid.setPrecision(2);

                    status_text = String.format("Cash Tendered: $%s \n", amount_paid.toString());
                    if (amount_changed.getAmount() > 0) {
                        status_text = status_text+String.format("Change Due: $%s \n", amount_changed.toString());
                    }

                    write(this, status_text.getBytes());
                    write(this, ALIGN_LEFT);
                    write(this, String.format("\nRef Num: %s", transaction.getRefNum()).getBytes());
                    write(this, LINE_FEED);

                } else {
                    write(ALIGN_LEFT);
                    write(String.format("Ref Num: %s" + "\n", transaction.getRefNum()).getBytes());
                    write(this, LINE_FEED);

                    write(ALIGN_CENTER);
                    if (transaction.getResponse().equals("D")) {

                        write("*** TRANSACTION DECLINED ***\n".getBytes());


                    } else if (transaction.getResponse().equals("E")) {
                        write("*** TRANSACTION ERROR ***\n".getBytes());
                        write(transaction.getErrorReason().getBytes());

                    } else {

                        write("*** TRANSACTION REPRINT ***\n".getBytes());
                    }

                }


            } else if (transaction.getType().equals("CH")) {
                if (transaction.getResponse().equals("A")) {
                    write(this, ALIGN_RIGHT);
                    String status_txt;
                    status_txt = String.format("Check #%s: $%s \n",
                            transaction.getAuthCode(), transaction.getAmount());
                    write(this, status_txt.getBytes());
                    write(this, ALIGN_LEFT);
                    write(this, String.format("\nRef Num: %s", transaction.getRefNum()).getBytes());
                    write(this, LINE_FEED);

                } else {
                    write(ALIGN_LEFT);
                    write(String.format("Ref Num: %s" + "\n", transaction.getRefNum()).getBytes());
                    write(this, LINE_FEED);
                    write(ALIGN_CENTER);
                    if (transaction.getResponse().equals("D")) {
                        write("*** TRANSACTION DECLINED ***\n".getBytes());

                    } else if (transaction.getResponse().equals("E")) {
                        write("*** TRANSACTION ERROR ***\n".getBytes());
                        write(transaction.getErrorReason().getBytes());

                    } else {

                        write("*** TRANSACTION REPRINT ***\n".getBytes());

                    }
                }

            } else {
                // Approved card receipts end after the card details block; the merchant copy's
                // AVS, CVV, signature and agreement lines are not printed here.
                if (transaction.getResponse().equals("A")) {
                    // show tip adjust under these conditions:
                    //set to tip adjust, tip == 0, one of the approved types
                    String tip_type = "";
                    tip_type = app.getDBWrapper().getSetting("enableTip");
                    if (tip_type.equals("Tip Adjust") && tip.getAmount() == 0 && !transaction.getType().equals("C") && !transaction.getType().equals("Z")) {

                        write(this, " ".getBytes());
                        write(this, LINE_FEED);

                        write(this, "Tip:                    ".getBytes());
                        write(this, LINE_FEED);

                        write(this, "-------------------".getBytes());
                        write(this, LINE_FEED);
                        write(this, "Total:                    ".getBytes());
                        write(this, LINE_FEED);
                        write(this, "===================".getBytes());

                        write(this, LINE_FEED);
                        write(this, LINE_FEED);
                    }
                    // End tip adjust section

                    write(this, ALIGN_LEFT);

                    String maskedNumber = "xxxx";
                    //put the last 4 digits of the card number, only if the number is long enough
                    int length = transaction.getCardNumber().length();
                    if (length > 4) {
                        maskedNumber = "x" + transaction.getCardNumber().substring(length - 4);
                    }
                    write(this, String.format(" %s \n%15s: %s\n%15s: ...%s\n%15s: %s\n%15s: %s\n%15s: %s\n%15s: %s",
                            "*APPROVED*",
                            "Auth Amount", amount.toCurrencyString(),
                            "Card Number", maskedNumber,
                            "Card Holder", transaction.getCardHolder(),
                            "   Exp Date", transaction.getCardExpiration(),
                            "  Auth Code", transaction.getAuthCode(),
                            "    Ref Num", transaction.getRefNum()
                    ).getBytes());

                    write(this, LINE_FEED);
                } else {

                    write(ALIGN_LEFT);
                    write(String.format("Ref Num: %s" + "\n", transaction.getRefNum()).getBytes());
                    write(this, LINE_FEED);

                    write(ALIGN_CENTER);
                    if (transaction.getResponse().equals("D")) {

                        write("*** TRANSACTION DECLINED ***\n".getBytes());


                    } else if (transaction.getResponse().equals("E")) {
                        write("*** TRANSACTION ERROR ***\n".getBytes());
                        write(transaction.getErrorReason().getBytes());

                    } else {

                        write("*** TRANSACTION REPRINT ***\n".getBytes());
                    }

                }
            }
            write(this, ALIGN_CENTER);
            write(this, String.format("%s", app.getDBWrapper().getSetting("footer")).getBytes());
            write(this, " ".getBytes());
            write(this, LINE_FEED);

            write(this, "** CUSTOMER COPY **".getBytes());
            write(this, " ".getBytes());
            write(this, LINE_FEED);
            write(this, " ".getBytes());
            write(this, LINE_FEED);
            write(this, " ".getBytes());
            write(this, LINE_FEED);
            write(this, " ".getBytes());
            write(this, LINE_FEED);
            log("printing spool");

            woosim.printSpool(true);



        } catch (Exception f) {
            f.printStackTrace();
        }
    }

    /**
     * Merchant receipt for an order payment. It follows printMerchantTransaction, but item lines
     * come from the given order id, the number is labelled Order #, tip options come from
     * enableOrderTip, and the payment section is chosen from crtOrderPayment's type. The
     * expiration always prints as XX/XX. On any exception the spool is cleared, so a partly built
     * receipt is not printed by a later printSpool.
     */
    public void printMerchantOrder(Transaction transaction, OrderPayment crtOrderPayment, String id) {
        printMode = true;
        if (woosim == null) {
            disconnectWoosim();
            connectWoosim(false);
        }

        try {


            byte[] init = {0x1b, 0x40};

            woosim.controlCommand(init, init.length);

            write(ALIGN_CENTER);
            if (transaction.getType().equals("C") || transaction.getType().equals("Z")) {
                write("REFUND RECEIPT".getBytes());
                write(LINE_FEED);
            } else {
                write("SALE RECEIPT".getBytes());
                write(LINE_FEED);
            }
            String header = app.getDBWrapper().getSetting("header");
            if (header.length() > 0) {

                write(header.getBytes());

            } else {

                write(" ".getBytes());
            }
            write(" ".getBytes());
            write(LINE_FEED);
            String companyName = app.getDBWrapper().getSetting("company");
            if (companyName.length() > 0) {
                write(companyName.getBytes());
            } else {
                write(" ".getBytes());
            }

            write(LINE_FEED);

            String addressLine = app.getDBWrapper().getSetting("address");
            if (addressLine.length() > 0) {

                write(addressLine.getBytes());

            } else {

                write(" ".getBytes());
            }
            write(LINE_FEED);

            write(" ".getBytes());
            write(LINE_FEED);

            String phoneNumber = app.getDBWrapper().getSetting("phone");
            write(String.format("Tel: %s", phoneNumber.length() > 0 ? phoneNumber : " ").getBytes());
            write(LINE_FEED);

            String date = DateFormat.format("MM/dd/yyyy", transaction.getDate()).toString();
            String time = DateFormat.format("hh:mma", transaction.getDate()).toString();

            CurrencyAmount amount = new CurrencyAmount(transaction.getAmount());
            CurrencyAmount tax = new CurrencyAmount(transaction.getTax());
            CurrencyAmount tip = new CurrencyAmount(transaction.getTip());
            CurrencyAmount sub_total = amount.subtract(tax).subtract(tip);

            write(String.format("Date: %s   Time: %s" + "\n" + "Order #: %s", date, time, transaction.getInvoice() == null ? " na " : transaction.getInvoice()).getBytes());
            write(LINE_FEED);
            write(" ".getBytes());
            write(LINE_FEED);
            write(ALIGN_RIGHT);
            String lineDetail = app.getDBWrapper().getSetting("lineDetail");
            if ((lineDetail != null ? Boolean.parseBoolean(lineDetail) : false) && !transaction.fromHistory()) {
                String data_orders = "";

                // Each item is spooled as soon as it is formatted and followed by its own
                // separator line, since data_orders is replaced on every pass rather than
                // accumulated.
                for (OrderLine line : app.getDBWrapper().getOrderLines(id)) {

                    if (line.getQuantity() > 1) {
                        data_orders = String.format("%1$s        \n %2$d $%3$s    $%4$s" + "\n",
                                line.getName(),
                                line.getQuantity(),
                                line.getPrice(),
                                line.getTotalAmount());
                    } else {
                        data_orders = String.format("%s %10s\n", line.getName(), String.format("$%s", line.getTotalAmount()));
                    }
                    if (data_orders.length() > 0) {
                        write(this, data_orders.getBytes());
                        write("----------------------\n".getBytes());
                    }
                }
            }


            String amount_info;

            //if tip is set to automatic, no need to return the tip amount


            String order_tip_type;
            // Order receipts read enableOrderTip, which must not be null.
            order_tip_type = app.getDBWrapper().getSetting("enableOrderTip");

            if (order_tip_type.equals("Prompt for Tip")) {
                String transactionType = "Total";
                if (transaction.getType().equals("C") || transaction.getType().equals("Z")) {
                    transactionType = "Refund Amount";
                }
                amount_info = String.format("   Subtotal: %1$s" + "\n" + "        Tax: %2$s" + "\n" + "        Tip: %3$s" + "\n" + "======================" + "\n" + " %4$s: %5$s",
                        sub_total.toCurrencyString(), tax.toCurrencyString(), tip.toCurrencyString(), transactionType, amount.toCurrencyString());
            } else {
                String transactionType = "Total";
                if (transaction.getType().equals("C") || transaction.getType().equals("Z")) {
                    transactionType = "Refund Amount";
                }
                amount_info = String.format("   Subtotal: %s" + "\n" + "        Tax: %s" + "\n" + "======================" + "\n" + " %s: %s",
                        sub_total.toCurrencyString(), tax.toCurrencyString(), transactionType, amount.toCurrencyString());
            }

            write(amount_info.getBytes());
            write(LINE_FEED);
            write(" ".getBytes());
            write(LINE_FEED);
            //the following codes handle showing the cash tendered, change due, reference #, and error values
            if (crtOrderPayment != null) {
                // Payment types: cash, external:check:sale, and any other value, which is treated
                // as a card payment.
                if (crtOrderPayment.getPaymentType().equals("cash")) {
                    if (transaction.getResponse().equals("A")) {
                        write(ALIGN_RIGHT);
                        String status_text;
                        CurrencyAmount amount_paid = new CurrencyAmount(crtOrderPayment.getPaidAmount());
                        amount_paid.setPrecision(2);
                        CurrencyAmount amount_changed = new CurrencyAmount(crtOrderPayment.getChangeAmount());
                        amount_paid.setPrecision(2);

                        status_text = String.format("Cash Tendered: $%s\n", amount_paid.toString());
                        if (amount_changed.getAmount() > 0) {
                            status_text = status_text+String.format("Change Due: $%s\n",
                                    amount_changed.toString()
                            );
                        }

                        write(status_text.getBytes());
                        write(LINE_FEED);
                        write(ALIGN_LEFT);
                        write(String.format("Ref Num: %s" + "\n", transaction.getRefNum()).getBytes());
                        write(LINE_FEED);

                    } else {
                        write(ALIGN_LEFT);
                        write(String.format("Ref Num: %s" + "\n", transaction.getRefNum()).getBytes());
                        write(LINE_FEED);
                        write(ALIGN_CENTER);
                        if (transaction.getResponse().equals("D")) {

                            write("*** TRANSACTION DECLINED ***\n".getBytes());


                        } else if (transaction.getResponse().equals("E")) {
                            write("*** TRANSACTION ERROR ***\n".getBytes());
                            write(transaction.getErrorReason().getBytes());

                        } else {

                            write("*** TRANSACTION REPRINT ***\n".getBytes());
                        }

                    }
                } else if (crtOrderPayment.getPaymentType().equals("external:check:sale")) {
                    if (transaction.getResponse().equals("A")) {
                        write(ALIGN_RIGHT);
                        String status_text;
                        // The check number and amount come from the order payment here, not from
                        // the transaction.
                        status_text = String.format("Check #%s: $%s\n",
                                crtOrderPayment.getAuthCode(), crtOrderPayment.getCostAmount());
                        write(status_text.getBytes());
                        write(LINE_FEED);
                        write(ALIGN_LEFT);
                        write(String.format("Ref Num: %s" + "\n", transaction.getRefNum()).getBytes());
                        write(LINE_FEED);

                    } else {
                        write(ALIGN_LEFT);
                        write(String.format("Ref Num: %s" + "\n", transaction.getRefNum()).getBytes());
                        write(LINE_FEED);
                        write(ALIGN_CENTER);
                        if (transaction.getResponse().equals("D")) {
                            write("*** TRANSACTION DECLINED ***\n".getBytes());

                        } else if (transaction.getResponse().equals("E")) {
                            write("*** TRANSACTION ERROR ***\n".getBytes());
                            write(transaction.getErrorReason().getBytes());

                        } else {

                            write("*** TRANSACTION REPRINT ***\n".getBytes());

                        }
                    }

                } else {
                    if (transaction.getResponse().equals("A")) {

                        // show tip adjust under these conditions:
                        //set to tip adjust, tip == 0, one of the approved types
                        String tip_type = "";
                        tip_type = app.getDBWrapper().getSetting("enableOrderTip");

                        if (tip_type.equals("Tip Adjust") && tip.getAmount() == 0 && !transaction.getType().equals("C") && !transaction.getType().equals("Z")) {

                            write(this, " ".getBytes());
                            write(this, LINE_FEED);

                            write(this, "Tip:                    ".getBytes());
                            write(this, LINE_FEED);

                            write(this, "-------------------".getBytes());
                            write(this, LINE_FEED);
                            write(this, "Total:                    ".getBytes());
                            write(this, LINE_FEED);
                            write(this, "===================".getBytes());

                            write(this, LINE_FEED);
                            write(this, LINE_FEED);
                        }
                        // End tip adjust section
                        write(ALIGN_LEFT);
                        String maskedNumber = "xxxx";
                        //put the last 4 digits of the card number, only if the number is long enough
                        int length = transaction.getCardNumber().length();
                        if (length > 4) {
                            maskedNumber = "x" + transaction.getCardNumber().substring(length - 4);
                        }
                        // The expiration field is fixed text on order receipts, whatever the
                        // transaction holds.
                        write(String.format(" %s" + "\n"
                                        + "%15s: %s" + "\n"
                                        + "%15s: ...%s" + "\n"
                                        + "%15s: %s\n"
                                        + "%15s: %s\n"
                                        + "%15s: %s\n"
                                        + "%15s: %s",

                                "*APPROVED*",
                                "Auth Amount", amount.toCurrencyString(),
                                "Card Number", maskedNumber,
                                "Card Holder", transaction.getCardHolder(),
                                "   Exp Date", "XX/XX",
                                "  Auth Code", transaction.getAuthCode(),
                                "    Ref Num", transaction.getRefNum()
                        ).getBytes());
                        write(LINE_FEED);
                        if ("0".equals(transaction.getCardFlags())) {

                            if (!transaction.getType().equals("C") && !transaction.getType().equals("Z")) {

                                write(String.format(
                                        "%15s: %s"
                                                + "\n"
                                                + "%15s: %s",

                                        "        AVS", transaction.getAvsResultCode(),
                                        "        CVV", transaction.getCvvResult()
                                ).getBytes());

                                write(LINE_FEED);
                            }

                        }

                        write(" ".getBytes());
                        write(LINE_FEED);
                        boolean signCaptured = Boolean.parseBoolean(app.getDBWrapper().getSetting("signatureCaptured"));

                        write(ALIGN_CENTER);
                        if (signCaptured) {

                            write("SIGNATURE CAPTURED\n".getBytes());

                            write(" ".getBytes());
                            write(LINE_FEED);
                        } else {

                            write(String.format("X________________________________\n%s", transaction.getCardHolder()).getBytes());

                            write(" ".getBytes());
                            write(LINE_FEED);
                        }
                        // The agreement text carries its own newlines, so it spans four printed
                        // lines with the feeds between.
                        write("  I AGREE TO PAY ABOVE\n TOTAL AMOUNT".getBytes());

                        write(LINE_FEED);
                        write(" ACCORDING TO CARD \nISSUER AGREEMENT".getBytes());
                        write(LINE_FEED);
                        write(" ".getBytes());


                    } else {
                        write(ALIGN_LEFT);
                        write(String.format("Ref Num: %s" + "\n", transaction.getRefNum()).getBytes());
                        write(LINE_FEED);

                        write(ALIGN_CENTER);
                        if (transaction.getResponse().equals("D")) {

                            write("*** TRANSACTION DECLINED ***\n".getBytes());


                        } else if (transaction.getResponse().equals("E")) {
                            write("*** TRANSACTION ERROR ***\n".getBytes());
                            write(transaction.getErrorReason().getBytes());

                        } else {

                            write("*** TRANSACTION REPRINT ***\n".getBytes());
                        }
                    }
                }
            } else {
                write(ALIGN_LEFT);
                write(String.format("Ref Num: %s" + "\n", transaction.getRefNum()).getBytes());
                write(LINE_FEED);

                write(ALIGN_CENTER);
                if (transaction.getResponse().equals("D")) {

                    write("*** TRANSACTION DECLINED ***\n".getBytes());


                } else if (transaction.getResponse().equals("E")) {
                    write("*** TRANSACTION ERROR ***\n".getBytes());
                    write(transaction.getErrorReason().getBytes());

                } else {

                    write("*** TRANSACTION REPRINT ***\n".getBytes());
                }

            }

            write(ALIGN_CENTER);
            write(String.format("%s", app.getDBWrapper().getSetting("footer")).getBytes());
            write(" ".getBytes());
            write(LINE_FEED);


            write("** MERCHANT COPY **".getBytes());
            write(" ".getBytes());
            write(LINE_FEED);
            write(" ".getBytes());
            write(LINE_FEED);
            write(" ".getBytes());
            write(LINE_FEED);
            write(" ".getBytes());
            write(LINE_FEED);
            woosim.printSpool(true);



        } catch (Exception f) {
            f.printStackTrace();
            // Empties the spool so the partial receipt is discarded.
            woosim.clearSpool();
        }


    }

    /**
     * Prints a 1-bit bitmap given as the complete file bytes. It checks the size field against
     * length, reads width and height from the header, copies pixel rows top-down with padding bits
     * cleared, and sends them with controlCommand in blocks of at most 255 rows. It returns 1
     * after sending or -9 on a size mismatch, and bytes must hold at least 62 plus row bytes times
     * height.
     */
    public int printBitmap(byte[] bytes, int length) {
        byte[] BITMAP = {0x1b, 0x4c};
        int reVal = 0;
        woosim.controlCommand(BITMAP, BITMAP.length);
        int width, height;
        int offset = 18;
        int number;
        // header values are little-endian: the size at offset 2, the width at 18 and the height at 22
        number = (bytes[5]) < 0 ? (bytes[5] + 256) : (bytes[5]);
        // Each byte is made unsigned by adding 256 to negatives and placed by shifting; with bytes
        // 2 to 5 holding 0x36, 0x10, 0, 0 the result is 16 * 256 + 54 = 4150. width holds this
        // size field until it is reassigned below.
        width = number << 24;
        number = (bytes[4]) < 0 ? (bytes[4] + 256) : (bytes[4]);
        width |= number << 16;
        number = (bytes[3]) < 0 ? (bytes[3] + 256) : (bytes[3]);
        width |= number << 8;
        number = (bytes[2]) < 0 ? (bytes[2] + 256) : (bytes[2]);
        width |= number;

        // A mismatch returns -9 after only the bitmap command above has been sent.
        if (width != length) {
            reVal = -9;
            return reVal;
        }

        number = (bytes[offset + 3]) < 0 ? (bytes[offset + 3] + 256) : (bytes[offset + 3]);
        width = number << 24;
        number = (bytes[offset + 2]) < 0 ? (bytes[offset + 2] + 256) : (bytes[offset + 2]);
        width |= number << 16;
        number = (bytes[offset + 1]) < 0 ? (bytes[offset + 1] + 256) : (bytes[offset + 1]);
        width |= number << 8;
        number = (bytes[offset]) < 0 ? (bytes[offset] + 256) : (bytes[offset]);
        width |= number;

        offset = 22;
        number = (bytes[offset + 3]) < 0 ? (bytes[offset + 3] + 256) : (bytes[offset + 3]);
        height = number << 24;
        number = (bytes[offset + 2]) < 0 ? (bytes[offset + 2] + 256) : (bytes[offset + 2]);
        height |= number << 16;
        number = (bytes[offset + 1]) < 0 ? (bytes[offset + 1] + 256) : (bytes[offset + 1]);
        height |= number << 8;
        number = (bytes[offset]) < 0 ? (bytes[offset] + 256) : (bytes[offset]);
        height |= number;

        // rows are padded to a multiple of 32 bits
        int dataWidth = width / 32;
        // Row bytes round the width up to whole 32-bit words: width 100 gives 3 words plus 1 for
        // the remaining 4 bits, so 4 words or 16 bytes, and lenBitmap is then 16 * height.
        if ((width % 32) != 0)
            dataWidth += 1;

        dataWidth *= 4;
        int reverse = 0;
        int lenBitmap = (dataWidth * height);
        byte[] imageTmp = new byte[lenBitmap];
        woosim.zeroBytes(imageTmp, lenBitmap);
        byte[] imageOrg = new byte[lenBitmap];
        woosim.zeroBytes(imageOrg, lenBitmap);

        byte[] tmp = new byte[3];

        int index = 0, rIndex = 0;
        int biColor = 0;
        int paddingWidth;
        // tmp starts zeroed, so the all-0xFF test can only pass on the last pass, once bytes 58 to
        // 60 are all copied.
        for (int j = 0; j < 3; j++) {
            tmp[j] = bytes[58 + j];
            if (tmp[0] == (byte) 0xFF
                    && tmp[1] == (byte) 0xFF
                    && tmp[2] == (byte) 0xFF)
                reverse = 1;
        }
        int image_data = 0;

        // pixel data starts at offset 62, inverted when bytes 58-60 are all 0xFF
        for (int k = 0; k < lenBitmap; k++) {
            image_data = bytes[k + 62];
            if (reverse != 0) {
                image_data = image_data ^ 255;
            }
            imageOrg[k] = (byte) image_data;
        }

        // rows are stored bottom-up, copy them top-down
        if (width % 32 == 0) {
            index = 0;
            for (int k = 0; k < height; k++) {
                for (int l = 0; l < dataWidth; l++) {
                    // Destination row k takes source row height - 1 - k: with 16-byte rows and
                    // height 3, row 0 copies from offset 32, row 1 from 16 and row 2 from 0.
                    rIndex = lenBitmap - (k + 1) * dataWidth + l;

                    imageTmp[index] = imageOrg[rIndex];
                    index++;
                }
            }
        } else {
            int startpoint;
            index = 0;
            for (int k = 0; k < height; k++) {
                for (int l = 0; l < dataWidth; l++) {
                    rIndex = lenBitmap - (k + 1) * dataWidth + l;

                    // Bytes before width / 8 copy whole, the byte at width / 8 keeps only its top
                    // width % 8 bits, and later bytes become zero. For width 100, bytes 0 to 11
                    // copy, byte 12 is masked with 0xFF shifted left by 4 so its top 4 bits stay,
                    // and bytes 13 to 15 are zero.
                    startpoint = width / 8;
                    if (l < startpoint) {
                        imageTmp[index] = imageOrg[rIndex];
                        index++;
                    } else if (l == startpoint) {
                        paddingWidth = width % 8;
                        biColor = 0xFF;
                        biColor <<= (8 - paddingWidth);
                        image_data = imageOrg[rIndex];
                        imageTmp[index] = (byte) (image_data & biColor);
                        index++;
                    } else {
                        imageTmp[index] = (byte) imageOrg[rIndex];
                        // Shifting a byte left by 8 and storing it back into a byte leaves 0.
                        imageTmp[index] <<= 8;
                        index++;
                    }
                }
            }
        }


        byte[] CMD = {0x1b, 0x57, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x64, (byte) 0x03, (byte) 0xff};
        byte[] CMD2;
        byte[] DRAWTMP;
        byte[] FORM_FEED = {0x1b, 0x0c};
        byte[] CMD_CANCEL = {0x18};

        // nLength255 is the byte count of a 255-row block; nLineLength, the row width in bytes,
        // goes into each draw command as a single byte.
        int nLength255 = dataWidth * 255;
        int nLineLength = dataWidth;

        int loop = height / 255;
        int valuePacket = 0;

        // Images up to 255 rows go out as one command pair followed by the whole image.
        if (height < 256) {
            CMD = new byte[]{0x1b, 0x57, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                    (byte) 0x00, (byte) 0x64, (byte) 0x03, (byte) height};
            woosim.controlCommand(CMD, CMD.length);
            CMD = new byte[]{0x1b, 0x58, 0x34, (byte) nLineLength, (byte) height};
            woosim.controlCommand(CMD, CMD.length);
            woosim.controlCommand(imageTmp, imageTmp.length);
            reVal = 1;
        } else {
            // Taller images go out as loop full blocks of 255 rows and then the remainder: height
            // 600 gives two blocks covering 510 rows and a final 90 rows.
            valuePacket = height / 255;

            CMD[0] = 0x1b;
            CMD[1] = 0x57;
            CMD[2] = (byte) 0x00;
            CMD[3] = (byte) 0x00;
            CMD[4] = (byte) 0x00;
            CMD[5] = (byte) 0x00;
            CMD[6] = (byte) 0x64;
            CMD[7] = (byte) 0x03;
            CMD[8] = (byte) 0xff;
            woosim.controlCommand(CMD, CMD.length);

            // send the image in blocks of 255 lines
            for (int i = 0; i < loop; i++) {
                // Each block is preceded by CMD_CANCEL and followed by FORM_FEED.
                woosim.controlCommand(CMD_CANCEL, CMD_CANCEL.length);
                CMD2 = new byte[nLength255];
                System.arraycopy(imageTmp, nLength255 * i, CMD2, 0,
                        nLength255);
                CMD = new byte[]{0x1b, 0x58, 0x34, (byte) nLineLength, (byte) 0xff};
                woosim.controlCommand(CMD, CMD.length);
                woosim.controlCommand(CMD2, CMD2.length);
                woosim.controlCommand(FORM_FEED, FORM_FEED.length);
            }

            // cancel image processing
            woosim.controlCommand(CMD_CANCEL, CMD_CANCEL.length);

            // Draw the remaining lines
            CMD = new byte[9];
            CMD[0] = 0x1b;
            CMD[1] = 0x57;
            CMD[2] = (byte) 0x00;
            CMD[3] = (byte) 0x00;
            CMD[4] = (byte) 0x00;
            CMD[5] = (byte) 0x00;
            CMD[6] = (byte) 0x64;
            CMD[7] = (byte) 0x03;
            // The remaining row count is always below 255 and fits one byte; for an exact multiple
            // such as 510 it is 0 and DRAWTMP is empty.
            CMD[8] = (byte) (height - (valuePacket * 255));

            woosim.controlCommand(CMD, CMD.length);

            // CMD[8] is read from the old array before CMD is reassigned, so the remaining row
            // count carries into the new command.
            CMD = new byte[]{0x1b, 0x58, 0x34, (byte) nLineLength, CMD[8]};
            woosim.controlCommand(CMD, CMD.length);

            DRAWTMP = new byte[(height - valuePacket * 255) * dataWidth];
            System.arraycopy(imageTmp, nLength255 * loop, DRAWTMP, 0,
                    DRAWTMP.length);
            woosim.controlCommand(DRAWTMP, DRAWTMP.length);

            reVal = 1;
        }


        return reVal;
    }

    /**
     * Customer receipt for an order payment, built like printMerchantOrder with these differences:
     * the title is always SALE RECEIPT and the last totals line always Total, refund or not; the
     * card tip-adjust block depends only on the setting and a zero tip and prints for any
     * response; approved cards show details and AVS or CVV but no signature or agreement; and the
     * spool is not cleared on error.
     */
    public void printCustomerOrder(Transaction transaction, OrderPayment crtOrderPayment, String s) {
        printMode = true;
        if (woosim == null) {
            disconnectWoosim();
            connectWoosim(false);
        }
        try {
            byte[] init = {0x1b, 0x40};
            woosim.controlCommand(init, init.length);

            write(this, ALIGN_CENTER);
            write(this, "SALE RECEIPT".getBytes());
            write(this, LINE_FEED);
            String header = app.getDBWrapper().getSetting("header");
            if (header.length() > 0) {

                write(this, header.getBytes());

            } else {

                write(this, " ".getBytes());
            }
            write(this, LINE_FEED);
            String companyName = app.getDBWrapper().getSetting("company");
            if (companyName.length() > 0) {
                write(this, companyName.getBytes());
            } else {
                write(this, " ".getBytes());
            }

            write(this, LINE_FEED);

            String addressLine = app.getDBWrapper().getSetting("address");
            if (addressLine.length() > 0) {

                write(this, addressLine.getBytes());

            } else {

                write(this, " ".getBytes());
            }
            write(this, LINE_FEED);

            write(this, " ".getBytes());
            write(this, LINE_FEED);

            String phoneNumber = app.getDBWrapper().getSetting("phone");
            write(this, String.format("Tel: %s", phoneNumber.length() > 0 ? phoneNumber : " ").getBytes());
            write(this, LINE_FEED);

            String date = DateFormat.format("MM/dd/yyyy", transaction.getDate()).toString();
            String time = DateFormat.format("hh:mma", transaction.getDate()).toString();

            CurrencyAmount amount = new CurrencyAmount(transaction.getAmount());
            CurrencyAmount tax = new CurrencyAmount(transaction.getTax());
            CurrencyAmount tip = new CurrencyAmount(transaction.getTip());
            CurrencyAmount sub_total = amount.subtract(tax).subtract(tip);

            write(this, String.format("Date: %s   Time: %s" + "\n" + "Order #: %s", date, time, transaction.getInvoice() == null ? " na " : transaction.getInvoice()).getBytes());
            write(this, LINE_FEED);
            write(this, " ".getBytes());
            write(this, LINE_FEED);
            write(this, ALIGN_RIGHT);
            String lineDetail = app.getDBWrapper().getSetting("lineDetail");
            if ((lineDetail != null ? Boolean.parseBoolean(lineDetail) : false) && !transaction.fromHistory()) {
                String data_orders = "";

                // As in printMerchantOrder, each item is spooled with its own separator line as
                // soon as it is formatted.
                for (OrderLine line : app.getDBWrapper().getOrderLines(s)) {

                    if (line.getQuantity() > 1) {
                        data_orders = String.format("%1$s        \n %2$d $%3$s    $%4$s" + "\n",
                                line.getName(),
                                line.getQuantity(),
                                line.getPrice(),
                                line.getTotalAmount());
                    } else {
                        data_orders = String.format("%s %10s\n", line.getName(), String.format("$%s", line.getTotalAmount()));
                    }
                    if (data_orders.length() > 0) {
                        write(this, data_orders.getBytes());
                        write("----------------------\n".getBytes());
                    }
                }
            }

            String amount_info;

            //if tip is set to automatic, no need to return the tip amount


            String order_tip_type;
            order_tip_type = app.getDBWrapper().getSetting("enableOrderTip");

            if (order_tip_type.equals("Prompt for Tip")) {
                amount_info = String.format("   Subtotal: %1s" + "\n" + "        Tax: %2s" + "\n" + "        Tip: %3s" + "\n" + "======================" + "\n" + " Total: %4s",
                        sub_total.toCurrencyString(), tax.toCurrencyString(), tip.toCurrencyString(), amount.toCurrencyString());
            } else {
                amount_info = String.format("   Subtotal: %s" + "\n" + "        Tax: %s" + "\n" + "======================" + "\n" + " Total: %s",
                        sub_total.toCurrencyString(), tax.toCurrencyString(), amount.toCurrencyString());
            }

            write(this, amount_info.getBytes());
            write(this, LINE_FEED);
            write(this, " ".getBytes());
            write(this, LINE_FEED);
            //the following codes handle showing the cash tendered, change due, reference #, and error values
            if (crtOrderPayment != null) {
                // The cash and check sections match printMerchantOrder.
                if (crtOrderPayment.getPaymentType().equals("cash")) {
                    if (transaction.getResponse().equals("A")) {
                        write(ALIGN_RIGHT);
                        String status_text;
                        CurrencyAmount amount_paid = new CurrencyAmount(crtOrderPayment.getPaidAmount());
                        amount_paid.setPrecision(2);
                        CurrencyAmount amount_changed = new CurrencyAmount(crtOrderPayment.getChangeAmount());
                        amount_paid.setPrecision(2);

                        status_text = String.format("Cash Tendered: $%s\n", amount_paid.toString());
                        if (amount_changed.getAmount() > 0) {
                            status_text = status_text+String.format("Change Due: $%s\n",
                                    amount_changed.toString()
                            );
                        }

                        write(status_text.getBytes());
                        write(LINE_FEED);
                        write(ALIGN_LEFT);
                        write(String.format("Ref Num: %s" + "\n", transaction.getRefNum()).getBytes());
                        write(LINE_FEED);

                    } else {
                        write(ALIGN_LEFT);
                        write(String.format("Ref Num: %s" + "\n", transaction.getRefNum()).getBytes());
                        write(LINE_FEED);
                        write(ALIGN_CENTER);
                        if (transaction.getResponse().equals("D")) {

                            write("*** TRANSACTION DECLINED ***\n".getBytes());


                        } else if (transaction.getResponse().equals("E")) {
                            write("*** TRANSACTION ERROR ***\n".getBytes());
                            write(transaction.getErrorReason().getBytes());

                        } else {

                            write("*** TRANSACTION REPRINT ***\n".getBytes());
                        }

                    }
                } else if (crtOrderPayment.getPaymentType().equals("external:check:sale")) {
                    if (transaction.getResponse().equals("A")) {
                        write(ALIGN_RIGHT);
                        String status_text;
                        status_text = String.format("Check #%s: $%s\n",
                                crtOrderPayment.getAuthCode(), crtOrderPayment.getCostAmount());
                        write(status_text.getBytes());
                        write(LINE_FEED);
                        write(ALIGN_LEFT);
                        write(String.format("Ref Num: %s" + "\n", transaction.getRefNum()).getBytes());
                        write(LINE_FEED);

                    } else {
                        write(ALIGN_LEFT);
                        write(String.format("Ref Num: %s" + "\n", transaction.getRefNum()).getBytes());
                        write(LINE_FEED);
                        write(ALIGN_CENTER);
                        if (transaction.getResponse().equals("D")) {
                            write("*** TRANSACTION DECLINED ***\n".getBytes());

                        } else if (transaction.getResponse().equals("E")) {
                            write("*** TRANSACTION ERROR ***\n".getBytes());
                            write(transaction.getErrorReason().getBytes());

                        } else {

                            write("*** TRANSACTION REPRINT ***\n".getBytes());

                        }
                    }

                } else {
                    // show tip adjust when set to tip adjust and tip == 0
                    String tip_type = "";
                    tip_type = app.getDBWrapper().getSetting("enableOrderTip");

                    // Unlike the other receipts, refund types do not suppress the blank tip lines
                    // here.
                    if (tip_type.equals("Tip Adjust") && tip.getAmount() == 0) {

                        write(" ".getBytes());
                        write(this, LINE_FEED);

                        write("Tip:                    ".getBytes());
                        write(this, LINE_FEED);

                        write("-------------------".getBytes());
                        write(this, LINE_FEED);
                        write("Total:                    ".getBytes());
                        write(this, LINE_FEED);
                        write("===================".getBytes());

                        write(this, LINE_FEED);
                        write(this, LINE_FEED);
                    }
                    // End tip adjust section

                    write(this, ALIGN_LEFT);
                    // Approval is checked after the tip block, so a declined card payment still
                    // shows blank Tip and Total lines when tip adjust applies.
                    if (transaction.getResponse().equals("A")) {
                        write(this, ALIGN_LEFT);
                        String maskedNumber = "xxxx";
                        //put the last 4 digits of the card number, only if the number is long enough
                        int length = transaction.getCardNumber().length();
                        if (length > 4) {
                            maskedNumber = "x" + transaction.getCardNumber().substring(length - 4);
                        }
                        write(String.format(" %s\n%15s: %s\n%15s: ...%s\n%15s: %s\n%15s: %s\n%15s: %s\n%15s: %s",
                                "*APPROVED*",
                                "Auth Amount", amount.toCurrencyString(),
                                "Card Number", maskedNumber,
                                "Card Holder", transaction.getCardHolder(),
                                "   Exp Date", "XX/XX",
                                "  Auth Code", transaction.getAuthCode(),
                                "    Ref Num", transaction.getRefNum()
                        ).getBytes());

                        if ("0".equals(transaction.getCardFlags())) {

                            if (!transaction.getType().equals("C") && !transaction.getType().equals("Z")) {


                                write(String.format("%15s: %s" + "\n" +
                                                "%15s: %s",
                                        "        AVS", transaction.getAvsResultCode(),
                                        "        CVV", transaction.getCvvResult()
                                ).getBytes());


                            }

                        }

                        // One line feed follows the details whether or not AVS and CVV printed.
                        write(LINE_FEED);
                    } else {
                        write(this, ALIGN_LEFT);
                        write(String.format("Ref Num: %s" + "\n", transaction.getRefNum()).getBytes());
                        write(this, LINE_FEED);

                        write(ALIGN_CENTER);
                        if (transaction.getResponse().equals("D")) {

                            write("*** TRANSACTION DECLINED ***\n".getBytes());


                        } else if (transaction.getResponse().equals("E")) {
                            write("*** TRANSACTION ERROR ***\n".getBytes());
                            write(transaction.getErrorReason().getBytes());

                        } else {

                            write("*** TRANSACTION REPRINT ***\n".getBytes());
                        }
                    }
                }
            } else {
                write(ALIGN_LEFT);
                write(this, ALIGN_LEFT);
                write(String.format("Ref Num: %s" + "\n", transaction.getRefNum()).getBytes());
                write(this, LINE_FEED);

                write(ALIGN_CENTER);
                if (transaction.getResponse().equals("D")) {

                    write("*** TRANSACTION DECLINED ***\n".getBytes());


                } else if (transaction.getResponse().equals("E")) {
                    write("*** TRANSACTION ERROR ***\n".getBytes());
                    write(transaction.getErrorReason().getBytes());

                } else {

                    write("*** TRANSACTION REPRINT ***\n".getBytes());
                }

            }

            write(this, ALIGN_CENTER);
            write(this, String.format("%s", app.getDBWrapper().getSetting("footer")).getBytes());
            write(this, " ".getBytes());
            write(this, LINE_FEED);

            write(this, "** CUSTOMER COPY **".getBytes());
            write(this, " ".getBytes());
            write(this, LINE_FEED);
            write(this, " ".getBytes());
            write(this, LINE_FEED);
            write(this, " ".getBytes());
            write(this, LINE_FEED);
            write(this, " ".getBytes());
            write(this, LINE_FEED);

            woosim.printSpool(true);
        } catch (Exception f) {
            f.printStackTrace();
        }

    }

    /**
     * Spools a signature slip and prints it: date bytes, hours bytes, a signature line with the
     * card holder name, the agreement text and the footer. date and hours pass through write
     * unchanged, with LINE_SPACING_0 set before them and MODE_STANDARD after each. Unlike the
     * receipt methods it does not set printMode and has no try/catch, so exceptions reach the
     * caller, and the card holder and footer must not be null.
     */
    public void printSignature(Transaction transaction, byte[] date, byte[] hours) {
        if (woosim == null) {
            disconnectWoosim();
            connectWoosim(false);
        }

        byte[] init = {0x1b, 0x40};
        woosim.controlCommand(init, init.length);
        write(LINE_SPACING_0);
        write(date);
        write(MODE_STANDARD);
        write(LINE_FEED);
        write(hours);
        write(FEED);
        write(MODE_STANDARD);
        write(LINE_FEED);
        write(" ".getBytes());
        write(LINE_FEED);
        write(" ".getBytes());
        write(LINE_FEED);
        write(" ".getBytes());
        write(LINE_FEED);
        write(" ".getBytes());
        write("X________________________________".getBytes());
        write(LINE_FEED);
        write(transaction.getCardHolder().getBytes());
        write(LINE_FEED);
        write(" ".getBytes());
        write(LINE_FEED);
        write("  I AGREE TO PAY ABOVE \nTOTAL AMOUNT ACCORDING \nTO CARD ISSUER AGREEMENT".getBytes());
        write(LINE_FEED);
        write(ALIGN_CENTER);
        write(app.getDBWrapper().getSetting("footer").getBytes());
        write(LINE_FEED);
        write(" ".getBytes());
        write(LINE_FEED);
        write("** MERCHANT COPY **".getBytes());
        write(" ".getBytes());
        write(LINE_FEED);
        write(" ".getBytes());
        write(LINE_FEED);
        write(" ".getBytes());
        write(LINE_FEED);
        write(" ".getBytes());
        write(LINE_FEED);

        woosim.printSpool(true);
    }

    /**
     * Returns the current printer object, which is null before any connect path has created one.
     */
    public WoosimPrinter getWoosim() {
        return woosim;
    }

    /**
     * Replaces the printer object without connecting it or changing isConnected; the print methods
     * then use whatever is set here.
     */
    public void setWoosim(WoosimPrinter woosim) {
        this.woosim = woosim;
    }
}
