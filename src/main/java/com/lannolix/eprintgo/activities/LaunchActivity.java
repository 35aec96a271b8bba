/*
 * Splash screen that creates the default notification channel and reads an optional "url" extra.
 * After a short wait it opens ItemsActivity with that URL as "launchUrl" and closes itself.
 */
package com.lannolix.eprintgo.activities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.lannolix.eprintgo.R;

public class LaunchActivity extends AppCompatActivity {
	private static final String TAG = "LaunchActivity";
	/**
	 * Created on the main thread as a field, so posted work runs on the main looper.
	 */
	private final Handler handler = new Handler();
	private void openItems(String url) {
		Intent intent = new Intent(this, ItemsActivity.class);
		intent.putExtra("launchUrl", url);
		startActivity(intent);
		// Finishing removes the splash from the back stack.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Notification channels exist only from Android 8.0 onward.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = getString(R.string.default_notification_channel_id);
			String channelName = getString(R.string.default_notification_channel_name);
			NotificationManager notificationManager =
					getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(new NotificationChannel(channelId,
					channelName, NotificationManager.IMPORTANCE_LOW));
		}
		String launchUrl = "";
		if (getIntent().getExtras() != null) {
			for (String key : getIntent().getExtras().keySet()) {
				if (key.equals("url")) {
					launchUrl = getIntent().getExtras().get(key).toString();
				}
				Log.d(TAG, "Key: " + key + " Value: " + getIntent().getExtras().get(key));
			}
		}
		final String finalLaunchUrl = launchUrl;
		// Waits 2000 milliseconds; without a "url" extra an empty string is passed, which
		// ItemsActivity does not open.
		handler.postDelayed(() -> {openItems(finalLaunchUrl);},2000);
	}

	@Override
	protected void onDestroy() {
		// A splash that is left or turned opens nothing later
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
