/*
 * Each test runs under Robolectric against the app's Realm store. One reads the pack list twice to
 * check that seeding happens once. One drives the pack picker's adapter and a row click through to
 * the activity's result. One builds the filter pager from the first pack's filters and checks its
 * pages and LUT drawables.
 */
package com.melrero.android.collavo.ui.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.melrero.android.collavo.R;
import com.melrero.android.collavo.data.RealmData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.realm.Realm;

/** The filter packs: their store, the pack picker and the filter pager's pages. */
@RunWith(RobolectricTestRunner.class)
public class FilterPacksTest {

    @Test
    public void packsAreSeededOnceWithBasicFirst() {
        Realm realm = RealmData.getRealm(RuntimeEnvironment.getApplication());
        // getCategories is called twice on the same Realm. If the second call seeded again, the
        // Basic filter count checked below would be 18 instead of 9.
        FilterCategory[] first = FilterCategory.Helper.getCategories(realm, RuntimeEnvironment.getApplication());
        FilterCategory[] again = FilterCategory.Helper.getCategories(realm, RuntimeEnvironment.getApplication());
        assertEquals(6, again.length);
        assertEquals("seeded once", 9, realm.where(Filter.class).equalTo("category", "Basic").count());
        assertEquals("Basic", first[0].getCategory());
        assertEquals(9, first[0].getFilters().size());
    }

    @Test
    public void tappedPackIsReturnedAndLockedPacksShowTheirLock() {
        FilterCategoryActivity activity = Robolectric.buildActivity(FilterCategoryActivity.class).setup().get();
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler_view);
        RecyclerView.Adapter adapter = recycler.getAdapter();
        // Both holders are created with view type 1 and bound by hand. Position 1 is expected to
        // be the unlocked Basic pack, and position 3 the locked pack that returns
        // "ColorFilterPackage".
        RecyclerView.ViewHolder basic = adapter.createViewHolder(recycler, 1);
        adapter.bindViewHolder(basic, 1);
        RecyclerView.ViewHolder color = adapter.createViewHolder(recycler, 1);
        adapter.bindViewHolder(color, 3);
        assertEquals(View.INVISIBLE, basic.itemView.findViewById(R.id.filter_lock).getVisibility());
        assertEquals(View.VISIBLE, color.itemView.findViewById(R.id.filter_lock).getVisibility());

        color.itemView.performClick();
        // The main looper is drained so the click's result and finish() have run before the
        // activity's state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("ColorFilterPackage", shadowOf(activity).getResultIntent().getStringExtra("filter"));
    }

    @Test
    public void pagerStartsWithTheSelectPageAndGivesTheLutDrawables() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Realm realm = RealmData.getRealm(host);
        FilterAdapter adapter = new FilterAdapter(host.getSupportFragmentManager(),
                FilterCategory.Helper.getCategories(realm, host)[0].getFilters());

        // 10 pages are the 9 Basic filters plus the leading "Filter Select >" page inserted at
        // index 0.
        assertEquals(10, adapter.getCount());
        assertEquals("Filter Select >", adapter.filterList[0].getName());
        assertEquals("Audrey", adapter.filterList[1].getName());
        // The drawables are expected in exactly this order, which differs from their numeric
        // order, so assertArrayEquals also checks the ordering.
        assertArrayEquals(new int[]{R.drawable.lut_30, R.drawable.lut_34, R.drawable.lut_33, R.drawable.lut_32,
                R.drawable.lut_35, R.drawable.lut_31}, adapter.getFilterDrawableList());
    }
}
