package com.pririvia.models;

/**
 * The user's FIMO total on the server, as text.
 */
public class GetFimosResponseModel {
    private String fimos;

    public String getFimos() {
        return fimos;
    }
}
