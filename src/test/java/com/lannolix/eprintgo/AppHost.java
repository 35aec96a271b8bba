package com.lannolix.eprintgo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part under Robolectric: starts each activity that the app asks for, as the system
 * would, with the task flags the app uses, and keeps the intents meant for other apps.
 */
public final class AppHost {
    public final List<Activity> activities = new ArrayList<>();
    public final List<Intent> otherApps = new ArrayList<>();

    /** Launches the app's launcher activity the way the launcher does. */
    public static AppHost launch() {
        AppHost host = new AppHost();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        intent.setComponent(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).getComponentInfo().getComponentName());
        host.start(intent);
        return host;
    }

    /** Starts the intent and every activity that follows from it. */
    public void start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            int flags = intent.getFlags();
            if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                for (Activity activity : activities) activity.finish();
            } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                int at = -1;
                for (int i = 0; i < activities.size(); i++) if (activities.get(i).getClass() == type && !activities.get(i).isFinishing()) at = i;
                for (int i = Math.max(at, activities.size()); at >= 0 && i < activities.size(); i++) activities.get(i).finish();
            }
            activities.add(Robolectric.buildActivity(type, intent).setup().get());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        follow();
    }

    /** Runs the main looper and starts what the app asked for, until nothing more is asked. */
    public void follow() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = null;
            for (Activity activity : new ArrayList<>(activities)) {
                next = shadowOf(activity).getNextStartedActivity();
                if (next != null) break;
            }
            if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) return;
            if (next.getComponent() == null) otherApps.add(next);
            else start(next);
        }
    }

    /** Lets the clock run, then follows. */
    public void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        follow();
    }

    /** The activity on top of the screen. */
    public Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).isFinishing()) return activities.get(i);
        }
        return null;
    }
}
