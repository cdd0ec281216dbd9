package com.pririvia.webservices;

public interface WebServiceInterface {
    /**
     * Callback for finished requests; service identifies which call answered.
     */
    void getResponse(int service, String response, String errorMessage, int status);
}
