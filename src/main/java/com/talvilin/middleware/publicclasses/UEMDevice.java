package com.talvilin.middleware.publicclasses;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.Keep;

import com.talvilin.middleware.device.DeviceWrapper2;
import com.talvilin.middleware.interfaces.OnLog;

import java.util.HashMap;

/**
 * The device implementation behind <b>UEMiddleware</b>.
 *
 *<br><br>Methods and member variables not marked "public" are there to leverage protected/package behavior.<br><br>
 *
 * @see UEMiddleware
 */
@Keep
public class UEMDevice extends DeviceWrapper2 {

    /**
     * Package-private: only classes in this package, such as UEMiddleware, can construct it. The
     * arguments pass straight to DeviceWrapper2.
     */
    UEMDevice(String address, Context context, OnLog listener, UEMiddlewareInterface uemi) {
        
        super(address, context, listener, uemi);
    }
    
    /** Cancels the transaction in progress */
    @Override
    protected void cancelTransaction() {
        // These protected overrides add no behaviour. They let UEMiddleware widen access to
        // public, since Java lets an override widen access but never narrow it.
        super.cancelTransaction();
    }
    
    /**
     * Only this overload declares MiddlewareException; the deviceName form below throws no checked
     * exception.
     */
    @Override
    protected void connectDevice(BluetoothDevice device,
        String merchantID, String apikey)
            throws MiddlewareException {
        
        super.connectDevice(device, merchantID, apikey);
    }
    
    @Override
    protected void connectDevice(String deviceName,
            String merchantID, String apikey) {
        
        super.connectDevice(deviceName, merchantID, apikey);
    }

    /** End this devices session */
    @Override
    protected void disconnectDevice() {
        
        super.disconnectDevice();
    }

    /**
     * Package-private bridge used by UEMiddleware.hardReset and rebootTerminal.
     */
    void doHardReset() {

        super.performTerminalReboot();
    }

    /** 
     * Send's a request for the device details
     */
    @Override
    protected void getDeviceDetails() {
        super.getDeviceDetails();
    }
    
    /**
     * Retrieves the information about the gateway currently being used
     */
    @Override
    protected void getGatewayInfo() throws MiddlewareException {
        super.getGatewayInfo();
    }
    
    /** Get the log */
    @Override
    public String getLogStream() {
        
        // This is public because the base method is public, and an override cannot narrow access.
        return super.getLogStream();
    }
    
    /** 
     * Retrieves "merchant capabilities".
     */
    @Override
    protected void getMerchantCapabilities() {
        super.getMerchantCapabilities();
    }
 
    protected void getReceipt(String transactionKey, String refNum, String authCode, String cardBrand) {

        super.getReceiptSuper(transactionKey, refNum, authCode, null, cardBrand);
    }
 
    @Deprecated
    /** Requests the receipt from the gateway for a given transaction */
    protected void getReceipt(String transactionKey, String refNum, String authCode, String tip, String cardBrand, String template) {
        super.getReceiptSuper(transactionKey, refNum, authCode, tip, cardBrand);
    }
    
    /** Obtain the software version */
    @Override
    public String getSoftware() {
        
        return super.getSoftware();
    }

    /** 
     * Obtain a boolean representing the connection state of the device.
     * @return TRUE if the Middleware is currently connected to a device or FALSE if not.
     */
    @Override
    protected boolean isConnected() {
        return super.isConnected();
    }

    /**
     * After the Middleware returns a partial approval event, the user should be presented with
     * an option to either accept or reject the partial result.  This method should be called
     * with a TRUE or FALSE response to indicate the decision you wish to make on behalf of the customer.
     *
     * @param customerChecked - TRUE, to accept the partial approval and obligate, or FALSE to send a void/release to the gateway
     */
    protected void returnPartialAuthDecision(boolean customerChecked) {
        // The decision goes to partialResultsIn. Call this only after a partial approval event, as
        // the contract above requires.
        super.partialResultsIn(customerChecked);
    }

    @Override
    protected void setCallback(UEMiddlewareInterface callback) throws MiddlewareException {
        super.setCallback(callback);
    }

    /** Configure the device's payment types and schemes */
    @Override
    protected void setTerminalConfig(TerminalConfig tc, boolean reboot) {
        // The boolean passes through unchanged; UEMiddleware's one-argument form supplies false.
        super.setTerminalConfig(tc, reboot);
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
    protected void startTransaction(HashMap<String, String> transactionData, boolean isPreAuth, boolean isRefund,
            boolean returnToCashier, boolean $cancel) {

        super.startTransaction(transactionData, isPreAuth, isRefund, returnToCashier, $cancel);
    }
}
