/*
 * Stand-in for Google Play services' ConnectionResult (the Play services app is on no machine
 * here). The location stand-in never fails to connect, so nothing hands one on.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
