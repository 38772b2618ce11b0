/*
 * Stand-in for the IDTech UniMag SDK's uniMagReader: the "Shuttle" card reader on the audio jack.
 * Written from UniMagListener, AudioSwiperHelper and SwiperService. Every event is posted to the
 * listener on the main thread, never called from inside the caller's method.
 * - Which reader sits in the jack is the system property audio.reader: "unimag" (the default)
 * or "ipjack". connect() reports onReceiveMsgToConnect, then onReceiveMsgConnected when a UniMag
 * is there, else, after 10 s, onReceiveMsgTimeout(CONNECT_TIMEOUT).
 * - startSwipeCard() reports onReceiveMsgToSwipeCard; the card in the system property
 * card.track is then swiped: onReceiveMsgProcessingCardData and onReceiveMsgCardData(0, the
 * track text bytes). Unset: after the swipe timeout (setTimeoutOfSwipeCard, 20 s by default)
 * comes onReceiveMsgTimeout(SWIPE_TIMEOUT).
 * The app compares the timeout texts with R.string.error_swiperReadTimeout /
 * error_unimagReadTimeout (SWIPE_TIMEOUT) and R.string.error_unimagConnection (CONNECT_TIMEOUT).
 */
package IDTech.MSR.uniMag;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;

import standin.Swipe;

public class uniMagReader {

    /** Text of onReceiveMsgTimeout when no card was swiped in time. */
    static final String SWIPE_TIMEOUT = "Timeout: no card was swiped.";
    /** Text of onReceiveMsgTimeout when no UniMag answered connect(). */
    static final String CONNECT_TIMEOUT = "Timeout: the reader did not answer.";

    private static final String TAG = "uniMagReader";

    /** The kinds of reader the stand-in can find in the jack. */
    public enum ReaderType {
        UNKNOWN, SHUTTLE
    }

    private final uniMagReaderMsg listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Marks the posts of a running swipe, so stopping it leaves other events alone. */
    private final Object swipeToken = new Object();
    private boolean verbose;
    private boolean listening;
    private boolean connected;
    private boolean swiping;
    private int swipeTimeout = 20000;
    private String configFile;

    public uniMagReader(uniMagReaderMsg listener, Context context) {
        this.listener = listener;
    }

    public String getInfoModel() {
        return Build.MODEL;
    }

    public ReaderType getAttachedReaderType() {
        return connected ? ReaderType.SHUTTLE : ReaderType.UNKNOWN;
    }

    public boolean getSupportStatus(ReaderType type) {
        return type == ReaderType.SHUTTLE;
    }

    /** Asks a connected reader its version; the answer comes in onReceiveMsgCommandResult. */
    public boolean sendCommandGetVersion() {
        if (!connected) {
            return false;
        }
        main.post(new Runnable() {
            public void run() {
                listener.onReceiveMsgCommandResult(0, getSDKVersionInfo().getBytes());
            }
        });
        return true;
    }

    public void setVerboseLoggingEnable(boolean enable) {
        verbose = enable;
    }

    /** Starts watching the headset jack; connect() needs it. */
    public void registerListen() {
        listening = true;
    }

    public void unregisterListen() {
        listening = false;
    }

    public boolean setXMLFileNameWithPath(String path) {
        configFile = path;
        return path != null;
    }

    /** True when the phone configuration file set before exists. */
    public boolean loadingConfigurationXMLFile(boolean online) {
        return configFile != null && new File(configFile).isFile();
    }

    public void setTimeoutOfSwipeCard(int milliseconds) {
        swipeTimeout = milliseconds;
    }

    public void connect() {
        if (!listening) {
            log("connect() before registerListen()");
            return;
        }
        main.post(new Runnable() {
            public void run() {
                listener.onReceiveMsgToConnect();
                if (!"unimag".equalsIgnoreCase(System.getProperty("audio.reader", "unimag"))) {
                    main.postDelayed(new Runnable() {
                        public void run() {
                            listener.onReceiveMsgTimeout(CONNECT_TIMEOUT);
                        }
                    }, 10000);
                    return;
                }
                connected = true;
                listener.onReceiveMsgConnected();
            }
        });
    }

    public void startSwipeCard() {
        if (!connected) {
            log("startSwipeCard() while not connected");
            return;
        }
        main.removeCallbacksAndMessages(swipeToken);
        swiping = true;
        main.postDelayed(new Runnable() {
            public void run() {
                listener.onReceiveMsgToSwipeCard();
                Swipe card = Swipe.current();
                if (card == null) {
                    main.postDelayed(new Runnable() {
                        public void run() {
                            swiping = false;
                            listener.onReceiveMsgTimeout(SWIPE_TIMEOUT);
                        }
                    }, swipeToken, swipeTimeout);
                    return;
                }
                listener.onReceiveMsgProcessingCardData();
                swiping = false;
                listener.onReceiveMsgCardData((byte) 0, card.text().getBytes());
            }
        }, swipeToken, 0);
    }

    public void stopSwipeCard() {
        swiping = false;
        main.removeCallbacksAndMessages(swipeToken);
    }

    public boolean isSwipeCardRunning() {
        return swiping;
    }

    public String getSDKVersionInfo() {
        return "uniMag stand-in 1.0";
    }

    /** Lets go of the jack; no more events come after this. */
    public void release() {
        main.removeCallbacksAndMessages(null);
        swiping = false;
        connected = false;
    }

    private void log(String msg) {
        if (verbose) {
            Log.d(TAG, msg);
        }
    }
}
