/*
 * Renders each font row in its own typeface and highlights the row equal to the activity's
 * selected font. It reads that selection from its context, which must be an InstasizeActivity.
 */
package com.melrero.android.collavo.ui.share;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melrero.android.collavo.R;

public class InstasizeFontAdapter extends ArrayAdapter<InstaFont> {
    public InstasizeFontAdapter(Context context, int resource, int textViewResourceId, InstaFont[] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass inflates or reuses the row and sets its title text from toString, which
        // is the font title.
        View view = super.getView(position, convertView, parent);

        TextView titleText = (TextView)view.findViewById(R.id.title_text);
        InstaFont item = getItem(position);
        if (item.getFontFamily() != null) {
            titleText.setTypeface(Typeface.create(item.getFontFamily(), Typeface.NORMAL));
        } else if (item.getFontFile() != null) {
            titleText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), item.getFontFile()));
        }

        // Before any choice, the Roboto Regular row is highlighted, because equals(null) is true
        // only for it. Both colors are set in each branch because recycled rows keep their old
        // colors.
        InstaFont selectedFont = ((InstasizeActivity)getContext()).selectedFont;
        if (item.equals(selectedFont)) {
            view.setBackgroundColor(0xFFFF9933);
            titleText.setTextColor(0xFFFFFFFF);
        } else {
            view.setBackgroundColor(0xFFFFFFFF);
            titleText.setTextColor(0xFF666666);
        }

        return view;
    }
}
