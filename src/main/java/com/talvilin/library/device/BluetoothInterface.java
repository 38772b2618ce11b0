/*
 * Callbacks through which the handler reports data, progress, errors and link changes.
 */
package com.talvilin.library.device;

public interface BluetoothInterface {
	public void done(String trackData, byte[] rawData);
	public void progress();
	public void popUpError(String message);
	public void connected();
	public void disconnected();
}
