package com.melrero.android.collavo;

import com.parse.ParseReset;

/** The app's own application, run anew for every test (robolectric.properties names it). */
public class TestCollavoApplication extends CollavoApplication {
    @Override
    public void onCreate() {
        ParseReset.reset();
        super.onCreate();
    }
}
