/*
 * Backs a RecyclerView of product rows with its own copy of the ProductInfo list. Beside the list
 * it keeps a map from position to holder, so that drag moves and swipe removals can later be saved
 * as sort indexes. Binding records each holder at its position. Dismiss and move edit the list,
 * shift or swap the map entries to match, then notify RecyclerView. updateSortIndexes walks the
 * map and has each holder save its key, with ProductLibraryManager's isUpdatingSortIndexes flag
 * raised while it runs.
 */
package com.lannolix.eprintgo.recyclerview;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lannolix.eprintgo.R;
import com.lannolix.eprintgo.managers.ProductLibraryManager;
import com.lannolix.eprintgo.models.ProductInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Rows of ProductInfoHolder over a copy of the product list.
 */
public class ProductRecyclerAdapter extends RecyclerView.Adapter<ProductInfoHolder> implements ItemTouchHelperAdapter {

    private final ArrayList<ProductInfo> productInfos = new ArrayList<>();

    /**
     * Maps each adapter position to the holder last bound there; a removal moves the later
     * positions up.
     */
    @SuppressLint("UseSparseArrays")
    public final Map<Integer, ProductInfoHolder> productInfoHolders = new HashMap<>();

    public ProductRecyclerAdapter(ArrayList<ProductInfo> productInfos) {
        // Copies the items, so later changes to the caller's list reach the adapter only through
        // updateProductInfos.
        this.productInfos.addAll(productInfos);
    }

    @Override
    public ProductInfoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_recyclerview_item_row, parent, false);
        return new ProductInfoHolder(row);
    }

    @Override
    public void onBindViewHolder(ProductInfoHolder holder, int position) {
        holder.bindProductInfo(productInfos.get(position));
        // Replaces whatever holder was recorded at this position before.
        productInfoHolders.put(position, holder);
    }

    @Override
    public int getItemCount() {
        return productInfos.size();
    }

    public void updateProductInfos(ArrayList<ProductInfo> productInfos) {
        this.productInfos.clear();
        this.productInfos.addAll(productInfos);
        // Drops holders past the new list's end: with keys 0 to 4 mapped and a new list of 3
        // items, keys 3 and 4 are removed.
        productInfoHolders.keySet().removeIf(position -> position >= productInfos.size());
        notifyDataSetChanged();
    }

    @Override
    public void onItemDismiss(int position) {
        // An out-of-range position leaves the list as it is, but the map shift and the removal
        // notice still run.
        if (position >= 0 && position < productInfos.size()) {
            productInfos.remove(position);
        }
        productInfoHolders.remove(position);
        // Moves each later holder down one key. Removing position 1 from 4 items leaves 3, so keys
        // 2 and 3 become 1 and 2. The loop runs up to the new size inclusive because the old last
        // key equals it.
        for (int at = position + 1; at <= productInfos.size(); at++) {
            ProductInfoHolder holder = productInfoHolders.remove(at);
            if (holder != null) {
                productInfoHolders.put(at - 1, holder);
            }
        }
        notifyItemRemoved(position);
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Both holders are read before either put, so neither is lost in the swap. An unbound
        // position reads as null and is stored as null, and updateSortIndexes skips null entries.
        ProductInfoHolder moved = productInfoHolders.get(fromPosition);
        ProductInfoHolder target = productInfoHolders.get(toPosition);
        Collections.swap(productInfos, fromPosition, toPosition);
        productInfoHolders.put(fromPosition, target);
        productInfoHolders.put(toPosition, moved);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Saves each bound row's position as its sort index.
     */
    public void updateSortIndexes() {
        // The flag stays raised for the whole loop and is lowered after it, even when the map is
        // empty.
        ProductLibraryManager.getInstance().isUpdatingSortIndexes = true;
        for (Map.Entry<Integer, ProductInfoHolder> entry : productInfoHolders.entrySet()) {
            if (entry.getValue() != null) {
                entry.getValue().updateSortIndex(entry.getKey());
            }
        }
        ProductLibraryManager.getInstance().isUpdatingSortIndexes = false;
    }
}
