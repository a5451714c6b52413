/*
 * Turns every broadcast it receives into a start of MainService, ignoring the intent's action and
 * extras.
 */
package evmevel.playlist.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import evmevel.playlist.app.MainService;

/**
 * Receives the repeating alarm that MyScheduleReceiver sets and starts the background refresh.
 */
public class MyStartServiceReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    context.startService(new Intent(context, MainService.class));
  }
}
