/*
 * Drives the artwork picker across its three screens. The category list opens a pack's grid, the
 * grid opens a preview pager, and the preview's confirm button returns a result that each earlier
 * screen passes back up. The test carries every hop by hand: it reads each started intent from the
 * shadow activity and builds the next screen with it, then hands each result back with
 * receiveResult in reverse order. A second test reads the lock icons off bound cells, first as
 * installed and then after a purchase flag is written to the app's shared preferences.
 */
package com.melrero.android.collavo.ui.artwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridLayout;

import com.melrero.android.collavo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Intro artwork: packs with their locks, the grid, the preview pager and the pick. */
@RunWith(RobolectricTestRunner.class)
public class ArtworkPickerTest {

    /**
     * Builds and binds a fresh holder outside the RecyclerView's own layout, so the answer
     * reflects only the adapter's binding for that position. It asks for the view type first, so a
     * position whose cell uses another layout gets the matching holder.
     */
    private static boolean locked(RecyclerView recycler, int position) {
        RecyclerView.Adapter adapter = recycler.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView.findViewById(R.id.filter_lock).getVisibility() == View.VISIBLE;
    }

    @Test
    public void pickedArtworkComesBackThroughBothScreens() {
        ArtworkCategoryActivity categories = Robolectric.buildActivity(ArtworkCategoryActivity.class).setup().get();
        RecyclerView recycler = (RecyclerView) categories.findViewById(R.id.recycler_view);
        assertEquals(13, recycler.getAdapter().getItemCount());

        // the Basic pack's cell, at position 1
        RecyclerView.ViewHolder basic = recycler.getAdapter().createViewHolder(recycler, 1);
        // Binding the holder is what attaches the cell's click handling, so the click below has an
        // effect.
        recycler.getAdapter().bindViewHolder(basic, 1);
        basic.itemView.performClick();
        // Draining the main looper runs any work posted by the click before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent gridIntent = shadowOf(categories).getNextStartedActivityForResult().intent;
        assertEquals("Basic", gridIntent.getStringExtra("category"));

        ArtworkActivity grid = Robolectric.buildActivity(ArtworkActivity.class, gridIntent).setup().get();
        GridLayout tiles = (GridLayout) grid.findViewById(R.id.category_list_layout);
        assertEquals(3, tiles.getChildCount());
        // Tapping index 1 of the three tiles is what later makes the pager open on item 1 and the
        // result name intro_2.png.
        tiles.getChildAt(1).performClick();
        Intent previewIntent = shadowOf(grid).getNextStartedActivityForResult().intent;

        ArtworkPreviewActivity preview = Robolectric.buildActivity(ArtworkPreviewActivity.class, previewIntent).setup().get();
        ViewPager pager = (ViewPager) preview.findViewById(R.id.recycler_view);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("the pager opens on the tapped artwork", 1, pager.getCurrentItem());
        preview.findViewById(R.id.valid_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        Intent picked = shadowOf(preview).getResultIntent();

        // The grid finishes on receiving the preview's OK result, and its own result intent is
        // what the category screen is then given.
        shadowOf(grid).receiveResult(previewIntent, Activity.RESULT_OK, picked);
        assertTrue(grid.isFinishing());
        shadowOf(categories).receiveResult(gridIntent, Activity.RESULT_OK, shadowOf(grid).getResultIntent());
        assertTrue(categories.isFinishing());

        Intent result = shadowOf(categories).getResultIntent();
        // Artwork is a class of the app, so the extras need its class loader before
        // getParcelableExtra can unparcel it.
        result.setExtrasClassLoader(Artwork.class.getClassLoader());
        Artwork artwork = result.getParcelableExtra("artwork");
        assertEquals("Basic", artwork.getCategory());
        assertEquals("intro_2.png", artwork.getName());
        assertEquals("aw_image/Basic/intro_2.png", artwork.getImagePath());
    }

    @Test
    public void onlyTheFreeAndPurchasedPacksAreOpen() {
        ArtworkCategoryActivity categories = Robolectric.buildActivity(ArtworkCategoryActivity.class).setup().get();
        RecyclerView recycler = (RecyclerView) categories.findViewById(R.id.recycler_view);
        // Basic at 1, Amour at 5
        assertEquals(false, locked(recycler, 1));
        assertEquals(true, locked(recycler, 5));

        // commit writes synchronously, so the flag is stored before the new activity below is
        // built.
        RuntimeEnvironment.getApplication().getSharedPreferences("collavo", Context.MODE_PRIVATE)
                .edit().putBoolean("purchased_Amour", true).commit();
        // A new activity is built so the list is set up after the purchase flag exists.
        recycler = (RecyclerView) Robolectric.buildActivity(ArtworkCategoryActivity.class).setup().get().findViewById(R.id.recycler_view);
        assertEquals(false, locked(recycler, 5));
        // Position 3 stays locked, so the flag opens only the pack it names.
        assertEquals(true, locked(recycler, 3));
    }
}
