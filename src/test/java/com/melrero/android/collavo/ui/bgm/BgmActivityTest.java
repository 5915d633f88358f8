/*
 * Exercises the background-music list against a local music server rule. Opening a category merges
 * built-in tracks with the server's tracks, tapping a remote row downloads and plays it, and Done
 * returns its name. A download-all run fetches every remote track. Two tests stop the server with
 * server.after() and call ParseReset.shortRetries() so the failure paths are reached, and every
 * test waits out the asynchronous loading by polling the activity's fields.
 */
package com.melrero.android.collavo.ui.bgm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.melrero.android.collavo.MusicServer;
import com.melrero.android.collavo.R;
import com.melrero.android.collavo.data.Music;
import com.melrero.android.collavo.media.MediaUtil;
import com.parse.ParseReset;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The music list as its user works it. */
@RunWith(RobolectricTestRunner.class)
public class BgmActivityTest {

    @Rule
    public final MusicServer server = new MusicServer();

    /**
     * Building from an explicit intent lets the length and category extras reach onCreate, and
     * setup() takes the screen through create, start and resume.
     */
    private static ActivityController<BgmActivity> open(String category) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BgmActivity.class)
                .putExtra("length", 32).putExtra("category", category);
        return Robolectric.buildActivity(BgmActivity.class, intent).setup();
    }

    /**
     * A null adapter item is listed as "-". In the Calm list the test expects one at index 5,
     * between the built-ins at 1 to 4 and the server tracks.
     */
    private static List<String> rows(BgmActivity activity) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < activity.mBgmAdapter.getCount(); i++) {
            Music music = activity.mBgmAdapter.getItem(i);
            rows.add(music == null ? "-" : music.getString("title"));
        }
        return rows;
    }

    /**
     * Returns -1 when the title is absent, so comparing two rows assumes both are listed.
     */
    private static int row(BgmActivity activity, String title) {
        return rows(activity).indexOf(title);
    }

    @Test
    public void tappingARemoteTrackDownloadsItAndDoneReturnsIt() throws Exception {
        ActivityController<BgmActivity> controller = open("Calm");
        BgmActivity activity = controller.get();
        MusicServer.await(() -> activity.bgmList != null);
        // built-ins first, then the server's Calm tracks (hidden ones and built-in titles left out)
        List<String> rows = rows(activity);
        // The built-ins are compared as a set, so only the server rows' order is pinned by these
        // checks.
        assertEquals(new HashSet<>(Arrays.asList("Pendulum", "Dew drops", "City light", "Sunset Brazil")),
                new HashSet<>(rows.subList(1, 5)));
        assertEquals(Arrays.asList("-", "Ocean breeze", "Rain walk"), rows.subList(5, 8));

        ListView list = (ListView) activity.findViewById(R.id.bgm_list);
        int ocean = row(activity, "Ocean breeze");
        list.performItemClick(list.getAdapter().getView(ocean, null, list), ocean, 0);
        File downloaded = new File(MediaUtil.getBgmDir(), "m_ocean.m4a");
        // The shadow player needs media info for the downloaded path, here 2000 ms, before it can
        // prepare. It is registered after the click but before the wait that watches for playback.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(downloaded.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        // bgmList holds the tracks not yet downloaded: from Ocean breeze and Rain walk it drops to
        // one.
        MusicServer.await(() -> downloaded.exists() && activity.bgmList.size() == 1);
        MusicServer.await(() -> activity.mediaPlayer.isPlaying());

        // After the download the titles keep their order, and the checked row follows Ocean breeze
        // to its current index.
        assertTrue(row(activity, "Ocean breeze") < row(activity, "Rain walk"));
        assertTrue("the other length of the title comes too", new File(MediaUtil.getBgmDir(), "m_ocean60.m4a").exists());
        assertEquals(row(activity, "Ocean breeze"), list.getCheckedItemPosition());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("m_ocean", shadowOf(activity).getResultIntent().getStringExtra("bgm"));
        // the finished screen pauses: its player stops, and so does the progress poll that would
        // otherwise hold the app's serial AsyncTask queue for later tests
        controller.pause();
    }

    @Test
    public void downloadAllFetchesEveryListedRemoteTrack() throws Exception {
        BgmActivity activity = open("Happy").get();
        MusicServer.await(() -> activity.bgmList != null);
        activity.downloadAllStart();
        MusicServer.await(() -> activity.bgmList.isEmpty() && !activity.isDownloadAll);
        assertTrue(new File(MediaUtil.getBgmDir(), "m_sunny.m4a").exists());
        assertTrue(new File(MediaUtil.getBgmDir(), "m_party.m4a").exists());
    }

    @Test
    public void downloadAllThatLosesTheServerEndsWithItsDialog() throws Exception {
        BgmActivity activity = open("Happy").get();
        MusicServer.await(() -> activity.bgmList != null);
        // Stopping the server only after the list has loaded makes just the downloads fail.
        server.after();
        ParseReset.shortRetries();
        activity.downloadAllStart();
        // The progress dialog closing marks the end of the failed run, and isDownloadAll is read
        // only after that.
        MusicServer.await(() -> !activity.mProgressDialog.isShowing());
        assertFalse("a later single download is not taken for download-all", activity.isDownloadAll);
    }

    @Test
    public void unreachableServerShowsTheErrorAndKeepsTheLocalList() throws Exception {
        server.after();
        ParseReset.shortRetries();
        BgmActivity activity = open("Calm").get();
        // newBgmList being set marks the failed fetch as handled, while bgmList stays null because
        // no server list arrived.
        MusicServer.await(() -> activity.newBgmList != null);

        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.err_internet_fail), message.getText().toString());
        assertNull(activity.bgmList);
        // Five rows remain, all from the local side of the list.
        assertEquals(5, activity.mBgmAdapter.getCount());
        assertFalse(rows(activity).contains("Ocean breeze"));
    }
}
