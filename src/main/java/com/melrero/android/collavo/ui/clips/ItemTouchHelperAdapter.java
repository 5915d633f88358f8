/*
 * Lets the touch helper callback forward drag moves and swipe dismissals to the adapter.
 */
package com.melrero.android.collavo.ui.clips;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

interface ItemTouchHelperAdapter {
    void onItemMove(int fromPosition, int toPosition);

    /**
     * The callback is passed in so a cancelled dismissal can restore the view.
     */
    void onItemDismiss(RecyclerView.ViewHolder viewHolder, ItemTouchHelper.Callback callback);
}
