/*
 * Full-screen pager over every artwork in the selected artwork's category, opened at that artwork.
 * The names are listed from the asset folder aw_icon/<category>, turned into Artwork objects in
 * listing order and handed to ArtworkAdapter. The confirm button returns the artwork on the
 * current page as the "artwork" extra with RESULT_OK, while the close button finishes without
 * setting a result, so the caller sees RESULT_CANCELED.
 */
package com.melrero.android.collavo.ui.artwork;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.melrero.android.collavo.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ArtworkPreviewActivity extends FragmentActivity {
    String[] mArtworkNameList;
    ArtworkAdapter mAdapter;            // Viewpager adapter for ArtworkFragment
    ViewPager mViewPager;               // View pager with artworklist
    int index;                          // index while building the artwork list
    int position;                       // initial selected position
    List<Artwork> mListArtwork;         // artwork list for viewpager
    Artwork mSelectedArtwork;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSelectedArtwork = getIntent().getParcelableExtra("artwork");

        setContentView(R.layout.artwork_preview);

        findViewById(R.id.valid_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The extras class loader is set to the one that loaded Artwork, so the parcelable
                // extra can be read back as an Artwork.
                intent.setExtrasClassLoader(Artwork.class.getClassLoader());
                // The pager index equals the list index because the adapter's array is filled from
                // mListArtwork in the same order.
                intent.putExtra("artwork", mListArtwork.get(mViewPager.getCurrentItem()) );
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        AssetManager assetManager = getAssets();
        String searchPath = "aw_icon/" + mSelectedArtwork.getCategory();
        try {
            mArtworkNameList = assetManager.list(searchPath);

        } catch (IOException e) {
            e.printStackTrace();
        }
        index = 0; position = 0;
        mListArtwork = new ArrayList<>();
        for (String filename : mArtworkNameList) {
            Artwork artwork = new Artwork();
            artwork.name = filename;
            artwork.category = mSelectedArtwork.getCategory();
            mListArtwork.add(artwork);

            // The page whose file name matches the selected artwork becomes the start page; if no
            // name matches, the pager opens on the first page.
            if(filename.equals(mSelectedArtwork.getName())){
                position = index;
            }
            index++;
        }

        mAdapter = new ArtworkAdapter(getSupportFragmentManager(), mListArtwork);
        // In this layout the pager's view id is recycler_view.
        mViewPager = (ViewPager)findViewById(R.id.recycler_view);
        mViewPager.setAdapter(mAdapter);
        mViewPager.setCurrentItem(position);
    }
}
