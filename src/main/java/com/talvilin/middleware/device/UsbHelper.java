/*
 * Finds an attached USB device whose product name contains "EFT-POS", asks the user for
 * permission, locates bulk in and out endpoints on a CDC data interface, and exchanges
 * length-prefixed frames with it. findDevice registers a receiver for attach and detach and then
 * requests permission through connectDevice. The permission broadcast runs setupConnection, which
 * reports endpoint status to the DeviceHandler as a what=1 message. The first send opens and
 * claims the device and starts a TransferThread that writes the data and then keeps reading into
 * pendingBuffers, while processBytes rebuilds complete frames and posts each as a what=2 message.
 * Later sends write directly on the open connection, and disconnect stops the thread, closes the
 * connection and unregisters the receiver.
 */
package com.talvilin.middleware.device;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Message;
import android.util.Log;

import com.talvilin.middleware.struct.HexDump;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

class UsbHelper extends MiddlewareErrorHandler {
    /**
     * Action of the permission broadcast, used for the PendingIntent, the receiver's filter and
     * the dispatch in onReceive.
     */
    private final String permissionAction = "com.android.example.USB_PERMISSION";
    int sequence;
    private Thread transferThread;
    private UsbInterface usbInterface;
    private UsbManager usbManager;
    private UsbDevice usbDevice;
    private PendingIntent permissionIntent;
    private boolean permissionGranted = false;
    /**
     * Volatile so the transfer thread sees the connection opened in send and the null written by
     * disconnect; readers copy it to a local before use.
     */
    private volatile UsbDeviceConnection connection;
    private BroadcastReceiver usbReceiver;
    private LogHelper logHelper;
    private boolean connected = false;

    private UsbEndpoint inEndpoint;
    private final String tag = UsbHelper.class.getSimpleName();
    /**
     * Reused for every bulk read, so at most 2048 bytes arrive per read and received bytes are
     * copied out before being queued.
     */
    private byte[] readBuffer = new byte[2048];
    /**
     * Loop flag for TransferThread; run sets it true and receiveBytes clears it when the
     * connection is gone.
     */
    private boolean reading = true;
    /**
     * Received chunks not yet consumed into a frame, in arrival order; the first chunk always
     * begins at a frame's 2-byte length header.
     */
    private ArrayList<byte[]> pendingBuffers = new ArrayList<>();
    private DeviceHandler handler;
    private UsbEndpoint outEndpoint;
    private ConnectionListener errorCallback;

    public UsbHelper(DeviceHandler handler, ConnectionListener errorCallback) {
        this.handler = handler;
        this.errorCallback = errorCallback;
    }

    /**
     * Lazily builds one receiver that serves the permission, attach and detach filters; disconnect
     * nulls it, so later registrations get a new object.
     */
    private BroadcastReceiver getUsbReceiver() {
        logDebug("getBroadcastReceiver");
        if (usbReceiver == null) {
            usbReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, Intent intent) {
                    String action = intent.getAction();
                    if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                        logInfo("USB device deteched");
                        // Here this is the anonymous BroadcastReceiver, not the UsbHelper, so
                        // these blocks do not share a lock with send.
                        synchronized (this) {
                            // Cleared first so that send returns -1 once the device is gone.
                            usbDevice = null;
                            disconnect(context);
                        }
                    } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                        logInfo("Device attached");
                        synchronized (this) {
                            // The attached device replaces the tracked one without the
                            // product-name check that findDevice applies.
                            usbDevice = intent
                                    .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                            if (usbDevice != null) {
                                logInfo("Device not null");
                                setupConnection();
                            }
                            logInfo("USB Device null");
                        }
                    } else if (permissionAction.equals(action)) {
                        logDebug("Request Permission");
                        synchronized (this) {
                            usbDevice = intent
                                    .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                            // setupConnection runs only when permission was granted and the
                            // broadcast carried a device.
                            if (intent.getBooleanExtra(
                                    UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                                logDebug("Granted");
                                permissionGranted = true;
                                if (usbDevice != null) {
                                    setupConnection();
                                }
                            } else {
                                if (UsbManager.ACTION_USB_DEVICE_DETACHED
                                        .equals(action)) {
                                    logDebug("Device Detatched");
                                    if (usbDevice != null) {
                                        disconnect(context);
                                    }
                                } else {
                                    Log.d(tag,
                                            "permission denied for device " + usbDevice);
                                }
                            }
                        }
                    }
                }
            };
        }
        return usbReceiver;
    }


    /**
     * Copies the volatile connection once so a concurrent disconnect cannot null it between the
     * check and the transfer. Returns -99 with no connection, otherwise bulkTransfer's count of
     * bytes sent or a negative value on failure, waiting up to 4000 ms.
     */
    private int writeBulk(byte[] buffer) {
        int numBytes = -99;
        UsbDeviceConnection conn = connection;
        if (conn != null) {
            numBytes = conn.bulkTransfer(outEndpoint, buffer, buffer.length, 4000);
            logInfo("sendbytes - bulkTransfer Returned: " + numBytes);
        }
        return numBytes;
    }

    /**
     * Reassembles frames made of a 2-byte length header plus that many bytes, so a frame is header
     * value + 2 bytes long. It posts one complete frame and recurses for further complete ones,
     * leaving partial data queued.
     */
    private void processBytes() throws IOException {
        logInfo("Processing Bytes");
        // join leading buffers until the 2-byte length header is complete
        while (pendingBuffers.size() > 1 && pendingBuffers.get(0).length < 2) {
            ArrayList<byte[]> head = new ArrayList<byte[]>(pendingBuffers.subList(0, 2));
            pendingBuffers.subList(0, 2).clear();
            pendingBuffers.add(0, HexUtils.concatenate(head));
        }
        // An empty queue or a lone buffer shorter than 2 bytes cannot yet give a length, so it
        // waits for the next read.
        if (pendingBuffers.isEmpty() || pendingBuffers.get(0).length < 2) {
            return;
        }
        // read the 2-byte length header of the first pending buffer
        byte[] testLength = new byte[2];
        testLength[0] = pendingBuffers.get(0)[0];
        testLength[1] = pendingBuffers.get(0)[1];
        // If the header reads as 5, lenBytesExpected is 7.
        int lenBytesExpected = HexDump.hexToInt(HexDump.bytesToHex(testLength)) + 2;
        ArrayList<byte[]> tmpBuffers = new ArrayList<byte[]>();
        int totalLengthBytes = 0;
        int delSize = 0;
        byte[] remainer = new byte[0];
        boolean removeOrphan = false;
        logDebug("lenBytesExpected" + lenBytesExpected);

        // Buffers that fit entirely inside the frame are taken whole and counted in delSize; the
        // first buffer that crosses the frame end is split. Example: expected 7 with buffers of 4
        // and 6 bytes, the first is taken (total 4), the second gives total 10 > 7, end = 7 - 4 =
        // 3, so 3 bytes join the frame and the last 3 become remainer.
        for (byte[] b : pendingBuffers) {// cycle through pending buffers
            totalLengthBytes += b.length;
            if (!(lenBytesExpected >= totalLengthBytes)) {
                int end = lenBytesExpected - (totalLengthBytes - b.length);
                logDebug("End = " + end);
                byte[] someBytes = Arrays.copyOfRange(b, 0, end);
                remainer = Arrays.copyOfRange(b, end, b.length);
                tmpBuffers.add(someBytes);
                removeOrphan = true;
                break;
            } else {
                tmpBuffers.add(b);
                delSize++;
            }
        }
        // The frame is not complete yet, so the buffers stay queued for the next read.
        if (totalLengthBytes < lenBytesExpected) {
            return;
        }
        // Nothing is removed before the completeness check above, so an incomplete frame leaves
        // the queue untouched.
        for (int i = 0; i < delSize; i++) {
            pendingBuffers.remove(0);
        }
        // The unconsumed tail of the split buffer is queued first, so it is read as the start of
        // the next frame's header.
        if (removeOrphan && remainer.length > 0) {
            pendingBuffers.add(0, remainer);
        }

        byte[] readBytes = HexUtils.concatenate(tmpBuffers);
        // get the 2byte packet header then add 2 for the extra packet bytes.
        if (lenBytesExpected == readBytes.length) {
            // arg1 and obj carry the whole frame, header bytes included.
            Message m = handler.obtainMessage();
            m.arg1 = readBytes.length;
            m.obj = readBytes;
            m.what = 2;
            handler.sendMessage(m);
            logDebug("Messages Left in queue = " + pendingBuffers.size());
            if (pendingBuffers.size() > 0) {
                // Recursion drains any further frames already queued; it stops at the first
                // incomplete one.
                processBytes();
            }
        }
    }

    private int receiveBytes() {
        // Zeroed before each read; only the first byteCount bytes are copied out afterwards.
        Arrays.fill(readBuffer, (byte) 0);
        int byteCount = -99;
        UsbDeviceConnection conn = connection;
        if (conn == null) {
            // With no connection the read loop is told to stop, and the -99 returned makes run
            // report a closed connection and end.
            reading = false;
            logInfo("Connection is null, terminating thread, please reconnect");
            return byteCount;
        }
        // Blocks up to 40000 ms; a negative count means the transfer failed or timed out.
        byteCount = conn.bulkTransfer(inEndpoint, readBuffer, readBuffer.length, 40000);
        logInfo("receive bytes - bulkTransfer returned: " + byteCount);
        if (byteCount == 0) {
            logInfo("Got some data and size is 0..: " + byteCount);
        }
        logInfo(byteCount >= 0 ? "Got some data: " + byteCount : "-----USB---------Did not get any data: " + byteCount);
        return byteCount;
    }

    /*
     * Connect to the USB Device if its there.
     */
    private void connectDevice(Context context) {
        logDebug("requestConnectDevice");
        if (usbDevice != null) {
            logInfo("Device Found");
            // Kept in the field because send later opens the device through it.
            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            // request permission
            IntentFilter filter = new IntentFilter(permissionAction);
            // The overload with an export flag exists from API 33; not exporting keeps other apps
            // from sending this action to the receiver.
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(getUsbReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(getUsbReceiver(), filter);
            }
            // The explicit package limits delivery to this app, and FLAG_MUTABLE lets the system
            // add the device and permission-granted extras that onReceive reads.
            permissionIntent = PendingIntent.getBroadcast(context, 0,
                    new Intent(permissionAction).setPackage(context.getPackageName()),
                    PendingIntent.FLAG_MUTABLE);
            logDebug("Requesting Permission");
            // The answer arrives asynchronously in the receiver's permission branch, not here.
            usbManager.requestPermission(usbDevice, permissionIntent);
        } else {
            logInfo("Device Not Found");
            // With no device tracked, no permission is requested and the error goes to the
            // callback.
            errorCallback.onError(new MiddlewareErrorException(MiddlewareError.NO_DEVICES_FOUND, "No USB Device Found"));
        }

    }

    /*
     * Finds the CDC data interface and its bulk endpoints, then reports
     * the result to the handler.
     */
    private void setupConnection() {
        logDebug("Setting up connection");
        // Every interface is scanned, so if several are class 10 the last one's interface and
        // endpoints are kept.
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {// the number of interfaces
            logInfo("Selecting Interface: " + i);
            // interface class 10 is CDC Data
            if (usbDevice.getInterface(i).getInterfaceClass() == 10) {
                logInfo("Selecting Interface: CDC DATA");
                usbInterface = usbDevice.getInterface(i);
                for (int j = 0; j < usbInterface.getEndpointCount(); j++) {// the number of endpoints for this interface
                    logInfo("Finding Endpoint");
                    // Direction 0 is USB_DIR_OUT, 128 is USB_DIR_IN and type 2 is
                    // USB_ENDPOINT_XFER_BULK.
                    if ((usbInterface.getEndpoint(j).getDirection() == 0)
                            && (usbInterface.getEndpoint(j).getType() == 2)) {
                        logInfo("Output Found");
                        outEndpoint = usbInterface.getEndpoint(j);
                    }

                    if ((usbInterface.getEndpoint(j).getDirection() == 128)
                            && (usbInterface.getEndpoint(j).getType() == 2)) {
                        logInfo("Input Found");
                        inEndpoint = usbInterface.getEndpoint(j);
                    }
                }
            }
        }
        logInfo(inEndpoint != null ? "Input found": "Input Not found");
        logInfo(outEndpoint != null ? "Output found": "Output Not found");
        // -2 when both endpoints were found, -3 otherwise
        int status = inEndpoint != null && outEndpoint != null ? -2 : -3;

        // The handler gets what=1 with the status in arg1.
        Message m = handler.obtainMessage();
        m.what = 1;
        m.arg1 = status;
        handler.sendMessage(m);
    }

    /**
     * Writes one payload, then reads and reassembles until a read fails, the thread is interrupted
     * during its sleep, or the connection is cleared.
     */
    private class TransferThread extends Thread {
        private byte[] data;
        private UsbEndpoint endpoint;
        public TransferThread(UsbEndpoint endpoint, byte[] data) {
            this.endpoint = endpoint;
            this.data = data;
        }

        @Override
        public void run() {

            int len = writeBulk(data);
            String str = Integer.toString(len);
            logInfo("Sent = " + str);
            // Set before the loop so a stop flag left by an earlier thread does not end this one
            // at once.
            reading = true;

            // If the initial write fails or there is no connection, the thread ends without
            // reading and without an error callback.
            if (len >= 0) {
                while (reading) {
                    len = receiveBytes();
                    try {
                        // A short pause between reads; an interrupt from disconnect arriving here
                        // ends the thread in both branches.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        if (Thread.interrupted()) {
                            return;
                        } else {
                            logInfo("USB connection thread interrupted");
                            return;
                        }
                    }
                    if (len < 0) {
                        logInfo("!!!!!Received negative bytes in UBSHelper!!!!! = " + len);
                        errorCallback.onConnectionError(new MiddlewareErrorException(MiddlewareError.USB_CONNECTION_CLOSED, "USB Device closed, cannot send data"), true);
                        return;
                    }
                    else if (len >= 0) {
                        logDebug("RCV BYTES1 = " + len);
                        // Only the received bytes are copied, since readBuffer is reused and
                        // zero-filled on the next read.
                        byte[] readBytes = Arrays.copyOfRange(readBuffer, 0, len);

                        logDebug("Done waiting");
                        logDebug("RCV BYTES2 = " + readBytes);

                        logDebug("readBytes Length = " + readBytes.length);

                        pendingBuffers.add(readBytes);

                        try {
                            // An IOException from reassembly is only printed and the read loop
                            // goes on.
                            processBytes();
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns -1 when no device is tracked. The first call with no connection opens the device,
     * claims the interface with force set so the kernel driver is detached, starts the transfer
     * thread to write the data and returns 0. Later calls return writeBulk's result directly. Any
     * exception, such as from opening or claiming the device, is rethrown as GENERAL_IO_EXCEPTION.
     */
    int send(byte[] data) throws MiddlewareErrorException {
        try {
            logDebug("Sending USB: " + data.length + " Bytes");
            logDebug("Sending USB: " + HexDump.bytesToHex(data));
            if (usbDevice == null) {
                logInfo("USBDevice is null, check connection");
                return -1;
            } else if (!data.equals("")) {
                // Locks the UsbHelper so two concurrent sends cannot both open the device and
                // start two threads.
                synchronized (this) {
                    if (connection != null) {
                        return writeBulk(data);
                    } else {
                        connection = usbManager.openDevice(usbDevice);
                        connection.claimInterface(usbInterface, true);
                        transferThread = new TransferThread(outEndpoint, data);
                        transferThread.start();
                    }
                }
            }
            return 0;
        } catch (Exception e) {
            throw new MiddlewareErrorException(MiddlewareError.GENERAL_IO_EXCEPTION, "IOException caught in send()");

        }
    }

    void findDevice(Context context) {

        logInfo("Getting device list");
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // The break only leaves the inner loop, so when several devices match, the last one in the
        // map's iteration order is kept. With no match usbDevice keeps its previous value, and
        // connectDevice reports NO_DEVICES_FOUND if that is null.
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        logInfo("device list size = " + deviceList.size());
        Set<String> deviceKeys = deviceList.keySet(); // Get all the device names
        for (String s : deviceKeys) { // Iterate through them
            UsbDevice device = (UsbDevice) deviceList.get(s); // Get the nth device

            // The name is read by splitting the device's toString on commas and then on "=", so
            // "mProductName=EFT-POS X" gives "EFT-POS X".
            String[] pairs = device.toString().split(",");
            for (String t : pairs) {
                if (t.contains("mProductName")) {
                    String[] nameParts = t.split("=");
                    if (nameParts.length > 1) {
                        if (nameParts[1].contains("EFT-POS")) {
                            usbDevice = device;
                            break;
                        }
                    }
                }
            }
        }
        logInfo("No More Devices");

        IntentFilter usbDeviceStateFilter = new IntentFilter(
                UsbManager.ACTION_USB_DEVICE_DETACHED);
        // The same receiver object is registered under separate filters here and again for
        // permission in connectDevice.
        context.registerReceiver(getUsbReceiver(), usbDeviceStateFilter);
        usbDeviceStateFilter = new IntentFilter(
                UsbManager.ACTION_USB_DEVICE_ATTACHED);
        context.registerReceiver(getUsbReceiver(), usbDeviceStateFilter);

        // Set before permission or endpoints are known.
        connected = true;
        connectDevice(context);
    }

    @Override
    protected void logInfo(String aMessage) {
        Log.d("USBHelper", aMessage);
        if (ClientState.getInstance().getLogTraceListener() != null) {
            ClientState.getInstance().getLogTraceListener().onLogTrace(aMessage);
        }
    }

    void disconnect(Context context) {

        logInfo("Disconnect USB called with context " + context);

        // Only a live thread is interrupted and dropped; a finished thread's reference is left as
        // it is.
        if (transferThread != null) {
            if (transferThread.isAlive()) {
                transferThread.interrupt();
                transferThread = null;
            }
        }


        // Nulling the field makes the next send open and claim the device again.
        if (connection != null) {
            connection.close();
            connection = null;
        }

        // One unregister removes every registration of this receiver; IllegalArgumentException is
        // thrown when it is not registered. The finally clears the field either way, so the next
        // registration builds a new receiver.
        if (context != null && usbReceiver != null) {
            try {
                context.unregisterReceiver(usbReceiver);
                connected = false;
                usbReceiver = null;
            } catch (IllegalArgumentException e) {
                // the receiver was not registered
            } finally {
                usbReceiver = null;
            }
        } else if (context == null && usbReceiver != null) {
            // Without a context the reference is dropped without unregistering it.
            logDebug("disconnecting with null context but mUsbReceiver still set!?");
            usbReceiver = null;
        }
    }

    @Override
    protected void logDebug(String aMessage) {
        if (logHelper == null) {
            logHelper = new LogHelper(ClientState.getInstance().getLogTraceListener());
        }
        logHelper.debug(UsbHelper.class.getSimpleName(), aMessage);

    }
}
