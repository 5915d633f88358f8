/*
 * Feeds a ViewPager with one ArtworkFragment per Artwork, reading pages from an array copied from
 * the given list. Each fragment gets its index and the total count, so it can decide which arrow
 * buttons to show.
 */
package com.melrero.android.collavo.ui.artwork;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * Artwork Adapter
 */
public class ArtworkAdapter extends FragmentStatePagerAdapter {

    Artwork[] artworkList = null;

    public ArtworkAdapter(FragmentManager fm, List<Artwork> artworks) {
        super(fm);
        setArtworkList(artworks);
    }

    @Override
    public Fragment getItem(int position) {
        return ArtworkFragment.newInstance(position, getCount(), artworkList[position]);
    }

    @Override
    public int getCount() {
        return artworkList.length;
    }

    public void setArtworkList(List<Artwork> artworks){
        // The old array's slots are cleared before the field points to a new array sized to the
        // list; toArray then fills it in list order.
        if(artworkList != null){
            for(int i=0; i<artworkList.length; i++){
                artworkList[i] = null;
            }
        }
        artworkList = new Artwork[artworks.size()];
        artworks.toArray(artworkList);
    }
}
