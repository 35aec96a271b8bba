/*
 * Turns horizontal drags on rows into a two-step delete. ACTION_DOWN picks the row under the
 * finger, but only if it may be dismissed, is a ViewGroup and is not already pending. A move
 * beyond the touch slop slides the row's first child with the finger. Lifting more than half the
 * list width away swaps the first child for the second and makes the row pending, while a shorter
 * drag or a cancel slides it back. At most one row is pending at a time: a new swipe, a scroll,
 * the main-thread timer or a direct call finishes it through onDismiss, and undoPendingDismiss
 * restores it without any callback.
 */
package com.lannolix.eprintgo.swipe;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.lannolix.eprintgo.swipe.adapter.RecyclerViewAdapter;

/**
 * Swiping a row aside shows its second child, the Delete / Undo pair, in place of its first. The
 * row is dismissed on Delete, on a scroll or after the dismiss delay, and comes back on Undo.
 */
public class SwipeToDismissTouchListener<T extends RecyclerViewAdapter> implements View.OnTouchListener {

    public interface DismissCallbacks<T> {
        boolean canDismiss(int position);

        void onPendingDismiss(T recyclerView, int position);

        void onDismiss(T recyclerView, int position);
    }

    private final T recyclerView;
    private final DismissCallbacks<T> callbacks;
    private final int touchSlop;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance, so that removeCallbacks cancels exactly the timer that was posted.
     */
    private final Runnable dismissLater = this::processPendingDismisses;
    /**
     * Milliseconds a row stays pending before it is dismissed automatically.
     */
    private long dismissDelay = 3000;

    private View downRow;
    private int downPosition;
    private float downX;
    private boolean swiping;

    private View pendingRow;
    private int pendingPosition;

    public SwipeToDismissTouchListener(T recyclerView, DismissCallbacks<T> callbacks) {
        this.recyclerView = recyclerView;
        this.callbacks = callbacks;
        // The platform's scaled distance a finger may move before the movement counts as a drag.
        this.touchSlop = ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop();
    }

    public void setDismissDelay(long dismissDelay) {
        this.dismissDelay = dismissDelay;
    }

    /**
     * A RecyclerView.OnScrollListener that dismisses the pending row when the list scrolls.
     */
    public Object makeScrollListener() {
        return recyclerView.makeScrollListener(this::processPendingDismisses);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRow = recyclerView.findChildViewUnder(event.getX(), event.getY());
                downX = event.getX();
                swiping = false;
                if (downRow != null) {
                    downPosition = recyclerView.getChildPosition(downRow);
                    // A pending row, a row the callbacks refuse, or a view that is not a ViewGroup
                    // is not tracked, so its moves pass through untouched.
                    if (downRow == pendingRow || !callbacks.canDismiss(downPosition) || !(downRow instanceof ViewGroup)) {
                        downRow = null;
                    }
                }
                // Not consuming the down leaves it to the row and the list, so taps and scrolling
                // still work.
                return false;
            case MotionEvent.ACTION_MOVE:
                if (downRow == null) {
                    return false;
                }
                float deltaX = event.getX() - downX;
                if (!swiping && Math.abs(deltaX) > touchSlop) {
                    swiping = true;
                    // Once the drag is clearly horizontal, the parent is asked not to take the
                    // gesture over as a scroll.
                    recyclerView.requestDisallowInterceptTouchEvent(true);
                }
                if (swiping) {
                    content(downRow).setTranslationX(deltaX);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (downRow == null || !swiping) {
                    downRow = null;
                    return false;
                }
                View row = downRow;
                downRow = null;
                swiping = false;
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(event.getX() - downX) > recyclerView.getWidth() / 2f) {
                    // Finishes any earlier pending row first, since only one row is held at a
                    // time.
                    processPendingDismisses();
                    showUndo(row);
                } else {
                    content(row).setTranslationX(0);
                }
                return true;
            default:
                return false;
        }
    }

    private static View content(View row) {
        return ((ViewGroup) row).getChildAt(0);
    }

    private void showUndo(View row) {
        content(row).setTranslationX(0);
        content(row).setVisibility(View.INVISIBLE);
        ((ViewGroup) row).getChildAt(1).setVisibility(View.VISIBLE);
        pendingRow = row;
        // downPosition still holds the value from this gesture's ACTION_DOWN.
        pendingPosition = downPosition;
        callbacks.onPendingDismiss(recyclerView, pendingPosition);
        handler.postDelayed(dismissLater, dismissDelay);
    }

    private void restore(View row) {
        content(row).setVisibility(View.VISIBLE);
        ((ViewGroup) row).getChildAt(1).setVisibility(View.GONE);
    }

    public boolean existPendingDismisses() {
        return pendingRow != null;
    }

    /**
     * Dismisses the pending row, if any.
     */
    public void processPendingDismisses() {
        handler.removeCallbacks(dismissLater);
        if (pendingRow != null) {
            View row = pendingRow;
            // Cleared before the callback, so onDismiss sees no pending row. The children are
            // reset because RecyclerView may reuse the view for another item.
            pendingRow = null;
            restore(row);
            callbacks.onDismiss(recyclerView, pendingPosition);
        }
    }

    /**
     * Puts the pending row back.
     */
    public boolean undoPendingDismiss() {
        // The timer is cancelled even when nothing is pending.
        handler.removeCallbacks(dismissLater);
        if (pendingRow == null) {
            return false;
        }
        restore(pendingRow);
        pendingRow = null;
        return true;
    }
}
