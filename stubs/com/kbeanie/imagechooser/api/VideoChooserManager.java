/*
 * Stand-in for the image-chooser library (not served here): choose() asks the system for a video
 * with the given request code; submit() copies the picked video into the folder (or the app's
 * cache) and hands the copy to the listener.
 */
package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * choose() asks for any video under the code passed as type; submit() checks that code and a
 * returned uri, copies the content into folder or the cache directory under a timestamp prefix,
 * then reports the copy's path or an error to the listener.
 */
public class VideoChooserManager {
    private final Activity activity;
    private final int type;
    private String folder;
    private VideoChooserListener listener;

    public VideoChooserManager(Activity activity, int type) {
        this(activity, type, null);
    }

    public VideoChooserManager(Activity activity, int type, String folder) {
        this.activity = activity;
        this.type = type;
        this.folder = folder;
    }

    public void setVideoChooserListener(VideoChooserListener listener) {
        this.listener = listener;
    }

    public void choose() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        activity.startActivityForResult(intent, type);
    }

    public void reinitialize(String path) {
    }

    public void submit(int requestCode, Intent data) {
        if (requestCode != type || data == null || data.getData() == null) {
            listener.onError("No video");
            return;
        }
        Uri uri = data.getData();
        File dir = folder != null ? new File(folder) : activity.getCacheDir();
        dir.mkdirs();
        String name = uri.getLastPathSegment() == null ? "video" : new File(uri.getLastPathSegment()).getName();
        File copy = new File(dir, System.currentTimeMillis() + "_" + name);
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[32768];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            listener.onError(e.toString());
            return;
        }
        listener.onVideoChosen(new ChosenVideo(copy.getAbsolutePath()));
    }
}
