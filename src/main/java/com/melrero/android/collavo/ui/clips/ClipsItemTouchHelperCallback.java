/*
 * Connects ItemTouchHelper gestures to an ItemTouchHelperAdapter. Moves and swipes are passed on
 * as adapter calls. View holders that implement ItemTouchHelperViewHolder get onItemSelected when
 * a drag or swipe begins and onItemClear when it ends.
 */
package com.melrero.android.collavo.ui.clips;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Clips are dragged sideways to reorder them and swiped up or down to delete them; the import
 * cell (view type 1) never moves and nothing is dropped in its place.
 */
public class ClipsItemTouchHelperCallback extends ItemTouchHelper.Callback {

    /**
     * Compared with getItemViewType of both the dragged holder and the drop target.
     */
    private static final int IMPORT_CELL = 1;

    private final ItemTouchHelperAdapter mAdapter;

    public ClipsItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (viewHolder.getItemViewType() == IMPORT_CELL) {
            // No drag or swipe directions, so the import cell cannot be picked up at all.
            return makeMovementFlags(0, 0);
        }
        // Drag flags are LEFT and RIGHT and swipe flags UP and DOWN, so a sideways move reorders
        // and a vertical fling deletes.
        return makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, ItemTouchHelper.UP | ItemTouchHelper.DOWN);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        if (target.getItemViewType() == IMPORT_CELL) {
            // Refusing the move leaves the adapter untouched, so no clip ever takes the import
            // cell's slot.
            return false;
        }
        mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The adapter gets the holder and this callback rather than a position.
        mAdapter.onItemDismiss(viewHolder, this);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Any non-idle state, drag or swipe, marks the holder selected; the end of the gesture is
        // handled in clearView instead.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ItemTouchHelperViewHolder) {
            ((ItemTouchHelperViewHolder) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // super resets the view's drawn state first, and only then is the holder told the gesture
        // is over.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ItemTouchHelperViewHolder) {
            ((ItemTouchHelperViewHolder) viewHolder).onItemClear();
        }
    }
}
