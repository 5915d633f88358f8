package com.melrero.android.collavo.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.melrero.android.collavo.MusicServer;
import com.melrero.android.collavo.data.Music;
import com.melrero.android.collavo.media.MediaUtil;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The music catalog's queries and counts, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ParseControllerCatalogTest {

    @ClassRule
    public static final MusicServer SERVER = new MusicServer();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test object is built, before any test changes the default.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private static <T extends ParseObject> List<String> names(List<T> rows, String key) {
        List<String> names = new ArrayList<>();
        for (T row : rows) {
            names.add(row.getString(key));
        }
        return names;
    }

    /**
     * Keeps whichever of rows or error the query reports.
     */
    private static class Found<T extends ParseObject> implements FindCallback<T> {
        List<T> rows;
        ParseException error;

        @Override
        public void done(List<T> objects, ParseException e) {
            rows = objects;
            error = e;
        }

        List<T> await() throws Exception {
            // Waits until either field is set, then rethrows an error so the test fails with the
            // query's exception, otherwise returns the rows.
            MusicServer.await(() -> rows != null || error != null);
            if (error != null) throw error;
            return rows;
        }
    }

    @Test
    public void newMusicListsTheNewRowsOfEveryCategoryAndLeavesOutHiddenOnes() throws Exception {
        Found<Music> fresh = new Found<>();
        ParseController.getBgmList(app, 32, "New", fresh);
        // For "New" at length 32 exactly these two titles come back, in this order.
        assertEquals(Arrays.asList("Ocean breeze", "Sunny side"), names(fresh.await(), "title"));
    }

    @Test
    public void koreaOnlyCategoriesShowOnlyInKorea() throws Exception {
        Locale.setDefault(Locale.US);
        Found<ParseObject> abroad = new Found<>();
        ParseController.getBgmCategoryList(app, abroad);
        // Under the US locale only the three shared categories are listed.
        assertEquals(Arrays.asList("Calm", "Happy", "Dark"), names(abroad.await(), "name"));

        Locale.setDefault(Locale.KOREA);
        Found<ParseObject> korea = new Found<>();
        ParseController.getBgmCategoryList(app, korea);
        // Under the Korean locale K-Ballad is added after the same three.
        assertEquals(Arrays.asList("Calm", "Happy", "Dark", "K-Ballad"), names(korea.await(), "name"));
    }

    @Test
    public void saveCacheWritesTheAudioAndItsCreditIntoTheBgmFolder() throws Exception {
        // A blocking query by object id; before caching, the playable URI is the server's file
        // URL.
        Music sunny = ParseQuery.getQuery(Music.class).get("m_sunny");
        assertTrue(sunny.getPlayableUri().startsWith("http://127.0.0.1:" + MusicServer.PORT + "/files/"));

        final String[] saved = new String[1];
        sunny.saveCache(new Music.OnSavedListener() {
            @Override
            public void onSaved(String uri) {
                saved[0] = uri;
            }

            @Override
            public void onProgress(int percent) {
            }
        });
        // onProgress is ignored; the save counts as done once onSaved gives the local path.
        MusicServer.await(() -> saved[0] != null);

        File audio = new File(MediaUtil.getBgmDir(), "m_sunny.m4a");
        assertEquals(audio.getAbsolutePath(), saved[0]);
        // The cached audio must match the served file byte for byte, and the credit video is saved
        // beside it as SunnyCredit.mp4.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/parse-server/files/sunny_32.m4a")), Files.readAllBytes(audio.toPath()));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/parse-server/files/sunny_credit.mp4")),
                Files.readAllBytes(new File(MediaUtil.getBgmDir(), "SunnyCredit.mp4").toPath()));
        // After caching, getPlayableUri gives the local file instead of the server URL.
        assertEquals(audio.getAbsolutePath(), sunny.getPlayableUri());
    }
}
