/*
 * Holds the gateway's info reply as four strings with getters only; there are no setters or
 * constructor, so the fields are filled by the JSON mapping rather than by code.
 */
package com.talvilin.library.rest.models;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of GET info.
 */
public class GatewayInfoResponse {

    private String environment;
    private String datacenter;
    /**
     * Gson reads this from api_version, or from apiVersion when a reply uses that spelling; the
     * other fields have no annotation and map by their own names.
     */
    @SerializedName(value = "api_version", alternate = {"apiVersion"})
    private String apiVersion;
    private String time;

    public String getEnvironment() {
        return environment;
    }

    public String getDatacenter() {
        return datacenter;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public String getTime() {
        return time;
    }
}
