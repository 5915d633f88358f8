package com.melrero.android.collavo.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Surface;

import com.melrero.android.collavo.data.Music;

import java.io.File;
import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The filter screen's renderer: plays the project's merged video into a texture, looping, and
 * draws it through the selected filter; while the pager is swiped, the part of the screen that
 * the next page covers already shows the next filter. The clips' sound, the voice-over and the
 * music play along, each at its own volume.
 */
public class Renderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "Renderer";

    private Context mContext;
    private GLSurfaceView mSurfaceView;
    private String mFilePath;

    // Page 0 of the filter pager is "Filter Select >"; page p (p >= 1) shows mFilterList[p - 1].
    // An id of 0 means a page without a colour table.
    private int[] mFilterList = new int[0];
    private int[] mLutTextures;
    private volatile boolean mLutsChanged;
    private volatile int mSelectedFilter;
    private volatile float mX;

    private FullFrameRect mPlainRect;
    private FullFrameRect mLutRect;
    private int mTextureId = -1;
    private SurfaceTexture mSurfaceTexture;
    private final float[] mSTMatrix = new float[16];
    private int mWidth;
    private int mHeight;

    private MoviePlayer mMoviePlayer;
    private Thread mMovieThread;

    MediaPlayer mSoundPlayer;
    MediaPlayer mVoicePlayer;
    MediaPlayer mBgmPlayer;
    private float mBgmVolume = 1f;
    private float mSoundVolume = 1f;
    private float mVoiceVolume = 1f;
    private boolean mPlaying;

    public Renderer(Context context) {
        mContext = context;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * The index of the first video track of the extractor's source, or -1 without one.
     */
    public static int selectTrack(MediaExtractor extractor) {
        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The project's _merged.mp4; its _audio.m4a and _voice.m4a (when recorded) lie beside it. The
     * voice-over is opened each time playback starts.
     */
    public void setFilePath(String filePath) {
        mFilePath = filePath;
        releasePlayer(mSoundPlayer);
        mSoundPlayer = preparePlayer(new File(new File(filePath).getParent(), "_audio.m4a"));
        applyVolume();
    }

    /** The voice-over as it is now: it may have been recorded again or deleted since last time. */
    private void openVoice() {
        releasePlayer(mVoicePlayer);
        mVoicePlayer = preparePlayer(new File(new File(mFilePath).getParent(), "_voice.m4a"));
        applyVolume();
    }

    private MediaPlayer preparePlayer(File file) {
        if (!file.exists() || file.length() == 0) {
            return null;
        }
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(file.getAbsolutePath());
            player.prepare();
            return player;
        } catch (Exception e) {
            Log.e(TAG, "Can't play " + file, e);
            player.release();
            return null;
        }
    }

    private static void releasePlayer(MediaPlayer player) {
        if (player != null) {
            player.release();
        }
    }

    public void setFilterList(int[] filterList) {
        mFilterList = filterList;
        mLutsChanged = true;
    }

    /** The pager page now selected. */
    public void setFilter(int index) {
        mSelectedFilter = index;
        mX = index * (float) mWidth;
        requestRender();
    }

    public int getSelectedFilter() {
        return mSelectedFilter;
    }

    /** The pager's scroll position, in pixels from its first page. */
    public void changeX(float x) {
        mX = x;
        requestRender();
    }

    /** The LUT drawable of a pager page, or 0 for a page drawn as it is. */
    int lutOfPage(int page) {
        return lutOfPage(mFilterList, page);
    }

    /** The LUT drawable that a filter pager page shows, of the pack's list, or 0 for none. */
    public static int lutOfPage(int[] filterList, int page) {
        return page >= 1 && page - 1 < filterList.length ? filterList[page - 1] : 0;
    }

    public void setVolume(float bgmVolume, float soundVolume, float voiceVolume) {
        mBgmVolume = bgmVolume;
        mSoundVolume = soundVolume;
        mVoiceVolume = voiceVolume;
        applyVolume();
    }

    private void applyVolume() {
        if (mBgmPlayer != null) mBgmPlayer.setVolume(mBgmVolume, mBgmVolume);
        if (mSoundPlayer != null) mSoundPlayer.setVolume(mSoundVolume, mSoundVolume);
        if (mVoicePlayer != null) mVoicePlayer.setVolume(mVoiceVolume, mVoiceVolume);
    }

    /**
     * Prepares the music; the listener hears when it can play.
     */
    public void playBgm(Music music, final MediaPlayer.OnPreparedListener listener) {
        releasePlayer(mBgmPlayer);
        mBgmPlayer = new MediaPlayer();
        mBgmPlayer.setLooping(true);
        mBgmPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                applyVolume();
                if (mPlaying) {
                    mp.start();
                }
                if (listener != null) {
                    listener.onPrepared(mp);
                }
            }
        });
        try {
            mBgmPlayer.setDataSource(music.getPlayableUri());
            mBgmPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "Can't play the music", e);
            mBgmPlayer.release();
            mBgmPlayer = null;
        }
    }

    /**
     * With a view, playback starts (or goes on); without one, it stops.
     */
    public void setSurfaceView(GLSurfaceView surfaceView) {
        mSurfaceView = surfaceView;
        if (surfaceView == null) {
            stopPlay();
        } else {
            startPlay();
        }
    }

    private synchronized void startPlay() {
        if (mPlaying) {
            return;
        }
        mPlaying = true;
        openVoice();
        for (MediaPlayer player : new MediaPlayer[]{mSoundPlayer, mVoicePlayer, mBgmPlayer}) {
            if (player != null) {
                try {
                    player.start();
                } catch (IllegalStateException e) {
                    // the music is still preparing: it starts when ready
                }
            }
        }
        startMovie();
    }

    private synchronized void startMovie() {
        if (!mPlaying || mSurfaceTexture == null || mMovieThread != null || mFilePath == null) {
            return;
        }
        final Surface surface = new Surface(mSurfaceTexture);
        mMoviePlayer = new MoviePlayer(new File(mFilePath), surface, new SpeedControlCallback() {
            @Override
            public void loopReset() {
                super.loopReset();
                // the sound starts over with the picture
                seekPlayers();
            }
        });
        mMoviePlayer.setLoopMode(true);
        final MoviePlayer player = mMoviePlayer;
        mMovieThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    player.play();
                } catch (IOException e) {
                    Log.e(TAG, "Playback failed", e);
                } finally {
                    surface.release();
                }
            }
        }, "MoviePlayer");
        mMovieThread.start();
    }

    public synchronized void stopPlay() {
        mPlaying = false;
        for (MediaPlayer player : new MediaPlayer[]{mSoundPlayer, mVoicePlayer, mBgmPlayer}) {
            if (player != null && player.isPlaying()) {
                player.pause();
            }
        }
        if (mMoviePlayer != null) {
            mMoviePlayer.requestStop();
            try {
                mMovieThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mMoviePlayer = null;
            mMovieThread = null;
        }
    }

    /** Plays everything again from the start. */
    public void setRestart() {
        if (mMoviePlayer != null) {
            mMoviePlayer.seekTo(0);
        }
        seekPlayers();
        if (mSurfaceView != null) {
            startPlay();
        }
    }

    private void seekPlayers() {
        for (MediaPlayer player : new MediaPlayer[]{mSoundPlayer, mVoicePlayer, mBgmPlayer}) {
            if (player != null) {
                try {
                    player.seekTo(0);
                } catch (IllegalStateException e) {
                    // still preparing: it starts from 0 anyway
                }
            }
        }
    }

    public void onDestroy() {
        stopPlay();
        releasePlayer(mSoundPlayer);
        releasePlayer(mVoicePlayer);
        releasePlayer(mBgmPlayer);
        mSoundPlayer = mVoicePlayer = mBgmPlayer = null;
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        mContext = null;
    }

    private void requestRender() {
        GLSurfaceView view = mSurfaceView;
        if (view != null) {
            view.requestRender();
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        mPlainRect = new FullFrameRect(new Texture2dProgram(Texture2dProgram.TEXTURE_EXT));
        mLutRect = new FullFrameRect(new Texture2dProgram(Texture2dProgram.TEXTURE_EXT_LUT));
        mTextureId = mPlainRect.createTextureObject();
        synchronized (this) {
            mSurfaceTexture = new SurfaceTexture(mTextureId);
            mSurfaceTexture.setOnFrameAvailableListener(this);
        }
        mLutsChanged = true;
        startMovie();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        mWidth = width;
        mHeight = height;
        mX = mSelectedFilter * (float) width;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (mSurfaceTexture == null) {
            return;
        }
        if (mLutsChanged) {
            loadLuts();
        }
        mSurfaceTexture.updateTexImage();
        mSurfaceTexture.getTransformMatrix(mSTMatrix);

        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (mWidth <= 0) {
            return;
        }
        // The page at the left edge covers [0, split); the next page comes in from the right.
        int page = (int) Math.floor(mX / mWidth);
        int split = mWidth - Math.round(mX - page * (float) mWidth);
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        drawPage(page, 0, split);
        drawPage(page + 1, split, mWidth - split);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    }

    private void drawPage(int page, int left, int width) {
        if (width <= 0) {
            return;
        }
        GLES20.glScissor(left, 0, width, mHeight);
        int index = page - 1;
        if (lutOfPage(page) != 0 && mLutTextures != null && mLutTextures[index] > 0) {
            mLutRect.getProgram().setLutTexture(mLutTextures[index]);
            mLutRect.drawFrame(mTextureId, mSTMatrix);
        } else {
            mPlainRect.drawFrame(mTextureId, mSTMatrix);
        }
    }

    private void loadLuts() {
        mLutsChanged = false;
        if (mLutTextures != null) {
            GLES20.glDeleteTextures(mLutTextures.length, mLutTextures, 0);
        }
        int[] filters = mFilterList;
        mLutTextures = new int[filters.length];
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        for (int i = 0; i < filters.length; i++) {
            if (filters[i] != 0 && mContext != null) {
                Bitmap lut = BitmapFactory.decodeResource(mContext.getResources(), filters[i], options);
                if (lut != null) {
                    mLutTextures[i] = Texture2dProgram.loadTexture(lut);
                    lut.recycle();
                }
            }
        }
    }
}
