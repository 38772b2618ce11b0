/*
 * Callback interface extending TransactionListener with events for the device and update flow.
 * UpdateDownloader calls only onStatus on it, passing HTTP_CONNECTION_ERROR when a download gets a
 * non-200 reply, and none of the other callbacks.
 */
package com.talvilin.middleware.device;

import com.talvilin.middleware.publicclasses.UEMConstants;
import com.talvilin.middleware.struct.UE_ERROR;

import java.util.HashMap;

interface UpdateListener extends TransactionListener {
   void onStart();

   void onError(UE_ERROR error);

   /**
    * UpdateDownloader passes true from downloadFile and downloadCastlesUpdate and false from
    * downloadAndSaveUpdate, so the flag tells a plain fetch from a fetch-and-save.
    */
   void onStatus(MiddlewareError error, boolean flag);

   void onData(byte[] data);

   void onDeviceInfo(HashMap<String, String> response);

   void onStatusChanged(MiddlewareError error);

   void onFileReceived(byte[] file);

   void onMessage(String message);

   void onParams(HashMap<String, String> params);

   void onFinished();

   void onDeviceDisconnected();

   void onRetry();

   void onClose();

   void setEntryMode(UEMConstants.CardEntryMode entryMode);

   void onConnectionLost();

   void onEventStarted(DeviceResponse response);

   void onEventFinished(DeviceResponse response);

   void onEventProcessed(DeviceResponse response);

   void onEventReceived(DeviceResponse response);

   void onEventFailed(DeviceResponse response);

   void notifyEvent(DeviceResponse response);

   void onExceptionHandled(MiddlewareErrorException exception, boolean andCallback);

   void onDeviceError(MiddlewareErrorException exception);

   void onProgressUpdate(String status, String message, float percent);

   void onUpdateFinished();
}
