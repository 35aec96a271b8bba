/*
 * Lets a row react when a drag or swipe selects it and when that ends.
 */
package com.lannolix.eprintgo.recyclerview;

interface ItemTouchHelperViewHolder {
    void onItemSelected();
    void onItemClear();
}
