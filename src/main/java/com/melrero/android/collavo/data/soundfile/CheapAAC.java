package com.melrero.android.collavo.data.soundfile;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.melrero.android.collavo.media.MediaUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * AAC in an MP4 (.m4a) file: each sample of the sound track is a frame, its size the loudness
 * figure. A stretch is written as a new MP4 holding that part of the track.
 */
public class CheapAAC extends CheapSoundFile {
    private Track mTrack;

    @Override
    protected void ReadFile(File inputFile) throws IOException {
        super.ReadFile(inputFile);
        Movie movie = MovieCreator.build(inputFile.getAbsolutePath());
        for (Track track : movie.getTracks()) {
            if ("soun".equals(track.getHandler())) {
                mTrack = track;
                break;
            }
        }
        if (mTrack == null) {
            throw new IOException("No sound track in " + inputFile);
        }
        List<Sample> samples = mTrack.getSamples();
        mNumFrames = samples.size();
        mFrameGains = new int[mNumFrames];
        for (int i = 0; i < mNumFrames; i++) {
            mFrameGains[i] = (int) samples.get(i).getSize();
            if (i % 100 == 0 && !reportProgress((double) i / mNumFrames)) {
                break;
            }
        }
        mSampleRate = (int) mTrack.getTrackMetaData().getTimescale();
        long[] durations = mTrack.getSampleDurations();
        mSamplesPerFrame = durations.length > 0 ? (int) durations[0] : 1024;
    }

    /** Frames inside an MP4 can't be played from a byte offset. */
    @Override
    public int getSeekableFrameOffset(int frame) {
        return -1;
    }

    @Override
    public void WriteFile(File outputFile, int startFrame, int numFrames) throws IOException {
        int from = Math.max(0, Math.min(startFrame, mNumFrames));
        int to = Math.max(from, Math.min(startFrame + numFrames, mNumFrames));
        Movie movie = new Movie();
        movie.addTrack(new CroppedTrack(mTrack, from, to));
        MediaUtil.writeMovie(movie, outputFile);
    }
}
