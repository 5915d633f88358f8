package com.melrero.android.collavo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the wear app as its user meets it (README): the phone says it started recording, the
 * Remote notification appears, and its action opens the remote screen, saved as
 * target/wear-remote.png. Not part of the test run: `mvn test -Dtest=StartWearApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h320dp-xhdpi")
public class StartWearApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GoogleApiClient phone = new GoogleApiClient.Builder(app).addApi(Wearable.API).build();
        phone.connect();
        Wearable.MessageApi.sendMessage(phone, Wearable.PEER_NODE_ID, "/start/video", "1".getBytes());
        Robolectric.buildService(NotificationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1);
        Intent remote = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, remote).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        File out = HostMedia.screenshot(activity, "wear-remote.png");
        System.out.println("Remote screen saved to " + out);
    }
}
