package com.melrero.android.collavo.media;

import android.hardware.Camera;

import java.util.List;

/**
 * Camera-related utility functions.
 */
public class CameraUtils {
    /**
     * Attempts to find a fixed preview frame rate that matches the desired frame rate.
     *
     * @return The expected frame rate, in thousands of frames per second.
     */
    public static int chooseFixedPreviewFps(Camera.Parameters parms, int desiredThousandFps) {
        List<int[]> supported = parms.getSupportedPreviewFpsRange();

        // Only a fixed range (min equals max) equal to the desired value is applied. Otherwise the
        // parameters stay unchanged and an estimate is returned.
        for (int[] entry : supported) {
            if ((entry[0] == entry[1]) && (entry[0] == desiredThousandFps)) {
                parms.setPreviewFpsRange(entry[0], entry[1]);
                return entry[0];
            }
        }

        int[] tmp = new int[2];
        parms.getPreviewFpsRange(tmp);
        int guess;
        if (tmp[0] == tmp[1]) {
            guess = tmp[0];
        } else {
            // For a variable range such as 15000 to 30000, the estimate is 15000, which is half
            // the maximum.
            guess = tmp[1] / 2;
        }

        return guess;
    }
}
