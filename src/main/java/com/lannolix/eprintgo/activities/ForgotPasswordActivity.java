/*
 * Password reset screen: the user enters an email, the button sends it to the LannoLix service
 * through Rx, and the answer is turned into on-screen feedback. The request runs on the io
 * scheduler and its result comes back on the main thread. There accept fills in a missing code and
 * passes the response to onForgotPasswordResponseEvent, which swaps the instructions for a success
 * message, offers registration for an unknown user, or shows an error alert. The request's
 * disposable is kept so onDestroy can drop a pending answer, and Companion.start opens the screen
 * from elsewhere.
 */
package com.lannolix.eprintgo.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lannolix.eprintgo.Alerts;
import com.lannolix.eprintgo.R;
import com.lannolix.eprintgo.api.LannoLixAPI;
import com.lannolix.eprintgo.api.responses.ForgotPasswordResponse;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public final class ForgotPasswordActivity extends EPrintActivity {
    private static final String TAG = "ForgotPasswordActivity";
    /**
     * Each tap of the reset button overwrites it, so it holds only the most recently started
     * request.
     */
    private Disposable resetRequest;

    public static final Companion Companion = new Companion();

    /**
     * Runs on the main thread from the Rx subscriber. A null code, or a code outside the three
     * handled cases, leaves the screen unchanged and shows no alert.
     */
    private final void onForgotPasswordResponseEvent(ForgotPasswordResponse event) {
        Log.i(TAG, "FORGOT PASSWORD SERVICE");
        Log.i(TAG, "Success");
        Log.i(TAG, "Code: " + event.returnCode);
        Log.i(TAG, "Message: " + event.returnMessage);

        ForgotPasswordResponse.ForgotPasswordResponseCode returnCode = event.returnCode;
        if (returnCode != null) {
            switch(returnCode) {
                // Success hides the instructions and shows the confirmation in their place.
                // INVISIBLE keeps the space of both views in the layout.
                case OK:
                    Log.i(TAG, "OK");
                    TextView textView = (TextView)this.findViewById(R.id.forgotPasswordCopy);
                    textView.setVisibility(View.INVISIBLE);
                    textView = (TextView)this.findViewById(R.id.forgotPasswordSuccess);
                    textView.setVisibility(View.VISIBLE);
                    break;
                case Invalid_UserId:
                    Log.i(TAG, "Invalid User Id");
                    this.showEmailNotFoundAlert();
                    break;
                case System_Error:
                    Log.i(TAG, "System Error");
                    this.showForgotPasswordAlert(R.string.system_error);
                    break;
            }
        }

    }

    /**
     * Relies on context, which onCreate sets, so it cannot run earlier. Confirming opens the
     * registration address from resources in whatever app handles ACTION_VIEW for it, then closes
     * this screen. Cancelling only dismisses the dialog.
     */
    private final void showEmailNotFoundAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setMessage(R.string.forgot_password_user_not_found).setTitle(R.string.forgot_password_user_not_found_title);
        builder.setPositiveButton(R.string.ok, (new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int id) {
                String url = ForgotPasswordActivity.this.getResources().getString(R.string.pepper_register_url);
                Intent pepperRegistryIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                ForgotPasswordActivity.this.startActivity(pepperRegistryIntent);
                ForgotPasswordActivity.this.finish();
            }
        }));
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Takes a string resource id for the message, while the title is always the forgot-password
     * alert title.
     */
    private final void showForgotPasswordAlert(int message) {
        String title = this.context.getResources().getString(R.string.forgot_password_alert_title);
        String messageText = this.context.getResources().getString(message);
        Alerts.displayError(this.context, title, messageText);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_forgot_password);
        // Both alert helpers build their dialogs from context, so it must be set before the button
        // can trigger them.
        this.context = this;
        this.initToolbar();
        // The screen starts in the request state, with the instructions shown and the success text
        // hidden.
        TextView textView = (TextView)this.findViewById(R.id.forgotPasswordCopy);
        textView.setVisibility(View.VISIBLE);
        textView = (TextView)this.findViewById(R.id.forgotPasswordSuccess);
        textView.setVisibility(View.INVISIBLE);
        Button btn = (Button)this.findViewById(R.id.resetPasswordButton);

        btn.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                EditText emailText = (EditText)ForgotPasswordActivity.this.findViewById(R.id.forgotPasswordEmail);
                final String emailString = emailText.getText().toString();
                // Only an exactly empty field is rejected, and text made of spaces is sent to the
                // service as typed.
                if (emailString.equals("")) {
                    ForgotPasswordActivity.this.showForgotPasswordAlert(R.string.forgot_password_enter_email);
                } else {
                    try {
                        // api is the field inherited from EPrintActivity, and each tap replaces it
                        // with a fresh client.
                        api = LannoLixAPI.getClient();
                        resetRequest = api.forgotPassword(emailString)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Consumer<ForgotPasswordResponse>() {
                            public final void accept(ForgotPasswordResponse response) {
                                // The service may answer without a code; treat its reset message as success
                                if (response.returnCode == null && "Password reset.".equals(response.returnMessage)) {
                                    response.returnCode = ForgotPasswordResponse.ForgotPasswordResponseCode.OK;
                                }

                                ForgotPasswordActivity.this.onForgotPasswordResponseEvent(response);
                            }
                        }, new Consumer<Throwable>() {
                            // Any error the Rx chain emits ends here with the generic network
                            // message.
                            public final void accept(Throwable error) {
                                ForgotPasswordActivity.this.showForgotPasswordAlert(R.string.network_error);
                            }
                        });
                    } catch (Exception error) {
                        // Catches only exceptions thrown while the call is set up and subscribed.
                        // Failures of the request itself arrive later through the Rx chain, and
                        // show the same alert.
                        ForgotPasswordActivity.this.showForgotPasswordAlert(R.string.network_error);
                        error.printStackTrace();
                    }
                }

            }
        });
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // After finish, control falls through to default, so the superclass handler still runs
            // and its result is returned.
            case android.R.id.home:
                this.finish();
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void onPause() {
        // Alerts registration follows the foreground lifetime: added in onResume and removed here
        // before the superclass pauses.
        Alerts.unregister(this);
        super.onPause();
    }

    protected void onResume() {
        super.onResume();
        Alerts.register(this);
    }

    protected void onDestroy() {
        // An answer that arrives after the screen is gone opens no dialog on it
        if (resetRequest != null) {
            resetRequest.dispose();
        }
        super.onDestroy();
    }

    public static final class Companion {
        /**
         * Static-style entry point, called as ForgotPasswordActivity.Companion.start(context).
         */
        public final void start(Context context) {
            Intent forgotPasswordIntent = new Intent(context, ForgotPasswordActivity.class);
            context.startActivity(forgotPasswordIntent);
        }

        private Companion() {
        }
    }
}
