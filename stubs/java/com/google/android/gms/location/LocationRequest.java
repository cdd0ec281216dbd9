/*
 * Stand-in for Google Play services' LocationRequest: how often and how precisely the location
 * stand-in asks Android's LocationManager for fixes.
 */
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int priority;
    private long interval;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    int getPriority() {
        return priority;
    }

    long getInterval() {
        return interval;
    }
}
