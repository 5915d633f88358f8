package com.melrero.android.collavo;

import android.app.Application;

import com.melrero.android.collavo.data.Music;
import com.melrero.android.collavo.media.ScreenInfo;
import com.parse.Parse;
import com.parse.ParseObject;

/**
 * Joins the music catalog's Parse server, whose address the settings give, and reads the screen.
 */
public class CollavoApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        ParseObject.registerSubclass(Music.class);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());

        ScreenInfo.create(this);
    }
}
