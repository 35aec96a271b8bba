/*
 * Helpers that act for a person on the screen and talk to the shop server from a test. Views are
 * found by a depth-first walk that matches either a type or shown text. Taps, swipes, drags and
 * strokes are built as MotionEvents and dispatched straight to a view. Most gesture steps then run
 * the Robolectric main looper, so posted callbacks happen before the next step. Requests go over
 * HttpURLConnection to the server's local port, and the body comes back as a UTF-8 string; any
 * IOException becomes an AssertionError that fails the test.
 */
package com.lannolix.eprintgo;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.Predicate;

import org.robolectric.Shadows;

import app.pdf.tile.PageView;

import shop.ShopServer;

/** What a person does on the screen, and what a test asks the server directly. */
final class Ui {
    private Ui() {
    }

    /**
     * When no view matches, first gives null and casting null also gives null, so the caller gets
     * null rather than an exception.
     */
    static <T extends View> T find(View root, Class<T> type) {
        return type.cast(first(root, type::isInstance));
    }

    static View findText(View root, String text) {
        // contentEquals compares characters, so styled text still matches. isShown skips a view
        // that is hidden itself or sits under a hidden parent.
        return first(root, view -> view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown());
    }

    /** The first view, depth first, that passes the test. */
    private static View first(View root, Predicate<View> test) {
        // The root is tested before its children, and children are walked in index order, so a
        // parent that matches hides any match below it.
        if (test.test(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = first(((ViewGroup) root).getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the text: the nearest clickable view that holds it. */
    static void click(Activity activity, String text) {
        View view = findText(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no " + text + " on " + activity);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }

    /** The drawer's items, laid out. */
    static RecyclerView drawer(Activity activity) {
        RecyclerView items = activity.findViewById(R.id.material_drawer_recycler_view);
        // Without a measure and layout pass the list makes no view holders, and
        // findViewHolderForAdapterPosition gives null. An exact 1080 by 4000 pixel area lays out
        // as many rows as fit.
        items.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        items.layout(0, 0, 1080, 4000);
        return items;
    }

    /** Taps the drawer's item at the position. */
    static void clickDrawerItem(Activity activity, int position) {
        // A position that does not fit in the 4000-pixel area has no view holder, so this line
        // fails.
        drawer(activity).findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static void touch(View view, int action, float x, float y) {
        send(view, action, x, y);
        // idle() runs the tasks already due without moving the clock, so clicks that the list or a
        // gesture posts are handled before the next event.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static void send(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The centre of the view, in the list's coordinates. */
    private static float[] centre(RecyclerView list, View view) {
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        // View offsets are relative to the parent, so each ancestor's left, top and translation
        // are added up until the list is reached. Example: a 100 by 60 button at left 40, top 10,
        // inside a row at top 120, gives x = 50 + 40 = 90 and y = 30 + 10 + 120 = 160.
        for (View v = view; v != list; v = (View) v.getParent()) {
            x += v.getLeft() + v.getTranslationX();
            y += v.getTop() + v.getTranslationY();
        }
        return new float[] {x, y};
    }

    /** Taps the view inside a row of the list. */
    static void tap(RecyclerView list, View view) {
        float[] at = centre(list, view);
        touch(list, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(list, MotionEvent.ACTION_UP, at[0], at[1]);
    }

    /** Swipes the row at the position aside, to the right. */
    static void swipe(RecyclerView list, int position) {
        float[] at = centre(list, list.findViewHolderForAdapterPosition(position).itemView);
        touch(list, MotionEvent.ACTION_DOWN, at[0], at[1]);
        // The finger moves right in ten steps of a fourteenth of the width each. On a 1400-pixel
        // list that is 100 pixels a step, ending 1000 pixels right, and the lift happens at that
        // same spot.
        for (int step = 1; step <= 10; step++) touch(list, MotionEvent.ACTION_MOVE, at[0] + step * list.getWidth() / 14f, at[1]);
        touch(list, MotionEvent.ACTION_UP, at[0] + list.getWidth() * 10 / 14f, at[1]);
    }

    /** Long-presses the row at the position and drags it just past the row at the other position. */
    static void drag(RecyclerView list, int from, int to) {
        View row = list.findViewHolderForAdapterPosition(from).itemView;
        float[] start = centre(list, row);
        // The target is offset by the row height plus 10 pixels for each row moved. Example: from
        // 1 to 3 with 100-pixel rows moves 220 pixels down; when to is less than from, the drag
        // goes up.
        float[] end = {start[0], start[1] + (to - from) * (row.getHeight() + 10)};
        send(list, MotionEvent.ACTION_DOWN, start[0], start[1]);
        // send is used instead of touch here, because the clock has to move forward. Holding still
        // for 800 ms lets the long press fire and start the drag.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        for (int step = 1; step <= 10; step++) {
            send(list, MotionEvent.ACTION_MOVE, start[0], start[1] + (end[1] - start[1]) * step / 10f);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        send(list, MotionEvent.ACTION_UP, end[0], end[1]);
        // These 500 ms let the drop and the animations that follow it finish.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The page that the pager shows. */
    static PageView page(ViewPager pager) {
        // A pager keeps only the pages near the current one, and not in position order, so the
        // page is matched by its index. Every child is assumed to be a PageView.
        for (int i = 0; i < pager.getChildCount(); i++) {
            PageView view = (PageView) pager.getChildAt(i);
            if (view.getIndex() == pager.getCurrentItem()) return view;
        }
        throw new AssertionError("no page shown");
    }

    /** Draws a line on the view with a finger. */
    static void stroke(View view, float x0, float y0, float x1, float y1) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int step = 1; step <= 10; step++) {
            // Both coordinates use float division, and each move is one millisecond after the
            // last. Example: x0 = 0 and x1 = 100 give 10, 20, up to 100. The view handles each
            // event at once, and no looper is idled.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + step, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * step / 10, y0 + (y1 - y0) * step / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 11, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    static String post(ShopServer server, String service, String form) {
        // The form must already be URL-encoded; it is sent as it stands.
        return request(server, "/app-services/" + service, form);
    }

    static String get(ShopServer server, String path) {
        // A null form means no body is written, so the request goes out as a GET.
        return request(server, path, null);
    }

    private static String request(ShopServer server, String path, String form) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
            if (form != null) {
                // Turning on output makes HttpURLConnection send a POST.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getInputStream throws for a 4xx or 5xx status, so an error reply fails the test
            // instead of being returned.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                return body.toString(StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
