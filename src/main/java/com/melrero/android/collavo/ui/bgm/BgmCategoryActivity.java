/*
 * Shows a grid of background-music categories fetched through ParseController and passes the
 * user's eventual choice back to the calling activity. onCreate reads the "length" and "fromFeed"
 * extras and calls loadBgm, which builds a fixed "New" tile, a "my_music" tile and one tile per
 * fetched category. Asynchronous count callbacks then find each tile through categBackList by
 * category name and fill in its label. A category tap opens BgmActivity (request 202), while the
 * my-music tile opens the system audio picker (200), whose pick goes on to BgmEditActivity (201).
 * A successful 201 or 202 result is forwarded to the caller and the activity finishes; any other
 * result from those two clears the grid and reloads it.
 */
package com.melrero.android.collavo.ui.bgm;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.melrero.android.collavo.R;
import com.melrero.android.collavo.data.PreferenceManager;
import com.melrero.android.collavo.media.ScreenInfo;
import com.melrero.android.collavo.net.ParseController;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.lang.ref.WeakReference;
import java.util.List;

public class BgmCategoryActivity extends AppCompatActivity {

    /**
     * Replaced by the "length" extra, which has the same default of 32, and passed unchanged to
     * every count query and every child activity.
     */
    int length = 32;
    /**
     * Forwarded as the "fromFeed" extra to each activity started from this screen.
     */
    boolean fromFeed = false;

    ProgressBar progressBar;
    GridLayout mGridLayout;

    /**
     * Maps a category name to the tile view found by categ_back. The count callbacks search
     * categ_text and categ_logo inside that view and cast it to RelativeLayout, so in
     * bgm_category_view, categ_back must be that layout and must contain both. The map is rebuilt
     * on each successful load.
     */
    ArrayMap<String, WeakReference<View>> categBackList;

    List<ParseObject> mCategoryList;

    PreferenceManager preferenceManager;
    /**
     * Reset to null at the start of each loadBgm and set once the my-music tile is built.
     */
    View myMusicButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bgm_category);

        preferenceManager = new PreferenceManager(this);

        ImageView mBlurPreview = (ImageView)findViewById(R.id.camera_blurpreview);
        // pick one of 14 consecutive background drawables at random
        mBlurPreview.setImageResource(R.drawable.camera_blurpreview0 + (int) (Math.random() * 14));

        mGridLayout = (GridLayout)findViewById(R.id.category_list_layout);

        Intent _intent = getIntent();
        // Without an intent the activity finishes at once: no categories load and the up button is
        // not enabled.
        if (_intent == null) {
            finish();
        } else {
            length = _intent.getIntExtra("length", 32);
            fromFeed = _intent.getBooleanExtra("fromFeed", false);

            loadBgm();

            // The up arrow is handled in onOptionsItemSelected under android.R.id.home.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

    }

    /**
     * Runs onClickListener either at once, with a null dialog and 0, or from a dialog button, so
     * listeners must accept a null dialog. OK runs it without saving anything, so the warning
     * returns next time. "Don't show later" saves the flag first. Cancelling the dialog without a
     * button runs neither.
     */
    protected void showWarningPopup(final DialogInterface.OnClickListener onClickListener) {
        if (!preferenceManager.isBgmCopyrightWarningShown()) {
            new AlertDialog.Builder(BgmCategoryActivity.this).setTitle(R.string.copyright_warning_title)
                    .setMessage(R.string.copyright_warning_msg)
                    .setPositiveButton(R.string.base_ok, onClickListener)
                    .setNegativeButton(R.string.base_dont_show_later, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            preferenceManager.setBgmCopyrightWarningShown();
                            onClickListener.onClick(dialog, which);
                        }
                    })
                    .create().show();
        } else {
            onClickListener.onClick(null, 0);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Null until a load has succeeded.
        if (categBackList != null) {
            for (int i = 0; i < categBackList.size(); i++) {
                WeakReference<View> reference = categBackList.valueAt(i);
                // Once the map is emptied, any count callback that arrives after destruction finds
                // no entry and touches no view.
                reference.clear();
            }
            categBackList.clear();
        }

    }

    /**
     * Called from onCreate and after a non-OK child result; it only appends tiles, so the caller
     * must empty mGridLayout first or tiles are duplicated.
     */
    protected void loadBgm() {
        myMusicButton = null;
        progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);
        ParseController.getBgmCategoryList(this, new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> categoryList, ParseException e) {
                // Hidden on both outcomes; the "New" count callback hides it again later.
                progressBar.setVisibility(View.INVISIBLE);
                if (e != null) {
                    // Showing a dialog or toast after the activity is finishing or destroyed is
                    // skipped. Only a cache miss adds the connection dialog; every error also gets
                    // a toast with its message.
                    if (!isFinishing() && !isDestroyed()) {
                        if (e.getCode() == ParseException.CACHE_MISS) {
                            new AlertDialog.Builder(BgmCategoryActivity.this).setMessage(R.string.err_internet_fail)
                                    .setPositiveButton(R.string.base_ok, null)
                                    .create()
                                    .show();
                        }
                        Toast.makeText(BgmCategoryActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    mCategoryList = categoryList;
                    // Capacity is the category count, but "New" is also added; "my_music" is never
                    // put in the map, so no count callback touches that tile.
                    categBackList = new ArrayMap<>(categoryList.size());

                    RelativeLayout v = (RelativeLayout)View.inflate(BgmCategoryActivity.this, R.layout.bgm_category_view, null);
                    v.setTag("New");
                    // The callback looks the tile up by the category string it receives, so this
                    // label is filled only when that string equals "New".
                    categBackList.put("New", new WeakReference<>(v.findViewById(R.id.categ_back)));

                    ImageView imgView = (ImageView)v.findViewById(R.id.categ_logo);
                    imgView.setImageResource(R.drawable.categ_new);
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getApplicationContext(), BgmActivity.class);
                            intent.putExtra("length", length);
                            intent.putExtra("category", "New");
                            intent.putExtra("fromFeed", fromFeed);
                            startActivityForResult(intent, 202);
                        }
                    });
                    // Writes "local / remote" only when remoteCount is at least 0, e.g. localCount
                    // 3 and remoteCount 10 give "3 / 10". A negative remoteCount leaves the label
                    // as the layout defines it, and this tile never gets a badge.
                    ParseController.getNewBgmCount(BgmCategoryActivity.this, length, new ParseController.BgmCountListener() {
                        @Override
                        public void onCount(String category, int localCount, int remoteCount, int remoteNewCount) {
                            progressBar.setVisibility(View.INVISIBLE);

                            WeakReference<View> ref = categBackList.get(category);
                            if (ref != null) {
                                View categBaseView = ref.get();
                                if (categBaseView != null) {
                                    TextView t = (TextView)categBaseView.findViewById(R.id.categ_text);
                                    if (remoteCount >= 0) {
                                        t.setText(localCount + " / " + remoteCount);
                                    }
                                }
                            }
                        }
                    });

                    mGridLayout.addView(v);

                    // The my-music tile hides its count text and uses the bt_categ_c background,
                    // since no count is ever shown for it.
                    v = (RelativeLayout)View.inflate(BgmCategoryActivity.this, R.layout.bgm_category_view, null);
                    v.setTag("my_music");
                    myMusicButton = v;
                    View nameBack = v.findViewById(R.id.categ_back);
                    imgView = (ImageView)v.findViewById(R.id.categ_logo);
                    imgView.setImageResource(R.drawable.categ_mymusic);
                    ((TextView)v.findViewById(R.id.categ_text)).setVisibility(View.GONE);
                    nameBack.setBackgroundResource(R.drawable.bt_categ_c);
                    myMusicButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showWarningPopup(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Asks any app that handles ACTION_PICK on external audio
                                    // media to return the chosen track's URI.
                                    Intent intent = new Intent(Intent.ACTION_PICK);
                                    intent.setData(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);

                                    try {
                                        // The result arrives in onActivityResult under request
                                        // code 200.
                                        startActivityForResult(intent, 200);
                                    } catch (ActivityNotFoundException e) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Skips the dialog if the activity is already
                                                // finishing.
                                                if (!isFinishing()) {
                                                    new AlertDialog.Builder(BgmCategoryActivity.this).setMessage("There is no possible app to select music.")
                                                            .setPositiveButton(R.string.base_ok, null)
                                                            .create()
                                                            .show();
                                                }
                                            }
                                        });
                                    }
                                }
                            });

                        }
                    });

                    mGridLayout.addView(myMusicButton);

                    // Tiles appear in the order "New", "my_music", then the categories in the
                    // order the query returned them.
                    for (ParseObject category : categoryList) {
                        v = (RelativeLayout)View.inflate(BgmCategoryActivity.this, R.layout.bgm_category_view, null);
                        String categName = category.getString("name");
                        // The tag carries the name to the click listener, which sends it as the
                        // "category" extra; a tile with a null tag does nothing when tapped.
                        v.setTag(categName);

                        // If two categories share a name, the later put replaces the earlier one,
                        // so only the last such tile gets count updates.
                        categBackList.put(categName, new WeakReference<>(v.findViewById(R.id.categ_back)));

                        imgView = (ImageView)v.findViewById(R.id.categ_logo);

                        // Glide loads the category's "image" file URL into the logo
                        // asynchronously.
                        Glide.with(BgmCategoryActivity.this).load(category.getParseFile("image").getUrl()).into(imgView);
                        v.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (v.getTag() != null) {
                                    Intent intent = new Intent(getApplicationContext(), BgmActivity.class);
                                    intent.putExtra("length", length);
                                    intent.putExtra("category", v.getTag() + "");
                                    intent.putExtra("fromFeed", fromFeed);
                                    startActivityForResult(intent, 202);
                                }
                            }
                        });
                        // The label shows "local / remote", or "local / ?" when remoteCount is
                        // negative; e.g. 5 and -1 give "5 / ?". A positive remoteNewCount also
                        // adds a numeric badge to the tile.
                        ParseController.getBgmCount(BgmCategoryActivity.this, length, category.getString("name"), new ParseController.BgmCountListener() {
                            @Override
                            public void onCount(String category, int localCount, int remoteCount, int remoteNewCount) {
                                WeakReference<View> ref = categBackList.get(category);
                                if (ref != null) {
                                    View categBaseView = ref.get();
                                    if (categBaseView != null) {
                                        TextView t = (TextView)categBaseView.findViewById(R.id.categ_text);
                                        if (remoteCount < 0) {
                                            t.setText(localCount + " / ?");
                                        } else {
                                            t.setText(localCount + " / " + remoteCount);
                                        }
                                        if (remoteNewCount > 0) {
                                            // The badge background is swapped in, and then a text
                                            // view 18dp wide is placed at the top right, 9dp from
                                            // the top and 11dp from the right.
                                            categBaseView.setBackgroundResource(R.drawable.bt_categ_c_badge);
                                            TextView textView = new TextView(getApplicationContext());
                                            textView.setText("" + remoteNewCount);
                                            textView.setGravity(Gravity.CENTER);
                                            // Opaque white in ARGB.
                                            textView.setTextColor(0xFFFFFFFF);
                                            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
                                            textView.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
                                            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ScreenInfo.dp2px(18), RelativeLayout.LayoutParams.WRAP_CONTENT);
                                            param.setMargins(0, ScreenInfo.dp2px(9), ScreenInfo.dp2px(11), 0);
                                            param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                            ((RelativeLayout)categBaseView).addView(textView, param);
                                            // Moves the logo to the end of the child order so it
                                            // draws above the newly added badge text.
                                            categBaseView.findViewById(R.id.categ_logo).bringToFront();
                                        }
                                    }
                                }
                            }
                        });
                        mGridLayout.addView(v);

                    }

                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Request 200 comes from the audio picker. On OK the picked URI becomes the data of the
        // BgmEditActivity intent; on cancel the grid is left as it is.
        if (requestCode == 200) {
            if (resultCode == Activity.RESULT_OK) {
                Intent intent = new Intent(BgmCategoryActivity.this, BgmEditActivity.class);
                intent.putExtra("length", length);
                intent.putExtra("fromFeed", fromFeed);
                intent.setData(resultData.getData());
                startActivityForResult(intent, 201);
            }
        } else if (requestCode == 201 || requestCode == 202) {
            if (resultCode == Activity.RESULT_OK) {
                // Passes the child's result intent through unchanged to whoever started this
                // activity.
                setResult(Activity.RESULT_OK, resultData);
                finish();
            } else {
                // Any non-OK result from the category or edit screens rebuilds the grid, so tiles
                // and counts are fetched again.
                mGridLayout.removeAllViews();
                loadBgm();
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {

            case android.R.id.home:
                // Finishes without calling setResult, so the caller receives RESULT_CANCELED by
                // default.
                finish();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

}
