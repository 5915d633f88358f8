/*
 * Builds one pager page from its arguments. newInstance stores the position and the name in a
 * Bundle, and onCreateView reads the name back into the filter_name text.
 */
package com.melrero.android.collavo.ui.filter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrero.android.collavo.R;

/**
 * One page of the filter pager: transparent over the video, it shows only the filter's name.
 */
public class FilterFragment extends Fragment {

    public static FilterFragment newInstance(int position, String name) {
        FilterFragment fragment = new FilterFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putString("name", name);
        // Arguments survive when the system recreates the fragment, while constructor fields would
        // not.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the pager adds the returned view itself.
        View v = inflater.inflate(R.layout.fragment_filter, container, false);
        ((TextView) v.findViewById(R.id.filter_name)).setText(getArguments().getString("name"));
        return v;
    }
}
