package com.lannolix.eprintgo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Error dialogs with an OK button, shown on the registered foreground activity from any thread.
 */
public final class Alerts {
    private static Activity foreground;

    private Alerts() {
    }

    public static synchronized void register(Activity activity) {
        foreground = activity;
    }

    public static synchronized void unregister(Activity activity) {
        if (foreground == activity) {
            foreground = null;
        }
    }

    /**
     * Shows on the registered activity, or on the given context when it is an activity and none is
     * registered.
     */
    public static void displayError(Context context, String title, String message) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Activity activity;
            synchronized (Alerts.class) {
                activity = foreground;
            }
            if (activity == null && context instanceof Activity) {
                activity = (Activity) context;
            }
            if (activity == null || activity.isFinishing()) {
                return;
            }
            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        });
    }
}
