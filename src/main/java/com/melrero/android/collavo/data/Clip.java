/*
 * Holds one clip row from tb_clips in memory and links it to an optional ClipParse server object.
 * A Clip is either built fresh or read from a ClipManager cursor. Equality and hashing rest only
 * on the local row id. Server-side access is reported through callback interfaces rather than
 * return values.
 */
package com.melrero.android.collavo.data;

import android.content.Context;
import android.database.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Clip {

    /**
     * Stays -1 until ClipManager.addClip stores the row; while it is -1, addClip leaves the id out
     * so SQLite assigns one.
     */
    public long _id = -1; // db id

    public long projectId;
    public String clipId = null; // server object id
    public String fileName;
    public Date createdDate;
    public String location;

    public int size;
    public int order = 1000;
    public int isFront = 0;

    public ClipParse parseObj = null;

    public Clip() {
        createdDate = new Date();
    }

    /**
     * Reads the row the cursor currently points at, so the caller must position it first;
     * ClipManager moves to the first row before calling.
     */
    public Clip(Cursor c) {

        _id = c.getLong(c.getColumnIndex(ClipManager.C_ITEM_ID));
        projectId = c.getLong(c.getColumnIndex(ClipManager.C_PROJECT_ID));
        size = c.getInt(c.getColumnIndex(ClipManager.C_CLIP_SIZE));
        clipId = c.getString(c.getColumnIndex(ClipManager.C_SERVER_ID));
        location = c.getString(c.getColumnIndex(ClipManager.C_LOCATION));
        order = c.getInt(c.getColumnIndex(ClipManager.C_ORDER));
        fileName = c.getString(c.getColumnIndex(ClipManager.C_FILE_NAME));
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // createdDate stays null if the stored text does not match the pattern ClipManager writes,
        // because this constructor sets no default.
        try {
            createdDate = df.parse(c.getString(c.getColumnIndex(ClipManager.C_CREATE_DATE)));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean equals(Object o) {

        // Clips with the same _id are equal, so all unsaved clips (_id -1) match each other;
        // objects of other types fall back to identity.
        if (o instanceof Clip == false) {
            return super.equals(o);
        }

        Clip item = (Clip) o;

        return _id == item._id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id the same way Long.hashCode does: _id 5 gives 5, and _id -1 gives 0.
        return (int) (_id ^ (_id >>> 32));
    }

    /**
     * Calls the listener synchronously with the cached parseObj, or with null when there is no
     * server id or nothing is cached.
     */
    public void getParseObject(Context ctx, GetParseListener op, boolean b) {
        if (clipId == null) {
            op.onParseObj(null);
            return;
        }

        if (parseObj == null) {
            op.onParseObj(null);
            return;
        }

        op.onParseObj(parseObj);

    } // end of method

    public void update() {
        if (parseObj != null)
            parseObj.update(this);
    }

    /**
     * Reports onError("Error") at once; onFinished and onProgress are not called here.
     */
    public void cacheFile(Context ctx, CacheCallback callback) {

        callback.onError("Error");
    }

    public interface GetParseListener {
        public void onParseObj(ClipParse obj);
    }

    public interface CacheCallback {
        public void onFinished();

        public void onError(String errStr);

        public void onProgress(int len);
    }

} // end of class
