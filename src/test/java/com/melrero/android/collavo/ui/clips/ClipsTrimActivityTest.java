/*
 * Checks the trim screen that turns a video file into a new clip or cuts an existing clip again.
 * Each test starts the screen with either a file path or a clip id, sets the length and start seek
 * bars, and presses Done. It then reads the result from the stored clips, the project's curSize
 * and the written MP4, whose video-track duration is measured with mp4parser. AsyncTasks run
 * inline and the location manager is started first, as in the clips screen tests.
 */
package com.melrero.android.collavo.ui.clips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.SeekBar;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.melrero.android.collavo.Projects;
import com.melrero.android.collavo.R;
import com.melrero.android.collavo.data.Clip;
import com.melrero.android.collavo.data.MLocationManager;
import com.melrero.android.collavo.data.Project;
import com.melrero.android.collavo.media.MediaUtil;
import com.melrero.android.collavo.net.ParseController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** Importing a video into a project, and cutting a clip again. */
@RunWith(RobolectricTestRunner.class)
public class ClipsTrimActivityTest {

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MLocationManager.getInstance(RuntimeEnvironment.getApplication());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static File threeSeconds(Project project) throws Exception {
        File video = new File(MediaUtil.getProjectDir(project._id), "import.mp4");
        // Files.copy without a replace option fails if the target exists, so each test makes this
        // copy only once per project.
        Files.copy(Paths.get("src/test/resources/media/three.mp4"), video.toPath());
        return video;
    }

    private static double videoSeconds(String path) throws Exception {
        Movie movie = MovieCreator.build(path);
        for (Track track : movie.getTracks()) {
            // Only the track whose handler is vide is timed. Its duration over the timescale gives
            // seconds, for example 90000 over 30000 is 3 s; with no video track the method returns
            // 0.
            if (track.getHandler().equals("vide")) {
                return (double) track.getDuration() / track.getTrackMetaData().getTimescale();
            }
        }
        return 0;
    }

    private static ClipsTrimActivity open(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClipsTrimActivity.class).putExtras(extras);
        return Robolectric.buildActivity(ClipsTrimActivity.class, intent).setup().get();
    }

    private static Intent clipsScreen(ClipsTrimActivity activity) {
        // getNextStartedActivity removes the intent it returns, so a second call would not see the
        // same start.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ClipsActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void twoSecondsOfAnImportBecomeANewClip() throws Exception {
        Project project = Projects.stored("R", 0);
        ClipsTrimActivity activity = open(new Intent().putExtra("projectId", project._id)
                .putExtra("file", threeSeconds(project).getAbsolutePath()));

        ((SeekBar) activity.findViewById(R.id.length_bar)).setProgress(1);   // 2 s
        ((SeekBar) activity.findViewById(R.id.start_bar)).setProgress(1);    // from 1 s
        // Progress 1 on both bars cuts 1 s to 3 s of the 3-s file, giving a clip of 2 s.
        activity.findViewById(R.id.done_btn).performClick();

        List<Clip> clips = ParseController.getClipListFromDb(activity, project._id);
        assertEquals(1, clips.size());
        assertEquals(2, clips.get(0).size);
        assertEquals(2.0, videoSeconds(clips.get(0).fileName), 0.15);
        assertEquals(2, Project.getProject(activity, project._id).curSize);
        // The clips screen is started with the new clip's id.
        assertEquals(clips.get(0)._id, clipsScreen(activity).getLongExtra("clipId", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reTrimmingShortensTheClipAndGivesBackItsSeconds() throws Exception {
        Project project = Projects.stored("R", 3);
        Clip clip = new Clip();
        clip.projectId = project._id;
        clip.size = 3;
        clip.fileName = threeSeconds(project).getAbsolutePath();
        // Saving assigns clip._id, which the screen is then opened with.
        ParseController.saveClip(RuntimeEnvironment.getApplication(), project, clip, null);

        ClipsTrimActivity activity = open(new Intent().putExtra("projectId", project._id).putExtra("clip", clip._id));
        ((SeekBar) activity.findViewById(R.id.length_bar)).setProgress(0);   // 1 s
        activity.findViewById(R.id.done_btn).performClick();

        Clip trimmed = ParseController.getClipListFromDb(activity, project._id).get(0);
        assertEquals(1, trimmed.size);
        assertEquals(1.0, videoSeconds(trimmed.fileName), 0.15);
        // The untrimmed file is deleted once the shorter cut replaces it.
        assertFalse(new File(clip.fileName).exists());
        // curSize drops from 3 to 1, giving back the 2 s that were cut.
        assertEquals(1, Project.getProject(activity, project._id).curSize);
    }

    @Test
    public void aNearlyFullProjectTakesOnlyItsRoom() throws Exception {
        Project project = Projects.stored("R", 31);
        ClipsTrimActivity activity = open(new Intent().putExtra("projectId", project._id)
                .putExtra("file", threeSeconds(project).getAbsolutePath()));

        // With 31 s used, 1 s is left, so the length bar's maximum is 0, whose one position stands
        // for 1 s.
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.length_bar)).getMax());
        activity.findViewById(R.id.done_btn).performClick();

        assertEquals(1, ParseController.getClipListFromDb(activity, project._id).get(0).size);
        // 31 + 1 brings the project to 32.
        assertEquals(32, Project.getProject(activity, project._id).curSize);
    }

    @Test
    public void anUnreadableVideoIsReportedAndNothingChanges() throws Exception {
        Project project = Projects.stored("R", 0);
        File junk = new File(MediaUtil.getProjectDir(project._id), "junk.mp4");
        try (FileOutputStream out = new FileOutputStream(junk)) {
            out.write("not a video".getBytes());
        }
        ClipsTrimActivity activity = open(new Intent().putExtra("projectId", project._id).putExtra("file", junk.getAbsolutePath()));

        // The unreadable file is reported by a toast during setup, and the screen moves straight
        // on to the clips screen without saving a clip.
        assertEquals(activity.getString(R.string.trim_unreadable), ShadowToast.getTextOfLatestToast());
        clipsScreen(activity);
        assertTrue(ParseController.getClipListFromDb(activity, project._id).isEmpty());
    }
}
