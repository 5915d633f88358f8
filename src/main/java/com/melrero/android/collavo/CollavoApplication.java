/*
 * Runs once when the process starts, and the order matters. Music is registered before Parse is
 * initialized, ScreenInfo is then handed the application context, and last the bundled binary is
 * copied out of the assets into the app's private storage and marked executable. The copy is
 * redone on every launch.
 */
package com.melrero.android.collavo;

import android.app.Application;
import android.util.Log;

import com.melrero.android.collavo.data.Music;
import com.melrero.android.collavo.media.ScreenInfo;
import com.parse.Parse;
import com.parse.ParseObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Joins the music catalog's Parse server, whose address the settings give, reads the screen and
 * puts the bundled converter where the merge's conversion pass runs it.
 */
public class CollavoApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // The Parse SDK needs subclasses registered before initialize, so that fetched Music rows
        // come back as Music objects.
        ParseObject.registerSubclass(Music.class);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());

        ScreenInfo.create(this);

        File converter = new File(getDir("ffmpeg", MODE_PRIVATE), "bin/ffmpeg");
        // The "bin" subfolder must exist first, or opening the FileOutputStream fails.
        converter.getParentFile().mkdirs();
        try (InputStream in = getAssets().open("bin/ffmpeg"); OutputStream out = new FileOutputStream(converter)) {
            byte[] buffer = new byte[8192];
            // A read returning -1 marks the end of the asset and ends the copy.
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // A failed copy is only logged and startup goes on, so the file may be absent or
            // partly written.
            Log.e("CollavoApplication", "No converter", e);
        }
        converter.setExecutable(true);
    }
}
