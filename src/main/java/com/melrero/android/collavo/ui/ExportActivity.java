package com.melrero.android.collavo.ui;

import android.app.Activity;
import android.os.Bundle;

import com.melrero.android.collavo.R;

/**
 * Makes the project's finished video from the filter screen's choices.
 */
public class ExportActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export);
    }
}
