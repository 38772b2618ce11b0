/*
 * Connects callers to a Bluetooth swiper or printer. Callers connect, write and disconnect through
 * one shared handler, and that handler drives a BluetoothService it creates and receives the
 * service's status and data as Android messages. Link progress lives in the static
 * AppSettings.isConnected: connect sets it to 1, the connected message sets it to 2, and failure,
 * loss or disconnect set it back to 0. Incoming chunks are collected and passed to
 * BluetoothInterface.done one second after the first chunk arrives. Failures, disconnects and
 * close drop the shared reference, so the next getInstance builds a fresh handler and service.
 */
package com.talvilin.library.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.talvilin.library.AppSettings;

public class BluetoothHandler extends Handler {
	
	/**
	 * trackData and readSwipe hold the text and raw bytes of the current reply; only a write that
	 * actually goes out empties them, and an empty trackData is what lets the next chunk schedule
	 * dataParser.
	 */
	private String trackData = "";
	private byte[] readSwipe = new byte[] {};
	private BluetoothInterface bInterface;
	private BluetoothService blueService;
	private byte[] buffer;
	private boolean bWrite = false;
	private static AppSettings mApp;
	/**
	 * Passes whatever has accumulated to the callback without emptying the buffers, so chunks
	 * arriving later with no new write keep appending and schedule nothing.
	 */
	private Runnable dataParser = new Runnable() {

		@Override
		public void run() {
			bInterface.done(trackData, readSwipe);
			removeCallbacks(dataParser);
		}
		
	};
	
	private BluetoothHandler() {
		this.blueService = new BluetoothService(this);
	}

	private static BluetoothHandler ref; 
	
	/**
	 * Replaces the shared handler with a new one that has its own BluetoothService; a handler a
	 * caller already holds is not stopped.
	 */
	public static BluetoothHandler getNewInstance(){
		ref = new BluetoothHandler();
		return ref;
	}
	
	public static BluetoothHandler getInstance(){
		if(ref == null){
			ref = new BluetoothHandler();
		}
		return ref;
	}
	
	// connection states: 0 = disconnected, 1 = connecting, 2 = connected
	public void write(BluetoothInterface bInterface, byte[] buffer) {
		this.bInterface = bInterface;
		this.buffer = buffer;
		// When connected, the reply buffers are emptied and the bytes are sent at once; while
		// connecting, bWrite defers the send to the connected message; when disconnected, the
		// buffer and callback are stored but nothing is sent.
		if (AppSettings.isConnected == 2) {
			this.bInterface.progress();
			this.trackData = "";
			this.readSwipe = new byte[]{};
			blueService.write(this.buffer);
		} else if (AppSettings.isConnected == 1) {
			// write once the connection is established
			bWrite = true;
		}
	}
	
	public void close(){
		ref = null;
	}
	
	/**
	 * A null or disabled adapter reports an error and clears ref; while isConnected is 1 or 2 the
	 * call only swaps the callback.
	 */
	public void connect(AppSettings bSettings, BluetoothInterface bInterface,
			Context fSwipe) {
		this.bInterface = bInterface;
		BluetoothAdapter bAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bAdapter == null) {
			this.bInterface.popUpError("No Bluetooth found");
			ref = null;
			return;
		}
		if (!bAdapter.isEnabled()) {
			this.bInterface
					.popUpError("Please turn on bluetooth to connect to swiper device.");
			ref = null;
			return;
		}

		if (AppSettings.isConnected == 0) {
			try {
				BluetoothDevice device = BluetoothAdapter.getDefaultAdapter()
						.getRemoteDevice(bSettings.getSwiperAddress());
				// The state is set to 1 only after getRemoteDevice accepts the address, so an
				// address rejected with IllegalArgumentException leaves it at 0 with nothing
				// started.
				AppSettings.isConnected = 1;
				blueService.connect(device, fSwipe);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} 
		}

	}


	/**
	 * Makes the same adapter checks but takes the printer or swiper address by flag, and a
	 * rejected address is not caught here.
	 */
	public void connect(AppSettings bSettings, BluetoothInterface bInterface,
			boolean printer) {
		this.bInterface = bInterface;
		BluetoothAdapter bAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bAdapter == null) {
			this.bInterface.popUpError("No Bluetooth found");
			ref = null;
			return;
		}
		if (!bAdapter.isEnabled()) {
			this.bInterface
					.popUpError("Please turn on bluetooth to connect to swiper device.");
			ref = null;
			return;
		}

		if (AppSettings.isConnected == 0) {
			BluetoothDevice device = BluetoothAdapter.getDefaultAdapter()
					.getRemoteDevice(
							(printer) ? bSettings.getPrinterAddress() : bSettings.getSwiperAddress());
			AppSettings.isConnected = 1;
			blueService.connect(device);
		}

	}
	
	/**
	 * Keeps the given callback, stops the service and resets the state, so the next getInstance
	 * builds a new handler.
	 */
	public void disconnect(BluetoothInterface bInterface){
		this.bInterface = bInterface;
		blueService.stop();
		AppSettings.isConnected = 0;
		ref = null;
	}
	
	public void disconnect() {
		blueService.stop();
		AppSettings.isConnected = 0;
		ref = null;
	}
	
	/**
	 * Copies only the first len bytes of array2, because the read buffer can be longer than the
	 * bytes received; e.g. 5 stored bytes plus a 1024-byte buffer with len 3 give 8 bytes.
	 */
	private byte[] concat(byte[] array1, byte[] array2, int len) {
		int allLen = array1.length + len;
		byte[] all = new byte[allLen];
		System.arraycopy(array1, 0, all, 0, array1.length);
		System.arraycopy(array2, 0, all, array1.length, len);
		return all;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 4: // connected
			// The deferred write goes out before connected() is reported and before isConnected
			// becomes 2.
			if(bWrite){
				bInterface.progress();
				this.trackData = "";
				this.readSwipe = new byte[]{};
				blueService.write(buffer);
				bWrite = false;
			}
			bInterface.connected();
			AppSettings.isConnected = 2;
			break;
		case 2: // data read
			try {
				byte[] readBuf = (byte[]) msg.obj;
				// construct a string from the valid bytes in the buffer
				readSwipe =  concat(readSwipe, readBuf, msg.arg1);
				// Decodes with the platform default charset.
				String readMessage = new String(readBuf, 0, msg.arg1);
				// Only the first chunk after the buffers are emptied posts dataParser, so a reply
				// split over several reads is delivered as one string one second after it starts.
				if(trackData.length() == 0){
					postDelayed(dataParser, 1000);
				}
				trackData += readMessage;
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 5: // toast
			bInterface.popUpError(msg.getData().getString("toast"));
			break;
		case 6: // connection failed
			bInterface.popUpError("Unable to connect");
			AppSettings.isConnected = 0;
			// ref is cleared before disconnected(), so a getInstance called from that callback
			// gets a new handler.
			ref = null;
			bInterface.disconnected();
			break;
		case 7: // connection lost
			bInterface.popUpError("Connection was lost");
			AppSettings.isConnected = 0;
			ref = null;
			bInterface.disconnected();
			break;
		}
	}

	/**
	 * Stores app in the static mApp on every call, even when an existing handler is returned.
	 */
	public static BluetoothHandler getInstance(AppSettings app) {
		mApp = app;
		if (ref == null) {
			ref = getInstance();
		}
		return ref;
	}

}
