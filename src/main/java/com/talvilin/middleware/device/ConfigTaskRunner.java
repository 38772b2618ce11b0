/*
 * Builds and runs tasks that fetch device, key-serial, manifest, merchant and terminal
 * configuration data, and hands each result to a TaskListener. createTask picks a task class by
 * request type, and each task's process simply calls run. Most run methods set the inherited
 * finished flag, get data through the shared ConfigLoader or the DeviceUpdater, report through
 * session and set cancelled. ConfigLoader looks in memory first, then in cached files, then asks
 * the gateway or device, and for the manifest finally uses a built-in JSON copy. The device-info,
 * key-serial and file-download tasks work on new threads, so their results arrive after run
 * returns.
 */
package com.talvilin.middleware.device;

import android.os.Looper;
import android.util.Log;

import com.talvilin.middleware.publicclasses.TerminalConfig;
import com.talvilin.middleware.struct.UE_ERROR;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *	Interacts with Middleware Gateway to get device config, merchant capabilities, and terminal configs
 */

final class ConfigTaskRunner extends UpdateTaskErrorHandler {

    /**
     * Set by any failed download in an Md5FilesTask and read by onFileReceived. It belongs to the
     * runner, so every task the runner creates shares it, and nothing here clears it.
     */
    private boolean downloadFailed = false;
    /**
     * There is one loader per runner, so the manifest it keeps after the first lookup is reused by
     * every later ManifestTask.
     */
    private final ConfigLoader manifestLoader;
    /**
     * The same updater also serves as the loader's downloader, as the constructor shows. It is
     * called directly for device info, key-serial info, cached JSON and file downloads.
     */
    private final DeviceUpdater gateway;

    ConfigTaskRunner(DeviceUpdater updater) {
        manifestLoader = new ConfigLoader(updater);
        gateway = updater;
    }

    /**
     * Maps a request type to a new task bound to this runner. The tasks are inner classes, so they
     * share manifestLoader, gateway and downloadFailed. Any type not listed, including
     * GET_MD5_FILE_FROM_GATEWAY, yields null, so callers must check the result before running it.
     */
    UpdateTask createTask(TaskListener taskListener, final GatewayRequestType requestType, Object param, boolean notify) {
        switch (requestType) {
            case GET_KSN_INFO:
                return new KsnInfoTask(taskListener, param, notify);
            case GET_DEVICE_INFO:
                // The notify argument is not passed here; device info tasks are always built with
                // false.
                return new DeviceInfoTask(taskListener, param, false);

            case GET_MERCHANT_CAPABILITIES:
                return new MerchantCapabilitiesTask(taskListener, param, notify);
            case GET_MANIFEST:
                return new ManifestTask(taskListener, param, notify);
            case GET_MERCHANT_TERM_CONFIG:
                return new MerchantTermConfigTask(taskListener, param, notify);

            case GET_MP200_CONFIG:
                return new Mp200ConfigTask(taskListener, param, notify);

            default:
        }
        return null;
    }


    @Override
    public void logDebug(String s) {
        Log.d(getClass().getSimpleName(), s);
    }

    // loads the update manifest, the merchant terminal config and the MP200 user config
    class ConfigLoader extends com.talvilin.middleware.device.ManifestLoader {
        final String tag = ConfigLoader.class.getSimpleName();
        private JSONObject manifest = null;

        ConfigLoader(UpdateDownloader downloader) {
            super(downloader);
        }

        /**
         * Returns the manifest from the first source that yields one: the copy already in the
         * manifest field, the cached file under ClientState.filesDir, the gateway, then the
         * built-in JSON from getManifestFilename. Whichever source wins is kept in the field, so
         * later calls return it without touching disk or network.
         */
        private JSONObject getLocalManifest() throws UpdateException {
            logDebug(tag, "Getting local manifest");
            if (manifest != null) return manifest;

            logDebug(tag, "Getting middleware manifest from cache");
            try {
                // A missing cache file only logs and leaves manifest null, so the lookup moves on
                // to the gateway.
                manifest = loadCachedManifest(ClientState.filesDir);
            } catch (FileNotFoundException e) {
                logDebug(tag, "File not found");
            }

            if (manifest != null) {
                return manifest;
            }

            // attempt to fetch manifest from gateway, if necessary
            try {
                logDebug(tag, "Cached Manifest is null, fetching from gateway");
                manifest = loadManifest();
                if (manifest != null) return manifest;
            } catch (MiddlewareErrorException e) {
                // A gateway error is not passed to the caller. It falls through to the built-in
                // manifest, as a null gateway result does.
                logInfo(tag, "Error getting update manifest from the gateway, proceed to hardcoded");
            }

            manifest = getManifestFilename();

            try {
                // toString(1) pretty-prints with one-space indentation. A JSONException here is
                // turned into an UpdateException carrying BAD_JSON.
                logDebug(tag, "manifest = " + manifest.toString(1));
            }
            catch (JSONException e) {
                logInfo(tag, "Malformed manifest");
                throw new UpdateException(MiddlewareError.BAD_JSON, "JSONException thrown when parsing manifest to JSON", e);
            }
            return manifest;
        }

        /**
         * Returns a whole manifest parsed from the literal below, not a file name. It has sections
         * for the middleware version range, public and terminal config files, firmware, app,
         * config changes and logos, and each entry names a source file, a destination and a config
         * key. Returns null if the literal fails to parse.
         */
        final JSONObject getManifestFilename() {
            // hardcoded fallback manifest
            String x =
                    "{" +
                            "   \"middleware\":{" +
                            "      \"versionRange\":\"20160721\"" +
                            "   }," +
                            "   \"pub_full\":{" +
                            "      \"tip_adjust\":{" +
                            "         \"local\":false," +
                            "         \"reboot\":false," +
                            "         \"filename\":\"glbl_tipadj_pub_full_20160721.CAP\"," +
                            "         \"dest\":\"pub.CAP\"," +
                            "         \"configkey\":\"PubFull\"" +
                            "      }," +
                            "      \"all_cvm\":{" +
                            "         \"local\":false," +
                            "         \"reboot\":false," +
                            "         \"filename\":\"glbl_allcvm_pub_full_20160721.CAP\"," +
                            "         \"dest\":\"pub.CAP\"," +
                            "         \"configkey\":\"PubFull\"" +
                            "      }" +
                            "   }," +
                            "   \"term_config\":{" +
                            "      \"tip_adjust\":{" +
                            "         \"local\":false," +
                            "         \"reboot\":false," +
                            "         \"filename\":\"glbl_tipadj_tc_20160721.CAP\"," +
                            "         \"dest\":\"pub.CAP\"," +
                            "         \"configkey\":\"TermConfig\"" +
                            "      }," +
                            "      \"all_cvm\":{" +
                            "         \"local\":false,\"reboot\":false," +
                            "         \"filename\":\"glbl_allcvm_tc_20160721.CAP\"," +
                            "         \"dest\":\"pub.CAP\"," +
                            "         \"configkey\":\"TermConfig\"" +
                            "      }" +
                            "   }," +
                            "   \"firmware\":{" +
                            "      \"local\":false," +
                            "      \"reboot\":true," +
                            "      \"filename\":\"glbl_fw_update_20160721.zip\"," +
                            "      \"dest\":\"update.zip\"," +
                            "      \"configkey\":\"Firmware\"" +
                            "   }," +
                            "   \"app\":{" +
                            "      \"local\":false," +
                            "      \"reboot\":true," +
                            "      \"filename\":\"glbl_prod_app_20160721.CAP\"," +
                            "      \"dest\":\"App.CAP\"," +
                            "      \"configkey\":\"AppVers\"" +
                            "   }," +
                            "   \"config_changes\":{" +
                            "      \"tip_adjust\":{" +
                            "         \"cardsel_no\":{" +
                            "            \"local\":false," +
                            "            \"filename\":\"CardSel_NO_20160721.CAP\"," +
                            "            \"dest\":\"pub.CAP\"," +
                            "            \"configkey\":\"CardSelect\"" +
                            "         }" +
                            "      }," +
                            "      \"all_cvm\":{" +
                            "         \"cardsel_yes\":{" +
                            "            \"local\":false," +
                            "            \"filename\":\"CardSel_YES_20160721.CAP\"," +
                            "            \"dest\":\"pub.CAP\"," +
                            "            \"configkey\":\"CardSelect\"" +
                            "         }," +
                            "         \"cardsel_no\":{" +
                            "            \"local\":false," +
                            "            \"filename\":\"CardSel_NO_20160721.CAP\"," +
                            "            \"dest\":\"pub.CAP\"," +
                            "            \"configkey\":\"CardSelect\"" +
                            "         }" +
                            "      }" +
                            "   }," +
                            "   \"logos\":{" +
                            "      \"local\":false," +
                            "      \"filename\":\"brand_logos_20160721.CAP\"," +
                            "      \"dest\":\"pub.CAP\"," +
                            "      \"configkey\":\"Logos\"" +
                            "   }" +
                            "}";

            try {
                return new JSONObject(x);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Returns the terminal config already held in ClientState if it is set. Otherwise it reads
         * userterminalconfig.json from the cache directory and converts it. A missing file or null
         * JSON gives null, and a loaded value is not stored back into ClientState.
         */
        public TerminalConfig getMerchantTerminalConfig() {
            logDebug("Getting merchant terminal config");

            TerminalConfig terminalConfig = ClientState.terminalConfig;
            if (terminalConfig != null) {
                return terminalConfig;
            }

            // get config from cache
            String filename = "userterminalconfig.json";
            JSONObject json = null;
            try {
                json = gateway.loadCachedJson(ClientState.filesDir, filename, false);
            } catch (FileNotFoundException e) {
            }
            if (json == null) {
                return null;
            }

            return DeviceUpdater.toTerminalConfig(json);
        }

        /**
         * Prefers the config string held in ClientState. If it is absent or not valid JSON, reads
         * user_config.txt from the device through the updater. Invalid JSON from the device
         * returns null, while a MiddlewareErrorException from the download goes up to the caller.
         */
        JSONObject getMp200Config() throws MiddlewareErrorException {

            String mp200Config = ClientState.mp200Config;
            if (mp200Config != null) {
                try {
                    return new JSONObject(mp200Config);
                } catch (JSONException e) {
                    logDebug("Error parsing JSON while getting MP200 config from singleton");
                }
            }

            logDebug("Getting config file from MP200");

            String mp200Config2 = ConfigTaskRunner.this.gateway.downloadFile("user_config.txt");
            logDebug("UserConfig = " + mp200Config2);
            try {
                return new JSONObject(mp200Config2);
            } catch (JSONException e) {
                logDebug("Error parsing JSON after getting MP200 config from MP200.. " +
                        "assuming we want the config change anyway");
            }
            return null;
        }
    }

    /**
     * Reports the manifest chosen by ConfigLoader.getLocalManifest.
     */
    class ManifestTask extends UpdateTask {

        JSONObject manifest;
        String tag = ManifestTask.class.toString();

        ManifestTask(TaskListener taskListener, Object param, boolean notify) {
            super(taskListener, param, notify);
        }

        @Override
        GatewayRequestType createResult() {
            return GatewayRequestType.GET_MANIFEST;
        }

        @Override
        void process() {
            run();
        }

        @Override
        public void run() {
            this.finished = true;
            try {
                // Because manifestLoader is shared, a second ManifestTask gets the same object
                // without a new lookup.
                manifest = manifestLoader.getLocalManifest();
                // The result is sent only when the inherited retryable flag is set; otherwise it
                // just stays in the manifest field.
                if (retryable) {
                    session.onResult(createResult(), manifest);
                }

            } catch (MiddlewareErrorException e) {
                logDebug(tag, "Exception in GetManifest");
                // handleException is inherited from UpdateTaskErrorHandler, and cancelled is still
                // set afterwards.
                handleException(e);
            }
            this.cancelled = true;
        }
    }

    class MerchantTermConfigTask extends UpdateTask {
        MerchantTermConfigTask(TaskListener taskListener, Object param, boolean notify) {
            super(taskListener, param, notify);
        }

        @Override
        GatewayRequestType createResult() {
            return GatewayRequestType.GET_MERCHANT_TERM_CONFIG;
        }

        @Override
        void process() {
            run();
        }

        @Override
        public void run() {
            this.finished = true;
            // owner holds the terminal config or null. As in ManifestTask, the listener hears of
            // it only when retryable is set.
            owner = manifestLoader.getMerchantTerminalConfig();
            if (retryable) {
                session.onResult(createResult(), owner);
            }
            this.cancelled = true;
        }
    }

    /**
     * Fetches device info on a new thread, so run returns at once and the result comes later.
     */
    class DeviceInfoTask extends UpdateTask {

        protected DeviceInfoTask(TaskListener taskListener, Object lock, boolean retryable) {
            super(taskListener, lock, retryable);
        }

        @Override
        GatewayRequestType createResult() {
            return GatewayRequestType.GET_DEVICE_INFO;
        }

        @Override
        void process() {
            run();
        }

        @Override
        public void run() {
            this.finished = true;

            new Thread() {
                public void run() {
                    // Looper.prepare gives this worker thread its own message queue; the
                    // key-serial task does not do this.
                    Looper.prepare();
                    owner = gateway.getDeviceInfo();
                    // owner is set before notify, so a thread waiting on lock finds the result
                    // already in place when it wakes. notify wakes only one waiting thread.
                    synchronized (lock) {
                        lock.notify();
                    }
                    session.onResult(GatewayRequestType.GET_DEVICE_INFO, owner);
                    cancelled = true;
                }
            }.start();
        }
    }

    /**
     * Follows the same pattern as DeviceInfoTask but prepares no Looper. The calling thread sets
     * cancelled as soon as the worker starts, not when the worker finishes.
     */
    class KsnInfoTask extends UpdateTask {

        protected KsnInfoTask(TaskListener taskListener, Object lock, boolean retryable) {
            super(taskListener, lock, retryable);
        }

        @Override
        GatewayRequestType createResult() {
            return GatewayRequestType.GET_KSN_INFO;
        }

        @Override
        void process() {
            run();
        }

        @Override
        public void run() {
            this.finished = true;

            new Thread() {
                public void run() {
                    owner = gateway.getKsnInfo();
                    synchronized (lock) {
                        lock.notify();
                    }
                    session.onResult(GatewayRequestType.GET_KSN_INFO, owner);
                }
            }.start();
            this.cancelled = true;
        }
    }


    // downloads the given files from the gateway, one thread per file

    class Md5FilesTask extends UpdateTask {

        /**
         * Maps each file name to the path segment used in its download URL. The same names become
         * the keys of files.
         */
        private LinkedHashMap<String, String> urls;
        /**
         * Filled by the download threads through the synchronized onFileReceived.
         */
        private HashMap<String, byte[]> files;

        protected Md5FilesTask(TaskListener taskListener, Object param, boolean retryable) {
            super(taskListener, param, retryable);
            // Unchecked cast: param must be a LinkedHashMap, or the constructor throws
            // ClassCastException.
            urls = (LinkedHashMap<String, String>) param;
            files = new HashMap<>();
        }

        @Override
        GatewayRequestType createResult() {
            return GatewayRequestType.GET_MD5_FILE_FROM_GATEWAY;
        }

        /**
         * Synchronized on the task, so concurrent download threads add to files one at a time.
         * Completion is counted by map size: with three URLs, the third distinct file to arrive
         * makes the sizes equal and sends the whole map as the result. A file that arrives after a
         * failure is still stored, but nothing is reported.
         */
        public synchronized void onFileReceived(String fileName, byte[] bytes) {
            logInfo("Received " + fileName + " Adding to list");
            files.put(fileName, bytes);
            if (downloadFailed) {
                logInfo("We encountered an exception when getting one of the files..");
                return;
            }
            if (files.size() == urls.size()) {
                //called when we got all the files
                logInfo("got all the files.. calling back to taskListener: " + session);
                owner = files;
                session.onResult(GatewayRequestType.GET_MD5_FILE_FROM_GATEWAY, owner);
            }
        }

        public void downloadFiles(LinkedHashMap<String, String> urls) {
            logInfo("Getting files from net");
            for (final String fileName : urls.keySet()) {
                logInfo("Getting " + fileName + " from net");
                Thread t = new Thread() {
                    public void run() {
                        Looper.prepare();

                        logInfo("Thread for " + fileName + " started");
                        String url = Md5FilesTask.this.urls.get(fileName);
                        try {
                            // Each URL is the gateway.url system property, or its built-in
                            // default, followed by /api/v2/downloads/, this file's URL part and a
                            // trailing slash.
                            byte[] file = gateway.downloadFile(System.getProperty("gateway.url", "https://pos.gateway.example") + "/api/v2/downloads/" + url + "/", fileName);
                            logInfo("Got file");
                            onFileReceived(fileName, file);
                        } catch (MiddlewareErrorException e) {
                            logInfo("Exception caught: " + e.getReason());
                            e.printStackTrace();
                            // The error is reported here. The flag keeps onFileReceived from
                            // reporting.
                            downloadFailed = true;
                            // Reported as retryable. Each failing thread reports its own error, so
                            // several failures give several onError calls.
                            session.onError(e, true);
                        }
                    }
                };
                t.setName("Thread for " + fileName);
                t.start();
            }
        }

        @Override
        void process() {
            run();
        }

        @Override
        public void run() {
            logInfo("Starting GetMD5sFromGateway");
            downloadFiles(urls);
        }
    }


    /**
     * param must be a boolean array with at least two entries. Index 0 says whether to use live
     * data, and index 1 says whether to push the data to the listener as a manifest or a config.
     */
    public class MerchantCapabilitiesTask extends UpdateTask {
        JSONObject merchantCapabilities;
        private boolean applyConfigChanges = false;

        String tag = "MP200_" + MerchantCapabilitiesTask.class.getSimpleName();
        final GatewayRequestType requestType = GatewayRequestType.GET_MERCHANT_CAPABILITIES;
        private final Boolean isLive;


        public MerchantCapabilitiesTask(TaskListener taskListener, Object param, boolean retryable) {
            super(taskListener, param, retryable);
            boolean[] config = (boolean[]) param;
            isLive = config[0];
            applyConfigChanges = config[1];
        }

        @Override
        final GatewayRequestType createResult() {
            return requestType;
        }

        @Override
        void process() {
            run();
        }

        @Override
        public void run() {
            this.finished = true;

            try {
                logInfo(tag, "Getting cached merchant capabilities");

                try {
                    merchantCapabilities = gateway.loadCachedJson(
                            ClientState.filesDir, "merchconfig.json", true);
                } catch (FileNotFoundException e) {
                    logDebug(tag, "File not found");
                }

                // A cached copy ends the task right after onStart. It does not contact the gateway
                // or update ClientState, and it leaves cancelled unchanged.
                if (merchantCapabilities != null) {
                    logInfo(tag, "cached merchant capabilities found");
                    if (applyConfigChanges) {
                        // Live data goes to onManifest and non-live data to onConfig, the same as
                        // in the gateway path below.
                        if (isLive) {
                            session.onManifest(merchantCapabilities);
                        } else {
                            session.onConfig(merchantCapabilities);
                        }
                    }
                    session.onStart();
                    return;
                }

                //merchant capabilities not in cache
                logInfo(tag, "No cached merchant capabilities found, getting capabilites from gateway");

                // Fetches from the gateway with the stored API key and PIN, version string 2.3 and
                // device type mp200.
                merchantCapabilities = manifestLoader.fetchMerchantData(ClientState.filesDir,
                        ClientState.apiKey, ClientState.apiPin,
                        isLive, "2.3", "mp200");
                // A null result becomes NO_MERCH_CAPABILITIES and is handled by the catch below,
                // like any gateway error.
                if (merchantCapabilities == null) {
                    logInfo(tag, "Merchant capabilities not found on gateway.");
                    throw new MiddlewareErrorException(MiddlewareError.NO_MERCH_CAPABILITIES,
                            "No merchant capailities could be found, disabling EMV");
                } else {
                    logInfo(tag, "Merchant capabilities found on gateway");
                }


                // The JSON text is kept in ClientState, under merchantCapabilities when live and
                // merchantInfo otherwise.
                if (isLive) {
                    logInfo(tag, "Merchant capabilities are: " + merchantCapabilities.toString());
                    ClientState.merchantCapabilities = merchantCapabilities.toString();
                    if (applyConfigChanges) {
                        session.onManifest(merchantCapabilities);
                    }
                } else {
                    ClientState.merchantInfo = merchantCapabilities.toString();
                    if (applyConfigChanges) {
                        session.onConfig(merchantCapabilities);
                    }
                }
                // In both the cached and gateway paths, onStart follows the optional manifest or
                // config callback.
                session.onStart();
                this.cancelled = true;

            } catch (MiddlewareErrorException e) {
                logInfo("Exception Caught: " + e.getReason());
                logInfo(tag, "Could not retrieve merchant capabilities from the gateway, disabling EMV capability");
                // The error goes to onError as retryable. When config changes were requested,
                // onGatewayError with GATEWAY_CONNECTION_ERROR follows.
                if (session != null) {
                    session.onError(e, true);
                }

                logDebug("GetMerchantCapabilities Tasklistener null");
                if (applyConfigChanges && session != null) {
                    session.onGatewayError(UE_ERROR.GATEWAY_CONNECTION_ERROR);
                } else if (applyConfigChanges) {
                    logInfo("TaskListener null? " + session);
                }
                this.cancelled = true;
            }
        }
    }

    /**
     * Reports the MP200 user config from ConfigLoader.getMp200Config.
     */
    class Mp200ConfigTask extends UpdateTask {

        protected Mp200ConfigTask(TaskListener taskListener, Object param, boolean retryable) {
            super(taskListener, param, retryable);
        }

        @Override
        GatewayRequestType createResult() {
            return GatewayRequestType.GET_MP200_CONFIG;
        }

        @Override
        void process() {
            run();
        }

        /**
         * Any MiddlewareErrorException from reading the device becomes a null result. cancelled is set
         * before the listener is told, unlike in ManifestTask.
         */
        @Override
        public void run() {
            this.finished = true;
            JSONObject mp200Config;
            try {
                mp200Config = manifestLoader.getMp200Config();
                owner = mp200Config;

            } catch (MiddlewareErrorException e) {
                mp200Config = null;
                owner = mp200Config;
            }
            this.cancelled = true;
            if (retryable) {
                session.onResult(createResult(), owner);
            }
        }
    }
}
