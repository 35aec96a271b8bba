/*
 * Holds the process-wide handle to the Application and tracks which activity is in front. onCreate
 * stores the instance that getInstance returns, then registers this object for activity lifecycle
 * callbacks. Of those callbacks only resumed and paused do anything: a resume records the
 * activity, and a pause clears the record only if that activity is still the one recorded.
 * activityStack is a static stack that is emptied at startup; nothing in this class pushes to it
 * or pops from it.
 */
package com.lannolix.eprintgo.application;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Stack;

/**
 * The application: keeps the stack of the app's screens and the resumed one.
 */
public class EPrintGoApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Null until onCreate runs, so static callers such as ConnectionManager.isConnected must run
     * only after the Application has been created.
     */
    private static EPrintGoApplication instance;

    public static Stack<AppCompatActivity> activityStack = new Stack<>();

    /**
     * When set, LoginActivity logs in once with overrideAuthToken instead of the stored token.
     */
    public boolean useOverrideAuthToken = false;
    public String overrideAuthToken = "";

    private Activity currentActivity;

    public static EPrintGoApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The stack is static, so clearing it here drops any entries left by an earlier
        // Application instance in the same VM.
        activityStack.clear();
        registerActivityLifecycleCallbacks(this);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public String getVersionString() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Joins the manifest's versionName and versionCode in the form "Version <name>
            // (<code>)". The lookup uses this package's own name; if it still fails, an empty
            // string is returned.
            return "Version " + info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // A pause that arrives after another activity has already resumed must not wipe the newer
        // record, so only the recorded activity is cleared.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
