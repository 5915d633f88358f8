/*
 * Wraps the SQLite table tb_clips, which stores clips by project, with insert, lookup, count and
 * delete calls. getInstance builds a new, independent manager on every call. Each manager must
 * call open() before its queries work; open() opens collavo.db and runs CREATE TABLE IF NOT
 * EXISTS. Rows become Clip objects through the Clip cursor constructor, which reads columns by the
 * names defined here. Methods that return a Cursor leave it on its first row, and the caller reads
 * and closes it. close() drops the handle, so the next open() starts again.
 */
package com.melrero.android.collavo.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ClipManager {

    public static final String C_ITEM_ID = "_id";
    public static final String C_PROJECT_ID = "project_id";
    public static final String C_CLIP_SIZE = "length";
    public static final String C_SERVER_ID = "clip_id";
    public static final String C_FILE_NAME = "file_name";
    public static final String C_ORDER = "clip_order";
    public static final String C_LOCATION = "location";
    public static final String C_CREATE_DATE = "create_date";
    public static final String C_IS_FRONT = "isfront";

    public static final String TABLE_NAME = "tb_clips";

    /**
     * Pairs of column name and SQL type, in the order getColumns and createTable use. _id
     * autoincrements, and clip_order defaults to 1000, matching Clip.order.
     */
    private static final String[][] DB_COLUMNS = new String[][]{{C_ITEM_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"},
            {C_PROJECT_ID, "INTEGER"}, {C_SERVER_ID, "TEXT"},
            {C_FILE_NAME, "TEXT"}, {C_CLIP_SIZE, "INTEGER"}, {C_ORDER, "INTEGER DEFAULT 1000"},
            {C_LOCATION, "TEXT"},
            {C_CREATE_DATE, "DATETIME"}, {C_IS_FRONT, "INTEGER"}};

    /**
     * Both fields are null until open() and again after close(). Most lookups test mDb first, but
     * getCount and getFileName use it directly and need open() to have run.
     */
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb = null;

    public boolean quietMode = false;

    Context mContext;

    public ClipManager(Context context) {

        mContext = context.getApplicationContext();
    }

    public static ClipManager getInstance(Context context) {

        return new ClipManager(context);
    }

    /**
     * Sorts by clip_order, then by creation time. Dates are stored as fixed-width yyyy-MM-dd
     * HH:mm:ss text, so text order follows time order. Returns null if open() has not been called.
     */
    public Cursor getList(long pid) {

        Cursor c = null;

        if (mDb != null) {
            c = mDb.query(TABLE_NAME, getColumns(), C_PROJECT_ID + " = '" + pid + "'", null, null, null,
                    C_ORDER + " ASC, " + C_CREATE_DATE + " ASC");

            c.moveToFirst();
        }

        return c;
    } // end of method

    /**
     * Fetches every matching row only to read the count, then closes the cursor; a project with no
     * clips gives 0.
     */
    public int getCount(long pid) {

        Cursor c = mDb.query(TABLE_NAME, getColumns(), C_PROJECT_ID + " = '" + pid + "'", null, null, null, null);

        c.moveToFirst();
        int count = c.getCount();

        c.close();

        return count;
    }

    /**
     * Binds the server id as an argument and builds a Clip from the first match only. Returns null
     * when nothing matches or the database is not open.
     */
    public Clip getClipByParseId(String id) {

        Clip clip = null;

        if (mDb != null) {

            Cursor c = mDb.query(TABLE_NAME, getColumns(), C_SERVER_ID + " = ?", new String[]{id}, null, null, null);

            c.moveToFirst();

            if (c.getCount() <= 0) {
                c.close();
                return null;
            }

            clip = new Clip(c);

            c.close();
        }

        return clip;
    }

    public Clip getClipById(long id) {

        Clip clip = null;

        if (mDb != null) {

            Cursor c = mDb.query(TABLE_NAME, getColumns(), C_ITEM_ID + " = '" + id + "'", null, null, null, null);

            c.moveToFirst();

            if (c.getCount() <= 0) {
                c.close();
                return null;
            }

            clip = new Clip(c);

            c.close();
        }

        return clip;
    }


    /**
     * With _id -1 the id is left out, so SQLite assigns the next one. Any other id uses
     * CONFLICT_REPLACE, which deletes an existing row with that id before inserting. The new or
     * reused row id is written back into clip._id.
     */
    public Clip addClip(Clip clip) {

        try {

            mDb.beginTransaction();

            ContentValues cv = new ContentValues(9);

            if (clip._id != -1) {
                cv.put(C_ITEM_ID, clip._id);
            }

            cv.put(C_PROJECT_ID, clip.projectId);
            if (clip.fileName != null)
                cv.put(C_FILE_NAME, clip.fileName);

            cv.put(C_CLIP_SIZE, clip.size);
            cv.put(C_LOCATION, clip.location);
            cv.put(C_ORDER, clip.order);
            cv.put(C_IS_FRONT, clip.isFront);

            if (clip.clipId != null)
                cv.put(C_SERVER_ID, clip.clipId);

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            cv.put(C_CREATE_DATE, df.format(clip.createdDate));

            // insertWithOnConflict returns -1 when the insert fails, which resets clip._id to -1
            // instead of throwing.
            clip._id = mDb.insertWithOnConflict(TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);

            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mDb.endTransaction();
        }

        return clip;
    }


    /**
     * Returns the file name of the first row with that server id, or null when no row matches.
     */
    public String getFileName(String parseId) {

        String result = null;

        Cursor c = mDb.query(TABLE_NAME, getColumns(), C_SERVER_ID + " = ?", new String[]{parseId}, null, null, null);

        c.moveToFirst();

        if (c.getCount() <= 0) {
            c.close();
            return null;
        }

        result = c.getString(c.getColumnIndex(C_FILE_NAME));

        c.close();

        return result;
    }


    /**
     * Removes every clip of the project in one transaction; a failure is printed and rolled back
     * without telling the caller.
     */
    public void deleteProject(long project_id) {
        try {

            mDb.beginTransaction();

            mDb.delete(TABLE_NAME, C_PROJECT_ID + " = " + project_id, null);

            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mDb.endTransaction();
        }
    }

    /**
     * Deletes by project_id in the same way deleteProject does, using server_pid as the project
     * id.
     */
    public void deleteAllSharedClips(long server_pid, boolean director) {

        try {

            mDb.beginTransaction();

            String query = C_PROJECT_ID + " = " + server_pid;

            mDb.delete(TABLE_NAME, query, null);

            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mDb.endTransaction();
        }

    }

    /**
     * Takes the first entry of each DB_COLUMNS pair, giving the nine names in declaration order:
     * _id, project_id, clip_id and so on.
     */
    private String[] getColumns() {

        String[] result = new String[DB_COLUMNS.length];

        for (int i = 0; i < DB_COLUMNS.length; i++)
            result[i] = DB_COLUMNS[i][0];

        return result;
    }

    /**
     * Closes only when open() succeeded and the database is still open; the fields are reset
     * either way, so the next open() builds a new helper.
     */
    public void close() {

        if (mDbHelper != null && mDb.isOpen()) {
            mDb.close();
            mDbHelper.close();
        }

        mDbHelper = null;
        mDb = null;
    }

    /**
     * Opens the database once per open/close cycle, then runs the create-if-absent statement on
     * every call; returns false if that statement fails.
     */
    public boolean open() throws SQLException {

        if (mDb == null) {
            mDbHelper = new DatabaseHelper(mContext);
            mDb = mDbHelper.getWritableDatabase();
        }

        return createTable(TABLE_NAME, DB_COLUMNS);
    }

    /**
     * Returns null before open() and after close(); while the database stays open,
     * SQLiteOpenHelper hands back the same instance.
     */
    public SQLiteDatabase getDB() {

        if (mDbHelper == null)
            return null;

        return mDbHelper.getWritableDatabase();
    }

    /**
     * Builds one statement from name/type pairs. For t with {{a, TEXT}, {b, INTEGER}} it yields
     * CREATE TABLE IF NOT EXISTS t (a TEXT,b INTEGER);, with no comma after the last column.
     */
    public boolean createTable(String tableName, String[][] columns) {

        String sql = "CREATE TABLE IF NOT EXISTS ";
        sql += tableName;
        sql += " ";
        sql += "(";

        for (int i = 0; i < columns.length; i++) {

            // noinspection StringConcatenationInLoop
            sql += columns[i][0];
            // noinspection StringConcatenationInLoop
            sql += " ";
            // noinspection StringConcatenationInLoop
            sql += columns[i][1];
            if (i != columns.length - 1)
                // noinspection StringConcatenationInLoop
                sql += ",";
        }

        sql += ");";

        try {

            SQLiteDatabase db = getDB();

            if (db == null)
                return false;

            db.execSQL(sql);

            return true;

        } catch (Exception e) {

            return false;
        }
    }

    /**
     * Runs the caller's where clause with bound arguments over all columns. Returns the cursor on
     * its first row, or null if the database is not open or the query throws.
     */
    public Cursor select(String where, String[] args) {

        Cursor c = null;

        try {

            SQLiteDatabase db = getDB();

            if (db == null)
                return null;

            c = db.query(TABLE_NAME, getColumns(), where, args, null, null, null);

            c.moveToFirst();

            return c;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the number of rows removed, which is 1 or 0 for a primary-key id; any exception,
     * including an unopened database, gives 0.
     */
    public int delete(long id) {

        try {
            return mDb.delete(TABLE_NAME, C_ITEM_ID + " = ?", new String[]{"" + id});

        } catch (Exception e) {
        }

        return 0;
    }

    /**
     * onCreate is empty because tables come from createTable, which open() runs once the helper
     * has returned a database.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "collavo.db";
        private static final int DATABASE_VERSION = 4;

        DatabaseHelper(Context ctx) {
            super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

        }

        /**
         * Each step runs for every older version, so an install two versions back gets both. From
         * 2, isfront is added with default 0. From 3, the campaign columns are added to
         * tb_projects, a table this class does not create.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            if (oldVersion <= 2) {

                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + C_IS_FRONT + " INTEGER DEFAULT 0");
            }

            if (oldVersion <= 3) {

                db.execSQL("ALTER TABLE tb_projects ADD COLUMN campaign_id TEXT");
                db.execSQL("ALTER TABLE tb_projects ADD COLUMN campaign_video_id TEXT");
            }

        }


        /**
         * Counts sqlite_master entries of type table with this name. Returns false for a null
         * database, a zero count or any error, and closes any cursor it opened.
         */
        private boolean hasTable(SQLiteDatabase db, String tableName) {

            String tableQuery = String.format("SELECT COUNT(*) FROM sqlite_master WHERE type='table' and name='%s'", tableName);

            Cursor c = null;
            boolean foundTable = false;

            try {

                if (db != null) {
                    c = db.rawQuery(tableQuery, null);

                    if (c != null) {
                        c.moveToFirst();
                        if (c.getCount() > 0) {
                            int ret = c.getInt(0);
                            if (ret > 0)
                                foundTable = true;
                        }
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (c != null && !c.isClosed())
                        c.close();
                } catch (Exception e) {
                }
            }
            return foundTable;
        }

    } // end of inner class

} // end of class
