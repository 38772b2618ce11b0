/*
 * Drives a point-of-sale device over Bluetooth through one shared instance. getInstance builds
 * that instance around the default adapter, and the adapter helpers enable, expose, scan and list
 * paired devices. OpenDevice opens an RFCOMM socket that WriteBuffer and ReadBuffer then use.
 * Writes go straight to the socket output stream in blocks of up to 4096 bytes, while each read
 * runs on a ReadInput thread that the caller polls until data arrives or the timeout passes. The
 * ThreadFlg field and the rInput thread are shared between caller and reader, so a read left
 * waiting by one call is collected by the next.
 */
package POSAPI;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

public class POSBluetoothAPI extends POSInterfaceAPI {

    private static final String LOG_TAG = "SNBC_POS";

    /**
     * These values match the adapter power states returned by BluetoothAdapter.getState, so
     * results of getState can be compared with them directly.
     */
    public final static int STATE_OFF			=	10;
    public final static int STATE_TURNING_ON	=   11;
    public final static int STATE_ON			=   12;
    public final static int STATE_TURNING_OFF	=   13;

    /**
     * Connection states kept in connectState; in this class only STATE_NONE and STATE_CONNECTED
     * are ever assigned.
     */
    public final static int STATE_NONE       =   200;    //尚未连接设备
    public final static int STATE_LISTEN     =   201;	//等待连接远程设备
    public final static int STATE_CONNECTING =   202;	//正在连接到远程设备
    public final static int STATE_CONNECTED  =   203;	//已经连接远程设备

    public final static int ERR_PROCESSING    =   1001;

    /**
     * READBYTEMAX caps what one ReadBuffer call can return and is the reader thread's buffer size;
     * WRITEBYTEMAX is the block size that WriteBuffer splits larger payloads into.
     */
    public  final static int READBYTEMAX       = 1024;
    public  final static int WRITEBYTEMAX      = 4096;
    
    public  final static int POS_SUCCESS    =   1000;
    public  final static int POS_FAIL      =   1002;

    private int connectState;                                  //已连接状态

    /**
     * The well-known Serial Port Profile UUID, used to open the RFCOMM channel to the printer.
     */
    private final static UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static POSBluetoothAPI bluetoothManager = null;

    private Context 	        context;
    private BluetoothAdapter 	btAdapter;
    private BluetoothSocket 	btSocket;
    private BluetoothDevice 	btDevice;

    private boolean btSupport;
    /**
     * A ReadInput thread sets this true while it runs and false when it ends, and ReadBuffer
     * clears it on timeout; ReadBuffer uses it to tell whether a read is already in progress.
     */
    private boolean ThreadFlg = false;  	//读取线程开关
    private ReadInput rInput;

    /**
     * The reader thread fetches is on each read, and WriteBuffer fetches os again from the socket
     * on every call.
     */
    private InputStream  is = null;
    private OutputStream os = null; 	  	//声明输入数据管道和输出数据管道

    POSBluetoothAPI(Context context) {
        this.context = context;
        // A null default adapter means the phone has no Bluetooth; btSupport records that, and
        // most adapter helpers then return null or a failure value.
        this.btAdapter = BluetoothAdapter.getDefaultAdapter();
        //判断手机是否支持蓝牙功能
        if(this.btAdapter == null)
            btSupport = false;
        else
            btSupport = true;

        setConnectState(STATE_NONE);
    }

    /**
     * Creates the instance only on the first call, so the first Context passed is the one kept and
     * later ones are ignored; synchronized so that two threads cannot each create one.
     */
    public static synchronized POSBluetoothAPI getInstance(Context context) {
        if (bluetoothManager == null) {
            bluetoothManager = new POSBluetoothAPI(context);
        }
        return bluetoothManager;
    }

    public boolean isBTSupport(){
        return this.btSupport;
    }

    public String getAddress(){
        if(this.btAdapter != null)
            return this.btAdapter.getAddress();
        else
            return null;
    }

    public String getName(){
        if(this.btAdapter != null)
            return this.btAdapter.getName();
        else
            return null;
    }

    /**
     * Reports the adapter's own power state and falls back to STATE_OFF when there is no adapter,
     * which also makes WriteBuffer and ReadBuffer return 0.
     */
    public int getState(){
        if (this.btAdapter != null){
            return this.btAdapter.getState();
        }
        else {
            return STATE_OFF;
        }
    }

    private void setConnectState(int connectState){
        this.connectState = connectState;
    }

    public int getConnectState(){
        return this.connectState;
    }

    //开启蓝牙
    public boolean openBluetooth(){
        // Enabling is only requested by starting the system enable activity, so true means the
        // request was sent, not that the radio is on; with no adapter the result is false.
        boolean bResult = true;
        try{
            if (this.btAdapter == null)
                bResult = false;
            //若蓝牙没有打开
            if (!this.btAdapter.isEnabled()){
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                this.context.startActivity(enableBtIntent);
            }

        }catch(Exception e){
            bResult = false;
        }
        return bResult;
    }

    //关闭蓝牙
    public boolean closeBluetooth(){
        // Only an enabled adapter is switched off; true is also returned when there is no adapter
        // or it is already off.
        boolean bResult = true;
        try{
            if (this.btAdapter != null){
                if (this.btAdapter.isEnabled()){
                    this.btAdapter.disable();
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            bResult = false;
        }
        return bResult;
    }

    //设置设备为可见
    public boolean setDiscoverable(int time){
        // Accepts 1 to 300 seconds: 120 goes into the discoverable request, while 0 or 400 only
        // logs an error; true means the request activity was started.
        boolean bResult = false;
        //设置设备为可见, 不能大于300
        if ((time > 0) && (time <= 300)){
            if (this.btAdapter != null){
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, time);
                this.context.startActivity(intent);
                bResult = true;
            }
        }
        else {
            Log.e(LOG_TAG, "setDiscoverable error time:" + time);
        }
        return bResult;
    }

    //开始搜索蓝牙设备
    public boolean startDiscovery(){
        boolean bResult = false;
        if (this.btAdapter != null) {
            // Scanning starts only when the adapter reports STATE_ON; a scan already running is
            // cancelled first so that each call begins a fresh one, and the adapter's own result
            // is returned.
            int state = this.btAdapter.getState();
            //若蓝牙处于打开状态
            if (state == STATE_ON) {
                //判断服务是否在搜索蓝牙
                if (this.btAdapter.isDiscovering()) {
                    this.btAdapter.cancelDiscovery();
                }
                bResult = this.btAdapter.startDiscovery();
            }
        }
        return bResult;
    }

    public boolean isDiscovery(){
        return this.btAdapter.isDiscovering();
    }

    /**
     * Returns false when no scan is running, otherwise the adapter's cancel result.
     */
    public boolean cancelDiscovery(){
        if (this.btAdapter.isDiscovering()){
            return this.btAdapter.cancelDiscovery();
        }
        else{
            return false;
        }
    }

    /**
     * Returns the paired devices, whose addresses can be passed to OpenDevice, or null when there
     * is no adapter.
     */
    public Set<BluetoothDevice> getBondedDevices(){
        if (this.btAdapter != null){
            return this.btAdapter.getBondedDevices();
        }
        else
            return null;
    }

    @Override
    public int OpenDevice(String address){
        if (this.btAdapter == null)
            return ERR_PROCESSING;

        // A malformed address is rejected before the current connection is touched; a valid one
        // first closes the current socket so that only one connection is held.
        if (BluetoothAdapter.checkBluetoothAddress(address) == true){
            CloseDevice();
            this.btDevice = this.btAdapter.getRemoteDevice(address);  //传入蓝牙地址

            try {
                //创建客户端的套接字（对于普通打印机，蓝牙规范一般都用固定的UUID）
                this.btSocket = this.btDevice.createRfcommSocketToServiceRecord(uuid);
                // connect blocks the calling thread until the link is up or fails; on any failure
                // ERR_PROCESSING is returned, with the state left at STATE_NONE by CloseDevice.
                this.btSocket.connect();  // 连接
                setConnectState(STATE_CONNECTED);
                return POS_SUCCESS;
            } catch (Exception e) {
                e.printStackTrace();
                return ERR_PROCESSING;
            }
        }
        else {
            return ERR_PROCESSING;
        }
    }


    @Override
    public int CloseDevice(){
        // Returns POS_SUCCESS even when there is no socket; if close throws, ERR_PROCESSING is
        // returned and connectState is left unchanged.
        if (this.btDevice != null){
            this.btDevice = null;
        }

        try {
            if (this.btSocket != null){
                this.btSocket.close();
            }
            setConnectState(STATE_NONE);
            return POS_SUCCESS;
        } catch (IOException e) {
            e.printStackTrace();
            return ERR_PROCESSING;
        }
    }


     @Override
     public int WriteBuffer(byte[] data, int offset, int size, int timeout){
        // Returns the number of bytes written: size on success, 0 for bad arguments, an adapter
        // that reports off or a stream that cannot be fetched, and a multiple of 4096 when a block
        // write fails or the timeout passes between blocks.
        if ((data == null) || (size <= 0) || (offset < 0)){
            return 0;
        }

         // This checks the adapter, not the socket; a socket from OpenDevice is still needed
         // below.
         if ( getState() == STATE_OFF ) {
             return 0;
         }
        long stopTime = System.currentTimeMillis() + timeout;
        try {
            this.os = this.btSocket.getOutputStream();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

        if(this.os == null)
            return  0;

        byte[] temp = new byte[size];
        Arrays.fill(temp, (byte) 0);
        // This range check guards the copy: offset 10 with size 20 needs data of at least 30
        // bytes.
        if ((offset + size) > data.length){
             return 0;
        }
        System.arraycopy(data, offset, temp, 0, size);

        //超过最大数
        if(temp.length > WRITEBYTEMAX){
            byte[] writedata = new byte[WRITEBYTEMAX];
            Arrays.fill(writedata, (byte) 0);
            // 需要传送的次数
            int sendcnt = temp.length / WRITEBYTEMAX;
            int remain = temp.length % WRITEBYTEMAX;

            for(int i=0; i < sendcnt; i++){
                // The deadline is checked only before each full block, so a block already started
                // is never cut short; if the deadline passes before the second block, 4096 is
                // returned.
                if (System.currentTimeMillis() > stopTime)
                 {
                        return (i * WRITEBYTEMAX);
                 }
                 System.arraycopy(temp, i*WRITEBYTEMAX+0, writedata, 0, WRITEBYTEMAX);
                 try {
                    this.os.write(writedata);
                } catch (IOException e) {
                    e.printStackTrace();
                    return i * WRITEBYTEMAX;
                }
            }
            // The last partial block is written without a deadline check.
            if(remain != 0){
                byte[] writedata2 = new byte[remain];
                for(int j=0; j<remain; j++)
                    writedata2[j] = temp[sendcnt * WRITEBYTEMAX + j];
                try {
                    this.os.write(writedata2);
                } catch (IOException e) {
                    e.printStackTrace();
                    return 0;
                }
            }
        }
        else{
            try {
                this.os.write(temp);

            } catch (IOException e) {
                e.printStackTrace();
                return 0;
            }
        }
        return size;
     }


    @Override
    public int ReadBuffer(byte[] data, int offset, int cnt, int timeout){
        // A read that timed out keeps waiting on the socket; the next call takes its bytes.
        if (rInput == null || rInput.isread())
            rInput = new ReadInput();
        if (getState() == STATE_OFF)
                return 0;

        if (cnt < 1)
                return 0;

        if ((offset + cnt) > data.length){
            return 0;
        }
        
        byte[] tempData = null;
        tempData = new byte[READBYTEMAX];
        
        int length = 0;
        // A read still in progress from another call makes this return 0 without reading.
        if ( !ThreadFlg || rInput.isAlive() )
        {
            // Only a new thread is started; a thread carried over from an earlier timed-out call
            // is already running and is simply waited on again.
            if (rInput.getState() == Thread.State.NEW)
                rInput.start();   //start rInput
            // The loop polls every 500 ms, so the wait is rounded up: a timeout of 1200 returns
            // after about 1500 ms, and a timeout of 0 still sleeps once.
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
                // Clearing ThreadFlg lets the next call enter the read branch, even though the old
                // thread may still be blocked in read.
                ThreadFlg = false;
                return 0;
            }
            // Clamps the count into 0..1024, so a -1 end-of-stream result becomes 0 bytes.
            length = Math.max(0, Math.min(rInput.getlen(), READBYTEMAX));
            System.arraycopy(rInput.gettemp(), 0, tempData, 0, length);

            // If fewer bytes than requested arrived, one more read is tried with a fresh deadline:
            // 3 bytes and then 5 more give length 8, capped to the 1021 bytes still free.
            if ( length < cnt )
            {
                int pos = length;
                // 数据不足时再读取一次，同样受超时限制
                rInput = new ReadInput();
                rInput.start();
                stopTime = System.currentTimeMillis() + timeout;
                while(true){
                    if (rInput.isread()){
                        break;
                    }
                    SystemClock.sleep( 500 );
                    if (stopTime < System.currentTimeMillis()){
                        break;
                    }
                }
                // A timed-out second read adds nothing here; its thread stays in rInput, so its
                // bytes go to the next call.
                length = rInput.isread() ? Math.max(0, Math.min(rInput.getlen(), READBYTEMAX - pos)) : 0;
                System.arraycopy(rInput.gettemp() , 0, tempData, pos, length);
                length = length+pos;
            }
        }
        
        int cnt2Num = 0;
        // Bytes beyond cnt are dropped, not kept for a later call.
        if (length > cnt){
                length = cnt;
        }
        if (length > 0 ){
                for (int i = offset; i < (offset + length); i++)
                {
                        data[i] = tempData[i - offset];
                }
                cnt2Num = length;
                return cnt2Num;
        }
        else {
                return 0;
        }
    }



    //输入线程
    private class ReadInput extends Thread{
        /**
         * Each instance does one blocking read of up to 1024 bytes from the socket and then sets
         * isread; isread becomes true even if the read throws, with len left at 0.
         */
        private int len;
        private boolean isread = false;
        private byte[] temp =new byte[READBYTEMAX];

        @Override
        public void run() {
            super.run();
            ThreadFlg = true;
            isread = false;
            try {
                is = btSocket.getInputStream();
                if (is != null){
                    len=is.read(temp);
                }
            } catch (IOException e) {
                e.printStackTrace();
                isread = false;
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

    /**
     * Writes each byte as two lowercase hex digits preceded by a space, so {0x1B, 0x40} gives " 1b
     * 40" and an empty array gives "".
     */
    public String byte2hex(byte[] b) {  //二进制转字符串
        String result = "";
        String hex="";
        for (int i=0; i < b.length; i++) {
            hex = Integer.toHexString(b[i]&0xFF);
            if (hex.length()==1) {
                hex = '0' + hex;
            }
            result +=' '+ hex;
        }
        return result;
    }

    /**
     * Must be called explicitly; it closes the connection first and then switches the adapter off.
     */
    public void finallize(){
        CloseDevice();
        closeBluetooth();
    }

}
