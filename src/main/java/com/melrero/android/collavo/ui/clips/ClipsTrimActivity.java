/*
 * Reads the project and the source from the intent, checks that the source starts like an MP4, and
 * measures its video track. It then offers two seek bars, start and length, both in whole seconds.
 * The start bar's maximum is kept at duration minus length, so start plus length never passes the
 * end. Done crops every track into a new file in the project directory and updates the project's
 * used seconds and the clip record. Back and every failure reopen the clips screen.
 */
package com.melrero.android.collavo.ui.clips;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.melrero.android.collavo.R;
import com.melrero.android.collavo.data.Clip;
import com.melrero.android.collavo.data.ClipManager;
import com.melrero.android.collavo.data.Project;
import com.melrero.android.collavo.media.MediaUtil;
import com.melrero.android.collavo.net.ParseController;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Trims a video into a clip of the project ("projectId"): an imported one ("file") becomes a new
 * clip, an existing clip ("clip") is cut again. The part kept is chosen in whole seconds, at least
 * one and at most the room left in the project. Then the clips screen opens on the clip.
 */
public class ClipsTrimActivity extends Activity {

    long mProjectId;
    Project mProject;
    Clip mClip;
    File mSource;
    Movie mMovie;

    /** Whole seconds of the source, and the most that may be kept. */
    int mDuration;
    int mMaxLength;
    int mStart = 0;
    /**
     * Set to mMaxLength once the checks in onCreate pass.
     */
    int mLength = 1;

    VideoView mVideoView;
    SeekBar mStartBar;
    SeekBar mLengthBar;
    TextView mRangeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clips_trim);

        Intent intent = getIntent();
        mProjectId = intent.getLongExtra("projectId", 0);
        mProject = Project.getProject(this, mProjectId);

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.done_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trim();
            }
        });

        // Without a project, or without a clip or file extra, mSource stays null, startsAsMp4
        // returns false and the screen fails with the unreadable message.
        int room = 0;
        if (mProject != null) {
            // Example: a 32 s project with 20 s used leaves 12; cutting a 5 s clip again adds its
            // 5, giving 17.
            room = mProject.projectSize - mProject.curSize;
            if (intent.hasExtra("clip")) {
                ClipManager cm = new ClipManager(this);
                cm.open();
                mClip = cm.getClipById(intent.getLongExtra("clip", -1));
                cm.close();
                if (mClip != null) {
                    mSource = new File(mClip.fileName);
                    // the clip's own seconds are free again while it is cut
                    room += mClip.size;
                }
            } else if (intent.hasExtra("file")) {
                mSource = new File(intent.getStringExtra("file"));
            }
        }

        try {
            // MovieCreator.build is only reached once the first box looks plausible.
            if (startsAsMp4(mSource)) {
                mMovie = MovieCreator.build(mSource.getAbsolutePath());
                // The cast truncates, so a 9.8 s video gives 9 and its last partial second cannot
                // be chosen.
                mDuration = (int) videoSeconds(mMovie);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mDuration < 1) {
            fail(R.string.trim_unreadable);
            return;
        }
        // Example: a 20 s video with 12 s of room gives 12; with no room left the result is 0 and
        // the screen fails.
        mMaxLength = Math.min(mDuration, room);
        if (mMaxLength < 1) {
            fail(R.string.clip_max_length);
            return;
        }
        // Starts with the longest cut allowed.
        mLength = mMaxLength;

        mVideoView = (VideoView) findViewById(R.id.video_view);
        mVideoView.setVideoPath(mSource.getAbsolutePath());
        mVideoView.start();

        mRangeText = (TextView) findViewById(R.id.range_text);
        mStartBar = (SeekBar) findViewById(R.id.start_bar);
        mLengthBar = (SeekBar) findViewById(R.id.length_bar);
        // the length bar counts from one second
        mLengthBar.setMax(mMaxLength - 1);
        mLengthBar.setProgress(mLength - 1);
        // With a 20 s source and a 12 s length the start can go up to 8, so the cut ends by second
        // 20.
        mStartBar.setMax(mDuration - mLength);
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (seekBar == mLengthBar) {
                    // Progress 0 stands for one second.
                    mLength = progress + 1;
                    // a longer stretch starts no later than the end allows
                    mStartBar.setMax(mDuration - mLength);
                }
                // Read from the bar each time because setMax above clamps the start bar's progress
                // when a longer length lowers its maximum.
                mStart = mStartBar.getProgress();
                // VideoView seeks in milliseconds.
                mVideoView.seekTo(mStart * 1000);
                showRange();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        mStartBar.setOnSeekBarChangeListener(listener);
        mLengthBar.setOnSeekBarChangeListener(listener);
        showRange();
    }

    private void showRange() {
        // Passes start, end and length, all in seconds, to the range string.
        mRangeText.setText(getString(R.string.trim_range, mStart, mStart + mLength, mLength));
    }

    /**
     * Whether the file opens with an MP4 box that fits in it: the parser would otherwise take
     * any bytes for a box of any size and read on without end.
     */
    static boolean startsAsMp4(File file) throws IOException {
        // Fewer than 8 bytes cannot hold a box header of size and type.
        if (file == null || file.length() < 8) {
            return false;
        }
        byte[] header = new byte[8];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(header);
        } finally {
            in.close();
        }
        // The first four bytes are the big-endian box size; the 0xffL mask keeps the top byte from
        // sign-extending into a negative value.
        long size = ((header[0] & 0xffL) << 24) | ((header[1] & 0xff) << 16) | ((header[2] & 0xff) << 8) | (header[3] & 0xff);
        // The next four bytes, the box type, must all be lowercase ASCII letters.
        for (int i = 4; i < 8; i++) {
            if (header[i] < 'a' || header[i] > 'z') {
                return false;
            }
        }
        // Size 1 means a 64-bit size follows the header in ISO base media files, so it passes
        // without the length check. Otherwise the box must be at least its own 8-byte header and
        // fit in the file, and size 0 is rejected.
        return size == 1 || (size >= 8 && size <= file.length());
    }

    private static double videoSeconds(Movie movie) {
        for (Track track : movie.getTracks()) {
            // Only the first track with the video handler is measured.
            if ("vide".equals(track.getHandler())) {
                // Duration is in timescale units: 270000 at a timescale of 30000 gives 9 s.
                return (double) track.getDuration() / track.getTrackMetaData().getTimescale();
            }
        }
        // A movie without a video track gives 0, which onCreate reports as unreadable.
        return 0;
    }

    private void fail(int message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        // Goes through onBackPressed, so a failure also reopens the clips screen.
        onBackPressed();
    }

    /**
     * Cuts [start, start + length) seconds of every track into a new clip file, as the merge
     * crops tracks; the video starts at the key frame at or before the start.
     */
    File crop(int start, int length) throws IOException {
        Movie movie = new Movie();
        for (Track track : mMovie.getTracks()) {
            long[] durations = track.getSampleDurations();
            double timescale = track.getTrackMetaData().getTimescale();
            long[] sync = track.getSyncSamples();
            // first becomes the first sample starting at or after start; end becomes the first
            // sample starting at or after start + length, or the track length if none does.
            int first = -1;
            int end = durations.length;
            double time = 0;
            for (int i = 0; i < durations.length; i++) {
                // The 0.001 s tolerance absorbs drift from summing sample durations as doubles.
                if (first < 0 && time >= start - 0.001) {
                    first = i;
                }
                if (time >= start + length - 0.001) {
                    end = i;
                    break;
                }
                time += durations[i] / timescale;
            }
            if (first < 0) {
                // A track with no sample at or after start is left out of the new movie.
                continue;
            }
            if (sync != null && sync.length > 0) {
                // sync sample numbers count from 1
                int index = Arrays.binarySearch(sync, first + 1);
                // On a miss binarySearch returns minus the insertion point minus one, so -index-2
                // is the last key frame before. Example: sync {1, 31, 61} and first 40 search for
                // 41, get -3 and pick key 1, so the track starts at sample 31, index 30. Before
                // the first key frame the result is clamped to 0.
                int key = index >= 0 ? index : Math.max(0, -index - 2);
                first = (int) sync[key] - 1;
            }
            // CroppedTrack takes zero-based sample indices, first included and end excluded.
            movie.addTrack(new CroppedTrack(track, first, end));
        }
        File out = new File(MediaUtil.getOutputMediaFileUri(MediaUtil.getProjectDir(mProjectId), "dat").getPath());
        MediaUtil.writeMovie(movie, out);
        return out;
    }

    void trim() {
        File out;
        try {
            // On a write failure the screen stays open with the current choices.
            out = crop(mStart, mLength);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.write_error, Toast.LENGTH_LONG).show();
            return;
        }

        if (mClip == null) {
            // A new clip's seconds are added to the project's used size before the clip is saved.
            mProject.curSize += mLength;
            mProject.updateLocal(this);
            Clip clip = new Clip();
            clip.projectId = mProjectId;
            clip.fileName = out.getAbsolutePath();
            clip.size = mLength;
            ParseController.saveClip(this, mProject, clip, null);
            mClip = clip;
        } else {
            // The old file is deleted only after the new one has been written.
            new File(mClip.fileName).delete();
            // Subtracts the change: a 10 s clip cut to 6 lowers curSize by 4, and cut to 12 raises
            // it by 2.
            mProject.curSize -= mClip.size - mLength;
            mProject.updateLocal(this);
            mClip.fileName = out.getAbsolutePath();
            mClip.size = mLength;
            ClipManager cm = new ClipManager(this);
            cm.open();
            cm.addClip(mClip);
            cm.close();
        }

        Intent intent = new Intent(this, ClipsActivity.class);
        intent.putExtra("project", mProjectId);
        // ClipsActivity gets the project under "project" and the clip under "clipId".
        intent.putExtra("clipId", mClip._id);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, ClipsActivity.class);
        intent.putExtra("project", mProjectId);
        // Back always opens the clips screen for this project and finishes, whatever screen came
        // before.
        startActivity(intent);
        finish();
    }
}
