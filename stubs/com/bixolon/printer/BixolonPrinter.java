/*
 * Stand-in for the Bixolon printer SDK's BixolonPrinter: a Bluetooth receipt printer (SPP-R
 * series) with a card reader (MSR). Written from BixolonHelper, DeviceWrapper and Receipt.
 * - Printed text and feeds go to a paper roll: the file named by the system property
 * printer.file (default printer-output.txt) and printed() in memory.
 * - Events are posted to the handler given to the constructor: what=7 (obj = the paired
 * Bluetooth devices, or null) after findBluetoothPrinters(); what=1 (arg1 1 connecting, 2
 * connected, 0 none) and what=4 (Bundle "device_name") around connect()/disconnect().
 * - getMsrMode() and setMsrReaderMode() arm the card reader while connected: the card in the
 * system property card.track is then swiped and posted as what=2 with a Bundle holding byte[]
 * "msr_track1".."msr_track3" (empty for a track the card lacks). Unset: no swipe.
 */
package com.bixolon.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.Set;

import standin.PaperRoll;
import standin.Swipe;

public class BixolonPrinter {

    private static final String TAG = "BixolonPrinter";
    private static final PaperRoll paper = new PaperRoll("UTF-8");
    private static boolean logging;

    private final Handler handler;
    private boolean connected;

    public BixolonPrinter(Context context, Handler handler, Looper looper) {
        this.handler = handler;
    }

    /** What all stand-in Bixolon printers printed so far. */
    public static String printed() {
        return paper.text();
    }

    public static void printLog(boolean enabled) {
        logging = enabled;
    }

    /** Posts what=7 with the paired Bluetooth devices, or with null when there are none. */
    public void findBluetoothPrinters() {
        Set<BluetoothDevice> paired = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            if (adapter != null && adapter.isEnabled() && !adapter.getBondedDevices().isEmpty()) {
                paired = adapter.getBondedDevices();
            }
        } catch (SecurityException e) {
            log("no Bluetooth permission: " + e);
        }
        handler.obtainMessage(7, paired).sendToTarget();
    }

    public void connect(String address) {
        handler.obtainMessage(1, 1, 0).sendToTarget();
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            handler.obtainMessage(1, 0, 0).sendToTarget();
            return;
        }
        connected = true;
        String name = address;
        try {
            String n = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).getName();
            if (n != null) {
                name = n;
            }
        } catch (RuntimeException e) {
            log("no device name: " + e);
        }
        Message m = handler.obtainMessage(4);
        Bundle b = new Bundle();
        b.putString("device_name", name);
        m.setData(b);
        m.sendToTarget();
        handler.obtainMessage(1, 2, 0).sendToTarget();
    }

    public void disconnect() {
        connected = false;
        handler.obtainMessage(1, 0, 0).sendToTarget();
    }

    public void getMsrMode() {
        armReader();
    }

    public void setMsrReaderMode() {
        armReader();
    }

    public void cancelMsrReaderMode() {
        log("card reader stopped");
    }

    /** The stand-in keeps no NV images, so there are no key codes to report. */
    public void getDefinedNvImageKeyCodes() {
        log("no NV images defined");
    }

    public void printText(String text, int alignment, int attribute, int size, boolean getResponse) {
        paper.print(text);
    }

    public void lineFeed(int lines, boolean getResponse) {
        for (int i = 0; i < lines; i++) {
            paper.print("\n");
        }
    }

    public void formFeed(boolean getResponse) {
        paper.print("\n\n");
    }

    private void armReader() {
        Swipe card = Swipe.current();
        if (!connected || card == null) {
            return;
        }
        Bundle b = new Bundle();
        for (int i = 0; i < 3; i++) {
            b.putByteArray("msr_track" + (i + 1), card.tracks[i] == null ? new byte[0] : card.tracks[i].getBytes());
        }
        Message m = handler.obtainMessage(2);
        m.setData(b);
        m.sendToTarget();
    }

    private static void log(String msg) {
        if (logging) {
            Log.d(TAG, msg);
        }
    }
}
