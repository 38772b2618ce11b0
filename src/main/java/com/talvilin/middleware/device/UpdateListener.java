package com.talvilin.middleware.device;

import com.talvilin.middleware.struct.UE_ERROR;

import java.util.HashMap;

interface UpdateListener extends TransactionListener {
   void onStart();

   void onError(UE_ERROR error);

   void onStatus(MiddlewareError error, boolean flag);

   void onData(byte[] data);

   void onResponse2(HashMap<String, String> response);

   void onStatusChanged(MiddlewareError error);

   void onFileReceived(byte[] file);

   void onMessage(String message);

   void onParams(HashMap<String, String> params);

   void onFinished();

   void onCancel2();

   void onRetry();

   void onClose();
}
