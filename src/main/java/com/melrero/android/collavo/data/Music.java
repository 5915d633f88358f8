/*
 * Represents a background music track that can come from a Parse server record, a built-in app
 * asset or a user-picked local file, chosen by the type field, and resolves it to a local file or
 * a remote URL for playback. getCached picks the local path for each type and isCached tests it.
 * getPlayableUri returns that path or, for an uncached server track, the audioFile URL after a
 * blocking fetch. saveCache downloads the audio into the bgm directory, but first fetches the
 * ending credit video through downloadCredit when the record names one, then calls itself again.
 * getMusic turns an id into either an asset track or a cached-else-network Parse query.
 */
package com.melrero.android.collavo.data;

import android.content.Context;
import android.text.TextUtils;

import com.melrero.android.collavo.media.MediaUtil;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ProgressCallback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

@ParseClassName("Music")
public class Music extends ParseObject {

    /**
     * Receives the outcome of saveCache: onSaved gets the absolute path of the written file, or
     * null when no file could be produced, and onProgress gets the percentage passed through from
     * a background Parse download.
     */
    public interface OnSavedListener {
        void onSaved(String uri);

        void onProgress(int percent);
    }

    public static final int PARSE_TYPE = 0;
    public static final int ASSET_TYPE = 1;
    public static final int MYBGM_TYPE = 2;
    /**
     * Decides where the audio lives and changes what getObjectId, getCached and isCached return;
     * it stays PARSE_TYPE unless the two-argument constructor sets another value.
     */
    int type = PARSE_TYPE;
    /**
     * Needed only by ASSET_TYPE tracks, to open the packaged asset in getCachedForAsset; the
     * no-argument constructor leaves it null.
     */
    Context mContext;

    /**
     * Parse subclassing creates registered subclasses through a public no-argument constructor, so
     * objects loaded by queries or createWithoutData are server tracks.
     */
    public Music(){
        type = PARSE_TYPE;
    }

    /**
     * Used for asset and local-file tracks; getMusic and MusicAsset.getAssetBgmList then fill
     * title and length with put.
     */
    public Music(int type, Context context){
        this.type = type;
        mContext = context;
    }

    /**
     * Writes into getCached(). Exceptions are only printed and nothing is returned; a file that
     * could not be written whole is deleted, so callers tell by isCached().
     */
    protected void saveToFile(byte[] data) {
        ByteArrayInputStream reader = null;
        BufferedOutputStream writer = null;
        try {
            reader = new ByteArrayInputStream(data);
            // FileOutputStream truncates any older file at this path, and the 32 KB buffer matches
            // the copy chunk below.
            writer = new BufferedOutputStream(new FileOutputStream(getCached()), 32768);
            byte[] buff = new byte[32768];
            // For a ByteArrayInputStream, available() is the count of unread bytes, so the loop
            // ends once all of data is copied; for example, 70,000 bytes go out as chunks of
            // 32768, 32768 and 4464.
            while (reader.available() > 0) {
                int read = reader.read(buff);
                if (read > 0) writer.write(buff, 0, read);
            }
        } catch (Exception e) {
            e.printStackTrace();
            getCached().delete();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean isCached() {
        // Asset and local-file tracks count as present without touching disk; for assets the copy
        // happens lazily inside getCached.
        if (type == ASSET_TYPE || type == MYBGM_TYPE) {
            return true;
        }
        File bgmFile = getCached();
        return (bgmFile != null && bgmFile.exists());
    }

    public String getPlayableUri() {
        String uri = null;
        switch (type) {
            case ASSET_TYPE:
            case MYBGM_TYPE:
                // An asset whose copy failed has no file to play.
                File cached = getCached();
                uri = cached != null ? cached.getAbsolutePath() : null;
                break;
            default:
                // A local copy exists, so its path is returned; saveCache still runs without a
                // listener, which starts the ending credit download when the credit file is
                // missing.
                if (isCached()) {
                    saveCache();
                    uri = getCached().getAbsolutePath();
                } else {
                    // fetchIfNeeded blocks the calling thread on the network when the record has
                    // no data yet; this branch returns the remote audioFile URL, not a local file.
                    try {
                        this.fetchIfNeeded();
                    } catch (ParseException e) {
                        e.printStackTrace();
                        return null;
                    }
                    ParseFile bgmFile = this.getParseFile("audioFile");
                    uri = bgmFile.getUrl();
                }
                break;
        }
        return uri;
    }

    public void saveCache() {
        saveCache(null);
    }

    /**
     * Order matters: the credit video is made present first, then the audio. With no audioFile key
     * it returns at once and never calls the listener.
     */
    public void saveCache(OnSavedListener listener) {
        if( !has("audioFile") ) return;


        File creditFile = getCredit();
        // getCredit is null when no credit name is set, which skips this step. Otherwise a missing
        // credit file triggers downloadCredit, and only its success calls saveCache again, so a
        // failed credit download ends here with no listener callback.
        if( creditFile != null && !creditFile.exists() ){
            downloadCredit(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject parseObject, ParseException e) {
                    if( e == null ) saveCache(listener);
                }
            });
            return;
        }

        ParseFile bgmFile = this.getParseFile("audioFile");

        // An existing file skips the download and reports its path at once.
        if (isCached()) {
            if (listener != null)
                listener.onSaved(getCached().getAbsolutePath());
            return;
        }

        if (bgmFile == null) {
            if (listener != null)
                listener.onSaved(null);
            return;
        }

        // Bytes already held in memory are written on this thread. Otherwise they are downloaded
        // in the background and written in the callback, with progress forwarded to the listener.
        if (bgmFile.isDataAvailable()) {
            try {
                saveToFile(bgmFile.getData());
                // isCached is checked again because saveToFile deletes a partial file rather than
                // throwing, so a failed write reports null.
                if (listener != null)
                    listener.onSaved(isCached() ? getCached().getAbsolutePath() : null);
            } catch (ParseException e) {
                e.printStackTrace();
                if (listener != null)
                    listener.onSaved(null);
            }
        } else {
            bgmFile.getDataInBackground(new GetDataCallback() {
                                            @Override
                                            public void done(byte[] bytes, ParseException e) {
                                                if (e != null) {
                                                    e.printStackTrace();
                                                    if (listener != null)
                                                        listener.onSaved(null);
                                                } else {
                                                    saveToFile(bytes);
                                                    if (listener != null)
                                                        listener.onSaved(isCached() ? getCached().getAbsolutePath() : null);
                                                }
                                            }
                                        },
                    new ProgressCallback() {
                        @Override
                        public void done(Integer percentDone) {
                            if (listener != null) listener.onProgress(percentDone);
                        }
                    });
        }
    }

    /**
     * Looks up the EndingCredit row whose name equals this track's endingCreditName, then writes
     * its file bytes to getCredit(). The callback's object argument is always null; only the
     * exception separates success (null) from failure, and write errors are wrapped in a
     * ParseException built from their cause.
     */
    public void downloadCredit(final GetCallback<ParseObject> callback){
        ParseQuery<ParseObject> query = ParseQuery.getQuery("EndingCredit");
        query.whereEqualTo("name", getString("endingCreditName"));
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                if( e != null ) callback.done(null, e);
                else {
                    ParseFile creditFile = parseObject.getParseFile("file");
                    // Uses the same copy loop as saveToFile, either right here when the bytes are
                    // already loaded or inside the background data callback.
                    if( creditFile.isDataAvailable() ) {
                        ByteArrayInputStream reader = null;
                        BufferedOutputStream writer = null;
                        try {
                            reader = new ByteArrayInputStream(creditFile.getData());
                            writer = new BufferedOutputStream(new FileOutputStream(getCredit()), 32768);
                            byte[] buff = new byte[32768];
                            while (reader.available() > 0) {
                                int read = reader.read(buff);
                                if (read > 0) writer.write(buff, 0, read);
                            }
                            callback.done(null, null);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            callback.done(null, new ParseException(ex.getCause()));
                        } finally {
                            if (reader != null) {
                                try {
                                    reader.close();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                            }
                            if (writer != null) {
                                try {
                                    writer.close();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    } else {
                        creditFile.getDataInBackground(new GetDataCallback() {
                            @Override
                            public void done(byte[] bytes, ParseException e) {
                                if( e != null ) callback.done(null, e);
                                else {
                                    ByteArrayInputStream reader = null;
                                    BufferedOutputStream writer = null;
                                    try {
                                        reader = new ByteArrayInputStream(bytes);
                                        writer = new BufferedOutputStream(new FileOutputStream(getCredit()), 32768);
                                        byte[] buff = new byte[32768];
                                        while (reader.available() > 0) {
                                            int read = reader.read(buff);
                                            if (read > 0) writer.write(buff, 0, read);
                                        }
                                        callback.done(null, null);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        callback.done(null, new ParseException(ex.getCause()));
                                    } finally {
                                        if (reader != null) {
                                            try {
                                                reader.close();
                                            } catch (IOException e1) {
                                                e1.printStackTrace();
                                            }
                                        }
                                        if (writer != null) {
                                            try {
                                                writer.close();
                                            } catch (IOException e1) {
                                                e1.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });

    }

    /**
     * Server tracks map to <bgm dir>/<objectId>.m4a, and the directory is created when absent; the
     * file itself may not exist yet, so callers check exists() or isCached().
     */
    public File getCached() {
        File bgmFile = null;
        if (type == ASSET_TYPE) {
            bgmFile = getCachedForAsset();
        } else if (type == MYBGM_TYPE) {
            bgmFile = getCachedForMyBgm();
        } else {
            File cacheDir = new File(MediaUtil.getBgmDir().getAbsolutePath());
            if (!cacheDir.exists()) cacheDir.mkdirs();

            bgmFile = new File(cacheDir.getAbsolutePath() + File.separator + getObjectId() + ".m4a");
        }
        return bgmFile;
    }

    /**
     * Returns null when endingCreditName is absent or empty, which saveCache reads as no credit
     * needed; otherwise it returns <bgm dir>/<name>.mp4 whether or not that file exists.
     */
    public File getCredit() {
        File creditFile = null;
        if (has("endingCreditName") && !TextUtils.isEmpty(getString("endingCreditName"))) {
            File cacheDir = new File(MediaUtil.getBgmDir().getAbsolutePath());
            creditFile = new File(cacheDir.getAbsolutePath() + File.separator + getString("endingCreditName") + ".mp4");
        }
        return creditFile;
    }

    /**
     * An id of the form title_length whose title is a built-in asset is decoded locally and
     * answered at once, with no network; for example, Aloha_30 splits at the last underscore into
     * title Aloha and length 30. Any other id is treated as a Parse objectId and read from the
     * local query cache when it is younger than 30 days, else from the network.
     */
    public static void getMusic(Context context, String objectId, GetCallback<Music> callback) {
        if (objectId.contains("_") && MusicAsset.containsInAsset(objectId.substring(0, objectId.lastIndexOf("_")))) {
            Music newMusic = new Music(ASSET_TYPE, context);
            String title = objectId.substring(0, objectId.lastIndexOf("_"));
            int length = Integer.parseInt(objectId.substring(objectId.lastIndexOf("_") + 1, objectId.length()));
            newMusic.put("title", title);
            newMusic.put("length", length);
            callback.done(newMusic, null);
        } else {
            ParseQuery<Music> query = ParseQuery.getQuery(Music.class);
            query.setMaxCacheAge(TimeUnit.DAYS.toMillis(30));
            query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
            query.getInBackground(objectId, callback);
        }
    }

    /**
     * Copies the packaged asset bgm/<title>_<length>.m4a into the bgm directory on first use and
     * returns the copy, or null when the copy fails.
     */
    protected File getCachedForAsset() {
        File cacheDir = new File(MediaUtil.getBgmDir().getAbsolutePath());
        if (!cacheDir.exists()) cacheDir.mkdirs();
        File bgmFile = new File(cacheDir.getAbsolutePath() + File.separator + getObjectId() + ".m4a");
        // Copying only when the file is absent lets later calls reuse the same file.
        if (!bgmFile.exists()) {
            try {
                BufferedOutputStream writer = new BufferedOutputStream(new FileOutputStream(bgmFile), 32768);
                BufferedInputStream reader = new BufferedInputStream(mContext.getAssets().open("bgm/" + getObjectId() + ".m4a"), 32768);
                byte[] buff = new byte[32768];
                while (reader.available() > 0) {
                    int read = reader.read(buff);
                    if (read > 0) writer.write(buff, 0, read);
                }
                writer.flush();
                writer.close();
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
                // A part-copied file would pass for the track later.
                bgmFile.delete();
                bgmFile = null;
            }
        }
        return bgmFile;
    }

    /**
     * A local-file track keeps its path in the _uri field; the File is built from it without
     * checking that it exists.
     */
    protected File getCachedForMyBgm() {
        return new File(getString("_uri"));
    }

    /**
     * Asset tracks have no server id, so one is built as title_length; for example, Aloha with
     * length 30 gives Aloha_30. getMusic parses this form back, and the asset file names use it.
     */
    @Override
    public String getObjectId() {
        return (type == ASSET_TYPE)? getString("title")+"_"+getInt("length") : super.getObjectId();
    }
}
