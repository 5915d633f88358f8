/*
 * Lets the touch helper mark a cell selected and cleared again.
 */
package com.melrero.android.collavo.ui.clips;

public interface ItemTouchHelperViewHolder {
    void onItemSelected();
    void onItemClear();
}
