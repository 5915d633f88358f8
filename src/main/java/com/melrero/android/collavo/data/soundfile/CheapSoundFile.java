package com.melrero.android.collavo.data.soundfile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

/**
 * An audio file read as a run of compressed frames, without decoding them: how many there are,
 * how loud each one roughly is, where each one lies, and how to write a stretch of them out as a
 * playable file of the same kind.
 */
public abstract class CheapSoundFile {

    /**
     * Told how much of the file has been read; returning false stops the read.
     */
    public interface ProgressListener {
        boolean reportProgress(double fractionComplete);
    }

    protected ProgressListener mProgressListener;
    protected File mInputFile;
    protected int mNumFrames;
    protected int[] mFrameGains;
    protected int mSampleRate;
    protected int mSamplesPerFrame;

    /**
     * Reads the file with the reader its extension calls for, or returns null when no reader
     * takes that extension.
     */
    public static CheapSoundFile create(String fileName, ProgressListener progressListener) throws IOException {
        File file = new File(fileName);
        if (!file.exists()) {
            throw new FileNotFoundException(fileName);
        }
        String name = file.getName().toLowerCase(Locale.ENGLISH);
        CheapSoundFile soundFile;
        if (name.endsWith(".m4a") || name.endsWith(".mp4") || name.endsWith(".aac")) {
            soundFile = new CheapAAC();
        } else if (name.endsWith(".mp3")) {
            soundFile = new CheapMP3();
        } else {
            return null;
        }
        soundFile.mProgressListener = progressListener;
        soundFile.ReadFile(file);
        return soundFile;
    }

    protected void ReadFile(File inputFile) throws IOException {
        mInputFile = inputFile;
    }

    protected boolean reportProgress(double fraction) {
        return mProgressListener == null || mProgressListener.reportProgress(fraction);
    }

    public int getNumFrames() {
        return mNumFrames;
    }

    public int getSamplesPerFrame() {
        return mSamplesPerFrame;
    }

    /** A loudness figure per frame, on the format's own scale. */
    public int[] getFrameGains() {
        return mFrameGains;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    /** The frame's byte offset in the file, or -1 where a frame can't be played from there. */
    public abstract int getSeekableFrameOffset(int frame);

    /** Writes numFrames frames from startFrame as a file of the same kind. */
    public abstract void WriteFile(File outputFile, int startFrame, int numFrames) throws IOException;
}
