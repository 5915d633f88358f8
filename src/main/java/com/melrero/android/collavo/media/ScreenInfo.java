package com.melrero.android.collavo.media;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The screen's size, read once at start, and the sizes derived from it.
 */
public class ScreenInfo {

    public static int mWidth;
    public static float mDensity = 1f;

    /** A clip cell: three fit across the screen, each as tall as it is wide. */
    public static int mClipsWidth;
    public static int mClipsHeight;

    public static void create(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        mWidth = metrics.widthPixels;
        mDensity = metrics.density;
        mClipsWidth = mWidth / 3;
        mClipsHeight = mClipsWidth;
    }

    public static int getWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dp2px(float dp) {
        return Math.round(dp * mDensity);
    }

    public static int px2dp(float px) {
        return Math.round(px / mDensity);
    }
}
