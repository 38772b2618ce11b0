/*
 * Wraps one card reader behind a single set of methods: the constructor picks the implementation
 * from the device name, and every other method casts the stored object and forwards the call,
 * mostly with the same arguments. Only the exact name "MP200" creates a device; any other non-null
 * name leaves it null, which isConnected reports as false. Logging goes through a LogHelper built
 * lazily from the ClientState singleton's logger.
 */
package com.talvilin.middleware.device;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.talvilin.middleware.interfaces.OnLog;
import com.talvilin.middleware.publicclasses.MiddlewareException;
import com.talvilin.middleware.publicclasses.TerminalConfig;
import com.talvilin.middleware.publicclasses.UEMiddlewareInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class DeviceWrapper2 {

	private static final int icmp = 0;
	private static final int castles = 1;
	private int device_type=-99;
	/**
	 * Held as Object and cast at each call, so the cast decides which implementation the methods
	 * use.
	 */
	private Object device;
	private boolean emvEnabled = true;
	private LogHelper logs;
	private Activity parent;

	protected DeviceWrapper2(String deviceName, Context parent, OnLog logger,
			UEMiddlewareInterface callback) {
		
		// Makes sure the singleton exists before the log helpers read its logger.
		ClientState.getInstance();
		logDebug("DeviceWrapper Constructor, called");
		if (deviceName==null) {
			logDebug(" - device null");
			// sneakyThrow lets the checked MiddlewareException leave the constructor even though
			// it declares no throws clause.
			throw sneakyThrow(new MiddlewareException("Device name parameter is null"));
		}
		// A null parent or logger is only logged; both are still passed on to the device.
		if (parent==null) {
			logDebug(" - parent null");	
		}
		if (logger==null){
			logDebug(" - logger null");	
		}
		// The match is case-sensitive, so a name such as "mp200" takes the else branch and creates
		// no device.
		if (deviceName.equals("MP200")) {
			logDebug("Device is MP200...");
			logDebug("Device is null, getting instance ");
			device = new MP200Device(parent,logger,callback);
			return;
		} else {
			logDebug("Device not equal MP200..");
		}
				
	}
	
	/**
	 * The helper is built once, so it keeps the logger ClientState held at first use; a later
	 * setLogger does not reach it.
	 */
	private void log(String message){
		if (logs==null)
			logs = new LogHelper(ClientState.getInstance().getLogger());
		logs.logInfo(this.getClass().getSimpleName(), message);
	}
	private void log(String context,String message){
		if (logs==null)
			logs = new LogHelper(ClientState.getInstance().getLogger());
		logs.logInfo(context, message);
	}
	private void logDebug(String message){
		if (logs==null)
			logs = new LogHelper(ClientState.getInstance().getLogger());
		logs.logDebug(this.getClass().getSimpleName(), message);
	}

	protected void cancelTransaction() {
		((MP200Device) device).onTransactionDone();
	}

	public void cancelUpdate() {
		((MP200Device) device).onTimeout();
	}

	protected void clearCachedFiles() {
		((MP200Device) device).clearCachedFiles();
	}

	/**
	 * Without a gateway URL, the fixed host string is passed in its place.
	 */
	protected void connectDevice(BluetoothDevice btDevice, String sourcekey, String pin)
			throws MiddlewareException {
		((MP200Device) device).initBluetooth(btDevice, sourcekey, pin,
				"www.talvilin.com");
	}

	protected void connectDevice(BluetoothDevice btDevice, String sourcekey, String pin,
			String ccgatewayUrl) throws MiddlewareException {

		((MP200Device) device).initBluetooth(btDevice, sourcekey, pin,
				ccgatewayUrl);
	}

	/**
	 * The fixed host string goes to connectMp200 as the default gateway URL.
	 */
	protected void connectDevice(String sourcekey, String pin,
			String ccgatewayUrl) {

		((MP200Device) device).connectMp200(sourcekey, pin, ccgatewayUrl,
				"www.talvilin.com");

	}

	protected void connectDevice(String sourcekey, String pin,
			String ccgatewayUrl, String defaultGatewayURL) {

		((MP200Device) device).connectMp200(sourcekey, pin, ccgatewayUrl,
				defaultGatewayURL);

	}

	protected void disconnectDevice() {
		((MP200Device) device).disconnect2();
	}

	public ArrayList<BluetoothDevice> getAvailableDevices() {
		return ((MP200Device) device).getBondedMp200Devices();
	}

	protected void getDeviceDetails() {
		((MP200Device) device).startUpdate();
	}

	protected void getGatewayInfo() throws MiddlewareException {
		((MP200Device) device).fetchGatewayInfo();
	}

	public String getLogStream() {
		return ((MP200Device) device).getAppVersion();
	}

	protected void getMerchantCapabilities() {
		((MP200Device) device).fetchMerchantCapabilities();

	}

	protected void getReceiptSuper(String refnum, String emailAddress,
			String printerName) {
			((MP200Device) device).requestReceipt(refnum, emailAddress,
					printerName);

	}

	protected void getReceiptSuper(String refnum, String emailAddress,
			String printerName, String printReceiptGatewayUrl,
			String printReceiptGatewayPort) {
			((MP200Device) device).requestReceiptDetailed(refnum, emailAddress,
					printerName, printReceiptGatewayUrl,
					printReceiptGatewayPort);

	}

	public String getSoftware() {
		return ((MP200Device) device).getFirmwareVersion();

	}

	public TerminalConfig getTerminalConfig() {
		return ((MP200Device) device).getTerminalConfig();
	}

	protected boolean isConnected() {
		// The only method that checks for a missing device before casting.
		if (device==null)
			return false;	
		return ((MP200Device) device).isConnected();
	}

	public void logDebug(String context, String message) {

		
		if (logs==null)
			logs = new LogHelper(ClientState.getInstance().getLogger());
		
		logs.logDebug(context, message);
	}

	protected void partialResultsIn(boolean partialResults) {
		((MP200Device) device).setTransactionFlag(partialResults);

	}

	protected void performTerminalReboot() {
		((MP200Device) device).requestReboot(true);

	}

	protected void setCallback(UEMiddlewareInterface sdkParent)
			throws MiddlewareException {
		((MP200Device) device).setCallback(sdkParent);
	}

	protected void setTerminalConfig(TerminalConfig config,
			boolean forceUpdateOnConnect) {
		((MP200Device) device).applyConfigOnConnect(config,
				forceUpdateOnConnect);
	}

	protected void startTransaction(HashMap<String, String> params,
			boolean isEdc, boolean partialResultIsEnabled, boolean enableCvv,
			boolean flag4) {
		boolean partialResultFromCall = partialResultIsEnabled;
		// An IOException from the device is logged with its stack trace and not rethrown, so this
		// method returns normally either way.
		try {
				((MP200Device) device).startTransaction(params, isEdc,
						partialResultFromCall, enableCvv, flag4);

		} catch (IOException e) {
			log("Problem Starting Transaction - " + e.getMessage());
			e.printStackTrace();
		}

	}

	// throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred at the call site and the cast is erased, so the original throwable is
		// thrown unchanged; the RuntimeException return type only lets callers write throw
		// sneakyThrow(...).
		throw (T) thrown;
	}
	

}
