/*
 * Shows the placeholder page used when there are no projects. Its only control, the new button,
 * casts the host to MainActivity and calls startRecord, so the fragment must be attached to that
 * activity.
 */
package com.melrero.android.collavo.ui.projects;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melrero.android.collavo.R;
import com.melrero.android.collavo.ui.MainActivity;

public class EmptyProjectFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View mainLayout = inflater.inflate(R.layout.fragment_empty_project, container, false);

        mainLayout.findViewById(R.id.new_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).startRecord();
            }
        });

        return mainLayout;
    }
}
