/*
 * Wraps a UEMiddleware instance for an MP200 terminal and relays its events to one
 * mp200_Adapter_Callback. Calls from the service go straight to the middleware. The inner
 * UEMHelper is registered as the middleware's listener: it receives the events, updates the state
 * kept here (connection flag, terminal config, device info, merchant capabilities, update flag)
 * and then forwards each event to the callback. The EMV, debit, tip, contactless and
 * config-changed flags are plain values that callers set and read, and nothing in this class acts
 * on them.
 */
package com.talvilin.library.device.mp200;

import android.content.Context;
import android.util.Log;

import com.talvilin.library.AppSettings;
import com.talvilin.middleware.interfaces.OnLog;
import com.talvilin.middleware.publicclasses.TerminalConfig;
import com.talvilin.middleware.publicclasses.UEMiddleware;
import com.talvilin.middleware.publicclasses.UEMiddlewareInterface;
import com.talvilin.middleware.struct.UEMTransactionResult;
import com.talvilin.middleware.struct.UE_ERROR;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class mp200_Adapter{

    /**
     * Null after destroy; the null-checked methods then do nothing, and the others throw.
     */
    private UEMiddleware uem;
    private UEMHelper uemHelper;
    private mp200_Adapter_Callback callback;

    private boolean transactionStarted;

    /**
     * Set only by UEMHelper's connect and disconnect events, not by connect itself.
     */
    private boolean isConnected;
    private AppSettings mApp;
    private TerminalConfig terminalConfig;
    private String connType;
    private HashMap<String, String> deviceInfo;

    //Flags to keep track of terminal settings
    private boolean isEmvSet;
    private boolean isDebitMsrSet;
    private boolean isTipAdjustSet;
    private boolean isContactlessSet;
    private boolean emvConfigChanged;
    private boolean isUpdating;
    private TerminalConfig maxMerchCapabilities;

    public mp200_Adapter(Context context, AppSettings appSettings){
        mApp = appSettings;
        uemHelper = new UEMHelper();
        // logger is a field initializer, so it is already assigned when the constructor body
        // passes it here.
        uem = new UEMiddleware("MP200", context, uemHelper, logger);
    }

    public void setCallback(mp200_Adapter_Callback callback) {
        this.callback = callback;
    }

    public void connect(String connType, String sourceKey, String sourcePin) {
        // isConnected changes only on the connected event, so a second call made before that event
        // reaches the middleware again. The transport is always "BT" and connType is only stored.
        // Boolean.parseBoolean yields true only for "true" in any letter case, so a missing or
        // other setting selects the production host.
        if (!isConnected) {
            this.connType = connType;
            uem.connect("BT", sourceKey, sourcePin,
                    AppSettings.url(Boolean.parseBoolean(mApp.getDBCenter().getSetting("gatewayURL")) ?
                            "sandbox.gateway.example" : "www.gateway.example"));
        }
    }


    public void cancelTransaction() {
        if (uem != null) {
            uem.cancelTransaction();
        }
    }

    public void cancelUpdate() {
        if (uem != null) {
            uem.cancelUpdate();
        }
    }

    public void disconnect() {
        if (uem != null) {
            uem.disconnect();
        }
    }

    public void setTerminalConfig(TerminalConfig tc) {
        //disconnect

        log("Disconnecting");
        // Disconnect, apply, reconnect: the config is handed over between sessions and a fresh
        // connection follows, using the stored source key and pin and no gateway URL.
        uem.disconnect();
        // onDisconnected clears this field, so the value kept here lasts only until the next
        // disconnect event.
        this.terminalConfig = tc;

        //setTerminalConfig
        log("Setting Terminal Config with " + tc.toString());
        uem.setTerminalConfig(tc);

        //reconnect
        String connType = mApp.getDBWrapper().getSetting("sourceKey");
        String sourcePin = mApp.getDBWrapper().getSetting("sourcePin");

        log("Reconnecting");
        uem.connect("BT", connType, sourcePin);
    }

    public void log(String msg) {
        Log.d(this.getClass().getSimpleName(), msg);
    }

    public void startTransaction(HashMap<String, String> trandata, String transactionId,
                                        String uniqueId, boolean swipedCard, boolean manualKey, boolean manual) {
        // The middleware receives the data map and the three flags, with false in its fourth
        // position.
        transactionStarted = true;
        uem.startTransaction(trandata, swipedCard, manualKey, false, manual);
    }

    public void clearCachedFiles() {
        log("clearCachedFiles");
        uem.clearCachedFiles();
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setEmvTo(boolean b) {
        this.isEmvSet = b;
    }
    public boolean isEmvSet() {
        return isEmvSet;
    }

    public void setDebitMsrTo(boolean b) {
        this.isDebitMsrSet = b;
    }
    public boolean isDebitMsrSet() {
        return isDebitMsrSet;
    }

    public void setTipAdjustTo(boolean b) {
        this.isTipAdjustSet = b;
    }
    public boolean isTipAdjustSet() {
        return this.isTipAdjustSet;
    }

    public void setContactlessTo(boolean b) {
        this.isContactlessSet = b;
    }
    public boolean isContactlessSet() {
        return this.isContactlessSet;
    }

    public void setEmvConfigChanged(boolean b) {
        this.emvConfigChanged = b;
    }
    public boolean hasEmvConfigChanged() {
        return this.emvConfigChanged;
    }

    public void getReceipt(String refnum, String email, String phone) {
        uem.getReceipt(refnum, email, phone);
    }

    public TerminalConfig getMaxMerchantCapabilities() {
        return maxMerchCapabilities;
    }

    public TerminalConfig getTerminalConfig() {
        return terminalConfig;
    }

    /**
     * An inner class, so its handlers write this adapter's fields directly. onGatewayInfoReceived,
     * onError, onReceiptReceived and onSeePhoneNFC call the callback without a null check, so
     * setCallback must run before those events can arrive.
     */
    public class UEMHelper implements UEMiddlewareInterface {

        @Override
        public void onGatewayInfoReceived(JSONObject jsonObject) {

            callback.onGatewayInfoReceived(jsonObject);

        }

        @Override
        public void onConnected() {
            isConnected = true;
            if (callback != null) {
                callback.onConnected();
            }
        }

        @Override
        public void onDisconnected() {
            // The config is dropped on every disconnect, so it has to be set again for the next
            // session.
            terminalConfig = null;
            isConnected = false;
            if (callback != null) {
                callback.onDisconnected();
            }
        }

        @Override
        public void onStatusChanged(String s) {
            if (callback != null) {
                callback.onStatusChanged(s);
            }
            // contains is case-sensitive: "updating firmware" matches but "Updating" does not.
            // Nothing in this class resets isUpdating.
            if (s.contains("updat")) {
                isUpdating = true;
            }
        }

        @Override
        public void onTransactionComplete(UEMTransactionResult ueMTransactionResult) {
            if (callback != null) {
                callback.onTransactionComplete(ueMTransactionResult);
            }
        }

        @Override
        public void onError(UE_ERROR ue_error) {

            // Clearing the config makes getTerminalConfig return null for a config the terminal
            // refused, before the callback sees the error.
            if (ue_error == UE_ERROR.INVALID_TERMINAL_CONFIG) {
                log("Invalid config");
                terminalConfig = null;
            }

            callback.onError(ue_error);
        }

        @Override
        public void onProgressBarUpdateAvailable(String title, String msg, float percent) {
            if (callback != null) {
                callback.onProgressBarUpdateAvailable(title, msg, percent);
            }
        }

        @Override
        public void onReceiptReceived(String s) {
            callback.onReceiptReceived(s);
        }

        @Override
        public void onDeviceInfoReceived(HashMap<String, String> hashMap) {
            // Keeps the map instance as given, so changes the callback makes to it are seen here
            // too.
            deviceInfo = hashMap;
            if (callback != null) {
                callback.onDeviceInfoReceived(hashMap);
            }
        }

        @Override
        public void onSeePhoneNFC(HashMap<String, String> hashMap) {
            callback.onSeePhoneNFC(hashMap);
        }

        @Override
        public void onPromptForPartialAuth(String msg, HashMap<String, String> message) {
            if (callback != null) {
                callback.onPromptForPartialAuth(msg, message);
            }
        }

        @Override
        public void onMerchantCapabilitiesReceived(JSONObject jsonObject) {

            //Save the max capabilities here
            maxMerchCapabilities = merchCapabilitiesJSONToTerminalConfig(jsonObject);
            // what the order and quick-pay settings read before they offer Tip Adjust on an MP200
            mApp.getDBWrapper().updateSetting(AppSettings.CAN_SET_TIP_ADJUST, String.valueOf(
                    maxMerchCapabilities != null && maxMerchCapabilities.isEnable_tip_adjust()));

            // The capabilities and the setting are stored before the callback runs, so its handler
            // can already read both.
            if (callback != null) {
                callback.onMerchantCapabilitiesReceived(jsonObject);
            }
        }

        /**
         * For {"emv":{"contactless":true,"tip_adjust":false}} the result is emv true, contactless
         * true, tip adjust false, and pin debit false because "creditcards" is absent. Without
         * "emv", contactless and tip adjust stay false. An "emv" or "creditcards" object missing
         * its key makes getBoolean throw, and the method returns null.
         */
        private TerminalConfig merchCapabilitiesJSONToTerminalConfig(JSONObject o) {

            boolean emv, contactless, tipAdjust, pinDebit;

            try {
                emv = o.has("emv");
                contactless = tipAdjust = false;
                if (emv) {
                    contactless = o.getJSONObject("emv").getBoolean("contactless");
                    tipAdjust = o.getJSONObject("emv").getBoolean("tip_adjust");
                }
                pinDebit = o.has("creditcards") ?
                        o.getJSONObject("creditcards").getBoolean("pin_debit") : false;

            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

            return new TerminalConfig("MP200", emv, pinDebit, tipAdjust, contactless);
        }
    }


    /**
     * Both methods ignore their text, so middleware log and trace output goes nowhere.
     */
    public OnLog logger = new OnLog() {


        @Override
        public void onLog(String s) {
        }

        @Override
        public void onLogTrace(String s) {
        }
    };

    /**
     * Package-private and does not disconnect first; once uem is null, only the null-checked
     * methods remain usable.
     */
    void destroy() {
        uem = null;

    }

    public void getMerchantCapabilities() {
        uem.getMerchantCapabilities();
    }
}
