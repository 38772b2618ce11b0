/*
 * Drives a point-of-sale device over a serial port. OpenDevice opens a SerialPort on a device
 * file, WriteBuffer sends data in blocks of up to 4096 bytes, and ReadBuffer takes up to 1024
 * bytes from a ReadInput thread that it polls until data arrives or the timeout passes. The
 * ThreadFlg flag and the rInput thread are shared between caller and reader, so a read left
 * waiting by a timed-out call is taken over by the next call. WriteBuffer and ReadBuffer return 0
 * until a port is open.
 */
package POSAPI;

import android.os.SystemClock;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class POSSerialAPI extends POSInterfaceAPI {

    private static final String LOG_TAG = "SNBC_COM_POS";
    public final static int ERR_PROCESSING    =   1001;

    public  final static int READBYTEMAX       = 1024;
    public  final static int WRITEBYTEMAX       = 4096;

    public   final static int POS_SUCCESS    =   1000;
    public   final static int POS_FAIL      =   1002;

    public SerialPort mSerialport;
    /**
     * volatile because the reader thread writes this flag while the calling thread reads it.
     */
    private volatile boolean ThreadFlg = false;  	//串口线程开关
    private ReadInput rInput;

    @Override
    public int OpenDevice(File device, int baudrate){
        // Any open port is closed first; a SecurityException or IOException leaves mSerialport
        // null, which returns ERR_PROCESSING.
        CloseDevice();
        try {
                this.mSerialport = new SerialPort(device, baudrate,0);
        } catch (SecurityException e) {
                e.printStackTrace();
        } catch (IOException e) {
                e.printStackTrace();
        }
        if(this.mSerialport==null)
                return ERR_PROCESSING;
        else
                return POS_SUCCESS;
    }

    @Override
    public int WriteBuffer(byte[] data, int offset, int cnt, int timeout){
        if ( (data == null) || (cnt <= 0) || (offset < 0)){
            return 0;
        }

        if ( this.mSerialport == null )
        {
                return 0;
        }

        long stopTime = System.currentTimeMillis() + timeout;

        byte[] temp = new byte[cnt];
        Arrays.fill(temp, (byte) 0);
        if ((offset + cnt) > data.length){
            return 0;
        }
        System.arraycopy(data, offset, temp, 0, cnt);

        if(temp.length > WRITEBYTEMAX){ //当数据大于最大值4096时
            byte[] writedata = new byte[WRITEBYTEMAX];
            Arrays.fill(writedata, (byte) 0);
            //需要传送的次数
            int sendcnt = temp.length / WRITEBYTEMAX;
            //最后一次需要传送的字节数
            int remain = temp.length % WRITEBYTEMAX;

            // The deadline is checked only before each full 4096-byte block, and the tail is
            // written without a check.
            for(int i=0; i<sendcnt; i++){
                if (System.currentTimeMillis() > stopTime)
                {
                    return (i * WRITEBYTEMAX);
                }
                System.arraycopy(temp, i*WRITEBYTEMAX+0, writedata, 0, WRITEBYTEMAX);
                try {
                    this.mSerialport.getOutputStream().write(writedata);
                } catch (IOException e) {
                    e.printStackTrace();
                    return (i * WRITEBYTEMAX);
                }
            }
            if(remain != 0){    //写入剩余数据
                byte[] writedata2 = new byte[remain];
                for(int j=0; j<remain; j++)
                    writedata2[j] = temp[sendcnt * WRITEBYTEMAX + j];
                try {
                    this.mSerialport.getOutputStream().write(writedata2);
                } catch (IOException e) {
                    e.printStackTrace();
                    return (sendcnt * WRITEBYTEMAX);
                }
            }
            else
                return cnt;
        }
        else{    //小于最大值4096，直接写入
            try {
                this.mSerialport.getOutputStream().write(temp);
            } catch (IOException e) {
                e.printStackTrace();
                return 0;
            }
        }
        return cnt;
    }

    @Override
    public int ReadBuffer(byte[] data, int offset, int cnt, int timeout){
            // A read that timed out keeps waiting on the port; the next call takes its bytes.
            if (rInput == null || rInput.isread())
                    rInput = new ReadInput();
            if (this.mSerialport == null)
                    return 0;

            if (cnt < 1)
                    return 0;

            byte[] tempData = new byte[READBYTEMAX];
            int len = 0;
            if ( !ThreadFlg || rInput.isAlive() )
            {
                    if (rInput.getState() == Thread.State.NEW)
                            rInput.start();	//start rInput
                    long stopTime = System.currentTimeMillis() + timeout;
                    while(true){
                            if (rInput.isread()){
                                    break;
                            }
                            SystemClock.sleep( 500 );
                            if (stopTime < System.currentTimeMillis()){
                                    break;
                            }
                    }
                    if (!rInput.isread()){
                            // Clearing the flag lets the next call enter the read branch while the
                            // old thread may still be blocked on the port.
                            ThreadFlg = false;
                            return 0;
                    }
                    // A -1 end-of-stream result fails the len > 0 test below, so 0 is returned.
                    len = rInput.getlen();
                    tempData = rInput.gettemp();
            }
            int cnt2Num = 0;
            if (len > cnt){
                    len = cnt;
            }
            if (len > 0 ){
                    for (int i = offset; i < (offset + len); i++){
                            data[i] = tempData[i - offset];
                    }
                    cnt2Num = len;
                    return cnt2Num;
            }
            else {
                    return 0;
            }
    }

    @Override
    public int CloseDevice(){
            if (this.mSerialport != null){
                    this.mSerialport.close();
                    this.mSerialport = null;
            }
            return POS_SUCCESS;
    }
    
    //输入线程
    private class ReadInput extends Thread{
            /**
             * volatile so that the polling caller sees len and isread once the read finishes.
             */
            private volatile int len;
            private volatile boolean isread = false;
            private byte[] temp =new byte[1024];

            @Override
            public void run() {
                    super.run();
                    ThreadFlg = true;
                    try {
                            len=mSerialport.getInputStream().read(temp);
                    } catch (IOException e) {
                            isread = false;
                            e.printStackTrace();
                    }
                    isread = true;
                    ThreadFlg = false;
            }

            public boolean isread(){
                    return isread;
            }

            public int getlen() {
                    return len;
            }

            public byte[] gettemp() {
                    return temp;
            }
    };
}
