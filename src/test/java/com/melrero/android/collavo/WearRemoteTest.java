/*
 * Drives the watch remote screen through Robolectric and checks which message paths reach a
 * phone-side listener on the wearable link. Before each test a second GoogleApiClient joins the
 * link and records each received path in phoneReceived, so the assertions compare the ordered list
 * of paths that the remote's button and speech results produced. remote() builds MainActivity with
 * the record-title extra and drains the main looper, so connection callbacks and queued sends have
 * run before a test acts. The last test sends a phone message, runs the service it starts, and
 * inspects the posted notification's action.
 */
package com.melrero.android.collavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The watch remote and the notification that opens it, over the wearable stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WearRemoteTest {

    /**
     * Paths in arrival order; JUnit makes a new test object for each method, so the list never
     * carries over from one test to the next.
     */
    private final List<String> phoneReceived = new ArrayList<>();
    private Application app;

    @Before
    public void connectPhone() {
        app = RuntimeEnvironment.getApplication();
        // the phone side of the link, as RecordActivity joins it
        GoogleApiClient phone = new GoogleApiClient.Builder(app).addApi(Wearable.API).build();
        phone.connect();
        // Only the path of each message is kept, so no test here checks a payload.
        Wearable.MessageApi.addListener(phone, new MessageApi.MessageListener() {
            @Override
            public void onMessageReceived(MessageEvent messageEvent) {
                phoneReceived.add(messageEvent.getPath());
            }
        });
    }

    private MainActivity openRemote() {
        return remote().get();
    }

    /**
     * Returns the controller rather than the activity so a test can drive lifecycle steps on it
     * later, as the destroy of the first remote does.
     */
    private ActivityController<MainActivity> remote() {
        // MainActivity needs EXTRA_RECORD_TITLE; launchWithoutTheRecordExtraFinishes shows that
        // without it the activity finishes at once.
        Intent intent = new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_RECORD_TITLE, "title");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Idling runs the posted work, such as connection callbacks, so a click made afterwards
        // finds the link ready.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Builds the Bundle shape that a recognition listener receives in onResults: the candidate
     * phrases under RESULTS_RECOGNITION, in the order given.
     */
    private static Bundle spoken(String... words) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(words)));
        return results;
    }

    @Test
    public void recordButtonSendsStartThenStop() {
        MainActivity activity = openRemote();
        // Two clicks toggle: the first sends the start path and the second the stop path; idling
        // after each lets the send complete before the next click.
        activity.findViewById(R.id.record).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.record).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(MainActivity.NOTIFICATION_RECORD_PATH, MainActivity.NOTIFICATION_RECORD_STOP), phoneReceived);
    }

    @Test
    public void aSecondRemoteKeepsItsLinkWhenTheFirstIsDestroyed() {
        ActivityController<MainActivity> first = remote();
        MainActivity second = openRemote();
        // Tearing down the first remote must not cut the link the second one uses, so the second's
        // click still reaches the phone.
        first.pause().stop().destroy();

        second.findViewById(R.id.record).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(MainActivity.NOTIFICATION_RECORD_PATH), phoneReceived);
    }

    @Test
    public void spokenWordsSendStartOrStopAndUnknownIsEchoed() {
        openRemote();
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotNull("listening starts once connected", recognizer);
        // The recognizer intent asks for English through the standard EXTRA_LANGUAGE key.
        assertEquals("en", shadowOf(recognizer).getLastRecognizerIntent().getStringExtra("android.speech.extra.LANGUAGE"));

        // With the candidates "hello" then "Record" the start path is expected, so a later
        // candidate still counts when an earlier one matches no command.
        shadowOf(recognizer).triggerOnResults(spoken("hello", "Record"));
        shadowOf(Looper.getMainLooper()).idle();
        // Each result starts a fresh listening session with a new recognizer, which is why later
        // results are triggered on getLatestSpeechRecognizer and not on the old one.
        assertTrue("a new session lets the last recognizer go", shadowOf(recognizer).isDestroyed());
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(spoken("stop"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(MainActivity.NOTIFICATION_RECORD_PATH, MainActivity.NOTIFICATION_RECORD_STOP), phoneReceived);

        // A phrase that matches no command sends nothing and is echoed in quotes with a question
        // mark as a toast, leaving the count at two.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(spoken("start recording"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("\"start recording\" ?", ShadowToast.getTextOfLatestToast());
        assertEquals(2, phoneReceived.size());
    }

    @Test
    public void launchWithoutTheRecordExtraFinishes() {
        // a finish in onCreate goes straight to onDestroy
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void phoneMessagePostsTheRemoteNotificationThatOpensTheRemote() {
        // the phone says it started recording: the stand-in starts the wear listener service
        GoogleApiClient sender = new GoogleApiClient.Builder(app).addApi(Wearable.API).build();
        sender.connect();
        Wearable.MessageApi.sendMessage(sender, Wearable.PEER_NODE_ID, "/start/video", "1".getBytes());
        // Robolectric only records the service start the message caused, so the recorded intent is
        // fed to buildService to actually run it.
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service posts its notification under id 1.
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("Remote", notification.actions[0].title);
        // getSavedIntent reads back the intent wrapped in the action's PendingIntent, which is
        // what a tap on Remote would launch.
        Intent open = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.hasExtra(MainActivity.EXTRA_RECORD_TITLE));
    }
}
