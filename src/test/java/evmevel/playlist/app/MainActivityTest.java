/*
 * Robolectric tests of the main screen. Each test saves bookmarks through the provider or starts
 * StoreServer, builds MainActivity, and waits with the Fixtures helpers for the pages' lists. It
 * then checks rows, dialogs, started intents or the refresh indicator. Page 0 holds "apps"
 * bookmarks and page 1 holds "books", as the page and tap checks show.
 */
package evmevel.playlist.app;

import static evmevel.playlist.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.ServerSocket;

import evmevel.playlist.R;
import evmevel.playlist.base.Broker;
import evmevel.playlist.base.Settings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  @Test
  public void listsBookmarksOfEachStoreOnItsPage() throws Exception {
    bookmark("apps", "com.example.chess", "Chess Master", 499, 299);
    // A saved last item of 1 should make the pager open on page 1, which the next assertion
    // checks.
    Settings.setLastItem(RuntimeEnvironment.getApplication(), 1);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    // No refresh has run yet, so the status line is gone.
    assertEquals(View.GONE, activity.findViewById(R.id.status).getVisibility());
    ListView apps = page(activity, 0);
    // Waiting on the count covers a loader that finishes after the adapter is already set.
    waitFor(() -> apps.getAdapter().getCount() == 1);
    View row = apps.getAdapter().getView(0, null, apps);
    assertEquals("Chess Master", text(row, R.id.app_title));
    assertEquals("Author of Chess Master", text(row, R.id.app_author));
    assertEquals("$ 4.99", text(row, R.id.app_price));
    assertEquals("$ 2.99", text(row, R.id.app_price_));
    // (499 − 299) / 499 is just over 40%, shown as "-40%".
    assertEquals("-40%", text(row, R.id.app_discount));
    // The books page stays empty because the only bookmark belongs to apps.
    assertEquals(0, page(activity, 1).getAdapter().getCount());
  }

  @Test
  public void deleteImageAsksThenDeletesTheRow() throws Exception {
    bookmark("apps", "com.example.chess", "Chess Master", 499, 299);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ListView apps = page(activity, 0);
    waitFor(() -> apps.getAdapter().getCount() == 1);
    View delete = apps.getAdapter().getView(0, null, apps).findViewById(R.id.app_id);

    activity.onClick_cancel(delete);
    // The neutral button keeps the row, so the count read through the provider is still 1.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    assertEquals(1, bookmarks().getCount());

    activity.onClick_cancel(delete);
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Both the table and the on-screen list must empty; the list changes only once its loader
    // reloads.
    waitFor(() -> bookmarks().getCount() == 0 && apps.getAdapter().getCount() == 0);
  }

  @Test
  public void tapOpensTheItemInTheStore() throws Exception {
    bookmark("apps", "com.example.chess", "Chess Master", 499, 299);
    bookmark("books", "example_book_1", "A Long Voyage", 999, 999);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    for (int position = 0; position < 2; position++) {
      ListView list = page(activity, position);
      waitFor(() -> list.getAdapter().getCount() == 1);
      list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
      Intent intent = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, intent.getAction());
      // Apps open through the market scheme, and books through the https store address.
      assertEquals(position == 0 ? "market://details?id=com.example.chess"
          : "https://play.google.com/store/books/details?id=example_book_1", intent.getDataString());
    }
  }

  @Test
  public void storeMenuItemStartsTheStoreOnlyWhenInstalled() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(activity).clickMenuItem(R.id.action_googleplay);
    // With no com.android.vending package installed, the menu item starts nothing.
    assertNull(shadowOf(activity).getNextStartedActivity());

    PackageInfo store = new PackageInfo();
    store.packageName = "com.android.vending";
    PackageManager pm = activity.getPackageManager();
    shadowOf(pm).installPackage(store);
    // The store package gets an activity with a MAIN/LAUNCHER filter, so the package manager can
    // resolve a launch intent for it.
    ComponentName launcher = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(pm).addActivityIfNotPresent(launcher);
    shadowOf(pm).addIntentFilterForActivity(launcher, filter);
    shadowOf(activity).clickMenuItem(R.id.action_googleplay);
    assertEquals(launcher, shadowOf(activity).getNextStartedActivity().getComponent());
  }

  @Test
  public void refreshUpdatesCurrentPriceAndLastUpdate() throws Exception {
    bookmark("apps", "com.example.chess", "Chess Master", 499, 499);
    File catalog = File.createTempFile("catalog", ".txt");
    // The catalog line holds tab-separated fields: store, id, title, author, price text, and a
    // rating with a decimal comma.
    try (ServerSocket store = store(catalog, "apps\tcom.example.chess\tChess Master 2\tExample Games\t$ 2.99\t4,3")) {
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      shadowOf(activity).clickMenuItem(R.id.action_refresh);
      // The last-update time leaving 0 marks the refresh as done; the store closes only after
      // that, when the try ends.
      waitFor(() -> Broker.getLastUpdate(activity) != 0);
      waitFor(() -> activity.findViewById(R.id.status).getVisibility() == View.VISIBLE);
    }
    Cursor c = bookmarks();
    assertTrue(c.moveToFirst());
    // price keeps the saved 499 while price_ takes the store's 2.99 as 299; the title becomes
    // "Chess Master 2" and the rating 4,3 becomes "4.3".
    assertEquals(499, c.getLong(c.getColumnIndex("price")));
    assertEquals(299, c.getLong(c.getColumnIndex("price_")));
    assertEquals("Chess Master 2", c.getString(c.getColumnIndex("title")));
    assertEquals("4.3", c.getString(c.getColumnIndex("rating")));
    c.close();
  }

  @Test
  public void refreshSkippedWhileAnotherRunsResetsItsIndicator() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // idle lets the toolbar menu be built before the refresh item is looked up.
    idle();
    MenuItem refresh = ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(R.id.action_refresh);
    // isSync is static, so setting it true makes the click find a refresh already running; the
    // finally block resets it for the other tests.
    Broker.isSync = true;
    try {
      shadowOf(activity).clickMenuItem(R.id.action_refresh);
      // The click sets an action view on the item at once, and that view must be cleared after the
      // refresh is skipped.
      assertNotNull(refresh.getActionView());
      waitFor(() -> refresh.getActionView() == null);
    } finally {
      Broker.isSync = false;
    }
  }
}
