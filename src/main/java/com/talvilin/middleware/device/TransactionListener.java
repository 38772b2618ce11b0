/*
 * Callback interface for transaction outcomes: a gateway result map, cancellation, reset, offline
 * approval or decline for chip and contactless, the onSeePhoneNfc event, going online with a
 * DeviceResponse, fallback, and the card entry method in use.
 */
package com.talvilin.middleware.device;

import com.talvilin.middleware.publicclasses.UEMConstants;

import java.util.HashMap;

/**
 * Listener for transaction events.
 */
public interface TransactionListener {

	public void onResponse(HashMap<String,String> transResults);
	public void onCancel();
	public void onIccOfflineApproval(DeviceResponse deviceResponse);
	public void onIccOfflineDecline(DeviceResponse deviceResponse);
	public void onNfcOfflineDecline(DeviceResponse deviceResponse);
	public void onNfcOfflineApproval(DeviceResponse deviceResponse);
	public void onSeePhoneNfc(DeviceResponse deviceResponse);
	public void onReset();
	public void onGoOnline(DeviceResponse deviceResponse);
	public void onFallback(UEMConstants.CardEntryMode cardEntryMode);
	public void setEntryMethod(UEMConstants.CardEntryMode cardEntryMode);

}
