/*
 * Feeds a ViewPager one ProjectFragment per Project in the list given to setProjectList. The list
 * is held by reference, not copied, so setProjectList and deleteProject change what the pager
 * shows only once the caller refreshes the data. Until a list is set, the pager has zero pages.
 */
package com.melrero.android.collavo.ui.projects;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.melrero.android.collavo.data.Project;

import java.util.ArrayList;

public class ProjectAdapter extends FragmentStatePagerAdapter {

    ArrayList<Project> projectList;

    public ProjectAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setProjectList(ArrayList<Project> data) {
        projectList = data;
    }

    @Override
    public Fragment getItem(int position) {
        // The pager asks only for positions below getCount, which is 0 while the list is null.
        return (projectList == null) ? null : ProjectFragment.newInstance(position, projectList.get(position));
    }

    public Project getProject(int position) {
        // Returns null for a null or empty list instead of reading an element.
        return (projectList == null || projectList.size() == 0) ? null : projectList.get(position);
    }

    @Override
    public int getCount() {
        return (projectList == null) ? 0 : projectList.size();
    }

    public void deleteProject(int position) {
        if (projectList != null) {
            projectList.remove(position);
        }
    }

    /**
     * Returning POSITION_NONE makes the pager drop and recreate every page on each
     * notifyDataSetChanged, so a deleted project leaves no stale fragment behind.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
