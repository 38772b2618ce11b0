/*
 * Holds process-wide static state: the gateway URL, a shared bitmap, a tip amount, and the logic
 * that races pings to three gateway hosts. PingServers stores the AppSettings, resets pingState
 * and starts a PingTask. The task spawns one thread per host, and the first thread whose ping
 * succeeds records its host through mApp.setGatewayUrl, while pingState blocks any later winners.
 * getURL can also start a PingTask when URL holds the plain-http value.
 */
package com.talvilin.library;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.talvilin.library.classes.CurrencyAmount;
import com.talvilin.library.classes.UEConnection;

/**
 * Singleton class that holds app wide state such as the gateway url, a bitmap and the tip amount
 *
 */
public class AppSingleton {

    private static String URL = AppSettings.url("https://www.gateway.example");
    /**
     * Assigned only by PingServers; ping threads call it to store the winning host, so PingServers
     * has to run before any ping succeeds.
     */
    private static AppSettings mApp;
    private static Synchronized pingState = new Synchronized();
    private static CurrencyAmount mTip;
    private static Bitmap bitmap;
    private static AppSingleton _instance = null;
    public static boolean hasUnfiledCategories = false;
    private AppSingleton() {
        // Exists only to defeat instantiation.
    }

    /**
     * Created lazily on the first call; every field is static, so the instance holds no state of
     * its own.
     */
    public static AppSingleton getInstance() {
        if (_instance == null)
            _instance = new AppSingleton();
        return _instance;
    }

    public static Bitmap getBitmap() {
        return bitmap;
    }

    public static void setBitmap(Bitmap bmp) {
        bitmap = bmp;
    }

    public static CurrencyAmount getmTip() {
        return mTip;
    }

    public static void setmTip(CurrencyAmount tip) {
        mTip = tip;
    }

    /**
     * When URL equals the plain-http value, starts a ping round, then checks URL up to three times
     * with a one-second sleep between checks and returns it once it is non-null; otherwise returns
     * URL at once.
     */
    public static String getURL() {
    if(URL.equals("http://www.gateway.example")) {
        PingTask task = new PingTask();
        task.execute();
        for(int i = 3; i > 0; i--) {
            if(URL != null) {
                return URL;
            }
            try {
                Thread.sleep(1000);
            } catch(InterruptedException e) {
                e.printStackTrace();
            }
        }
        } else {
            return URL;
        }

        return URL;

    }

    public static void setURL(String url) {
        URL = url;
    }

    /**
     * Pings the given url on a new thread and makes it the gateway url if it answers first.
     * @param urlToPing
     */
    private static void pingThread(final String urlToPing, int i) {

        Thread thread = new Thread() {
            public void run() {

                UEConnection connection = new UEConnection();
                try {
                    boolean result = connection.pingConnection(urlToPing);
                    // The check and the set happen under one lock on pingState, so only the first
                    // successful ping among the concurrent threads sets the gateway URL; later
                    // successes see get() return true and do nothing.
                    synchronized (pingState) {
                        if(result && !pingState.get()) {
                            pingState.set(true);
                            mApp.setGatewayUrl(urlToPing);
                        }
                    }
                } catch(Exception ex) {
                    pingState.increment();
                    ex.printStackTrace();
                }
            }
        };
        thread.start();
    }

    public static void PingServers(AppSettings app) {
        mApp = app;
        if(pingState != null) {
            pingState.reset();
        } else {
            pingState = new Synchronized();
        }
        PingTask task = new PingTask();
        task.execute();
    }

    public static class PingTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            String[] addresses = new String[3];
            addresses[0] = AppSettings.url("https://www-01.gateway.example");
            addresses[1] = AppSettings.url("https://www-02.gateway.example");
            addresses[2] = AppSettings.url("https://www-03.gateway.example");
            // Starts one thread per address and returns without waiting for them, so the winner is
            // decided after doInBackground has ended.
            for (int i = 0; i < 3; i++) {
                String url = addresses[i];
                try {
                    pingThread(url, i);
                } catch(Exception e) {
                    pingState.increment();
                    e.printStackTrace();
                }

            }
            return null;
        }
    }

    /**
     * Shared ping state: stopPinging turns true once a host has won, and count tallies pings that
     * threw; reset clears both for a new round.
     */
    public static class Synchronized {
        private boolean stopPinging;
        private int count;

        public Synchronized() {
            this.stopPinging = false;
            this.count = 0;
        }

        public synchronized void increment() {
            count++;
        }

        public synchronized boolean get() {
            return this.stopPinging;
        }

        public synchronized void set(boolean stopPingingNew) {
            this.stopPinging = stopPingingNew;
        }

        public synchronized void reset() {
            this.stopPinging = false;
            this.count = 0;
        }
    }
}
