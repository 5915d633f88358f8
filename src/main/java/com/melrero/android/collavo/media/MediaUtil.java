package com.melrero.android.collavo.media;

import android.app.Activity;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.view.Surface;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Where the app keeps its media: one folder on external storage, with a folder per project, the
 * downloaded music and a cache.
 */
public class MediaUtil {

    private static final String APP_DIR = "Collavo";

    public static File getAppDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), APP_DIR);
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    /**
     * The project's folder, keyed by its db id, created on demand.
     */
    public static File getProjectDir(long id) {
        File dir = new File(getAppDir(), "project_" + id);
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    public static void deleteProjectDir(long id) {
        deleteRecursive(new File(getAppDir(), "project_" + id));
    }

    private static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                deleteRecursive(child);
        }
        file.delete();
    }

    public static File getBgmDir() {
        File dir = new File(getAppDir(), "bgm");
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    /**
     * Null when the folder can't be made.
     */
    public static File getCacheDir() {
        File dir = new File(getAppDir(), "cache");
        if (!dir.exists() && !dir.mkdirs())
            return null;
        return dir;
    }

    /**
     * dir/name; with a null dir, a new time-stamped video in the public movies folder.
     */
    public static File getOutputMediaFile(File dir, String name) {
        if (dir == null) {
            File movies = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), APP_DIR);
            if (!movies.exists())
                movies.mkdirs();
            return uniqueFile(movies, "mp4");
        }
        return new File(dir, name);
    }

    /**
     * A new file in dir, named by the time, that no other file holds yet.
     */
    public static Uri getOutputMediaFileUri(File dir, String extension) {
        if (!dir.exists())
            dir.mkdirs();
        return Uri.fromFile(uniqueFile(dir, extension));
    }

    /** Writes the movie (its tracks, cropped or not) as a new MP4 file. */
    public static void writeMovie(Movie movie, File file) throws IOException {
        Container container = new DefaultMp4Builder().build(movie);
        FileOutputStream out = new FileOutputStream(file);
        try {
            container.writeContainer(out.getChannel());
        } finally {
            out.close();
        }
    }

    private static File uniqueFile(File dir, String extension) {
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        File file = new File(dir, stamp + "." + extension);
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, stamp + "_" + i + "." + extension);
        }
        return file;
    }

    /**
     * Null when the camera is in use or missing.
     */
    public static Camera getCameraInstance(int id) {
        try {
            return Camera.open(id);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Turns the preview upright for the activity's current rotation.
     */
    public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // the front camera's image is mirrored
            result = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }
}
