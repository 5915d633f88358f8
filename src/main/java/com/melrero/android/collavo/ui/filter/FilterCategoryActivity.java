/*
 * Shows the filter packs as a horizontal list over a randomly chosen blurred background, and
 * returns the tapped pack's category key to the caller. The categories come from Realm through
 * FilterCategory.Helper. This activity owns that Realm instance from onCreate until onDestroy
 * closes it. Each pack item sends its clicks here, because FilterCategoryAdapter registers the
 * hosting context as its listener.
 */
package com.melrero.android.collavo.ui.filter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.melrero.android.collavo.R;
import com.melrero.android.collavo.data.RealmData;

import io.realm.Realm;

public class FilterCategoryActivity extends Activity implements View.OnClickListener {
    Realm realm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_category);
        realm = RealmData.getRealm(getApplicationContext());
        init();
    }

    protected void init() {
        ImageView mBlurPreview;
        mBlurPreview = (ImageView) findViewById(R.id.camera_blurpreview);
        // Math.random()*14 truncates to 0..13, so one of fourteen background drawables with
        // consecutive ids is picked.
        mBlurPreview.setImageResource(R.drawable.camera_blurpreview0 + (int) (Math.random() * 14));

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        RecyclerView mRecyclerView;
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // realm must already be open, as onCreate ensures before calling init.
        RecyclerView.Adapter mAdapter = new FilterCategoryAdapter(FilterCategory.Helper.getCategories(realm, this));
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        RecyclerView mRecyclerView;
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // Rebinding makes the adapter re-read purchase state, so the lock icons match the current
        // preferences each time the activity resumes.
        mRecyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        ImageView mBlurPreview;
        mBlurPreview = (ImageView) findViewById(R.id.camera_blurpreview);
        mBlurPreview.setImageBitmap(null);
        super.onDestroy();
        if (realm != null) {
            realm.close();
            realm = null;
        }
    }

    @Override
    public void onClick(final View v) {
        // Views without a tag are ignored. Pack items get their category string as a tag in
        // onBindViewHolder.
        if (v.getTag() != null) {
            final String filter = (String) v.getTag();
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                    // The caller receives the category key under "filter" together with RESULT_OK.
                    Intent result = new Intent();
                    result.putExtra("filter", filter);
                    setResult(Activity.RESULT_OK, result);
                    finish();
                }
            });
        }
    }
}
