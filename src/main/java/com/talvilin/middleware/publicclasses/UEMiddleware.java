package com.talvilin.middleware.publicclasses;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.Keep;

import com.talvilin.middleware.device.GatewayRestClient;
import com.talvilin.middleware.interfaces.OnLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Public entry point for connecting to and transacting with a payment device.
 */
@Keep 
public class UEMiddleware extends UEMDevice {
   
    private UEMDevice device;

    /**
     * Creates the middleware for the given device.
     */
    public UEMiddleware(String deviceName, Context context,
            UEMiddlewareInterface callback, OnLog listener) {
        
        // Argument order differs from UEMDevice: listener and callback swap places in the super
        // call.
        super(deviceName, context, listener, callback);
    }

    /** Requests that the middleware performs a cancellation of any in-process payment transactions on the MP200 */
    @Override
    public void cancelTransaction() {
        // The call is logged before delegating, so the entry appears even if the cancel then
        // throws.
        logDebug( "UEMiddleware", "cancelTransaction() called" );
        super.cancelTransaction();
    }

    @Override
    public void cancelUpdate() {

        logDebug("UEMiddleware", "cancelUpdate() called");
        super.cancelUpdate();
    }

    /** Clears cached update files */
    @Override
    public void clearCachedFiles() {
        super.clearCachedFiles();
    }
    
    /**
     * @throws MiddlewareException
     */
    public void connect(BluetoothDevice deviceOfChoice, String merchantID, String apiKey) throws MiddlewareException {
        // The three-argument forms supply a fixed default environment host; use the four-argument
        // forms to target another environment.
        super.connectDevice(deviceOfChoice, merchantID, apiKey, System.getProperty("gateway.url", "www.gateway.example"));
    }

    public void connect(BluetoothDevice deviceOfChoice, String merchantID, String apiKey, String environment) throws MiddlewareException {
        super.connectDevice(deviceOfChoice, merchantID, apiKey, environment);
    }

    /**
     * Unlike the BluetoothDevice forms, the name-based connect declares no checked exception.
     */
    public void connect(String deviceName, String merchantID, String apiKey) {
        super.connectDevice(deviceName, merchantID, apiKey, System.getProperty("gateway.url", "www.gateway.example"));
    }

    public void connect(String deviceName, String merchantID, String apiKey, String environemnt) {
        super.connectDevice(deviceName, merchantID, apiKey, environemnt);
    }
    
    /** Disconnect from the current device connection. */
    public void disconnect() {
        super.disconnectDevice();
    }
    
    /**
     * Returns a new client on every call; nothing here keeps or reuses it.
     */
    public GatewayRestClient getAdvancedAPI() {
        return new GatewayRestClient();
    }

    /**
     *
     * @return An ArrayList of the available devices
     */
    @Override
    public ArrayList<BluetoothDevice> getAvailableDevices() {
        return super.getAvailableDevices();
    }

    @Override
    public void getDeviceDetails() {
        // Any exception from the request is caught and logged, so this method never throws to the
        // caller.
        try {
            super.getDeviceDetails();
        }
        catch(Exception e) {
            logDebug("UEMiddleware", "getDeviceDetails() failed: " + e);
        }
    }
    
    /**
     * Send's a request for the device details
     */
    public void getDeviceInfo() {
        // Makes the same request, with the same exception handling, as getDeviceDetails().
        try {
            super.getDeviceDetails();
        }
        catch(Exception e) {
            logDebug("UEMiddleware", "getDeviceInfo() failed: " + e);
        }
    }

    /**
     * Retrieves the information about the gateway currently being used
     */
    @Override
    public void getGatewayInfo() throws MiddlewareException {
        super.getGatewayInfo();
    }

    /** Obtain the log */
    @Override
    public String getLogStream() {
        return super.getLogStream();
    }

    /** Retrieves "merchant capabilities" */
    @Override
    public void getMerchantCapabilities() {
        super.getMerchantCapabilities();
    }


    public void getReceipt(String refNum, String authCode, String cardBrand) {
        super.getReceiptSuper(refNum, authCode, cardBrand);
    }

    @Override
    public void getReceipt(String transactionKey, String refNum, String authCode, String cardBrand) {
        // transactionKey is accepted but not forwarded; only refNum, authCode and cardBrand reach
        // the base call.
        super.getReceiptSuper(refNum, authCode, cardBrand);
    }

    /** Requests the receipt from the gateway for a given transaction */
    public void getReceipt(String transactionKey, String refNum, String authCode,  String tip, String cardBrand) {
        super.getReceiptSuper(transactionKey, refNum, authCode, tip, cardBrand);
    }
    
    /** Obtain the software version */
    @Override
    public String getSoftware() {
        return super.getSoftware();
    }

    /**
     * Retrieve the currently set Terminal configuration.
     * @return A TerminalConfig object representing the current configuration.
     */
    @Override
    public TerminalConfig getTerminalConfig() {
        return super.getTerminalConfig();
    }

    public boolean hardReset() {

        if(isConnected()) {
            super.doHardReset();
            return true;
        }

        return false;
    }

    /** Returns a boolean indicating the current connection state of the device. */
    @Override
    public boolean isConnected() {
        return super.isConnected();
    }

    /** Sends a reboot command to the device */
    public boolean rebootTerminal() {
        // Returns true unconditionally; the value does not confirm that the device received the
        // reboot.
        super.doHardReset();
        return true;
    }

    /**
     * After the Middleware returns a partial approval event, the user should be presented with
     * an option to either accept or reject the partial result.  This method should be called
     * with a TRUE or FALSE response to indicate the decision you wish to make on behalf of the customer.
     *
     * @param customerChecked - TRUE, to accept the partial approval and obligate, or FALSE to send a void/release to the gateway
     */
    @Override
    public void returnPartialAuthDecision(boolean customerChecked) {
        super.returnPartialAuthDecision(customerChecked);
    }

    @Override
    protected void setCallback(UEMiddlewareInterface callback) throws MiddlewareException {
        // Left protected, so only subclasses or classes in this package can replace the callback
        // after construction.
        super.setCallback(callback);
    }

    /**
     * Sets the payment options offered to the user.
     *
     * @param tc - The TerminalConfig object defining the MP200 to the Middleware.
     */
    public void setTerminalConfig(TerminalConfig tc) {
        // Passes false for the second flag; see the two-argument form below.
        super.setTerminalConfig(tc, false);
    }

    /***
     * Sets the payment types and options that the user will be presented with
     * upon inserting a card.
     *
     * @param tc - TerminalConfig for the new settings
     */
    @Override
    public void setTerminalConfig(TerminalConfig tc, boolean deferReboot) {
        super.setTerminalConfig(tc, deferReboot);
    }

    /**
     * Initiates a transaction
     * @param transactionData A map containing the payment parameters to be sent to the finalizing gateway
     * @param isPreAuth Indicates a auth-now capture-later type transaction
     * @param isRefund Indicates a refunding a purchased transaction for cash
     * @param returnToCashier Communicates over the LCD for a partial approval
     * @param $cancel Indicates a void/reverse transaction
     */
    @Override
    public void startTransaction(HashMap<String, String> transactionData, boolean isPreAuth, boolean isRefund,
            boolean returnToCashier, boolean $cancel) {

        super.startTransaction(transactionData, isPreAuth, isRefund, returnToCashier, $cancel);
    }
}
