/*
 * First screen of the artwork picker: shows the categories in a horizontal list over a randomly
 * chosen blurred background. ArtworkCategoryAdapter tags each category row with its folder name
 * and registers this activity as the row's click listener. A tap launches ArtworkActivity for that
 * category, and when it returns RESULT_OK the result intent is passed through to this activity's
 * caller.
 */
package com.melrero.android.collavo.ui.artwork;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.melrero.android.collavo.R;
import com.melrero.android.collavo.data.ActivityCode;

public class ArtworkCategoryActivity extends Activity implements View.OnClickListener {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_artwork_category);
        init();
    }

    protected void init() {
        // pick one of 14 consecutive blurred background drawables at random
        ImageView mBlurPreview = (ImageView) findViewById(R.id.camera_blurpreview);
        mBlurPreview.setImageResource(R.drawable.camera_blurpreview0 + (int)(Math.random() * 14));

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // The adapter receives a new array of the fixed categories.
        final ArtworkCategoryAdapter mAdapter = new ArtworkCategoryAdapter(ArtworkCategory.getList());
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // Rebinding every row on resume refreshes the lock icons, since purchase state is read
        // while binding.
        mRecyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        ImageView mBlurPreview = (ImageView) findViewById(R.id.camera_blurpreview);
        // Setting a null bitmap removes the background image from the view before the activity is
        // torn down.
        mBlurPreview.setImageBitmap(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

        if(v.getTag() != null) {

            final String aw = (String)v.getTag();
            // A row whose tag is empty has no category to open.
            if(aw.equals("")){
                return;
            }

            // The launch is posted to the main thread's queue rather than run inside the click
            // callback; the progress bar shown here is hidden again in onActivityResult.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                    Intent intent = new Intent(ArtworkCategoryActivity.this, ArtworkActivity.class);
                    intent.putExtra("category", aw);
                    startActivityForResult(intent, ActivityCode.INTENT_ARTWORK);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The progress bar is hidden for every returning result, cancelled or not.
        findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
        super.onActivityResult(requestCode, resultCode, data);
        // The request code matches the launch in onClick. A confirmed pick is forwarded to this
        // activity's caller.
        if( requestCode == ActivityCode.INTENT_ARTWORK && resultCode == Activity.RESULT_OK ) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }
}
