/*
 * Stand-in for Google Play services wearable (a device service, not served here). One process
 * plays both the phone and the watch: see GoogleApiClient.
 */
package com.google.android.gms.wearable;

public interface MessageEvent {
    String getPath();

    byte[] getData();
}
