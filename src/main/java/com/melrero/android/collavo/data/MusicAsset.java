/*
 * Holds the fixed list of built-in tracks with their mood categories and turns them into
 * ASSET_TYPE Music objects for a given length.
 */
package com.melrero.android.collavo.data;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import java.util.Arrays;
import java.util.List;

/**
 * 標準搭載楽曲のリスト
 */
public class MusicAsset {

    static MusicAsset DEF_BGM_LIST[] = new MusicAsset[] {
            new MusicAsset("City light", new String[] {"Calm", "Inspiring", "Romantic"}),
            new MusicAsset("Delight Piano", new String[] {"Happy", "Inspiring"}),
            new MusicAsset("Dew drops", new String[] {"Romantic", "Calm"}),
            new MusicAsset("Midnight run", new String[]{"Aggressive", "Dark"}),
            new MusicAsset("Pendulum", new String[]{"Inspiring", "Calm"}),
            new MusicAsset("Sunset Brazil", new String[]{"Calm", "Inspiring"}),
            new MusicAsset("Aloha", new String[] {"Bright", "Happy"}),
            new MusicAsset("Butterfly", new String[]{"Bright", "Inspiring"}),
            new MusicAsset("Green bean", new String[]{"Happy", "Bright"}),
            new MusicAsset("Madagascar", new String[]{"Bright", "Happy"}),
    };

    public String title;
    public List<String> categories;

    public MusicAsset(String title, String[] categories){
        this.title = title;
        this.categories = Arrays.asList(categories);
    }

    /**
     * Titles match case-insensitively, so getMusic and MusicRealm.addMusic recognise a built-in
     * title in any letter case; a null title returns false.
     */
    public static boolean containsInAsset(String musicTitle) {
        boolean result = false;
        for(MusicAsset music : DEF_BGM_LIST){
            if( music.title.equalsIgnoreCase(musicTitle) ) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * A null category returns every built-in track; otherwise only tracks listing that exact
     * category are returned. Each result is keyed by title and carries title, length and
     * categories, so its getObjectId becomes title_length, for example Pendulum_30.
     */
    public static ArrayMap<String, Music> getAssetBgmList(Context context, int length, String category){
        ArrayMap<String, Music> resultList = new ArrayMap<>();
        for(MusicAsset music : DEF_BGM_LIST){
            if( category == null ||  music.categories.contains(category)){
                Music newMusic = new Music(Music.ASSET_TYPE, context);
                newMusic.put("title", music.title);
                newMusic.put("length", length);
                newMusic.addAll("categories", music.categories);

                resultList.put(music.title, newMusic);
            }
        }
        return  resultList;
    }
}
