/*
 * Runs the recording screen and the new-project screen under Robolectric. setUpHost grants camera,
 * microphone and location, runs AsyncTask work inline, pauses the choreographer so frames follow
 * the test clock, and registers a back camera that supports a 1280x720 preview. Because the
 * preview's GL thread never gets a surface, openCamera and drawFrame call the activity's
 * CameraSurfaceRenderer themselves: a created and changed surface at 1280x720, then single frames.
 * oneSecondTake presses record, draws a frame, moves the clock past the one-second limit and draws
 * again, which is how each test makes a take. The tests check where a take is saved, a take whose
 * file arrives late, the project-update receiver, a take started from a watch, and the new-project
 * buttons.
 */
package com.melrero.android.collavo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;
import com.melrero.android.collavo.HostMedia;
import com.melrero.android.collavo.MusicServer;
import com.melrero.android.collavo.Places;
import com.melrero.android.collavo.Projects;
import com.melrero.android.collavo.R;
import com.melrero.android.collavo.data.Clip;
import com.melrero.android.collavo.data.MLocationManager;
import com.melrero.android.collavo.data.Project;
import com.melrero.android.collavo.net.ParseController;
import com.melrero.android.collavo.ui.projects.NewProjectActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

/** Recording takes under the host's camera and codecs, and the new project screen that leads there. */
@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUpHost() throws Exception {
        Places.mapsFindNothing();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Running AsyncTask work on the calling thread makes each task finish within the looper
        // step that started it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // frames come as the clock moves: the recording dot blinks for as long as a take lasts
        ShadowChoreographer.setPaused(true);
        HostMedia.codecsAndMicrophone();
        // the back camera, able to preview at 1280x720
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // The camera is opened only to add 1280x720 to its supported preview sizes, then released
        // so the activity can open it itself.
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).initSupportedPreviewSizes();
        shadowOf(parameters).addSupportedPreviewSize(1280, 720);
        camera.setParameters(parameters);
        camera.release();
    }

    /** The preview's GL thread never gets a surface here: the test plays its part. */
    private static RecordActivity.CameraSurfaceRenderer renderer(RecordActivity activity) throws Exception {
        Field field = RecordActivity.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        return (RecordActivity.CameraSurfaceRenderer) field.get(activity);
    }

    private static RecordActivity openCamera(Intent intent) throws Exception {
        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class, intent).setup().get();
        RecordActivity.CameraSurfaceRenderer renderer = renderer(activity);
        // The GL arguments are not used here, so null is passed; the 1280x720 size matches the
        // preview size added in setUpHost.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1280, 720);
        frame();
        return activity;
    }

    /** Runs the main looper through the next frame: a frame waits for its vsync. */
    private static void frame() {
        // With the choreographer paused, 20 ms of clock is a little more than one 16.7 ms frame at
        // 60 Hz, so exactly one frame passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Lets the GL thread run its queued events, then draws a frame as it would. */
    private static void drawFrame(RecordActivity activity) throws Exception {
        Thread.sleep(100);
        renderer(activity).onDrawFrame(null);
    }

    /** A take of the shortest length: the encoder starts, the timer runs out, the encoder stops. */
    private static void oneSecondTake(RecordActivity activity) throws Exception {
        activity.findViewById(R.id.record_btn_1).performClick();
        drawFrame(activity);
        // 1300 ms is the one-second take limit plus a margin, so the timer has surely run out
        // before the second frame stops the encoder.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        drawFrame(activity);
    }

    @Test
    @Config(shadows = Places.PlacesGeocoder.class)
    public void aOneSecondTakeBecomesAClipNamedByPlaceAndAFullProjectGoesOnToMerge() throws Exception {
        Places.geocoderKnows("Seoul");
        Project project = Projects.stored("R", 31);
        RecordActivity activity = openCamera(new Intent(app, RecordActivity.class).putExtra("project", project._id));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.5);
        here.setLongitude(127.0);
        // Simulating a GPS fix at 37.5, 127.0 lets the geocoder shadow name the place, and the
        // test waits until the location manager holds "Seoul".
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        MusicServer.await(() -> "Seoul".equals(MLocationManager.getInstance(app).getLocationStr()));

        oneSecondTake(activity);
        MusicServer.await(() -> !ParseController.getClipListFromDb(app, project._id).isEmpty());
        // Once the clip is in the database, the clock moves 300 ms more so the screen's follow-up
        // work, starting the merge, runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        List<Clip> clips = ParseController.getClipListFromDb(app, project._id);
        assertEquals(1, clips.size());
        assertEquals(1, clips.get(0).size);
        assertEquals("Seoul", clips.get(0).location);
        assertTrue(new File(clips.get(0).fileName).length() > 0);
        // curSize 32 marks the project as full, and so the next started activity is expected to be
        // the merge screen.
        assertEquals(32, Project.getProject(app, project._id).curSize);

        Intent merge = shadowOf(activity).getNextStartedActivity();
        assertEquals(DownloadMergeActivity.class.getName(), merge.getComponent().getClassName());
        assertEquals(project._id, merge.getLongExtra("project", 0));
    }

    @Test
    public void aTakeWhoseFileIsStillOnItsWayIsSavedOnceItIsThereWithoutHoldingTheScreen() throws Exception {
        Project project = Projects.stored("R", 0);
        RecordActivity activity = openCamera(new Intent(app, RecordActivity.class).putExtra("project", project._id));
        oneSecondTake(activity);
        Thread.sleep(1000);
        // clipPath is where the take was written; its bytes are kept, the file is emptied, and the
        // bytes are put back from another thread after 2 seconds, so the take is still arriving
        // when it is to be saved.
        Path take = new File(activity.clipPath).toPath();
        byte[] written = Files.readAllBytes(take);
        Files.write(take, new byte[0]);
        new Thread(() -> {
            try {
                Thread.sleep(2000);
                Files.write(take, written);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();

        frame();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The main looper runs past the take without waiting for the file and nothing is saved
        // yet, so the screen was not held.
        assertTrue(ParseController.getClipListFromDb(app, project._id).isEmpty());
        // The clip is saved once, and only after the restored bytes are in the file.
        MusicServer.await(() -> ParseController.getClipListFromDb(app, project._id).size() == 1);
    }

    @Test
    public void projectUpdatesAreTakenOnlyFromThisApp() throws Exception {
        // The camera is opened with only a length and no project id.
        openCamera(new Intent(app, RecordActivity.class).putExtra("length", 32));
        int found = 0;
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction("com.melrero.android.collavo.PROJECT_UPDATE")) {
                // Exactly one receiver listens for PROJECT_UPDATE, and it must be registered as
                // not exported.
                assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags);
                found++;
            }
        }
        assertEquals(1, found);
    }

    @Test
    public void theWatchStartsATake() throws Exception {
        RecordActivity activity = openCamera(new Intent(app, RecordActivity.class).putExtra("length", 32));
        frame();

        GoogleApiClient watch = new GoogleApiClient.Builder(app).addApi(Wearable.API).build();
        watch.connect();
        // The watch's "/start/video" message, sent to the peer node, is expected to start a take
        // by the next frame.
        Wearable.MessageApi.sendMessage(watch, Wearable.PEER_NODE_ID, "/start/video", null);
        frame();

        assertTrue(activity.isRecording);
    }

    @Test
    public void newProjectImportsOrRecords() {
        NewProjectActivity screen = Robolectric.buildActivity(NewProjectActivity.class).setup().get();
        screen.findViewById(R.id.record_btn).performClick();
        Intent record = shadowOf(screen).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), record.getComponent().getClassName());
        // The record button starts RecordActivity with a length of 32 and no project.
        assertEquals(32, record.getIntExtra("length", 0));

        // A fresh screen is built, since the first one has already started an activity.
        screen = Robolectric.buildActivity(NewProjectActivity.class).setup().get();
        screen.findViewById(R.id.import_btn).performClick();
        Intent clips = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.melrero.android.collavo.ui.clips.ClipsActivity", clips.getComponent().getClassName());
        assertTrue(clips.getBooleanExtra("trim", false));
        // Import creates a project right away, with projectSize 32, and passes its id to the clips
        // screen in trim mode.
        Project created = Project.getProject(app, clips.getLongExtra("project", 0));
        assertEquals(32, created.projectSize);
    }
}
