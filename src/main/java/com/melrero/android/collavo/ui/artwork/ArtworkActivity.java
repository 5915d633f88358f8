/*
 * Lists the asset files under aw_icon/<category> for the category named in the launching intent
 * and adds one tile per file, showing its decoded icon, to a grid. Each tile carries its Artwork
 * as the view tag, and tapping a tile passes that Artwork to the preview screen as the "artwork"
 * extra. When the preview returns RESULT_OK, its result intent is handed unchanged to this
 * activity's caller and this screen closes, so a confirmed pick travels back up through each
 * screen.
 */
package com.melrero.android.collavo.ui.artwork;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.melrero.android.collavo.R;
import com.melrero.android.collavo.data.ActivityCode;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows list of artwork from assets
 */
public class ArtworkActivity extends AppCompatActivity {

    String[] mArtworkList;

    GridLayout mGridLayout;
    String mCategory;

    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bgm_category);

        // pick one of 14 consecutive blurred background drawables at random
        ImageView mBlurPreview = (ImageView) findViewById(R.id.camera_blurpreview);
        // The cast truncates, so the offset is 0 through 13 and is added to the first drawable id.
        mBlurPreview.setImageResource(R.drawable.camera_blurpreview0 + (int)(Math.random() * 14));

        mGridLayout = (GridLayout) findViewById(R.id.category_list_layout);

        Intent intent = getIntent();
        // Without an intent there is no category to list, so the screen closes instead of loading.
        if( intent == null ) {
            finish();
        } else {
            // mCategory must be set before loadArtwork, which builds the asset path from it; the
            // title comes from the entry with the same folder name in ArtworkCategory's fixed
            // list.
            mCategory = intent.getStringExtra("category");
            loadArtwork();
            setTitle(ArtworkCategory.getByCategory(mCategory).getTitle());
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void loadArtwork() {
        progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        // The grid is filled on the calling thread before this method returns, so the progress bar
        // stays hidden from the start.
        progressBar.setVisibility(View.GONE);

        AssetManager assetManager = getAssets();

        String searchPath = "aw_icon/" + mCategory;
        try {
            // AssetManager.list returns the entry names directly under the folder, for example the
            // files under aw_icon/Basic for the "Basic" category.
            mArtworkList = assetManager.list(searchPath);

        } catch (IOException e) {
            e.printStackTrace();
        }

        for (String filename : mArtworkList) {

            // Each Artwork holds only the file name and category; the icon path used below is
            // asked from it.
            Artwork artwork = new Artwork();
            artwork.name = filename;
            artwork.category = mCategory;

            View categoryView = View.inflate(this, R.layout.bgm_category_view, null);
            categoryView.setTag(artwork);

            View categ_back = categoryView.findViewById(R.id.categ_back);
            categ_back.setBackground(null);
            ImageView logo = (ImageView) categoryView.findViewById(R.id.categ_logo);

            try {
                InputStream istr = assetManager.open(artwork.getIconPath());
                Bitmap bitmap = BitmapFactory.decodeStream(istr);
                logo.setImageBitmap(bitmap);
                istr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            categoryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(v.getTag() != null) {
                        Intent intent = new Intent(getApplicationContext(), ArtworkPreviewActivity.class);
                        intent.putExtra("artwork", (Artwork) v.getTag());
                        // The request code is matched in onActivityResult below.
                        startActivityForResult(intent, ActivityCode.INTENT_PREVIEW);
                    }
                }
            });
            // Tiles are appended in the order the asset listing returned the names.
            mGridLayout.addView(categoryView);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch(item.getItemId()) {

            // The action bar's up arrow (enabled in onCreate) closes this screen; every other item
            // goes to the superclass.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply to the preview request is forwarded; a cancelled preview leaves
        // this grid open.
        if( requestCode == ActivityCode.INTENT_PREVIEW && resultCode == Activity.RESULT_OK ) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }
}
