/*
 * Callbacks for the outcome of a connect attempt and for a disconnect.
 */
package com.talvilin.library.device;

public interface TaskInterface {

	public void onConnectSucceed();
	public void onConnectFailed();
	public void onConnectFinished();
	public void onDisconnect();
}
