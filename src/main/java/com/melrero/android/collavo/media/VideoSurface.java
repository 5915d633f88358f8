/*
 * Sizes a SurfaceView to the largest box with the video's aspect ratio that fits its measure
 * specs; setVideoSize stores the size and requests a layout so that onMeasure runs again with it.
 */
package com.melrero.android.collavo.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * A SurfaceView for a video that keeps the video's aspect ratio inside the space it is given.
 */
public class VideoSurface extends SurfaceView {
    private int mVideoWidth;
    private int mVideoHeight;

    public VideoSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        // Until both sizes are known, the default size stands. Example: a 1920x1080 video in
        // 1080x1920 gives 1920*1920 > 1080*1080, so height = 1080*1080/1920 = 607, truncated.
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            if (mVideoWidth * height > width * mVideoHeight) {
                height = width * mVideoHeight / mVideoWidth;
            } else {
                width = height * mVideoWidth / mVideoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }
}
