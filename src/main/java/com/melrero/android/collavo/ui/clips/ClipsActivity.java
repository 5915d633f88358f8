/*
 * Shows a project's clips in a horizontal strip, along with the project's recorded seconds and a
 * progress bar toward its size limit. init looks the project up by its id extra and builds the
 * adapter. loadClips, which runs again on every resume, reloads the project from ProjectManager
 * and fetches the clip list from ParseController. Only a director gets drag-to-reorder and
 * swipe-to-delete. Videos are imported through VideoChooserManager: results come back through
 * onActivityResult, which hands them to onVideoChosen or onError, and clips of 60 seconds or less
 * go on to the trim screen. ClipsAdapter reads and writes project, progressDialog and
 * videoChooserManager directly.
 */
package com.melrero.android.collavo.ui.clips;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kbeanie.imagechooser.api.ChosenVideo;
import com.kbeanie.imagechooser.api.VideoChooserListener;
import com.kbeanie.imagechooser.api.VideoChooserManager;
import com.melrero.android.collavo.R;
import com.melrero.android.collavo.data.Clip;
import com.melrero.android.collavo.data.Project;
import com.melrero.android.collavo.data.ProjectManager;
import com.melrero.android.collavo.media.MediaUtil;
import com.melrero.android.collavo.net.ParseController;
import com.melrero.android.collavo.ui.DownloadMergeActivity;
import com.melrero.android.collavo.ui.FullsizeVideoView;
import com.melrero.android.collavo.ui.RecordActivity;

import java.io.File;
import java.util.ArrayList;

public class ClipsActivity extends Activity implements VideoChooserListener {
    ClipsAdapter adapter;
    RecyclerView mRecyclerView;
    ProgressBar progressBar;
    ItemTouchHelper mItemTouchHelper;
    Project project;
    File mProjectDir;

    /**
     * Id of the clip to scroll to after the next successful load. -1 means none, and it is reset
     * to -1 after one load so later refreshes keep the user's scroll position.
     */
    long targetClip = -1;

    /**
     * Public so ClipsAdapter's import cell can show the dialog and create the chooser with this
     * activity as its listener.
     */
    public ProgressDialog progressDialog;
    public VideoChooserManager videoChooserManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clips);

        Intent intent = getIntent();
        // With no launching intent there is no project id to load, so the screen closes.
        if (intent == null) {
            finish();
        } else {
            ImageView mBlurPreview = (ImageView) findViewById(R.id.camera_blurpreview);
            int drawableRes = R.drawable.camera_blurpreview0;
            // Math.random() * 14 truncates to 0..13, so this picks one of 14 drawable ids counted
            // up from camera_blurpreview0.
            drawableRes += (int)(Math.random() * 14);
            mBlurPreview.setImageResource(drawableRes);

            // The dialog cannot be cancelled by the user, so every chooser path must dismiss it in
            // code: cancelled result, trim-screen result, onError, the over-length alert, or the
            // hand-off to trim.
            progressDialog = new ProgressDialog(this, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK);
            progressDialog.setMessage("Loading...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            init(intent);
        }
    }

    protected void init(Intent intent) {
        // A missing extra gives id 0. If no project matches, getProjectById gives null and the
        // screen finishes before any view is wired.
        long id = intent.getLongExtra("project", 0);
        targetClip = intent.getLongExtra("clipId", -1);
        ProjectManager pm = new ProjectManager(this);
        pm.open();
        project = pm.getProjectById(id);
        pm.close();
        if (project == null) {
            finish();
        } else {
            progressBar = (ProgressBar) findViewById(R.id.progress_bar);

            mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);

            mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            mRecyclerView.setHasFixedSize(true);

            // The adapter reads project.isShared() in its constructor, so project must already be
            // loaded at this point.
            adapter = new ClipsAdapter(this, mRecyclerView);
            mRecyclerView.setAdapter(adapter);

            // Only a director gets the touch helper. For other users mItemTouchHelper stays null
            // and the edit hint is hidden.
            if (project.isDirector) {
                ItemTouchHelper.Callback callback = new ClipsItemTouchHelperCallback(adapter);
                mItemTouchHelper = new ItemTouchHelper(callback);
                mItemTouchHelper.attachToRecyclerView(mRecyclerView);
                findViewById(R.id.clip_edit_text).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.clip_edit_text).setVisibility(View.GONE);
            }

            mProjectDir = MediaUtil.getProjectDir(id);

            View btn = findViewById(R.id.camera_btn);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), RecordActivity.class);
                    // These flags reuse an existing record screen instead of stacking a new one.
                    // finish() then removes this screen from the back stack.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("project", project._id);
                    startActivity(intent);
                    finish();
                }
            });

            btn = findViewById(R.id.filter_btn);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), DownloadMergeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("project", project._id);
                    startActivity(intent);
                    finish();
                }
            });

            btn = findViewById(R.id.play_btn);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Non-directors only get an explanation dialog. A director with a non-empty
                    // adapter opens the merge screen with fromFilter set, and the result comes
                    // back as FILTER_PROJECT_RESULT.
                    if (!project.isDirector) {
                        new AlertDialog.Builder(ClipsActivity.this)
                                .setTitle(R.string.clip_edit_director_only_title)
                                .setMessage(R.string.clip_edit_director_only_msg)
                                .setPositiveButton(R.string.base_ok, null)
                                .create()
                                .show();
                    } else if (adapter.getItemCount() != 0) {
                        Intent intent = new Intent(ClipsActivity.this, DownloadMergeActivity.class);
                        intent.putExtra("project", project._id);
                        intent.putExtra("fromFilter", true);
                        startActivityForResult(intent, FILTER_PROJECT_RESULT);
                    }
                }
            });

            loadClips(true);

            // The trim extra opens the video picker at once. It uses the same request code 295
            // that onActivityResult routes to the chooser.
            if (intent.getBooleanExtra("trim", false)) {
                if (videoChooserManager == null) {
                    File cacheDir = MediaUtil.getCacheDir();
                    if (cacheDir != null) {
                        videoChooserManager = new VideoChooserManager(this, 295, cacheDir.getAbsolutePath());
                    } else {
                        videoChooserManager = new VideoChooserManager(this, 295);
                    }
                    videoChooserManager.setVideoChooserListener(this);
                }
                // A failure to open the picker is only printed, and the screen stays as it is.
                try {
                    videoChooserManager.choose();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reloads the project so curSize and projectSize reflect recent recording or deletion. If the
     * project is gone, the screen closes. The refresh flag is passed on to
     * ParseController.getClipList.
     */
    protected void loadClips(boolean refresh) {
        showProgress();

        ProjectManager pm = new ProjectManager(this);
        pm.open();
        project = pm.getProjectById(project._id);
        pm.close();
        if (project == null) {
            finish();
            return;
        }

        TextView textView = (TextView) findViewById(R.id.time_text);
        // Shows whole seconds; for example curSize 12 gives "12 s".
        textView.setText(String.format("%d s", project.curSize));

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.record_progress_bar);
        progressBar.setMax(project.projectSize);
        progressBar.setProgress(project.curSize);

        ParseController.getClipList(this, project, new ParseController.ClipListListener() {
            @Override
            public void onClipList(ArrayList<Clip> clipList) {
                // The list may arrive after the user has left. A finishing activity skips the
                // update because onDestroy has already released the adapter.
                if (!isFinishing()) {
                    hideProgress();
                    adapter.setClipsList(clipList);
                    adapter.notifyDataSetChanged();

                    if (targetClip != -1) {
                        // Searches by clip id and scrolls to the index of the first match. If no
                        // clip matches, nothing scrolls, but targetClip is still cleared.
                        for (int i=0 ; i<clipList.size() ; ++i) {
                            if (clipList.get(i)._id == targetClip) {
                                mRecyclerView.scrollToPosition(i);
                                break;
                            }
                        }
                        targetClip = -1;
                    }
                }
            }
        }, refresh);
    }

    /**
     * Called from the adapter's delete callback with the project's new total seconds. Storing it
     * in project.curSize means the next cell bind computes button states from the new value. The
     * work is posted with runOnUiThread because it touches views.
     */
    public void updateClipsNumTime(final int time) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                project.curSize = time;
                TextView textView = (TextView) findViewById(R.id.time_text);
                textView.setText(String.format("%d s", time));

                ProgressBar progressBar = (ProgressBar) findViewById(R.id.record_progress_bar);
                progressBar.setProgress(time);
            }
        });
    }

    /**
     * Back presses are ignored, so the user leaves only through the camera, filter or play
     * buttons.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from the trim or record screens shows the current
        // clip list and totals.
        loadClips(true);
    }

    @Override
    protected void onDestroy() {
        // After this, adapter callbacks that are still pending find a null activity and return
        // early. showProgress and hideProgress also check for the null bar.
        progressBar = null;
        if (adapter != null) {
            adapter.onDestroy();
            adapter = null;
        }
        super.onDestroy();
    }

    public Project getProject() {
        return project;
    }

    /**
     * Request code for the merge screen opened by the play button.
     */
    private final static int FILTER_PROJECT_RESULT = 40;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 295 is the chooser's request code. On success the dialog stays up while the chooser
        // processes the data and then calls onVideoChosen or onError. The chooser is rebuilt if
        // this activity lost it, for example after being recreated.
        if (requestCode == 295) {
            if (resultCode == RESULT_OK) {
                progressDialog.show();
                if (videoChooserManager == null) {
                    reinitializeVideoChooser();
                }
                videoChooserManager.submit(requestCode, data);
            } else {
                progressDialog.dismiss();
            }
        } else if (requestCode == FILTER_PROJECT_RESULT && resultCode == RESULT_OK) {
            Intent intent = new Intent(this, FullsizeVideoView.class);
            intent.putExtra("url", MediaUtil.getProjectDir(project._id) + File.separator + "_merged.mp4");
            startActivity(intent);
        } else if (requestCode == 41) {
            progressDialog.dismiss();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds the same chooser as init and the import cell do: it uses the cache directory when one
     * exists, otherwise the default location. It then calls reinitialize(null) before submit is
     * called.
     */
    private void reinitializeVideoChooser() {
        File cacheDir = MediaUtil.getCacheDir();
        if (cacheDir != null) {
            videoChooserManager = new VideoChooserManager(this, 295, cacheDir.getAbsolutePath());
        } else {
            videoChooserManager = new VideoChooserManager(this, 295);
        }
        videoChooserManager.setVideoChooserListener(this);
        videoChooserManager.reinitialize(null);
    }

    public void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }
    public void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The adapter calls this and setFilterBtnEnabled on every cell bind.
     */
    public void setCameraBtnEnabled(boolean enabled) {
        View btn = findViewById(R.id.camera_btn);
        btn.setEnabled(enabled);
    }
    public void setFilterBtnEnabled(boolean enabled) {
        View btn = findViewById(R.id.filter_btn);
        btn.setEnabled(enabled);
    }

    /**
     * Detaching and reattaching drops the helper's state for a swipe the user cancelled. Without
     * this, the swiped cell would stay out of place.
     */
    public void resetItemTouchHelper() {
        mItemTouchHelper.attachToRecyclerView(null);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);
    }

    ///////////////////////////////////////////////
    // Override video importer(START)
    ///////////////////////////////////////////////
    @Override
    public void onVideoChosen(final ChosenVideo chosenVideo) {
        // check for clip duration
        MediaMetadataRetriever m = new MediaMetadataRetriever();
        m.setDataSource(chosenVideo.getVideoFilePath());
        String durationStr = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // Duration is in milliseconds. For example, 61500 ms is 61.5 s and is rejected, while
        // exactly 60000 ms (60.0 s) is accepted. A file that names no duration goes on to the
        // trim screen, which plays it.
        long duration = durationStr != null ? Long.parseLong(durationStr) : 0;
        // Converts the duration to seconds as a float, so a 60.4 s clip is not rounded down to 60.
        float sec = (float)duration / 1000f;
        if (sec > 60) {
            // UI changes from this callback are posted with runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                    new AlertDialog.Builder(ClipsActivity.this)
                            .setMessage(R.string.clip_import_size_limit)
                            .setPositiveButton(R.string.base_done, null)
                            .create()
                            .show();
                }
            });
        } else {
            // The trim screen gets the project id and the chosen file's path.
            Intent intent = new Intent(this, ClipsTrimActivity.class);
            intent.putExtra("projectId", project._id);
            intent.putExtra("file", chosenVideo.getVideoFilePath());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This screen finishes below, so its dialog goes now.
                    progressDialog.dismiss();
                }
            });
            // The trim result comes back as request code 41.
            startActivityForResult(intent, 41);

            finish();
        }
    }

    @Override
    public void onError(String s) {
        // The chooser's message is only logged; the user sees the dialog close and nothing else.
        Log.i("ERROR", s);
        progressDialog.dismiss();
    }
    ///////////////////////////////////////////////
    // Override video importer(END)
    ///////////////////////////////////////////////
}
