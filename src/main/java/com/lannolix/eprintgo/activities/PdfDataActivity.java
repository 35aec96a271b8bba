/*
 * Form for the title, artist and, for an encrypted PDF, the password of an imported file, whose
 * answers go back to the calling screen as an activity result. init reads the Intent extras and
 * the password stored in SecurePreferences under the productId, then initUI fills the views and
 * wires the listeners. Every edit in the three fields re-checks whether Save may be enabled. Save
 * returns RESULT_OK with the entered data plus path and productId and logs the import to Firebase
 * Analytics, while Cancel, back and a failed date parse return RESULT_CANCELED with the productId.
 */
package com.lannolix.eprintgo.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lannolix.eprintgo.Alerts;
import com.lannolix.eprintgo.Globals;
import com.lannolix.eprintgo.PdfImport;
import com.lannolix.eprintgo.Preferences;
import com.lannolix.eprintgo.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PdfDataActivity extends EPrintActivity implements View.OnClickListener, TextWatcher {


	private static final String TAG = "PDF Metadata Activity";
	private String password;
	private String originalFileName;
	private String path;
	private String productId;

	private String title;
	private String artist;
	private boolean enc;
	private String disclaimerText;
	private String dateCreated;

	private FirebaseAnalytics firebaseAnalytics;

	private Button btnSave;
	private Button btnCancel;
	private EditText txtTitle;
	private EditText txtArtist;
	private EditText txtPassword;
	private TextInputLayout txtPasswordInputLayout;
	private TextView tvDisclaimer;
	private TextView tvDateCreated;

	/**
	 * Registers Alerts before showing the message, then ends the screen with the same
	 * RESULT_CANCELED and productId extra that Cancel uses.
	 */
	private void error() {
		Alerts.register(this);
		Alerts.displayError(this, "Error", "There was an error importing your file.");
		Intent intent = new Intent();
		intent.putExtra("productId", productId);
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	/**
	 * The productId is parsed as a timestamp in PdfImport.TIMESTAMP_FORMAT and re-formatted as
	 * MM/dd/yyyy HH:mm:ss. If parsing fails, the raw productId is returned and error() ends the
	 * screen.
	 */
	@SuppressLint("SimpleDateFormat")
	private String getDateCreated() {
		String originalUploadDate = productId;
		String displayDateString = "";
		try {
			DateFormat displayedDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			DateFormat originalDateFormat = new SimpleDateFormat(PdfImport.TIMESTAMP_FORMAT);


			Date parse = originalDateFormat.parse(originalUploadDate);
			displayDateString = displayedDateFormat.format(parse);
		} catch (Exception e) {
			Log.e(TAG, "getDateCreated: ", e);
			displayDateString = originalUploadDate;
			error();
		}
		return displayDateString;
	}

	/**
	 * Options 1, 2 and 3 map to the three disclaimer strings; any other value, including the
	 * default 0 when the extra is absent, yields an empty string.
	 */
	private String getDisclaimerText(int settingResId) {
		String result = "";
		switch (settingResId) {
			case 1:
				{
				result = getString(R.string.disclaimer_i_created);
				break;
			}
			case 2:
				{
				result = getString(R.string.disclaimer_have_permission);
				break;
			}
			case 3:
				{
				result = getString(R.string.disclaimer_public_domain);
				break;
			}
		}
		return result;
	}

	/**
	 * The last path segment is split on PdfImport.SEPARATOR, and the part after the first
	 * separator is the original name, so a file named A<SEPARATOR>b.pdf gives b.pdf here and A
	 * from getProductId.
	 */
	private String getOriginalFileName(){
		String result = "";
		if (!TextUtils.isEmpty(path)) {
			String fileName = path.substring(path.lastIndexOf("/") + 1);
			String tup[] = fileName.split(PdfImport.SEPARATOR);
			result = tup[1];
		}
		return result;
	}

	/**
	 * With an empty path, lastIndexOf returns -1, substring(0) gives an empty name, and split
	 * returns a single empty element, so the result is the empty string.
	 */
	private String getProductId(){
		String result;
		String fileName = path.substring(path.lastIndexOf("/") + 1);
		String[] tup = fileName.split(PdfImport.SEPARATOR);
		result = tup[0];
		return result;
	}

	private void init() {
		context = this;
		initializePreferences();

		firebaseAnalytics = FirebaseAnalytics.getInstance(context);

		// When no token is stored, the login screen is launched, but init does not return, so the
		// form is still filled in.
		String token = preferences.read(R.string.auth_token_key);
		String userId = preferences.read(R.string.musicrain_user_id_key);
		if (token.equals("")) {
			Intent loginIntent = new Intent(this, LoginActivity.class);
			startActivity(loginIntent);
		} else {
			Globals.authenticationToken = token;
			Globals.musicRainUserId = userId;
		}

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			this.path = extras.getString("path", "");
			// path must be set first because both helpers read it, and productId must be set
			// before the encryption check, the date and the password lookup, which all key on it.
			// Java evaluates getProductId() even when the productId extra is present.
			this.originalFileName = getOriginalFileName();
			this.productId = extras.getString("productId", getProductId());

			// The encrypted extra wins; without it, the file counts as encrypted when
			// SecurePreferences holds an entry for this productId.
			enc = extras.getBoolean("encrypted", de.adorsys.android.securestoragelibrary.SecurePreferences.contains(this.productId) );

			int disclaimerSettingResId = extras.getInt("disclaimer_option_selected", 0);
			this.disclaimerText = getDisclaimerText(disclaimerSettingResId);
			this.dateCreated = getDateCreated();
			this.title = extras.getString("title", "");
			this.artist = extras.getString("artist", "");
			// An empty value means no password has been stored for this file yet.
			this.password = de.adorsys.android.securestoragelibrary.SecurePreferences.getStringValue(this.productId, "");

		}

		initUI();
	}

	private void initUI() {
		txtTitle = (EditText) findViewById(R.id.txtPdfTitle);
		txtArtist = (EditText) findViewById(R.id.txtPdfArtist);
		txtPassword = (EditText) findViewById(R.id.txtPdfPassword);
		txtPasswordInputLayout = (TextInputLayout) findViewById(R.id.txtPdfPasswordInputLayout);
		btnSave = (Button) findViewById(R.id.btnSavePdfData);
		btnCancel = (Button) findViewById(R.id.btnCancelPdfData);
		tvDisclaimer = (TextView) findViewById(R.id.tvSelectedDisclaimer);
		tvDateCreated = (TextView) findViewById(R.id.tvDateCreated);


		txtTitle.setText(title);
		txtArtist.setText(artist);
		tvDisclaimer.setText(disclaimerText);
		tvDateCreated.setText(dateCreated);

		// Both the field and its layout are hidden together for files that are not encrypted.
		if(enc) {
			txtPassword.setVisibility(View.VISIBLE);
			txtPasswordInputLayout.setVisibility(View.VISIBLE);
		}else{
			txtPassword.setVisibility(View.GONE);
			txtPasswordInputLayout.setVisibility(View.GONE);
		}
		// The hint tells the user whether leaving the field empty will keep an already stored
		// password.
		if(TextUtils.isEmpty(password)) {
			txtPassword.setHint(getString(R.string.pdf_meta_password));
		} else {
			txtPassword.setHint(getString(R.string.password_not_changed));
		}

		btnSave.setOnClickListener(this);
		btnCancel.setOnClickListener(this);

		txtTitle.addTextChangedListener(this);
		txtArtist.addTextChangedListener(this);
		txtPassword.addTextChangedListener(this);

		// Sets the initial button state after the fields are filled, because no text-change
		// callback has run yet.
		toggleSaveButton();
	}

	private void initializePreferences() {
		preferences = new Preferences(context);
	}
	private void logToAnalytics() {

		// Nothing is sent when the path held no original file name.
		if(TextUtils.isEmpty(this.originalFileName)){
			return;
		}
		if(firebaseAnalytics != null) {
			Bundle bundle = new Bundle();
			bundle.putString("original_file_name", this.originalFileName);
			bundle.putString("user_given_title", txtTitle.getText().toString());
			bundle.putString("disclaimer_option_text", this.disclaimerText);
			firebaseAnalytics.logEvent("imported_file_disclaimer_data", bundle);
			Log.d(TAG,
					"Uploaded Information to Analytics: " +
							"\n\toriginal_file_name: " + bundle.getString("original_file_name") +
							"\n\tuser_given_title: " + bundle.getString("user_given_title") +
							"\n\tdisclaimer_option_string: " + bundle.getString("disclaimer_option_text"));
		}
	}

	/**
	 * Non-encrypted files always pass; an encrypted one passes when a password is already stored
	 * or one has been typed.
	 */
	private boolean passwordCheck(){
		if(enc){
			if(!TextUtils.isEmpty(this.password)){
				return true;
			} else if(!TextUtils.isEmpty(txtPassword.getText())){
				return true;
			}else{
				return false;
			}
		}else{
			return true;
		}
	}

	/**
	 * The text colour follows the enabled state so a disabled button appears grey.
	 */
	private void toggleSaveButton() {
		if (!TextUtils.isEmpty(txtTitle.getText()) &&
				!TextUtils.isEmpty(txtArtist.getText()) &&
				passwordCheck()) {
			btnSave.setEnabled(true);
			btnSave.setTextColor(Color.WHITE);
		} else {
			btnSave.setTextColor(Color.GRAY);
			btnSave.setEnabled(false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Alerts.unregister(this);
	}

/*********************************************************
 * Overrides Start                                       *
 *********************************************************/

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* No op */ }

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Runs on every change in the title, artist or password field.
		toggleSaveButton();
	}

	@Override
	public void afterTextChanged(Editable s) { /* No op */ }

	/**
	 * On button click listener. Handles clicks on the save and cancel buttons.
	 * @param v - the view of the button.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		if (v.getId() == R.id.btnSavePdfData) {
			intent.putExtra("pdf_title", txtTitle.getText().toString());
			intent.putExtra("pdf_artist", txtArtist.getText().toString());
			String pdfPassword = "";
			// A typed password replaces the stored one, an empty field keeps the stored one, and a
			// non-encrypted file always sends an empty string.
			if(enc){
				if(TextUtils.isEmpty(txtPassword.getText())){
					pdfPassword = this.password;
				}else {
					pdfPassword = txtPassword.getText().toString();
				}
			}else {
				pdfPassword = "";
			}
			intent.putExtra("pdf_password", pdfPassword);
			intent.putExtra("path", path);
			intent.putExtra("productId", productId);
			setResult(RESULT_OK, intent);
			// Analytics is logged after the result is set but before finish closes the screen.
			logToAnalytics();
		}else{
			intent.putExtra("productId", productId);
			setResult(RESULT_CANCELED, intent);
		}
		finish();
	}

	/** Back ends the screen as Cancel does. */
	@Override
	public void onBackPressed() {
		onClick(btnCancel);
	}

	/**
	 * On Create.
	 * @param savedInstanceState - saved state information.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pdf_data);

		// init must run after setContentView because initUI looks up the views in this layout.
		init();
	}
}
