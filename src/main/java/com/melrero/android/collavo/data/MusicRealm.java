/*
 * Stores server tracks in a local Realm database and merges them with the built-in tracks into the
 * list offered for a given length and category. addMusic copies a Parse Music into a row keyed by
 * objectId inside one transaction. getList rebuilds Music objects from the matching rows.
 * validateDB removes rows whose audio file is no longer on disk.
 */
package com.melrero.android.collavo.data;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;

public class MusicRealm extends RealmObject {

    @PrimaryKey
    private String objectId;

    private String title;
    private int length;
    /**
     * Category names are joined by commas, for example Calm,Happy, because the row holds one
     * string; getList splits them back.
     */
    private String categories;
    private String endingCreditName;

    /**
     * The Parse updatedAt of the last copy, which getNewMusic uses to skip rows that are already
     * current.
     */
    private java.util.Date lastUpdated;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getCategories() {
        return categories;
    }

    public void setCategories(String categories) {
        this.categories = categories;
    }

    public String getEndingCreditName() {
        return endingCreditName;
    }

    public void setEndingCreditName(String endingCreditName) {
        this.endingCreditName = endingCreditName;
    }

    public java.util.Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(java.util.Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    /**
     * Must run inside a write transaction because it may create the row. Returns null when the
     * stored row is not older than the server's updatedAt, leaving the row untouched; otherwise it
     * returns the created or refreshed row.
     */
    public static MusicRealm getNewMusic(Realm realm, Music music){
        RealmQuery<MusicRealm> query = realm.where(MusicRealm.class);
        query.equalTo("objectId", music.getObjectId());
        MusicRealm newMusic = query.findFirst();
        if( newMusic == null) newMusic = realm.createObject(MusicRealm.class);
        else if( !newMusic.getLastUpdated().before(music.getUpdatedAt()) ) return null; // 最新の場合は何もしない

        newMusic.setObjectId(music.getObjectId());
        newMusic.setTitle(music.getString("title"));
        newMusic.setLength(music.getInt("length"));

        // An empty credit name is not written, so a refresh keeps any name stored earlier.
        if( !TextUtils.isEmpty(music.getString("endingCreditName")) ) {
            newMusic.setEndingCreditName(music.getString("endingCreditName"));
        }

        newMusic.setLastUpdated(music.getUpdatedAt());

        if( music.getJSONArray("categories") != null ) {
            JSONArray categoryList = music.getJSONArray("categories");
            String categoryListStr = "";
            for (int i = 0; i < categoryList.length(); i++) {
                if( i > 0 ) categoryListStr += ",";
                categoryListStr += categoryList.optString(i);
            }
            newMusic.setCategories(categoryListStr);
        }
        return newMusic;
    }

    /**
     * Built-in titles are excluded because getList supplies them from MusicAsset; the null result
     * for an up-to-date row is simply ignored.
     */
    public static void addMusic(Realm realm, Music music){
        // ビルトインは登録しない
        if( !MusicAsset.containsInAsset(music.getString("title")) ) {
            realm.beginTransaction();
            getNewMusic(realm, music);
            realm.commitTransaction();
        }
    }

    public static ArrayList<Music> getList(Context context, Realm realm, int length, String category){
        RealmQuery<MusicRealm> query = realm.where(MusicRealm.class);
        query.equalTo("length", length);
        if( category != null ){
            // Realm's contains is a substring test on the comma-joined string, so the category
            // text is matched anywhere within it.
            query.contains("categories", category);
        }
        RealmResults<MusicRealm> result = query.findAll();

        // Built-in tracks go in first and a stored row with the same title is skipped, so the
        // asset version wins.
        ArrayMap<String, Music> bgmMap = MusicAsset.getAssetBgmList(context, length, category);

        for(MusicRealm music : result) {
            // The Music gets only an objectId and the copied fields, not loaded server data; as a
            // server track, its local file is <bgm dir>/<objectId>.m4a.
            Music newMusic = Music.createWithoutData(Music.class, music.getObjectId());
            newMusic.put("title", music.getTitle());
            newMusic.put("length", length);

            if( !TextUtils.isEmpty(music.getEndingCreditName()) ) newMusic.put("endingCreditName", music.getEndingCreditName());

            if( music.getCategories() != null ) newMusic.addAll("categories", Arrays.asList(music.getCategories().split(",")));

            if( !bgmMap.containsKey(music.getTitle()) ) bgmMap.put(music.getTitle(), newMusic);
        }

        ArrayList<Music> resultList = new ArrayList<>(result.size());
        for(Music music : bgmMap.values() ) resultList.add(music);

        return resultList;
    }

    /**
     * Deletes every row whose audio file is missing from the bgm directory. Rows are collected
     * first and removed afterwards, so the live results are not changed while they are being
     * iterated, and the whole pass runs in one transaction.
     */
    public static void validateDB(Realm realm){
        RealmQuery<MusicRealm> query = realm.where(MusicRealm.class);
        RealmResults<MusicRealm> results = query.findAll();

        realm.beginTransaction();

        ArrayList<MusicRealm> delList = new ArrayList<>();
        for(MusicRealm musicRealm : results){
            Music music = Music.createWithoutData(Music.class, musicRealm.getObjectId());
            if( !music.isCached() ) delList.add(musicRealm);
        }

        for(MusicRealm del : delList) del.removeFromRealm();

        realm.commitTransaction();
    }
}
