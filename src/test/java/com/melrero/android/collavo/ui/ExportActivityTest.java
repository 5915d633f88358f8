/*
 * Runs ExportActivity on a project prepared by merged(), whose video, sound and built-in track
 * exist only as tracks registered with Robolectric's media extractor, after
 * HostMedia.codecsAndMicrophone has set up the host side. export() hands the filter screen's
 * extras to the activity. The tests check a full export that finishes the project and opens
 * ShareActivity, a refused export for an unpurchased filter pack that leaves the status at E, and
 * a failure with no merged video; both failures reopen FilterActivity.
 */
package com.melrero.android.collavo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaFormat;

import com.melrero.android.collavo.HostMedia;
import com.melrero.android.collavo.MusicServer;
import com.melrero.android.collavo.Projects;
import com.melrero.android.collavo.R;
import com.melrero.android.collavo.data.Project;
import com.melrero.android.collavo.media.MediaUtil;
import com.melrero.android.collavo.ui.share.ShareActivity;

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

/** Exporting the finished video from the filter screen's choices, under the host's codecs and muxer. */
@RunWith(RobolectricTestRunner.class)
public class ExportActivityTest {

    /**
     * Writes 64 zero bytes so the path exists as a file, then registers the given format for that
     * path so the extractor answers with it.
     */
    private static File file(File dir, String name, MediaFormat format) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getAbsolutePath()), format, new byte[64]);
        return file;
    }

    /** A merged project whose video and sound the host's extractor knows. */
    private static Project merged() throws Exception {
        // Set up before any of the project's files are registered.
        HostMedia.codecsAndMicrophone();
        Project project = Projects.stored("E", 32);
        File dir = MediaUtil.getProjectDir(project._id);
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 1280, 720);
        // KEY_DURATION is in microseconds, so 1000000 is one second of video.
        video.setLong(MediaFormat.KEY_DURATION, 1000000);
        file(dir, "_merged.mp4", video);
        file(dir, "_audio.m4a", MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1));
        // the built-in track, as the app copies it into the music folder
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(new File(MediaUtil.getBgmDir(), "Aloha_32.m4a").getAbsolutePath()),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 22050, 1), new byte[64]);
        return project;
    }

    private static ExportActivity export(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExportActivity.class).putExtras(extras);
        return Robolectric.buildActivity(ExportActivity.class, intent).setup().get();
    }

    @Test
    public void theProjectIsFinishedAndSharedFromTheFilterScreen() throws Exception {
        Project project = merged();
        ExportActivity activity = export(new Intent().putExtra("project", project._id).putExtra("bgm", "Aloha_32")
                .putExtra("filterCateg", "Basic").putExtra("filter", 2).putExtra("soundVolume", 0.5f));
        // Filter 2 of the Basic pack maps to the lut_34 drawable, read from the drawer before the
        // export ends.
        assertEquals("page 2 of the Basic pack", R.drawable.lut_34, activity.mDrawer.lut);

        // The activity finishes when the export is done.
        MusicServer.await(activity::isFinishing);
        Project finished = Project.getProject(activity, project._id);
        // A finished export sets status F and writes the file named in fileName.
        assertEquals("F", finished.status);
        assertTrue(new File(finished.fileName).exists());
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertTrue(share.getBooleanExtra("fromFilter", false));
    }

    @Test
    public void anUnpurchasedPackIsNotExported() throws Exception {
        Project project = merged();
        // Only the pack name is given, with no bgm or filter index.
        ExportActivity activity = export(new Intent().putExtra("project", project._id).putExtra("filterCateg", "ColorFilterPackage"));

        // A toast names the missing purchase and the filter screen is reopened.
        assertEquals(activity.getString(R.string.need_filter_package_purchase), ShadowToast.getTextOfLatestToast());
        assertEquals(FilterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("E", Project.getProject(activity, project._id).status);
    }

    @Test
    public void aProjectWithoutAMergedVideoFails() {
        // Size 0 and nothing written to its folder, so there is no _merged.mp4 to export.
        Project project = Projects.stored("E", 0);
        ExportActivity activity = export(new Intent().putExtra("project", project._id));

        // The failure shows export_failed, reopens the filter screen and finishes the activity.
        assertEquals(activity.getString(R.string.export_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(FilterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
