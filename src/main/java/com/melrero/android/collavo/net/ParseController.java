/*
 * Bridges the app's local stores and the Parse backend. Project and clip lists are read from
 * SQLite through ProjectManager and ClipManager, and clips and projects are inserted there or
 * deleted along with their media files. Background-music lists and counts come from the Parse
 * classes Music and MusicCategory, combined with Realm and asset counts for local songs. Every
 * method is static and no state is shared between calls; each manager is opened, used and closed
 * within one call. Results reach callers through the listener interfaces, either synchronously, on
 * the UI thread, or in Parse's background callbacks.
 */
package com.melrero.android.collavo.net;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.melrero.android.collavo.data.Clip;
import com.melrero.android.collavo.data.ClipManager;
import com.melrero.android.collavo.data.Music;
import com.melrero.android.collavo.data.MusicAsset;
import com.melrero.android.collavo.data.MusicRealm;
import com.melrero.android.collavo.data.Project;
import com.melrero.android.collavo.data.ProjectManager;
import com.melrero.android.collavo.data.RealmData;
import com.melrero.android.collavo.media.MediaUtil;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Parse server 관련 class
 *
 */

public class ParseController {

    /*-- public static method --*/

    // 온라인 상태 여부 확인
    public static boolean isOnline(Context context) {
        // A null context yields false; otherwise the active network must be connected or
        // connecting and must also be available.
        if (context != null) {
            ConnectivityManager cm =
                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnectedOrConnecting()
                    && netInfo.isAvailable()) {
                return true;
            }
        }
        return false;
    }

    // project list는 항상 DB에서 읽어옴
    public static void getProjectList(final Context _context,
                                      final ProjectListListener _listener,
                                      final boolean refresh,
                                      boolean checkOld) {

        // The listener is called synchronously on the caller's thread with the database result, so
        // it runs before this method returns.
        _listener.onProjectList(getProjectListFromDb(_context));
    }

    // SQLLite에서 project list 읽어오기
    public static ArrayList<Project> getProjectListFromDb(Context _context) {
        ArrayList<Project> projects;

        ProjectManager pm = new ProjectManager(_context);

        // If the database cannot be opened, an empty list is returned rather than null, so callers
        // can iterate without checks.
        boolean isOpen = pm.open();

        if (isOpen) {
            Cursor c = pm.getList();
            // Moving to the first row before sizing and looping lets the isAfterLast test stop
            // just past the final row; the count check covers an empty cursor.
            c.moveToFirst();
            projects = new ArrayList<Project>(c.getCount());
            if(c.getCount()>0) {
                while ( ! c.isAfterLast() ) {
                    Project  project = new Project(c);
                    projects.add(project);
                    c.moveToNext();
                }
            }
            c.close();
            pm.close();

        } else {
            projects = new ArrayList<Project>();
        }

        return projects;
    }

    // SQLLite에서 clip list 읽어오기
    public static void getClipList(final Context context, final Project project, final ClipListListener listener, boolean _mustUpdate) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The query runs inside this Runnable, so both the database read and the callback
                // happen on the UI thread of the Activity that context must be, or the cast fails
                // with ClassCastException.
                listener.onClipList(getClipListFromDb(context, project._id));
            }
        });

    }

    // SQLLite에서 clip list 읽어오기
    public static ArrayList<Clip> getClipListFromDb(Context _context, long _projectId) {
        ArrayList<Clip> clips;

        ClipManager cm = new ClipManager(_context);

        boolean isOpen = cm.open();

        if (isOpen) {
            Cursor c = cm.getList(_projectId);
            // A null cursor still closes the manager and falls back to an empty list, the same
            // result as a failed open.
            if (c == null) {
                cm.close();
                clips = new ArrayList<Clip>();
            } else {
                c.moveToFirst();
                clips = new ArrayList<Clip>(c.getCount());
                if(c.getCount()>0) {
                    while ( ! c.isAfterLast() ) {
                        Clip clip  = new Clip(c);
                        clips.add(clip);
                        c.moveToNext();
                    }
                }
                c.close();
                cm.close();
            }

        } else {
            clips = new ArrayList<Clip>();
        }

        return clips;
    }



    public static void saveClip(final Context _context,
                                final Project _project,
                                Clip _clip,
                                final SaveClipHandler handler) {

        // db에 insert
        ClipManager cm = new ClipManager(_context);
        if (cm.open()) {
            // The clip returned by addClip replaces the argument and is the one passed on; if the
            // database cannot be opened, the unsaved clip continues unchanged.
            _clip = cm.addClip(_clip);
            cm.close();
        }

        // 서버에 업로드
        if (_project.projectId != null) {
            uploadClip(_context, _project, _clip, handler);

        } else {
            // 서버에 project이 없으면 바로 업로드하거나 delete하지 않음.
            // 위치 정보만 업데이트
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void> () {
                @Override
                protected Void doInBackground(Void... params) {
                    // updateLocation runs on an AsyncTask worker thread, so saveClip returns
                    // before it finishes, and the handler is not called on this path.
                    _project.updateLocation(_context);
                    return null;
                }
            };
            task.execute((Void)null);
        }
    }


    // project 업로드
    public static void uploadProjectResult(final Context _context,
                                           final Project _project,
                                           final AmazonController.AmazonEventListener doneListener) {
        // Both a file name and a server projectId are required; if either is missing, the method
        // returns and doneListener is never called.
        if (_project.fileName == null || _project.projectId == null) {
            return;
        }

        AmazonController.getInstance(_context).uploadProject(_context, _project, doneListener);
    }


    // Clip 업로드
    public static void uploadClip(final Context _context,
                                  final Project _project,
                                  final Clip _clip,
                                  SaveClipHandler handler) {
        if (_project.projectId == null) {
            return;

        }

    }


    // clip 삭제
    public static void deleteClip(Context _context, Clip _clip, final DeleteListener listener) {
        if (_clip == null) {
            return;
        }

        // 미디어 파일 삭제
        if (_clip.fileName != null) {
            File f = new File(_clip.fileName);
            try {
                f.delete();
            } catch(Exception _e) {
                _e.printStackTrace();
            }
        }

        // 프로젝트의 용량 업데이트
        ProjectManager pm = new ProjectManager(_context);
        // Retries open every millisecond until it succeeds, blocking the calling thread for as
        // long as the database stays unavailable.
        while (!pm.open()) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Project p = pm.getProjectById(_clip.projectId);
        // Subtracts the clip's size from the project total and saves the project back with
        // addProject; for example, curSize 500 and a clip size of 120 store and report 380.
        p.curSize -= _clip.size;
        pm.addProject(p);
        pm.close();

        // DB에서 Clip 삭제
        ClipManager cm = new ClipManager(_context);
        boolean isOpen = cm.open();
        if (isOpen) {
            cm.delete(_clip._id);
            cm.close();
        }

        // Called synchronously after both database changes, with the project's updated size.
        listener.onDelete(p.curSize);
    }

    public interface DeleteListener {
        /**
         * Receives the project's remaining curSize after a clip has been removed.
         */
        void onDelete(int _curSize);
    }

    // project delete
    public static void deleteProject(Context _context, Project _project) {
        if (_project == null)
            return;

        // Removes the project's media directory first, then its clip rows, then the project row;
        // each database step is skipped when its manager fails to open.
        MediaUtil.deleteProjectDir(_project._id);

        ClipManager cm = new ClipManager(_context);
        if (cm.open()) {
            cm.deleteProject(_project._id);
            cm.close();
        }

        ProjectManager pm = new ProjectManager(_context);
        if (pm.open()) {
            pm.deleteProject(_project._id);
            pm.close();
        }
    }

    // BGM List 읽어오기
    public static void getBgmList(final Context _context, final int _length, final String _category,
                                  FindCallback<Music> callback) {
        // The category "New" selects songs flagged isNew instead of matching categories, and a
        // null category applies no category filter. Hidden songs and songs of other lengths are
        // excluded on every call.
        ParseQuery<Music> query = ParseQuery.getQuery("Music");

        query.setMaxCacheAge(TimeUnit.DAYS.toMillis(30));
        if (_category != null) {
            if (_category.equals("New")) {
                query.whereEqualTo("isNew", true);
            } else {
                query.whereEqualTo("categories", _category);
            }
        }
        query.whereNotEqualTo("hidden", true);
        query.whereEqualTo("length", _length);

        // Online, the network is tried first with the cache as fallback; offline, cached results
        // up to 30 days old are preferred before trying the network.
        if (isOnline(_context)) {
            // 온라인 상태인 경우
            query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);

        } else {
            query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);

        }

        query.orderByAscending("title");
        query.findInBackground(callback);
    }



    // BGM category list 받아오기
    public static void getBgmCategoryList(Context context, FindCallback<ParseObject> callback) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("MusicCategory");
        // Categories are cached for up to 60 days, twice as long as song lists.
        query.setMaxCacheAge(TimeUnit.DAYS.toMillis(60));
        if (isOnline(context)) {
            query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        } else {
            query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
        }

        // Outside Korea, judged by the default locale's country code, categories marked
        // isKoreanDedicated are excluded; in Korea every non-hidden category is listed by its
        // order field.
        if (! Locale.getDefault().getCountry().equalsIgnoreCase(Locale.KOREA.getCountry())) {
            query.whereEqualTo("isKoreanDedicated", false);
        }
        query.whereNotEqualTo("hidden", true);
        query.orderByAscending("order");
        query.findInBackground(callback);
    }


    // 신규 음악 개수
    public static void getNewBgmCount(final Context _context, final int _length, final BgmCountListener callback) {
        ParseQuery<Music> query = ParseQuery.getQuery("Music");
        query.whereEqualTo("isNew", true);
        query.whereEqualTo("length", _length);
        query.whereNotEqualTo("hidden", true);
        query.setMaxCacheAge(TimeUnit.DAYS.toMillis(1));
        // Unlike the list queries, the policy does not depend on isOnline, and cached results
        // older than one day are not used.
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.findInBackground(new FindCallback<Music>() {
            @Override
            public void done(List<Music> objects, ParseException e) {
                if (e != null) {
                    // A failed query reports -1 for all three counts, a value no successful query
                    // produces.
                    callback.onCount("New", -1, -1, -1);
                } else {

                    int localCount = 0;

                    for (Music music : objects) {
                        if (music.isCached()) {
                            localCount++;
                        }
                    }
                    // Here localCount is the number of new songs already cached, remoteCount is
                    // all new songs, and newCount is fixed at 0; for example, six new songs with
                    // two cached give onCount("New", 2, 6, 0).
                    callback.onCount("New", localCount, objects.size(), 0);
                }
            }
        });
    }

    public static void getBgmCount(final Context context, final int _length, final String category, final BgmCountListener callback) {
        // The local count adds Realm rows of the requested length, filtered with contains on
        // categories when a category is given, to the size of the MusicAsset list for the same
        // length and category.
        Realm realm = RealmData.getRealm(context);
        RealmQuery<MusicRealm> realmQuery = realm.where(MusicRealm.class);
        realmQuery.equalTo("length", _length);
        if (category != null) {
            realmQuery.contains("categories", category);
        }
        long count = realmQuery.count();
        count += MusicAsset.getAssetBgmList(context, _length, category).size();
        // The Realm is closed before any network work, so the callbacks capture only the plain
        // localCount.
        realm.close();
        final int localCount = (int) count;

        ParseQuery<Music> countQuery = ParseQuery.getQuery("Music");
        if (category != null)
            countQuery.whereEqualTo("categories", category);
        countQuery.whereEqualTo("length", _length);
        countQuery.whereNotEqualTo("hidden", true);
        countQuery.setMaxCacheAge(TimeUnit.DAYS.toMillis(30));
        countQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        // Two Parse queries run in sequence. This one counts all matching songs, and its callback
        // starts the search for new songs, so onCount is called once, after both have finished.
        countQuery.countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                int remoteCount = count;
                if (e != null) {
                    // If the server count fails, the local count stands in as the remote total and
                    // the new-song query still runs.
                    remoteCount = localCount;
                }
                final int finalRemoteCount = remoteCount;

                ParseQuery<Music> query = ParseQuery.getQuery("Music");
                if (category != null)
                    query.whereEqualTo("categories", category);
                query.whereEqualTo("length", _length);
                query.whereEqualTo("isNew", true);
                query.whereNotEqualTo("hidden", true);
                query.setMaxCacheAge(TimeUnit.DAYS.toMillis(30));
                query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
                query.findInBackground(new FindCallback<Music>() {
                    @Override
                    public void done(List<Music> objects, ParseException e) {
                        if (e != null) {
                            // When the new-song search fails, the remote total is still reported,
                            // with newCount 0.
                            callback.onCount(category, localCount, finalRemoteCount, 0);
                        } else {
                            int newCount = 0;
                            for (Music music : objects) {
                                // New songs not yet cached count as new; for example, 3 Realm rows
                                // plus 2 assets, 12 songs on the server and 4 new ones with 1
                                // cached give onCount(category, 5, 12, 3).
                                if (!music.isCached()) {
                                    newCount++;
                                }
                            }
                            callback.onCount(category, localCount, finalRemoteCount, newCount);
                        }
                    }
                });
            }
        });

    }

    /*-- Static interface --*/

    // project list loaded
    public interface ProjectListListener {
        void onProjectList(ArrayList<Project> projects);
    }

    // clip list loaded
    public interface ClipListListener {
        void onClipList(ArrayList<Clip> clips);
    }

    public interface SaveClipHandler {

    }




    public interface BgmCountListener {
        /**
         * The meaning of localCount depends on the caller: getBgmCount passes songs available on
         * the device, while getNewBgmCount passes cached new songs.
         */
        void onCount(String category, int localCount, int remoteCount, int newCount);
    }
}
