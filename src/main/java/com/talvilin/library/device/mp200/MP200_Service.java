/*
 * Bound Android service that holds one mp200_Adapter and passes client calls to it. Clients bind,
 * take the instance from LocalBinder, call init to create the adapter, then setCallback and
 * connect. Until init runs, most calls do nothing and the queries return false. disconnect and
 * destroy drop the adapter, so init must run again before further use. The service is sticky, and
 * onDestroy disconnects whatever adapter it still holds.
 */
package com.talvilin.library.device.mp200;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.talvilin.library.AppSettings;
import com.talvilin.middleware.publicclasses.MP200_TerminalConfig;
import com.talvilin.middleware.publicclasses.TerminalConfig;

import java.util.HashMap;

public class MP200_Service extends Service {

    private mp200_Adapter adapter;
    private final String TAG = MP200_Service.class.getSimpleName();


    //binder for giving client access to the service
    public class LocalBinder extends Binder {
        /**
         * Returns the enclosing instance, so clients bound in the same process call its methods
         * directly.
         */
        public MP200_Service getService() {
            //return this service instance so clients can call public methods
            return MP200_Service.this;
        }
    }

    /**
     * Does nothing before init, and a new adapter made after disconnect starts without a callback,
     * so this must be called again after each init.
     */
    public void setCallback(mp200_Adapter_Callback callback) {
        if (adapter != null) {
            adapter.setCallback(callback);
        }
    }

    private void log(String msg) {
        Log.d(TAG, msg);
    }

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();
    private MP200_TerminalConfig config;

    @Override
    public void onCreate() {
        log("OnCreate Called");
    }

    @Override
    public void onDestroy() {
        log("OnDestroy Called");
        if (adapter != null) {
            adapter.disconnect();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        log("onBind Called");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        log("onUnbind Called");
        // Returning false means the system will not call onRebind when clients bind again.
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //sticky means terminate if killed, recreate/restart when resources available
        log("onStartCommand Called with flags " + flags + " and startID " + startId);
        // With START_STICKY the system may restart the service and deliver a null intent, hence
        // the check.
        if ((intent != null) && (intent.getExtras() != null)) {
            log("bundle = " + intent.getExtras().toString());
        }
        return Service.START_STICKY;
    }

    public static final int CONNECT = 0, DISCONNECT = 1, START_TRAN = 2,
                            CANCEL_TRAN = 3, SET_TERM_CONFIG = 4;

    /**
     * The application object must be an AppSettings or the cast throws; a second call keeps the
     * existing adapter and ignores the new context.
     */
    public void init(Context context) {
        if (adapter == null) {
            adapter = new mp200_Adapter(context, (AppSettings)getApplication());
        }
    }

    public void connect(String connType, String sourceKey, String sourcePin) {
        log("connect Called");
        if (adapter != null) {
            adapter.connect(connType, sourceKey, sourcePin);
        }
    }

    /**
     * Unlike onDestroy, this also drops the adapter, so later calls are no-ops until init creates
     * a new one.
     */
    public void disconnect() {
        log("disconnect Called");
        if (adapter != null) {
            adapter.disconnect();
            adapter = null;
        }

    }

    public void setTermConfig(TerminalConfig config) {
        // config must not be null, since toString is called on it before the adapter check.
        log("setTermConfig Called with " + config.toString());
        if (adapter != null) {
            adapter.setTerminalConfig(config);
        }
    }

    public void cancelTransaction() {
        log("cancelTransaction Called");
        if (adapter != null) {
            adapter.cancelTransaction();
        }
    }

    public void cancelUpdate() {
        log("cancelUpdate Called");
        if (adapter != null) {
            adapter.cancelUpdate();
        }
    }

    public void startTransaction(HashMap<String, String> paramMap, String msg, String desc,
                                 boolean swipe, boolean avsField, boolean overrideMethod) {
        log("startTransaction Called");
        if (adapter != null) {
            adapter.startTransaction(paramMap, msg, desc, swipe, avsField, overrideMethod);
        }
    }

    /**
     * False both when there is no adapter and when the adapter has not yet received its connected
     * event.
     */
    public boolean mp200IsConnected() {
        if (adapter != null) {
            log("Adapter not null..");
            return adapter.isConnected();
        }
        log("Adapter is null");
        return false;
    }

    public void setEmvTo(boolean isSet) {
        if (adapter != null) {
            adapter.setEmvTo(isSet);
        }
    }

    public boolean isEmvSet() {
        if (adapter != null) {
            return adapter.isEmvSet();
        }
        return false;
    }

    public void setDebitMsrTo(boolean isSet) {
        if (adapter != null) {
            adapter.setDebitMsrTo(isSet);
        }
    }

    public boolean isDebitMsrSet() {
        if (adapter != null) {
            return adapter.isDebitMsrSet();
        }
        return false;
    }

    public void setTipAdjustTo(boolean isSet) {
        if (adapter != null) {
            adapter.setTipAdjustTo(isSet);
        }
    }

    public boolean isTipAdjustSet() {
        if (adapter != null) {
            return adapter.isTipAdjustSet();
        }
        return false;
    }

    public void setContactlessTo(boolean isSet) {
        if (adapter != null) {
            adapter.setContactlessTo(isSet);
        }
    }

    public boolean isContactlessSet() {
        if (adapter != null) {
            return adapter.isContactlessSet();
        }
        return false;
    }

    public void setEmvConfigChanged(boolean isSet) {
        if (adapter != null) {
            adapter.setEmvConfigChanged(isSet);
        }
    }

    public boolean hasEmvConfigChanged() {
        if (adapter != null) {
            return adapter.hasEmvConfigChanged();
        }
        return false;
    }

    /**
     * Same adapter call as setTermConfig but without the null check, so init must have run and the
     * adapter must not have been dropped since.
     */
    public void setTerminalConfig(TerminalConfig terminalConfig) {
        log("Setting Terminal Config");
        adapter.setTerminalConfig(terminalConfig);
    }

    /**
     * Returns null if the adapter has no config stored or cleared it on a disconnect event; throws
     * if there is no adapter.
     */
    public TerminalConfig getTerminalConfig() {
        return adapter.getTerminalConfig();
    }

    public void clearCachedFiles() {
        if (adapter != null) {
            adapter.clearCachedFiles();
        }
    }

    /**
     * The result arrives later through the callback's onMerchantCapabilitiesReceived, not as a
     * return value.
     */
    public void getMerchantCapabilities() {
        adapter.getMerchantCapabilities();
    }

    public void getReceipt(String refnum, String email, String phone) {
        adapter.getReceipt(refnum, email, phone);
    }

    /**
     * Null until merchant capabilities have arrived, and also when their JSON could not be read.
     */
    public TerminalConfig getMaxMerchantCapabilities() {
        return adapter.getMaxMerchantCapabilities();
    }

    /**
     * Releases the adapter's middleware without disconnecting it first, then drops the adapter, so
     * init must run before any further call.
     */
    public void destroy() {
        adapter.destroy();
        adapter = null;
    }


}
