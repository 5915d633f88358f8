/*
 * A shadow of MediaScannerConnection completes every scan at once with a fixed content URI, so the
 * send path can be checked for exactly that URI. finished() stores a project with a location and a
 * one-byte final.mp4. Each test opens ShareActivity or InstasizeActivity with that id in the
 * "project" extra, and chosen() unwraps a chooser to the intent it carries. The card test goes on
 * through the export's result into MainActivity to check that the card video reaches the chooser.
 */
package com.melrero.android.collavo.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Switch;

import com.melrero.android.collavo.Projects;
import com.melrero.android.collavo.R;
import com.melrero.android.collavo.data.Project;
import com.melrero.android.collavo.media.MediaUtil;
import com.melrero.android.collavo.ui.ExportInstasizeActivity;
import com.melrero.android.collavo.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;

/** Sharing a finished video: the send chooser, and the share card's choices. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShareTest.MediaScanner.class)
public class ShareTest {

    /** The host's media scanner: every file it scans gets a media store address. */
    @Implements(MediaScannerConnection.class)
    public static class MediaScanner {
        /**
         * Replaces the static scanFile for every test in the class. It calls the callback
         * synchronously on the caller's thread for paths[0] only and ignores mimeTypes, so callers
         * must pass at least one path and a callback.
         */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            callback.onScanCompleted(paths[0], Uri.parse("content://media/external/video/media/7"));
        }
    }

    private static Project finished() throws Exception {
        Project project = Projects.stored("F", 0);
        // A location is stored so the card's location switch has something to hide when the test
        // turns it off.
        project.location = "Seoul, Korea";
        File video = new File(MediaUtil.getProjectDir(project._id), "final.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(1);
        }
        project.fileName = video.getAbsolutePath();
        project.updateLocal(RuntimeEnvironment.getApplication());
        return project;
    }

    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // EXTRA_INTENT holds the wrapped target intent; the result is null if the chooser carries
        // none.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void sendOpensTheChooserWithTheVideo() throws Exception {
        Project project = finished();
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class).putExtra("project", project._id)).setup().get();

        activity.findViewById(R.id.share_other).performClick();

        Intent send = chosen(shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("content://media/external/video/media/7"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareCardChoicesGoToTheCardExportAndItsVideoToTheChooser() throws Exception {
        Project project = finished();
        InstasizeActivity card = Robolectric.buildActivity(InstasizeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), InstasizeActivity.class).putExtra("project", project._id)).setup().get();
        // Idling lets any setup the card posts to the main looper finish before its buttons are
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();

        // The third color button is the one expected to give the export's backColor of 0xFFFF9933
        // with white text.
        card.findViewById(R.id.color_btn_3).performClick();
        ((Switch) card.findViewById(R.id.switch_location)).setChecked(false);
        card.findViewById(R.id.font_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView fonts = (ListView) card.findViewById(R.id.list_view);
        // A fresh row view is built, since convertView is null, and clicked at position 1 with id
        // 1. The export is then expected to carry "Young.ttf".
        fonts.performItemClick(fonts.getAdapter().getView(1, null, fonts), 1, 1);   // "Young"
        // Back is expected to close only the font list, because the card's share button is still
        // clicked afterwards.
        card.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        card.findViewById(R.id.share_btn).performClick();

        Intent export = shadowOf(card).getNextStartedActivityForResult().intent;
        assertEquals(ExportInstasizeActivity.class.getName(), export.getComponent().getClassName());
        assertEquals(project._id, export.getLongExtra("project", 0));
        assertEquals(0xFFFF9933, export.getIntExtra("backColor", 0));
        assertEquals(0xFFFFFFFF, export.getIntExtra("textColor", 0));
        assertFalse(export.getBooleanExtra("showLocation", true));
        // The date switch is left alone. The false default in the call means a true result shows
        // that the export sets it.
        assertTrue(export.getBooleanExtra("showDatetime", false));
        assertEquals("Young.ttf", export.getStringExtra("fontfile"));

        // the card video comes back and goes to the launcher, which sends it
        shadowOf(card).receiveResult(export, Activity.RESULT_OK, new Intent().putExtra("result", "/cards/card.mp4"));
        // The card does not send the video itself: it starts MainActivity, which is then built
        // from that same intent and opens the chooser.
        Intent home = shadowOf(card).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        Intent send = chosen(shadowOf(main).getNextStartedActivity());
        // A file URI of the returned path is expected here, not a media store URI as in the send
        // test.
        assertEquals(Uri.fromFile(new File("/cards/card.mp4")), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
