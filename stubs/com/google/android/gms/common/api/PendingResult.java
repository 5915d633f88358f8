/*
 * Stand-in for Google Play services wearable (a device service, not served here). One process
 * plays both the phone and the watch: see GoogleApiClient.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/** A result already known, handed to its callback on the main looper. */
public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
