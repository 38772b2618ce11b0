/*
 * Stand-in for the MP200 payment terminal at the far end of its Bluetooth serial-port (SPP) link.
 * The middleware's BluetoothHelper writes frames to the link and reads the terminal's frames from
 * it; this terminal reads the frames written and writes its answers back. A frame is two length
 * bytes, then the command (or status) bytes and their data, then an LRC byte (the XOR of the bytes
 * before it); the length counts all but the two length bytes.
 * It answers:
 * - 0x6A (start a transaction): the card swiped, the track text in the system property card.track
 *   (see Swipe), as a card-swiped event 0x53 carrying the POS entry mode (9F39 = 02, swiped), the
 *   track text (DFAE02) and an all-zero KSN (DFAE03: not encrypted); with card.track unset nobody
 *   swipes and the terminal keeps waiting;
 * - 0x6B, 0x6C, 0x70 (finish a chip, stripe or contactless transaction after the gateway's
 *   answer): status OK, 00 00;
 * - 0xA1 01 (select a file, by name, for writing) and 0xA4 (close the selected file): OK, 00 00;
 * - any other request naming a file (its data ends in the name's 0 byte, as the MD5 request and
 *   a select-file for reading do): invalid file, status B0 11, for this terminal holds no files;
 * - any other frame, also one without a command byte: invalid command, status B0 03.
 * It keeps every frame it received, in hex, for the person running it: received().
 * Link it: connect(hostReads) takes the stream the host reads from and returns the stream the host
 * writes to; a later connect is the host's next connection and ends the one before. stop() closes
 * the link (the host sees the end of its stream).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class Mp200Terminal {

    private final List<String> received = new ArrayList<>();
    private final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private OutputStream toHost;
    private Thread thread;

    /**
     * Links the terminal: hostReads is the stream whose bytes the host reads; the host writes its
     * frames to the stream returned (a PipedOutputStream, as Robolectric's Bluetooth socket takes).
     * The answers are written from the terminal's own thread, which lives as long as the link.
     */
    public synchronized PipedOutputStream connect(OutputStream hostReads) {
        if (thread != null) {
            thread.interrupt();
        }
        final OutputStream link = toHost = hostReads;
        thread = new Thread(() -> answer(link), "mp200-stand-in");
        thread.setDaemon(true);
        thread.start();
        return new PipedOutputStream() {
            @Override
            public void write(int b) {
                write(new byte[] { (byte) b }, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                take(b, off, len);
            }
        };
    }

    /** Closes the link: the host reads the end of its stream. */
    public synchronized void stop() throws IOException {
        if (thread == null) {
            return;
        }
        thread.interrupt();
        toHost.close();
    }

    /** Every frame received so far, as upper-case hex, in order. */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    /** Joins what the host writes into whole frames. */
    private synchronized void take(byte[] b, int off, int len) {
        pending.write(b, off, len);
        byte[] data = pending.toByteArray();
        int start = 0;
        while (data.length - start >= 2) {
            int end = start + 2 + (((data[start] & 0xFF) << 8) | (data[start + 1] & 0xFF));
            if (end > data.length) {
                break;
            }
            byte[] frame = Arrays.copyOfRange(data, start, end);
            received.add(hex(frame));
            frames.add(frame);
            start = end;
        }
        pending.reset();
        pending.write(data, start, data.length - start);
    }

    private void answer(OutputStream toHost) {
        try {
            while (true) {
                byte[] frame = frames.take();
                int command = frame.length > 3 ? frame[2] & 0xFF : -1;
                byte[] reply;
                if (command == 0x6A) {
                    Swipe card = Swipe.current();
                    if (card == null) {
                        continue;
                    }
                    reply = frame(0x53, tlv("9F39", "02"), tlv("DFAE02", hex(card.text().getBytes("US-ASCII"))),
                            tlv("DFAE03", "00000000000000000000"));
                } else if (command == 0x6B || command == 0x6C || command == 0x70 || command == 0xA4
                        || (command == 0xA1 && frame[3] == 1)) {
                    reply = frame(0x00, "00");
                } else if (frame.length > 3 && frame[frame.length - 2] == 0) {
                    reply = frame(0xB0, "11");
                } else {
                    reply = frame(0xB0, "03");
                }
                toHost.write(reply);
                toHost.flush();
            }
        } catch (InterruptedException | IOException e) {
            // stopped, or the host closed the link
        }
    }

    private static String tlv(String tag, String valueHex) {
        int length = valueHex.length() / 2;
        return tag + (length > 0x7F ? "81" : "") + String.format("%02X", length) + valueHex;
    }

    private static byte[] frame(int first, String... restHex) {
        StringBuilder body = new StringBuilder(String.format("%02X", first));
        for (String part : restHex) {
            body.append(part);
        }
        byte[] payload = new byte[body.length() / 2 + 1];
        byte lrc = 0;
        for (int i = 0; i < payload.length - 1; i++) {
            payload[i] = (byte) Integer.parseInt(body.substring(2 * i, 2 * i + 2), 16);
            lrc ^= payload[i];
        }
        payload[payload.length - 1] = lrc;
        byte[] out = new byte[payload.length + 2];
        out[0] = (byte) (payload.length >> 8);
        out[1] = (byte) payload.length;
        System.arraycopy(payload, 0, out, 2, payload.length);
        return out;
    }

    private static String hex(byte[] bytes) {
        StringBuilder b = new StringBuilder();
        for (byte x : bytes) {
            b.append(String.format("%02X", x & 0xFF));
        }
        return b.toString();
    }
}
