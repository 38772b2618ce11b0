/*
 * Connects to a networked printer whose host follows the first four characters of the port name,
 * using UDP on port 9100 for a handshake and status and a TCP socket on port 9100 for commands.
 * OpenPort binds the TCP socket first, sends its local port in a UDP request, and connects only
 * after a reply names one of this host's addresses. retreiveStatus polls status over UDP,
 * reopening the port when the TCP socket is not connected. beginCheckedBlock and endCheckedBlock
 * bracket a job by polling counter replies, and a timeout learned in the first can lengthen the
 * wait in the second.
 */
package com.starmicronics.stario;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Random;
import java.util.concurrent.TimeoutException;

class WiFiPort extends TCPPort
{
   public WiFiPort(String portName, String portSettings, int timeout) throws StarIOPortException
   {
      super(portName, portSettings, timeout);
   }
  
   protected synchronized void OpenPort() throws StarIOPortException
   {
      try
      {
		  // Everything after the first four characters is the host; a shorter port name throws and
		  // is reported as a port exception.
		  this.ipAddress = this.portName.substring(4);
      }
      catch(IndexOutOfBoundsException e)
      {
		  throw new StarIOPortException(e.getMessage());
      }
      InetSocketAddress printerAddress;
      try
      {
         printerAddress = new InetSocketAddress(this.ipAddress, 9100);
         this.portConnection = new Socket();
		 this.portConnection.setSoTimeout(this.timeOut);
		 this.portConnection.setKeepAlive(this.doKeepAlive);
		 this.portConnection.setTcpNoDelay(this.doNagel);
		 this.portConnection.setReuseAddress(true);
         // Binding to null picks an ephemeral local port before connecting, so that port is known
         // and can be sent in the UDP request below.
         this.portConnection.bind(null);
      }
      catch(IOException e)
      {
		  closeBoundSocket();
		  throw new StarIOPortException(e.getMessage());
      }
      byte[] receiveBuffer = new byte[BUFFER_SIZE];
      // Bytes 9 and 10 carry the bound local port, high byte first: port 50000 gives 50000/256 =
      // 195 and 50000%256 = 80, and 195*256+80 = 50000.
      byte[] request = { 0, 0, 48, 0, 35, -116, 0, 5, 49, (byte)(portConnection.getLocalPort() / 256), (byte)(this.portConnection.getLocalPort() % 256), 0, 10 };

      long deadline = System.currentTimeMillis() + this.timeOut;
      InetAddress printerInetAddress;
      try
      {
    	  printerInetAddress = InetAddress.getByName(this.ipAddress);
      }
      catch(UnknownHostException e)
      {
		  closeBoundSocket();
		  throw new StarIOPortException(e.getMessage());
      }
      DatagramPacket requestPacket = new DatagramPacket(request, request.length,printerInetAddress,9100);
      int found = 0;
      do {
         DatagramSocket udpSocket = null;
         try
         {
            // The local UDP port is also 9100, so if that port is already bound the constructor
            // throws and the open fails.
            udpSocket = new DatagramSocket(9100);
            udpSocket.setSoTimeout(100);
            udpSocket.send(requestPacket);
         }
         catch(IOException e)
         {
            if(udpSocket != null)
               udpSocket.close();
				// The bound TCP socket is closed and the error rethrown whether or not the UDP
				// socket was created.
				closeBoundSocket();
				throw new StarIOPortException(e.getMessage());
         }
         DatagramPacket responsePacket = new DatagramPacket(receiveBuffer, BUFFER_SIZE);
         try {
            // receive waits at most 100 ms; a SocketTimeoutException falls through to the pause
            // and resend.
            udpSocket.receive(responsePacket);
            byte[] response = responsePacket.getData();
            // bytes 8-11 of the reply hold an IPv4 address that is matched against this host's addresses
            if(response.length >= 23) {
               byte[] hostAddress = new byte[4];
               hostAddress[0] = response[8];
               hostAddress[1] = response[9];
               hostAddress[2] = response[10];
               hostAddress[3] = response[11];
			   Object networkInterface;
               // Addresses are compared as raw bytes, so only a four-byte IPv4 address can equal
               // hostAddress.
               for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();) {
                  networkInterface = interfaces.nextElement();
                  for (Enumeration<InetAddress> addresses = ((NetworkInterface)networkInterface).getInetAddresses(); addresses.hasMoreElements();) {
                     Object addressObject = addresses.nextElement();
                     InetAddress localAddress = (InetAddress)addressObject;
                     if(!Arrays.equals(hostAddress, localAddress.getAddress()))
                        continue;
                     found = 1;
                     break;
                  }
                  if(found == 1)
                     break;                 
               }
            }                       
         }
         catch (SocketTimeoutException e)
         {

         }
         catch(IOException e)
         {
			 closeBoundSocket();
			 throw new StarIOPortException(e.getMessage());
         }
		  finally {
			// Closing each round frees port 9100 for the next attempt.
			udpSocket.close();
		  }
         if(found == 1)
            break;
            //Wait random time. 300ms to 600ms
         Random random = new Random();
         try
         {
            // nextInt(300) yields 0 to 299, so attempts are 300 to 599 ms apart.
            Thread.sleep(random.nextInt(300) + 300);
         }
         catch(InterruptedException ignored) {/* IGNORE */}
      } while (deadline > System.currentTimeMillis());
      if(found == 0) {
    	closeBoundSocket();
    	throw new StarIOPortException("Device is busy.");
      }

     try
     {
       // The socket bound earlier is connected here, so the local port announced in the handshake
       // is the one used.
       this.portConnection.connect(printerAddress, this.timeOut);
       outStream = new DataOutputStream(this.portConnection.getOutputStream());
       inStream = new DataInputStream(this.portConnection.getInputStream());
     }
     catch(UnknownHostException e)
     {
       closeBoundSocket();
       throw new StarIOPortException("Cannot connect to printer.");
     }
     catch(IOException e)
     {
       closeBoundSocket();
       throw new StarIOPortException("Printer might be power off.");
     }
     this.NicName = "DK-AirCash-W";
   }

   /**
    * Holds the instance lock throughout and refuses to start while the printer reports offline;
    * every failure, timeouts included, surfaces as StarIOPortException.
    */
   public StarPrinterStatus beginCheckedBlock()
           throws StarIOPortException
    {
		synchronized(this)
		{
		StarPrinterStatus status = retreiveStatus();
		if(status.offline)
			throw new StarIOPortException("Failed because printer is offline.");

		// Sixteen zero bytes, then 27 35 44 49 10 0; the reply scanned for below has the same
		// first four bytes, a setting byte, then 10 and 0.
		byte[] command = new byte[22];
		command[0] = 0; command[1] = 0; command[2] = 0; command[3] = 0;
		command[4] = 0; command[5] = 0; command[6] = 0; command[7] = 0;
		command[8] = 0; command[9] = 0; command[10] = 0; command[11] = 0;
		command[12] = 0; command[13] = 0; command[14] = 0; command[15] = 0;
		command[16] = 27; command[17] = 35; command[18] = 44; command[19] = 49;
		command[20] = 10; command[21] = 0;

		try
		{
			writePort(command, 0, command.length);
		}
		catch(StarIOPortException e)
		{
			throw new StarIOPortException(e.getMessage());
		}

		// The wait is at least 10 s: timeOut 3000 leaves 10000, timeOut 15000 gives 15000.
		int timeout = 10000;
		if (this.timeOut > timeout) {
	    timeout = this.timeOut;
		}
		long startTime = System.currentTimeMillis();
		int readTotal = 0;
		int unscanned = 0;
		int index = 0;
		boolean found = false;
		byte[] responseBuffer = new byte[BUFFER_SIZE];
		try
		{
			int bytesRead;
			do {
        // Only bytes already available are read, so the loop polls every 100 ms instead of
        // blocking; reads accumulate from readTotal.
        if (this.inStream.available() > 0) {
          bytesRead = this.inStream.read(responseBuffer, readTotal, responseBuffer.length - readTotal);
          readTotal += bytesRead;
          unscanned += bytesRead;
					}

        // unscanned counts received bytes from index on; requiring 7 keeps index+6 inside data
        // already read, so after 10 bytes only start positions 0 to 3 are tried.
        while (unscanned >= 7)
        {
          if ((responseBuffer[index] == 27) && (responseBuffer[(index + 1)] == 35) && (responseBuffer[(index + 2)] == 44) && (responseBuffer[(index + 3)] == 49) && (responseBuffer[(index + 5)] == 10) && (responseBuffer[(index + 6)] == 0)) {
            found = true;
						break;
          }
          index++;
          unscanned--;
        }

        if (found) {
						break;
					}
        if (System.currentTimeMillis() - startTime > timeout)
						throw new TimeoutException("There was no response of the device within the timeout period.");
					try
					{
						Thread.sleep(100L);
					}
					  catch (InterruptedException ignored) {
						}
				}
				while (true);
		} catch(IOException e) {
			throw new StarIOPortException(e.getMessage());
		} catch(TimeoutException e) {
			throw new StarIOPortException(e.getMessage());
		}

     // index still points at the match, so index+4 is the setting byte between the fixed prefix
     // and the trailing 10, 0.
     byte[] securitySetting = { responseBuffer[(index + 4)] };
     int checkedBlockTimeout = Util.CheckBtnSecuriyTimeout(securitySetting, this.timeOut);
     // A zero result leaves endCheckedBlockTimeout at its earlier value.
     if (checkedBlockTimeout != 0) {
       this.endCheckedBlockTimeout = checkedBlockTimeout;
		}
		byte[] startCommand = { 27, 42, 114, 66, 27, 29, 3, 4, 0, 0, 27, 29, 3, 2, 0, 0, 27, 29, 3, 0, 0, 0 };
		writePort(startCommand, 0, startCommand.length);
		byte[] etbBuffer = new byte[BUFFER_SIZE];
		byte[] counterRequest = { 27, 29, 3, 0, 0, 0 };
		long counterStartTime = System.currentTimeMillis();
		do
		{
			// readSocket returns at once with what is buffered, possibly 0; fewer than 8 bytes
			// neither ends the wait nor sends a new counter request.
			int received = readSocket(etbBuffer, 0, etbBuffer.length);
			if (received >= 8) {
         // On success the clear command is sent and the status from the latest retreiveStatus call
         // is returned.
         if (Util.CheckETBCounterStatus(etbBuffer) == 0) {
           byte[] clearCommand = { 27, 29, 3, 3, 0, 0 };
           writePort(clearCommand, 0, clearCommand.length); return status;
				}

        writePort(counterRequest, 0, counterRequest.length);
			}

      // Status is read again each round so an offline printer ends the wait early.
      status = retreiveStatus();
      if(status.offline) {
					throw new StarIOPortException("Failed because printer is offline before Print End counter is zero.");
			}

			try
			{
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while (System.currentTimeMillis() - counterStartTime <= timeout);

    throw new StarIOPortException("There was no response of the printer within the timeout period.");
  }
    }

	 /**
	  * Holds no lock across the whole exchange, unlike beginCheckedBlock; it waits for a counter
	  * reply whose flag byte is 1, polling every 200 ms.
	  */
	 public StarPrinterStatus endCheckedBlock()
		throws StarIOPortException
	{
	  byte[] endCommand = { 27, 29, 3, 1, 0, 0, 27, 29, 3, 4, 0, 0, 27, 29, 3, 0, 0, 0 };
	  writePort(endCommand, 0, endCommand.length);
	  byte[] buffer = new byte[BUFFER_SIZE];
	  byte[] counterRequest = { 27, 29, 3, 0, 0, 0 };
	  int offset = 0;
	  int configuredTimeout = this.endCheckedBlockTimeout;
		// endCheckedBlockTimeout 30000 gives a 30 s wait, while 5000 still gives 10000.
		int timeout = 10000;
		if (configuredTimeout > timeout) {
		  timeout = this.endCheckedBlockTimeout;
		}
		long startTime = System.currentTimeMillis();
		do
		{
			StarPrinterStatus status = retreiveStatus();
			if(status.offline) {
				throw new StarIOPortException("Failed because printer is offline before Print End counter is updated.");
			}

			// offset and remaining restart on each read, so a reply split across two reads is not
			// joined.
			int remaining = readSocket(buffer, 0, buffer.length);
      offset = 0;
			while (remaining >= 8) {
				// skip an automatic status block, its length is encoded in the first byte
				if (((buffer[offset] & 0x91) == 1) && ((buffer[(offset + 1)] & 0x91) == 128) && ((buffer[(offset + 2)] & 0x91) == 0) && ((buffer[(offset + 3)] & 0x91) == 0) && ((buffer[(offset + 4)] & 0x91) == 0) && ((buffer[(offset + 5)] & 0x91) == 0) && ((buffer[(offset + 6)] & 0x91) == 0)) {
					// Length comes from bit 5 and bits 1 to 3 of the first byte: 0x23 masks with
					// 0x91 to 1 and gives (0x20>>2) + (0x02>>1) = 8 + 1 = 9 bytes skipped.
					int asbLength = ((buffer[offset] & 0x20) >> 2) + ((buffer[offset] & 0xE) >> 1);
          offset += asbLength;
          remaining -= asbLength;
				} else {
          // A counter reply is 27 29 3 0 0 0, a flag byte, then 0; flag 1 returns, any other value
          // resends the counter request and drops the rest of this read.
          if ((buffer[offset] == 27) && (buffer[(offset + 1)] == 29) && (buffer[(offset + 2)] == 3) && (buffer[(offset + 3)] == 0) && (buffer[(offset + 4)] == 0) && (buffer[(offset + 5)] == 0) && (buffer[(offset + 7)] == 0)) {
						 if ((buffer[(offset += 6)] == 1))
						{
				  return status;
						}
						writePort(counterRequest, 0, counterRequest.length);
						break;
					}

          offset++;
          remaining--;
				}
			}

			try
			{
				Thread.sleep(200L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while (System.currentTimeMillis() - startTime <= timeout);

		throw new StarIOPortException("There was no response of the printer within the timeout period.");
	}
	  
   /**
    * Returns 0 when the buffer cannot hold offset+length, when reopening fails, or on any stream
    * error even after some bytes were copied; otherwise it returns what was read before the stream
    * ran empty or length was filled.
    */
   public synchronized int readSocket(byte[] buffer, int offset, int length)
   {
      if(buffer.length < offset + length)
         return 0;
      if(!this.portConnection.isConnected()) {
         try
         {
             // Reopening repeats the whole UDP handshake and TCP connect.
             OpenPort();
         } catch (StarIOPortException e) {
             return 0;
         }
      }
      int total = 0;
      int available = 0;
      while((length - total) > 0)
      {
         try
         {
            available = this.inStream.available();
         }
         catch(IOException e)
         {
            return 0;
         }
         if (available == 0)
            return total;
         try
         {
            int bytesRead = this.inStream.read(buffer, offset + total, length - total);
            total += bytesRead;
         }
         catch(IOException e)
         {
            return 0;
         }
      }
      return total;   
   }

   /**
    * Polls over UDP until a reply with the expected 7-byte header arrives or timeOut ms pass; a
    * failed reopen of the TCP socket propagates.
    */
   public synchronized StarPrinterStatus retreiveStatus()
           throws StarIOPortException
    {
      StarPrinterStatus status;
		  status = new StarPrinterStatus();
			if (!this.portConnection.isConnected())
      {
		  this.OpenPort();
			}
		byte[] receiveBuffer = new byte[BUFFER_SIZE];
		// Byte 8 is 48 here where OpenPort sends 49, and no local port is included.
		byte[] request = { 0, 0, 48, 0, 35, -116, 0, 5, 48, 0, 0, 0, 0 };
		byte[] responseHeader = { 0, 0, 49, 0, 35, -116, 0 };
		byte[] header = new byte[7];
		long deadline = System.currentTimeMillis() + this.timeOut;
		InetAddress printerInetAddress;
		try
		{
			printerInetAddress = InetAddress.getByName(this.ipAddress);
		}
		catch(UnknownHostException e) {
			throw new StarIOPortException(e.getMessage());
		}
		DatagramPacket requestPacket = new DatagramPacket(request, request.length, printerInetAddress, 9100);
		do {
			DatagramSocket udpSocket = null;
			try
			{
        udpSocket = new DatagramSocket(9100);
        udpSocket.setSoTimeout(100);
				udpSocket.send(requestPacket);
    } catch(IOException e) {
      if (udpSocket != null)
        udpSocket.close();
      throw new StarIOPortException(e.getMessage());
    }

    DatagramPacket responsePacket = new DatagramPacket(receiveBuffer, BUFFER_SIZE);
    try {
						udpSocket.receive(responsePacket);
							byte[] response = responsePacket.getData();
							int remaining = response.length;
							int offset = 0;
							do {
								// 23 is 14 bytes from header start to status plus 9 status bytes,
								// so a header at offset n needs n+23 within the array.
								if (remaining < 23) break;
								System.arraycopy(response, offset, header, 0, 7);
								if (Arrays.equals(header, responseHeader)) {
									offset += 14;
									System.arraycopy(response, offset, status.raw, 0, 9);
									status.rawLength = 9;
									Util.BuildParsedStatus(status);
									// The cached clone in asbStatus is what is returned, not the
									// local status object.
									this.asbStatus = ((StarPrinterStatus)status.clone());
									return this.asbStatus;
								}

								offset++;
								remaining--;
							}

							while (true);
    } catch(SocketTimeoutException e) {
			}catch(IOException e) {
				throw new StarIOPortException(e.getMessage());
    } finally {
      // Closed each round so port 9100 is free for the next send.
      udpSocket.close();
		}

			Random random = new Random();
			try
			{
				// The pause lasts 300 to 599 ms, as in OpenPort.
				Thread.sleep(random.nextInt(300) + 300);
			} catch (InterruptedException ignored){}
		} while (deadline > System.currentTimeMillis());

		throw new StarIOPortException("Couldn't get printer status because device is busy.");
	}

  /**
   * Close errors are ignored so the caller's own exception is the one thrown.
   */
  private void closeBoundSocket()
  {
    try
    {
      this.portConnection.close();
    }
    catch(IOException ignored) {}
  }

  /**
   * Set by OpenPort and looked up again by retreiveStatus for each status request.
   */
  String ipAddress;
	/**
	 * Size of every receive buffer and UDP receive packet here.
	 */
	static final int BUFFER_SIZE = 512;
}
