package com.talvilin.library.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Classic Bluetooth serial (SPP) link to a reader or printer. One thread opens the socket, a
 * second one reads from it; both report to the handler given at construction:
 * 4 connected, 2 bytes read (arg1 = count, obj = a fresh byte[] for each read),
 * 5 a text to show (Bundle key "toast"), 6 the connection could not be made,
 * 7 an open connection was lost. stop() closes the link without reporting 7.
 */
public class BluetoothService {

	/** Serial Port Profile service UUID. */
	private static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private static final int MESSAGE_READ = 2;
	private static final int MESSAGE_CONNECTED = 4;
	private static final int MESSAGE_TOAST = 5;
	private static final int MESSAGE_CONNECTION_FAILED = 6;
	private static final int MESSAGE_CONNECTION_LOST = 7;
	private static final String TOAST = "toast";

	private static final int STATE_NONE = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;

	private final Handler mHandler;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState = STATE_NONE;

	public BluetoothService(Handler handler) {
		mHandler = handler;
	}

	/**
	 * Opens an SPP link to device, dropping any link or attempt already under way.
	 */
	public synchronized void connect(BluetoothDevice device) {
		cancelThreads();
		mConnectThread = new ConnectThread(device);
		mState = STATE_CONNECTING;
		mConnectThread.start();
	}

	/**
	 * As connect(device), but first checks with context that the app may use Bluetooth; without
	 * the permission it reports a toast and a failed connection instead.
	 */
	public synchronized void connect(BluetoothDevice device, Context context) {
		if (context != null && !hasBluetoothPermission(context)) {
			toast("Bluetooth permission not granted");
			mHandler.obtainMessage(MESSAGE_CONNECTION_FAILED).sendToTarget();
			return;
		}
		connect(device);
	}

	/**
	 * Sends bytes over the open link. When there is none, a toast is reported and nothing is
	 * sent.
	 */
	public void write(byte[] out) {
		ConnectedThread r;
		synchronized (this) {
			if (mState != STATE_CONNECTED) {
				toast("Not connected");
				return;
			}
			r = mConnectedThread;
		}
		r.write(out);
	}

	/**
	 * Closes the link and any connect attempt. No further messages are sent for them.
	 */
	public synchronized void stop() {
		cancelThreads();
		mState = STATE_NONE;
	}

	private void cancelThreads() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	private static boolean hasBluetoothPermission(Context context) {
		String permission = (Build.VERSION.SDK_INT >= 31) ? Manifest.permission.BLUETOOTH_CONNECT
				: Manifest.permission.BLUETOOTH;
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	private void toast(String text) {
		Message msg = mHandler.obtainMessage(MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(TOAST, text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/** Called by the connect thread once its socket is open. */
	private synchronized void connected(ConnectThread from, BluetoothSocket socket) {
		if (from != mConnectThread) {
			// stopped or replaced while connecting
			closeQuietly(socket);
			return;
		}
		mConnectThread = null;
		mConnectedThread = new ConnectedThread(socket);
		mState = STATE_CONNECTED;
		mConnectedThread.start();
		mHandler.obtainMessage(MESSAGE_CONNECTED).sendToTarget();
	}

	private synchronized void connectionFailed(ConnectThread from) {
		if (from != mConnectThread) {
			return;
		}
		mConnectThread = null;
		mState = STATE_NONE;
		mHandler.obtainMessage(MESSAGE_CONNECTION_FAILED).sendToTarget();
	}

	private synchronized void connectionLost(ConnectedThread from) {
		if (from != mConnectedThread) {
			return;
		}
		mConnectedThread = null;
		mState = STATE_NONE;
		mHandler.obtainMessage(MESSAGE_CONNECTION_LOST).sendToTarget();
	}

	private static void closeQuietly(BluetoothSocket socket) {
		if (socket == null) {
			return;
		}
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the RFCOMM socket; connect() blocks until it succeeds or fails.
	 */
	private class ConnectThread extends Thread {
		private final BluetoothDevice mDevice;
		private volatile BluetoothSocket mSocket;

		ConnectThread(BluetoothDevice device) {
			mDevice = device;
		}

		@Override
		public void run() {
			BluetoothSocket socket = null;
			try {
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				if (adapter != null) {
					// discovery slows the connection down
					adapter.cancelDiscovery();
				}
				socket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				mSocket = socket;
				socket.connect();
			} catch (IOException | RuntimeException e) {
				closeQuietly(socket);
				connectionFailed(this);
				return;
			}
			connected(this, socket);
		}

		void cancel() {
			closeQuietly(mSocket);
		}
	}

	/**
	 * Reads from the open socket until it closes, reporting each chunk to the handler.
	 */
	private class ConnectedThread extends Thread {
		private final BluetoothSocket mSocket;

		ConnectedThread(BluetoothSocket socket) {
			mSocket = socket;
		}

		@Override
		public void run() {
			try {
				InputStream in = mSocket.getInputStream();
				while (true) {
					byte[] buffer = new byte[1024];
					int bytes = in.read(buffer);
					if (bytes < 0) {
						break;
					}
					mHandler.obtainMessage(MESSAGE_READ, bytes, -1, buffer).sendToTarget();
				}
			} catch (IOException e) {
				// socket closed, by stop() or by the other side
			}
			closeQuietly(mSocket);
			connectionLost(this);
		}

		void write(byte[] buffer) {
			try {
				OutputStream out = mSocket.getOutputStream();
				out.write(buffer);
				out.flush();
			} catch (IOException e) {
				toast("Write failed: " + e.getMessage());
			}
		}

		void cancel() {
			closeQuietly(mSocket);
		}
	}
}
