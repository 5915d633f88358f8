/*
 * Runs the voice-over screen over a merged video under Robolectric. CountingRecorder shadows
 * MediaRecorder and counts stop calls, so a test can tell that a take's file was finished exactly
 * once. Before each test, the setup grants the microphone, pauses the choreographer so frames
 * follow the clock, resets the count, and registers the project's merged video, clip sound and
 * voice file as 3-second media, then launches the screen. One test records a full take and keeps
 * it; the other stops during the countdown and expects the screen to be ready again.
 */
package com.melrero.android.collavo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.melrero.android.collavo.Projects;
import com.melrero.android.collavo.R;
import com.melrero.android.collavo.data.Project;
import com.melrero.android.collavo.media.MediaUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

/** Speaking over the merged video. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceRecordActivityTest.CountingRecorder.class)
public class VoiceRecordActivityTest {

    /** The host's recorder, counting the stops that finish a voice file. */
    @Implements(MediaRecorder.class)
    public static class CountingRecorder extends ShadowMediaRecorder {
        /**
         * The count is static because the shadow is made per recorder, so it is reset in the setup
         * before each test.
         */
        static int stops;

        @Implementation
        @Override
        protected void stop() {
            stops++;
            // Calling the shadow's own stop keeps its recorder state in step after counting.
            super.stop();
        }
    }

    private File dir;
    private VoiceRecordActivity activity;

    @Before
    public void openOverAMergedVideo() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // frames come as the clock moves: the recording light blinks for as long as a take lasts
        ShadowChoreographer.setPaused(true);
        CountingRecorder.stops = 0;
        Project project = Projects.stored("E", 8);
        dir = MediaUtil.getProjectDir(project._id);
        for (String name : new String[]{"_merged.mp4", "_audio.m4a", "_voice.m4a"}) {
            // Each file is registered as 3000 ms, so the video, and the take that ends with it,
            // lasts three seconds.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(dir, name).getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        activity = Robolectric.buildActivity(VoiceRecordActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VoiceRecordActivity.class).putExtra("project", project._id)).setup().get();
    }

    @Test
    public void aTakeIsRecordedIntoTheVoiceFileThenKept() {
        activity.findViewById(R.id.record_btn).performClick();
        // the video is prepared, then a three-second countdown
        for (int i = 0; i < 20 && (activity.mRecorder == null
                || shadowOf(activity.mRecorder).getState() != ShadowMediaRecorder.STATE_RECORDING); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertEquals(new File(dir, "_voice.m4a").getPath(), shadowOf(activity.mRecorder).getOutputPath());

        // the take ends with the video, is stopped so that its file is whole, and plays back
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(1, CountingRecorder.stops);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.finish_view).getVisibility());

        activity.findViewById(R.id.done_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void aTakeStoppedDuringTheCountdownLeavesTheScreenReadyForTheNext() {
        activity.findViewById(R.id.record_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotNull("the countdown shows", activity.findViewById(R.id.record_self));

        // A second press during the countdown asks first, and the positive button confirms the
        // stop.
        activity.findViewById(R.id.record_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 4000 ms covers the rest of the three-second countdown, so any countdown step still
        // queued would have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertNull(activity.findViewById(R.id.record_self));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.guide_img).getVisibility());
    }
}
