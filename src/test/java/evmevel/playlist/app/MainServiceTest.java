/*
 * Tests the background path. bootAndFireAlarm turns the setting on, sends the boot broadcast,
 * fires the scheduled alarm and runs the MainService it starts. Meanwhile a StoreServer serves a
 * catalog that lowers the saved price. One test expects the new price, one notification and a
 * last-update time; the other, with all networks disconnected, expects nothing to change.
 */
package evmevel.playlist.app;

import static evmevel.playlist.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import evmevel.playlist.base.Broker;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

  /** Boots with background refresh on, fires the alarm and runs the service it starts. */
  private static void bootAndFireAlarm(Application app) throws Exception {
    // commit writes synchronously, so the setting is stored before the boot broadcast is handled.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("service", true).commit();
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    // Each idle delivers the queued broadcast before the next step reads its result.
    shadowOf(Looper.getMainLooper()).idle();
    shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm()
        .operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    Intent intent = shadowOf(app).getNextStartedService();
    assertEquals(MainService.class.getName(), intent.getComponent().getClassName());
    // onHandleIntent is called on the test thread, so the refresh has finished before the try
    // closes the store.
    Robolectric.buildService(MainService.class, intent).create().get().onHandleIntent(intent);
  }

  private static long currentPrice() {
    Cursor c = bookmarks();
    c.moveToFirst();
    long price = c.getLong(c.getColumnIndex("price_"));
    c.close();
    return price;
  }

  @Test
  public void alarmRefreshesAndNotifiesAPriceDrop() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    bookmark("apps", "com.example.chess", "Chess Master", 499, 499);
    try (ServerSocket store = store(File.createTempFile("catalog", ".txt"),
        "apps\tcom.example.chess\tChess Master\tExample Games\t$ 2.99\t4,3")) {
      bootAndFireAlarm(app);
    }
    assertEquals(299, currentPrice());
    assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
        .getAllNotifications().size());
    assertNotEquals(0, Broker.getLastUpdate(app));
  }

  @Test
  public void withoutNetworkChangesNothing() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    bookmark("apps", "com.example.chess", "Chess Master", 499, 499);
    // Every network the ConnectivityManager reports is marked disconnected before the alarm fires.
    for (NetworkInfo network : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo())
      shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
    try (ServerSocket store = store(File.createTempFile("catalog", ".txt"),
        "apps\tcom.example.chess\tChess Master\tExample Games\t$ 2.99\t4,3")) {
      bootAndFireAlarm(app);
    }
    assertEquals(499, currentPrice());
    // A last-update time still at 0 shows that the service made no refresh at all.
    assertEquals(0, Broker.getLastUpdate(app));
  }
}
