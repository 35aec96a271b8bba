package com.lannolix.eprintgo.swipe.adapter;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * What SwipeToDismissTouchListener needs of a RecyclerView.
 */
public class RecyclerViewAdapter {
    private final RecyclerView recyclerView;

    public RecyclerViewAdapter(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public Context getContext() {
        return recyclerView.getContext();
    }

    public int getWidth() {
        return recyclerView.getWidth();
    }

    /**
     * The row under the point, or null.
     */
    public View findChildViewUnder(float x, float y) {
        return recyclerView.findChildViewUnder(x, y);
    }

    public int getChildPosition(View row) {
        return recyclerView.getChildAdapterPosition(row);
    }

    public void requestDisallowInterceptTouchEvent(boolean disallow) {
        recyclerView.requestDisallowInterceptTouchEvent(disallow);
    }

    /**
     * A scroll listener that runs onScroll when the user starts to scroll the list.
     */
    public RecyclerView.OnScrollListener makeScrollListener(Runnable onScroll) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    onScroll.run();
                }
            }
        };
    }
}
