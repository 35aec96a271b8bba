/*
 * Connects drag and swipe gestures on the product list to the adapter and to the row holders.
 * Gestures work only when recyclerViewType is OnDeviceItems: rows then move up and down by
 * long-press drag, and a sideways swipe removes a row and also undownloads its product. When a
 * gesture ends, the adapter's sort indexes are saved and the row highlight is cleared.
 */
package com.lannolix.eprintgo.recyclerview;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.lannolix.eprintgo.activities.ItemsActivity;

public class ProductItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private static final String TAG = "TouchHelperCallback";
    public RecyclerViewType recyclerViewType;

    private final ItemTouchHelperAdapter itemTouchHelperAdapter;

    public ProductItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        itemTouchHelperAdapter = adapter;
        // Starts as AllItems, so drag and swipe stay off until a caller sets OnDeviceItems.
        this.recyclerViewType = RecyclerViewType.AllItems;
    }


    @Override
    public boolean isLongPressDragEnabled() {
        // A long press always starts a drag, but getMovementFlags gives zero drag flags outside
        // OnDeviceItems, so nothing moves there.
        return true;
    }


    @Override
    public boolean isItemViewSwipeEnabled() {

        // Swipe is also off while ItemsActivity.isDeleting is set.
        return (recyclerViewType == RecyclerViewType.OnDeviceItems && !ItemsActivity.isDeleting);
    }


    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final int dragFlags;
        final int swipeFlags;

        if (this.recyclerViewType == RecyclerViewType.OnDeviceItems) {

            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;

        } else {

            dragFlags = 0;
            swipeFlags = 0;

        }

        return makeMovementFlags(dragFlags, swipeFlags);
    }


    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Both casts assume every row is a ProductInfoHolder.
        ProductInfoHolder sourceViewHolder = (ProductInfoHolder) source;
        ProductInfoHolder targetViewHolder = (ProductInfoHolder) target;
        int sourcePos = sourceViewHolder.getAdapterPosition();
        int targetPos = targetViewHolder.getAdapterPosition();
        itemTouchHelperAdapter.onItemMove(sourcePos, targetPos);
        return true;
    }


    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The adapter drops the row first; then the holder, which still has its ProductInfo,
        // undownloads it.
        itemTouchHelperAdapter.onItemDismiss(viewHolder.getAdapterPosition());
        ProductInfoHolder holder = (ProductInfoHolder) viewHolder;
        holder.undownload();
    }


    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // We only want the active item to change
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof ItemTouchHelperViewHolder) {
                ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
                itemViewHolder.onItemSelected();
            }
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        if (viewHolder instanceof ItemTouchHelperViewHolder) {

            ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
            // The adapter must be a ProductRecyclerAdapter. Sort indexes are rewritten after every
            // drag or swipe ends, and then the row's highlight is cleared.
            ProductRecyclerAdapter adapter = (ProductRecyclerAdapter) this.itemTouchHelperAdapter;
            adapter.updateSortIndexes();
            itemViewHolder.onItemClear();
        }
    }
}
