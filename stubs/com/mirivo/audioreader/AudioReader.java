/*
 * Stand-in for the mirivo audio reader SDK's AudioReader: the "IP Jack" / "Infinite" card reader
 * on the audio jack. Written from AudioReaderHelper, AudioReaderTask, AudioSwiperHelper and
 * SwiperService.
 * - powerOn() succeeds only when the system property audio.reader is "ipjack"; otherwise (the
 * default, a UniMag in the jack) it throws an IOException, as when no IP-Jack answers.
 * - waitForCard(ms) swipes the card in the system property card.track; unset, it waits the
 * time given and throws AudioReaderException (status 1). cancel() ends the wait (status 3).
 * - getFinancialCardData() gives the card parsed from the track text: number masked as
 * setMagneticCardMaskMode asks, holder, month, two-digit year, and data = the track text (the
 * stand-in does not encrypt).
 * - The stand-in has no battery: getBattery() throws AudioReaderException status 2.
 */
package com.mirivo.audioreader;

import java.io.IOException;

import standin.Swipe;

public class AudioReader {

    /** Status codes of the AudioReaderExceptions thrown here. */
    private static final int TIMEOUT = 1, NO_BATTERY = 2, CANCELLED = 3;

    public static class Identification {
        public String name;
        public String version;
    }

    public static class Battery {
        /** millivolts */
        public int voltage;
        /** percent */
        public int level;
    }

    public static class CardInfo {
        /** 0 = financial card, 1 = other magnetic card */
        public int cardType;
    }

    public static class FinancialCard {
        public String holder;
        public String number;
        public int month;
        public int year;
        public byte[] data;
    }

    private boolean closed, poweredOn, cancelled, masked;
    private int keepStart, keepEnd;
    private Swipe card;

    AudioReader() {
    }

    public synchronized void powerOn() throws IOException {
        check();
        if (!"ipjack".equalsIgnoreCase(System.getProperty("audio.reader", "unimag"))) {
            throw new IOException("No IP-Jack reader answered on the audio jack");
        }
        poweredOn = true;
    }

    public synchronized void powerOff() throws IOException {
        check();
        poweredOn = false;
    }

    public synchronized void cancel() throws IOException {
        check();
        cancelled = true;
        notifyAll();
    }

    public synchronized void close() {
        closed = true;
        poweredOn = false;
        notifyAll();
    }

    public Identification getIdent() throws IOException {
        checkPower();
        Identification id = new Identification();
        id.name = "IPJack";
        id.version = BuildInfo.VERSION;
        return id;
    }

    public String getSerialNumber() throws IOException {
        checkPower();
        return "IPJ-STANDIN";
    }

    public Battery getBattery() throws IOException {
        checkPower();
        throw new AudioReaderException(NO_BATTERY, "No battery");
    }

    /** tracks are the track reading switches; the stand-in reads whatever the card holds. */
    public void setMagneticCardMode(int mode, int track1, int track2, int track3) throws IOException {
        checkPower();
    }

    public void setMagneticCardMaskMode(boolean mask, int unmaskedAtStart, int unmaskedAtEnd) throws IOException {
        checkPower();
        masked = mask;
        keepStart = unmaskedAtStart;
        keepEnd = unmaskedAtEnd;
    }

    public synchronized CardInfo waitForCard(int timeout) throws IOException {
        checkPower();
        cancelled = false;
        card = null;
        long end = System.currentTimeMillis() + timeout;
        while ((card = Swipe.current()) == null) {
            long left = end - System.currentTimeMillis();
            if (cancelled || closed) {
                throw new AudioReaderException(CANCELLED, "Cancelled");
            }
            if (left <= 0) {
                throw new AudioReaderException(TIMEOUT, "Timeout");
            }
            try {
                wait(Math.min(left, 200));
            } catch (InterruptedException e) {
                throw new AudioReaderException(CANCELLED, "Interrupted");
            }
        }
        CardInfo info = new CardInfo();
        info.cardType = card.pan.length() > 0 ? 0 : 1;
        return info;
    }

    public synchronized FinancialCard getFinancialCardData() throws IOException {
        checkPower();
        if (card == null || card.pan.length() == 0) {
            throw new AudioReaderException(TIMEOUT, "No financial card read");
        }
        FinancialCard f = new FinancialCard();
        f.number = masked ? card.maskedPan(keepStart, keepEnd) : card.pan;
        f.holder = card.holder;
        if (card.yymm.length() == 4) {
            f.year = Integer.parseInt(card.yymm.substring(0, 2));
            f.month = Integer.parseInt(card.yymm.substring(2, 4));
        }
        f.data = card.text().getBytes();
        return f;
    }

    /** Sends data to the reader and back; fails when the reader is off. */
    public void test(byte[] data) throws IOException {
        checkPower();
    }

    /** The stand-in's link never needs a retry. */
    public int getLastRetries() {
        return 0;
    }

    /** CRC-16/CCITT (polynomial 0x1021, start 0xFFFF) of data[offset .. offset+length). */
    public static int crcccit(byte[] data, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    private void check() throws IOException {
        if (closed) {
            throw new IOException("Reader closed");
        }
    }

    private void checkPower() throws IOException {
        check();
        if (!poweredOn) {
            throw new IOException("Reader is powered off");
        }
    }
}
