package com.melrero.android.collavo.data;

import android.content.Context;
import android.database.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Holds one tb_projects row. An _id of -1 means the row was never stored, and
 * ProjectManager.addProject then lets SQLite assign the id.
 */
public class Project {

    public long _id = -1; // db id

    public String projectId = null; // server object id
    public int projectSize;
    public int curSize;
    public String location;
    public String status;
    public Date createdDate;
    public boolean isDirector = true; // the column's default
    public String fileName;
    public String campaignId;
    public String campaignVideoId;

    public ProjectParse parseObj = null;

    public Project() {
        createdDate = new Date();
    }

    /**
     * Reads the row at the cursor's current position, so the caller must have moved onto a row.
     */
    public Project(Cursor c) {
        _id = c.getLong(c.getColumnIndex("_id"));
        projectId = c.getString(c.getColumnIndex("project_id"));
        projectSize = c.getInt(c.getColumnIndex("project_size"));
        curSize = c.getInt(c.getColumnIndex("cur_size"));
        location = c.getString(c.getColumnIndex("location"));
        status = c.getString(c.getColumnIndex("status"));
        isDirector = c.getInt(c.getColumnIndex("is_director")) != 0;
        fileName = c.getString(c.getColumnIndex("file_name"));
        campaignId = c.getString(c.getColumnIndex("campaign_id"));
        campaignVideoId = c.getString(c.getColumnIndex("campaign_video_id"));
        // Same pattern that addProject writes with. If parsing fails, createdDate stays null.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            createdDate = df.parse(c.getString(c.getColumnIndex("create_date")));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public static Project getProject(Context ctx, long id) {
        ProjectManager pm = new ProjectManager(ctx);
        pm.open();
        Project project = pm.getProjectById(id);
        pm.close();
        return project;
    }

    /**
     * A project with a server id is shared with other users.
     */
    public boolean isShared() {
        return projectId != null;
    }

    /**
     * Calls the listener synchronously, with parseObj or with null when there is no server id or
     * no cached object.
     */
    public void getParseObject(Context ctx, GetParseListener op, boolean b) {
        if (projectId == null || parseObj == null) {
            op.onParseObj(null);
            return;
        }
        op.onParseObj(parseObj);
    }

    /**
     * Saves the row, and the server object when there is one.
     */
    public void update(Context ctx) {
        updateLocal(ctx);
        if (parseObj != null)
            parseObj.update(this);
    }

    public void updateLocal(Context ctx) {
        ProjectManager pm = new ProjectManager(ctx);
        pm.open();
        pm.addProject(this);
        pm.close();
    }

    /**
     * Takes the place name the location manager has found, if any, and saves the project.
     */
    public void updateLocation(Context ctx) {
        String place = MLocationManager.getInstance(ctx).getLocationStr();
        if (place != null) {
            location = place;
        }
        update(ctx);
    }

    /**
     * The music runs as long as the project.
     */
    public int getBgmLength() {
        return projectSize;
    }

    public String getCreatedAtString() {
        return format("yyyy.MM.dd");
    }

    public String getCreatedAtStringWithSec() {
        return format("yyyy.MM.dd HH:mm:ss");
    }

    private String format(String pattern) {
        return createdDate == null ? "" : new SimpleDateFormat(pattern, Locale.getDefault()).format(createdDate);
    }

    /**
     * The first part of the place name, as in "Seoul" of "Seoul, Korea".
     */
    public String getTopLocationString(Context ctx) {
        if (location == null)
            return "";
        return location.split(",")[0].trim();
    }

    public interface GetParseListener {
        public void onParseObj(ProjectParse obj);
    }
}
