/*
 * Bridges an audio-jack magnetic stripe reader's SDK callbacks to an Android Handler. The
 * constructor creates the uniMagReader with this object as its listener. Each reader event that
 * matters becomes a Message with a numeric what code and goes to the handler through
 * dispatchMessage, which runs handleMessage at once on the calling thread instead of queuing it. A
 * connect event starts swiping, and card data goes out together with a description of the phone
 * and the SDK.
 */
package com.talvilin.library.device;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.uniMagReader;
import IDTech.MSR.uniMag.uniMagReaderMsg;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.talvilin.library.R;

public class UniMagListener implements uniMagReaderMsg {

    /**
     * Used only to read the timeout string resource that onReceiveMsgTimeout compares against.
     */
    private Context context;
    private Handler mHandler;
    private uniMagReader mUniMagReader;

    public UniMagListener(Handler deviceHandler, Context context) {

        this.context = context;
        mHandler = deviceHandler;
        // The reader gets this listener, so its callbacks land on the methods below; mHandler is
        // already set by the time the reader exists.
        mUniMagReader = new uniMagReader(this, context);
        log("Model = " + mUniMagReader.getInfoModel());
        log("is unimag reader null? " + (mUniMagReader == null));
    }

    @Override
    public void onReceiveMsgConnected() {

        // Swiping starts before the handler hears of the connection, so the handler's code runs
        // with the reader already waiting for a card.
        if (mUniMagReader != null) {
            mUniMagReader.startSwipeCard();
        }
        log("onReceiveMsgConnected");

        // The two messages go out in order, code 14 then 11, and each is fully handled before the
        // next is built, since dispatchMessage does not queue.
        Message msg = Message.obtain();
        msg.what = 14;
        mHandler.dispatchMessage(msg);

        Message msg2 = Message.obtain();
        msg2.what = 11;

        mHandler.dispatchMessage(msg2);


    }

    @Override
    public void onReceiveMsgDisconnected() {
        log("onReceiveMsgDisconnected");

        Message msg = new Message();
        msg.what = 7;
        mHandler.dispatchMessage(msg);
    }

    @Override
    public void onReceiveMsgTimeout(String s) {
        log("onReceiveMsgTimeout");
        int error;

        // The SDK reports timeouts as text, so the kind is chosen by matching a string resource,
        // ignoring case; a match yields 1 and any other text yields 2.
        if(s.equalsIgnoreCase(context.getString(R.string.error_swiperReadTimeout))) {
            error = 1;
        }
        else {
            error = 2;
        }


        Message msg = Message.obtain();
        msg.what = 15;
        // The code travels as a String, e.g. "1"; onReceiveMsgFailureInfo uses the same what value
        // 15 but an Integer 300, so the handler must accept both types.
        msg.obj = "" + error;
        mHandler.dispatchMessage(msg);
    }

    @Override
    public void onReceiveMsgToConnect() {
        log("onReceiveMsgToConnect");

        Message msg = Message.obtain();
        msg.what = 8;
        mHandler.dispatchMessage(msg);
    }

    @Override
    public void onReceiveMsgToCalibrateReader() {
        log("onReceiveMsgToCalibrateReader");
    }

    @Override
    public void onReceiveMsgToSwipeCard() {
        log("onReceiveMsgToSwipeCard");

        if (mUniMagReader.isSwipeCardRunning()) {
            log("Please swipe card.");
        }
    }

    @Override
    public void onReceiveMsgProcessingCardData() {
        log("onReceiveMsgProcessingCardData");
    }

    @Override
    public void onReceiveMsgCardData(byte b, byte[] bytes) {

        log("card data obtained");

        // Records the reader kind, the SDK version and the phone's make, model and API level for
        // the handler.
        DeviceObject d = new DeviceObject();
        d.setSwiper("Shuttle");
        d.setFirmware(mUniMagReader.getSDKVersionInfo());
        d.setPhoneModel(Build.MODEL);
        d.setPhoneMake(Build.MANUFACTURER);
        d.setAndroidVersion(Build.VERSION.SDK_INT);

        String str = "";
        // Only bit 0x04 of the flag byte is kept, so the result is always 0x00 or 0x04: a flag of
        // 0x06 gives 0x04, a flag of 0x03 gives 0x00, and either way the bytes are read as a
        // String with the platform charset.
        byte extraErrorIdentifier = (byte)(b&0x04);
        if (extraErrorIdentifier == (byte)0x0){
            str = new String(bytes);
        }
        log("MSR DATA 0x00 = "+ str);
        if (extraErrorIdentifier == (byte)0x04){
            log("MSR DATA 0x04 = "+ str);
            str = new String(bytes);
        }

        Message msg = Message.obtain();
        msg.what = 16;
        // The handler gets the raw track bytes and the DeviceObject as a two-element array, bytes
        // first.
        Object[] objects = new Object[]{bytes, d};
        msg.obj = objects;
        mHandler.dispatchMessage(msg);
    }

    @Override
    public boolean getUserGrant(int alert, String text) {

        log("get User Grant" + text);

        boolean blValue=true;

        // Alerts 0, 1, 2 and 4 are granted; any other value, such as 3, is refused.
        switch(alert) {
            case 0:
            case 1:
            case 2:
            case 4:
                blValue=true;
                break;
            default:
                blValue=false;
                break;
        }
        return blValue;
    }

    @Override
    public void onReceiveMsgFailureInfo(int i, String s) {

        log("onReceiveMsgFailureInfo");

        Message msg = Message.obtain();
        msg.what = 15;
        msg.obj = 300;
        mHandler.dispatchMessage(msg);
    }

    @Override
    public void onReceiveMsgAutoConfigProgress(int i) {

        log("onReceiveMsgAutoConfigProgress");
    }

    @Override
    public void onReceiveMsgAutoConfigProgress(int i, double v, String s) {

        log("onReceiveMsgAutoConfigProgress");
    }

    @Override
    public void onReceiveMsgAutoConfigCompleted(StructConfigParameters structConfigParameters) {

        log("onReceiveMsgAutoConfigCompleted");
    }

    @Override
    public void onReceiveMsgCommandResult(int i, byte[] bytes) {

        log("onReceiveMsgCommandResult");
    }

    @Override
    @Deprecated
    public void onReceiveMsgSDCardDFailed(String s) {

    }

    public static void log(String msg) {
        UniMagListener.class.getSimpleName();
    }

    /**
     * Returns the same reader instance this listener was registered with in the constructor.
     */
    public uniMagReader getUniMagReader() {
        return mUniMagReader;
    }
}
