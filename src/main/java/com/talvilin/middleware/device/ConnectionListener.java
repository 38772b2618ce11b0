/*
 * Callbacks between a reader connection and its user: connection lifecycle, device status,
 * received bytes, errors, and sendCommand for outgoing byte commands.
 */
package com.talvilin.middleware.device;

interface ConnectionListener {
  
  void onConnected();
  void onConnectionError(MiddlewareErrorException exception, boolean isConnecting);
  void onDeviceStatus(String model, String version, float battery);
  void onDataReceived(byte[] data);
  void onDisconnected();
  void onFailure(MiddlewareErrorException exception);
  void onError(MiddlewareErrorException exception);
  void sendCommand(byte[] command);
  
}
