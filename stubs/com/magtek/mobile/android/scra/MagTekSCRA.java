/*
 * Stand-in for the MagTek SCRA SDK's MagTekSCRA: a MagTek card reader on the audio jack (device
 * type 1) or Bluetooth (type 2, device ID = its address). Written from MagtekHelper.
 * - Events go to the handler given to the constructor: what=1 status (arg1 2 connecting, 1
 * connected, 0 disconnected), what=2 data start, what=3 data ready with obj = the card data as a
 * hex string (two digits per character), what=4 error.
 * - openDevice() connects, then swipes the card in the system property card.track; unset: no
 * swipe. The getters describe the last card swiped and are derived from that text: the track
 * getters return the tracks as read (this reader does not encrypt, so getKSN() is ""), the
 * masked ones keep the first 6 and last 4 PAN digits.
 */
package com.magtek.mobile.android.scra;

import android.os.Handler;

import java.util.zip.CRC32;

import standin.Swipe;

public class MagTekSCRA {

    private final Handler handler;
    private int deviceType = 1;
    private String deviceId;
    private boolean connected;
    private Swipe card;
    private String response;
    private long swipes;

    public MagTekSCRA(Handler handler) {
        this.handler = handler;
    }

    public void setDeviceType(int type) {
        deviceType = type;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceID(String id) {
        deviceId = id;
    }

    public boolean isDeviceConnected() {
        return connected;
    }

    /** Checks the reader's XML configuration; anything that is not XML is refused. */
    public void setConfigurationXML(String xml) throws MTSCRAException {
        if (xml == null || !xml.trim().startsWith("<")) {
            throw new MTSCRAException("Configuration is not XML");
        }
    }

    /** Checks settings written as NAME=VALUE, separated by commas; others are refused. */
    public void setConfigurationParams(String params) throws MTSCRAException {
        for (String p : params.split(",")) {
            if (p.trim().length() == 0) {
                continue;
            }
            int eq = p.indexOf('=');
            if (eq <= 0) {
                throw new MTSCRAException("Bad configuration parameter: " + p);
            }
        }
    }

    public void openDevice() {
        handler.obtainMessage(1, 2, 0).sendToTarget();
        if (deviceType == 2 && (deviceId == null || deviceId.length() == 0)) {
            handler.obtainMessage(1, 0, 0).sendToTarget();
            return;
        }
        connected = true;
        handler.obtainMessage(1, 1, 0).sendToTarget();

        Swipe swiped = Swipe.current();
        if (swiped == null) {
            return;
        }
        card = swiped;
        swipes++;
        StringBuilder hex = new StringBuilder();
        for (byte b : card.text().getBytes()) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        response = hex.toString();
        handler.obtainMessage(2, "").sendToTarget();
        handler.obtainMessage(3, response).sendToTarget();
    }

    public void closeDevice() {
        if (connected) {
            connected = false;
            handler.obtainMessage(1, 0, 0).sendToTarget();
        }
    }

    public void clearBuffers() {
        card = null;
        response = null;
    }

    public String getResponseData() {
        return response;
    }

    public String getKSN() {
        return "";
    }

    public String getTrack1() {
        return track(0);
    }

    public String getTrack2() {
        return track(1);
    }

    public String getTrack3() {
        return track(2);
    }

    public String getTrack1Masked() {
        if (card == null || card.tracks[0] == null) {
            return "";
        }
        return "%B" + card.maskedPan(6, 4) + "^" + card.holder + "^" + card.yymm + card.serviceCode + "?";
    }

    public String getTrack2Masked() {
        if (card == null || card.tracks[1] == null) {
            return "";
        }
        return ";" + card.maskedPan(6, 4) + "=" + card.yymm + card.serviceCode + "?";
    }

    public String getTrack3Masked() {
        return track(2);
    }

    /** "0" — the stand-in reader has no card data encryption. */
    public String getCapMagStripeEncryption() {
        return "0";
    }

    /** "0" — the card data is not encrypted. */
    public String getEncryptionStatus() {
        return "0";
    }

    public String getSDKVersion() {
        return "MagTek stand-in 1.0";
    }

    /** Two digits per track: 00 read, 01 not on the card. */
    public String getTrackDecodeStatus() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            s.append(card != null && card.tracks[i] != null ? "00" : "01");
        }
        return s.toString();
    }

    /** The stand-in reads no MagnePrint. */
    public String getMagnePrint() {
        return "";
    }

    public String getMagnePrintStatus() {
        return "";
    }

    public String getCardIIN() {
        return card == null ? "" : card.pan.substring(0, Math.min(6, card.pan.length()));
    }

    public String getCardName() {
        return card == null ? "" : card.holder;
    }

    public String getCardLast4() {
        return card == null ? "" : card.pan.substring(Math.max(0, card.pan.length() - 4));
    }

    public String getCardExpDate() {
        return card == null ? "" : card.yymm;
    }

    public String getCardServiceCode() {
        return card == null ? "" : card.serviceCode;
    }

    public int getCardPANLength() {
        return card == null ? 0 : card.pan.length();
    }

    public String getDeviceSerial() {
        return "";
    }

    public String getSessionID() {
        return "";
    }

    public long getSwipeCount() {
        return swipes;
    }

    /** CRC-32 of the card data, in hex. */
    public String getCardDataCRC() {
        if (card == null) {
            return "";
        }
        CRC32 crc = new CRC32();
        crc.update(card.text().getBytes());
        return Long.toHexString(crc.getValue());
    }

    private String track(int i) {
        return card == null || card.tracks[i] == null ? "" : card.tracks[i];
    }
}
