/*
 * Connects one card reader over Bluetooth or USB, sends command bytes to whichever link is active,
 * and passes reader events on to the transaction logic, the updater and the app callback.
 * connectMp200 or initBluetooth sets connectionType and builds the shared DeviceHandler and then a
 * link helper, and the link's onConnected leads to onStart. onStart checks the reader against the
 * stored device info, applies a terminal config and either starts updates or reports "Connected".
 * Outgoing bytes pass the connected check in onData, and onFileReceived then picks the writer by
 * connectionType. Most state lives in static ClientState flags, and collaborators are built lazily
 * by getters, which disconnect2 relies on when it drops the updater and data handler.
 */
package com.talvilin.middleware.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.talvilin.middleware.interfaces.OnLog;
import com.talvilin.middleware.publicclasses.MIDDLEWARE_STATUS;
import com.talvilin.middleware.publicclasses.MiddlewareException;
import com.talvilin.middleware.publicclasses.TerminalConfig;
import com.talvilin.middleware.publicclasses.UEMConstants;
import com.talvilin.middleware.publicclasses.UEMiddlewareInterface;
import com.talvilin.middleware.struct.UE_ERROR;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the link, update and status listener interfaces so that the helpers, the
 * DeviceHandler and the UpdateManager can all call back into this one object, which is why the
 * constructor passes itself three times to UpdateManager.
 */
class MP200Device extends MiddlewareErrorHandler implements ConnectionListener, UpdateListener, StatusCallback {
    private final OnLog logCallback;
    private UpdateManager updater;
    final Object lock;
    private BluetoothHelper bluetoothConnection;

    /**
     * Counts connection retries. reconnect2 raises it, and onStart and initBluetooth reset it to
     * zero. onFinished stops retrying once it reaches five.
     */
    int reconnectAttempts;
    private TransactionLogic transactionLogic;
    private DeviceHandler dataHandler;
    private UsbHelper usbHelper;
    private Context context;
    private BluetoothDevice bluetoothDevice;
    private MIDDLEWARE_STATUS status = MIDDLEWARE_STATUS.OK;
    private final String logTag = MP200Device.class.getSimpleName();
    private boolean connecting = false;
    private boolean updating = false;
    /**
     * Set by disconnect2 and consumed by onDeviceDisconnected, which clears it after reporting the
     * disconnect.
     */
    private boolean userDisconnected = false;
    private boolean transactionRequested = false;
    private boolean ready = true;
    /**
     * Stays -1 until a connect method runs, then holds 1 for Bluetooth or 2 for USB. reconnect2
     * and onFileReceived switch on the literals 1 and 2, so these must stay equal to bluetoothType
     * and usbType. While it is -1, outgoing bytes are dropped without an error.
     */
    private int connectionType = -1;
    /**
     * Final fields with constant initializers are compile-time constants, which lets disconnect2
     * use them as case labels.
     */
    private final int usbType = 2;
    private final int bluetoothType = 1;
    private UEMiddlewareInterface callback;
    /**
     * Can still be null when the first log calls run, because logDebug is called before the
     * constructor assigns it. Each log method therefore builds a LogHelper from ClientState's
     * logger when it finds none.
     */
    private LogHelper logHelper;

    @SneakyThrows
    MP200Device(Context context, OnLog logger, UEMiddlewareInterface callback) {
        reconnectAttempts = 0;
        lock = new Object();
        logDebug("MP200 Device Constructor");
        if (context == null) {
            logDebug(" - context is null!");
            throw new MiddlewareException("Context parameter is null");
        } else if (logger != null) {
            this.callback = callback;
            // Registers this instance before the updater is built, because the UpdateManager
            // receives this same object as its listeners.
            MiddlewareRegistry.setCore(this);
            updater = new UpdateManager(this, this, this, callback);
            this.logCallback = logger;
            this.context = context;
            // The logger is registered globally, which logInfo and logDebug depend on when they
            // first create logHelper.
            ClientState.getInstance().setLogger(logger);
            this.logHelper = new LogHelper(logger);
            // Stored statically because loadDeviceInfo, matchesCachedConfig, onStart and
            // getTerminalConfig all read their cached JSON files from this directory.
            ClientState.filesDir = context.getFilesDir().toString();
            logDebug("Constructor complete");
        } else {
            logDebug(" - logger OnLog delegate is null");
            throw new MiddlewareException("logger parameter is null");
        }
    }

    /**
     * Ensures the DeviceHandler exists first, because the UsbHelper is built around it. The
     * Bluetooth helper receives the same handler instance, so both links feed the same decoder.
     */
    private UsbHelper getUsbHelper() {
        logDebug("Getting USB Helper");
        if (dataHandler == null) {
            logDebug("Data Handler is null");
            dataHandler = getDataHandler();
        }

        if (usbHelper == null) {
            logDebug("USB Helper is null");
            usbHelper = new UsbHelper(dataHandler, this);
        }
        logDebug("Returning USB Helper");
        return usbHelper;
    }

    /**
     * Expects bluetoothConnection to be non-null, which disconnect2 checks before calling this.
     * Setting it to null makes the next connect build a fresh helper through
     * getBluetoothConnection.
     */
    private void closeBluetooth() {
        this.bluetoothConnection.disconnect();
        logDebug(this.logTag, "BTH is going null!!");
        this.bluetoothConnection = null;
        onDeviceDisconnected();
    }

    /**
     * The counter goes up before the attempt, so onFinished's check of fewer than five allows five
     * tries after a reset. Bluetooth reuses the device handed to initBluetooth, or otherwise scans
     * paired devices. With connectionType still -1 it returns without connecting, though the
     * counter has already risen.
     */
    private void reconnect2() throws MiddlewareErrorException {
        ++this.reconnectAttempts;
        this.logInfo("Trying reconnect() " + this.reconnectAttempts);
        switch (this.connectionType) {
            case 1:
                if (this.bluetoothDevice == null) {
                    this.connectBluetooth();
                } else {
                    this.connectDevice(this.bluetoothDevice);
                }
                break;
            case 2:
                this.connectionType = 2;
                this.connectUsb();
                break;
            default:
                return;
        }

    }

    /**
     * Always ends in onDeviceDisconnected, so the disconnect is reported even when no USB helper exists.
     */
    private void closeUsb() {
        if (usbHelper != null) {
            usbHelper.disconnect(context);
            usbHelper = null;
        }
        logInfo("usb device is null");
        onDeviceDisconnected();
    }

    /**
     * Replaces ClientState.deviceInfo with a new map built from the cached deviceinfo.json. This
     * gives onStart a stored serial number to compare against the reader. A missing file only
     * prints a stack trace, and a null result leaves the previous map in place.
     */
    private void loadDeviceInfo() {
        UpdateDownloader dl = new UpdateDownloader(this, this);

        try {
            JSONObject deviceInfo = dl.loadCachedJson(ClientState.filesDir, "deviceinfo.json", false);
            if (deviceInfo != null) {
                HashMap data = new HashMap();
                this.logDebug("Parsing keys");
                Iterator keys = deviceInfo.keys();

                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    if (!(key instanceof String)) {
                        break;
                    }

                    this.logDebug(" - " + key);

                    // A key whose getString throws is skipped, and the remaining keys are still
                    // copied.
                    try {
                        data.put(key, deviceInfo.getString(key));
                    } catch (JSONException ignored) {
                        ;
                    }
                }

                ClientState.deviceInfo = data;
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Goes through onData, so the reboot command is sent only while ClientState.connected is true.
     * Otherwise it is reported as NOT_CONNECTED.
     */
    private void rebootDevice() {
        byte[] rebootBytes = CommandFactory.rebootCommand();
        this.onData(rebootBytes);
    }

    /**
     * getDataHandler assigns the field itself, so its return value is not needed here. The handler
     * is given the updater as its controller before the link opens, so responses that arrive
     * during the connect already reach the updater.
     */
    private void connectDevice(BluetoothDevice bluetoothDevice) {
        if (dataHandler == null) {
            this.getDataHandler();
        }
        if (bluetoothConnection == null) {
            bluetoothConnection = this.getBluetoothConnection();
        }
        dataHandler.setController(this.getUpdater());
        bluetoothConnection.connect(bluetoothDevice);
    }

    /**
     * Returns true only when the cached config produces the same MD5 key and the same hashCode as
     * the new one. A missing or unreadable cache, or a cached config that cannot be converted,
     * gives false, and applyConfigOnConnect then forces an update check.
     */
    private boolean matchesCachedConfig(TerminalConfig newConfig) {
        String newConfigKey = this.buildConfigKey(newConfig);

        JSONObject cachedJson;
        try {
            cachedJson = updater.loadCachedJson(ClientState.filesDir, "userterminalconfig.json", false);
        } catch (FileNotFoundException e) {
            this.logInfo("No match with previous terminal config");
            return false;
        }

        if (cachedJson == null) {
            this.logInfo("No previous terminal config");
            return false;
        }

        this.logInfo("Found cached terminal config");
        TerminalConfig prevConfig = UpdateDownloader.toTerminalConfig(cachedJson);
        return prevConfig == null ? false : this.buildConfigKey(prevConfig).equals(this.buildConfigKey(newConfig)) && prevConfig.hashCode() == newConfig.hashCode();
    }

    private void reportError(MiddlewareErrorException e) {
        this.onFailure(e.getErrorCode());
    }

    /**
     * A null config returns after the first log line and keeps the four ClientState feature flags
     * from earlier. Otherwise each flag is copied over.
     */
    private void applyTerminalConfig(TerminalConfig config) {
        this.logInfo("Applying Terminal Config");
        if (config == null) {
            return;
        }
        ClientState.contactlessEnabled = config.isEnable_contactless();
        this.logInfo(" - contactlessEnabled = " + ClientState.contactlessEnabled);
        ClientState.debitMsrEnabled = config.isEnable_debit_msr();
        this.logInfo(" - msrDebitEnabled = " + ClientState.debitMsrEnabled);
        ClientState.emvEnabled = config.isEnable_emv();
        this.logInfo(" - emvEnabled = " + ClientState.emvEnabled);
        ClientState.tipAdjustEnabled = config.isEnable_tip_adjust();
        this.logInfo(" - tipAdjust = " + ClientState.tipAdjustEnabled);
    }

    /**
     * A missing usbHelper counts as "not connected" and goes through onFailure. Send failures go
     * to the transaction logic when one exists, and to reportError otherwise.
     */
    private void writeUsb(byte[] data) {
        if (usbHelper != null) {
            // Logs the raw command decoded as a String in the platform charset.
            this.logInfo("Writing to USB " + new String(data));

            try {
                int bytesSent = getUsbHelper().send(data);
                this.logDebug("------USB------Bytes Sent = " + bytesSent);
                return;
            } catch (MiddlewareErrorException e) {
                if (transactionLogic != null) {
                    transactionLogic.handleBaseException(e);
                    return;
                }
                reportError(e);
                return;
            }
        }
        logDebug("Not connected in WriteUSB, usbh is null");
        this.onFailure(MiddlewareError.NOT_CONNECTED);
    }

    private void notifyStatusChanged(String statusMessage) {
        logInfo("Status Changed:");
        if (callback != null) {
            callback.onStatusChanged(statusMessage);
        }
    }

    /**
     * Unlike writeUsb, a missing helper is created here rather than reported, and the write is
     * then tried on it. Write failures follow the same route as in writeUsb.
     */
    private void writeBluetooth(byte[] data) {
        if (bluetoothConnection == null) {
            getDataHandler();
            bluetoothConnection = this.getBluetoothConnection();
        }
        try {
            bluetoothConnection.write(data);
        } catch (MiddlewareErrorException e) {
            if (transactionLogic != null) {
                transactionLogic.handleBaseException(e);
            } else {
                reportError(e);
            }
        }
    }

    private DeviceHandler getDataHandler() {
        if (dataHandler == null) {
            dataHandler = new DeviceHandler(this, logCallback, getUpdater(), this);
        }
        return dataHandler;
    }

    /**
     * The current connectionType is passed by value when the instance is first created. Later
     * calls return that same instance.
     */
    private TransactionLogic getTransactionLogic() {
        if (transactionLogic == null) {
            transactionLogic = new TransactionLogic(connectionType, callback, logCallback, this, this);
        }
        return transactionLogic;
    }

    /**
     * Lets BluetoothHelper pick a paired reader by itself. initBluetooth is the path that names a
     * specific device.
     */
    private void connectBluetooth() throws MiddlewareErrorException {
        // The returned instance is not used, only the call itself.
        ClientState.getInstance();
        connectionType = bluetoothType;
        dataHandler = getDataHandler();
        bluetoothConnection = this.getBluetoothConnection();
        bluetoothConnection.connectToPairedDevice(context);
    }

    private BluetoothHelper getBluetoothConnection() {
        this.getDataHandler();
        if (bluetoothConnection == null) {
            bluetoothConnection = new BluetoothHelper(dataHandler, logCallback);
        }
        return bluetoothConnection;
    }

    /**
     * Returns once findDevice has been started. ClientState.connected becomes true only later,
     * when the link reports back and onStart runs.
     */
    private void connectUsb() {
        ClientState.getInstance();
        this.logInfo("Initializing USB connection..");
        connectionType = usbType;
        dataHandler = getDataHandler();
        this.logInfo("connecting");
        getUsbHelper().findDevice(context);
        this.logDebug("Connect was called");
    }

    /**
     * Joins the name, the device name and the four feature flags with colons, for example
     * "Shop:Reader1:true:false:true:true", and hashes that string. Any change to one of these six
     * values changes the key.
     */
    public String buildConfigKey(TerminalConfig config) {
        String configString = config.getConfigName() + ":" + config.getDeviceName() + ":" + config.isEnable_emv() + ":" + config.isEnable_debit_msr() + ":" + config.isEnable_tip_adjust() + ":" + config.isEnable_contactless();
        return UpdateDownloader.md5(configString);
    }

    /**
     * Runs each time a link reports that it is connected, and decides between starting updates,
     * resuming them, or telling the app it is connected.
     */
    @Override
    public void onStart() {
        this.reconnectAttempts = 0;
        logDebug("Connected called");
        ClientState.connected = true;
        // Compares the last four characters of the current device name with the stored serial. A
        // name of "MP200-9876" gives "9876". This needs a device name of at least four characters.
        // On a mismatch, the cached device info and KSN params are dropped and fetched again from
        // the reader.
        if (ClientState.deviceName != null && ClientState.deviceInfo != null && ClientState.deviceInfo.get("serialNum") != null) {
            String deviceName = ClientState.deviceName;
            String thisLast4 = deviceName.substring(deviceName.length() - 4);
            this.logDebug("Last 4 of this MP200 Device name = " + thisLast4);
            String lastSerialNum = ClientState.deviceInfo.get("serialNum");
            // Takes the four characters before the last one of the stored serial, so
            // "XYZ01234567Q" gives "4567". A stored "serialNum" must be at least five
            // characters long, or this throws.
            String deviceLast4 = lastSerialNum.substring(lastSerialNum.length() - 5, lastSerialNum.length() - 1);
            this.logDebug("Last 4 of Last MP200 Device name = " + deviceLast4);
            this.logDebug("Is this device the last device we connected? " + deviceLast4.equals(thisLast4));
            if (!deviceLast4.equals(thisLast4)) {
                ClientState.deviceInfo = null;
                ClientState.ksnParams = null;
                this.getUpdater().fetchDeviceInfo(false);
            }
        }

        // A null terminalConfig means applyConfigOnConnect was not called this session. The cached
        // config file is used instead, and the update check is skipped even when loading it fails.
        if (ClientState.terminalConfig == null) {
            try {
                JSONObject cachedJson = this.updater.loadCachedJson(ClientState.filesDir, "userterminalconfig.json", false);
                if (cachedJson == null) {
                    this.logDebug("No cached terminal config found");
                } else {
                    TerminalConfig tc = UpdateManager.toTerminalConfig(cachedJson);
                    this.logDebug("Applying cached config: " + cachedJson.toString());
                    this.applyTerminalConfig(tc);
                }
            } catch (Exception e) {
                logDebug("Unable to load/find a cached terminal config found");
            }

            ClientState.skipUpdateCheck = true;
        }

        if (ClientState.rebootPending) {
            this.logDebug(" - updater is waiting for reboot");
        }

        logDebug(" - checking terminal config");

        if (ClientState.updateInProgress) {
            logInfo( " - Updating device in progress");
        }

        if (ClientState.skipUpdateCheck) {
            logDebug(" - Skipping software update check");
        }

        if (ClientState.secondPass) {
            logDebug(" - BYPASSSING update because we are on our second pass");
        }

        // Only check for updates when no reboot, update, skip or second pass is pending
        boolean checkForUpdates = !ClientState.rebootPending && !ClientState.updateInProgress
                && !ClientState.skipUpdateCheck && !ClientState.secondPass;

        if (checkForUpdates) {
            this.getUpdater().startUpdates();
        } else {
            // Incoming data is accepted again unless a transaction is already running, in which
            // case the existing ignoreData setting is kept.
            if(!ClientState.transStarted) {
                logDebug("Connected and transaction not started, Setting ignoreData false");
                ClientState.ignoreData = false;
            }
            ClientState.connectionComplete = true;
            logDebug("connected() but isUpdating = " + ClientState.updateInProgress);
            if (!ClientState.updateInProgress) {
                // Everything is off, just connect
                ClientState.secondPass = false;
                notifyStatusChanged("Connected");
                // callback must be set by now, or this call fails.
                callback.onConnected();
                return;
            }

            logDebug("Still updating, not calling back connected");
            notifyStatusChanged("Resuming updates");
            // An update interrupted by a disconnect continues from here instead of the app
            // receiving onConnected.
            updater.resumeUpdates(null, true);
        }

    }

    /**
     * Saves the API credentials and the device so that reconnect2 can later reconnect to the same
     * reader. The host is checked for null but not stored here.
     */
    protected void initBluetooth(BluetoothDevice device, String source_key, String pin, String host) throws MiddlewareException {
        if(device == null) {
            throw new MiddlewareException("Bluetooth parameter device is null");
        } else if(source_key == null) {
            throw new MiddlewareException("Source Key parameter is null");
        } else if(pin == null) {
            throw new MiddlewareException("PIN parameter is null");
        } else if(host == null) {
            throw new MiddlewareException("Host parameter is null");
        } else {
            this.reconnectAttempts = 0;
            ClientState.apiKey = source_key;
            ClientState.apiPin = pin;
            this.bluetoothDevice = device;
            this.connectionType = this.bluetoothType;
            this.connectDevice(device);
        }
    }

    /**
     * Null and HANDLED codes are ignored. With andCallback true, the code is mapped to a UE_ERROR
     * and sent straight to the app. Otherwise the transaction logic gets the first chance, then
     * any existing updater takes it, even when no update is running. Only when there is no updater
     * does the app receive it directly.
     */
    @Override
    public void onStatus(MiddlewareError status, boolean andCallback) {
        if (status != null && status != MiddlewareError.HANDLED) {
            if (andCallback) {
                UE_ERROR userError = super.toUserError(status);
                if (userError != null) {
                    userError.ordinal();
                    this.callback.onError(userError);
                }

            } else {
                if (transactionLogic != null) {
                    logDebug("TransLogic is not null, try and handle there");
                    if (transactionLogic.handleError(status)) {
                        return;
                    }
                }
                logDebug("TransLogic did not handle the error");
                if (updater != null) {
                    logDebug("Updater not null, sending to updater");
                    updater.filterUpdateError(status);
                    return;
                }

                logDebug("Updater is null.. Filter and callback");
                UE_ERROR callbackError = super.toUserError(status);
                if (callbackError != null) {
                    callback.onError(callbackError);
                }
            }
        }

    }

    /**
     * A null error code does nothing, not even logging. A code that toUserError maps to null is
     * logged but not passed on.
     */
    @Override
    void handleException(MiddlewareErrorException e) {
        if(e.getErrorCode() != null) {
        this.logInfo("Base Middleware Exception Caught: " + e.getErrorCode());
        this.logDebug("Dev Reason: " + e.getReason());
        if (this.callback != null) {
            UE_ERROR err = super.toUserError(e.getErrorCode());
            if (err != null) {
                this.callback.onError(err);
            }
        } else {
            this.logDebug("Callback null while handling exception");
        }
    }
    }

    /**
     * Inverts the flag. andCallback true sends the error through the transaction and updater chain
     * in onStatus, and false sends it straight to the app.
     */
    @Override
    public void onExceptionHandled(MiddlewareErrorException e, boolean andCallback) {
        this.onStatus(e.getErrorCode(), !andCallback);
    }

    /**
     * Routed to the ICC offline approval handler, like onIccOfflineApproval.
     */
    @Override
    public void notifyEvent(DeviceResponse response) {
        if (transactionLogic != null) {
            transactionLogic.onIccOfflineApproval(response);
        }
    }

    /**
     * Must be called while no reader is connected and no update is running, or it reports
     * DEVICE_CONNECTED and changes nothing. It resets the session flags and then decides whether
     * the next onStart should check for updates.
     */
    @SneakyThrows
    protected void applyConfigOnConnect(TerminalConfig newConfig, boolean forceUpdateCheck) {
        if(newConfig == null) {
            throw new MiddlewareException("Terminal Config parameter is null");
        } else {
            if (updater == null) {
                updater = new UpdateManager(this, this, this, callback);
            }

            if (ClientState.updateInProgress || this.isConnected()) {
                this.onError(UE_ERROR.DEVICE_CONNECTED);
                return;
            }
        }

        ClientState.resetFlags();

        // A changed or uncached config is stored as pending for the updater and turns on the
        // update check. A matching config takes effect at once, and the cached device info is
        // loaded for onStart's serial comparison.
        if (forceUpdateCheck || !this.matchesCachedConfig(newConfig)) {
            ClientState.pendingTerminalConfig = newConfig;
            this.logInfo("Terminal config is different from last, performing update check on connect");
            ClientState.skipUpdateCheck = false;
        } else {
            this.logInfo("Terminal config is same as last, skipping update check");
            ClientState.skipUpdateCheck = true;
            this.applyTerminalConfig(newConfig);
            this.loadDeviceInfo();
        }

        // Set in both branches, which makes onStart skip its fallback to the cached config file.
        ClientState.terminalConfig = newConfig;
    }

    @Override
    public void onFallback(UEMConstants.CardEntryMode cardEntryMode) {
        if (transactionLogic != null) {
            transactionLogic.onFallback(cardEntryMode);
        }
    }

    void setCallback(UEMiddlewareInterface callback) throws MiddlewareException {
        if (callback == null) {
            throw new MiddlewareException("callback parameter is null");
        }
        this.callback = callback;
    }

    /**
     * UE_ERROR.HANDLED marks an error that has already been reported, so it is not passed to the
     * app a second time.
     */
    @Override
    public void onError(UE_ERROR error) {
        if (error == null) {
            logDebug("Null error ecountered, ignoring");
        } else if (error == UE_ERROR.HANDLED) {
            logDebug("Already handled by this time");
        } else {
            callback.onError(error);
        }
    }

    @Override
    protected void logInfo(String s) {
        if (logHelper == null) {
            logHelper = new LogHelper(ClientState.getInstance().getLogger());
        }
        logHelper.info(MP200Device.class.getSimpleName(), s);
    }

    @Override
    protected void logInfo(String s, String s1) {
        if (logHelper == null) {
            logHelper = new LogHelper(ClientState.getInstance().getLogger());
        }
        logHelper.info(s, s1);
    }

    @Override
    public void onProgressUpdate(String statusString, String secondsLeft, float percentage) {
        callback.onProgressBarUpdateAvailable(statusString, secondsLeft, percentage);
    }

    /**
     * Uses the credentials stored by the last connect.
     */
    public void requestReceipt(String templateId, String refNum, String returnType) {
        this.requestReceiptDetailed(templateId, refNum, ClientState.apiKey, ClientState.apiPin, returnType);
    }

    /**
     * The host format is checked before the null checks, and a null host passes this first test
     * and is then refused below. A connection type other than "BT" or "USB" stores the credentials
     * and host but opens no link.
     */
    @SneakyThrows
    protected void connectMp200(String connectionType, String sourceKey, String pin, String host) {
        // Make sure our host is valid; an address from gateway.url may carry its scheme and port
        if (host != null && !host.matches("^(https?://)?[a-zA-Z0-9\\-\\.]+(:[0-9]+)?$")) {
            throw new MiddlewareException("Host can only contain alphanumeric characters, dots, and dashes");
        }

        if(connectionType == null) {
            throw new MiddlewareException("Connection type parameter is null");
        } else if(sourceKey == null) {
            throw new MiddlewareException("Source Key parameter is null");
        } else if(pin == null) {
            throw new MiddlewareException("PIN parameter is null");
        } else if(host == null) {
            throw new MiddlewareException("Host parameter is null");
        } else {
            this.logDebug("Connecting MP200 with " + connectionType);
            this.notifyStatusChanged("Connecting MP200 with " + connectionType);
            ClientState.apiKey = sourceKey;
            ClientState.apiPin = pin;
            this.logDebug("Setting host to " + host);
            ClientState.host = host;

            if (connectionType.equals("BT")) {
                this.connectionType = bluetoothType;
                try {
                    this.connectBluetooth();
                } catch (MiddlewareErrorException e) {
                    handleException(e);
                }
            } else if (connectionType.equals("USB")) {
                this.connectionType = usbType;
                this.connectUsb();
            }
        }

    }

    /**
     * Removes every non-digit from refNum and needs at least five digits to remain. "RN-12 345"
     * becomes "12345" and is accepted, while "A12-34" becomes "1234" and is refused. The request
     * uses the host and credentials from ClientState.
     */
    @SneakyThrows
    public void requestReceiptDetailed(String templateId, String refNum, String sourceKey, String pin, String returnType) {
        if(templateId == null) {
            throw new MiddlewareException("template is required");
        } else if(refNum == null) {
            throw new MiddlewareException("RefNum is required");
        } else {
            String trimmedRefNum = refNum.replaceAll("[^0-9]", "");
            if(trimmedRefNum.length() < 5) {
                throw new MiddlewareException("Invalid transaction RefNum");
            } else if(returnType == null) {
                throw new MiddlewareException("returnType is required");
            } else {
                new ReceiptRenderer(this,  ClientState.host,  ClientState.apiKey, ClientState.apiPin).requestReceipt(trimmedRefNum, templateId, returnType);
            }
        }
    }

    @Override
    public void onResponse(HashMap<String, String> data) {
        if (transactionLogic != null) {
            transactionLogic.onResponse(data);
        }
    }

    /**
     * The checks run in order. A running transaction is refused first. If no reader is connected,
     * a transaction logic is created and NOT_CONNECTED goes through it. A running update is
     * refused next. QuickChip is stored before any of these checks, so it changes even when the
     * request is refused.
     */
    @SneakyThrows
    void startTransaction(HashMap<String, String> transactionInfo, boolean processContactless,
                          boolean collectCVV2, boolean overrideQuickChip, boolean collectBillingInfo) throws IOException {
        if(transactionInfo == null) {
            throw new MiddlewareException("Transaction info parameter is null");
        } else {
            ClientState.quickChip = overrideQuickChip;
            this.logInfo("QuickChip is: " + (overrideQuickChip?"enabled":"disabled"));
            if (ClientState.transStarted) {
                this.onError(UE_ERROR.TRANSACTION_ALREADY_IN_PROCESS);
            } else if (!ClientState.connected) {
                this.transactionRequested = true;
                ClientState.error = UE_ERROR.NOT_CONNECTED;
                // getTransactionLogic creates an instance if needed, so this error path also
                // leaves one in place for later events.
                this.getTransactionLogic().handleMiddlewareError(MiddlewareError.NOT_CONNECTED);
            } else {
                if (ClientState.updateInProgress) {
                    this.onError(UE_ERROR.UPDATING);
                    return;
                }

                this.status = MIDDLEWARE_STATUS.OK;
                if (this.status == MIDDLEWARE_STATUS.OK) {
                    this.transactionRequested = true;
                    this.transactionLogic = this.getTransactionLogic();
                    this.transactionLogic.startTransaction(transactionInfo, processContactless,
                            collectCVV2, overrideQuickChip, collectBillingInfo);
                } else {
                    boolean hasMessage = false;
                    String message = "";
                    switch (this.status) {
                        case MIDDLEWARE_NEEDS_UPDATE:
                            message = "Need Middleware Update!";
                            hasMessage = true;
                            break;
                        case CASTLES_NEEDS_UPDATE:
                            message = "Need Castles Update!";
                            hasMessage = true;
                    }

                    if (hasMessage) {
                        this.notifyStatusChanged(message);
                    }
                }

            }
        }
    }

    /**
     * Goes through onStatusChanged, which cancels the transaction and sends the reboot command
     * only when a transaction logic exists. Without one, only the transaction flags are cleared.
     */
    void requestReboot(boolean andUpdate) {
        onStatusChanged(MiddlewareError.USER_REQUESTED_REBOOT);
    }

    /**
     * A null result, or andCallback being false, leaves delivery to the updater. In that case the
     * app gets the capabilities or gateway info later through its callback.
     */
    void fetchCapabilities(boolean isMerchant, boolean andCallback) throws MiddlewareException {
        if (ClientState.updateInProgress) {
            this.onError(UE_ERROR.UPDATING);
            return;
        }
        // The merchant flag chooses between merchant capabilities and gateway info, both here and
        // in the callback chosen below.
        JSONObject caps = this.getUpdater().getCapabilitiesOrGatewayInfo(isMerchant, andCallback);
        if(caps != null && andCallback) {
            if(isMerchant) {
            this.callback.onMerchantCapabilitiesReceived(caps);
            } else {
            this.callback.onGatewayInfoReceived(caps);
            }
        }else{
            logDebug("Capabilities/info null in singleton, wait for callback");
        }

    }

    /**
     * Every outgoing command from this class and from the updater passes this connected check
     * before onFileReceived picks the link.
     */
    @Override
    public void onData(byte[] data) {
        if (ClientState.connected) {
            onFileReceived(data);
        } else {
            logInfo("Not connected when command sent");
            // should not send command if device did not step to connected

            MiddlewareError err = MiddlewareError.NOT_CONNECTED;
            handleException(createException(err, "Device is not connected, cannot send command"));
        }
    }

    @Override
    public void onUpdateFinished() {
        this.logInfo("Update Finished!");
        this.updating = false;
    }

    /**
     * In every case, transStarted ends false and transFinished ends true, even when no transaction
     * logic exists and the switch is skipped.
     */
    @Override
    public void onStatusChanged(MiddlewareError statusCode) {
        logInfo(logTag, "onTransactionCancelled()" + statusCode.toString());
        if (transactionLogic != null) {
            switch (statusCode) {
                case TRANSACTION_CANCEL_BUTTON:
                    transactionLogic.userRequestedCancel();
                    transactionLogic.handleMiddlewareError(statusCode);
                    break;
                case TRANSACTION_CARD_REMOVED:
                    // When the reader is waiting for the card to be pulled out, a removal
                    // completes the flow instead of cancelling it.
                    if (ClientState.waitForCardRemoval) {
                        transactionLogic.userRemovedCard();
                    } else {
                        transactionLogic.userRequestedCancel();
                        transactionLogic.handleMiddlewareError(statusCode);
                    }
                    break;
                case USER_REQUESTED_REBOOT:
                    transactionLogic.userRequestedCancel();
                    transactionLogic.handleMiddlewareError(statusCode);
                    rebootDevice();
                    // falls through
                case MP200_COMMAND_TIMEOUT:
                    // A reboot request reaches this point too, so after the reboot command is sent
                    // the error is set to MP200_COMMAND_TIMEOUT and the transaction is cancelled.
                    ClientState.error = UE_ERROR.MP200_COMMAND_TIMEOUT;
                    transactionLogic.cancelTransaction();
                    break;
                case MP200_HOST_CANCEL:
                    this.notifyStatusChanged("Transaction Cancelled Successfully");
                    break;
                default:
                    logDebug("Uncaught condition in MP200_Device.onTransactionCancelled()");
                    MiddlewareErrorException statusChangeException = new MiddlewareErrorException(statusCode, "Uncaught condition in MP200_Device.onTransactionCancelled()");
                    handleException(statusChangeException);
            }
        }
        ClientState.transStarted = false;
        ClientState.transFinished = true;
    }

    @Override
    public void onDeviceError(MiddlewareErrorException e) {
        handleException(e);
    }

    @Override
    public void onEventReceived(DeviceResponse response) {
        if (transactionLogic != null) {
            transactionLogic.onIccOfflineDecline(response);
        }
    }

    @Override
    protected void logDebug(String message) {
        if (logHelper == null) {
            logHelper = new LogHelper(ClientState.getInstance().getLogger());
        }
        logHelper.debug(MP200Device.class.getSimpleName(), message);
    }

    @Override
    protected void logDebug(String tag, String message) {
        if (logHelper == null) {
            logHelper = new LogHelper(ClientState.getInstance().getLogger());
        }
        logHelper.debug(tag, message);
    }

    @Override
    public void onDeviceInfo(HashMap<String, String> data) {
        callback.onDeviceInfoReceived(data);
    }

    public void setTransactionFlag(boolean mp3000ContainsA33) {
        if (transactionLogic != null) {
            transactionLogic.onPartialResults(mp3000ContainsA33);
        }
    }

    /**
     * Chooses the writer by connectionType. When no link type has been set, the bytes are
     * discarded.
     */
    @Override
    public void onFileReceived(byte[] fileBytes) {
        switch (connectionType) {
            case 1:
                writeBluetooth(fileBytes);
                break;
            case 2:
                writeUsb(fileBytes);
                break;
            default:
                return;
        }
    }

    /**
     * Refused with DEVICE_CONNECTED both during an update and while a reader is connected, because
     * the files are cleared only when neither applies.
     */
    void clearCachedFiles() {
        if (ClientState.updateInProgress) {
            this.onError(UE_ERROR.DEVICE_CONNECTED);
        } else if (this.isConnected()) {
            this.onError(UE_ERROR.DEVICE_CONNECTED);
        } else {
            logDebug("clearCachedFiles called");
            // disconnect drops the updater, so one is made again to clear the files
            this.logInfo("Clearing Cached Files");
            getUpdater().clearUpdateFiles();

        }
    }

    /**
     * A running update takes every status first. A cancel button or card removal then cancels the
     * transaction without telling the app. Any other status except null or HANDLED is mapped to a
     * UE_ERROR and sent to the app.
     */
    @Override
    public void onFailure(MiddlewareError statusCode) {
        if (updater != null && ClientState.updateInProgress) {
            logDebug("Update method has been called");
            updater.filterUpdateError(statusCode);
        } else if (statusCode == MiddlewareError.TRANSACTION_CANCEL_BUTTON || statusCode == MiddlewareError.TRANSACTION_CARD_REMOVED) {
            if (transactionLogic != null) {
                transactionLogic.userRequestedCancel();
            }
        } else if (statusCode != null && statusCode != MiddlewareError.HANDLED) {
            UE_ERROR userError = super.toUserError(statusCode);
            if (userError != null) {
                callback.onError(userError);
            }
        }
    }

    @Override
    public void onEventFinished(DeviceResponse response) {
        if (transactionLogic != null) {
            transactionLogic.onNfcOfflineApproval(response);
        }
    }

    @Override
    public void onMessage(String data) {
        this.callback.onReceiptReceived(data);
    }

    /**
     * Merges into the existing device info, and keys already present are overwritten with the new
     * values.
     */
    @Override
    public void onParams(HashMap<String, String> params) {
        this.logInfo("Received Device Info Response details");

        if (ClientState.deviceInfo == null) {
            ClientState.deviceInfo = params;
        } else {
            ClientState.deviceInfo.putAll(params);
        }

    }

    /**
     * Rebuilds the updater after disconnect2 has set it to null.
     */
    protected UpdateManager getUpdater() {
        if (this.updater == null) {
            updater = new UpdateManager(this, this, this, callback);
        }

        return updater;
    }

    @Override
    public void onEventProcessed(DeviceResponse response) {
        if (transactionLogic != null) {
            transactionLogic.onNfcOfflineDecline(response);
        }
    }

    /**
     * Keeps bonded Bluetooth devices whose name contains "MP200". Devices without a name are
     * skipped.
     */
    ArrayList<BluetoothDevice> getBondedMp200Devices() {
        Set<BluetoothDevice> bondedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();

        ArrayList<BluetoothDevice> list = new ArrayList<>();

        for (BluetoothDevice device : bondedDevices) {
            if (device.getName() != null && device.getName().contains("MP200")) {
                list.add(device);
            }
        }
        return list;
    }

    @Override
    public void onEventFailed(DeviceResponse response) {
        if (transactionLogic != null) {
            transactionLogic.onSeePhoneNfc(response);
        }
    }

    @SneakyThrows
    public void fetchMerchantCapabilities() {
        try {
            this.fetchCapabilities(true, true);
        } catch (Exception e) {
            throw new MiddlewareException("Merchant capabilities not available");
        }
    }

    @Override
    public void onEventStarted(DeviceResponse response) {
        if (transactionLogic != null) {
            transactionLogic.onGoOnline(response);
        }
    }

    public void fetchGatewayInfo() throws MiddlewareException {
        try {
            this.fetchCapabilities(false, true);
        } catch (Exception e) {
            throw new MiddlewareException("Gatway info not available");
        }

    }

    /**
     * Cancels any running update and transaction, clears session state and drops the updater and
     * data handler, then closes whichever link is in use. Closing the link leads to
     * onDeviceDisconnected, which reports the disconnect.
     */
    void disconnect2() {
        logInfo("disconnect was called by the user, connType =  " + connectionType);
        // Set before anything else so that onDeviceDisconnected reports "Disconnected" to the caller even if
        // ClientState.connected is already false by then.
        userDisconnected = true;
        if (ClientState.updateInProgress) {
            updater.cancelUpdate();
        }

        logInfo("disconnect() transStarted = " + ClientState.transStarted);
        if (ClientState.transStarted) {
            // Recorded before cancelling, so the cancellation carries DEVICE_DISCONNECTED as its
            // error.
            ClientState.error = UE_ERROR.DEVICE_DISCONNECTED;
            if (transactionLogic == null) {
                transactionLogic = getTransactionLogic();
            }
            transactionLogic.cancelTransaction();
        }

        ClientState.updateInProgress = false;
        // Dropped here so that the next use goes through getUpdater and getDataHandler and starts
        // from fresh instances.
        updater = null;
        ClientState.resetSession();
        dataHandler = null;
        // Cleared before the link closes, because the caller's onDisconnected may clear the cached
        // files, which is refused while connected.
        ClientState.connected = false;
        String message;
        switch (connectionType) {
            case bluetoothType:
                if (bluetoothConnection != null) {
                    logInfo("Disconnecting BT");
                    closeBluetooth();
                } else {
                    message = "BTH null";
                    logDebug(message);
                }
                break;
            case usbType:
                if (usbHelper != null) {
                    logInfo("Disconnecting USB");
                    closeUsb();
                    ClientState.connected = false;
                } else {
                    message = "USBH null when disconnect called";
                    logDebug(message);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called when a connect attempt fails. It sleeps 500 ms on the calling thread and then
     * retries. Counting from zero, attempts 1 to 5 are retried, and once the counter reaches 5 the
     * app gets NO_DEVICES_FOUND. An interrupt during the sleep prints a stack trace and stops
     * retrying.
     */
    @Override
    public void onFinished() {
        logDebug("onConnectionFailed called ");
        try {
            if (reconnectAttempts < 5) {
                this.logInfo("Trying to reconnect");
                Thread.sleep(500L);
                this.reconnect2();
            } else {
                this.onError(UE_ERROR.NO_DEVICES_FOUND);
            }
        } catch (MiddlewareErrorException e) {
            handleException(e);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * A user disconnect is always reported. Otherwise only the first report while connected
     * counts, and repeats return early. During an update the updater is told instead of the app.
     * If a transaction was running, incoming data is ignored from then on.
     */
    @Override
    public void onDeviceDisconnected() {
        if (userDisconnected) {
            userDisconnected = false;
            notifyStatusChanged("Disconnected");
            callback.onDisconnected();
        } else {
            if (!ClientState.connected) {
                return;
            }
            ClientState.connected = false;
            logInfo(logTag, "disconnected() called");
            if (!ClientState.updateInProgress) {
                this.notifyStatusChanged("Disconnected");
                callback.onDisconnected();
                logDebug("DISCONNECTED!!");
                logDebug("TRANS STARTED? " + ClientState.transStarted);
                if (ClientState.transStarted) {
                    ClientState.ignoreData = true;
                    logDebug("Setting ignore data true");
                }
            } else {
                getUpdater().setConnected(false);
            }
        }
    }

    synchronized boolean isConnected() {
        return ClientState.connected;
    }

    @Override
    public void onCancel() {
        if (this.transactionLogic != null) {
            this.transactionLogic.onCancel();
        }

    }

    @Override
    public void onReset() {
        if (transactionLogic != null) {
            transactionLogic.onReset();
        }
    }

    protected void onTransactionDone() {
        if (transactionLogic != null) {
            transactionLogic.userRequestedCancel();
        }
    }

    /**
     * Holds the background thread that fetches device info for a manual update, so that a second
     * startUpdate while it is still running does not start another one.
     */
    Thread updateThread;
    void startUpdate() {
        if (ClientState.updateInProgress) {
            onError(UE_ERROR.UPDATING);
            return;
        }

        if (updateThread != null && updateThread.isAlive()) {
            logDebug("Already started. Wait for onDeviceInfoReceived()");
        } else {
            updateThread = new Thread() {
                @Override
                public void run() {
                    // Runs off the caller's thread, with the flag set to true.
                    getUpdater().fetchDeviceInfo(true);
                }
            };
            updateThread.start();
        }
    }

    /**
     * Sends the cancel command through onFileReceived, which skips the connected check in onData.
     */
    @Override
    public void onRetry() {
        logDebug("Sending cancel command");
        onFileReceived(CommandFactory.buildCancel());
    }

    @Override
    public void onClose() {
        if (transactionLogic != null) {
            transactionLogic.restartTransaction();
        }
    }

    /**
     * Reports UPDATING to the app during an update but still returns the fixed version string.
     */
    public String getFirmwareVersion() {
        if (ClientState.updateInProgress) {
            this.onError(UE_ERROR.UPDATING);
        }

        ClientState.getInstance();
        return "2.3";
    }

    public String getAppVersion() {
        return ClientState.appVersion;
    }

    /**
     * Cancels the update. The disconnect named in the last log line does not happen here.
     */
    @Override
    public void onTimeout() {
        this.logDebug("Getting updater and cancelling update");
        this.getUpdater().cancelUpdate();
        this.logDebug("Disconnecting");
    }

    /**
     * Prefers the config held in memory, then the cached file. Returns null when neither exists or
     * the file cannot be read.
     */
    public TerminalConfig getTerminalConfig() {
        if (ClientState.terminalConfig != null) {
            return ClientState.terminalConfig;
        } else {
            JSONObject jsonData = null;

            try {
                jsonData = this.getUpdater().loadCachedJson(ClientState.filesDir, "userterminalconfig.json", false);
            } catch (FileNotFoundException e) {
                return null;
            }

            return jsonData == null ? null : UpdateDownloader.toTerminalConfig(jsonData);
        }
    }

    @Override
    public void onConnected() {
        onStart();
    }

    @Override
    public void onDisconnected() {
        onDeviceDisconnected();
    }

    /**
     * The link to the reader dropped. Reported like any other disconnect.
     */
    @Override
    public void onConnectionLost() {
        logInfo("Connection to the MP200 lost");
        onDeviceDisconnected();
    }

    /**
     * A failure while connecting is retried through onFinished. A failure on an open connection
     * ends it, and the error goes through transaction logic like a lost connection.
     */
    @Override
    public void onConnectionError(MiddlewareErrorException e, boolean isConnecting) {
        logInfo("Connection error: " + e.getReason());
        if (isConnecting) {
            onFinished();
        } else {
            // The connection is marked lost first, so ClientState.connected is already false when
            // the error is routed through onStatus.
            onConnectionLost();
            onStatus(e.getErrorCode(), false);
        }
    }

    /**
     * Stores the reader status through onParams. The battery level is cut to an integer, so 87.9
     * is stored as "87".
     */
    @Override
    public void onDeviceStatus(String model, String version, float battery) {
        HashMap<String, String> status = new HashMap<>();
        status.put("productID", model);
        status.put("swVersion", version);
        status.put("batteryLevel", String.valueOf((int) battery));
        onParams(status);
    }

    /**
     * Raw frames read outside the links are decoded like those the links post.
     */
    @Override
    public void onDataReceived(byte[] data) {
        // The frame length goes in arg1 and the bytes in obj, so the handler decodes it on its own
        // thread.
        getDataHandler().obtainMessage(2, data.length, 0, data).sendToTarget();
    }

    @Override
    public void onFailure(MiddlewareErrorException e) {
        reportError(e);
    }

    @Override
    public void onError(MiddlewareErrorException e) {
        handleException(e);
    }

    /**
     * Commands from the updater go to the reader the same way as transaction commands.
     */
    @Override
    public void sendCommand(byte[] command) {
        onData(command);
    }

    /**
     * Stored globally even when no transaction logic exists, and forwarded to the transaction
     * logic when there is one.
     */
    @Override
    public void setEntryMode(UEMConstants.CardEntryMode entryMode) {
        ClientState.entryMode = entryMode;
        if (transactionLogic != null) {
            transactionLogic.setEntryMethod(entryMode);
        }
    }

    @Override
    public void setEntryMethod(UEMConstants.CardEntryMode entryMode) {
        setEntryMode(entryMode);
    }

    /**
     * This and the handlers below forward only when a transaction logic exists. Events that arrive
     * before any transaction was requested are dropped.
     */
    @Override
    public void onIccOfflineApproval(DeviceResponse response) {
        if (transactionLogic != null) {
            transactionLogic.onIccOfflineApproval(response);
        }
    }

    @Override
    public void onIccOfflineDecline(DeviceResponse response) {
        if (transactionLogic != null) {
            transactionLogic.onIccOfflineDecline(response);
        }
    }

    @Override
    public void onNfcOfflineApproval(DeviceResponse response) {
        if (transactionLogic != null) {
            transactionLogic.onNfcOfflineApproval(response);
        }
    }

    @Override
    public void onNfcOfflineDecline(DeviceResponse response) {
        if (transactionLogic != null) {
            transactionLogic.onNfcOfflineDecline(response);
        }
    }

    @Override
    public void onSeePhoneNfc(DeviceResponse response) {
        if (transactionLogic != null) {
            transactionLogic.onSeePhoneNfc(response);
        }
    }

    @Override
    public void onGoOnline(DeviceResponse response) {
        if (transactionLogic != null) {
            transactionLogic.onGoOnline(response);
        }
    }
}
