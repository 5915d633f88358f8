/*
 * Runs DownloadMergeActivity on a stored project whose clips are real mp4 files copied from test
 * resources, then reads the outputs back with mp4parser. projectOf registers each clip through
 * ClipManager in order, Robolectric's media shadows are told about _merged.mp4 beforehand, and
 * MusicServer.await waits for the activity's background work to end. The three tests cover a merge
 * that succeeds, one whose output path cannot be written, and one whose first merge the player
 * rejects so the clips are converted and merged again.
 */
package com.melrero.android.collavo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaFormat;
import android.widget.TextView;

import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.mp4parser.iso14496.part15.AvcConfigurationBox;
import com.melrero.android.collavo.MusicServer;
import com.melrero.android.collavo.Projects;
import com.melrero.android.collavo.data.Clip;
import com.melrero.android.collavo.data.ClipManager;
import com.melrero.android.collavo.data.Project;
import com.melrero.android.collavo.media.MediaUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Merging two shipped clips into the project's video and sound, then the filter screen. */
@RunWith(RobolectricTestRunner.class)
public class DownloadMergeActivityTest {

    /**
     * Length in seconds as duration over the track's timescale, for example 60000 units at 30000
     * per second give 2.0; the handler picks the track, "vide" for video or "soun" for sound, and
     * 0 means no such track.
     */
    private static double seconds(File file, String handler) throws Exception {
        Movie movie = MovieCreator.build(file.getAbsolutePath());
        for (Track track : movie.getTracks()) {
            if (track.getHandler().equals(handler)) {
                return (double) track.getDuration() / track.getTrackMetaData().getTimescale();
            }
        }
        return 0;
    }

    /** The shipped media named, in order, as the project's clips of the given lengths. */
    private static File projectOf(Project project, String[] names, int[] sizes) throws Exception {
        // Clips go into the project's own folder, where the merged outputs are written too.
        File dir = MediaUtil.getProjectDir(project._id);
        ClipManager cm = new ClipManager(RuntimeEnvironment.getApplication());
        // ClipManager has to be opened before addClip and is closed once all clips are in.
        cm.open();
        for (int i = 0; i < names.length; i++) {
            // The copy takes a .dat name; its bytes are the shipped mp4 unchanged.
            File clipFile = new File(dir, names[i] + ".dat");
            Files.copy(Paths.get("src/test/resources/media/" + names[i] + ".mp4"), clipFile.toPath());
            Clip clip = new Clip();
            clip.projectId = project._id;
            clip.size = sizes[i];
            // Order follows the array, starting at 1.
            clip.order = i + 1;
            clip.fileName = clipFile.getAbsolutePath();
            cm.addClip(clip);
        }
        cm.close();
        return dir;
    }

    @Test
    public void clipsAreMergedAndTheFilterScreenOpens() throws Exception {
        // A project with status E whose size, 2, is the sum of its clip sizes.
        Project project = Projects.stored("E", 2);
        File dir = projectOf(project, new String[]{"clip1", "clip2"}, new int[]{1, 1});
        // the host's player and extractor know the merged video once it is there
        File merged = new File(dir, "_merged.mp4");
        // MediaInfo(2000, 0) makes the player report a 2000 ms merged file with no preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(merged.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(merged.getAbsolutePath()),
                MediaFormat.createVideoFormat("video/avc", 160, 90), new byte[16]);

        DownloadMergeActivity activity = Robolectric.buildActivity(DownloadMergeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DownloadMergeActivity.class).putExtra("project", project._id)).setup().get();
        // The activity finishes when the merge is done, after which its files and the started
        // activity can be checked.
        MusicServer.await(activity::isFinishing);

        // Two one-second clips give two seconds of video, and the sound written to _audio.m4a
        // lasts as long.
        assertEquals(2.0, seconds(merged, "vide"), 0.1);
        assertEquals(2.0, seconds(new File(dir, "_audio.m4a"), "soun"), 0.1);
        // The merge leaves the status at E.
        assertEquals("E", Project.getProject(activity, project._id).status);
        Intent filter = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilterActivity.class.getName(), filter.getComponent().getClassName());
        assertEquals(project._id, filter.getLongExtra("project", 0));
    }

    @Test
    public void aMergeThatCannotBeWrittenEvenAfterConversionIsReported() throws Exception {
        Project project = Projects.stored("E", 2);
        File dir = projectOf(project, new String[]{"clip1", "clip2"}, new int[]{1, 1});
        // A directory at the output path makes writing the merged file fail, so a dialog is
        // awaited instead of the activity finishing.
        assertTrue(new File(dir, "_merged.mp4").mkdir());   // the merged file can't be written there

        Robolectric.buildActivity(DownloadMergeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DownloadMergeActivity.class).putExtra("project", project._id)).setup();
        // Waits for any dialog, then reads its standard message view.
        MusicServer.await(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Clip is not existing", message.getText().toString());
    }

    @Test
    public void anUnplayableMergeIsConvertedAndMergedAgain() throws Exception {
        Project project = Projects.stored("E", 9);
        File dir = projectOf(project, new String[]{"red", "green", "blue"}, new int[]{3, 2, 4});
        // the three clips' 'btrt' boxes differ, so mp4parser's first merge has no avcC: the host's
        // player can't read it, as a device's can't
        File merged = new File(dir, "_merged.mp4");
        // Makes the player throw for the merged file so the activity takes its
        // convert-and-merge-again path.
        ShadowMediaPlayer.addException(DataSource.toDataSource(merged.getAbsolutePath()), new IOException("no avcC"));

        DownloadMergeActivity activity = Robolectric.buildActivity(DownloadMergeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DownloadMergeActivity.class).putExtra("project", project._id)).setup().get();
        MusicServer.await(activity::isFinishing);

        Track video = MovieCreator.build(merged.getAbsolutePath()).getTracks().get(0);
        assertEquals("vide", video.getHandler());
        // The remerged video carries exactly one avcC box in its sample entry.
        assertEquals(1, ((VisualSampleEntry) video.getSampleDescriptionBox().getSampleEntry()).getBoxes(AvcConfigurationBox.class).size());
        // 3 + 2 + 4 = 9 seconds of video, with a wider tolerance than the two-clip case.
        assertEquals(9.0, seconds(merged, "vide"), 0.2);
        assertEquals("E", Project.getProject(activity, project._id).status);
        assertEquals(FilterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
