/*
 * Opens settings from the main activity's menu, sets the interval to 3600 and ticks the service
 * box. It then expects a repeating alarm of 3,600,000 ms aimed at MyStartServiceReceiver.
 * Unticking the box must leave no alarm scheduled.
 */
package evmevel.playlist.preference;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import evmevel.playlist.R;
import evmevel.playlist.content.MyStartServiceReceiver;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @SuppressWarnings("deprecation")
  @Test
  public void backgroundRefreshSettingSetsAndCancelsTheAlarm() {
    // The name is fully qualified because this package has its own MainActivity, which is the
    // settings screen built below.
    evmevel.playlist.app.MainActivity main = Robolectric.buildActivity(evmevel.playlist.app.MainActivity.class).setup().get();
    shadowOf(main).clickMenuItem(R.id.action_settings);
    // The intent that the menu click started is handed to buildActivity, so settings opens as the
    // menu would open it.
    MainActivity settings = Robolectric.buildActivity(MainActivity.class,
        shadowOf(main).getNextStartedActivity()).setup().get();
    ShadowAlarmManager alarms = shadowOf((AlarmManager) settings.getSystemService(Context.ALARM_SERVICE));

    ((ListPreference) settings.findPreference("interval")).setValue("3600");
    ((CheckBoxPreference) settings.findPreference("service")).setChecked(true);
    // Runs the work posted to the main looper, so that the preference changes have reached the
    // alarm before it is read.
    shadowOf(Looper.getMainLooper()).idle();
    ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
    // An interval value of 3600 times 1000 gives 3600000 ms, so the setting is read as seconds.
    assertEquals(3600000L, alarm.getIntervalMs());
    assertEquals(MyStartServiceReceiver.class.getName(),
        shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

    ((CheckBoxPreference) settings.findPreference("service")).setChecked(false);
    shadowOf(Looper.getMainLooper()).idle();
    // A null result means that unticking the box cancelled the alarm.
    assertNull(alarms.peekNextScheduledAlarm());
  }
}
