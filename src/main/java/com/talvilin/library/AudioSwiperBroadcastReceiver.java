/*
 * Watches the headset-jack broadcast and, when a plug-in arrives while a different swiper is
 * selected, saves that swiper's address and name, switches the stored selection to the fixed
 * jack-swiper name, connects through DeviceWrapper and binds the swiper service through
 * SwiperHelper. Two handlers receive the results: mHandler gets DeviceWrapper messages and reports
 * the connection to the callback, while sHandler gets service messages and, on disconnect, tears
 * down the connection and restores the saved selection. displayToast carries state from the plug
 * event to the later connected message.
 */
package com.talvilin.library;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talvilin.library.device.DeviceWrapper;
import com.talvilin.library.device.SwiperHelper;
import com.talvilin.library.device.SwiperService;

/**
 * The broadcast receiver that listens for the headset jack being plugged or unplugged.
 */

public class AudioSwiperBroadcastReceiver extends BroadcastReceiver {
    private final String TAG = AudioSwiperBroadcastReceiver.class.getSimpleName();

    /**
     * These match the "state" extra of the headset-plug broadcast, where 0 means unplugged and 1
     * means plugged.
     */
    private final int HEADSET_UNPLUGGED = 0;
    private final int HEADSET_PLUGGED = 1;

    private AppSettings mApp;
    private Activity mActivity;
    /**
     * Set on each plug-in event and read later by mHandler, so the connected callback learns
     * whether this receiver switched away from another swiper.
     */
    private boolean displayToast = false;

    private AudioSwiperInterface mCallback;

    private SwiperHelper swiperHelper;
    private SwiperService swiperService;
    private DeviceWrapper deviceWrapper;


    /**
     * Constructor to initialize the receiver
     *
     * @param app the application to get settings from
     * @param activity the activity the receiver is created in
     * @param callback the callbacks to handle various events
     */
    public AudioSwiperBroadcastReceiver(AppSettings app, Activity activity, AudioSwiperInterface callback) {
        mApp = app;
        mActivity = activity;
        mCallback = callback;
    }

    /**
     * This is what is called when the headset is plugged in or out
     *
     * @param context the context of the app
     * @param intent messages from the system
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.intent.action.HEADSET_PLUG")) {
            // A broadcast with no "state" extra yields -1, which falls through to the default
            // branch and only logs.
            int state = intent.getIntExtra("state", -1);
            switch (state) {
                case HEADSET_UNPLUGGED:
                    log("Headset unplugged!");
                    break;
                case HEADSET_PLUGGED:
                    log("Headset plugged!");
                    // True only when neither the stored name nor the stored address is already the
                    // jack-swiper name, so plugging in while the jack swiper is selected changes
                    // nothing.
                    boolean isAudioSwiper = !mApp.getSwiperName().equals("PaysaberJack") && !mApp.getSwiperAddress().equals("PaysaberJack");
                    displayToast = isAudioSwiper;

                    if (isAudioSwiper) {
                        String swiperCurrent = mApp.getSwiperAddress();
                        String swipernameCurrent = mApp.getSwiperName();

                        // The current selection is saved before it is overwritten below, so the
                        // disconnect branch of sHandler can restore it.
                        mApp.getDBWrapper().updateSetting("oldswiper", swiperCurrent);
                        mApp.getDBWrapper().updateSetting("oldswipername", swipernameCurrent);

                        // mHandler is handed to DeviceWrapper here, so its connection messages,
                        // including the one that fires the connected callback, arrive in mHandler.
                        deviceWrapper = DeviceWrapper.getInstance(mActivity, mHandler);
                        deviceWrapper.setApp(mApp);
                        mApp.setSwiperName("PaysaberJack");

                        mApp.getDBWrapper().updateSetting("swiper", "PaysaberJack");

                        deviceWrapper.determineSwiper();
                        deviceWrapper.connectSwiper();

                        // The same sHandler goes to both the helper and the service singleton, so
                        // service connect and disconnect messages reach this receiver.
                        swiperHelper = new SwiperHelper(mActivity, sHandler);
                        swiperService = SwiperService.getInstance();

                        swiperService.setHandler(sHandler);

                        swiperHelper.doBindService();
                    }
                    break;
                default:
                    log("Default");
            }
        }
    }

    /**
     * This is the handler for swiper connect/disconnect
     */
    Handler sHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            log("Message Received! " + msg);
            // Handles messages from the swiper service; only the disconnect code does work, the
            // others just log.
            switch (msg.what) {
                case 13:
                    log("Connecting to Shuttle!!");
                    break;
                case 10:
                    log("Connected to Shuttle!!");
                    break;
                case 11:
                    log("sHandler: Disconnected");
                    // Order matters: the callback is told first, then the device connection is
                    // dropped and the service unbound, and only then is the saved selection
                    // written back.
                    mCallback.disconnected();

                    disconnectSwiper();

                    swiperHelper.doUnbindService();

                    String oldswipername = mApp.getDBWrapper().getSetting("oldswipername");
                    String oldswiper = mApp.getDBWrapper().getSetting("oldswiper");

                    // Restore the previously selected swiper
                    if (!oldswipername.equals("") && !oldswiper.equals("")) {
                        mApp.getDBWrapper().updateSetting("swipername", oldswipername);
                        mApp.getDBWrapper().updateSetting("swiper", oldswiper);

                    }
                    break;
                default:
            }
            super.handleMessage(msg);
        }
    };

    /**
     * swiperHelper exists only after a plug-in with another swiper selected, so before that this
     * does nothing.
     */
    public void unbindService() {
        if (swiperHelper != null) {
            swiperHelper.doUnbindService();
        }
    }

    /**
     * Like unbindService, a no-op until a plug-in event has created deviceWrapper.
     */
    public void disconnectSwiper() {
        if (deviceWrapper != null) {
            deviceWrapper.disconnectSwiper();
        }
    }

    private void log(String msg) {
        Log.d(TAG, msg);
    }

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            log("Message Received! " + msg);
            // Only the connected code reaches the callback; every other code just logs.
            switch (msg.what) {
                case 34:
                    log("Audio Jack Plug");
                    break;
                case 30:
                    log("Swiper Error Dialog");
                    break;
                case 31:
                    log("Done");
                    break;
                case 36:
                    log("Info");
                    break;
                case 8:
                    // displayToast tells the callback whether the user should be alerted;
                    // it is only set if another swiper was selected when the PaysaberJack was plugged in.
                    log("Connected");
                    mCallback.connected(displayToast);
                    break;
                case 27:
                    log("mHandler: Disconnected");
                    break;
                case 23:
                    log("Audio Unplugged");
                    break;
                case 24:
                    log("Audio Plugged");
                    break;
                default: break;
            }
            super.handleMessage(msg);
        }
    };
}
