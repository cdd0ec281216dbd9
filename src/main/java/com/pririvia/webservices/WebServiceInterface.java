package com.pririvia.webservices;

public interface WebServiceInterface {
    /**
     * Callback for finished requests; requestCode identifies which call answered.
     */
    void getResponse(int responseCode, String responseString, String requestType, int requestCode);
}
