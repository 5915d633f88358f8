/*
 * Stand-in for Google Play services wearable (a device service, not served here). One process
 * plays both the phone and the watch: see GoogleApiClient.
 */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Started by Wearable.MessageApi.sendMessage with the message in the intent's extras. */
public class WearableListenerService extends Service {
    public static final String BIND_LISTENER = "com.google.android.gms.wearable.BIND_LISTENER";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(Wearable.EXTRA_PATH)) {
            onMessageReceived(Wearable.event(intent.getStringExtra(Wearable.EXTRA_PATH),
                    intent.getByteArrayExtra(Wearable.EXTRA_DATA)));
        }
        return START_NOT_STICKY;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }
}
