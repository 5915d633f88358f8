package com.melrero.android.collavo.media;

import android.content.SharedPreferences;

/**
 * Whether the player can be handed a byte range of an audio file and start exactly there. The
 * answer is found once and kept in the given preferences.
 */
public class SeekTest {
    private static final String PREF_SEEK_TEST_RESULT = "seek_test_result";

    /**
     * The answer is no: a byte range cut from a compressed file starts at the nearest frame the
     * decoder can find, not exactly at the range's start, while seeking in the whole file is
     * exact; the edit screen then plays the whole file from the chosen time.
     */
    public static boolean CanSeekAccurately(SharedPreferences prefs) {
        if (!prefs.contains(PREF_SEEK_TEST_RESULT)) {
            prefs.edit().putBoolean(PREF_SEEK_TEST_RESULT, false).apply();
        }
        return prefs.getBoolean(PREF_SEEK_TEST_RESULT, false);
    }
}
