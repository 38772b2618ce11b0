/*
 * Drives a card-swipe reader through the MagTekSCRA library, over Bluetooth or the audio jack, as
 * chosen once by the constructor flag. In audio mode registerReceiver registers headset and
 * noisy-audio receivers and opens the reader at once. In Bluetooth mode it registers a discovery
 * receiver that may replace the stored address; connect then reads the address from app settings,
 * restarts and cancels discovery, and opens the reader at that address. The library posts events
 * to SCRAHandlerCallback, and a completed swipe goes through parseResponseData into a Bundle that
 * is dispatched at once on the caller's Handler. disconnect closes the reader and unregisters the
 * mode's receivers.
 */
package com.talvilin.library.device;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.magtek.mobile.android.scra.MTSCRAException;
import com.magtek.mobile.android.scra.MagTekSCRA;
import com.talvilin.library.AppSettings;
import com.talvilin.library.classes.Base64;
import com.talvilin.library.enums.Payment;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class MagtekHelper {

    /**
     * Name of the app-private file read by getConfigurationLocal; when that yields non-empty text,
     * the text goes to setConfigurationXML instead of the per-model manual parameters.
     */
    public static final String CONFIG_FILE = "MTSCRADevConfig.cfg";

    private MagTekSCRA mMTSCRA;
    private BluetoothAdapter mBtAdapter;
    private Handler mHandler;
    private Context context;

    /**
     * Handler given to MagTekSCRA in the constructor; built with a Callback only, so its callback
     * runs on the looper of the thread that created this object.
     */
    private Handler mSCRADataHandler = new Handler(new SCRAHandlerCallback());
    /**
     * Bluetooth ID passed to setDeviceID; set by setAddress, replaced by doDiscovery from the
     * "swiper" setting, and replaced by mReceiver when discovery finds a matching unbonded reader.
     */
    private String address;
    /**
     * True only after a headset-plug broadcast with state 1 and microphone 1; cleared on unplug or
     * becoming-noisy. connectAudio reads it only to choose a log line.
     */
    private boolean mbAudioConnected = false;

    private boolean isBluetooth;
    private AppSettings mApp;

    /**
     * This receiver and the one below are registered only in audio mode, and unregisterReceiver
     * removes them.
     */
    final headSetBroadCastReceiver mHeadsetReceiver = new headSetBroadCastReceiver();
    final NoisyAudioStreamReceiver mNoisyAudioStreamReceiver = new NoisyAudioStreamReceiver();

    public MagtekHelper(Context context, Handler h, boolean isBT) {
        this.isBluetooth = isBT;
        mHandler = h;
        mMTSCRA = new MagTekSCRA(mSCRADataHandler);
        // Clears the library's buffers once at construction; ClearCardDataBuffer does the same on
        // demand.
        mMTSCRA.clearBuffers();
        this.context = context;
        // The cast requires context to be an Activity whose Application is AppSettings, or the
        // constructor throws ClassCastException; doDiscovery uses mApp to read the stored reader
        // address.
        mApp = (AppSettings)((Activity)context).getApplication();
    }

    public void connect() {
        if (isBluetooth) {
            // doDiscovery loads address from settings and starts discovery, which the next line
            // cancels at once, so the open below uses the stored address unless mReceiver has
            // already replaced it.
            doDiscovery();
            mBtAdapter.cancelDiscovery();
            if (!mMTSCRA.isDeviceConnected()) {
                log("Device not connected, connecting...");
                // 2 = Bluetooth reader
                mMTSCRA.setDeviceType(2);

                log("address is = " + address);
                mMTSCRA.setDeviceID(address);
                mMTSCRA.openDevice();
            } else {
                log("Device Connected");
            }
        } else {
            log("connect Audio");
            connectAudio();
        }
    }

    public void disconnect() {
        if (mMTSCRA.isDeviceConnected()) {
            mMTSCRA.closeDevice();
        }
        // In audio mode unregisterReceiver closes the device again, so disconnect always ends with
        // the reader closed.
        unregisterReceiver();
    }

    public void unregisterReceiver() {
        // mBtAdapter stays null until registerReceiver or doDiscovery sets it, hence the check.
        if (mBtAdapter != null) {
            mBtAdapter.cancelDiscovery();
        }
        if (!isBluetooth) {
            // If unregistering throws, for example because the receivers were never registered,
            // the device is closed in the catch, and the check after the try closes it in every
            // case.
            try {
                context.unregisterReceiver(mHeadsetReceiver);
                context.unregisterReceiver(mNoisyAudioStreamReceiver);
            } catch (Exception x) {
                if (mMTSCRA != null) {
                    closeDevice();
                }
            }

            if (mMTSCRA != null) {
                closeDevice();
            }
        } else {
            try {
                // mReceiver was registered with two filters, and this single call removes it for
                // both.
                context.unregisterReceiver(mReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void registerReceiver() {
        if (isBluetooth) {
            log("registering mag Receiver");
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            context.registerReceiver(mReceiver, filter);

            // Register for broadcasts when discovery has finished
            filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            context.registerReceiver(mReceiver, filter);

            // The adapter is stored here so unregisterReceiver can cancel discovery even if
            // connect was never called.
            mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        } else {
            IntentFilter filter = new IntentFilter("android.intent.action.HEADSET_PLUG");
            context.registerReceiver(mHeadsetReceiver, filter);

            IntentFilter filter2 = new IntentFilter("android.media.AUDIO_BECOMING_NOISY");
            context.registerReceiver(mNoisyAudioStreamReceiver, filter2);

            // Audio mode opens the reader as soon as it registers, without waiting for a
            // headset-plug broadcast.
            connectAudio();
        }
    }

    void connectAudio() {
        if (!mMTSCRA.isDeviceConnected()) {
            log("device not connected...");
            if (!mbAudioConnected) {
                log("audio connected..");
            }
            // 1 = audio jack reader
            mMTSCRA.setDeviceType(1);
            openDevice();
        }
    }

    /**
     * Any MTSCRAException from configuring or opening is logged and printed here; callers see no
     * failure.
     */
    private void openDevice() {
        log("opening device");
        try {

            // Only audio-jack readers are configured before opening; Bluetooth readers go straight
            // to openDevice.
            if (mMTSCRA.getDeviceType() == 1)
                setupAudioParameters();

            mMTSCRA.openDevice();

        } catch (MTSCRAException ex) {
            log("Exception:" + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Prefers the XML from CONFIG_FILE; if that is empty, missing or rejected by
     * setConfigurationXML, it falls back to setAudioConfigManual, and only a failure of that
     * fallback is rethrown.
     */
    void setupAudioParameters() throws MTSCRAException {
        boolean readConfigFromFile = false;

        try {
            String xmlString = getConfigurationLocal();

            // getConfigurationLocal never returns null, so an empty string here means no local
            // configuration.
            if (xmlString.length() > 0) {
                log("Setting Configuration Locally From XML....");
                dumpWebConfigResponse(xmlString);
                mMTSCRA.setConfigurationXML(xmlString);
                // The flag is set only after setConfigurationXML returns, so rejected XML still
                // leads to the manual path.
                readConfigFromFile = true;
            }
        } catch (MTSCRAException ex) {
            log("Exception:" + ex.getMessage());
        }

        if (!readConfigFromFile) {
            log("Setting Configuration Manually....");
            try {
                setAudioConfigManual();
            } catch (MTSCRAException ex) {
                log("Exception:" + ex.getMessage());
                // The new exception carries only the message. It skips the library's openDevice
                // call, and openDevice's catch logs it.
                throw new MTSCRAException(ex.getMessage());
            }
        }
    }

    void setAudioConfigManual() throws MTSCRAException {
        // Upper-casing makes the checks below case-insensitive; the first branch matches
        // substrings, and the others need exact equality.
        String model = Build.MODEL.toUpperCase();

        try {
            if (model.contains("DROID RAZR") || model.toUpperCase().contains("XT910")) {
                log("Found Setting for :" + model);
                mMTSCRA.setConfigurationParams("INPUT_SAMPLE_RATE_IN_HZ=48000,");
            } else if (model.equals("DROID PRO")
                    || model.equals("MB508")
                    || model.equals("DROIDX")
                    || model.equals("DROID2")
                    || model.equals("MB525")) {
                log("Found Setting for :" + model);
                mMTSCRA.setConfigurationParams("INPUT_SAMPLE_RATE_IN_HZ=32000,");
            } else if (model.equals("GT-I9300")
                    || model.equals("SPH-L710")
                    || model.equals("SGH-T999")
                    || model.equals("SCH-I535")
                    || model.equals("SCH-R530")
                    || model.equals("SAMSUNG-SGH-I747")
                    || model.equals("M532")
                    || model.equals("GT-N7100")
                    || model.equals("GT-N7105")
                    || model.equals("SAMSUNG-SGH-I317")
                    || model.equals("SCH-I605")
                    || model.equals("SCH-R950")
                    || model.equals("SGH-T889")
                    || model.equals("SPH-L900")
                    || model.equals("GT-P3113")
                    ) {
                log("Found Setting for :" + model);
                mMTSCRA.setConfigurationParams("INPUT_AUDIO_SOURCE=VRECOG,");
            } else if (model.equals("XT907")) {
                log("Found Setting for :" + model);
                mMTSCRA.setConfigurationParams("INPUT_WAVE_FORM=0,");
            } else {
                log("Found Setting for :" + model);
                // The default sends the same parameter as the long model list above, so only the
                // first two branches and the single-model branch give a different result.
                mMTSCRA.setConfigurationParams("INPUT_AUDIO_SOURCE=VRECOG,");
            }

        } catch (MTSCRAException ex) {
            log("Exception:" + ex.getMessage());
            throw new MTSCRAException(ex.getMessage());
        }
    }

    void dumpWebConfigResponse(String xmlData) {
        log(xmlData);
    }

    /**
     * A missing file, any other exception, or a null result all become an empty string, which
     * setupAudioParameters reads as no configuration.
     */
    String getConfigurationLocal()
    {
        String text = "";
        try {
            text = ReadSettings(this.context.getApplicationContext(), CONFIG_FILE);
            if (text == null) {
                text = "";
            }
        } catch (Exception ex) {
            text = "";
        }
        return text;
    }


    /**
     * Sizes the char buffer from the stream's available() byte count and fills it with one read,
     * decoding with the platform default charset.
     */
    public static String ReadSettings(Context context, String fileName) throws IOException {
        FileInputStream fin = context.openFileInput(fileName);
        InputStreamReader isr = new InputStreamReader(fin);

        char[] inputBuffer = new char[fin.available()];
        isr.read(inputBuffer);
        String data = new String(inputBuffer);

        isr.close();
        fin.close();

        return data;

    }

    /**
     * Takes library messages and returns true when it has handled one that carries a payload; it
     * returns false otherwise, or when handling throws.
     */
    private class SCRAHandlerCallback implements Handler.Callback {
        private Object mIntCurrentStatus;
        private int mIntCurrentDeviceStatus;

        @Override
        public boolean handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    // device status change
                    case 1:
                        // arg1 values 0 to 2 are stored in mIntCurrentDeviceStatus, and any other
                        // value leaves the fields unchanged.
                        switch (msg.arg1) {
                            case 0:
                                log("connected");
                                mIntCurrentDeviceStatus = 0;
                                break;
                            case 1:
                                log("connedted");
                                mIntCurrentStatus = 1;
                                mIntCurrentDeviceStatus = 1;
                                break;
                            case 2:
                                log("connecting");
                                mIntCurrentDeviceStatus = 2;
                                break;
                            default:
                                break;
                        }
                        break;

                    case 2:
                        log("data start");
                        if (msg.obj != null) {
                            log("Transfer started");
                            log("Card Swiped...");
                            return true;
                        }
                        break;

                    case 3:
                        log("data change");
                        // Only this case with a non-null obj parses data: the String payload goes
                        // to parseResponseData and is then cleared, so a later dispatch of the
                        // same Message takes the non-consuming path.
                        if (msg.obj != null) {
                            log("Transfer ended");
                            parseResponseData((String) msg.obj);
                            msg.obj = null;
                            return true;
                        }
                        break;
                    case 4:
                        log("Data Error");
                        // Errors count as handled but send nothing to the caller's handler.
                        return true;

                    default:
                        // Any other message code counts as handled only when it carries an object.
                        if (msg.obj != null) {
                            return true;
                        }
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }

            return false;
        }

    }

    private void closeDevice() {
        mMTSCRA.closeDevice();
    }

    private void ClearCardDataBuffer() {
        mMTSCRA.clearBuffers();
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Turns each pair of hex digits into one char, so "4142" becomes "AB"; an odd-length input
     * makes substring throw, which handleMessage catches.
     */
    private String hex2ascii(String hex)
    {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < hex.length(); i+=2){
            String str = hex.substring(i, i+2);
            sb.append((char)Integer.parseInt(str,16));
        }
        return sb.toString();
    }

    /**
     * The card details come back from the library's getters rather than from strBuffer, which only
     * feeds log lines. The caller gets the masked number and holder from masked track 1, the type
     * from CreditCard.getMaskedCardType, and JSON with the KSN and encrypted tracks. Any exception
     * here reaches handleMessage's catch, so nothing is dispatched.
     */
    private void parseResponseData(String strBuffer) {
        log("String buffer = " + strBuffer);

        String ascii = hex2ascii( strBuffer );
        log("Hex2ascii = " + ascii);

        String encodedB64 = Base64.encodeBytes(ascii.getBytes());
        log("base64 = " + encodedB64);

        log("Parse Magtek Response");
        String msrCardData = mMTSCRA.getResponseData();
        log("KSN =" + mMTSCRA.getKSN());
        log("T1 = " + mMTSCRA.getTrack1());
        log("T2 = " + mMTSCRA.getTrack2());
        log("T3 = " + mMTSCRA.getTrack3());
        log("CapMagStripeEncryp = " + mMTSCRA.getCapMagStripeEncryption());

        if (msrCardData != null) {
            int iLen = msrCardData.length();
            log("Response.Length=" + iLen);
            log( "magtek response = " + msrCardData);
            log("Base64 = " + Base64.encodeBytes(msrCardData.getBytes()));
        }

        String encryptionStatus = mMTSCRA.getEncryptionStatus();
        String SDKVersion = mMTSCRA.getSDKVersion();
        int readerType = mMTSCRA.getDeviceType();
        String trackStatus = mMTSCRA.getTrackDecodeStatus();
        String KSN = mMTSCRA.getKSN();
        String track2Masked = mMTSCRA.getTrack2Masked();
        String track3Masked = mMTSCRA.getTrack3Masked();
        long swipeCount = mMTSCRA.getSwipeCount();

        String magnePrintEncr=mMTSCRA.getMagnePrint();
        String magnePrintStatus=mMTSCRA.getMagnePrintStatus();

        String cardIIN=mMTSCRA.getCardIIN();
        String cardName=mMTSCRA.getCardName();
        String last4=mMTSCRA.getCardLast4();
        String expiry=mMTSCRA.getCardExpDate();
        String svcCode=mMTSCRA.getCardServiceCode();
        int panLength=mMTSCRA.getCardPANLength();
        String deviceSerial= mMTSCRA.getDeviceSerial();

        String sessionID="SessionID=" + mMTSCRA.getSessionID();

        log( "swipeCount = " + swipeCount);
        log( "encryptionStatus = " + encryptionStatus);
        log( "SDKVersion = " + SDKVersion);
        log( "readerType = " + readerType);
        log( "trackStatus = " + trackStatus);
        log( "KSD = " + KSN);
        log( "track2Masked = " + track2Masked);
        log( "track3Masked = " + track3Masked);
        log( "magnePrintEncr = " + magnePrintEncr);
        log( "cardIIN = " + cardIIN);
        log( "cardName = " + cardName);
        log( "last4 = " + last4);
        log( "expiry = " + expiry);
        log( "svcCode = " + svcCode);
        log( "panLength = " + panLength);
        log( "deviceSerial = " + deviceSerial);
        log( "magnePrintStatus = " + magnePrintStatus);

        if (mMTSCRA.getDeviceType() == 2) {
            mMTSCRA.getCardDataCRC();
        }

        String trak1MaskedEncr = mMTSCRA.getTrack1Masked();
        String track1Encr = mMTSCRA.getTrack1();
        String track2Encr = mMTSCRA.getTrack2();
        String track3Encr = mMTSCRA.getTrack3();

        log("track1Encr = " + track1Encr);
        log("track2Encr = " + track2Encr);
        log("track3Encr = " + track3Encr);



        // Keys k, t1, t2 and t3 hold the KSN and encrypted tracks 1 to 3; putting a null value
        // removes that key, so a missing track is simply absent from the JSON.
        JSONObject jobj=new JSONObject();
        try {
            jobj.put("k",KSN);
            jobj.put("t1",track1Encr);
            jobj.put("t2",track2Encr);
            jobj.put("t3",track3Encr);
            log("JSON = " + jobj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // masked track 1: card number ^ holder name ^ ...
        String [] creditCardData = trak1MaskedEncr.split("\\^");
        String creditCard = creditCardData[0];
        if (creditCard.contains("B")) {
            String [] ccSplit = creditCard.split("B");
            creditCard = ccSplit[1];
        }

        String cardHolderName = creditCardData[1];

        Payment type = com.talvilin.library.classes.CreditCard
                .getMaskedCardType(creditCard);
        Boolean validCard = true;
        // validCard is false only for UNKNOWN. Expiry is always sent as "XXXX" and marked valid;
        // the expiry read above is only logged.
        if (type == Payment.UNKNOWN) {
            validCard = false;
        }
        Boolean validExpiry = true;

        Boolean isParsed = true;
        Bundle b = new Bundle();
        b.putString("card", creditCard);
        b.putString("exp", "XXXX");
        b.putString("holder", cardHolderName);
        b.putSerializable("type", type);
        b.putBoolean("validexp", validExpiry);
        b.putBoolean("validcard", validCard);
        b.putString("encryptedData",jobj.toString());
        b.putBoolean("isParsed",isParsed);

        // status and message codes expected by the caller's handler
        Message m =Message.obtain();
        m.arg1 = 23;
        m.what = 16;
        m.setData(b);
        // dispatchMessage runs the caller's handler right away on this callback's thread instead
        // of queueing the message.
        mHandler.dispatchMessage(m);


    }

    /**
     * Only unbonded devices whose non-null name starts with MAGTEK (in any case) update address;
     * discovery-finished and any other action only log.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                log("Found");
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    String deviceName = device.getName();
                    if (deviceName != null && deviceName.toUpperCase().startsWith("MAGTEK")) {
                        log("is Magtek");
                        address = device.getAddress();
                    }
                }

            } else {
               log("problems connecting = " + action);

            }
        }
    };

    // logging is disabled
    private void log(String msg) {
        MagtekHelper.class.getSimpleName();
    }

    /**
     * The stored "swiper" setting is read on each call, so a value given to setAddress is replaced
     * every time connect runs in Bluetooth mode.
     */
    private void doDiscovery() {
        address = mApp.getDBWrapper().getSetting("swiper");
        // If we're already discovering, stop it
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }

        mBtAdapter.startDiscovery();
    }

    /**
     * On a becoming-noisy broadcast, closes the reader only if it is an audio-jack reader and
     * currently connected; Bluetooth readers are left alone.
     */
    public class  NoisyAudioStreamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                mbAudioConnected = false;
                if (mMTSCRA.getDeviceType() == 1 &&
                        mMTSCRA.isDeviceConnected() )
                    closeDevice();

            }
        }
    }

    /**
     * Counts a plug event as connected only when state is 1 and microphone is 1; headphones
     * without a microphone (state 1, microphone 0) count as unplugged and close an open audio
     * reader. Plugging in never reopens the reader, and any exception is swallowed.
     */
    public class headSetBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();

                if (action.compareTo(Intent.ACTION_HEADSET_PLUG)  ==  0) //if the action match a headset one
                {
                    int headSetState = intent.getIntExtra("state", 0); //retrieve headset state

                    int hasMicrophone = intent.getIntExtra("microphone", 0);

                    if(headSetState == 1 && hasMicrophone == 1 ) {
                        mbAudioConnected = true;
                    } else {
                        mbAudioConnected = false;
                        if (mMTSCRA.getDeviceType() == 1 &&
                                mMTSCRA.isDeviceConnected() )
                            closeDevice();
                    }
                }

            } catch (Exception ex) { //just in case
            }
        }
    }

}
