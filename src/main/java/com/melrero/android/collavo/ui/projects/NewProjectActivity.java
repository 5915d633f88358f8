/*
 * Offers two ways to start a project. Import builds a Project with projectSize 32, curSize 0 and
 * status "R", stores it through ProjectManager, then opens ClipsActivity in trim mode for that
 * project's _id. Record stores nothing here and opens RecordActivity with a length extra of 32.
 * Both paths finish this activity, so Back does not return to it.
 */
package com.melrero.android.collavo.ui.projects;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melrero.android.collavo.R;
import com.melrero.android.collavo.data.Project;
import com.melrero.android.collavo.data.ProjectManager;
import com.melrero.android.collavo.ui.RecordActivity;
import com.melrero.android.collavo.ui.clips.ClipsActivity;

public class NewProjectActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_project);

        findViewById(R.id.import_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Project mProject = new Project();
                // The same value 32 is passed as the record length below, so both paths start from
                // the same number.
                mProject.projectSize = 32;
                mProject.curSize = 0;
                mProject.status = "R";
                // The manager is opened only around the insert and closed before the next screen
                // starts.
                ProjectManager projectManager = new ProjectManager(NewProjectActivity.this);
                projectManager.open();
                projectManager.addProject(mProject);
                projectManager.close();

                Intent intent = new Intent(NewProjectActivity.this, ClipsActivity.class);
                intent.putExtra("trim", true);
                // The id put into the intent is read only after addProject has run.
                intent.putExtra("project", mProject._id);
                startActivity(intent);
                finish();
            }
        });

        findViewById(R.id.record_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewProjectActivity.this, RecordActivity.class);
                intent.putExtra("length", 32);
                startActivity(intent);
                finish();
            }
        });
    }

}
