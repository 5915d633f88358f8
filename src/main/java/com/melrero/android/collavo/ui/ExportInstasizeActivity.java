/*
 * onCreate loads the project's finished video, picks the typeface from an asset font or a family
 * name, and builds a CardDrawer holding the colours and the two text lines. A worker thread then
 * transcodes the video into a square _insta.mp4 in the project's directory, taking the source's
 * own audio. The result comes back on the UI thread: the card path with RESULT_OK, or fail, which
 * shows a toast and returns RESULT_CANCELED. showProgress is also used by ExportActivity and posts
 * each percentage to the UI thread. CardDrawer draws its text once into a texture in setUp and
 * reuses that texture for every frame.
 */
package com.melrero.android.collavo.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melrero.android.collavo.R;
import com.melrero.android.collavo.data.Project;
import com.melrero.android.collavo.media.MediaUtil;
import com.melrero.android.collavo.opengl.FullFrameRect;
import com.melrero.android.collavo.opengl.Texture2dProgram;
import com.melrero.android.collavo.opengl.VideoTranscoder;

import java.io.File;

/**
 * Renders the share card: the project's finished video at 16:9 across a square of the chosen
 * background colour, with the date and the place below it in the chosen colour and font, as the
 * card screen previews them. The sound is kept. Returns the card video's path as "result".
 */
public class ExportInstasizeActivity extends Activity {
    private static final String TAG = "ExportInstasize";
    /**
     * The card's side in pixels, passed as both the transcoder's width and its height.
     */
    static final int CARD_SIZE = 640;

    CardDrawer mDrawer;
    private ProgressBar mProgressBar;
    private TextView mProgressText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mProgressText = (TextView) findViewById(R.id.progress_text);

        Intent intent = getIntent();
        final Project project = Project.getProject(this, intent.getLongExtra("project", 0));
        // The card is made from the finished export, so a project without an existing output file
        // cannot produce one.
        if (project == null || project.fileName == null || !new File(project.fileName).exists()) {
            fail();
            return;
        }

        Typeface typeface;
        // An asset font file takes precedence over a family name; with neither extra present,
        // Typeface.create receives a null family, which gives the default typeface.
        if (intent.hasExtra("fontfile")) {
            typeface = Typeface.createFromAsset(getAssets(), intent.getStringExtra("fontfile"));
        } else {
            typeface = Typeface.create(intent.getStringExtra("fontfamily"), Typeface.NORMAL);
        }
        // Defaults are a white background, black text and both lines shown; the place line is also
        // left out when the project has no location, and drawOverlay skips any null line.
        mDrawer = new CardDrawer(intent.getIntExtra("backColor", Color.WHITE), intent.getIntExtra("textColor", Color.BLACK), typeface,
                intent.getBooleanExtra("showDatetime", true) ? project.getCreatedAtStringWithSec() : null,
                intent.getBooleanExtra("showLocation", true) && project.location != null ? project.getTopLocationString(this) : null);

        final File source = new File(project.fileName);
        // The name is fixed within the project directory; this absolute path is what is returned
        // as "result".
        final File card = new File(MediaUtil.getProjectDir(project._id), "_insta.mp4");
        new Thread(new Runnable() {
            @Override
            public void run() {
                VideoTranscoder transcoder = new VideoTranscoder(source, card, CARD_SIZE, CARD_SIZE);
                // The card takes its sound directly from the source video, with no remixing.
                transcoder.setAudioSource(source);
                try {
                    transcoder.transcode(mDrawer, showProgress(ExportInstasizeActivity.this, mProgressBar, mProgressText));
                } catch (Exception e) {
                    Log.e(TAG, "Card export failed", e);
                    // The partial card is deleted so that no broken file is left at the fixed
                    // path.
                    card.delete();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fail();
                        }
                    });
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setResult(RESULT_OK, new Intent().putExtra("result", card.getAbsolutePath()));
                        finish();
                    }
                });
            }
        }, TAG).start();
    }

    /** Shows the rendering's progress on the screen's bar and text. */
    static VideoTranscoder.ProgressListener showProgress(final Activity activity, final ProgressBar bar, final TextView text) {
        // onProgress is called from the transcoding thread, so each update is posted to the
        // activity's UI thread before the views are touched.
        return new VideoTranscoder.ProgressListener() {
            @Override
            public void onProgress(final int percent) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bar.setProgress(percent);
                        text.setText(percent + "%");
                    }
                });
            }
        };
    }

    private void fail() {
        Toast.makeText(this, R.string.export_failed, Toast.LENGTH_LONG).show();
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Draws one card frame: the background, the video across the middle, and the text laid over
     * the band below it.
     */
    static class CardDrawer implements VideoTranscoder.FrameDrawer {
        final int backColor;
        final int textColor;
        final Typeface typeface;
        final String dateText;
        final String placeText;
        private FullFrameRect mVideo;
        private FullFrameRect mOverlay;
        private int mOverlayTexture;
        private int mSize;

        CardDrawer(int backColor, int textColor, Typeface typeface, String dateText, String placeText) {
            this.backColor = backColor;
            this.textColor = textColor;
            this.typeface = typeface;
            this.dateText = dateText;
            this.placeText = placeText;
        }

        /** The text layer: transparent but for the place and the date under the video. */
        Bitmap drawOverlay(int size) {
            Bitmap overlay = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(overlay);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(textColor);
            paint.setTypeface(typeface);
            // All sizes are fractions of the side: at 640 the text is about 29 px high and starts
            // 32 px from the left.
            paint.setTextSize(size / 22f);
            float x = size / 20f;
            // (size + size*9/16)/2 is the lower edge of the video band measured from the top: at
            // 640 that is (640 + 360)/2 = 500, so the first baseline is at about 553.
            float y = (size + size * 9 / 16) / 2f + size / 12f;
            if (placeText != null) {
                canvas.drawText(placeText, x, y, paint);
                // The date moves down one line, to about 593 at size 640, only when a place line
                // was drawn above it.
                y += size / 16f;
            }
            if (dateText != null) {
                canvas.drawText(dateText, x, y, paint);
            }
            return overlay;
        }

        @Override
        public void setUp(int width, int height) {
            // The card is square, so the width alone sets the side used for every viewport.
            mSize = width;
            mVideo = new FullFrameRect(new Texture2dProgram(Texture2dProgram.TEXTURE_EXT));
            mOverlay = new FullFrameRect(new Texture2dProgram(Texture2dProgram.TEXTURE_2D));
            // The text never changes, so it is drawn into one texture here rather than on every
            // frame.
            Bitmap overlay = drawOverlay(width);
            mOverlayTexture = Texture2dProgram.loadTexture(overlay);
            overlay.recycle();
        }

        @Override
        public void draw(int textureId, float[] texMatrix, long presentationTimeUs) {
            GLES20.glViewport(0, 0, mSize, mSize);
            // The back colour's alpha is ignored; the clear colour always uses alpha 1, so the
            // card is opaque.
            GLES20.glClearColor(Color.red(backColor) / 255f, Color.green(backColor) / 255f, Color.blue(backColor) / 255f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // The video band is 9/16 of the side and centred vertically: at 640 it is 360 high and
            // starts 140 px up from the bottom.
            int videoHeight = mSize * 9 / 16;
            GLES20.glViewport(0, (mSize - videoHeight) / 2, mSize, videoHeight);
            mVideo.drawFrame(textureId, texMatrix);
            // The viewport returns to the full square so the text texture lines up with the
            // positions drawOverlay used.
            GLES20.glViewport(0, 0, mSize, mSize);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            mOverlay.drawFrame(mOverlayTexture, Texture2dProgram.BITMAP_MATRIX);
            GLES20.glDisable(GLES20.GL_BLEND);
        }

        @Override
        public void release() {
            if (mVideo != null) mVideo.release(true);
            if (mOverlay != null) mOverlay.release(true);
            GLES20.glDeleteTextures(1, new int[]{mOverlayTexture}, 0);
        }
    }
}
