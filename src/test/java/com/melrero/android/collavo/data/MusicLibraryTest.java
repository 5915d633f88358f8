/*
 * Covers the music catalog's local side: the built-in tracks shipped as assets, the Realm store of
 * downloaded tracks, and resolving a track id to a playable file. Each test takes the app's Realm
 * in setUp; serverMusic builds unsaved Music objects shaped like server rows, which
 * MusicRealm.addMusic turns into stored rows. Built-in ids such as Aloha_32 pair a title with a
 * length, and resolving one copies its asset audio into the bgm folder.
 */
package com.melrero.android.collavo.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.melrero.android.collavo.media.MediaUtil;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseReset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.realm.Realm;

/** Built-in tracks and the store of downloaded ones. */
@RunWith(RobolectricTestRunner.class)
public class MusicLibraryTest {

    private Application app;
    private Realm realm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The same Realm instance that MusicRealm reads and writes in the tests below.
        realm = RealmData.getRealm(app);
    }

    /**
     * ParseObject.create gives a Music instance without saving it; length 32 matches the length
     * the list calls ask for.
     */
    private static Music serverMusic(String id, String title, String... categories) {
        Music music = ParseObject.create(Music.class);
        music.setObjectId(id);
        music.put("title", title);
        music.put("length", 32);
        music.addAll("categories", Arrays.asList(categories));
        return music;
    }

    private static List<String> titles(List<Music> list) {
        List<String> titles = new ArrayList<>();
        for (Music music : list) {
            titles.add(music.getString("title"));
        }
        return titles;
    }

    @Test
    public void builtInsFilterByCategory() {
        // Four built-ins carry Calm at length 32; the keys are titles, sorted so the check does
        // not depend on key order.
        assertEquals(Arrays.asList("City light", "Dew drops", "Pendulum", "Sunset Brazil"),
                sorted(MusicAsset.getAssetBgmList(app, 32, "Calm").keySet()));
        // A null category applies no filter: all ten built-ins of length 32.
        assertEquals(10, MusicAsset.getAssetBgmList(app, 32, null).size());
        // Lower-case "aloha" still matches the built-in title.
        assertTrue(MusicAsset.containsInAsset("aloha"));
        assertFalse(MusicAsset.containsInAsset("Unknown"));
    }

    @Test
    public void downloadedTracksJoinTheBuiltInsAndVanishWithTheirFile() throws IOException {
        MusicRealm.addMusic(realm, serverMusic("srv1", "Night drive", "Calm", "Dark"));
        MusicRealm.addMusic(realm, serverMusic("srv2", "Aloha", "Calm"));   // a built-in title is not stored
        // Only srv1 is stored, and its categories are kept as one comma-joined string.
        assertEquals(1, realm.where(MusicRealm.class).count());
        assertEquals("Calm,Dark", realm.where(MusicRealm.class).findFirst().getCategories());

        List<String> calm = titles(MusicRealm.getList(app, realm, 32, "Calm"));
        assertTrue(calm.contains("Night drive"));
        // Five: the four Calm built-ins plus Night drive.
        assertEquals(5, calm.size());
        // Night drive is left out for a category it lacks and for a length it was not given, 60
        // against its 32.
        assertFalse(titles(MusicRealm.getList(app, realm, 32, "Happy")).contains("Night drive"));
        assertFalse(titles(MusicRealm.getList(app, realm, 60, "Calm")).contains("Night drive"));

        // the store keeps only tracks whose audio is in the bgm folder
        new FileOutputStream(new File(MediaUtil.getBgmDir(), "srv1.m4a")).close();
        // validateDB keeps the row while srv1.m4a exists in the bgm folder and drops it once the
        // file is deleted.
        MusicRealm.validateDB(realm);
        assertEquals(1, realm.where(MusicRealm.class).count());
        new File(MediaUtil.getBgmDir(), "srv1.m4a").delete();
        MusicRealm.validateDB(realm);
        assertEquals(0, realm.where(MusicRealm.class).count());
    }

    @Test
    public void builtInIdResolvesLocallyAndPlaysFromTheBgmFolder() throws Exception {
        final Music[] found = new Music[1];
        GetCallback<Music> keep = new GetCallback<Music>() {
            @Override
            public void done(Music music, ParseException e) {
                found[0] = music;
            }
        };
        // found[0] is read right after this call, so the callback runs before getMusic returns; a
        // built-in id needs no server.
        Music.getMusic(app, "Aloha_32", keep);

        Music music = found[0];
        assertEquals("Aloha_32", music.getObjectId());
        assertTrue(music.isCached());
        File played = new File(music.getPlayableUri());
        assertEquals(new File(MediaUtil.getBgmDir(), "Aloha_32.m4a"), played);
        try (InputStream asset = app.getAssets().open("bgm/Aloha_32.m4a")) {
            // The buffer is sized from the copied file, so a full read of that many bytes plus the
            // array comparison shows the copy equals the asset.
            byte[] expected = new byte[(int) played.length()];
            assertEquals(expected.length, asset.read(expected));
            assertArrayEquals(expected, Files.readAllBytes(played.toPath()));
        }

        // a built-in title at a length with no audio of its own has nothing to copy or play
        Music.getMusic(app, "Aloha_45", keep);
        assertNull(found[0].getPlayableUri());
        assertFalse(new File(MediaUtil.getBgmDir(), "Aloha_45.m4a").exists());
    }

    @Test
    public void aServerTrackThatCannotBeFetchedHasNoUri() {
        ParseReset.shortRetries();   // no server answers here
        assertNull(ParseObject.createWithoutData(Music.class, "srvGone").getPlayableUri());
    }

    /**
     * Copies then sorts, leaving the given collection untouched.
     */
    private static List<String> sorted(java.util.Collection<String> values) {
        List<String> list = new ArrayList<>(values);
        java.util.Collections.sort(list);
        return list;
    }
}
