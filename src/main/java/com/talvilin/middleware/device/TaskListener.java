/*
 * Callbacks the update tasks use to report start, results, manifest or config JSON, and errors
 * with a retry flag.
 */
package com.talvilin.middleware.device;

import com.talvilin.middleware.struct.UE_ERROR;

import org.json.JSONObject;

interface TaskListener {
    void onStart();

    void onResult(GatewayRequestType requestType, Object result);

    void onError(MiddlewareErrorException error, boolean retryable);

    void onGatewayError(UE_ERROR gatewayError);

    void onManifest(JSONObject manifest);

    void onConfig(JSONObject config);
}
