/*
 * Checks the share-card export screen under Robolectric. finishedProject stores a project whose
 * video is a 64-byte file of zeros, then registers a one-second 1280x720 AVC track and a mono
 * audio track for that file's path with the shadow extractor, so the activity can read it as a
 * real video. The first test passes colour, place, date and font extras and waits for the activity
 * to finish, then expects the card file back as its result. The second test uses a project with no
 * video and expects a cancel and the export-failure toast.
 */
package com.melrero.android.collavo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaFormat;

import com.melrero.android.collavo.HostMedia;
import com.melrero.android.collavo.MusicServer;
import com.melrero.android.collavo.Projects;
import com.melrero.android.collavo.R;
import com.melrero.android.collavo.data.Project;
import com.melrero.android.collavo.media.MediaUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

/** The share card video, rendered under the host's codec and muxer. */
@RunWith(RobolectricTestRunner.class)
public class ExportInstasizeActivityTest {

    /** A finished project whose video the host's extractor and codecs know. */
    static Project finishedProject(String location) throws Exception {
        Project project = Projects.stored("F", 0);
        project.location = location;
        // The video sits in the project's own directory, and its absolute path is both the
        // project's fileName and the key of the extractor tracks below, so the two must stay the
        // same string.
        File video = new File(MediaUtil.getProjectDir(project._id), "final.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[64]);
        }
        project.fileName = video.getAbsolutePath();
        // The activity is given only the project id, so location and fileName must be saved before
        // launch for it to see them.
        project.updateLocal(RuntimeEnvironment.getApplication());

        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 1280, 720);
        // KEY_DURATION is in microseconds, so 1000000 makes a one-second video.
        format.setLong(MediaFormat.KEY_DURATION, 1000000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getAbsolutePath()), format, new byte[64]);
        // Registering a second track under the same data source makes the file look like it holds
        // both video and audio.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getAbsolutePath()),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), new byte[32]);
        HostMedia.codecsAndMicrophone();
        return project;
    }

    @Test
    public void cardIsRenderedWithTheChosenLookAndReturned() throws Exception {
        Project project = finishedProject("Seoul, Korea");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExportInstasizeActivity.class)
                .putExtra("project", project._id).putExtra("textColor", 0xFFFF0000).putExtra("backColor", 0xFF000000)
                .putExtra("showLocation", true).putExtra("showDatetime", false).putExtra("fontfamily", "serif");
        ExportInstasizeActivity activity = Robolectric.buildActivity(ExportInstasizeActivity.class, intent).setup().get();

        assertEquals(0xFF000000, activity.mDrawer.backColor);
        assertEquals(0xFFFF0000, activity.mDrawer.textColor);
        // The place text kept from "Seoul, Korea" is only the part before the comma.
        assertEquals("Seoul", activity.mDrawer.placeText);
        // showDatetime is false, so no date text is set at all.
        assertNull("the date is hidden", activity.mDrawer.dateText);

        // The render runs past setup, so the result is read only once the activity is finishing.
        MusicServer.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The card is written as _insta.mp4 next to the project's video, and its absolute path is
        // returned under "result".
        File card = new File(MediaUtil.getProjectDir(project._id), "_insta.mp4");
        assertEquals(card.getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra("result"));
        assertTrue(card.exists());
    }

    @Test
    public void projectWithoutAVideoFails() {
        // This project never gets a fileName or extractor tracks, so there is no video to render.
        Project project = Projects.stored("E", 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExportInstasizeActivity.class).putExtra("project", project._id);
        ExportInstasizeActivity activity = Robolectric.buildActivity(ExportInstasizeActivity.class, intent).setup().get();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(activity.getString(R.string.export_failed), ShadowToast.getTextOfLatestToast());
    }
}
