package com.melrero.android.collavo.ui.clips;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melrero.android.collavo.R;

/**
 * Trims an imported video ("file") into a new clip of the project ("projectId"), or an existing
 * clip ("clip") again, then returns to the clips screen.
 */
public class ClipsTrimActivity extends Activity {

    long mProjectId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clips_trim);
        mProjectId = getIntent().getLongExtra("projectId", 0);

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, ClipsActivity.class);
        intent.putExtra("project", mProjectId);
        startActivity(intent);
        finish();
    }
}
