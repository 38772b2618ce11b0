/*
 * Stand-in for android-serialport-api's SerialPort: a serial device file opened for reading and
 * writing (used only by the unused POSSerialAPI). Without the native part the line settings
 * (baud rate, flags) cannot be applied; the device keeps its own.
 */
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {

	private final FileInputStream in;
	private final FileOutputStream out;

	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
		if (!device.canRead() || !device.canWrite()) {
			throw new SecurityException("No read/write access to " + device);
		}
		in = new FileInputStream(device);
		out = new FileOutputStream(device);
	}

	public InputStream getInputStream() {
		return in;
	}

	public OutputStream getOutputStream() {
		return out;
	}

	public void close() {
		try {
			in.close();
			out.close();
		} catch (IOException ignored) {
		}
	}
}
