package com.talvilin.middleware.device;

interface ConnectionListener {
  
  void onConnected();
  void onConnectionError(MiddlewareException2 exception, boolean isConnecting);
  void onDeviceStatus(String model, String version, float battery);
  void onDataReceived(byte[] data);
  void onDisconnected();
  void onFailure(MiddlewareException2 exception);
  void onError(MiddlewareException2 exception);
  void sendCommand(byte[] command);
  
}
