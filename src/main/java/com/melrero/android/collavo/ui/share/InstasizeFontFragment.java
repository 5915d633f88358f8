/*
 * Shows the font list over the menu. Tapping a row stores the font on the activity, applies its
 * typeface to the date and location labels at once, and refreshes the list so the highlight moves.
 * The back button removes this fragment again.
 */
package com.melrero.android.collavo.ui.share;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melrero.android.collavo.R;

public class InstasizeFontFragment extends Fragment
{
    InstasizeFontAdapter listAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_insta_font, container, false);

        view.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the entry that the menu's font button added, revealing the menu underneath.
                getFragmentManager().popBackStack();
            }
        });

        listAdapter = new InstasizeFontAdapter(getActivity(), R.layout.view_insta_font,
                R.id.title_text, InstaFont.getList());
        ListView listView = (ListView)view.findViewById(R.id.list_view);
        listView.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                InstaFont item = listAdapter.getItem(position);
                ((InstasizeActivity)getActivity()).selectedFont = item;

                // Uses the same family-then-file order as the adapter, with sans-serif as the
                // fallback when neither is set.
                Typeface typeface = null;
                if (item.getFontFamily() != null) {
                    typeface = Typeface.create(item.getFontFamily(), Typeface.NORMAL);
                } else if (item.getFontFile() != null) {
                    typeface = Typeface.createFromAsset(getActivity().getAssets(), item.getFontFile());
                } else {
                    typeface = Typeface.create("sans-serif", Typeface.NORMAL);
                }
                ((InstasizeActivity)getActivity()).dateTextView.setTypeface(typeface);
                ((InstasizeActivity)getActivity()).locationTextView.setTypeface(typeface);

                // Redraws the rows so the highlight moves from the old selection to the tapped
                // row.
                listAdapter.notifyDataSetChanged();
            }
        });

        return view;
    }
}
