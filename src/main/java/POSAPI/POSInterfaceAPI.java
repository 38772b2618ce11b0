/*
 * Base transport type whose methods all return 0 by default. The Bluetooth and serial classes
 * override only the open, close, write and read overloads that suit their link, so callers can
 * hold either through this type.
 */
package POSAPI;

import android_wifi_api.SearchPortInfo;

import java.io.File;

public class POSInterfaceAPI {
	
	public  final static int ERR_PROCESSING = 1001;
	public  final static int POS_SUCCESS    = 1000;
	public  final static int ERR_PARAM      = 1002;

	public synchronized int WIFISearchPort(SearchPortInfo[] searchPortInfo, int flag){
		return 0;
	}
	
	public int OpenDevice(){
		return 0;
	}

	public int OpenDevice(String address){
		return 0;
	}

	public int OpenDevice(int portType, int baudrate){
		return 0;
	}
	
	public int OpenDevice(String ip, int port){
		return 0;
	}
	
	
	//打开串口
	public int OpenDevice(File device, int baudrate){
		return 0;
	}

	public int CloseDevice(){
		return 0;
	}

	public int WriteBuffer(byte[] data, int offset, int cnt, int timeout){
		return 0;
	}

	public int ReadBuffer(byte[] data, int offset, int cnt, int timeout){
		return 0;
	}
	
	public int ReadBuffer(byte[] data, int offset, int cnt, int timeout, int portType){
		return 0;
	}
}
