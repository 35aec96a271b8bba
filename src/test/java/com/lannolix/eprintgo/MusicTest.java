/*
 * Opens a downloaded score in MusicActivity and checks what its ViewPager of PageView pages shows,
 * by drawing pages into bitmaps and counting dark pixels. Part choice runs through PartsActivity
 * and its static parts list, which decides how many pages the pager has: the first part alone
 * gives 3 pages, and adding the second gives 5. Annotation tools are picked from the options menu
 * and used with synthetic strokes. Each change is checked against the annotations the server
 * reports for part 1. Each test logs in with the seven-product account and downloads product 50001
 * first.
 */
package com.lannolix.eprintgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lannolix.eprintgo.activities.MusicActivity;
import com.lannolix.eprintgo.activities.PartsActivity;
import com.lannolix.eprintgo.managers.ProductLibraryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import annotation.PageAnnotations;
import app.pdf.tile.PageView;

/**
 * The music screen: reading a score, choosing its parts and annotating it, against the shop's
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicTest extends ServerTest {

    /** Logs in as anna, downloads Ave Verum Corpus (parts 1 and 2 have PDFs) and opens it. */
    private MusicActivity openScore() {
        library("anna@example.com", "violin42", 7);
        // Row 2 of All items is 50001, the third newest of the seven.
        Ui.tap(list(R.id.recyclerview_all_items), row(R.id.recyclerview_all_items, 2));
        host.waitFor(() -> host.top() instanceof MusicActivity && !ProductLibraryManager.getInstance().isCurrentlyDownloadingProduct);
        return (MusicActivity) host.top();
    }

    private ViewPager pager() {
        return host.top().findViewById(R.id.music_pager);
    }

    private PageView page() {
        return Ui.page(pager());
    }

    private void turn(int page) {
        pager().setCurrentItem(page, false);
        host.follow();
    }

    /** Swipes the pager by the distance, to the left when it is negative. */
    private void swipe(float by) {
        pager().beginFakeDrag();
        pager().fakeDragBy(by);
        pager().endFakeDrag();
        host.follow();
    }

    private static Bitmap shot(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Counts pixels whose red channel is below 100 in rows fromY up to toY, clamped to the bitmap
     * height. Comparing with a count taken before drawing shows what a stroke added.
     */
    private static int darkPixels(View view, float fromY, float toY) {
        Bitmap bitmap = shot(view);
        int dark = 0;
        for (int y = (int) fromY; y < Math.min(toY, bitmap.getHeight()); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) if (Color.red(bitmap.getPixel(x, y)) < 100) dark++;
        }
        return dark;
    }

    private void stroke(View view, float x0, float y0, float x1, float y1) {
        Ui.stroke(view, x0, y0, x1, y1);
        host.follow();
    }

    /**
     * Clicks the item in the top activity's options menu, as a toolbar tap would.
     */
    private void menu(int id) {
        shadowOf(host.top()).clickMenuItem(id);
        host.follow();
    }

    /** The annotations that the server holds for part 1. */
    private String saved() {
        // The server's raw reply. Tests count occurrences of "type" in it, so splitting on it
        // gives one more piece than there are annotations.
        return Ui.get(server, "/music/get_annotations?reflow_id=50001-1&mru=1001");
    }

    @Test
    public void openedScoreShowsItsTitleAndSelectedPagesAndLoops() {
        MusicActivity music = openScore();
        host.waitFor(() -> pager().getChildCount() > 0);
        // The toolbar shows the title upper-cased. Only the first part is selected, giving its 3
        // pages, and the first page has visible ink.
        assertEquals("Ave Verum Corpus".toUpperCase(), music.toolbar.getTitle().toString());
        assertEquals(3, pager().getAdapter().getCount());
        assertTrue(darkPixels(page(), 0, page().getHeight()) > 100);

        // From the last page, a left swipe wraps to the first.
        turn(2);
        swipe(-200);
        assertEquals(0, pager().getCurrentItem());
    }

    @Test
    public void partsToggleKeepOneSelectedSelectAllAndComeBackToTheScoreThatLoops() {
        openScore();
        turn(1);
        menu(R.id.music_parts);
        PartsActivity parts = (PartsActivity) host.top();
        RecyclerView list = parts.findViewById(R.id.parts_recycler_view);
        // Deselecting the only selected part is refused with an alert, so the first part stays
        // selected.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.follow();
        assertEquals(app.getString(R.string.parts_alert_error), alert());
        assertTrue(PartsActivity.parts.get(0).isSelected);

        // Select all toggles: the first press selects every part, and the second press clears
        // parts 1 and 2.
        menu(R.id.parts_select_all);
        assertTrue(PartsActivity.parts.get(1).isSelected && PartsActivity.parts.get(2).isSelected);
        menu(R.id.parts_select_all);
        assertFalse(PartsActivity.parts.get(1).isSelected || PartsActivity.parts.get(2).isSelected);

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(PartsActivity.parts.get(1).isSelected);
        // Back on the score, the first two parts are shown, so 3 + 2 = 5 pages. A right swipe
        // lands on index 4, and a left swipe from there wraps to 0.
        parts.onSupportNavigateUp();
        host.follow();
        assertTrue(host.top() instanceof MusicActivity);
        assertEquals(5, pager().getAdapter().getCount());
        swipe(200);
        assertEquals(4, pager().getCurrentItem());
        swipe(-200);
        assertEquals(0, pager().getCurrentItem());
    }

    @Test
    public void partsScreenMadeAgainWithoutItsListStillTakesSelectAll() {
        // As after the process was ended in the background: the static list is gone
        PartsActivity.parts = null;
        host = AppHost.launch();
        // Starts the parts screen directly on a fresh launch. Select all must not end the screen
        // despite the missing list, and the screen shows no rows.
        host.start(new android.content.Intent(app, PartsActivity.class));
        menu(R.id.parts_select_all);
        assertTrue(host.top() instanceof PartsActivity);
        assertEquals(0, count(R.id.parts_recycler_view));
    }

    @Test
    public void pencilAndHighlightDrawSelectMovesDeleteRemovesAndEachChangeIsSaved() {
        openScore();
        host.waitFor(() -> pager().getChildCount() > 0);
        PageView page = page();
        int blank = darkPixels(page, 90, 110);
        menu(R.id.music_pencil);
        // One pencil stroke at y 100 and one highlight at y 300; the pencil's band from 90 to 110
        // must gain over 100 dark pixels.
        stroke(page, 50, 100, 200, 100);
        menu(R.id.music_highlight);
        stroke(page, 50, 300, 200, 300);
        assertEquals(2, page.getPageAnnotations().annotations.size());
        assertTrue(darkPixels(page, 90, 110) > blank + 100);
        // Three pieces means two saved annotations.
        host.waitFor(() -> saved().split("\"type\"").length == 3);

        Bitmap drawn = shot(page);
        // Turning away and back builds a new PageView, which must draw exactly the same bitmap
        // from the kept annotations.
        turn(2);
        turn(0);
        assertTrue(page != page());
        page = page();
        assertTrue(drawn.sameAs(shot(page)));

        menu(R.id.music_select);
        float top = page.getPageAnnotations().annotations.get(0).top;
        // Dragging the selected stroke down 50 view pixels moves it 62.5 in page units, a ratio of
        // 1.25 between the two.
        stroke(page, 120, 100, 120, 150);
        assertEquals(top + 62.5f, page.getPageAnnotations().annotations.get(0).top, 0.01f);
        // A tap on empty space at y 500 clears the selection. A tap at y 300 selects the
        // highlight, which delete then removes, leaving the moved pencil stroke.
        stroke(page, 120, 500, 120, 500);
        stroke(page, 120, 300, 120, 300);
        menu(R.id.music_delete);
        assertEquals(1, page.getPageAnnotations().annotations.size());
        assertEquals(top + 62.5f, page.getPageAnnotations().annotations.get(0).top, 0.01f);
        host.waitFor(() -> saved().split("\"type\"").length == 2);

        // A tap that only cleared a selection leaves the next stroke to be kept
        menu(R.id.music_pencil);
        stroke(page, 50, 400, 200, 400);
        assertEquals(2, page.getPageAnnotations().annotations.size());
        host.waitFor(() -> saved().split("\"type\"").length == 3);
        turn(2);
        turn(0);
        assertEquals(2, page().getPageAnnotations().annotations.size());
    }

    @Test
    public void withoutAToolTouchesTurnPages() {
        openScore();
        host.waitFor(() -> pager().getChildCount() > 0);
        ViewPager pager = pager();
        long now = SystemClock.uptimeMillis();
        // With no tool chosen, a 250 px leftward drag made of ten moves over 110 ms reaches the
        // pager and turns to page 1.
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 200, 0));
        for (int step = 1; step <= 10; step++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 10, MotionEvent.ACTION_MOVE, 300 - step * 25, 200, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 110, MotionEvent.ACTION_UP, 50, 200, 0));
        host.idleFor(1000);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void savedStrokesComeBackWhenTheScoreIsOpenedAgainAndOnSync() {
        openScore();
        host.waitFor(() -> pager().getChildCount() > 0);
        int blank = darkPixels(page(), 190, 270);
        menu(R.id.music_pencil);
        // One pencil stroke from (100, 200) to (250, 260), awaited on the server before the score
        // is closed.
        stroke(page(), 100, 200, 250, 260);
        host.waitFor(() -> saved().contains("\"type\""));
        host.top().finish();
        host.follow();

        // Reopening the same row loads the stroke back. Its path bounds must overlap the stroke's
        // area with some margin, and that band gains dark pixels.
        Ui.tap(list(R.id.recyclerview_all_items), row(R.id.recyclerview_all_items, 2));
        host.waitFor(() -> host.top() instanceof MusicActivity && pager().getChildCount() > 0
                && page().getPageAnnotations().annotations.size() == 1);
        RectF bounds = new RectF();
        page().getPageAnnotations().annotations.get(0).toPath().computeBounds(bounds, true);
        assertTrue(bounds.toShortString(), bounds.intersects(90, 190, 260, 270));
        assertTrue(darkPixels(page(), 190, 270) > blank + 50);

        // A drawer sync replaces the page's annotations object, and the wait checks this by
        // identity. The count staying at 1 shows the sync did not duplicate the stroke.
        PageAnnotations before = page().getPageAnnotations();
        Ui.clickDrawerItem(host.top(), 3);
        host.waitFor(() -> page().getPageAnnotations() != before && !ProductLibraryManager.getInstance().isRetrievingEprintTitles);
        assertEquals(1, page().getPageAnnotations().annotations.size());
    }
}
