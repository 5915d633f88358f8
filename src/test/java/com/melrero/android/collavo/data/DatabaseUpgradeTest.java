/*
 * Checks that a database left at schema version 2, holding one project row and one clip row, keeps
 * both rows once the app opens it. The @Before hook writes the old tables and version directly
 * with SQLiteDatabase; the two tests then read through Project and ParseController in opposite
 * orders, so either reader can be the one that first opens and upgrades the file.
 */
package com.melrero.android.collavo.data;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.melrero.android.collavo.net.ParseController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An install two versions back keeps its projects and clips once the app opens its database. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void installAtVersion2() {
        // The file has to be the app's own database, collavo.db, or the app would never see these
        // old tables.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("collavo.db"), null);
        db.execSQL("CREATE TABLE tb_projects (_id INTEGER PRIMARY KEY AUTOINCREMENT, project_id TEXT, project_size INTEGER,"
                + " cur_size INTEGER DEFAULT 0, location TEXT, status TEXT, create_date DATETIME, is_director INTEGER DEFAULT 1, file_name TEXT)");
        db.execSQL("CREATE TABLE tb_clips (_id INTEGER PRIMARY KEY AUTOINCREMENT, project_id INTEGER, clip_id TEXT, file_name TEXT,"
                + " length INTEGER, clip_order INTEGER DEFAULT 1000, location TEXT, create_date DATETIME)");
        // The project gets _id 1 from AUTOINCREMENT and the clip's project_id 1 points at it;
        // cur_size 3 is the value the tests read back.
        db.execSQL("INSERT INTO tb_projects (project_size, cur_size, status, create_date) VALUES (32, 3, 'R', '2016-05-01 10:00:00')");
        db.execSQL("INSERT INTO tb_clips (project_id, file_name, length, create_date) VALUES (1, 'a.mp4', 3, '2016-05-01 10:00:00')");
        // The stored user version 2 is what the app's open compares against its current version to
        // decide on an upgrade.
        db.setVersion(2);
        db.close();
    }

    @Test
    public void openedFirstForItsProjects() {
        Project project = Project.getProject(app, 1);
        assertEquals(3, project.curSize);
        assertEquals(1, ParseController.getClipListFromDb(app, 1).size());
    }

    @Test
    public void openedFirstForItsClips() {
        assertEquals(1, ParseController.getClipListFromDb(app, 1).size());
        assertEquals(3, Project.getProject(app, 1).curSize);
    }
}
