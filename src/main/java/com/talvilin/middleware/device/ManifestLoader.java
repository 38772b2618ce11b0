/*
 * Talks to the gateway for the updater. fetchMerchantData pulls merchant capabilities or info over
 * REST and caches the JSON both in a file and in ClientState. loadManifest then downloads and
 * parses the update manifest, whose name depends on those cached capabilities. Because
 * getManifestFilename reads ClientState.merchantCapabilities, a capabilities fetch has to run
 * before loadManifest can succeed. Failures surface as MiddlewareErrorException, and logging goes
 * through the inherited error handler.
 */
package com.talvilin.middleware.device;

import android.annotation.SuppressLint;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class ManifestLoader extends UpdaterErrorHandler {
    private final String tag = ManifestLoader.class.getSimpleName();
    protected final UpdateDownloader gateway;
    private final int bufferSize = 4096;

    ManifestLoader(UpdateDownloader gateway) {
        this.gateway = gateway;
    }

    @SuppressLint("DefaultLocale")
    private String getManifestFilename() throws MiddlewareErrorException {
        if (ClientState.merchantCapabilities == null) {
            logDebug2("No merchant capabilities no processor, can't get manifest filename");
            throw new MiddlewareErrorException(MiddlewareError.UPDATE_FILE_NOT_FOUND, "No merchant capabilities no processor, can't get manifest filename");
        }
        else if (!ClientState.merchantCapabilities.toLowerCase().contains("global")) {
        	logDebug2("unrecognized processor, can't get manifest filename, could be bad json");
            throw new MiddlewareErrorException(MiddlewareError.UPDATE_FILE_NOT_FOUND, "unrecognized processor, can't get manifest filename, could be bad json");
        }
        return "glbl_mp200_1_a.json";
    }

    final JSONObject loadManifest() throws MiddlewareErrorException {
        String manifestName = getManifestFilename();
        logDebug2("manifest name = " + manifestName);
        byte[] data = gateway.downloadCastlesUpdate(manifestName);

        // The downloaded bytes are decoded with the platform default charset.
        String rawManifest = new String(data);

        try {
            JSONObject manifest = new JSONObject(rawManifest);

            logDebug2("Got manifest form the gateway" + manifest.toString(1));
            return manifest;
        } catch (JSONException e) {
            // Malformed manifest text is reported as INVALID_FILE, with the parse error kept as
            // the cause.
            throw new MiddlewareErrorException(MiddlewareError.INVALID_FILE, "Bad JSON in manifest file", e);
        }
    }


    /**
     * Fetches the merchant capabilities or info from the gateway, falls back to defaults
     * if nothing could be pulled, and caches the result.
     * @throws MiddlewareErrorException
     */
    JSONObject fetchMerchantData(String fileDir, String user, String pass,
                                 boolean capabilities, String sourceKey, String pin) throws MiddlewareErrorException {
        logInfo(tag, "getUserCapabilitiesOrInfo called");
        String queryParams = "?terminal=" + ClientState.defaultDeviceName + "&middleware=android-2.3";
        URL url;
        try {
            logInfo(tag, "Connecting to: " + (ClientState.host.contains("http") ? "" : "https://") + ClientState.host + "/api/1HA8MGK9/merchant_capabilities" + queryParams);
            if (capabilities) url = new URL((ClientState.host.contains("http") ? "" : "https://")  + ClientState.host + "/api/1HA8MGK9/merchant_capabilities" + queryParams);
            else url = new URL((ClientState.host.contains("http") ? "" : "https://") + ClientState.host + "/api/1HA8MGK9/info");
        } catch (MalformedURLException ex) {
            throw new MiddlewareErrorException(MiddlewareError.GATEWAY_CONNECTION_ERROR, "Malformed URL while getting user settings", ex);
        }
        logInfo(tag, "Getting User" + (capabilities ? " Capabilites " : " Info") + " From " + url.toString());

        GatewayRestClient client = new GatewayRestClient();


        JSONObject content = null;
        JSONObject params = new JSONObject();
        try {
            params.put("terminal", ClientState.defaultDeviceName);
            params.put("middleware", "android-2.3");
            logInfo(tag, "Adding parameters: " + params.toString());
        } catch (JSONException ex) {
        }

        // The request is a GET with the given credentials and no body, and a null result is
        // treated as a failed pull.
        content = client.sendRestRequest(url.toString(), "GET", user, pass, null);

        // When the pull fails, built-in default JSON is substituted so the caller still gets an
        // object of the requested kind.
        if (content == null) {
            logInfo(tag, "WARNING:  failed to pull " + (capabilities ? "capabilities" : "info") + ", using defaults");
            try {
                if (capabilities) {
                    content = new JSONObject("{\"console_version\": \"1\",\"creditcard\": {\"processor\": \"Test Bed\",\"version\": \"3.3\",\"industry\": \"Retail (Swipe)\",\"pin_debit\": false,\"currencies\": [\"\"]}}");
                } else {
                    content = new JSONObject("{\"environment\": \"Production\",\"datacenter\": \"CA4\",\"api_version\": \"1.0\",\"time\": \"15:20:19-0800\"}");
                }
            } catch (JSONException ex) {
                logInfo(tag, "JSONException: " + ex.getLocalizedMessage());
            }
        }
        logInfo(tag, "Got content? " + (content == null ? " Null" : content.toString()));

        // The file is written first, and ClientState is updated only if that write succeeds. A
        // write failure is logged, ClientState keeps its previous value, and content is still
        // returned.
        try {
            if (capabilities) {
                logDebug2("Writing capabilities");
                gateway.writeToFile(fileDir, "merchconfig.json", content.toString());
                logInfo(tag, "Merchant capabilities are: " + content.toString());
                ClientState.merchantCapabilities = content.toString();

            }
            else {
                logDebug2("Writing info");
                gateway.writeToFile(fileDir, "merchinfo.json", content.toString());
                ClientState.merchantInfo = content.toString();
            }
            logInfo(tag, "Finished caching merchant " + (capabilities ? "capabilities" : "info"));
        }
        catch (MiddlewareErrorException e) {
            logInfo(tag, "Could not write merchant " + (capabilities ? "capabilities" : "info") + " to internal storage, check permissions");
        }

        return content;
    }

    final JSONObject loadCachedManifest(String fileDir) throws java.io.FileNotFoundException {
        return gateway.loadCachedJson(fileDir, "middlware_manifest.json", false);
    }

    /**
     * Logs debug messages under this class's simple name as the tag.
     */
    final void logDebug2(String message) {
        logDebug(tag, message);
    }

}
