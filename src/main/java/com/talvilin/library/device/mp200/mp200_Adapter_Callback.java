/*
 * Receives the MP200 adapter's forwarded middleware events. It also extends ServiceConnection, so
 * the same object can bind to MP200_Service and then register itself through setCallback.
 */
package com.talvilin.library.device.mp200;

import android.content.ServiceConnection;

import com.talvilin.middleware.publicclasses.UEMiddlewareInterface;
import com.talvilin.middleware.struct.UEMTransactionResult;
import com.talvilin.middleware.struct.UE_ERROR;

import java.util.HashMap;

import org.json.JSONObject;

public interface mp200_Adapter_Callback extends
        UEMiddlewareInterface, ServiceConnection {


    void onConnected();

    void onDisconnected();

    void onStatusChanged(String status);

    void onTransactionComplete(UEMTransactionResult result);

    /**
     * For INVALID_TERMINAL_CONFIG, the adapter has already cleared its stored config when this
     * runs.
     */
    void onError(UE_ERROR ue_error);

    /**
     * Progress bar callback. Receive progress bar status updates when this callback implemented.
     */
    void onProgressBarUpdateAvailable(String title,
                                             String message,
                                             float percent);

    void onReceiptReceived(String receipt);

    void onDeviceInfoReceived(HashMap<String, String> deviceInfo);

    void onSeePhoneNFC(HashMap<String, String> status);

    /**
     * Called when the transaction is only partially approved
     */
    void onPromptForPartialAuth(String msg, HashMap<String, String> jsonObject);

    void onGatewayInfoReceived(JSONObject jsonObject);

    /**
     * Runs after the adapter has stored the parsed capabilities and updated the tip-adjust
     * setting.
     */
    void onMerchantCapabilitiesReceived(JSONObject jsonObject);

}
