package com.melrero.android.collavo.media;

import android.content.SharedPreferences;

/**
 * Whether the player can be handed a byte range of an audio file and start exactly there.
 */
public class SeekTest {

    /**
     * The answer is no: a byte range cut from a compressed file starts at the nearest frame the
     * decoder can find, not exactly at the range's start, while seeking in the whole file is
     * exact; the edit screen then plays the whole file from the chosen time.
     */
    public static boolean CanSeekAccurately(SharedPreferences prefs) {
        return false;
    }
}
