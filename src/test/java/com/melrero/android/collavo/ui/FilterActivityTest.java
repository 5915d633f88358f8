/*
 * Drives the filter screen through its menu, pickers and dialogs under Robolectric. mergedProject
 * writes a one-byte _audio.m4a and registers it with the shadow player as an 8-second clip, so the
 * renderer's sound player can prepare it. screen builds and sets up the activity for a project id
 * and hands back the controller for tests that step the lifecycle; open also drains the main
 * looper; click performs a click and then drains the looper so posted work and dialogs appear
 * before any assertion. player reads the renderer's private MediaPlayer fields by reflection,
 * which lets the tests check volumes and data sources on the shadow players.
 */
package com.melrero.android.collavo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melrero.android.collavo.MusicServer;
import com.melrero.android.collavo.Projects;
import com.melrero.android.collavo.R;
import com.melrero.android.collavo.data.Project;
import com.melrero.android.collavo.media.MediaUtil;
import com.melrero.android.collavo.opengl.Renderer;
import com.melrero.android.collavo.ui.artwork.Artwork;
import com.melrero.android.collavo.ui.artwork.ArtworkCategoryActivity;
import com.melrero.android.collavo.ui.filter.FilterCategoryActivity;
import com.parse.ParseReset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

/** The filter screen: sound mix, packs, intro artwork, Done and the random setting. */
@RunWith(RobolectricTestRunner.class)
public class FilterActivityTest {

    private static Project mergedProject() throws Exception {
        Project project = Projects.stored("E", 8);
        File sound = new File(MediaUtil.getProjectDir(project._id), "_audio.m4a");
        try (FileOutputStream out = new FileOutputStream(sound)) {
            out.write(1);
        }
        // MediaInfo takes a duration in milliseconds and a preparation delay, so this is an 8000
        // ms clip that prepares at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(8000, 0));
        return project;
    }

    private static ActivityController<FilterActivity> screen(Project project) {
        // setup() runs create, start and resume, so the returned controller is already at a
        // resumed activity.
        return Robolectric.buildActivity(FilterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FilterActivity.class).putExtra("project", project._id)).setup();
    }

    private static FilterActivity open(Project project) {
        FilterActivity activity = screen(project).get();
        // Work the activity posts during setup runs only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The renderer's player of the clips' sound (mSoundPlayer) or of the voice-over (mVoicePlayer). */
    private static MediaPlayer player(Renderer renderer, String name) throws Exception {
        // The field is private; a renamed field makes getDeclaredField throw NoSuchFieldException
        // and fails the test.
        Field field = Renderer.class.getDeclaredField(name);
        field.setAccessible(true);
        return (MediaPlayer) field.get(renderer);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void soundMixVolumesReachTheRenderer() throws Exception {
        FilterActivity activity = open(mergedProject());
        click(activity, R.id.menu_btn);   // the menu opens
        click(activity, R.id.mix_btn);

        ((SeekBar) activity.findViewById(R.id.sound_bar)).setProgress(40);
        assertEquals(0.4f, shadowOf(player(activity.mRenderer, "mSoundPlayer")).getLeftVolume(), 0.001f);
        assertEquals(0.4f, activity.soundVolume, 0.001f);
    }

    @Test
    public void aKeptVoiceOverPlaysWhenThePreviewComesBack() throws Exception {
        Project project = mergedProject();
        ActivityController<FilterActivity> controller = screen(project);
        FilterActivity activity = controller.get();
        click(activity, R.id.menu_btn);   // the menu opens
        click(activity, R.id.mix_btn);
        ((SeekBar) activity.findViewById(R.id.vr_bar)).setProgress(30);
        activity.onBackPressed();         // the sound mix closes
        click(activity, R.id.menu_btn);
        click(activity, R.id.voice_btn);
        // The voice button starts VoiceRecordActivity for a result; its intent is kept to send
        // that result back.
        Intent voiceOver = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(VoiceRecordActivity.class.getName(), voiceOver.getComponent().getClassName());
        // Pausing and stopping stands for leaving the screen while the voice-over is recorded.
        controller.pause().stop();

        File voice = new File(MediaUtil.getProjectDir(project._id), "_voice.m4a");
        try (FileOutputStream out = new FileOutputStream(voice)) {
            out.write(1);
        }
        // The voice file has to exist and be known to the shadow player before the result comes
        // in, or the voice player could not prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(8000, 0));
        // The result is delivered while the activity is stopped, before restart and resume, in the
        // order the platform uses.
        shadowOf(activity).receiveResult(voiceOver, Activity.RESULT_OK, new Intent());
        controller.restart().resume();
        // Both calls read the field again, because the voice player is created only after the
        // preview comes back.
        MusicServer.await(() -> player(activity.mRenderer, "mVoicePlayer") != null && player(activity.mRenderer, "mVoicePlayer").isPlaying());
        MediaPlayer voicePlayer = player(activity.mRenderer, "mVoicePlayer");
        assertEquals(DataSource.toDataSource(voice.getAbsolutePath()), shadowOf(voicePlayer).getDataSource());
        assertEquals(0.3f, shadowOf(voicePlayer).getLeftVolume(), 0.001f);
    }

    @Test
    public void aChosenPackAndArtworkComeBackFromTheirPickers() throws Exception {
        ActivityController<FilterActivity> controller = screen(mergedProject());
        FilterActivity activity = controller.get();
        click(activity, R.id.menu_btn);   // the menu opens

        click(activity, R.id.filter_category_btn);
        Intent packs = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FilterCategoryActivity.class.getName(), packs.getComponent().getClassName());
        // The pack picker answers with the name "ColorFilterPackage", which the screen shows as
        // "Color Filter Pack" and maps to filter 1, with the purchase toast shown for it.
        shadowOf(activity).receiveResult(packs, Activity.RESULT_OK, new Intent().putExtra("filter", "ColorFilterPackage"));
        assertEquals("Color Filter Pack", ((TextView) activity.findViewById(R.id.category_text)).getText().toString());
        assertEquals(1, activity.mRenderer.getSelectedFilter());
        assertEquals(activity.getString(R.string.need_filter_package_purchase), ShadowToast.getTextOfLatestToast());

        click(activity, R.id.intro_btn);
        Intent artworks = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ArtworkCategoryActivity.class.getName(), artworks.getComponent().getClassName());
        // The parcel holds the name and then the category, the order the CREATOR is expected to
        // read them in.
        Artwork artwork = Artwork.CREATOR.createFromParcel(parcel("intro_1.png", "Basic"));
        shadowOf(activity).receiveResult(artworks, Activity.RESULT_OK, new Intent().putExtra("artwork", artwork));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.intro_x_btn).getVisibility());
        assertEquals("Basic", activity.mSelectedArtwork.getCategory());
        // back from the picker, the intro covers the preview, above the video and below the controls
        controller.pause().resume();
        View screen = activity.getWindow().getDecorView();   // laid out before the intro fades
        // Measuring and laying out at the window's own size with EXACTLY gives the views real
        // sizes before they are compared.
        screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, screen.getWidth(), screen.getHeight());
        android.view.ViewGroup layout = (android.view.ViewGroup) activity.findViewById(R.id.layout);
        // Child 0 of the layout is the filter preview and child 1 holds the intro image, which the
        // asserts below require to be drawn at the preview's width and height.
        View preview = layout.getChildAt(0);
        View intro = layout.getChildAt(1).findViewById(R.id.intro_img);
        assertEquals(R.id.filter_view, preview.getId());
        assertTrue(preview.getWidth() > 0);
        assertEquals(preview.getWidth(), intro.getWidth());
        assertEquals(preview.getHeight(), intro.getHeight());
    }

    private static android.os.Parcel parcel(String name, String category) {
        android.os.Parcel parcel = android.os.Parcel.obtain();
        parcel.writeString(name);
        parcel.writeString(category);
        // Rewinding to position 0 lets the CREATOR read from the start; without it the reads would
        // begin after the last string written.
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void doneWithoutMusicAsksFirstThenExports() throws Exception {
        Project project = mergedProject();
        FilterActivity activity = open(project);

        click(activity, R.id.done_btn);
        // With no music chosen, Done first shows the filter_no_bgm question instead of starting
        // the export.
        TextView question = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.filter_no_bgm), question.getText().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // "No", without music
        // The looper is idled after each press so the next dialog is shown before getLatestDialog
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // "Yes", make it
        shadowOf(Looper.getMainLooper()).idle();

        Intent export = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExportActivity.class.getName(), export.getComponent().getClassName());
        assertEquals(project._id, export.getLongExtra("project", 0));
        // No pack was chosen in this test, so the export is started with the "Basic" category.
        assertEquals("Basic", export.getStringExtra("filterCateg"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void musicThatCannotBeFetchedLeavesTheScreenUsableWithoutIt() throws Exception {
        ParseReset.shortRetries();
        ActivityController<FilterActivity> controller = screen(mergedProject());
        FilterActivity activity = controller.get();
        click(activity, R.id.menu_btn);   // the menu opens
        click(activity, R.id.music_btn);
        Intent music = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The activity is paused first, as it would be while the music picker is in front.
        controller.pause();
        // no server answers here, so the chosen track can't be fetched
        shadowOf(activity).receiveResult(music, Activity.RESULT_OK, new Intent().putExtra("bgm", "srvGone"));
        controller.resume();
        // The test passes once the latest dialog is no longer showing, so the screen is usable
        // again after the fetch fails.
        MusicServer.await(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void randomSettingPicksAPackAFilterAndMusic() throws Exception {
        FilterActivity activity = open(mergedProject());
        click(activity, R.id.random_btn);

        assertNotNull(activity.mSelectedBgm);
        int filter = activity.mRenderer.getSelectedFilter();
        // The random setting picks a filter from 1 to 6 and turns the filter pager to the same
        // index.
        assertTrue(filter >= 1 && filter <= 6);
        assertEquals(filter, ((ViewPager) activity.findViewById(R.id.recycler_view)).getCurrentItem());
        assertTrue(((TextView) activity.findViewById(R.id.music_text)).getText().length() > 0);
    }
}
