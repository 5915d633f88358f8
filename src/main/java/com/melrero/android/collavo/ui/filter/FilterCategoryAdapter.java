/*
 * Lays out the filter packs in a single row where pack cards alternate with dot separators, with a
 * narrow spacer at each end. getItemCount and getItemViewType map each adapter position to one of
 * three view types, and onBindViewHolder maps odd positions back to an index into the category
 * array. Binding fills in the title, the icon and a lock that follows PreferenceManager purchase
 * state. It also tags the card with its category key for the click handler.
 */
package com.melrero.android.collavo.ui.filter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrero.android.collavo.R;
import com.melrero.android.collavo.data.PreferenceManager;
import com.melrero.android.collavo.media.ScreenInfo;

public class FilterCategoryAdapter extends RecyclerView.Adapter<FilterCategoryAdapter.ViewHolder> {
    private PreferenceManager preferenceManager;
    private FilterCategory[] mDataSet;

    /**
     * Only view type 1 fills the three view fields. For spacers and dots they stay null, so
     * binding must skip those positions.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTitleView;
        public ImageView mIconView;
        public ImageView mLockView;

        public ViewHolder(View v, int viewType) {
            super(v);

            if (viewType == 1) {
                mTitleView = (TextView) v.findViewById(R.id.filter_title);
                mIconView = (ImageView) v.findViewById(R.id.filter_img);
                mLockView = (ImageView) v.findViewById(R.id.filter_lock);
                // The context must implement View.OnClickListener, as FilterCategoryActivity does,
                // or this cast fails.
                v.setOnClickListener((View.OnClickListener) v.getContext());
            }
        }
    }

    public FilterCategoryAdapter(FilterCategory[] filterCategories) {
        mDataSet = filterCategories;
    }

    @Override
    public FilterCategoryAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = null;
        switch (viewType) {
            case 0:
                // Type 0 is an empty spacer 40dp wide and 1px high.
                v = new View(viewGroup.getContext().getApplicationContext());
                v.setLayoutParams(new ViewGroup.LayoutParams(ScreenInfo.dp2px(40), 1));
                break;
            case 1:
                v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.view_filter_category, viewGroup, false);
                break;
            case 2:
                // Type 2 is a 70dp box with the dot image centered in it.
                v = new RelativeLayout(viewGroup.getContext().getApplicationContext());
                v.setLayoutParams(new ViewGroup.LayoutParams(ScreenInfo.dp2px(70), ViewGroup.LayoutParams.MATCH_PARENT));
                ImageView img = new ImageView(viewGroup.getContext().getApplicationContext());
                img.setImageResource(R.drawable.ft_dot);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ScreenInfo.dp2px(70), ScreenInfo.dp2px(70));
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                ((RelativeLayout) v).addView(img, params);

        }
        FilterCategoryAdapter.ViewHolder vh = new FilterCategoryAdapter.ViewHolder(v, viewType);
        return vh;
    }

    @Override
    public void onBindViewHolder(FilterCategoryAdapter.ViewHolder viewHolder, int position) {
        // Even positions are spacers or dots and have nothing to bind.
        if (position == 0 || position % 2 == 0) {
            return;
        }

        // Odd positions map to categories by (position - 1) / 2, so position 5 binds mDataSet[2].
        int inx = (position - 1) / 2;
        viewHolder.mTitleView.setText(mDataSet[inx].getTitle());
        viewHolder.mIconView.setImageResource(mDataSet[inx].getIcon() + R.drawable.filter_pack_0);

        // Fetched lazily from the first bound view's context and kept for later binds.
        if (preferenceManager == null) {
            preferenceManager = PreferenceManager.getInstance(viewHolder.itemView.getContext().getApplicationContext());
        }
        if (preferenceManager.isPurchased(mDataSet[inx].getCategory())) {
            // INVISIBLE rather than GONE keeps the card layout the same whether the pack is locked
            // or not.
            viewHolder.mLockView.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.mLockView.setVisibility(View.VISIBLE);
        }

        viewHolder.itemView.setTag(mDataSet[inx].getCategory());
    }

    @Override
    public int getItemCount() {
        // n categories plus n - 1 dots plus two spacers gives 2n + 1, so six packs make 13 items
        // and zero packs leave a single spacer.
        return mDataSet.length * 2 + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The closing spacer at 2n is also even, so it must be tested before the rule that makes
        // even positions dots.
        if (position == 0 || position == mDataSet.length * 2) {
            return 0;
        }
        if (position % 2 == 0) {
            return 2;
        }
        return 1;
    }
}
