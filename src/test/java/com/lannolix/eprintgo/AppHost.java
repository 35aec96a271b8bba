package com.lannolix.eprintgo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, as the system does it: starts each activity the app asks for
 * on top of the one that asked, with the task flags the app uses, pauses what it covers, resumes
 * what comes back to the top, hands results back, and keeps the intents meant for other apps.
 * Once nothing more is asked, the window on top gets the focus and the one it covers loses it.
 */
public final class AppHost {
    private static final class Entry {
        ActivityController<? extends Activity> controller;
        Activity caller;
        Intent intent;
        int requestCode;
        boolean stopped;
        boolean destroyed;
    }

    private final List<Entry> entries = new ArrayList<>();
    private Entry focused;
    public final List<Activity> activities = new ArrayList<>();
    public final List<Intent> otherApps = new ArrayList<>();

    /** Launches the app's launcher activity the way the launcher does. */
    public static AppHost launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    /** Launches the launcher activity with the extras of the intent, as a notification does. */
    public static AppHost launch(Intent intent) {
        AppHost host = new AppHost();
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        intent.setComponent(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).getComponentInfo().getComponentName());
        host.start(intent);
        return host;
    }

    /** Starts the intent on top of the screen, and every activity that follows from it. */
    public void start(Intent intent) {
        start(intent, -1);
        follow();
    }

    private void start(Intent intent, int requestCode) {
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Entry caller = topEntry();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (Entry entry : entries) entry.controller.get().finish();
        } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            int at = -1;
            for (int i = 0; i < entries.size(); i++) if (!entries.get(i).destroyed && entries.get(i).controller.get().getClass() == type) at = i;
            for (int i = Math.max(at, 0); at >= 0 && i < entries.size(); i++) entries.get(i).controller.get().finish();
        }
        if (caller != null && !caller.stopped && !caller.destroyed) {
            caller.controller.pause().stop();
            caller.stopped = true;
        }
        Entry entry = new Entry();
        entry.caller = caller == null ? null : caller.controller.get();
        entry.intent = intent;
        entry.requestCode = requestCode;
        entry.controller = Robolectric.buildActivity(type, intent).setup();
        entries.add(entry);
        activities.add(entry.controller.get());
    }

    /** Runs the main looper and carries out what the app asked for, until nothing more is asked. */
    public void follow() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            for (Entry entry : new ArrayList<>(entries)) {
                Activity activity = entry.controller.get();
                if (!entry.destroyed && activity.isFinishing()) {
                    if (!entry.stopped) entry.controller.pause().stop();
                    entry.controller.destroy();
                    entry.destroyed = true;
                    if (entry.requestCode >= 0 && entry.caller != null) {
                        shadowOf(entry.caller).receiveResult(entry.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                    }
                    changed = true;
                }
            }
            Entry top = topEntry();
            if (top != null && top.stopped) {
                top.controller.restart().resume();
                top.stopped = false;
                changed = true;
            }
            ShadowActivity.IntentForResult next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult();
            if (next != null) {
                if (next.intent.getComponent() == null) otherApps.add(next.intent);
                else start(next.intent, next.requestCode);
                changed = true;
            }
            if (!changed && top != focused) {
                if (focused != null && !focused.destroyed) focused.controller.windowFocusChanged(false);
                if (top != null) top.controller.windowFocusChanged(true);
                focused = top;
                changed = true;
            }
            if (!changed) return;
        }
    }

    /** Turns the screen: the activity on top is made again, as a configuration change does. */
    public void rotate() {
        topEntry().controller.recreate();
        follow();
    }

    /** Lets the clock run, then follows. */
    public void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        follow();
    }

    /** Follows, with real time for background work, until the condition holds (10 s at most). */
    public void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            follow();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private Entry topEntry() {
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (!entries.get(i).destroyed && !entries.get(i).controller.get().isFinishing()) return entries.get(i);
        }
        return null;
    }

    /** The activity on top of the screen. */
    public Activity top() {
        Entry top = topEntry();
        return top == null ? null : top.controller.get();
    }
}
