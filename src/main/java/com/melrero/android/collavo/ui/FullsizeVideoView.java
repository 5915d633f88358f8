/*
 * onCreate sets the completion listener, then the path from the "url" extra, then starts playback;
 * onPause stops playback.
 */
package com.melrero.android.collavo.ui;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.VideoView;

import com.melrero.android.collavo.R;

/**
 * Plays the video at "url" across the whole screen; closes at its end, or on back.
 */
public class FullsizeVideoView extends Activity {

    VideoView mVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullsize_video);

        mVideoView = (VideoView) findViewById(R.id.video_view);
        // Registered before playback starts so that even a very short video closes the screen when
        // it ends.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        mVideoView.setVideoPath(getIntent().getStringExtra("url"));
        mVideoView.start();
    }

    @Override
    protected void onPause() {
        // Stops and releases playback when the screen leaves the foreground; nothing in this class
        // restarts it on resume.
        mVideoView.stopPlayback();
        super.onPause();
    }
}
