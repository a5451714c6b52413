/*
 * Tests the screen that opens when text is shared to the app. share builds RegistrationActivity
 * from an ACTION_SEND text intent. Before each test a StoreServer starts, serving one paid item
 * and one free item, and it is closed after the test. A store link fills the form from the catalog
 * and confirm saves it. A free item, an unknown id or a link from another site ends the activity
 * with a toast and nothing saved.
 */
package evmevel.playlist.app;

import static evmevel.playlist.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import evmevel.playlist.R;
import evmevel.playlist.base.Settings;

@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {

  private ServerSocket server;

  @Before
  public void startStore() throws Exception {
    server = store(File.createTempFile("catalog", ".txt"),
        "apps\tcom.example.chess\tChess Master\tExample Games\t$ 4.99\t4,3",
        "apps\tcom.example.notes\tNotes Free\tExample Tools\t0\t3,9");
    // A last item of 2 lets the first test see confirm set it back to 0.
    Settings.setLastItem(RuntimeEnvironment.getApplication(), 2);
  }

  @After
  public void stopStore() throws Exception {
    server.close();
  }

  private static RegistrationActivity share(String text) {
    Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    return Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();
  }

  private static String text(RegistrationActivity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  @Test
  public void sharedStoreLinkIsShownThenSaved() throws Exception {
    RegistrationActivity activity = share(RegistrationActivity.PREFIX_APPS_DETAILS_ID + "com.example.chess");
    // The title appears only after the store has answered, so it marks the form as filled.
    waitFor(() -> text(activity, R.id.app_title).length() > 0);
    assertEquals("Example Games", text(activity, R.id.app_author));
    assertEquals("$", text(activity, R.id.app_currency));
    // String.format uses the JVM's default locale for the expected decimal separator.
    assertEquals(String.format("%.2f", 4.99), text(activity, R.id.app_price));
    assertEquals(4.3f, ((RatingBar) activity.findViewById(R.id.app_rating)).getRating(), 0.01f);

    activity.onClick_confirm(null);
    Cursor c = bookmarks();
    assertTrue(c.moveToFirst());
    assertEquals("apps", c.getString(c.getColumnIndex("store")));
    assertEquals("Chess Master", c.getString(c.getColumnIndex("title")));
    assertEquals(499, c.getLong(c.getColumnIndex("price")));
    // A new bookmark starts with the current price equal to the saved one, both 499.
    assertEquals(499, c.getLong(c.getColumnIndex("price_")));
    assertEquals("4.3", c.getString(c.getColumnIndex("rating")));
    c.close();
    assertTrue(activity.isFinishing());
    assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    // 0 is the apps page in MainActivityTest's order, so the main screen opens on the new item's
    // page.
    assertEquals(0, Settings.getLastItem(activity));
  }

  @Test
  public void freeItemUnknownItemOrOtherTextIsTurnedAway() throws Exception {
    RegistrationActivity free = share(RegistrationActivity.PREFIX_APPS_DETAILS_ID + "com.example.notes");
    // The free item's price of 0 is only known after the lookup, so both the finish and the toast
    // are waited for.
    waitFor(free::isFinishing);
    waitFor(() -> free.getString(R.string.toast_free_item).equals(ShadowToast.getTextOfLatestToast()));

    RegistrationActivity unknown = share(RegistrationActivity.PREFIX_APPS_DETAILS_ID + "com.example.none");
    waitFor(() -> unknown.getString(R.string.toast_generic_error).equals(ShadowToast.getTextOfLatestToast()));
    assertTrue(unknown.isFinishing());

    RegistrationActivity other = share("https://example.com/details?id=com.example.chess");
    // A link from another site is refused at once, with no wait, before any lookup.
    assertTrue(other.isFinishing());
    assertEquals(other.getString(R.string.toast_not_compatible), ShadowToast.getTextOfLatestToast());
    // None of the three shares saved a row.
    assertEquals(0, bookmarks().getCount());
  }
}
