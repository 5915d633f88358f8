/*
 * Lays out the categories in a RecyclerView as interleaved cells: a spacer at each end, a content
 * cell at each odd position and a dot divider at each even position between them. For n categories
 * there are 2n+1 positions, and odd position p shows category (p-1)/2. A content cell shows a
 * title and an icon, shows a lock when the category is not purchased, and keeps the category
 * folder name as its view tag. Content rows use the Context they are inflated with as their click
 * listener, so that context must implement View.OnClickListener.
 */
package com.melrero.android.collavo.ui.artwork;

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

/**
 * ArtworkList Category Adapter class
 */
public class ArtworkCategoryAdapter extends RecyclerView.Adapter<ArtworkCategoryAdapter.ViewHolder> {

    private ArtworkCategory[] mDataSet;
    /**
     * Obtained on the first bind, from the bound view's application context.
     */
    private PreferenceManager preferenceManager;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView mTitleView;
        public ImageView mIconView;
        public ImageView mLockView;

        public ViewHolder( View v, int viewType ) {
            super(v);
            // Only content rows have title, icon and lock children; holders for spacers and
            // dividers leave these fields null.
            if( viewType == 1 ) {
                mTitleView = (TextView)v.findViewById(R.id.filter_title);
                mIconView  = (ImageView)v.findViewById(R.id.filter_img);
                mLockView  = (ImageView)v.findViewById(R.id.filter_lock);
                v.setOnClickListener((View.OnClickListener) v.getContext());
            }
        }
    }

    public ArtworkCategoryAdapter(ArtworkCategory[] filterCategories ) {
        mDataSet = filterCategories;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = null;

        switch( viewType ) {
            case 0: // balance view
                v = new View(viewGroup.getContext().getApplicationContext());
                // A spacer is 40dp wide and 1 pixel tall.
                v.setLayoutParams(new ViewGroup.LayoutParams(ScreenInfo.dp2px(40), 1));
                break;
            case 1: // contents
                v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.view_filter_category, viewGroup, false);
                break;
            case 2: // divider
                v = new RelativeLayout(viewGroup.getContext().getApplicationContext());
                // A divider is 70dp wide and fills the list's height, with a 70dp dot image
                // centred in it.
                v.setLayoutParams( new ViewGroup.LayoutParams(ScreenInfo.dp2px(70),ViewGroup.LayoutParams.MATCH_PARENT));
                ImageView img = new ImageView(viewGroup.getContext().getApplicationContext());
                img.setImageResource( R.drawable.ft_dot );
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( ScreenInfo.dp2px(70), ScreenInfo.dp2px(70) );
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                ((RelativeLayout)v).addView(img,params);
                break;
        }

        ViewHolder vh = new ViewHolder(v, viewType);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        // Even positions, 0 included, are spacers or dividers with nothing to bind; for example
        // position 5 gives dataPosition (5-1)/2 = 2, the third category.
        if(position == 0 || position % 2 == 0) {
            return;
        }
        final int dataPosition = (position - 1) / 2;
        viewHolder.mTitleView.setText(mDataSet[dataPosition].getTitle());
        viewHolder.mIconView.setImageResource(mDataSet[dataPosition].getIcon());

        if(preferenceManager == null){
            preferenceManager = PreferenceManager.getInstance(viewHolder.itemView.getContext().getApplicationContext());
        }
        // The lock shows only when the category is not purchased and its name is non-empty, so an
        // empty name is never locked.
        if(!preferenceManager.isPurchased(mDataSet[dataPosition].getCategory()) && mDataSet[dataPosition].getCategory().length() != 0){
            viewHolder.mLockView.setVisibility(View.VISIBLE);

        } else {
            viewHolder.mLockView.setVisibility(View.INVISIBLE);
        }
        viewHolder.itemView.setTag(mDataSet[dataPosition].getCategory());
    }

    @Override
    public int getItemCount() {
        // For example, 6 categories give 13 positions: 0 and 12 are spacers, 2 through 10 are
        // dividers and 1 through 11 are content.
        return mDataSet.length * 2 + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is 2n, so it gets the second spacer instead of a divider.
        if(position == 0 || position == (mDataSet.length * 2) )  return 0; // viewType == 0, balance view
        else if( position % 2 == 0) return 2; // viewType == 2, divider
        else return 1;
    }
}
