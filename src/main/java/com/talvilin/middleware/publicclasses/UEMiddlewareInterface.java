package com.talvilin.middleware.publicclasses;

import android.support.annotation.Keep;

import com.talvilin.middleware.struct.UEMTransactionResult;
import com.talvilin.middleware.struct.UE_ERROR;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * General interface to be implemented by the activity using the Middleware.
 */
@Keep 
public interface UEMiddlewareInterface {

    /**
     * Called when the Middleware has verified a connection with a device.<br>
     * Perform any activity related to succesful connects here.<br>
     */
    void onConnected();

    /**
     * This is called when the device has returned information about it's hardware.<br>
     *  
     * @param deviceData {@link HashMap}{@link String} -- filled with various tidbits developers might find useful.
     */
    void onDeviceInfoReceived(HashMap<String, String> deviceData);

    /** Called when the device disconnects.<br> */
    void onDisconnected();

    /**
     * Called when an error has occurred.<br>
     * 
     * @param error {@link UE_ERROR} describing the error that occurred
     */
    void onError(UE_ERROR error);

    /** Called when the gateway has returned information about itself. <br> */
    void onGatewayInfoReceived(JSONObject gatewayData);

    /** Used to update text views if needed..
     * 
     * @param receivedMainString {@link String} output message
     * @param receivedSubtitle {@link String} output details
     * @param percentage (float value of percentage)
     */
    void onProgressBarUpdateAvailable( String receivedMainString, String receivedSubtitle, float percentage );

    /** Called when a user needs to make a selection for partial results <br> */
    void onPromptForPartialAuth(String msg, HashMap<String, String> data);

    /**
     * Called with the receipt asked for through getReceipt.
     *
     * @param receipt the rendered receipt, in the requested content type (e.g. HTML)
     */
    void onReceiptReceived(String receipt);

    /**
     * Returns Merchant configuration data, which may be displayed to the user.<br>
     * 
     * @param merchantCapabilities A JSON representation of the gateway returned data.
     */
    void onMerchantCapabilitiesReceived(JSONObject merchantCapabilities);

    /**
     * Called with transaction data for a tap-to-phone prompt.
     *
     * @param tapData
     */
    void onSeePhoneNFC(HashMap<String, String> tapData);

    /**
     * Reports status updates during transactions.
     *
     * @see TRANS_STATUS
     * @param transactionStatus
     */
    void onStatusChanged(String transactionStatus);

    /**
     * Provides post-authorization data.
     *
     * @param transactionResult
     */
    void onTransactionComplete( UEMTransactionResult transactionResult );
    
}
