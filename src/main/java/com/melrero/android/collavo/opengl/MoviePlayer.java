package com.melrero.android.collavo.opengl;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.File;
import java.io.IOException;

/**
 * Decodes the video track of a file onto a Surface, paced by its FrameCallback, from start to end
 * or over and over in loop mode. play() runs on the caller's thread until the end or a stop.
 */
public class MoviePlayer {
    /**
     * Told about each decoded frame: preRender decides whether it is drawn (false drops a late
     * frame), postRender follows a drawn one; loopReset and seekTo tell of a jump in time.
     */
    public interface FrameCallback {
        boolean preRender(long presentationTimeUsec);

        void postRender();

        void loopReset();

        void seekTo(long msec);
    }

    private final File mSourceFile;
    private final Surface mOutputSurface;
    private final FrameCallback mFrameCallback;
    private boolean mLoop;
    private volatile boolean mIsStopRequested;
    private volatile long mSeekToMsec = -1;

    public MoviePlayer(File sourceFile, Surface outputSurface, FrameCallback frameCallback) {
        mSourceFile = sourceFile;
        mOutputSurface = outputSurface;
        mFrameCallback = frameCallback;
    }

    public void setLoopMode(boolean loopMode) {
        mLoop = loopMode;
    }

    public void requestStop() {
        mIsStopRequested = true;
    }

    /** Jumps to the time on the playing thread, at the next frame. */
    public void seekTo(long msec) {
        mSeekToMsec = msec;
    }

    public void play() throws IOException {
        MediaExtractor extractor = null;
        MediaCodec decoder = null;
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(mSourceFile.toString());
            int trackIndex = Renderer.selectTrack(extractor);
            if (trackIndex < 0) {
                throw new IOException("No video track found in " + mSourceFile);
            }
            extractor.selectTrack(trackIndex);
            MediaFormat format = extractor.getTrackFormat(trackIndex);
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, mOutputSurface, null, 0);
            decoder.start();
            doExtract(extractor, decoder);
        } finally {
            if (decoder != null) {
                decoder.stop();
                decoder.release();
            }
            if (extractor != null) {
                extractor.release();
            }
        }
    }

    private void doExtract(MediaExtractor extractor, MediaCodec decoder) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inputDone = false;
        boolean outputDone = false;
        int emptyPolls = 0;
        while (!outputDone) {
            if (mIsStopRequested) {
                return;
            }
            long seekTo = mSeekToMsec;
            if (seekTo >= 0) {
                mSeekToMsec = -1;
                extractor.seekTo(seekTo * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                decoder.flush();
                inputDone = false;
                if (mFrameCallback != null) {
                    mFrameCallback.seekTo(seekTo);
                }
            }

            if (!inputDone) {
                inputDone = VideoTranscoder.feed(extractor, decoder);
            }

            int outputIndex = decoder.dequeueOutputBuffer(info, VideoTranscoder.TIMEOUT_USEC);
            boolean endOfStream = false;
            if (outputIndex >= 0) {
                endOfStream = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                boolean doRender = info.size != 0;
                if (doRender && mFrameCallback != null) {
                    doRender = mFrameCallback.preRender(info.presentationTimeUs);
                }
                decoder.releaseOutputBuffer(outputIndex, doRender);
                if (doRender && mFrameCallback != null) {
                    mFrameCallback.postRender();
                }
            } else if (inputDone && outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // a decoder that never says it is done ends after a while all the same
                endOfStream = ++emptyPolls > VideoTranscoder.MAX_EMPTY_POLLS;
            }
            if (endOfStream) {
                emptyPolls = 0;
                if (mLoop) {
                    extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    decoder.flush();
                    inputDone = false;
                    if (mFrameCallback != null) {
                        mFrameCallback.loopReset();
                    }
                } else {
                    outputDone = true;
                }
            }
        }
    }
}
