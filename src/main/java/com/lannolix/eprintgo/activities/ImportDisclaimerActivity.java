/*
 * Disclaimer screen opened for a result: the user picks one of three options and accepts, or
 * declines. onCreate loads the layout, and init reads the stored auth token and user id into
 * Globals, or starts the login screen when the token is empty, then wires the radio group and
 * buttons. Accepting returns RESULT_OK with the chosen option in the disclaimer_option_selected
 * extra. Declining returns RESULT_CANCELED and logs an analytics event.
 */
package com.lannolix.eprintgo.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lannolix.eprintgo.Globals;
import com.lannolix.eprintgo.Preferences;
import com.lannolix.eprintgo.R;

public class ImportDisclaimerActivity extends EPrintActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private static final String TAG = "DisclaimerActivity";

    private RadioGroup radioGroup;
    private Button btnAccept, btnDecline;

    /**
     * 0 means nothing is chosen. The radio buttons map to 1 (created), 2 (permission) and 3
     * (public domain).
     */
    private int selectedOption = 0;

    FirebaseAnalytics analytics;

    /**
     * This method checks for the user Authentication Token
     */
    private void init(){
        context = this;

        initializePreferences();

        analytics = FirebaseAnalytics.getInstance(context);

        String token = preferences.read(R.string.auth_token_key);
        String musicRainId = preferences.read(R.string.musicrain_user_id_key);

        // An empty token sends the user to login, but this screen is not finished, and init goes
        // on to build the UI.
        if (token.equals("")){
            //Go to Login page
            startActivity(new Intent(this, LoginActivity.class));
        }
        else {
            Globals.authenticationToken = token;
            Globals.musicRainUserId = musicRainId;
        }

        initUI();
    }

    /**
     * Log information into Firebase Analytics
     */
    private void logToAnalytics(){
        Bundle bundle = new Bundle();
        // The event carries an empty bundle, so only its name is recorded.
        analytics.logEvent("user_declined_terms", bundle);
    }

    /**
     * UI
     */
    public void initUI(){
        radioGroup = findViewById(R.id.rgOptions);
        radioGroup.setOnCheckedChangeListener(this);

        btnAccept = findViewById(R.id.btnAcceptDisclaimer);
        btnAccept.setOnClickListener(this);

        btnDecline = findViewById(R.id.btnDeclineDisclaimer);
        btnDecline.setOnClickListener(this);
    }

    /**
     * Preferences
     */
    public void initializePreferences(){
        preferences = new Preferences(context);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        // Any selection enables accept and clears an error left by an earlier attempt. An id
        // outside the three buttons, such as -1 after the group is cleared, keeps the previous
        // option.
        btnAccept.setEnabled(true);
        btnAccept.setTextColor(Color.WHITE);

        if (btnAccept.getError() != null){
            btnAccept.setError(null);
        }

        switch(checkedId)
        {
            case R.id.rbPublicDomain:
                selectedOption = 3;
                break;
            case R.id.rbPermission:
                selectedOption = 2;
                break;
            case R.id.rbCreated:
                selectedOption = 1;
                break;
        }
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.btnAcceptDisclaimer){

            // Without a choice, the screen stays open and the error is shown on the button.
            if (selectedOption == 0){

                btnAccept.setError("Please select a valid option");
                return;
            }

            Intent data = new Intent();
            data.putExtra("disclaimer_option_selected", selectedOption);

            setResult(RESULT_OK, data);
        }
        else {
            setResult(RESULT_CANCELED);

            logToAnalytics();
        }
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_disclaimer);

        init();
    }

}
