/*
 * Feeds a view pager with one FilterFragment per filter of a category, with a fixed "Filter Select
 * >" placeholder page at position 0. setFilterList builds the shifted array that getItem, getCount
 * and getFilterDrawableList all read. Returning POSITION_NONE makes the pager rebuild its pages
 * after the list is replaced.
 */
package com.melrero.android.collavo.ui.filter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.melrero.android.collavo.R;

import io.realm.RealmList;

public class FilterAdapter extends FragmentStatePagerAdapter {
    Filter[] filterList = null;

    public FilterAdapter(FragmentManager fm, RealmList<Filter> filters) {
        super(fm);
        setFilterList(filters);
    }

    public void setFilterList(RealmList<Filter> filters) {
        if (filterList != null) {
            for (int i = 0; i < filterList.length; i++) {
                filterList[i] = null;
            }
        }
        // One extra slot is kept for the placeholder. With 3 filters, toArray yields [a,b,c,null],
        // the loop shifts that to [a,a,b,c], and index 0 is then overwritten.
        filterList = new Filter[filters.size() + 1];
        filters.toArray(filterList);
        for (int i = filterList.length - 1; i > 0; i--) {
            filterList[i] = filterList[i - 1];
        }
        filterList[0] = new Filter("Filter Select >", 0, -1, "Basic");
    }

    @Override
    public Fragment getItem(int position) {
        return FilterFragment.newInstance(position, filterList[position].getName());
    }

    /**
     * Collects drawable ids offset from lut_00 by each filter's lut value, packed from the front
     * and skipping negative luts. Slots left unfilled stay 0.
     */
    public int[] getFilterDrawableList() {
        int[] list = new int[6];
        int i = 0;
        for (Filter filter : filterList) {
            if (filter.getLut() >= 0) {
                list[i++] = R.drawable.lut_00 + filter.getLut();
            }
        }
        return list;
    }

    @Override
    public int getCount() {
        return filterList.length;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
