/*
 * Receives a dismissed row's position and a dragged row's from and to positions.
 */
package com.lannolix.eprintgo.recyclerview;

public interface ItemTouchHelperAdapter {
    void onItemDismiss(int position);
    void onItemMove(int fromPosition, int toPosition);
}
