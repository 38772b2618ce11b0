/*
 * Stand-in for the StarIO SDK's TCPPort: a Star printer reached over TCP port 9100, named
 * "TCP:host". The constructor opens the port. Only the unused WiFiPort extends it.
 */
package com.starmicronics.stario;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Connects at construction to port 9100 of the host after portName's four-character prefix, using
 * timeOut for connect and reads; writePort flushes after each write.
 */
class TCPPort {

    String portName;
    String portSettings;
    int timeOut;
    Socket portConnection;
    boolean doKeepAlive = true;
    boolean doNagel = true;
    DataOutputStream outStream;
    DataInputStream inStream;
    String NicName;
    int endCheckedBlockTimeout;
    StarPrinterStatus asbStatus;

    TCPPort(String portName, String portSettings, int timeout) throws StarIOPortException {
        this.portName = portName;
        this.portSettings = portSettings;
        this.timeOut = timeout;
        OpenPort();
    }

    protected void OpenPort() throws StarIOPortException {
        try {
            portConnection = new Socket();
            portConnection.connect(new InetSocketAddress(portName.substring(4), 9100), timeOut);
            portConnection.setSoTimeout(timeOut);
            outStream = new DataOutputStream(portConnection.getOutputStream());
            inStream = new DataInputStream(portConnection.getInputStream());
        } catch (IOException | RuntimeException e) {
            throw new StarIOPortException("Cannot connect to printer: " + e.getMessage());
        }
    }

    public synchronized void writePort(byte[] data, int offset, int length) throws StarIOPortException {
        try {
            outStream.write(data, offset, length);
            outStream.flush();
        } catch (IOException e) {
            throw new StarIOPortException(e.getMessage());
        }
    }
}
