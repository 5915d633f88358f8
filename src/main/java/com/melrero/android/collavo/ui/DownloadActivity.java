package com.melrero.android.collavo.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.melrero.android.collavo.R;
import com.melrero.android.collavo.data.Project;
import com.melrero.android.collavo.data.ProjectManager;

import java.io.File;

/**
 * Gets a shared project's finished video, by the project's server id. Where the video is on the
 * device it is handed back as "fileName"; this version holds no server to fetch it from, so
 * otherwise the download fails, as Clip.cacheFile does.
 */
public class DownloadActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ProjectManager pm = new ProjectManager(this);
        pm.open();
        Project project = pm.getProjectByProjectId(getIntent().getStringExtra("project"));
        pm.close();

        if (project != null && project.fileName != null && new File(project.fileName).exists()) {
            setResult(RESULT_OK, new Intent().putExtra("fileName", project.fileName));
        } else {
            Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
