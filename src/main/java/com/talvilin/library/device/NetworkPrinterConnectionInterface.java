/*
 * Callbacks that report a network printer's connection result for each host, disconnects, and the
 * IP addresses found during a search.
 */
package com.talvilin.library.device;

import java.util.ArrayList;

public interface NetworkPrinterConnectionInterface {
	
	void onConnectFailed(String host);
	void onConnectSucceed(String host);
	void onConnectFinished(String host);
	String ipFound(String ip);
	void finishedSearchingIPs(ArrayList<String> ips);
	void onDisconnect();
}
