/*
 * Tests the clips screen over a project whose clips are saved through the app's own storage calls.
 * Setup grants location and starts the location manager as the launcher would, and runs AsyncTasks
 * inline so saves and loads finish within each call. Rows are read back as the duration text of
 * each clip cell after a forced layout. The drag and swipe callback is pulled out of the
 * ItemTouchHelper by reflection so moves and swipes can be made directly. Results are checked both
 * on screen and in the stored clips and project length.
 */
package com.melrero.android.collavo.ui.clips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.TextView;

import com.kbeanie.imagechooser.api.ChosenVideo;
import com.melrero.android.collavo.Projects;
import com.melrero.android.collavo.R;
import com.melrero.android.collavo.data.Clip;
import com.melrero.android.collavo.data.MLocationManager;
import com.melrero.android.collavo.data.Project;
import com.melrero.android.collavo.media.MediaUtil;
import com.melrero.android.collavo.net.ParseController;
import com.melrero.android.collavo.ui.DownloadMergeActivity;
import com.melrero.android.collavo.ui.FullsizeVideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

/** The clips screen: reorder, swipe away, play the merged project. */
@RunWith(RobolectricTestRunner.class)
public class ClipsActivityTest {

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // the launcher starts the location manager before any clip is saved
        MLocationManager.getInstance(RuntimeEnvironment.getApplication());
        // Running AsyncTask work on the calling thread makes each background step finish before
        // the next line runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** A project of clips of the given sizes, in that order. */
    static Project projectWithClips(int... sizes) throws IOException {
        // The project is stored with the sum of the sizes; for example 3, 2 and 4 give 9, matching
        // the clips saved below.
        int curSize = 0;
        for (int size : sizes) curSize += size;
        Project project = Projects.stored("R", curSize);
        for (int i = 0; i < sizes.length; i++) {
            Clip clip = new Clip();
            clip.projectId = project._id;
            clip.size = sizes[i];
            clip.order = i;
            // Each clip file holds a single byte, so only its existence and path matter here.
            File file = new File(MediaUtil.getProjectDir(project._id), "clip" + i + ".dat");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[]{1});
            }
            clip.fileName = file.getAbsolutePath();
            // Setting order to i gives the clips the sequence of the arguments.
            ParseController.saveClip(RuntimeEnvironment.getApplication(), project, clip, null);
        }
        return project;
    }

    private static ClipsActivity open(Project project) {
        ClipsActivity activity = Robolectric.buildActivity(ClipsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ClipsActivity.class).putExtra("project", project._id)).setup().get();
        // Idling runs the work posted during setup, so the clip list is bound before any cell is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static RecyclerView.ViewHolder cell(ClipsActivity activity, int position) {
        return activity.mRecyclerView.findViewHolderForAdapterPosition(position);
    }

    /** The drag and swipe callback that the screen attached. */
    private static ItemTouchHelper.Callback callback(ClipsActivity activity) throws Exception {
        // mCallback is a private field of the support ItemTouchHelper, so this lookup depends on
        // that field name.
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        return (ItemTouchHelper.Callback) field.get(activity.mItemTouchHelper);
    }

    /** The length shown in each clip cell, first to last, with the list wide enough for all. */
    private static String rows(ClipsActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        // An exact 2000 × 480 measure and layout gives every cell a view holder;
        // findViewHolderForAdapterPosition returns null for cells that are not laid out.
        activity.mRecyclerView.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        activity.mRecyclerView.layout(0, 0, 2000, 480);
        StringBuilder rows = new StringBuilder();
        // Starts at 1 because position 0 is not a clip cell; its movement flags are 0 below.
        for (int i = 1; i < activity.mRecyclerView.getAdapter().getItemCount(); i++) {
            rows.append(((ClipsAdapter.ClipsViewHolder) cell(activity, i)).timeText.getText()).append(';');
        }
        return rows.toString();
    }

    /** Red 3 s, green 2 s, blue 4 s, with red carried onto blue in one move. */
    private static ClipsActivity redCarriedPastARow(Project project) throws Exception {
        ClipsActivity activity = open(project);
        assertEquals("3 s;2 s;4 s;", rows(activity));
        ItemTouchHelper.Callback callback = callback(activity);
        assertEquals(0, callback.getMovementFlags(activity.mRecyclerView, cell(activity, 0)));
        // Moving from position 1 to 3 carries red past green onto blue, and the assertion checks
        // that onMove accepted the move.
        assertTrue(callback.onMove(activity.mRecyclerView, cell(activity, 1), cell(activity, 3)));
        return activity;
    }

    @Test
    public void draggingAClipPastARowSavesTheOrderShown() throws Exception {
        Project project = projectWithClips(3, 2, 4);
        ClipsActivity activity = redCarriedPastARow(project);

        assertEquals("2 s;4 s;3 s;", rows(activity));
        List<Clip> clips = ParseController.getClipListFromDb(activity, project._id);
        // The stored order matches the screen, so the move was saved and not only shown.
        assertEquals(2, clips.get(0).size);
        assertEquals(4, clips.get(1).size);
        assertEquals(3, clips.get(2).size);
    }

    @Test
    public void swipingAClipAwayDeletesTheRowShownAndLowersTheProjectLength() throws Exception {
        Project project = projectWithClips(3, 2, 4);
        // Blue's file is taken from stored index 2 before the move; after the move it sits at
        // adapter position 2.
        File blue = new File(ParseController.getClipListFromDb(RuntimeEnvironment.getApplication(), project._id).get(2).fileName);
        ClipsActivity activity = redCarriedPastARow(project);
        assertEquals("4 s", rows(activity).split(";")[1]);

        // Swiping position 2 asks for confirmation, and the positive button deletes the clip shown
        // there, which is blue.
        callback(activity).onSwiped(cell(activity, 2), ItemTouchHelper.UP);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(blue.exists());
        // 9 − 4 leaves 5 s, both in the stored project and in the time text.
        assertEquals(5, Project.getProject(activity, project._id).curSize);
        assertEquals(2, ParseController.getClipListFromDb(activity, project._id).size());
        assertEquals("5 s", ((TextView) activity.findViewById(R.id.time_text)).getText().toString());
    }

    @Test
    public void playMergesFirstThenPlaysTheMergedVideo() throws IOException {
        Project project = projectWithClips(2, 2);
        ClipsActivity activity = open(project);

        activity.findViewById(R.id.play_btn).performClick();
        Intent merge = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DownloadMergeActivity.class.getName(), merge.getComponent().getClassName());
        // Play first starts the merge screen marked fromFilter, and only that screen's OK result
        // starts the player on the project's _merged.mp4.
        assertTrue(merge.getBooleanExtra("fromFilter", false));

        shadowOf(activity).receiveResult(merge, Activity.RESULT_OK, new Intent());
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullsizeVideoView.class.getName(), play.getComponent().getClassName());
        assertEquals(new File(MediaUtil.getProjectDir(project._id), "_merged.mp4").getPath(), play.getStringExtra("url"));
    }

    @Test
    public void aChosenVideoThatNamesNoDurationGoesOnToTheTrimScreen() throws Exception {
        Project project = projectWithClips(2);
        ClipsActivity activity = open(project);
        // the chooser hands in a copy whose metadata gives no duration
        activity.onVideoChosen(new ChosenVideo(new File(MediaUtil.getProjectDir(project._id), "clip0.dat").getAbsolutePath()));
        // Idling lets the handling of the chosen video run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ClipsTrimActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
