package com.lannolix.eprintgo.swipe;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports a tap on a row: the deepest shown child with an id under the tap (such as txt_delete or
 * txt_undo), or else the row itself, with the row's adapter position.
 */
public class SwipeableItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final OnItemClickListener listener;
    private final GestureDetector gestureDetector;

    public SwipeableItemClickListener(Context context, OnItemClickListener listener) {
        this.listener = listener;
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
        // Every tap is a tap on a row; a quick second one is not held back as a double tap.
        this.gestureDetector.setOnDoubleTapListener(null);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        View row = recyclerView.findChildViewUnder(event.getX(), event.getY());
        if (row != null && gestureDetector.onTouchEvent(event)) {
            int position = recyclerView.getChildAdapterPosition(row);
            View tapped = findTapped(row, event.getX(), event.getY());
            listener.onItemClick(tapped != null ? tapped : row, position);
        }
        return false;
    }

    /**
     * The deepest shown view with an id under the point, given in the view's parent's coordinates.
     */
    private static View findTapped(View view, float x, float y) {
        float localX = x - view.getLeft() - view.getTranslationX();
        float localY = y - view.getTop() - view.getTranslationY();
        if (view.getVisibility() != View.VISIBLE || localX < 0 || localY < 0 || localX >= view.getWidth() || localY >= view.getHeight()) {
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = findTapped(group.getChildAt(i), localX, localY);
                if (found != null) {
                    return found;
                }
            }
        }
        return view.getId() != View.NO_ID ? view : null;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
