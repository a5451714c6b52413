/*
 * Drives the app like a user from the command line. run starts StoreServer, launches the launcher
 * activity, then reads -Dsteps and maps each step onto Robolectric actions. Every step ends in a
 * printing helper: settle runs the looper and reports new toasts, show prints the pages or an
 * activity's texts, opened follows the next started activity, answer presses a dialog button and
 * alarm reports the scheduled alarm. The fields main, registration and settings hold the latest
 * screen of each kind. So confirm and discard need an earlier share, and service or interval need
 * an earlier settings step.
 */
package evmevel.playlist;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import evmevel.playlist.app.MainActivity;
import evmevel.playlist.app.MainService;
import evmevel.playlist.app.RegistrationActivity;
import evmevel.playlist.base.Broker;

/**
 * The app's start, not a test (Surefire's default run skips this name): launches the activity that
 * the manifest's MAIN/LAUNCHER filter names, in Robolectric, with the store stand-in serving
 * stubs/store/catalog.txt, and prints its screen. -Dsteps="..." plays a user's steps in turn,
 * each followed by what the screen shows:
 *   share:LINK   share a store link to the app    confirm, discard   the registration's buttons
 *   refresh, googleplay, settings   the menu items   page:N, tap:N, delete:N   page N, row N of it
 *   service:on|off, interval:SECONDS   the settings   boot, alarm   the device boots, the alarm rings
 *   wait:SECONDS   a pause, e.g. to edit a price in the catalog before a refresh
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  private final Application app = RuntimeEnvironment.getApplication();
  private MainActivity main;
  private RegistrationActivity registration;
  private evmevel.playlist.preference.MainActivity settings;
  /**
   * Counts the toasts already printed. settle prints only those shown since, and refresh compares
   * against it to notice a failure toast.
   */
  private int toasts;

  @Test
  public void run() throws Exception {
    // No lines are passed, so the checked-in catalog is served unchanged and can be edited during
    // a wait step.
    Fixtures.store(new File("stubs/store/catalog.txt"));
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // The class comes from the launch intent, so the start follows the manifest; the cast expects
    // evmevel.playlist.app.MainActivity.
    main = (MainActivity) Robolectric.buildActivity(
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
    show(main);
    // With no steps property, the split yields one empty string, which the loop skips.
    for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
      if (step.isEmpty())
        continue;
      System.out.println("\n> " + step);
      // For a step without a colon, indexOf returns -1, so arg is the whole step; for "tap:2", arg
      // is "2".
      String arg = step.substring(step.indexOf(':') + 1);
      if (step.startsWith("share:")) {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, arg);
        registration = Robolectric.buildActivity(RegistrationActivity.class, share).setup().get();
        settle();
        // A registration that finishes while settling, such as one for a link from another site,
        // is reported as closed instead of printed.
        if (registration.isFinishing())
          System.out.println("(closed)");
        else
          show(registration);
      } else if (step.equals("confirm")) {
        registration.onClick_confirm(null);
        opened();
      } else if (step.equals("discard")) {
        registration.onClick_discard(null);
        // The discard step always answers the latest dialog with its positive button.
        answer(AlertDialog.BUTTON_POSITIVE);
        System.out.println(registration.isFinishing() ? "(closed)" : "(still open)");
      } else if (step.equals("refresh")) {
        long last = Broker.getLastUpdate(app);
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        // A refresh ends either when the last-update time moves or when a new toast appears, so a
        // refresh that only toasts still stops the wait.
        Fixtures.waitFor(() -> Broker.getLastUpdate(app) != last || ShadowToast.shownToastCount() > toasts);
        show(main);
      } else if (step.equals("googleplay") || step.equals("settings")) {
        shadowOf(main).clickMenuItem(step.equals("settings") ? R.id.action_settings : R.id.action_googleplay);
        opened();
      } else if (step.startsWith("page:")) {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(Integer.parseInt(arg));
        show(main);
      } else if (step.startsWith("tap:") || step.startsWith("delete:")) {
        // Acts on the currently selected page; row numbers are the positions that show printed.
        ListView list = Fixtures.page(main, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        int row = Integer.parseInt(arg);
        View view = list.getAdapter().getView(row, null, list);
        if (step.startsWith("tap:")) {
          // The adapter's item id is passed along, so the list's click listener gets what a real
          // tap would give it.
          list.performItemClick(view, row, list.getAdapter().getItemId(row));
          opened();
        } else {
          // onClick_cancel gets the row's R.id.app_id view, as in MainActivityTest, and the dialog
          // it opens is answered with its positive button.
          main.onClick_cancel(view.findViewById(R.id.app_id));
          answer(AlertDialog.BUTTON_POSITIVE);
          show(main);
        }
      } else if (step.startsWith("service:") || step.startsWith("interval:")) {
        if (step.startsWith("service:"))
          ((CheckBoxPreference) settings.findPreference("service")).setChecked(arg.equals("on"));
        else
          ((ListPreference) settings.findPreference("interval")).setValue(arg);
        // Printing the alarm after the change shows whether the broadcast from the settings screen
        // rescheduled it or cancelled it.
        alarm();
      } else if (step.startsWith("wait:")) {
        // This is a real sleep only; the looper's clock doesn't move, which leaves time to edit
        // the catalog file.
        Thread.sleep(1000L * Integer.parseInt(arg));
      } else if (step.equals("boot")) {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        alarm();
      } else if (step.equals("alarm")) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        long last = Broker.getLastUpdate(app);
        // Sending the alarm's PendingIntent delivers its broadcast, and settle then lets the
        // receiver run.
        alarms.peekNextScheduledAlarm().operation.send();
        settle();
        // Robolectric only records startService, so the recorded intent is used to build and start
        // MainService by hand.
        Intent service = shadowOf(app).getNextStartedService();
        System.out.println("started: " + service.toUri(0));
        Robolectric.buildService(MainService.class, service).create().startCommand(0, 1);
        // Unlike refresh, only a changed last-update time ends this wait; a toast alone doesn't.
        Fixtures.waitFor(() -> Broker.getLastUpdate(app) != last);
        // Prints each notification's title and text as the shadow recorded them.
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
          System.out.println("notification: " + shadowOf(n).getContentTitle() + ": " + shadowOf(n).getContentText());
        show(main);
      } else {
        System.out.println("unknown step");
      }
    }
  }

  private void settle() throws InterruptedException {
    for (int i = 0; i < 20; i++)
      Fixtures.idle();
    // Counts up to shownToastCount, printing the latest toast text once for each toast.
    for (; toasts < ShadowToast.shownToastCount(); toasts++)
      System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
  }

  private void answer(int button) throws InterruptedException {
    // Expects the last action to have opened a dialog; the message and the button's label are
    // printed before the click.
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    System.out.println("dialog: " + shadowOf(dialog).getMessage() + " -> " + dialog.getButton(button).getText());
    dialog.getButton(button).performClick();
    settle();
  }

  /** Follows the activity that the last step started, as Android would. */
  private void opened() throws InterruptedException {
    settle();
    // getNextStartedActivity consumes the recorded intent, so each start is followed only once.
    Intent intent = shadowOf(app).getNextStartedActivity();
    System.out.println(intent == null ? "started: nothing" : "started: " + intent.toUri(0));
    // An intent without a component, such as an implicit ACTION_VIEW to a store page, is printed
    // but not followed.
    String target = intent == null || intent.getComponent() == null ? "" : intent.getComponent().getClassName();
    if (target.equals(MainActivity.class.getName())) {
      // The new MainActivity replaces main, so later steps act on the screen the user would now
      // see.
      main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
      show(main);
    } else if (target.equals(evmevel.playlist.preference.MainActivity.class.getName())) {
      settings = Robolectric.buildActivity(evmevel.playlist.preference.MainActivity.class, intent).setup().get();
      CheckBoxPreference service = (CheckBoxPreference) settings.findPreference("service");
      ListPreference interval = (ListPreference) settings.findPreference("interval");
      System.out.println("  " + service.getTitle() + ": " + (service.isChecked() ? "on" : "off") + " | "
          + interval.getTitle() + ": " + interval.getEntry());
    }
  }

  private void alarm() throws InterruptedException {
    settle();
    ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    // getIntervalMs is in milliseconds, so 3600000 prints as "every 3600 s".
    System.out.println(alarm == null ? "alarm: none" : "alarm: every " + alarm.getIntervalMs() / 1000 + " s");
  }

  private void show(Activity activity) throws InterruptedException {
    settle();
    // Only main has the pager; any other activity is flattened from its content view into one
    // line.
    if (activity != main) {
      System.out.println("  " + texts(activity.findViewById(android.R.id.content)));
      return;
    }
    ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
    PagerAdapter pages = pager.getAdapter();
    for (int p = 0; p < pages.getCount(); p++) {
      System.out.println((p == pager.getCurrentItem() ? "[" + pages.getPageTitle(p) + "]" : pages.getPageTitle(p)));
      // page waits for each page's list adapter, so every page is printed with its rows loaded.
      ListView list = Fixtures.page(main, p);
      for (int row = 0; row < list.getCount(); row++)
        System.out.println("  " + row + ": " + texts(list.getAdapter().getView(row, null, list)));
    }
    TextView status = (TextView) main.findViewById(R.id.status);
    // The status view stays gone until a refresh has happened, as MainActivityTest checks.
    System.out.println(status.getVisibility() == View.VISIBLE ? status.getText() : "(no refresh yet)");
  }

  /** The texts and ratings that a view shows, in order. */
  private static String texts(View view) {
    // An invisible or gone view contributes nothing, and neither do its children.
    if (view.getVisibility() != View.VISIBLE)
      return "";
    if (view instanceof TextView)
      return ((TextView) view).getText().toString();
    if (view instanceof RatingBar)
      return ((RatingBar) view).getRating() + " stars";
    StringBuilder texts = new StringBuilder();
    // Walks depth-first, joining the non-empty child texts with " | ". A group holding a TextView
    // "Chess Master" and a RatingBar at 4.3 gives "Chess Master | 4.3 stars".
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        String text = texts(((ViewGroup) view).getChildAt(i));
        if (!text.isEmpty())
          texts.append(texts.length() > 0 ? " | " : "").append(text);
      }
    return texts.toString();
  }
}
