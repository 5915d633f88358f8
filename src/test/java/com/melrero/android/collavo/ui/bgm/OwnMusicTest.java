/*
 * Covers cropping a user-picked audio file and the music category screen that leads to it. A fake
 * media-store provider is pointed at a copied test file, and the shadow media player is told that
 * file's duration, so BgmEditActivity opens a 40-second song for a 32-second project. The tests
 * move the selection with the arrow buttons and synthetic touch events on the waveform, then read
 * the crop's real length back from the written file. The category test walks the pick intent, the
 * edit intent and the crop result back through shadow results.
 */
package com.melrero.android.collavo.ui.bgm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.melrero.android.collavo.MediaStoreProvider;
import com.melrero.android.collavo.MusicServer;
import com.melrero.android.collavo.R;
import com.melrero.android.collavo.data.soundfile.CheapSoundFile;
import com.melrero.android.collavo.media.MediaUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

/** Own music: crop a picked file to the project, and the music category screen that leads there. */
@RunWith(RobolectricTestRunner.class)
public class OwnMusicTest {

    @Rule
    public final MusicServer server = new MusicServer();

    @Before
    public void setUp() {
        // The fake provider is registered under the real media-store authority so queries on the
        // picked URI reach it, and the locale is fixed to US so locale-dependent formatting
        // matches the expected strings.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Locale.setDefault(Locale.US);
    }

    /** Where a view sits in its parent. */
    private static Rect bounds(View view) {
        // Rect.intersect returns whether two rects overlap and also overwrites the rect it is
        // called on, so each check builds a fresh Rect.
        return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    private static Intent picked(String name) throws Exception {
        // The copy keeps the requested name, so its extension (song.mp3, song.ogg, or song with
        // none) decides how the editor treats it.
        File song = new File(MediaUtil.getCacheDir(), name);
        Files.copy(new File("src/test/resources/media/song.mp3").toPath(), song.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The fake provider gets the path through a static field, so each call overwrites the path
        // used by the previous one.
        MediaStoreProvider.path = song.getAbsolutePath();
        // Registers the song as 40000 ms long, the 40-s length that the selection arithmetic
        // relies on.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(40000, 0));
        return new Intent(RuntimeEnvironment.getApplication(), BgmEditActivity.class)
                .putExtra("length", 32).setData(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "7"));
    }

    private static void touch(WaveformView view, int action, float x) {
        // Events carry a fixed y of 100 and zero times, so only the action and x vary between
        // calls.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 100, 0));
    }

    /**
     * 32 s fill half of the 320-px view in 2-px bars: 0.4 s a bar. '>' moves the start one bar,
     * then dragging the selection 38 px to the right moves it 19 more: 8 s into the 40-s song,
     * as far as a 32-s selection goes.
     */
    private static void startAtEightSeconds(BgmEditActivity activity) {
        // One bar from '>' plus the 19 from the drag make 20 bars; at 0.4 s a bar that is 8 s, and
        // 40 − 32 = 8 is the latest start a 32-s selection allows.
        activity.findViewById(R.id.right_btn).performClick();
        WaveformView waveform = (WaveformView) activity.findViewById(R.id.waveform_view);
        // The down, the move and the up at x 138 form a single 38-px drag gesture.
        touch(waveform, MotionEvent.ACTION_DOWN, 100);
        touch(waveform, MotionEvent.ACTION_MOVE, 138);
        touch(waveform, MotionEvent.ACTION_UP, 138);
    }

    @Test
    public void theMovedStartIsWhereTheCropBegins() throws Exception {
        BgmEditActivity activity = Robolectric.buildActivity(BgmEditActivity.class, picked("song.mp3")).setup().get();
        // The test waits for mSelectorLength to become positive before pressing any button.
        MusicServer.await(() -> activity.mSelectorLength > 0);
        assertEquals("Morning - Tester", ((TextView) activity.findViewById(R.id.music_text)).getText().toString());

        startAtEightSeconds(activity);

        activity.findViewById(R.id.done_btn).performClick();
        MusicServer.await(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        File crop = new File(MediaUtil.getBgmDir(), "_cropped.mp3");
        assertEquals(crop.getAbsolutePath(), result.getStringExtra("my_bgm"));
        assertEquals("Morning - Tester", result.getStringExtra("bgm_title"));
        // from 8 s the 35 s asked for run to the song's end
        CheapSoundFile cropped = CheapSoundFile.create(crop.getPath(), null);
        // Seconds are frames × samples per frame ÷ sample rate, and 40 − 8 leaves 32 s, checked to
        // within 0.1 s.
        assertEquals(32, (double) cropped.getNumFrames() * cropped.getSamplesPerFrame() / cropped.getSampleRate(), 0.1);
    }

    @Test
    public void aSelectionAtTheSongsEndMovesBackLeft() throws Exception {
        BgmEditActivity activity = Robolectric.buildActivity(BgmEditActivity.class, picked("song.mp3")).setup().get();
        MusicServer.await(() -> activity.mSelectorLength > 0);
        // at the song's end, '<' moves the selection one bar back: 7.6 s
        startAtEightSeconds(activity);
        // Starting at 7.6 s, the crop runs to the song's end: 40 − 7.6 = 32.4 s.
        activity.findViewById(R.id.left_btn).performClick();

        activity.findViewById(R.id.done_btn).performClick();
        MusicServer.await(activity::isFinishing);
        CheapSoundFile cropped = CheapSoundFile.create(new File(MediaUtil.getBgmDir(), "_cropped.mp3").getPath(), null);
        assertEquals(32.4, (double) cropped.getNumFrames() * cropped.getSamplesPerFrame() / cropped.getSampleRate(), 0.1);
    }

    @Test
    public void aFileNotReadAsAudioIsReportedAndDoneSaysSo() throws Exception {
        BgmEditActivity activity = Robolectric.buildActivity(BgmEditActivity.class, picked("song.ogg")).setup().get();
        // A support AlertDialog becoming the latest dialog is how the load failure is detected.
        MusicServer.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Bad extension : ogg", message.getText().toString());
        // A second editor on an extension-less copy is built only to see its message; Done below
        // is pressed on the first activity.
        Robolectric.buildActivity(BgmEditActivity.class, picked("song")).setup();
        MusicServer.await(() -> "No extension!".equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));

        // Done on the activity whose file failed to load shows the write error and leaves the
        // screen open.
        activity.findViewById(R.id.done_btn).performClick();
        MusicServer.await(() -> activity.getString(R.string.write_error).equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void categoriesShowTheirCountsAndAPickedCropGoesBackToTheCaller() throws Exception {
        // The length extra of 32 is later checked on the edit intent this screen starts.
        BgmCategoryActivity activity = Robolectric.buildActivity(BgmCategoryActivity.class, new Intent().putExtra("length", 32)).setup().get();
        GridLayout grid = (GridLayout) activity.findViewById(R.id.category_list_layout);
        // The grid fills asynchronously, so the test waits for five tiles and for the Calm and New
        // count texts to be set.
        MusicServer.await(() -> grid.getChildCount() == 5
                && ((TextView) grid.findViewWithTag("Calm").findViewById(R.id.categ_text)).getText().length() > 0
                && ((TextView) grid.findViewWithTag("New").findViewById(R.id.categ_text)).getText().length() > 0);
        // New, My music, then the server's categories outside Korea
        assertEquals("my_music", grid.getChildAt(1).getTag());
        // The counts are compared as full text, so any change to their format breaks these checks.
        assertEquals("4 / 2", ((TextView) grid.findViewWithTag("Calm").findViewById(R.id.categ_text)).getText().toString());
        assertEquals("0 / 2", ((TextView) grid.findViewWithTag("New").findViewById(R.id.categ_text)).getText().toString());
        // square 150-dp tiles, two to a row, all on the 320-dp screen
        View calm = grid.findViewWithTag("Calm");
        assertEquals(150, calm.getWidth());
        assertEquals(150, calm.getHeight());
        assertTrue(grid.getChildAt(1).getRight() <= 320 && grid.getChildAt(3).getRight() <= 320);
        // Calm has a new track: its opaque server image, brought to the front, leaves the count
        // and the badge number clear
        ViewGroup back = (ViewGroup) calm.findViewById(R.id.categ_back);
        ImageView logo = (ImageView) calm.findViewById(R.id.categ_logo);
        // The wait covers both the badge being added to categ_back, making three children, and the
        // logo's drawable arriving.
        MusicServer.await(() -> back.getChildCount() == 3 && logo.getDrawable() != null);
        // An opaque bitmap has no alpha channel, so the image would hide anything it overlapped,
        // which is why the bounds checks below matter.
        assertFalse(((GlideBitmapDrawable) logo.getDrawable().getCurrent()).getBitmap().hasAlpha());
        TextView badge = (TextView) back.getChildAt(1);
        assertEquals("1", badge.getText().toString());
        assertSame(logo, back.getChildAt(2));
        assertFalse(bounds(logo).intersect(bounds(badge)));
        assertFalse(bounds(logo).intersect(bounds(calm.findViewById(R.id.categ_text))));

        grid.getChildAt(1).performClick();
        android.support.v7.app.AlertDialog compatWarning = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        compatWarning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        Intent song = picked("song.mp3");
        // The picked result carries only the URI, and the screen answers it by starting
        // BgmEditActivity.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(song.getData()));
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BgmEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(32, edit.getIntExtra("length", 0));

        Intent crop = new Intent().putExtra("my_bgm", "/bgm/_cropped.mp3").putExtra("bgm_title", "Morning");
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, crop);
        assertTrue(activity.isFinishing());
        assertEquals("/bgm/_cropped.mp3", shadowOf(activity).getResultIntent().getStringExtra("my_bgm"));
        assertTrue("never again", new com.melrero.android.collavo.data.PreferenceManager(activity).isBgmCopyrightWarningShown());
    }
}
