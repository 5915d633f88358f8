/*
 * onCreate checks that the merged clips file exists and that the packs are purchased, builds an
 * ExportDrawer from the chosen colour table, artwork and watermark flag, then either fetches the
 * chosen music asynchronously or goes straight to export. export runs on its own thread: it mixes
 * each sound source that is present into a temporary track, transcodes the merged video (followed
 * by the credit clip, if any) through the drawer, and shows progress on the screen. The outcome is
 * posted back to the UI thread. On success, finishExport stores the output path and status "F" on
 * the project, starts the upload without waiting for it, and opens the share screen. Each failure
 * check ends in backToFilter, which reopens the filter screen for the same project id.
 */
package com.melrero.android.collavo.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melrero.android.collavo.R;
import com.melrero.android.collavo.data.Music;
import com.melrero.android.collavo.data.PreferenceManager;
import com.melrero.android.collavo.data.Project;
import com.melrero.android.collavo.data.RealmData;
import com.melrero.android.collavo.media.AudioMixer;
import com.melrero.android.collavo.media.MediaUtil;
import com.melrero.android.collavo.net.AmazonController;
import com.melrero.android.collavo.net.ParseController;
import com.melrero.android.collavo.opengl.FullFrameRect;
import com.melrero.android.collavo.opengl.Renderer;
import com.melrero.android.collavo.opengl.Texture2dProgram;
import com.melrero.android.collavo.opengl.VideoTranscoder;
import com.melrero.android.collavo.ui.artwork.Artwork;
import com.melrero.android.collavo.ui.filter.FilterAdapter;
import com.melrero.android.collavo.ui.filter.FilterCategory;
import com.melrero.android.collavo.ui.share.ShareActivity;
import com.parse.GetCallback;
import com.parse.ParseException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;

/**
 * Makes the project's finished video from the filter screen's choices: the merged clips through
 * the chosen filter, the intro artwork over the first seconds, the watermark unless it was taken
 * off, and the clips' sound, the music and the voice-over mixed at their volumes, with the
 * music's ending credit after it. Packs that are not purchased are not exported.
 */
public class ExportActivity extends FragmentActivity {
    /**
     * Output frame size given to VideoTranscoder; 1280 by 720 is 16:9, the shape the card screen's
     * drawer assumes when it lays the finished video across 9/16 of a square.
     */
    private static final String TAG = "Export";
    private static final int WIDTH = 1280;
    private static final int HEIGHT = 720;

    /**
     * Set in onCreate and read later by export on the worker thread and by finishExport; it is
     * null only on the first early-return path, which never reaches export.
     */
    Project mProject;
    /**
     * Built on the UI thread before export is called, then driven by the transcoder on the worker
     * thread.
     */
    ExportDrawer mDrawer;
    private ProgressBar mProgressBar;
    private TextView mProgressText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mProgressText = (TextView) findViewById(R.id.progress_text);

        Intent intent = getIntent();
        // Falls back to 0 when the extra is missing; a null project from getProject then sends the
        // user back.
        long projectId = intent.getLongExtra("project", 0);
        mProject = Project.getProject(this, projectId);
        // Without the merged clips file there is nothing to transcode, so this is checked here
        // rather than failing later on the worker thread.
        if (mProject == null || !new File(MediaUtil.getProjectDir(projectId), "_merged.mp4").exists()) {
            backToFilter(R.string.export_failed);
            return;
        }

        // A missing extra selects the free pack, which the purchase check below tests like any
        // other pack.
        String filterCateg = intent.hasExtra("filterCateg") ? intent.getStringExtra("filterCateg") : PreferenceManager.FREE_PACK;
        // Artwork is one of the app's own Parcelable classes; setting the extras class loader
        // first lets the intent unparcel it.
        intent.setExtrasClassLoader(Artwork.class.getClassLoader());
        Artwork artwork = intent.getParcelableExtra("artwork");
        PreferenceManager prefs = PreferenceManager.getInstance(this);
        // The filter pack is checked before the artwork pack, so when both are unpaid the message
        // names the filter pack.
        if (!prefs.isPurchased(filterCateg)) {
            backToFilter(R.string.need_filter_package_purchase);
            return;
        }
        // Without artwork there is no artwork pack to check.
        if (artwork != null && !prefs.isPurchased(artwork.getCategory())) {
            backToFilter(R.string.need_artwork_package_purchase);
            return;
        }

        // the pack's colour tables, as the filter pager shows them
        Realm realm = RealmData.getRealm(getApplicationContext());
        FilterCategory.Helper.getCategories(realm, this);
        // findFirst returns the first category whose name equals filterCateg; its filter list is
        // then mapped to drawable ids through the same adapter the pager uses.
        FilterCategory category = realm.where(FilterCategory.class).equalTo("category", filterCateg).findFirst();
        int[] luts = new FilterAdapter(getSupportFragmentManager(), category.getFilters()).getFilterDrawableList();
        // The realm is closed once the ids are copied into the int array, and the category object
        // is not touched after this.
        realm.close();
        // The "filter" page index (0 when absent) is mapped by lutOfPage onto an entry of luts;
        // ExportDrawer.setUp treats a result of 0 as no colour table.
        mDrawer = new ExportDrawer(this, Renderer.lutOfPage(luts, intent.getIntExtra("filter", 0)), artwork,
                intent.getBooleanExtra("hideWatermark", false));

        // Library music is looked up asynchronously, and export starts from its callback;
        // otherwise the "my_bgm" path is used, which may be null, and then no music is mixed.
        if (intent.hasExtra("bgm")) {
            Music.getMusic(this, intent.getStringExtra("bgm"), new GetCallback<Music>() {
                @Override
                public void done(Music music, ParseException e) {
                    // A lookup error or no match ends the export before any file is written.
                    if (e != null || music == null) {
                        backToFilter(R.string.export_failed);
                    } else {
                        export(music, null);
                    }
                }
            });
        } else {
            export(null, intent.getStringExtra("my_bgm"));
        }
    }

    /**
     * Mixes and renders on a worker thread; the music is a Music, or a file of the user's own.
     */
    private void export(final Music music, final String myBgm) {
        final Intent intent = getIntent();
        final File dir = MediaUtil.getProjectDir(mProject._id);
        final File merged = new File(dir, "_merged.mp4");
        // The output name comes from MediaUtil for the project's directory; this file is deleted
        // again if the export fails.
        final File output = new File(MediaUtil.getOutputMediaFileUri(dir, "mp4").getPath());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Declared outside the try so the failure path can delete the temporary mix as
                // well.
                File mix = new File(dir, "_mix.m4a");
                try {
                    // Library music plays from its playable URI; with no Music the user's own path
                    // is used, and either may be null.
                    String bgm = music != null ? music.getPlayableUri() : myBgm;
                    File credit = music != null ? music.getCredit() : null;
                    // A credit clip that is not on disk is dropped entirely, so neither its sound
                    // nor its video is added.
                    if (credit != null && !credit.exists()) {
                        credit = null;
                    }
                    long duration = VideoTranscoder.videoDuration(merged);
                    // The mix length covers the merged video plus the credit: for example,
                    // durations of 30 and 5 give a total of 35, in videoDuration's unit, which is
                    // passed to the mixer.
                    long total = duration + (credit != null ? VideoTranscoder.videoDuration(credit) : 0);

                    List<AudioMixer.Source> sources = new ArrayList<>();
                    File sound = new File(dir, "_audio.m4a");
                    // The clips' own sound is mixed only when its extracted track exists; each
                    // volume defaults to 1 when the filter screen sent none.
                    if (sound.exists()) {
                        sources.add(new AudioMixer.Source(sound.getPath(), intent.getFloatExtra("soundVolume", 1f), 0));
                    }
                    if (bgm != null) {
                        sources.add(new AudioMixer.Source(bgm, intent.getFloatExtra("bgmVolume", 1f), 0));
                    }
                    File voice = new File(dir, "_voice.m4a");
                    // File.length() returns 0 for a missing file as well as an empty one, so both
                    // cases skip the voice-over.
                    if (voice.length() > 0) {
                        sources.add(new AudioMixer.Source(voice.getPath(), intent.getFloatExtra("vrVolume", 1f), 0));
                    }
                    if (credit != null) {
                        // Starting at offset duration puts the credit's sound right after the
                        // merged video; its volume is fixed at 1.
                        sources.add(new AudioMixer.Source(credit.getPath(), 1f, duration));
                    }

                    VideoTranscoder transcoder = new VideoTranscoder(merged, output, WIDTH, HEIGHT);
                    if (credit != null) {
                        // Appending the credit video makes it follow the merged clips, in step
                        // with the audio offset above.
                        transcoder.appendInput(credit);
                    }
                    // With no sources, nothing is mixed and no audio source is set on the
                    // transcoder.
                    if (!sources.isEmpty()) {
                        AudioMixer.mix(sources, mix, total);
                        transcoder.setAudioSource(mix);
                    }
                    // The progress listener is shared with the card screen, so both export screens
                    // update the bar and the percentage text the same way.
                    transcoder.transcode(mDrawer, ExportInstasizeActivity.showProgress(ExportActivity.this, mProgressBar, mProgressText));
                } catch (Exception e) {
                    Log.e(TAG, "Export failed", e);
                    // Any exception from mixing or transcoding removes the partial output and the
                    // mix before going back to the filter screen on the UI thread.
                    output.delete();
                    mix.delete();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            backToFilter(R.string.export_failed);
                        }
                    });
                    return;
                }
                // On success only the temporary mix is removed; the output is kept and handed to
                // finishExport.
                mix.delete();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finishExport(output);
                    }
                });
            }
        }, TAG).start();
    }

    private void finishExport(File output) {
        // The path and the "F" status are saved locally first, so the project points at its video
        // even if the upload below fails.
        mProject.fileName = output.getAbsolutePath();
        mProject.status = "F";
        mProject.updateLocal(this);
        // The upload is not waited for: its error is only logged, and the share screen opens
        // immediately.
        ParseController.uploadProjectResult(this, mProject, new AmazonController.AmazonEventListener() {
            @Override
            public void onDone(String fullPath, String errorMessage) {
                if (errorMessage != null) {
                    Log.w(TAG, "Upload: " + errorMessage);
                }
            }
        });

        Intent intent = new Intent(this, ShareActivity.class);
        intent.putExtra("project", mProject._id);
        intent.putExtra("fromFilter", true);
        startActivity(intent);
        finish();
    }

    /** Says why, and goes back to the filter screen. */
    private void backToFilter(int message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(this, FilterActivity.class);
        // This reads the id from the intent rather than from mProject, since mProject can be null
        // on the early failure path.
        intent.putExtra("project", getIntent().getLongExtra("project", 0));
        startActivity(intent);
        finish();
    }

    /**
     * Draws one frame of the finished video: the clip through the filter's colour table, the
     * intro artwork over the first seconds, and the watermark in the corner.
     */
    static class ExportDrawer implements VideoTranscoder.FrameDrawer {
        // the filter screen shows the artwork for 2.7 s, then fades it out in 0.3 s
        static final long INTRO_USEC = 3000000;

        final Context context;
        final int lut;
        final Artwork artwork;
        final boolean hideWatermark;
        private FullFrameRect mVideo;
        private FullFrameRect mOverlay;
        /**
         * Stays -1 when there is no artwork or its asset fails to open, and draw then skips the
         * artwork layer.
         */
        private int mArtworkTexture = -1;
        /**
         * Stays -1 when hideWatermark is set, which makes draw skip the watermark.
         */
        private int mWatermarkTexture = -1;
        private int mWatermarkWidth;
        private int mWatermarkHeight;
        private int mWidth;
        private int mHeight;

        ExportDrawer(Context context, int lut, Artwork artwork, boolean hideWatermark) {
            this.context = context;
            this.lut = lut;
            this.artwork = artwork;
            this.hideWatermark = hideWatermark;
        }

        @Override
        public void setUp(int width, int height) {
            mWidth = width;
            mHeight = height;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inScaled false decodes resources at their stored pixel size instead of scaling them
            // for the screen density, so the colour table and the watermark keep their exact
            // pixels.
            options.inScaled = false;
            // A lut of 0 means no colour table, so the plain external-texture program is used
            // instead of the one that applies a colour table.
            if (lut != 0) {
                mVideo = new FullFrameRect(new Texture2dProgram(Texture2dProgram.TEXTURE_EXT_LUT));
                mVideo.getProgram().setLutTexture(load(BitmapFactory.decodeResource(context.getResources(), lut, options)));
            } else {
                mVideo = new FullFrameRect(new Texture2dProgram(Texture2dProgram.TEXTURE_EXT));
            }
            mOverlay = new FullFrameRect(new Texture2dProgram(Texture2dProgram.TEXTURE_2D));
            if (artwork != null) {
                try {
                    InputStream in = context.getAssets().open(artwork.getImagePath());
                    mArtworkTexture = load(BitmapFactory.decodeStream(in));
                    in.close();
                } catch (IOException e) {
                    Log.w(TAG, "No artwork image", e);
                }
            }
            if (!hideWatermark) {
                Bitmap watermark = BitmapFactory.decodeResource(context.getResources(), R.drawable.watermark, options);
                mWatermarkWidth = width / 8;
                // The watermark is an eighth of the frame wide and keeps its aspect ratio: at
                // width 1280 it is 160 wide, and a 400 by 100 image would come out 40 high.
                mWatermarkHeight = mWatermarkWidth * watermark.getHeight() / watermark.getWidth();
                mWatermarkTexture = load(watermark);
            }
        }

        /**
         * Uploads the bitmap and then recycles it, so a caller must not use the bitmap after this
         * returns.
         */
        private static int load(Bitmap bitmap) {
            int texture = Texture2dProgram.loadTexture(bitmap);
            bitmap.recycle();
            return texture;
        }

        @Override
        public void draw(int textureId, float[] texMatrix, long presentationTimeUs) {
            // The full-frame viewport is set at the start of each frame because the watermark step
            // narrows it.
            GLES20.glViewport(0, 0, mWidth, mHeight);
            mVideo.drawFrame(textureId, texMatrix);
            GLES20.glEnable(GLES20.GL_BLEND);
            // This blend function suits overlay textures whose colour is premultiplied by alpha,
            // letting transparent areas leave the video untouched.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            // The artwork covers frames stamped before 3 s: a frame at 2.9 s gets it and a frame
            // at 3.0 s does not.
            if (mArtworkTexture >= 0 && presentationTimeUs < INTRO_USEC) {
                mOverlay.drawFrame(mArtworkTexture, Texture2dProgram.BITMAP_MATRIX);
            }
            if (mWatermarkTexture >= 0) {
                // The margin is a fortieth of the width: at 1280 it is 32, so the viewport starts
                // at x 1088 (1280 - 160 - 32) and y 32, near the bottom-right corner, because GL's
                // viewport origin is bottom-left.
                int margin = mWidth / 40;
                GLES20.glViewport(mWidth - mWatermarkWidth - margin, margin, mWatermarkWidth, mWatermarkHeight);
                mOverlay.drawFrame(mWatermarkTexture, Texture2dProgram.BITMAP_MATRIX);
                GLES20.glViewport(0, 0, mWidth, mHeight);
            }
            GLES20.glDisable(GLES20.GL_BLEND);
        }

        @Override
        public void release() {
            if (mVideo != null) mVideo.release(true);
            if (mOverlay != null) mOverlay.release(true);
            GLES20.glDeleteTextures(2, new int[]{mArtworkTexture, mWatermarkTexture}, 0);
        }
    }
}
