/*
 * Shows three volume sliders for the bgm, sound and vr levels, starts them from float arguments
 * and reports them back to the hosting FilterActivity. Each slider change stores its own level and
 * sends all three levels at once through setVolume, so the activity always receives a full set.
 * Tapping the fragment's root view removes the fragment. onDetach then sends the final levels
 * again and makes the activity's buttons visible.
 */
package com.melrero.android.collavo.ui.filter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.melrero.android.collavo.R;
import com.melrero.android.collavo.ui.FilterActivity;

public class SoundMixFragment extends Fragment {
    /**
     * Levels are kept as whole percentages, where 100 stands for the float argument 1.0.
     */
    int vrVolume = 100;
    int bgmVolume = 100;
    int soundVolume = 100;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments must be set before the view is created. A missing key defaults to 1f, which is
        // full volume.
        Bundle args = getArguments();
        // The cast truncates, so 0.555f becomes 55.
        bgmVolume = (int) (100 * args.getFloat("bgm", 1f));
        soundVolume = (int) (100 * args.getFloat("sound", 1f));
        vrVolume = (int) (100 * args.getFloat("vr", 1f));

        View v = inflater.inflate(R.layout.fragment_sound_mix, container, false);

        SeekBar bgmBar = (SeekBar) v.findViewById(R.id.bgm_bar);
        // Progress is set before the listener is attached, so the starting value is not sent to
        // the activity.
        bgmBar.setProgress(bgmVolume);
        bgmBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                bgmVolume = progress;
                // getActivity returns null once the fragment is detached, and the call is skipped
                // in that case.
                FilterActivity parent = (FilterActivity) getActivity();
                if (parent != null) {
                    parent.setVolume(bgmVolume, soundVolume, vrVolume);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        SeekBar soundBar = (SeekBar) v.findViewById(R.id.sound_bar);
        soundBar.setProgress(soundVolume);
        soundBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                soundVolume = progress;
                FilterActivity parent = (FilterActivity) getActivity();
                if (parent != null) {
                    parent.setVolume(bgmVolume, soundVolume, vrVolume);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        SeekBar vrBar = (SeekBar) v.findViewById(R.id.vr_bar);
        vrBar.setProgress(vrVolume);
        vrBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                vrVolume = progress;
                FilterActivity parent = (FilterActivity) getActivity();
                if (parent != null) {
                    parent.setVolume(bgmVolume, soundVolume, vrVolume);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the fragment leads to onDetach, which pushes the levels and restores
                // the activity's buttons.
                getFragmentManager().beginTransaction().remove(SoundMixFragment.this).commit();
            }
        });
        return v;
    }

    @Override
    public void onDetach() {
        // The host must be a FilterActivity. The levels are sent before super.onDetach, while
        // getActivity still returns it.
        FilterActivity parent = (FilterActivity) getActivity();
        parent.setVolume(bgmVolume, soundVolume, vrVolume);
        parent.changeButtonsVisibility(View.VISIBLE);
        super.onDetach();
    }
}
