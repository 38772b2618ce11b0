/*
 * Stand-in for the Woosim Bluetooth SDK's WoosimPrinter: a WePay/ePay printer with a card reader
 * (MSR). Written from WoosimHelper and DeviceWrapper.
 * - BTConnection returns 1 connected, -2 bad address, -5 not paired, -6 already connected,
 * -8 Bluetooth off or missing.
 * - controlCommand bytes go out at once; saveSpool text waits in the spool until
 * printSpool. Both land on a paper roll: the file named by the system property printer.file
 * (default printer-output.txt) and printed() in memory.
 * - The command 1B 4D 45 (MSR on) arms the card reader while connected: the card in the system
 * property card.track is swiped and its track text posted to the handle as what=2, arg1 = length,
 * obj = the bytes. 04, 1B 4D 58 and cardCancel() disarm it. Unset: no swipe.
 * - extractCardData lays the track data (without start and end sentinels) out in fixed fields
 * of 76, 37 and 104 bytes (tracks 1, 2, 3, zero padded) and returns the sum of the fields filled.
 */
package com.woosim.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import standin.PaperRoll;
import standin.Swipe;

public class WoosimPrinter {

    private static final PaperRoll paper = new PaperRoll("UTF-8");
    private static final byte[] MSR_ON = {0x1B, 0x4D, 0x45};
    private static final byte[] MSR_STOP = {0x1B, 0x4D, 0x58};
    private static final int[] FIELD = {76, 37, 104};

    private final ByteArrayOutputStream spool = new ByteArrayOutputStream();
    private Handler handle;
    private boolean connected;

    /** What all stand-in Woosim printers printed so far. */
    public static String printed() {
        return paper.text();
    }

    public void setHandle(Handler handle) {
        this.handle = handle;
    }

    public int BTConnection(String address, boolean secure) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return -8;
        }
        if (address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return -2;
        }
        if (connected) {
            return -6;
        }
        try {
            if (adapter.getRemoteDevice(address).getBondState() != BluetoothDevice.BOND_BONDED) {
                return -5;
            }
        } catch (SecurityException e) {
            return -5;
        }
        connected = true;
        return 1;
    }

    public void closeConnection() {
        connected = false;
    }

    public void clearSpool() {
        spool.reset();
    }

    public void saveSpool(String charset, String text, int option, boolean emphasis) throws UnsupportedEncodingException {
        byte[] b = text.getBytes(charset);
        spool.write(b, 0, b.length);
    }

    public void printSpool(boolean clear) {
        byte[] b = spool.toByteArray();
        if (connected && b.length > 0) {
            paper.print(b, 0, b.length);
        }
        if (clear) {
            spool.reset();
        }
    }

    public void controlCommand(byte[] command, int length) {
        if (!connected) {
            return;
        }
        byte[] c = Arrays.copyOf(command, length);
        if (Arrays.equals(c, MSR_ON)) {
            swipe();
        } else if (Arrays.equals(c, MSR_STOP) || (length == 1 && c[0] == 0x04)) {
            cardCancel();
        } else {
            paper.print(c, 0, length);
        }
    }

    /** Drops a swipe not yet handed to the handle. */
    public void cardCancel() {
        if (handle != null) {
            handle.removeMessages(2);
        }
    }

    public int extractCardData(byte[] raw, byte[] out) {
        Arrays.fill(out, (byte) 0);
        Swipe card = Swipe.parse(new String(raw));
        int length = 0;
        for (int i = 0; i < 3; i++) {
            if (card.tracks[i] != null) {
                byte[] t = card.tracks[i].replaceAll("^[%;+]|\\?$", "").getBytes();
                System.arraycopy(t, 0, out, length, Math.min(t.length, FIELD[i]));
                length += FIELD[i];
            }
        }
        return length;
    }

    public void zeroBytes(byte[] buffer, int length) {
        Arrays.fill(buffer, 0, length, (byte) 0);
    }

    private void swipe() {
        Swipe card = Swipe.current();
        if (card != null && handle != null) {
            byte[] data = card.text().getBytes();
            handle.obtainMessage(2, data.length, 0, data).sendToTarget();
        }
    }
}
