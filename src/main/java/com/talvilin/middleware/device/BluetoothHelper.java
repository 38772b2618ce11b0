package com.talvilin.middleware.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.talvilin.middleware.interfaces.OnLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Bluetooth (serial port profile) link to a paired MP200. It reports to the DeviceHandler the same
 * way UsbHelper does: what=1 with the state in arg1 (-1 connecting, -2 connected), what=6 when a
 * connection attempt fails, what=7 when an open connection is lost, what=3 after a write, and
 * what=2 with arg1 = frame length and obj = the bytes for every frame read. A frame is a 2-byte
 * length header followed by that many bytes, so reads are joined or split until each frame is
 * whole.
 */
class BluetoothHelper {
    /**
     * Serial port profile service UUID.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    static final int STATE_CONNECTING = -1;
    static final int STATE_CONNECTED = -2;
    static final int MESSAGE_STATE_CHANGE = 1;
    static final int MESSAGE_READ = 2;
    static final int MESSAGE_WRITE = 3;
    static final int MESSAGE_CONNECTION_FAILED = 6;
    static final int MESSAGE_CONNECTION_LOST = 7;

    private final String tag = BluetoothHelper.class.getSimpleName();
    private final DeviceHandler handler;
    private final LogHelper logger;
    private BluetoothSocket socket;
    private OutputStream outStream;
    private Thread connectThread;
    private Thread readThread;
    /**
     * Set by disconnect so that the socket closing is not reported as a lost connection.
     */
    private volatile boolean closing = false;

    BluetoothHelper(DeviceHandler handler, OnLog log) {
        this.handler = handler;
        this.logger = new LogHelper(log);
    }

    /**
     * Connects to the first paired device whose name contains "MP200".
     */
    void connectToPairedDevice(Context context) throws MiddlewareErrorException {
        BluetoothAdapter adapter = getAdapter(context);
        if (adapter == null) {
            throw new MiddlewareErrorException(MiddlewareError.NO_DEVICES_FOUND, "Bluetooth is not available on this device");
        }
        try {
            if (!adapter.isEnabled()) {
                throw new MiddlewareErrorException(MiddlewareError.CONNECTION_FAILED, "Bluetooth is turned off");
            }
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                String name = device.getName();
                if (name != null && name.contains("MP200")) {
                    logger.info(tag, "Found paired device " + name);
                    connect(device);
                    return;
                }
            }
        } catch (SecurityException e) {
            throw new MiddlewareErrorException(MiddlewareError.CONNECTION_FAILED, "Bluetooth permission not granted", e);
        }
        throw new MiddlewareErrorException(MiddlewareError.NO_DEVICES_FOUND, "No paired MP200 device found");
    }

    /**
     * Opens the connection on a new thread. Success is reported as state -2, failure as what=6.
     * Any earlier connection of this helper is closed first.
     */
    synchronized void connect(final BluetoothDevice device) {
        close();
        closing = false;
        sendState(STATE_CONNECTING);
        connectThread = new Thread("MP200 BT connect") {
            @Override
            public void run() {
                BluetoothSocket newSocket = null;
                try {
                    newSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    newSocket.connect();
                    opened(device, newSocket);
                } catch (IOException | SecurityException e) {
                    logger.info(tag, "Connection failed: " + e.getMessage());
                    closeQuietly(newSocket);
                    synchronized (BluetoothHelper.this) {
                        if (!closing && connectThread == Thread.currentThread()) {
                            handler.obtainMessage(MESSAGE_CONNECTION_FAILED).sendToTarget();
                        }
                    }
                }
            }
        };
        connectThread.start();
    }

    /**
     * Writes one complete frame to the reader.
     */
    void write(byte[] frame) throws MiddlewareErrorException {
        OutputStream out;
        synchronized (this) {
            out = outStream;
        }
        if (out == null) {
            throw new MiddlewareErrorException(MiddlewareError.NOT_CONNECTED, "Bluetooth is not connected, cannot send data");
        }
        try {
            synchronized (out) {
                out.write(frame);
                out.flush();
            }
            handler.obtainMessage(MESSAGE_WRITE, frame.length, 0, frame).sendToTarget();
        } catch (IOException e) {
            throw new MiddlewareErrorException(MiddlewareError.BT_ERROR_WRITING, "IOException while writing to the MP200", e);
        }
    }

    /**
     * Closes the connection. Nothing is reported to the handler; the device reports the
     * disconnect itself.
     */
    synchronized void disconnect() {
        logger.info(tag, "Disconnecting");
        closing = true;
        close();
    }

    private synchronized void opened(BluetoothDevice device, BluetoothSocket newSocket) throws IOException {
        // A later connect or a disconnect has replaced this attempt.
        if (closing || connectThread != Thread.currentThread()) {
            closeQuietly(newSocket);
            return;
        }
        socket = newSocket;
        outStream = newSocket.getOutputStream();
        final InputStream in = newSocket.getInputStream();
        ClientState.deviceName = device.getName();
        logger.info(tag, "Connected to " + ClientState.deviceName);
        readThread = new Thread("MP200 BT read") {
            @Override
            public void run() {
                readFrames(in);
            }
        };
        readThread.start();
        sendState(STATE_CONNECTED);
    }

    /**
     * Reads until the stream ends or fails. Each complete frame goes to the handler as soon as
     * its last byte arrives; bytes past it are kept for the next frame.
     */
    private void readFrames(InputStream in) {
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        try {
            while (true) {
                int count = in.read(buffer);
                if (count < 0) {
                    throw new IOException("End of stream");
                }
                pending.write(buffer, 0, count);
                byte[] data = pending.toByteArray();
                int start = 0;
                while (data.length - start >= 2) {
                    int frameLength = (((data[start] & 0xFF) << 8) | (data[start + 1] & 0xFF)) + 2;
                    if (data.length - start < frameLength) {
                        break;
                    }
                    byte[] frame = Arrays.copyOfRange(data, start, start + frameLength);
                    handler.obtainMessage(MESSAGE_READ, frame.length, 0, frame).sendToTarget();
                    start += frameLength;
                }
                pending.reset();
                pending.write(data, start, data.length - start);
            }
        } catch (IOException e) {
            synchronized (this) {
                // Closed on purpose, by disconnect or by a new connect.
                if (closing || readThread != Thread.currentThread()) {
                    return;
                }
                close();
            }
            logger.info(tag, "Connection lost: " + e.getMessage());
            handler.obtainMessage(MESSAGE_CONNECTION_LOST).sendToTarget();
        }
    }

    private void sendState(int state) {
        handler.obtainMessage(MESSAGE_STATE_CHANGE, state, 0).sendToTarget();
    }

    private void close() {
        outStream = null;
        closeQuietly(socket);
        socket = null;
        if (readThread != null && readThread != Thread.currentThread()) {
            readThread.interrupt();
        }
        readThread = null;
        connectThread = null;
    }

    private void closeQuietly(BluetoothSocket s) {
        if (s == null) {
            return;
        }
        try {
            s.close();
        } catch (IOException e) {
            logger.info(tag, MiddlewareError.BT_ERROR_CLOSING_SOCKET.description + ": " + e.getMessage());
        }
    }

    private BluetoothAdapter getAdapter(Context context) {
        BluetoothManager manager = context == null ? null : (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null && manager.getAdapter() != null) {
            return manager.getAdapter();
        }
        return BluetoothAdapter.getDefaultAdapter();
    }
}
