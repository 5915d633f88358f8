package com.melrero.android.collavo;

import com.melrero.android.collavo.data.Project;

import org.robolectric.RuntimeEnvironment;

/** Projects as the tests start from them: 32 s long, stored. */
public class Projects {

    public static Project stored(String status, int curSize) {
        Project project = new Project();
        project.projectSize = 32;
        project.curSize = curSize;
        project.status = status;
        project.updateLocal(RuntimeEnvironment.getApplication());
        return project;
    }
}
