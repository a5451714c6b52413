/*
 * Re-arms or cancels a repeating wake-up alarm that broadcasts to MyStartServiceReceiver,
 * depending on the "service" preference.
 */
package evmevel.playlist.content;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class MyScheduleReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(final Context context, Intent intent) {
    AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    Intent i = new Intent(context, MyStartServiceReceiver.class);
    // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this intent, and the same intent
    // also identifies the alarm for the cancel call below.
    PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    if (preferences.getBoolean("service", false)) {
      Calendar cal = Calendar.getInstance();
      cal.add(Calendar.SECOND, 120);
      // The preference holds seconds as a string; the default 86400 becomes 86,400,000 ms, one
      // day. Non-numeric text throws NumberFormatException.
      long interval = Long.parseLong(preferences.getString("interval", "86400")) * 1000;
      mgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), interval, pi);
    } else {
      mgr.cancel(pi);
    }
  }
}
