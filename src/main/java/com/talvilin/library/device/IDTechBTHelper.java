/*
 * Bridges an IDTechOpenHelper Bluetooth card reader to a UI Handler. The constructor registers
 * this object as the helper's receive listener, so each connection or data event comes back
 * through one callback and is turned into a Message with a fixed what code. Messages go through
 * dispatchMessage, so the handler runs them at once on the callback's thread instead of queuing
 * them. connect sets device options and then enables MSR reading, while disconnect only disables
 * reading.
 */
package com.talvilin.library.device;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.evlalio.bluetooth.IDTechOpenHelper;
import com.evlalio.bluetooth.IDTechUtils;
import com.evlalio.bluetooth.OnReceiveListener;

public class IDTechBTHelper  implements OnReceiveListener {
	IDTechOpenHelper mIDTechHelper;
    private Handler uiHandler;

	private Context context;
    
    /**
     * Constructor
     *
     * @param context caller activity's context
     * @param handler caller activity's handler
     */
    public IDTechBTHelper(Context context, Handler handler)
    {
        this.context = context;
        this.uiHandler = handler;
    	// The listener is set before connect can be called, so events started by connect are
    	// delivered to this object.
    	mIDTechHelper = new IDTechOpenHelper( context );
		mIDTechHelper.setOnReceiveListener(this);
    }
	
	 public void connect()
	    {
		 mIDTechHelper.onCreatedDeviceOption(); 
		 // 49 starts MSR reading
		 mIDTechHelper.setMSRReading(49); 
	    }
	 
	 public void disconnect()
	    {
		 // 48 stops MSR reading
		 mIDTechHelper.setMSRReading(48);
	    }

	
	@Override
	public void onConnected() {
        Message msg = Message.obtain();
        msg.what = 11;
        uiHandler.dispatchMessage(msg);

	}

	/**
	 * Shares what code 15 with onReceivedFailed and onReceivedSuccess, and only those two put a
	 * code in arg1.
	 */
	@Override
	public void onConnectedError(int code, String message) {
		Message msg = Message.obtain();
        msg.what = 15;
        uiHandler.dispatchMessage(msg);
	}

	@Override
	public void onConnecting() {
		 Message msg = Message.obtain();
	     msg.what = 6;
	     uiHandler.dispatchMessage(msg);
	}

	@Override
	public void onDisconnected() {
		Message msg = Message.obtain();
        msg.what = 27;
        uiHandler.dispatchMessage(msg);
		
	}

	@Override
	public void onReceivedData(int code, byte[] data) {
		log("Data received, code = " +  code);
        Message msg = Message.obtain();
        // The raw bytes go to the handler first, and the hex and text form built below is used
        // only for logging.
        msg.what = 31;
        msg.obj = data;
        uiHandler.dispatchMessage(msg);
		
		String str = "\n" + new String(data, 0, data.length);
		String strTail = "\n";
		str += strTail;
		
		String result = "Result = " + IDTechUtils.byteToHexString(data) + str;
		log(result);  		
	}

	@Override
	public void onReceivedFailed(int code) {
		 Message msg = Message.obtain();
	     msg.what = 15;
	     msg.arg1 = code;
	     uiHandler.dispatchMessage(msg);
		
	}

	@Override
	public void onReceivedSuccess(int code) {
		 Message msg = Message.obtain();
	     msg.what = 15;
	     msg.arg1 = code;
	     uiHandler.dispatchMessage(msg);
		
	}


    public static void log(String message)
    {
    }
}
