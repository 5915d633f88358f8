/*
 * Defines single-letter status codes for recording, editing, upload and finish; isDirector always
 * returns true and update does nothing.
 */
package com.melrero.android.collavo.data;

import android.content.Context;

public class ProjectParse {
    static public final String CollavoStatusRecording = "R";
    static public final String CollavoStatusEditing = "E";
    static public final String CollavoStatusUpload = "U";
    static public final String CollavoStatusFinish = "F";

    public boolean isDirector(Context context) {
        return true;
    }

    public void update(Project project) {
    }
}
