package com.melrero.android.collavo.opengl;

import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Records a clip on its own thread: H.264 drawn from the camera's texture (shared with the
 * preview's EGL context) onto the video encoder's input surface and, when asked for, AAC from
 * the microphone, both muxed into an MP4 file. The file is complete once isRecording() turns
 * false after stopRecording().
 */
public class TextureMovieEncoder implements Runnable, VideoTranscoder.Output {
    private static final String TAG = "TextureMovieEncoder";

    private static final String VIDEO_MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final String AUDIO_MIME = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final int FRAME_RATE = 30;
    // Several key frames even in a one-second take: the merge (mp4parser) writes no samples for
    // a video track with a single sync sample.
    private static final float IFRAME_INTERVAL = 0.25f;
    private static final int SAMPLE_RATE = 44100;
    private static final int AUDIO_BIT_RATE = 64000;

    private static final int MSG_START_RECORDING = 0;
    private static final int MSG_STOP_RECORDING = 1;
    private static final int MSG_FRAME_AVAILABLE = 2;
    private static final int MSG_SET_TEXTURE_ID = 3;
    private static final int MSG_UPDATE_SHARED_CONTEXT = 4;

    /**
     * What to record: the file, the video's size and bit rate, and the preview's EGL context that
     * holds the camera texture.
     */
    public static class EncoderConfig {
        final File mOutputFile;
        final int mWidth;
        final int mHeight;
        final int mBitRate;
        final EGLContext mEglContext;

        public EncoderConfig(File outputFile, int width, int height, int bitRate, EGLContext sharedEglContext) {
            mOutputFile = outputFile;
            mWidth = width;
            mHeight = height;
            mBitRate = bitRate;
            mEglContext = sharedEglContext;
        }
    }

    private final boolean mWithAudio;
    private final Object mReadyFence = new Object();
    private boolean mReady;
    private volatile boolean mRunning;
    private volatile Handler mHandler;

    // Encoder thread state
    private MediaCodec mVideoEncoder;
    private Surface mInputSurface;
    private MediaMuxer mMuxer;
    private final Object mMuxerLock = new Object();
    private int mTracksExpected;
    private final int[] mTrackIndex = {-1, -1};
    private boolean mMuxerStarted;
    private final List<Object[]> mPendingSamples = new ArrayList<>();
    private EGLDisplay mEglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mEglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mEglSurface = EGL14.EGL_NO_SURFACE;
    private FullFrameRect mFullScreen;
    private int mTextureId;
    private AudioThread mAudioThread;

    /**
     * @param withAudio also record the microphone
     */
    public TextureMovieEncoder(boolean withAudio) {
        mWithAudio = withAudio;
    }

    /**
     * Starts the encoder thread and the recording. Called on the preview's GL thread.
     */
    public void startRecording(EncoderConfig config) {
        synchronized (mReadyFence) {
            if (mRunning) {
                Log.w(TAG, "Encoder thread already running");
                return;
            }
            mRunning = true;
            mReady = false;
            new Thread(this, TAG).start();
            while (!mReady) {
                try {
                    mReadyFence.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
        mHandler.sendMessage(mHandler.obtainMessage(MSG_START_RECORDING, config));
    }

    /**
     * Ends the recording; the thread finishes the file and then quits.
     */
    public void stopRecording() {
        Handler handler = mHandler;
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(MSG_STOP_RECORDING));
        }
    }

    public boolean isRecording() {
        return mRunning;
    }

    /** The preview's EGL context was recreated: share the new one. */
    public void updateSharedContext(EGLContext sharedContext) {
        Handler handler = mHandler;
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(MSG_UPDATE_SHARED_CONTEXT, sharedContext));
        }
    }

    public void setTextureId(int id) {
        Handler handler = mHandler;
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(MSG_SET_TEXTURE_ID, id, 0, null));
        }
    }

    /**
     * A new camera frame is in the texture: record it. Called on the preview's GL thread.
     */
    public void frameAvailable(SurfaceTexture st) {
        Handler handler = mHandler;
        if (handler == null || !mRunning) {
            return;
        }
        float[] transform = new float[16];
        st.getTransformMatrix(transform);
        long timestamp = st.getTimestamp();
        if (timestamp == 0) {
            // A frame without a time would break the encoder's clock.
            return;
        }
        handler.sendMessage(handler.obtainMessage(MSG_FRAME_AVAILABLE, (int) (timestamp >> 32), (int) timestamp, transform));
    }

    @Override
    public void run() {
        Looper.prepare();
        synchronized (mReadyFence) {
            mHandler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    handle(msg);
                }
            };
            mReady = true;
            mReadyFence.notify();
        }
        Looper.loop();
        synchronized (mReadyFence) {
            mHandler = null;
            mRunning = false;
        }
    }

    private void handle(Message msg) {
        try {
            switch (msg.what) {
                case MSG_START_RECORDING:
                    prepare((EncoderConfig) msg.obj);
                    break;
                case MSG_STOP_RECORDING:
                    finish();
                    Looper.myLooper().quit();
                    break;
                case MSG_FRAME_AVAILABLE:
                    long timestamp = (((long) msg.arg1) << 32) | (((long) msg.arg2) & 0xffffffffL);
                    drawFrame((float[]) msg.obj, timestamp);
                    break;
                case MSG_SET_TEXTURE_ID:
                    mTextureId = msg.arg1;
                    break;
                case MSG_UPDATE_SHARED_CONTEXT:
                    releaseEgl();
                    setUpEgl((EGLContext) msg.obj);
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "Recording failed", e);
            releaseAll();
            Looper.myLooper().quit();
        }
    }

    private void prepare(EncoderConfig config) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(VIDEO_MIME, config.mWidth, config.mHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.mBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            format.setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        } else {
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        }
        mVideoEncoder = MediaCodec.createEncoderByType(VIDEO_MIME);
        mVideoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mInputSurface = mVideoEncoder.createInputSurface();
        mVideoEncoder.start();

        mMuxer = new MediaMuxer(config.mOutputFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        mTracksExpected = 1;
        if (mWithAudio) {
            try {
                mAudioThread = new AudioThread();
                mTracksExpected = 2;
                mAudioThread.start();
            } catch (Exception e) {
                // No microphone (or no permission): the clip is recorded without sound.
                Log.w(TAG, "Recording without sound", e);
                mAudioThread = null;
            }
        }
        setUpEgl(config.mEglContext);
    }

    private void setUpEgl(EGLContext sharedContext) {
        VideoTranscoder.makeRecordableCurrent(sharedContext, mInputSurface);
        mEglDisplay = EGL14.eglGetCurrentDisplay();
        mEglContext = EGL14.eglGetCurrentContext();
        mEglSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        mFullScreen = new FullFrameRect(new Texture2dProgram(Texture2dProgram.TEXTURE_EXT));
    }

    private void drawFrame(float[] transform, long timestampNanos) {
        drain(mVideoEncoder, 0, false);
        mFullScreen.drawFrame(mTextureId, transform);
        EGLExt.eglPresentationTimeANDROID(mEglDisplay, mEglSurface, timestampNanos);
        EGL14.eglSwapBuffers(mEglDisplay, mEglSurface);
    }

    private void finish() {
        if (mAudioThread != null) {
            mAudioThread.finish();
        }
        mVideoEncoder.signalEndOfInputStream();
        drain(mVideoEncoder, 0, true);
        releaseAll();
    }

    /** Moves the encoder's output into the muxer. Track 0 is the video, 1 the sound. */
    private void drain(MediaCodec encoder, int track, boolean endOfStream) {
        VideoTranscoder.drain(encoder, track, endOfStream, this);
    }

    @Override
    public void addTrack(int track, MediaFormat format) {
        synchronized (mMuxerLock) {
            mTrackIndex[track] = mMuxer.addTrack(format);
            int added = (mTrackIndex[0] >= 0 ? 1 : 0) + (mTrackIndex[1] >= 0 ? 1 : 0);
            if (added == mTracksExpected) {
                mMuxer.start();
                mMuxerStarted = true;
                // Samples that came before the last track was known.
                for (Object[] pending : mPendingSamples) {
                    mMuxer.writeSampleData(mTrackIndex[(Integer) pending[0]], (ByteBuffer) pending[1], (MediaCodec.BufferInfo) pending[2]);
                }
                mPendingSamples.clear();
            }
        }
    }

    @Override
    public void writeSample(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        synchronized (mMuxerLock) {
            if (mMuxerStarted) {
                mMuxer.writeSampleData(mTrackIndex[track], data, info);
            } else {
                ByteBuffer copy = ByteBuffer.allocateDirect(info.size);
                copy.put(data).flip();
                MediaCodec.BufferInfo copyInfo = new MediaCodec.BufferInfo();
                copyInfo.set(0, info.size, info.presentationTimeUs, info.flags);
                mPendingSamples.add(new Object[]{track, copy, copyInfo});
            }
        }
    }

    private void releaseEgl() {
        if (mFullScreen != null) {
            mFullScreen.release(true);
            mFullScreen = null;
        }
        if (mEglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(mEglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(mEglDisplay, mEglSurface);
            EGL14.eglDestroyContext(mEglDisplay, mEglContext);
            mEglDisplay = EGL14.EGL_NO_DISPLAY;
        }
        mEglSurface = EGL14.EGL_NO_SURFACE;
        mEglContext = EGL14.EGL_NO_CONTEXT;
    }

    private void releaseAll() {
        if (mAudioThread != null) {
            mAudioThread.finish();
            mAudioThread = null;
        }
        releaseEgl();
        if (mVideoEncoder != null) {
            mVideoEncoder.stop();
            mVideoEncoder.release();
            mVideoEncoder = null;
        }
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
        synchronized (mMuxerLock) {
            if (mMuxer != null) {
                if (mMuxerStarted) {
                    mMuxer.stop();
                }
                mMuxer.release();
                mMuxer = null;
                mMuxerStarted = false;
                mTrackIndex[0] = mTrackIndex[1] = -1;
                mPendingSamples.clear();
            }
        }
    }

    /**
     * Reads the microphone into the AAC encoder and its output into the muxer as track 1.
     */
    private class AudioThread extends Thread {
        private final AudioRecord mRecord;
        private final MediaCodec mEncoder;
        private volatile boolean mStop;

        AudioThread() throws IOException {
            super(TAG + "-audio");
            int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            mRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, 4096) * 4);
            if (mRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                mRecord.release();
                throw new IOException("The microphone can't be opened");
            }
            MediaFormat format = MediaFormat.createAudioFormat(AUDIO_MIME, SAMPLE_RATE, 1);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BIT_RATE);
            mEncoder = MediaCodec.createEncoderByType(AUDIO_MIME);
            mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mEncoder.start();
        }

        @Override
        public void run() {
            byte[] pcm = new byte[2048];
            mRecord.startRecording();
            try {
                while (!mStop) {
                    int read = mRecord.read(pcm, 0, pcm.length);
                    if (read > 0) {
                        queue(pcm, read, 0);
                    }
                    drain(mEncoder, 1, false);
                }
                queue(pcm, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                drain(mEncoder, 1, true);
            } catch (Exception e) {
                Log.e(TAG, "Sound recording failed", e);
            } finally {
                mRecord.stop();
                mRecord.release();
                mEncoder.stop();
                mEncoder.release();
            }
        }

        private void queue(byte[] pcm, int length, int flags) {
            int index = mEncoder.dequeueInputBuffer(VideoTranscoder.TIMEOUT_USEC);
            if (index >= 0) {
                ByteBuffer input = mEncoder.getInputBuffer(index);
                input.clear();
                input.put(pcm, 0, length);
                mEncoder.queueInputBuffer(index, 0, length, System.nanoTime() / 1000, flags);
            }
        }

        /** Stops reading and waits until the sound is in the muxer. */
        void finish() {
            mStop = true;
            try {
                join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
