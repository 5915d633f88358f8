/*
 * One ViewPager page showing a single artwork's full image from assets, with left and right arrows
 * that page the enclosing ViewPager. The page index and page count come from the arguments bundle
 * filled in newInstance, and the arrows hide on the first and last pages. The container passed to
 * onCreateView is cast to ViewPager, so the fragment must be hosted by one.
 */
package com.melrero.android.collavo.ui.artwork;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melrero.android.collavo.R;

import java.io.IOException;
import java.io.InputStream;

public class ArtworkFragment extends Fragment {

    int mNum = 0;
    int size = 0;
    Artwork currentArtwork;
    /**
     * Holds the left arrow and then the right arrow while onCreateView sets them up.
     */
    View btn;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // num is this page's index and size the page count; both default to 0 when no arguments
        // are set.
        mNum    = getArguments() != null ? getArguments().getInt("num")     : 0;
        size    = getArguments() != null ? getArguments().getInt("size")    : 0;
        currentArtwork = getArguments().getParcelable("artwork");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_artwork, container, false);
        // Arrow clicks move this pager by one page with animation.
        final ViewPager vp = (ViewPager)container;

        if(mNum == 0){
            btn = v.findViewById(R.id.left_arrow);
            btn.setVisibility(View.INVISIBLE);
        } else {
            btn = v.findViewById(R.id.left_arrow);
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vp.setCurrentItem(mNum - 1, true);
                }
            });
        }

        // For example, with size 5 the page at index 4 hides its right arrow; with size 1 the only
        // page hides both arrows.
        if(mNum == (size - 1)){
            btn = v.findViewById(R.id.right_arrow);
            btn.setVisibility(View.INVISIBLE);
        } else {
            btn = v.findViewById(R.id.right_arrow);
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vp.setCurrentItem(mNum + 1, true);
                }
            });
        }

        InputStream istr = null;
        try {
            // The full image path is asked from the artwork, and the whole file is decoded into
            // one bitmap.
            istr = v.getContext().getAssets().open(currentArtwork.getImagePath());
            Bitmap bitmap = BitmapFactory.decodeStream(istr);

            ImageView img = (ImageView)v.findViewById(R.id.intro_img);
            img.setImageBitmap(bitmap);
            istr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return v;
    }

    /**
     * Values go into the arguments bundle, which the framework keeps when it recreates the
     * fragment, so onCreate reads them back from there.
     */
    public static Fragment newInstance(int num, int size, Artwork artwork) {
        ArtworkFragment fragment = new ArtworkFragment();
        final Bundle args = new Bundle();

        args.putInt("num", num);
        args.putInt("size", size);
        args.putParcelable("artwork", artwork);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
