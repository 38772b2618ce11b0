package com.talvilin.library.rest;

public interface RestResponseInterface {

    /**
     * Generic callback for a successful query
     * @param response the result of the query
     */
    void onSuccess(String response);

    /**
     * Generic callback for an error in a query
     * @param errorResponse - a description of the error
     */
    void onError(String errorResponse);
}
