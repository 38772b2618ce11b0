package com.talvilin.library.device;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.mirivo.audioreader.AudioReader;


/**
 * IPJackHelper Class
 *
 */

public class IPJackHelper implements DoneCallback
{

    /**
     * Handed to AudioReaderHelper.readCard so the reader can report failure through
     * onIPJackFailed.
     */
    private DoneCallback thisDoneCallback = this;
    private Handler uiHandler;
    private Activity activity;

    /**
     * IPJackHelper Construction function
     *
     * @param activity the activity requesting the reader
     * @param uiHandler the activities UI handler
     */
    public IPJackHelper(Activity activity, Handler uiHandler)
    {
        this.uiHandler = uiHandler;
        this.activity = activity;
    }

    /**
     * readCard function
     *
     * creates a new instance of the AudioReaderTask with a new callback to then
     * pass the data it gets back on to the caller
     *
     * this is how to retrieve the card data from an IP Jack
     */
    public void readCard()
    {

        new AudioReaderTask( activity,true, uiHandler)
        {
            @Override
            public void onExecute() throws Exception
            {
                // readCard's result is passed straight to doneCallback on the task's thread. A
                // null card sends nothing.
                IPJackHelper.this.doneCallback(AudioReaderHelper.readCard(IPJackHelper.this.activity, this,
                        IPJackHelper.this.activity, IPJackHelper.this.uiHandler, IPJackHelper.this.thisDoneCallback));
            }

            @Override
            public void onFinish(long cancelled)
            {
            }


            @Override
            public void onError(Exception e){
                Log.d("IPJACK HELPER ERROR", String.valueOf(e.getLocalizedMessage()));
                Message msg = Message.obtain();
                msg.what = 15;
                msg.obj = e.getLocalizedMessage();
                // Dispatched synchronously on the thread that calls onError, not queued.
                IPJackHelper.this.uiHandler.dispatchMessage(msg);
            }
        }.start();
    }

    @Override
    public void doneCallback(AudioReader.FinancialCard card){
        if(card != null) {
            Message msg = Message.obtain();
            msg.what = 31;
            msg.obj = card;
            uiHandler.dispatchMessage(msg);
        }

    }

    @Override
    public void onIPJackFailed()
    {
        Message msg = Message.obtain();
        msg.what = 22;
        // Unlike the other messages here, this is queued onto the handler's looper thread.
        uiHandler.sendMessage(msg);
    }

}
