/*
 * Stores project records in the tb_projects table of the collavo.db SQLite database. The table is
 * built from the DB_COLUMNS list. A caller first calls open, which retries until it gets a
 * writable database and then issues CREATE TABLE IF NOT EXISTS. After that the query, insert and
 * delete methods all use the shared mDb handle, and close drops both the helper and the handle.
 * The insert and both delete methods run in a transaction and swallow exceptions, so a failed
 * write rolls back instead of throwing.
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

public class ProjectManager {
    public static final String TABLE_NAME = "tb_projects";

    /**
     * Each row holds a column name and its SQL type. createTable joins the rows into the table
     * definition, and getColumns takes the names for every query, so this order is the column
     * order that Project receives. A column added here reaches only newly created tables; existing
     * ones need an ALTER step in onUpgrade, like the campaign columns.
     */
    private static final String[][] DB_COLUMNS = {
            {"_id", "INTEGER PRIMARY KEY AUTOINCREMENT"},
            {"project_id", "TEXT"},
            {"project_size", "INTEGER"},
            {"cur_size", "INTEGER DEFAULT 0"},
            {"location", "TEXT"},
            {"status", "TEXT"},
            {"create_date", "DATETIME"},
            {"is_director", "INTEGER DEFAULT 1"},
            {"file_name", "TEXT"},
            {"campaign_id", "TEXT"},
            {"campaign_video_id", "TEXT"}
    };

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb = null;
	private static class DatabaseHelper extends SQLiteOpenHelper {
		private static final String DATABASE_NAME = "collavo.db";
		/**
		 * Raising this number makes onUpgrade run on the next open, with the stored version passed
		 * as oldVersion.
		 */
		private static final int DATABASE_VERSION = 4;

		DatabaseHelper(Context ctx) {
			super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Nothing is created here; tb_projects comes from createTable, which open calls after the
		 * database is obtained.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Each step runs for every older version, so an install two versions back gets both.
			if ( oldVersion <= 2 ) {
				db.execSQL("ALTER TABLE tb_clips ADD COLUMN isfront INTEGER DEFAULT 0");
			}
			if ( oldVersion <= 3 ) {
				db.execSQL("ALTER TABLE tb_projects ADD COLUMN campaign_id TEXT");
				db.execSQL("ALTER TABLE tb_projects ADD COLUMN campaign_video_id TEXT");
			}
		}

		/**
		 * Counts sqlite_master rows of type table with this name. It returns false when db is
		 * null, when the query throws, or when the count is zero, and it closes the cursor in
		 * every case.
		 */
		private boolean hasTable( SQLiteDatabase db, String tableName ) {
			String sql = String.format("SELECT COUNT(*) FROM sqlite_master WHERE type='table' and name='%s'", tableName);
			Cursor cursor = null;
			boolean result = false;
			try {
			    if ( db != null ) {
					cursor = db.rawQuery(sql, null);
					if ( cursor != null ) {
						cursor.moveToFirst();
						if ( cursor.getCount() > 0 ) {
							if ( cursor.getInt(0) > 0 ) {
								result = true;
							}
						}
					}
                }
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if ( cursor != null ) {
					cursor.close();
				}
			}
			return result;
		}

	}

	/**
	 * Only the application context is kept, so a held manager does not hold on to the caller's
	 * Activity.
	 */
	public ProjectManager(Context context) {
        if (null != context) {
		    mContext = context.getApplicationContext();
        }
	}

    /**
     * Returns null when the manager is not open. Otherwise it returns rows newest first, already
     * moved to the first row; the caller must close the cursor.
     */
    public Cursor getList() {
        Cursor cursor = null;
        if (mDb == null) return null;
        cursor = mDb.query(TABLE_NAME, getColumns(), null, null, null, null, "create_date DESC");
        cursor.moveToFirst();
        return cursor;
    }

    public Project addProject(Project project) {
        try {
            mDb.beginTransaction();
            ContentValues values = new ContentValues(9);
            // With _id at -1, AUTOINCREMENT assigns a new id. A set _id that matches an existing
            // row makes CONFLICT_REPLACE replace that whole row, so any field left out here comes
            // back NULL or at its default.
            if ( project._id != -1 ) values.put("_id", project._id);
            if ( project.projectId != null ) values.put("project_id", project.projectId);
            values.put("project_size", project.projectSize);
            values.put("cur_size", project.curSize);
            values.put("is_director", project.isDirector?1:0);
            if ( project.campaignId != null ) values.put("campaign_id", project.campaignId);
            if ( project.campaignVideoId != null ) values.put("campaign_video_id", project.campaignVideoId);
            if ( project.location != null ) values.put("location", project.location);
            if ( project.fileName != null ) values.put("file_name", project.fileName);
            values.put("status", project.status);
            // The zero-padded fields run from year down to seconds, so string order matches time
            // order for the create_date DESC sort in getList.
            SimpleDateFormat DBFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            values.put("create_date", DBFormatter.format(project.createdDate));
            // The new row id, or -1 on failure, is written back into the same project that is
            // returned.
            project._id = mDb.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);

            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mDb.endTransaction();
        }

        return project;
    }

    /**
     * A null projectId returns null without a query. If several rows match, the first one returned
     * is used, since no order is given.
     */
    public Project getProjectByProjectId(String projectId) {
        Project project = null;
        if ( projectId != null ) {
            Cursor cursor = mDb.query(TABLE_NAME, getColumns(), "project_id = ?", new String[] { projectId }, null, null, null);
            cursor.moveToFirst();
            if ( cursor.getCount() <= 0 ) {
                cursor.close();
            } else {
                project = new Project(cursor);
                cursor.close();
            }
        }

        return project;
    }

    /**
     * Matches the row _id and returns null when no row has it.
     */
    public Project getProjectById(long id) {
        Project projectInfo = null;
        Cursor cursor = mDb.query(TABLE_NAME, getColumns(), "_id = '" + id + "'", null, null, null, null);
        cursor.moveToFirst();
        if ( cursor.getCount() <= 0 ) {
            cursor.close();
        } else {
            projectInfo = new Project(cursor);
            cursor.close();
        }
        return projectInfo;
    }

	public void deleteAllSharedProjects() {
		try {
			mDb.beginTransaction();

			// Removes rows that have a project_id but no file_name. If the delete throws, the
			// exception is dropped and the transaction rolls back.
			mDb.delete(TABLE_NAME, "project_id NOT NULL AND file_name IS NULL", null );
			mDb.setTransactionSuccessful();
		} catch (Exception e) { 
		} finally { 
			mDb.endTransaction(); 
		}
	}

	public void deleteProject(long projectId) {
		try {
			mDb.beginTransaction();

            // The argument is matched against the row _id, not the project_id column.
            mDb.delete(TABLE_NAME, "_id = " + projectId, null);
			mDb.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			mDb.endTransaction();
		}
	}

    private String[] getColumns() {
        String[] columns = new String[DB_COLUMNS.length];
        for (int i = 0; i < DB_COLUMNS.length; i++) {
            columns[i] = DB_COLUMNS[i][0];
        }
        return columns;
    }

	/**
	 * Closing the helper also closes its database. Clearing both fields lets a later open build a
	 * fresh helper.
	 */
	public void close() {
		if ( mDbHelper != null && mDb.isOpen() ) {
			mDb.close();
			mDbHelper.close();
		}
		mDbHelper = null;
		mDb = null;
	}

	Context mContext;
	/**
	 * Loops with no retry limit, sleeping 1 ms after each failed attempt, so a database that never
	 * opens blocks the calling thread. When already open it goes straight to createTable and
	 * returns its result.
	 */
	public boolean open() throws SQLException {
		while (mDb == null) {
			try {
				mDbHelper = new DatabaseHelper(mContext);
				mDb = mDbHelper.getWritableDatabase();

			} catch (Exception e) {
				e.printStackTrace();
				try {
					Thread.sleep(1);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}

		return createTable(TABLE_NAME, DB_COLUMNS);
	}

	public SQLiteDatabase getDB() {
		return mDbHelper != null ? mDbHelper.getWritableDatabase() : null;
	}

	/**
	 * For example, {{"a","TEXT"},{"b","INTEGER"}} gives "CREATE TABLE IF NOT EXISTS t (a TEXT,b
	 * INTEGER);", with commas only between entries. It returns false when the manager is closed or
	 * when execSQL throws.
	 */
	public boolean createTable(String tableName, String[][] values) {
		boolean ret = true;
		String createSql = "CREATE TABLE IF NOT EXISTS ";
		createSql += tableName;
		createSql += " ";

		createSql += "(";
		for ( int i = 0; i < values.length; i ++ ) {
			createSql += values[i][0];
			createSql += " ";
			createSql += values[i][1];
			if ( i !=  ( values.length - 1 ) ) {
				createSql += ",";
			}
		}
		createSql += ");";

		try {
			SQLiteDatabase db = getDB();
			if ( db != null ) {
				db.execSQL(createSql);
			} else {
				return false;
			}
		} catch ( Exception ex ) {
			ret = false;
		}
		return ret;
	}

	/**
	 * Returns -1 when the manager is closed or the query yields no row.
	 */
	public int getCount(String tableName) {
		int count = -1;
		String sqlSelect = String.format("SELECT COUNT(*) FROM %s", tableName);
		SQLiteDatabase db = getDB();
		if ( db != null ) {
			Cursor cs = db.rawQuery(sqlSelect, null);
			if ( cs != null && cs.moveToFirst() ) {
				count = cs.getInt(0);
				cs.close();
			} else if ( cs != null ) {
				cs.close();
			}
		}
		return count;
	}

	public boolean quietMode = false;
	/**
	 * Always ends with close, so a manager the caller had already opened is closed after this
	 * call.
	 */
	public int getCount() {
		open();
		int count = getCount(TABLE_NAME);
		close();

		return count;
	}
}
