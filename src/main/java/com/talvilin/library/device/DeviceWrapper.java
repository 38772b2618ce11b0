package com.talvilin.library.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.bixolon.printer.BixolonPrinter;
import com.talvilin.library.AppSettings;
import com.talvilin.library.classes.Receipt;
import com.talvilin.library.enums.Printers;
import com.talvilin.library.enums.Swipers;
import com.woosim.bt.WoosimPrinter;

import java.util.Iterator;
import java.util.Set;

/**
 * The device wrapper class manages communications with the various printers and card readers.
 */

public class DeviceWrapper {

    /**
     * Single shared instance. parent, uiHandler and mApp are static, so every getInstance overload
     * and setter changes them for all callers.
     */
    public static DeviceWrapper instance = null;
    public BixolonHelper bixHelper;
    public MagtekHelper magHelper;
    public AudioSwiperHelper audioHelper;
    public WoosimHelper wHelper;
    private BTMagHelper btMagHelper;
    private static Activity parent;
    private static Handler uiHandler;
    private static AppSettings mApp;
    private Printers printer;
    /**
     * Starts as PAYSABER, so connectSwiper uses the audio swiper until determineSwiper has matched
     * a different name.
     */
    private Swipers swiper = Swipers.PAYSABER;
    private boolean printerDetermined = false;
    private boolean swiperDetermined = false;
    private boolean swiperConnected = false;
    private Receipt receipt;
    private boolean printMode;
    private Set<BluetoothDevice> pairedDevices;
    private BluetoothDevice printDevice;
    private String printerName;
    private String printerAddress;
    private String swiperName;
    private String swiperAddress;
    private PaysaberModel mPaysaberModel;
    /**
     * DeviceWrapper constructor
     *
     * singleton instance of deviceWrapper instantiated
     *
     * @param activity current activity running
     */
    private DeviceWrapper(Activity activity){
        DeviceWrapper.parent = activity;
        DeviceWrapper.mApp = (AppSettings) parent.getApplication();
    }

    /**
     * Leaves the static parent, mApp and uiHandler as they are, so getInstance() with no arguments
     * only works after an earlier call has set them.
     */
    private DeviceWrapper(){

    }

    /**
     * Second parameterized constructor
     *
     * @param activity parent activity
     * @param handler UI thread handler
     */
    private DeviceWrapper(Activity activity, Handler handler){
        parent = activity;
        uiHandler = handler;
        mApp = (AppSettings) parent.getApplication();
    }


    /**
     * getInstance method
     *
     * If there is no instance of DeviceWrapper found,
     * a new one is created. Otherwise, the current instance is returned.
     *
     * @return instance current instance of DeviceWrapper
     *
     */
    public static DeviceWrapper getInstance(){
        if(instance == null){
            instance = new DeviceWrapper();
        }

        return instance;
    }


    /**
     * Parameterized getInstance method
     *
     *
     * This function is called to request the DeviceWrapper instance,
     * passing in a context from the parent class.
     *
     * @param activity activity requesting instance
     * @return instance of DeviceWrapper
     */
    public static DeviceWrapper getInstance(Activity activity){
        // The activity replaces parent even when an instance already exists, but mApp and
        // uiHandler keep their earlier values.
        parent = activity;
        if(instance == null){
            instance = new DeviceWrapper(parent);
        }

        return instance;
    }

    /**
     * Parameterized getInstance method
     *
     * This function is called to request the DeviceWrapper instance,
     * passing in a context and a UI handler from the parent class.
     *
     * @param activity activity requesting instance
     * @param handler the UI thread handler
     * @return instance of DeviceWrapper
     */
    public static DeviceWrapper getInstance(Activity activity, Handler handler){
        if(instance == null){
            instance = new DeviceWrapper(activity, handler);
        } else {
            uiHandler = handler;
            parent = activity;
            mApp = (AppSettings) parent.getApplication();
        }

        return instance;
    }

    /**
     * determineSwiper method
     *
     * determines the type of swiper to be used based on the name of the device reported
     * in the in app settings
     *
     * @return Swipers enum corresponding to the swiper type
     */
    public Swipers determineSwiper(){
        log("determining swiper");
        swiperName = mApp.getSwiperName();
        log(swiperName + " = swiper name");
        swiperAddress = mApp.getSwiperAddress();
        // A null or empty name leaves swiper at its previous value.
        if(swiperName != null && !swiperName.equals("")){
            // The first match wins, so order matters. For example, "WSP-BT" becomes BTMAG because
            // "BT" is tested before "WSP". A name with no known keyword keeps the previous swiper.
            if(swiperName.toUpperCase().contains("BIX") || swiperName.toUpperCase().contains("SPP")){
                swiper = Swipers.BIXOLON;
                log("bixolon");
            }
            else if(swiperName.toUpperCase().contains("BT")){
               swiper = Swipers.BTMAG;
            }
            else if(swiperName.toUpperCase().contains("PAYSABER")){
                swiper = Swipers.PAYSABER;
                log("paysaber");
            }
            else if(swiperName.toUpperCase().contains("WOO") || swiperName.toUpperCase().contains("WSP") || swiperName.toUpperCase().contains("EPAY")){
                swiper = Swipers.WOOSIM;
            }
            else if(swiperName.toUpperCase().contains("MAGTEK")){
                swiper = Swipers.MAGTEK;
            }
            else if(swiperName.toUpperCase().contains("ICM122")){
                swiper = Swipers.iCMP;
            }
            else if(swiperName.toUpperCase().contains("MP200")){
                swiper = Swipers.CASTLES;
            }

            // swiper is non-null here whenever it kept its PAYSABER default, so any non-empty name
            // marks the swiper as determined.
            if(swiper != null){
                swiperDetermined = true;
            }
        } else{

            AlertDialog.Builder builder = new AlertDialog.Builder(mApp.getApplicationContext());
            builder.setTitle("Swiper Not Found!");
            builder.setMessage("Please set your swiper in General Settings").setCancelable(false).setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
            });
        }
        log("swiper = " + swiper);
        return swiper;
    }

    /**
     * determinePrinter method
     *
     * determines the printer from the printer name reported in the in app settings
     *
     * @return printer enum corresponding
     */
    public Printers determinePrinter(){
        log("determining printer");
        try {
            printerName = mApp.getPrinterName();
            printerAddress = mApp.getPrinterAddress();

            // A name matching neither group keeps the previous printer value. A null name throws
            // inside the try and also keeps it.
            if (printerName.toUpperCase().contains("BIX") || printerName.toUpperCase().contains("SPP")){
                printer = Printers.BIXOLON;
            }
            else if(printerName.toUpperCase().contains("WOO") || printerName.toUpperCase().contains("WSP") || printerName.toUpperCase().contains("EPAY")){
                printer = Printers.WOOSIM;
            }


            if(printer != null){
                printerDetermined = true;
            }
            log("Printer = " + printer);
        } catch (NullPointerException e){
        }

        return printer;
    }

    /**
     * disconnectPrinter method
     *
     * disconnects the printer so that it doesn't obstruct any connection from any other device.
     * Currently supports Woosim removal.
     *
     */
    public void disconnectPrinter(){
        printer = determinePrinter();
        if(printer != null) {
            switch (printer) {
                case WOOSIM:
                    // getWoosimHelper creates and connects a helper if none exists, so this may
                    // connect just before disconnecting.
                    wHelper = getWoosimHelper(true);
                    wHelper.disconnectWoosim();
                    break;
                case R240:
                    wHelper = getWoosimHelper(true);
                    wHelper.disconnectWoosim();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * connectSwiper method
     *
     * Picks the swiper out of the swipers enum and connects to the designated swiper
     *
     * @return boolean signaling whether or not the swiper was able to be connected
     */
    public boolean connectSwiper(){
        log("connecting swiper");
        if(swiper == null){
            swiper = determineSwiper();
        }
        switch(swiper){
            case PAYSABER:
                // PAYSABER, BIXOLON, WOOSIM and BTMAG build a new helper on every call. MAGTEK
                // reuses the existing one.
                if(audioHelper != null)
                    audioHelper.unregisterReceiver();
                audioHelper = new AudioSwiperHelper(parent, uiHandler, mApp);
                audioHelper.registerReceiver();
                log("starting swiper connection");
                audioHelper.startSwiperConnection(parent.getIntent());
                break;
            case BIXOLON:
                bixHelper = new BixolonHelper(parent, uiHandler);
                if(!bixHelper.connectBixolon()){
                    swiperConnected = false;
                    return false;
                }
                break;
            case WOOSIM:
                log("Starting Woosim Helper");
                wHelper = new WoosimHelper(uiHandler, mApp, parent);
                log("Helper Started");

                // The MSR read is started only when the Woosim connection succeeds.
                if(wHelper.connectWoosim(false)){
                    log("Woosim Connected");
                    log("getting msr");
                    // Case-sensitive, unlike determineSwiper. swiperName was set by
                    // determineSwiper, the only place swiper becomes WOOSIM.
                    if((swiperName.contains("WSP") || swiperName.contains("WOOSIM"))){
                        wHelper.getMSRDataR240();
                    }else {
                        wHelper.getMSRData();
                    }
                } else {
                    swiperConnected = false;
                    return false;
                }
                break;
            case MAGTEK:
                log("MAGTEK");
                // The intent extra "state" equal to 1 selects the unimag mode. A missing extra
                // defaults to 0.
                boolean unimag = (parent.getIntent().getIntExtra("state", 0) == 1);
                if(magHelper == null)
                    magHelper = new MagtekHelper(parent, uiHandler, unimag);
                magHelper.registerReceiver();
                magHelper.connect();
                break;
            case BTMAG:
                btMagHelper = new BTMagHelper(parent, uiHandler);
                btMagHelper.connect();
                btMagHelper.startMSR();
                break;
            default:
                swiperConnected = false;
                return false;
        }
        swiperConnected = true;
        return true;
    }

    /**
     * connectPrinter method
     *
     * Based on the printer received from determining the printer,
     * the corresponding printer helper is created and connected to
     * based on its unique printing language.
     *
     * @return boolean signaling whether or not the printer was successfully connected.
     */
    public boolean connectPrinter(){
        log("connecting printer");
        // Leaves printMode true for later Woosim helper setup.
        printMode = true;
        boolean connect = false;
        if(!printerDetermined){
            determinePrinter();
        }
        // Without a printer, the UI handler is told with what = 1 and the method returns false.
        if(printer == null){
            Message msg = uiHandler.obtainMessage();
            msg.what = 1;
            uiHandler.sendMessage(msg);
        } else {
            switch (printer) {
                case BIXOLON:
                    bixHelper = new BixolonHelper(parent, uiHandler);
                    // Both the Bixolon and Woosim paths report their connection result.
                    connect = bixHelper.connectBixolon();
                    break;

                case WOOSIM:
                    Printers type = determineWoosimType();
                    // An existing Woosim helper is reused, and isConnected prevents a second
                    // connection attempt.
                    if(wHelper == null){
                        wHelper = new WoosimHelper(uiHandler, type, parent, true);
                    }
                    wHelper.setMApp(mApp);
                    wHelper.setPrintMode(printMode);
                    if(!wHelper.isConnected) {
                        connect = wHelper.connectWoosim(false);
                    } else {
                        connect = true;
                    }
                    break;
            }
        }
        return connect;
    }

    /**
     * Chooses the Woosim model from the swiper name, not the printer name. "EPAY" gives WEPAY and
     * anything else gives R240.
     */
    private Printers determineWoosimType() {
        Printers type;
        if(mApp.getSwiperName() != null && mApp.getSwiperName().toUpperCase().contains("EPAY")){
            type = Printers.WEPAY;
        }else{
            type = Printers.R240;
        }
        return type;
    }


    public void setParentActivity(Activity activity) {
        parent = activity;
        mApp = (AppSettings) parent.getApplication();
    }

    public void setUIHandler(Handler handler) {
        uiHandler = handler;
    }

    public void setPrintMode(boolean printMode){
        this.printMode = printMode;
    }

    public void setReceiptObject(Receipt receipt){
        this.receipt = receipt;
        bixHelper.setReceiptObject(receipt); // BixolonHelper.notifyPrint prints this receipt
    }

    /**
     * bixHelper must already exist, from connectPrinter, connectSwiper or getBixolonHelper.
     */
    public void setPrintFunctionMethod(int printFunction, int printMethod){
        bixHelper.setPrintFunction(printFunction);
        bixHelper.setPrintMethod(printMethod);
        bixHelper.setPrintMode(true);
        printMode = true;
    }

    public AppSettings getMapp() {
        return mApp;
    }

    public void setMapp(AppSettings mapp) {
        mApp = mapp;
    }

    /**
     * getWoosimHelper method
     *
     * Gets the woosim helper, a vendor specific wrapper for the woosim library.
     *
     * @param printMode boolean whether this will be used in a printing mode or signature capture
     * @return The WoosimHelper necessary to connect to the correct woosim printer
     */
    public WoosimHelper getWoosimHelper(boolean printMode){
        // Only a newly created helper receives this printMode and is connected. An existing helper
        // is returned unchanged.
        this.printMode = printMode;
        if(wHelper == null){
            wHelper = new WoosimHelper(uiHandler, determineWoosimType(), parent, printMode);
            if(!wHelper.isConnected) {
                wHelper.connectWoosim(false);
            }
        }
        return wHelper;
    }

    public BixolonPrinter getBixolonPrinter(){
        // bixHelper must already exist.
        return bixHelper.getBixolonObject();
    }

    public BixolonHelper getBixolonHelper(){
        if (bixHelper == null)
            bixHelper = new BixolonHelper(parent);
        return bixHelper;
    }

    /**
     * listenForSwipeWoosim method
     *
     * tells the WoosimSDK to listen for swipe data.
     *
     */
    public void listenForSwipeWoosim(){
        // wHelper must already exist.
        wHelper.getMSRData();
    }

    /**
     *disconnectSwiper method
     *
     * Disconnects the correct swiper
     */
    public void disconnectSwiper() {
        // The audio receiver is unregistered whatever the swiper type. For PAYSABER the switch
        // also stops the audio swiper connection.
        if(audioHelper != null)
         audioHelper.unregisterReceiver();
        swiperConnected = false;
        if(swiper == null){
            determineSwiper();
        }

        switch(swiper){
            case BIXOLON:
                // The Bixolon, Magtek and BT Mag cases assume connectSwiper created the matching
                // helper.
                bixHelper.unregisterBixolonReceiver();
                break;
            case WOOSIM:
                if(wHelper == null){
                    wHelper = getWoosimHelper(printMode);
                }
                wHelper.disconnectWoosim();
                break;
            case MAGTEK:
                magHelper.disconnect();
                break;
            case BTMAG:
                btMagHelper.disconnect();
                break;
            case PAYSABER:
            case UNIMAG:
                if(audioHelper != null) {
                    audioHelper.disconnectPaysaber();
                }
                break;
            case INFINITE:
                if(audioHelper != null){
                    audioHelper.disconnectPaysaber();
                }
                break;
        }
    }

    public static void log(String message) {
        String TAG = DeviceWrapper.class.getSimpleName();
    }

    public void setPairedDeviceList(Set<BluetoothDevice> mPairedDevices) {
        this.pairedDevices = mPairedDevices;
    }

    public Set<BluetoothDevice> getPairedDeviceList() {
        return pairedDevices;
    }

    public void setPrintBTDevice(BluetoothDevice printBTDevice) {
        this.printDevice = printBTDevice;
    }

    public BluetoothDevice getPrintBTDevice() {
        // An explicitly set device wins. Otherwise the paired list is searched by printer address,
        // falling back to the stored "printer" setting. The method returns null if neither gives a
        // match.
        if(printDevice != null){
            return printDevice;
        } else if(pairedDevices != null){
            if(printerAddress == null){
               printerAddress = mApp.getDBWrapper().getSetting("printer");
            }
            for (BluetoothDevice bt : pairedDevices) {
                if (bt.getAddress().compareTo(printerAddress) == 0) {
                    return bt;
                }
            }
        }
        return null;
    }

    public BluetoothDevice getPrintDevice() {
        return null;
    }

    public void setApp(AppSettings mApp) {
        // Static, so this replaces the application for every holder of the instance.
        DeviceWrapper.mApp = mApp;
    }

    public WoosimPrinter getWoosimInstance(){
        if(wHelper == null)
            return null;
        return wHelper.getWoosim();
    }

    public void setWoosimHelper(WoosimPrinter woosim){
        // wHelper must already exist.
        wHelper.setWoosim(woosim);
    }

    public boolean isSwiperConnected() {
        return swiperConnected;
    }

    public void resetSwiper() {
        // audioHelper must exist. The swiper is restarted with the current parent's intent.
        audioHelper.disconnectPaysaber();
        audioHelper.startSwiperConnection(parent.getIntent());
    }

    public void unregisterListeners() {
        if (audioHelper != null) {
            audioHelper.unregisterListeners();
        }
    }

    public Swipers getDevice() {
        return swiper;
    }

    public void freeMem() {
        log("------FREE MEM CALED------");
        // mApp is kept, but parent and uiHandler become null. The next getInstance call must
        // supply an activity and handler before any connect method is used.
        uiHandler = null;
        parent = null;
        instance = null;
    }



}
