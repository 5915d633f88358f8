package com.melrero.android.collavo.ui.bgm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.melrero.android.collavo.data.soundfile.CheapSoundFile;
import com.melrero.android.collavo.media.ScreenInfo;

/**
 * The loudness of a sound file as bars, barWidth pixels each, scaled so that projectSize seconds
 * fill half the view's width (the chosen stretch must fit on screen with room to move), with the
 * chosen stretch and the playback line drawn over them. Positions ("pixels" in the names) count
 * bars. Touches go to the listener.
 */
public class WaveformView extends View {

    public interface WaveformListener {
        void waveformTouchStart(float x);

        void waveformTouchMove(float x);

        void waveformTouchEnd();

        void waveformDraw();
    }

    /** The seconds that fill half the view's width. */
    public int projectSize = 32;
    public int barWidth = 4;

    private final Paint mBarPaint = new Paint();
    private final Paint mSelectedPaint = new Paint();
    private final Paint mPlaybackPaint = new Paint();
    private WaveformListener mListener;
    private CheapSoundFile mSoundFile;
    private float[] mHeights; // per frame, 0..1
    private int mSelectionStart;
    private int mSelectionEnd;
    private int mOffset;
    private int mPlaybackPos = -1;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBarPaint.setColor(0xFF7A8A99);
        mSelectedPaint.setColor(0xFFFFC107);
        mPlaybackPaint.setColor(0xFFFFFFFF);
        mPlaybackPaint.setStrokeWidth(2f);
    }

    public void setListener(WaveformListener listener) {
        mListener = listener;
    }

    public boolean hasSoundFile() {
        return mSoundFile != null;
    }

    public void setSoundFile(CheapSoundFile soundFile) {
        mSoundFile = soundFile;
        mHeights = null;
    }

    /**
     * Bars get 2 density-independent pixels each; heights follow the frames' gains, the loudest
     * frame filling the view.
     */
    public void recomputeHeights(float density) {
        barWidth = Math.max(1, Math.round(2 * density));
        if (mSoundFile == null) {
            return;
        }
        int[] gains = mSoundFile.getFrameGains();
        int frames = mSoundFile.getNumFrames();
        int max = 1;
        for (int i = 0; i < frames; i++) {
            max = Math.max(max, gains[i]);
        }
        mHeights = new float[frames];
        for (int i = 0; i < frames; i++) {
            mHeights[i] = (float) gains[i] / max;
        }
    }

    private int viewWidth() {
        int width = getMeasuredWidth();
        return width > 0 ? width : ScreenInfo.mWidth;
    }

    /** How many frames one bar stands for. */
    private double framesPerBar() {
        if (mSoundFile == null) {
            return 1;
        }
        int bars = Math.max(1, viewWidth() / 2 / barWidth);
        return projectSize * (double) mSoundFile.getSampleRate() / mSoundFile.getSamplesPerFrame() / bars;
    }

    public int maxPos() {
        return mSoundFile == null ? 0 : (int) (mSoundFile.getNumFrames() / framesPerBar());
    }

    public int secondsToFrames(double seconds) {
        return mSoundFile == null ? 0 : (int) (seconds * mSoundFile.getSampleRate() / mSoundFile.getSamplesPerFrame() + 0.5);
    }

    public int secondsToPixels(double seconds) {
        return mSoundFile == null ? 0 : (int) (secondsToFrames(seconds) / framesPerBar() + 0.5);
    }

    public int millisecsToPixels(int msecs) {
        return secondsToPixels(msecs / 1000.0);
    }

    public double pixelsToSeconds(int pixels) {
        return mSoundFile == null ? 0 : pixels * framesPerBar() * mSoundFile.getSamplesPerFrame() / mSoundFile.getSampleRate();
    }

    public int pixelsToMillisecs(int pixels) {
        return (int) (pixelsToSeconds(pixels) * 1000 + 0.5);
    }

    /** The chosen stretch, from start to end, with the view scrolled by offset; all in bars. */
    public void setParameters(int start, int end, int offset) {
        mSelectionStart = start;
        mSelectionEnd = end;
        mOffset = offset;
    }

    /** The bar being played, or -1 to hide the line. */
    public void setPlayback(int pos) {
        mPlaybackPos = pos;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mListener == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mListener.waveformTouchStart(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                mListener.waveformTouchMove(event.getX());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mListener.waveformTouchEnd();
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mHeights != null) {
            int height = getMeasuredHeight();
            int centre = height / 2;
            double perBar = framesPerBar();
            int bars = getMeasuredWidth() / barWidth + 1;
            for (int i = 0; i < bars; i++) {
                int bar = mOffset + i;
                int frame = (int) (bar * perBar);
                if (frame >= mHeights.length) break;
                float half = mHeights[frame] * centre;
                Paint paint = bar >= mSelectionStart && bar < mSelectionEnd ? mSelectedPaint : mBarPaint;
                canvas.drawRect(i * barWidth, centre - half, (i + 1) * barWidth - 1, centre + half, paint);
            }
            if (mPlaybackPos >= 0) {
                float x = (mPlaybackPos - mOffset) * barWidth;
                canvas.drawLine(x, 0, x, height, mPlaybackPaint);
            }
        }
        if (mListener != null) {
            mListener.waveformDraw();
        }
    }
}
