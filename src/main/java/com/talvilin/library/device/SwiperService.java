/*
 * Runs a card reader behind a bound service: clients send request codes through a Messenger, and
 * reader events come back as status and swipe messages posted to one static UI Handler. Choosing a
 * device first tears down any open reader. Then, in PAYSABER mode with the audio jack plugged, a
 * worker thread tries the AudioReader path (model INFINITE) and falls back to starting a uniMag
 * reader on an AsyncTask. The headset-plug receiver connects and disconnects as the jack changes,
 * and mDeviceStatus keeps the last reported state so newly registered clients can be told it.
 * Swipes from either reader become a CardSwipe sent with MSG_SWIPE_SUCCESS, or MSG_SWIPE_FAIL when
 * they cannot be parsed.
 */
package com.talvilin.library.device;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.uniMagReader;
import IDTech.MSR.uniMag.uniMagReaderMsg;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.mirivo.audioreader.AudioReader;
import com.mirivo.audioreader.AudioReaderManager;
import com.talvilin.library.AppSettings;
import com.talvilin.library.R;
import com.talvilin.library.classes.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Service that manages the audio jack card swiper and reports its state and
 * swipes to the UI
 */
public class SwiperService extends Service implements BluetoothInterface,
        uniMagReaderMsg {

    private static final int BT_CONNECT_INITIAL_INTERVAL = 2000;
    private static final int BT_CONNECT_REPEAT_INTERVAL = 30000;
    /**
     * Codes 1 to 5 and 14 are requests that clients send in; codes 6 to 13 are notifications the
     * service sends out.
     */
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_UPDATE_DEVICE = 3;
    public static final int MSG_START_SWIPE = 4;
    public static final int MSG_STOP_SWIPE = 5;
    public static final int MSG_SWIPE_SUCCESS = 6;
    public static final int MSG_SWIPE_FAIL = 7;
    public static final int MSG_SWIPE_PROCESSING = 8;
    public static final int MSG_DEVICE_LISTENING = 9;
    public static final int MSG_DEVICE_CONNECTED = 10;
    public static final int MSG_DEVICE_DISCONNECTED = 11;
    public static final int MSG_DEVICE_ERROR = 12;
    public static final int MSG_DEVICE_CONNECTING = 13;
    public static final int MSG_CONNECT_DEVICE = 14;
    private static final String TAG = "SwiperService";
    private static SwiperService instance;
    private static Handler uiHandler;
    /**
     * Messengers of bound clients. They receive only the status sent right after they register;
     * later updates go to uiHandler.
     */
    List<Messenger> mClients = new ArrayList<Messenger>();
    private final Messenger mMessenger = new Messenger(
            new IncomingHandler(this));

    /**
     * Acts only in PAYSABER mode. An int extra "state" of 1 counts as plugged, and any other value
     * or a missing extra counts as unplugged.
     */
    private final BroadcastReceiver mAudioJackReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            log("intent received: ACTION_HEADSET_PLUG");

            boolean headsetPlugged = intent.getIntExtra("state", 0) == 1;
            log("State = " + (headsetPlugged ? "available" : "unavailable"));

            if (((AppSettings) getApplication()).getSwipeMode() == SwipeMode.PAYSABER) {
                mIsAudioJackPlugged = headsetPlugged;
                if (headsetPlugged) {
                    // mIsConnected stops a second connect attempt while the jack stays plugged. It
                    // is set here right away, before the worker thread finishes.
                    if (!mIsConnected) {
                        connectPaysaber();
                        mIsConnected = true;
                    } else {
                        log("mIsConnected = " + mIsConnected);
                    }
                } else {
                    // On unplug, the swipe is stopped before the readers are released, because
                    // stopPaysaberSwipe needs mUniMag or mIPReader still set. Clients are then
                    // told the device is DISCONNECTED.
                    log("unplugged sc");
                    mIsConnected = false;
                    stopPaysaberSwipe();
                    disconnectPaysaber();
                }
            }

        }

    };
    /**
     * Model found by the last connect attempt. It is null until connectPaysaber has run, and
     * startPaysaberSwipe treats null like INFINITE.
     */
    private PaysaberModel mPaysaber;
    /**
     * Last state reported to clients. It is replayed to each client that registers.
     */
    private DeviceStatus mDeviceStatus;
    private SwipeMode mSwipeMode;
    private BluetoothHandler mBluetooth;
    private uniMagReader mUniMag;
    private AudioReader mIPReader;
    /**
     * Set on plug or after a successful AudioReader probe, and cleared on unplug. It is also
     * written from the connect worker thread.
     */
    private boolean mIsConnected;
    /**
     * Updated only by the headset receiver, and only in PAYSABER mode. updateSelectedDevice and
     * connectPaysaber both need it true to connect.
     */
    private boolean mIsAudioJackPlugged;
    private final Handler mHandler = new Handler();
    private boolean mIsBtPolling;

    /**
     * Get the singleton instance
     *
     * @return an instance of SwiperService
     */
    public static SwiperService getInstance() {
        // Returns the instance set in onCreate once the system has created the service. Before
        // that, it builds a bare object that has no Context.
        if (instance == null)
            instance = new SwiperService();
        return instance;
    }

    /**
     * Set handler to send messages to the UI
     *
     * @param handler the handler of the UI
     */
    public void setHandler(Handler handler) {
        // The handler is static, so it applies to the instance in every case, and every outgoing
        // notification goes through it.
        uiHandler = handler;
    }

    @Override
    public void onCreate() {
        // Sets the singleton to the system-created instance, so getInstance stops building its
        // own.
        instance = this;
        log("onCreate");

        mDeviceStatus = DeviceStatus.DISCONNECTED;

        // ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers the current jack
        // state almost at once. That first delivery is what sets mIsAudioJackPlugged.
        registerReceiver(mAudioJackReceiver, new IntentFilter(
                Intent.ACTION_HEADSET_PLUG));

        // Usually finds the jack not yet marked plugged. The connect then comes from the sticky
        // broadcast through the receiver.
        updateSelectedDevice();
    }

    @Override
    public void onDestroy() {
        log("onDestroy");

        // Matches the registration in onCreate. The readers are then released in the same order as
        // in updateSelectedDevice.
        unregisterReceiver(mAudioJackReceiver);

        if (mUniMag != null) {
            mUniMag.unregisterListen();
            mUniMag.release();
            mUniMag = null;
        }

        if (mIPReader != null) {
            log("onDestroy: ip reader null");
            mIPReader.close();
            mIPReader = null;
        }

        if (mBluetooth != null) {
            mBluetooth.disconnect();
            mBluetooth = null;
        }
    }

    /**
     * Update the swiper device if the user changes the setting
     */
    public void updateSelectedDevice() {

        // All three readers are released whatever the new mode is, so switching modes never leaves
        // the previous hardware open.
        if (mUniMag != null) {
            mUniMag.unregisterListen();
            mUniMag.release();
            mUniMag = null;
        }

        if (mIPReader != null) {
            log("updateSelectedDevice: ip reader null");
            mIPReader.close();
            mIPReader = null;
        }

        if (mBluetooth != null) {
            mBluetooth.disconnect();
            mBluetooth = null;
        }

        mSwipeMode = ((AppSettings) getApplication()).getSwipeMode();
        switch (mSwipeMode) {
            case PAYSABER:
                // If the jack is not known to be plugged, nothing connects here, and the receiver
                // connects on the next plug event.
                if (mIsAudioJackPlugged) {
                    connectPaysaber();
                }
                break;
        }
    }

    /**
     * Handles message from the Activity.
     *
     * @param msg The message sent by a client
     */
    private void handleMessage(Message msg) {

        // Incoming requests are dispatched by code. START and STOP act only when the mode is
        // PAYSABER.
        if (uiHandler == null) {
            log("UIHandler = null");
        }
        log("handleMessage: " + msg.what);

        switch (msg.what) {
            case MSG_REGISTER_CLIENT:
                // Duplicates are not checked, so a client that registers twice is stored twice.
                mClients.add(msg.replyTo);

                log("device status: " + mDeviceStatus);
                // Initial update of device status
                switch (mDeviceStatus) {
                    case DISCONNECTED:
                        sendMessageToClient(msg.replyTo, Message.obtain(null,
                                MSG_DEVICE_DISCONNECTED));
                        log("Disconnected");

                        break;
                    case CONNECTED:
                        log("Connected ");
                        sendMessageToClient(msg.replyTo, Message.obtain(null,
                                MSG_DEVICE_CONNECTED));
                        break;
                    case CONNECTING:
                        sendMessageToClient(msg.replyTo, Message.obtain(null,
                                MSG_DEVICE_CONNECTING));
                        log("CONNECTING");
                        break;
                    case LISTENING:
                        sendMessageToClient(msg.replyTo, Message.obtain(null,
                                MSG_DEVICE_LISTENING));
                        log("LISTENING");
                        // A client that registers while the reader is listening also restarts the
                        // swipe, so a fresh screen gets an active read.
                        startPaysaberSwipe();
                        break;
                    case ERROR:
                        sendMessageToClient(msg.replyTo, Message.obtain(null,
                                MSG_DEVICE_ERROR));
                        log("ERROR");
                        break;
                }

                break;
            case MSG_UNREGISTER_CLIENT:
                mClients.remove(msg.replyTo);
                break;
            // CONNECT and UPDATE both re-run device selection, which drops the current reader and
            // connects again.
            case MSG_CONNECT_DEVICE:
            case MSG_UPDATE_DEVICE:
                updateSelectedDevice();
                break;
            case MSG_START_SWIPE:
                switch (mSwipeMode) {
                    case PAYSABER:
                        startPaysaberSwipe();
                        break;
                }
                break;
            case MSG_STOP_SWIPE:
                switch (mSwipeMode) {
                    case PAYSABER:
                        stopPaysaberSwipe();
                        break;
                }
                break;
        }
    }

    /**
     * When binding to the service, we return an interface to our messenger for
     * sending messages to the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    /**
     * Ignores mClients and posts only to the static uiHandler. If no handler has been set, the
     * message is dropped.
     */
    private void sendMessageToClients(Message message) {

        if (uiHandler != null) {
            log("UIHandler = not null " + message.getData());
            uiHandler.sendMessage(message);
        } else {
            log("UIHandler = null");
        }
    }

    /**
     * A null messenger or a RemoteException only logs, and the client stays in mClients.
     */
    private void sendMessageToClient(Messenger mClient, Message message) {
        try {
            if (mClient == null) {
                log("The Client is Dead");
                return;
            }
            mClient.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
            log("The Client is Dead");
        }
    }

    private void connectPaysaber() {

        // Runs off the main thread because powering the reader on and off can block.
        new Thread(new Runnable() {

            @Override
            public void run() {

                if (mIsAudioJackPlugged) {
                    log("connectPaysaber: ip reader null");
                    // A successful powerOn marks the device as an INFINITE model. It is powered
                    // off again until a swipe starts, and clients are then told it is CONNECTED.
                    mIPReader = null;
                    try {
                        // Check for Infinite (Assume IP/Ps Infinite device)
                        mIPReader = AudioReaderManager.getReader(SwiperService.this);
                        mIPReader.powerOn();

                        mPaysaber = PaysaberModel.INFINITE;

                        mIPReader.powerOff();
                        mIsConnected = true;
                        initiateInfiniteSwiper();
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (mIPReader != null) {
                            log("connectPaysaber exception: ip reader null");
                            mIPReader.close();
                            mIPReader = null;
                        }

                        mPaysaber = PaysaberModel.UNIMAG;

                        new InitializeUniMagTask().execute();
                    }
                }
            }
        }).start();
    }

    /**
     * Releases both readers and always reports DISCONNECTED, even when neither reader was open.
     */
    private void disconnectPaysaber() {
        if (mUniMag != null) {
            mUniMag.unregisterListen();
            mUniMag.release();
            mUniMag = null;
        }

        if (mIPReader != null) {
            log("disconnectPaysaber: ip reader null");
            mIPReader.close();
            mIPReader = null;
        }

        sendMessageToClients(Message.obtain(null, MSG_DEVICE_DISCONNECTED));
        mDeviceStatus = DeviceStatus.DISCONNECTED;
    }

    private void startPaysaberSwipe() {
        // Any model other than UNIMAG, including none yet, takes the Infinite path once its reader
        // exists.
        if (mPaysaber == PaysaberModel.UNIMAG) {
            if (mUniMag != null) {
                mUniMag.startSwipeCard();
            }
        } else if (mIPReader != null) {
            readSwipeForInfinite();
        }
    }

    /**
     * If mPaysaber is still null, neither branch runs and nothing is stopped.
     */
    private void stopPaysaberSwipe() {
        if (mPaysaber == PaysaberModel.UNIMAG) {
            if (mUniMag != null) {
                mUniMag.stopSwipeCard();
            }
        } else if (mPaysaber == PaysaberModel.INFINITE) {
            // Stop swipe by powering off
            if (mIPReader != null) {
                try {
                    mIPReader.powerOff();
                    log("ip swipe canceled and powered off");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void log(String msg) {
    }

    /**
     * Copies the raw umcfg resource into the app's private files directory, 1 KB at a time, and
     * returns the file's absolute path for the uniMag reader.
     */
    private String getXMLFileFromRaw() {

        log("Loading Config");

        InputStream inputStream = null;
        ByteArrayOutputStream byteStream = null;
        byte[] configXMLByte = null;

        File file = new File(getFilesDir(), "umcfg.xml");

        try {
            inputStream = getResources().openRawResource(R.raw.umcfg);

            byteStream = new ByteArrayOutputStream();

            byte[] buf = new byte[1024];// 1kb

            int ret_read = 0;
            // read returns -1 at end of stream, which ends the loop. Each chunk writes only the
            // ret_read bytes actually read.
            while ((ret_read = inputStream.read(buf, 0, buf.length)) >= 0) {
                byteStream.write(buf, 0, ret_read);
            }
            inputStream.close();
            configXMLByte = byteStream.toByteArray();

            FileOutputStream fOutputStream = openFileOutput("umcfg.xml",
                    Context.MODE_PRIVATE);
            fOutputStream.write(configXMLByte);
            fOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();

        }

        log("Config Loaded");

        // The path is returned whenever the file exists afterward, so a failed copy can still
        // return a file left by an earlier call. Null means no file at all.
        if (file.exists()) {
            return file.getAbsolutePath();
        } else {
            return null;
        }

    }

    /**
     * The callbacks from here to popUpError are empty, so no work is done for those events.
     */
    @Override
    public void progress() {

    }

    @Override
    public void done(String result, byte[] CVM_flag) {

    }

    @Override
    public void connected() {

    }

    @Override
    public void disconnected() {

    }

    @Override
    public void popUpError(String error) {

    }

    /**
     * The uniMag callbacks below turn reader events into client notifications and update
     * mDeviceStatus to match.
     */
    @Override
    public void onReceiveMsgConnected() {
        log("onReceiveMsgConnected");

        sendMessageToClients(Message.obtain(null, MSG_DEVICE_CONNECTED));
        mDeviceStatus = DeviceStatus.CONNECTED;
    }

    @Override
    public void onReceiveMsgDisconnected() {
        log("onReceiveMsgDisconnected");

        sendMessageToClients(Message.obtain(null, MSG_DEVICE_DISCONNECTED));
        mDeviceStatus = DeviceStatus.DISCONNECTED;
    }

    @Override
    public void onReceiveMsgToSwipeCard() {
        log("onReceiveMsgToSwipeCard");

        sendMessageToClients(Message.obtain(null, MSG_DEVICE_LISTENING));
        mDeviceStatus = DeviceStatus.LISTENING;
    }

    @Override
    public void onReceiveMsgProcessingCardData() {
        log("onReceiveMsgProcessingCardData");
        sendMessageToClients(Message.obtain(null, MSG_SWIPE_PROCESSING));
    }

    @Override
    public void onReceiveMsgCardData(byte bTrack, byte[] maskedCardData) {
        log("onReceiveMsgCardData");

        parsePaysaberSwipe(maskedCardData);
    }

    /**
     * Extracts the text segment from a reader buffer and hands it to sendPaysaberSwipe. Buffers
     * that are too short or badly indexed become MSG_SWIPE_FAIL.
     */
    private void parsePaysaberSwipe(byte[] track) {

        String swipe = new String(track);
        log("Parsing data = " + swipe);

        try {
            // Framed data starts with byte 2. Anything else is a clear read, passed on whole.
            if (track[0] == 2) {

                // The segment length is the sum of bytes 5 to 7. Java bytes are signed, so values
                // of 128 or more add as negative numbers, and a negative length lands in the
                // catch.
                int cardData = track[5] + track[6] + track[7];

                int start = 8;
                // Example: bytes 5 to 7 equal 0, 0 and 43, and byte 8 is not 3, so start = 8, end
                // = 51, and the text is characters 8 through 50.
                if (track[8] == 3) {
                    start = 10;
                }

                int end = start + cardData;
                // Both length checks use the decoded String's length. A short buffer sends an
                // empty track, which sendPaysaberSwipe reports as a failure.
                if (swipe.length() <= end) {
                    sendPaysaberSwipe(swipe, "");
                    return;
                }
                String parsed = swipe.substring(start, end);

                // The length is rounded up to a multiple of 8. For example, 43 becomes 48 and 40
                // stays 40. The buffer must then hold that many more characters after end.
                if (cardData % 8 > 0) {
                    cardData = cardData + 8 - (cardData % 8);
                }

                if (swipe.length() <= end + cardData) {
                    sendPaysaberSwipe(parsed, "");
                    return;
                }

                byte[] dataArray = new byte[cardData];
                System.arraycopy(track, end, dataArray, 0,
                        cardData);

                log("Parsed " + parsed);
                log("Parsef " + Base64.encodeBytes(track));

                // The whole buffer, including the header bytes, is sent Base64-encoded as the
                // track.
                sendPaysaberSwipe(parsed, Base64.encodeBytes(track));
            } else {
                log("Parsed " + swipe);
                sendPaysaberSwipe(swipe, Base64.encodeBytes(track));
            }
        } catch (IndexOutOfBoundsException | NegativeArraySizeException e) {
            log("Swipe failed");
            sendMessageToClients(Message.obtain(null, MSG_SWIPE_FAIL));
        }

    }

    /**
     * Builds a CardSwipe from track 1 text: the number, holder and YYMM date are separated by '^'.
     * An empty track, no caret after position 0, fewer than three fields, or a date field shorter
     * than 4 characters gives MSG_SWIPE_FAIL.
     */
    public void sendPaysaberSwipe(String cardData, String track) {
        log("Sending paysaber swipe");
        if (!track.equalsIgnoreCase("")) {
            log("condition 1");
            // Parsing track 1 if it is present
            int index1 = cardData.indexOf("^");
            if (index1 > 0) {
                log("condition 1.1");
                String[] tracks;
                tracks = cardData.split("\\^");
                if (tracks.length < 3 || tracks[2].length() < 4) {
                    log("condition 1.1.1");
                    sendMessageToClients(Message.obtain(null, MSG_SWIPE_FAIL));
                    return;
                }
                log("condition 1.1.2");
                String number;
                String holder;
                String expiration;
                if (tracks[0].contains("%")) {
                    // Drops the first '%' and the character after it, for example "%*4111" (masked)
                    // or "%B4111" (clear) gives "4111".
                    number = tracks[0].substring(tracks[0].indexOf("%") + 2);
                } else {
                    number = tracks[0];
                }
                holder = tracks[1].trim();
                // Swaps the first four characters from YYMM to MMYY. For example, "2512101" gives
                // "12" + "25" = "1225".
                expiration = tracks[2].substring(2, 4)
                        + tracks[2].substring(0, 2);
                CardSwipe swipe = new CardSwipe();
                swipe.setCardNumber(number);
                swipe.setCardHolder(holder);
                swipe.setCardType(CreditCard.getMaskedCardType(number));
                swipe.setExpiration(expiration);
                swipe.setSwipeData(track);
                // the reader's bytes, which the payment screens send on (as CardScreen's "bytes")
                swipe.setRawData(android.util.Base64.decode(track, android.util.Base64.DEFAULT));
                sendMessageToClients(Message.obtain(null, MSG_SWIPE_SUCCESS,
                        swipe));
            } else {
                log("condition 1.2");
                sendMessageToClients(Message.obtain(null, MSG_SWIPE_FAIL));
            }
        } else {
            log("condition 2");
            sendMessageToClients(Message.obtain(null, MSG_SWIPE_FAIL));
        }
    }

    @Override
    public void onReceiveMsgTimeout(String arg0) {
        // A read timeout quietly starts a new swipe, so the reader keeps listening. A connection
        // error sets ERROR. Other messages are ignored.
        if (arg0.equalsIgnoreCase(getString(R.string.error_unimagReadTimeout))) {
            mUniMag.startSwipeCard();
        } else if (arg0.equals(getString(R.string.error_unimagConnection))) {
            sendMessageToClients(Message.obtain(null, MSG_DEVICE_ERROR));
            mDeviceStatus = DeviceStatus.ERROR;
        }
    }

    @Override
    public void onReceiveMsgFailureInfo(int arg0, String arg1) {
        // Any failure report moves the device to ERROR, whatever the code or text.
        sendMessageToClients(Message.obtain(null, MSG_DEVICE_ERROR));
        mDeviceStatus = DeviceStatus.ERROR;
    }

    @Override
    public boolean getUserGrant(int arg0, String arg1) {
        log("get User Grant: " + arg1);
        boolean result = false;
        // Only request types 0, 1, 2 and 4 are granted. Every other value returns false.
        switch (arg0) {
            case 0:
            case 1:
            case 2:
            case 4:
                result = true;
                break;
        }
        return result;
    }

    @Override
    public void onReceiveMsgToCalibrateReader() {
        log("onReceiveMsgToConnect");
    }

    @Override
    public void onReceiveMsgToConnect() {
        log("onReceiveMsgToConnect");

        sendMessageToClients(Message.obtain(null, MSG_DEVICE_CONNECTING));
    }

    /**
     * The empty callbacks below ignore command results, auto-configuration and SD card events.
     */
    @Override
    public void onReceiveMsgCommandResult(int arg0, byte[] arg1) {
    }

    @Override
    public void onReceiveMsgAutoConfigProgress(int arg0) {
    }

    @Override
    public void onReceiveMsgAutoConfigProgress(int arg0, double arg1,
                                               String arg2) {
    }

    @Override
    public void onReceiveMsgAutoConfigCompleted(
            StructConfigParameters arg0) {
    }

    @Override
    @Deprecated
    public void onReceiveMsgSDCardDFailed(String arg0) {
    }

    /**
     * Only reports CONNECTED. The catch covers a failure while sending that message.
     */
    private void initiateInfiniteSwiper() {
        try {
            sendMessageToClients(Message.obtain(null, MSG_DEVICE_CONNECTED));
            mDeviceStatus = DeviceStatus.CONNECTED;
        } catch (Exception e) {
            // error connecting
            e.printStackTrace();
            sendMessageToClients(Message.obtain(null, MSG_DEVICE_ERROR));
            mDeviceStatus = DeviceStatus.ERROR;
        }
    }

    // Start the initiating swipe and wait for card using a timeout of 10 sec.
    private void readSwipeForInfinite() {
        // Captured in a local so the thread keeps using this reader even if mIPReader is replaced
        // or cleared while the swipe is in progress.
        final AudioReader reader = mIPReader;
        new Thread(new Runnable() {

            @Override
            public void run() {
                log("readSwipeForInfinite");

                try {
                    reader.powerOn();

                    // Clients are told the reader is LISTENING before the card modes are set, so
                    // the status changes as soon as power is on.
                    sendMessageToClients(Message.obtain(null,
                            MSG_DEVICE_LISTENING));
                    mDeviceStatus = DeviceStatus.LISTENING;

                    reader.setMagneticCardMode(3, 1,
                            1, 1);
                    reader.setMagneticCardMaskMode(true, 4, 4);
                    reader.waitForCard(10000);
                    // A failure while reading card data only fails this swipe, and the finally
                    // block powers the reader off either way.
                    try {
                        AudioReader.FinancialCard msc = reader.getFinancialCardData();
                        CardSwipe swipe = new CardSwipe();
                        swipe.setCardNumber(msc.number);
                        swipe.setCardHolder(msc.holder);
                        swipe.setCardType(CreditCard.getMaskedCardType(msc.number));
                        // The month is padded to two digits and the year is appended as given. For
                        // example, month 3 and year 27 give "0327".
                        swipe.setExpiration((msc.month < 10 ? "0" : "")
                                + msc.month + msc.year);
                        swipe.setSwipeData(Base64.encodeBytes(msc.data));
                        swipe.setRawData(msc.data);
                        sendMessageToClients(Message.obtain(null,
                                MSG_SWIPE_SUCCESS, swipe));
                    } catch (IOException e) {
                        e.printStackTrace();
                        sendMessageToClients(Message.obtain(null,
                                MSG_SWIPE_FAIL));
                    } finally {
                        reader.powerOff();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    sendMessageToClients(Message.obtain(null,
                            MSG_DEVICE_DISCONNECTED));
                    mDeviceStatus = DeviceStatus.DISCONNECTED;
                }
            }
        }).start();
    }

    /**
     * Holds the service through a WeakReference, so queued messages do not keep it alive. Once the
     * service is collected, messages fall back to default Handler handling.
     */
    private static class IncomingHandler extends Handler {
        private final WeakReference<SwiperService> mService;

        IncomingHandler(SwiperService service) {
            mService = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            if (uiHandler == null) {
                log("UIHandler = null");
            }

            SwiperService service = mService.get();

            if (service != null) {
                service.handleMessage(msg);
            } else {
                super.handleMessage(msg);
            }
        }
    }

    /**
     * Creates the uniMag reader once and reuses it if one exists. It registers this service as
     * listener, loads the copied XML config, then connects. The results arrive later through the
     * onReceiveMsg callbacks.
     */
    private class InitializeUniMagTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            log("initializing unimag");

            if (mUniMag == null) {

                mUniMag = new uniMagReader(SwiperService.this,
                        SwiperService.this);
            }
            mUniMag.setVerboseLoggingEnable(true);
            mUniMag.registerListen();
            // The config must be set and loaded before connect is called, so the reader starts
            // with it.
            mUniMag.setXMLFileNameWithPath(getXMLFileFromRaw());
            mUniMag.loadingConfigurationXMLFile(true);
            mUniMag.connect();

            return null;
        }
    }
}
