package com.pririvia.models;

/**
 * Version limits from the server: below min_version the update is forced.
 */
public class VersionModel {
    private int current_version;
    private int min_version;

    public int getCurrent_version() {
        return current_version;
    }

    public int getMin_version() {
        return min_version;
    }
}
