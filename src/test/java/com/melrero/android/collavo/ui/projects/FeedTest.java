/*
 * Each test seeds projects into the local store through project(), opens MainActivity, and drains
 * the main looper so the fragment tagged "content" is in place. It then acts through the pager, a
 * button or the project context menu, and checks the started intents, toasts, files and stored
 * projects. Download paths build a DownloadActivity from the recorded intent and, where the flow
 * continues, hand its result back to MainActivity as the system would.
 */
package com.melrero.android.collavo.ui.projects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;

import com.melrero.android.collavo.MediaStoreProvider;
import com.melrero.android.collavo.Projects;
import com.melrero.android.collavo.R;
import com.melrero.android.collavo.data.Project;
import com.melrero.android.collavo.media.MediaUtil;
import com.melrero.android.collavo.ui.DownloadActivity;
import com.melrero.android.collavo.ui.MainActivity;
import com.melrero.android.collavo.ui.RecordActivity;
import com.melrero.android.collavo.ui.share.ShareActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Date;

/** The project feed on the launcher: pages, the empty page, and the project menu. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    @Before
    public void runTasksAtOnce() {
        // Every AsyncTask's background work runs inline on the thread that executes it. Store and
        // file changes are therefore finished by the time the looper is idled and assertions run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Creates a stored project with the given status and curSize, sets its creation date in epoch
     * milliseconds, and writes it back with updateLocal so the feed's ordering sees that date. The
     * save and share tests pass "F" and attach a video file.
     */
    static Project project(String status, int curSize, long created) {
        Project project = Projects.stored(status, curSize);
        project.createdDate = new Date(created);
        project.updateLocal(RuntimeEnvironment.getApplication());
        return project;
    }

    private static MainActivity openFeed() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity may post the work that adds its content fragment. Idling here makes sure
        // the feed or empty page exists before any lookup by tag.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static ProjectListViewFragment feed(MainActivity activity) {
        return (ProjectListViewFragment) activity.getSupportFragmentManager().findFragmentByTag("content");
    }

    private static void chooseFromMenu(MainActivity activity, int item) {
        // Calls onContextItemSelected directly with a menu item that carries only the id, skipping
        // the long press. Every test that uses this helper has a single project, so only one
        // project can be the target.
        feed(activity).onContextItemSelected(new RoboMenuItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void projectsShowNewestFirstAndTheNewButtonOpensNewProject() {
        // The dates are 1_000_000_000_000 and 1_500_000_000_000 ms. The later one must be page 0,
        // which shows the pages run newest first.
        project("R", 4, 1_000_000_000_000L);
        Project newest = project("E", 8, 1_500_000_000_000L);
        MainActivity activity = openFeed();

        ViewPager pager = (ViewPager) activity.findViewById(R.id.recycler_view);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(newest._id, ((ProjectAdapter) pager.getAdapter()).getProject(0)._id);

        activity.findViewById(R.id.new_btn).performClick();
        assertEquals(NewProjectActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSharedProjectWhoseClipsAreNotHereYetShows() {
        Project project = project("R", 4, 1_000L);
        // A server id is set but no clip files are created; the feed must still show it as a page.
        project.projectId = "srv3";
        project.updateLocal(RuntimeEnvironment.getApplication());
        MainActivity activity = openFeed();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.recycler_view)).getAdapter().getCount());
    }

    @Test
    public void emptyFeedShowsTheEmptyPageWhoseButtonRecords() {
        MainActivity activity = openFeed();
        Fragment content = activity.getSupportFragmentManager().findFragmentByTag("content");
        assertTrue(content instanceof EmptyProjectFragment);

        content.getView().findViewById(R.id.new_btn).performClick();
        Intent record = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), record.getComponent().getClassName());
        // getIntExtra falls back to 0, so this check also proves that a "length" extra of 32 was
        // put on the record intent.
        assertEquals(32, record.getIntExtra("length", 0));
    }

    @Test
    public void deleteFromTheMenuRemovesTheProjectAndLeavesTheEmptyPage() {
        Project project = project("R", 4, 1_000L);
        // The directory is taken before deletion so the test can check that it was removed along
        // with the stored project.
        File dir = MediaUtil.getProjectDir(project._id);
        MainActivity activity = openFeed();

        chooseFromMenu(activity, R.id.menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(Project.getProject(activity, project._id));
        assertFalse(dir.exists());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("content") instanceof EmptyProjectFragment);
    }

    @Test
    public void saveToGalleryCopiesTheVideoAndAddsItToTheMediaStore() throws Exception {
        Project project = project("F", 32, 1_000L);
        File video = new File(MediaUtil.getProjectDir(project._id), "final.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write("finished video".getBytes());
        }
        project.fileName = video.getAbsolutePath();
        project.updateLocal(RuntimeEnvironment.getApplication());
        // Registers the test's provider under the media store authority so the gallery insert
        // lands there. Its inserted values give the copy's path through the DATA column, and the
        // copy's bytes must match the original.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        MainActivity activity = openFeed();

        chooseFromMenu(activity, R.id.menu_save);

        assertEquals(activity.getString(R.string.copy_success), ShadowToast.getTextOfLatestToast());
        File copy = new File(MediaStoreProvider.inserted.getAsString(MediaStore.Video.Media.DATA));
        assertEquals("finished video", new String(Files.readAllBytes(copy.toPath())));
    }

    @Test
    public void aSharedProjectsVideoIsDownloadedBeforeSaving() throws Exception {
        Project project = project("F", 32, 1_000L);
        project.projectId = "srv1";
        project.updateLocal(RuntimeEnvironment.getApplication());
        MainActivity activity = openFeed();

        chooseFromMenu(activity, R.id.menu_save);
        // A project with a server id is not copied directly. A DownloadActivity is started for a
        // result, with the server id as the "project" extra.
        Intent download = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
        assertEquals("srv1", download.getStringExtra("project"));

        // this version fetches nothing from a server: without the video on the device it fails
        DownloadActivity failed = Robolectric.buildActivity(DownloadActivity.class, download).setup().get();
        // With no video on the device for that project, the download ends with RESULT_CANCELED and
        // the download_failed toast.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).getResultCode());
        assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());

        File video = new File(MediaUtil.getProjectDir(project._id), "final.mp4");
        video.createNewFile();
        project.fileName = video.getAbsolutePath();
        project.updateLocal(RuntimeEnvironment.getApplication());
        // The same intent, run again after the file exists and fileName is stored, now ends with
        // RESULT_OK and gives the local path as "fileName".
        DownloadActivity found = Robolectric.buildActivity(DownloadActivity.class, download).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(found).getResultCode());
        assertEquals(video.getAbsolutePath(), shadowOf(found).getResultIntent().getStringExtra("fileName"));
    }

    @Test
    public void downloadFromTheSecondPageOpensTheShareScreenForItsProject() throws Exception {
        // Created at 2_000 ms against the second project's 1_000 ms, so the project under test is
        // the second page.
        project("F", 32, 2_000L);
        Project second = project("F", 32, 1_000L);
        File video = new File(MediaUtil.getProjectDir(second._id), "final.mp4");
        video.createNewFile();
        second.fileName = video.getAbsolutePath();
        second.projectId = "srv2";
        second.updateLocal(RuntimeEnvironment.getApplication());
        MainActivity activity = openFeed();
        ((ViewPager) activity.findViewById(R.id.recycler_view)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        feed(activity).getFragmentAt(1).getView().findViewById(R.id.join_btn).performClick();
        Intent download = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Without clearing, the next started activity would still be the download intent, not the
        // one started after the result arrives.
        shadowOf(activity).clearNextStartedActivities();
        DownloadActivity found = Robolectric.buildActivity(DownloadActivity.class, download).setup().get();
        // Feeds DownloadActivity's own result code and intent back to MainActivity, the way
        // finishing it would on a device.
        shadowOf(activity).receiveResult(download, shadowOf(found).getResultCode(), shadowOf(found).getResultIntent());

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // getLongExtra defaults to 0, so the check needs the second project's nonzero local id to
        // be present.
        assertEquals(second._id, share.getLongExtra("project", 0));
    }

    @Test
    public void shareFromTheMenuOpensTheShareScreen() {
        Project project = project("F", 32, 1_000L);
        MainActivity activity = openFeed();

        chooseFromMenu(activity, R.id.menu_share_send);

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(project._id, share.getLongExtra("project", 0));
    }
}
