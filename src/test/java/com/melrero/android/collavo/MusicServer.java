package com.melrero.android.collavo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Runs the music catalog's server stand-in (stubs/parse-server) on the port the app's settings
 * name, for the tests of one class.
 */
public class MusicServer extends ExternalResource {
    public static final int PORT = 1337;
    private Process process;

    @Override
    protected void before() throws Exception {
        File script = new File(System.getProperty("user.dir"), "stubs/parse-server/server.js");
        process = new ProcessBuilder("node", script.getPath(), String.valueOf(PORT)).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (line == null || !line.contains("listening")) {
            throw new IllegalStateException("music server did not start: " + line);
        }
    }

    /** Stops the server; a test may call it to take the server away. */
    @Override
    public void after() {
        process.destroy();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the main looper until the condition holds: Parse answers on it. Frames are let through. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
