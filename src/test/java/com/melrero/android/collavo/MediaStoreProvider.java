/*
 * Answers every query with the same single row, whatever the uri or selection. The DATA column
 * gets path, TITLE gets "Morning" and every other requested column "Tester". insert only records
 * its values; delete and update change nothing and report 0.
 */
package com.melrero.android.collavo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The device's media store as a test gives it: it knows one song at {@link #path}, titled
 * "Morning" by "Tester", and keeps the last row added.
 */
public class MediaStoreProvider extends ContentProvider {
    /**
     * Static so a test can set it before the app queries.
     */
    public static String path;
    /**
     * Replaced on each insert.
     */
    public static ContentValues inserted;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The cursor's columns are exactly the caller's projection, in the caller's order.
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            row[i] = projection[i].equals(MediaStore.Audio.Media.DATA) ? path
                    : projection[i].equals(MediaStore.Audio.Media.TITLE) ? "Morning" : "Tester";
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        inserted = values;
        // The new row's id is 1 every time.
        return Uri.withAppendedPath(uri, "1");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
