package app.heartbeat;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the time of the last heartbeat of each tag and of the last global one, so that each is due
 * at most once a day.
 */
class HeartBeatStore {
  private static final String PREFERENCES_NAME = "HeartBeatStore";
  private static final String GLOBAL = "fire-global";
  private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000L;
  private static HeartBeatStore instance;

  private final SharedPreferences preferences;

  private HeartBeatStore(Context context) {
    preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
  }

  static synchronized HeartBeatStore getInstance(Context context) {
    if (instance == null) {
      instance = new HeartBeatStore(context.getApplicationContext());
    }
    return instance;
  }

  synchronized boolean shouldSendSdkHeartBeat(String heartBeatTag, long millis) {
    return isDue(heartBeatTag, millis);
  }

  synchronized boolean shouldSendGlobalHeartBeat(long millis) {
    return isDue(GLOBAL, millis);
  }

  /** Due when a day has passed since the last beat under this key; a due beat is recorded. */
  private boolean isDue(String key, long millis) {
    if (preferences.contains(key) && millis - preferences.getLong(key, -1) < ONE_DAY_MILLIS) {
      return false;
    }
    preferences.edit().putLong(key, millis).commit();
    return true;
  }
}
