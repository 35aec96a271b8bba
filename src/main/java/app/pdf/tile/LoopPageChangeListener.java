/*
 * Makes a ViewPager wrap around: when a drag at the first or last page ends idle without settling,
 * the pager jumps without animation to the opposite end. It tracks the selected page and the
 * previous scroll state between callbacks.
 */
package app.pdf.tile;

import androidx.viewpager.widget.ViewPager;

/**
 * PageChangeListener for support looping
 *
 */
public class LoopPageChangeListener implements ViewPager.OnPageChangeListener {
    private ViewPager pager;
    private int currentPage;
    private int scrollState;

    public LoopPageChangeListener(ViewPager viewPager) {
        pager = viewPager;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
    }

    private void handleScrollIdle(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            loopIfNeeded();
        }
    }

    private void jumpToLoopEdge() {
        int lastIndex = pager.getAdapter().getCount() - 1;
        if (currentPage == 0) {
            pager.setCurrentItem(lastIndex, false);
        } else if (currentPage == lastIndex) {
            pager.setCurrentItem(0, false);
        }
    }

    private boolean isSettling() {
        return scrollState == ViewPager.SCROLL_STATE_SETTLING;
    }

    private void loopIfNeeded() {
        if (!isSettling()) {
            jumpToLoopEdge();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // This must run before scrollState is updated, because isSettling checks the previous
        // state: DRAGGING then IDLE on page 0 jumps to the last page, but SETTLING then IDLE does
        // not.
        handleScrollIdle(state);
        scrollState = state;
    }
}
