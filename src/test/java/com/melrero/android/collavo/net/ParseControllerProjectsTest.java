package com.melrero.android.collavo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.melrero.android.collavo.data.Clip;
import com.melrero.android.collavo.data.MLocationManager;
import com.melrero.android.collavo.data.Project;
import com.melrero.android.collavo.data.ProjectManager;
import com.melrero.android.collavo.media.MediaUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The project and clip store as the feed, the recorder and the clips screen use it. */
@RunWith(RobolectricTestRunner.class)
public class ParseControllerProjectsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // the launcher starts the location manager on the main thread, before any clip is saved
        MLocationManager.getInstance(app);
        // saveClip names the project's place in an AsyncTask: run it at once, in order
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private Project addProject(int curSize, long createdAt) {
        Project project = new Project();
        project.projectSize = 32;
        project.curSize = curSize;
        project.status = "R";
        project.createdDate = new Date(createdAt);
        ProjectManager pm = new ProjectManager(app);
        pm.open();
        pm.addProject(project);
        pm.close();
        return project;
    }

    private Clip clip(Project project, int size, int order) throws IOException {
        Clip clip = new Clip();
        clip.projectId = project._id;
        clip.size = size;
        clip.order = order;
        File file = new File(MediaUtil.getOutputMediaFileUri(MediaUtil.getProjectDir(project._id), "dat").getPath());
        file.createNewFile();
        clip.fileName = file.getAbsolutePath();
        return clip;
    }

    @Test
    public void projectsComeNewestFirstAndClipsInTheirOrder() throws IOException {
        Project older = addProject(0, 1_000_000_000_000L);
        Project newer = addProject(0, 1_600_000_000_000L);

        List<Project> projects = ParseController.getProjectListFromDb(app);
        assertEquals(newer._id, projects.get(0)._id);
        assertEquals(older._id, projects.get(1)._id);
        assertTrue(projects.get(0).isDirector);

        ParseController.saveClip(app, newer, clip(newer, 2, 2), null);
        ParseController.saveClip(app, newer, clip(newer, 4, 1), null);

        List<Clip> clips = ParseController.getClipListFromDb(app, newer._id);
        assertEquals(2, clips.size());
        assertEquals(4, clips.get(0).size);
        assertEquals(2, clips.get(1).size);
        assertTrue(ParseController.getClipListFromDb(app, older._id).isEmpty());
    }

    @Test
    public void deleteClipLowersCurSizeAndRemovesItsFile() throws IOException {
        Project project = addProject(6, 1_000L);
        Clip clip = clip(project, 4, 1);
        ParseController.saveClip(app, project, clip, null);
        final List<Integer> reported = new ArrayList<>();

        ParseController.deleteClip(app, clip, new ParseController.DeleteListener() {
            @Override
            public void onDelete(int _curSize) {
                reported.add(_curSize);
            }
        });

        assertEquals(2, (int) reported.get(0));
        assertEquals(2, Project.getProject(app, project._id).curSize);
        assertFalse(new File(clip.fileName).exists());
        assertTrue(ParseController.getClipListFromDb(app, project._id).isEmpty());
    }

    @Test
    public void deleteProjectRemovesItsRowsAndFolder() throws IOException {
        Project project = addProject(0, 1_000L);
        ParseController.saveClip(app, project, clip(project, 2, 1), null);
        File dir = MediaUtil.getProjectDir(project._id);

        ParseController.deleteProject(app, project);

        assertFalse(dir.exists());
        assertNull(Project.getProject(app, project._id));
        assertTrue(ParseController.getClipListFromDb(app, project._id).isEmpty());
    }
}
