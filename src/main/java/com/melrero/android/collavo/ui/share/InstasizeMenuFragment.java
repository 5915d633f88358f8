/*
 * Builds the editor's side menu: close, switches for the date and location labels, a font button,
 * twelve color swatches and a share button. Each control writes to the hosting InstasizeActivity.
 * Share gathers that state (project id, colors, label visibility, font) into extras for the export
 * screen. A successful export carrying a "result" extra returns to the main screen with that value
 * and ends the editor.
 */
package com.melrero.android.collavo.ui.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.melrero.android.collavo.R;
import com.melrero.android.collavo.data.ActivityCode;
import com.melrero.android.collavo.ui.ExportInstasizeActivity;
import com.melrero.android.collavo.ui.MainActivity;

public class InstasizeMenuFragment extends Fragment
{
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_instasize, container, false);

        view.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((InstasizeActivity)getActivity()).handleExit();
            }
        });

        ((Switch)view.findViewById(R.id.switch_datetime)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The label's visibility is the only record of this switch; the share button reads
                // it back to set showDatetime.
                if (isChecked) {
                    ((InstasizeActivity)getActivity()).dateTextView.setVisibility(View.VISIBLE);
                } else {
                    ((InstasizeActivity)getActivity()).dateTextView.setVisibility(View.GONE);
                }
            }
        });

        ((Switch)view.findViewById(R.id.switch_location)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning this on also shows a label that init hid for a project without a
                // location.
                if (isChecked) {
                    ((InstasizeActivity)getActivity()).locationTextView.setVisibility(View.VISIBLE);
                } else {
                    ((InstasizeActivity)getActivity()).locationTextView.setVisibility(View.GONE);
                }
            }
        });

        view.findViewById(R.id.font_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // add, rather than replace, keeps the menu beneath. The back stack entry lets both
                // the list's back button and the activity's onBackPressed pop it.
                InstasizeFontFragment newFragment = new InstasizeFontFragment();
                getFragmentManager().beginTransaction()
                        .add(R.id.fragment_container, newFragment)
                        .addToBackStack(null)
                        .commit();
            }
        });

        view.findViewById(R.id.share_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent shareIntent = new Intent(getActivity(), ExportInstasizeActivity.class);
                shareIntent.putExtra("project", ((InstasizeActivity)getActivity()).mProject._id);
                shareIntent.putExtra("textColor", ((InstasizeActivity)getActivity()).textColor);
                shareIntent.putExtra("backColor", ((InstasizeActivity)getActivity()).backColor);
                shareIntent.putExtra("showLocation", ((InstasizeActivity)getActivity()).locationTextView.getVisibility() == View.VISIBLE);
                shareIntent.putExtra("showDatetime", ((InstasizeActivity)getActivity()).dateTextView.getVisibility() == View.VISIBLE);
                InstaFont font = ((InstasizeActivity)getActivity()).selectedFont;
                // A font file wins over a family here, while the adapter checks the family first;
                // this makes no difference because the shown entries set only one of them.
                if (font == null) {
                    shareIntent.putExtra("fontfamily", "sans-serif");
                } else if (font.getFontFile() != null) {
                    shareIntent.putExtra("fontfile", font.getFontFile());
                } else if (font.getFontFamily() != null) {
                    shareIntent.putExtra("fontfamily", font.getFontFamily());
                }

                // The request code is matched again in onActivityResult.
                startActivityForResult(shareIntent, ActivityCode.INTENT_EXPORT_INSTA);
            }
        });

        // Background colors indexed by swatch position; index 0 equals the activity's default text
        // color.
        final int[] colors = new int[] {
                0xFF0D0D0D,
                0xFFFFFFFF,
                0xFFFF9933,
                0xFFFFCC99,
                0xFF33CC99,
                0xFF99FFCC,
                0xFFFF6666,
                0xFFFFCCCC,
                0xFFFFCC00,
                0xFFFFFF99,
                0xFF66CCFF,
                0xFFCCFFFF
        };

        // Color buttons have consecutive ids; the button's text color is the matching text color
        for (int i = 0; i < 12; i ++) {
            // Example: i = 3 reaches the fourth swatch, whose tag becomes 3 and whose background
            // becomes 0xFFFFCC99.
            View btn = view.findViewById(R.id.color_btn_1 + i);
            // The cast requires each swatch's background to be a GradientDrawable; setColor paints
            // it with that swatch's background color.
            GradientDrawable shape = (GradientDrawable)btn.getBackground();
            shape.setColor(colors[i]);
            // The index travels in the tag because the loop counter changes and cannot be captured
            // by the anonymous listener.
            btn.setTag(i);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((InstasizeActivity)getActivity()).changeColor(((Button)v).getCurrentTextColor(), colors[(int)v.getTag()]);
                }
            });
        }

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes fall through untouched to the superclass call below.
        if (requestCode == ActivityCode.INTENT_EXPORT_INSTA) {
            if (resultCode == Activity.RESULT_OK) {
                if (data.hasExtra("result")) {
                    Intent intentProject = new Intent(getActivity(), MainActivity.class);
                    intentProject.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intentProject.putExtra("isStart", false);
                    intentProject.putExtra("project", ((InstasizeActivity)getActivity()).mProject._id);
                    intentProject.putExtra("insta", data.getStringExtra("result"));
                    startActivity(intentProject);
                    // Finishing ends the editor once the main screen has been handed the result.
                    getActivity().finish();
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
