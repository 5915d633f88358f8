/*
 * Stand-in for the image-chooser library (not served here): a video picked and copied.
 */
package com.kbeanie.imagechooser.api;

public class ChosenVideo {
    private final String videoFilePath;

    public ChosenVideo(String videoFilePath) {
        this.videoFilePath = videoFilePath;
    }

    public String getVideoFilePath() {
        return videoFilePath;
    }
}
