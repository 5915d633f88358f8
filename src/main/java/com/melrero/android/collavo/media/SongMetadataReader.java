package com.melrero.android.collavo.media;

import android.app.Activity;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;

/**
 * The title and artist of an audio file, as the media store knows them; without an entry, the
 * file's name stands as the title.
 */
public class SongMetadataReader {
    public String mTitle;
    public String mArtist;

    public SongMetadataReader(Activity activity, String filename) {
        String name = new File(filename).getName();
        int dot = name.lastIndexOf('.');
        mTitle = dot > 0 ? name.substring(0, dot) : name;
        mArtist = "";

        Cursor c = null;
        try {
            c = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST},
                    MediaStore.Audio.Media.DATA + " = ?", new String[]{filename}, null);
            if (c != null && c.moveToFirst()) {
                String title = c.getString(0);
                String artist = c.getString(1);
                if (title != null && title.length() > 0) mTitle = title;
                if (artist != null && !MediaStore.UNKNOWN_STRING.equals(artist)) mArtist = artist;
            }
        } catch (Exception e) {
            // no media store to ask: the file name stays
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
        }
    }
}
