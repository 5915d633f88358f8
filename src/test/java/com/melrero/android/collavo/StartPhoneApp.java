package com.melrero.android.collavo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melrero.android.collavo.ui.MainActivity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the phone app from its launcher (README), with the music server stand-in running, and
 * saves its first screen, the project feed, as target/phone-feed.png. Not part of the test run:
 * `mvn test -Dtest=StartPhoneApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class StartPhoneApp {

    @ClassRule
    public static final MusicServer SERVER = new MusicServer();

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        File out = HostMedia.screenshot(activity, "phone-feed.png");
        System.out.println("Feed saved to " + out);
    }
}
