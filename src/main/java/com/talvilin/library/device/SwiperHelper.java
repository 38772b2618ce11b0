/*
 * Binds an activity to SwiperService and exchanges Messenger messages with it. When the connection
 * comes up, the helper registers its own Messenger as replyTo in a code 1 message. Replies arrive
 * on IncomingHandler, which forwards them to handleMessage, where some codes send a follow-up
 * message back to the service. doBindService must come before any send, and doUnbindService sends
 * code 2 before unbinding.
 */
package com.talvilin.library.device;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.lang.ref.WeakReference;

public class SwiperHelper
{
    private Activity parentActivity;
    private boolean hasSwipeFailed;
    private Handler handler;
    /**
     * Created during field initialization, so IncomingHandler uses the Looper of the thread that
     * constructs SwiperHelper; that thread must have one, such as the main thread.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler(this));

    /**
     * Set only in onServiceConnected and cleared on disconnect; sendMessageToService dereferences
     * it, so sends are valid only while connected.
     */
    private Messenger mService;
    /**
     * Records that bindService was requested, not that a connection was made; it keeps
     * doUnbindService from unbinding twice.
     */
    private boolean mIsBound;

    private ServiceConnection mConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // This is called when the connection with the service has been
            // established; we talk to the service through a Messenger.
            mService = new Messenger(service);

            // register this client with the service
            Message msg = Message.obtain(null, 1);
            // replyTo tells the service where to send its replies, which land in IncomingHandler.
            msg.replyTo = mMessenger;
            sendMessageToService(msg);

            log("bind successful!");
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mService = null;
            log("bind unsuccessful!");

        }
    };

    public SwiperHelper(Activity parentActivity, Handler handler)
    {
        this.parentActivity = parentActivity;
        this.handler = handler;
        this.uiHandler = new Messenger( handler );
    }
    
    private Messenger uiHandler;

    private static class IncomingHandler extends Handler
    {
        /**
         * Weak so that pending messages cannot keep the helper and its activity reachable; once
         * the helper is collected, messages fall through to default Handler handling.
         */
        private final WeakReference<SwiperHelper> mService;

        IncomingHandler(SwiperHelper service)
        {
            mService = new WeakReference<SwiperHelper>(service);
        }

        @Override
        public void handleMessage(Message msg)
        {
            SwiperHelper service = mService.get();
            if (service != null)
            {
                service.handleMessage(msg);
            }
            else
            {
                super.handleMessage(msg);
            }
        }

    };

    private void handleMessage(Message msg)
    {
        log("handleMessage: " + msg.what);

        // Replies to 6 with 5, and to 7 and 10 with 4; 7 sets hasSwipeFailed and 10 clears it; 8
        // and 13 are only logged, and other codes are ignored.
        switch (msg.what)
        {
            case 6:
            {
                sendMessageToService(Message.obtain(null, 5));
            }
                break;

            case 7:
            {
                this.hasSwipeFailed = true;
                sendMessageToService(Message.obtain(null, 4));
            }
                break;

            case 8:
            {
                log("Processing");
                break;
            }

            case 10:
            {
                log("Message Connected");
                hasSwipeFailed = false;
                sendMessageToService(Message.obtain(null, 4));
            }
                break;

            case 13:
            {
                log("Message Connecting");
            }
                break;

            default:
                break;
        }

    }

    public void sendMessageToService(Message msg)
    {
        try
        {
            this.mService.send(msg);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }

    }



    public void doBindService()
    {
        // BIND_AUTO_CREATE creates the service if it is not running; the connection result arrives
        // later through mConnection.
        parentActivity.bindService(new Intent(parentActivity, SwiperService.class), mConnection,
                Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    public void doUnbindService()
    {
        if (mIsBound)
        {
            // If we have received the service, and hence registered with it, then now is the time to unregister.
            if (mService != null)
            {
                try
                {
                    // Code 2 with the same replyTo lets the service drop this client; it is sent
                    // only if the connection was established.
                    Message msg = Message.obtain(null, 2);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                }
                catch (RemoteException e)
                {
                    // There is nothing special we need to do if the service has crashed.
                }
            }
            // Detach our existing connection.
            parentActivity.unbindService(mConnection);
            mIsBound = false;

        }
    }

    private void log(String message)
    {
    }
}
