/*
 * Shows the settings from R.xml.preferences and listens for their changes only while in the
 * foreground. A change to "service" or "interval" sends an explicit broadcast to
 * MyScheduleReceiver; other keys are ignored.
 */
package evmevel.playlist.preference;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import evmevel.playlist.R;
import evmevel.playlist.content.MyScheduleReceiver;

/**
 * The settings screen: background refresh on or off ("service") and its interval in seconds
 * ("interval"). A change is handed to MyScheduleReceiver, which sets or cancels the alarm.
 */
public class MainActivity extends PreferenceActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener {

  @SuppressWarnings("deprecation")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences);
  }

  @SuppressWarnings("deprecation")
  @Override
  protected void onResume() {
    super.onResume();
    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
  }

  @SuppressWarnings("deprecation")
  @Override
  protected void onPause() {
    // Unregistering before super.onPause pairs with the registration in onResume, so a paused
    // screen sends no broadcasts.
    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    super.onPause();
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    if ("service".equals(key) || "interval".equals(key))
      sendBroadcast(new Intent(this, MyScheduleReceiver.class));
  }
}
