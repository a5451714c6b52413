/*
 * Test helpers shared by several test classes and by Start. store starts StoreServer over a
 * catalog file, and bookmark and bookmarks write and read rows through the provider's URI.
 * waitFor, idle and page advance Robolectric's main looper together with real time, so that
 * loaders and worker threads can finish. waitFor builds on idle, and page builds on waitFor.
 */
package evmevel.playlist;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import evmevel.playlist.app.MainActivity;
import evmevel.playlist.contentprovider.PlaylistContentProvider;
import store.StoreServer;

/** What the tests and the start share: the store stand-in, saved bookmarks and waiting. */
public final class Fixtures {

  /** Starts the store stand-in on a catalog of these lines, where the JVM's proxy settings point. */
  public static ServerSocket store(File catalog, String... lines) throws Exception {
    // With no lines, the catalog file is served as it stands, which is how Start uses its
    // checked-in catalog.
    if (lines.length > 0)
      Files.write(catalog.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
    // The port comes from the https.proxyPort system property, and the key material comes from the
    // file named by the store.keystore property.
    return StoreServer.start(Integer.getInteger("https.proxyPort"), catalog,
        new File(System.getProperty("store.keystore")));
  }

  /** Saves a bookmark through the provider, as RegistrationActivity does. */
  public static Uri bookmark(String store, String uuid, String title, long price, long price_) {
    ContentValues values = new ContentValues();
    values.put("store", store);
    values.put("uuid", uuid);
    values.put("title", title);
    values.put("author", "Author of " + title);
    values.put("currency", "$");
    // Prices are in hundredths: 499 shows as "$ 4.99" in MainActivityTest. price is the saved
    // price and price_ the current one.
    values.put("price", price);
    values.put("price_", price_);
    values.put("rating", "4.0");
    values.put("updated", System.currentTimeMillis());
    return RuntimeEnvironment.getApplication().getContentResolver()
        .insert(PlaylistContentProvider.BOOKMARKS_CONTENT_URI, values);
  }

  /** Every saved bookmark, through the provider. */
  public static Cursor bookmarks() {
    return RuntimeEnvironment.getApplication().getContentResolver()
        .query(PlaylistContentProvider.BOOKMARKS_CONTENT_URI, null, null, null, null);
  }

  /** Runs the main looper until the condition holds, while worker threads do their part. */
  public static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Runs at most 500 rounds of 20 ms, about ten seconds on both clocks, then makes one last
    // check whose failure reports "timed out".
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
      idle();
    assertTrue("timed out", condition.getAsBoolean());
  }

  /** Runs the main looper for 20 ms of its clock and lets worker threads run as long. */
  public static void idle() throws InterruptedException {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    // The sleep gives background threads real time, since idleFor only advances the looper's clock
    // and runs what has come due.
    Thread.sleep(20);
  }

  /** The list of one page (0 apps, 1 books, 2 music) once its loader has filled it. */
  public static ListView page(MainActivity activity, int position) throws InterruptedException {
    ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
    ListFragment fragment = (ListFragment) ((android.support.v4.app.FragmentPagerAdapter) pager
        .getAdapter()).getItem(position);
    waitFor(() -> fragment.getListAdapter() != null);
    return fragment.getListView();
  }
}
