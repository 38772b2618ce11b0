/*
 * Stand-in for the SNBC SDK's POSWIFIAPI: the network transport to an SNBC receipt printer,
 * a plain TCP socket (the printer listens on port 9100; standin.NetworkPrinter is one to run on
 * this machine). Results follow POSInterfaceAPI: OpenDevice/CloseDevice give POS_SUCCESS (1000),
 * ERR_PROCESSING (1001) or ERR_PARAM (1002); WriteBuffer/ReadBuffer give the bytes moved, 0 on
 * failure.
 */
package POSAPI;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class POSWIFIAPI extends POSInterfaceAPI {

	private static final int CONNECT_TIMEOUT = 5000;

	private Socket socket;
	private InputStream in;
	private OutputStream out;

	@Override
	public synchronized int OpenDevice(String ip, int port) {
		if (ip == null || ip.length() == 0 || port <= 0 || port > 65535) {
			return ERR_PARAM;
		}
		CloseDevice();
		try {
			Socket s = new Socket();
			s.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
			s.setTcpNoDelay(true);
			socket = s;
			in = s.getInputStream();
			out = s.getOutputStream();
			return POS_SUCCESS;
		} catch (IOException e) {
			return ERR_PROCESSING;
		}
	}

	@Override
	public synchronized int CloseDevice() {
		if (socket == null) {
			return ERR_PROCESSING;
		}
		try {
			socket.close();
		} catch (IOException ignored) {
		}
		socket = null;
		in = null;
		out = null;
		return POS_SUCCESS;
	}

	/**
	 * Sends data[offset .. offset+cnt) and returns cnt, or 0 when the socket is not open or the
	 * send fails. timeout is not applied: a socket send does not wait for the printer.
	 */
	@Override
	public synchronized int WriteBuffer(byte[] data, int offset, int cnt, int timeout) {
		if (out == null || data == null || offset < 0 || cnt <= 0 || offset + cnt > data.length) {
			return 0;
		}
		try {
			out.write(data, offset, cnt);
			out.flush();
			return cnt;
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * Reads up to cnt bytes into data from offset, waiting at most timeout ms in all; returns the
	 * count read, 0 when nothing came.
	 */
	@Override
	public synchronized int ReadBuffer(byte[] data, int offset, int cnt, int timeout) {
		if (in == null || data == null || offset < 0 || cnt <= 0 || offset + cnt > data.length) {
			return 0;
		}
		long end = System.currentTimeMillis() + Math.max(timeout, 1);
		int total = 0;
		try {
			while (total < cnt) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					break;
				}
				socket.setSoTimeout((int) left);
				int n = in.read(data, offset + total, cnt - total);
				if (n < 0) {
					break;
				}
				total += n;
			}
		} catch (SocketTimeoutException e) {
			// whatever came before the timeout is returned
		} catch (IOException e) {
			return 0;
		}
		return total;
	}
}
