/*
 * Stand-in for Google Play services, the host program that is not on this machine.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
