/*
 * Runs the sign-in screen: it logs in either from typed email and password or from a saved or
 * one-time override auth token, and on success saves the session and leaves the screen. The login
 * call goes through the API client on RxJava with the result delivered to handleLoginResponse on
 * the main thread, then onLoginResponseEvent, which stores profile data and branches on the return
 * code. On OK, saveSessionAndLoadDownloads runs in the background: it persists the token,
 * registers the Firebase messaging token, and loads downloads, whose callback clears the activity
 * stack and finishes. The isLoggingIn flag and a single progress dialog are shared across these
 * steps so that only one login runs at a time. On the side, it updates the Play services security
 * provider, shows the tutorial on first launch, and hides the keyboard on outside taps.
 */
package com.lannolix.eprintgo.activities;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lannolix.eprintgo.Alerts;
import com.lannolix.eprintgo.Globals;
import com.lannolix.eprintgo.Preferences;
import com.lannolix.eprintgo.R;
import com.lannolix.eprintgo.api.LannoLixAPI;
import com.lannolix.eprintgo.api.responses.LoginResponse;
import com.lannolix.eprintgo.api.responses.MessagingResponse;
import com.lannolix.eprintgo.application.EPrintGoApplication;
import com.lannolix.eprintgo.managers.ConnectionManager;
import com.lannolix.eprintgo.managers.ProductLibraryManager;

import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

/**
 * Acts as its own listener for the asynchronous security provider install, so results arrive in
 * onProviderInstalled and onProviderInstallFailed.
 */
public class LoginActivity extends EPrintActivity implements ProviderInstaller.ProviderInstallListener {
    // region Constants
    private static final String TAG = "LoginActivity";

    // Request code to use when launching the resolution activity
    private static final int ERROR_DIALOG_REQUEST_CODE = 1;
    // endregion

    // region UI variables
    private EditText emailTextField;
    private EditText passwordTextField;
    private Button loginButton;
    private Button createAccountButton;
    private Button forgotPasswordButton;
    // endregion

    // region Members
    private boolean mRetryProviderInstall;
    private FirebaseAnalytics mFirebaseAnalytics;

    // Session variables
    private ProductLibraryManager productLibraryManager;
    /**
     * Holds the ANDROID_ID read in onCreate, which is sent with every login and with the Firebase
     * token registration.
     */
    private String deviceId;

    /**
     * A single dialog instance is reused for every attempt: login shows it, and it is dismissed on
     * handled error codes and on exceptions thrown while building a request.
     */
    private final ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();
    /**
     * Set in login and cleared when the device is offline, when the request throws, when the
     * stream completes, or when a response arrives, so a second tap cannot start a parallel login.
     */
    private boolean isLoggingIn = false;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View view = getCurrentFocus();

        // Only acts on finger-up or move while an EditText has focus, skipping WebView-internal
        // editors whose class names start with android.webkit.
        if (view instanceof EditText &&
                (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) &&
                !view.getClass().getName().startsWith("android.webkit.")) {
            int scrcoords[] = new int[2];
            view.getLocationOnScreen(scrcoords);
            // Converts the raw screen point into the view's parent coordinates as raw + left −
            // screenX. Example: a field at screen x 100 with left 20, touched at raw x 90, gives
            // 90 + 20 − 100 = 10, which is below left 20, so the touch is outside.
            float x = event.getRawX() + view.getLeft() - scrcoords[0];
            float y = event.getRawY() + view.getTop() - scrcoords[1];

            if (x < view.getLeft() || x > view.getRight() || y < view.getTop() || y > view.getBottom()) {
                InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (manager != null) {
                    manager.hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(), 0);
                }
            }
        }

        // Always forwards the event, so hiding the keyboard never swallows the touch.
        return super.dispatchTouchEvent(event);
    }

    // endregion

    // region Activity Lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The install check starts only from KitKat on, and its outcome comes back through the
        // listener callbacks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ProviderInstaller.installIfNeededAsync(this, this);
        }

        setContentView(R.layout.activity_login);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        context = this;

        // region First Launch

        preferences = new Preferences(this);

        // An empty value means the key was never written. It is set to "true" before the tutorial
        // starts, so the tutorial opens only once while this screen stays underneath.
        if (preferences.read(R.string.first_launch_key).equals("")) {
            preferences.write(R.string.first_launch_key, "true");
            Intent intent = new Intent(this, TutorialActivity.class);
            startActivity(intent);
        }

        // endregion

        productLibraryManager = ProductLibraryManager.getInstance();

        // region UI variables
        emailTextField = findViewById(R.id.emailTextField);
        passwordTextField = findViewById(R.id.passwordTextField);
        loginButton = findViewById(R.id.login_button);
        createAccountButton = findViewById(R.id.create_account_button);
        forgotPasswordButton = findViewById(R.id.forgot_password_button);
        // endregion

        deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The device id is also published globally and persisted for code outside this activity.
        Globals.deviceId = deviceId;
        preferences.write(R.string.device_id_key, deviceId);

        // region Automatic Login

        String auth_token = preferences.read(R.string.auth_token_key);

        // Use the override auth token once, if one is set
        if (application.useOverrideAuthToken) {
            // The override token applies to this launch only: it is copied, and the flag and value
            // are cleared so the next onCreate falls back to the stored token.
            auth_token = application.overrideAuthToken;
            application.useOverrideAuthToken = false;
            application.overrideAuthToken = "";
        }

        // Log in automatically when a token is available
        if (!auth_token.equals("")) {
            // Auto-login sends empty credentials with the token. Because isLoggingIn is now set, a
            // tap on the login button is ignored while this request is running.
            login("", "", auth_token, deviceId);
        }
        // endregion

        loginButton.setOnClickListener(view -> onLoginClicked(view));

        createAccountButton.setOnClickListener(view -> onCreateAccountClicked(view));

        forgotPasswordButton.setOnClickListener(view -> onForgotPasswordClicked(view));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Alerts are registered only while the activity is in the foreground and unregistered
        // again in onPause.
        Alerts.register(this);
    }

    @Override
    protected void onPause() {
        Alerts.unregister(this);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This matches the request code passed to showErrorDialogFragment. The retry is deferred
        // to onPostResume, when the activity is resumed again and can show UI.
        if (requestCode == ERROR_DIALOG_REQUEST_CODE) {
            // Set a flag so the provider installation is retried in onPostResume.
            mRetryProviderInstall = true;
        }
    }

    /**
     * On resume, check to see if we flagged that we need to reinstall the
     * provider.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (mRetryProviderInstall) {
            // We can now safely retry installation.
            ProviderInstaller.installIfNeededAsync(this, this);
        }
        // The flag is cleared either way, so each error-dialog result causes at most one retry.
        mRetryProviderInstall = false;
    }

    // endregion

    // region Updater for Old Devices

    @Override
    public void onProviderInstalled() {
    }

    @Override
    public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        // Resolvable errors get the Play services dialog, whose result comes back through
        // onActivityResult. Cancelling it, or an unresolvable error, reaches
        // onProviderInstallerNotAvailable, which does nothing, so login carries on without the
        // updated provider.
        if (availability.isUserResolvableError(errorCode)) {
            // Recoverable error. Show a dialog prompting the user to
            // install/update/enable Google Play services.
            availability.showErrorDialogFragment(
                    this,
                    errorCode,
                    ERROR_DIALOG_REQUEST_CODE,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // The user chose not to take the recovery action
                            onProviderInstallerNotAvailable();
                        }
                    });
        } else {
            // Google Play services is not available.
            onProviderInstallerNotAvailable();
        }
    }
    // endregion

    // region UI Event Handlers
    private void onLoginClicked(View view) {
        String email = emailTextField.getText().toString();
        String password = passwordTextField.getText().toString();

        // An empty auth token makes this a credential login, the reverse of the token-only
        // auto-login.
        login(email, password, "", deviceId);
    }

    private void onCreateAccountClicked(View view) {
        String url = getResources().getString(R.string.pepper_register_url);

        // If starting the browser throws, for example because no app handles the URL, the
        // exception message goes to an analytics event and a generic error alert is shown.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            Bundle params = new Bundle();
            params.putString("exception_message", e.getMessage());
            mFirebaseAnalytics.logEvent("login_error_code_9", params);
            showLoginAlert(R.string.login_error_unknown);
        }
    }

    private void onForgotPasswordClicked(View view) {
        ForgotPasswordActivity.Companion.start(context);
    }
    // endregion

    // region Helper Methods

    private void onProviderInstallerNotAvailable() {
        // This is reached if the provider cannot be updated for some reason.
    }

    /**
     * Called by ProductLibraryManager once downloads are loaded. It empties the application's
     * activity stack list and finishes this screen, ending the login flow.
     */
    private void onDownloadsLoaded(Boolean isFirstPage) {
        Log.i(TAG, "OK");
        EPrintGoApplication.getInstance().activityStack.clear();
        finish();
    }

    @SuppressLint("CheckResult")
    private void login(String email, String password, String authToken, String identifier) {
        if (isLoggingIn) {
            return;
        }

        isLoggingIn = true;

        // The connectivity check happens before the progress dialog appears, so an offline attempt
        // only shows an alert.
        if (!ConnectionManager.isConnected()) {
            showLoginAlert(R.string.network_error);
            isLoggingIn = false;
            return;
        }

        android.app.FragmentManager fragmentManager = getFragmentManager();

        progressDialogFragment.show(fragmentManager, "login_progress");

        try {
            api = LannoLixAPI.getClient();
            // The request runs on the io scheduler and is observed on the main thread. A failure,
            // including the 30-second timeout, is replaced by an empty stream, so no response is
            // delivered: doOnComplete only clears the flag, and no alert is shown.
            api.login(email, password, authToken, identifier).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .timeout(30, TimeUnit.SECONDS).onErrorResumeNext(Observable.empty())
                    // A request that ends without a response also lets the next login run
                    .doOnComplete(() -> isLoggingIn = false)
                    .subscribe(this::handleLoginResponse);
        } catch (Exception e) {
            // Catches exceptions thrown synchronously while getting the client or building the
            // request, not errors emitted later by the stream.
            progressDialogFragment.dismiss();
            showLoginAlert(R.string.network_error);
            e.printStackTrace();
            isLoggingIn = false;
        }
    }

    @SuppressLint("CheckResult")
    private void registerFirebaseToken(String authToken) {
        String firebaseToken = FirebaseInstanceId.getInstance().getToken();
        Log.i(TAG, "TOKEN received");

        // Subscribe to or unsubscribe from the notification topic based on the preference.

        String notificationKey = context.getResources().getString(R.string.push_notification_key);
        String channelName = context.getResources().getString(R.string.default_notification_channel_name);
        // Notifications count as enabled when the preference has never been set.
        boolean isNotificationsEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(notificationKey, true);

        // The topic name is the default notification channel name, so this preference toggles the
        // topic subscription each time a login succeeds.
        if (isNotificationsEnabled) {
            FirebaseMessaging.getInstance().subscribeToTopic(channelName);
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(channelName);
        }

        try {
            api = LannoLixAPI.getClient();
            // Errors and timeouts are turned into an empty stream, so a failed registration is
            // silent. A response is only logged.
            api.registerFirebaseToken(authToken, deviceId, firebaseToken).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .timeout(30, TimeUnit.SECONDS).onErrorResumeNext(Observable.empty())
                    .subscribe(response -> {
                        if (response.returnCode == MessagingResponse.MessagingResponseCode.OK && response.returnMessage.equals("Firebase token registered.")) {
                            response.returnCode = MessagingResponse.MessagingResponseCode.OK;
                        }

                        Log.i(TAG, "MESSAGING SERVICE");
                        Log.i(TAG, "Success");
                        Log.i(TAG, "Code: " + response.returnCode);
                        Log.i(TAG, "Message: " + response.returnMessage);
                    });
        } catch (Exception e) {
            progressDialogFragment.dismiss();
            showLoginAlert(R.string.network_error);
            e.printStackTrace();
        }
    }

    private void handleLoginResponse(LoginResponse response) throws Exception {
        // The flag is cleared before dispatching, so a rejected login can be retried right away
        // from the same screen.
        isLoggingIn = false;

        if (response.returnCode == LoginResponse.LoginResponseCode.OK &&
                response.returnMessage.equals("User authenticated.")) {
            response.returnCode = LoginResponse.LoginResponseCode.OK;
        }
        onLoginResponseEvent(response);
    }

    private void showLoginAlert(@StringRes int id) {
        String title = context.getResources().getString(R.string.login_alert_title);
        String message = context.getResources().getString(id);
        Alerts.displayError(context, title, message);
    }


    /**
     * Runs on the main thread for every response code. It first records the user's name and folder
     * in the default SharedPreferences and logs an analytics event, then acts on the code.
     */
    private void onLoginResponseEvent(LoginResponse response) {
        Log.i(TAG, "LOGIN SERVICE");
        Log.i(TAG, "Success");
        Log.i(TAG, "Code: " + response.returnCode);
        Log.i(TAG, "Message: " + response.returnMessage);
        Log.i(TAG, "MR User Id: " + response.musicRainUserId);

        Boolean isFirstPage = true;

        // region Log User Type to Firebase Analytics
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);

        Bundle params = new Bundle();

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("Name", response.name);

        String eventName;

        // A null folderId is stored as an empty string and selects a different analytics event
        // name than a present folderId.
        if (response.folderId == null) {
            editor.putString("FolderId", "");
            eventName = "lannolixUserAndroid";

            params.putString("item_name", response.name);
        } else {
            editor.putString("FolderId", response.folderId);
            eventName = "ePrintFolderUserAndroid";

            params.putString("item_name", response.name);
        }

        analytics.logEvent(eventName, params);

        // commit writes synchronously, so Name and FolderId are saved before the session work
        // starts.
        editor.commit();

        // endregion

        switch (response.returnCode) {
            case OK:
                Log.i(TAG, "OK");

                // The globals are set on the main thread before the background work starts, so
                // code running after this point already sees the new token.
                Globals.authenticationToken = response.authenticationToken;
                Globals.musicRainUserId = response.musicRainUserId;

                // Saving, token registration and the downloads request run off the main thread via
                // AsyncTask's executor. The dialog stays up until the activity finishes.
                AsyncTask.execute(() -> saveSessionAndLoadDownloads(response, isFirstPage));

                break;

            case System_Error:
                progressDialogFragment.dismiss();
                Log.i(TAG, "System Error");
                showLoginAlert(R.string.system_error);
                break;

            case Invalid_UserId:
                progressDialogFragment.dismiss();
                Log.i(TAG, "Invalid User Id");
                showLoginAlert(R.string.login_error_invalid_userid);
                break;

            case Invalid_Password:
                progressDialogFragment.dismiss();
                Log.i(TAG, "Invalid Password");
                showLoginAlert(R.string.login_error_invalid_password);
                break;

            case Device_Limit_Exceeded:
                progressDialogFragment.dismiss();
                Log.i(TAG, "Device Limit Exceeded");
                showLoginAlert(R.string.login_error_device_limit_exceeded);
                break;

            // Any other return code gets no alert or dismissal here.
            default:
                break;
        }
    }

    /**
     * Persisting the token here is what lets a later onCreate log in automatically. The downloads
     * callback, onDownloadsLoaded, finishes this screen.
     */
    private void saveSessionAndLoadDownloads(LoginResponse response, Boolean isFirstPage) {
        preferences.write(R.string.auth_token_key, response.authenticationToken);
        preferences.write(R.string.musicrain_user_id_key, response.musicRainUserId);

        registerFirebaseToken(response.authenticationToken);

        productLibraryManager.getDownloads(context, isFirstPage, this::onDownloadsLoaded);
    }

    // endregion

    // region Static Methods

    public static void start(@NonNull Context context) {
        // NEW_TASK together with CLEAR_TASK removes the whole existing task, so login becomes the
        // only activity. NEW_TASK also allows calling from a non-activity context.
        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    // endregion
}
