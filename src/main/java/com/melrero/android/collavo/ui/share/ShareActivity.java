/*
 * Offers two ways to share a project's video: opening the overlay editor, or sending the file to
 * any app through the system chooser. A "fromFilter" extra decides whether the screen shows an
 * exit button leading to the main screen or a back button that simply finishes. The back key, by
 * contrast, always returns to the main screen with the project id.
 */
package com.melrero.android.collavo.ui.share;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import com.melrero.android.collavo.R;
import com.melrero.android.collavo.data.Project;
import com.melrero.android.collavo.data.ProjectManager;
import com.melrero.android.collavo.ui.MainActivity;

public class ShareActivity extends Activity
{
    Project mProject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        init(intent);
    }

    @Override
    public void onBackPressed() {
        // Unlike the on-screen back button, the back key goes to MainActivity whether or not
        // "fromFilter" was set.
        Intent intentProject = new Intent(getApplicationContext(), MainActivity.class);
        intentProject.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intentProject.putExtra("project", mProject._id);
        intentProject.putExtra("isStart", false);
        startActivity(intentProject);
        finish();
    }

    protected void init(Intent intent) {
        // Random one of 14 consecutive blur backgrounds
        ImageView mBlurPreview = (ImageView)findViewById(R.id.camera_blurpreview);
        // Math.random() lies in [0, 1), so the product lies in [0, 14) and the cast gives 0 to 13.
        // Example: 0.5 gives 7, which selects blur_1 + 7.
        mBlurPreview.setImageResource(R.drawable.blur_1 + (int)(Math.random() * 14.));

        // A missing extra gives id 0, which is looked up like any other id.
        long projId = intent.getLongExtra("project", 0);

        ProjectManager pHelper = new ProjectManager(this);
        pHelper.open();
        mProject = pHelper.getProjectById(projId);
        pHelper.close();

        findViewById(R.id.share_insta).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentInsta = new Intent(ShareActivity.this, InstasizeActivity.class);
                intentInsta.putExtra("project", mProject._id);
                startActivity(intentInsta);

                // This screen closes once the editor is started.
                finish();
            }
        });

        findViewById(R.id.share_other).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTo();
            }
        });

        // Only the presence of the extra matters, not its value.
        if (intent.hasExtra("fromFilter")) {
            findViewById(R.id.back_btn).setVisibility(View.GONE);
            findViewById(R.id.exit_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intentProject = new Intent(getApplicationContext(), MainActivity.class);
                    intentProject.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intentProject.putExtra("project", mProject._id);
                    intentProject.putExtra("isStart", false);
                    startActivity(intentProject);
                    finish();
                }
            });
        } else {
            findViewById(R.id.exit_btn).setVisibility(View.GONE);
            findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A plain finish returns to whatever activity lies beneath, unlike the exit
                    // button, which always goes to MainActivity.
                    finish();
                }
            });
        }
    }

    protected void shareTo()
    {
        // Scan first so the video gets a content uri to share
        MediaScannerConnection.scanFile(this,
                new String[] { mProject.fileName }, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        // Built inside the callback because the uri exists only after the scan
                        // completes.
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);

                        // The type comes from the "mp4" extension, not from the file name, so
                        // every share declares the video as mp4.
                        shareIntent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension("mp4"));
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

                        // Wrapping the intent in a chooser, titled from a string resource, lets
                        // the user pick the target app on each share.
                        startActivity(Intent.createChooser(shareIntent, getText(R.string.menu_share_send)));
                    }
                });
    }
}
